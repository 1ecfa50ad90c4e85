// Stand-in for the old SIP stack (de.torrelio.sip) that de/torrelio/sipdemo/SIPClient drives; not served.
// No VoIP switch is reachable here, so no SIP message goes out: the manager keeps the registration and
// call state (SipManagerState) and tells its listeners each change, in the order a stack reports them.
package de.torrelio.sip;

import java.text.ParseException;
import java.util.List;
import java.util.UUID;
import java.util.concurrent.CopyOnWriteArrayList;

import jax.sdp.SdpException;
import jax.sip.InvalidArgumentException;
import jax.sip.SipException;

public class SipManager {
    /** Seconds a registration lasts before it must be renewed. */
    public static final int REGISTRATION_EXPIRES = 3600;

    private static SipManager instance;

    private final LocalSipProfile profile;
    private String localIp;
    private final int localPort;
    private final SipSessionListener sessionListener;
    private final String certificate;
    private final List<SipManagerStatusListener> statusListeners = new CopyOnWriteArrayList<SipManagerStatusListener>();
    private SipManagerState state = SipManagerState.IDLE;
    private String cookie;
    private SipSession session;

    private SipManager(LocalSipProfile profile, String localIp, int localPort, SipSessionListener sessionListener,
                       String certificate) {
        this.profile = profile;
        this.localIp = localIp;
        this.localPort = localPort;
        this.sessionListener = sessionListener;
        this.certificate = certificate;
    }

    public static synchronized SipManager createInstance(LocalSipProfile profile, String localIp, int localPort,
                                                         SipSessionListener sessionListener, String certificate) {
        instance = new SipManager(profile, localIp, localPort, sessionListener, certificate);
        return instance;
    }

    public static synchronized SipManager getInstance() {
        return instance;
    }

    public void addStatusListener(SipManagerStatusListener listener) {
        statusListeners.add(listener);
    }

    public SipManagerState getState() {
        return state;
    }

    public String getLocalIp() {
        return localIp;
    }

    public int getLocalPort() {
        return localPort;
    }

    /** The session cookie of the current registration (null before the first one). */
    public String getCookie() {
        return cookie;
    }

    public void reInit(String localIp) {
        this.localIp = localIp;
    }

    public void registerProfile() throws SipException {
        if (profile.getUserName() == null || profile.getUserName().isEmpty()) {
            throw new SipException("No SIP user name to register");
        }
        setState(SipManagerState.REGISTERING);
        cookie = UUID.randomUUID().toString();
        callStatus("Registered " + profile.getUserName() + "@" + profile.getSipDomain() + " from " + localIp + ":" + localPort);
        setState(SipManagerState.READY);
        sessionListener.setReconnectTimer(REGISTRATION_EXPIRES);
    }

    public void sendInvite(SipContact contact, String sdpOffer) throws SipException {
        if (state != SipManagerState.READY) {
            throw new SipException("Cannot call in state " + state);
        }
        session = new SipSession(contact.getSipUserName());
        callStatus("INVITE " + contact.getSipAddress());
        setState(SipManagerState.CALLING);
        sessionListener.onCalling();
        sessionChanged();
    }

    public void acceptCall(String sdpAnswer) throws SipException, InvalidArgumentException, ParseException, SdpException {
        if (state != SipManagerState.INCOMING && state != SipManagerState.RINGING) {
            throw new SipException("No incoming call to accept in state " + state);
        }
        if (sdpAnswer == null || sdpAnswer.isEmpty()) {
            throw new SdpException("Empty SDP answer");
        }
        callStatus("200 OK");
        setState(SipManagerState.ESTABLISHED);
        sessionListener.onCallEstablished(sdpAnswer);
    }

    public void endCall() throws SipException {
        if (session == null) {
            return;
        }
        callStatus("BYE " + session.getCallerNumber());
        session = null;
        setState(SipManagerState.BYE);
        sessionChanged();
    }

    public void declineCall() throws SipException {
        if (session == null) {
            return;
        }
        callStatus("486 Busy Here " + session.getCallerNumber());
        session = null;
        setState(SipManagerState.DECLINED);
        sessionChanged();
    }

    /** Ends the registration (a REGISTER with expires 0); close() then releases the manager. */
    public void unregisterProfile() throws ParseException, InvalidArgumentException, SipException {
        setState(SipManagerState.UNREGISTERING);
        callStatus("Unregistered " + profile.getUserName() + "@" + profile.getSipDomain());
        cookie = null;
    }

    public void close() throws SipException {
        setState(SipManagerState.UNREGISTERING);
        cookie = null;
        session = null;
        setState(SipManagerState.IDLE);
        synchronized (SipManager.class) {
            if (instance == this) {
                instance = null;
            }
        }
    }

    private void setState(SipManagerState newState) {
        state = newState;
        SipManagerStatusChangedEvent event = new SipManagerStatusChangedEvent(this, newState);
        for (SipManagerStatusListener listener : statusListeners) {
            listener.SipManagerStatusChanged(event);
        }
    }

    private void callStatus(String message) {
        SipManagerCallStatusEvent event = new SipManagerCallStatusEvent(this, message);
        for (SipManagerStatusListener listener : statusListeners) {
            listener.SipManagerCallStatusChanged(event);
        }
    }

    private void sessionChanged() {
        SipManagerSessionEvent event = new SipManagerSessionEvent(this, session);
        for (SipManagerStatusListener listener : statusListeners) {
            listener.SipManagerSessionChanged(event);
        }
    }
}
