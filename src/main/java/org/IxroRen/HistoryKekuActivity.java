/*
 * Shows the user's recent calls, fetched from a server, as a list with two tabs: all calls and
 * missed calls only. onResume and the refresh action call DisplayList, which starts a Render task
 * unless one is already running. Render fetches a JSON array in the background, clears and refills
 * a set of static parallel lists, and then wraps those lists in a new IconAndTextAdapter. While
 * building the lists it matches numbers to device contacts and merges consecutive calls with the
 * same party into one row. Tapping a row passes that row's grouped call data to
 * RecentContactActivity, and the list reloads when that activity returns.
 */
package org.IxroRen;

import com.ixroren.KekuApplication;
import android.app.ProgressDialog;
import android.content.ContentUris;
import android.content.Context;
import android.content.Intent;
import android.database.Cursor;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Bundle;
import android.os.Handler;
import android.provider.ContactsContract;
import android.provider.ContactsContract.CommonDataKinds.Phone;
import android.provider.ContactsContract.Contacts;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.RadioGroup;
import android.widget.TextView;
import android.widget.Toast;

import java.io.IOException;
import java.io.InputStream;
import java.sql.Date;
import java.util.ArrayList;
import java.util.Calendar;

import org.json.JSONArray;
import org.json.JSONException;

public class HistoryKekuActivity extends ApiActivity {

	/**
	 * doInBackground reloads only while this is true and clears it before loading, so a task that
	 * runs while it is false leaves the lists unchanged.
	 */
	public static boolean refreshRequest = false;
	/**
	 * The static lists are parallel: index i in each one describes the same row, a run of
	 * consecutive calls with one party. The nested lists hold one entry per merged call, in server
	 * order. The adapter reads eight of them by the same row index, so a row must be added to, or
	 * cleared from, all of them together.
	 */
	public static ArrayList<ArrayList<String>> MINUTES = new ArrayList<ArrayList<String>>();
	public static ArrayList<ArrayList<String>> CallDate = new ArrayList<ArrayList<String>>();
	/**
	 * Device contact id of a matched row, or null for a number with no contact; getView uses it to
	 * load the photo.
	 */
	public static ArrayList<String> contactID = new ArrayList<String>();
	public static ArrayList<String> phoneType = new ArrayList<String>();
	public static ArrayList<String> callNumber = new ArrayList<String>();
	/**
	 * Normalized number of each row, kept even when callNumber holds the contact's display name
	 * instead.
	 */
	public static ArrayList<String> callKnownNumber = new ArrayList<String>();
	public static ArrayList<Bitmap> callPhoto = new ArrayList<Bitmap>();
	public static ArrayList<ArrayList<String>> CallAmount = new ArrayList<ArrayList<String>>();
	/**
	 * getView shows 1 as outgoing, 2 as incoming and 3 as missed; the missed tab keeps rows whose
	 * first code is 3.
	 */
	public static ArrayList<ArrayList<Integer>> callType = new ArrayList<ArrayList<Integer>>();
	/**
	 * Raw server rows from KekuApi.GetRecentCalls; each row is itself a JSON array whose fields
	 * are read by position.
	 */
	private static JSONArray lv_arr;
	/**
	 * True from onPreExecute until the end of onPostExecute; DisplayList won't start a second
	 * Render while it is set.
	 */
	public static boolean IsInProgress = false;
	public Toast backDialog;
	/**
	 * Set by the first back press and cleared by timerAlert after 3.5 s; a second press inside
	 * that window exits the app.
	 */
	private boolean backPressed  = false;
	 
    /**
     * The Handler binds to the calling thread's looper, which is the UI thread when this is called
     * from onBackPressed, so the flag is reset on that thread.
     */
    public final void timerAlert(){
		Handler h = new Handler();
	    h.postDelayed(new Runnable() {
	      public void run() {
	    	  backPressed = false;
	      }
	    }, 3500); 
    }
	
	public void onPause(){
		super.onPause();
	}
	
