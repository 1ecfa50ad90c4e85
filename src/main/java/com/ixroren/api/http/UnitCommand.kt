/*
 * Base for commands that return nothing: their response is parsed as embedded data and yields
 * Unit.
 */
package com.ixroren.api.http

import com.ixroren.api.http.impl.CommandResultParser
import com.ixroren.api.http.impl.DataPlacement

abstract class UnitCommand : Command<Unit>() {
    override val parser: CommandResultParser<Unit> =
            CommandResultParser.forClass(Unit::class, DataPlacement.EmbeddedData) {}
}
