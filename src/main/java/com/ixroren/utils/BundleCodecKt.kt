/*
 * Adds extension helpers for codec use: reading a Bundle through a codec, deriving a codec for
 * another type by converting in both directions, and storing a codec-encoded value as a nested
 * bundle under a key.
 */
@file:JvmName("BundleCodecKt")

package com.ixroren.utils

import android.os.Bundle

fun <T> Bundle.read(codec: BundleCodec<T>): T
        = codec.readBundle(this)

/**
 * The derived codec uses the same bundle keys: writing turns U into T with desctructor, and
 * reading rebuilds U from T with constructor.
 */
fun <T, U> BundleCodec<T>.map(
        constructor: (T) -> U,
        desctructor: (U) -> T): BundleCodec<U> {
    return object : BundleCodec<U> {
        /**
         * Inside the object expression, this is the new codec, so the receiver is captured here
         * for delegation.
         */
        private val self = this@map

        override fun writeBundle(value: U, bundle: Bundle) {
            self.writeBundle(desctructor(value), bundle)
        }

        override fun readBundle(bundle: Bundle): U
                = constructor(self.readBundle(bundle))
    }
}

/**
 * Returns null when key holds no bundle, without calling the codec.
 */
fun <T> Bundle.getBundle(key: String, codec: BundleCodec<T>): T?
        = getBundle(key)?.let(codec::readBundle)

fun <T> Bundle.putBundle(key: String, value: T?, codec: BundleCodec<T>) {
    // A null value writes nothing, so any bundle already stored under key is left in place.
    if (value != null) putBundle(key, codec.createBundle(value))
}
