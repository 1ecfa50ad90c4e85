/*
 * Lets the user pick a country and region to get a dial number for a contact passed in the intent
 * extras, then saves that number and opens the dialer with it. onCreate loads the country list,
 * preselects the entry whose ISO2 equals KekuApi.mCountry and wires both spinners. Choosing a real
 * region starts Render, which fetches a number into generatedSmartdial in the background and then
 * shows it with a Call action. The Call action stores the number locally and starts Render_upload,
 * which saves it on the server, records it in Settings, opens the dialer and closes the screen.
 * The listeners and both tasks share countryRegions, countryRegionSelectedItem,
 * SelectedCountryIndex and generatedSmartdial.
 */
package org.IxroRen;

import android.app.Activity;
import android.app.ProgressDialog;
import android.content.Intent;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Bundle;
import android.view.View;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.LinearLayout;
import android.widget.Spinner;
import android.widget.TextView;

import com.google.android.apps.analytics.easytracking.EasyTracker;

import java.util.ArrayList;
import java.util.HashMap;

public class CallSelectionSmartdialActivity extends Activity {
	private Spinner regionSpinner, countrySpinner;
	/**
	 * Regions of the chosen country with an empty entry at index 0; Render splits the chosen entry
	 * at its first comma.
	 */
	private ArrayList<String> countryRegions = new ArrayList<String>();
	/**
	 * Position chosen in the region spinner, used by Render as an index into countryRegions.
	 */
	private int countryRegionSelectedItem;
	private TextView confirmMsgNumber;
	private LinearLayout confirmView;
	private ActionBar.Action callButton = null;
	/**
	 * SelectedCountryIndex holds a country ID taken from countryIDs, not a spinner position.
	 * generatedSmartdial is written by Render and read by the Call action and Render_upload.
	 */
	private String generatedSmartdial, SelectedCountryIndex, contact_number, contact_id, contact_number_type;
	
	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		
		// Without extras the contact fields stay null, and the Call action then does nothing
		// because it requires contact_number.
		Bundle b = this.getIntent().getExtras();
		if(b!=null)
		{
			contact_number = b.getString("contact_number");
			contact_id = b.getString("contact_id");
			contact_number_type = b.getString("contact_number_type");
		}
		
		setContentView(R.layout.callselection_smartdial);
		
		ActionBar actionBar = (ActionBar) findViewById(R.id.actionbar);
		actionBar.setTitle("");
		actionBar.setDisplayHomeAsUpEnabled(true);
		actionBar.setHomeLogo(0);
		actionBar.setHomeAction(new ActionBar.Action() {
			@Override
			public void performAction(View view) {
				finish();
			}

			@Override
			public int getDrawable() {
				return 0;
			}

			@Override
			public String getText() {
				return null;
			}
		});
		
		countrySpinner = (Spinner) findViewById(R.id.spinnerCountry);	
		regionSpinner = (Spinner) findViewById(R.id.spinnerRegion);
		confirmMsgNumber = (TextView) findViewById(R.id.call_selection_smartdial_number);
		confirmView = (LinearLayout) findViewById(R.id.ll_call_selection_smartdial_number);
		int selected_item = 0;
		
		ServSyncDbHandler sdb = new ServSyncDbHandler(this); 
		// The four lists are parallel, so one index refers to the same country in each of them.
		HashMap<String, ArrayList<String>> countryList = sdb.getCountryList();				
		sdb.close();

		final ArrayList<String> ISO2s = countryList.get("ISO2");
		final ArrayList<String> countryCodes = countryList.get("CountryCode");
		final ArrayList<String> countryNames = countryList.get("CountryName");
		final ArrayList<String> countryIDs = countryList.get("countryID");

		// The placeholder goes in at index 0 of all four lists so they stay aligned and spinner
		// position pos still maps to countryIDs.get(pos); the first real country moves from 0 to
		// 1.
		countryIDs.add(0, "0");
		ISO2s.add(0, "");
		countryCodes.add(0, "");
		countryNames.add(0, "Select your country");

	    ArrayAdapter<String> countrySpinnerArrayAdapter = new ArrayAdapter<String>(this,
	    		android.R.layout.simple_spinner_item, countryNames);
	    
	    countrySpinner.setAdapter(countrySpinnerArrayAdapter);
	    
	    // The loop keeps the last match. With no match selected_item stays 0 and the placeholder
	    // is shown.
	    for(int i = 0; i<ISO2s.size(); i++)
		{
			if(ISO2s.get(i).equals(KekuApi.mCountry))
			{
				selected_item = i;
			}
		}
	    
	    // A preselected country gets its regions loaded at once, so the user can go straight to
	    // the region spinner.
	    if (selected_item!=0)
	    {
	    	countrySpinner.setSelection(selected_item, false);
			ServSyncDbHandler sdb1 = new ServSyncDbHandler(this);
			countryRegions = sdb1.getCountryRegions(countryIDs.get(selected_item));
			sdb1.close();
			// The empty first entry makes region position 0 mean "no region".
			countryRegions.add(0, "");
			
			ArrayAdapter<String> spinnerArrayAdapter = new ArrayAdapter<String>(this,
					android.R.layout.simple_spinner_item, countryRegions);
	
			regionSpinner.setAdapter(spinnerArrayAdapter);
	    }
	    
