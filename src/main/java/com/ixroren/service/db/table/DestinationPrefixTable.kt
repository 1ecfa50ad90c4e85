/*
 * Declares the DestPrefix table schema, linking each integer prefix to a country id. The prefix is
 * the primary key, so it appears at most once.
 */
package com.ixroren.service.db.table

import com.ixroren.utils.db.Column
import com.ixroren.utils.db.SqlType
import com.ixroren.utils.db.Table

object DestinationPrefixTable : Table {
    override val name = "DestPrefix"

    object Columns {
        val prefix = Column<Int>("Prefix", SqlType.INTEGER, Column.Constraint.PrimaryKey)
        val countryId = Column<Int>("CountryID", SqlType.INTEGER)
    }

    override val ddl = Table.constructDdl(name, Columns.prefix, Columns.countryId)
}
