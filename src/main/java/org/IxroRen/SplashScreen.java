/*
 * On launch, starts a background location lookup, loads preference defaults and stores the Wi-Fi
 * MAC address, without colons, in KekuApi.macAddress. A splash thread then fills KekuApi and
 * Settings with the device ID, phone number, login country and app version, and makes a Keku
 * folder on external storage. If a password is stored, it loads the saved login and calls
 * KekuApi.Authenticate. After a wait of up to 300 ms the thread opens MainActivity when the stored
 * login is kept, otherwise SignUpActivity, and then finishes the splash.
 */
package org.IxroRen;

import com.ixroren.ui.main.MainActivity;
import com.ixroren.ui.signup.SignUpActivity;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.net.wifi.WifiInfo;
import android.net.wifi.WifiManager;
import android.os.Bundle;
import android.os.Environment;
import android.preference.PreferenceManager;
import android.telephony.TelephonyManager;
import android.util.Log;
import android.view.View;
import android.widget.TextView;

import com.google.android.apps.analytics.easytracking.TrackedActivity;

import java.io.File;

public class SplashScreen extends TrackedActivity {
	
	/**
	 * Condition for the wait loop in the splash thread; once it is false, the loop stops and the
	 * thread goes straight to the navigation in its finally block.
	 */
	public boolean _active = true;
	
