/*
 * Lets the user choose device contacts to invite and hands the choice to InviteSendActivity.
 * onCreate fills in the description and bonus text, builds the action bar and select-all box, then
 * starts a background task. That task reads visible contacts from the contacts provider into
 * parallel lists, and on completion wraps them in Contact objects shown by InviteAdapter. Submit
 * gathers checked rows, serializes each Contact into an array string and starts the sender for a
 * result. The notFromStartup flag, read once in onCreate, decides the bonus text, the home action
 * and what skipping does.
 */
package org.IxroRen;

import android.app.Dialog;
import android.app.ProgressDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.database.Cursor;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Bundle;
import android.provider.ContactsContract;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.CheckBox;
import android.widget.CompoundButton;
import android.widget.ListView;
import android.widget.TextView;

import com.google.android.apps.analytics.easytracking.TrackedActivity;

import java.text.DecimalFormat;
import java.util.ArrayList;

public class InviteActivity extends TrackedActivity {
	/**
	 * Replaced with Contact objects by the loader task; the adapter keeps its own reference to
	 * that list.
	 */
	private ArrayList<Contact> contacts = new ArrayList<Contact>();
	/**
	 * Per-contact flags appended by the loader task in the same order as contacts and passed to
	 * InviteAdapter.
	 */
	private ArrayList<Boolean> contactHasPhone = new ArrayList<Boolean>();
	private ArrayList<Boolean> contactHasEmail = new ArrayList<Boolean>();
	private ListView lv = null;
	private InviteAdapter  adapter = null;
	/**
	 * False unless the launching intent sets it; false means the screen was opened at first start,
	 * so a bonus offer and a Skip button are shown.
	 */
	private boolean notFromStartup;
		
	/**
	 * Matched nowhere in onActivityResult, which reacts only to the result code.
	 */
	private int REQUEST_FOR_INVITES_SEND = 212312;
	
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		trackTitle = "/InviteFromContacts_Selector";
		Bundle extras =
            this.getIntent().getExtras();
		super.onCreate(savedInstanceState);
		setContentView(R.layout.invite_friends);
		lv = (ListView) findViewById(R.id.lvinvite_friends);
		
		TextView inviteDescTxt = (TextView) findViewById(R.id.invite_description_tv);
		// The default layout text stays when the stored description is null or empty.
		String inviteText = Settings.getInviteDescription(this);
		if (inviteText != null && !inviteText.equals("")){
			inviteDescTxt.setText(inviteText);
		}
		
		// check if this is the first time they use MyKeKu and they have a first time invite offer.
		if (extras != null){
			notFromStartup = extras.getBoolean("notFromStartup");
		}
		
		if ( !notFromStartup ){
			TextView bonusTxt = (TextView) findViewById(R.id.invite_bonus_text);
			// The offer text is shown only when a positive bonus is stored; otherwise the bonus
			// view is hidden.
			if (Settings.getMaxBonusAmount(this) > 0.0){ // if bonus is > $0, only then can they get invite offer
				inviteText = Settings.getInviteOfferDescription(this);
				if (inviteText != null && !inviteText.equals("") && !inviteText.equals("null")){
					if (inviteText.contains("%s")){
						// Substitutes the bonus amount formatted as money, e.g. a bonus of 5 gives
						// "$5.00".
						inviteText = inviteText.replace("%s", new DecimalFormat("$0.00").format(Settings.getMaxBonusAmount(this)));
					}
					bonusTxt.setText(inviteText);
					bonusTxt.setVisibility(View.VISIBLE);
				} else {
					bonusTxt.setVisibility(View.GONE);
				}
			} else {
				bonusTxt.setVisibility(View.GONE);
			}
		}
		
