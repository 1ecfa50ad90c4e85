/*
 * Contract for stamping table refresh times and checking expiry in minutes.
 */
package com.ixroren.utils.db

interface TableUpdateOps {

    fun updateTimeStamp(table: String)

    fun isDataExpired(tbl: String, minutes: Int): Boolean

}
