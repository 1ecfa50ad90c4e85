/*
 * Detects an upgrade by comparing an incoming version code with the one kept in Settings. When the
 * new code is higher, the new code and name are written back to Settings and the change is logged.
 */
package com.ixroren.core

import com.ixroren.infra.logger
import com.ixroren.settings.Settings

interface AppUpgradeHandler {
    fun handleUpgrade(newAppVersionInfo: AppVersionInfo)

    companion object {
        private val log by logger<AppUpgradeHandler>()

        operator fun invoke(settings: Settings) = object : AppUpgradeHandler {
            private var storedAppVersionInfo = AppVersionInfo.fromSettings(settings)
                // Only persists to settings; the in-memory value is left unchanged
                set(value) {
                    settings.appVersion = value.versionCode
                    settings.appVersionName = value.versionName
                }

            override fun handleUpgrade(newAppVersionInfo: AppVersionInfo) {
                val oldVersionCode = storedAppVersionInfo.versionCode
                // Only a strictly higher code counts. The stored object reads Settings live, so
                // writing through the setter also moves later comparisons forward: with 5 stored,
                // a new 7 logs once, and a second 7 does nothing.
                if (newAppVersionInfo.versionCode > oldVersionCode) {
                    storedAppVersionInfo = newAppVersionInfo
                    handleAppUpgrade(oldVersionCode, newAppVersionInfo.versionCode)
                }
            }

            private fun handleAppUpgrade(oldVersionCode: Int, newVersionCode: Int) {
                log.debug("Application upgraded from version {} to {}", oldVersionCode, newVersionCode)
            }
        }
    }
}
