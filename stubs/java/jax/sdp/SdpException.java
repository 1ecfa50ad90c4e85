// Stand-in for the jax.sdp checked exception SdpException (old SIP stack), not served.
package jax.sdp;

public class SdpException extends Exception {
    public SdpException() {
    }

    public SdpException(String message) {
        super(message);
    }

    public SdpException(String message, Throwable cause) {
        super(message, cause);
    }
}
