/*
 * Supplies open, enum-like value classes. Each subclass's companion extends CompanionObject and
 * declares its constants with enumValue, which adds them to a process-wide registry keyed by
 * class. valueOf looks up the registry first and otherwise reflectively calls the subclass's
 * primary constructor; that fallback instance is not registered, so knownValues and findKnownValue
 * never return it. Equality and hashing depend only on the runtime class and the raw value, so a
 * fallback instance still equals a registered one with the same raw value.
 */
package com.ixroren.api.type

import kotlin.reflect.KClass
import kotlin.reflect.full.primaryConstructor

@Suppress("UNCHECKED_CAST")
abstract class EnumValue<out T> protected constructor(val rawValue:T) {
    private companion object {
        // Known instances, grouped by their enum class
        private val registry = mutableMapOf<KClass<*>, MutableSet<EnumValue<*>>>()

        private fun <U, T : EnumValue<U>> registryOfClass(enumKClass: KClass<out T>): MutableSet<T> {
            // The cast is unchecked; it relies on each set holding only instances of its key
            // class.
            return registry.getOrPut(enumKClass) { mutableSetOf() } as MutableSet<T>
        }

        private fun <U, T : EnumValue<U>> register(enumKClass: KClass<out T>, instance: T) {
            registryOfClass<U, T>(enumKClass).add(instance)
        }

        fun <U, T : EnumValue<U>> values(enumKClass: KClass<out T>): Set<T> {
            return registryOfClass<U, T>(enumKClass)
        }

        fun <U, T : EnumValue<U>> findInstance(enumKClass: KClass<T>, raw: U): T? =
                values<U,T>(enumKClass).find {
                    it.rawValue == raw
                }

        private inline fun <U, reified T : EnumValue<U>> constructFromRawValue(rawValue: U): T =
                constructFromRawValue(T::class, rawValue)

        private inline fun <U, reified T : EnumValue<U>> constructFromRawValue(rawValue: U, constructor: (U) -> T?): T {
            var enumRef: T? = findInstance(T::class, rawValue)
            if (enumRef == null) {
                enumRef = constructor.invoke(rawValue)
            }

            return enumRef ?: error("No instance of ${T::class.simpleName} found for value $rawValue")
        }

        fun <U, T : EnumValue<U>> constructFromRawValue(enumClass: KClass<T>, rawValue: U): T {
            var enumRef: T? = findInstance(enumClass, rawValue)
            if (enumRef == null) {
                // Needs kotlin-reflect and a primary constructor that takes exactly the raw value;
                // BundleId(21) is created this way while its constant is being registered.
                enumRef = enumClass.primaryConstructor!!.call(rawValue)
            }

            return enumRef ?: error("No instance of ${enumClass.simpleName} found for value $rawValue")
        }

        fun <U, T : EnumValue<U>> constructFromRawValue(enumClass: KClass<T>, rawValue: U, constructor: (U) -> T?): T {
            var enumRef: T? = findInstance(enumClass, rawValue)
            if (enumRef == null) {
                enumRef = constructor.invoke(rawValue)
            }

            return enumRef ?: error("No instance of ${enumClass.simpleName} found for value $rawValue")
        }
    }

    open class CompanionObject<U,T : EnumValue<U>>(private val kclass: KClass<T>) {
        fun knownValues(): Set<T> =
                Companion.values<U,T>(kclass)

        fun valueOf(rawValue: U): T =
                Companion.constructFromRawValue(kclass, rawValue)

        fun findKnownValue(rawValue: U): T? =
                Companion.findInstance(kclass, rawValue)

        private fun enumValue(instance: T): T {
            Companion.register(kclass, instance)
            return instance
        }

        /**
         * The registry lookup runs first, so declaring the same raw value twice returns the first
         * instance, and the set keeps only one.
         */
        protected fun enumValue(rawValue: U): T =
                enumValue(Companion.constructFromRawValue(kclass, rawValue))
    }

    override fun hashCode(): Int {
        // Example: BundleId(21) hashes to "BundleId".hashCode() plus 651.
        return javaClass.simpleName.hashCode() + rawValue.hashCode() * 31
    }

    override fun equals(other: Any?): Boolean {
        if (this === other) {
            return true
        }

        if (javaClass.isInstance(other) && other is EnumValue<*>) {
            // Raw values must share a runtime class, so an Int 21 never equals a Long 21.
            if (rawValue!!::class.java.isInstance(other.rawValue)) {
                return rawValue == other.rawValue
            }
        }

        return false
    }

    override fun toString(): String =
            "${javaClass.simpleName}($rawValue)"
}
