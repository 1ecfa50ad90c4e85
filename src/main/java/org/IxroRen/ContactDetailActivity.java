/*
 * Shows one contact's details as read through ContactDetails: name, organization, photo, a table
 * of phone numbers with a per-number rate fetched in the background, and a table of email
 * addresses. Show_detailView builds the whole screen and runs again when an edit screen returns.
 * setInviteOrFreeCallBttn picks a free-call or an invite action from the static maps in
 * ContactPickerActivity2. Cells in the phone table are found later by computed view ids (row index
 * times 1000 plus a column offset), so the row builder and the rate task must agree on that
 * scheme. Render and ButtonKekufy upload the contact, request a smart-dial number, then store it
 * and swap views.
 */
package org.IxroRen;

import com.ixroren.ui.main.MainActivity;
import com.ixroren.ui.main.MainTab;
import android.app.Dialog;
import android.app.ProgressDialog;
import android.content.Context;
import android.content.Intent;
import android.graphics.Color;
import android.graphics.Typeface;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Bundle;
import android.os.Environment;
import android.preference.PreferenceManager;
import android.provider.ContactsContract;
import android.telephony.PhoneNumberUtils;
import android.text.TextUtils;
import android.util.Log;
import android.view.Gravity;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.View;
import android.widget.Button;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TabHost;
import android.widget.TableLayout;
import android.widget.TableRow;
import android.widget.TextView;

import com.google.android.apps.analytics.easytracking.TrackedActivity;

import java.io.File;
import java.text.DecimalFormat;
import java.util.ArrayList;
import java.util.HashMap;

public class ContactDetailActivity extends TrackedActivity {

	/**
	 * contact_id holds a numeric row id as text. It is parsed with Long.parseLong and, for edit
	 * request codes, with Integer.parseInt, so it must be numeric and fit in an int.
	 */
	private String contact_id,phoneNumber,contact_name,contact_lookup_key;
	private ArrayList<String> date,time, dateTime;
	private ArrayList<Integer> callTypes;
	/**
	 * Maps a stripped phone number to a list. The rate task reads index 1 as the rate and compares
	 * index 3 with "-1" to decide on the icon. It starts empty, so a failed fetch leads to "?" in
	 * every rate cell.
	 */
	private HashMap<String, ArrayList<String>> rates;
	/**
	 * Results of Render's upload and smart-dial requests, kept as fields so its onPostExecute can
	 * read them.
	 */
	private KekuApi.ContactsUploadResult contUplResult	;
	private KekuApi.GetSmartDialResult smartdialResult;	
	/**
	 * Replaced with "" when the extra is missing, so onPause can call equalsIgnoreCase on it
	 * without a null check.
	 */
	private String FromActivity = "";
	/**
	 * Holds 2 or 0 from getContactStatus and is read later by the invite/free-call click listener.
	 */
	private int status = 0;
	private ContactDetails contact= null;
	/**
	 * Views of the row whose ButtonKekufy was tapped. Its click listener looks them up by id
	 * offset, and Render.onPostExecute changes them.
	 */
	private ButtonKekufy buttonkekufy;
	private TextView smartdial, phone, phoneType, phoneRate, smartDialLabel;
	private ImageView kekuLogo;
	/**
	 * Index into MainTab.values(); 3 selects the fourth constant.
	 */
	private int CurrentTab = 3;
	/**
	 * True when this contact is KekuApi.KeKuContactID; the edit action, rate lookup and invite
	 * button are then left out.
	 */
	private boolean isKekuContact;
	KekuService kekuCallingService;
	/**
	 * Request codes checked in onActivityResult; any other code is handled as a contact-edit
	 * result.
	 */
	private int REQUEST_FOR_VALID_NUMBER = 10050;
	private int SEND_TEXT = 10066;
	@Override
	public void onCreate(Bundle savedInstanceState) {
		trackTitle = "/ContactDetail";		
		Bundle extras = getIntent().getExtras();		
		PreferenceManager.getDefaultSharedPreferences(getApplicationContext());		
		super.onCreate(savedInstanceState);	
		// Setting RESULT_OK up front makes a plain back press report OK to the caller unless a
		// later step changes it.
		setResult(RESULT_OK);

		if (extras != null)
		{			
			contact_id = extras.getString("contact_id");
			contact_lookup_key = extras.getString("contact_lookup_key");
			extras.getStringArrayList("minutes");
			dateTime = extras.getStringArrayList("date");		
			extras.getBoolean("history");
			extras.getStringArrayList("amount");
			callTypes = extras.getIntegerArrayList("callTypes");
			FromActivity = extras.getString("FromActivity");
			if(FromActivity == null)FromActivity = "";
		}	
		rates = new HashMap<String, ArrayList<String>>();		
		kekuCallingService = KekuService.getInstance();

		// The screen is built right away; every later lookup depends on contact_id taken from the
		// extras.
		Show_detailView(contact_id);
	}

