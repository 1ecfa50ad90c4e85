/*
 * Combines a SIP signalling manager and a WebRTC peer connection into one process-wide call client
 * that registers an account, places and answers calls, and tears them down. Registration either
 * starts directly or waits for a STUN discovery run that picks the local address and port. The
 * discovery observers then create the SIP manager, or re-init it and register or dial. Calls go
 * out as a SIP INVITE carrying the WebRTC offer SDP, and the answer SDP returns through the SIP
 * manager; the peer connection is created lazily, and its observer resumes the pending offer or
 * answer step. An integer call state, reported to a SipObserver on each change, gates incoming
 * invites, while timers drive re-registration and a 60-second call-establishment timeout.
 */
package de.torrelio.sipdemo;

import android.content.Context;
import android.content.Intent;
import android.media.AudioManager;
import android.media.ToneGenerator;
import android.os.Build;
import android.util.Log;

import de.javawi.jstun.test.DiscoveryInfo;
import de.torrelio.sip.LocalSipProfile;
import de.torrelio.sip.SipContact;
import de.torrelio.sip.SipManager;
import de.torrelio.sip.SipManagerCallStatusEvent;
import de.torrelio.sip.SipManagerSessionEvent;
import de.torrelio.sip.SipManagerState;
import de.torrelio.sip.SipManagerStatusChangedEvent;
import de.torrelio.sip.SipManagerStatusListener;
import de.torrelio.sip.SipSession;
import de.torrelio.sip.SipSessionListener;
import de.torrelio.stun.STUNDiscoveryResultEvent;
import de.torrelio.stun.STUNDiscoveryResultListener;
import de.torrelio.stun.STUNDiscoveryTask;
import de.torrelio.stun.STUNInfo;

import java.text.ParseException;
import java.util.Locale;
import java.util.Timer;
import java.util.TimerTask;

import jax.sdp.SdpException;
import jax.sip.InvalidArgumentException;
import jax.sip.SipException;

import com.ixroren.ui.signup.AccountBlockedActivity;
import com.ixroren.ui.main.AppRestartActivity;
import org.IxroRen.KekuApi;
import org.IxroRen.Settings;

public class SIPClient {

    /**
     * Singleton slot: createInstance fills it and closeSipClient clears it, so getInstance returns
     * null before creation and after closing.
     */
    static private SIPClient inst = null;
    private Context context = null;
    private String sipAddress = null;
    private SipContact sipContact;
    private SipManager sipManager;
    private LocalSipProfile localSipProfile;
    /**
     * Added as status listener to each SipManager that startSipRegistration creates.
     */
    private SipManagerObserver SIPManagerObserver = new SipManagerObserver();
    private STUNDiscoveryTask sipPortTask;
    /**
     * Observer for a dial that waits on STUN discovery; reInitAndCall replaces it each time it is
     * given a number.
     */
    private STUNDiscoveryObserverMakeCall STUNObserverMakeCall;
    /**
     * Result of the last type-0 STUN discovery; startSipRegistration reads its local IP and port
     * for non-local profiles, so discovery must finish before that path runs.
     */
    private DiscoveryInfo sipDiscoveryInfo;
    private STUNDiscoveryObserver STUNObserver = new STUNDiscoveryObserver();
    private SipManagerState state;
    private WebRtcClient rtcClient = null;
    private SipListener sessionListener = new SipListener();
    /**
     * True when this side creates the offer (outgoing call) and false when it answers;
     * onPeerConnectionCreated and onCallEstablished branch on it.
     */
    private boolean initiator;
    /**
     * Set once the peer connection reports itself created; askForOffer and askForAnswer use it to
     * reuse the connection, and resetSipClient clears it after closing the connection.
     */
    private boolean isPC = false;
    /**
     * Offer SDP from the last invite accepted in READY state, kept until answerCall applies it.
     */
    private String remoteSDP = "";
    private String turnServer = "";
    private String sslCertificate;

    /**
     * Receives state changes, incoming calls and push notifications; the constructor installs a
     * SIPClientObserver, which setSipObserver can replace.
     */
    private SipObserver sipObserver;

