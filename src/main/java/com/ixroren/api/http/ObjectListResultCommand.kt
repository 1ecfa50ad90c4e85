/*
 * Command base whose reply is parsed as a list of itemClass objects read from the DataObject
 * placement.
 */
package com.ixroren.api.http

import com.ixroren.api.http.impl.CommandResultParser
import com.ixroren.api.http.impl.DataPlacement

import kotlin.reflect.KClass

abstract class ObjectListResultCommand<T : Any>(itemClass: KClass<T>) : Command<List<T>>() {
    override val parser = CommandResultParser.forListOf(itemClass, DataPlacement.DataObject)
}
