/*
 * A call offered by the remote side; reject and accept act only when compareAndSetState leaves
 * WaitingForAnswer, so a repeated or late call does nothing.
 */
package com.ixroren.core.calls

class IncomingCall(
  private val context: CallContext,
  override val remoteUser: String
) : Call(context) {
  override val isIncoming: Boolean = true

  fun reject() {
    if (compareAndSetState(Call.State.WaitingForAnswer, Call.State.Hangup)) {
      context.sessionControls.reject()
      audio.inCall = false
    }
  }

  fun accept() {
    if (compareAndSetState(Call.State.WaitingForAnswer, Call.State.InProgress)) {
      context.sessionControls.accept()
      audio.inCall = true
    }
  }
}
