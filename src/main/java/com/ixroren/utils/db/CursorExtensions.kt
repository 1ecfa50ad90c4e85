/*
 * Kotlin extensions that walk Cursor rows, read values by column name or by Column, and fill
 * ContentValues keyed by a Column's toString. forEach, the lambda toList and fold advance with
 * moveToNext from the cursor's current position. Rows already passed are therefore skipped,
 * including the first row after isNotEmpty's moveToFirst. Only the codec toList rewinds the cursor
 * and closes it.
 */
package com.ixroren.utils.db

import android.content.ContentValues
import android.database.Cursor
import com.ixroren.utils.CursorCodec
import kotlin.io.use

fun Cursor.forEach(consumer: Cursor.() -> Unit) {
    while (moveToNext()) {
        consumer()
    }
}

fun <T> Cursor.toList(consumer: Cursor.() -> T): List<T> {
    return ArrayList<T>(count).also { list ->
        forEach {
            list.add(consumer())
        }
    }
}

/**
 * Moves the cursor onto the first row as a side effect.
 */
fun Cursor.isNotEmpty(): Boolean {
    return moveToFirst()
}

inline fun toContentValues(builder: ContentValues.() -> Unit): ContentValues {
    return ContentValues().also(builder)
}

inline fun ContentValues.put(column: Column<Int>, value: Int) {
    // The key is Column.toString: the quoted name, or for a prefixed column the whole select
    // expression.
    put(column.toString(), value)
}

inline fun ContentValues.put(column: Column<Long>, value: Long) {
    put(column.toString(), value)
}

inline fun ContentValues.put(column: Column<Double>, value: Double) {
    put(column.toString(), value)
}

inline fun <T : String> ContentValues.put(column: Column<T>, value: T) {
    put(column.toString(), value)
}
inline fun ContentValues.put(column: Column<Boolean>, value: Boolean) {
    put(column.toString(), value)
}

/**
 * Each step gets the previous accumulator as receiver and the cursor already moved to the next
 * row.
 */
fun <T> Cursor.fold(init: T, consumer: T.(Cursor) -> T): T {
    var accumulator = init
    while (moveToNext()) {
        accumulator = accumulator.consumer(this)
    }
    return accumulator
}

fun Cursor.isNull(columnName: String) = isNull(getColumnIndexOrThrow(columnName))

fun Cursor.isNotNull(columnName: String) = !isNull(columnName)

/**
 * Only values above zero read as true, so 0 and negatives both give false.
 */
fun Cursor.getBoolean(columnIndex: Int) = getInt(columnIndex) > 0
fun Cursor.getString(columnName: String) = getString(getColumnIndexOrThrow(columnName))
fun Cursor.getLong(columnName: String) = getLong(getColumnIndexOrThrow(columnName))
fun Cursor.getInt(columnName: String) = getInt(getColumnIndexOrThrow(columnName))
fun Cursor.getBoolean(columnName: String) = getBoolean(getColumnIndexOrThrow(columnName))

fun <T> Cursor.getColumn(column: Column<T>): T {
    return column.readFromCursor(this)
}

fun <T : Any> Cursor.readObject(codec: CursorCodec<T>): T {
    return codec.read(this)
}

fun <T> Cursor.readObject(codec: (Cursor) -> T): T {
    return codec(this)
}

/**
 * Formats the current row as name: value pairs joined by commas.
 */
fun Cursor.printLine(): String = readObject { cursor: Cursor ->
    (0 until cursor.columnCount)
        .joinToString(separator = ", ") {
            "${cursor.getColumnName(it)}: ${cursor.getString(it)}"
        }
}

/**
 * use closes the cursor when the list is built, even if a codec read throws.
 */
fun <T : Any> Cursor.toList(codec: CursorCodec<T>): List<T> = use { cursor ->
    if (!cursor.isBeforeFirst && !cursor.moveToFirst()) return emptyList()
    // rewind so that the loop below starts with the first row
    cursor.moveToPosition(-1)
    val result = ArrayList<T>()
    while (cursor.moveToNext()) {
        result.add(codec.read(cursor))
    }

    result
}
