// Stand-in for the jax.sip checked exception InvalidArgumentException (old SIP stack), not served.
package jax.sip;

public class InvalidArgumentException extends Exception {
    public InvalidArgumentException() {
    }

    public InvalidArgumentException(String message) {
        super(message);
    }

    public InvalidArgumentException(String message, Throwable cause) {
        super(message, cause);
    }
}
