/*
 * Two request bodies ask the user_v2 controller to verify a phone number, one by SMS and one by
 * phone call. Jackson's NON_NULL setting drops a null locale from the JSON, so the server sees
 * that key only when a locale is given. Only the call variant returns a parsed Result.
 */
package com.ixroren.api.http.request.v2.user

import com.fasterxml.jackson.annotation.JsonInclude
import com.fasterxml.jackson.annotation.JsonProperty
import com.ixroren.api.http.Command
import com.ixroren.api.http.ObjectCommand
import com.ixroren.api.http.UnitCommand
import com.ixroren.api.http.impl.CommandResultParser
import com.ixroren.api.http.impl.Controller
import com.ixroren.api.http.impl.DataPlacement
import com.ixroren.api.type.LanguageTag

object VerifyPhoneNumber {

    @JsonInclude(JsonInclude.Include.NON_NULL)
    class ViaSms(
        @JsonProperty("full-callerid") val phoneNumber: String,
        @JsonProperty("locale") val locale: LanguageTag? = null
    ) : UnitCommand() {
        /**
         * Credentials are marked Optional here, while the call variant passes no policy and takes
         * the default of Command.Properties.
         */
        override val properties = Command.Properties(
            Controller.user_v2,
            "verify-phone-number-via-sms",
            Command.CredentialsPolicy.Optional
        )
    }

    /**
     * routesUsed defaults to an empty set. NON_NULL excludes only nulls, so an empty set is still
     * sent as an empty array under routes-used.
     */
    @JsonInclude(JsonInclude.Include.NON_NULL)
    class ViaPhoneCall(
        @JsonProperty("full-callerid") val phoneNumber: String,
        @JsonProperty("routes-used") val routesUsed: Set<Long> = emptySet(),
        @JsonProperty("locale") val locale: LanguageTag? = null
    ) : ObjectCommand<Result>(Result::class, DataPlacement.DataObject) {
        override val properties = Command.Properties(Controller.user_v2, "verify-phone-number-via-phone-call")

        /**
         * The parser reads a Result from the response's data object, using the same class and
         * placement that are given to the constructor.
         */
        override val parser = CommandResultParser.forClass(Result::class, DataPlacement.DataObject)
    }

    data class Result(@JsonProperty("route-used") val routeUsed: Long)
}