		ActionBar actionBar = (ActionBar) findViewById(R.id.actionbar);
		actionBar.setTitle("Invite Friends");
		actionBar.setHomeLogo(0);
		if (!notFromStartup){
			// At first start the home slot becomes a Skip button, which goes through the same path
			// as the back key.
			actionBar.setHomeAction(new ActionBar.Action() {
	
				public void performAction(View view) {
					skipInvites();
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

				public void performAction(View v) {
					finish();
				}

				public int getDrawable() {
					return 0;
				}

				public String getText() {
					return "";
				}
				
			});
		}
		
		actionBar.addAction(new ActionBar.Action() {
			
			@Override
			public void performAction(View view) {
				onClickInviteFriends(view);
			}
			
			@Override
			public String getText() {
				return " Submit ";
			}
			
			@Override
			public int getDrawable() {
				return R.drawable.save_btn;
			}
		});
		
		CheckBox selectAllBothBox = (CheckBox) findViewById(R.id.select_all_both_checkbox);
		// Handle Clicking select all on both.
		selectAllBothBox.setOnCheckedChangeListener(new CheckBox.OnCheckedChangeListener() {
			@Override
			public void onCheckedChanged(CompoundButton buttonView,
					boolean isChecked) {
				try {
					// The adapter is null until contacts finish loading, so checking the box
					// earlier is absorbed by the catch.
					InviteAdapter invAdapter = (InviteAdapter) lv.getAdapter();
					// State 2 selects every row and state 1 clears every row; notifyDataSetChanged
					// redraws the checkboxes from the adapter's stored flags.
					if (isChecked)
						invAdapter.setSelectAllBothState(2);
					else if (!isChecked)
						invAdapter.setSelectAllBothState(1);
					invAdapter.notifyDataSetChanged();
				} catch (Exception e) {
				}
			}
			
		});
		
		// The four lists are filled on the worker thread and read only in onPostExecute, which
		// runs on the UI thread after doInBackground returns.
		AsyncTask<Void, Void, Void> getContactsToInvite = new AsyncTask<Void, Void, Void>() {
			
			private ProgressDialog dialog = null;
			ArrayList<String> nonKekuUserIDs = new ArrayList<String>();
			ArrayList<String> contactNames = new ArrayList<String>();
			ArrayList<ArrayList<String>> contactPhones = new ArrayList<ArrayList<String>>();
			ArrayList<ArrayList<String>> contactEmails = new ArrayList<ArrayList<String>>();
			
			@Override
			protected void onPreExecute() {
				dialog = new ProgressDialog(InviteActivity.this);
				dialog.setMessage("Finding contacts to invite...");
				dialog.setIndeterminate(true);
				dialog.show();
			}

			public Void doInBackground(Void... nameAndPassword) {
					
					// Collect the visible phone contacts that have a phone number or an email address.
					ServSyncDbHandler sdb = new ServSyncDbHandler(InviteActivity.this);
					
					Uri uri = ContactsContract.Contacts.CONTENT_URI;
					// Column order matters: index 2 below is HAS_PHONE_NUMBER.
					String[] projection = new String[]{ContactsContract.Contacts._ID, ContactsContract.Contacts.DISPLAY_NAME, ContactsContract.Contacts.HAS_PHONE_NUMBER};
					String sortOrder = ContactsContract.Contacts.DISPLAY_NAME+" COLLATE LOCALIZED ASC";
					// Only contacts in visible groups are returned, sorted by display name.
					String Where = ContactsContract.Contacts.IN_VISIBLE_GROUP + "=1 " ;
					Cursor cursor = getContentResolver().query(uri, projection, Where, null, sortOrder);
					
					while(cursor.moveToNext()) {
						String contactid=cursor.getString(cursor.getColumnIndex(ContactsContract.Contacts._ID));
						String contactName=cursor.getString(cursor.getColumnIndex(ContactsContract.Contacts.DISPLAY_NAME));
						boolean hasPhone = false;
						boolean hasEmail = false;
						
						if (cursor.getString(2).equals("1")) {	//The contact has a phone number
							hasPhone = true;
							// Reused Where string selects the phone rows of the current contact by
							// its id.
							Where = ContactsContract.CommonDataKinds.Phone.CONTACT_ID+" = "+contactid;
							Cursor contact_phones=getContentResolver().query(ContactsContract.CommonDataKinds.Phone.CONTENT_URI,new String[] {ContactsContract.CommonDataKinds.Phone.NUMBER},Where,null,null);
							ArrayList<String> phones = new ArrayList<String>();
							
							while(contact_phones!=null && contact_phones.moveToNext()) {
								
								// Each stored number has gone through KekuApi.Phone2Number.
								String number= KekuApi.Phone2Number(contact_phones.getString(0));
								phones.add(number);
								number=sdb.getCountryCode(number)+number;
							}
							contactPhones.add(phones);
							contact_phones.close();
						}

						Where = ContactsContract.CommonDataKinds.Email.CONTACT_ID+" = "+contactid;
						Cursor contact_emails= getContentResolver().query(ContactsContract.CommonDataKinds.Email.CONTENT_URI,
								new String[] {ContactsContract.CommonDataKinds.Email.DATA },
								Where, null, null);
						
						// A contact counts as having email only when the email query returns at
						// least one row.
						if (contact_emails != null && contact_emails.getCount() > 0) {
							hasEmail = true;
							ArrayList<String> emails = new ArrayList<String>();
							while(contact_emails!=null && contact_emails.moveToNext()) {
								String email= contact_emails.getString(0);
								emails.add(email);
							}
							contactEmails.add(emails);
						}
						contact_emails.close();
						
						
						// Keep contacts with a phone number or an email; pad the missing list with null
						// so that phones and emails stay aligned with the contact index.
						if ( hasPhone || hasEmail) {
						nonKekuUserIDs.add(contactid);
						contactNames.add(contactName);
						contactHasPhone.add(hasPhone);
						contactHasEmail.add(hasEmail);
						}
						if ( hasPhone && !hasEmail ) {
							contactEmails.add(null);
						} else if ( !hasPhone && hasEmail){
							contactPhones.add(null);
						}
						
					}
					cursor.close();
					sdb.close();
				
				return null;
				
			}
			
			protected void onPostExecute(Void v) {
				
				try {
					dialog.dismiss();
				} catch (Exception e) {
				}
				// Builds one Contact per kept id; a null phones or emails entry marks the kind the
				// contact lacks.
				contacts = new ArrayList<Contact>();
				for (int i=0 ; i < nonKekuUserIDs.size(); i++)
					contacts.add(new Contact(nonKekuUserIDs.get(i), contactNames.get(i), contactPhones.get(i), contactEmails.get(i)));
				// All rows start unchecked; the adapter is attached only here, so Submit before
				// this point finds no adapter and returns.
				adapter = new InviteAdapter(InviteActivity.this, contacts, contactHasPhone, contactHasEmail);
				lv.setAdapter(adapter);
			}
			
		};
		getContactsToInvite.execute();
	}
	
