/*
 * Asks the user_v2 controller for an authenticated link, either to a named Resource or to a full
 * URI. The command yields only a String, because its parser reads Result and then maps it to that
 * object's url field. The public constructors always set exactly one of the two request fields,
 * and the class-level NON_NULL rule leaves the null one out of the request body.
 */
package com.ixroren.api.http.request.v2.user

import com.fasterxml.jackson.annotation.JsonInclude
import com.fasterxml.jackson.annotation.JsonProperty
import com.fasterxml.jackson.annotation.JsonValue
import com.ixroren.api.http.Command
import com.ixroren.api.http.ObjectCommand
import com.ixroren.api.http.impl.CommandResultParser
import com.ixroren.api.http.impl.Controller
import com.ixroren.api.http.impl.DataPlacement
import com.ixroren.api.http.impl.map
import com.ixroren.api.type.BundleId
import java.net.URI

@JsonInclude(JsonInclude.Include.NON_NULL)
class GetAuthenticatedUrl private constructor(
    @get:JsonProperty("resource")
    val resource: Resource?,
    url: URI?
) : ObjectCommand<String> (
    CommandResultParser.forClass(Result::class, DataPlacement.DataObject).map { it.url }
) {
    override val properties = Command.Properties(Controller.user_v2, "get-authenticated-url")

    constructor(resource: Resource) : this(resource, null)
    constructor(url: URI) : this(null, url)

    // JsonValue on raw makes each constant serialize as its hyphenated string, so AddCredit is
    // sent as add-credit.
    enum class Resource(@get:JsonValue val raw: String) {
        AddCredit("add-credit"),
        VirtualNumbers("virtual-numbers")
    }

    // toASCIIString percent-encodes any non-ASCII characters, so the value sent is pure ASCII.
    @get:JsonProperty("url")
    val url = url?.toASCIIString()

    data class Result(@field:JsonProperty("url") val url: String)

    companion object {
        fun forAddCredit() =
            URI.create("https://${domain}/controlpanel/globalpay.html?mode=bundle&inapp=1")
                .let(::GetAuthenticatedUrl)

        // The bundle's raw value and the plan number are inserted into the query unchanged.
        // URI.create throws IllegalArgumentException if either contains characters that are
        // illegal in a URI.
        fun forPlanPurchase(bundleId: BundleId, planId: Int) =
            URI.create("https://${domain}/controlpanel/globalpay.html?bundle=${bundleId.raw}&plan=${planId}&inapp=1")
                .let(::GetAuthenticatedUrl)

        fun forPlanSelectionAndPurchase() =
            URI.create("https://www.calling-service.example/controlpanel/globalpay.html?products=plans&inapp=1")
                .let(::GetAuthenticatedUrl)

        fun forCallRecordingSubscription() =
            URI.create("https://${domain}/controlpanel/globalpay.html?bundle=${BundleId.CallRecordingSubscription.raw}&inapp=1")
                .let(::GetAuthenticatedUrl)

        private val debugParam
            get() = ""

        private val domain
            get() = "www.calling-service.example"
    }
}
