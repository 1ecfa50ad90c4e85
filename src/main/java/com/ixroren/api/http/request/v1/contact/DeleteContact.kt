/*
 * A command that sends delete-contact to the contact controller with the user id as contact_id,
 * and expects no typed result.
 */
package com.ixroren.api.http.request.v1.contact

import com.fasterxml.jackson.annotation.JsonProperty
import com.ixroren.api.http.Command
import com.ixroren.api.http.UnitCommand
import com.ixroren.api.http.impl.Controller
import com.ixroren.api.type.KekuUserId

class DeleteContact(@JsonProperty("contact_id") val contactId: KekuUserId) : UnitCommand() {
    override val properties = Command.Properties(Controller.contact, "delete-contact")
}
