/*
 * Shows the chosen contact's name, number and per-minute rate, and lets the user place the call
 * either through a generated local number or over the internet. onCreate copies the launching
 * intent's extras into fields that every later step reads, and onResume may refresh the rate in
 * the background. Both call buttons first send some US users to EnterPhoneActivity, and
 * onActivityResult replays the chosen call type when that screen returns. The local path runs the
 * Render task, which fetches a smartdial and then stores it, asks for confirmation, opens the
 * dialer or hands off to another screen. Both paths share the static flags KekuApi.NoInternet and
 * KekuApi.confirmLocalNumber.
 */
package org.IxroRen;

import android.app.ProgressDialog;
import android.content.Context;
import android.content.Intent;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Bundle;
import android.view.View;
import android.widget.Button;
import android.widget.TextView;

import com.google.android.apps.analytics.easytracking.EasyTracker;
import com.google.android.apps.analytics.easytracking.TrackedActivity;

import java.text.DecimalFormat;
import java.util.ArrayList;
import java.util.HashMap;

public class CallSelectionActivity extends TrackedActivity {
	private KekuService kekuCallingService;
	
	/**
	 * These stay null, and cameFromDialer stays false, when the intent carries no extras.
	 */
	private String contact_id;
	private String contact_name;
	private String contact_number;
	private String contact_number_type;
	private String contact_rate;
	/**
	 * Set to "local" or "internet" by the click handlers and read back in onActivityResult to
	 * repeat the same kind of call.
	 */
	private String call_type;
	private boolean cameFromDialer;
	
	//this is for error checking purposes
	private KekuApi.GetSmartDialResult smartdialresult;
	
	// Request codes
	private int REQUEST_FOR_VALID_NUMBER = 10050;
	
	
	public void onCreate(Bundle savedInstanceState) {
		trackTitle = "/CallSelection";
		
		super.onCreate(savedInstanceState);
        setContentView(R.layout.callselection);
        
        kekuCallingService = KekuService.getInstance();
        
        ActionBar actionBar = (ActionBar) findViewById(R.id.actionbar);
        actionBar.setTitle("Call Selection");
        actionBar.setDisplayHomeAsUpEnabled(true);
        actionBar.setHomeLogo(0);
        // The home action just finishes this screen, returning to whatever launched it.
        actionBar.setHomeAction(new ActionBar.Action() {
			public void performAction(View view) {
				finish();
			}
			public String getText() {return null;}
			public int getDrawable() {return 0;}
        });
        final TextView nameView = (TextView) findViewById(R.id.call_selection_name);
        final TextView numberView = (TextView) findViewById(R.id.call_selection_number);
        final TextView rateView = (TextView) findViewById(R.id.call_selection_rate);

        Bundle extras = getIntent().getExtras();
        if (extras != null) {
        	contact_id = extras.getString("contact_id");
        	String contact_lookup_key = extras.getString("contact_lookup_key");
        	contact_name = extras.getString("contact_name");
        	contact_number = extras.getString("contact_number");
        	contact_number_type = extras.getString("contact_number_type");
        	contact_rate = extras.getString("contact_number_rate");
        	cameFromDialer = extras.getBoolean("cameFromDialer");
        	boolean cameFromContact = extras.getBoolean("cameFromContact");
        }
        
        // With no usable name, the number is shown in the name slot as well.
        if (contact_name == null || contact_name.equals("")) {
        	nameView.setText(contact_number);
        } else {
        	nameView.setText(contact_name);
        }
        numberView.setText(contact_number);
        
        // The caller's "Loading" placeholder is shown as blank; onResume may fill in a real rate
        // later.
        if (contact_rate == null || contact_rate.equals("Loading")) {
        	rateView.setText("");
		} else {
			rateView.setText(contact_rate);
		}
        
        Button button = (Button) findViewById(R.id.call_selection_voip_bttn);
        
        if (kekuCallingService != null && kekuCallingService.getCallingState() == 2
        			&& !KekuApi.NoInternet) { 
			
        } else { 
        	
        }
	}