	/**
	 * Back is routed through skipInvites, so at first start it shows a message instead of closing
	 * at once.
	 */
	public void onBackPressed(){
		skipInvites();
	}
	
	/**
	 * Opened from elsewhere, the screen closes with RESULT_OK at once; at first start it closes
	 * only when the message dialog is cancelled.
	 */
	public void skipInvites(){
		if ( notFromStartup ){
			setResult(RESULT_OK);
			finish();
		} else {
			Dialog d = KekuUtil.messageDialog(this, "You can invite friends later. Start using KeKu. Your first call is free.");
			d.setOnCancelListener(new DialogInterface.OnCancelListener(){
	
				@Override
				public void onCancel(DialogInterface dialog) {
					setResult(RESULT_OK);
					InviteActivity.this.finish();
				}
				
			});
			d.show();
		}
	}
	
	public void onClickInviteFriends(View v) {
		// The button is disabled while the payload is built and re-enabled on every path.
		v.setEnabled(false);
		InviteAdapter invAdapter = (InviteAdapter) lv.getAdapter();
		if (invAdapter == null) {
			v.setEnabled(true);
			return;
		}
		
		ArrayList<Contact> contactList = invAdapter.getContacts();
		ArrayList<Boolean> bothChecked = invAdapter.getIsBothChecked();
		int contactCount = 0;		
		StringBuilder sb = new StringBuilder(); 
		boolean addedContact = false;
		sb.append("[");
		// Serializes checked rows as a comma-separated array, e.g. two checked contacts give
		// "[c1,c2]" where each ci comes from toInviteString; the flag puts commas only between
		// items.
		for (int i = 0; i < contactList.size(); i++) {
			if (bothChecked.get(i)) {
				if (addedContact)
					sb.append(",");
				else
					addedContact = true;
				contactCount++;
				sb.append(contactList.get(i).toInviteString());
			}
		}
		
		sb.append("]");
		
		
		if (contactCount == 0){
			KekuUtil.messageDialog(this, "No contacts selected.").show();
		} else {
			Intent intent = new Intent(this, InviteSendActivity.class);  
	        intent.putExtra("contacts", sb.toString());
	        intent.putExtra("size", contactCount);  
			// didSelectAll is true only when every loaded contact was checked; the sender uses it
			// to ask for the bonus.
			if (contactCount == contactList.size())
				intent.putExtra("didSelectAll", true);
			else
				intent.putExtra("didSelectAll", false);
			
			// check if this is the first time they use MyKeKu
			if ( notFromStartup ){
				intent.putExtra("notFromStartup", notFromStartup);
				intent.putExtra("isFirstTimeInvite", false);
			} else {
				intent.putExtra("isFirstTimeInvite", true);
			}

			intent.putExtra("isPersonalInvite", false);
			// The sender reports RESULT_FIRST_USER after invites are sent, which onActivityResult
			// treats as the signal to close.
			startActivityForResult(intent, REQUEST_FOR_INVITES_SEND);
		}
			
		v.setEnabled(true);

	}
	
