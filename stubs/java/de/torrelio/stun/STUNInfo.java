// Stand-in for the old STUN helper (de.torrelio.stun) that de/torrelio/sipdemo/SIPClient uses; not served.
// One STUN server to test against (type 0: discovery for the SIP port) and the local port to test from.
package de.torrelio.stun;

public class STUNInfo {
    private final int type;
    private final String host;
    private final int port;
    private int localPort;

    public STUNInfo(int type, String host, int port) {
        this.type = type;
        this.host = host;
        this.port = port;
    }

    public int getType() {
        return type;
    }

    public String getHost() {
        return host;
    }

    public int getPort() {
        return port;
    }

    public int getLocalPort() {
        return localPort;
    }

    public void setLocalPort(int localPort) {
        this.localPort = localPort;
    }
}
