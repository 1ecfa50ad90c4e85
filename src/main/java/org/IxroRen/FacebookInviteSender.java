package org.IxroRen;

import android.os.Bundle;

import com.facebook.FacebookException;

/**
 * Result callback of the Facebook invite (app request) dialog that FacebookUtils.sendInvite opens.
 */
public class FacebookInviteSender {

	/**
	 * FacebookUtils passes the dialog's values and error through unchanged.
	 */
	public interface OnCompleteListener {
		/** values holds "request" and "to[0]", "to[1]", ... when the invite was sent. */
		public void onComplete(Bundle values, FacebookException error);
	}
}
