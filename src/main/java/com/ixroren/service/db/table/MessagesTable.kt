package com.ixroren.service.db.table

import android.database.sqlite.SQLiteDatabase
import com.ixroren.core.model.sms.SMS
import com.ixroren.core.model.type.OrderId
import com.ixroren.service.db.mapper.MessagesMapper
import com.ixroren.utils.Sql
import com.ixroren.utils.db.Table
import com.ixroren.utils.db.readObject
import com.ixroren.utils.db.toContentValues
import com.ixroren.utils.db.toList

object MessagesTable : Table {

    override val name = "Messages"
    /**
     * trimMargin strips everything up to and including each "|", so the column lines keep only the
     * indentation that follows it.
     */
    override val ddl = """CREATE TABLE IF NOT EXISTS "$name" (
            |    ${Columns.orderId} text PRIMARY KEY,
            |    ${Columns.contactId} text,
            |    ${Columns.contactName} text,
            |    ${Columns.contactPhone} text,
            |    ${Columns.isIncoming} integer,
            |    ${Columns.date} text,
            |    ${Columns.status} text,
            |    ${Columns.message} text
            |)""".trimMargin()

    object Columns {
        val orderId = "orderID"
        val contactId = "contactID"
        val contactName = "contactName"
        val contactPhone = "contactPhone"
        val isIncoming = "incoming"
        val date = "date"
        val status = "status"
        val message = "message"
    }

    fun getMapper(db: SQLiteDatabase): MessagesMapper = MapperImpl(db)

    private class MapperImpl(private val db: SQLiteDatabase) : MessagesMapper {
        override fun insertMessage(
            orderId: String,
            contId: String?,
            contName: String?,
            contactPhone: String,
            isIncoming: Boolean,
            date: String,
            status: String,
            message: String
        ) {
            // Uses plain insert, not a conflict strategy: a second row with an existing orderID
            // breaks the primary key, so SQLiteDatabase.insert logs the error, returns -1 and
            // keeps the old row.
            db.insert(name, null, toContentValues {
                put(Columns.orderId, orderId)
                put(Columns.contactId, contId)
                put(Columns.contactName, contName)
                put(Columns.contactPhone, contactPhone)
                put(Columns.isIncoming, isIncoming)
                put(Columns.date, date)
                put(Columns.status, status)
                put(Columns.message, message)
            })
        }

        override fun getMessageInfo(orderId: OrderId): SMS? {
            return db.rawQuery(
                "SELECT * from $name where ${Columns.orderId} = ?",
                arrayOf(orderId.raw)
            ).use { cursor ->
                if (cursor.moveToNext()) {
                    cursor.readObject(SMS.cursorCodec)
                } else {
                    null
                }
            }
        }

        override fun getMessages(orderIds: Collection<String>): List<SMS> {
            // The placeholder list has to match orderIds in count and order, because the ids are
            // bound positionally from orderIds.toTypedArray().
            val sql = Sql.placeholderForCollection(orderIds)
            return db.rawQuery(
                "SELECT * from $name WHERE ${Columns.orderId} IN ($sql) ORDER BY date DESC",
                orderIds.toTypedArray()
            ).use { cursor ->
                cursor.toList(SMS.cursorCodec)
            }
        }

        override fun getAllMessages(): List<SMS> {
            return db.rawQuery(
                "SELECT * from $name order by date desc",
                null
            ).use { cursor ->
                cursor.toList(SMS.cursorCodec)
            }
        }

        // An orderID with no row updates nothing and gives no error.
        override fun updateMessageStatus(orderID: String, status: String, date: String) {
            db.update(
                name,
                toContentValues {
                    put(Columns.date, date)
                    put(Columns.status, status)
                },
                " ${Columns.orderId} = ?",
                arrayOf(orderID)
            )
        }
    }
}
