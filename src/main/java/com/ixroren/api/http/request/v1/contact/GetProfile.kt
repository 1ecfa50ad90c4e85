/*
 * A command with no request fields that sends get-contact-profile to the contact controller, its
 * result typed as Profile.
 */
package com.ixroren.api.http.request.v1.contact

import com.ixroren.api.http.Command
import com.ixroren.api.http.SingleItemListResultCommand
import com.ixroren.api.http.impl.Controller
import com.ixroren.api.struct.Profile

class GetProfile : SingleItemListResultCommand<Profile>(Profile::class) {
    override val properties = Command.Properties(Controller.contact, "get-contact-profile")
}