	@Override
	public void onResume() {
		super.onResume();		
	}
	@Override
	public void onPause() {
		super.onPause();
		// Opened from the dialer, the main screen is opened on tab CurrentTab (3) when leaving, not
		// when a child screen opens on top. The flag is then cleared so this happens once.
		if(FromActivity.equalsIgnoreCase("dialer") && isFinishing())
		{
			// With CurrentTab at 3 this opens the main screen on the fourth MainTab constant.
			startActivity(MainActivity.Companion.openWithTab(this, MainTab.values()[CurrentTab]));
			FromActivity = "";
		}
	}
	@Override
	public void onBackPressed()
	{		
		super.onBackPressed();	

	}

	/**
	 * Opens the system contact editor. The contact id doubles as request code, so the result lands
	 * in the final branch of onActivityResult.
	 */
	public void btnEditClick_system(View v)
	{
		Intent intent = new Intent(Intent.ACTION_EDIT); 
		intent.setType(ContactsContract.Contacts.CONTENT_TYPE);

		// The lookup URI joins the row id and lookup key, so the contacts provider can still
		// resolve the contact if its row id changes.
		Uri contactLookupUri = ContactsContract.Contacts.getLookupUri(Long.parseLong(contact_id), contact_lookup_key);
		intent.setData(contactLookupUri);

		startActivityForResult(intent,Integer.parseInt(contact_id));
	}
	/**
	 * In-app editor, wired to the Edit action added in Show_detailView; its result takes the same
	 * path as the system editor.
	 */
	public void btnEditClick(View v)
	{
		Intent intent = new Intent(this, ContactAddEditActivity.class);		
		intent.putExtra("contact_id", contact_id);
		intent.putExtra("contact_name", contact_name);
		intent.putExtra("contact_lookup_key", contact_lookup_key);
		intent.putExtra("is_new_contact", false);
		startActivityForResult(intent, Integer.parseInt(contact_id));
	}	
	@Override
	public void onActivityResult(int requestCode, int resultCode, Intent data) 
	{		
		// resultCode 1 is Activity.RESULT_FIRST_USER. It starts the same free call as the
		// invite/free-call button, using the SIP number stored for this contact.
		if(requestCode == REQUEST_FOR_VALID_NUMBER) {
			if(resultCode == 1) {
				// The main screen is started before FreeCallActivity, so the call screen ends up
				// on top of it.
				if(DialerActivity.getDialer()==null) {
					startActivity(MainActivity.Companion.openWithTab(this, MainTab.Contacts));
				} 

				Intent intent= new Intent();
				intent.setClass(this, FreeCallActivity.class);
				intent.putExtra("contactID", contact_id);
				intent.putExtra("contactName", contact_name);
				intent.putExtra("sipNumber", ContactPickerActivity2.freeContAcctIDs.get(contact_id));
				intent.putExtra("isOutgoing", true);
				intent.putExtra("isFree", true);
				startActivity(intent);
			}
		}
		else if(requestCode == SEND_TEXT) {
			// Any result other than OK from the message screen sends the user to the SMS tab and
			// closes this screen.
			if(resultCode != RESULT_OK) {
				startActivity(MainActivity.Companion.openWithTab(this, MainTab.SMS));
				finish();
			}
		}else{
			// finish() does not stop this method, so both checks can apply and the screen is still
			// rebuilt. For example, a request code of 0 with RESULT_OK first sets OK, then
			// overwrites it with RESULT_CANCELED.
			if(resultCode == RESULT_OK)
			{
				setResult(resultCode);
				finish();
			}
			if(requestCode == 0 || resultCode == 0)
			{
				setResult(RESULT_CANCELED);
				finish();
			}
			Show_detailView(contact_id); 
		}
	}
	@Override
	public void onDestroy()
	{
		super.onDestroy();
	}
	/**
	 * Hands the number and contact to the dialer through static fields on DialerActivity. They
	 * must be set before the dialer tab is opened; this screen then closes with OK.
	 */
	public void switchToDialer(String t) {
		DialerActivity.mDisplayPhone = t;
		DialerActivity.mDisplayName = contact_name;
		DialerActivity.SelectedcontactName = contact_name;
		DialerActivity.Selectedcontact = contact_id;
		DialerActivity.SelectedcontactLookupKey = contact_lookup_key;
		startActivity(MainActivity.Companion.openWithTab(this, MainTab.Dialer));
		setResult(RESULT_OK);
		finish();
	}



	/**
	 * Returns only 2 or 0, and the choice rests solely on whether
	 * ContactPickerActivity2.freeContAcctIDs has contact_id as a key.
	 */
	public int getContactStatus() {
		ArrayList<String> contactID = new ArrayList<String>();
		ContSyncDbHandler db = new ContSyncDbHandler(this);
		contactID.add(db.getKekuId(Long.parseLong(contact_id)));
		db.close();

		// 2 = free KeKu contact, 0 = not a free contact
		if(ContactPickerActivity2.freeContAcctIDs.containsKey(contact_id))
			return 2;
		else
			return 0;
	}

