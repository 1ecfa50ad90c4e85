/*
 * Adds device identity headers to every outgoing request before passing it down the OkHttp chain.
 */
package com.ixroren.infra.okhttp

import android.os.Build

import com.ixroren.core.DeviceInfo

import java.io.IOException

import okhttp3.Interceptor
import okhttp3.Response

class DeviceInfoInterceptor(private val deviceInfo: DeviceInfo) : Interceptor {

    /**
     * Built once when the interceptor is created, by joining the brand and the model with a single
     * space.
     */
    private val deviceModel = "${Build.BRAND} ${Build.MODEL}"

    /**
     * header() replaces any header of the same name; a null device ID is sent as the literal text
     * null instead of leaving the header out.
     */
    @Throws(IOException::class)
    override fun intercept(chain: Interceptor.Chain): Response =
        chain
            .proceed(
                chain
                    .request()
                    .newBuilder()
                    .header("X-Device-ID", deviceInfo.deviceId ?: "null")
                    .header("X-Device-Model", deviceModel)
                    .build()
            )
}
