/*
 * Static helpers for a calling app: rewriting phone numbers for SIP and free calls, building
 * custom dialogs, formatting and subtracting dates, and small string checks. Most dialog builders
 * create a translucent, title-less Dialog, fill one of a few shared layouts, attach button
 * listeners and return the dialog without showing it, so the caller must call show(). Some buttons
 * chain to another builder or show a message dialog themselves. Number rewriting reads the country
 * from KekuApi.mCountry and the local country code from ServSyncDbHandler. Button handlers store
 * choices through Settings or the default SharedPreferences and log events to the analytics
 * tracker.
 */
package org.IxroRen;

import android.app.Activity;
import android.app.AlarmManager;
import android.app.Dialog;
import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.database.DataSetObserver;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.net.Uri;
import android.os.Bundle;
import android.preference.PreferenceManager;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.View.OnClickListener;
import android.view.ViewGroup;
import android.view.Window;
import android.widget.Button;
import android.widget.CheckBox;
import android.widget.ListAdapter;
import android.widget.ListView;
import android.widget.TextView;

import com.google.android.apps.analytics.easytracking.EasyTracker;

import java.text.DateFormat;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

public class KekuUtil {

	/**
	 * Escapes backslash, forward slash and double quote so the text can sit inside a JSON string
	 * literal. Null or empty input gives "", and any other input is trimmed first.
	 */
	public static String prepForJSON(String s) {
		/* We need to wash the string for JSON */
		if (!(s == null || s.equals(""))){
			s = s.trim();
			/* \ -> \\ */
			if (s.indexOf ("\\") != -1) 
				s = s.replace("\\", "\\\\");

			/* / -> \/ */
			if (s.indexOf ("/") != -1) 
				s = s.replace("/", "\\/");

			/* " -> \" */
			if (s.indexOf ('"') != -1) 
				s = s.replace("\"", "\\\"");
		} else
			s="";

		return s;
	} 

	//format number for SIP compatibility
	public static String prepNumForSipCall(Context context, String phoneNumber){
		String OutgoingNumber = phoneNumber;
		// Clean number: keep only digits and '+'
		if(OutgoingNumber != null && !OutgoingNumber.isEmpty())
			OutgoingNumber = OutgoingNumber.replaceAll("[^\\d\\+]", "");

		if(OutgoingNumber != null && !OutgoingNumber.isEmpty()){   

			String SIP_Dial_Prefix = "7003";

			String InternationalPrefix = "011";
			// The local country code is read once from ServSyncDbHandler, and the handler is
			// closed straight after that single read.
			ServSyncDbHandler sdb = new ServSyncDbHandler(context);
			String CountryCode = sdb.getLocalCountryCode();
			sdb.close();
			// A number that already starts with "011" only gets SIP_Dial_Prefix in front and skips
			// every other rewrite, so "011441234" becomes "7003011441234".
			if(OutgoingNumber.startsWith(InternationalPrefix)){				
				OutgoingNumber = SIP_Dial_Prefix + OutgoingNumber;
			} else {
				// Only the first matching branch of this chain runs. "+440..." loses the zero
				// after the country code, and "00" becomes "+". A single leading zero is replaced
				// by the local country code, so "0201234567" with code "44" becomes
				// "+44201234567".
				if (OutgoingNumber.startsWith("+440")) {
					OutgoingNumber = "+44" + OutgoingNumber.substring(4);
				} else if (OutgoingNumber.startsWith("00")){
					// replace "00" to '+' generic rule
					OutgoingNumber = "+" + OutgoingNumber.substring(2);             
				} else if (OutgoingNumber.startsWith("0") && !OutgoingNumber.startsWith(InternationalPrefix)){
					// replace single leading zero to Country Code
					OutgoingNumber = "+" + CountryCode + OutgoingNumber.substring(1);
				} else if (KekuApi.mCountry.equals("US") && (OutgoingNumber.startsWith("1") && (OutgoingNumber.length()==11))){
					// For country US, an 11-digit number that starts with 1 gets a '+', so
					// "12125551234" becomes "+12125551234".
					OutgoingNumber = "+" + OutgoingNumber;

					// Russia
				} else if (KekuApi.mCountry.equals("RU")){
					// For country RU, "810" is replaced by "+7". An 11-digit number that starts
					// with 8 but not "889" has its 8 replaced by "+7", so "89161234567" becomes
					// "+79161234567".
					if (OutgoingNumber.startsWith("810")){
						OutgoingNumber = "+7" + OutgoingNumber.substring(3);  
					} else if (OutgoingNumber.startsWith("8") && (!OutgoingNumber.startsWith("889") && (OutgoingNumber.length()==11))){
						OutgoingNumber = "+7" + OutgoingNumber.substring(1);
					}
				}
				// A number still without '+' and not starting with "889" gets one. If it begins
				// with the local country code, only '+' is added. Otherwise a number of up to 10
				// digits gets '+' plus the country code, and a longer one gets only '+'. With code
				// "44", "7911123456" becomes "+447911123456".
				if(!OutgoingNumber.startsWith("+") && !OutgoingNumber.startsWith("889")){
					// add Country Code if it is number just w/o it
					if(OutgoingNumber.startsWith(CountryCode))
						OutgoingNumber = "+" + OutgoingNumber;
					else
						if(OutgoingNumber.length() <= 10)
							OutgoingNumber = "+" + CountryCode + OutgoingNumber;
						else
							OutgoingNumber = "+" + OutgoingNumber;
				}

				// compensate for the rule '+1' -> 'int prefix'
				if(OutgoingNumber.startsWith("+1")){
					// Numbers starting "+1" lose only the '+', so the next step does not turn them
					// into "011"; "+12125551234" ends up as "700312125551234". All other '+'
					// numbers get "011" and then SIP_Dial_Prefix, and numbers starting "889" get
					// neither.
					OutgoingNumber = OutgoingNumber.substring(1);
				}

				// intermediate local prefix '+'
				if(OutgoingNumber.startsWith("+")) OutgoingNumber = InternationalPrefix + OutgoingNumber.substring(1);
				// generic rule: International numbers must get prepended with '7003' => int_prefix + 'number w/o leading 0'
				if(!OutgoingNumber.startsWith("889")) OutgoingNumber = SIP_Dial_Prefix + OutgoingNumber;
			}                        
		}
		else{
			Log.e("KeKu Util", "WRONG NUMBER");
		}
		// Full trace for "(020) 123-4567" with code "44" outside US and RU: "0201234567", then
		// "+44201234567", then "01144201234567", then "700301144201234567".
		return OutgoingNumber;
	}  

