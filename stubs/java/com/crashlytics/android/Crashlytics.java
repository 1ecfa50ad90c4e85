// Stand-in for Crashlytics (com.crashlytics.android), crash reporting, which is not served.
// Log lines, non-fatal exceptions and the user name go to android.util.Log instead of a server.
package com.crashlytics.android;

import android.util.Log;

public class Crashlytics {
    private static final String TAG = "Crashlytics";
    private static volatile String userName;

    public static void log(String msg) {
        Log.i(TAG, msg);
    }

    public static void logException(Throwable throwable) {
        Log.w(TAG, "Non-fatal exception (user " + userName + ")", throwable);
    }

    public static void setUserName(String name) {
        userName = name;
        Log.i(TAG, "User name: " + name);
    }

    @Override
    public String toString() {
        return "Crashlytics";
    }
}
