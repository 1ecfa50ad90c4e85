// Stand-in for the old SIP stack (de.torrelio.sip) that de/torrelio/sipdemo/SIPClient drives; not served.
// The account the stack registers: login and password at the SIP server. A server on the local
// network (loopback, site-local or link-local address) needs no STUN discovery.
package de.torrelio.sip;

import java.net.InetAddress;

public class LocalSipProfile {
    /** The standard SIP port, bound locally when no STUN discovery gave another one. */
    public static final int DEFAULT_SIP_PORT = 5060;

    private final String userName;
    private final String sipDomain;
    private final String password;
    private String sipInstance;

    public LocalSipProfile(String userName, String sipDomain, String password) {
        this.userName = userName;
        this.sipDomain = sipDomain;
        this.password = password;
    }

    public void setSipInstance(String sipInstance) {
        this.sipInstance = sipInstance;
    }

    public String getSipInstance() {
        return sipInstance;
    }

    public String getUserName() {
        return userName;
    }

    public String getPassword() {
        return password;
    }

    public String getSipDomain() {
        return sipDomain;
    }

    public int getLocalSipPort() {
        return DEFAULT_SIP_PORT;
    }

    public boolean isLocalProfile() {
        try {
            InetAddress address = InetAddress.getByName(sipDomain);
            return address.isLoopbackAddress() || address.isSiteLocalAddress() || address.isLinkLocalAddress();
        } catch (Exception e) {
            return false;
        }
    }
}