	    else
	    {
		    countrySpinner.setSelection(0);
	    }
	    
	    countrySpinner.setOnItemSelectedListener(new AdapterView.OnItemSelectedListener() {
	    	
	    	@Override
			public void onItemSelected(AdapterView<?> parent, View view, int pos, long id) {
    			// Position 0 is the "Select your country" placeholder, so the region list is
    			// emptied instead of queried.
    			if (pos == 0)
    			{
    				onNothingSelected(parent);
    			}
    			
    			else
    			{
			    	ServSyncDbHandler sdb = new ServSyncDbHandler(CallSelectionSmartdialActivity.this);
			    	countrySpinner.setSelection(pos, false);
			    	// This replaces the field that Render reads, so the region list always belongs
			    	// to the country currently shown.
			    	countryRegions = sdb.getCountryRegions(countryIDs.get(pos));
			    	sdb.close();
			    	
			    	countryRegions.add(0, "");
					ArrayAdapter<String> spinnerArrayAdapter = new ArrayAdapter<String>(
							CallSelectionSmartdialActivity.this, android.R.layout.simple_spinner_item, countryRegions);
					regionSpinner.setAdapter(spinnerArrayAdapter);
					// Starting on the blank entry means no number is requested until the user
					// picks a region.
					regionSpinner.setSelection(0);
    			}
			}

	    	@Override
			public void onNothingSelected(AdapterView<?> parent) {
	    		regionSpinner.setAdapter((new ArrayAdapter<String>(CallSelectionSmartdialActivity.this, android.R.layout.simple_spinner_item, new ArrayList<String>())));
				regionSpinner.setSelection(0);
			}
		});
	    
