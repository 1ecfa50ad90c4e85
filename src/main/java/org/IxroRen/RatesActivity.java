/*
 * Lists calling destinations with flags and a search box; tapping one opens RatesActivity2 with
 * that country's ID. A background task reads countries from the local sync database. When the
 * "CountryList" data has expired, it instead downloads them, rewrites the table and renews the
 * timestamp. country and country_ID are parallel lists, and the _sort lists hold the filtered view
 * that the adapter shows. Each keystroke rebuilds the _sort lists by prefix match and sets a new
 * adapter.
 */
package org.IxroRen;

import android.app.ProgressDialog;
import android.content.Context;
import android.content.Intent;
import android.os.AsyncTask;
import android.os.Bundle;
import android.text.Editable;
import android.text.TextWatcher;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.BaseAdapter;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.TextView;

import java.util.ArrayList;

import org.json.JSONArray;
import org.json.JSONException;

public class RatesActivity extends ApiActivity {
	private ListView lv1;
	private EditText ed;
	/**
	 * Static, so the last downloaded array is shared by every instance of this activity.
	 */
	private static JSONArray lv_arr;
	/**
	 * Set in the background and read in onPostExecute to decide whether an offline failure
	 * matters.
	 */
	private boolean reload_country = false;
	/**
	 * Index i of country, country_ID and countryISO describe the same destination; countryISO is
	 * filled only on the database path.
	 */
	private ArrayList<String> country = new ArrayList<String>();
	private ArrayList<String> country_ID = new ArrayList<String>();
	private ArrayList<String> countryISO = new ArrayList<String>();
	/**
	 * Filtered copies shown by the list; index i still pairs a name with its ID.
	 */
	private ArrayList<String> country_sort = new ArrayList<String>();
	private ArrayList<String> country_ID_sort = new ArrayList<String>();

	/** Called when the activity is first created. */
	@Override
	public void onCreate(Bundle savedInstanceState) {
		country_ID.clear();
		country.clear();
		countryISO.clear();
		country_ID.trimToSize();
		country.trimToSize();
		countryISO.trimToSize();
		super.onCreate(savedInstanceState);
		setContentView(R.layout.country);

		new Render().execute("");

	}

	/**
	 * Render Background Task
	 * 
	 * */
	private class Render extends AsyncTask<String, Void, Void> {
		// 1. Variables
		private ProgressDialog dialog = null;

		// 2. On Pre Execute
		@Override
		protected void onPreExecute() {
			dialog = new ProgressDialog(RatesActivity.this);
			dialog.setMessage("Please wait...");
			dialog.setIndeterminate(true);
			dialog.show();
		}

		// 3. Background Work
		@Override
		protected Void doInBackground(String... arg0) {

			ServSyncDbHandler sdbHandler = null;
			try {
				JSONArray countries = new JSONArray();
				// check TimeStamp if old item, refresh from Internet

				sdbHandler = new ServSyncDbHandler(
						RatesActivity.this);

				// Expiry decides the source: a fresh download replaces the stored rows, and
				// otherwise the lists are filled from the database.
				reload_country = sdbHandler.DataExpired("CountryList");
				if (reload_country) {
					// The old rows are deleted before the insert loop, so the table holds only
					// this download.
					sdbHandler.deleteCountries();
					lv_arr = KekuApi.GetCountries();
					for (int i = 0; i < lv_arr.length(); i++) {
						// Each row is an array: index 0 is the ID, 1 is the name, and 2 and 3 are
						// stored in the database too.
						JSONArray buff = lv_arr.getJSONArray(i);
						country_ID.add(buff.get(0).toString());
						country.add(buff.get(1).toString());
						// if reload countries insert countries into db
						if (reload_country)
							sdbHandler.insertCountry(buff.get(0).toString(),
									buff.get(1).toString(), buff.get(2)
											.toString(), buff.get(3).toString());
					}

				} else {
					sdbHandler.getCountry(country_ID, country, countryISO);
				}
				// If the download or an insert throws, this line is skipped, so the data stays
				// expired and the next open downloads again.
				if (reload_country)
					sdbHandler.UpdateTimeStamp("CountryList");
			} catch (JSONException e) {
				e.printStackTrace();
			} catch (Exception e) {
				e.printStackTrace();
			} finally {
				sdbHandler.close();
			}
			// Starts with the unfiltered list so every country shows before anything is typed.
			country_sort.clear();
			country_ID_sort.clear();
			for (int i = 0; i < country.size(); i++) {
				country_sort.add(country.get(i));
				country_ID_sort.add(country_ID.get(i));
			}

			return null;
		}

