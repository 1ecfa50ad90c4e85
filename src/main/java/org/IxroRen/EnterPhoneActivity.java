/*
 * Collects the user's country and phone number during sign-in and sends them to the backend, whose
 * status reply decides the next screen. onCreate guesses a country from saved settings, then the
 * SIM, then the network. It fills a spinner from four parallel country lists read through
 * ServSyncDbHandler, and saves each choice to Settings at once. submitClicked cleans and checks
 * the input and calls KekuApi.sendCallPin off the main thread. Depending on the reply it opens
 * EnterPinActivity, offers a login through SignUpActivity, closes directly or shows an error, and
 * a child's result code 1 makes onActivityResult close this screen with 1 too.
 */
package org.IxroRen;

import com.ixroren.ui.signup.SignUpActivity;
import com.ixroren.utils.PhoneNumberUtils;
import android.app.Dialog;
import android.app.ProgressDialog;
import android.content.Context;
import android.content.Intent;
import android.os.AsyncTask;
import android.os.Bundle;
import android.preference.PreferenceManager;
import android.telephony.TelephonyManager;
import android.text.InputType;
import android.view.MotionEvent;
import android.view.View;
import android.view.inputmethod.InputMethodManager;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.Button;
import android.widget.EditText;
import android.widget.Spinner;
import android.widget.TextView;

import com.google.android.apps.analytics.easytracking.EasyTracker;
import com.google.android.apps.analytics.easytracking.TrackedActivity;

import java.util.ArrayList;
import java.util.HashMap;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * View that lets the user enter his/her phone number
 *
 */
public class EnterPhoneActivity  extends TrackedActivity {
	private TextView countryCodeView;
	private EditText phoneNumView;
	private Spinner spinner;
	
    /**
     * Cleaned values kept by submitClicked; onActivityResult reads them later to save the caller
     * ID and country code after a login.
     */
    private String countryCode;
    private String phoneNumber;
    
    /**
     * Request code for the SignUpActivity login started from the status dialogs; onActivityResult
     * saves caller details only for this code.
     */
    private int LOGIN = 200023;
	/**
	 * Set from the show_skip_button extra; chooses between a Skip home action and a plain back
	 * action.
	 */
	private boolean showSkip = false;
	

