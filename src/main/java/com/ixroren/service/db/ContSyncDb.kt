/*
 * Combines the message, recent-call, contact, smart-dial, favorite and SMS mappers with table
 * update operations into one database interface that also has remove. The companion hands out a
 * shared instance.
 */
package com.ixroren.service.db

import android.content.Context

import com.ixroren.service.db.mapper.ContactsMapper
import com.ixroren.service.db.mapper.FavoritesMapper
import com.ixroren.service.db.mapper.MessagesMapper
import com.ixroren.service.db.mapper.RecentCallMapper
import com.ixroren.service.db.mapper.SmartDialPhonesMapper
import com.ixroren.service.db.mapper.SmsMapper
import com.ixroren.utils.map
import com.ixroren.utils.memoize
import com.ixroren.utils.db.TableUpdateOps

interface ContSyncDb: MessagesMapper,
                      TableUpdateOps,
                      RecentCallMapper,
                      ContactsMapper,
                      SmartDialPhonesMapper,
                      FavoritesMapper,
                      SmsMapper {

    fun remove()

    companion object {
        // The lambda reduces any Context to its application context, so callers that pass
        // different activity or service contexts all map to one key for the memoized
        // ContSyncDbHandler constructor.
        private val dbFactory = ::ContSyncDbHandler.memoize().map { context: Context -> context.applicationContext }

        fun getInstance(context: Context): ContSyncDb = dbFactory.invoke(context)
    }
}