	/**
	 * For the contact matching KeKuContactID the button is only hidden. Otherwise it gets its
	 * label, enabled state and click listener, and status is refreshed on each rebuild.
	 */
	public void setInviteOrFreeCallBttn() {
		Button inviteOrFreeCall = (Button)findViewById(R.id.contact_invite_or_free_call_bttn);
		if(isKekuContact)  {
			inviteOrFreeCall.setVisibility(View.INVISIBLE);
		}
		else {
			status = getContactStatus();
			if(status == 2) {
				inviteOrFreeCall.setText("Free KeKu Call");
				// The free-call button is disabled and dimmed to 30% opacity when there is no
				// internet, or when the service exists and reports a calling state other than 2.
				if((kekuCallingService != null && kekuCallingService.getCallingState() != 2) || KekuApi.NoInternet) {
					inviteOrFreeCall.setEnabled(false);
					inviteOrFreeCall.setAlpha(0.3f);
				}
			}
			else {
				inviteOrFreeCall.setText("Invite to KeKu");

			}
			inviteOrFreeCall.setOnClickListener(new View.OnClickListener() {
				public void onClick(View v) {
					// The button is disabled while the click is handled and re-enabled at the end
					// of the same call.
					v.setEnabled(false);
					if(KekuApi.NoInternet)
						KekuUtil.noInternetErrorDialog(ContactDetailActivity.this);
					else if (status == 2) {
						// When no dialer exists yet, the main screen is opened on the contacts
						// tab first.
						if(DialerActivity.getDialer()==null) {
							startActivity(MainActivity.Companion.openWithTab(ContactDetailActivity.this, MainTab.Contacts));
						} 
						Intent intent= new Intent();
						intent.setClass(ContactDetailActivity.this, FreeCallActivity.class);
						intent.putExtra("contactID", contact_id);
						intent.putExtra("contactName", contact_name);
						intent.putExtra("sipNumber", ContactPickerActivity2.freeContAcctIDs.get(contact_id));
						intent.putExtra("isOutgoing", true);
						intent.putExtra("isFree", true);
						intent.putExtra("isFromPush", false);
						startActivity(intent);			

					}
					else {

						// contact.phone and contact.email hold row objects. An invite needs at
						// least one phone number or one email address.
						if(contact.phone.size() == 0 && contact.email.size() == 0) {
							Dialog d = KekuUtil.messageDialog(ContactDetailActivity.this, "Please add an email or phone number for this contact. Then try to invite once more.");
							d.show();
						}
						else {
							Intent intent = new Intent(ContactDetailActivity.this, InviteSendActivity.class);
							intent.putExtra("didSelectAll", false);
							intent.putExtra("isFirstTimeInvite", false);
							intent.putExtra("isPersonalInvite", true);
							intent.putExtra("contactSize", 1);
							intent.putExtra("contactName", contact_name);
							// Builds a JSON-style array with one contact entry of
							// [phones],[emails], matching contactSize 1. For example, one phone p
							// and one email e give [[["p"],["e"]]], and no phones with one email
							// give [[[],["e"]]].
							String result = "[[";
							//phone numbers
							if(contact.phone != null && contact.phone.size() >0) {
								// Phone numbers are stripped of symbols and the international
								// prefix, then escaped with prepForJSON before quoting; emails are
								// only escaped.
								result += "[\"" +KekuUtil.prepForJSON(KekuUtil.stripInternationalPrefix(KekuUtil.stripSymbols(contact.phone.get(0).txtPhone.getText().toString()))) + "\"";  
								for(int i=1; i< contact.phone.size(); i++){
									result += ", \"" +KekuUtil.prepForJSON(KekuUtil.stripInternationalPrefix(KekuUtil.stripSymbols(contact.phone.get(i).txtPhone.getText().toString()))) + "\""; 
								}
								result+= "],";
							}
							else 
								result += "[],";

							//now emails	
							if(contact.email != null && contact.email .size() > 0) {
								result += "[\"" +KekuUtil.prepForJSON(contact.email.get(0).txtEmail.getText().toString()) + "\""; 
								for(int i=1; i< contact.email.size(); i++){
									result += ", \"" +KekuUtil.prepForJSON(contact.email.get(i).txtEmail.getText().toString()) + "\""; 
								}
								result+= "]";
							}
							else result += "[]";
							result += "]]";
							intent.putExtra("contacts", result);
							startActivity(intent);
						}
					}
					v.setEnabled(true);
				}
			});
		}
	}

