/*
 * Takes the PIN the user received after EnterPhoneActivity and checks it with the backend off the
 * main thread. A non-empty reply from KekuApi.verifyPin is taken as the verified phone number. The
 * account is then moved to that number, which is stored as login and caller ID before
 * authenticating again. On success the screen returns result 1, which the phone screen passes on;
 * any other outcome shows a message and stays.
 */
package org.IxroRen;

import android.app.ProgressDialog;
import android.content.Context;
import android.os.AsyncTask;
import android.os.Bundle;
import android.view.View;
import android.view.inputmethod.InputMethodManager;
import android.widget.EditText;

import com.google.android.apps.analytics.easytracking.EasyTracker;
import com.google.android.apps.analytics.easytracking.TrackedActivity;

/**
 * view that lets user enter pin code to verify.
 * this screen comes after EnterPhoneActivity.java (step in login screen flow)
 *
 */
public class EnterPinActivity extends TrackedActivity {
	
	private EditText pinView;
    /**
     * Request code closed through finishActivity when the PIN succeeds.
     */
    private int REQUEST_FOR_VALID_NUMBER = 10050;

	@Override
    protected void onCreate(Bundle savedInstanceState) {
    	trackTitle = "/EnterPIN";    
        super.onCreate(savedInstanceState);
        
		setContentView(R.layout.enter_pin);
		
		Bundle bundle = this.getIntent().getExtras();
	
        ActionBar actionBar = (ActionBar)findViewById(R.id.actionbar);
		actionBar.setTitle("Enter PIN");
        actionBar.setDisplayHomeAsUpEnabled(true);
        actionBar.setHomeLogo(0);
        actionBar.setHomeAction(new ActionBar.Action() {
				public void performAction(View view) {
					finish();
			    }
				public String getText() {
					return null;
				}
				public int getDrawable() {
					return 0;
				}    	
        });
        actionBar.addAction(new ActionBar.Action() {
			public void performAction(View view) {
				submitClicked(view);
		    }
			public String getText() {
				return " Submit ";
			}
			public int getDrawable() {
				return R.drawable.save_btn;
			}    	
        });
        
       
        pinView = (EditText)findViewById(R.id.enter_pin_num);
        
        // Default result if the user leaves without a verified PIN; success replaces it with 1.
        setResult(RESULT_OK);
	}
	
    @Override
    protected void onResume() {
    	super.onResume();
    	
    }
	
	/**
	 * sends the user entered pin code to the backend and if successful then complete the activity and return result code 1
	 * else stay on this view
	 */
	public void submitClicked(View v) {
		v.setEnabled(false);
		
		EasyTracker.getTracker().trackEvent("app_bttn", "EnterPIN", "SubmitPIN", -1);

		
		// An empty field shows a prompt without calling the backend.
		if (pinView.getText().toString() != null && !pinView.getText().toString().equals("")) {
			
			AsyncTask<Void, Void, Void> task = new AsyncTask<Void, Void, Void>() {
    			private ProgressDialog dialog = null;
    			private String result = "";
    			private boolean changeAccountResult = false;
    			
    		     protected void onPreExecute() {
    				InputMethodManager imm = (InputMethodManager)getSystemService(
    					      Context.INPUT_METHOD_SERVICE);
    				imm.hideSoftInputFromWindow(EnterPinActivity.this.getCurrentFocus()
    					      .getWindowToken(), InputMethodManager.HIDE_NOT_ALWAYS);
    				dialog = new ProgressDialog(EnterPinActivity.this);
    				dialog.setMessage("Loading...");  
    		    	dialog.setIndeterminate(true);
    				dialog.setCancelable(false);
    				dialog.show();
    		     }
    			 
    		     protected Void doInBackground(Void... arg0) {
    		    	 // A null or empty reply means the PIN did not match; changeAccount is then
    		    	 // skipped and onPostExecute shows the mismatch message.
    		    	 result = KekuApi.verifyPin(EnterPinActivity.this, pinView.getText().toString());
    		    	 if (result != null && !result.equals("")) {
    		    		 String phoneNumber = result;
    		    		 if(KekuApi.changeAccount(EnterPinActivity.this, Settings.getLogin(EnterPinActivity.this), Settings.getPassword(EnterPinActivity.this), phoneNumber, Settings.getLoginCountryID(EnterPinActivity.this), Settings.getLoginCountryISO(EnterPinActivity.this))) {
    		    			changeAccountResult = true;
    		    			EasyTracker.getTracker().trackPageView("/PIN_Entered");
    		    			// if account auth is successful then save the phone number
    		    			Settings.setLogin(EnterPinActivity.this, phoneNumber);
    		    			Settings.setCallerID(EnterPinActivity.this, phoneNumber);	
    		    			KekuApi.username = phoneNumber;
    		    			KekuApi.myPhoneNumber = phoneNumber;
    		    			// Runs after setLogin, so Settings.getLogin now returns the new phone
    		    			// number and authentication uses it.
    		    			KekuApi.Authenticate(EnterPinActivity.this, Settings.getLogin(EnterPinActivity.this), Settings.getPassword(EnterPinActivity.this));
    		    			// Same rule as the phone screen, but both the ISO and the code are
    		    			// read back from Settings here.
    		    			if (!Settings.getLoginCountryISO(EnterPinActivity.this).equals("US") && !Settings.getLoginCountryCode(EnterPinActivity.this).equals("44")) { // we don't want this for US or UK
    		    				Settings.setAskSmartdialQuestions(EnterPinActivity.this, true);
    		    			} else {
    		    				Settings.setAskSmartdialQuestions(EnterPinActivity.this, false);
    		    			}
    		    		 } else {
    		    			changeAccountResult = false;
    		    		 }
    		    	 }
    				return null;
    		     }

    		     protected void onPostExecute(Void v) {
    		    	// Exceptions from dismiss are ignored so the outcome below is still shown.
    		    	try { dialog.dismiss(); dialog = null; } catch (Exception ex){};

    		    	// Three outcomes: no phone number means a wrong PIN, a number with a failed
    		    	// account change gives a general error, and success returns 1 and closes.
    		    	if (result != null && !result.equals("")) {
    		    		try {
    		    			if (!changeAccountResult) {
    		    				KekuUtil.messageDialog(EnterPinActivity.this, "An error occurred while trying to validate your PIN. Try again, or email support@helpdesk.example").show();
    		    			} else {
    		    				setResult(1);
    				    		finishActivity(REQUEST_FOR_VALID_NUMBER);
    				    		EnterPinActivity.this.finish();
    		    			}
    					} catch (Exception ex) { }
    		    	} else { // pin code is bad
    		    		try {
    		    			KekuUtil.messageDialog(EnterPinActivity.this, "The PIN code you entered does not match the one we sent to you. Try again, or email support@helpdesk.example.").show();
    					} catch (Exception ex) { }
    		    	}
    		     } // end onPostExecute
			};

			task.execute();
			v.setEnabled(true);
		} else {
			KekuUtil.messageDialog(EnterPinActivity.this, "Please enter the PIN code KeKu sent to you.").show();
			v.setEnabled(true);
		}
	}
}
