/*
 * Declares storage of SMS records keyed by order id; insertMessage takes contact id and name that
 * may be null, updateMessageStatus changes status and date, and reads return one, several or all.
 */
package com.ixroren.service.db.mapper

import com.ixroren.core.model.sms.SMS
import com.ixroren.core.model.type.OrderId

interface MessagesMapper {
    fun insertMessage(
        orderId: String,
        contId: String?,
        contName: String?,
        contactPhone: String,
        isIncoming: Boolean,
        date: String,
        status: String,
        message: String
    )
    fun updateMessageStatus(orderID: String, status: String, date: String)
    fun getMessageInfo(orderId: OrderId): SMS?
    fun getAllMessages(): List<SMS>

    fun getMessages(orderIds: Collection<String>): List<SMS>
}
