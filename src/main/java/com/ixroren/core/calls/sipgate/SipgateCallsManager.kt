/*
 * Implements CallsManager for Sipgate by forwarding every member to a CallsManager.Delegating
 * built from the app Settings and a factory that creates SipgateCallsClient instances. The class
 * keeps no state of its own, so the connection configuration, the call state and the connect and
 * stop behaviour all live in the delegate.
 */
package com.ixroren.core.calls.sipgate

import android.content.Context

import com.ixroren.api.keks.KeksClient
import com.ixroren.core.calls.Call
import com.ixroren.core.calls.CallConnectionConfiguration
import com.ixroren.core.calls.CallsManager
import com.ixroren.core.calls.OutgoingCall
import com.ixroren.core.model.calls.TurnCredentialsProvider
import com.ixroren.settings.Settings
import com.ixroren.utils.Option
import com.ixroren.utils.RxVal
import com.ixroren.utils.concurrent.ListenableFuture

class SipgateCallsManager(
    context: Context,
    keksClient: KeksClient,
    turnCredentialsProvider: TurnCredentialsProvider
) : CallsManager {

    /**
     * The lambda captures the constructor arguments, so every client the delegate creates uses the
     * same context, Keks client and TURN provider.
     */
    private val delegate = CallsManager.Delegating(Settings(context)) {
        SipgateCallsClient(context, keksClient, turnCredentialsProvider)
    }

    /**
     * Reads and writes go straight to the delegate and are not cached here.
     */
    override var callConnectionConfiguration: CallConnectionConfiguration?
        get() = delegate.callConnectionConfiguration
        set(value) {
            delegate.callConnectionConfiguration = value
        }

    override fun makeCall(phone: String): ListenableFuture<OutgoingCall> {
        return delegate.makeCall(phone)
    }

    override fun reinit(sessionId: String?, sipGateServer: String?) {
        delegate.reinit(sessionId, sipGateServer)
    }

    override fun stop() {
        delegate.stop()
    }

    override fun isConnected(): Boolean {
        return delegate.isConnected()
    }

    override val isCallInProgress: RxVal<Boolean>
        get() = delegate.isCallInProgress

    override val currentCall: RxVal<Option<Call>>
        get() = delegate.currentCall
}
