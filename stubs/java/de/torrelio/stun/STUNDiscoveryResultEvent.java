// Stand-in for the old STUN helper (de.torrelio.stun) that de/torrelio/sipdemo/SIPClient uses; not served.
// getDiscoveryInfo() is null when the discovery could not run at all.
package de.torrelio.stun;

import de.javawi.jstun.test.DiscoveryInfo;

import java.util.EventObject;

public class STUNDiscoveryResultEvent extends EventObject {
    private final DiscoveryInfo discoveryInfo;
    private final STUNInfo stunInfo;

    public STUNDiscoveryResultEvent(Object source, DiscoveryInfo discoveryInfo, STUNInfo stunInfo) {
        super(source);
        this.discoveryInfo = discoveryInfo;
        this.stunInfo = stunInfo;
    }

    public DiscoveryInfo getDiscoveryInfo() {
        return discoveryInfo;
    }

    public STUNInfo getStunInfo() {
        return stunInfo;
    }
}
