/*
 * Models one SMS message and turns a row of the messages table into one through a cursor codec.
 * Reading relies on the shared timestamp format, so stored dates must use that same pattern.
 */
package com.ixroren.core.model.sms

import android.database.Cursor
import com.ixroren.api.type.SMSStatus
import com.ixroren.core.model.type.OrderId
import com.ixroren.service.db.table.MessagesTable
import com.ixroren.utils.CursorCodec
import com.ixroren.utils.Sql
import com.ixroren.utils.db.getLong
import com.ixroren.utils.db.getString
import org.joda.time.LocalDateTime
import org.joda.time.format.DateTimeFormat

/**
 * The defaults describe a new outgoing message: not incoming, stamped with the current local time,
 * Pending status and no order id.
 */
data class SMS(val contactId: String?,
               val contactName: String?,
               val contactPhone: String,
               val message: String,
               val incoming: Boolean = false,
               val date: LocalDateTime = LocalDateTime.now(),
               val status: SMSStatus = SMSStatus.Pending,
               val orderId: OrderId? = null) {

    companion object {

        /**
         * Used to parse the stored date column; a value that does not match this pattern makes
         * LocalDateTime.parse throw.
         */
        val dateTimeFormat = DateTimeFormat.forPattern("yyyy-MM-dd HH:mm:ss.SSS")!!

        val cursorCodec =
                object : CursorCodec<SMS> {
                    // Reads each field from the MessagesTable column constants. The incoming flag
                    // is stored as a number and converted with Sql.longToBoolean. orderId is
                    // always wrapped in an OrderId, so a row-read SMS never has a null orderId.
                    override fun read(cursor: Cursor) =
                            SMS(
                                    orderId = OrderId(cursor.getString(MessagesTable.Columns.orderId)),
                                    contactId = cursor.getString(MessagesTable.Columns.contactId),
                                    contactName = cursor.getString(MessagesTable.Columns.contactName),
                                    contactPhone = cursor.getString(MessagesTable.Columns.contactPhone),
                                    incoming = Sql.longToBoolean(cursor.getLong(MessagesTable.Columns.isIncoming)),
                                    date = LocalDateTime.parse(cursor.getString(MessagesTable.Columns.date), dateTimeFormat),
                                    status = SMSStatus.fromString(cursor.getString(MessagesTable.Columns.status)),
                                    message = cursor.getString(MessagesTable.Columns.message))
                }
    }
}
