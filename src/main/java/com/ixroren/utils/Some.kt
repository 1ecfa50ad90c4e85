package com.ixroren.utils

/**
 * An Option that wraps a non-null real non-lateinit value.
 * */
data class Some<out T: Any>(val value: T): Option<T>(value) {
    override fun toString() = "Some($value)"
    /**
     * Hash and equality use only the wrapped value, so Some(1) equals Some(1).
     */
    override fun hashCode() = value.hashCode()
    override fun equals(other: Any?): Boolean = other is Some<*> && value == other.value
}
