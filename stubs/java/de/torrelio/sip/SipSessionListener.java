// Stand-in for the old SIP stack (de.torrelio.sip) that de/torrelio/sipdemo/SIPClient drives; not served.
// Call events of the stack; SIPClient overrides every one.
package de.torrelio.sip;

public abstract class SipSessionListener {
    public abstract void onCalling();

    public abstract void onCallEstablished(String description);

    public abstract void onRinging(String remoteNumber, String description);

    public abstract void onCallBusy();

    public abstract void onCallEnded();

    public abstract void onIncomingBye();

    /** Registration expires after expirationTime seconds; the client registers again before. */
    public abstract void setReconnectTimer(int expirationTime);

    public abstract void setReconnectTimerRestore(int expirationTime);

    public abstract void pushReceiver();

    public abstract void onMaxRegistrationAttempts();
}
