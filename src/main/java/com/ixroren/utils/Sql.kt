package com.ixroren.utils

import android.database.sqlite.SQLiteDatabase

@SuppressWarnings("WeakerAccess")
object Sql {

    @JvmStatic
    fun getTablesList(db: SQLiteDatabase): List<String> {
        // Every sqlite_master row with type 'table' is returned, including internal ones such as
        // sqlite_sequence. The cursor is closed by use even if reading throws.
        return db.rawQuery("SELECT name FROM sqlite_master WHERE type='table'", null).use { cursor ->
            val tables = ArrayList<String>()
            while (cursor.moveToNext())
                tables.add(cursor.getString(0))
            tables
        }
    }

    @JvmStatic
    fun dropTable(table: String) = "DROP TABLE IF EXISTS $table"

    fun truncateTable(table: String) = "DELETE FROM $table"

    @JvmStatic
    fun placeholderForCollection(collection: Collection<*>) = collection.joinToString { "?" }

    @JvmStatic
    fun placeholderForArray(array: Array<Any?>) = array.joinToString { "?" }

    /**
     * [replace] method returns sqlite replace function string, typed like this
     * replace(replace(value, 'pat1', 'sub1'), 'pat2', 'sub2')
     *
     * @param expression expression to apply replace function
     * @param replacement pairs of (pat, sub), types like ("@" to "a", "|" to "i")
     *
     * @return string with applied replace functions
     */
    fun replace(expression: String, vararg replacement: Pair<String, String>): String {
        // With no pairs there is nothing to wrap, so the expression comes back unchanged.
        if (replacement.isEmpty()) return expression
        val sqlString = StringBuilder()
        // Open one "replace(" per pair up front, so each pair below closes one level. For ("a" to
        // "b", "c" to "d") on x this gives replace(replace(x, 'a', 'b'), 'c', 'd').
        replacement.forEach { sqlString.append("replace(") }

        var firstRun = true
        for(pair in replacement) {
            if (firstRun) {
                // The expression goes only at the innermost level, once, and is inserted as raw
                // SQL, not quoted.
                sqlString.append(expression)
                firstRun = false
            }
            // single quotes are doubled so the literals stay valid SQL strings
            sqlString.append(", '")
                    .append(pair.first.replace("'", "''"))
                    .append("', '")
                    .append(pair.second.replace("'", "''"))
                    .append("')")
        }

        return sqlString.toString()
    }

    /**
     * Any nonzero value counts as true, not only 1.
     */
    fun longToBoolean(value: Long) = value != 0L

    fun booleanToLong(value: Boolean) = if (value) 1L else 0L

}
