/*
 * Shows a support form with phone, email and message fields. The phone is filled from
 * KekuApi.myPhoneNumber and the email from the first address in the stored profile. The action
 * bar's Send action calls btnSubmitOnClick, which runs an AsyncTask when KekuApi.NoInternet is
 * false. Its onPreExecute checks the fields and shows progress, doInBackground calls
 * KekuApi.sendSupportEmail, and onPostExecute closes the progress dialog and shows the result.
 * After a successful send, cancelling the result dialog also closes the activity.
 */
package org.IxroRen;

import android.app.AlertDialog;
import android.app.Dialog;
import android.app.ProgressDialog;
import android.content.DialogInterface;
import android.os.AsyncTask;
import android.os.Bundle;
import android.view.View;
import android.widget.EditText;

import com.google.android.apps.analytics.easytracking.TrackedActivity;

import org.json.JSONArray;
import org.json.JSONObject;

public class SupportActivity extends TrackedActivity {

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.support);
		
		ActionBar actionBar = (ActionBar) findViewById(R.id.actionbar);
		actionBar.setTitle("Contact Support");
		
		actionBar.addAction(new ActionBar.Action() {
			 
            public void performAction(View view) {
            	//Send Button
            	btnSubmitOnClick(view);

            }

			public int getDrawable() {
				return R.drawable.save_btn;
			}

			public String getText() {
				return "Send";
			}
		});
		
		actionBar.setDisplayHomeAsUpEnabled(true);
		actionBar.setHomeLogo(0);
		// The home action only closes the activity; it has no text or icon.
		actionBar.setHomeAction(new ActionBar.Action(){

			public void performAction(View view) {
				finish();
			}

			public String getText() {return null;}

			public int getDrawable() {return 0;}
			
		});
		JSONObject profileInfo = KekuApi.loadProfileFromTextFile(this);

        JSONArray emails = null;
        String[] profileEmails = null;
        
        // Any failure while reading the emails is printed and leaves emails or profileEmails null,
        // which the check below handles.
        try {
            //init JSONArrays
            emails = profileInfo.getJSONArray("emails");
            profileEmails = new String[emails.length()];
            
            //emails
            for(int l=0; l < emails.length(); l++) {
                profileEmails[l] = emails.getJSONObject(l).get("email_address").toString();
            }
        } catch (Exception ex) {
            ex.printStackTrace();
        }

		EditText phone = (EditText) findViewById(R.id.supportPhone);
		phone.setText(KekuApi.myPhoneNumber);

		EditText email = (EditText) findViewById(R.id.supportEmail);
		EditText message = (EditText) findViewById(R.id.supportMessage);

		// The email field is left empty and focused when the profile has no address, the first is
		// null, or it equals the SIP login; otherwise the address is filled in and the message
		// field gets focus.
		if(emails==null || emails.length()<=0 || profileEmails[0] == null || profileEmails[0].equals(KekuApi.LoginSip)) {
			email.setText("");
			email.requestFocus();
		} else {
			email.setText(profileEmails[0]);
			message.requestFocus();
		}
	}
	
	//Validate the form and send the support message
	public void btnSubmitOnClick(View v) {
		// When KekuApi.NoInternet is set, Send does nothing.
		if(!KekuApi.NoInternet){
			AsyncTask<Void,Void,Void> saveTask = new AsyncTask<Void,Void,Void>(){
				private ProgressDialog dialog = null;
				private Dialog msgDialog = null;
				// The fields are looked up when the task is built, on the UI thread, and read
				// again later in doInBackground.
				private EditText phone = (EditText) findViewById(R.id.supportPhone);
				private EditText email = (EditText) findViewById(R.id.supportEmail);
				private EditText message = (EditText) findViewById(R.id.supportMessage);
				private String alertMessage = "";
				private boolean error = false;
				private AlertDialog alert = null;
				private AlertDialog.Builder builder = null;
				
				protected void onPreExecute(){
					dialog = new ProgressDialog(SupportActivity.this);
					builder = new AlertDialog.Builder(SupportActivity.this);

					// Checks run in order and only the first failure is reported; with error set,
					// no progress dialog is shown and doInBackground skips the send.
					if(phone.getText().toString().equals("")){
						alertMessage = "Please fill out all fields.";
						error = true;
					}else if(email.getText().toString().equals("")){
						alertMessage = "Please fill out all fields.";
						error = true;
					}else if(!KekuUtil.isValidEmailAddress(email.getText().toString())){
						alertMessage = "Invalid email format.";
						error = true;
					}else if(message.getText().toString().equals("")){
						alertMessage = "Please fill out all fields.";
						error = true;
					}

					if(!error){
						dialog.setMessage("Sending...");
						dialog.setIndeterminate(true);
						dialog.setCancelable(false);
						dialog.show();
					}
				}
				
				protected Void doInBackground(Void... unused){
					
					if(!error){
						try{
							// Field text goes through prepForJSON before sending; if sending fails
							// and KekuApi.NoInternet has become true, error stays false so
							// onPostExecute shows the no-internet dialog instead.
							if(KekuApi.sendSupportEmail(
									SupportActivity.this, 
									KekuUtil.prepForJSON(message.getText().toString()), 
									KekuUtil.prepForJSON(phone.getText().toString()), 
									KekuUtil.prepForJSON(email.getText().toString())))
								alertMessage = "Message sent!";
							else{
								if(!KekuApi.NoInternet){
									alertMessage = "Error sending email, please try again later.";
									error = true;
								}
							}
						}catch(Exception ex){
							ex.printStackTrace();
							alertMessage = "Error sending email, please try again later.";
							error = true;
						}
					}
					return null;
				}
				
				protected void onPostExecute(Void unused){
					// Three outcomes: lost connection, success (the dialog closes the activity),
					// or error (the dialog leaves the form open).
					if(KekuApi.NoInternet && !error){
						try{
							// Any exception from dismiss is ignored, so a dialog that was never
							// shown or is already gone does not stop the result from showing.
							dialog.dismiss();
							dialog=null;
						}catch(Exception ex){}
						
						KekuUtil.noInternetErrorDialog(SupportActivity.this);
					}else if(!error){
						try{
							dialog.dismiss();
							dialog=null;
						}catch(Exception ex){}

						msgDialog  = messageDialog(alertMessage, true);
						msgDialog.show();
					}else{
						try{
							dialog.dismiss();
							dialog=null;
						}catch(Exception ex){}

						msgDialog = messageDialog(alertMessage, false);
						msgDialog.show();
					}
				}
			};
			saveTask.execute();
		}

	}

	/**
	 * With exit true, cancelling the dialog also finishes the activity; only the success path
	 * passes true.
	 */
	public Dialog messageDialog(String dialogText, boolean exit){
		Dialog d = KekuUtil.messageDialog(this, dialogText);
		if(exit){
			d.setOnCancelListener(new DialogInterface.OnCancelListener() {
				public void onCancel(DialogInterface dialog) {
					finish();
				}
			});;
		}
		return d;
	}
}
