/*
 * Builds networking from the data module: a user-agent provider made at construction feeds a lazy
 * client factory, whose one created client then backs the lazy web-socket provider.
 */
package com.ixroren.core.di

import android.content.Context
import com.ixroren.api.UserAgentProvider
import com.ixroren.api.keks.impl.OkHttpWebSocketProvider
import com.ixroren.api.keks.impl.WebSocketProvider
import com.ixroren.core.Threads
import com.ixroren.infra.okhttp.OkHttpClientFactory
import okhttp3.OkHttpClient

class HttpModuleImpl(private val context: Context, dataModule: DataModule) :
    HttpModule {

    /**
     * Built eagerly, so reading currentAppVersionInfo here forces that lazy value during
     * construction.
     */
    private val userAgentProvider: UserAgentProvider =
        UserAgentProvider(context, dataModule.currentAppVersionInfo)

    private val okHttpClientFactory: OkHttpClientFactory by lazy {
        OkHttpClientFactory(
            userAgentProvider,
            dataModule.deviceInfo,
            Threads.httpIO,
            dataModule.database
        )
    }

    override val okHttpClient: OkHttpClient by lazy {
        okHttpClientFactory.create()
    }

    /**
     * Reuses the single okHttpClient instance.
     */
    override val webSocketProvider: WebSocketProvider by lazy {
        OkHttpWebSocketProvider(okHttpClient)
    }
}
