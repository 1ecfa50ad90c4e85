// Stand-in for the old STUN helper (de.torrelio.stun) that de/torrelio/sipdemo/SIPClient uses; not served.
package de.torrelio.stun;

public interface STUNDiscoveryResultListener {
    void STUNDiscoveryResultChanged(STUNDiscoveryResultEvent fevent);
}
