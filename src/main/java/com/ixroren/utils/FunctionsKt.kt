/*
 * Small combinators over Kotlin function types. Most extensions return a new function that calls
 * its receiver only when that new function is invoked, after adapting the input, the output or the
 * argument count. Of these, only memoize keeps state between calls.
 */
@file:JvmName("FunctionsKt")
package com.ixroren.utils

import java.util.concurrent.ConcurrentHashMap

fun <T> identity() = fun (value: T) = value
fun <I, O> ((I) -> O).zipWithInput(): (I) -> Pair<I, O> = fun (input: I) = Pair(input, this(input))

/**
 * When the receiver returns null, the result is null rather than a pair. For example, input 3 with
 * output null gives null, and input 3 with output "a" gives Pair(3, "a").
 */
fun <I, O> ((I) -> O).zipNonNullWithInput(): (I) -> Pair<I, O>? = fun (input: I): Pair<I, O>? {
    val out = this(input)
    if (out == null) return null
    else return Pair(input, out)
}

/**
 * Each call to memoize makes its own cache. Results are keyed by input equality and reused for any
 * later equal input, so the receiver should give the same output for equal inputs.
 */
fun <I : Any, O> ((I) -> O).memoize(): (I) -> O = object : (I) -> O {
    private val cache = ConcurrentHashMap<I, O>()
    override fun invoke(input: I): O {
        val cachedOut = cache[input]
        return if (cachedOut != null) cachedOut else this@memoize(input).also { cache[input] = it }
    }
}

fun <I1, I2, O> ((I2) -> O).map(mapper: (I1) -> I2): (I1) -> O = fun (input: I1) = this(mapper(input))

fun <I1, I2, O> ((I1, I2) -> O).bindArg1(arg1: I1): (I2) -> O = { this(arg1, it) }
fun <I1, I2, O> ((I1, I2) -> O).bindArg2(arg2: I2): (I1) -> O = { this(it, arg2) }
/**
 * Same effect as map: the given mapping turns the new input type into the receiver's input before
 * the receiver runs. pipeTo, below, applies its mapping to the receiver's output instead.
 */
fun <I1, I2, O> ((I1) -> O).pipeVia(mapping: (I2) -> I1): (I2) -> O = { this(mapping(it)) }
fun <I, O1, O2> ((I) -> O1).pipeTo(mapping: (O1) -> O2): (I) -> O2 = { mapping(this(it)) }
fun <I1, I2, O> ((I1, I2) -> O).tupled(): (Pair<I1, I2>) -> O = { (I1, I2) -> this(I1, I2) }

fun <I1, I2, O> ((I1, I2) -> O).curried(): (I1) -> (I2) -> O = { arg1 -> { arg2 -> this(arg1, arg2) } }
fun <I1, I2, O> ((I1) -> (I2) -> O).uncurried(): (I1, I2) -> O = { arg1, arg2 -> this(arg1)(arg2) }

/**
 * A null input returns null without calling the receiver. The two-argument overload below returns
 * null if either argument is null.
 */
fun <I, O> ((I) -> O).onlyIfInputNonNull(): (I?) -> (O?) = { it ->
    if (it == null) null else this(it)
}
fun <I1, I2, O> ((I1, I2) -> O).onlyIfInputNonNull(): (I1?, I2?) -> (O?) = { v1, v2 ->
    if (v1 == null || v2 == null) null else this(v1, v2)
}