    private Timer callEstablishmentTimer;
    private Timer sipReconnectTimer;

    public void setSipObserver(SipObserver sipObserver) {
        this.sipObserver = sipObserver;
    }

    /**
     * Lower bound, in seconds, for the delay before a scheduled re-registration.
     */
    private static final int RECONNECT_MIN_TIME = 5;

    private android.media.AudioManager audioManager;
    private boolean isLoudspeaker;

    private ToneGenerator tg;
    /**
     * True while the ringback tone started on the RINGING manager state is playing, so later
     * states and resetSipClient know to stop it.
     */
    private boolean isRBTplaying;

    /**
     * Remote offer buffered while the peer connection is still being created;
     * onPeerConnectionCreated passes it to askForAnswer.
     */
    private String offerSDP;
    private webRtcClientObserver localObserver;

    //Call States
    public static final int IDLE = 1;
    public static final int READY = 2;
    public static final int INCOMING = 3;
    public static final int OUTGOING = 4;
    public static final int INCALL = 5;
    public static final int BYE = 6;
    public static final int INCOMING_BYE = 7;
    /**
     * Set when the SIP manager reports that the remote side is ringing, after OUTGOING.
     */
    public static final int RINGING = 777;

    /**
     * After construction, this changes only through setCurrentStateSIPClient, so the observer sees
     * each change.
     */
    private int currentStateSIPClient;

    public void setContext(Context context) {
        this.context = context;
    }

    /**
     * The first call builds the client with the certificate; later calls keep the existing
     * instance, only swap in the new context and ignore the certificate.
     */
    public static SIPClient createInstance(Context context, String cert) {
        if (inst == null) {
            inst = new SIPClient(context, cert);
        }
        else {
            inst.setContext(context);
        }
        return inst;
    }

    /**
     * When a call is in progress (any state but READY or IDLE), resets local call state and ends
     * the call and closes the manager on a background thread. The manager is detached first, so
     * closeLocalProfile below finds it null and does not close it a second time. In READY or IDLE,
     * closeLocalProfile does the closing instead.
     */
    public void closeSipClient(){
        if(inst!=null) {
            if (((currentStateSIPClient != READY) && (currentStateSIPClient != IDLE))) {
                resetSipClient();
                final SipManager manager = sipManager;
                sipManager = null;
                if (manager != null) {
                    // Ending the call and closing the manager are network operations, so they run
                    // off the caller's thread, each failure logged on its own.
                    Thread thread = new Thread(new Runnable() {
                        public void run() {
                            try {
                                manager.endCall();
                            } catch (Exception e) {
                                e.printStackTrace();
                            }
                            try {
                                manager.close();
                            } catch (Exception ee) {
                                Log.d("SIPClient", "Failed to close local profile.", ee);
                            }
                        }
                    });
                    thread.start();
                }
            }
            closeLocalProfile();
            sipManager = null;
            rtcClient = null;
            inst = null;
        }
    }

    public static SIPClient getInstance(){
        return inst;
    }

    /**
     * Private: instances come only from createInstance. Sets normal audio mode, builds a tone
     * generator on the voice-call stream at the top of ToneGenerator's 0–100 volume range, and
     * starts in IDLE without notifying the observer.
     */
    private SIPClient(Context context, String certificate) {
        this.context = context;
        sslCertificate = certificate;
        sipObserver = new SIPClientObserver();
        audioManager = (android.media.AudioManager)context.getSystemService(context.AUDIO_SERVICE);
        audioManager.setMode(AudioManager.MODE_NORMAL);
        isLoudspeaker = false;
        tg = new ToneGenerator(AudioManager.STREAM_VOICE_CALL, 100);
        isRBTplaying = false;
        rtcClient = new WebRtcClient(this.context);
        isPC = false;
        offerSDP = null;
        localObserver = new webRtcClientObserver();
        currentStateSIPClient = IDLE;
    }

