/*
 * Lets the user pick a recipient from the device contacts or type a number, looks up a per-message
 * rate in the background, and queues a text with a fixed suffix for sending. Typing in the search
 * box runs a prefix query against contact phone numbers and names and rebuilds the list adapter.
 * Choosing a row, or moving to the message field with unmatched text, starts an AsyncTask that
 * fetches the rate; if the box still holds the same name, the task stores the selection and
 * enables Send. Send needs a caller ID; without one it first starts EnterPhoneActivity and
 * continues in onActivityResult. A queued message goes into MessagesActivity.ordersToUpdate2 and
 * the activity finishes with RESULT_FIRST_USER, while cancelling finishes with RESULT_OK.
 */
package org.IxroRen;

import android.app.Activity;
import android.app.Dialog;
import android.content.ContentUris;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.database.Cursor;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Bundle;
import android.provider.ContactsContract;
import android.provider.ContactsContract.CommonDataKinds;
import android.text.Editable;
import android.text.TextWatcher;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.inputmethod.InputMethodManager;
import android.widget.AdapterView;
import android.widget.BaseAdapter;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.TextView;

import com.google.android.apps.analytics.easytracking.EasyTracker;
import com.google.android.apps.analytics.easytracking.TrackedActivity;

import java.io.IOException;
import java.io.InputStream;
import java.text.DecimalFormat;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.HashMap;

/**
 * Screen state lives in fields shared by the search watcher, the rate tasks and the send path. The
 * selected* fields are filled only when a rate lookup completes for the name still in the search
 * box, and every edit to the box clears them.
 */
public class MessageCreateActivity extends TrackedActivity{

	
	//part of top bar
	private ActionBar actionBar;	
	
	private Button sendBttn;
	private TextView messageEndTxt;
	private EditText messageTxt;
	private EditText contactSearch;
	private ListView contactListView;
	
	/**
	 * Parallel lists: index i in each describes the same phone row. The watcher replaces all three
	 * and builds a new adapter over them rather than changing them in place.
	 */
	private ArrayList<String> contactIDs;
	private ArrayList<String> contactNames;
	private ArrayList<String> contactPhones;
	private ContactListAdapter adapter;

	/**
	 * True only after a list row was picked. It is set after the setText call in
	 * chooseNumberAndGetRate because that setText fires afterTextChanged, which resets it to
	 * false.
	 */
	private boolean contactSelected;
	private LinearLayout messageLinearLayout;
	
	/**
	 * These stay empty until a rate lookup succeeds for the current search text; sendClick treats
	 * an empty or null selectedPhone as no recipient.
	 */
	private String selectedContactName = "";
	private String selectedPhone = "";
	private String selectedContactID = "";
	
	/**
	 * Suffixes shown after the message. sendMessage always appends messageEndText to the stored
	 * text, while the free variant is only displayed and stripped on retry.
	 */
	private String messageEndText = " - Sent via KeKu";
	private String freeMessageEndText = " - Sent free via KeKu";
	/**
	 * Request code passed to startActivityForResult and matched in onActivityResult.
	 */
	private int REQUEST_FOR_VALID_NUMBER = 10050;
	private TextView rateTv;
	private boolean extrasApplied = false;

