package org.IxroRen;

import android.content.Context;
import android.os.Bundle;
import android.text.TextUtils;

import com.facebook.FacebookException;
import com.facebook.Session;
import com.facebook.widget.WebDialog;

import java.util.ArrayList;
import java.util.Collection;

/**
 * Opens Facebook's app request dialog that invites the given friends.
 */
public class FacebookUtils {

	public static void sendInvite(Session session, Collection<FacebookFriend> friends,
			final FacebookInviteSender.OnCompleteListener listener, Context context) {
		// Only the ids go to Facebook; duplicates in friends stay duplicated.
		ArrayList<String> ids = new ArrayList<String>();
		for (FacebookFriend friend : friends) {
			ids.add(friend.facebookID);
		}
		Bundle params = new Bundle();
		params.putString("message", context.getString(R.string.invite_send_message));
		// With no friends, no "to" parameter is sent rather than an empty one.
		if (!ids.isEmpty()) {
			// Ids joined by commas, e.g. "11,22,33".
			params.putString("to", TextUtils.join(",", ids));
		}
		WebDialog dialog = new WebDialog.RequestsDialogBuilder(context, session, params)
				.setOnCompleteListener(new WebDialog.OnCompleteListener() {
					@Override
					public void onComplete(Bundle values, FacebookException error) {
						// listener must not be null; it gets every completion, whether sent,
						// cancelled or failed.
						listener.onComplete(values, error);
					}
				})
				.build();
		// A Dialog needs a context that can show windows, in practice an Activity.
		dialog.show();
	}
}
