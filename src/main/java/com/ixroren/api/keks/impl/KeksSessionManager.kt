/*
 * Keeps a stream of sessions alive over web sockets. Each session is opened from a socket,
 * accepted only if its first packet is connection info, then emitted, and replaced by a new
 * session with the same id when its packet stream ends. A startup failure with reason
 * not_authorized triggers a credential check and, if that succeeds, a new attempt. Any error that
 * still gets through waits for the back-off timer and starts over. The timer is reset each time a
 * session arrives, and disposing the stream closes the latest session.
 */
package com.ixroren.api.keks.impl

import com.ixroren.api.keks.KeksConnectionError
import com.ixroren.api.keks.packet.WSPacketParser
import com.ixroren.api.keks.packet.WSPacketParserImpl
import com.ixroren.api.keks.packet.system.ConnectionInfo
import com.ixroren.api.keks.packet.system.Error
import com.ixroren.api.type.AuthStatus
import com.ixroren.core.model.auth.AuthenticationManager
import com.ixroren.infra.logger
import com.ixroren.utils.Duration
import com.ixroren.utils.Futures.completedFuture
import com.ixroren.utils.Futures.failedFuture
import com.ixroren.utils.Try
import com.ixroren.utils.map
import com.ixroren.utils.seconds
import com.ixroren.utils.toSingle
import com.ixroren.utils.concurrent.BackOffTimer
import com.ixroren.utils.concurrent.ExponentialBackOffTimer
import com.ixroren.utils.concurrent.ListenableFuture
import com.ixroren.utils.concurrent.toListenableFuture
import com.ixroren.utils.concurrent.toSingle
import com.ixroren.utils.rx.RxJavaExtensions
import io.reactivex.Completable
import io.reactivex.Observable
import java.util.concurrent.TimeoutException