	@Override
	public void onCreate(Bundle savedInstanceState) {
		trackTitle = "/TextingCreate";
		super.onCreate(savedInstanceState);
		contactSelected = false;
		setContentView(R.layout.texting_create);

		actionBar = (ActionBar)findViewById(R.id.actionbar);
		actionBar.setTitle("Create Text");
		actionBar.setDisplayHomeAsUpEnabled(true);
		actionBar.setHomeLogo(0);
		// The home action discards the draft by finishing with RESULT_OK.
		actionBar.setHomeAction(new ActionBar.Action() {
			public void performAction(View view) {
				cancelMessage();						
			}

			public int getDrawable() {					
				return 0;
			}

			@Override
			public String getText() {
				return "";
			}
		});

		contactIDs = new ArrayList<String>();
		contactNames = new ArrayList<String>();
		contactPhones = new ArrayList<String>();

		contactListView = (ListView)findViewById(R.id.texting_contact_lv);
		messageLinearLayout = (LinearLayout)findViewById(R.id.texting_input_message_ll);

		// Starts with empty lists, so the list shows nothing until text is typed.
		adapter = new ContactListAdapter(this,contactIDs,contactNames,contactPhones);
		contactListView.setAdapter(adapter);


		contactSearch = (EditText)findViewById(R.id.texting_contact_search);
		contactSearch.addTextChangedListener(new TextWatcher(){
			public void onTextChanged(CharSequence s, int start, int before,
					int count) {
			}
			public void beforeTextChanged(CharSequence s, int start, int count,
					int after) {				
			}

			// Any change to the search text invalidates the current recipient: selection, rate,
			// suffix and Send are reset before the new query runs. This also fires for the
			// programmatic setText calls elsewhere in this class.
			public void afterTextChanged(Editable s) {
				contactSelected = false;
				if(contactListView.getVisibility() == View.INVISIBLE){
					contactListView.setVisibility(View.VISIBLE);
				}
				messageEndTxt.setText("");
				rateTv.setText("");
				selectedContactID = "";
				selectedContactName = "";
				selectedPhone = "";
				sendBttn.setEnabled(false);


				String nameOrPhone = s.toString().trim();
				// Blank or whitespace-only input clears the list without querying.
				if(nameOrPhone.equals("")){
					contactIDs = new ArrayList<String>();
					contactNames = new ArrayList<String>();
					contactPhones = new ArrayList<String>();
					adapter = new ContactListAdapter(MessageCreateActivity.this,contactIDs,contactNames,contactPhones);
					contactListView.setAdapter(adapter);
					contactListView.invalidate();
				}else{

					// When isNumericOnly accepts the text, it is searched both as a number and as
					// a name; otherwise only the display name is matched.
					boolean isPhone = false;
					if(KekuUtil.isNumericOnly(nameOrPhone))
						isPhone = true;

					String phoneNumber = nameOrPhone;
					if(phoneNumber != null && !phoneNumber.equals("")){
						phoneNumber = KekuUtil.stripSymbols(phoneNumber);
					}

					// The country code comes from the local database for the stripped number and
					// is used only to add a second number pattern without that prefix.
					ServSyncDbHandler sdb = new ServSyncDbHandler(MessageCreateActivity.this);
					String countryCode = sdb.getCountryCode(phoneNumber);
					sdb.close();

					// SQL expression that removes '-', '.', spaces and parentheses from the stored
					// number (data1) so it can be compared with the stripped input.
					String formatPhoneInQuery = "replace(replace(replace(replace(replace(data1,'-',''),'.',''),' ',''),'(',''),')','')";
					String[] projection = new String[]{ 
							CommonDataKinds.Phone._ID,
							CommonDataKinds.Phone.TYPE,
							CommonDataKinds.Phone.NUMBER,
							CommonDataKinds.Phone.CONTACT_ID,
							CommonDataKinds.Phone.LABEL,
							CommonDataKinds.Phone.RAW_CONTACT_ID, 
							CommonDataKinds.Phone.LOOKUP_KEY ,
							CommonDataKinds.Phone.DISPLAY_NAME};

					String where = "";
					ArrayList<String> whereArgs = new ArrayList<String>();
					// Example: input 15551234 with a country code of 1 gives (clean(data1) like
					// '15551234%' or clean(data1) like '5551234%') or display_name like
					// '15551234%'. Without a matching code, the second number pattern is left out.
					// The trailing '%' makes every test a prefix match.
					if(isPhone)
					{
						where = "(" + formatPhoneInQuery + " like ?";
						whereArgs.add(phoneNumber + "%");
						if(countryCode != null && countryCode.length() > 0 && phoneNumber.startsWith(countryCode)){
							where += " or " + formatPhoneInQuery + " like ?)";
							whereArgs.add(phoneNumber.substring(countryCode.length()) + "%");
						}else
							where += ")";
						where += " or " + CommonDataKinds.Phone.DISPLAY_NAME + " like ?";
						whereArgs.add(nameOrPhone + "%");
					}else{
						where = CommonDataKinds.Phone.DISPLAY_NAME + " like ?";
						whereArgs.add(nameOrPhone + "%");
					}
					
					// Rows are ordered by display name under the localized collation, and a
					// contact with several numbers yields one row per number.
					String sortOrder = CommonDataKinds.Phone.DISPLAY_NAME  + " COLLATE LOCALIZED ASC";

					//Get Cursor to the matching phone numbers and display names
					Cursor cr_phones = getContentResolver().query(CommonDataKinds.Phone.CONTENT_URI, projection, where,
							whereArgs.toArray(new String[whereArgs.size()]),sortOrder);

					ArrayList<String> tempIDs = new ArrayList<String>();
					ArrayList<String> tempNames = new ArrayList<String>();
					ArrayList<String> tempPhones = new ArrayList<String>();

					while(cr_phones.moveToNext()){
						// Phone.DATA is the same data1 column as Phone.NUMBER in the projection,
						// and Contacts.DISPLAY_NAME names the same display_name column.
						String contactName = cr_phones.getString(cr_phones.getColumnIndex(ContactsContract.Contacts.DISPLAY_NAME));
						String contactID = cr_phones.getString(cr_phones.getColumnIndex(ContactsContract.CommonDataKinds.Phone.CONTACT_ID));
						String contactPhone = cr_phones.getString(cr_phones.getColumnIndex(ContactsContract.CommonDataKinds.Phone.DATA));

						tempIDs.add(contactID);
						tempNames.add(contactName);
						tempPhones.add(contactPhone);
					}
					
					cr_phones.close();
					// The fresh lists are swapped in and wrapped in a new adapter; the old adapter
					// keeps the previous lists.
					contactIDs = tempIDs;
					contactNames = tempNames;
					contactPhones = tempPhones;

					adapter = new ContactListAdapter(MessageCreateActivity.this,contactIDs,contactNames,contactPhones);
					contactListView.setAdapter(adapter);
					contactListView.invalidate();

				}
			}    
		});


		messageEndTxt = (TextView)findViewById(R.id.texting_input_message_end);
		messageTxt = (EditText)findViewById(R.id.texting_input_message);
		// Tapping anywhere on the message area moves focus to the message field, which can trigger
		// the focus listener below.
		messageLinearLayout.setOnClickListener(new View.OnClickListener() {			
			public void onClick(View v) {
				messageTxt.requestFocus();				
			}
		});
		messageTxt.setOnFocusChangeListener(new View.OnFocusChangeListener() {			
			public void onFocusChange(View v, boolean hasFocus) {
				// When focus reaches the message field and the search text is non-empty but no row
				// was picked, the typed text itself becomes the recipient: id -1, with the text as
				// both name and phone.
				if(hasFocus && !contactSelected && !contactSearch.getText().toString().equals("")){
					final HashMap<String,String> data = new HashMap<String,String>();
					data.put("id", "-1");
					data.put("name", contactSearch.getText().toString());
					data.put("phone", contactSearch.getText().toString());

					// Setting the same text still fires afterTextChanged, which reruns the query
					// and reshows the list, so the list is hidden afterwards.
					contactSearch.setText(data.get("name"));
					rateTv.setText("");
					contactListView.setVisibility(View.INVISIBLE);

					// Same rate lookup and result handling as in chooseNumberAndGetRate, applied
					// to the typed text.
					AsyncTask<Void,Void,Void> getRatesTask = new AsyncTask<Void,Void,Void>(){

						HashMap<String,ArrayList<String>> rates;
						ArrayList<String> phones = new ArrayList<String>();

						@Override
						protected void onPreExecute() {
							super.onPreExecute();
							phones.add(KekuApi.Phone2Number(data.get("phone")));
							rates = new HashMap<String,ArrayList<String>>();
						}
						@Override
						protected Void doInBackground(Void... params) {
							try {
								rates = KekuApi.getRatesForNumbers(MessageCreateActivity.this,phones);
							} catch (Exception e) {}
							return null;
						}

						@Override
						protected void onPostExecute(Void result) {
							boolean isLocalNumber = false;

							String rateTxt;
							String rate;
							boolean isUnsupportedCountry = false;

							if(KekuApi.NoInternet || rates == null || !(rates.size() > 0))
								rateTxt = "?";
							else{
								try{
								rate = rates.get(KekuApi.Phone2Number(data.get("phone"))).get(2);
								if(rate == null || rate.equals(""))
									rateTxt = "?";							
								else if(rate.equals("(null)"))
									rateTxt = "Loading";
								else if(rate.equals("null") || rate.equals("unknown"))
									rateTxt = "?";
								else{
									if(Double.parseDouble(rate) == -1){
										rateTxt = "?";
										isUnsupportedCountry = true;
									}
									else{
										DecimalFormat df = new DecimalFormat("0.00");
										rateTxt = df.format(Double.parseDouble(rate)) + "¢";
										if(rateTxt.equals("0.00" + '\u00A2'))
											rateTxt = "Free";
									}
								}
								}catch(Exception exc){ rateTxt = "?"; }
							}
							try{
								String localNumber = rates.get(KekuApi.Phone2Number(data.get("phone"))).get(3);
								if(localNumber != null && !localNumber.equals("") && 
										!localNumber.equals("-1"))
									isLocalNumber = true;
							}catch(Exception exc){}

							if(contactSearch.getText().toString().equals(data.get("name"))){
								sendBttn.setEnabled(true);
								rateTv.setText(rateTxt);
								selectedContactID = data.get("id");
								selectedContactName = data.get("name");
								selectedPhone = KekuApi.Phone2Number(data.get("phone"));
								if(rateTxt.equals("Free"))
									messageEndTxt.setText(freeMessageEndText);
								else
									messageEndTxt.setText(messageEndText);

								try{
									if(!KekuApi.NoInternet)
										checkCountrySupported(isUnsupportedCountry, isLocalNumber);
								}catch(Exception exc){}															


							}

						}

					};
					getRatesTask.execute();

				}
			}
		});
		
		
		rateTv = (TextView)findViewById(R.id.texting_rate_tv);
		contactListView.setOnItemClickListener(new AdapterView.OnItemClickListener() {

			public void onItemClick(AdapterView<?> arg0, View arg1, int position,
					long id) {
				final HashMap<String,String> data = adapter.getItem(position);
				chooseNumberAndGetRate(data);
			}
		});


		sendBttn = (Button)findViewById(R.id.texting_send_bttn);
		sendBttn.setEnabled(false);

	}

