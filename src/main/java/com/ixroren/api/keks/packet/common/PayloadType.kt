/*
 * Lets an enum of payload kinds tie each kind to its payload class, so a kind can be found by name
 * or by class.
 */
package com.ixroren.api.keks.packet.common

import kotlin.reflect.KClass

interface PayloadType<P: Any, E> where E: Enum<E>, E: PayloadType<P, E> {

    val payloadClass: KClass<out P>

    companion object {

        private inline fun <P: Any, reified E: Enum<E>> detect(typeName: String): E where E: PayloadType<P, E> {
            return enumValueOf(typeName)
        }

        private inline fun <P: Any, reified E: Enum<E>> detect(payload: P): E where E: PayloadType<P, E> {
            val payloadClass = payload::class
            return enumValues<E>().first { it.payloadClass == payloadClass }
        }

        // Returns the first constant whose class equals the given one exactly. A subclass or no
        // match throws NoSuchElementException.
        inline fun <P: Any, reified E: Enum<E>> byClass(payloadClass: KClass<out P>): E where E: PayloadType<P, E> {
            return enumValues<E>().first { it.payloadClass == payloadClass }
        }

    }

}
