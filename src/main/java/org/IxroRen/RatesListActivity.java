/*
 * Shows a searchable, expandable list of countries with per-destination call rates. On create,
 * Render copies the raw country_list resource into a private file, parses it with XmlParseHandler
 * on a worker thread, then binds ExpandableListAdapter and a search TextWatcher on the GUI thread.
 * Expanding a country starts DownloadRatesTask, which fetches that country's rates through
 * KekuApi.GetRates and stores them in the same CountryItem the adapter reads. onPause serializes
 * countryList back into the file. The adapter and activity share inSearchMode, and while it is
 * true every visible group position is translated through searchIndexFilter to a countryList
 * index.
 */
package org.IxroRen;

import android.app.ProgressDialog;
import android.content.Context;
import android.os.AsyncTask;
import android.os.Bundle;
import android.os.Handler;
import android.text.Editable;
import android.text.TextWatcher;
import android.util.Log;
import android.util.Xml;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseExpandableListAdapter;
import android.widget.EditText;
import android.widget.ExpandableListView;
import android.widget.TextView;
import android.widget.Toast;

import com.google.android.apps.analytics.easytracking.TrackedActivity;
import com.ixroren.KekuApplication;

import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.InputStream;
import java.io.StringWriter;
import java.text.DecimalFormat;
import java.util.ArrayList;

import javax.xml.parsers.SAXParser;
import javax.xml.parsers.SAXParserFactory;

import org.json.JSONArray;
import org.xml.sax.InputSource;
import org.xml.sax.XMLReader;
import org.xmlpull.v1.XmlSerializer;

public class RatesListActivity extends TrackedActivity {
	
	private ArrayList<String> country = new ArrayList<String>();
	private ArrayList<String> country_ID = new ArrayList<String>();
	private ArrayList<String> countryISO = new ArrayList<String>();
	
	/**
	 * Replaced as a whole in Render's doInBackground by the handler's list. That same object is
	 * then handed to the adapter and is the one DownloadRatesTask and rewriteFile read, so code
	 * that swaps this reference after the adapter exists leaves them out of step.
	 */
	private ArrayList<CountryItem> countryList = new ArrayList<CountryItem>();
	
	/**
	 * Static, so it holds the last JSON array from KekuApi.GetRates for every instance of the
	 * activity; each DownloadRatesTask overwrites it.
	 */
	private static JSONArray lv_arr;
	private ExpandableListView lv1;
	private boolean reload_country = false;
	/**
	 * Stays true for the 3500 ms window after a first back press; a second press inside that
	 * window exits the application.
	 */
	private boolean backPressed = false;
	private boolean fileExists = false;
	private String fileName = "internal_country_list";
	private Toast backDialog;
	
	private EditText ed;
	
	private final String MY_DEBUG_TAG = "WeatherForcaster";
	private boolean fromActivity = false;
	/**
	 * Read and written by the adapter: when true, group positions index into searchIndexFilter
	 * rather than into countryList.
	 */
	public boolean inSearchMode = false;
	
