/*
 * Declares the API client that dependent modules read, as AuthModuleImpl does.
 */
package com.ixroren.core.di

import com.ixroren.api.http.KekuApiClient

interface ApiModule {
	
	val apiClient: KekuApiClient
}
