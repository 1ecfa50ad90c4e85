/*
 * Android broadcast receiver for the service's repeating alarm: it fetches the service singleton
 * and, when one exists, only writes a log line.
 */
package org.IxroRen;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.util.Log;

public class KeepAliveReceiver extends BroadcastReceiver {

	@Override
	public void onReceive(Context context, Intent intent) {

		KekuService kekuService = KekuService.getInstance();
		if (kekuService != null) {
			Log.i("KeepAliveReceiver","KeKu service not ready");
		}
	}

}
