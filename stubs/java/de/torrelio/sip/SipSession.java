// Stand-in for the old SIP stack (de.torrelio.sip) that de/torrelio/sipdemo/SIPClient drives; not served.
// One call: the number on the other side.
package de.torrelio.sip;

public class SipSession {
    private final String callerNumber;

    public SipSession(String callerNumber) {
        this.callerNumber = callerNumber;
    }

    public String getCallerNumber() {
        return callerNumber;
    }
}
