/*
 * Small extension helpers that search iterables, map iterators lazily, and copy lists or
 * collections into ArrayLists or arrays.
 */
package com.ixroren.utils.Collections

/**
 * Stops at the first element whose predicate result is non-null and returns that result; yields
 * null when none qualify.
 */
fun <T, U> Iterable<T>.collectFirstOrNull(predicate: (T) -> U?): U? {
    for (e in this){
        val res = predicate(e)
        if (res != null) return res
    }
    return null
}

private inline fun <T, reified U> Array<T>.mapToArray(mapper: (T)-> U): Array<U?> {
    return Array<U?>(size){i -> mapper(this[i]) }
}

fun <T> List<T>.toArrayList() = ArrayList(this)
fun <T, U> List<T>.toArrayList(mapping: (T) -> U) = map(mapping).toArrayList()
/**
 * Lazy: the mapper runs only when next() is called, and hasNext() asks the source iterator.
 */
fun <T, U> Iterator<T>.map(mapper: (T)-> U): Iterator<U>{
    return object: Iterator<U>{
        override fun next(): U {
            return mapper(this@map.next())
        }

        override fun hasNext(): Boolean {
            return this@map.hasNext()
        }
    }
}

inline fun<T> Iterable<T>.contains(predicate: (T)->Boolean): Boolean{
    for (item:T in this){
        // a matching null element does not count as found
        if (predicate(item))return item != null
    }
    return false
}
/**
 * Fills one slot per element, so the collection must yield exactly size elements.
 */
private inline fun <T, reified U> Collection<T>.toArray(mapping: (T) -> U): Array<U?> {
    val iter = iterator()
    return Array(size) { mapping(iter.next()) }
}
