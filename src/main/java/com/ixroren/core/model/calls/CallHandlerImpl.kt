/*
 * Starts ActiveCallService for the current call and does the same for incoming and outgoing calls.
 * When no call is given, it does nothing.
 */
package com.ixroren.core.model.calls

import android.content.Context

import com.ixroren.core.calls.Call
import com.ixroren.core.calls.IncomingCall
import com.ixroren.core.calls.OutgoingCall
import com.ixroren.infra.logger
import com.ixroren.service.calls.ActiveCallService

class CallHandlerImpl(private val context: Context) : CallHandler {
    private val log by logger()

    override fun handle(currentCall: Call?) {
        when (currentCall) {
            is IncomingCall -> {
                ActiveCallService.start(context)
            }
            is OutgoingCall -> {
                ActiveCallService.start(context)
            }
            // A null call has no branch of its own, so no running service is stopped here.
            null -> {}
        }
    }
}
