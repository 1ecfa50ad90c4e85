/*
 * Sends the invites chosen in InviteActivity and reports the outcome to it. onResume copies the
 * serialized contact list and flags from the intent extras, and onCreate shows the SMS template
 * with the typed name put in place of ~username~. The Invite action requires a non-empty name,
 * then runs a background task that calls KekuApi.sendExternalInvites. Each success dialog sets
 * RESULT_FIRST_USER when cancelled, which tells the caller to close as well; the home button
 * returns RESULT_OK instead.
 */
package org.IxroRen;

import com.ixroren.KekuApplication;
import android.app.Dialog;
import android.app.ProgressDialog;
import android.content.DialogInterface;
import android.os.AsyncTask;
import android.os.Bundle;
import android.text.Editable;
import android.text.TextWatcher;
import android.view.View;
import android.widget.EditText;
import android.widget.TextView;

import com.google.android.apps.analytics.easytracking.EasyTracker;
import com.google.android.apps.analytics.easytracking.TrackedActivity;

import java.text.DecimalFormat;
import java.util.ArrayList;

public class InviteSendActivity extends TrackedActivity {
	
	private String contactList;
	private String contactName;
	private String subject;
	private int contactSize;
	private ArrayList<InviteActivity.Contact> contacts = new ArrayList<InviteActivity.Contact>();
	private ArrayList<Boolean> contactHasBoth = new ArrayList<Boolean>();
	private boolean didSelectAll;
		
	private EditText nameView;
	private TextView messageView;
	private boolean isFirstTimeInvite;
	
	private boolean isPersonalInvite;
	private boolean notFromStartup;
	
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		trackTitle = "/InviteFromContacts_Sender";
		
		super.onCreate(savedInstanceState);
		setContentView(R.layout.invite_send);
		
		ActionBar actionBar = (ActionBar) findViewById(R.id.actionbar);
		actionBar.setTitle("Send Invites");
		actionBar.addAction(new ActionBar.Action() {
			@Override
			public void performAction(View view) {
				sendInvites();
			}
			
			@Override
			public int getDrawable() {
				return R.drawable.save_btn;
			}
			
			@Override
			public String getText() {
				return " Invite ";
			}
		});
		actionBar.setDisplayHomeAsUpEnabled(true);
		actionBar.setHomeLogo(0);
		actionBar.setHomeAction(new ActionBar.Action() {

			// RESULT_OK leaves the selection screen open so the user can change the choice.
			public void performAction(View v) {
				setResult(RESULT_OK);
				finish();
			}

			public int getDrawable() {
				return 0;
			}

			public String getText() {
				return null;
			}
		});
		
		nameView = (EditText) findViewById(R.id.invite_send_name);
		
		messageView = (TextView) findViewById(R.id.invite_send_message_tv);
		
		// Falls back to the bundled message when no template is stored or it is empty.
		String smsText = Settings.getInviteSMSTemplate(this);
		if (smsText == null || smsText.equals("") ){
			smsText = getString(R.string.invite_send_message);
		}
		messageView.setText(smsText.replace("~username~", "[Your name]"));
		// The raw template is kept so every keystroke substitutes into the original text, not into
		// the previous preview.
		final String messageText = smsText;
		
