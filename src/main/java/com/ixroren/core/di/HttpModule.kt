/*
 * Exposes the HTTP client and web-socket provider that other modules consume.
 */
package com.ixroren.core.di

import com.ixroren.api.keks.impl.WebSocketProvider
import okhttp3.OkHttpClient

interface HttpModule {
    val okHttpClient: OkHttpClient
    val webSocketProvider: WebSocketProvider
}
