/*
 * Looks up many keys at once, keeping only live hits in the set's iteration order.
 */
@file:JvmName("CacheKt")

package com.ixroren.utils

import java.util.LinkedHashMap

fun <K, V> Cache<K, V>.get(keys: Set<K>): Map<K, V> {
    return keys.mapNotNull { key -> get(key)?.let { value -> key to value } }.toMap(LinkedHashMap())
}