	//format number for free calls
	public static String prepNumForFreeCall(Context context, String phoneNumber) {
		// The context is not used. Because stripInternationalPrefix returns its argument
		// unchanged, the result is exactly KekuApi.Phone2Number(phoneNumber).
		return stripInternationalPrefix(KekuApi.Phone2Number(phoneNumber));
	}

	/**
	 * Unlike most builders here, this one shows its message dialog at once and returns nothing.
	 */
	public static void noInternetErrorDialog(Context context){
		Dialog d;
		d = KekuUtil.messageDialog(context, "You have limited or no internet access. Connect to the internet and try again.");
		d.show();
	}

	/**
	 * Requests the balance through KekuApi.getBalance, then reads the KekuApi.NoInternet flag.
	 * When the flag is set, it shows the no-internet dialog itself and returns null. A null or
	 * empty balance also gives null, so callers must check for null before calling show().
	 */
	public static Dialog getBalanceDialog(Context context){
		Dialog d = null;
		String s = KekuApi.getBalance(context);			       
		if(KekuApi.NoInternet){			
			noInternetErrorDialog(context);
		} else if(s != null && !s.equals("")){
			d = KekuUtil.messageDialog(context, "Your balance is: " + s);
		}
		return d;
	}

	/**
	 * Builds a dialog whose list holds five fixed rows, "Item 0" to "Item 4", from an inline
	 * adapter. The dialog is returned unshown.
	 */
	public static Dialog listViewDialog(final Context context){
		final Dialog d = new Dialog(context,android.R.style.Theme_Translucent_NoTitleBar);
		d.requestWindowFeature(Window.FEATURE_NO_TITLE); //must go first, before setting the view
		d.setContentView(R.layout.listviewdialog);
		ListView lv = (ListView)d.findViewById(R.id.lvdialog);

		// No observers are kept, because the data array never changes after creation and there is
		// nothing to notify.
		ListAdapter la = new ListAdapter(){

			String[] data = {"0","1","2","3","4"};

			@Override
			public void registerDataSetObserver(DataSetObserver obs) {
			}

			@Override
			public void unregisterDataSetObserver(DataSetObserver obs) {
			}

			@Override
			public boolean areAllItemsEnabled() {
				// Rows report themselves disabled, so the ListView's own item clicks do not fire.
				// Taps are caught by the listener set on each row's TextView instead.
				return false;
			}

			@Override
			public boolean isEnabled(int pos) {
				return false;
			}

			@Override
			public boolean isEmpty() {
				if(data.length == 0)
					return true;
				else
					return false;
			}

			@Override
			public View getView(int pos, View convertView, final ViewGroup arg2) {
				// A recycled row is reused as it is; only a missing view is inflated. Its text and
				// click listener are overwritten for the new position every time.
				if(convertView == null){
					convertView=LayoutInflater.from(context).inflate(R.layout.listview_dialog_item, null);
				}
				TextView tv = (TextView)convertView.findViewById(R.id.txtview);
				tv.setText("Item " + data[pos]);

				tv.setOnClickListener(new OnClickListener(){

					@Override
					public void onClick(View arg0) {
						// This d is the outer list dialog captured by the closure. The d declared
						// on the next line is a new message dialog that shadows it only from that
						// line on.
						d.dismiss();
						Dialog d = KekuUtil.messageDialog(context, "You just clicked a list item " + ((TextView)arg0).getText());
						d.show();
					}				
				});
				return convertView;
			}

			@Override
			public int getViewTypeCount() {
				return 1;
			}

			@Override
			public boolean hasStableIds() {
				return false;
			}

			@Override
			public int getItemViewType(int pos){
				return 1;
			}

			@Override
			public long getItemId(int pos) {
				// Row ids are simply positions, which fits hasStableIds returning false.
				return (long)pos;
			}

			@Override
			public Object getItem(int pos) {
				return data[pos];
			}

			@Override
			public int getCount(){
				return data.length;
			}
		};

		lv.setAdapter(la);

		return d;
	}

