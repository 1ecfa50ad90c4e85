/*
 * Holds a database's name, schema version and tables.
 */
package com.ixroren.utils.db

data class Database(
    val name: String,
    val version: Int,
    val tables: List<Table>
)
