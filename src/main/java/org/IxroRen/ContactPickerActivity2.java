/*
 * Shows the device address book as a list with three tabs (all contacts, contacts that have a
 * status entry, favorites) and a name-prefix search, then either opens a contact's detail or, when
 * started with extras, passes the chosen contact and a phone number to an add/edit screen and
 * returns its result. setupData fills three parallel lists (id, name, lookup key) from the
 * contacts provider. The inner adapter holds those same list objects and maps each visible row to
 * an index in them through per-tab index lists and a search index list. updateContactStatus
 * fetches presence data in the background, fills the static freeContAcctIDs map and contactStatus
 * (value 2 draws a badge), saves lookup tables and rebuilds the adapter's indexes. A content
 * observer on the contacts URI marks that a sync is needed, and static fields share observer
 * registration, refresh requests and the current instance across activity instances.
 */
package org.IxroRen;

import com.ixroren.KekuApplication;
import android.content.ContentUris;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.database.ContentObserver;
import android.database.Cursor;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Bundle;
import android.os.Handler;
import android.preference.PreferenceManager;
import android.provider.ContactsContract;
import android.text.Editable;
import android.text.InputType;
import android.text.TextWatcher;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.view.inputmethod.InputMethodManager;
import android.widget.AdapterView;
import android.widget.BaseAdapter;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.RadioGroup;
import android.widget.TextView;
import android.widget.Toast;

import com.google.android.apps.analytics.easytracking.TrackedActivity;

