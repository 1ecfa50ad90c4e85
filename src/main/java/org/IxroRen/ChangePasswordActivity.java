/*
 * Changes the user's password after checking the form locally and then asking the server through
 * KekuApi.changePassword. btnchangePasswordClick checks, in order, the current password against
 * Settings, that the new password matches its confirmation, and the password format. Only when all
 * three pass does it run a background task that stores the reply in changepwdresponse. On success,
 * onPostExecute updates the stored password and shows a dialog; cancelling that dialog stops
 * KekuService, closes the open preference and dialer screens and restarts the app.
 */
package org.IxroRen;

import android.app.Dialog;
import android.app.ProgressDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.AsyncTask;
import android.os.Bundle;
import android.preference.PreferenceManager;
import android.view.View;
import android.widget.EditText;

import com.google.android.apps.analytics.easytracking.TrackedActivity;

import java.io.IOException;

public class ChangePasswordActivity extends TrackedActivity {
	/**
	 * Written on the background thread and read in onPostExecute. If the request throws, it keeps
	 * its previous value; the initial "" contains neither "failed" nor "ok", so that case shows
	 * the failure message.
	 */
	private String changepwdresponse="";
	
	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.old_change_password);

        ActionBar actionBar = (ActionBar) findViewById(R.id.actionbar);
		actionBar.setTitle("Change Password");
        actionBar.setDisplayHomeAsUpEnabled(true);
		actionBar.setHomeLogo(0);
        actionBar.setHomeAction(new ActionBar.Action() {
			@Override
			public void performAction(View view) {
				finish();
			}

			@Override
			public int getDrawable() {
				return 0;
			}

			@Override
			public String getText() {
				return null;
			}
        });
		 
		PreferenceManager.getDefaultSharedPreferences(getApplicationContext());
	}
	
	public void btnchangePasswordClick(View v) throws Exception, IOException
    { 
		EditText newpass = (EditText)findViewById(R.id.txtnewpassword);
		EditText oldpass = (EditText)findViewById(R.id.txtoldpassword);
		EditText confirmpass = (EditText)findViewById(R.id.txtconfirmpassword);
		final String pwd = newpass.getText().toString();
		// Requires 8 to 24 characters, each a letter, digit or one of !@#$%^&+=, with at least one
		// digit and at least one letter.
		final String regex = "^(?=[A-Za-z\\d!@#$%^&+=]{8,24}$)(?=.*\\d)(?=.*[A-Za-z]).*$";
		String currentpass = Settings.getPassword(this);
		
	
		// Each failed check shows its own message and clears only the fields that must be typed
		// again.
		if (oldpass.getText().toString().equals(currentpass))
		{
			if(newpass.getText().toString().equals(confirmpass.getText().toString()))
			{
				if(pwd.matches(regex))
		    	{  
					// A new task is built on each valid click, because an AsyncTask can be
					// executed only once.
					AsyncTask<Void, Void, Void> saveTask = new AsyncTask<Void, Void, Void>() {
			    		ProgressDialog dialog = null;
				   		@Override
				   		protected void onPreExecute() {
				    		dialog = new ProgressDialog(ChangePasswordActivity.this);
				    		dialog.setMessage("Please wait...");
				    		dialog.setIndeterminate(true);
				    		// Not cancelable, so the dialog stays up until the request returns.
				    		dialog.setCancelable(false);
				    		dialog.show();
				        }

				   		@Override
				   		protected Void doInBackground(Void... voids) {
				            try {
								changepwdresponse = KekuApi.changePassword(pwd, ChangePasswordActivity.this);
							} catch (Exception ex) {
								ex.printStackTrace();
							}
				            return null;
				   		}

				   		@Override
						protected void onPostExecute(Void v) {
				   			try {
					       		dialog.dismiss();
					       		dialog = null;
					        } catch(Exception ex) {}

				   			if(KekuApi.NoInternet)
				   				KekuUtil.noInternetErrorDialog(ChangePasswordActivity.this);
				   			else
				   			{
		   			            	// "failed" is tested before "ok", so a reply containing both
		   			            	// counts as a failure; a reply with neither also fails.
		   			            	if(changepwdresponse.contains("failed"))
				   		           KekuUtil.messageDialog(ChangePasswordActivity.this, "Could not change password").show();
				   		        	else {
				   		        		if(changepwdresponse.contains("ok")) 
				   		        		{
				   		        			// The stored and in-memory passwords change only after
				   		        			// the server reports success.
				   		        			Settings.setPassword(ChangePasswordActivity.this, pwd);
				   		        			KekuApi.password = pwd;
				   		                        	KekuApi.passwordChanged = true;	
				   		                        
				   		                        Dialog d = KekuUtil.messageDialog(ChangePasswordActivity.this, "Password changed successfully! KeKu will now restart");
				   		                        // The restart runs only when the success dialog is
				   		                        // cancelled, not when it is shown.
				   		                        d.setOnCancelListener(new DialogInterface.OnCancelListener()
				   		                        {

													@Override
													public void onCancel(DialogInterface dialog) {
														// Hides the service icon before stopping the
														// service, then closes the preference and dialer
														// screens if they are open, and restarts the app.
														if(KekuService.getInstance() != null)
										        		    KekuService.getInstance().showIcon(false);
										        	    	
										        		Intent exitIntent = new Intent(Intent.ACTION_MAIN);
										        		exitIntent.setClass(ChangePasswordActivity.this, KekuService.class);
										        		stopService(exitIntent);

										        		if (LinphonePreferencesActivity.instance() != null) {
										        			LinphonePreferencesActivity.instance().finish();
										        		}
										        		
										        		if (DialerActivity.getDialer()!=null) {
										        			DialerActivity.getDialer().finish();
										        		}
										        		KekuUtil.appRestart(ChangePasswordActivity.this);
										        		finish();													}
				   		                        });
				   		                        d.show();
				   		        		}
				   		        		else
				   		      	          KekuUtil.messageDialog(ChangePasswordActivity.this, "Could not change password").show();
				   		        	}
				   		    	}					   		        	
				   			}
			    		}; 
			    		
					saveTask.execute();
		    	}			
				else
				{
					// Keeps the correct current password and clears only the new and confirmation
					// fields.
					KekuUtil.messageDialog(this, "Incorrect password format.").show();			
					newpass.setText("");
					confirmpass.setText("");
				}				
			}
			else
			{
		    	KekuUtil.messageDialog(this, "Passwords do not match.").show();	
			   	newpass.setText("");
				confirmpass.setText("");
			}		    	
		}
		else 
		{
			// All three fields are cleared because the starting point itself was wrong.
			KekuUtil.messageDialog(this, "Your current password doesn't match our records.").show();
		    oldpass.setText("");
			newpass.setText("");
			confirmpass.setText("");
		}
	}
}
