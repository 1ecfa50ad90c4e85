/*
 * Keeps values in a concurrent map and treats each one as gone once ttl has passed since it was
 * stored. Expiry is only checked when an entry is touched: get drops a stale entry and returns
 * null, and remove returns null for a stale one. Nothing is evicted in the background.
 */
package com.ixroren.utils

import java.util.concurrent.ConcurrentHashMap

class Cache<K, V>(private val ttl: Duration) {
    private data class Entry<out V>(val data: V, val createdAtMillis: Long = System.currentTimeMillis()) {
        fun getDataIfNotExpired(expiresAfter: Duration): V? {
            val now = System.currentTimeMillis()
            val expireAt = now - expiresAfter.toMillis()
            // An entry is live only if it was created strictly after now minus ttl, so with a 60 s
            // ttl an entry stored exactly 60 s ago already counts as expired.
            return data.takeIf { createdAtMillis > expireAt }
        }
    }

    private val cacheStorage = ConcurrentHashMap<K, Cache.Entry<V>>()

    operator fun get(key: K): V? {
        val dataEntry = cacheStorage[key] ?: return null
        return dataEntry.getDataIfNotExpired(ttl) ?: run {
            // only drop the entry if it was not replaced in the meantime
            cacheStorage.remove(key, dataEntry)
            null
        }
    }

    operator fun set(key: K, value: V) {
        cacheStorage[key] = Entry(value)
    }


    fun put(key: K, value: V) = set(key, value)

    fun put(keyValuePair: Pair<K, V>) = set(keyValuePair.first, keyValuePair.second)


    fun remove(key: K): V? {
        return cacheStorage.remove(key)?.getDataIfNotExpired(ttl)
    }


    fun clear() {
        cacheStorage.clear()
    }

}
