/*
 * Base for commands whose response data is a list of which only the first item is wanted.
 */
package com.ixroren.api.http

import com.fasterxml.jackson.annotation.JsonIgnore
import com.ixroren.api.http.impl.CommandResultParser
import com.ixroren.api.http.impl.DataPlacement
import com.ixroren.api.http.impl.map
import kotlin.reflect.KClass

abstract class SingleItemListResultCommand<T>(@JsonIgnore private val itemClass: KClass<T>) : Command<T>()
    where T : Any {
    /**
     * Parses a list of itemClass from the data object and keeps only its first element; an empty
     * list makes first() throw NoSuchElementException.
     */
    override val parser: CommandResultParser<T> =
            CommandResultParser.forListOf(itemClass, DataPlacement.DataObject).map { it.first() }
}