	public void onActivityResult(int requestCode, int resultCode, Intent data) {
		// Any other result, such as RESULT_OK from the sender's home button, keeps this screen
		// open for another selection.
		if (resultCode == RESULT_FIRST_USER){
			finish();
		} else {
			return;
		}
	}
	
	/*********************/
	/* The list adapter  */
	/*********************/

	class InviteAdapter extends BaseAdapter {
		private ArrayList<Contact> contacts = null;
		private ArrayList<Boolean> contHasBoth = new ArrayList<Boolean>();
		private ArrayList<Boolean> contHasPhones = null;
		private ArrayList<Boolean> contHasEmails = null;
		/**
		 * Select-all state: -1 initial or reset, 1 all cleared, 2 all selected, 0 a row was
		 * unchecked while all were selected.
		 */
		private int selectAllBoth = -1;
		/**
		 * Row indexes the select-all actions apply to; the constructor fills it with every index.
		 */
		private ArrayList<Integer> bothFilter = new ArrayList<Integer>();
		private ArrayList<Boolean> isBothChecked = new ArrayList<Boolean>();		

		private LayoutInflater mInflater;

		public InviteAdapter(Context c, ArrayList<Contact> cont, ArrayList<Boolean> cPhones, ArrayList<Boolean> cEmails) {
			mInflater = LayoutInflater.from(c);
			contacts = cont;
			contHasPhones = cPhones;
			contHasEmails = cEmails;
			
			// Every row starts with its checkbox shown and unchecked.
			for (int i = 0; i < contacts.size(); i++) {
				bothFilter.add(i);
				contHasBoth.add(true);
				isBothChecked.add(false);
			}
		}
		
		public void refresh() {
			for (int i = 0; i < contacts.size(); i++) {
				if (contHasBoth.get(i))
					bothFilter.add(i);
			}
		}
		
		/**
		 * Inserts at the top, so existing indexes in bothFilter shift up by one before index 0 is
		 * added for the new, pre-checked contact.
		 */
		public void addContact(Contact c) {
			contacts.add(0, c);
			for (int i = 0; i < bothFilter.size(); i++) 
				bothFilter.set(i, bothFilter.get(i)+1);
			
			contHasBoth.add(0, true);
			bothFilter.add(0, 0);
			
			isBothChecked.add(0, true);
			
			
		}
		
		public int getCount() {
			return contacts.size();
		}
		
		/*
		 * The parent makes the call to the view hierarchy visible row-by-row
		 * We assume this is a not-so-long list, and thus are not doing
		 * any caching or other optimizations
		 */
		public View getView(final int position, View convertView, ViewGroup parent) {
			if (convertView == null) {
				convertView = mInflater.inflate(R.layout.listviewinvitefriends, null);
			}
			
			CheckBox bothcb = (CheckBox) convertView.findViewById(R.id.invite_both_checkbox);
			bothcb.setOnCheckedChangeListener(new CheckBox.OnCheckedChangeListener() {
				public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
					isBothChecked.set(position, isChecked);
					// Unchecking one row after select-all marks the state as 0.
					if (!isChecked && selectAllBoth == 2)
						selectAllBoth = 0;
					if (isChecked && selectAllBoth != 2) {
						int i;
						for (i = 0; i < bothFilter.size(); i++) {
							if (!isBothChecked.get(bothFilter.get(i)))
								break;
						}
					}
				}
			});
			
