/*
 * Command base that parses its reply into a single object. The parser is either given at
 * construction or built from a result class and the place in the reply where the data sits.
 */
package com.ixroren.api.http

import com.ixroren.api.http.impl.CommandResultParser
import com.ixroren.api.http.impl.DataPlacement

import kotlin.reflect.KClass

abstract class ObjectCommand<R : Any> : Command<R> {
    constructor(parser: CommandResultParser<R>) {
        this.parser = parser
    }

    constructor(resultDataClass: KClass<R>, dataPlacement: DataPlacement) {
        this.parser = CommandResultParser.forClass(resultDataClass, dataPlacement)
    }

    override val parser: CommandResultParser<R>
}
