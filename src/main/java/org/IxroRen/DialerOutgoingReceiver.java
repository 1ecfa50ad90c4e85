/*
 * Intercepts outgoing calls when the user is logged in with a caller ID and international calls
 * through Keku are turned on. Numbers starting with 011, 00 or + are stopped by setting the result
 * data to null, and a toast tells the user to call through the app. Other numbers pass through
 * unchanged.
 */
package org.IxroRen;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.widget.Toast;

public class DialerOutgoingReceiver extends BroadcastReceiver {
	/**
	 * Static, so it lasts across receiver instances. When it is set, the next broadcast passes
	 * through unchanged and the flag is cleared.
	 */
	public static boolean alreadyProcessed = false;

	public DialerOutgoingReceiver() {
	}

	@Override
	public void onReceive(Context context, Intent intent) {
		if (intent.getAction().equals(Intent.ACTION_NEW_OUTGOING_CALL)) {
			// Only go if logged in and KeKu enabled
			if (!Settings.getLogin(context).equals("") && !Settings.getPassword(context).equals("") &&
				!Settings.getCallerID(context).equals("") && Settings.getInternationalCallsThroughKeku(context)) {
				if (alreadyProcessed) {
					alreadyProcessed = false;
				} else {
					// After this, getResultData returns null, so the number comes from
					// EXTRA_PHONE_NUMBER.
					setResultData(null);
					String phoneNum = getResultData();
					if (phoneNum == null || phoneNum.equals("")) {
						phoneNum = intent.getStringExtra(Intent.EXTRA_PHONE_NUMBER);
					}
					
					if (phoneNum != null && !phoneNum.equals("")) {
						// Constructing each handler opens its database, which creates or upgrades
						// its tables, before it is closed again.
						ContSyncDbHandler db = new ContSyncDbHandler(context);
						ServSyncDbHandler sdb = new ServSyncDbHandler(context);
	
						db.close();
						sdb.close();
	
						if (phoneNum.startsWith("011") || phoneNum.startsWith("00") || phoneNum.startsWith("+")) {
							// A null result cancels the outgoing call.
							setResultData(null);
							CustomToast.makeText(context, "To avoid fees from your mobile provider, please place international calls through the KeKu app!", Toast.LENGTH_LONG).show();
						} else {
							setResultData(phoneNum);
						}
					}
				}
			}
		}
	}
}
