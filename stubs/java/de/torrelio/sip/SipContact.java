// Stand-in for the old SIP stack (de.torrelio.sip) that de/torrelio/sipdemo/SIPClient drives; not served.
// The called party: user name (number) at a SIP domain.
package de.torrelio.sip;

public class SipContact {
    private final String sipUserName;
    private final String sipDomain;

    public SipContact(String sipUserName, String sipDomain) {
        this.sipUserName = sipUserName;
        this.sipDomain = sipDomain;
    }

    public String getSipUserName() {
        return sipUserName;
    }

    public String getSipDomain() {
        return sipDomain;
    }

    public String getSipAddress() {
        return "sip:" + sipUserName + "@" + sipDomain;
    }
}