    @Override
    protected void onCreate(Bundle savedInstanceState) {
    	trackTitle = "/FirstCall_EnterNumber";    	
        super.onCreate(savedInstanceState);
        
        // Default result if the user backs out; the flows that complete set result code 1 instead,
        // which differs from RESULT_OK (-1).
        setResult(RESULT_OK);
        setContentView(R.layout.enter_phone);
        
        // get the intent data to see if you need to add the skip button
        Bundle bundle = this.getIntent().getExtras();
        if (bundle != null) {
        	showSkip  = bundle.getBoolean("show_skip_button");
        }
        
        ActionBar actionBar = (ActionBar)findViewById(R.id.actionbar);
        actionBar.setTitle("Enter Phone Number");
        actionBar.setHomeLogo(0);
        if (showSkip) {
            // Skip only proceeds once a country has been saved; see skipIfCountrySelected.
            actionBar.setHomeAction(new ActionBar.Action() {
    			public void performAction(View view) {
    				skipIfCountrySelected();
    		    }
    			public String getText() {
    				return "Skip";
    			}
    			public int getDrawable() {
    				return R.drawable.edit_contact_grey_btn;
    			}
            });
        } else {
            actionBar.setDisplayHomeAsUpEnabled(true);
            actionBar.setHomeAction(new ActionBar.Action() {
    			public void performAction(View view) {
    				finish();
    		    }
    			public int getDrawable() {
    				return 0;
    			}
    			@Override
    			public String getText() {
    				return "";
    			}
            });        	
        }
        actionBar.addAction(new ActionBar.Action() {
			public void performAction(View view) {
				submitClicked(view);
		    }
			public String getText() {
				return "Save";
			}
			public int getDrawable() {
				return R.drawable.save_btn;
			}

        });
        
        PreferenceManager.getDefaultSharedPreferences(getApplicationContext());
        
        TelephonyManager tMgr =(TelephonyManager)getSystemService(Context.TELEPHONY_SERVICE);
        String mPhoneNumber = tMgr.getLine1Number();
        // KekuApi.mCountry is a shared static; the spinner match below and the Smartdial choice
        // after submission both read it again.
        KekuApi.mCountry = Settings.getLoginCountryISO(this);
        
        phoneNumView = (EditText)findViewById(R.id.enter_phone_num);
        // onResume sets the input type to TYPE_NULL so no keyboard appears. The first touch
        // switches it to a phone keypad and passes the event on to the EditText's own handler,
        // returning true so the touch counts as consumed.
        phoneNumView.setOnTouchListener(new View.OnTouchListener() {
			@Override
			public boolean onTouch(View v, MotionEvent event) {
				phoneNumView.setInputType(InputType.TYPE_CLASS_PHONE);

				phoneNumView.onTouchEvent(event);
				return true;
			}
        });
        countryCodeView = (TextView)findViewById(R.id.enter_phone_country_code);

        spinner = (Spinner) findViewById(R.id.spinnerCountry);
        
        // Fallback order is saved login country, then SIM country, then network country, each
        // upper-cased to match the ISO2 column used for the spinner.
        if (KekuApi.mCountry==null || KekuApi.mCountry.equals("")) {
            KekuApi.mCountry = tMgr.getSimCountryIso().toUpperCase();
            if (KekuApi.mCountry==null || KekuApi.mCountry.equals("")) {
                KekuApi.mCountry = tMgr.getNetworkCountryIso().toUpperCase();
            }
        }

        // try to prepopulate the phone number field
        mPhoneNumber = KekuApi.myPhoneNumber;
        if (mPhoneNumber != null && !mPhoneNumber.equals("")){
        	phoneNumView.setText(mPhoneNumber);
        }
        else phoneNumView.setText("");
        
        ServSyncDbHandler sdb = new ServSyncDbHandler(this);
        HashMap<String, ArrayList<String>> countryList = sdb.getCountryList();
	    sdb.close();
	    // The four lists are parallel: index i in each describes the same country, so a spinner
	    // position can index all of them.
	    final ArrayList<String> countryISOs = countryList.get("ISO2"); // String = ISO-2 value
	    final ArrayList<String> countryCodes = countryList.get("CountryCode");
	    final ArrayList<String> countryNames = countryList.get("CountryName");
	    final ArrayList<String> countryIDs = countryList.get("countryID");
	    
	    // add a blank selection
	    countryISOs.add(0, "");
	    // Inserting a blank row at index 0 in every list keeps them aligned, so position 0 is the
	    // "Select your country" prompt and real countries start at 1.
	    countryCodes.add(0, "");
	    countryNames.add(0, "Select your country");
	    countryIDs.add(0, "");
	    
	    // Stays -1 when no ISO2 entry equals mCountry, which leaves the spinner on the prompt row.
	    int selected_item = -1;
        ArrayAdapter<String> spinnerArrayAdapter = new ArrayAdapter<String> (this, android.R.layout.simple_spinner_item, countryNames); 
        spinner.setAdapter(spinnerArrayAdapter);
        // Scans every row instead of stopping at the first match, so if two rows share an ISO the
        // last one wins both the selection and the saved country info. Example: mCountry "GB"
        // matching a row with code "44" shows "+44" and saves that row.
        for (int i=0; i<countryISOs.size(); i++) {
        	if (countryISOs.get(i).equals(KekuApi.mCountry)) {
        		selected_item = i;
        		String d = countryCodes.get(i);
				// Here a code of "" or "-1" leaves the label hidden and saves nothing for the
				// matched row.
				if (d!=null && !d.equals("") && !d.equals("-1")) {
					countryCodeView.setText("+" + d);
					countryCodeView.setVisibility(View.VISIBLE);
				    Settings.setLoginCountryInfo(this, countryIDs.get(i), d, countryISOs.get(i), countryNames.get(i));
				}
        	}
        }
        // Passing false selects the row without animation.
        if (selected_item!=-1) spinner.setSelection(selected_item, false);
        else spinner.setSelection(0);

        spinner.setOnItemSelectedListener(new AdapterView.OnItemSelectedListener() {
            public void onItemSelected(AdapterView<?> parent, View view,
                    int pos, long id) {
            	// Position 0 is the prompt row, so choosing it clears the label and the saved
            	// country just as an empty selection does.
            	if (pos==0) onNothingSelected(parent);
            	else {
            	    // The choice is saved to Settings at once, before any submit, so
            	    // skipIfCountrySelected and later screens read it from there.
            	    Settings.setLoginCountryInfo(EnterPhoneActivity.this, countryIDs.get(pos), countryCodes.get(pos), countryISOs.get(pos), countryNames.get(pos));
                    KekuApi.mCountry = countryISOs.get(pos);
            		String d = countryCodes.get(pos);
    				// A code of "" or "-1" clears and hides the label, while the stored
    				// country info is still replaced with the new row.
    				if (d!=null && !d.equals("") && !d.equals("-1")) {
    					countryCodeView.setText("+" + d);
    					countryCodeView.setVisibility(View.VISIBLE);
    				} else {
    					countryCodeView.setText("");
    					countryCodeView.setVisibility(View.GONE);
    				}
            	}
            }

            public void onNothingSelected(AdapterView<?> parent) {
    			countryCodeView.setText("");
				countryCodeView.setVisibility(View.GONE);
         	    // Saving empty strings is what makes skipIfCountrySelected refuse to skip.
         	    Settings.setLoginCountryInfo(EnterPhoneActivity.this, "", "", "","");
            }
          });
    } // end of onCreate
    
