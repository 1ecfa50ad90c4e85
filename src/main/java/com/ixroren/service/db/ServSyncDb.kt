/*
 * Declares the server-sync database as a single interface that combines the country, country-rate
 * and cookie mappers with a remove operation. Instances are handed out through a memoized factory.
 */
package com.ixroren.service.db

import android.content.Context

import com.ixroren.service.db.mapper.CookieMapper
import com.ixroren.service.db.mapper.CountryMapper
import com.ixroren.service.db.mapper.CountryRatesMapper
import com.ixroren.utils.map
import com.ixroren.utils.memoize

interface ServSyncDb : CountryMapper, CountryRatesMapper, CookieMapper {
    fun remove()

    companion object {
        // The ServSyncDbHandler constructor is wrapped by memoize and then map, whose lambda turns
        // any given Context into its application context.
        private val dbFactory = ::ServSyncDbHandler.memoize().map { context: Context -> context.applicationContext }

        fun getInstance(context: Context): ServSyncDb {
            return dbFactory.invoke(context)
        }

    }

}
