/*
 * Maps a typed value to and from entries of an Android Bundle, with factories for simple fields
 * and for codecs built from two child codecs. Implementations supply only writeBundle and
 * readBundle; createBundle runs writeBundle against a fresh, empty Bundle. The composite codecs
 * hold their child codecs and delegate to them, either in the caller's bundle or in nested bundles
 * keyed "left" and "right". Most readers use !! and throw when their key is missing, but the int
 * codec quietly falls back to 0.
 */
package com.ixroren.utils

import android.os.Bundle
import android.os.Parcelable
import com.ixroren.infra.json.Json

interface BundleCodec<T> {
    fun createBundle(value: T): Bundle = Bundle().apply { writeBundle(value, this) }

    fun writeBundle(value: T, bundle: Bundle)

    fun readBundle(bundle: Bundle): T

    companion object {
        fun forString(fieldName: String) = object : BundleCodec<String> {
            override fun writeBundle(value: String, bundle: Bundle)
                    = bundle.putString(fieldName, value)

            // Throws NullPointerException when fieldName is absent or holds null.
            override fun readBundle(bundle: Bundle): String
                    = bundle.getString(fieldName)!!
        }

        fun forInt(fieldName: String) = object : BundleCodec<Int> {
            override fun writeBundle(value: Int, bundle: Bundle)
                    = bundle.putInt(fieldName, value)

            // getInt returns 0 for a missing key, so an absent field reads back as 0 rather than
            // failing.
            override fun readBundle(bundle: Bundle): Int
                    = bundle.getInt(fieldName)
        }

        private inline fun <reified T : Parcelable> forParcelable(fieldName: String)
                = object : BundleCodec<T> {
            override fun writeBundle(value: T, bundle: Bundle) {
                bundle.putParcelable(fieldName, value)
            }

            override fun readBundle(bundle: Bundle): T
                    = bundle.getParcelable(fieldName)!!
        }

        /**
         * Reification lets T::class reach Json.deserialize at runtime, so the target class need
         * not be passed in.
         */
        private inline fun <reified T : Any> asJson(fieldName: String = "json") = object : BundleCodec<T> {
            override fun writeBundle(value: T, bundle: Bundle) {
                val json = Json.serialize(value)
                bundle.putString(fieldName, json)
            }

            override fun readBundle(bundle: Bundle): T {
                val json = bundle.getString(fieldName)!!
                return Json.deserialize(json, T::class)
            }
        }

        /**
         * Stores only the constant's name; enumValueOf throws IllegalArgumentException if that
         * name matches no constant of T.
         */
        private inline fun <reified T : Enum<T>> forEnum(fieldName: String = "value") = object : BundleCodec<T> {
            override fun writeBundle(value: T, bundle: Bundle) {
                bundle.putString(fieldName, value.name)
            }

            override fun readBundle(bundle: Bundle): T {
                val valueName = bundle.getString(fieldName)!!
                return enumValueOf(valueName)
            }
        }

        /**
         * Each element is wrapped by parcelConstructor into a Parcelable shell and unwrapped
         * through data on read, so a list of three items is stored as an ArrayList of three shells
         * under fieldName.
         */
        fun <T, P> forParcelableArrayList(parcelConstructor: (T) -> P,
                                          fieldName: String = "value")
                where P : Parceler.Shell<T>, P : Parcelable = object : BundleCodec<List<T>> {
            override fun writeBundle(value: List<T>, bundle: Bundle) {
                bundle.putParcelableArrayList(fieldName, ArrayList(value.map(parcelConstructor)))
            }

            override fun readBundle(bundle: Bundle): List<T> {
                return bundle.getParcelableArrayList<P>(fieldName)!!.map { it.data }
            }
        }

        // When unified, both values share the given bundle; otherwise each one gets its own nested bundle.
        fun <T, U> forPair(
                leftCodec: BundleCodec<T>,
                rightCodec: BundleCodec<U>,
                unified: Boolean = true) = object : BundleCodec<Pair<T, U>> {
            private val leftField = "left"
            private val rightField = "right"

            override fun writeBundle(value: Pair<T, U>, bundle: Bundle) {
                // Both child codecs write into one bundle, so their field names must differ:
                // pairing forInt("value") with another forInt("value") makes the right value
                // overwrite the left, and both sides then read it back.
                if (unified) {
                    leftCodec.writeBundle(value.first, bundle)
                    rightCodec.writeBundle(value.second, bundle)
                } else {
                    // Nesting keeps each child's keys apart, so two codecs with the same field
                    // name can be paired.
                    bundle.putBundle(leftField, Bundle().apply { leftCodec.writeBundle(value.first, this) })
                    bundle.putBundle(rightField, Bundle().apply { rightCodec.writeBundle(value.second, this) })
                }
            }

            override fun readBundle(bundle: Bundle): Pair<T, U> {
                return if (unified) {
                    Pair(leftCodec.readBundle(bundle), rightCodec.readBundle(bundle))
                } else {
                    Pair(leftCodec.readBundle(bundle.getBundle(leftField)!!),
                            rightCodec.readBundle(bundle.getBundle(rightField)!!))
                }
            }
        }

        fun <T, U> forEither(
                leftCodec: BundleCodec<T>,
                rightCodec: BundleCodec<U>) = object : BundleCodec<Either<T, U>> {
            private val leftField = "left"
            private val rightField = "right"

            override fun writeBundle(value: Either<T, U>, bundle: Bundle) {
                // Exactly one of the two keys is written, and readBundle recovers the side from
                // which key is present.
                val key = if (value.isLeft) leftField else rightField
                val valueBundle = Bundle().apply {
                    if (value.isLeft) leftCodec.writeBundle(value.left, this)
                    else rightCodec.writeBundle(value.right, this)
                }
                bundle.putBundle(key, valueBundle)
            }

            override fun readBundle(bundle: Bundle): Either<T, U> {
                val hasLeft = bundle.containsKey(leftField)
                val hasRight = bundle.containsKey(rightField)
                // Left is checked first, so a bundle that holds both keys, for example after two
                // writes into it, reads as left.
                return when {
                    hasLeft -> Either.left(leftCodec.readBundle(bundle.getBundle(leftField)!!))
                    hasRight -> Either.right(rightCodec.readBundle(bundle.getBundle(rightField)!!))
                    else -> {
                        // Reached when the bundle has neither key, such as one that was never
                        // written by this codec.
                        throw IllegalArgumentException("Neither left not right value is present")
                    }
                }
            }
        }
    }
}
