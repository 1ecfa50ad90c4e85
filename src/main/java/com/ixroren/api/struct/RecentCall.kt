/*
 * Describes one call-history entry, built either by Jackson from the JSON keys in the annotations
 * or by the companion codec from a database cursor row. Both paths fill the same constructor, so a
 * new field needs an annotation and a matching read in the codec.
 */
package com.ixroren.api.struct

import android.database.Cursor
import com.fasterxml.jackson.annotation.JsonCreator
import com.fasterxml.jackson.annotation.JsonProperty
import com.ixroren.api.type.CallType
import com.ixroren.api.type.KekuDateTime
import com.ixroren.api.type.RecordingState
import com.ixroren.core.model.type.CallId
import com.ixroren.service.db.table.RecentCallsTable
import com.ixroren.utils.CursorCodec
import com.ixroren.utils.db.getLong
import com.ixroren.utils.db.getString

/**
 * The JsonCreator constructor binds JSON keys such as entryid and billing_duration to these
 * parameters instead of to the property names.
 */
data class RecentCall @JsonCreator constructor(
        @JsonProperty("entryid")
        val entryID: CallId,
        @JsonProperty("date")
        val date: KekuDateTime,
        @JsonProperty("from")
        val fromNumber: String,
        @JsonProperty("to")
        val destNumber: String,
        @JsonProperty("direction")
        val direction: CallType,
        @JsonProperty("billing_duration")
        val billingDuration: Int,
        @JsonProperty("cost")
        val cost: String,
        @JsonProperty("rate")
        val rate: String,
        @JsonProperty("destination")
        val destination: String,
        @JsonProperty("access_number")
        val accessNumber: String?,
        @JsonProperty("alias")
        val alias: String?,
        @JsonProperty("recording")
        val recordingState: RecordingState,
        @JsonProperty("voicemail")
        val voicemailState: RecordingState) {
    companion object {
        /**
         * A single shared codec that turns the cursor's current row into a RecentCall; it does not
         * move the cursor.
         */
        val cursorCodec = object : CursorCodec<RecentCall> {
            override fun read(cursor: Cursor): RecentCall {
                return RecentCall(
                        entryID = CallId(cursor.getLong(RecentCallsTable.Columns.entryID)),
                        date = KekuDateTime(cursor.getLong(RecentCallsTable.Columns.date)),
                        fromNumber = cursor.getString(RecentCallsTable.Columns.fromNumber),
                        destNumber = cursor.getString(RecentCallsTable.Columns.destNumber),
                        direction = CallType.valueOf(cursor.getString(RecentCallsTable.Columns.direction)),
                        billingDuration = cursor.getLong(RecentCallsTable.Columns.billingDuration).toInt(),
                        cost = cursor.getString(RecentCallsTable.Columns.cost),
                        rate = cursor.getString(RecentCallsTable.Columns.rate),
                        destination = cursor.getString(RecentCallsTable.Columns.destination),
                        accessNumber = cursor.getString(RecentCallsTable.Columns.accessNumber),
                        alias = cursor.getString(RecentCallsTable.Columns.alias),
                        recordingState = RecordingState.valueOf(cursor.getString(RecentCallsTable.Columns.recordingType)),
                        voicemailState = RecordingState.valueOf(cursor.getString(RecentCallsTable.Columns.voicemailType)))
            }
        }
    }
}
