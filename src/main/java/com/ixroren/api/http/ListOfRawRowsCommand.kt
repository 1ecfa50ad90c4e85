/*
 * Command base that parses the reply as an array of untyped arrays and turns each inner row into a
 * T through mapItem, keeping the rows in order.
 */
package com.ixroren.api.http

import com.ixroren.api.http.impl.CommandResultParser
import com.ixroren.api.http.impl.map

abstract class ListOfRawRowsCommand<T> : Command<List<T>>() {
    protected abstract fun mapItem(rawData: List<Any>): T

    override val parser = CommandResultParser.forArrayOfArraysOfAny().map { items ->
        items.map { item ->
            mapItem(item)
        }
    }
}
