/*
 * Turns incoming WebSocket text frames into an Rx stream that completes when the socket is
 * closing, is closed or fails. Frames that arrive while packetsTopic has no observers are buffered
 * in unheard. Subscribing to packets drains that buffer and then attaches to the live subject
 * under the same lock that onMessage takes, so no frame slips in between the two.
 */
package com.ixroren.infra.okhttp.ws

import io.reactivex.Observable
import io.reactivex.subjects.PublishSubject
import okhttp3.Response
import okhttp3.WebSocket
import okhttp3.WebSocketListener

class IncomingTextMessagesListener : WebSocketListener() {

    private val packetsTopic: PublishSubject<String> = PublishSubject.create()

    /**
     * Messages that came while nothing listened: the server speaks first ("connected"), maybe
     * before the session has subscribed.
     */
    private val unheard = ArrayList<String>()

    /** A subscriber first gets the messages nobody has heard yet, then the live ones. */
    val packets: Observable<String> = Observable.create { emitter ->
        synchronized(unheard) {
            // Only the first subscriber after a gap receives the buffered frames; later
            // subscribers start from live traffic.
            ArrayList(unheard).also { unheard.clear() }.forEach { emitter.onNext(it) }
            emitter.setDisposable(packetsTopic.subscribe({ emitter.onNext(it) }, { emitter.onError(it) }, { emitter.onComplete() }))
        }
    }


    override fun onMessage(webSocket: WebSocket, text: String) {
        if (!packetsTopic.hasComplete()) {
            synchronized(unheard) {
                // If every subscriber has disposed, buffering resumes. For example, a frame that
                // arrives before anyone subscribes is stored here and replayed first to the next
                // subscriber.
                if (!packetsTopic.hasObservers()) {
                    unheard += text
                    return
                }
            }
            packetsTopic.onNext(text)
        }
    }

    /**
     * A completed PublishSubject stays completed, so later frames are dropped and a late
     * subscriber gets any buffered frames followed at once by completion.
     */
    override fun onClosed(webSocket: WebSocket, code: Int, reason: String?) {
        if (!packetsTopic.hasComplete()) {
            packetsTopic.onComplete()
        }
    }

    override fun onClosing(webSocket: WebSocket, code: Int, reason: String?) {
        if (!packetsTopic.hasComplete()) {
            packetsTopic.onComplete()
        }
    }

    override fun onFailure(webSocket: WebSocket, throwable: Throwable, response: Response?) {
        if (!packetsTopic.hasComplete()) {
            packetsTopic.onComplete()
        }
    }
}
