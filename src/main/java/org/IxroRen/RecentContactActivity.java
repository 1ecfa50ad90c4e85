/*
 * Shows the call history for one phone number. onCreate reads the contact id, name, number and
 * several per-call lists from the launching intent's extras, then sorts call positions by type
 * code. It then builds a table with one section per non-empty type and fills the header with
 * either the contact's photo and name or country details for the number. The lists dateTime,
 * minutes, amount and callTypes are read by a shared index, so position i in each describes the
 * same call. The create and add-contact buttons start other activities, and onActivityResult
 * closes this one when those are cancelled.
 */
package org.IxroRen;

import com.ixroren.KekuApplication;
import com.ixroren.ui.main.MainActivity;
import com.ixroren.ui.main.MainTab;
import android.content.Intent;
import android.graphics.Color;
import android.graphics.Typeface;
import android.net.Uri;
import android.os.Bundle;
import android.os.Environment;
import android.preference.PreferenceManager;
import android.telephony.PhoneNumberUtils;
import android.util.Log;
import android.view.Gravity;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup.LayoutParams;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.TableLayout;
import android.widget.TableRow;
import android.widget.TextView;

import com.google.android.apps.analytics.easytracking.TrackedActivity;

import java.io.File;
import java.text.DecimalFormat;
import java.text.NumberFormat;
import java.util.ArrayList;

public class RecentContactActivity extends TrackedActivity {
	/**
	 * dateTime, minutes and amount come from the extras; date and time are derived from dateTime
	 * by splitDateTime, one entry per call at the same index.
	 */
	private ArrayList<String> dateTime, date, time, minutes, amount;
	private ArrayList<Integer> callTypes;
	private String contactId, contactName, phone;
	/**
	 * Positions into the per-call lists, grouped by call type code and kept in list order.
	 */
	private ArrayList<Integer> indexOfOutgoing, indexOfIncoming, indexOfMissed;
	private static final int CONTACT_PICKER_RESULT = 1001, NEW_CONTACT_RESULT = 1002;


	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		// OK is set up front, so leaving through the home action reports OK unless
		// onActivityResult sets another result first.
		setResult(RESULT_OK);
		setContentView(R.layout.recent_contact);

		PreferenceManager
				.getDefaultSharedPreferences(getApplicationContext());

		Bundle extras = getIntent().getExtras();
		contactId = extras.getString("contact_id");
		contactName = extras.getString("contact_name");
		phone = extras.getString("number");
		dateTime = extras.getStringArrayList("date");
		minutes = extras.getStringArrayList("minutes");
		amount = extras.getStringArrayList("amount");
		// to differentiate incoming missed outgoing
		callTypes = extras.getIntegerArrayList("callTypes");
		indexOfOutgoing = new ArrayList<Integer>();
		indexOfIncoming = new ArrayList<Integer>();
		indexOfMissed = new ArrayList<Integer>();

		// Codes 1, 2 and 3 map to outgoing, incoming and missed; a call with any other code
		// appears in no section. For example, callTypes [2, 1, 2] gives incoming [0, 2] and
		// outgoing [1].
		for (int i = 0; i < callTypes.size(); i++)
			switch (callTypes.get(i)) {
			case 1:
				indexOfOutgoing.add(i);
				break;
			case 2:
				indexOfIncoming.add(i);
				break;
			case 3:
				indexOfMissed.add(i);
				break;

			default:
				break;
			}

		ActionBar actionBar = (ActionBar) findViewById(R.id.actionbar);
		actionBar.setTitle("Recent Contact Details");
		actionBar.setDisplayHomeAsUpEnabled(true);
		actionBar.setHomeLogo(0);

		// The home action only finishes, returning the result set earlier.
		actionBar.setHomeAction(new ActionBar.Action() {
			@Override
			public void performAction(View view) {
				finish();
			}

			@Override
			public String getText() {
				return null;
			}

			@Override
			public int getDrawable() {
				return 0;
			}
		});

