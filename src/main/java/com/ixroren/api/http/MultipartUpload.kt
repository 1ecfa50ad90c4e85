/*
 * Command base for uploads that send one file under a form field name chosen by the subclass. Its
 * parser is fixed at construction, either passed in directly or built from a result class and a
 * data placement.
 */
package com.ixroren.api.http

import com.ixroren.api.http.impl.CommandResultParser
import com.ixroren.api.http.impl.DataPlacement

import java.io.File

import kotlin.reflect.KClass

abstract class MultipartUpload<R : Any> : Command<R> {
    constructor(parser: CommandResultParser<R>) {
        this.parser = parser
    }

    constructor(resultDataClass: KClass<R>, dataPlacement: DataPlacement) {
        this.parser = CommandResultParser.forClass(resultDataClass, dataPlacement)
    }

    override val parser: CommandResultParser<R>

    abstract val file: File

    abstract val fileParameterName: String
}