	/**
	 * The button's selected state is the favorite flag, first set by Show_detailView from
	 * checkFavorites. Each toggle updates the static set, the database, the label and the star
	 * icon together so they stay in step.
	 */
	public void addToFavorites(View v) {
		if(v.isSelected()) {
			ContactPickerActivity2.favoriteContactIDs.remove(contact_id);
			ContSyncDbHandler cdb = new ContSyncDbHandler(this);
			cdb.deleteContactFromFavorites(contact_id);
			cdb.close();
			((Button)v).setText("Add to Favorites");
			ImageView i = (ImageView)findViewById(R.id.favorite_icon);
			i.setVisibility(View.INVISIBLE);
			v.setSelected(false);
		}
		else {
			ContactPickerActivity2.favoriteContactIDs.add(contact_id);
			ContSyncDbHandler cdb = new ContSyncDbHandler(this);
			cdb.addContactToFavorites(contact_id);
			cdb.close();
			((Button)v).setText("Remove Favorite");
			ImageView i = (ImageView)findViewById(R.id.favorite_icon);
			i.setVisibility(View.VISIBLE);
			v.setSelected(true);
		}
	}

	/**
	 * With several numbers, only the name goes over as search text so the message screen can offer
	 * a choice. With one number, the id, name and number converted by Phone2Number go over
	 * directly. The result returns under SEND_TEXT.
	 */
	public void sendText(View v) {
		if(contact.phone.size() == 0) {
			KekuUtil.messageDialog(this, "Add a phone number for this contact before sending a text.").show();
		}
		else {    		
			Intent newIntent = new Intent(this, MessageCreateActivity.class);
			newIntent.putExtra("fromContact", true);
			if(contact.phone.size() > 1) {
				newIntent.putExtra("contactSearchText", contact_name);    			
			}
			else {
				newIntent.putExtra("contactID", contact_id);
				newIntent.putExtra("contactName", contact_name);
				newIntent.putExtra("contactPhone", KekuApi.Phone2Number(contact.phone.get(0).txtPhone.getText().toString()));    			
			}
			startActivityForResult(newIntent,SEND_TEXT);
		}    	
	}

