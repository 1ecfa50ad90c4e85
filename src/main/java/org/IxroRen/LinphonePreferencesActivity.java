/*
 * Builds the settings screen from the preferences XML, hides preferences not offered to this
 * account, and keeps two server-side settings in step with local preferences. Automatic recharge
 * is one string preference shaped "true <amount>" or "false 0", driven by a spinner whose listener
 * rewrites it and swaps the row's checkbox image. onResume fetches the server's settings, merges
 * them into the preferences and moves the spinner to match. onPause sends both values back and
 * shows an error dialog when the reply reports a failure.
 */
package org.IxroRen;

import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.graphics.Color;
import android.media.AudioManager;
import android.os.AsyncTask;
import android.os.Build;
import android.os.Bundle;
import android.preference.CheckBoxPreference;
import android.preference.Preference;
import android.preference.Preference.OnPreferenceClickListener;
import android.preference.PreferenceCategory;
import android.view.View;
import android.widget.AdapterView;
import android.widget.AdapterView.OnItemSelectedListener;
import android.widget.BaseAdapter;
import android.widget.Spinner;

import com.google.android.apps.analytics.easytracking.TrackedPreferenceActivity;

import org.json.JSONException;
import org.json.JSONObject;

public class LinphonePreferencesActivity extends TrackedPreferenceActivity {
	public static Preference Pref;
	/**
	 * Set in onCreate and cleared in onDestroy, so it is null whenever no instance is alive.
	 */
	public static LinphonePreferencesActivity theLinphonePreferencesActivity;
	private static final int version = Integer.parseInt(Build.VERSION.SDK);
	private AudioManager mAudioManager;
	static boolean echoFailed = false;
	Spinner autoRechargeSpinner;
	String rechargeAmts[];
	String rechargeEntries[];

	boolean mIsLowEndCpu = Build.VERSION.SDK_INT <= 10 ? true : true;

	
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		theLinphonePreferencesActivity = this;

		mAudioManager = ((AudioManager) getSystemService(Context.AUDIO_SERVICE));

		boolean ENABLE_ILBC_CODEC = false;
		
		addPreferencesFromResource(R.xml.preferences);
		setContentView(R.layout.custom_pref_title);

		ActionBar actionBar = (ActionBar)findViewById(R.id.actionbar);
		actionBar.setTitle("Settings");
		actionBar.setDisplayHomeAsUpEnabled(true);
		actionBar.setHomeLogo(0);
	    actionBar.setHomeAction(new ActionBar.Action() {
	        @Override
	        public void performAction(View view) {
	            onBackPressed();
	        }

	        @Override
	        public String getText() {
	            return null;
	        }

	        @Override
	        public int getDrawable() {
	            return 0;
	        }
	    });
	    
	    // The spinner is opened from the automatic recharge row, and its position indexes both
	    // recharge arrays, with position 0 standing for off.
	    autoRechargeSpinner = (Spinner) findViewById(R.id.autorecharge_spinner);
	    autoRechargeSpinner.setPrompt("Select amount");
	    rechargeAmts = getResources().getStringArray(R.array.automatic_recharge_values);
	    rechargeEntries = getResources().getStringArray(R.array.automatic_recharge_entries);

	    autoRechargeSpinner.setOnItemSelectedListener(new OnItemSelectedListener() {
	        @Override
	        public void onItemSelected(AdapterView<?> parent, View view, int pos, long id) {
	        	// Position 0 is handled exactly like an empty selection, so it stores "false 0".
	        	if (pos == 0) {
	        		onNothingSelected(parent);
	        	} else {
		        	// Stores "true " plus the amount at that position, for example "true 25" when
		        	// rechargeAmts[pos] is "25".
		        	getPreferenceManager().getSharedPreferences().edit().putString(getPreferenceScreen().findPreference(getString(R.string.automatic_recharge_key)).getKey(), "true " + rechargeAmts[pos]).commit();
		        	// Swapping the widget layout only shows up after the root adapter is told its
		        	// data changed.
		        	getPreferenceScreen().findPreference(getString(R.string.automatic_recharge_key)).setWidgetLayoutResource(R.layout.custom_pref_checkbox_on);
	            	((BaseAdapter)getPreferenceScreen().getRootAdapter()).notifyDataSetChanged();
	        	}
	        }

	        @Override
	        public void onNothingSelected(AdapterView<?> parent) {
	        	getPreferenceManager().getSharedPreferences().edit().putString(getPreferenceScreen().findPreference(getString(R.string.automatic_recharge_key)).getKey(), "false 0").commit();
	        	getPreferenceScreen().findPreference(getString(R.string.automatic_recharge_key)).setWidgetLayoutResource(R.layout.custom_pref_checkbox_off);
            	((BaseAdapter)getPreferenceScreen().getRootAdapter()).notifyDataSetChanged();
	        }
	    });

