// Stand-in for jstun's DiscoveryInfo (de.javawi.jstun.test): the served jstun lacks getLocalPort.
// The result of one STUN discovery: the local address and port tested and what the test found.
package de.javawi.jstun.test;

import java.net.InetAddress;

public class DiscoveryInfo {
    private final InetAddress localIP;
    private int localPort;
    private InetAddress publicIP;
    private int publicPort;
    private boolean blockedUDP;
    private boolean openAccess;
    private boolean symmetric;
    private boolean symmetricUDPFirewall;
    private boolean fullCone;

    public DiscoveryInfo(InetAddress localIP) {
        this.localIP = localIP;
    }

    public InetAddress getLocalIP() {
        return localIP;
    }

    public int getLocalPort() {
        return localPort;
    }

    public void setLocalPort(int localPort) {
        this.localPort = localPort;
    }

    public InetAddress getPublicIP() {
        return publicIP;
    }

    public void setPublicIP(InetAddress publicIP, int publicPort) {
        this.publicIP = publicIP;
        this.publicPort = publicPort;
    }

    public boolean isBlockedUDP() {
        return blockedUDP;
    }

    public void setBlockedUDP() {
        blockedUDP = true;
    }

    public boolean isOpenAccess() {
        return openAccess;
    }

    public void setOpenAccess() {
        openAccess = true;
    }

    public boolean isSymmetric() {
        return symmetric;
    }

    public void setSymmetric() {
        symmetric = true;
    }

    public boolean isSymmetricUDPFirewall() {
        return symmetricUDPFirewall;
    }

    public void setSymmetricUDPFirewall() {
        symmetricUDPFirewall = true;
    }

    public boolean isFullCone() {
        return fullCone;
    }

    public void setFullCone() {
        fullCone = true;
    }

    @Override
    public String toString() {
        StringBuilder sb = new StringBuilder();
        sb.append("Network interface: ").append(localIP == null ? "unknown" : localIP.getHostAddress())
                .append(':').append(localPort).append('\n');
        if (blockedUDP) sb.append("Firewall blocks UDP.\n");
        else if (openAccess) sb.append("Open access to the Internet.\n");
        else if (symmetricUDPFirewall) sb.append("Symmetric UDP firewall.\n");
        else if (symmetric) sb.append("Symmetric cone NAT handling.\n");
        else if (fullCone) sb.append("Full cone NAT handling.\n");
        sb.append("Public IP address: ").append(publicIP == null ? "unknown" : publicIP.getHostAddress() + ":" + publicPort);
        return sb.toString();
    }
}
