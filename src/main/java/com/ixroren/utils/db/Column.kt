/*
 * Describes one table column and renders its SQL: a DDL fragment for creating the table, a select
 * expression from toString, and the cursor lookup of its index. When a prefix is set, the select
 * expression qualifies the name and aliases it, and the index lookup searches for that alias.
 * withPrefix makes the prefixed copy, and readFromCursor passes the found index to the SqlType for
 * decoding.
 */
package com.ixroren.utils.db

import android.database.Cursor
import com.ixroren.utils.or

data class Column<T>(
    private val name: String,
    val type: SqlType<T>,
    val constraints: Set<Constraint> = emptySet(),
    val realName: String = name,
    val prefix: String? = null
) {
    constructor(name: String, type: SqlType<T>, vararg flags: Constraint) : this(
        name,
        type,
        flags.toSet(),
        name,
        null
    )

    /**
     * sql is nullable because ddlDef drops null entries through mapNotNull.
     */
    enum class Constraint(val sql: String?) {
        PrimaryKey("PRIMARY KEY"), Unique("UNIQUE")
    }

    companion object {
        private fun sqlIdEscape(name: String) = """"$name"""";
        private fun createAliasForColumnWithPrefix(columnName: String, prefix: String): String {
            return prefix + "_" + columnName;
        }

        /**
         * Example: name id with prefix t gives "t"."id" as "t_id"; with no prefix it gives just
         * "id".
         */
        private fun sqlSelectDef(name: String, prefix: String?): String {
            val alias = sqlAlias(name, prefix)?.let { sqlIdEscape(it) }
            val fullName = fullSqlName(name, prefix)
            return alias?.let { "$fullName as $it" } ?: fullName
        }

        private fun sqlAlias(name: String, prefix: String?): String? {
            return prefix?.let { createAliasForColumnWithPrefix(name, prefix) }
        }

        private fun fullSqlName(name: String, prefix: String?): String {
            if (prefix == null) {
                return sqlIdEscape(name)
            }
            return sqlIdEscape(prefix) + "." + sqlIdEscape(name)
        }
    }

    /**
     * The literal ends with a space before the constraints are appended, and trim removes it when
     * the set is empty, so a PrimaryKey column ends with PRIMARY KEY.
     */
    val ddlDef = """"$name" ${type.toSqlTypeDef()} """.let {
        val s = it + constraints.mapNotNull { constraint ->
            constraint.sql
        }.joinToString(" ")
        s.trim()
    }

    override fun toString(): String {
        return sqlSelectDef(name, prefix)
    }

    fun readFromCursor(cursor: Cursor): T {
        return type.readFromCursor(cursor, getColumnIndex(cursor))
    }

    fun getColumnIndex(cursor: Cursor): Int {
        // The lookup uses the alias (t_id for prefix t) only when a prefix exists, so the query
        // must have selected this column through its toString.
        return cursor.getColumnIndexOrThrow(sqlAlias(name, prefix) or name)
    }

    fun withPrefix(prefix: String): Column<T> {
        // The copy gets name, not this column's realName, as its realName.
        return Column(name, type, constraints, name, prefix)
    }
}
