/*
 * Keeps, for each named table, the wall-clock time it was last refreshed in one SQLite table, and
 * answers whether that data is older than a given number of minutes. getMapper binds both
 * operations to a database handle: updateTimeStamp writes the row and isDataExpired reads it back.
 */
package com.ixroren.service.db.table

import android.database.sqlite.SQLiteDatabase
import com.ixroren.utils.db.Table
import com.ixroren.utils.db.TableUpdateOps
import com.ixroren.utils.db.getLong
import com.ixroren.utils.db.toContentValues
import com.ixroren.utils.db.withTransaction
import java.util.concurrent.TimeUnit
import kotlin.math.max

object UpdatesTable : Table {
    override val name = "TimeStamp"

    override val ddl = """CREATE TABLE IF NOT EXISTS "$name" (
                |    ${Columns.tableName} text,
                |    ${Columns.timeUpdated} Long
                |)""".trimMargin()

    fun getMapper(db: SQLiteDatabase) = object : TableUpdateOps {
        override fun updateTimeStamp(table: String) {
            // The delete and insert run in one transaction, so each table name has at most one row
            // even though the schema has no unique key.
            db.withTransaction {
                delete(
                    name, "${Columns.tableName} = ?", arrayOf(table)
                )

                insert(
                    name, null, toContentValues {
                        put(Columns.tableName, table)
                        put(Columns.timeUpdated, System.currentTimeMillis())
                    }
                )
            }
        }

        override fun isDataExpired(tbl: String, minutes: Int): Boolean {
            db.query(name, arrayOf(Columns.timeUpdated), "${Columns.tableName}=?", arrayOf(tbl), null, null, null)
                .use {
                    return if (it.moveToFirst()) {
                        val lastTimeUpdated = it.getLong(Columns.timeUpdated)

                        val deltaMillis = System.currentTimeMillis() - lastTimeUpdated
                        val deltaMinutes = TimeUnit.MILLISECONDS.toMinutes(deltaMillis)

                        // Whole minutes are truncated and a negative limit counts as zero. With
                        // minutes = 5, an update 5 min 59 s ago gives 5 and is not expired, while
                        // 6 min ago is expired. A table with no row always counts as expired.
                        deltaMinutes > max(minutes, 0)
                    } else
                        true
                }
        }
    }

    object Columns {
        val tableName = "Table_name"
        val timeUpdated = "TimeUpdated"
    }
}