		getPreferenceScreen().findPreference(getString(R.string.change_password_key)).setOnPreferenceClickListener(new OnPreferenceClickListener(){
            public boolean onPreferenceClick(Preference preference) {
            	// Returning false leaves the click unconsumed, so the preference's own click
            	// handling still runs.
            	startPasswordChangeIntent();
                return false;
            }
        });
		getPreferenceScreen().findPreference(getString(R.string.automatic_recharge_key)).setOnPreferenceClickListener(new OnPreferenceClickListener(){
            public boolean onPreferenceClick(Preference preference) {
            	startRechargeIntent(preference);
                return false;
            }
        });


		// With ENABLE_ILBC_CODEC fixed at false, this runs on every launch, so the video checkbox
		// is always disabled and stored as false.
		if (version < 5 || !ENABLE_ILBC_CODEC) {
			disableCheckbox(R.string.pref_video_enable_key);
		}

		// The flag defaults to true and is written false right after, so the calibration notice
		// can appear at most once, and only when mIsLowEndCpu is false.
		if (getPreferenceManager().getSharedPreferences().getBoolean("pref_first_launch", true)) {
			if (!mIsLowEndCpu) {
				AlertDialog.Builder builder = new AlertDialog.Builder(this);
				builder.setTitle(R.string.ec_calibration_launch_message)
				.setCancelable(false)
				.setPositiveButton(getString(R.string.cont), new DialogInterface.OnClickListener() {
					// The button only dismisses the dialog, and setCancelable(false) makes it the
					// only way out.
					public void onClick(DialogInterface dialog, int id) {
					}
				}).create().show();
			}
			getPreferenceManager().getSharedPreferences().edit().putBoolean("pref_first_launch", false).commit();
		}
		getWindow().setBackgroundDrawableResource(R.drawable.body_bg);
		getListView().setBackgroundColor(Color.TRANSPARENT); 
		getListView().setCacheColorHint(Color.TRANSPARENT);
		Preference mCategory = findPreference("sip_catagory");
		Preference pProxy = findPreference(getString(R.string.pref_proxy_key));
		Preference pOutboundProxy = findPreference(getString(R.string.pref_enable_outbound_proxy_key));
		Preference p2 = findPreference("pref_cata_2");
		Preference p3 = findPreference("pref_cata_3");
		Preference p4 = findPreference("pref_cata_4");
		Preference p5 = findPreference("pref_cata_5");
		Preference pTunnel = findPreference(getString(R.string.pref_tunnel_key));
		Preference pTunnelHost = findPreference(getString(R.string.pref_tunnel_host_key));
		Preference pTunnelPort = findPreference(getString(R.string.pref_tunnel_port_key));
		Preference pTunnelMode = findPreference(getString(R.string.pref_tunnel_mode_key));
		
		PreferenceCategory mCallSettings = (PreferenceCategory) findPreference(getString(R.string.pref_call_settings));
		Preference pUseHQCodecs = findPreference(getString(R.string.pref_ask_hq_audio));
		
		// Only these logins keep the HQ codec choice; for every other login the option is hidden
		// and forced on.
		if (Settings.getSIPLogin(this).equals("00000000001") || Settings.getSIPLogin(this).equals("00000000002") || Settings.getSIPLogin(this).equals("00000000003")) {
			// Show
		} else {
			mCallSettings.removePreference(pUseHQCodecs);
			Settings.setUseHQcodecs(this, true);
		}
		
		// Tunnel and SIP/proxy preferences are removed from the screen, while p3 is looked up but
		// stays visible.
		getPreferenceScreen().removePreference(pTunnel);
		getPreferenceScreen().removePreference(pTunnelHost);
		getPreferenceScreen().removePreference(pTunnelPort);
		getPreferenceScreen().removePreference(pTunnelMode);

