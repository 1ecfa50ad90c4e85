// Stand-in for Google Analytics EasyTracking's TrackedActivity (not served): an Activity that reports
// a page view when it starts, under trackTitle when the subclass set one, else under its class name.
package com.google.android.apps.analytics.easytracking;

import android.app.Activity;

public class TrackedActivity extends Activity {
    protected String trackTitle;

    @Override
    protected void onStart() {
        super.onStart();
        if (trackTitle != null) {
            EasyTracker.getTracker().trackPageView(trackTitle);
        } else {
            EasyTracker.getTracker().trackActivityStart(this);
        }
    }
}
