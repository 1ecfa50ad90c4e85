/*
 * Declares the app-wide data dependencies that other modules, such as the HTTP module, read as
 * properties.
 */
package com.ixroren.core.di

import com.ixroren.core.AppVersionInfo
import com.ixroren.core.CurrentUserData
import com.ixroren.core.Database
import com.ixroren.core.DeviceInfo
import com.ixroren.settings.Settings

interface DataModule {
    val settings: Settings
    val userData: CurrentUserData
    val database: Database
    val deviceInfo: DeviceInfo
    val currentAppVersionInfo: AppVersionInfo
}
