/*
 * Shows the per-destination call rates for one country, with its flag at the top. The country ID
 * and icon ID come from the launching intent; the flag is looked up at once and the rates are
 * fetched on a background task. The task fills the parallel country, country_ID and rate lists,
 * and onPostExecute either shows them or, when NoInternet is set, shows the offline dialog.
 */
package org.IxroRen;

import android.app.ProgressDialog;
import android.content.Context;
import android.os.AsyncTask;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.TextView;

import java.util.ArrayList;

import org.json.JSONArray;
import org.json.JSONException;

public class RatesActivity2 extends ApiActivity {
	private ListView lv1;
	/**
	 * Static, so the last fetched rates array is shared across instances.
	 */
	private static JSONArray lv_arr;
	private String CountryID = "";
	private String icon = "";
	/**
	 * Filled together per row, so index i of country, country_ID and rate belong to one
	 * destination.
	 */
	private ArrayList<String> country = new ArrayList<String>();
	private ArrayList<String> country_ID = new ArrayList<String>();
	private ArrayList<String> rate = new ArrayList<String>();

	/** Called when the activity is first created. */
	@Override
	public void onCreate(Bundle savedInstanceState) {
		Bundle extras = getIntent().getExtras();
		super.onCreate(savedInstanceState);
		setContentView(R.layout.rates);
		// Get value of the bundles
		if (extras != null) {
			CountryID = extras.getString("CountryID");
			icon = extras.getString("iconId");
		}
		ImageView img = (ImageView) findViewById(R.id.imageFlag);

		TextView destText = (TextView) findViewById(R.id.txt_rates_dest);
		destText.setText("Rates");

		int imageResource = getResources().getIdentifier("drawable/" + "f"
				+ icon, null, getPackageName());// images without .png

		img.setBackgroundResource(imageResource);

		new Render().execute("");

	}

	public void btnBackClick(View v) {
		finish();
	}

	private class Render extends AsyncTask<String, Void, Void> {

		private ProgressDialog dialog = null;

		@Override
		protected void onPreExecute() {

			dialog = new ProgressDialog(RatesActivity2.this.getDialogContext());
			dialog.setMessage("Please wait...");
			dialog.setIndeterminate(true);
			dialog.show();

		}

		@Override
		protected Void doInBackground(String... arg0) {

			try {

				lv_arr = KekuApi.GetRates(CountryID);

				JSONArray rates = new JSONArray();
				// Each row is an array: index 0 is the ID, 1 is the destination name and 2 is the
				// rate.
				for (int i = 0; i < lv_arr.length(); i++) {
					JSONArray buff = lv_arr.getJSONArray(i);
					country_ID.add(buff.get(0).toString());
					country.add(buff.get(1).toString());
					rate.add(buff.get(2).toString());

				}
			}

			catch (JSONException e) {
				e.printStackTrace();
			} catch (Exception e) {
				e.printStackTrace();
			}
			return null;
		}

		@Override
		protected void onPostExecute(Void result) {
			try {
				dialog.dismiss();
				dialog = null;
			} catch (Exception ex) {
			}

			// Only the NoInternet flag is checked here, so a fetch that failed for another reason
			// shows an empty or partial list.
			if (KekuApi.NoInternet) {
				// Here we check if can't show rates
				KekuUtil.noInternetErrorDialog(RatesActivity2.this);
			} else {
				lv1 = (ListView) findViewById(R.id.lvrates);
				TextAndAmountAdapter adapter = new TextAndAmountAdapter(
						RatesActivity2.this, country, rate);
				lv1.setAdapter(adapter);
			}

		}
	}

	/**
	 * Function Show rates
	 * */
	private class TextAndAmountAdapter extends BaseAdapter {

		private LayoutInflater mInflater;

		private ArrayList<String> _text, _amount;

		public TextAndAmountAdapter(Context context,
				ArrayList<String> text, ArrayList<String> amount) {
			mInflater = LayoutInflater.from(context);
			_text = text;
			_amount = amount;
		}

		/**
		 * country is the same list passed in as _text, so the count matches the rows bound in
		 * getView.
		 */
		public int getCount() {
			return country.size();
		}

		public Object getItem(int position) {
			return position;
		}

		public long getItemId(int position) {
			return position;
		}

		public View getView(int position, View convertView, ViewGroup parent) {
			ViewHolder holder;
			// A new row gets a holder for its two text views stored as its tag; a reused row reads
			// the holder back instead of looking the views up again.
			if (convertView == null) {

				convertView = mInflater.inflate(R.layout.listviewrate, null);
				// Creates a ViewHolder and store references to the two children
				// views
				// we want to bind data to.
				holder = new ViewHolder();
				holder.text = (TextView) convertView
						.findViewById(R.id.TextView01);
				holder.text2 = (TextView) convertView
						.findViewById(R.id.TextView02);

				convertView.setTag(holder);
			} else {
				// Get the ViewHolder back to get fast access to the TextViews.
				holder = (ViewHolder) convertView.getTag();
			}

			// Bind the data efficiently with the holder.
			holder.text.setText(_text.get(position));
			// The rate is shown as cents per minute: "2.5" becomes "2.5¢ /min".
			holder.text2.setText(_amount.get(position) + "\u00a2 /min");

			return convertView;
		}

		class ViewHolder {
			TextView text;
			TextView text2;
		}
	}
}
