package org.IxroRen;

import android.os.Bundle;

import com.ixroren.android.AppCompatKekuActivity;
import com.ixroren.ui.purchase.WebPurchaseManagerKt;
import com.ixroren.utils.GuiThread;
import com.ixroren.utils.concurrent.ListenableFuture;

import java.util.concurrent.CancellationException;

import kotlin.Unit;

/**
 * The old screens' "add credit": runs the current add-credit purchase (the web purchase, as the
 * account tab's add credit button does) and closes when it ends or is backed out of. A failure stays
 * on screen in the purchase flow's error dialog until the user goes back.
 */
public class AddCreditActivity extends AppCompatKekuActivity {

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		// Starts only on first creation, so a recreation does not start a second purchase.
		if (savedInstanceState == null) {
			// The callbacks run on the GUI thread, where finish() belongs.
			WebPurchaseManagerKt.webPurchase(getNavigation()).startAddCredit().addCallback(new ListenableFuture.Callback<Unit>() {
				@Override
				public void onSuccess(Unit result) {
					finish();
				}

				// Failures other than cancellation keep this screen open, behind the purchase
				// flow's error dialog.
				@Override
				public void onFailure(Throwable error) {
					// Backing out of the purchase page cancels the flow: nothing to show, so close.
					if (error instanceof CancellationException) finish();
				}
			}, GuiThread.getGuiThreadExecutor());
		}
	}
}
