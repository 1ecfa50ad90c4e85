/*
 * Builds a User-Agent string from the app's version info, its package name and the Android
 * release.
 */
package com.ixroren.api

import android.content.Context
import android.os.Build

import com.ixroren.core.AppVersionInfo

interface UserAgentProvider {
    val userAgent: String

    companion object {
        operator fun invoke(context: Context, appVersionInfo: AppVersionInfo): UserAgentProvider {
            return object : UserAgentProvider {
                /**
                 * Package name and Android release are read once, when the provider is created,
                 * while the version fields are read from appVersionInfo on each access.
                 */
                val appPackage = context.packageName
                val androidVersion = Build.VERSION.RELEASE

                override val userAgent: String
                    get() = "KeKu/${appVersionInfo.versionName} ($appPackage; build:${appVersionInfo.versionCode}; Android $androidVersion)"
            }
        }

        operator fun invoke(context: Context): UserAgentProvider {
            return invoke(context, AppVersionInfo.current(context))
        }
    }
}