	@Override
	public void onCreate(Bundle savedInstanceState)
	{

		country_ID.clear();
		country.clear();
		countryISO.clear();
		
		country_ID.trimToSize();
		country.trimToSize();
		countryISO.trimToSize();
		
		super.onCreate(savedInstanceState);
		
		setContentView(R.layout.country);
		
		ActionBar actionBar = (ActionBar) findViewById(R.id.actionbar);
		actionBar.setTitle("Rates");
		
		// The boolean extra "fromActivity" chooses the navigation mode: when true, both the home
		// action and back simply finish this activity instead of going through the two-press exit.
		final Bundle b = this.getIntent().getExtras();
		if (b != null && b.getBoolean("fromActivity"))
		{
			fromActivity = true;
			actionBar.setDisplayHomeAsUpEnabled(true);
			actionBar.setHomeLogo(0);			

			actionBar.setHomeAction(new ActionBar.Action()
			{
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
		}
		
		// check if country list has been already downloaded
		this.fileExists = this.doesFileExists(this.fileName);
		
		// The string argument is ignored; Render shows a progress dialog, builds countryList off
		// the GUI thread and only then wires up the list and search field.
		new Render().execute("");
		
	}
	
	@Override
	public void onResume()
	{
		super.onResume();
	}
	
	@Override
	public void onPause() {
		
		// Clearing the search text fires the TextWatcher, which calls setFilter("") and leaves
		// search mode before the list scrolls to its top. The rewrite below saves the rates
		// downloaded so far, but Render copies the raw resource over this file on every onCreate.
		super.onPause();
		
		if (this.ed != null)
		{
			this.ed.setText("");
		}
		
		if (this.lv1 != null)
		{
			this.lv1.setSelectionAfterHeaderView();
		}		
		
		// re-write file with new values
		this.rewriteFile(this.fileName, this.countryList);
		
	}
	
	// when user pressed back button
	public void onBackPressed()
	{
			
		// Clearing the flag here means the next press after the call starts the two-press sequence
		// afresh.
		if (KekuApplication.getKeku().getCallsManager().isCallInProgress().getValue()) // don't close the app from the manger if a call is in progress
		{
			this.backPressed = false;
			return;
		}
		
		if (this.fromActivity == true)
		{
			this.finish();
			return;
		}
		
		// The first press shows a long toast and arms backPressed; a second press before
		// timerAlert clears the flag cancels that toast and calls KekuApplication.exit.
		if(!backPressed)
		{ 
			backPressed = true; 
			this.backDialog = Toast.makeText(this, "Press back again to exit", Toast.LENGTH_LONG);
			this.backDialog.show();
			timerAlert();
			return;
		}
		else
		{
			backPressed = false;
			this.backDialog.cancel();
			KekuApplication.exit();
			return;
		}
	}
	
	// resets the back-press state after a short delay
	public final void timerAlert()
	{
		// The Handler binds to the calling thread's looper, so the reset runs on the GUI thread;
		// every first press posts its own delayed reset.
		final Handler handler = new Handler(); 
		handler.postDelayed(new Runnable() { 
			@Override 
			public void run() {
				backPressed = false;
			} 
		}, 3500);
	}
	
	// try to open file and check if file is empty
	private boolean doesFileExists(String filename)
	{
		// Returns true only when the file opens and its first byte can be read. A missing file
		// gives false through the swallowed FileNotFoundException, an empty file gives false
		// because read returns -1, and any other error is rethrown unchecked.
		FileInputStream fInput;
		boolean answer = false;
		try {
			fInput = openFileInput(filename);
			answer = (fInput.read() != -1);
		}  catch (FileNotFoundException e1) {}
		catch (Exception e) {
			throw new RuntimeException(e);
		}
		return answer;
	}
	
	/**
	 * Copies a raw resource into a private app file, replacing its contents. The resource is read
	 * one byte at a time into a StringBuilder and written back with getBytes(); any failure is
	 * rethrown as a RuntimeException.
	 */
	private void createFromResource(String destFileName, int resourceID)
	{
		InputStream in;
		int ch;
		StringBuilder sb;
		FileOutputStream outputStream;
		
		try {
			in = getResources().openRawResource(resourceID);
			sb = new StringBuilder();
			while ((ch = in.read()) != -1) {
				sb.append((char) ch);
			}
			outputStream = RatesListActivity.this.openFileOutput(destFileName, Context.MODE_PRIVATE);
			outputStream.write(sb.toString().getBytes());
			outputStream.close();
		} catch (Exception e) {
			throw new RuntimeException(e);
		}
	}
	
	/**
	 * Writes the list as a property-list style document: one top-level array with a dict per
	 * country, where each key element is followed by its value (integer for code and ID, string
	 * for ISO2 and name, an array of string for destinations, an array of real for rates). A
	 * country with two destinations therefore gets two string and two real entries. The whole
	 * document is built in a StringWriter before the file is opened, so a serializer error leaves
	 * the old file untouched.
	 */
	private void rewriteFile(String fileName, ArrayList<CountryItem> list)
	{
		XmlSerializer serializer = Xml.newSerializer();
		StringWriter writer = new StringWriter();
		
		try {
			
			serializer.setOutput(writer);
			serializer.startDocument("UTF-8", true);
			serializer.startTag("", "array");
			
			for(CountryItem thisItem : list)
			{
				serializer.startTag("", "dict");
				serializer.startTag("", "key");
				serializer.text("countryCode");
				serializer.endTag("", "key");
				serializer.startTag("", "integer");
				serializer.text(thisItem.getCountryCode());
				serializer.endTag("", "integer");
				serializer.startTag("", "key");
				serializer.text("countryID");
				serializer.endTag("", "key");
				serializer.startTag("", "integer");
				serializer.text(thisItem.getCountryID());
				serializer.endTag("", "integer");
				serializer.startTag("", "key");
				serializer.text("countryISO2");
				serializer.endTag("", "key");
				serializer.startTag("", "string");
				serializer.text(thisItem.getCountryISO2());
				serializer.endTag("", "string");
				serializer.startTag("", "key");
				serializer.text("countryName");
				serializer.endTag("", "key");
				serializer.startTag("", "string");
				serializer.text(thisItem.getCountryName());
				serializer.endTag("", "string");
				serializer.startTag("", "key");
				serializer.text("destinations");
				serializer.endTag("", "key");
				serializer.startTag("", "array");
				for(String temp : thisItem.getDestinations())
				{
					serializer.startTag("", "string");
					serializer.text(temp);
					serializer.endTag("", "string");
				}
				serializer.endTag("", "array");
				serializer.startTag("", "key");
				serializer.text("rates");
				serializer.endTag("", "key");
				serializer.startTag("", "array");	
				for(String temp : thisItem.getRates())
				{
					serializer.startTag("", "real");
					serializer.text(temp);
					serializer.endTag("", "real");
				}
				serializer.endTag("", "array");
				serializer.endTag("", "dict");
			}
			serializer.endTag("", "array");
			serializer.endDocument();
			String result = writer.toString();
			
			// MODE_PRIVATE truncates the existing file before the new bytes are written.
			FileOutputStream outputStream = openFileOutput(fileName, Context.MODE_PRIVATE);
			outputStream.write(result.getBytes());
			outputStream.close();
			
		} catch(Exception e) {
			throw new RuntimeException(e);
		}
	}
	
	// this class downloads the rates for a specific country
	private class DownloadRatesTask extends AsyncTask<Integer, Void, Integer> {
		// Set only by a download that succeeded, and given to the country on the GUI thread.
		ArrayList<String> rateNames;
		/**
		 * Matches rateNames index for index; both stay null unless the whole fetch and format loop
		 * finishes.
		 */
		ArrayList<String> rateAmts;
		/**
		 * params[0] is already a countryList index, mapped from the visible position by
		 * onGroupExpanded. Each JSON row is an array whose index 1 holds the destination name and
		 * index 2 the rate. Any exception is printed and leaves both fields null, and the index is
		 * returned either way so onPostExecute knows which group to refresh.
		 */
		@Override
		protected Integer doInBackground(Integer... params) {
			try
			{
				
				// Runs on a worker thread; the CountryItem at params[0] is changed in onPostExecute,
				// so the list never lays out a country whose destinations and rates differ.
				lv_arr = KekuApi.GetRates(countryList.get(params[0]).getCountryID());
				JSONArray buff = new JSONArray();
				DecimalFormat df = new DecimalFormat( "0.00" );
				// These locals shadow the fields, so the fields are assigned only after every row
				// has been processed.
				ArrayList<String> rateNames = new ArrayList<String>();
				ArrayList<String> rateAmts = new ArrayList<String>();
				
				for (int i=0; i<lv_arr.length(); i++)
				{
					buff = lv_arr.getJSONArray(i);
					rateNames.add(buff.get(1).toString());
					
					// A non-empty rate is parsed as a double and formatted with two decimals in
					// the default locale, e.g. "0.1" becomes "0.10" and "2" becomes "2.00". An
					// empty rate is kept as is, and a non-numeric one throws NumberFormatException
					// and aborts the whole download.
					if (buff.get(2).toString() != null && !buff.get(2).toString().equals(""))
					{
						rateAmts.add(""+(df.format(Double.parseDouble(buff.get(2).toString()))));
					}
					else
					{
						rateAmts.add(buff.get(2).toString());
					}
				}
				
				this.rateNames = rateNames;
				this.rateAmts = rateAmts;
			}
			catch (Exception e)
			{
				e.printStackTrace();
			}
			return params[0];
		}
		
		/**
		 * Runs on the GUI thread. The CountryItem is changed in place, so set stores the same
		 * object again. The index is already recorded in alreadyUpdated, so a failed download is
		 * not retried on a later expand. notifyDataSetChanged makes the expanded group recount and
		 * redraw its children.
		 */
		@Override
		protected void onPostExecute(Integer groupPosition)
		{
			if (rateNames != null)
			{
				CountryItem c = countryList.get(groupPosition);
				
				c.setDestinations(rateNames);
				c.setRates(rateAmts);
				
				countryList.set(groupPosition, c);
			}
			ExpandableListAdapter adapter = (ExpandableListAdapter)lv1.getExpandableListAdapter();
			if (adapter != null)
			{
				adapter.notifyDataSetChanged();
			}
		}
	}
	
	/*** 
	 * 
	 * This class creates a view model
	 * for the ListView. ListView gets
	 * values to set cell fields from
	 * the list declared in this class.
	 * 
	 ***/
	public class ExpandableListAdapter extends BaseExpandableListAdapter {
		private Context context;
	    private ArrayList<CountryItem> countryList;
	    /**
	     * Only ever cleared, in onGroupExpanded.
	     */
	    private ArrayList<View> animatedViews;
	    /**
	     * countryList indexes whose rates have been requested, so each country is fetched at most
	     * once per adapter.
	     */
	    private ArrayList<Integer> alreadyUpdated;
	    private String searchFilter;
	    /**
	     * Null until the first setFilter call; it is read only while inSearchMode is true.
	     */
	    private ArrayList<Integer> searchIndexFilter;
	    
	    
	    public ExpandableListAdapter(Context context, ArrayList<CountryItem> countryList)
	    {
	      this.context = context;
	      this.countryList = countryList;
	      
	      animatedViews = new ArrayList<View>();
	      alreadyUpdated = new ArrayList<Integer>();
	      searchFilter = "";
	    }
	    
	    /**
	     * Returns a two-element list, destination then rate, taken from the same child index in
	     * the two parallel lists.
	     */
	    public Object getChild(int groupPosition, int childPosition) 
	    {
	    	int newPosition = (inSearchMode) ? searchIndexFilter.get(groupPosition) : groupPosition;
	        ArrayList<String> temp = new ArrayList<String>();
	        temp.add(countryList.get(newPosition).getDestinations().get(childPosition));
	        temp.add(countryList.get(newPosition).getRates().get(childPosition));
	        
	        return temp;
	    }

	    public long getChildId(int groupPosition, int childPosition) 
	    {
	        return childPosition;
	    }

	    /**
	     * Before any download this is whatever destination count was parsed from the file;
	     * afterwards it reflects the downloaded list.
	     */
	    public int getChildrenCount(int groupPosition) 
	    {
	    	return (inSearchMode) ? countryList.get(searchIndexFilter.get(groupPosition)).getDestinationCount() : countryList.get(groupPosition).getDestinationCount();
	    }

	    public Object getGroup(int groupPosition) 
	    {
	    	return (inSearchMode) ? countryList.get(searchIndexFilter.get(groupPosition)).getCountryName() : countryList.get(groupPosition).getCountryName();
	    }

	    public int getGroupCount() 
	    {
	      return (inSearchMode) ? searchIndexFilter.size() : countryList.size();
	    }

	    /**
	     * Keeps countries whose lower-cased name starts with the lower-cased filter. For names
	     * [Brazil, Canada, Cameroon], the filter "Ca" gives searchIndexFilter [1, 2], so visible
	     * group 0 is Canada. An empty filter leaves search mode; a filter that matches nothing
	     * stays in search mode with zero groups. The caller must call notifyDataSetChanged
	     * afterwards.
	     */
	    public void setFilter(String filter)
	    {
	    	
	    	this.searchFilter = filter.toLowerCase();
	    	
	    	if (!filter.equals(""))
	    	{
	    		inSearchMode = true;
	    		searchIndexFilter = null;
	    		searchIndexFilter = new ArrayList<Integer>();
	    		for (int i=0;i<countryList.size(); i++)
	    		{
	    			if (countryList.get(i).getCountryName().toLowerCase().startsWith(searchFilter))
	    			{
	    				searchIndexFilter.add(i);
	    			}
	    		}
	    	}
	    	else
	    	{
	    		inSearchMode = false;
	    		
	    		searchIndexFilter = null;
	    		searchIndexFilter = new ArrayList<Integer>();
	    	}
	    }
	    
	    /**
	     * Called by ExpandableListView when a group opens; the visible position is mapped to a
	     * countryList index before the download check.
	     */
	    public void onGroupExpanded(int groupPosition)
	    {
	    	int newPosition = (inSearchMode) ? searchIndexFilter.get(groupPosition) : groupPosition;
	    	if (!alreadyUpdated.contains(newPosition))
	    	{
	    		new DownloadRatesTask().execute(newPosition);
	    		alreadyUpdated.add(newPosition);
	    	}
	    	else
	    	{
	    		animatedViews.clear();
	    	}
	    }
	    
	    /**
	     * Returns the countryList index rather than the visible position, so a country keeps its
	     * id across filtering, which is what hasStableIds relies on.
	     */
	    public long getGroupId(int groupPosition) 
	    {
	      return (inSearchMode) ? searchIndexFilter.get(groupPosition) : groupPosition;
	    }

	    public View getGroupView(int groupPosition, boolean isExpanded, View convertView, ViewGroup parent) 
	    {
	    	int newPosition = (inSearchMode) ? searchIndexFilter.get(groupPosition) : groupPosition;
	    	
	        String headerTitle = (String) getGroup(groupPosition);
	        if (convertView == null) 
	        {
	          LayoutInflater infalInflater = (LayoutInflater) context
	              .getSystemService(Context.LAYOUT_INFLATER_SERVICE);
	          convertView = infalInflater.inflate(R.layout.listviewcountry, null);
	        }

	        TextView tv = (TextView) convertView.findViewById(R.id.TextView01);
	        TextView tv2 = (TextView) convertView.findViewById(R.id.TextView02);
	        // Looks the flag up by name, e.g. country ID 44 gives "drawable/f44". getIdentifier
	        // returns 0 when no such drawable exists, and setBackgroundResource(0) then removes
	        // the background.
	        int imgRes = RatesListActivity.this.getResources().getIdentifier("drawable/f" + countryList.get(newPosition).getCountryID(), null, RatesListActivity.this.getPackageName());
	        tv.setBackgroundResource(imgRes);
	        tv2.setText(headerTitle);
	        return convertView;
	    }

	    public View getChildView(int groupPosition, final int childPosition, boolean isLastChild, View convertView, ViewGroup parent) 
	    {
	    	int newPosition = (inSearchMode) ? searchIndexFilter.get(groupPosition) : groupPosition;
	    	
	        String rate = countryList.get(newPosition).getRates().get(childPosition);
	        String country = countryList.get(newPosition).getDestinations().get(childPosition);
	        
	        if (convertView == null) 
	        {
	          LayoutInflater inflater = (LayoutInflater) context
	              .getSystemService(Context.LAYOUT_INFLATER_SERVICE);
	          convertView = inflater.inflate(R.layout.listviewrate, null);
	        }
	        TextView tv = (TextView) convertView.findViewById(R.id.TextView01);
	        TextView tv2 = (TextView) convertView.findViewById(R.id.TextView02);
	        
	        tv.setText(country);
	        // Appends the cent sign, so a rate of "0.10" is shown as "0.10¢".
	        tv2.setText(rate+"\u00A2");
	        return convertView;
	    }

	    public boolean hasStableIds() 
	    {
	        return true;
	    }

	    public boolean isChildSelectable(int groupPosition, int childPosition) 
	    {
	      return true;
	    }

	    public boolean areAllItemsEnabled() 
	    {
	        return true;
	    }
	}
	
	// this displays the countries in expandable listview
	private class Render  extends AsyncTask<String, Void, Void>
	{
		/**
		 * Created in onPreExecute and dismissed in onPostExecute, both on the GUI thread.
		 */
		private ProgressDialog dialog = null;
		
		protected void onPreExecute()
		{
			dialog = new ProgressDialog(RatesListActivity.this);
	        dialog.setMessage("Please wait...");
	        dialog.setIndeterminate(true);
			dialog.show();
		}
		
		/**
		 * Errors anywhere in the copy or parse are only logged. countryList then stays as it was,
		 * an empty list on first run, and the screen shows no countries.
		 */
		protected Void doInBackground(String ... strings) {
			
			try {
				
				/* Get a SAXParser from the SAXPArserFactory. */
				SAXParserFactory spf = SAXParserFactory.newInstance();
				// Namespace awareness is set on the factory before the parser is created, so it
				// applies to this parser.
				spf.setNamespaceAware(true);
				SAXParser sp = spf.newSAXParser();
				
				/* Get the XMLReader of the SAXParser we created. */
				XMLReader xr = sp.getXMLReader();
				/* Create a new ContentHandler and apply it to the XML-Reader*/
				XmlParseHandler myXmlHandler = new XmlParseHandler();
				xr.setContentHandler(myXmlHandler);
				
				// always rewrite file to have updated rates
				// create file
				createFromResource(fileName, R.raw.country_list);
				
				// parse XML here
				FileInputStream fIn = openFileInput(fileName);
				// The parse reads the freshly copied file. countryList is then emptied and
				// reassigned to the handler's list on this worker thread, and onPostExecute reads
				// it on the GUI thread.
				InputSource mySrc = new InputSource(fIn);
				
				/* Parse the xml-data from the internal file. */
				xr.parse(mySrc);
				
				// clear items first
				countryList.clear();
				
				// retrieve parsed data
				countryList = myXmlHandler.getCountryList();
				
			} catch (Exception e) {
				/* Log any error. */
				Log.e(MY_DEBUG_TAG, "WeatherQueryError", e);
			}
			// when finished parsing will call onPostExecute
			return null;
		}
		
		/**
		 * Any exception from dismissing the dialog is swallowed, so list setup still runs.
		 */
		protected void onPostExecute(Void v)
		{
			try {
				dialog.dismiss();
				dialog = null;
			} catch (Exception ex) {}
			
			// When reload_country and KekuApi.NoInternet are both true, an error dialog is shown
			// and the list, search field and adapter are not set up.
			if( reload_country == true && KekuApi.NoInternet == true)
			{
				KekuUtil.noInternetErrorDialog(RatesListActivity.this);
			}
			else
			{
				/*** 
				 * 
				 * This code fills the ListView with
				 * values from the country list.
				 * 
				 * ListView gets initialized with values
				 * while lv1.setAdapter() is called.
				 * 
				 */
				lv1 = (ExpandableListView)findViewById(R.id.lvcountry);
				
				/*** 
				 * 
				 * This code creates a TextWatcher which
				 * works as a listener on the EditText view.
				 * On any text change, method filters the
				 * ListView content by country name.
				 * 
				 */
				ed = (EditText)findViewById(R.id.country_search);
				// Only onTextChanged does work: it refilters and notifies on every edit, including
				// the clear in onPause. The listener is attached before setAdapter, but both run
				// in this same GUI-thread call, so no edit can arrive in between.
				ed.addTextChangedListener(new TextWatcher () {
				 public void beforeTextChanged ( CharSequence s , int start , int count, int after)
				    {     
				    }
				    public void onTextChanged ( CharSequence s , int start , int before, int count)
				    {
				    	ExpandableListAdapter adapter = (ExpandableListAdapter)lv1.getExpandableListAdapter();
				    	adapter.setFilter(s.toString());
				    	adapter.notifyDataSetChanged();
				    }
				    public void afterTextChanged ( Editable s )
				    {
				    	
				    }
				    });
	
				// The adapter receives the same countryList object that DownloadRatesTask updates
				// and onPause saves.
				ExpandableListAdapter mySectionedAdapter = new ExpandableListAdapter(RatesListActivity.this, countryList);
				
				// Set the adapter to the list view
				lv1.setAdapter(mySectionedAdapter);
			
			}
		}
	}
}
