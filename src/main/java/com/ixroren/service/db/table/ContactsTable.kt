/*
 * Defines the contact table and returns a ContactsMapper bound to a given SQLiteDatabase. The DDL
 * is a hand-written string, and every query in the mapper builds its SQL from the same Columns
 * names, so renaming one entry changes both. Writes replace the whole table in one call. Lookups
 * go from either id to the other and return null when no row matches.
 */
package com.ixroren.service.db.table

import android.database.sqlite.SQLiteDatabase
import com.ixroren.api.type.KekuUserId
import com.ixroren.core.model.type.ContactId
import com.ixroren.service.db.mapper.ContactsMapper
import com.ixroren.utils.db.Table
import com.ixroren.utils.db.getLong
import com.ixroren.utils.db.getString
import com.ixroren.utils.db.insert
import com.ixroren.utils.db.truncateTable
import com.ixroren.utils.db.withTransaction

// Maps local contact ids to Keku user ids
object ContactsTable : Table {
    override val name: String get() = "contact"

    /**
     * SQLite gives the declared type name Long numeric affinity, so the millisecond timestamps
     * written below are kept as numbers.
     */
    override val ddl: String = """
        |CREATE TABLE IF NOT EXISTS "$name" (
        |    ${Columns.id} INTEGER PRIMARY KEY,
        |    ${Columns.kekuId} INTEGER,
        |    ${Columns.updatedAt} Long
        |)
""".trimMargin()

    object Columns {
        val id = "id"
        val kekuId = "kekuid"
        val updatedAt = "TimeUpdated"
    }

    fun getMapper(db: SQLiteDatabase): ContactsMapper {
        return object : ContactsMapper {
            override fun overwriteContactsList(contacts: Map<ContactId, KekuUserId>) {
                // Clearing and refilling happen inside one withTransaction block, so the stored
                // list is replaced as a single unit rather than row by row.
                db.withTransaction {
                    truncateTable(ContactsTable)
                    // The time is taken once, before the loop, so every row written by the same
                    // call carries the same TimeUpdated value.
                    val currentTime = System.currentTimeMillis()
                    contacts.forEach { (id, kekuId) ->
                        db.insert(ContactsTable, {
                            put(ContactsTable.Columns.id,         id.raw)
                            put(ContactsTable.Columns.kekuId,     kekuId.raw)
                            put(ContactsTable.Columns.updatedAt,  currentTime)
                        })
                    }
                }
            }

            override fun getKekuId(contactId: ContactId): KekuUserId? {
                return db.query(
                    ContactsTable.name,
                    arrayOf(ContactsTable.Columns.kekuId),
                    "${ContactsTable.Columns.id}=?",
                    arrayOf(contactId.rawString),
                    null,
                    null,
                    null
                ).use {
                    // Only the first row is read. The filter is on the primary key, so there is at
                    // most one match.
                    if (it.moveToFirst()) {
                        // The kekuid value is read back as a string and wrapped in KekuUserId.
                        KekuUserId(it.getString(ContactsTable.Columns.kekuId))
                    } else {
                        null
                    }
                }
            }

            /**
             * The reverse lookup filters on kekuid, which has no unique constraint. If several
             * contacts share one Keku id, the first row the cursor returns is used.
             */
            override fun getContactId(kekuId: KekuUserId): ContactId? {
                return db.query(
                    ContactsTable.name,
                    arrayOf(ContactsTable.Columns.id),
                    "${ContactsTable.Columns.kekuId}=?",
                    arrayOf(kekuId.rawString),
                    null,
                    null,
                    null
                ).use {
                    if (it.moveToFirst()) {
                        ContactId(raw = it.getLong(ContactsTable.Columns.id))
                    } else {
                        null
                    }
                }
            }

            /**
             * Deletes by primary key. An id with no row deletes nothing and raises no error.
             */
            override fun deleteContact(contactId: ContactId) {
                db.delete(
                    ContactsTable.name,
                    "${ContactsTable.Columns.id} = ?",
                    arrayOf(contactId.rawString)
                )
            }
        }
    }
}