	    regionSpinner.setOnItemSelectedListener(new AdapterView.OnItemSelectedListener() {

			@Override
			public void onItemSelected(AdapterView<?> parent, View view, int pos,	long id) {
				// Both fields are set before Render starts because its background work reads them
				// and not the spinners.
				countryRegionSelectedItem = pos;
				SelectedCountryIndex = countryIDs.get(countrySpinner.getSelectedItemPosition());
    			if (pos == 0)
    			{
    				onNothingSelected(parent);
    			}	
    			
    			else
				{			    	
		    		// When KekuApi.NoInternet is set, no request is made and an error dialog is
		    		// shown instead.
		    		if(!KekuApi.NoInternet)
			    		new Render().execute("");
		    		else
		    			KekuUtil.noInternetErrorDialog(CallSelectionSmartdialActivity.this);    			
		    	}
			}

			@Override
			public void onNothingSelected(AdapterView<?> parent) {
				// Clears any earlier number so a stale one cannot be called.
				confirmMsgNumber.setText("");
    			confirmView.setVisibility(View.GONE);
				hideCallOption();
			}
    	});
	}
	
	/**
	 * Saves the generated number on the server and then hands it to the dialer.
	 */
	private class Render_upload extends AsyncTask<String, Void, Void> {
	    private ProgressDialog dialog = null;

	    protected void onPreExecute() {
    		dialog = new ProgressDialog(CallSelectionSmartdialActivity.this);
    		dialog.setMessage("Please wait...");
    		dialog.setIndeterminate(true);
    		dialog.show();
        }

		@Override
		protected Void doInBackground(String... bodyText) 
	    {
			// The number is stripped of symbols and then of its international prefix, the same way
			// as in onPostExecute and the Call action, so all stored copies match.
			String saveNumber = KekuUtil.stripInternationalPrefix(KekuUtil.stripSymbols(contact_number));
			String country_id = Settings.getLoginCountryID(CallSelectionSmartdialActivity.this);
			try {
				KekuApi.saveSmartdial(
						CallSelectionSmartdialActivity.this,
						saveNumber,
						generatedSmartdial,
						"",
						country_id
					);
			} catch (Exception e) {
				e.printStackTrace();
			}
			
			return null;
	    }
		
		@Override
		protected void onPostExecute(Void v) {
			try {
				dialog.dismiss();
				dialog = null;
			} catch(Exception ex) {}
			 
			if(KekuApi.NoInternet)
				KekuUtil.noInternetErrorDialog(CallSelectionSmartdialActivity.this);
			else {
				String saveNumber = KekuUtil.stripInternationalPrefix(KekuUtil.stripSymbols(contact_number));
				Settings.setUnsavedSmartdialInfo(CallSelectionSmartdialActivity.this, contact_id, generatedSmartdial, saveNumber, contact_number_type);
				// The FirstCallCompleted page view is tracked once, guarded by a persisted flag.
				if (!Settings.getWasFirstCallMade(CallSelectionSmartdialActivity.this))
				{
					Settings.setWasFirstCallMade(CallSelectionSmartdialActivity.this, true);
					EasyTracker.getTracker().trackPageView("/FirstCallCompleted");
				}
				// ACTION_DIAL opens the dialer prefilled with the number, and the user places the
				// call there.
				Intent intent = new Intent(Intent.ACTION_DIAL, Uri.parse("tel:" + generatedSmartdial));
				startActivity(intent);
				finish();
			}
		}
	}
	
	/**
	 * Fetches the dial number for the chosen country and region.
	 */
	private class Render extends AsyncTask<String, Void, Void> {
	    private ProgressDialog dialog = null;

	    protected void onPreExecute() {
    		dialog = new ProgressDialog(CallSelectionSmartdialActivity.this);
    		dialog.setMessage("Please wait...");
    		dialog.setIndeterminate(true);
    		dialog.show();
        }

		@Override
		protected Void doInBackground(String... bodyText) 
	    {
	    	// The entry is split at its first comma. For "AB,City", "City" and "AB" are passed.
	    	// With no comma, separatorIndex is -1: the whole entry becomes the first argument, and
	    	// substring(0, -1) in the else branch throws, so the catch leaves generatedSmartdial
	    	// null.
	    	String countryRegionContent = countryRegions.get(countryRegionSelectedItem);
	    	int separatorIndex = countryRegionContent.indexOf(",");
        	try {
        		// For country ID "223", an empty string is passed in place of the part before the
        		// comma.
        		if(SelectedCountryIndex.equals("223")) 
        		{
        			generatedSmartdial = KekuApi.getSmartDialForLocation(
        					CallSelectionSmartdialActivity.this,
        					SelectedCountryIndex,
        					countryRegionContent.substring(separatorIndex + 1),
    						"",
    						contact_number
        				);
        		}
        		else 
        		{
        			generatedSmartdial = KekuApi.getSmartDialForLocation(
        					CallSelectionSmartdialActivity.this,
        					SelectedCountryIndex,
        					countryRegionContent.substring(separatorIndex + 1),
    						countryRegionContent.substring(0, separatorIndex),
    						contact_number
        				);
        		}
        	}
        	catch (Exception e) {
        		e.printStackTrace();
        		// A null result makes onPostExecute hide the number and the Call action.
        		generatedSmartdial = null;
			}	    	
			
			return null;
	    }
		
		@Override
		protected void onPostExecute(Void v) {
			try {
				dialog.dismiss();
				dialog = null;
			} catch(Exception ex) {}
			 
			if(KekuApi.NoInternet)
				KekuUtil.noInternetErrorDialog(CallSelectionSmartdialActivity.this);
			else 
			{
				// Null, empty and "0" all count as no number.
				if(generatedSmartdial!= null && !generatedSmartdial.equals("") && !generatedSmartdial.equals("0"))
				{
					confirmMsgNumber.setText(generatedSmartdial);
	    			confirmView.setVisibility(View.VISIBLE);
					showCallOption();
				}
				else
				{
					confirmMsgNumber.setText("");
	    			confirmView.setVisibility(View.GONE);
					hideCallOption();
				}
			}
		}
	}
	
	/**
	 * Removes all actions before adding Call, so repeated successful lookups never stack more than
	 * one Call button.
	 */
	public void showCallOption() {		
		callButton = null;
		ActionBar actionBar = (ActionBar) findViewById(R.id.actionbar);
		actionBar.removeAllActions();
		
		callButton = new ActionBar.Action() {
			
			@Override
			public void performAction(View view) {
		    	// Runs only when a number was generated and a contact number is present.
		    	if(generatedSmartdial!= null && contact_number != null && !contact_number.equals(""))
		    	{			    		
		    		ContSyncDbHandler db = new ContSyncDbHandler(CallSelectionSmartdialActivity.this);				
		    		String saveNumber = KekuUtil.stripInternationalPrefix(KekuUtil.stripSymbols(contact_number));
					ServSyncDbHandler sdb = new ServSyncDbHandler(CallSelectionSmartdialActivity.this);
					String country_id = Settings.getLoginCountryID(CallSelectionSmartdialActivity.this);
						// The local insert needs a login country ID; Long.parseLong throws if that
						// ID is not numeric.
						if (country_id!= null && !country_id.equals("")){
						db.insertCONTACTPhone(saveNumber, generatedSmartdial, Long.parseLong(country_id));
						}
					sdb.close();	
			    		
					if(!KekuApi.NoInternet)
						new Render_upload().execute("");				    	
					else
						KekuUtil.noInternetErrorDialog(CallSelectionSmartdialActivity.this);
		    	}	
			}
			
			@Override
			public String getText() {
				return "Call";
			}

			@Override
			public int getDrawable() {
				return R.drawable.save_btn;
			}
	    };	   
	    actionBar.addAction(callButton);
	}
	
	/**
	 * Counterpart of showCallOption, used whenever no valid number is shown.
	 */
	public void hideCallOption() {
		ActionBar actionBar = (ActionBar) findViewById(R.id.actionbar);
		actionBar.removeAllActions();
		callButton = null;
	}
	
}
