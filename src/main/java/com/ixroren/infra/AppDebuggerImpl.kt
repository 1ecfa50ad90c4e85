/*
 * No-op AppDebugger: init does nothing, the HTTP builder comes back unchanged, and no web socket
 * listener is given, so callers meet null.
 */
package com.ixroren.infra

import com.ixroren.KekuApplication

import okhttp3.OkHttpClient
import okhttp3.WebSocketListener

internal object AppDebuggerImpl : AppDebugger {

    override fun init(kekuApplication: KekuApplication) {
        // no-op
    }

    override fun registerHttpClient(httpClientBuilder: OkHttpClient.Builder): OkHttpClient.Builder {
        return httpClientBuilder
    }

    override val webSocketListener: WebSocketListener? = null

}
