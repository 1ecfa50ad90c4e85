/*
 * Persists SMS records in the sms table and reads them back, with the Column definitions driving
 * both the DDL and the query projection. The mapper bound to a database writes each SMS through a
 * private ContentValues conversion, replacing on conflict with an existing id, deletes by id, and
 * reads every row through a cursor codec that rebuilds the SMS. Cost and rate are stored as the
 * text of a double and parsed back with Cents.fromString, falling back to zero when parsing yields
 * null.
 */
package com.ixroren.service.db.table

import android.content.ContentValues
import android.database.Cursor
import android.database.sqlite.SQLiteDatabase
import com.ixroren.api.struct.SMS
import com.ixroren.api.type.Cents
import com.ixroren.api.type.KekuDateTime
import com.ixroren.core.model.type.OrderId
import com.ixroren.core.model.type.PhoneNumber
import com.ixroren.service.db.mapper.SmsMapper
import com.ixroren.utils.CursorCodec
import com.ixroren.utils.db.Column
import com.ixroren.utils.db.SqlType
import com.ixroren.utils.db.Table
import com.ixroren.utils.db.getColumn
import com.ixroren.utils.db.put
import com.ixroren.utils.db.toContentValues
import com.ixroren.utils.db.toList

object SmsTable : Table {
    override var name = "sms"

    object Columns {
        val id = Column("id", SqlType.TEXT, Column.Constraint.PrimaryKey)
        val from = Column("from", SqlType.TEXT.nullable())
        val to = Column("to", SqlType.TEXT.nullable())
        val isIncoming = Column("is_incoming", SqlType.BOOLEAN)
        val createdAt = Column("created_at", SqlType.LONG)
        val updatedAt = Column("updated_at", SqlType.LONG)
        val text = Column("text", SqlType.TEXT)
        val status = Column("status", SqlType.TEXT)
        val cost = Column("cost", SqlType.TEXT)
        val rate = Column("rate", SqlType.TEXT)
        val destination = Column("destination", SqlType.TEXT.nullable())

        /**
         * This order sets the column order of the generated DDL and the projection used by
         * getAllSms, so a column must be listed here to be created and read.
         */
        val all = arrayOf(id, from, to, isIncoming, createdAt, updatedAt, text, status, cost, rate, destination)
    }

    override val ddl = Table.constructDdl(name, *Columns.all)

    fun getMapper(db: SQLiteDatabase): SmsMapper = object : SmsMapper {
        private val smsCodec = object : CursorCodec<SMS> {
            override fun read(cursor: Cursor): SMS {
                val id = OrderId(cursor.getColumn(Columns.id))

                // A null sender becomes a literal question mark, and a recipient that is null or
                // that PhoneNumber.parse rejects becomes null instead of failing the read.
                val fromColumn = cursor.getColumn(Columns.from)
                val from = fromColumn ?: "?"
                val toColumn = cursor.getColumn(Columns.to)
                val to = toColumn?.let { PhoneNumber.parse(it).orNull() }
                val direction = if (cursor.getColumn(Columns.isIncoming)) SMS.Direction.incoming else SMS.Direction.outgoing
                val createdAt = KekuDateTime(cursor.getColumn(Columns.createdAt))
                val updatedAt = KekuDateTime(cursor.getColumn(Columns.updatedAt))
                val text = cursor.getColumn(Columns.text)
                val status = SMS.Status.valueOf(cursor.getColumn(Columns.status))

                return SMS(
                        id = id,
                        from = from,
                        to = to,
                        text = text,
                        direction = direction,
                        createdAt = createdAt,
                        updatedAt = updatedAt,
                        status = status,
                        cost = Cents.fromString(cursor.getColumn(Columns.cost)) ?: Cents.ZERO,
                        rate = Cents.fromString(cursor.getColumn(Columns.rate)) ?: Cents.ZERO,
                        destination = cursor.getColumn(Columns.destination)
                )
            }
        }

        // With CONFLICT_REPLACE, saving an SMS whose id already exists replaces the old row as a
        // whole, so saving again after a status change keeps a single row.
        override fun insertOrUpdateSms(sms: SMS) {
            db.insertWithOnConflict(name, null, sms.toContentValues(), SQLiteDatabase.CONFLICT_REPLACE)
        }

        override fun removeSms(id: OrderId) {
            db.delete(name, "${Columns.id} = ?", arrayOf(id.rawString))
        }

        override fun getAllSms(): List<SMS> {
            // No ORDER BY is given, so rows come back in whatever order SQLite returns; use closes
            // the cursor after the codec has turned every row into an SMS.
            return db.query(name, Table.columns(*Columns.all), null, null, null, null, null).use { it.toList(smsCodec) }
        }

        // The id is written through its rawString, the same form removeSms deletes by, and the
        // direction is stored through isIncoming, which the codec maps back to incoming or
        // outgoing.
        private fun SMS.toContentValues(): ContentValues {
            return toContentValues {
                put(Columns.id, id.rawString)
                put(Columns.from.toString(), from)
                put(Columns.to.toString(), to?.e164String)
                put(Columns.isIncoming, direction.isIncoming)
                put(Columns.createdAt, createdAt.millis)
                put(Columns.updatedAt, updatedAt.millis)
                put(Columns.text, text)
                put(Columns.status, status.rawValue)
                put(Columns.cost, cost.toDouble().toString())
                put(Columns.rate, rate.toDouble().toString())
            }
        }
    }
}