	/**
	 * Asks whether to call a number straight from the phone; the dialog is returned unshown. "Yes"
	 * opens the system dialer prefilled through ACTION_DIAL, so the user still places the call.
	 * "No" opens CallSelectionSmartdialActivity with the converted number in the "contact_number"
	 * extra.
	 */
	public static Dialog isDirectNumberLocalDialog(final Context context, final String phoneNum){

		final Dialog d = new Dialog(context,android.R.style.Theme_Translucent_NoTitleBar);
		d.setContentView(R.layout.vertical_button_dialog_sd);
		Button yes = (Button)d.findViewById(R.id.vertical_button_dialog_bttn1);
		Button no = (Button)d.findViewById(R.id.vertical_button_dialog_bttn2);
		TextView diagTxt = (TextView)d.findViewById(R.id.vertical_button_dialog_txt);
		// The string resource is a format pattern whose placeholder receives phoneNum.
		diagTxt.setText(String.format(context.getResources().getString(R.string.is_number_local_dialog), phoneNum));
		yes.setText("Yes, call from my phone");
		no.setText("No, choose another number");
		no.setOnClickListener(new OnClickListener(){

			@Override
			public void onClick(View arg0) {
				EasyTracker.getTracker().trackEvent("app_bttn", "CallSelection", "RequestAnotherNumber", -1);
				d.dismiss();

				Intent i = new Intent(context, CallSelectionSmartdialActivity.class);
				// The typed number is reduced with Phone2Number and then converted by
				// GetInternationalNumber, so the activity gets that converted form, not the raw
				// input.
				String InternationalNumber = KekuApi.GetInternationalNumber(context, KekuApi.Phone2Number(phoneNum));
				Bundle extras = new Bundle();
				extras.putString("contact_number", InternationalNumber);
				i.putExtras(extras);
				context.startActivity(i);
			}			
		});

		yes.setOnClickListener(new OnClickListener(){

			@Override
			public void onClick(View v) {
				d.dismiss();
				EasyTracker.getTracker().trackEvent("app_bttn", "CallSelection", "YesCall", -1);
				Intent i = new Intent(Intent.ACTION_DIAL,Uri.parse("tel:" + phoneNum));
				context.startActivity(i);
			}
		});

		return d;
	}

	/**
	 * Same question as isDirectNumberLocalDialog, but driven by a full extras bundle and with a
	 * "don't show again" checkbox. Before dismissing, both buttons store the ask-again preference
	 * as the inverse of the checkbox.
	 */
	public static Dialog isNumberLocalDialog(final Context context, final Bundle extras, final String phoneNum){

		final Dialog d = new Dialog(context,android.R.style.Theme_Translucent_NoTitleBar);
		d.setContentView(R.layout.vertical_button_dialog);
		Button yes = (Button)d.findViewById(R.id.vertical_button_dialog_bttn1);
		Button no = (Button)d.findViewById(R.id.vertical_button_dialog_bttn2);
		TextView diagTxt = (TextView)d.findViewById(R.id.vertical_button_dialog_txt);
		final CheckBox dontShowAgain = (CheckBox)d.findViewById(R.id.vertical_button_dialog_checkbox);
		// The checkbox shows the stored preference inverted: it starts ticked when Settings says
		// smartdial questions should not be asked.
		if(!Settings.getAskSmartdialQuestions(context)) {
			dontShowAgain.setChecked(true);
		}
		diagTxt.setText(String.format(context.getResources().getString(R.string.is_number_local_dialog), phoneNum));
		yes.setText("Yes, call from my phone");
		no.setText("No, choose another number");

		no.setOnClickListener(new OnClickListener(){

			@Override
			public void onClick(View arg0) {
				EasyTracker.getTracker().trackEvent("app_bttn", "CallSelection", "RequestAnotherNumber", -1);
				Settings.setAskSmartdialQuestions(context, (!dontShowAgain.isChecked()));
				d.dismiss();

				Intent i = new Intent(context, CallSelectionSmartdialActivity.class);
				// The caller's extras are forwarded unchanged to the selection activity.
				i.putExtras(extras);
				context.startActivity(i);
			}			
		});

		yes.setOnClickListener(new OnClickListener(){

			@Override
			public void onClick(View v) {
				Settings.setAskSmartdialQuestions(context, (!dontShowAgain.isChecked()));
				d.dismiss();

				EasyTracker.getTracker().trackEvent("app_bttn", "CallSelection", "YesCall", -1);

				// Saves the generated smartdial number as a "mobile" number on the contact before
				// dialling.
				KekuApi.AddPhoneToKekuContact(context, extras.getString("generatedSmartdial"), "mobile");

				//remember the smartdial info of this call for later
				String contID = extras.getString("contact_id");
				String contNumber = extras.getString("contact_number");
				String contNumberType = extras.getString("contact_number_type");
				String smartdial = extras.getString("generatedSmartdial");
				// The contact number is cut down to digits only before it is stored.
				// stripInternationalPrefix leaves it as it is, so "+1 (212) 555" is saved as
				// "1212555".
				if(contNumber != null) contNumber = KekuUtil.stripInternationalPrefix(KekuUtil.stripSymbols(contNumber));
				// Stores the contact id, smartdial number, digit-only number and number type so
				// they can be read back after the call.
				Settings.setUnsavedSmartdialInfo(context, contID, smartdial, contNumber, contNumberType);

				// First call to Smartdial number.
				if(!Settings.getWasFirstCallMade(context)){
					// We will not know if the call was made successfully, so we assume it was.
					Settings.setWasFirstCallMade(context, true);
					// The first-call flag is set on the Yes tap itself, so this page view is
					// logged at most once while the flag stays set.
					EasyTracker.getTracker().trackPageView("/FirstCallCompleted");
				}

				// ACTION_DIAL only opens the dialer with phoneNum filled in; it does not start the
				// call.
				Intent i = new Intent(Intent.ACTION_DIAL,Uri.parse("tel:" + phoneNum));
				context.startActivity(i);
			}
		});

		return d;
	}