    /**
     * Routes WebRTC callbacks into SIP: an answer SDP is sent with acceptCall, an offer SDP goes
     * out as an INVITE, and a newly created connection continues whichever step was pending.
     */
    public class webRtcClientObserver implements WebRtcClient.WebRtcObserver {

        @Override
        public void onAnswer(String SDPAnswer) {
            Log.d("SIPClient", "Answer SDP is ready");
            Log.d("SIPClient", SDPAnswer);
            // Any failure is only logged; the call keeps its current state and nothing retries the
            // answer.
            try{
                sipManager.acceptCall(SDPAnswer);
            }
            catch (SipException e){
                Log.e("SIPClient", "failed to send answer (SipException)");
                e.printStackTrace();
            }
            catch (InvalidArgumentException e){
                Log.e("SIPClient", "failed to send answer (InvalidArgumentException)");
                e.printStackTrace();
            }
            catch (ParseException e){
                Log.e("SIPClient", "failed to send answer (ParseException)");
                e.printStackTrace();
            }
            catch (SdpException e){
                Log.e("SIPClient", "failed to send answer (SdpException)");
                e.printStackTrace();
            }
            catch (Exception e){
                Log.e("SIPClient", "failed to send answer (Uncaught Exception)");
                e.printStackTrace();
            }

        }

        @Override
        public void onOffer(String SDPOffer) {
            Log.d("SIPClient", "Offer SDP is ready");
            try {
                // Sends to the sipContact that makeCall set; a failure is only logged, and the
                // 60-second timer later hangs up.
                sipManager.sendInvite(sipContact, SDPOffer);
            } catch (Exception e){
                Log.e("SIPClient", "failed to send invite");
            }
        }

        @Override
        public void onPeerConnectionCreated() {
            Log.d("SIPClient", "peerConnection is ready");
            // Set before dispatching so that askForAnswer and askForOffer take their
            // existing-connection branch instead of creating another peer connection.
            isPC = true;
            if (!initiator) {
                askForAnswer(offerSDP);
            }
            else {
                askForOffer();
            }
        }

        @Override
        public void onPeerConnectionEstablished() {
            Log.d("SIPClient", "Connection Established");
            // Media is up, so the 60-second establishment timeout no longer applies.
            stopCallEstablishmentTimer();
        }
    }

    /**
     * Stores the TURN server and passes it straight to the WebRTC client.
     */
    public void setTurnServer(String _turnServer){
        turnServer = _turnServer;
        rtcClient.setTurnServer(turnServer);
    }

    /**
     * Replaces any previous profile by closing its manager, then builds the new one. A local
     * profile registers at once; otherwise reInit runs STUN discovery, and registration continues
     * in STUNDiscoveryObserver. Exceptions are logged and leave no manager.
     */
    public void initializeLocalProfile(String sipLogin, String serverIP, String sipPassword, String sipInstance) {
        if (localSipProfile != null) {
            closeLocalProfile();
        }
        try {
            Log.d("SIPClient", "Registering with info: " + sipLogin + "@" + serverIP);
            localSipProfile = new LocalSipProfile(sipLogin, serverIP, sipPassword);
            localSipProfile.setSipInstance(sipInstance);

            if(!localSipProfile.isLocalProfile()) {
                reInit();
            }
            else {
                startSipRegistration();
            }
        } catch (Exception e) {
            Log.w("SIPClient", "Connection Error");
            e.printStackTrace();
        }
    }

    /**
     * Closes the manager only when a profile exists, but clears the manager reference in both
     * cases; the profile object itself stays set, so hasLocalProfile remains true.
     */
    private void closeLocalProfile() {
        if (sipManager == null) {
            return;
        }
        try {
            if (localSipProfile != null) {
                sipManager.close();
            }
        } catch (Exception ee) {
            Log.d("SIPClient", "Failed to close local profile.", ee);
        }
        sipManager = null;
    }

    public boolean hasLocalProfile() {
        return localSipProfile != null;
    }

