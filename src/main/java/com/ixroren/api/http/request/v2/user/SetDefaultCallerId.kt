/*
 * Sets the default caller ID by sending the given number under the phone key to the
 * webrtc-set-default-callerid action, as a UnitCommand.
 */
package com.ixroren.api.http.request.v2.user

import com.fasterxml.jackson.annotation.JsonProperty
import com.ixroren.api.http.Command
import com.ixroren.api.http.UnitCommand
import com.ixroren.api.http.impl.Controller

class SetDefaultCallerId(@field:JsonProperty("phone") val callerId: String) : UnitCommand() {
    override val properties =
        Command.Properties(Controller.user_v2, "webrtc-set-default-callerid")
}
