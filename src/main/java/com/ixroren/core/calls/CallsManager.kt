/*
 * Defines the calls API and a delegating implementation that forwards call queries and dialing to
 * a lazily created CallsClient. Configuration changes become connect, disconnect or reconnect
 * calls on that client. reinit builds a configuration from the given server or the one in
 * Settings, and stop clears it. Both go through the configuration setter, which issues every
 * connect and disconnect in this class.
 */
package com.ixroren.core.calls

import com.ixroren.infra.logger
import com.ixroren.settings.Settings
import com.ixroren.utils.Option
import com.ixroren.utils.RxVal
import com.ixroren.utils.Some
import com.ixroren.utils.concurrent.ListenableFuture
import com.ixroren.utils.mapValue
import com.ixroren.utils.or

interface CallsManager {
  fun isConnected() : Boolean
  fun makeCall(phone: String) : ListenableFuture<OutgoingCall>
  fun reinit(sessionId: String?, sipGateServer: String? = null)
  val currentCall: RxVal<Option<Call>>
  /**
   * A call counts as in progress whenever currentCall holds a Some, whatever that call's own state
   * is.
   */
  val isCallInProgress: RxVal<Boolean> get() = currentCall.mapValue { it is Some }
  var callConnectionConfiguration: CallConnectionConfiguration?
  fun stop()

  class Delegating(
    private val settings: Settings,
    callsClientFactory: () -> CallsClient
  ) : CallsManager {
    // The client is created on first use, so constructing Delegating does not build it; the first
    // access may come from the configuration setter.
    private val callsClient by lazy(callsClientFactory)
    private val log by logger<CallsManager>()

    override var callConnectionConfiguration: CallConnectionConfiguration? = null
      set(value) {
        if (field != value) {
          // Cases: null to non-null connects, any value to null disconnects, and a changed server
          // disconnects and then reconnects. A change of only the session id stores the value
          // without touching the client.
          if (field == null && value != null) {
            log.debug("new connect")
            callsClient.connect(value)
          } else if (value == null) {
            log.debug("disconnect")
            callsClient.disconnect()
          } else if (field?.sipgateServer != value.sipgateServer) {
            log.debug("reconnect")
            // Connecting inside the listener keeps the new connection from starting before the
            // disconnect future completes.
            callsClient.disconnect().addListener { callsClient.connect(value) }
          }
          field = value
        }
      }

    override val currentCall: RxVal<Option<Call>> get() = callsClient.currentCall
    override fun isConnected() = callsClient.isConnected.value
    override fun makeCall(phone: String) = callsClient.makeCall(phone)
    override fun reinit(sessionId: String?, sipGateServer: String?) {
      log.debug("initing connection, turn server = ${settings.turnServer}")
      // An explicit server wins over the one from Settings; if both are absent, the configuration
      // is left unchanged.
      val sipGate = sipGateServer.or(settings.sipGateServer)
      if (sipGate != null) {
        callConnectionConfiguration = CallConnectionConfiguration(sipGate, sessionId)
      }
    }

    override fun stop() {
      callConnectionConfiguration = null
    }
  }
}