		TextView tv;
		tv = (TextView) findViewById(R.id.recentNumber);
		tv.setText(phone);

		// Must run before setTable, which reads date and time.
		splitDateTime();

		setTable();

		// show recent information based on contact id
		displayInformation();
	}

	/**
	 * Splits each entry on spaces, taking part 0 as the date and part 1 as the time, and formats
	 * each through KekuUtil. Every entry must therefore contain a space between a date and a time.
	 */
	private void splitDateTime() {
		date = new ArrayList<String>();
		time = new ArrayList<String>();
		for (String s : dateTime) {
			String parts[] = s.split(" ");
			date.add(KekuUtil.formatDate(this, parts[0]));
			time.add(KekuUtil.formatTime(this, parts[1]));
		}

	}

	/**
	 * Builds sections in the fixed order outgoing, incoming, missed. Each section has a header row
	 * with a title, an empty cell and the first call's date, followed by one row per call with
	 * time, duration, cost and date.
	 */
	private void setTable() {

		TableLayout tlPhone = (TableLayout) findViewById(R.id.recent_unknown_contact);

		// Skipping empty types here is what makes temp.get(0) below safe.
		for (int i = 0; i < 3; i++) {
			// skip call types that have no entries
			if ((i == 0 && indexOfOutgoing.size() == 0)
					|| (i == 1 && indexOfIncoming.size() == 0)
					|| (i == 2 && indexOfMissed.size() == 0))
				continue;

			TableRow.LayoutParams params1 = new TableRow.LayoutParams(
					LayoutParams.FILL_PARENT, LayoutParams.FILL_PARENT);
			TableRow.LayoutParams params2 = new TableRow.LayoutParams(
					LayoutParams.FILL_PARENT, LayoutParams.FILL_PARENT);
			TableRow.LayoutParams params3 = new TableRow.LayoutParams(
					LayoutParams.FILL_PARENT, LayoutParams.FILL_PARENT);
			TableRow.LayoutParams params4 = new TableRow.LayoutParams(
					LayoutParams.FILL_PARENT, LayoutParams.FILL_PARENT);

			params1.setMargins(0, 0, 30, 0);
			params1.weight = 1;
			params2.setMargins(0, 0, 30, 0);
			params2.weight = 1;
			params3.setMargins(0, 0, 30, 0);
			params3.weight = 1;
			params4.setMargins(0, 0, 0, 0);
			params4.weight = 1;
			// use this for 2 columns
			TableRow.LayoutParams params = new TableRow.LayoutParams(
					LayoutParams.WRAP_CONTENT, LayoutParams.FILL_PARENT);
			// A span of 2 makes the title cover the time and duration columns of the detail rows
			// beneath it.
			params.span = 2;

			TableRow tr = new TableRow(this);
			tr.setPadding(0, 10, 0, 0);

			TextView tv1 = new TextView(this), tv2 = new TextView(this), tv3 = new TextView(
					this), tv4 = new TextView(this);
			tv1.setTextColor(Color.BLACK);
			tv1.setTypeface(Typeface.DEFAULT_BOLD);
			tv3.setTextColor(Color.BLACK);
			tv3.setTypeface(Typeface.DEFAULT_BOLD);
			tv4.setTextColor(Color.BLACK);
			tv4.setTypeface(Typeface.DEFAULT_BOLD);
			ArrayList<Integer> temp;
			// different title per call type
			if (i == 0) {
				temp = indexOfOutgoing;
				tv1.setText("Outgoing Calls");
			} else if (i == 1) {
				temp = indexOfIncoming;
				tv1.setText("Incoming Calls");
			} else {
				tv1.setText("Missed Calls");
				temp = indexOfMissed;
			}

			if (i == 2)
				tv3.setText("");
			else
				tv3.setText("");
			// The header already shows the first call's date, so the first detail row leaves its
			// date cell blank.
			tv4.setText(date.get(temp.get(0)));
			tv4.setGravity(Gravity.RIGHT);

			tr.addView(tv1, params);
			tr.addView(tv3, params3);
			tr.addView(tv4, params4);

			tlPhone.addView(tr);

			for (int k = 0; k < temp.size(); k++) {
				TableRow tr1 = new TableRow(this);

				tv1 = new TextView(this);
				tv2 = new TextView(this);
				tv3 = new TextView(this);
				tv4 = new TextView(this);

				tv1.setTextColor(Color.BLACK);
				tv2.setTextColor(Color.BLACK);

				tv3.setTextColor(Color.BLACK);
				tv4.setTextColor(Color.BLACK);

				String t = time.get(temp.get(k));

				if (i != 2) {
					// amount is parsed as a price per minute and multiplied by the whole minutes.
					// The product is divided by 100 before being formatted as currency in the
					// default locale. For example, 3 minutes at "12.5" gives 37.5, which becomes
					// 0.375. A non-numeric string throws NumberFormatException.
					double pricePerMinute = Double.parseDouble(amount.get(temp
							.get(k)));
					int minutesTalked = Integer.parseInt(minutes.get(temp
							.get(k)));

					double total = minutesTalked * pricePerMinute;
					String currencyString;
					NumberFormat nf = DecimalFormat.getCurrencyInstance();
					currencyString = nf.format(total / 100);

					// Only exactly 1 is singular, so 0 shows as "0 mins".
					tv2.setText(minutesTalked == 1 ? minutesTalked + " min"
							: minutesTalked + " mins");
					tv3.setText(currencyString);

				} else {
					tv2.setText("missed");
				}

				// Times of five characters or fewer get three trailing spaces to pad the time
				// column.
				if (t.length() <= 5) {
					t += "   ";
				}
				tv1.setText(t);
				// The date is shown only where it changes from the previous row in the same
				// section. For example, dates [A, A, B] give "", "", "B".
				if (k > 0)
					if (!date.get(temp.get(k)).equals(date.get(temp.get(k - 1))))
						tv4.setText(date.get(temp.get(k)));
					else
						tv4.setText("");
				else
					tv4.setText("");

				tr1.addView(tv1, params1);
				tr1.addView(tv2, params2);
				tr1.addView(tv3, params3);
				tr1.addView(tv4, params4);

				tlPhone.addView(tr1);
			}
		}
	}

	/**
	 * Opens the main screen on the dialer tab. The number, an empty name and a non-free call flag
	 * are handed over through static fields on DialerActivity, not through intent extras.
	 */
	public void callContactClick(View view) {

		startActivity(MainActivity.Companion.openWithTab(this, MainTab.Dialer));
		DialerActivity.mDisplayPhone = phone;
		DialerActivity.mDisplayName = "";
		DialerActivity.isFreeCall = false;

		finish();
	}

	public void newContactClick(View view) {
		Intent settings = new Intent(this, ContactAddEditActivity.class);
		// new contact, so id = -1 and no lookup key
		settings.putExtra("contact_id", "-1");
		settings.putExtra("contact_lookup_key", "");
		settings.putExtra("is_new_contact", true);
		settings.putExtra("myPhone", phone);

		startActivityForResult(settings, NEW_CONTACT_RESULT);
	}

	public void displayInformation() {
		Button createNewContact = (Button) findViewById(R.id.createNewContact);
		Button addToExistingContact = (Button) findViewById(R.id.addToExistingContact);
		// The local TextView named phone hides the phone field here. In this method, phone is the
		// view whose text onCreate set to the number.
		TextView name = (TextView) findViewById(R.id.recentName), phone = (TextView) findViewById(R.id.recentNumber), source = (TextView) findViewById(R.id.recentSource);
		ImageView countryImg = (ImageView) findViewById(R.id.recentCountryImage), contactImg = (ImageView) findViewById(R.id.recentImage);

		if (contactId.equalsIgnoreCase("-1")) {
			// number not in the contact list
			createNewContact.setVisibility(Button.VISIBLE);
			addToExistingContact.setVisibility(Button.VISIBLE);
			ServSyncDbHandler sdb = new ServSyncDbHandler(this);

			// The formatted number is looked up twice in ServSyncDbHandler, once for the flag id
			// and once for the country name. The handler is closed only after both lookups.
			String number = PhoneNumberUtils.formatNumber(phone.getText()
					.toString()), countryID = sdb.getFlagId(number), countryName = sdb
					.getCountryName(number);

			sdb.close();

			// Finds the flag drawable by the name "f" plus the country id; getIdentifier returns 0
			// when no drawable has that name.
			int imageResource = getResources().getIdentifier(
					"drawable/f" + countryID, null, getPackageName());
			countryImg.setImageResource(imageResource);
			source.setText(countryName);

			contactImg.setImageResource(R.drawable.contact_noimage_default);
		} else {
			name.setText(contactName);
			createNewContact.setVisibility(Button.GONE);
			addToExistingContact.setVisibility(Button.GONE);

			// get the photo
			if (ContactDetails.loadContactPhotoUri(getContentResolver(),
					Long.parseLong(contactId))) {
				Uri mUri = Uri.fromFile(new File(Environment
						.getExternalStorageDirectory().getAbsolutePath()
						+ "/Keku/" + "tmp_keku.jpg"));

				// ImageView skips reloading when given the same URI again, so it is cleared first
				// to force the file to be read afresh.
				contactImg.setImageURI(null);
				contactImg.setImageURI(Uri.parse(mUri.getPath()));
			} else {
				contactImg.setImageResource(R.drawable.contact_noimage_default);
			}
		}
	}

	@Override
	public void onActivityResult(int reqCode, int resultCode, Intent data) {
		// For both request codes, a cancel sets ContactPickerActivity2.RefreshRequest, reports
		// CANCELED and closes this screen. Any other result is passed on, and the screen stays
		// open.
		switch (reqCode) {
		case CONTACT_PICKER_RESULT:
			if (resultCode == RESULT_CANCELED) {
				ContactPickerActivity2.RefreshRequest = true;
				setResult(RESULT_CANCELED);
				finish();
			} else {
				setResult(resultCode);
			}

			break;

		case NEW_CONTACT_RESULT:
			if (resultCode == RESULT_CANCELED) {
				ContactPickerActivity2.RefreshRequest = true;
				setResult(RESULT_CANCELED);
				finish();
			} else {
				setResult(resultCode);
			}

			break;

		default:
			setResult(resultCode);
			break;
		}
	}

	public void addToExistingContactClick(View view) {
		Intent contactPickerIntent = new Intent(this,
				ContactPickerActivity2.class);
		contactPickerIntent.putExtra("phone", phone);
		startActivityForResult(contactPickerIntent, CONTACT_PICKER_RESULT);
	}

	@Override
	public boolean onCreateOptionsMenu(Menu menu) {
		this.getMenuInflater().inflate(R.menu.default_menu, menu);
		return true;
	}

	@Override
	public boolean onPrepareOptionsMenu(final Menu menu) {
		MenuInflater inflater = this.getMenuInflater();
		// The menu is cleared and inflated again each time it is prepared, so items never pile up.
		menu.clear();
		inflater.inflate(R.menu.default_menu, menu);
		return true;
	}

	@Override
	public boolean onOptionsItemSelected(MenuItem item) {
		Intent intent;
		// Only the add-credit item returns true; rates, exit and unknown items all fall through to
		// return false.
		switch (item.getItemId()) {
		case R.id.menu_add_credit3:
			intent = new Intent(Intent.ACTION_MAIN);
			intent.setClass(this, (AddCreditActivity.class));
			startActivity(intent);
			return true;
		case R.id.menu_rates2:
			intent = new Intent(Intent.ACTION_MAIN);
			intent.setClass(this, (RatesListActivity.class));
			intent.putExtra("fromActivity", true);
			startActivity(intent);
			break;

		case R.id.menu_exit2:
			KekuApplication.exit();
			break;
		default:
			Log.e("Recent Contact Activity", "Unknown menu item [" + item
					+ "]");
		}
		return false;
	}
}