	/**
	 * Each call replaces the whole layout with setContentView, so rows added by an earlier call
	 * are dropped. The parameter feeds ContactDetails, while the other lookups use the contact_id
	 * field.
	 */
	private void Show_detailView(String contact_ido) {
		setContentView(R.layout.old_contactdetail);  

		isKekuContact = (KekuApi.KeKuContactID != null && contact_id.equals(KekuApi.KeKuContactID.toString()));

		ActionBar actionBar = (ActionBar) findViewById(R.id.actionbar);
		actionBar.setTitle("Contact Detail");
		actionBar.setDisplayHomeAsUpEnabled(true);
		actionBar.setHomeLogo(0);
		// The home (up) action simply closes this screen.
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
		if(!isKekuContact){
			actionBar.addAction( new ActionBar.Action() {				
				public void performAction(View view) {
					btnEditClick(view);
				}
				public String getText() {
					return "Edit";
				}
				public int getDrawable() {
					return R.drawable.save_btn;
				}
			});  
		}
		// contact_name must come from the freshly loaded contact, because every intent built
		// afterwards passes it on.
		contact = new ContactDetails(this, contact_ido, contact_lookup_key, false);
		contact_name = contact.name;
		ImageButton contact_photo = (ImageButton)findViewById(R.id.contact_photo_ro);
		// When the photo loader reports success, the image is read from a fixed file on external
		// storage. Passing null first makes the ImageButton reload even though the URI is the same
		// as last time.
		if(ContactDetails.loadContactPhotoUri(getContentResolver(), Long.parseLong(contact._contactid))) {
			Uri mUri = Uri.fromFile(new File(Environment.getExternalStorageDirectory().getAbsolutePath()+"/Keku/tmp_keku.jpg"));
			contact_photo.setImageURI(null);
			contact_photo.setImageURI(Uri.parse(mUri.getPath()));
		}else { contact_photo.setImageResource(R.drawable.contact_noimage_default); }


		// Runs after the contact is loaded and isKekuContact is set, since both its label and its
		// click handling depend on them.
		setInviteOrFreeCallBttn(); //set invite or free call button



		TextView fname		= (TextView) findViewById(R.id.fandlname);
		fname.setText(contact.fName+" "+contact.lName);
		TextView orgname		= (TextView) findViewById(R.id.orgname_ro);
		orgname.setText(contact.OrgName);

		//add to favorites button
		Button b = (Button)findViewById(R.id.contact_favorites_bttn);
		ImageView i = (ImageView)findViewById(R.id.favorite_icon);
		ContSyncDbHandler cdb = new ContSyncDbHandler(this);
		String isFav = cdb.checkFavorites(contact_id);
		cdb.close();
		// A null or empty result from checkFavorites means the contact is not a favorite.
		if(isFav == null || isFav.equals("")) {
			b.setText("Add to Favorites");
			i.setVisibility(View.INVISIBLE);
			b.setSelected(false);
		}
		else {
			b.setText("Remove Favorite");
			i.setVisibility(View.VISIBLE);
			b.setSelected(true);
		}

		final TableLayout tlPhone = (TableLayout) findViewById(R.id.tblcontPhone);    			

		int numEdtCol = 0;				
		// Three shared column layouts with weights 1, 3 and 1, placed in columns 0, 1 and 2 of
		// every phone row.
		TableRow.LayoutParams lCol1 = new TableRow.LayoutParams(TableRow.LayoutParams.WRAP_CONTENT, TableRow.LayoutParams.WRAP_CONTENT, 1);
		TableRow.LayoutParams lCol2 = new TableRow.LayoutParams(TableRow.LayoutParams.FILL_PARENT,TableRow.LayoutParams.WRAP_CONTENT, 3);
		TableRow.LayoutParams lCol3 = new TableRow.LayoutParams(TableRow.LayoutParams.WRAP_CONTENT, TableRow.LayoutParams.WRAP_CONTENT,1);
		lCol1.column = numEdtCol++;
		lCol2.column = numEdtCol++;
		lCol3.column = numEdtCol++;

		// With no numbers the phone table is hidden and no rows are built.
		if(contact.phone.size() == 0) {
			tlPhone.setVisibility(View.GONE);
		}
		else {
			final View.OnClickListener DialNumber = new View.OnClickListener() {
				public void onClick(View v) { 
					if(!isKekuContact) {
						// neighbouring views by id: number - 1 is the type label, number + 1 is the rate
						Intent intent = new Intent(ContactDetailActivity.this, CallSelectionActivity.class);
						intent.putExtra("contact_id", contact_id);
						intent.putExtra("contact_name", contact_name);
						intent.putExtra("contact_lookup_key", contact_lookup_key);
						intent.putExtra("contact_number", ((TextView) v).getText().toString());
						// Example for row k=2: the number view has id 2002, its type label 2001
						// and its rate 2003. The rate text is whatever the rate task has written
						// by then, or "Loading" before it finishes.
						intent.putExtra("contact_number_type", ((TextView)findViewById(((TextView) v).getId()-1)).getText().toString());
						intent.putExtra("cameFromContact", true);
						String contact_number_rate = ((TextView)findViewById(((TextView) v).getId()+1)).getText().toString();
						intent.putExtra("contact_number_rate", contact_number_rate);
						startActivity(intent);
					}					
				}
			}; 
			ContSyncDbHandler db = new ContSyncDbHandler(this);
			for(int k=0; k< contact.phone.size(); k++) {    				
				// Every row after the first gets a one-pixel light gray divider above it.
				if(k > 0) {
					View view = new View(this);
					view.setBackgroundColor(Color.LTGRAY);
					view.setLayoutParams(new android.view.ViewGroup.LayoutParams(android.view.ViewGroup.LayoutParams.MATCH_PARENT, 1));
					tlPhone.addView(view);
				}
				String txtCol1 = contact.phone.get(k).btnPhoneType.getText().toString(); 
				// The formatted number is only for display. The rate task re-reads the raw text
				// from contact.phone.
				String txtCol2 = PhoneNumberUtils.formatNumber(contact.phone.get(k).txtPhone.getText().toString());
				String txtCol3 = "Loading";
				final TableRow tr_1 = new TableRow(this);
				tr_1.setPadding(10,10,10,10);
				tr_1.setGravity(Gravity.CENTER_VERTICAL);
				final TextView tvCol1_1 = new TextView(this);
				tvCol1_1.setText(txtCol1);
				tvCol1_1.setMaxWidth(100);
				tvCol1_1.setTypeface(Typeface.DEFAULT_BOLD);
				tvCol1_1.setTextColor(Color.BLACK);
				tvCol1_1.setMaxLines(1);
				tvCol1_1.setEllipsize(TextUtils.TruncateAt.END);
				tvCol1_1.setTextSize(14);
				tvCol1_1.setPadding(10,5,10,5); 
				// Per-row ids are k*1000 plus 1 for type, 2 for number, 3 for rate and 4 for icon.
				// Row 0 uses 1 to 4 and row 1 uses 1001 to 1004.
				tvCol1_1.setId((k*1000)+1);
				tr_1.addView(tvCol1_1, lCol1);				    						
				final TextView tvCol2_1 = new TextView(this);
				tvCol2_1.setText(txtCol2);
				tvCol2_1.setTextSize(14);
				tvCol2_1.setTypeface(Typeface.DEFAULT_BOLD);
				tvCol2_1.setTextColor(Color.BLACK);
				tvCol2_1.setPadding(10,3,0,3);
				tvCol2_1.setId((k*1000)+2);
				tvCol2_1.setMaxLines(1);
				tvCol2_1.setOnClickListener(DialNumber);
				tr_1.addView(tvCol2_1, lCol2);
				final TextView tvCol3_1 = new TextView(this);
				tvCol3_1.setText(txtCol3);
				LinearLayout.LayoutParams rateParam = new TableRow.LayoutParams(TableRow.LayoutParams.WRAP_CONTENT, TableRow.LayoutParams.WRAP_CONTENT, 1);
				rateParam.gravity = Gravity.CENTER_VERTICAL;
				tvCol3_1.setTextColor(Color.BLACK);
				tvCol3_1.setTypeface(Typeface.DEFAULT_BOLD);      					
				tvCol3_1.setMaxLines(1); 
				tvCol3_1.setId((k*1000)+3);
				tvCol3_1.setTextSize(14);
				tvCol3_1.setLayoutParams(rateParam);
				// The icon stays hidden until the rate task finds a value other than "-1" at index
				// 3 for this number.
				final ImageView ivCol3_1 = new ImageView(this);
				ivCol3_1.setImageResource(R.drawable.kekufy_ico_small);
				ivCol3_1.setVisibility(View.INVISIBLE);
				ivCol3_1.setId((k*1000)+4);
				LinearLayout llLocalIconAndRate = new LinearLayout(ContactDetailActivity.this);
				llLocalIconAndRate.setOrientation(LinearLayout.HORIZONTAL);
				llLocalIconAndRate.setLayoutParams(new TableRow.LayoutParams(TableRow.LayoutParams.WRAP_CONTENT, TableRow.LayoutParams.WRAP_CONTENT));
				llLocalIconAndRate.addView(ivCol3_1);
				llLocalIconAndRate.addView(tvCol3_1);
				// INVISIBLE rather than GONE keeps the column width when rates are not shown.
				if(isKekuContact) {
					llLocalIconAndRate.setVisibility(View.INVISIBLE);
				}
				tr_1.addView(llLocalIconAndRate, lCol3);
				tlPhone.addView(tr_1);    					
			}					
			db.close();
		}
		
		
		// Runs the rate lookup off the main thread and fills the rate cells by id afterwards.
		// Exceptions in the request are printed and swallowed, so onPostExecute still runs with
		// whatever rates then holds.
		AsyncTask<Void, Void, Void> getRatesTask = new AsyncTask<Void, Void, Void>(){
			@Override
			protected void onPreExecute() {
				super.onPreExecute();					
			}
			@Override
			protected Void doInBackground(Void ... v) {
				//get rates
				ArrayList<String> numbers = new ArrayList<String>(); 
				for(int k=0; k< contact.phone.size(); k++ ){
					String phoneNum = contact.phone.get(k).txtPhone.getText().toString();
					// Numbers are keyed the same way here and in onPostExecute (symbols and
					// international prefix stripped), and empty ones are skipped.
					if(phoneNum != null && !phoneNum.equals("")) {
						phoneNum = KekuUtil.stripInternationalPrefix(KekuUtil.stripSymbols(phoneNum));
					}
					if(phoneNum != null && !phoneNum.equals("")) 
						numbers.add(phoneNum);
				}
				try{
				// With no usable numbers no request is made and rates keeps its previous contents.
				if(numbers.size() > 0) {
					rates = KekuApi.getRatesForNumbers(ContactDetailActivity.this, numbers);				
				}
				}catch (Exception ex) {
					ex.printStackTrace();
				}

				return null;
			}
			@Override
			protected void onPostExecute(Void v) {
				// shared index so that a failure only marks the remaining rows as unknown
				int k = 0;
				try {
					// No internet or an empty map marks every rate cell "?".
					if(KekuApi.NoInternet || rates.size() <= 0) {
						for(k=0; k < contact.phone.size(); k++) {
							((TextView) findViewById((k*1000) + 3)).setText("?");
						}
					}
					else {
						DecimalFormat df = new DecimalFormat("0.00");
						for(k=0; k < contact.phone.size(); k++) {
							String phoneNum1 = contact.phone.get(k).txtPhone.getText().toString();
							if(phoneNum1 != null && !phoneNum1.equals("")) {
								phoneNum1 = KekuUtil.stripInternationalPrefix(KekuUtil.stripSymbols(phoneNum1));
							}
							// A row whose number is empty is skipped and keeps its "Loading" text.
							if(phoneNum1 == null || phoneNum1.equals("")) continue;
							// A number missing from the map throws here, and the catch marks it
							// and every later row. For example, with three numbers and the second
							// missing, row 0 shows its rate and rows 1 and 2 show "?".
							String rate = rates.get(phoneNum1).get(1);
							// The placeholder values empty, "null", "unknown" and "(null)" show
							// "?". Otherwise the value is shown to two decimals with a cent sign,
							// so "4.5" becomes "4.50¢"; unparseable text throws into the catch.
							if(rate != null && !rate.equals("") && !rate.equals("null") && !rate.equals("unknown") && !rate.equals("(null)")) {
								((TextView) findViewById((k*1000) + 3)).setText(df.format(Double.parseDouble(rate))+"¢");
								if(!rates.get(phoneNum1).get(3).equals("-1"))  {
									ImageView ivK1 = (ImageView) findViewById((k*1000) + 4);
									ivK1.setVisibility(View.VISIBLE);
								}
							}else {
								((TextView) findViewById((k*1000) + 3)).setText("?");							            			
							}
						}
					}
				}catch(Exception ex) {
					for(; k < contact.phone.size(); k++) {
						((TextView) findViewById((k*1000) + 3)).setText("?");
					}
				}	
			}
		};
		// The rate cells for this contact are invisible, so no request is made.
		if(!isKekuContact)
			getRatesTask.execute();

		// Email rows reuse the first two column layouts with columns reset to 0 and 1. They get no
		// ids or listeners, and the table stays visible even when there are no emails.
		TableLayout tlEmail = (TableLayout) findViewById(R.id.tblcontEmail);    			
		int numEdtCol_1 = 0;        	
		lCol1.column = numEdtCol_1++;
		lCol2.column = numEdtCol_1++;
		for(int k=0; k< contact.email.size(); k++) {    				
			if(k > 0) {
				View view = new View(this);
				view.setBackgroundColor(Color.LTGRAY);
				view.setLayoutParams(new android.view.ViewGroup.LayoutParams(android.view.ViewGroup.LayoutParams.MATCH_PARENT, 1));
				tlEmail.addView(view);
			}
			String txtCol1 = contact.email.get(k).btnEmailType.getText().toString(); 
			String txtCol2 = contact.email.get(k).txtEmail.getText().toString();
			TableRow tr_1 = new TableRow(this);
			tr_1.setPadding(10,10,10,10);
			tr_1.setGravity(Gravity.CENTER_VERTICAL);
			TextView tvCol1_1 = new TextView(this);
			tvCol1_1.setText(txtCol1);
			tvCol1_1.setMaxWidth(100); 
			tvCol1_1.setTypeface(Typeface.DEFAULT_BOLD);
			tvCol1_1.setTextColor(Color.BLACK);
			tvCol1_1.setMaxLines(1);
			tvCol1_1.setTextSize(14);
			tvCol1_1.setEllipsize(TextUtils.TruncateAt.END);
			tvCol1_1.setPadding(10,5,10,5);  					
			tr_1.addView(tvCol1_1, lCol1);				    						
			TextView tvCol2_1 = new TextView(this);				
			tvCol2_1.setText(txtCol2); 
			tvCol2_1.setTextColor(Color.BLACK);
			tvCol2_1.setTypeface(Typeface.DEFAULT_BOLD);
			tvCol2_1.setMaxLines(1);
			tvCol2_1.setTextSize(14);
			tvCol2_1.setPadding(10,3,10,3); 
			tr_1.addView(tvCol2_1, lCol2);
			tlEmail.addView(tr_1);
		}				


	}	

