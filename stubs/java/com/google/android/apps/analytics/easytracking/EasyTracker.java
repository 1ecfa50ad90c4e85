// Stand-in for Google Analytics EasyTracking (com.google.android.apps.analytics.easytracking), analytics,
// which is not served. Page views and events are written to android.util.Log instead of being sent.
package com.google.android.apps.analytics.easytracking;

import android.app.Activity;
import android.util.Log;

public class EasyTracker {
    private static final String TAG = "EasyTracker";
    private static final EasyTracker INSTANCE = new EasyTracker();

    public static EasyTracker getTracker() {
        return INSTANCE;
    }

    public void trackPageView(String page) {
        Log.i(TAG, "page view " + page);
    }

    public void trackEvent(String category, String action, String label, int value) {
        Log.i(TAG, "event " + category + "/" + action + "/" + label + " value " + value);
    }

    public void trackActivityStart(Activity activity) {
        trackPageView(activity.getClass().getSimpleName());
    }
}