	/**
	 * Selects one contact row and fetches its rate off the UI thread. The search box is set first,
	 * so its watcher clears the old selection. After that, this method marks a contact as chosen,
	 * hides the list and keeps Send disabled until the rate task ends.
	 */
	public void chooseNumberAndGetRate(final HashMap<String,String> data){
		
		contactSearch.setText(data.get("name"));
		contactSelected = true;
		messageTxt.requestFocus();
		
		rateTv.setText("");
		contactListView.setVisibility(View.INVISIBLE);
		
		sendBttn.setEnabled(false);
		// onPreExecute runs on the UI thread and builds a one-number request. doInBackground calls
		// the rate API; on any exception it leaves rates as the empty map, which onPostExecute
		// shows as '?'.
		AsyncTask<Void,Void,Void> getRatesTask = new AsyncTask<Void,Void,Void>(){
			
			HashMap<String,ArrayList<String>> rates;
			ArrayList<String> phones = new ArrayList<String>();
			
			@Override
			protected void onPreExecute() {
				super.onPreExecute();
				phones.add(KekuApi.Phone2Number(data.get("phone")));
				rates = new HashMap<String,ArrayList<String>>();
			}
			@Override
			protected Void doInBackground(Void... params) {
				try {
					rates = KekuApi.getRatesForNumbers(MessageCreateActivity.this,phones);
				} catch (Exception e) {}
				return null;
			}
			
			@Override
			protected void onPostExecute(Void result) {
				boolean isLocalNumber = false;
				
				String rateTxt;
				String rate;
				boolean isUnsupportedCountry = false;
				
				// Each rate entry is a list whose element 2 holds the rate and element 3 the
				// local-number marker. No network or no entries gives '?'. Empty, 'null' or
				// 'unknown' also gives '?', and '(null)' gives 'Loading'. A rate of -1 gives '?'
				// and flags the country as unsupported. Any other value is shown in cents with two
				// decimals: '1.5' shows as 1.50¢, and '0.004' rounds to 0.00¢, which shows as
				// Free. A missing entry or unparsable value throws and ends as '?'.
				if(KekuApi.NoInternet || rates == null || !(rates.size() > 0))
					rateTxt = "?";
				else{
					try{
					rate = rates.get(KekuApi.Phone2Number(data.get("phone"))).get(2);
					if(rate == null || rate.equals(""))
						rateTxt = "?";							
					else if(rate.equals("(null)"))
						rateTxt = "Loading";
					else if(rate.equals("null") || rate.equals("unknown"))
						rateTxt = "?";
					else{
						if(Double.parseDouble(rate) == -1){
							rateTxt = "?";
							isUnsupportedCountry = true;
						}
						else{
							DecimalFormat df = new DecimalFormat("0.00");
							rateTxt = df.format(Double.parseDouble(rate)) + "¢";
							if(rateTxt.equals("0.00" + '\u00A2'))
								rateTxt = "Free";
						}
					}
					}catch(Exception exc){ rateTxt = "?"; }
				}
				// Any value other than empty or -1 marks the number as a local number, which
				// checkCountrySupported then rejects.
				try{
					String localNumber = rates.get(KekuApi.Phone2Number(data.get("phone"))).get(3);
					if(localNumber != null && !localNumber.equals("") && 
							!localNumber.equals("-1"))
						isLocalNumber = true;
				}catch(Exception exc){}
				
				// Results are applied only if the search box still holds the same name, so a
				// lookup that finishes after the user typed something else is dropped. Send is
				// enabled even when the rate shows '?'.
				if(contactSearch.getText().toString().equals(data.get("name"))){
					sendBttn.setEnabled(true);
					rateTv.setText(rateTxt);
					selectedContactID = data.get("id");
					selectedContactName = data.get("name");
					selectedPhone = KekuApi.Phone2Number(data.get("phone"));
					// The displayed suffix follows the rate: the free one is shown only when the
					// rate text is Free.
					if(rateTxt.equals("Free"))
						messageEndTxt.setText(freeMessageEndText);
					else
						messageEndTxt.setText(messageEndText);
									
					// The support check is skipped offline, since no rate could be fetched then.
					try{
						if(!KekuApi.NoInternet)
						checkCountrySupported(isUnsupportedCountry, isLocalNumber);
					}catch(Exception exc){}															
					
					
				}
				
			}
			
		};
		getRatesTask.execute();
	}
	
	
	@Override
	protected void onResume() {

		// The launch extras are applied on the first resume only, so later returns to the
		// foreground keep the user's edits.
		Bundle extras = getIntent().getExtras();

		if (extras != null && !extrasApplied) {
			extrasApplied = true;
			
			// Coming from a contact screen: either preset search text, which runs a search through
			// the watcher, or a fully specified contact. The search box is then disabled so the
			// recipient cannot be changed.
			boolean isFromContact = extras.getBoolean("fromContact");
			if(isFromContact){
				String searchText = extras.getString("contactSearchText");
				if(searchText != null && !searchText.equals("")){
					contactSearch.setText(searchText);
				}else{
					String contactID = extras.getString("contactID");
					String contactName = extras.getString("contactName");
					String contactPhone = extras.getString("contactPhone");
	
					HashMap<String,String> data = new HashMap<String,String>();
					data.put("id", contactID);
					data.put("name", contactName);
					data.put("phone", contactPhone);
					
					chooseNumberAndGetRate(data);
					
					messageTxt.requestFocus();
				}
				
				contactSearch.setEnabled(false);
				
			}else{
			
				// A retry reselects the recipient and restores the message body.
				boolean retryMessage = extras.getBoolean("retryMessage");
				if(retryMessage){
	
					String contactID = extras.getString("contactID");
					String contactName = extras.getString("contactName");
					String contactPhone = extras.getString("contactPhone");
	
					HashMap<String,String> data = new HashMap<String,String>();
					data.put("id", contactID);
					data.put("name", contactName);
					data.put("phone", contactPhone);
					chooseNumberAndGetRate(data);
	
					String message = extras.getString("message");
				
					// The body is cut at the first suffix found after position 0. Example: 'Hi'
					// plus messageEndText gives index 2 and restores 'Hi'. A suffix at position 0,
					// or no suffix, leaves the message whole.
					int indexOf;
					if(message.indexOf(messageEndText) > 0)
						indexOf = message.indexOf(messageEndText);
					else
						indexOf = message.indexOf(freeMessageEndText);
	
					if(indexOf > 0)
						message = message.substring(0, indexOf);
	
					messageTxt.setText(message);
					messageTxt.requestFocus();
				}

			}
			
		}
		super.onResume();
	}