	/**
	 * Closes with whatever result was last set, RESULT_OK by default from onCreate.
	 */
	public void btnBackClick(View v)
	{    	
		finish();
	}
	@Override
	public boolean onCreateOptionsMenu(Menu menu) {
		getMenuInflater().inflate(R.menu.default_menu, menu);
		return true;
	}
	/**
	 * The menu is cleared and re-inflated every time it is shown, so it always matches
	 * default_menu.
	 */
	@Override
	public boolean onPrepareOptionsMenu(Menu menu) {		
		MenuInflater inflater = getMenuInflater();
		menu.clear();
		inflater.inflate(R.menu.default_menu, menu);
		return true;
	}
	/**
	 * Only the add-credit item returns true; the rates and exit items act and then fall through to
	 * return false.
	 */
	@Override
	public boolean onOptionsItemSelected(MenuItem item){       
		switch (item.getItemId()) {
		case R.id.menu_add_credit3: { 
			Intent creditIntent = new Intent(Intent.ACTION_MAIN); 			
			creditIntent.setClass(this, AddCreditActivity.class);				
			startActivity(creditIntent);
			return true;
		}
		case R.id.menu_rates2: {
			Intent ratesIntent = new Intent(Intent.ACTION_MAIN);
			ratesIntent.setClass(this, RatesListActivity.class);
			ratesIntent.putExtra("fromActivity", true);
			startActivity(ratesIntent);
			break;
		}
		case R.id.menu_exit2: {  
			// Exit does nothing while a call is in progress. Otherwise it hides the service icon,
			// logs out and stops KekuService if Settings asks for logout, and then closes this
			// screen.
			if((DialerActivity.call_in_progress)) ;
			else {	 
				if(KekuService.getInstance()!= null) 
					KekuService.getInstance().showIcon(false);
				if(Settings.getLogoutNextTime(this)) {
					Settings.doLogout(this);
					Intent exitIntent = new Intent(Intent.ACTION_MAIN);
					exitIntent.setClass(this, KekuService.class);
					stopService(exitIntent);
				}
				finish();
			}
			break;
		}
		default: { 
			Log.e("Contact Detail Activity", "Unknown menu item [" + item + "]");
			break; }
		} 
		return false;
	}


