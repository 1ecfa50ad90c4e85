/*
 * Requests a ContactId-to-KekuUserId map through the contact controller's get-contacts-presence3
 * and reads it from the data object. The generic map type is built with Jackson's type factory.
 */
package com.ixroren.api.http.request.v1.contact

import com.fasterxml.jackson.annotation.JsonProperty
import com.ixroren.api.http.Command
import com.ixroren.api.http.ObjectCommand
import com.ixroren.api.http.impl.CommandResultParser
import com.ixroren.api.http.impl.Controller
import com.ixroren.api.http.impl.DataPlacement
import com.ixroren.api.type.KekuUserId
import com.ixroren.core.model.type.ContactId
import com.ixroren.infra.json.Json

class GetKekuUsersFromAddressBook(
    specificContactIds: Set<ContactId> = emptySet()
) : ObjectCommand<Map<ContactId, KekuUserId>>(
    CommandResultParser.forJavaType(
        Json.typeFactory.constructMapLikeType(MutableMap::class.java, ContactId::class.java, KekuUserId::class.java),
        DataPlacement.DataObject
    )
) {
    override val properties = Command.Properties(Controller.contact, "get-contacts-presence3")

    /**
     * An empty set is stored as null, so an empty contact_ids list is never sent; the default
     * emptySet() gives null.
     */
    @field:JsonProperty("contact_ids")
    val contactIds: Set<ContactId>? = if (specificContactIds.isEmpty()) null else specificContactIds
}
