/*
 * Supplies the data dependencies from one Context: settings, database and device info are built at
 * construction, while version info and user data wait until first read.
 */
package com.ixroren.core.di

import android.content.Context
import com.ixroren.core.AppVersionInfo
import com.ixroren.core.CurrentUserData
import com.ixroren.core.CurrentUserDataImpl
import com.ixroren.core.Database
import com.ixroren.core.DeviceInfo
import com.ixroren.settings.Settings

class DataModuleImpl(private val context: Context) :
    DataModule {
    
    override val settings: Settings = Settings(context)

    override val database: Database = Database(context)

    override val currentAppVersionInfo: AppVersionInfo by lazy {
        AppVersionInfo.current(context)
    }

    /**
     * Wraps the settings instance above, so both share one object.
     */
    override val userData: CurrentUserData by lazy {
        CurrentUserDataImpl(settings)
    }

    override val deviceInfo: DeviceInfo = DeviceInfo(context)
}
