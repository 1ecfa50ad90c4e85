/*
 * Builds the API client graph lazily: one OkHttp-backed backend feeds both a REST client and a
 * legacy client, and the two are combined into the multiplexing client exposed as apiClient.
 * Nothing here is constructed until apiClient is first read.
 */
package com.ixroren.core.di

import com.ixroren.api.CredentialsProvider
import com.ixroren.api.http.KekuApiClient
import com.ixroren.api.http.impl.MultiplexingKekuApiClient
import com.ixroren.api.http.impl.OkHttpKekuApiBackendImpl
import com.ixroren.api.http.impl.RestKekuApiClient
import com.ixroren.api.http.impl.RichLegacyKekuApiClient
import com.ixroren.core.Credentials

internal class ApiModuleImpl(httpModule: HttpModule, dataModule: DataModule) : ApiModule {
	
	private val kekuApiBackend: OkHttpKekuApiBackendImpl by lazy { OkHttpKekuApiBackendImpl(httpModule.okHttpClient) }
	
	private val restApiClient by lazy { RestKekuApiClient(kekuApiBackend) }
	/**
	 * Reads credentials from user data on every access, so later changes are seen without
	 * rebuilding clients.
	 */
	private val credentialsProvider: CredentialsProvider by lazy {
		object : CredentialsProvider {
			
			override val credentials: Credentials?
				get() = dataModule.userData.credentials
		}
	}
	private val richLegacyKekuApiClient by lazy {
		RichLegacyKekuApiClient(
			backend = kekuApiBackend,
			credentialsProvider = credentialsProvider,
			userAgent = dataModule.deviceInfo,
			callerIdProvider = { dataModule.userData.callerId }
		)
	}
	
	override val apiClient: KekuApiClient by lazy {
		MultiplexingKekuApiClient(
			legacyApiClient = richLegacyKekuApiClient,
			restApiClient = restApiClient
		)
	}
}
