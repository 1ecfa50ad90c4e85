/*
 * Assembles an OkHttpClient whose calls run on a shared executor and carry user-agent and device
 * headers, with cookies kept in the database-backed jar.
 */
package com.ixroren.infra.okhttp

import com.ixroren.api.UserAgentProvider
import com.ixroren.core.Database
import com.ixroren.core.DeviceInfo
import com.ixroren.infra.AppDebugger
import com.ixroren.infra.registerInDebugger
import com.ixroren.infra.okhttp.cookies.CookieJar

import java.util.concurrent.ExecutorService
import java.util.concurrent.TimeUnit

import okhttp3.Dispatcher
import okhttp3.OkHttpClient

class OkHttpClientFactory(
    private val userAgentProvider: UserAgentProvider,
    private val deviceInfo: DeviceInfo,
    private val httpIoExecutor: ExecutorService,
    private val database: Database
) {

    /**
     * Each call builds a separate client and a separate persistent cookie jar, and that jar
     * reloads every stored cookie from the database.
     */
    fun create(): OkHttpClient {
        // Application interceptors run in the order they are added, so the User-Agent header is
        // set before the device headers; all three timeouts share the 60-second value.
        val builder = OkHttpClient
            .Builder()
            .dispatcher(Dispatcher(httpIoExecutor))
            .registerInDebugger(AppDebugger)
            .connectTimeout(timeout, TimeUnit.SECONDS)
            .readTimeout(timeout, TimeUnit.SECONDS)
            .writeTimeout(timeout, TimeUnit.SECONDS)
            .pingInterval(15, TimeUnit.SECONDS)
            .addInterceptor(UserAgentInterceptor(userAgentProvider))
            .addInterceptor(DeviceInfoInterceptor(deviceInfo))
            .cookieJar(CookieJar.persistent(database.servSyncDb))
        return builder.build()
    }

    companion object {

        private const val timeout = 60L
    }
}
