/*
 * Kotlin extensions over Android SQLite types: typed binders for compiled statements, Table-based
 * insert, update, select and DDL helpers, and withTransaction, which the other helpers use to
 * group statements.
 */
package com.ixroren.utils.db

import android.content.ContentValues
import android.database.Cursor
import android.database.sqlite.SQLiteDatabase
import android.database.sqlite.SQLiteProgram
import com.ixroren.utils.Sql

fun SQLiteProgram.bind(index: Int, value: String?) = when (value) {
    // Null goes through bindNull because bindString does not accept null.
    null -> bindNull(index)
    else -> bindString(index, value)
}

fun SQLiteProgram.bind(index: Int, value: Boolean) = bindLong(index, Sql.booleanToLong(value))

fun SQLiteProgram.bind(index: Int, value: Int) = bindLong(index, value.toLong())

fun SQLiteDatabase.insert(table: Table, values: ContentValues.() -> Unit, nullColumnHack: String? = null) {
    insert(table.name, nullColumnHack, ContentValues().apply(values))
}

fun SQLiteDatabase.insert(table: Table, value: ContentValues, nullColumnHack: String? = null) {
    insert(table.name, nullColumnHack, value)
}

/**
 * The vararg args become the whereArgs array and fill each ? in where, in order.
 */
fun SQLiteDatabase.update(table: Table, values: ContentValues.() -> Unit, where: String? = null, vararg args: String) {
    update(table.name, ContentValues().apply(values), where, args)
}

fun SQLiteDatabase.selectAll(table: Table): Cursor = rawQuery("SELECT * FROM ${table.name}", null)

fun SQLiteDatabase.createTable(table: Table) = execSQL(table.ddl)

fun SQLiteDatabase.dropTable(table: Table) = execSQL(Sql.dropTable(table.name))

fun SQLiteDatabase.truncateTable(table: Table) = execSQL("DELETE FROM ${table.name}")

fun SQLiteDatabase.recreateTable(table: Table) = withTransaction {
    dropTable(table)
    createTable(table)
}

fun <T> SQLiteDatabase.withTransaction(transactionOperation: SQLiteDatabase.() -> T): T {
    beginTransaction()
    return try {
        // The transaction is marked successful only if the block returns normally. If it throws,
        // endTransaction still runs, the work rolls back and the exception propagates; otherwise
        // the block's result is returned.
        transactionOperation().also {
            setTransactionSuccessful()
        }
    } finally {
        endTransaction()
    }
}
