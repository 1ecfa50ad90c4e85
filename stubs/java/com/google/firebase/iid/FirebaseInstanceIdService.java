// Stand-in for Firebase Instance ID (com.google.firebase.iid), push tokens, which is not served.
// A plain Service; onTokenRefresh is called when the instance token changes.
package com.google.firebase.iid;

import android.app.Service;
import android.content.Intent;
import android.os.IBinder;

public abstract class FirebaseInstanceIdService extends Service {
    public void onTokenRefresh() {
    }

    @Override
    public IBinder onBind(Intent intent) {
        return null;
    }
}