	/**
	 * Offers to add the generated local number to the device contacts; the dialog is returned
	 * unshown. "No thanks" clears the unsaved smartdial info by storing four empty strings. "OK"
	 * passes all arguments to askToSaveNewOrExistingContact and then cancels this dialog.
	 */
	public static Dialog askToAddLocalNumber(final Context context, final String phoneNumber, final String contactID, final String phoneType, final String smartdial, final String contactName){

		final Dialog d = new Dialog(context,android.R.style.Theme_Translucent_NoTitleBar);
		d.setContentView(R.layout.button_dialog);
		final String phoneNum = phoneNumber;
		final String cID = contactID;
		final String pType = phoneType;
		final String smartDial = smartdial;
		final String cName = contactName;
		Button yes = (Button)d.findViewById(R.id.button_dialog_bttn_yes);
		Button no = (Button)d.findViewById(R.id.button_dialog_bttn_no);
		TextView diagTxt = (TextView)d.findViewById(R.id.button_dialog_txt);
		diagTxt.setText("Add this Local Number " + smartdial + " for " + contactName + " to your Android contacts. Then you can call it directly - no app necessary.");
		yes.setText("OK");
		no.setText("No thanks");
		no.setOnClickListener(new OnClickListener(){
			@Override
			public void onClick(View v) {
				Settings.setUnsavedSmartdialInfo(context, "", "", "", "");
				d.cancel();
			}
		});
		yes.setOnClickListener(new OnClickListener(){
			@Override
			public void onClick(View v) {
				askToSaveNewOrExistingContact(context, phoneNum, cID, pType, smartDial, cName);		
				d.cancel();
			}
		});
		return d;
	}

	/**
	 * Reuses the yes/no layout, with the yes button relabelled "New" and the no button "Existing".
	 * The contact name is put into the question, and the dialog is returned unshown.
	 */
	public static Dialog askToSaveNewOrExistingContact(final Context context, final String phoneNumber, final String contactID, final String phoneType, final String smartdial, final String contactName){
		final Dialog d = new Dialog(context,android.R.style.Theme_Translucent_NoTitleBar);
		d.setContentView(R.layout.button_dialog);
		Button newContact = (Button)d.findViewById(R.id.button_dialog_bttn_yes);
		Button existingContact = (Button)d.findViewById(R.id.button_dialog_bttn_no);
		TextView diagTxt = (TextView)d.findViewById(R.id.button_dialog_txt);
		diagTxt.setText("Would you like to save to " + contactName + " or a new contact?");
		newContact.setText("New");
		existingContact.setText("Existing");
		existingContact.setOnClickListener(new OnClickListener(){

			@Override
			public void onClick(View v) {				
			}						
		});
		newContact.setOnClickListener(new OnClickListener(){
			@Override
			public void onClick(View v) {				
			}						
		});
		return d;
	}

	/**
	 * First step of the contact-upload consent flow; its page view is logged when the dialog is
	 * built, not when it is shown. "OK" sets upload permission to true. "Why?" closes this dialog
	 * and shows askContactUploadDialog2, so the permission stays unchanged until that dialog is
	 * answered.
	 */
	public static Dialog askContactUploadDialog(final Context context){
		EasyTracker.getTracker().trackPageView("/popup_msg_AccessAndSyncForFreeCall");
		final Dialog d = new Dialog(context,android.R.style.Theme_Translucent_NoTitleBar);
		d.setContentView(R.layout.button_dialog);
		Button updateNow = (Button)d.findViewById(R.id.button_dialog_bttn_yes);
		Button updateLater = (Button)d.findViewById(R.id.button_dialog_bttn_no);
		TextView diagTxt = (TextView)d.findViewById(R.id.button_dialog_txt);
		diagTxt.setText(R.string.ask_contact_upload);
		updateNow.setText("OK");
		updateLater.setText("Why?");
		updateLater.setOnClickListener(new OnClickListener(){
			@Override
			public void onClick(View v) {
				d.cancel();
				EasyTracker.getTracker().trackEvent("app_link", "GetStarted", "TellMeMore", -1);
				askContactUploadDialog2(context).show();
			}						
		});
		updateNow.setOnClickListener(new OnClickListener(){
			@Override
			public void onClick(View v) {
				d.cancel();
				EasyTracker.getTracker().trackEvent("app_link", "GetStarted", "OkToAccessAndSync", -1);
				Settings.setAllowContactUpload(context, true);
			}						
		});
		return d;
	}

    /**
     * Explanation step of the consent flow. Unlike the first dialog, its second button records an
     * explicit refusal by setting upload permission to false, while OK sets it to true.
     */
    public static Dialog askContactUploadDialog2(final Context context){
		EasyTracker.getTracker().trackPageView("/popup_msg_ExplanationOfAccessAndSync");
		final Dialog d = new Dialog(context,android.R.style.Theme_Translucent_NoTitleBar);
		d.setContentView(R.layout.button_dialog);
		Button updateNow = (Button)d.findViewById(R.id.button_dialog_bttn_yes);
		Button updateLater = (Button)d.findViewById(R.id.button_dialog_bttn_no);
		TextView diagTxt = (TextView)d.findViewById(R.id.button_dialog_txt);
		diagTxt.setText(R.string.ask_contact_upload_why);
		updateNow.setText("OK");
		updateLater.setText("No");
		updateLater.setOnClickListener(new OnClickListener(){
			@Override
			public void onClick(View v) {
				d.cancel();
				Settings.setAllowContactUpload(context, false);
				EasyTracker.getTracker().trackEvent("app_link", "GetStarted", "NoToAccessAndSync", -1);			    	
			}						
		});
		updateNow.setOnClickListener(new OnClickListener(){
			@Override
			public void onClick(View v) {
				d.cancel();
				Settings.setAllowContactUpload(context, true);
				EasyTracker.getTracker().trackEvent("app_link", "GetStarted", "OkToAccessAndSync", -1);
			}						
		});
		return d;
	}
    
