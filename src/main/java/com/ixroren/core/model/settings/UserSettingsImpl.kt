/*
 * Keeps three account preferences in local Settings storage and mirrors them with the server in
 * both directions. syncWithServer fetches the account settings and writes them locally with
 * isSynchronized cleared, then sets the flag. From then on, each local value change seen by the
 * subscriptions made in init is pushed to the server by a matching request. Until the first sync
 * succeeds, local changes are stored but not sent. callerId is passed straight through to
 * CurrentUserData.
 */
package com.ixroren.core.model.settings

import com.ixroren.api.http.KekuApiClient
import com.ixroren.api.http.request.v1.user.SetAutoRechargeState
import com.ixroren.api.http.request.v1.user.SetBalanceNotificationState
import com.ixroren.api.http.request.v2.settings.GetAccountSettings
import com.ixroren.api.http.request.v2.settings.SetCallRecordingEnabled
import com.ixroren.core.CurrentUserData
import com.ixroren.settings.Setting
import com.ixroren.settings.Settings
import com.ixroren.utils.Option
import com.ixroren.utils.Some
import com.ixroren.utils.concurrent.ListenableFuture
import com.ixroren.utils.toOption
import org.slf4j.Logger

class UserSettingsImpl(private val userData: CurrentUserData, private val settings: Settings, private val apiClient: KekuApiClient) : UserSettings {
  private val log: Logger = com.ixroren.infra.createLogger(UserSettings::class.java)

  override val autoRechargeSetting: Setting<Int> = Setting(settings::automaticRecharge)
  override val balanceNotificationSetting: Setting<Boolean> = Setting(settings::isBalanceNotificationEnabled)
  override val callRecordingSetting: Setting<Option<Boolean>> = Setting.nullable(settings::isCallRecordingEnabled)
  override var callerId
    get() = userData.callerId
    set(value) {
      userData.callerId = value
    }

  /**
   * Volatile so that a value set inside the future's map callback is seen by update handlers
   * running on other threads.
   */
  @Volatile
  override var isSynchronized = false

  init {
    autoRechargeSetting.value.valueUpdates.subscribe { sendAutoRechargePreferenceToServer(it) }
    balanceNotificationSetting.value.valueUpdates.subscribe { sendBalanceNotificationPreferenceToServer(it) }
    callRecordingSetting.value.valueUpdates.subscribe(this::sendCallRecordingEnabledPreferenceToServer)
  }

  override fun syncWithServer(): ListenableFuture<Unit> {
    return apiClient.execute(GetAccountSettings()).map {
      // Not synchronized while writing server values, so they are not sent back to the server
      isSynchronized = false
      // Integer division drops any remainder, so an amount of 2550 is written as 25.
      autoRechargeSetting.write(it.autoRechargeAmount / 100)
      balanceNotificationSetting.write(it.isBalanceNotificationEnabled)
      callRecordingSetting.write(it.isCallRecordingEnabled.toOption())
      isSynchronized = true
    }
  }

  private fun sendAutoRechargePreferenceToServer(value: Int) {
    if (isSynchronized) apiClient.execute(SetAutoRechargeState(value))
  }

  private fun sendBalanceNotificationPreferenceToServer(value: Boolean) {
    if (isSynchronized) apiClient.execute(SetBalanceNotificationState(value))
  }

  private fun sendCallRecordingEnabledPreferenceToServer(value: Option<Boolean>) {
    // An empty Option is stored locally but never sent; only a present value reaches the server.
    if (isSynchronized && value is Some) apiClient.execute(SetCallRecordingEnabled(value.value))
  }
}