	/**
	 * Leaves without queuing anything. RESULT_OK separates this exit from the RESULT_FIRST_USER
	 * one used after a message is queued.
	 */
	public void cancelMessage(){
		setResult(Activity.RESULT_OK);
		finish();
	}

	/**
	 * Disables the button while it runs and re-enables it at the end. Without a stored caller ID,
	 * it hides the keyboard and asks for one through EnterPhoneActivity, and the message is then
	 * queued in onActivityResult. With a caller ID, a successfully queued message finishes the
	 * activity.
	 */
	public void sendClick(View v) throws Exception, IOException{
		EasyTracker.getTracker().trackEvent("app_bttn", "bttn_click", "SendText", -1);

		v.setEnabled(false);
		if(selectedPhone != null && !selectedPhone.equals("")){

			if(Settings.getCallerID(this) == null || Settings.getCallerID(this).equals("")){
				InputMethodManager imm = (InputMethodManager)getSystemService(
						Context.INPUT_METHOD_SERVICE);
				imm.hideSoftInputFromWindow(contactSearch.getApplicationWindowToken(), 0);
				imm.hideSoftInputFromWindow(messageTxt.getApplicationWindowToken(), 0);

				Intent intent = new Intent();
				intent.setClass(this, EnterPhoneActivity.class);
				startActivityForResult(intent, REQUEST_FOR_VALID_NUMBER);
			}else{

				if(sendMessage()){
					setResult(Activity.RESULT_FIRST_USER);
					finish();
				}
				InputMethodManager imm = (InputMethodManager)getSystemService(
						Context.INPUT_METHOD_SERVICE);
				imm.hideSoftInputFromWindow(contactSearch.getApplicationWindowToken(), 0);
				imm.hideSoftInputFromWindow(messageTxt.getApplicationWindowToken(), 0);
			}
		}else
			KekuUtil.messageDialog(this, "Please enter a phone number.").show();
		v.setEnabled(true);

	}
	/**
	 * Validates and queues the message, returning true only when it was queued. The 1000-character
	 * limit counts the appended suffix: with the 16-character messageEndText the body can hold at
	 * most 984 characters. An empty body is rejected even though the suffix alone is non-empty.
	 */
	public boolean sendMessage(){
		boolean success = false;
		String totalMessageText = messageTxt.getText().toString() + messageEndText;
		if(totalMessageText.length() > 1000)
			KekuUtil.messageDialog(this, "Message cannot be longer than 1000 characters").show();

		else if(messageTxt.getText().toString() != null && !messageTxt.getText().toString().equals("") && 
				totalMessageText.length() > 0){

			SimpleDateFormat df = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss");
			String dateNow = df.format(Calendar.getInstance().getTime());
			
			// The queued entry carries orderID -1, status 0, the current recipient fields and a
			// local timestamp formatted yyyy-MM-dd HH:mm:ss.
			HashMap<String,String> unsentText = new HashMap<String,String>();
			unsentText.put("orderID", "-1");
			unsentText.put("contactID", selectedContactID);
			unsentText.put("contactName", selectedContactName);
			unsentText.put("contactPhone", selectedPhone);
			unsentText.put("date", dateNow);
			unsentText.put("status", "0");
			unsentText.put("message", messageTxt.getText().toString() + messageEndText);
			MessagesActivity.ordersToUpdate2.add(unsentText);
			success = true;
		}
		else
			KekuUtil.messageDialog(this, "Message cannot be blank.").show();

		return success;

	}
	@Override
	public void onActivityResult(int requestCode, int resultCode, Intent data) {
		// Only a RESULT_FIRST_USER reply to the caller-ID request continues the send; any other
		// result leaves the screen open.
		if(requestCode == REQUEST_FOR_VALID_NUMBER &&
				 resultCode == Activity.RESULT_FIRST_USER)
		{

			if(sendMessage()){
				setResult(Activity.RESULT_FIRST_USER);
				finish();
			}
		}
	}
	/**
	 * Shows a dialog for an unsupported country or, failing that, for a local number; cancelling
	 * either dialog closes the screen. In both cases the selection is cleared, and setting the
	 * search box to empty fires the watcher, which empties the list and disables Send.
	 */
	public void checkCountrySupported(boolean isUnsupportedCountry, boolean isLocalNumber){
		Dialog d;
		
		if(isUnsupportedCountry){
			d = KekuUtil.messageDialog(MessageCreateActivity.this, 
					"KeKu does not yet support texting to this country. Check back soon.");									
			d.setOnCancelListener(
					new DialogInterface.OnCancelListener() {
				public void onCancel(DialogInterface dialog) {
					cancelMessage();
				}
			});
			d.show();
		}
		else if(isLocalNumber){
			d = KekuUtil.messageDialog(MessageCreateActivity.this, 
					"Texting to KeKu Local Numbers is not available. It is coming soon...");
			d.setOnCancelListener(
					new DialogInterface.OnCancelListener() {
				public void onCancel(DialogInterface dialog) {
					cancelMessage();
				}
			});
			d.show();
		}
		if(isUnsupportedCountry || isLocalNumber){

			selectedContactID = "";
			selectedContactName = "";
			selectedPhone = "";
			contactSearch.setText("");
			rateTv.setText("");
			if(contactListView.getVisibility() == View.INVISIBLE){
				contactListView.setVisibility(View.VISIBLE);
			}
		}
	}