import java.io.IOException;
import java.io.InputStream;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.Iterator;
import java.util.Map;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class ContactPickerActivity2 extends TrackedActivity  {
	/**
	 * Contact IDs queued by other code; refresh clears them and, only if any were queued, starts a
	 * status update.
	 */
	public static ArrayList<String> contactsToCheck = new ArrayList<String>();
	/**
	 * Set by onResume after a throttled status check and cleared by onCreate and refresh; when
	 * true at onResume, refresh reloads the list.
	 */
	public static boolean RefreshRequest = false;
	/**
	 * Contact ID to account ID, rebuilt from each presence result; it never holds the value "0"
	 * and, being static, outlives one activity instance.
	 */
	public static HashMap<String,String> freeContAcctIDs = new HashMap<String,String>();
	/**
	 * Favorite contact IDs, reloaded from ContSyncDbHandler on every resume and after every status
	 * update.
	 */
	public static ArrayList<String> favoriteContactIDs = new ArrayList<String>();
	/**
	 * The most recently created instance, set at the end of onCreate and handed out by
	 * getInstance.
	 */
	private static ContactPickerActivity2 theContactList = null;
	/**
	 * Static guard so only one ContactObserver is registered at a time; onDestroy clears it so the
	 * next onCreate registers again.
	 */
	public static boolean ContactObserverRegistered = false;
	private Toast backDialog;
	private ContactObserver contactObserver;
	private Button inviteButton;
	private SharedPreferences mPref;

	private String phone;
	/**
	 * contactname, contactID and contactLookupKey are parallel: one index names one contact in all
	 * three. The adapter keeps references to these same objects, so they are cleared and refilled
	 * in place, never replaced.
	 */
	private ArrayList<String> contactname = new ArrayList<String>();
	private ArrayList<String> contactID = new ArrayList<String>();
	private ArrayList<String> contactLookupKey = new ArrayList<String>();
	/**
	 * Contact ID to status; the shown code only ever stores 2, and the adapter shares this same
	 * map.
	 */
	private HashMap<String,Integer> contactStatus = new HashMap<String,Integer>();
	
	private EditText searchEditText;
	/**
	 * Pixel offset of the first visible row, used with currentPosition when onResume restores the
	 * scroll position.
	 */
	public int top;
	private ListView lv1 = null;
	
	/**
	 * Request code for the add-to-existing-contact flow, matched in onActivityResult.
	 */
	private int ADD_TO_EXIST_CONTACT_RESULT = 1010;
	
	/**
	 * Set by setFilter; while true the adapter's count, items and rows come from searchIndexFilter
	 * instead of the tab's own list.
	 */
	private Boolean inSearchMode = false;           // True if the filter criteria are being applied
	public boolean freeCallMode = false;
	
	/**
	 * True for 3.5 seconds after a first back press; a second press within that window exits the
	 * application.
	 */
	private boolean backPressed = false;
	IconAndTextAdapter adapter = null;
	public int currentPosition=0;
	private boolean addingPhoneToChosenContact = false;
	/**
	 * Phone type sent to the add/edit screen unless a "phone_type" extra overrides it.
	 */
	private String phoneType = "Mobile";

	/**
	 * Time in milliseconds of the last throttled status check; starting at 0 makes the first
	 * onResume always check.
	 */
	Long LastCheckedContactStatus=0L;
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		this.trackTitle =  "/ContactList";
		super.onCreate(savedInstanceState);
		
		mPref = PreferenceManager.getDefaultSharedPreferences(this.getApplicationContext());
		Bundle extras = getIntent().getExtras();
		// Any extras at all switch to lookup mode. The result is preset to RESULT_OK so that
		// leaving with back returns it.
		if (extras != null) {
			// lookup mode
			phone = extras.getString("phone");
			if(extras.getString("phone_type")!=null) {
				 phoneType = extras.getString("phone_type");
			}
			addingPhoneToChosenContact = true;
			setResult(RESULT_OK);
		} else {
			addingPhoneToChosenContact = false;
		}
		KekuApi.AddKekuContact(this);
		
		// Display_data must run first because it creates lv1 and the adapter; setupData then fills
		// the lists the adapter already references. The adapter's free and favorite indexes were
		// built from empty lists, so they stay empty until onResume or a status update rebuilds
		// them.
		Display_data();
        setupData();
        adapter.notifyDataSetChanged();
		
		// Registers one observer across instances and flags a sync, since changes made before
		// registration were not observed.
		if(!ContactObserverRegistered) {
			contactObserver = new ContactObserver();
			
			getContentResolver().registerContentObserver(ContactsContract.Contacts.CONTENT_URI, true, contactObserver);
			
			ContactObserverRegistered = true;
			Settings.setShouldSync(this, true);
		}
		RefreshRequest = false;
        theContactList = this;
	}

	/**
	 * Unregisters only if this instance created an observer, but always clears the shared flag so
	 * a later onCreate registers a fresh one.
	 */
	protected void onDestroy() {
		if(ContactObserverRegistered) {
			if(contactObserver!=null) {
				getContentResolver().unregisterContentObserver(contactObserver);
			}
			ContactObserverRegistered = false;
		}
	    super.onDestroy();
	}
	
	/**
	 * Posts the reset of backPressed 3500 ms later on a Handler tied to the calling (UI) thread's
	 * looper.
	 */
	public final void timerAlert(){
		Handler handler = new Handler();
		handler.postDelayed(new Runnable() {
			@Override
			public void run() {
				backPressed = false;

			}
			// delay in milliseconds
		}, 3500);
	}

	/**
	 * In lookup mode back just finishes with the preset result. Otherwise the first press shows a
	 * toast and starts the 3.5-second timer, and a second press inside that window cancels the
	 * toast and exits.
	 */
	public void onBackPressed(){
		if(addingPhoneToChosenContact) {
			finish();
		} else {
			if(!backPressed==true){
				backPressed =true;
				backDialog = Toast.makeText(this, "Press back again to exit", Toast.LENGTH_LONG);
				backDialog.show();
				timerAlert();
			}
			else {
				backPressed =false;
				backDialog.cancel();
				KekuApplication.exit();
			} 
		}
	}

	protected void onPause() {
		super.onPause();
	}

	protected void onResume() {
		super.onResume();
		Long now = System.currentTimeMillis();
		// Throttles status checks to one per 10 minutes: 10*60*1000 = 600000 ms. With
		// LastCheckedContactStatus at 0 the first resume always passes.
		if(now-LastCheckedContactStatus>10*60*1000) {
			updateContactStatus(false);
			RefreshRequest = true;
			LastCheckedContactStatus= now;
		}
		
		// Reloaded on every resume so favorites changed in other screens show up here.
		ContSyncDbHandler cdb = new ContSyncDbHandler(this);
		favoriteContactIDs = cdb.getFavorites();
		cdb.close();
		((IconAndTextAdapter)lv1.getAdapter()).setFavorites(favoriteContactIDs);
		((IconAndTextAdapter)lv1.getAdapter()).notifyDataSetChanged();
		
		if(RefreshRequest) {
			refresh();
		}
		
		// Restores the scroll position saved when a row was clicked, then records the restored
		// first row.
		lv1.setSelectionFromTop(currentPosition, top);
		currentPosition = lv1.getFirstVisiblePosition();
		
		// Input type 0 keeps the soft keyboard from opening on resume; the touch listener sets
		// text input again when the field is touched.
		searchEditText.setInputType(0);
				// If the user hasn't checked the 'Don't show' box for make a call through KeKu notification
		if(!Settings.getInternationalCallsThroughKeku(this) && Settings.getMadeFirstLocalCall(this)) {
		} 
		
	}

	/**
	 * Reloads contacts, rebuilds favorite and status indexes, drops any search, and updates
	 * statuses only when contactsToCheck had entries.
	 */
	public void refresh() {
		RefreshRequest = false;
		setupData();
		((IconAndTextAdapter)lv1.getAdapter()).setFavorites(favoriteContactIDs);
		((IconAndTextAdapter)lv1.getAdapter()).resetFreeAndSearchArr();
		((IconAndTextAdapter)lv1.getAdapter()).setFilter("");
		searchEditText.setText("");
		if (!contactsToCheck.isEmpty()){
			contactsToCheck.clear();
			updateContactStatus(false);
		}
		((IconAndTextAdapter)lv1.getAdapter()).notifyDataSetChanged();
	}

	 @Override
	    protected void onNewIntent(Intent intent) {
	        super.onNewIntent(intent);
	    }
	
    /**
     * Clears the shared lists in place, then reads contacts in visible groups sorted by localized
     * display name. A contact with no phone and no name is kept only if it has an organization row
     * or an email row.
     */
    private void setupData(){
    	contactname.clear();
 		contactID.clear();
 		contactLookupKey.clear();
 		
 		// Shrinks the backing arrays after clearing; the list objects stay the same ones the
 		// adapter holds.
 		contactname.trimToSize();
 		contactID.trimToSize();
 		contactLookupKey.trimToSize();
 		
 		Uri uri = ContactsContract.Contacts.CONTENT_URI;
 		String[] projection = new String[] { ContactsContract.Contacts._ID, ContactsContract.Contacts.LOOKUP_KEY,
 				ContactsContract.Contacts.DISPLAY_NAME,
 				ContactsContract.Contacts.HAS_PHONE_NUMBER	};
 		String Order = ContactsContract.Contacts.DISPLAY_NAME
 				+ " COLLATE LOCALIZED ASC";
 		String Where = ContactsContract.Contacts.IN_VISIBLE_GROUP + "=1 ";
 		Cursor contact = getContentResolver().query(uri, projection, Where,
 				null, Order);
 		 
 		 
 		while (contact.moveToNext()) {
 			int namecolcnt = contact
 					.getColumnIndex(ContactsContract.Contacts.DISPLAY_NAME);
 			String contactid = "";
 			contactid = contact.getString(contact
 					.getColumnIndex(ContactsContract.Contacts._ID));
 			 
 			boolean addToContact = true;
 			 
 			// Columns 2 and 3 follow the projection order: DISPLAY_NAME, then HAS_PHONE_NUMBER.
 			if(contact!=null && contact.getInt(3)==0 && ( contact.getString(2)==null ||
 					contact.getString(2).equals("") ) ) { // if (has_phone_number = 0) and DISPLAY_NAME = null or empty
 				// Check Organization
 				Where = ContactsContract.Data.CONTACT_ID + " = "+contactid+" and " + ContactsContract.Data.MIMETYPE + " = '" + ContactsContract.CommonDataKinds.Organization.CONTENT_ITEM_TYPE + "'";
 				Cursor contact_org = getContentResolver().query(ContactsContract.Data.CONTENT_URI, new String[] { ContactsContract.CommonDataKinds.Organization.COMPANY},  Where,  null, null); 
 				if(contact_org.moveToFirst()) {
 				}
 				else { // organization does not exist, check for email
 					Where = ContactsContract.CommonDataKinds.Email.CONTACT_ID +" = " + contactid;
 					Cursor contact_emails = getContentResolver().query(ContactsContract.CommonDataKinds.Email.CONTENT_URI,  new String[] { ContactsContract.CommonDataKinds.Email.DATA},
 							Where ,  null, null); 
 					if(contact_emails.moveToFirst()) {
 					}
 					else { // no email exists, don't add contact
 						addToContact = false;
 					}
 					contact_emails.close();
 				}
 				contact_org.close();
 				contact_org = null;
 			}
 			 
 			// Each accepted contact adds exactly one entry to all three lists, using empty strings
 			// as fillers, so the lists stay aligned.
 			if(addToContact) {
 				if (contactid.length() > 0) {
 					contactID.add(contactid);
 				} else {
 					contactID.add("");
 				}

 				if (namecolcnt >= 0) {
 					contactname.add(contact
 							.getString(namecolcnt));
 				} else {
 					contactname.add("");
 				}
 				String contactlookupkey = contact.getString(contact.getColumnIndex(ContactsContract.Contacts.LOOKUP_KEY));

 				if (contactlookupkey.length() > 0) {
 					contactLookupKey.add(contactlookupkey);
 				} else {
 					contactLookupKey.add("");
 				}
 			}
 		}
 		contact.close();
 		contact = null;
    }
    /**
     * Inflates the layout, wires the action bar's Add action to Contact_Add, and creates the
     * adapter over the shared lists and status map.
     */
    private void Display_data() {
    	
    	setContentView(R.layout.old_contactskeku);

    	ActionBar actionBar =  (ActionBar) findViewById(R.id.actionbar);
    	actionBar.setTitle("Contacts");
    	actionBar.addAction(new ActionBar.Action() {
			@Override
			public void performAction(View view) {
				Contact_Add(view);				
			}
			@Override
			public int getDrawable() {
				return R.drawable.save_btn;
			}
			@Override
			public String getText() {
				return "Add";
			}
		});
    	
    	
    	lv1 = (ListView) findViewById(R.id.lvcontacts_keku);
    	
		inviteButton = (Button)  findViewById(R.id.contact_invite_bttn);


    	adapter = new IconAndTextAdapter(this, contactID, contactname, contactStatus, favoriteContactIDs);
    	searchEditText = (EditText) findViewById(R.id.contact_search);

    	lv1.setAdapter(adapter);
    	lv1.setOnItemClickListener(new AdapterView.OnItemClickListener () {
    		public void onItemClick(AdapterView<?> parent, View v, int position, long id)
    		{
    			// Converts the row position in the current tab or search into an index into the
    			// parallel lists.
    			int index = adapter.getContactIDIndex(position);  // Get the internal index into the arraylists
    			String contact_id = contactID.get(index);
    			String contact_name = contactname.get(index);
    			String contact_lookup_key = contactLookupKey.get(index);
    			
    			// Saved so onResume can scroll back to the same place after the launched screen
    			// returns.
    			currentPosition = lv1.getFirstVisiblePosition();
    			
    			// In lookup mode the chosen contact, the phone number and its type go to the
    			// add/edit screen for a result; onActivityResult then finishes this activity.
    			if(addingPhoneToChosenContact) {
    				Intent intent = new Intent();
    				intent.setClass(ContactPickerActivity2.this, ContactAddEditActivity.class);
    				intent.putExtra("contact_id", contact_id);
    				intent.putExtra("contact_name", contact_name);
    				intent.putExtra("contact_lookup_key", contact_lookup_key);
    				intent.putExtra("is_new_contact", false);
    				intent.putExtra("add_to_exist", true);
    				intent.putExtra("new_phone_num", phone);
    				intent.putExtra("phone_type", phoneType);
    				startActivityForResult(intent, ADD_TO_EXIST_CONTACT_RESULT);
	    		} else { // Trigger the showing of contact detail activity
	    			goToContactDetail(contact_id, contact_name, contact_lookup_key);
	    		}
    		}
    	});
    	
		final RadioGroup tabs = (RadioGroup) findViewById(R.id.contacts_tabs);
		
		
		// Tab numbers passed to the adapter are 0 for all contacts, 1 for contacts with a status
		// and 2 for favorites. Each switch clears the search so rows come from the new tab's own
		// list.
		tabs.setOnCheckedChangeListener(new RadioGroup.OnCheckedChangeListener() {
			
			public void onCheckedChanged(RadioGroup group, int checkedId) {
				TextView tvNo_favorites = (TextView) findViewById(R.id.textNo_favorites);
				TextView tvNo_keku_users = (TextView) findViewById(R.id.textNo_keku_users);
				switch(checkedId){  
				case R.id.RadioButton1:
						
						tvNo_favorites.setVisibility(View.GONE);
						tvNo_keku_users.setVisibility(View.GONE);
						
						((IconAndTextAdapter)lv1.getAdapter()).setTab(0);
			    		searchEditText.setText("");
						
				        ((IconAndTextAdapter)lv1.getAdapter()).setFilter("");
			    		
			    		((IconAndTextAdapter)lv1.getAdapter()).notifyDataSetChanged();
					break;
				case R.id.RadioButton2:
					
					tvNo_favorites.setVisibility(View.GONE);
					tvNo_keku_users.setVisibility(View.GONE);
						
		    		
		    		searchEditText.setText("");
		    		
		    		((IconAndTextAdapter)lv1.getAdapter()).setTab(1);
		    		
			        ((IconAndTextAdapter)lv1.getAdapter()).setFilter("");
		    		
		    		((IconAndTextAdapter)lv1.getAdapter()).notifyDataSetChanged();
		    		
		    		// The "no users" message shows only when the status tab has no rows, and the
		    		// favorites message only when favorites is empty.
		    		if(((IconAndTextAdapter)lv1.getAdapter()).isEmpty()){
		    			tvNo_keku_users.setVisibility(View.VISIBLE);
		    		}
					break;
				case R.id.RadioButton3:
					
					tvNo_favorites.setVisibility(View.GONE);
					tvNo_keku_users.setVisibility(View.GONE);
					
					((IconAndTextAdapter)lv1.getAdapter()).setTab(2);
		    		
		    		searchEditText.setText("");
			        ((IconAndTextAdapter)lv1.getAdapter()).setFilter("");
		    		((IconAndTextAdapter)lv1.getAdapter()).notifyDataSetChanged();
		    		if(((IconAndTextAdapter)lv1.getAdapter()).isEmpty()){
		    			tvNo_favorites.setVisibility(View.VISIBLE);
		    		}
					break;
				}
					// hide the soft keyboard that pops up once the radio button for contact keku is clicked.
					InputMethodManager imm = (InputMethodManager)getSystemService(
				      Context.INPUT_METHOD_SERVICE);
					imm.hideSoftInputFromWindow(searchEditText.getApplicationWindowToken(), 0);
					}
		}); 
		
        // Every edit refilters by case-insensitive name prefix and redraws the list.
        searchEditText.addTextChangedListener(new TextWatcher() {
            public void afterTextChanged(Editable s) { }
            public void beforeTextChanged(CharSequence s, int start, int count, int after) { }
            public void onTextChanged(CharSequence s, int start, int before, int count) {
                adapter.setFilter(s.toString());
                adapter.notifyDataSetChanged();
            }
        });

        // Restores text input (cleared in onResume), passes the touch to the field itself and
        // returns true to consume the event.
        searchEditText.setOnTouchListener(new View.OnTouchListener() {
			@Override
			public boolean onTouch(View v, MotionEvent event) {
				searchEditText.setInputType(InputType.TYPE_CLASS_TEXT);
				searchEditText.onTouchEvent(event);
				return true;
			}
		});
    }

    public ListView getListView(){
    	return lv1;
    }

    /**
     * Closes a photo stream, ignoring null; a failed close is only logged.
     */
    private static void closePhotoStream(InputStream in) {
    	if (in != null) {
    		try {
    			in.close();
    		} catch (IOException e) {
    			e.printStackTrace();
    		}
    	}
    }

    public void goToContactDetail(String contact_id, String contact_name, String contact_lookup_key) {
    	Intent intent = new Intent();                
        intent.setClass(ContactPickerActivity2.this, ContactDetailActivity.class);
        intent.putExtra("contact_id", contact_id);
        intent.putExtra("contact_name", contact_name);
        intent.putExtra("contact_lookup_key", contact_lookup_key);
        startActivity(intent);
    }
    
    /** Given a freecontactid, returns the contact information */
    public String[] getContactByFreeContactID(String freeContactID) {
		String name = null;
		String contID = null;
		if(!freeContAcctIDs.isEmpty()) {
			
				// find the ContactID
				if(freeContAcctIDs.containsValue(freeContactID)) {
					Iterator<Map.Entry<String, String>> itr = freeContAcctIDs.entrySet().iterator();
					Map.Entry<String, String> entry;
					while (itr.hasNext()) {
						entry = itr.next();
						if(entry.getValue().equals(freeContactID)) {
							contID = entry.getKey();
							break;
						}
					}
				}
				
				if(contID != null) {
					int index = contactID.indexOf(contID);
					if(index >= 0) {
						name = contactname.get(index);
					}
				}
			}
		String[] retval = new String[2];
		retval[0] = name;
		retval[1] = contID;
			
		return retval;
	}
	
	/**
	 * Builds two JSON objects and stores them through Settings: contact ID to display name, added
	 * only when a name was found, and account ID to contact ID. For example {"12":"5001"} with
	 * contact 12 named "Ann" gives {"12":"Ann"} and {"5001":"12"}.
	 */
	private void saveLookupTable() {
		JSONObject freeContactNames = new JSONObject();
		JSONObject freeContactIDs = new JSONObject();
		
		for(String key: freeContAcctIDs.keySet()) {
			String[] userData = getContactByFreeContactID(freeContAcctIDs.get(key).toString());
			if (userData[0] != null) {
				try {
					freeContactNames.put(key, userData[0]);
				} catch (Exception e) {
					e.printStackTrace();
				}
			}

			try {
				freeContactIDs.put(freeContAcctIDs.get(key).toString(), key);
			} catch (JSONException e) {
				e.printStackTrace();
			}
		}
		try {
			Log.d("Save Free Users", freeContactNames.toString(4));
		} catch (Exception e) {
			e.printStackTrace();
		}
		
		Settings.setFreeKekuUsersList(this, freeContactNames);
		Settings.setFreeKekuUserIDList(this, freeContactIDs);
	}
    
    /**
     * Returns the last instance created by onCreate, or null before any.
     */
    public static ContactPickerActivity2 getInstance() {
		return theContactList == null ? null : theContactList;
	}
    
	/**
	 * With ReUpload the sync flag is forced on; otherwise it is set from
	 * db.DataExpired("contact",2). The background step may start an upload on a separate thread
	 * and then fetches presence; onPostExecute applies the result on the UI thread.
	 */
	public void updateContactStatus(final boolean ReUpload) {
		if(ReUpload) {
			Settings.setShouldSync(this, true);
		} else {
			ContSyncDbHandler db = new ContSyncDbHandler(this);
			Settings.setShouldSync(this, db.DataExpired("contact",2));
			db.close();
		}

		AsyncTask<Void,Void,Void> GetPresenceTask = new AsyncTask<Void, Void, Void>() {
			JSONObject data = null;
			@Override
			protected void onPreExecute() {
			}
			@Override
			protected Void doInBackground(Void... params) {
				boolean shouldSync;
				
				if(!KekuApi.NoInternet) {
					shouldSync = Settings.getShouldSync(ContactPickerActivity2.this);
					if(shouldSync && Settings.getAllowContactUpload(ContactPickerActivity2.this)) {
						// The flag is cleared before the upload thread starts, so later calls skip
						// the upload until the observer or ReUpload sets it again.
						Settings.setShouldSync(ContactPickerActivity2.this, false);
						Thread thread = new Thread(new Runnable() {
							public void run()
							{
								try {
									KekuApplication.getKeku().getContactsManager(); // uploads the address book once read, and again on each change

								} catch (Exception e) {
									System.err.println(e.getStackTrace().toString());
									e.printStackTrace();
								}

							}
						});

						thread.start();
					}
					
					// Presence is fetched whether or not an upload was started; data stays null
					// when there is no connection.
					data = KekuApi.getContactPresence3(ContactPickerActivity2.this, null);
					
					
				}
				
				return null;
			}

			@Override
			protected void onPostExecute(Void v) {
				Log.d("Contact picker activity", "updateContactStatus post execute called");
				// The result maps contact ID to account ID, and "0" means no account. For
				// {"12":"5001","15":"0"} this gives freeContAcctIDs {"12":"5001"} and
				// contactStatus {"12":2}.
				if(data!=null) {
					contactStatus.clear();
					freeContAcctIDs.clear();
					
					try {
						Log.d("Post Execute", data.toString(4));

						JSONArray keys = data.names();
						for (int i = 0; i < data.length(); i++) {
							String kekuId = keys.getString(i);
							
							String contId = kekuId.toString();
						 	String acctID;
							acctID = data.getString(kekuId);

							if(!acctID.equals("0")) {
								// Add the keKu accountID into the hashmap lookup table
								if(freeContAcctIDs.containsKey(contId) && !freeContAcctIDs.get(contId).equals(acctID)) {
									// The keKu accountID has changed, so update
									freeContAcctIDs.remove(contId);
									freeContAcctIDs.put(contId, acctID);
									
							
								} else if(!freeContAcctIDs.containsKey(contId)){
									// The keKu accountID is not known yet, simply add
									freeContAcctIDs.put(contId, acctID);
								}
								contactStatus.put(contId, 2);

								
							}
						}
		
						// The user's own contact is removed so it is not listed or badged as
						// reachable.
						String kekuContID = Settings.getKeKuContactID(ContactPickerActivity2.this);
						if (kekuContID != null && freeContAcctIDs.containsKey(kekuContID)) {
								// Remove our id from freeContAcctIDs so it will not be used to make free keKu call to this user
								freeContAcctIDs.remove(kekuContID);
								contactStatus.remove(kekuContID);
						}

						
						saveLookupTable();
					} catch (Exception e) {
						e.printStackTrace();
					}
				} else if(freeContAcctIDs.size() != 0){
					Log.d("Contact picker activity", "uploadedAllContacts is false");
					contactStatus.clear();
					for (String key : freeContAcctIDs.keySet()) {
						contactStatus.put(key, 2);
					}
				}
				
				if (freeContAcctIDs.size() > 0) {
					Log.d("Contact picker activity", "No KeKu users found!");
					TextView tvNo_keku_users = (TextView) findViewById(R.id.textNo_keku_users);
					tvNo_keku_users.setVisibility(View.GONE);
				}
				
				// Favorites are reloaded and both adapter index lists rebuilt;
				// resetFreeAndSearchArr also drops any active search filter.
				ContSyncDbHandler cdb = new ContSyncDbHandler(ContactPickerActivity2.this);
				favoriteContactIDs = cdb.getFavorites();
				cdb.close();
				
				if (favoriteContactIDs.size() > 0) {
					TextView tvNo_favorites = (TextView) findViewById(R.id.textNo_favorites);
					tvNo_favorites.setVisibility(View.GONE);
				}
				((IconAndTextAdapter)lv1.getAdapter()).setFavorites(favoriteContactIDs);
				
				((IconAndTextAdapter)lv1.getAdapter()).resetFreeAndSearchArr();
				
				((IconAndTextAdapter)lv1.getAdapter()).notifyDataSetChanged();
			}
		};
		GetPresenceTask.execute();
    }
	
	/**
	 * Opens the invite screen with "notFromStartup" set.
	 */
	public void inviteFriendsClicked(View v) {
		Intent inviteIntent = new Intent(this, InviteActivity.class); 
		inviteIntent.putExtra("notFromStartup", true);
		startActivity(inviteIntent);
	}
	
	/**
	 * A contact ID of "-1" with an empty lookup key marks a new contact for the add/edit screen;
	 * it is started without a request code.
	 */
	public void Contact_Add(View v) {
		Intent intent = new Intent();
		intent.putExtra("is_new_contact", true);
		intent.putExtra("contact_id", "-1");
		intent.putExtra("contact_lookup_key", "");
		intent.setClass(ContactPickerActivity2.this, ContactAddEditActivity.class);
		startActivity(intent);
	}
	
    /**
     * Any returned result finishes this activity and ends lookup mode: the add-to-existing flow
     * forwards the child's result code, and anything else returns RESULT_OK.
     */
    @Override
	public void onActivityResult(int requestCode, int resultCode, Intent data) {
    	if (requestCode == ADD_TO_EXIST_CONTACT_RESULT) { // user adds phone number to existing contact (add phone number to chosen contact)
			setResult(resultCode);
			addingPhoneToChosenContact = false;
			finish();
		} else { // user adds a new contact, return to previous activity
			setResult(RESULT_OK);
			addingPhoneToChosenContact = false;
			finish();
		}
	}

 // Menu
	@Override
	public boolean onCreateOptionsMenu(Menu menu) {
		MenuInflater inflater = getMenuInflater();
		inflater.inflate(R.menu.default_menu, menu);
		return true;
	}
 
	@Override
	public boolean onPrepareOptionsMenu(Menu menu) {
		MenuInflater inflater = getMenuInflater();
		menu.clear();
		inflater.inflate(R.menu.default_menu, menu);
		return true;
	}
	
	/** Returns the contact status as an arraylist from the contactStatus hashtable (for display)*/
	public ArrayList<Integer> getContactStatusFromMap() {
		ArrayList<Integer> ContStatus = new ArrayList<Integer>();
		for(int i=0; i<contactID.size(); i++){
			if(contactStatus.containsKey(contactID.get(i))) {
				ContStatus.add(contactStatus.get(contactID.get(i)));
			} else {
				ContStatus.add(0);
			}
		}
		
		return ContStatus;
	}
	
	/**
	 * Row source over the activity's parallel lists. _indexFreeCalls holds indexes of contacts
	 * present in the status map, favorites holds indexes of favorite contacts, and
	 * searchIndexFilter holds indexes matching the filter in the current tab. After setupData
	 * refills the lists, these indexes must be rebuilt through setFavorites and
	 * resetFreeAndSearchArr.
	 */
	private class IconAndTextAdapter extends BaseAdapter {
		private LayoutInflater mInflater;
		private ArrayList<String> _contactID;
		private ArrayList<String> _text;
		private HashMap<String,Integer> _status;
		private ArrayList<Integer> favorites;
		private ArrayList<Integer> _indexFreeCalls;
		String searchFilter;
		private ArrayList<Integer> searchIndexFilter;
		
		private Uri contactUri;
	    
	    private Uri photoUri;

		private int tab=0;
		
		public IconAndTextAdapter(Context context, ArrayList<String> cID, ArrayList<String> text, HashMap<String,Integer> status, ArrayList<String> fav) {
			mInflater = LayoutInflater.from(context);
			_contactID = cID;
			_text = text;
			_status = status;

			favorites = new ArrayList<Integer>();
			_indexFreeCalls = new ArrayList<Integer>();

			String contId;
			for(int i=0; i<_contactID.size(); i++) {
				contId = _contactID.get(i);
				if(_status.containsKey(contId)) {
					_indexFreeCalls.add(i);
				}
				if(fav.contains(contId)){
					favorites.add(i);
				}
			}
			searchFilter = "";
			searchIndexFilter = new ArrayList<Integer>();
		}

		/**
		 * Same choice as getCount: the search result size in search mode, otherwise the current
		 * tab's list size.
		 */
		public boolean isEmpty()
		{
			if(!inSearchMode)
			{
				if(tab==0){
					if(_contactID.size()== 0)
						return true;
				}
				else if(tab==1)
				{
					if(_indexFreeCalls.size() == 0)
						return true;
				}
				else
				{
					if(favorites.size() == 0)
						return true;
				}
			}
			else
			{
				if(searchIndexFilter.size()== 0)
					return true;
			}
			return false;
			
		}
		
		/**
		 * For example, with 50 contacts of which 3 have a status, tab 1 gives 3 rows; in search
		 * mode the count is the number of matches.
		 */
		public int getCount() {
			if(!inSearchMode) {
				return tab==0 ? _contactID.size() : tab==1 ? _indexFreeCalls.size() : favorites.size();
			} else {
				return searchIndexFilter.size();
			}
		}

		public String getItem(int position) {
			if(!inSearchMode) {
				return tab==0 ? _contactID.get(position) : tab==1 ? _contactID.get(_indexFreeCalls.get(position)) : contactID.get(favorites.get(position));
			} else {
				return _contactID.get(searchIndexFilter.get(position));
			}
		}

		/**
		 * Row position doubles as the item ID.
		 */
		public long getItemId(int position) {
			return position;
		}
		
		/**
		 * Returns -1 for a null map or ID, 0 when the contact has no entry, otherwise the stored
		 * status.
		 */
		public int getStatus(String contId) {
			if(_status==null || contId==null){
				return -1;
			}
			Integer Stat = _status.get(contId);
			return (Stat==null) ? 0 : Stat;
		}
		
		@Override
		public boolean areAllItemsEnabled()
		{
			return true;
		}

		@Override
		public boolean isEnabled(int position)
		{
			return true;
		}

		public void setContactIDs(ArrayList<String> cID) {
			_contactID = cID;
		}
		
		public void setDisplayNames(ArrayList<String> txt) {
			_text = txt;
		}
		
		public void setTab(int tabNum) {
			tab = tabNum;
		}
		
		/**
		 * Rebuilds the status index from the shared map, drops a non-empty filter and redraws.
		 */
		public void resetFreeAndSearchArr() {
			_indexFreeCalls = new ArrayList<Integer>();
			String contId;
				for(int i=0; i<_contactID.size(); i++) {
					contId = _contactID.get(i);
					if(_status.containsKey(contId)) {
						_indexFreeCalls.add(i);
					}
				}
			if(!searchFilter.equals("")) {
				setFilter("");
			}
			
			notifyDataSetChanged();
		}
		
		/**
		 * Rebuilds _indexFreeCalls from the shared _status map, like the first half of
		 * resetFreeAndSearchArr.
		 */
		public void setStatuses(HashMap<String,Integer> statuses) {
			_indexFreeCalls = new ArrayList<Integer>();
			String contId;
			for(int i=0; i<_contactID.size(); i++) {
				contId = _contactID.get(i);
				if(_status.containsKey(contId)) {
					_indexFreeCalls.add(i);
				}
			}
		}
		
		/**
		 * Converts favorite contact IDs into list indexes by scanning every loaded contact.
		 */
		public void setFavorites(ArrayList<String> fav) {
			favorites = new ArrayList<Integer>();
			for(int i=0; i<_contactID.size(); i++) {
				String contId = _contactID.get(i);
				if(fav.contains(contId)) {
					favorites.add(i);
				}
			}
		}

		/**
		 * Uses the same row-to-index mapping as getView, so clicks resolve to the contact that is
		 * shown.
		 */
		public int getContactIDIndex(int position) {
			if(!inSearchMode) {
				if(tab==0) {
					return position;
				} else if (tab==1){
					return _indexFreeCalls.get(position);
				}else { //If on the favorites tab
					int index = favorites.get(position);
					return index;
				}
			} else {
				return searchIndexFilter.get(position);
			}
		}
		
		/**
		 * Reuses convertView when given, but resets the photo, name and badge each time so a
		 * recycled row shows nothing stale.
		 */
		public View getView(int position, View convertView, ViewGroup parent) {
			if (convertView == null) {
				convertView = mInflater.inflate(R.layout.listviewcontactskeku, null);
			} 
			    ImageView image1 = (ImageView) convertView.findViewById(R.id.View01);
				TextView text1 = (TextView) convertView.findViewById(R.id.View02);
				ImageView freeCallImg = (ImageView) convertView.findViewById(R.id.View03);

				if(!inSearchMode) {
					switch(tab) {
						case 0:
							break;
						case 1:
							position = _indexFreeCalls.get(position);
							break;
						case 2: 
							position = favorites.get(position);
					}
				} else {
					position = searchIndexFilter.get(position);
				}
			
				
				
				// First pass decodes only the bounds. The stream is then reopened because the
				// first decode consumed it.
				BitmapFactory.Options o = new BitmapFactory.Options();
			    o.inJustDecodeBounds = true;
				Uri uri = ContentUris.withAppendedId(ContactsContract.Contacts.CONTENT_URI, Long.parseLong(_contactID.get(position)));
			    InputStream photoIn = ContactsContract.Contacts.openContactPhotoInputStream(getContentResolver(), uri);
			    BitmapFactory.decodeStream(photoIn, null, o);
			    closePhotoStream(photoIn);
			    
			    // The new size we want to scale to
			    final int IMAGE_MAX_SIZE = 40;

			    // Find the correct scale value. It should be the power of 2.
			    int scale = 1;
			    // Picks a power of two near the size ratio. For a 160x120 photo: 40/160 = 0.25,
			    // log(0.25)/log(0.5) = 2, scale 4, giving 40x30. For 96 pixels: 40/96 ≈ 0.417,
			    // ratio ≈ 1.26, rounded to 1, so scale is 2.
			    if (o.outHeight > IMAGE_MAX_SIZE || o.outWidth > IMAGE_MAX_SIZE) {
			        scale = (int)Math.pow(2, (int) Math.round(Math.log(IMAGE_MAX_SIZE / 
			           (double) Math.max(o.outHeight, o.outWidth)) / Math.log(0.5)));
			    }
			    
			 // Decode with inSampleSize
			    o.inSampleSize = scale;
			    o.inJustDecodeBounds = false;
			    photoIn = ContactsContract.Contacts.openContactPhotoInputStream(getContentResolver(), uri);
			    Bitmap b = BitmapFactory.decodeStream(photoIn,null,o);
			    closePhotoStream(photoIn);
			    
			    // When no bitmap comes back, such as for a contact without a photo, the default
			    // image is shown.
			    if(null != b) {
			    	image1.setImageBitmap(b);
			    } else {
			    	image1.setImageResource(R.drawable.contact_noimage_default);
			    }
				text1.setText( _text.get(position));  
				
				int status = getStatus(_contactID.get(position));
				
				// Status 2 draws the free-call badge; any other value removes the background.
				if (status == 2)
					freeCallImg.setBackgroundResource(R.drawable.free_call_badge);
				else
					freeCallImg.setBackgroundResource(0);

			return convertView;
		}

		
		/**
		 * Null becomes empty. Matching is a case-insensitive prefix test on names, limited to the
		 * current tab's rows, so "an" matches "Ann" and "Andrew" but not "Joan". An empty filter
		 * leaves search mode and shows the invite button again.
		 */
		public void setFilter(String filter){
			if (filter == null) {
				filter = "";
			}
			searchFilter = filter.toLowerCase();
			
			if(!filter.equals("")) {
				inviteButton.setVisibility(View.GONE);
				inSearchMode = true;
	
				// Each tab rebuilds searchIndexFilter from its own rows.
				switch(tab){
					case 0:
						 searchIndexFilter= null;
						 searchIndexFilter = new ArrayList<Integer>();

						 for(int i=0; i<_contactID.size(); i++) {
							 if(_text!=null){
								 if(_text.get(i)!=null){
									 if(_text.get(i).toLowerCase().startsWith(searchFilter)) {
										 searchIndexFilter.add(i);
									 }
								 }
							 }
						 }
						 break;
	
					case 1:
						searchIndexFilter= null;
						searchIndexFilter = new ArrayList<Integer>();

						for(int i=0; i<_indexFreeCalls.size(); i++) {
							if(_text != null && _indexFreeCalls.get(i) != null ){
								if(_text.get(_indexFreeCalls.get(i)) != null){
									if(_text.get(_indexFreeCalls.get(i)).toLowerCase().startsWith(searchFilter)) {
										searchIndexFilter.add(_indexFreeCalls.get(i));
									}
								}	
							}
						}
						break;

					case 2:
						searchIndexFilter = new ArrayList<Integer>();

						for(int i=0; i<favorites.size(); i++) {
							if(_text != null && _text.get(favorites.get(i)) != null
									&& _text.get(favorites.get(i)).toLowerCase().startsWith(searchFilter)) {
								searchIndexFilter.add(favorites.get(i));
							}
						}
						break;
					}
			} else {
				inSearchMode = false;
				inviteButton.setVisibility(View.VISIBLE);
				searchIndexFilter= null;
				searchIndexFilter = new ArrayList<Integer>();
			}
		}

	}
	
	// Menu item clicked
		@Override
		public boolean onOptionsItemSelected(MenuItem item) {
			Intent ratesIntent;
			Intent creditIntent;
			switch (item.getItemId()) {
	            case R.id.menu_add_credit3:
	            	creditIntent = new Intent("android.intent.action.MAIN");
	    			creditIntent.setClass(this, AddCreditActivity.class);
	            	startActivity(creditIntent); 
	            return true;
	           
	            case R.id.menu_rates2:	
	            	ratesIntent = new Intent("android.intent.action.MAIN");
	    			ratesIntent.setClass(this, RatesListActivity.class);
	    			ratesIntent.putExtra("fromActivity", true);
	            	startActivity(ratesIntent); 
	            break;
	            case R.id.menu_exit2: 
	            	KekuApplication.exit();
	            break;
	            default:
	                Log.e("Contact Picker Activity","Unknown menu item ["+item+"]");    
			}
			
			return false;
		}
		
		/**
		 * Built with a null Handler, so onChange may run off the UI thread. It only marks that a
		 * sync is needed; the upload happens in the next updateContactStatus.
		 */
		private class ContactObserver extends ContentObserver {
			public ContactObserver() {
				super(null);
			}
			
			public void onChange(boolean selfChange) {
				super.onChange(selfChange);
				Settings.setShouldSync(ContactPickerActivity2.this, true);
				Log.d("Contact onChange called", "");
			}
        }
		
}
