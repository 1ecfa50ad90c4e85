/*
 * Supplies a version code and name either from the installed package or from the values last
 * recorded in Settings, which are reread on every access.
 */
package com.ixroren.core

import android.content.Context
import android.content.pm.PackageInfo
import com.ixroren.settings.Settings

interface AppVersionInfo {
    val versionCode: Int
    val versionName: String

    companion object {
        fun current(context: Context): AppVersionInfo = object : AppVersionInfo {
            private val packageInfo: PackageInfo by lazy {
                // Runs on the first property read, not when the object is created; flag 0 requests
                // no extra package details.
                context.packageManager.getPackageInfo(context.packageName, 0)
            }

            override val versionCode get() = packageInfo.versionCode
            override val versionName get() = packageInfo.versionName
        }

        fun fromSettings(settings: Settings) = object : AppVersionInfo {
            override val versionCode get() = settings.appVersion
            override val versionName get() = settings.appVersionName ?: ""
        }
    }
}