    /**
     * "UPDATE LATER" only cancels. "UPDATE NOW" sends an ACTION_VIEW intent with the app's store
     * listing URI, which the system routes to an installed app that handles that scheme.
     */
    public static Dialog updateKekuDialog(final Context context){
		final Dialog d = new Dialog(context,android.R.style.Theme_Translucent_NoTitleBar);
		d.setContentView(R.layout.button_dialog);
		Button updateNow = (Button)d.findViewById(R.id.button_dialog_bttn_yes);
		Button updateLater = (Button)d.findViewById(R.id.button_dialog_bttn_no);
		TextView diagTxt = (TextView)d.findViewById(R.id.button_dialog_txt);
		diagTxt.setText(R.string.update_keku);
		updateNow.setText("UPDATE NOW");
		updateLater.setText("UPDATE LATER");
		updateLater.setOnClickListener(new OnClickListener(){
			@Override
			public void onClick(View v) {
				d.cancel();					    	
			}						
		});
		updateNow.setOnClickListener(new OnClickListener(){
			@Override
			public void onClick(View v) {
				Intent intent = new Intent(Intent.ACTION_VIEW);					
				intent.setData(Uri.parse("market://details?id=org.IxroRen"));
				context.startActivity(intent);
			}						
		});
		return d;
	}

	/**
	 * "GO TO CONTACTS" finishes the host activity and then cancels the dialog. The context passed
	 * in must therefore be an Activity, or the cast throws ClassCastException.
	 */
	public static Dialog noMoreLocalNumbersDialog(final Context context){
		final Dialog d = new Dialog(context,android.R.style.Theme_Translucent_NoTitleBar);
		d.setContentView(R.layout.button_dialog);
		Button goToContacts = (Button)d.findViewById(R.id.button_dialog_bttn_yes);
		Button notNow = (Button)d.findViewById(R.id.button_dialog_bttn_no);
		TextView diagTxt = (TextView)d.findViewById(R.id.button_dialog_txt);
		diagTxt.setText(R.string.no_local_numbers);
		// setTextSize(float) uses scaled pixels, so the text is set to 14sp.
		diagTxt.setTextSize(14);
		notNow.setText("NOT NOW");
		goToContacts.setText("GO TO CONTACTS");
		notNow.setOnClickListener(new OnClickListener(){
			@Override
			public void onClick(View v) {
				d.cancel();
			}						
		});
		goToContacts.setOnClickListener(new OnClickListener(){
			@Override
			public void onClick(View v) {
				((Activity) context).finish();
				d.cancel();
			}						
		});
		return d;
	}

	/**
	 * Confirms a password reset request. Input that contains "@" is treated as an email address
	 * and used as it is; any other input is reduced with Phone2Number. The matching string
	 * resource is chosen, and the dialog is returned unshown.
	 */
	public static Dialog forgotPasswordSMSDialog(final Context context,final String phone_Or_email){
		final Dialog d = new Dialog(context,android.R.style.Theme_Translucent_NoTitleBar);
		d.setContentView(R.layout.button_dialog);
		Button okay = (Button)d.findViewById(R.id.button_dialog_bttn_yes);
		Button cancel = (Button)d.findViewById(R.id.button_dialog_bttn_no);
		TextView diagTxt = (TextView)d.findViewById(R.id.button_dialog_txt);
		okay.setText("OKAY");
		cancel.setText("CANCEL");
		String formattedPhoneOremail;
		if(phone_Or_email.contains("@")){
			formattedPhoneOremail = phone_Or_email;
			diagTxt.setText(R.string.forgot_password_email);
		}else{
			formattedPhoneOremail = KekuApi.Phone2Number(phone_Or_email);
			diagTxt.setText(R.string.forgot_password_sms);
		}
		// Reads back the text just set from the resource and replaces the "~phone~" token, so the
		// resource must contain that token for the value to appear.
		diagTxt.setText(diagTxt.getText().toString().replace("~phone~", formattedPhoneOremail));
		cancel.setOnClickListener(new OnClickListener(){
			@Override
			public void onClick(View v) {
				d.cancel();
			}						
		});
		final String s = formattedPhoneOremail;
		okay.setOnClickListener(new OnClickListener(){
			@Override
			public void onClick(View v) {
				d.cancel();
				// The same send call is used for email and phone input. A false result shows an
				// error message dialog, whose local d shadows the cancelled confirmation dialog.
				Boolean SMSsent = KekuApi.sendForgotPasswordSMS(s);
				if(!SMSsent){
					Dialog d = KekuUtil.messageDialog(context, "The information does not match our records. Try again, or email support@helpdesk.example");
					d.show();
				}
			}						
		});
		return d;
	}