    /**
     * A local profile binds the manager to its own domain and SIP port; any other profile binds to
     * the STUN-discovered local address and port. The status listener is attached before
     * registration, so the READY state is observed.
     */
    private void startSipRegistration() {
        if(localSipProfile.isLocalProfile()) {
            sipManager = SipManager.createInstance(localSipProfile, localSipProfile.getSipDomain(),
                    localSipProfile.getLocalSipPort(), sessionListener, sslCertificate);
        }
        else {
            String myIp = sipDiscoveryInfo.getLocalIP().getHostAddress();
            // strip the IPv6 zone id
            int zoneStart = myIp.indexOf('%');
            if(zoneStart!=-1){
                myIp = myIp.substring(0, zoneStart);
            }
            sipManager = SipManager.createInstance(localSipProfile, myIp, sipDiscoveryInfo.getLocalPort(), sessionListener, sslCertificate);
        }

        sipManager.addStatusListener(SIPManagerObserver);
        sipRegister();
    }

    /**
     * Runs on a background thread and does nothing if there is no manager. It authenticates again
     * with the stored login when KekuApi has no usable SIP IP or has not registered yet, then
     * registers the profile.
     */
    private void sipRegister() {
        Thread thread = new Thread(new Runnable() {
            @Override
            public void run() {
                try {
                    if (sipManager != null) {

                        if (KekuApi.mSipIP == null || KekuApi.mSipIP.trim().equals("") || !KekuApi.sipWasRegistered) {
                            KekuApi.Authenticate(context,
                                    Settings.getLogin(context),
                                    Settings.getPassword(context));
                        }

                        sipManager.registerProfile();

                        // The pending reconnect timer is cancelled only after registerProfile
                        // returns without throwing.
                        if (sipReconnectTimer != null) {
                            sipReconnectTimer.cancel();
                            sipReconnectTimer = null;
                        }
                    }
                } catch (Exception e) {
                    System.err.println(e.getStackTrace());
                    e.printStackTrace();
                    Log.d("SIPClient", "Error while executing SIP registration");
                }

            }
        });

        thread.start();
    }

    /**
     * Session callbacks from the SIP manager, turned into call-state changes, WebRTC steps and
     * hang-ups.
     */
    public class SipListener extends SipSessionListener {

        @Override
        public void onCalling() {
            Log.d("SIPClient", "Remote phone rings");
            setCurrentStateSIPClient(OUTGOING);
        }

        @Override
        public void onCallEstablished(String description) {
            // Only the caller applies the remote SDP, as an answer; the callee already applied the
            // remote offer through answerCall.
            if (initiator) {
                rtcClient.receiveRemoteDescription("answer", description);
                Log.d("SIPClient", "Established");
            }
            setCurrentStateSIPClient(INCALL);
            try {
                // Sets absolute volume indices of 15 for music and 5 for voice calls; failures are
                // only logged and the call stays INCALL.
                audioManager.setMode(AudioManager.MODE_IN_COMMUNICATION);
                audioManager.setStreamVolume(AudioManager.STREAM_MUSIC, 15, 0);
                audioManager.setStreamVolume(AudioManager.STREAM_VOICE_CALL, 5, 0);
            } catch (Exception ex) {
                Log.d("SIPClient", "setStreamVolume exception");
                ex.printStackTrace();
            }

        }

        @Override
        public void onRinging(String remoteNumber, String description) {
            Log.d("SIPClient", "Incoming: " + remoteNumber);
            // An INVITE is accepted only when the client is READY. Any other state, including an
            // active call, causes the new invite to be declined instead.
            if (currentStateSIPClient == READY) {
                remoteSDP = description;
                setCurrentStateSIPClient(INCOMING);
                sipObserver.onIncomingCall(remoteNumber);
            }
            else {
                Log.d("SIPClient", "invite received in improper state");
                sendDecline();
            }
        }

        @Override
        public void onCallBusy() {
            Log.d("SIPClient", "User is busy");
            hangUp();
        }

        @Override
        public void onCallEnded() {
            Log.d("SIPClient", "Call ended");
            hangUp();
        }

