// Stand-in for the old SIP stack (de.torrelio.sip) that de/torrelio/sipdemo/SIPClient drives; not served.
package de.torrelio.sip;

import java.util.EventObject;

public class SipManagerSessionEvent extends EventObject {
    private final SipSession session;

    public SipManagerSessionEvent(Object source, SipSession session) {
        super(source);
        this.session = session;
    }

    public SipSession getSession() {
        return session;
    }
}