			TextView tv = (TextView) convertView.findViewById(R.id.invite_name_textview);
			
			int newPos = position;

			tv.setText(contacts.get(newPos).name);
			if (contHasBoth.get(newPos)) {
				bothcb.setVisibility(View.VISIBLE);
				// setChecked runs after the new listener is attached, so it writes the stored
				// value back to the same index.
				bothcb.setChecked(isBothChecked.get(newPos));
			} 
			return convertView;
		}

		public boolean isEmpty() {
			return (contacts.size() == 0);
		}

		public boolean areAllItemsEnabled() {
			return true;
		}

		public boolean isEnabled(int position) {
			return true;
		}

		public long getItemId(int position) {
			return position;
		}

		public Object getItem(int position) {
			return contacts.get(position);
		}
		
		public ArrayList<Contact> getContacts() {
			return contacts;
		}
		
		/**
		 * In state 0 the call only resets to -1 and leaves rows as they are; otherwise a request
		 * equal to the current state is ignored. Trace: select all gives 2, unchecking a row gives
		 * 0, a clear request then gives -1 with rows unchanged, and a later select request gives 2
		 * again.
		 */
		public void setSelectAllBothState(int state) {
			if (selectAllBoth == 0) {
				selectAllBoth = -1;				
			}
			else if (selectAllBoth != state) {					
				switch (state) {
				case 1: // Unselect all
					for (int i = 0; i < bothFilter.size(); i++)
						isBothChecked.set(bothFilter.get(i), false);
					selectAllBoth = state;
					break;
				case 2: // Select all
					for (int i = 0; i < bothFilter.size(); i++)
						isBothChecked.set(bothFilter.get(i), true);			
					selectAllBoth = state;
					break;				
				}
			}
		}
		
		public int getSelectAllBothState() {
			return selectAllBoth;
		}

		public ArrayList<Boolean> getIsBothChecked() {
			return isBothChecked;
		}
		
		public ArrayList<Boolean> getHasBoth() {
			return contHasPhones;
		}
				
		public ArrayList<Boolean> getHasPhone() {
			return contHasPhones;
		}
		
		public ArrayList<Boolean> getHasEmail() {
			return contHasEmails;
		}

	}
	
	/****************/
	/* Contact info */
	/****************/

	class Contact {
		String id = "";
		String name = "";
		ArrayList<String> phones = null;
		ArrayList<String> emails = null;

		public Contact(String i, String n, ArrayList<String> p, ArrayList<String> e) {
			id = i;
			name = n;
			phones = p;
			emails = e;
		}

		
		/**
		 * Builds a two-element array of phone and email string arrays, e.g. two phones and one
		 * email give [["p1","p2"],["e1"]], and no phones give [[],["e1"]]; phones go through
		 * KekuApi.Phone2Number and emails through KekuUtil.prepForJSON.
		 */
		public String toInviteString() {
			String result = "[";
			
			if (phones != null && phones.size() > 0) {
				result = result + "[\"" + KekuApi.Phone2Number(phones.get(0)) + "\"";
				for (int i = 1; i < phones.size(); i++) {
					result = result + ",\"" + KekuApi.Phone2Number(phones.get(i)) + "\"";
				}
				result = result + "],";
			}
			else {
				result = result + "[],";
			}

			if (emails != null && emails.size() > 0) {
				result = result + "[\"" + KekuUtil.prepForJSON(emails.get(0)) + "\"";
				for (int i = 1; i < emails.size(); i++) {
					result = result + ",\"" + KekuUtil.prepForJSON(emails.get(i)) + "\"";
				}
				result = result + "]";
			}
			else {
				result = result + "[]";
			}
			
			return result + "]";
		}

	}

	
}
