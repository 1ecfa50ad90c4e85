/*
 * Keeps one live KeksSession for the current server address and republishes its parsed packets to
 * subscribers, replacing sessions as they end. start and stop change the stored address, and
 * updateConnection decides from the old and new address whether to connect, disconnect or
 * reconnect. createNewSession asks KeksSessionManager for a session on a fresh socket: success
 * attaches it, and failure closes the socket and retries after the backoff timer's next delay.
 * When an attached session's packet stream errors or completes, the drop time is recorded and a
 * new session is requested with the stored id.
 */
package com.ixroren.api.keks.impl

import com.ixroren.api.keks.KeksClient
import com.ixroren.api.keks.packet.Protocol
import com.ixroren.api.keks.packet.WSPacket
import com.ixroren.infra.logger
import com.ixroren.utils.Duration
import com.ixroren.utils.seconds
import com.ixroren.utils.concurrent.DirectExecutor
import com.ixroren.utils.concurrent.ExponentialBackOffTimer
import com.ixroren.utils.Futures.addCallback
import com.ixroren.utils.rx.mapNotNull
import io.reactivex.Observable
import io.reactivex.Single
import io.reactivex.disposables.Disposable
import io.reactivex.rxkotlin.subscribeBy
import io.reactivex.subjects.PublishSubject
import java.util.concurrent.atomic.AtomicReference
import org.joda.time.DateTime

class KeksClientImpl(private val webSocketProvider: WebSocketProvider) : KeksClient {
    private val log by logger("KEKS")

    /**
     * Subscribers to received keep the same subject across reconnects, because each attached
     * session feeds its packets into it.
     */
    private val keksPacketsTranslator = PublishSubject.create<WSPacket<Any>>().also { observable ->
        observable.subscribe {
            log.debug("packet: >>> {}",it)
        }
    }
    override val received: Observable<WSPacket<Any>> = keksPacketsTranslator

    override fun canStart() = webSocketProvider.canStart()

    override fun <Payload : Any> send(protocol: Protocol, payload: Payload): Boolean {
        val session = keksSession.get()
        log.debug("packet: <<< {}",payload)
        // With no attached session the payload is not sent and false is returned.
        return session?.send(protocol, payload) ?: false
    }

    /**
     * Assigning disposes the previous subscription first, so a replaced session stops feeding the
     * subject.
     */
    private var keksSessionSubscription: Disposable? = null
        set(value) {
            field?.dispose()
            field = value
        }

    private var serverAddress: String? = null
    private var sessionId: String? = null
    private var currentSessionDropsAt: DateTime? = null

    /**
     * How long a dropped session is treated as still alive on the server; setSessionId accepts a
     * new id only after this passes.
     */
    private val deadSessionTimeout: Duration = 60.seconds

    // Only replaces the stored id if none is set yet or the dropped session has already expired on the server.
    private fun setSessionId(value: String?){
        // With no drop recorded the current id counts as alive, so it is kept.
        val dead = currentSessionDropsAt?.isBeforeNow ?: false
        if(value != null && (sessionId == null || dead)){
            log.info("From now on to connect we will use sessionId: {}", value)
            sessionId = value
        }
    }
    private fun setServerAddress(newAddress: String?) {
        val oldAddress = serverAddress
        // Equal addresses, including two nulls, do nothing, so calling start again with the same
        // address does not reconnect.
        if (oldAddress != newAddress) {
            updateConnection(oldAddress, newAddress, sessionId)
            serverAddress = newAddress

        }
    }

    private fun detachFrom(session: KeksSession) {
        // compareAndSet clears the reference only if it still holds this session, so a session
        // attached since then stays in place.
        keksSession.compareAndSet(session, null)
        keksSessionSubscription = null
    }


    private fun onSessionDropped(session: KeksSession) {
        log.debug("Old session dropped. Starting new session...")
        // The drop time is now plus 60 000 ms; before then, a new session's id does not replace
        // the stored one.
        currentSessionDropsAt = DateTime.now() + deadSessionTimeout.toMillis()
        log.info("Old session will be dead on server at {}", currentSessionDropsAt)
        detachFrom(session)
        tryToCreateNewSession()
    }

    internal fun attachTo(session: KeksSession) {
        setSessionId(session.id)
        reconnectTimer.reset()
        // The previous session is detached before the new subscription is assigned, because
        // detachFrom nulls the subscription and would otherwise dispose the new one.
        keksSession.getAndSet(session)?.let(::detachFrom)
        // Clearing the drop time means later ids are ignored until this session drops.
        currentSessionDropsAt = null
        keksSessionSubscription = session
                .parsedPackets
                .mapNotNull { it.orNull() }
                .subscribeBy(
                        onError = { onSessionDropped(session) },
                        onComplete = { onSessionDropped(session) },
                        onNext = keksPacketsTranslator::onNext)
    }

    private val keksSession = AtomicReference<KeksSession?>(null)

    /**
     * Reset on each attach and each fresh connect, so the delay grows only across consecutive
     * failed attempts.
     */
    internal val reconnectTimer = ExponentialBackOffTimer()
    internal var reconnect: Disposable? = null
    /**
     * Incremented on each disconnect; createNewSession captures it so a session finishing after a
     * disconnect is not attached.
     */
    @Volatile
    private var sessionGeneration = 0

    override fun start(address: String, sessionId: String?) {
        setSessionId(sessionId)
        this.setServerAddress(address)
    }

    override fun stop() {
        this.setServerAddress(null)
    }

    /**
     * Does nothing once stop has cleared the address, which ends the retry loop.
     */
    internal fun tryToCreateNewSession(){
        val address = serverAddress
        if(address != null) createNewSession(address, sessionId)
    }

    private fun updateConnection(oldAddress: String?, newAddress: String?, sessionId: String?) {
        fun disconnect() {
            reconnect?.dispose()
            sessionGeneration++
            keksSession.get()?.let { detachFrom(it) }
        }

        fun connect(newAddress: String) {
            reconnectTimer.reset()
            createNewSession(newAddress, sessionId)
        }

        fun reconnectRequest(newAddress: String) {
            log.debug("Reconnect requested.")
            disconnect()
            connect(newAddress)
        }

        when {
            newAddress == null -> disconnect()
            oldAddress == null -> connect(newAddress)
            newAddress != oldAddress -> reconnectRequest(newAddress)
        }
    }

    private fun createNewSession(address: String, sessionId: String?) {
        log.debug("Creating new session... id: {}", sessionId)
        val generation = sessionGeneration
        val socket = webSocketProvider.startNewSocket(address, sessionId)
        KeksSessionManager
                .createNewSession(socket)
                .addCallback(
                        onSuccess = { result ->
                            if (generation == sessionGeneration) attachTo(result)
                        },
                        onFailure = { error ->
                            log.error("Failed to create session: ", error)
                            // The socket that gave no session is closed before the next one opens.
                            socket.map { it.close() }

                            reconnect = Single
                                    .timer(
                                            reconnectTimer.nextTimeout().toLong(),
                                            reconnectTimer.timeUnit())
                                    .subscribe { _, _ ->
                                        tryToCreateNewSession()
                                    }
                        },
                        executor = DirectExecutor)
    }
}
