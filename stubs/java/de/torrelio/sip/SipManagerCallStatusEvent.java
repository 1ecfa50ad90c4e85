// Stand-in for the old SIP stack (de.torrelio.sip) that de/torrelio/sipdemo/SIPClient drives; not served.
package de.torrelio.sip;

import java.util.EventObject;

public class SipManagerCallStatusEvent extends EventObject {
    private final String message;

    public SipManagerCallStatusEvent(Object source, String message) {
        super(source);
        this.message = message;
    }

    public String getMessage() {
        return message;
    }
}