	/** Called when the activity is first created. */
	@Override
	public void onCreate(Bundle icicle) {
		trackTitle = "/Launch_Android";
		super.onCreate(icicle);
		
		// The location lookup runs on its own thread so onCreate does not wait for it, and it uses
		// the application context rather than this activity.
		final Thread locThread = new Thread(){
			public void run() {
				LocationHelper.getLocation(getApplicationContext());
			}
		};
		locThread.start();
		// With false, default values are written only if defaults have not been applied before, so
		// settings the user changed are kept.
		PreferenceManager.setDefaultValues(this, R.xml.preferences, false);
		
		WifiManager wifiMan = (WifiManager) this.getSystemService(Context.WIFI_SERVICE);
		if(wifiMan != null){
			WifiInfo wifiInf = wifiMan.getConnectionInfo();
			if (wifiInf != null) {  
				String macAddress = wifiInf.getMacAddress();  
				// For example "00:11:22:33:44:55" is stored as "001122334455"; a null or empty
				// address is stored as "", which the splash thread later replaces.
				if (macAddress != null && !macAddress.equals("")){
					KekuApi.macAddress = macAddress.replace(":", "");
				}else{
					KekuApi.macAddress = "";
				} 
			}
		}
		
		setContentView(R.layout.splash);
		final Thread splashThread = new Thread() {
			// Kept as a field of the thread so the finally block can read the decision made inside
			// the try.
			boolean usingLocalCredentials;
			@Override
			public void run() {
				try {
					try {
						String version;
						version = getPackageManager().getPackageInfo(getPackageName(), 0).versionName;
						TextView ver = (TextView) findViewById(R.id.version);
						ver.setText("v. " + version);
					}
					catch (Exception e){
						//do nothing
					}
					boolean canMakeCalls = KekuApi.hasTelephony(SplashScreen.this);
					Settings.setCanMakeCalls(SplashScreen.this, canMakeCalls);
					TelephonyManager tMgr = (TelephonyManager) getSystemService(Context.TELEPHONY_SERVICE);
					usingLocalCredentials = false;
					KekuApi.mDeviceID = tMgr.getDeviceId(); 
					Settings.setDeviceID(SplashScreen.this, KekuApi.mDeviceID);
					// Fallback when no MAC was found, for example device ID "12345" gives
					// "123451".
					if(KekuApi.macAddress == null || KekuApi.macAddress.equals("")){
						KekuApi.macAddress = KekuApi.mDeviceID + "1";
					}
					Settings.setMacAddress(SplashScreen.this, KekuApi.macAddress);
					KekuApi.mCountry = Settings.getLoginCountryISO(SplashScreen.this);
					KekuApi.myPhoneNumber = tMgr.getLine1Number();
					int oldversion = Settings.getAppVersion(SplashScreen.this);
					int newVersion = 0;
					try {
						newVersion = getPackageManager().getPackageInfo(getPackageName(), 0).versionCode;
					}
					catch (PackageManager.NameNotFoundException e) {
						Log.e("tag", e.getMessage());
					}
					// Writes the version only on a first run (stored 0) or an upgrade, for example
					// stored 3 and installed 4; a failed lookup leaves newVersion at 0, so nothing
					// is written.
					if (oldversion == 0 || oldversion < newVersion) {
						Settings.setAppVersion(SplashScreen.this, newVersion);
						Settings.setAppVersionName(SplashScreen.this, getPackageManager().getPackageInfo(getPackageName(), 0).versionName);
					}
					
					final File KekuDirectory = new File(Environment.getExternalStorageDirectory(), "/Keku/");
					if(!KekuDirectory.exists())
						KekuDirectory.mkdirs();

					// Country is taken from the saved login country, then the SIM, then the
					// network.
					if(KekuApi.mCountry == null || KekuApi.mCountry.equals(""))
					{
						KekuApi.mCountry = tMgr.getSimCountryIso().toUpperCase();
						if(KekuApi.mCountry == null || KekuApi.mCountry.equals("")){
							KekuApi.mCountry = tMgr.getNetworkCountryIso().toUpperCase();
						}
					}
					
					// An empty country is not saved, so an earlier saved value stays.
					if(!KekuApi.mCountry.equals(""))
						Settings.setLoginCountryISO(SplashScreen.this, KekuApi.mCountry);
					
					if((Settings.getPassword(SplashScreen.this) != null && !Settings.getPassword(SplashScreen.this).equals("")))
					{
						KekuApi.username = Settings.getLogin(SplashScreen.this);
						KekuApi.password = Settings.getPassword(SplashScreen.this);
						KekuApi.LoginSip = Settings.getSIPLogin(SplashScreen.this);
						KekuApi.mDomain = Settings.getDomain(SplashScreen.this);
						KekuApi.myPhoneNumber = Settings.getCallerID(SplashScreen.this);
						KekuApi.mCountry = Settings.getLoginCountryISO(SplashScreen.this);
						// Results 1 and 3 keep the stored login; any other result leads to
						// sign-up, unless KekuApi.NoInternet is set, in which case the stored
						// login is kept so the app can still open offline.
						int isAuthenticated = KekuApi.Authenticate(SplashScreen.this, KekuApi.username, KekuApi.password);
						boolean killUserSettings = false;
						if(!KekuApi.NoInternet)
							if(isAuthenticated != 1 && isAuthenticated != 3)
								if(!KekuApi.NoInternet)
									killUserSettings = true;
						
						if(killUserSettings || (!KekuApi.NoInternet && isAuthenticated != 1 && isAuthenticated != 3)){
							usingLocalCredentials = false;
						}else{
							usingLocalCredentials = true;
						}
						
					}
					
					// Sleeps in steps of 100 ms, three steps at most, and stops early once _active
					// is false.
					int waited = 0;
					while(_active && (waited < 300)) {                    
						sleep(100);
						if(_active) {
							waited += 100;
						}
					}
				} catch (InterruptedException e) {
					// do nothing
				} catch (Exception e) {
					// do nothing
				} finally {
					Intent i = new Intent();
					// usingLocalCredentials stays false unless the stored login passed the check
					// above, so any error path leads to SignUpActivity.
					if(usingLocalCredentials){
						i.setClass(SplashScreen.this, MainActivity.class);
					}else{
						i.setClass(SplashScreen.this, SignUpActivity.class);
					}
					// Finishing after starting the next screen takes the splash off the back
					// stack.
					startActivity(i);
					finish();
				}
			}
		};
		splashThread.start();
	}
	
	/**
	 * Back is ignored so the user cannot leave before the splash thread opens the next screen.
	 */
	@Override
	public void onBackPressed() {
		//do nothing
		return;
	}
	
	/**
	 * Processes splash screen touch events
	 */
	public boolean SplashOnClick(View v) {
		// Consumes the touch and does nothing else.
		return true;
	}
}
