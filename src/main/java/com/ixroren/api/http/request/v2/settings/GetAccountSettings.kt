/*
 * Reads the account's settings from the settings controller's "get-account-settings" action and
 * maps the reply's data object onto the nested Result type.
 */
package com.ixroren.api.http.request.v2.settings

import com.fasterxml.jackson.annotation.JsonCreator
import com.fasterxml.jackson.annotation.JsonProperty
import com.ixroren.api.http.Command
import com.ixroren.api.http.ObjectCommand
import com.ixroren.api.http.impl.Controller
import com.ixroren.api.http.impl.DataPlacement

class GetAccountSettings : ObjectCommand<GetAccountSettings.Result>(Result::class, DataPlacement.DataObject) {

    /**
     * No credentials policy is given, so the Command.Properties default is used.
     */
    override val properties = Command.Properties(Controller.settings, "get-account-settings")

    /**
     * Jackson builds this through the annotated constructor, binding each snake_case key to one
     * parameter. Only isCallRecordingEnabled is declared nullable, so it is the one setting that
     * can come back as null.
     */
    data class Result @JsonCreator constructor(
            @param:JsonProperty("amt_recharge") val autoRechargeAmount: Int,
            @param:JsonProperty("balance_notification") val isBalanceNotificationEnabled: Boolean,
            @param:JsonProperty("connecting_notification") val iscConnectingNotificationEnabled: Boolean,
            @param:JsonProperty("call_recording_enabled") val isCallRecordingEnabled: Boolean?,
            @param:JsonProperty("full_call_recordings_access") val isFullCallRecordingsAccessGranted: Boolean
    )
}
