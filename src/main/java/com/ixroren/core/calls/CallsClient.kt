package com.ixroren.core.calls

import com.ixroren.utils.Option
import com.ixroren.utils.RxVal
import com.ixroren.utils.Some
import com.ixroren.utils.concurrent.ListenableFuture
import com.ixroren.utils.mapValue
import io.reactivex.Observable

/**
 * Connects to sipgate to make outgoing calls and receive incoming ones.
 *
 * To close the connection call [disconnect].
 */
interface CallsClient {

    val state: RxVal<SipState>
    /**
     * True only while the state is Connected; every other state counts as disconnected.
     */
    val isConnected: RxVal<Boolean> get() = state.mapValue { it is SipState.Connected }
    val currentCall: RxVal<Option<Call>>

    /** Current calls that are incoming */
    val incomingCall: Observable<IncomingCall>
        get() = currentCall.observableValue.filter { it is Some<*> && it.value is IncomingCall }
                .map{ it.nullable!! as IncomingCall }

    fun connect(configuration: CallConnectionConfiguration) : ListenableFuture<Unit>
    fun disconnect(): ListenableFuture<Unit>

    /**
     * Completes with the outgoing call once it has been placed.
     */
    fun makeCall(phone: String): ListenableFuture<OutgoingCall>

    /**
     * Signals that the server refused the credentials while connecting.
     */
    class AuthenticationFailedException : Exception()
}
