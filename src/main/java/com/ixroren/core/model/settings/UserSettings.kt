/*
 * Describes the user's account preferences as observable settings, plus the caller id, a flag for
 * whether local values match the server, and a call that fetches the server values.
 */
package com.ixroren.core.model.settings

import com.ixroren.api.http.KekuApiClient
import com.ixroren.core.CurrentUserData
import com.ixroren.settings.Setting
import com.ixroren.settings.Settings
import com.ixroren.utils.Option
import com.ixroren.utils.concurrent.ListenableFuture

interface UserSettings {
  val autoRechargeSetting: Setting<Int>
  val balanceNotificationSetting: Setting<Boolean>
  val callRecordingSetting: Setting<Option<Boolean>>
  var callerId: String?
  val isSynchronized: Boolean
  fun syncWithServer(): ListenableFuture<Unit>

  companion object {
    // Lets callers build the implementation by writing UserSettings(...).
    operator fun invoke(userData: CurrentUserData, settings: Settings, apiClient: KekuApiClient): UserSettingsImpl {
      return UserSettingsImpl(userData, settings, apiClient)
    }
  }
}