	public void onResume() {
		super.onResume();
		
		// The rate is fetched again on every resume, but only when opened from the dialer with a
		// non-empty number.
		if (cameFromDialer && contact_number != null && !contact_number.equals("")) {
			AsyncTask<Void, Void, Void> getRatesTask = new AsyncTask<Void, Void, Void>() {
				ArrayList<String> phones = new ArrayList<String>();
				HashMap<String,ArrayList<String>> rates;

				@Override
				protected void onPreExecute() {
					super.onPreExecute();
					
					phones.add(contact_number);
					// Starting with an empty map means a failed fetch still reaches onPostExecute
					// with size 0, which yields "?".
					rates = new HashMap<String,ArrayList<String>>();
				}

				protected Void doInBackground(Void... arg0) {					
					try {
						// Any exception is ignored, leaving rates as the empty map from
						// onPreExecute.
						rates = KekuApi.getRatesForNumbers(CallSelectionActivity.this, phones);
					} catch (Exception e) {}
					
					return null;
				}
				
				@Override
				protected void onPostExecute(Void result) {
					String rate = "";
					
					// The exact number is tried as a key first; if absent and the number starts
					// with "+", it is retried without it, so "+4420..." is looked up as "4420...".
					// Index 1 of the list holds the rate. A missing key or short list throws,
					// which is ignored and leaves rate as "", shown as "?".
					if (!KekuApi.NoInternet && rates.size() > 0) {
						try {
							if (rates.get(contact_number) == null) {
								if (contact_number.startsWith("+")) {
									rate = rates.get(contact_number.substring(1)).get(1);
								}
							} else {
								rate = rates.get(contact_number).get(1);
							}
						} catch (Exception e) {}
						
						if (rate != null && !rate.equals("") && !rate.equals("unknown") && !rate.equals("null") && 
								!rate.equals("(null)")) {
							DecimalFormat df = new DecimalFormat("0.00");
							// Formats to two decimals, e.g. "3.5" becomes "3.50¢"; a non-numeric
							// rate shows as "?".
							try {
								String decVal = df.format(Double.parseDouble(rate));
								rate = decVal + "¢";
							} catch (NumberFormatException e) {
								rate = "?";
							}
						} else {
							rate = "?";
						}
					} else {
						rate = "?";
					}
					
					// The view is looked up again after the background work and only updated if it
					// is still found.
					TextView rateView = (TextView) findViewById(R.id.call_selection_rate);
					if (rateView != null) {
						rateView.setText(rate);
					}
				}
			};
			getRatesTask.execute();
		}
	}
	
	/**
	 * v is null when onActivityResult replays the click. The view is re-enabled at the end of this
	 * method, before any Render task it started has finished.
	 */
	public void localCallClicked(View v) {
		if (v != null) {
			v.setEnabled(false);
		}
		
		EasyTracker.getTracker().trackEvent("app_bttn","CallSelection","CallUsingLocalNumber",-1);
		call_type = "local";

		// US logins with no caller ID, or whose login equals the device MAC address, must enter a
		// number first. call_type goes along in the intent so it can come back in the result.
		if (Settings.getLoginCountryISO(this).equals("US") && (Settings.getCallerID(this).equals("") 
			|| Settings.getLogin(this).equals(Settings.getMacAddress(this)))) { // Request valid phone number
			Intent intent = new Intent();
			intent.setClass(this, EnterPhoneActivity.class);
			intent.putExtras(getIntent().getExtras());
			intent.putExtra("call_type", this.call_type);
			setResult(RESULT_OK);
			startActivityForResult(intent, REQUEST_FOR_VALID_NUMBER);
		} else {
			// Generate a local number for the contact
			if (!KekuApi.NoInternet) {
				// The "" argument is not read by Render.doInBackground; it uses the contact_number
				// field instead.
				new Render().execute("");
			} else {
    			KekuUtil.noInternetErrorDialog(this);
    		}
		}
		
		if (v != null) {
			v.setEnabled(true);
		}
	}

