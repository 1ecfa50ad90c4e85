/*
 * Command base whose result is the constant true from the parser's mapping lambda, which reads
 * data embedded in the reply, so it never yields false.
 */
package com.ixroren.api.http

import com.ixroren.api.http.impl.CommandResultParser
import com.ixroren.api.http.impl.DataPlacement

@Deprecated("By default if any failure happened UnitCommand will produce KekuApiException, use it instead")
abstract class BooleanCommand : Command<Boolean>() {
    override val parser = CommandResultParser.forClass(Boolean::class, DataPlacement.EmbeddedData) {
        // if we're here than no exceptions were thrown
        true
    }
}
