/*
 * Declares the AccessNumbers table schema as a Table object. Its DDL is built from the Columns
 * definitions, with an integer primary key, text columns and one nullable StateName.
 */
package com.ixroren.service.db.table

import com.ixroren.utils.db.Column
import com.ixroren.utils.db.SqlType
import com.ixroren.utils.db.Table

object AccessNumbersTable : Table {
    override val name: String get() = "AccessNumbers"

    /**
     * The DDL is computed once, when the object is initialized, and only from the columns passed
     * here. A column defined in Columns but left out of this call is not created.
     */
    override val ddl: String = Table.constructDdl(
        this.name,
        Columns.id,
        Columns.location,
        Columns.state,
        Columns.countryIso,
        Columns.countryCode,
        Columns.stateName,
    )

    object Columns {
        val id = Column<Int>("ID", SqlType.INTEGER, Column.Constraint.PrimaryKey)
        val location = Column<String>("Location", SqlType.TEXT)
        val state = Column<String>("State", SqlType.TEXT)
        val countryIso = Column<String>("Country", SqlType.TEXT)
        val countryCode = Column<String>("countryCode", SqlType.TEXT)
        val stateName = Column<String?>("StateName", SqlType.TEXT.nullable())
    }
}
