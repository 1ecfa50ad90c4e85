package com.ixroren.api.http.request.v1.sms

import com.fasterxml.jackson.annotation.JsonProperty
import com.ixroren.api.http.Command
import com.ixroren.api.http.ObjectCommand
import com.ixroren.api.http.impl.CommandResultParser
import com.ixroren.api.http.impl.Controller
import com.ixroren.api.http.impl.DataPlacement
import com.ixroren.api.http.impl.map
import com.ixroren.api.type.SMSStatus
import com.ixroren.core.model.type.OrderId

/**
 * Delivery statuses of sent messages. The reply carries "send_status" rows of [order id, status
 * code] next to its status; the codes are read with SMSStatus.fromString.
 */
class GetSMSStatus(@field:JsonProperty("order_id") val orderIds: List<OrderId>) : ObjectCommand<List<GetSMSStatus.Item>>(
        CommandResultParser.forClass(GetSMSStatus.Result::class, DataPlacement.EmbeddedData)
                .map { result ->
                    result.sendStatus.map { row -> Item(OrderId.fromRawValue(row[0]), SMSStatus.fromString(row[1].toString())) }
                }
) {

    override val properties = Command.Properties(Controller.sms, "get-sms-status")

    // One message's status; items keep the order of the reply's rows.
    data class Item(val orderId: OrderId, val status: SMSStatus)

    // The rows are kept untyped: the id goes through OrderId.fromRawValue, and the code goes
    // through its string form, so numeric and text codes both reach SMSStatus.fromString.
    class Result(@field:JsonProperty("send_status") val sendStatus: List<List<Any>>)
}
