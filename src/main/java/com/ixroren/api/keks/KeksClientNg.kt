/*
 * Client without start or stop calls: the connection is set by assigning connectionParameters, and
 * send returns a future rather than a Boolean.
 */
package com.ixroren.api.keks

import com.ixroren.api.keks.packet.Protocol
import com.ixroren.api.keks.packet.WSPacket
import com.ixroren.utils.concurrent.ListenableFuture
import io.reactivex.Observable

interface KeksClientNg {
    var connectionParameters: KeksConnectionParameters
    val received: Observable<WSPacket<Any>>
    fun <Payload: Any> send(protocol: Protocol, payload: Payload): ListenableFuture<Unit>
}
