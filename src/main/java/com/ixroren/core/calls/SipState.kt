/*
 * SIP link state; Connected also carries a registered flag.
 */
package com.ixroren.core.calls

sealed class SipState {
  object Disconnected : SipState()
  data class Connected(val registered: Boolean) : SipState()
}