        @Override
        public void onIncomingBye() {
            Log.d("SIPClient", "Incoming Buy");
            // INCOMING_BYE is reported first; hangUp then resets to READY, so the observer gets
            // both changes in that order.
            setCurrentStateSIPClient(INCOMING_BYE);
            hangUp();
        }

        @Override
        public void setReconnectTimer(int expirationTime) {
            Log.d("SIPClient", "Reconnect scheduled. Expiration time: " + String.valueOf(expirationTime));
            if (expirationTime > 10) {
                expirationTime = expirationTime - 10;
            }

            if (expirationTime < RECONNECT_MIN_TIME) {
                expirationTime = RECONNECT_MIN_TIME;
            }

            sipReconnectTimer = new Timer();
            sipReconnectTimer.schedule(new TimerTask() {
                public void run() {
                    Log.d("SIPClient", "SIP Reconnect Timeout");
                    sipRegister();
                }
            }, expirationTime * 1000);
        }

        @Override
        public void setReconnectTimerRestore(int expirationTime) {
        }

        @Override
        public void pushReceiver() {
            if ((sipContact != null) && (sipContact.getSipUserName() != null)
                    && !sipContact.getSipUserName().isEmpty()) {
                sipObserver.onPushReceiver(sipContact.getSipUserName());
            }
        }

