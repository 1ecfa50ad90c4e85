/*
 * Provides the contacts-sync database by opening one writable SQLiteDatabase through a private
 * helper and delegating every mapper interface the class exposes to a table mapper built on that
 * same handle. The companion object holds the schema description: the name, version 8 and seven
 * tables. The helper supplies the schema change for each target version number.
 */
package com.ixroren.service.db

import android.content.Context
import android.database.sqlite.SQLiteDatabase
import android.database.sqlite.SQLiteOpenHelper

import com.ixroren.api.struct.RecentCall
import com.ixroren.api.type.KekuUserId
import com.ixroren.core.model.sms.SMS
import com.ixroren.core.model.type.CallId
import com.ixroren.core.model.type.ContactId
import com.ixroren.core.model.type.OrderId
import com.ixroren.service.db.mapper.ContactsMapper
import com.ixroren.service.db.mapper.FavoritesMapper
import com.ixroren.service.db.mapper.MessagesMapper
import com.ixroren.service.db.mapper.RecentCallMapper
import com.ixroren.service.db.mapper.SmartDialPhonesMapper
import com.ixroren.service.db.mapper.SmsMapper
import com.ixroren.service.db.table.ContactsTable
import com.ixroren.service.db.table.FavoritesTable
import com.ixroren.service.db.table.MessagesTable
import com.ixroren.service.db.table.RecentCallsTable
import com.ixroren.service.db.table.SmartDialPhonesTable
import com.ixroren.service.db.table.SmsTable
import com.ixroren.service.db.table.UpdatesTable
import com.ixroren.utils.db.Database
import com.ixroren.utils.db.KekuDbOpenHelper
import com.ixroren.utils.db.Table
import com.ixroren.utils.db.TableUpdateOps

import org.slf4j.Logger
import org.slf4j.LoggerFactory

/**
 * Every delegate comes from the single db handle passed in here, so all mappers share one
 * connection. TableUpdateOps is supplied by UpdatesTable rather than by a mapper type.
 */
class ContSyncDbHandler private constructor(private val context: Context, private val db: SQLiteDatabase) :
        ContSyncDb,
        MessagesMapper by MessagesTable.getMapper(db),
        TableUpdateOps by UpdatesTable.getMapper(db),
        RecentCallMapper by RecentCallsTable.getMapper(db),
        ContactsMapper by ContactsTable.getMapper(db),
        SmartDialPhonesMapper by SmartDialPhonesTable.getMapper(db),
        FavoritesMapper by FavoritesTable.getMapper(db),
        SmsMapper by SmsTable.getMapper(db) {

    /**
     * Reading writableDatabase makes the SQLiteOpenHelper create or upgrade the schema before any
     * delegate mapper is built on the handle.
     */
    private constructor(context: Context, openHelper: SQLiteOpenHelper) : this(context, openHelper.writableDatabase)

    constructor(context: Context) : this(context, ContSyncDbHandler.OpenHelper(context))

    override fun remove() {
        // Deletes the database by the name held in description, so it targets the same file the
        // helper opened.
        context.deleteDatabase(ContSyncDbHandler.description.name)
    }

    companion object {
        /**
         * Returns whatever ContSyncDb.getInstance yields for the context and does not construct a
         * handler itself.
         */
        @JvmStatic
        fun get(context: Context): ContSyncDb = ContSyncDb.getInstance(context)

        private val log = LoggerFactory.getLogger(ContSyncDbHandler::class.java)


        /**
         * Version 8 is also the highest step handled in execUpdatesForVersion, and the list gives
         * the full set of tables for the schema.
         */
        val description = Database(
                "ContSyncDb", 8,
                listOf(
                        ContactsTable, SmartDialPhonesTable, FavoritesTable,
                        MessagesTable, RecentCallsTable, UpdatesTable, SmsTable
                )

        )
    }

    private class OpenHelper(context: Context) : KekuDbOpenHelper(context, ContSyncDbHandler.description) {
        override fun execUpdatesForVersion(db: SQLiteDatabase, newVersion: Int) {
            ContSyncDbHandler.log.debug("Applying database upgrade for version {}", newVersion)
            // The when has no else branch, so a version without a case, such as 1, 2 or 9, leaves
            // the schema unchanged.
            when (newVersion) {
                3 -> db.createTable(MessagesTable)
                4 -> db.recreateTable(MessagesTable)
                5 -> db.createTable(RecentCallsTable)

                6 -> {
                    try {
                        db.migrateTableStructure(FavoritesTable, arrayOf("contID"), arrayOf("contId"));
                    } catch (e: Exception) {
                        // The exception is only logged, so a failed favorites migration does not
                        // abort this upgrade call.
                        ContSyncDbHandler.log.warn("Migration to version 6 did nothing due to exception ", e);
                    }
                }

                7 -> {
                    // Clear messages table
                    db.truncateTable(MessagesTable)
                    // The SMS table is created in the same step that clears the old messages.
                    db.createTable(SmsTable)
                }

                8 -> {
                    // Drop and recreate recent calls
                    db.dropTable(RecentCallsTable);
                    // Because the table is dropped first, every stored recent call is lost on the
                    // upgrade to version 8.
                    db.createTable(RecentCallsTable);
                }


            }
        }
    }


}
