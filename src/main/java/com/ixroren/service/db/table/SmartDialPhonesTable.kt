/*
 * Stores pairs of a phone and its smart-dial string in the contact_phone SQLite table, and exposes
 * a mapper bound to a given database that replaces, deletes and looks up those pairs. The mapper's
 * insert calls its own delete first, so each phone keeps a single row written through this path.
 */
package com.ixroren.service.db.table

import android.database.sqlite.SQLiteDatabase
import com.ixroren.service.db.mapper.SmartDialPhonesMapper
import com.ixroren.utils.db.Table
import com.ixroren.utils.db.getString
import com.ixroren.utils.db.toContentValues
import com.ixroren.utils.db.withTransaction

object SmartDialPhonesTable : Table {
    override var name = "contact_phone"
    object Columns {
        val id = "id"
        val phone = "phone"
        val phoneidkeku = "phoneidkeku"
        val kekucontactid = "kekucontactid"
        val kekusmartdial = "kekusmartdial"
    }

    /**
     * trimMargin strips each line up to its leading bar, and the table name is quoted and
     * interpolated from name when the object initializes; id as INTEGER PRIMARY KEY gets a value
     * from SQLite when an insert omits it.
     */
    override val ddl = """
                |CREATE TABLE IF NOT EXISTS "$name" (
                |    ${Columns.id} INTEGER PRIMARY KEY,
                |    ${Columns.phone} text,
                |    ${Columns.phoneidkeku} INTEGER,
                |    ${Columns.kekucontactid} INTEGER,
                |    ${Columns.kekusmartdial} text
                |)""".trimMargin()

    fun getMapper(db: SQLiteDatabase): SmartDialPhonesMapper = object : SmartDialPhonesMapper {
        override fun insertSmartDialForPhone(phone: String, keku_smartdial: String) {

            // The delete and the insert are grouped under withTransaction, and only phone and
            // kekusmartdial are written, so phoneidkeku and kekucontactid stay null for rows
            // created here.
            db.withTransaction {
                deleteSmartDialsForPhoneNum(phone)
                insert(name, null, toContentValues {
                    put(Columns.phone, phone)
                    put(Columns.kekusmartdial, keku_smartdial)
                })
            }
        }

        override fun deleteSmartDialsForPhoneNum(phone: String) {
            db.delete(name, "${Columns.phone}= ?", arrayOf(phone))
        }

        override fun getSmartDialNumber(phone: String) : String? {
            // One argument is matched against both columns, so passing either a stored phone or
            // its smart-dial value returns the smart-dial value; with several matches the first
            // row of this unordered query wins, and no match gives null.
            val selection = "(${Columns.kekusmartdial} = ? OR ${Columns.phone} = ?)"
            val selectionArgs = arrayOf(phone, phone)
            return db.query(name, arrayOf(Columns.phone, Columns.kekusmartdial), selection, selectionArgs, null, null, null).use {
                if (it.moveToFirst()) {
                    it.getString(Columns.kekusmartdial)
                } else null
            }
        }
    }
}
