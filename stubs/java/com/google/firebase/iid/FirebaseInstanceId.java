// Stand-in for Firebase Instance ID (com.google.firebase.iid), push tokens, which is not served.
// Holds the device's push token: null until one is issued; a test issues one with setToken.
package com.google.firebase.iid;

public class FirebaseInstanceId {
    private static final FirebaseInstanceId INSTANCE = new FirebaseInstanceId();
    private volatile String token;

    public static FirebaseInstanceId getInstance() {
        return INSTANCE;
    }

    public String getToken() {
        return token;
    }

    /**
     * Firebase's FirebaseInstanceId has no setToken.
     */
    public void setToken(String token) {
        this.token = token;
    }
}
