package org.IxroRen;

import android.app.Activity;

import com.ixroren.KekuActivitiesLifecycleListener;
import com.ixroren.ui.main.MainActivity;

/**
 * The old dialer's shared state as the old screens use it. The dialer itself is now the dialer tab
 * of com.ixroren.ui.main.MainActivity; whether any call is in progress is told by the calls
 * manager (KekuApplication.getKeku().getCallsManager()). What stays here is the state of the old
 * free call screen (FreeCallActivity) and the number the old screens hand to the dialer.
 */
public class DialerActivity {
	/** A FreeCallActivity call is running. */
	public static boolean call_in_progress = false;
	/**
	 * Static fields live as long as the process and are lost with it. They are not saved with any
	 * instance state and have no locking.
	 */
	public static boolean isFreeCall = false;
	public static String mDisplayPhone = "";
	public static String mDisplayName = "";
	public static String Selectedcontact = "";
	public static String SelectedcontactName = "";
	public static String SelectedcontactLookupKey = "";

	/** The screen that holds the dialer (the main screen) when it is running, else null. */
	public static Activity getDialer() {
		// The first running MainActivity is returned. null when none is in the running list.
		for (Activity running : KekuActivitiesLifecycleListener.INSTANCE.getRunningActivities()) {
			if (running instanceof MainActivity) return running;
		}
		return null;
	}
}