    @Override
    public void onResume() {
    	super.onResume();
    	// Reset on every resume, so the keyboard stays hidden until the next touch brings back
    	// phone input.
    	phoneNumView.setInputType(InputType.TYPE_NULL); // set editText box's input type to none (to disable onscreen keyboard)
    }
    
    /**
     * Lets the user leave without a phone number once a country is chosen. It hides the keyboard
     * and checks that the saved country ID and ISO are non-empty, and if not it shows a prompt.
     * Otherwise it saves the country to the backend in the background and closes with result 1,
     * the same code the full flow returns.
     */
    public void skipIfCountrySelected() {
		InputMethodManager imm = (InputMethodManager)getSystemService(
			      Context.INPUT_METHOD_SERVICE);
		imm.hideSoftInputFromWindow(this.getCurrentFocus()
			      .getWindowToken(), InputMethodManager.HIDE_NOT_ALWAYS);
		
		HashMap<String, String> countryInfo = Settings.getLoginCountryInfo(this);
		if (countryInfo == null || countryInfo.get("countryID").equals("") || countryInfo.get("countryISO").equals("")) {
			// if none of the country info have been set, display dialog asking to enter country.
			KekuUtil.messageDialog(this, "Please enter your country before skipping.").show();
        } else {

    		// The progress dialog cannot be cancelled, so the screen is blocked until saveCountry
    		// returns.
    		AsyncTask<String, Void, Void> task = new AsyncTask<String, Void, Void>() {
    			
    			private ProgressDialog dialog = null;
    			  		     
    		     protected void onPreExecute() {
    				 InputMethodManager imm = (InputMethodManager)getSystemService(
    					      Context.INPUT_METHOD_SERVICE);
    				imm.hideSoftInputFromWindow(EnterPhoneActivity.this.getCurrentFocus()
    					      .getWindowToken(), InputMethodManager.HIDE_NOT_ALWAYS);
    				dialog = new ProgressDialog(EnterPhoneActivity.this);
    				dialog.setMessage("Loading...");  
    		    	dialog.setIndeterminate(true);
    				dialog.setCancelable(false);
    				dialog.show();
    		     }
    			 
    		     protected Void doInBackground(String... params) {
     				KekuApi.saveCountry(EnterPhoneActivity.this, Settings.getLogin(EnterPhoneActivity.this), Settings.getPassword(EnterPhoneActivity.this), Settings.getLoginCountryISO(EnterPhoneActivity.this));
    				return null;
    		     }

    		     protected void onPostExecute(Void result) {

    		    	// Any exception from dismiss is ignored, so the result is still set and the
    		    	// screen still closes.
    		    	try { dialog.dismiss(); dialog = null; } catch (Exception ex){}

    				setResult(1);
    				EnterPhoneActivity.this.finish();
    		     } // end onPostExecute
    		};
    		task.execute();
        }
    }
    
