/*
 * Fetches a page of SMS messages from the messages controller's "get-list" action and parses each
 * list entry as an SMS. The caller can pass a starting record and a page size.
 */
package com.ixroren.api.http.request.v2.messages

import com.fasterxml.jackson.annotation.JsonInclude
import com.fasterxml.jackson.annotation.JsonProperty
import com.ixroren.api.http.Command
import com.ixroren.api.http.ObjectListResultCommand
import com.ixroren.api.http.impl.Controller
import com.ixroren.api.struct.SMS
import com.ixroren.core.model.type.OrderId

/**
 * Each parameter is left out of the JSON when it is at its default. A null lastEntryId is skipped
 * by NON_NULL, and limit is skipped by NON_DEFAULT whenever it is 0. For example, GetSMSList(limit
 * = 0) sends neither key, so a limit of 0 can never be sent explicitly.
 */
class GetSMSList(

        /*
         *
         * Optional
         *
         */

        @field:JsonInclude(JsonInclude.Include.NON_NULL)
        @field:JsonProperty("lastrecord")
        val lastEntryId: OrderId? = null,

        @field:JsonInclude(JsonInclude.Include.NON_DEFAULT)
        @field:JsonProperty("limit")
        val limit: Int = 0

) : ObjectListResultCommand<SMS>(SMS::class) {

    override val properties = Command.Properties(Controller.messages, "get-list")
}