	public void internetCallClicked(View v) {
		if (v != null) {
			v.setEnabled(false);
		}
		
		EasyTracker.getTracker().trackEvent("app_bttn","CallSelection","CallUsingInternet",-1);
		call_type = "internet";

		if (Settings.getLoginCountryISO(this).equals("US") && (Settings.getCallerID(this).equals("") 
			|| Settings.getLogin(this).equals(Settings.getMacAddress(this)))) { // Request valid phone number
			Intent intent = new Intent();
			intent.setClass(this, EnterPhoneActivity.class);
			intent.putExtras(getIntent().getExtras());
			intent.putExtra("call_type", this.call_type);
			setResult(RESULT_OK);
			startActivityForResult(intent, REQUEST_FOR_VALID_NUMBER);
		} else {
			// Unlike the local path, this path refreshes KekuApi.NoInternet from the connectivity
			// service before deciding.
			ConnectivityManager cm = (ConnectivityManager)getSystemService(Context.CONNECTIVITY_SERVICE);
			NetworkInfo netInfo = cm.getActiveNetworkInfo();
			if (netInfo != null && netInfo.isConnected()) {
				KekuApi.NoInternet = false;
			} else {
				KekuApi.NoInternet = true;
			}
			if (!KekuApi.NoInternet) {
				String phone = this.contact_number;
				Intent intent = new Intent();
				intent.setClass(this,FreeCallActivity.class);
				intent.putExtra("contactID", contact_id);
				intent.putExtra("contactName", contact_name == null || contact_name.isEmpty() ? phone : contact_name);
				intent.putExtra("sipNumber", KekuUtil.prepNumForSipCall(this, phone));
				intent.putExtra("isOutgoing", true);
				intent.putExtra("isFree", false);
				startActivity(intent);

				// Finishing means Back from the call screen does not return here.
				finish();
			} else {
    			KekuUtil.noInternetErrorDialog(this);
    		}
		}
		
		if (v != null) {
			v.setEnabled(true);
		}
	}

	
	protected void onActivityResult(int requestCode, int resultCode, Intent data) {
		super.onActivityResult(requestCode, resultCode, data);
		
		// Only RESULT_FIRST_USER triggers a retry. If call_type was lost, for example because the
		// activity was recreated, it is taken from the returned data. The handler re-checks the
		// settings, so if the condition still holds, EnterPhoneActivity opens again.
		if (requestCode == REQUEST_FOR_VALID_NUMBER && resultCode == RESULT_FIRST_USER) {
			if ((call_type == null || call_type.equals("")) && data != null) {
				call_type = data.getExtras().getString("call_type");
			}

			if (call_type != null && call_type.equals("local")) {
				localCallClicked(null);
			} else if (call_type != null && call_type.equals("internet")) {
				internetCallClicked(null);
			}
		}
	}
			
	/**
	 * Shows an indeterminate progress dialog while fetching a smartdial for contact_number, then
	 * picks one outcome: a no-internet error, a confirmation dialog, opening the dialer, handing
	 * off to CallSelectionSmartdialActivity, or a failure message.
	 */
	private class Render extends AsyncTask<String, Void, Void> {
		private ProgressDialog dialog = null;

		@Override
		protected void onPreExecute() {
			dialog = new ProgressDialog(CallSelectionActivity.this);
			dialog.setMessage("Please wait...");
			dialog.setIndeterminate(true);
			dialog.show();
		}

		@Override
		protected Void doInBackground(String... values) {
			smartdialresult = KekuApi.GetSmartDial("-1",contact_number,"",CallSelectionActivity.this);
			return null;
		}

