// Stand-in for Fabric (io.fabric.sdk.android), the analytics/crash-reporting host, which is not served.
// It keeps the kits it is started with and tells whether it was started; reports go to android.util.Log.
package io.fabric.sdk.android;

import android.content.Context;
import android.util.Log;
import java.util.Arrays;

public final class Fabric {
    private static volatile Object[] kits;

    private Fabric() {
    }

    public static synchronized void with(Context context, Object... kits) {
        if (Fabric.kits == null) {
            Fabric.kits = kits.clone();
            Log.i("Fabric", "Initialized with " + Arrays.toString(kits));
        }
    }

    public static boolean isInitialized() {
        return kits != null;
    }
}