	/**
	 * "Yes" turns on the outgoing-calls preference in the default SharedPreferences. commit writes
	 * it synchronously, before the dialog is cancelled.
	 */
	public static Dialog wantKekuInternationalCallsDialog(final Context context){
		final Dialog d = new Dialog(context,android.R.style.Theme_Translucent_NoTitleBar);
		d.setContentView(R.layout.button_dialog);
		Button yes = (Button)d.findViewById(R.id.button_dialog_bttn_yes);
		Button notNow = (Button)d.findViewById(R.id.button_dialog_bttn_no);
		TextView diagTxt = (TextView)d.findViewById(R.id.button_dialog_txt);
		diagTxt.setText(R.string.want_keku_international_calls);
		yes.setText("Yes");
		notNow.setText("Not now");
		notNow.setOnClickListener(new OnClickListener(){
			@Override
			public void onClick(View v) {
				d.cancel();
			}						
		});
		yes.setOnClickListener(new OnClickListener(){
			@Override
			public void onClick(View v) {
				// Turn preference on					
				SharedPreferences mPref = PreferenceManager.getDefaultSharedPreferences(context);
				mPref.edit().putBoolean(context.getString(R.string.pref_outgoing_calls), true).commit();
				d.cancel();
			}						
		});
		return d;
	}

	/**
	 * Reuses the yes/no layout with the kekufy_your_phone text and invite labels; "Invite later"
	 * cancels the dialog.
	 */
	public static Dialog kekufyYourPhoneDialog(final Context context){
		final Dialog d = new Dialog(context,android.R.style.Theme_Translucent_NoTitleBar);
		d.setContentView(R.layout.button_dialog);
		Button letsDoIt = (Button)d.findViewById(R.id.button_dialog_bttn_yes);
		Button notNow = (Button)d.findViewById(R.id.button_dialog_bttn_no);
		TextView diagTxt = (TextView)d.findViewById(R.id.button_dialog_txt);
		diagTxt.setText(R.string.kekufy_your_phone);
		letsDoIt.setText("Invite now");
		notNow.setText("Invite later");
		notNow.setOnClickListener(new OnClickListener(){
			@Override
			public void onClick(View v) {
				d.cancel();
			}						
		});
		letsDoIt.setOnClickListener(new OnClickListener(){
			@Override
			public void onClick(View v) {
			}						
		});
		return d;
	}

	/**
	 * "Invite now" starts the caller's intent exactly as given and then cancels the dialog.
	 * "Invite Later" only cancels.
	 */
	public static Dialog wantFreeCallsDialog(final Context context, final Intent intentToStart){
		final Dialog d = new Dialog(context,android.R.style.Theme_Translucent_NoTitleBar);
		d.setContentView(R.layout.button_dialog);
		Button inviteNow = (Button)d.findViewById(R.id.button_dialog_bttn_yes);
		Button inviteLater = (Button)d.findViewById(R.id.button_dialog_bttn_no);
		TextView diagTxt = (TextView)d.findViewById(R.id.button_dialog_txt);
		diagTxt.setText(R.string.want_free_calls);
		inviteNow.setText("Invite now");
		inviteLater.setText("Invite Later");
		inviteLater.setOnClickListener(new OnClickListener(){
			@Override
			public void onClick(View v) {
				d.cancel();
			}						
		});
		inviteNow.setOnClickListener(new OnClickListener(){
			@Override
			public void onClick(View v) {
				context.startActivity(intentToStart);
				d.cancel();
			}						
		});
		return d;
	}
	
	/**
	 * "OK" only cancels. "Edit" opens ContactAddEditActivity for the existing contact, passing its
	 * id, name and lookup key with is_new_contact set to false.
	 */
	public static Dialog inviteContactNoInfoDialog(final Context context, final ContactDetails cd){
		final Dialog d = new Dialog(context,android.R.style.Theme_Translucent_NoTitleBar);
		d.setContentView(R.layout.button_dialog);
		Button okay = (Button)d.findViewById(R.id.button_dialog_bttn_yes);
		Button edit = (Button)d.findViewById(R.id.button_dialog_bttn_no);
		TextView diagTxt = (TextView)d.findViewById(R.id.button_dialog_txt);
		diagTxt.setText(R.string.invite_contact_no_info);
		okay.setText("OK");
		edit.setText("Edit");
		okay.setOnClickListener(new OnClickListener(){
			@Override
			public void onClick(View v) {
				d.cancel();
			}						
		});
		edit.setOnClickListener(new OnClickListener(){
			@Override
			public void onClick(View v) {
				d.cancel();
				// The request code used for the result is the contact id parsed as an int.
				// _contactid must therefore be a decimal integer string and the context an
				// Activity, or parseInt or the cast throws.
				Intent intent = new Intent(context, ContactAddEditActivity.class);
				intent.putExtra("contact_id", cd._contactid);
				intent.putExtra("contact_name", cd.name);								    	    	    	
				intent.putExtra("contact_lookup_key", cd._contact_lookup_key);
				intent.putExtra("is_new_contact", false);
				((Activity) context).startActivityForResult(intent, Integer.parseInt(cd._contactid));
			}						
		});
		return d;
	}
	
	/**
	 * Basic one-button message dialog used by several helpers here. OK only cancels it, and the
	 * dialog is returned unshown.
	 */
	public static Dialog messageDialog(final Context context, String dialogText){
		final Dialog d = new Dialog(context,android.R.style.Theme_Translucent_NoTitleBar);
		d.setContentView(R.layout.one_button_dialog);
		TextView diagTxt = (TextView)d.findViewById(R.id.one_button_dialog_txt);
		diagTxt.setText(dialogText);
		Button okay = (Button)d.findViewById(R.id.one_button_dialog_bttn_ok);
		okay.setOnClickListener(new OnClickListener(){
			@Override
			public void onClick(View v) {
				d.cancel();
			}						
		});		
		return d;
	}

