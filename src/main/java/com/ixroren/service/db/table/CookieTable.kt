/*
 * Persists OkHttp Cookie objects in a cookies table, with one typed column per cookie attribute. A
 * CursorCodec rebuilds a Cookie from a row. The mapper returned for a database converts cookies to
 * ContentValues on write and decodes rows through that codec on read. Removal matches rows by
 * name, domain, path, secure and host-only, so value, expiry and httpOnly play no part in which
 * rows are deleted.
 */
package com.ixroren.service.db.table

import android.content.ContentValues
import android.database.Cursor
import android.database.sqlite.SQLiteDatabase
import com.ixroren.service.db.mapper.CookieMapper
import com.ixroren.utils.Sql
import com.ixroren.utils.CursorCodec
import com.ixroren.utils.db.Column
import com.ixroren.utils.db.SqlType
import com.ixroren.utils.db.Table
import com.ixroren.utils.db.getColumn
import com.ixroren.utils.db.insert
import com.ixroren.utils.db.put
import com.ixroren.utils.db.selectAll
import com.ixroren.utils.db.toContentValues
import com.ixroren.utils.db.toList
import com.ixroren.utils.db.truncateTable
import okhttp3.Cookie

object CookieTable : Table {
    override val name = "cookies"

    override val ddl = Table.constructDdl(
        name,
        Columns.name,
        Columns.value,
        Columns.expiresAt,
        Columns.domain,
        Columns.path,
        Columns.secure,
        Columns.hostOnly,
        Columns.httpOnly
    )

    object Columns {
        val name = Column<String>("name", SqlType.TEXT)
        val value = Column<String>("value", SqlType.TEXT)
        val expiresAt = Column<Long>("expires_at", SqlType.LONG)
        val domain = Column<String>("domain", SqlType.TEXT)
        val path = Column<String>("path", SqlType.TEXT)
        val secure = Column<Boolean>("secure", SqlType.BOOLEAN)
        val hostOnly = Column<Boolean>("host_only", SqlType.BOOLEAN)
        val httpOnly = Column<Boolean>("http_only", SqlType.BOOLEAN)
    }

    val cursorCodec = object : CursorCodec<Cookie> {
        override fun read(cursor: Cursor): Cookie {
            // Name, value, expiry and path are always set from the row. The flags below are
            // applied only when their stored value is true.
            val builder = Cookie.Builder()
                .name(cursor.getColumn(Columns.name))
                .value(cursor.getColumn(Columns.value))
                .expiresAt(cursor.getColumn(Columns.expiresAt))
                .path(cursor.getColumn(Columns.path))

            if (cursor.getColumn(Columns.secure)) {
                builder.secure()
            }

            if (cursor.getColumn(Columns.httpOnly)) {
                builder.httpOnly()
            }

            // OkHttp distinguishes host-only cookies by calling hostOnlyDomain instead of domain.
            // The stored host_only flag picks the call, so the rebuilt cookie matches hosts the
            // same way as the one written.
            if (cursor.getColumn(Columns.hostOnly)) {
                builder.hostOnlyDomain(cursor.getColumn(Columns.domain))
            } else {
                builder.domain(cursor.getColumn(Columns.domain))
            }

            // build requires name, value and domain to be set, and every path through this method
            // sets all three.
            return builder.build()
        }
    }

    fun getMapper(db: SQLiteDatabase): CookieMapper = object : CookieMapper {
        // Reads every row and decodes each through cursorCodec. Expired cookies are not filtered
        // out here.
        override fun getAllCookies(): List<Cookie> = db.selectAll(CookieTable).toList(cursorCodec)

        override fun addCookie(cookie: Cookie) {
            db.insert(CookieTable, toContentValues(cookie))
        }

        override fun removeCookie(cookie: Cookie) {
            val selection = listOf(
                "${Columns.name} = ?",
                "${Columns.domain} = ?",
                "${Columns.path} = ?",
                "${Columns.secure} = ?",
                "${Columns.hostOnly} = ?",
            ).joinToString(" AND ")

            // Selection arguments must be strings, so the two boolean flags go through
            // Sql.booleanToLong and toString before being compared with the stored columns.
            db.delete(
                CookieTable.name,
                selection,
                arrayOf(cookie.name(), cookie.domain(), cookie.path(), Sql.booleanToLong(cookie.secure()).toString(), Sql.booleanToLong(cookie.hostOnly()).toString())
            )
        }

        // Empties the table through the shared truncateTable helper, the same one ContactsTable
        // uses for its overwrite.
        override fun clear() {
            db.truncateTable(CookieTable)
        }


        // Column-for-column mirror of cursorCodec.read. A column added on one side has to be added
        // on the other, or cookies stop round-tripping.
        private fun toContentValues(cookie: Cookie): ContentValues = toContentValues {
            put(Columns.name, cookie.name())
            put(Columns.value, cookie.value())
            put(Columns.expiresAt, cookie.expiresAt())
            put(Columns.domain, cookie.domain())
            put(Columns.path, cookie.path())
            put(Columns.secure, cookie.secure())
            put(Columns.hostOnly, cookie.hostOnly())
            put(Columns.httpOnly, cookie.httpOnly())
        }
    }
}
