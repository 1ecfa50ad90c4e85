// Stand-in for the old SIP stack (de.torrelio.sip) that de/torrelio/sipdemo/SIPClient drives; not served.
package de.torrelio.sip;

public enum SipManagerState {
    IDLE, REGISTERING, READY, UNREGISTERING, CALLING, RINGING, INCOMING, ESTABLISHED, BUSY, DECLINED, TIMEOUT, BYE,
    INVALID, ERROR
}
