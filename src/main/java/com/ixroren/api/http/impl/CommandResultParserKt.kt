/*
 * Adds map, which wraps a parser so every parsed result passes through a mapping function.
 */
@file:JvmName("CommandResultParserKt")

package com.ixroren.api.http.impl

inline fun <I, O> CommandResultParser<out I>.map(crossinline mapping: (I) -> O): CommandResultParser<O> =
        object : CommandResultParser<O> {
            override fun parseResult(json: String): O = mapping(this@map.parseResult(json))
        }
