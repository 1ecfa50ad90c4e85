// Stand-in for the jax.sip checked exception SipException (old SIP stack), not served.
package jax.sip;

public class SipException extends Exception {
    public SipException() {
    }

    public SipException(String message) {
        super(message);
    }

    public SipException(String message, Throwable cause) {
        super(message, cause);
    }
}