	/**
	 * Shows a progress dialog, uploads the contact as JSON, then asks for a smart-dial number
	 * unless the upload status is "error". It relies on phoneNumber, phone, phoneType and the
	 * other row views being set by a ButtonKekufy click beforehand.
	 */
	private class Render extends AsyncTask<String, Void, Void> {
		private ProgressDialog dialog = null;
		boolean noSmartDial = false;
		boolean isInvalid = false;

		@Override
		protected void onPreExecute() {

			dialog = new ProgressDialog(ContactDetailActivity.this);
			contUplResult = new KekuApi.ContactsUploadResult();
			dialog.setMessage("Please wait...");
			dialog.setIndeterminate(true);
			dialog.show();

		}
		@Override
		protected Void doInBackground(String... params) {
			contUplResult = KekuApi.UploadContacts(ContactDetailActivity.this, contact_id, KekuApi.ContactToJSON(contact));
			if(contUplResult.UploadStatus.equals("")) {}
			if(!contUplResult.UploadStatus.equals("error")) {


				// The number goes through Phone2Number and the name through prepForJSON before the
				// request.
				smartdialResult = KekuApi.GetSmartDial("",KekuUtil.prepForJSON(KekuApi.Phone2Number(phoneNumber)), KekuUtil.prepForJSON(contact_name),getApplicationContext());					
				// An empty or "null" smart-dial value sets noSmartDial. Only otherwise is a
				// "failed" status checked and isInvalid set.
				if(smartdialResult.Smartdial.equals("") || smartdialResult.Smartdial.equals("null")) {
					noSmartDial = true;
				}
				else {
					if(smartdialResult.UploadStatus.equals("failed"))  {
						isInvalid = true; 
					}
				}
			}
			return null;
		}
		@Override
		protected void onPostExecute(Void params) {
			// Failures while dismissing the dialog are ignored so the result handling still runs.
			try{
				dialog.dismiss();
				dialog = null;
			}catch(Exception ex)
			{}


			// Checked in this order: no internet, then no smart-dial number, then invalid; only if
			// none apply is the number saved.
			if(KekuApi.NoInternet) {
				KekuUtil.noInternetErrorDialog(ContactDetailActivity.this);
			}
			else if(noSmartDial)				
				KekuUtil.noMoreLocalNumbersDialog(ContactDetailActivity.this).show();
			else if(isInvalid)  {
				Dialog d = KekuUtil.messageDialog(ContactDetailActivity.this, "Error: Cannot kekufy this number");
				d.show();
			}
			else {
				ContSyncDbHandler db = new ContSyncDbHandler(ContactDetailActivity.this);
				// A positive return from insertCONTACTPhone counts as success. Only then is the
				// number added to the contact under the label "Keku " plus its type, the button
				// and logo hidden, and the formatted smart-dial number and its label shown.
				if(db.insertCONTACTPhone(KekuApi.Phone2Number(phone.getText().toString()), smartdialResult.Smartdial,Long.parseLong(smartdialResult.CountryID)) > 0) {
					contact.AddKekuPhoneToContact(KekuApi.Phone2Number(phone.getText().toString()), "Keku "+phoneType.getText().toString(), smartdialResult.Smartdial);            		    
					buttonkekufy.setVisibility(View.GONE);
					smartdial.setVisibility(View.VISIBLE);
					smartdial.setText(PhoneNumberUtils.formatNumber(smartdialResult.Smartdial));
					kekuLogo.setVisibility(View.GONE);
					smartDialLabel.setVisibility(View.VISIBLE);
				}
				db.close();


			}
		}           
	}

