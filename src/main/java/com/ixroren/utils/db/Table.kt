/*
 * A table exposes its name and creation DDL; the companion builds that DDL from column definitions
 * and turns columns into a name array through toString.
 */
package com.ixroren.utils.db

interface Table {

    val name: String
    val ddl: String

    companion object {
        fun constructDdl(tableName: String, vararg columns: Column<*>) =
                """CREATE TABLE IF NOT EXISTS "$tableName" """ +
                "${columns.joinToString(separator = ",", prefix = "(", postfix = ")") { it.ddlDef }}"

        fun columns(vararg columns: Column<*>): Array<String> =
                Array(columns.size) { idx -> columns[idx].toString() }
    }
}