		getPreferenceScreen().removePreference(mCategory);
		getPreferenceScreen().removePreference(pProxy);
		getPreferenceScreen().removePreference(pOutboundProxy);
		getPreferenceScreen().removePreference(p2);
		getPreferenceScreen().removePreference(p4);
		getPreferenceScreen().removePreference(p5);
	}

	@Override protected void onDestroy() {
		theLinphonePreferencesActivity = null;
		super.onDestroy();
	}
	/**
	 * Returns null outside the onCreate to onDestroy window.
	 */
	protected static LinphonePreferencesActivity instance() { return theLinphonePreferencesActivity; }

	@Override protected void onResume() {
		Preference pOutgoingCalls = findPreference(getString(R.string.pref_outgoing_calls));
		// The null check is needed because an earlier onResume may already have removed this
		// preference.
		if (pOutgoingCalls != null && !Settings.getInternationalCallsThroughKeku(this)) {
			PreferenceCategory pPhoneCategory = (PreferenceCategory) findPreference(getString(R.string.pref_call_settings));
			pPhoneCategory.removePreference(pOutgoingCalls);
		}
		super.onResume();
		AsyncTask<Void,Void,Void> getSettingsTask = new AsyncTask<Void, Void, Void>() {
			JSONObject data;
			String resultStrAR = "", resultStrBN = "";
			boolean isAROn, isBNOn;
			int amtAR = 0;
			String onAR = "";

			@Override
			protected void onPreExecute() {
				super.onPreExecute();
			}	
			@Override
			protected Void doInBackground(Void... params) {
				try {
					// Any exception leaves data null, which the merge below treats as auto
					// recharge off.
					data = KekuApi.getSettings(LinphonePreferencesActivity.this);
				} catch (Exception ex) {
					ex.printStackTrace();
				}
				return null;
			}
			@Override
			protected void onPostExecute(Void result) {
				// When KekuApi.NoInternet is set, nothing is merged and the spinner keeps its
				// position.
				if (!KekuApi.NoInternet) {
					String pref = getPreferenceManager().getSharedPreferences().getString(getPreferenceScreen().findPreference(getString(R.string.automatic_recharge_key)).getKey(), "false 0"); 
					// Splits at the first space, so "true 25" gives onAR "true" and amtAR 25, and
					// the default "false 0" gives "false" and 0.
					onAR = pref.substring(0, pref.indexOf(' '));
					String amts = pref.substring(pref.indexOf(' ') + 1);
					amtAR = Integer.parseInt(amts);
					isBNOn = getPreferenceManager().getSharedPreferences().getBoolean(getPreferenceScreen().findPreference(getString(R.string.remaining_balance_notification)).getKey(), false);
					
					isAROn = onAR.equals("true") ? true : false;	
					
					if (data != null && data.length() > 0) {
						try {
							if (data.getInt("auto_recharge") == 1) {
								isAROn = true;
								// The server amount is divided by 100, so 2500 becomes 25; the
								// on/off half that gets stored still comes from onAR.
								amtAR = data.getInt("auto_recharge_amount") / 100;
							} else {
								isAROn = false;
							}
						} catch (JSONException e) {
							e.printStackTrace();
						} 
						
						try {
							// A value of 0 turns off both the redirect prompt and international
							// calls through Keku, which the next onResume then uses to hide the
							// outgoing calls preference.
							if (data.getInt("outgoing-international-calls") == 1) {
							    // TODO outgoing-international-calls 1/0 KeKu number
							} else {
							    Settings.setShowRedirectInternational(LinphonePreferencesActivity.this, false);
							    Settings.setInternationalCallsThroughKeku(LinphonePreferencesActivity.this, false);
							}
						} catch (JSONException e1) {
							e1.printStackTrace();
						} 
						
						try {
							if (data.getBoolean("remaining-balance-notification")) {
								isBNOn = true;
							} else {
								isBNOn = false;
							}
						} catch (JSONException e) {
							e.printStackTrace();
						} 
					} else {
						isAROn = false;
					}
					// Written under the key string, which is the same key the spinner listener
					// writes through findPreference(...).getKey().
					getPreferenceManager().getSharedPreferences().edit().putString(getString(R.string.automatic_recharge_key), onAR + " " + amtAR).commit();
					getPreferenceManager().getSharedPreferences().edit().putBoolean(getPreferenceScreen().findPreference(getString(R.string.remaining_balance_notification)).getKey(), isBNOn).commit();
					String autoRechargeEnabled = onAR + " " + amtAR;
					// Looks up the amount in rechargeAmts; if no entry matches, pos stays 0 and
					// the spinner shows off.
					if (!autoRechargeEnabled.equals("false 0")) {
						String amt = autoRechargeEnabled.substring(autoRechargeEnabled.indexOf(' ') + 1);
						int pos = 0;
						for (int i = 0; i < rechargeAmts.length; i++) {
							if (rechargeAmts[i].equals(amt)) {
								pos = i;
								break;
							}
						}
						autoRechargeSpinner.setSelection(pos);
					} else {
						autoRechargeSpinner.setSelection(0);
					}
					((BaseAdapter)getPreferenceScreen().getRootAdapter()).notifyDataSetChanged();
				}
			}
		};
		getSettingsTask.execute();
	}
	public void startAutoKekufyIntent() {
		KekuUtil.wantKekuInternationalCallsDialog(this).show();
	}
	public void startPasswordChangeIntent() {
		Intent lIntent = new Intent(this, ChangePasswordActivity.class);
		startActivity(lIntent);
	}
	public void startRechargeIntent(Preference preference) {
		// Opening the spinner lets its item listener record the chosen amount.
		autoRechargeSpinner.performClick();
	}
	
	/**
	 * Stores false before touching the widget; the key must name a CheckBoxPreference or the cast
	 * fails.
	 */
	private void disableCheckbox(int key) {
		getPreferenceManager().getSharedPreferences().edit().putBoolean(getString(key), false).commit();
		CheckBoxPreference box = (CheckBoxPreference) getPreferenceScreen().findPreference(getString(key));
		box.setEnabled(false);
		box.setChecked(false);
	}
	public void showErrorAlert() {
		// A save that fails after the user has left the screen can show nothing.
		if (!isFinishing()) KekuUtil.messageDialog(this, "Error: Could not change setting").show();
	}
	@Override protected void onPause() {
		super.onPause();
		// The preferences are read in onPreExecute on the UI thread, so the values sent are the
		// ones saved at pause time.
		AsyncTask<Void,Void,Void> saveSettingsTask = new AsyncTask<Void, Void, Void>() {
			String resultStrAR = "", resultStrBN = "";
			boolean isBNOn;
			int amtAR = 0;
			String onAR = "";

			@Override
			protected void onPreExecute() {
				super.onPreExecute();
				String pref = getPreferenceManager().getSharedPreferences().getString(getPreferenceScreen().findPreference(getString(R.string.automatic_recharge_key)).getKey(), "false 0"); 
				onAR = pref.substring(0, pref.indexOf(' '));
				String amts = pref.substring(pref.indexOf(' ') + 1);
				amtAR = Integer.parseInt(amts);
				isBNOn = getPreferenceManager().getSharedPreferences().getBoolean(getPreferenceScreen().findPreference(getString(R.string.remaining_balance_notification)).getKey(), false);
			}
			@Override
			protected Void doInBackground(Void... params) {
				try {
					// If either call throws, the exception is dropped and its result string stays
					// "", which does not contain "failed", so it counts as saved.
					resultStrAR = KekuApi.setAutoRecharge(onAR.equals("true") ? true : false, amtAR, LinphonePreferencesActivity.this);
					resultStrBN = KekuApi.setBalanceNotification(isBNOn + "", LinphonePreferencesActivity.this);
				} catch (Exception ex) {
				}
				return null;
			}
			@Override
			protected void onPostExecute(Void result) {
				// Each reply is checked on its own, so a failure on both can show two dialogs.
				if (resultStrAR.contains("failed")) {
					showErrorAlert();
				} else {
					getPreferenceManager().getSharedPreferences().edit().putString(getString(R.string.automatic_recharge_key), onAR + " " + amtAR).commit();
				}
				if (resultStrBN.contains("failed")) {
					showErrorAlert();
				} else {
					getPreferenceManager().getSharedPreferences().edit().putBoolean(getPreferenceScreen().findPreference(getString(R.string.remaining_balance_notification)).getKey(), isBNOn).commit();
				}
			}
		};
		saveSettingsTask.execute();
	}
}
