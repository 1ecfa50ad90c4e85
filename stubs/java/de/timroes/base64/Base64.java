// Stand-in for de.timroes.base64 (Tim Roes' Base64 library), not served: java.util.Base64 does the work.
package de.timroes.base64;

public class Base64 {
    public static String encode(byte[] data) {
        return java.util.Base64.getEncoder().encodeToString(data);
    }
}
