package com.ixroren.api.http.request.v1.sybasemt

import com.fasterxml.jackson.annotation.JsonProperty
import com.ixroren.api.http.Command
import com.ixroren.api.http.ObjectCommand
import com.ixroren.api.http.impl.CommandResultParser
import com.ixroren.api.http.impl.Controller
import com.ixroren.api.http.impl.DataPlacement
import com.ixroren.api.http.impl.map
import com.ixroren.api.type.SMSType
import com.ixroren.core.model.type.OrderId

/**
 * Sends one SMS; the reply's "orderid" identifies it for the later status queries (GetSMSStatus).
 */
class SendSMS(
        @field:JsonProperty("phone_number") val to: String,
        @field:JsonProperty("message") val body: String,
        type: SMSType
) : ObjectCommand<OrderId>(
        CommandResultParser.forClass(SendSMS.Result::class, DataPlacement.EmbeddedData).map { it.orderId }
) {

    // Uses the sybaseMt controller, while GetSMSStatus queries the sms one.
    override val properties = Command.Properties(Controller.sybaseMt, "sms_send")

    // Not named "type": that is the command's own type field
    @field:JsonProperty("smstype")
    val smsType = type

    // Only "orderid" of the embedded data is read; the command resolves to that id, the key for
    // GetSMSStatus.
    class Result(@field:JsonProperty("orderid") val orderId: OrderId)
}
