/*
 * Builds the calls manager through a lazy chain: a session manager from auth and the web-socket
 * provider, then a client, then the manager, so none is constructed until callsManager is first
 * read.
 */
package com.ixroren.core.di

import android.content.Context
import com.ixroren.api.keks.KeksClient
import com.ixroren.api.keks.impl.KeksClientNgImpl
import com.ixroren.api.keks.impl.KeksSessionManager
import com.ixroren.core.calls.CallsManager
import com.ixroren.core.calls.sipgate.SipgateCallsManager

class CallsModuleImpl(
    context: Context,
    httpModule: HttpModule,
    authModule: AuthModule,
) : CallsModule {

    private val keksSessionManager: KeksSessionManager by lazy {
        KeksSessionManager(authModule.authenticationManager, httpModule.webSocketProvider)
    }

    private val keksClient: KeksClient by lazy {
        KeksClientNgImpl(keksSessionManager)
    }

    override val callsManager: CallsManager by lazy {
        // TURN credentials come straight from authModule, next to the client.
        SipgateCallsManager(context, keksClient, authModule.turnCredentialsProvider)
    }
}