	/**
	 * Adapter over the three parallel lists; each row is exposed as a map of id, name and phone.
	 */
	private class ContactListAdapter extends BaseAdapter{

		private LayoutInflater mInflater;
		private ArrayList<String> contIDs;
		private ArrayList<String> names;
		private ArrayList<String> phoneNums;

		public ContactListAdapter(Context context, ArrayList<String> cID, ArrayList<String> text, ArrayList<String> numbers){
			mInflater = LayoutInflater.from(context);
			this.contIDs = cID;
			this.names = text;
			this.phoneNums = numbers;
		}

		public boolean isEmpty (){
			return contIDs.size() == 0;  
		}

		public int getCount() {
			return contIDs.size();
		}

		/**
		 * An empty list yields an empty map; otherwise the map holds the entries at position from
		 * each list.
		 */
		public HashMap<String,String> getItem(int position) {
			HashMap<String,String> data;
			if(contIDs == null || contIDs.isEmpty()){
				data = new HashMap<String,String>();
			}else{
				data = new HashMap<String,String>();
				data.put("id", contIDs.get(position));
				data.put("name",names.get(position));
				data.put("phone",phoneNums.get(position));
			}
			return data;
		}

		public long getItemId(int position) {
			return position;
		}

		public boolean areAllItemsEnabled()
		{
			return true;
		}

