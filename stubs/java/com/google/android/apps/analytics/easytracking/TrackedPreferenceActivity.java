// Stand-in for Google Analytics EasyTracking's TrackedPreferenceActivity (not served): a
// PreferenceActivity that reports a page view for itself when it starts.
package com.google.android.apps.analytics.easytracking;

import android.preference.PreferenceActivity;

public class TrackedPreferenceActivity extends PreferenceActivity {
    @Override
    protected void onStart() {
        super.onStart();
        EasyTracker.getTracker().trackActivityStart(this);
    }
}
