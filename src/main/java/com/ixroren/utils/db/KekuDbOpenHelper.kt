/*
 * Maps a Database description onto the SQLite open-helper lifecycle. onCreate runs each table's
 * DDL, onUpgrade hands every version step to the subclass's execUpdatesForVersion, and onDowngrade
 * drops and recreates all tables. Subclasses write their upgrade steps with the protected
 * SQLiteDatabase extensions, which inside this class take precedence over the same-named top-level
 * ones.
 */
package com.ixroren.utils.db

import android.content.Context
import android.database.sqlite.SQLiteDatabase
import android.database.sqlite.SQLiteOpenHelper
import com.ixroren.infra.logger
import com.ixroren.utils.Sql
import java.nio.charset.Charset
import kotlin.io.readText

abstract class KekuDbOpenHelper(context: Context, private val database: Database)
    : SQLiteOpenHelper(context, database.name, null, database.version) {

    private val log by this.logger()

    override fun onCreate(db: SQLiteDatabase) {
        database.tables.forEach {
            log.debug("Creating table {} with ddl {}", it.name, it.ddl)
            db.createTable(it)
        }
    }

    override fun onUpgrade(db: SQLiteDatabase, oldVersion: Int, newVersion: Int) {
        // The subclass is called once per step with the version being reached, in ascending order:
        // old 2 and new 5 give calls for 3, 4 and 5.
        oldVersion.until(newVersion).forEach {
            log.debug("Applying database upgrade for version {}", it + 1)
            execUpdatesForVersion(db, it + 1)
        }
    }

    override fun onDowngrade(db: SQLiteDatabase, oldVersion: Int, newVersion: Int) {
        log.debug("Downgrading database from version {} to {}", oldVersion, newVersion)
        log.debug("Performing drop & create, since no proper downgrade is defined")

        // No transaction wraps the drops and the create, and every row in these tables is lost.
        database.tables.forEach {
            db.dropTable(it)
        }

        onCreate(db)
    }

    abstract fun execUpdatesForVersion(db: SQLiteDatabase, newVersion: Int)

    protected fun dropAllTables(db: SQLiteDatabase) {
        database.tables.forEach { db.dropTable(it) }
    }

    protected fun SQLiteDatabase.createTable(table: Table) {
        execSQL(table.ddl)
    }

    protected fun SQLiteDatabase.importSqlDump(context: Context, dumpFileName: String) {
        // Reads the whole asset as UTF-8 and runs each piece between semicolons as a statement,
        // skipping blank pieces such as the text after the last semicolon; one failing statement
        // rolls back all of them.
        val sqlString = context.assets.open(dumpFileName).reader(Charset.forName("UTF-8")).readText()

        withTransaction {
            sqlString.splitToSequence(';').filter(String::isNotBlank).forEach {
                execSQL(it)
            }
        }
    }

    protected fun SQLiteDatabase.dropTable(table: Table) {
        dropTable(table.name)
    }

    protected fun SQLiteDatabase.dropTable(tableName: String) {
        execSQL(Sql.dropTable(tableName))
    }

    protected fun SQLiteDatabase.truncateTable(table: Table) {
        execSQL(Sql.truncateTable(table.name))
    }

    protected fun SQLiteDatabase.recreateTable(table: Table) {
        withTransaction {
            dropTable(table)
            createTable(table)
        }
    }

    protected fun SQLiteDatabase.migrateTableStructure(
            table: Table,
            sourceProjection: Array<String>,
            targetProjection: Array<String>
    ) {
        val migratedTableName: String = "${table.name}___migration"

        withTransaction {
            execSQL("ALTER TABLE ${table.name} RENAME TO $migratedTableName")
            createTable(table)

            val sourceColumns = sourceProjection.joinToString(", ")
            val targetColumns = targetProjection.joinToString(", ")

            // Columns are copied by position, so both arrays need the same length and order:
            // source [a, b] with target [x, y] copies a into x and b into y.
            execSQL("INSERT INTO ${table.name} ($targetColumns) SELECT $sourceColumns FROM $migratedTableName;")

            dropTable(migratedTableName)
        }
    }
}