        @Override
        public void onMaxRegistrationAttempts() {
            Log.d("SIPClient", "Failed registration, send to Login page");
            if (!KekuApi.passwordChanged) {
                if (KekuApi.Authenticate(
                        context,
                        Settings.getLogin(context),
                        Settings.getPassword(context)) == 2)                   //2-blocked
                {
                    Intent intent = new Intent(context, AccountBlockedActivity.class);
                    intent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP | Intent.FLAG_ACTIVITY_NEW_TASK);
                    context.startActivity(intent);
                }
                else {
                    Intent intent = new Intent(context, AppRestartActivity.class);
                    intent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP | Intent.FLAG_ACTIVITY_NEW_TASK);
                    context.startActivity(intent);
                }
            }
        }
    }

    /**
     * Maps SipManager status changes onto the client state, tones, hang-ups and the establishment
     * timer.
     */
    public class SipManagerObserver implements SipManagerStatusListener {

        @Override
        public void SipManagerStatusChanged(SipManagerStatusChangedEvent fevent) {
            state = fevent.getState();
            // The ringback tone keeps playing only while the manager stays in RINGING; any other
            // state stops it first.
            if (isRBTplaying && state == SipManagerState.RINGING) {
            }
            else if (isRBTplaying){
                tg.stopTone();
                isRBTplaying = false;
            }
            // Several manager states only log; the ones that end a call call hangUp, which resets
            // to READY and sends BYE.
            switch (state) {
                case IDLE:
                    setCurrentStateSIPClient(IDLE);
                    Log.d("SIPClient", "idle");
                    break;

                case INCOMING:
                    Log.d("SIPClient", "incoming");
                    break;

                case INVALID:
                    hangUp();
                    stopCallEstablishmentTimer();
                    Log.d("SIPClient", "invalid state");
                    break;

                case BUSY:
                    // Plays a 3-second busy tone and reports BYE; hangUp then moves the state to
                    // READY.
                    tg.startTone(ToneGenerator.TONE_CDMA_NETWORK_BUSY,3000);
                    setCurrentStateSIPClient(BYE);
                    Log.d("SIPClient", "busy");
                    hangUp();
                    stopCallEstablishmentTimer();
                    break;

                case REGISTERING:
                    Log.d("SIPClient", "registering");
                    break;

                case ERROR:
                    Log.d("SIPClient", "error :(");
                    hangUp();
                    break;

                case ESTABLISHED:
                    Log.d("SIPClient", "established");
                    stopCallEstablishmentTimer();
                    break;

                case DECLINED:
                    Log.d("SIPClient", "Declined");
                    hangUp();
                    break;

                case TIMEOUT:
                    Log.d("SIPClient", "timeout");
                    break;

                case CALLING:
                    Log.d("SIPClient", "calling");
                    break;

                case RINGING:
                    Log.d("SIPClient", "ringing");
                    isRBTplaying = true;
                    tg.startTone(ToneGenerator.TONE_CDMA_NETWORK_USA_RINGBACK);
                    setCurrentStateSIPClient(RINGING);
                    break;

                // Registration succeeded, which also marks the client ready for a new call or an
                // incoming invite.
                case READY:
                    setCurrentStateSIPClient(READY);
                    stopCallEstablishmentTimer();
                    Log.d("SIPClient", localSipProfile.getUserName()+" registered successfully");
                    break;

                case UNREGISTERING:
                    Log.d("SIPClient", "Unregistering");
                    break;

                case BYE:
                    setCurrentStateSIPClient(BYE);
                    // Resets locally without sending BYE, since the manager has already left the
                    // call.
                    resetSipClient();
                    stopCallEstablishmentTimer();
                    Log.d("SIPClient", "bye state");
                    break;

                default:
                    break;
            }

        }

        @Override
        public void SipManagerCallStatusChanged(SipManagerCallStatusEvent fevent) {
            Log.d("SIPClient", fevent.getMessage());
        }

        @Override
        public void SipManagerSessionChanged(SipManagerSessionEvent fevent) {
            SipSession session = fevent.getSession();
            if (session != null) {
                String message = "SIP call connected to  " + session.getCallerNumber();
                Log.d("SIPClient", message);
            } else {
                Log.d("SIPClient", "SIC!");
            }
        }

    }

    /**
     * Handles discovery started for registration. Only type-0 results are used; blocked UDP and
     * both symmetric NAT kinds stop with a log. Otherwise it creates the manager, or re-inits it
     * to the new local address and registers again.
     */
    public class STUNDiscoveryObserver implements STUNDiscoveryResultListener {

        @Override
        public void STUNDiscoveryResultChanged(STUNDiscoveryResultEvent fevent) {

            if (fevent.getDiscoveryInfo() == null) {
                Log.d("SIPClient", "Error while executing STUN Discovery");
                return;
            }

            Log.d("SIPClient", fevent.getDiscoveryInfo().toString());

            DiscoveryInfo di = fevent.getDiscoveryInfo();
            STUNInfo si = fevent.getStunInfo();
            switch (si.getType())
            {
                case 0:
                    sipDiscoveryInfo = di;
                    if(sipDiscoveryInfo.isBlockedUDP() ||
                       sipDiscoveryInfo.isSymmetric() ||
                       sipDiscoveryInfo.isSymmetricUDPFirewall())
                    {
                            Log.d("SIPClient", "NAT does not allow SIP connections");
                    }
                    else {
                        if (sipManager == null) {
                            startSipRegistration();
                        }
                        else {
                            sipManager.reInit(di.getLocalIP().getHostAddress());
                            sipRegister();
                        }
                    }
                    break;

                default:
                    break;
            }

        }

    }

    /**
     * Works like STUNDiscoveryObserver, but an existing manager dials the stored number instead of
     * registering again. When no manager exists yet, it only starts registration and the number is
     * not dialled.
     */
    public class STUNDiscoveryObserverMakeCall implements STUNDiscoveryResultListener {
        final String _callNumber;
        public STUNDiscoveryObserverMakeCall(String callNumber){
            _callNumber = callNumber;
        }
        @Override
        public void STUNDiscoveryResultChanged(STUNDiscoveryResultEvent fevent) {

            if (fevent.getDiscoveryInfo() == null) {
                Log.d("SIPClient", "Error while executing STUN Discovery");
                return;
            }

            Log.d("SIPClient", fevent.getDiscoveryInfo().toString());

            DiscoveryInfo di = fevent.getDiscoveryInfo();
            STUNInfo si = fevent.getStunInfo();
            switch (si.getType())
            {
                case 0:
                    sipDiscoveryInfo = di;
                    if(sipDiscoveryInfo.isBlockedUDP() ||
                            sipDiscoveryInfo.isSymmetric() ||
                            sipDiscoveryInfo.isSymmetricUDPFirewall())
                    {
                        Log.d("SIPClient", "NAT does not allow SIP connections");

                    }
                    else {
                        if (sipManager == null) {
                            startSipRegistration();
                        }
                        else {
                            sipManager.reInit(di.getLocalIP().getHostAddress());
                            makeCall(_callNumber);
                        }
                    }
                    break;

                default:
                    break;
            }

        }

    }

    public ToneGenerator getToneGenerator(){
        return tg;
    }

    public void makeCall(String callNumber) {
        // Uses the profile's SIP domain, so a local profile must already exist.
        makeCall(callNumber, localSipProfile.getSipDomain());
    }
    public void makeCall(String callNumber, String domain) {
        // An empty number or domain is ignored with no state change; a null one throws.
        if (callNumber.isEmpty() || domain.isEmpty())
            return;

        sipAddress = "sip:" + callNumber + "@" + domain;
        sipContact = new SipContact(callNumber, domain);

        initiateCall();
    }

    /**
     * Reports INCALL at once, refreshes the TURN credentials with the user name and the manager
     * cookie, then applies the stored remote offer; acceptCall follows from onAnswer.
     */
    public void answerCall() {
        setCurrentStateSIPClient(INCALL);
        rtcClient.updateTurnCreds(localSipProfile.getUserName(), sipManager.getCookie());
        askForAnswer(remoteSDP);
    }

    /**
     * Resets local state first, then sends BYE on a background thread, whether or not a call was
     * active.
     */
    public void hangUp() {
        resetSipClient();
        sendBye();
    }

    /**
     * Closes any peer connection, cancels the timeout, restores normal audio, clears the call
     * target, stops ringback and reports READY.
     */
    public void resetSipClient() {
        if (isPC) {
            isPC = false;
            Log.d("SIPClient", "Dropping Peer connection");
            rtcClient.closePeerConnection();
        }
        stopCallEstablishmentTimer();
        audioManager.setMode(AudioManager.MODE_NORMAL);
        sipAddress = null;
        sipContact = null;
        if(isRBTplaying) {
            tg.stopTone();
            isRBTplaying = false;
        }
        setCurrentStateSIPClient(READY);
    }

    public void toggleMute(boolean mute) {
        if (rtcClient == null) {
            return;
        }
        rtcClient.toggleMute(mute);
    }

    public boolean isMuted() {
        return (rtcClient != null) ? rtcClient.isMuted() : false;
    }

    /**
     * On model names starting with the listed prefixes, sets an intermediate audio mode before
     * switching to communication mode. isLoudspeaker records the requested mode, not what the
     * device reports.
     */
    public void toggleSpeaker(boolean mode) {
        String model = Build.MODEL.toUpperCase(Locale.US);
        boolean needsHack = model.startsWith("GT-") || model.startsWith("SPH-") ||
                model.startsWith("SGH-") || model.startsWith("SCH-");

        if (mode) {
            if (!audioManager.isSpeakerphoneOn() && needsHack) {
                audioManager.setMode(AudioManager.MODE_NORMAL);
            }
        } else if (audioManager.isSpeakerphoneOn() && needsHack) {
            audioManager.setMode(AudioManager.MODE_IN_CALL);
        }

        audioManager.setMode(AudioManager.MODE_IN_COMMUNICATION);
        audioManager.setSpeakerphoneOn(mode);

        if (audioManager.isSpeakerphoneOn())
            Log.i("org.IxroRen", "Speaker on .");
        else
            Log.i("org.IxroRen", "Speaker off .");

        isLoudspeaker = mode;
    }

    public boolean isLoud() {
        return isLoudspeaker;
    }


    /**
     * Every change after construction goes through here, so the observer is told synchronously on
     * the calling thread.
     */
    private void setCurrentStateSIPClient(int state) {
        currentStateSIPClient = state;
        sipObserver.onCallingStateChanged(state);
    }


    public int getCurrentState() {
        return currentStateSIPClient;
    }

    /**
     * Restarts the 60-second timeout. When it fires, on the Timer thread, it plays a 3-second busy
     * tone and hangs up.
     */
    private void startCallEstablishmentTimer() {
        if (callEstablishmentTimer != null) {
            stopCallEstablishmentTimer();
        }
        callEstablishmentTimer = new Timer();
        callEstablishmentTimer.schedule(new TimerTask() {
            public void run() {
                Log.d("SIPClient", "Connection Timeout");
                // Clearing the flag keeps resetSipClient, inside hangUp, from stopping the busy
                // tone started on the next line.
                isRBTplaying = false;

                tg.startTone(ToneGenerator.TONE_CDMA_NETWORK_BUSY, 3000);
                hangUp();
            }
        }, 60000);
    }

    private void stopCallEstablishmentTimer() {
        if (callEstablishmentTimer != null) {
            callEstablishmentTimer.cancel();
            callEstablishmentTimer = null;
        }
    }

    /**
     * The timer starts before the offer is requested, so a failed offer or INVITE still ends in a
     * hang-up after 60 seconds.
     */
    private void initiateCall() {
        Log.d("SIPClient", sipAddress);
        setCurrentStateSIPClient(OUTGOING);
        rtcClient.updateTurnCreds(localSipProfile.getUserName(), sipManager.getCookie());
        startCallEstablishmentTimer();
        askForOffer();
    }

    /**
     * Ends the call from a background thread; exceptions, including a null manager, are only
     * printed.
     */
    private void sendBye() {
        Thread thread = new Thread(new Runnable() {
            public void run() {
                try {
                    sipManager.endCall();
                } catch (Exception e) {
                    e.printStackTrace();
                }
            }
        });
        thread.start();
    }

    /**
     * Rejects an invite that arrived in a state other than READY, off the callback thread.
     */
    private void sendDecline() {
        Thread thread = new Thread(new Runnable() {
            public void run() {
                try {
                    sipManager.declineCall();
                } catch (Exception e) {
                    e.printStackTrace();
                }
            }
        });
        thread.start();
    }


    /**
     * With a connection in place, creates the offer now; otherwise it creates the connection as
     * initiator, and the offer follows from onPeerConnectionCreated.
     */
    private void askForOffer() {
        if (isPC) {
            rtcClient.createOffer();
        }
        else {
            initiator = true;
            rtcClient.createPeerConnection(localObserver, initiator);
        }
    }

    /**
     * With a connection in place, applies the remote offer now; otherwise it buffers the offer in
     * offerSDP and creates the connection, and the answer follows from onPeerConnectionCreated.
     */
    private void askForAnswer(String remoteDescription) {
        if (isPC) {
            rtcClient.receiveRemoteDescription("offer", remoteDescription);
        }
        else {
            initiator = false;
            offerSDP = remoteDescription;
            rtcClient.createPeerConnection(localObserver, initiator);
        }
    }

    /**
     * Public entry point that runs the background registration on the current manager.
     */
    public void Register() {
        sipRegister();
    }


    public void reInit() {
        reInitAndCall("");
    }

    /**
     * Runs a type-0 STUN discovery on port 3478 with a random local SIP port. An empty number
     * routes the result to the registration observer; any other number routes it to a dial
     * observer.
     */
    public void reInitAndCall(String callNumber) {
        STUNInfo si = new STUNInfo(0, "203.0.113.25",3478);
        int port = KekuApi.generateRandomSipPort();
        si.setLocalPort(port);        //local SIP port

        sipPortTask = new STUNDiscoveryTask();
        if (callNumber.length()==0) {
            sipPortTask.addResultListener(STUNObserver);
        }
        else {
            STUNObserverMakeCall = new STUNDiscoveryObserverMakeCall(callNumber);
            sipPortTask.addResultListener(STUNObserverMakeCall);
        }

        STUNInfo sis[] = { si };
        sipPortTask.execute(sis);
        Log.d("SIPClient", "Starting STUN Discovery");
    }

    /**
     * Callbacks run on whichever thread raised the event, such as SIP, timer or discovery threads.
     */
    public interface SipObserver {
        public void onIncomingCall(String phoneNumber);
        public void onCallingStateChanged(int state);
        public void onPushReceiver(String name);
    }

}