	/**
	 * super is never called, so back never simply finishes the activity. During a call it only
	 * resets the flag; otherwise it needs two presses to exit.
	 */
	public void onBackPressed(){
		if (KekuApplication.getKeku().getCallsManager().isCallInProgress().getValue()) // no Toast if we are in a call
			backPressed = false;
		else if(backPressed ==false){
			backPressed = true;
			backDialog = Toast.makeText(HistoryKekuActivity.this, "Press back again to exit", Toast.LENGTH_LONG);
			backDialog.show();
			timerAlert();
		}else{
			backPressed = false;
			// backDialog was created by the first press, so it exists here; it is cancelled so the
			// hint doesn't stay on screen after exit.
			backDialog.cancel();
			KekuApplication.exit();
		}
	}

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);

		setContentView(R.layout.historykeku);
        ActionBar ab = (ActionBar) findViewById(R.id.actionbar);
        // Hide
        ab.setTitle("Recents");
        ab.setVisibility(View.GONE);
        // The action calls btnRefreshClick, which forces a reload, even though the bar itself is
        // hidden.
        ab.addAction(new ActionBar.Action() {
			
			@Override
			public void performAction(View view) {
				btnRefreshClick(view);
			}
			
			@Override
			public int getDrawable() {
				return R.drawable.bttn_reload;
			}

			@Override
			public String getText() {
				return "";
			}
		});
        // The first adapter wraps the static lists, which can still hold rows from an earlier
        // instance; Render replaces it once loading finishes.
        lv1 = (ListView) findViewById(R.id.lvhistory);
			
			adapter = new IconAndTextAdapter(this, callNumber, CallDate,
					callPhoto, contactID, phoneType, MINUTES, CallAmount,
					callType, callKnownNumber);
			lv1.setAdapter(adapter);
		RadioGroup rg = (RadioGroup) findViewById(R.id.history_tabs);
		// Switching tabs changes the filter of the current adapter in place instead of reloading,
		// using the missed-call indexes computed when that adapter was built.
		rg.setOnCheckedChangeListener(new RadioGroup.OnCheckedChangeListener() {
			@Override
			public void onCheckedChanged(RadioGroup group, int checkedId) {
				// The adapter is read from the list view rather than the field, because
				// onPreExecute installs a temporary empty adapter that the field doesn't
				// reference.
				IconAndTextAdapter adapter = (IconAndTextAdapter) lv1.getAdapter();
				switch (checkedId) {
					case R.id.historyRadioButton1: {
						adapter.setTab(0);
						adapter.notifyDataSetChanged();
						break;
					}
					case R.id.historyRadioButton2: {
						adapter.setTab(1);
						adapter.notifyDataSetChanged();
						break;
					}
				}
				// When the selected tab has no rows, a placeholder text replaces the list;
				// onPostExecute repeats this check after each load.
				TextView noHistoryText = (TextView) findViewById(R.id.history_keku_no_history_txt);
				if (adapter.getCount() == 0) { 
					if (adapter.getTab() == 1) {
						noHistoryText.setText("No missed calls");
					}
					else {
						noHistoryText.setText("No call history");
					}
					noHistoryText.setVisibility(View.VISIBLE);
					lv1.setVisibility(View.GONE);
				}
				else {
					noHistoryText.setVisibility(View.GONE);
					lv1.setVisibility(View.VISIBLE);
				}
			}
		});
		refreshRequest = true;
	}	
	@Override
	public void onResume() {
		super.onResume();
		// Each resume asks for a reload, which DisplayList starts unless a Render is already
		// running.
		refreshRequest = true;
		if(refreshRequest)
			DisplayList();
	}
	/**
	 * When a task is already running, no second one starts and the request flag is cleared.
	 */
	public void DisplayList() {
		// show progress dialog (timer)
		if (!IsInProgress) {
			render = new Render();
			render.execute();
		} else
			refreshRequest = false;
	}

	/**
	 * Result code 0 is RESULT_CANCELED, the code an activity returns when it just finishes; that
	 * marks the list for reload, and any other code clears the flag.
	 */
	public void onActivityResult(int reqCode, int resultCode, Intent data) {
		if (resultCode == 0)
			refreshRequest = true;
		else
			refreshRequest = false;
	}
	/**
	 * obj_item comes from getItem: 0 name or number, 1 dates, 2 contact id, 3 phone type, 4
	 * minutes, 5 amounts, 6 call types, 7 normalized number. The scroll position is saved first so
	 * onPostExecute can restore it after the reload.
	 */
	public void showContactInRecents(ArrayList<Object> obj_item) {
		// saving current list view position
		currentPosition = lv1.getFirstVisiblePosition();
		View currentView = lv1.getChildAt(0);
		top = (currentView == null) ? 0 : currentView.getTop();
		// Phone type is null only for rows that matched no device contact, so it serves as the
		// unmatched test; those rows send "-1" as the id, plus the number.
		if((String)obj_item.get(3)== null){
			Intent intent_to_contact = new Intent(this, RecentContactActivity.class);
			intent_to_contact.putExtra("contact_id", "-1");
			intent_to_contact.putExtra("number", (String)obj_item.get(0));
			intent_to_contact.putExtra("date",(ArrayList<String>)obj_item.get(1));
			intent_to_contact.putExtra("minutes",(ArrayList<String>)obj_item.get(4));
			intent_to_contact.putExtra("amount",(ArrayList<String>)obj_item.get(5));
			intent_to_contact.putExtra("callTypes",(ArrayList<Integer>)obj_item.get(6));
			startActivityForResult(intent_to_contact, 0);
			
		}else{
			// For matched rows, index 0 holds the display name. The contact is looked up by exact
			// name to get its id and lookup key, and the first match in localized name order is
			// used; if no contact has that name, nothing is started.
			String lookup_key, lookup_ID = "";
	    	// Perform the query to get the contact details
	    	Uri uri = ContactsContract.Contacts.CONTENT_URI;
	    	String[] projection = new String[] {
	    	ContactsContract.Contacts._ID, ContactsContract.Contacts.LOOKUP_KEY,  
	    	ContactsContract.Contacts.DISPLAY_NAME };
	    	String mSelectionClause = ContactsContract.Contacts.DISPLAY_NAME + " = ?";
	    	String[] mSelectionArgs = new String[] { (String)obj_item.get(0) };
	    	String sortOrder = ContactsContract.Contacts.DISPLAY_NAME+ " COLLATE LOCALIZED ASC";
	    	Cursor cursor = getContentResolver().query(uri, projection, mSelectionClause, mSelectionArgs, sortOrder);
	    	if (cursor.moveToFirst()) {
	      		lookup_key = cursor.getString(cursor.getColumnIndex(ContactsContract.Contacts.LOOKUP_KEY));
	      		lookup_ID = cursor.getString(cursor.getColumnIndex(ContactsContract.Contacts._ID));
	      		Intent intent_to_contact = new Intent(this, RecentContactActivity.class);
	    		intent_to_contact.putExtra("contact_id", lookup_ID);
	    		intent_to_contact.putExtra("contact_lookup_key", lookup_key);
	    		intent_to_contact.putExtra("contact_name", (String)obj_item.get(0));
	    		intent_to_contact.putExtra("number", (String)obj_item.get(7));
	    		intent_to_contact.putExtra("minutes",(ArrayList<String>)obj_item.get(4));
	    		intent_to_contact.putExtra("amount",(ArrayList<String>)obj_item.get(5));
	    		intent_to_contact.putExtra("date",(ArrayList<String>)obj_item.get(1));
	    		intent_to_contact.putExtra("callTypes",(ArrayList<Integer>)obj_item.get(6));
	    		intent_to_contact.putExtra("history",true);
	    		startActivityForResult(intent_to_contact, 0);	
	    	}
	      cursor.close(); 
	    }
	    }
	/**
	 * Reads the parallel lists by reference, without copying. Tab 0 shows every row; tab 1 maps
	 * each position through missedCallFilter to the underlying row index.
	 */
	private class IconAndTextAdapter extends BaseAdapter {
		private LayoutInflater mInflater;
		private ArrayList<String> callNumbers;
		private ArrayList<String> callKnownNumbers;
		private ArrayList<ArrayList<String>> callDates;
		private ArrayList<String> contactIDs;
		private ArrayList<String> phoneTypes;
		private ArrayList<ArrayList<String>> callTimes;
		private ArrayList<ArrayList<String>> callCosts;
		private ArrayList<ArrayList<Integer>> callTypes;
		/**
		 * Row indexes whose first call type is 3, built once in the constructor, so rows added
		 * later need a new adapter. Example: types [[1],[3,3],[2]] give [1].
		 */
		private ArrayList<Integer> missedCallFilter;
		private int tab = 0;

		public IconAndTextAdapter(Context context,
				ArrayList<String> callNumber,
				ArrayList<ArrayList<String>> callDates,
				ArrayList<Bitmap> callPhoto, ArrayList<String> contactIDs,
				ArrayList<String> phoneTypes, ArrayList<ArrayList<String>> callTime,
				ArrayList<ArrayList<String>> callCost, ArrayList<ArrayList<Integer>> callType, ArrayList<String> callKnownNumber) {
			mInflater = LayoutInflater.from(context);
			this.callNumbers = callNumber;
			this.callKnownNumbers = callKnownNumber;
			this.callDates = callDates;
			this.contactIDs = contactIDs;
			this.phoneTypes = phoneTypes;
			this.callTimes = callTime;
			this.callCosts = callCost;
			this.callTypes = callType;
			this.missedCallFilter = new ArrayList<Integer>();
			for (int i = 0; i < callTypes.size(); ++i) {
				// Checking the first entry is enough, because doInBackground only merges a missed
				// call into a row whose first call was missed.
				if (callTypes.get(i).get(0) == 3) {
					missedCallFilter.add(i);
				}
			}
		}

		public int getCount() {
			return ((this.tab == 0) ? callNumbers.size() : missedCallFilter.size());
		}

		/**
		 * On the missed tab the position is first mapped to its row index; the returned list keeps
		 * the fixed order showContactInRecents reads.
		 */
		public ArrayList<Object> getItem(int pos) {
			int position  = pos;
			if (this.tab == 1) {
				position = missedCallFilter.get(position);
			}
			ArrayList<Object> obj = new ArrayList<Object>();
			obj.add(callNumbers.get(position));
			obj.add(callDates.get(position));
			obj.add(contactIDs.get(position));
			obj.add(phoneTypes.get(position));
			obj.add(callTimes.get(position));
			obj.add(callCosts.get(position));
			obj.add(callTypes.get(position));
			obj.add(callKnownNumbers.get(position));
			return obj;
		}

		/**
		 * On the missed tab the id is the underlying row index, so it matches the row in the
		 * shared lists.
		 */
		public long getItemId(int position) {
			return ((this.tab == 1) ? missedCallFilter.get(position) : position);
		}
	
		public View getView(int position, View convertView, ViewGroup parent) {
			if (convertView == null) {
				convertView = mInflater.inflate(R.layout.listviewhistorykeku,
						null);
			}
			int newPosition = -1;
			
			if (this.tab == 1) {
				newPosition = missedCallFilter.get(position);
			}
			else {
				newPosition = position;
			}
			ImageView imageView = (ImageView) convertView
					.findViewById(R.id.history_photo);
			
			TextView textView = (TextView) convertView
					.findViewById(R.id.history_number);
			TextView dateView = (TextView) convertView
					.findViewById(R.id.history_date);
			TextView callNumberType = (TextView) convertView
					.findViewById(R.id.history_number_type);
			TextView textTime = (TextView) convertView
					.findViewById(R.id.history_date_time);
			ImageView callTypeIcon = (ImageView) convertView
					.findViewById(R.id.history_photo_call_type);
			// Target size in pixels for the longer side of the contact thumbnail.
			int IMAGE_MAX_SIZE = 40;
			String amountOfCalls = "";
		
			// A merged row shows its call count, e.g. three dates give "name (3)".
			if (callDates.size() > 0) {
				if (callDates.get(newPosition).size() > 1) {
					amountOfCalls = " (" + callDates.get(newPosition).size()
						+ ")";
				}
			}
			textView.setText(callNumbers.get(newPosition) + amountOfCalls);
			// The date string is split on a space: part 0 must fit java.sql.Date.valueOf's
			// yyyy-[m]m-[d]d form or it throws IllegalArgumentException, and part 1 is the time of
			// day.
			String[] dateParts = callDates.get(newPosition).get(0).split(" ");
			Date myDate = java.sql.Date.valueOf(dateParts[0]);
			java.sql.Date d = new java.sql.Date(System.currentTimeMillis());
			// The day difference picks the label: under 1 is Today, 1 is Yesterday, 2 to 6 gives
			// the weekday name, and anything else gives a formatted date.
			long days = KekuUtil.DateDiff("dd", myDate, d);
			textTime.setText(KekuUtil.formatTime(HistoryKekuActivity.this, dateParts[1]));
			String time = "";
			if (days < 1) {
				time = "Today";
			}
			else if (days == 1) {
				time = "Yesterday";
			}
			else if (days < 7 && days > 1 ) {
				Calendar c = Calendar.getInstance();
				c.setTime(myDate);
				switch (c.get(Calendar.DAY_OF_WEEK)) {
					case Calendar.MONDAY: time = "Monday";
										  break;
					case Calendar.TUESDAY: time = "Tuesday";
					  					  break;
					case Calendar.WEDNESDAY: time = "Wednesday";
					  					  break;
					case Calendar.THURSDAY: time = "Thursday";
					  					  break;
					case Calendar.FRIDAY: time = "Friday";
					  					  break;
					case Calendar.SATURDAY: time = "Saturday";
					  					  break;
					case Calendar.SUNDAY: time = "Sunday";
					  					  break;
				}
			}
			else {
				// A week or more ago
				time = KekuUtil.formatDate(HistoryKekuActivity.this,dateParts[0]);
			}
			dateView.setText(time);
			if (phoneTypes.get(newPosition) != null) {
				callNumberType.setText("(" + phoneTypes.get(newPosition) + ")");
			}
			else {
				callNumberType.setText("");
			}
			// The photo is decoded twice: first with inJustDecodeBounds to read only its size,
			// then with a sample size to get a small bitmap.
			BitmapFactory.Options o = new BitmapFactory.Options();
			o.inJustDecodeBounds = true;
			if (contactIDs.get(newPosition) != null) {
				Uri person = ContentUris.withAppendedId(
						ContactsContract.Contacts.CONTENT_URI,
						Long.parseLong(contactIDs.get(newPosition)));
				InputStream is1 = ContactsContract.Contacts
						.openContactPhotoInputStream(HistoryKekuActivity.this.getContentResolver(), person);
				Bitmap myImg1 = BitmapFactory.decodeStream(is1, null, o);
				if (is1 != null) {
					try { is1.close(); } catch (IOException e) { }
				}

				// scale is the power of two nearest to the longer side divided by 40. Example:
				// 160x120 gives log(40/160)/log(0.5) = 2, so scale 4 and 40x30; 96 wide gives
				// 1.26, rounded to 1, so scale 2 and 48.
				int scale = 1;
				if (o.outHeight > IMAGE_MAX_SIZE || o.outWidth > IMAGE_MAX_SIZE) {
					scale = (int) Math.pow(
							2,
							(int) Math.round(Math.log(IMAGE_MAX_SIZE
									/ (double) Math.max(o.outHeight,
											o.outWidth))
									/ Math.log(0.5)));
				}
				// Decode with inSampleSize
				o.inSampleSize = scale;
				o.inJustDecodeBounds = false;

				// The photo stream is opened again because the first decode consumed the first
				// one.
				InputStream is2 = ContactsContract.Contacts
						.openContactPhotoInputStream(HistoryKekuActivity.this.getContentResolver(), person);
				Bitmap myImg2 = BitmapFactory.decodeStream(is2, null, o);
				if (is2 != null) {
					try { is2.close(); } catch (IOException e) { }
				}
				if (myImg2 != null) {
					imageView.setImageBitmap(myImg2);
				} else {
					imageView.setImageResource(R.drawable.contact_noimage_default);
				}
			} else {
				imageView.setImageResource(R.drawable.contact_noimage_default);
			}
			// Only codes 1 to 3 set an icon.
			switch (callTypes.get(newPosition).get(0)) {
				case 1:
					callTypeIcon.setImageResource(R.drawable.ico_call_outgoing);
					break;
				case 2:
					callTypeIcon.setImageResource(R.drawable.ico_call_incoming);
					break;
				case 3:
					callTypeIcon.setImageResource(R.drawable.ico_call_missed);
					break;
			}
			return convertView;
		}
		public void setTab(int ntab) {
			this.tab = ntab;
		}
		public int getTab() {
			return this.tab;
		}
	}
	/**
	 * Forces a reload even if the flag was cleared, unless a task is already running.
	 */
	public void btnRefreshClick(View view) {
		// Keku Refresh
		refreshRequest = true;
		DisplayList();
	}


	@Override
	public boolean onCreateOptionsMenu(Menu menu) {
		MenuInflater menuInflater = getMenuInflater();
		menuInflater.inflate(R.menu.default_menu, menu);
		return true;
	}

	/**
	 * Add credit returns true; every other branch falls through to false. Exit hides the service
	 * icon, and only when no call is in progress does it log out (if asked to), stop the service
	 * and finish.
	 */
	@Override
	public boolean onOptionsItemSelected(MenuItem item) {
		Intent intent = new Intent(Intent.ACTION_MAIN);
		switch (item.getItemId()) {
		case R.id.menu_add_credit3:
			intent.setClass(this, AddCreditActivity.class);
			startActivity(intent);
			return true;
		case R.id.menu_rates2:
			intent.setClass(this, RatesListActivity.class);
			intent.putExtra("fromActivity", true);
			startActivity(intent);
			break;
		case R.id.menu_exit2:
			if (KekuService.getInstance() != null) {
				KekuService.getInstance().showIcon(false);
			}
			if (!KekuApplication.getKeku().getCallsManager().isCallInProgress().getValue()) {
				if (Settings.getLogoutNextTime(HistoryKekuActivity.this)) {
					Settings.doLogout(HistoryKekuActivity.this);
					intent = new Intent(Intent.ACTION_MAIN);
					intent.setClass(HistoryKekuActivity.this, KekuService.class);
					stopService(intent);
				}
				finish();
			}
			break;
		default:
			Log.e("History Keku Activity", "Unknown menu item [" + item + "]");
		}
		return false;
	}
	/**
	 * onPreExecute and onPostExecute run on the UI thread, and doInBackground runs on a worker
	 * thread that rewrites the static lists.
	 */
	private class Render extends AsyncTask<String, Void, Void> {
		public ProgressDialog dialog = null;

		protected void onPreExecute() {
			IsInProgress = true;
			// An empty adapter is installed so the list view doesn't read the static lists while
			// the worker clears and refills them.
			lv1.setAdapter(new IconAndTextAdapter(HistoryKekuActivity.this, new ArrayList<String>(),
					new ArrayList<ArrayList<String>>(), new ArrayList<Bitmap>(), new ArrayList<String>(),
					new ArrayList<String>(), new ArrayList<ArrayList<String>>(), new ArrayList<ArrayList<String>>(),
					new ArrayList<ArrayList<Integer>>(), new ArrayList<String>()));
			dialog = new ProgressDialog(HistoryKekuActivity.this);
			dialog.setMessage("Please wait...");
			dialog.setIndeterminate(true);
			dialog.show();

		}

		protected Void doInBackground(final String... args) {
			// If the flag is false, the lists are left untouched and onPostExecute rebuilds the
			// adapter from their current contents.
			if (refreshRequest) {
				refreshRequest = false;
				try {
					lv_arr = KekuApi.GetRecentCalls(HistoryKekuActivity.this);
					JSONArray json_arr = new JSONArray();
					// Clearing all lists together keeps the parallel indexes aligned; the list
					// view shows an empty adapter until onPostExecute replaces it.
					CallAmount.clear();
					CallDate.clear();
					callNumber.clear();
					callKnownNumber.clear();
					callPhoto.clear();
					contactID.clear();
					phoneType.clear();
					MINUTES.clear();
					callType.clear();

					// trimToSize releases the capacity left over from the previous load.
					CallAmount.trimToSize();
					CallDate.trimToSize();
					callNumber.trimToSize();
					callKnownNumber.trimToSize();
					callPhoto.trimToSize();
					contactID.trimToSize();
					phoneType.trimToSize();
					MINUTES.trimToSize();
					callType.trimToSize();

					ContSyncDbHandler db = new ContSyncDbHandler(HistoryKekuActivity.this);
					ServSyncDbHandler sdb = new ServSyncDbHandler(HistoryKekuActivity.this);
					// Row fields by index: 4 date, 6 number, 7 minutes, 8 amount, 11 call type, 12
					// server contact id.
					for (int i = 0; i < lv_arr.length(); i++) {
						json_arr = lv_arr.getJSONArray(i);
						String my_call_number;
						// A leading international prefix "011" becomes "+", e.g. "01133123"
						// becomes "+33123".
						if (	json_arr.get(6).toString()
									.trim()
									.startsWith("011")){
								my_call_number = 
										json_arr.get(6)
										.toString()
										.trim()
										.replaceFirst("011", "+");
						}else {
							my_call_number = json_arr.get(6)
									.toString()
									.trim();
						}
						int currentCallType = json_arr.getInt(11);
						String contactname = null;
						String contID = "";
						
						// Entries whose number text contains "Balance" produce no row.
						if (!my_call_number.contains("Balance")){
							String callDate = json_arr.getString(4);
							// This SQL strips dashes, dots, spaces and parentheses from the stored
							// number (data1), so it can be compared with plain digits.
							String formatPhoneInQuery = "replace(replace(replace(replace(replace(data1,'-',''),'.',''),' ',''),'(',''),')','')";
							my_call_number = KekuApi.Phone2Number(my_call_number);
							String countryCode = sdb.getCountryCode(my_call_number);
							String[] PROJECTION = new String[] 		{ Phone._ID, Phone.TYPE, Phone.NUMBER,Phone.CONTACT_ID, Phone.LABEL, Phone.RAW_CONTACT_ID,	Contacts.LOOKUP_KEY, Phone.DISPLAY_NAME	};
							Long kekuContactId = json_arr.getLong(12);
							Cursor cr_phones = null;
							// A server contact id of 0 means no contact link; otherwise
							// ContSyncDbHandler maps it to a device contact id.
							if(0 != kekuContactId) {
								contID  = db.getContactId(kekuContactId);
								if(contID != null && !contID.equals("")) {
									// The number is matched as a suffix through "%" patterns. With
									// a country code, a second pattern drops the first
									// countryCode.length() characters, so a number stored without
									// the code also matches.
									String where =
										Phone.CONTACT_ID+" = "+contID
										+" and ("
											+formatPhoneInQuery+" like ?";
									String[] whereArgs;
									if(countryCode != null && countryCode.length() > 0) {
										where +=
											  " or "+formatPhoneInQuery+" like ?)";
										whereArgs = new String[] { "%"+my_call_number, "%"+my_call_number.substring(countryCode.length()) };
									} else {
										where +=")";
										whereArgs = new String[] { "%"+my_call_number };
									}
									cr_phones = getContentResolver().query(Phone.CONTENT_URI,PROJECTION,where, whereArgs, null);
								}
							}
							// Phone type 0 is TYPE_CUSTOM, so the contact's own LABEL text is
							// used; other types are turned into text by KekuApi.getPhoneTextType.
							if (0 != kekuContactId && cr_phones != null && cr_phones.moveToNext()) {
								int columnIndex = cr_phones.getInt(cr_phones.getColumnIndex(Phone.TYPE));
								String numberType = columnIndex == 0 ? cr_phones
										.getString(cr_phones.getColumnIndex(Phone.LABEL)): KekuApi.getPhoneTextType(columnIndex);
								int idx = cr_phones.getColumnIndex(Phone.DISPLAY_NAME);
								if (idx >= 0)
									contactname = cr_phones.getString(idx);
									// The call joins the last row if it has the same display name
									// and both are missed or both are not missed; otherwise it
									// starts a new row. Only consecutive entries merge: A missed,
									// A missed, B, A missed give rows A(2), B, A(1).
									if (callNumber.size() > 0
											&& contactname.equals(callNumber.get(callNumber.size() - 1)) 
											&& ((callType.get(callType.size() - 1).get(0) == 3 && currentCallType == 3)
													|| (callType.get(callType.size() - 1).get(0) < 3 && currentCallType < 3))) {
										CallDate.get(CallDate.size() - 1).add(callDate);
										MINUTES.get(MINUTES.size() - 1).add(json_arr.get(7).toString());
										CallAmount.get(CallAmount.size() - 1).add(json_arr.get(8).toString());
										callType.get(callType.size() - 1).add(currentCallType);
									}
									else {
										ArrayList<String> minutes = new ArrayList<String>();
										ArrayList<String> amounts = new ArrayList<String>();
										ArrayList<String> dates = new ArrayList<String>();
										ArrayList<Integer> types = new ArrayList<Integer>();
										dates.add(callDate);
										minutes.add(json_arr.get(7).toString());
										amounts.add(json_arr.get(8).toString());
										contactID.add(contID);
										CallDate.add(dates);
										callNumber.add(contactname);
										callKnownNumber.add(my_call_number);
										types.add(currentCallType);
										phoneType.add(numberType);
										MINUTES.add(minutes);
										CallAmount.add(amounts);
										callType.add(types);
									}
							}
							else {
								// Unmatched calls follow the same merge rule, keyed on the
								// normalized number, and store null as their phone type and
								// contact id.
								if (callNumber.size() > 0
										&& my_call_number.equals(callNumber.get(callNumber.size() - 1)) 
										&& ((callType.get(callType.size() - 1).get(0) == 3 && currentCallType == 3)
												|| (callType.get(callType.size() - 1).get(0) < 3 && currentCallType < 3))) {
									CallDate.get(CallDate.size() - 1).add(callDate);
									MINUTES.get(MINUTES.size() - 1).add(json_arr.get(7).toString());
									CallAmount.get(CallAmount.size() - 1).add(json_arr.get(8).toString());
									callType.get(callType.size() - 1).add(currentCallType);
								}
								else {
									ArrayList<String> minutes = new ArrayList<String>();
									ArrayList<String> amounts = new ArrayList<String>();
									ArrayList<String> dates = new ArrayList<String>();
									ArrayList<Integer> types = new ArrayList<Integer>();
									dates.add(json_arr.get(4).toString());
									minutes.add(json_arr.get(7).toString());
									amounts.add(json_arr.get(8).toString());
									types.add(currentCallType);
									MINUTES.add(minutes);
									phoneType.add(null);
									contactID.add(null);
									CallDate.add(dates);
									callNumber.add(my_call_number);
									callKnownNumber.add(my_call_number);
									CallAmount.add(amounts);
									callType.add(types);
								}
							}
							if(cr_phones != null)
								cr_phones.close();
						}
					}
					db.close();
					sdb.close();
				} catch (JSONException e) {
					e.printStackTrace();
				} catch (Exception e) {
					e.printStackTrace();
				}
			}
			return null;
		}
		protected void onPostExecute(final Void unused) {
			// A fresh adapter is needed because the missed-call filter is computed only in its
			// constructor. It starts on the tab currently checked.
			adapter = new IconAndTextAdapter(HistoryKekuActivity.this,
						callNumber, CallDate, callPhoto, contactID, phoneType,
						MINUTES, CallAmount, callType, callKnownNumber);
			// The new adapter starts on the tab that is currently checked.
			RadioGroup rg = (RadioGroup) findViewById(R.id.history_tabs);
			if (rg.getCheckedRadioButtonId() == R.id.historyRadioButton2)
				adapter.setTab(1);
			lv1.setAdapter(adapter);
			lv1.setTextFilterEnabled(true);
			// The click listener reads the adapter field, which now holds this new adapter, so
			// positions map through its tab filter.
			lv1.setOnItemClickListener(new AdapterView.OnItemClickListener() {
				public void onItemClick(AdapterView<?> l, View v, int position,
							long id) {
					showContactInRecents(adapter.getItem(position));
				}
			});
			// Any exception from dismissing the dialog is ignored.
			try {
				dialog.dismiss();
				dialog = null;
			} catch (Exception e) {
			}
			// Restores the scroll position saved in showContactInRecents; both values stay 0 until
			// a row has been opened.
			if(lv1 != null)
				lv1.setSelectionFromTop(currentPosition, top);
			TextView noHistoryText = (TextView) findViewById(R.id.history_keku_no_history_txt);
			IconAndTextAdapter tabAdapter = (IconAndTextAdapter)lv1.getAdapter();
			if (tabAdapter != null) {
				if (tabAdapter.getCount() == 0) { 
					if (tabAdapter.getTab() == 1) {
						noHistoryText.setText("No missed calls");
					}
					else {
						noHistoryText.setText("No call history");
					}
					noHistoryText.setVisibility(View.VISIBLE);
					lv1.setVisibility(View.GONE);
				}
				else {
					noHistoryText.setVisibility(View.GONE);
					lv1.setVisibility(View.VISIBLE);
				}
			}
			// Cleared last, so DisplayList can start a new load only after the list is fully
			// rebuilt.
			IsInProgress = false;
		}

	}
	private ListView lv1;
	/**
	 * First visible position and its top offset, saved before opening a row and restored after the
	 * next load.
	 */
	public int currentPosition;
	public int top;
	public IconAndTextAdapter adapter;
	Render render;

}