		// 4. onPostExecute 
		@Override
		protected void onPostExecute(Void result) {
			try {
				dialog.dismiss();
				dialog = null;
			} catch (Exception ex) {
			}

			// The error dialog appears only when a download was needed while offline; cached data
			// is shown even without a connection.
			if (reload_country && KekuApi.NoInternet) {
				// Here we check if can't download country from api
				KekuUtil.noInternetErrorDialog(RatesActivity.this);
			} else {

				// Edit text search
				ed = (EditText) findViewById(R.id.country_search);
				ed.addTextChangedListener(new TextWatcher() {

					public void beforeTextChanged(CharSequence s, int start,
							int count, int after) {
					}

					public void onTextChanged(CharSequence s, int start,
							int before, int count) {
						// Case-insensitive prefix match: typing "ca" keeps "Canada" but not
						// "Africa". Names shorter than the typed text are skipped before
						// subSequence is called.
						int textlength = ed.getText().length();
						country_sort.clear();
						country_ID_sort.clear();
						country_ID_sort.trimToSize();
						country_sort.trimToSize();
						for (int i = 0; i < country.size(); i++) {
							if (textlength <= country.get(i).length()) {
								if (ed.getText()
										.toString()
										.equalsIgnoreCase(
												(String) country.get(i)
														.subSequence(0,
																textlength))) {
									country_sort.add(country.get(i));
									country_ID_sort.add(country_ID.get(i));
								}
							}
						}
						IconAndTextAdapter filteradapter = new IconAndTextAdapter(
								RatesActivity.this, country_ID_sort,
								country_sort);
						lv1.setAdapter(filteradapter);

					}

					public void afterTextChanged(Editable s) {
					}
				});
				// Listview
				lv1 = (ListView) findViewById(R.id.lvcountry);
				// The adapter reads the _sort lists directly, so the filter's rebuilds change what
				// it shows.
				IconAndTextAdapter adapter = new IconAndTextAdapter(
						RatesActivity.this, country_ID_sort, country_sort);
				lv1.setAdapter(adapter);
				lv1.setOnItemClickListener(new AdapterView.OnItemClickListener() {
					Intent intent;

					public void onItemClick(AdapterView<?> parent,
							final View view, int position, long id) {
						// Both values come from the same adapter's getItem, which returns the
						// country ID, so CountryID and iconId are equal.
						String CountryID = lv1.getItemAtPosition(position)
								.toString();
						String iconId = parent.getItemAtPosition(position)
								.toString();

						intent = new Intent();
						intent.setClass(RatesActivity.this,
								RatesActivity2.class);
						intent.putExtra("CountryID", CountryID);
						intent.putExtra("iconId", iconId);
						startActivityForResult(intent, 0);
					} // onItemClick
				}); // listener
			}
		}

	}

	/**
	 * Function show Flag and Country name
	 * */
	private class IconAndTextAdapter extends BaseAdapter {
		private LayoutInflater mInflater;
		private ArrayList<String> _text, _icon;

		/**
		 * icon holds country IDs and text holds names; count and items come from the ID list.
		 */
		public IconAndTextAdapter(Context context,
				ArrayList<String> icon, ArrayList<String> text) {
			mInflater = LayoutInflater.from(context);
			_icon = icon;
			_text = text;
		}

		public int getCount() {
			return _icon.size();
		}

		public Object getItem(int position) {
			return _icon.get(position);
		}

		public long getItemId(int position) {
			return position;
		}

		public View getView(int position, View convertView, ViewGroup parent) {
			int imageResource = 0;
			if (convertView == null) {
				// Rows are reused when Android passes back an old view; otherwise a new one is
				// inflated.
				convertView = mInflater.inflate(R.layout.listviewcountry, null);
			}
			TextView text = (TextView) convertView
					.findViewById(R.id.TextView01);
			TextView text2 = (TextView) convertView
					.findViewById(R.id.TextView02);
			// images without .png
			imageResource = getResources().getIdentifier(
					"drawable/f" + _icon.get(position), null, getPackageName());
			text.setBackgroundResource(imageResource);
			text2.setText(_text.get(position));
			return convertView;
		}
	}

}
