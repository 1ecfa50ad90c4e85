/*
 * Describes an SQLite column type as a declared type name, a nullability flag and a cursor reader,
 * so one value both emits column DDL and reads typed values back; nullable and map wrap the
 * existing reader into new types.
 */
package com.ixroren.utils.db

import android.database.Cursor

class SqlType<T> private constructor(
    val name: String,
    val canBeNull: Boolean,
    val reader: (cursor: Cursor, colIdx: Int) -> T
) {

    fun readFromCursor(cursor: Cursor, columnIndex: Int) = reader(cursor, columnIndex)

    fun nullable(): SqlType<T?> = SqlType<T?>(name, true) { cursor, i ->
        if (cursor.isNull(i)) null else readFromCursor(cursor, i)
    }

    fun <U> map(mapping: (T) -> U): SqlType<U> =
            SqlType(name, canBeNull) { cursor, i -> readFromCursor(cursor, i).let(mapping) }

    fun toSqlTypeDef() = when {
        canBeNull -> name
        else      -> "$name NOT NULL"
    }

    companion object {
        val INTEGER = SqlType<Int>("INTEGER", false,        { cursor, i -> cursor.getInt(i) })

        /**
         * A NULL TEXT cell reads as an empty string rather than null.
         */
        val TEXT    = SqlType<String>("TEXT", false,        { cursor, i -> if (cursor.isNull(i)) "" else cursor.getString(i) })

        val LONG    = SqlType<Long>("LONG", false,          { cursor, i -> cursor.getLong(i) })

        val BOOLEAN = SqlType<Boolean>("INTEGER", false,    { cursor, i -> cursor.getBoolean(i) })
    }
}