class KeksSessionManager(
        private val authenticationManager: AuthenticationManager,
        private val webSocketProvider: WebSocketProvider) {

    private val log by logger()

    /**
     * Subscribers get each session as it is established. lastSession is local to each call, so
     * every stream returned here keeps its own state and closes only its own latest session on
     * dispose.
     */
    fun newReconnectingSession(address: String, sessionId: String?,
                               reconnectTimer: BackOffTimer = ExponentialBackOffTimer()): Observable<KeksSession> {
        var lastSession: KeksSession? = null
        return createNewSessionWithRetryTimeouts(address, sessionId, reconnectTimer)
                .doOnNext { session ->
                    log.debug("New session established now")
                    lastSession = session
                    // Reset on success, so the back-off grows only across consecutive failures and
                    // the next failure starts from the timer's first timeout again.
                    reconnectTimer.reset()
                }
                .doOnDispose { lastSession?.close() }
    }

    private fun createNewSessionWithRetryTimeouts(address: String,
                                                  sessionId: String?,
                                                  timer: BackOffTimer): Observable<KeksSession> =
            sessionObservable(address, sessionId).onErrorRetryAfterTimeout(timer) {
                log.debug("Retrying to create a session after timeout")
                createNewSessionWithRetryTimeouts(address, sessionId, timer)
            }

    /**
     * Subscribing opens a socket and builds a session from it. The flatMap chains the next session
     * onto the end of the current one, so sessions keep coming until an error or disposal stops
     * them.
     */
    private fun sessionObservable(address: String, sessionId: String?): Observable<KeksSession> =
            RxJavaExtensions.observeFuture<KeksSession> {
                log.debug("Creating a new session for id {}", sessionId)
                val socket = webSocketProvider.startNewSocket(address, sessionId)
                // Disposed while the session is still being set up, or no session came of it (no first
                // packet in time, or one that failed to parse): its socket is closed, or it stays open.
                createNewSession(socket).apply { addListener { if (isCancelled || runCatching { get() }.isFailure) socket.map { it.close() } } }
            }
                    .onErrorResumeNext { failure: Throwable ->
                        log.debug("Failed to start new session, going to do error recovery")
                        // Only startup failures pass through here. This handler sits before the
                        // flatMap, so errors raised after a session is emitted skip it and reach
                        // the retry in createNewSessionWithRetryTimeouts.
                        newSessionErrorRecovery(address, sessionId, failure)
                    }
                    .flatMap { session: KeksSession ->
                        // Emit the session, wait until its packet stream ends, then resume with the same session id
                        Completable.fromObservable(session.parsedPackets)
                                .toObservable<KeksSession>()
                                .startWith(session)
                                .doOnComplete { log.debug("Session {} completed", sessionId) }
                                .concatWith(sessionObservable(address, session.id))
                    }

    /**
     * A retry is returned only for a KeksConnectionError whose reason is not_authorized, and only
     * once the credential check reports AuthSuccess. Every other case re-emits the original
     * failure, which the caller's back-off then handles.
     */
    private fun newSessionErrorRecovery(address: String, sessionId: String?, failure: Throwable): Observable<KeksSession> {
        log.debug("Session error recovery: ", failure)
        return if (failure is KeksConnectionError) {
            if (failure.error.reason == "not_authorized") {
                // A failing credential check becomes AuthFailed, so it surfaces as the original
                // connection error rather than as the check's own error.
                authenticationManager.checkCredentials()
                        .toSingle()
                        .toObservable()
                        .onErrorReturnItem(AuthStatus.AuthFailed)
                        .flatMap { authStatus ->
                            val sipGateServer = authenticationManager.sipGateServer
                            // The retry goes to sipGateServer when it is set and otherwise to the
                            // original address. If that retry fails with not_authorized again,
                            // this recovery runs again.
                            if (authStatus == AuthStatus.AuthSuccess) {
                                sessionObservable(sipGateServer ?: address, sessionId)
                            } else {
                                Observable.error<KeksSession>(failure)
                            }
                        }
            } else {
                Observable.error<KeksSession>(failure)
            }
        } else {
            Observable.error<KeksSession>(failure)
        }
    }

    /**
     * Replaces any error with a wait of the timer's next timeout, followed by a fresh subscription
     * from recursion. That subscription carries this same handler, so each further failure repeats
     * the cycle.
     */
    private fun Observable<KeksSession>.onErrorRetryAfterTimeout(timer: BackOffTimer,
                                                                 recursion: () -> Observable<KeksSession>):
            Observable<KeksSession> = onErrorResumeNext { error: Throwable ->
            log.debug("Unknown session error: ", error)
            val nextTimeout = nextTimeoutDuration(timer)
            log.debug("Will retry after timeout: {}", nextTimeout)
            KeksSessionManager.timer(nextTimeout).flatMap { recursion() }
        }

    companion object {

        /**
         * Resolves to a session only when the socket's first packet arrives within 60 seconds and
         * parses to ConnectionInfo. The same parser instance is handed to the session, so later
         * packets are parsed by it.
         */
        fun createNewSession(webSocket: ListenableFuture<WebSocket>): ListenableFuture<KeksSession> {
            val timeout = 60.seconds
            val parser = WSPacketParserImpl()
            // take bounds the wait to the timeout, and first supplies timeoutError when nothing
            // arrived, so a silent stream and one that ends early both fail with TimeoutException.
            // A parse failure fails through toSingle.
            return webSocket.toSingle()
                    .flatMapObservable { socket -> socket.packetsStream(parser) }
                    .take(timeout.length, timeout.unit)
                    .first(timeoutError(timeout))
                    .flatMap { it.toSingle() }
                    .toListenableFuture()
                    .mapAsync { (webSocket, packet) ->
                        val payload = packet.payload
                        // An Error payload becomes a KeksConnectionError, which
                        // newSessionErrorRecovery inspects for not_authorized; any other payload
                        // is rejected as unexpected.
                        if (payload is ConnectionInfo) {
                            completedFuture(KeksSessionImpl(webSocket, parser, payload))
                        } else if (payload is Error) {
                            webSocket.close()
                            failedFuture(KeksConnectionError(payload))
                        } else {
                            webSocket.close()
                            failedFuture(IllegalStateException("Unexpected payload: $payload"))
                        }
                    }
        }

        private fun <T> timeoutError(timeout: Duration): Try<T> =
            Try.failure(TimeoutException("Not received any system packet within $timeout timeout"))

        /**
         * Parse results stay wrapped in Try, so a bad payload becomes an item rather than an error
         * that would end the stream. Each successful parse is paired with this socket.
         */
        internal fun WebSocket.packetsStream(parser: WSPacketParser): Observable<Try<SocketPacket>> =
                received.map { payload ->
                    parser.parse(payload).map {
                        SocketPacket(this, it)
                    }
                }

        /**
         * Builds a Duration from the timer's nextTimeout value and its time unit.
         */
        internal fun nextTimeoutDuration(timer: BackOffTimer): Duration =
                Duration(timer.nextTimeout(), timer.timeUnit())

        /**
         * Emits a single Unit after the given delay and then completes, which lets the retry wait
         * before resubscribing.
         */
        internal fun timer(duration: Duration): Observable<Unit> =
                Observable.timer(duration.length, duration.unit)
                .map {  }
    }
}
