/*
 * Publishes the current KeksSession through an RxVar and leaves reconnection to
 * keksSessionManager.newReconnectingSession. start stores connection parameters, which subscribes
 * to that reconnecting stream and puts each emitted session into the RxVar; stop clears them,
 * disposing the subscription and emptying the RxVar. received follows the RxVar and merges the
 * parsed packets of each session it holds, and send goes to whichever session is current.
 */
package com.ixroren.api.keks.impl

import com.ixroren.api.keks.KeksClient
import com.ixroren.api.keks.KeksConnectionParameters
import com.ixroren.api.keks.packet.Protocol
import com.ixroren.api.keks.packet.WSPacket
import com.ixroren.infra.logger
import com.ixroren.utils.None
import com.ixroren.utils.Option
import com.ixroren.utils.RxVar
import com.ixroren.utils.rx.mapNotNull
import com.ixroren.utils.toOption
import io.reactivex.Observable
import io.reactivex.disposables.Disposable

class KeksClientNgImpl(private val keksSessionManager: KeksSessionManager) : KeksClient {
    private val log by logger()

    override fun canStart() = true

    override fun <Payload : Any> send(protocol: Protocol, payload: Payload): Boolean {
        // Before any session has arrived, or after stop, this returns false.
        return session.value.nullable?.send(protocol, payload) ?: false
    }

    private var keksSessionSubscription: Disposable? = null
        set(value) {
            field?.dispose()
            field = value
        }
    // Setting null drops the current session; a new value is ignored while a session is already running.
    private var initialConnectionParams: KeksConnectionParameters? = null
        set(value) {
            if (value == null) {
                log.debug("Drop session")
                field     = null
                keksSessionSubscription = null
                session.value = None
                return
            } else if (initialConnectionParams == null) {
                // The field and the reconnecting subscription are set together while holding the
                // session lock.
                synchronized(session) {
                    field = value
                    log.debug("starting new session establishment lifecycle, id = {}", value.sessionId)
                    // Each session the manager emits replaces the previous one in the RxVar.
                    keksSessionSubscription = keksSessionManager.newReconnectingSession(value.address, value.sessionId).subscribe {
                        session.value = it.toOption()
                    }
                }
            } else {
                log.debug("already running some session, ignoring new params: {}", value)
            }
        }

    /**
     * A new chain is built on each access; flatMap merges packets from every session the RxVar has
     * held, and failed parses are dropped.
     */
    override val received: Observable<WSPacket<Any>>
        get() = session
                .observableValue
                .mapNotNull { it.nullable }
                .flatMap { it.parsedPackets }
                .mapNotNull { it.orNull() }

    override fun start(address: String, sessionId: String?) {
        log.debug("start client with address = {}, sessionId = {}", address, sessionId)
        initialConnectionParams = KeksConnectionParameters(address, sessionId)
    }

    override fun stop() {
        log.debug("stop client")
        initialConnectionParams = null
    }

    /**
     * Starts empty, so send returns false until the first session is emitted.
     */
    private val session : RxVar<Option<KeksSession>> = RxVar.invoke(None)
}