		@Override
		protected void onPostExecute(Void unused) {
			try {
				// Dismissal is wrapped because the dialog's window may no longer be attached; the
				// exception is ignored.
				dialog.dismiss();
				dialog = null;
			} catch (Exception e) {}

			// No Internet connection detected while generating the smartdial
			if (KekuApi.NoInternet) {
    			KekuUtil.noInternetErrorDialog(CallSelectionActivity.this);
    			return;
			}
			
			// The smartdial was retrieved
			if (smartdialresult.Smartdial != null && !smartdialresult.Smartdial.equals("")) {
				
				final ContSyncDbHandler db = new ContSyncDbHandler(CallSelectionActivity.this);
				final ServSyncDbHandler sdb = new ServSyncDbHandler(CallSelectionActivity.this);
							
				String newPhoneNum = "";
				if (smartdialresult.Smartdial != null && !smartdialresult.Smartdial.equals("")) {
					newPhoneNum =  smartdialresult.Smartdial;
				}
				// Only without an error is the local number stored for the contact; otherwise it has to be confirmed
				if (smartdialresult.err.equals("") && !newPhoneNum.equals("")) {
					try {
						db.insertCONTACTPhone(KekuUtil.stripInternationalPrefix(KekuUtil.stripSymbols(contact_number)), newPhoneNum, Long.parseLong(smartdialresult.CountryID));
					} catch (Exception e) {}
				} else {
					if (!newPhoneNum.equals("")) {
						KekuApi.confirmLocalNumber = true;
					}
				}
				
				
				db.close();
				sdb.close();

				// A usable local number was generated
				if (newPhoneNum != null && !newPhoneNum.equals("") && !newPhoneNum.equals("-1")) {
					// Pass the generated number on with the extras
					Bundle extras = getIntent().getExtras();
					// The generated number travels with these extras into the confirmation dialog.
					extras.putString("generatedSmartdial", newPhoneNum);
					
					// The number has to be confirmed by the user
					if (KekuApi.confirmLocalNumber) {
						// The static flag is cleared before showing the dialog, so the next call
						// starts unset.
						KekuApi.confirmLocalNumber = false;
						KekuUtil.isDirectNumberLocalDialog(CallSelectionActivity.this, newPhoneNum).show();
					} else {
						// Ask for a local number confirmation if the user wants to be asked
						if (Settings.getAskSmartdialQuestions(CallSelectionActivity.this)) {
							KekuUtil.isNumberLocalDialog(CallSelectionActivity.this, extras, newPhoneNum).show();
							EasyTracker.getTracker().trackPageView("popup_msg_LocalNumberConfirmation");
						} else {
							// Remember the generated local number for the contact
							Settings.setUnsavedSmartdialInfo(CallSelectionActivity.this, 
								contact_id, newPhoneNum, 
								KekuUtil.stripInternationalPrefix(KekuUtil.stripSymbols(contact_number)), 
								contact_number_type);

							// Record the user's first call
							if (!Settings.getWasFirstCallMade(CallSelectionActivity.this)) {
								// These first-call markers are set only once, on the first call
								// that reaches this point.
								Settings.setWasFirstCallMade(CallSelectionActivity.this, true);
								EasyTracker.getTracker().trackPageView("/FirstCallCompleted");
								
								Settings.setMadeFirstLocalCall(CallSelectionActivity.this, true);
							}
							
							// Open the dialer with the local number
							Intent i = new Intent(android.content.Intent.ACTION_DIAL, Uri.parse("tel:" + newPhoneNum));
							startActivity(i);
							finish();
						}
					}
				} else {
					if (!KekuApi.NoInternet) {
						// The smartdial cannot be dialed; let the user choose another way
						EasyTracker.getTracker().trackPageView("popup_error_SelectLocalNumberIssue");
						
						// The extras passed on carry generatedSmartdial as "-1", so the next
						// screen can offer another way to call.
						Intent i = new Intent(CallSelectionActivity.this, CallSelectionSmartdialActivity.class);
						Bundle extras = getIntent().getExtras();
						extras.putString("generatedSmartdial", newPhoneNum);
						i.putExtras(extras);
						startActivity(i);
					} else {
		    			KekuUtil.noInternetErrorDialog(CallSelectionActivity.this);
		    			return;
					}
				}
			} else {
				// No smartdial could be generated
				KekuUtil.messageDialog(CallSelectionActivity.this, "Cannot Create Local Number").show();
				return;
			}
		}
	}
	
}
