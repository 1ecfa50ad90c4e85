/*
 * Hooks that let a debugging tool join app init, OkHttp client setup and web sockets; the
 * companion delegates every call to AppDebuggerImpl.
 */
package com.ixroren.infra

import com.ixroren.KekuApplication

import okhttp3.OkHttpClient
import okhttp3.WebSocketListener

interface AppDebugger {

    fun init(kekuApplication: KekuApplication)

    fun registerHttpClient(httpClientBuilder: OkHttpClient.Builder): OkHttpClient.Builder

    val webSocketListener: WebSocketListener?

    companion object : AppDebugger by AppDebuggerImpl
}