	/**
	 * A TextView used as a button. Its id anchors a block of sibling views: for id 500 the type is
	 * 501, the number 502, the smart-dial text 503, the logo 505, the rate 506 and the label 507.
	 */
	private class ButtonKekufy extends TextView {
		public ButtonKekufy(Context context) {
			super(context);
			super.setText("Make this number LOCAL");  //Make local
			super.setTextColor(Color.parseColor("#ed1375"));
			super.setTextSize(16);
			super.setOnClickListener(new View.OnClickListener() {
				public void onClick(View view) {

					buttonkekufy = (ButtonKekufy)view;
					Integer btnId = buttonkekufy.getId();
					phoneType = (TextView)findViewById(btnId+1);
					phone = (TextView)findViewById(btnId+2);
					smartdial = (TextView)findViewById(btnId+3);
					kekuLogo = (ImageView)findViewById(btnId+5);
					phoneRate = (TextView)findViewById(btnId+6);
					smartDialLabel = (TextView)findViewById(btnId+7);
					phoneNumber = phone.getText().toString();
					// Render only starts when online; otherwise the no-internet dialog is shown
					// and nothing is uploaded.
					if(!KekuApi.NoInternet) {
						new Render().execute("");
					}
					else KekuUtil.noInternetErrorDialog(ContactDetailActivity.this); 
				}
			});
		}
	}

}
