// Stand-in for the old SIP stack (de.torrelio.sip) that de/torrelio/sipdemo/SIPClient drives; not served.
package de.torrelio.sip;

import java.util.EventObject;

public class SipManagerStatusChangedEvent extends EventObject {
    private final SipManagerState state;

    public SipManagerStatusChangedEvent(Object source, SipManagerState state) {
        super(source);
        this.state = state;
    }

    public SipManagerState getState() {
        return state;
    }
}