    /**
     * accept the input for country, phone num, and country code and send it to the backend for validation
     */
    public void submitClicked(View view) {
    	// Disabled during the checks and re-enabled at the end of the method on every path,
    	// including each validation dialog.
    	view.setEnabled(false);
    	
    	EasyTracker.getTracker().trackEvent("app_bttn", "FirstCall_EnterNumber", "SaveNumber", -1);
        // prepare parameters
        countryCode = countryCodeView.getText().toString();
        phoneNumber = phoneNumView.getText().toString();
        
        // strip unneccessary items from country code and phone number
        if (countryCode != null && !countryCode.equals("")) {
        	// The label shows "+" before the code, e.g. "+44"; the stripped "44" is what the
        	// backend and the comparisons below use.
        	if (countryCode.startsWith("+")) {
        		countryCode = countryCode.substring(1);
        	}
        }
        if (phoneNumber != null && !phoneNumber.equals("")) {
        	// strip out symbols
        	phoneNumber = KekuUtil.stripSymbols(phoneNumber);
        	
        	// try to remove the international prefix
        	phoneNumber = KekuUtil.stripInternationalPrefix(phoneNumber);
        }
        
        // Checks run in order and only the first failure is shown: country, then a non-empty
        // number, then the 10-digit rule for code "1". Example: code "1" with "555123" (6 digits)
        // asks for 10 digits.
        if (spinner.getSelectedItemPosition()<=0 || countryCode==null || countryCode.equals("")) {
        	KekuUtil.messageDialog(this, "Please select your country.").show();
        } else if (phoneNumber==null || phoneNumber.equals("")) {
        	KekuUtil.messageDialog(this, "Please enter your phone number.").show();
        } else if (countryCode.equals("1") && phoneNumber.length()<10) {
        	KekuUtil.messageDialog(this, "Please enter a 10-digit phone number.").show();
        } else {
	        if (spinner.getSelectedItemPosition()>0 && countryCode.equals("")==false){
	        	
	    		// in case the user entered the country code in the number begin we need to fix that;
	    		// a number that is already valid after the code keeps its own leading digits
	    		if (phoneNumber.startsWith(countryCode) && !PhoneNumberUtils.isValidPhone("+" + countryCode + phoneNumber))  {
	    			// Example: code "44" and number "447700900123"; if isValidPhone rejects
	    			// "+44447700900123", the leading "44" is removed, leaving "7700900123".
	    			phoneNumber = phoneNumber.substring(countryCode.length());
	    		}
	    		// add async task here
	    		AsyncTask<Void, Void, Void> task = new AsyncTask<Void, Void, Void>() {
	    			
	    			// These live on the task so that doInBackground can hand the parsed status and
	    			// the raw response to onPostExecute on the main thread.
	    			private ProgressDialog dialog = null;
	    			private String status = "";
	    	        private JSONObject commandsObject = null;
	    			
	    		     protected void onPreExecute() {
	    				InputMethodManager imm = (InputMethodManager)getSystemService(
	    					      Context.INPUT_METHOD_SERVICE);
	    				imm.hideSoftInputFromWindow(EnterPhoneActivity.this.getCurrentFocus()
	    					      .getWindowToken(), InputMethodManager.HIDE_NOT_ALWAYS);
	    				dialog = new ProgressDialog(EnterPhoneActivity.this);
	    				dialog.setMessage("Loading...");  
	    		    	dialog.setIndeterminate(true);
	    				dialog.setCancelable(false);
	    				dialog.show();
	    		     }
	    			 
	    		     protected Void doInBackground(Void... arg0) {
	    		    	commandsObject = KekuApi.sendCallPin(EnterPhoneActivity.this, phoneNumber, countryCode);
	    		        try {
	    		        	// status ends up as the value of "status", or, when that is "failed",
	    		        	// as the value of "errors". The country is saved here only for a
	    		        	// failed call whose errors value is "stanacard2" or "ok".
	    		        	status = commandsObject.getString("status");
	    		        	if (status!=null && !status.equals("")) {
		    		        	if (status.equals("failed")) {
		    		        		status = commandsObject.getString("errors");
			    		        	if (status.equals("stanacard2") || status.equals("ok"))  {
			     				        // save country info into db
			     	     				KekuApi.saveCountry(EnterPhoneActivity.this, Settings.getLogin(EnterPhoneActivity.this), Settings.getPassword(EnterPhoneActivity.this), Settings.getLoginCountryISO(EnterPhoneActivity.this));
		     				        
			    		        	}
		    		        	}
	    		        	}
	    				} catch (JSONException e) {
	    					// If a key is missing, status keeps its last value. A missing "status"
	    					// leaves "", and onPostExecute then does nothing. A missing "errors"
	    					// leaves "failed", which ends in the invalid-number message.
	    					e.printStackTrace();
	    				}
	    		        
	    				return null;
	    		     }

	    		     protected void onPostExecute(Void v) {

	    		    	try { dialog.dismiss(); dialog = null; } catch (Exception ex){}
	    		    	
	    		    	// Built once for both login dialogs. The incoming extras are added after
	    		    	// the phone and code, so same-named keys from them replace these values.
	    		    	final Intent intent = new Intent(EnterPhoneActivity.this, SignUpActivity.class);
	     		    	intent.putExtra("user_phone_number", phoneNumber);
	    		    	intent.putExtra("user_country_code", countryCode);   
	    		    	intent.putExtra("came_from_enter_phone", true);
	    		    	
	    		    	if (getIntent().getExtras() != null){
	    		    		intent.putExtras(getIntent().getExtras());
	    				}
	    		    	
	    		    	// An empty status produces no dialog and no navigation; the screen just
	    		    	// stays open.
	    		    	if (status!=null && !status.equals("")) {
		    		        // "keku" and "stanacard" show a Login/Cancel dialog; Login opens
		    		        // SignUpActivity with request code LOGIN so onActivityResult can save the
		    		        // caller ID on success.
		    		        if (status.equals("keku")) {
		    		    	final Dialog d = new Dialog(EnterPhoneActivity.this, android.R.style.Theme_Translucent_NoTitleBar);
		    		        d.setContentView(R.layout.button_dialog);
		    		        
		    		    	Button login = (Button) d.findViewById(R.id.button_dialog_bttn_yes);
		    		    	Button back = (Button) d.findViewById(R.id.button_dialog_bttn_no);
		    		    	TextView diagTxt = (TextView) d.findViewById(R.id.button_dialog_txt);
		    		    	
	    		    		diagTxt.setText(getString(R.string.enter_phone_keku_user));
		    		    	login.setText("Login");
		    		        back.setText("Cancel");
		
		    		    	back.setOnClickListener(new View.OnClickListener() {
		    	                public void onClick(View v) {
		    	                	d.dismiss();       
		    	                }
		    				});	    	
		    				
		    		    	login.setOnClickListener(new View.OnClickListener() {
		    	                
		    		    		public void onClick(View v) {	    		    			
		    	                	d.dismiss();	    	      	   
		    	      	   			startActivityForResult(intent, LOGIN);		    				    				
		    	                }
		    				});	    		    	
		    		    	d.show();
		    		    	
		    		        } else if (status.equals("stanacard")) {
		    			        final Dialog d = new Dialog(EnterPhoneActivity.this, android.R.style.Theme_Translucent_NoTitleBar);
		    			        d.setContentView(R.layout.button_dialog);
		    			        
		    			    	Button login = (Button) d.findViewById(R.id.button_dialog_bttn_yes);
		    			    	Button back = (Button) d.findViewById(R.id.button_dialog_bttn_no);
		    			    	TextView diagTxt = (TextView) d.findViewById(R.id.button_dialog_txt);
		    			    	
		    		    		diagTxt.setText(getString(R.string.enter_phone_stanacard_user));
		    			    	login.setText("Login");
		    			        back.setText("Cancel");
		
		    			    	back.setOnClickListener(new View.OnClickListener() {
		    			                public void onClick(View v) {
		    			                	d.dismiss();       
		    			                }
		    					});	    	
		    					
		    			    	login.setOnClickListener(new View.OnClickListener() {
		    			                
		    			    		public void onClick(View v) {	    		    			
		    			    			d.dismiss();	    	      	   
		    			      	   			startActivityForResult(intent, LOGIN);		    				    				
		    			                }
		    					});	    		    	
		    			    	d.show();
			    			        
				    		} else if (status.equals("stanacard2"))  {
				    			// A status of stanacard2 completes here without a PIN: caller ID
				    			// and code are saved and result 1 closes the screen.
				    			Settings.setCallerID(EnterPhoneActivity.this, phoneNumber);
				    			Settings.setLoginCountryCode(EnterPhoneActivity.this, countryCode);
				    			// ask the Smartdial questions everywhere except the US and UK
				    			if (!KekuApi.mCountry.equals("US") && !countryCode.equals("44")) { // we don't want this for US or UK
				    				// The test above reads the shared KekuApi.mCountry, whereas
				    				// onActivityResult reads the saved login ISO for the same
				    				// choice. Example: code "44" gives false whatever the country.
				    				Settings.setAskSmartdialQuestions(EnterPhoneActivity.this, true);
				    			} else {
				    				Settings.setAskSmartdialQuestions(EnterPhoneActivity.this, false);
				    			}
			    		    	setResult(1);
		    					finish();
			    		        
				    		} else if(status.equals("ok")) {
				    			
				    			// Here the incoming extras go in first, so the phone and code put
				    			// after them win.
				    			final Intent i = new Intent(EnterPhoneActivity.this, EnterPinActivity.class);
				    			if (getIntent().getExtras() != null){
				    				i.putExtras(getIntent().getExtras());
				    			}

				    			i.putExtra("user_phone_number", phoneNumber);
				    			i.putExtra("user_country_code", countryCode);

				            	// Request code 1; EnterPinActivity returns result 1 on success,
				            	// which onActivityResult turns into closing this screen too.
				            	startActivityForResult(i, 1);	
				    			    		        
				    		} else if (status.equals("rejected")) {
				    			String message = "";
				    	        try {
				    				message = commandsObject.getString("message");
				    			} catch (JSONException e) {
				    				e.printStackTrace();
				    			}
				    			// A rejected status with no message shows nothing.
				    			if (message!=null && !message.equals("")) {
				    				KekuUtil.messageDialog(EnterPhoneActivity.this, message).show();
				    			}
				    		} else KekuUtil.messageDialog(EnterPhoneActivity.this, "Please enter a valid phone number.").show();
	    		    	}
	    		     } // end onPostExecute
	    		};
	    		task.execute();
	        }
        }
        view.setEnabled(true);
    }
    
    /**
     * in case of successfull login then close activity
     */
    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) { 
    	// Result 1 from any child closes this screen with result 1. Only the LOGIN request also
    	// saves caller ID and country code, using the values kept by the last submitClicked.
    	super.onActivityResult(requestCode, resultCode, data);
  	
    	//close the activity
    	if (resultCode == 1) {
    		if (requestCode==LOGIN) {
    			// after a successful login, save the caller ID and country code
    			Settings.setCallerID(EnterPhoneActivity.this, phoneNumber);
    			Settings.setLoginCountryCode(EnterPhoneActivity.this, countryCode);
    			// ask the Smartdial questions everywhere except the US and UK
    			if (!Settings.getLoginCountryISO(this).equals("US") && !countryCode.equals("44")) { // we don't want this for US or UK
    				Settings.setAskSmartdialQuestions(EnterPhoneActivity.this, true);
    			} else {
    				Settings.setAskSmartdialQuestions(EnterPhoneActivity.this, false);
    			}
    		}
	    	setResult(1);
			finish();
    	}
    } 
    
}