		public boolean isEnabled(int position)
		{
			return true;
		}

		/**
		 * Reuses convertView when one is given. The contact photo is read twice: first a
		 * bounds-only decode to measure it, then a real decode with a power-of-two sample size.
		 * The second decode needs a fresh stream because the first one is consumed.
		 */
		public View getView(int position, View convertView, ViewGroup parent) {

			if (convertView == null) {
				convertView = mInflater.inflate(R.layout.listview_texting_contact, null);
			}
			int newPosition = position;

			ImageView photoImg = (ImageView) convertView.findViewById(R.id.texting_contact_photo);
			TextView nameTxt = (TextView) convertView.findViewById(R.id.texting_contact_name);
			TextView numberTxt = (TextView) convertView.findViewById(R.id.texting_contact_number);

			BitmapFactory.Options o = new BitmapFactory.Options();
			o.inJustDecodeBounds = true;

			// The contact id from the query is parsed as a long to build the contact URI.
			Uri uri = ContentUris.withAppendedId(ContactsContract.Contacts.CONTENT_URI, Long.parseLong(contIDs.get(newPosition)));
			InputStream input = ContactsContract.Contacts.openContactPhotoInputStream(getContentResolver(), 
					uri);

			BitmapFactory.decodeStream(input, null, o);
			if (input != null) {
				try { input.close(); } catch (IOException e) { }
			}
			int IMAGE_MAX_SIZE = 40;

			// Find the correct scale value. It should be the power of 2.
			int width_tmp = o.outWidth;
			int height_tmp = o.outHeight;
			int scale = 1;
			// Example: a 160-pixel photo gives 40/160 = 0.25 and log(0.25)/log(0.5) = 2, so scale
			// 4 and a 40-pixel bitmap. A 100-pixel photo gives about 1.32, rounded to 1, so scale
			// 2. Photos no larger than 40 pixels keep scale 1.
			if (height_tmp > IMAGE_MAX_SIZE || width_tmp > IMAGE_MAX_SIZE) {
				scale = (int) Math.pow(2, (int) Math.round(Math.log(IMAGE_MAX_SIZE / 
						(double) Math.max(height_tmp, width_tmp)) / Math.log(0.5)));
			}

			// Decode with inSampleSize
			o.inSampleSize = scale;
			o.inJustDecodeBounds = false;
			InputStream input2 = ContactsContract.Contacts.openContactPhotoInputStream(getContentResolver(), 
					uri);

			Bitmap b = BitmapFactory.decodeStream(input2 , null, o);
			if (input2 != null) {
				try { input2.close(); } catch (IOException e) { }
			}
			// No photo or a failed decode falls back to the default image.
			if(b != null){
				photoImg.setImageBitmap(b);
			}
			else{
				photoImg.setImageResource(R.drawable.contact_noimage_default);
			}

			nameTxt.setText(names.get(newPosition));
			numberTxt.setText(phoneNums.get(newPosition));

			return convertView;
		}



	}

}
