/*
 * Produces a device identifier. The default instance returns one saved in private preferences or,
 * when none is saved, takes one from a computing delegate and saves it. That delegate combines,
 * via the or helper, the telephony device ID, the Android ID and a random UUID, once per instance.
 */
package com.ixroren.core

import android.annotation.SuppressLint
import android.content.Context
import android.provider.Settings
import com.ixroren.utils.SystemService
import com.ixroren.utils.getSystemService
import com.ixroren.utils.or
import java.util.UUID

@SuppressLint("HardwareIds")
interface DeviceInfo {
    val deviceId: String?

    companion object {
        operator fun invoke(context: Context) =
            cached(
                context,
                real(context)
            )

        fun real(context: Context): DeviceInfo = object : DeviceInfo {
            override val deviceId: String? by lazy {
                getDeviceId(context) or getAndroidId(context) or getApplicationId(context)
            }
        }

        operator fun invoke(deviceId: String?): DeviceInfo = object : DeviceInfo {
            override val deviceId = deviceId
        }

        fun cached(context: Context, delegate: DeviceInfo): DeviceInfo = object : DeviceInfo {
            private val sharedPreferences = context.getSharedPreferences("identifiers", Context.MODE_PRIVATE)
            private val key = "deviceId"
            // When the key is missing, the delegate's value is saved with apply. A null value
            // removes the key, so the delegate is asked again on the next read.
            override val deviceId: String?
                get() =
                    sharedPreferences.getString(key, null)
                        ?: delegate.deviceId.also {
                            sharedPreferences.edit().putString(key, it).apply()
                        }
        }

        fun getDeviceId(context: Context): String? =
            try {
                context.getSystemService(SystemService.TelephonyManager)
                    ?.deviceId
            } catch (e: SecurityException) {
                null
            }

        fun getAndroidId(context: Context): String? =
            Settings.Secure.getString(context.contentResolver, Settings.Secure.ANDROID_ID)

        fun getApplicationId(context: Context): String =
            UUID.randomUUID().toString()
    }

}