	/**
	 * Message dialog whose OK also restarts the app. It cancels itself, finishes the dialer
	 * activity if DialerActivity returns one, and then calls appRestart, which ends the process.
	 */
	public static Dialog messageRestartDialog(final Context context, String dialogText){
		final Dialog d = new Dialog(context,android.R.style.Theme_Translucent_NoTitleBar);
		d.setContentView(R.layout.one_button_dialog);
		TextView diagTxt = (TextView)d.findViewById(R.id.one_button_dialog_txt);
		diagTxt.setText(dialogText);	    
		final Context ctx = context;
		Button okay = (Button)d.findViewById(R.id.one_button_dialog_bttn_ok);
		okay.setOnClickListener(new OnClickListener(){
			@Override
			public void onClick(View v) {
				d.cancel();

				//Kill the main activity if it is open
				if(DialerActivity.getDialer() != null){
					DialerActivity.getDialer().finish();
				}
				appRestart(ctx);
			}						
		});

		return d;
	}

	public static void appRestart(final Context ctx){
		//Schedules the splash screen to start in one second, then exits the process.

		Intent i = new Intent(ctx, SplashScreen.class);
		int mPendingIntentId = 987466789;
		// The fixed request code together with FLAG_CANCEL_CURRENT replaces any earlier pending
		// intent with that code, so repeated calls leave one scheduled launch.
		PendingIntent mPendingIntent = PendingIntent.getActivity(ctx, mPendingIntentId,    i, PendingIntent.FLAG_CANCEL_CURRENT);
		AlarmManager mgr = (AlarmManager)ctx.getSystemService(Context.ALARM_SERVICE);
		// RTC uses wall-clock time and does not wake a sleeping device. The alarm is held by the
		// system AlarmManager, so it outlives the System.exit on the next line; exiting must come
		// after this scheduling.
		mgr.set(AlarmManager.RTC, System.currentTimeMillis() + 1000, mPendingIntent);
		System.exit(0);
	}

	//Returns true if the phone number starts with "011", "+" or "00", or has more than 10 digits
	public static boolean isInternationalFormat(String phoneNum){
		boolean isInternational = false;

		if(phoneNum.startsWith("011")){
			isInternational = true;
		}
		else if(phoneNum.startsWith("+")){
			isInternational = true;
		}
		else if(phoneNum.startsWith("00")){
			isInternational = true;
		}
		else if(KekuApi.Phone2Number(phoneNum).length() > 10){	//If the number is greater than 10, we assume it must be international
			isInternational = true;
		}		
		return isInternational;
	}

	//Currently returns the number unchanged.
	public static String stripInternationalPrefix(String phoneNum){
		return phoneNum;
	}

	//Removes "011", "+", "00" and a leading "0" from an international number
	public static String stripDialPrefix(String phoneNum){
		boolean isInternational = isInternationalFormat(phoneNum);

		if(isInternational){
			// These four checks are separate ifs applied in order, so several can strip in turn.
			// "0110207" loses "011" and then its leading 0, giving "207"; "00441234" becomes
			// "441234". Input that is not international is returned unchanged.
			if(phoneNum.startsWith("011")) phoneNum = phoneNum.substring(3); //take off prefix
			if(phoneNum.startsWith("+")) phoneNum = phoneNum.substring(1);	//take off "+"
			if(phoneNum.startsWith("00")) phoneNum = phoneNum.substring(2);	//take off "00"
			if(phoneNum.startsWith("0")) phoneNum = phoneNum.substring(1); //take off "0"
		}

		return phoneNum;
	}

	/**
	 * Reports only whether an active network record exists; getActiveNetworkInfo returns null when
	 * there is none. The connection state is not checked.
	 */
	public static boolean isNetworkAvailable(Context context) {
		ConnectivityManager connectivityManager = (ConnectivityManager) context.getSystemService(android.content.Context.CONNECTIVITY_SERVICE);
		NetworkInfo activeNetworkInfo = connectivityManager.getActiveNetworkInfo();
		return activeNetworkInfo != null;
	}

	/* Public method to allow easy diff determination between two times in a particular unit
  @param    Diff_type The unit: dd,ww,hh,ss,mi.
  @param    Date1 The start date for the date range request
  @param    Date2 The end date for the date range request.
  @return   The nbr of units requested expressed as a long data type.
  */
	public static Long DateDiff(String Diff_type,String Date1,String Date2)
	{
		// Date.parse reads each string as milliseconds since the epoch and throws
		// IllegalArgumentException for a string it cannot parse.
		Long lDate1 = Date.parse(Date1);
		Long lDate2 = Date.parse(Date2);

		return DateDiff(Diff_type,lDate1,lDate2);

	}

	/* Public method to allow easy diff determination between two times in a particular unit
  @param    Diff_type The unit: dd,ww,hh,ss,mi.
  @param    Date1 The start date for the date range request
  @param    Date2 The end date for the date range request.
  @return   The nbr of units requested expressed as a long data type.
  */
	public static Long DateDiff(String Diff_type,Date Date1,Date Date2)
	{
		// Converts both dates to epoch milliseconds and passes them to the Long overload.
		return DateDiff(Diff_type,Long.valueOf(Date1.getTime()),Long.valueOf(Date2.getTime()));

	}

