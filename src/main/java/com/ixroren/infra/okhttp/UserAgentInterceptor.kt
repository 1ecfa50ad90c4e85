/*
 * Sets the User-Agent header on each request, reading the value from the provider anew every time
 * and replacing any value already present.
 */
package com.ixroren.infra.okhttp

import com.ixroren.api.UserAgentProvider

import java.io.IOException

import okhttp3.Interceptor
import okhttp3.Response

class UserAgentInterceptor(private val userAgentProvider: UserAgentProvider) : Interceptor {

    @Throws(IOException::class)
    override fun intercept(chain: Interceptor.Chain): Response {
        val updatedRequest = chain.request().newBuilder()
            .header("User-Agent", userAgentProvider.userAgent)
            .build()
        return chain.proceed(updatedRequest)
    }
}
