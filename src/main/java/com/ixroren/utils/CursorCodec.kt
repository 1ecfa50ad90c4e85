/*
 * Reads one value of type T from a Cursor, for decoding query results.
 */
package com.ixroren.utils

import android.database.Cursor

interface CursorCodec<out T: Any> {
    fun read(cursor: Cursor): T
}
