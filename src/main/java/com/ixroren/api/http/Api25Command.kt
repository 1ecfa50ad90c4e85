/*
 * Base for commands whose reply goes through the Api25 result parser and whose body is serialized
 * under a "payload" key.
 */
package com.ixroren.api.http

import com.fasterxml.jackson.annotation.JsonProperty
import com.ixroren.api.http.impl.CommandResultParser

import kotlin.reflect.KClass

abstract class Api25Command<Payload, Result : Any>(resultClass: KClass<Result>) : Command<Result>() {
    override val parser = CommandResultParser.forApi25(resultClass)

    @get:JsonProperty("payload")
    abstract val payload: Payload
}