	/**
	 * Subtracts lDate1 from lDate2 and divides by the unit size. Integer division truncates toward
	 * zero, so the result is negative when lDate2 is earlier. The unit codes are dd, ww, hh, mi
	 * and ss; any other code leaves -1. Example: 5,400,000 ms gives 90 for "mi" and 1 for "hh".
	 */
	public static Long DateDiff(String Diff_type,Long lDate1,Long lDate2)
	{
		Long diff = lDate2-lDate1;
		Long Ret_val = -1L;
		if(Diff_type.equals("dd")) Ret_val = diff / (1000*60*60*24);
		if(Diff_type.equals("ss")) Ret_val = diff / (1000);
		if(Diff_type.equals("mi")) Ret_val = diff / (1000*60);
		if(Diff_type.equals("hh")) Ret_val = diff / (1000*60*60);
		if(Diff_type.equals("dd")) Ret_val = diff / (1000*60*60*24);
		// The unit sizes are int products. The largest, one week, is 604,800,000 ms and still fits
		// in an int.
		if(Diff_type.equals("ww")) Ret_val = diff / (1000*60*60*24*7);
		return Ret_val;
	}

	/**
	 * For country US, the format is month first with 12-hour time and AM/PM; every other country
	 * gets day-month with 24-hour time. Month names follow the default locale.
	 */
	public static String DateConvert4Balance(Date date) {

		String OutputStr;
		if (KekuApi.mCountry.equals("US")) {
			SimpleDateFormat form = new SimpleDateFormat("MMM dd hh:mm a");
			OutputStr = form.format(date);
		} else {
			SimpleDateFormat form = new SimpleDateFormat("dd-MMM HH:mm");
			OutputStr = form.format(date);
		}
		return OutputStr;
	}
	
	// - give date in universal format, returns the locale-specific date format (US, British, Japanese, ...)
	public static String formatDate(Context context, String dateToFormat){
		
		// Parses a yyyy-MM-dd string and formats it again with the device's date format setting.
		// Any parse error is printed and "" is returned.
		String formattedDate = "";
		
		try{		
			SimpleDateFormat df = new SimpleDateFormat("yyyy-MM-dd");
			DateFormat df2 = android.text.format.DateFormat.getDateFormat(context);
			Date date = df.parse(dateToFormat); 
			formattedDate = df2.format(date);
		}catch(Exception e){
			e.printStackTrace();
		}
		
		return formattedDate;
	}
	
	// - give time in universal format, returns the locale-specific time format
	public static String formatTime(Context context, String timeToFormat){
		
		// Parses an HH:mm:ss string and formats it with the device's 12- or 24-hour time format.
		// On failure the error is printed and "" is returned.
		String formattedTime = "";
		
		try{		
			SimpleDateFormat df = new SimpleDateFormat("HH:mm:ss");
			DateFormat df2 = android.text.format.DateFormat.getTimeFormat(context);
			Date date = df.parse(timeToFormat); 
			formattedTime = df2.format(date);
		}catch(Exception e){
			e.printStackTrace();
		}
		
		return formattedTime;
	}
	
	public static boolean isValidEmailAddress(String emailAddress) {
	     String  emailRegEx;
	     Pattern pattern;
	     // Regex for a valid email address
	     emailRegEx = "\\w+([\\-\\+\\.\\']\\w+)*@\\w+([\\-\\.]\\w+)*\\.\\w+([\\-\\.]\\w+)*";
	     // Compare the regex with the email address
	     pattern = Pattern.compile(emailRegEx, Pattern.CASE_INSENSITIVE);
	     Matcher matcher = pattern.matcher(emailAddress);
	     if (!matcher.matches()) {
	          return false;
	     }
	     return true;
	}
	
	/**
	 * Accepts anything Double.parseDouble accepts, including signs, decimals, exponents and
	 * surrounding whitespace. So "1e5" and " 12.5 " return true, while "12a" returns false.
	 */
	public static boolean isNumericOnly (String str) {    
        try {
            Double.parseDouble(str);
        } catch (NumberFormatException e) {
            return false;
        }
        return true;
    } 
	
	// remove symbols and return numbers, if any.
	public static String stripSymbols(String mobile){
	
		// Keeps only the digits 0-9, so "+1 (212) 555" becomes "1212555". Null or empty input
		// returns "".
		String regex = "[^\\d]"; //only digits
		
		if (mobile == null || mobile.isEmpty()){
			mobile = "";
		}else{
			mobile = mobile.replaceAll(regex, "");
		}									
		return mobile;
	}
	
	//gets the initials for a name
	public static String getInitials(String name){
		
		// The result is the first character of the name, whatever it is, plus the first letter of
		// the first run of ASCII letters that directly follows a whitespace character. So "ab cd
		// ef" gives "ac", a single word gives one character, and " bo" gives " b".
		String initials = "";
		
		if (name == null || name.equals("")){
			initials = "";
		}else{
			Pattern pattern = null;
			Matcher matcher = null;
			
			//first letter of the name
			initials = name.substring(0, 1);
				    	
			//first letter of the next word
	    	pattern = Pattern.compile("\\s([A-Za-z]+)");
	    	matcher = pattern.matcher(name);
	    	
	    	if (matcher.find()){
	    		initials = initials + matcher.group(1).substring(0, 1);
	    	}
		}
		
    	return initials;
	}

	/**
	 * A non-static inner class, so creating one needs an enclosing KekuUtil instance.
	 */
	public class MyDialog extends Dialog {
		Dialog d;

		public MyDialog(Context context) {
			super(context);
		}
	}
}