		nameView.addTextChangedListener(new TextWatcher(){

			@Override
			public void onTextChanged(CharSequence s, int start, int before,
					int count) {
				// An empty field shows the "[Your name]" placeholder again.
				if (s == null || s.equals("") || s.length() == 0)
				messageView.setText(messageText.replace("~username~", "[Your name]"));
				else 
				messageView.setText(messageText.replace("~username~", s.toString()));
			}

			@Override
			public void beforeTextChanged(CharSequence s, int start, int count,
					int after) {
			}

			@Override
			public void afterTextChanged(Editable s) {
			}
			
		});
	}
	
	/**
	 * Extras are read here, before super.onResume, and stay unset if the intent carries none.
	 */
	public void onResume() {
		Bundle extras =
	            this.getIntent().getExtras();  
			if (extras != null) {
				contactList = extras.getString("contacts");
				didSelectAll = extras.getBoolean("didSelectAll");
				isFirstTimeInvite = extras.getBoolean("isFirstTimeInvite");
				isPersonalInvite = extras.getBoolean("isPersonalInvite");
				contactSize = extras.getInt("size");
				notFromStartup = extras.getBoolean("notFromStartup");
				// Only a personal invite carries a contact name, used in its success message.
				if (isPersonalInvite){
					contactName = extras.getString("contactName");
				} else {
					contactName = "";
				}
			} 
		
		super.onResume();
	}
	
	public void sendInvites() {
		String name = "";
		if (nameView.getText().toString() != null)
			name = nameView.getText().toString();
		// Sending stops here with a prompt while the name is empty.
		if (name.equals("")) { // invalid name
			KekuUtil.messageDialog(this, "Please, enter your name.").show();
		} else {
			final String userName = name;
			EasyTracker.getTracker().trackEvent("app_bttn", "InviteFromContacts_Sender", "InviteSubmitBulk", -1);

		AsyncTask<Void, Void, Void> inviteTask = new AsyncTask<Void, Void, Void>() {
			
			double bonus;
			String shouldGetBonus = "0"; 
			ProgressDialog dialog = new ProgressDialog(InviteSendActivity.this);
			
			@Override
				protected void onPreExecute() {
					super.onPreExecute();
					dialog = new ProgressDialog(InviteSendActivity.this);
					dialog.setMessage("Sending invites...");
					dialog.setIndeterminate(true);
					dialog.setCancelable(false);
					dialog.show();

				subject = userName + " recommends you get the KeKu app";
				
				// The bonus is requested as "1" only when every contact was selected; otherwise
				// "0".
				if (didSelectAll)
					shouldGetBonus = "1";
				else
					shouldGetBonus = "0";
				}

				public Void doInBackground(Void... nothing) {
					// Runs the network call off the UI thread and stores the returned bonus amount
					// for onPostExecute.
					bonus = KekuApi.sendExternalInvites(InviteSendActivity.this, "", "", userName, contactList, shouldGetBonus, "1");
				return null;
				}
				
				protected void onPostExecute(Void v) {
					try {
						dialog.dismiss();
						dialog = null;
					} catch (Exception e) {
					}
					// When KekuApi.NoInternet is set, no dialog is shown and the screen stays
					// open.
					if (!KekuApi.NoInternet)
					{
						if (!isPersonalInvite) {
							if ( notFromStartup ) {
								Dialog d = KekuUtil.messageDialog(InviteSendActivity.this, "Invites sent!");
								d.setOnCancelListener(new DialogInterface.OnCancelListener(){
		
									@Override
									public void onCancel(DialogInterface dialog) {
										setResult(RESULT_FIRST_USER);
										finish();
									}
									
								});
								d.show();
							}
							else {
								// A positive bonus is announced with two decimals, e.g. 2.5 shows
								// "$2.50".
								if (bonus > 0) {						
									DecimalFormat df = new DecimalFormat("0.00");
									String bonusAmt = df.format(bonus);

									Dialog d = KekuUtil.messageDialog(InviteSendActivity.this, "Invites sent! KeKu added $" + bonusAmt + " to your account.");
									d.setOnCancelListener(new DialogInterface.OnCancelListener(){
										@Override
										public void onCancel(DialogInterface dialog) {
											try {
												// Refreshes the account balance; any failure
												// there is ignored so the screen still closes.
												KekuApplication.getKeku().getBalanceManager().updateBalance();
											} catch (Exception e) {
											}
											setResult(RESULT_FIRST_USER);
											finish();
										}
									});
									d.show();
								}
								else {						
									Dialog d = KekuUtil.messageDialog(InviteSendActivity.this, "Invites sent! Start using KeKu. Your first call is free.");
									d.setOnCancelListener(new DialogInterface.OnCancelListener(){
	
										@Override
										public void onCancel(DialogInterface dialog) {
											setResult(RESULT_FIRST_USER);
											finish();
										}
										
									});
									d.show();

								}
							}
						}
						else {
							String message = "Invites sent to " + contactName + "!";
							Dialog d = KekuUtil.messageDialog(InviteSendActivity.this, message);
							d.setOnCancelListener(new DialogInterface.OnCancelListener(){
								@Override
								public void onCancel(DialogInterface dialog) {
									setResult(RESULT_FIRST_USER);
									finish();
								}
							});
							d.show();
						}
						
					}		
					
					
				}
			};
		inviteTask.execute();
		}
	}
}
