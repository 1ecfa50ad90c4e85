/*
 * Shows the account screen and routes taps on its rows and menu items to other screens. Leaving
 * needs two back presses within 3.5 seconds: onBackPressed sets the backPressed flag and shows a
 * toast, and timerAlert clears the flag later. While a call is in progress, back presses are
 * ignored. The profile row loads the profile on a background task, falling back to a local text
 * copy when offline. It then passes the profile as extras to ProfileEditActivity.
 */
package org.IxroRen;

import com.ixroren.KekuApplication;
import com.ixroren.ui.settings.KekuTipsActivity;
import com.ixroren.ui.settings.TransactionActivity;
import android.app.ProgressDialog;
import android.content.Intent;
import android.os.AsyncTask;
import android.os.Bundle;
import android.os.Environment;
import android.os.Handler;
import android.util.Log;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.View;
import android.widget.Toast;

import com.google.android.apps.analytics.easytracking.TrackedActivity;

import java.io.File;
import java.io.IOException;

import org.json.JSONObject;

public class MorePageActivity extends TrackedActivity {
	/**
	 * True only between a first back press and either the second press or the 3500 ms reset, so
	 * onBackPressed and the timerAlert runnable both write it.
	 */
	private boolean backPressed = false;

	/**
	 * Kept from the first back press so that the second press can cancel the toast before the
	 * activity finishes.
	 */
	public Toast backDialog;

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.more_page);
		((ActionBar) findViewById(R.id.actionbar)).setTitle("My Account");

	}

	@Override
	public void onResume() {
		super.onResume();
		// Runs on every return to this screen, so the settings row is shown again even if another
		// code path hid it.
		findViewById(R.id.rlSettings).setVisibility(View.VISIBLE);
	}

	/**
	 * Press at 0 s, then press again at 4 s: the reset has already run, so the second press counts
	 * as a first press again and shows the toast instead of exiting.
	 */
	public final void timerAlert() {
		Handler handler = new Handler();

		// Resets the back-press state if no second press follows in time
		handler.postDelayed(new Runnable() {
			public void run() {
				backPressed = false;
			}
		}, 3500);

	}

	/**
	 * Overrides the hardware back button and insures UI code does it's own
	 * customized back processing. .
	 */
	@Override
	public void onBackPressed() {
		// A call in progress cancels any pending exit, so this screen cannot be closed by back
		// presses mid-call.
		if (KekuApplication.getKeku().getCallsManager().isCallInProgress().getValue()) {
			backPressed = false;
			return;
		}
		if (!backPressed) {
			backPressed = true;
			backDialog = Toast.makeText(this,
					"Press back again to exit", Toast.LENGTH_LONG);
			backDialog.show();
			timerAlert();
		} else {

			// Second press within the window: hides the service icon, logs out if that was
			// requested for next time, stops the service, and only then finishes.
			if (KekuService.getInstance() != null) {
				KekuService.getInstance().showIcon(false);
			}

			if (Settings.getLogoutNextTime(this)) {
				Settings.doLogout(this);
			}

			Intent intent = new Intent(Intent.ACTION_MAIN);
			intent.setClass(this, KekuService.class);
			stopService(intent);

			backPressed = false;
			backDialog.cancel();
			finish();
		}

	}

	public void profileClick(View v) throws Exception, IOException {

		// The fields are set when the task is built on the UI thread, so the caller ID is read
		// before any background work starts.
		AsyncTask<Void, Void, Void> saveTask = new AsyncTask<Void, Void, Void>() {
			ProgressDialog dialog = null;
			Intent profile = new Intent(getApplicationContext(),
					ProfileEditActivity.class);
			JSONObject profileInfo = new JSONObject();
			String phoneNumber = Settings.getCallerID(MorePageActivity.this);

			@Override
			protected void onPreExecute() {
				dialog = new ProgressDialog(MorePageActivity.this);
				dialog.setMessage("Retrieving profile...");
				dialog.setIndeterminate(true);
				dialog.show();
			}

			@Override
			protected Void doInBackground(Void... argParams) {

				try {
					// The profile is always requested from the API first. Only if the call leaves
					// the NoInternet flag set is it replaced by the saved text copy; otherwise the
					// fresh result overwrites that copy.
					profileInfo = KekuApi.getProfile(MorePageActivity.this);

					boolean file_exist;
					File profileFile;
					File root = android.os.Environment
							.getExternalStorageDirectory();

					profileFile = new File(root, "/Keku/profile.txt");
					file_exist = profileFile.exists();

					if (file_exist) {
					}
					if (KekuApi.NoInternet) {
						profileInfo = KekuApi
								.loadProfileFromTextFile(MorePageActivity.this);
					} else {
						KekuApi.saveProfileToTextFile(profileInfo,
								profileInfo.toString());
					}
					return null;

				} catch (Exception ex) {
					ex.printStackTrace();
				}
				return null;
			}

			@Override
			protected void onPostExecute(Void result) {

				// The dismiss is wrapped so that a failure to close the dialog cannot stop the
				// editor from opening.
				try {
					dialog.dismiss();
					dialog = null;
				} catch (Exception ex) {
				}

				profile.putExtra("profile", true);
				profile.putExtra("profile_info", profileInfo.toString());
				profile.putExtra("myPhone", phoneNumber);
				startActivity(profile);

			}
		};

		saveTask.execute();

	}

	public void ratesClick(View v) throws Exception, IOException {
		Intent settings = new Intent(this, RatesListActivity.class);
		// Same extra as the rates menu item, so both entry points open the list the same way.
		settings.putExtra("fromActivity", true);
		startActivity(settings);
	}

	public void aboutUsClick(View v) throws Exception, IOException {
		Intent settings = new Intent(this, KekuTipsActivity.class);
		startActivity(settings);
	}

	public void settingsClick(View v) throws Exception, IOException {
		Intent settings = new Intent(this, LinphonePreferencesActivity.class);
		startActivity(settings);
	}

	public void addCreditClicked(View v) throws Exception, IOException {
		Intent intent = new Intent(this, AddCreditActivity.class);
		startActivity(intent);

	}

	public void supportClick(View v) throws Exception, IOException {

		Intent settings = new Intent(this, SupportActivity.class);
		startActivity(settings);

	}

	public void recentTransactionsClick(View v) throws Exception, IOException {
		Intent settings = new Intent(this, TransactionActivity.class);
		startActivity(settings);
	}

	public void inviteClick(View v) throws Exception, IOException {

		Intent inviteIntent = new Intent(this, InviteActivity.class);
		// Tells InviteActivity it was opened from this screen rather than at app start.
		inviteIntent.putExtra("notFromStartup", true);
		startActivity(inviteIntent);
	}

	@Override
	public boolean onCreateOptionsMenu(Menu menu) {
		MenuInflater inflater = getMenuInflater();
		inflater.inflate(R.menu.default_menu, menu);
		return true;
	}

	@Override
	public boolean onOptionsItemSelected(MenuItem item) {
		Intent intent;
		// Add credit returns true and rates falls through to return false. Exit hides the icon but
		// quits the app only when no call is in progress. Unknown items are logged.
		switch (item.getItemId()) {
		case R.id.menu_add_credit3:
			intent = new Intent(Intent.ACTION_MAIN);
			intent.setClass(this, AddCreditActivity.class);
			startActivity(intent);
			return true;

		case R.id.menu_rates2:
			intent = new Intent(Intent.ACTION_MAIN);
			intent.setClass(this, RatesListActivity.class);
			intent.putExtra("fromActivity", true);
			startActivity(intent);
			break;

		case R.id.menu_exit2:
			if (KekuService.getInstance() != null) {
				KekuService.getInstance().showIcon(false);
			}

			if (!KekuApplication.getKeku().getCallsManager().isCallInProgress().getValue()) {
				KekuApplication.exit();
			}
			return false;

		default:
			Log.e("More Page Activity", "Unknown menu item [" + item + "]");
		}
		return false;

	}
}
