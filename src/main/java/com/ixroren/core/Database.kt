/*
 * Exposes the two sync databases, fetching each through its getInstance with the given context on
 * every property read instead of holding a reference.
 */
package com.ixroren.core

import android.content.Context
import com.ixroren.service.db.ContSyncDb
import com.ixroren.service.db.ServSyncDb

interface Database {

    val contSyncDb: ContSyncDb
    val servSyncDb: ServSyncDb

    companion object {
        operator fun invoke(context: Context): Database = object : Database {
            override val contSyncDb: ContSyncDb get() = ContSyncDb.getInstance(context)
            override val servSyncDb: ServSyncDb get() = ServSyncDb.getInstance(context)
        }
    }
}
