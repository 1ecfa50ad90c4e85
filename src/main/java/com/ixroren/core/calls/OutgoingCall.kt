/*
 * A call started locally; it only fixes isIncoming to false.
 */
package com.ixroren.core.calls

class OutgoingCall(
  private val context: CallContext,
  override val remoteUser: String
) : Call(context) {
  override val isIncoming: Boolean = false
}
