// Stand-in for Firebase Cloud Messaging (com.google.firebase.messaging), push delivery, which is not served.
// A plain Service; the push transport (or a test) calls onMessageReceived with each message.
package com.google.firebase.messaging;

import android.app.Service;
import android.content.Intent;
import android.os.IBinder;

public abstract class FirebaseMessagingService extends Service {
    public void onMessageReceived(RemoteMessage message) {
    }

    @Override
    public IBinder onBind(Intent intent) {
        return null;
    }
}
