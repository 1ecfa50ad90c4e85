// Stand-in for the old SIP stack (de.torrelio.sip) that de/torrelio/sipdemo/SIPClient drives; not served.
package de.torrelio.sip;

public interface SipManagerStatusListener {
    void SipManagerStatusChanged(SipManagerStatusChangedEvent fevent);

    void SipManagerCallStatusChanged(SipManagerCallStatusEvent fevent);

    void SipManagerSessionChanged(SipManagerSessionEvent fevent);
}
