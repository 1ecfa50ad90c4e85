package org.IxroRen;

import android.content.Context;

import com.google.android.apps.analytics.easytracking.TrackedActivity;

/**
 * Base of the old list screens that load from the API (HistoryKekuActivity, RatesActivity,
 * RatesActivity2). Their progress dialogs take getDialogContext(): a screen hosted inside another
 * activity (an old tab) shows its dialogs through that host.
 */
public class ApiActivity extends TrackedActivity {

	public Context getDialogContext() {
		// getParent() is non-null only for a child activity embedded in a host. Dialogs then use
		// the host's window.
		return getParent() != null ? getParent() : this;
	}
}
