/*
 * Defines the SQLite table that stores recent call records and the mapper that reads and writes
 * its rows. The ddl string creates the table keyed by entry_id, and every query reuses the names
 * in Columns so the schema and the SQL stay in step. getMapper wraps a caller-supplied database in
 * a private MapperImpl, which sends SQL with bound "?" arguments and turns cursor rows into
 * RecentCall objects through RecentCall.cursorCodec. All three list reads sort rows newest first
 * by date.
 */
package com.ixroren.service.db.table

import android.database.sqlite.SQLiteDatabase
import com.ixroren.api.struct.RecentCall
import com.ixroren.api.type.CallType
import com.ixroren.core.model.type.CallId
import com.ixroren.service.db.mapper.RecentCallMapper
import com.ixroren.utils.Sql
import com.ixroren.utils.db.Table
import com.ixroren.utils.db.readObject
import com.ixroren.utils.db.toContentValues
import com.ixroren.utils.db.toList

object RecentCallsTable : Table {
    override val name = "recent_calls"

    object Columns {
        val entryID = "entry_id"
        val date: String = "date"
        val fromNumber: String = "from_number"
        val destNumber: String = "dest_number"
        val direction: String = "direction"
        val billingDuration: String = "billing_duration"
        val cost: String = "cost"
        val rate: String = "rate"
        val destination: String = "destination"
        val accessNumber: String = "access_number"
        val alias: String = "alias"
        val recordingType: String = "recording_type"
        val voicemailType: String = "voicemail_type"
    }

    /**
     * CREATE TABLE IF NOT EXISTS leaves an existing table and its rows untouched, so this
     * statement can run on every startup; trimMargin strips each line up to and including its
     * leading "|".
     */
    override val ddl: String = """
        |CREATE TABLE IF NOT EXISTS "${RecentCallsTable.name}" (
        |    ${Columns.entryID} long PRIMARY KEY,
        |    ${Columns.date} long,
        |    ${Columns.fromNumber} text,
        |    ${Columns.destNumber} text,
        |    ${Columns.direction} text,
        |    ${Columns.billingDuration} integer,
        |    ${Columns.cost} text,
        |    ${Columns.rate} text,
        |    ${Columns.destination} text,
        |    ${Columns.accessNumber} text,
        |    ${Columns.alias} text,
        |    ${Columns.recordingType} text,
        |    ${Columns.voicemailType} text
        |)""".trimMargin()

    /**
     * Only holds the database it is given and never closes it, so the caller owns the connection's
     * lifetime.
     */
    private class MapperImpl(private val db: SQLiteDatabase) : RecentCallMapper {
        override fun findRecentCall(callId: CallId): RecentCall? {
            // use closes the cursor even when the loop below returns early; since entry_id is the
            // primary key, at most one row can match.
            db.rawQuery(
                "SELECT * from ${RecentCallsTable.name} where ${Columns.entryID} = ?",
                arrayOf(callId.rawString)
            ).use {
                // The loop returns on its first pass, so it acts as an if: the first row is
                // decoded, or null is returned when the cursor is empty.
                while (it.moveToNext()) {
                    return it.readObject(RecentCall.cursorCodec)
                }
                return null
            }
        }

        override fun findRecentCalls(callIds: List<CallId>): List<RecentCall> {
            // The args array below has exactly callIds.size entries, so the placeholder text must
            // hold the same number of bound slots.
            val placeholder = Sql.placeholderForCollection(callIds)
            db.rawQuery(
                "SELECT * from ${RecentCallsTable.name} " +
                "WHERE ${Columns.entryID} IN ($placeholder) " +
                "ORDER BY date DESC",
                callIds.map { it.rawString }.toTypedArray()
            ).use {
                return it.toList(RecentCall.cursorCodec)
            }
        }

        override fun getAllRecentCalls(): List<RecentCall> {
            db.rawQuery(
                "SELECT * from ${RecentCallsTable.name} order by date desc",
                null
            ).use {
                return it.toList(RecentCall.cursorCodec)
            }
        }

        // Every column except entry_id is overwritten from recentCall, and the row is chosen by
        // callId rather than recentCall.entryID; if no row has that key, SQLite changes nothing.
        override fun updateRecentCall(callId: CallId, recentCall: RecentCall) {
            db.update(
                RecentCallsTable.name,
                toContentValues {
                    put(Columns.date, recentCall.date.millis)
                    put(Columns.fromNumber, recentCall.fromNumber)
                    put(Columns.destNumber, recentCall.destNumber)
                    // direction is stored as its toString() text, which is what
                    // getRecentCallsForNumber compares against the CallType values.
                    put(Columns.direction, recentCall.direction.toString())
                    put(Columns.billingDuration, recentCall.billingDuration)
                    put(Columns.cost, recentCall.cost)
                    put(Columns.rate, recentCall.rate)
                    put(Columns.destination, recentCall.destination)
                    put(Columns.accessNumber, recentCall.accessNumber)
                    put(Columns.alias, recentCall.alias)
                    put(Columns.recordingType, recentCall.recordingState.rawValue)
                    put(Columns.voicemailType, recentCall.voicemailState.rawValue)
                },
                " ${Columns.entryID} = ?",
                arrayOf(callId.rawString)
            )
        }

        // A nullColumnHack of null is fine because the values always hold columns; with a
        // duplicate entry_id, SQLiteDatabase.insert returns -1 instead of throwing, and that
        // result is not read here.
        override fun insertRecentCall(recentCall: RecentCall) {
            db.insert(RecentCallsTable.name, null, toContentValues {
                put(Columns.entryID, recentCall.entryID.rawString)
                put(Columns.date, recentCall.date.millis)
                put(Columns.fromNumber, recentCall.fromNumber)
                put(Columns.destNumber, recentCall.destNumber)
                put(Columns.direction, recentCall.direction.toString())
                put(Columns.billingDuration, recentCall.billingDuration)
                put(Columns.cost, recentCall.cost)
                put(Columns.rate, recentCall.rate)
                put(Columns.destination, recentCall.destination)
                put(Columns.accessNumber, recentCall.accessNumber)
                put(Columns.alias, recentCall.alias)
                put(Columns.recordingType, recentCall.recordingState.rawValue)
                put(Columns.voicemailType, recentCall.voicemailState.rawValue)
            })
        }

        // Matches rows where number was the caller of an incoming or missed call, or the callee of
        // an outgoing one; for example, an outgoing row with dest_number "555" matches number
        // "555", but an outgoing row with from_number "555" does not.
        override fun getRecentCallsForNumber(number: String): List<RecentCall> {
            db.rawQuery(
                """
                    |SELECT * from ${RecentCallsTable.name} where (
                    |    (${Columns.fromNumber}=? and ${Columns.direction} in ("${CallType.incoming}", "${CallType.missed}"))
                    |        or
                    |    (${Columns.destNumber}=? and ${Columns.direction}="${CallType.outgoing}")
                    |) order by date desc
                    """.trimMargin(),
                arrayOf(number, number)
            ).use {
                return it.toList(RecentCall.cursorCodec)
            }
        }
    }

    /**
     * Each call builds a new mapper over the given database; nothing is cached between calls.
     */
    fun getMapper(db: SQLiteDatabase): RecentCallMapper = MapperImpl(db)
}
