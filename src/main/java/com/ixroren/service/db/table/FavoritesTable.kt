/*
 * Stores favorite contact ids in a one-column SQLite table keyed by the contact id. Add and delete
 * check membership with isFavoriteContact first, so adding an existing id or deleting a missing
 * one does nothing. getFavorites reads every stored id back, in the order the query returns them.
 */
package com.ixroren.service.db.table

import android.database.sqlite.SQLiteDatabase

import com.ixroren.core.model.type.ContactId
import com.ixroren.service.db.mapper.FavoritesMapper
import com.ixroren.utils.db.Table
import com.ixroren.utils.db.isNotEmpty
import com.ixroren.utils.db.getLong
import com.ixroren.utils.db.toContentValues

object FavoritesTable : Table {
    object Columns {
        val contId = "contId"
    }

    override val name = "Favorites"

    /**
     * The table is created only when it does not already exist, so running this DDL on an existing
     * database keeps stored favorites.
     */
    override val ddl: String = """
        |CREATE TABLE IF NOT EXISTS "$name" (
        |    ${Columns.contId} INTEGER PRIMARY KEY
        |)
    """.trimMargin()

    fun getMapper(db: SQLiteDatabase) = object : FavoritesMapper {
        override fun addContactToFavorites(id: ContactId) {
            if (isFavoriteContact(id)) return
            db.insert(name, null, toContentValues {
                put(Columns.contId, id.raw)
            })
        }

        override fun deleteContactFromFavorites(id: ContactId) {
            if (isFavoriteContact(id)) {
                // SQLite matches column names without regard to case, so "contID" refers to the
                // contId column.
                db.delete(name, "contID = ?", arrayOf(id.rawString))
            }
        }

        override fun isFavoriteContact(id: ContactId) = db.query(
            name,
            arrayOf(Columns.contId),
            "${Columns.contId} = ?",
            arrayOf(id.rawString),
            null,
            null,
            null
        ).use { it.isNotEmpty() }

        override fun getFavorites(): List<ContactId> = db.query(
            name,
            arrayOf(Columns.contId),
            null,
            null,
            null,
            null,
            null
        ).use { cursor ->
            val list = ArrayList<ContactId>(cursor.count)
            while (cursor.moveToNext()) {
                // Each stored INTEGER is read as a long and wrapped back into a ContactId.
                list.add(ContactId(cursor.getLong(Columns.contId)))
            }
            list
        }
    }

}
