// Stand-in for com.facebook.appevents.AppEventsLogger (the served Facebook SDK 3.x has it under com.facebook only).
// App activation and deactivation are reported to android.util.Log.
package com.facebook.appevents;

import android.content.Context;
import android.util.Log;

public class AppEventsLogger {
    public static void activateApp(Context context) {
        Log.d("AppEventsLogger", "app activated by " + context.getClass().getName());
    }

    public static void deactivateApp(Context context) {
        Log.d("AppEventsLogger", "app deactivated by " + context.getClass().getName());
    }
}
