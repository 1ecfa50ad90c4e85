/*
 * Generates string packet ids from an AtomicLong, so concurrent calls get distinct values. The
 * plain generator returns the incremented counter as a decimal string. withPrefix prepends
 * "name-salt-", where the salt is random ASCII text fixed once per generator.
 */
package com.ixroren.api.keks.impl

import com.ixroren.utils.Random
import java.util.concurrent.atomic.AtomicLong
import kotlin.math.max

interface PacketIdGenerator {

    fun generate(): String

    companion object {
        private const val minSaltLength = 8

        private fun genPrefix(name: String, salt: String): String {
            return "$name-$salt"
        }

        private fun genPrefix(name: String, saltLength: Int): String {
            // The salt length is never below 8: a requested length of 3 yields 8 characters.
            val salt = Random.nextAsciiString(max(saltLength, minSaltLength))
            return genPrefix(name = name, salt = salt)
        }

        private fun genPrefix(name: String): String {
            return genPrefix(name = name, saltLength = 8)
        }

        /**
         * The counter increments before it is read, so init 0 gives "1", then "2".
         */
        operator fun invoke(init: Long = 0): PacketIdGenerator {
            return object : PacketIdGenerator {
                private val counter = AtomicLong(init)

                override fun generate(): String {
                    return counter.incrementAndGet().toString()
                }
            }
        }

        fun withPrefix(name: String, init: Long = 0): PacketIdGenerator {
            return object : PacketIdGenerator {
                /**
                 * Computed once per generator, so all of its ids share one salt, for example
                 * name-salt-1, name-salt-2.
                 */
                val prefix = genPrefix(name = name)
                val incrementGenerator = invoke(init = init)

                override fun generate(): String {
                    return "$prefix-${incrementGenerator.generate()}"
                }
            }
        }
    }

}
