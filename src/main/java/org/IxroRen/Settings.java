/*
 * Keeps the app's login credentials, account country, calling options, invite texts, push
 * registration data and cached lists in the default SharedPreferences, through static setter and
 * getter pairs. Every method fetches the default preferences for the given Context and uses a key
 * read from a string resource, so a setter and its getter work together only because they name the
 * same R.string id. Setters write one key per edit and commit each at once. Getters fall back to
 * fixed defaults when a key is absent. doLogout resets the account-related keys in one pass, and
 * getCreditUrl reads keys that setCreditUrl and setLogin/setPassword must have written in the
 * right order.
 */
package org.IxroRen;

import android.content.Context;
import android.content.SharedPreferences;
import android.preference.PreferenceManager;

import java.util.HashMap;

import org.json.JSONObject;

/**
 * The class holds no fields and caches nothing, so every call re-reads the preferences and sees
 * the latest committed value, whichever component wrote it.
 */
public class Settings
{
	
	/**
	 * doLogout sets this flag back to true, and getShouldSync reads it with a default of false, so
	 * a fresh install reports false until something writes it.
	 */
	public static void setShouldSync(Context context, boolean val)
	{
		SharedPreferences mPref = PreferenceManager.getDefaultSharedPreferences(context);
		// commit() writes synchronously and returns a success flag, which is ignored here and in
		// every other setter, so a failed write goes unnoticed by the caller.
		mPref.edit().putBoolean(context.getString(R.string.pref_shouldsync_key), val).commit();
	}
	
	
	public static void setDomain(Context context, String domain)
	{
		SharedPreferences mPref = PreferenceManager.getDefaultSharedPreferences(context);
		mPref.edit().putString(context.getString(R.string.pref_domain_key), domain).commit();
	}

	public static void setSipIP(Context context, String domain)
	{
		SharedPreferences mPref = PreferenceManager.getDefaultSharedPreferences(context);
		mPref.edit().putString(context.getString(R.string.pref_sipip_key), domain).commit();
	}

	/**
	 * The account login is kept under pref_usernamekeku_key, a key separate from the
	 * pref_username_key used by setSIPLogin. setCreditUrl copies the value under this key and
	 * getCreditUrl compares against it, so changing it later voids a stored credit URL.
	 */
	public static void setLogin(Context context, String username)
	{
		SharedPreferences mPref = PreferenceManager.getDefaultSharedPreferences(context);
		mPref.edit().putString(context.getString(R.string.pref_usernamekeku_key), username).commit();
	}
	
	public static void setCallerID(Context context, String phoneNumber)
	{
		SharedPreferences mPref = PreferenceManager.getDefaultSharedPreferences(context);
		mPref.edit().putString(context.getString(R.string.pref_caller_id), phoneNumber).commit();
	}

	public static void setLoginCountryCode(Context context, String countryCode)
	{
		SharedPreferences mPref = PreferenceManager.getDefaultSharedPreferences(context);
		mPref.edit().putString(context.getString(R.string.pref_country_code), countryCode).commit();
	}

	/**
	 * getCreditUrl compares this value with the copy that setCreditUrl took, so a new password
	 * makes getCreditUrl return "" until setCreditUrl is called again.
	 */
	public static void setPassword(Context context, String password)
	{
		SharedPreferences mPref = PreferenceManager.getDefaultSharedPreferences(context);
		mPref.edit().putString(context.getString(R.string.pref_passwd_key), password).commit();
	}
	
	/**
	 * Writes the same four keys as the single country setters and as getLoginCountryInfo: ID to
	 * pref_country_id, code to pref_country_code, ISO to pref_country and name to
	 * pref_country_name. The parameter order (ID, code, ISO, name) differs from the order of the
	 * writes.
	 */
	public static void setLoginCountryInfo(Context context, String countryID, String countryCode, String countryISO, String countryName)
	{
		SharedPreferences mPref = PreferenceManager.getDefaultSharedPreferences(context);
		
		// Each key is committed by its own edit, so if a later commit fails, the earlier keys keep
		// their new values while the rest keep their old ones.
		mPref.edit().putString(context.getString(R.string.pref_country_code), countryCode).commit();
		mPref.edit().putString(context.getString(R.string.pref_country_id), countryID).commit();
		mPref.edit().putString(context.getString(R.string.pref_country), countryISO).commit();
		mPref.edit().putString(context.getString(R.string.pref_country_name), countryName).commit();
	}
	
	/**
	 * doLogout resets this flag to false, and the getter also defaults to false.
	 */
	public static void setLogoutNextTime(Context context, boolean logout){

		SharedPreferences mPref = PreferenceManager.getDefaultSharedPreferences(context);
		mPref.edit().putBoolean(context.getString(R.string.logoutPrefrence), logout).commit();
	}
	
	public static void setLoginCountryID(Context context, String countryID)
	{
		SharedPreferences mPref = PreferenceManager.getDefaultSharedPreferences(context);
		mPref.edit().putString(context.getString(R.string.pref_country_id), countryID).commit();
	}

	public static void setLoginCountryISO(Context context, String countryISO)
	{
		SharedPreferences mPref = PreferenceManager.getDefaultSharedPreferences(context);
		mPref.edit().putString(context.getString(R.string.pref_country), countryISO).commit();
	}
	
	public static void setLoginCountryName(Context context, String countryName)
	{
		SharedPreferences mPref = PreferenceManager.getDefaultSharedPreferences(context);
		mPref.edit().putString(context.getString(R.string.pref_country_name), countryName).commit();
	}

	
	/**
	 * The SIP number goes under pref_username_key, not the login key used by setLogin. doLogout
	 * clears both keys.
	 */
	public static void setSIPLogin(Context context, String sipNumber)
	{
		SharedPreferences mPref = PreferenceManager.getDefaultSharedPreferences(context);
		mPref.edit().putString(context.getString(R.string.pref_username_key), sipNumber).commit();
	}

	public static void setMadeFirstLocalCall(Context context, boolean madeFirstLocalCall)
	{
		SharedPreferences mPref = PreferenceManager.getDefaultSharedPreferences(context);
		mPref.edit().putBoolean(context.getString(R.string.pref_made_first_local_call), madeFirstLocalCall).commit();
	}

	public static void setWasFirstCallMade(Context context, boolean wasFirstCallMade)
	{
		SharedPreferences mPref = PreferenceManager.getDefaultSharedPreferences(context);
		mPref.edit().putBoolean(context.getString(R.string.pref_made_first_call), wasFirstCallMade).commit();
	}

	public static void setAskSmartdialQuestions(Context context, boolean askSmartdialQuestions)
	{
		SharedPreferences mPref = PreferenceManager.getDefaultSharedPreferences(context);
		mPref.edit().putBoolean(context.getString(R.string.pref_ask_smartdial_questions), askSmartdialQuestions).commit();
	}

	/**
	 * The getter defaults to true here, unlike most boolean getters in this class, so audio stays
	 * in the q=true mode until false is stored explicitly.
	 */
	public static void setUseHQcodecs(Context context, boolean q)
	{
		SharedPreferences mPref = PreferenceManager.getDefaultSharedPreferences(context);
		mPref.edit().putBoolean(context.getString(R.string.pref_ask_hq_audio), q).commit();
	}


	/**
	 * getUnsavedSmartdialInfo reads these four keys back into a map keyed "contactID",
	 * "smartdial", "phoneNumber" and "phoneType". doLogout does not clear them.
	 */
	public static void setUnsavedSmartdialInfo(Context context, String contactID, String smartdial, String phoneNumber, String phoneType)
	{
		SharedPreferences mPref = PreferenceManager.getDefaultSharedPreferences(context);
		mPref.edit().putString(context.getString(R.string.last_smartdial_contact_id), contactID).commit();
		mPref.edit().putString(context.getString(R.string.last_smartdial_number), smartdial).commit();
		mPref.edit().putString(context.getString(R.string.last_smartdial_contact_phone), phoneNumber).commit();
		mPref.edit().putString(context.getString(R.string.last_smartdial_contact_phone_type), phoneType).commit();
	}

	public static void setKeKuContactID(Context context, String contactID)
	{
		SharedPreferences mPref = PreferenceManager.getDefaultSharedPreferences(context);
		mPref.edit().putString(context.getString(R.string.keku_contact_id), contactID).commit();
	}

	public static void setAddedKeKuContact(Context context, boolean addedKeKuContact)
	{
		SharedPreferences mPref = PreferenceManager.getDefaultSharedPreferences(context);
		mPref.edit().putBoolean(context.getString(R.string.added_keku_contact), addedKeKuContact).commit();
	}

	/**
	 * SharedPreferences has no double type, so the amount is stored as text and getMaxBonusAmount
	 * parses it back.
	 */
	public static void setMaxBonusAmount(Context context, double maxBonus)
	{
		SharedPreferences mPref = PreferenceManager.getDefaultSharedPreferences(context);
		// String concatenation uses Double.toString, so 2.5 is stored as "2.5" and 0.0001 as
		// "1.0E-4", and both forms parse back to the same double.
		mPref.edit().putString(context.getString(R.string.pref_max_bonus_amount), ""+maxBonus).commit();
	}

	/**
	 * Stored as an int. getAppVersion returns 0 when nothing has been written.
	 */
	public static void setAppVersion(Context context, int newVersion)
	{
		SharedPreferences mPref = PreferenceManager.getDefaultSharedPreferences(context);
		mPref.edit().putInt(context.getString(R.string.pref_version), newVersion).commit();
	}

    public static void setAppVersionName(Context context, String newVersion)
    {
        SharedPreferences mPref = PreferenceManager.getDefaultSharedPreferences(context);
        mPref.edit().putString(context.getString(R.string.pref_version_name), newVersion).commit();
    }

	public static void setDeviceID(Context context, String deviceID)
	{
		SharedPreferences mPref = PreferenceManager.getDefaultSharedPreferences(context);
		mPref.edit().putString(context.getString(R.string.device_id), deviceID).commit();
	}

	public static void setMacAddress(Context context, String macAddress)
	{
		SharedPreferences mPref = PreferenceManager.getDefaultSharedPreferences(context);
		mPref.edit().putString(context.getString(R.string.mac_address), macAddress).commit();
	}
	
	/**
	 * Stores the URL together with a copy of the current login and password. getCreditUrl later
	 * returns the URL only if those copies still match the current credentials, which ties the URL
	 * to the account that was signed in when it was set.
	 */
	public static void setCreditUrl(Context context, String creditUrl)
	{
		SharedPreferences mPref = PreferenceManager.getDefaultSharedPreferences(context);
		mPref.edit().putString(context.getString(R.string.credit_url), creditUrl).commit();
		
		// The copies are taken from the preferences at this moment, so setLogin and setPassword
		// must run before this method. If this method runs first, the copies are "" or stale and
		// getCreditUrl returns "". For example, with login "100" and password "p" stored, then
		// setCreditUrl("u") and later setLogin("200"), getCreditUrl returns "".
		mPref.edit().putString(context.getString(R.string.credit_url_username), mPref.getString(context.getString(R.string.pref_usernamekeku_key), "")).commit();
		mPref.edit().putString(context.getString(R.string.credit_url_password), mPref.getString(context.getString(R.string.pref_passwd_key), "")).commit();
	}
	
	public static void setInviteSMSTemplate(Context context, String template)
	{
		SharedPreferences mPref = PreferenceManager.getDefaultSharedPreferences(context);
		mPref.edit().putString(context.getString(R.string.invite_template_sms), template).commit();
	}

	public static void setInviteEmailTemplate(Context context, String template)
	{
		SharedPreferences mPref = PreferenceManager.getDefaultSharedPreferences(context);
		mPref.edit().putString(context.getString(R.string.invite_template_email), template).commit();
	}
	
	public static void setInviteDescription(Context context, String template)
	{
		SharedPreferences mPref = PreferenceManager.getDefaultSharedPreferences(context);
		mPref.edit().putString(context.getString(R.string.invite_description), template).commit();
	}

	public static void setInviteOfferDescription(Context context, String template)
	{
		SharedPreferences mPref = PreferenceManager.getDefaultSharedPreferences(context);
		mPref.edit().putString(context.getString(R.string.invite_bonus_text), template).commit();
	}
	
	/**
	 * Stored as an int. getMinContactsForBonus returns 0 when the key is absent.
	 */
	public static void setMinContactsForBonus(Context context, int minContacts)
	{
		SharedPreferences mPref = PreferenceManager.getDefaultSharedPreferences(context);
		mPref.edit().putInt(context.getString(R.string.invite_min_contacts), minContacts).commit();
	}

	public static void setAllowContactUpload(Context context, boolean allowUpload)
	{
		SharedPreferences mPref = PreferenceManager.getDefaultSharedPreferences(context);
		mPref.edit().putBoolean(context.getString(R.string.pref_allow_contact_upload), allowUpload).commit();
	}

	public static void setInternationalCallsThroughKeku(Context context, boolean callThroughKeku)
	{
		SharedPreferences mPref = PreferenceManager.getDefaultSharedPreferences(context);
		mPref.edit().putBoolean(context.getString(R.string.pref_outgoing_calls), callThroughKeku).commit();
	}

	/**
	 * All four values are kept as strings. getCoordinates returns them in the order lat, lon,
	 * city, country.
	 */
	public static void setCoordinates(Context context, String lat, String lon, String city, String country)
	{
		SharedPreferences mPref = PreferenceManager.getDefaultSharedPreferences(context);
		mPref.edit().putString(context.getString(R.string.pref_lat), lat).commit();
		mPref.edit().putString(context.getString(R.string.pref_lon), lon).commit();
		mPref.edit().putString(context.getString(R.string.pref_loc_city), city).commit();
		mPref.edit().putString(context.getString(R.string.pref_loc_country), country).commit();
	}


    /**
     * doLogout clears this ID and the status flag below, but it leaves the backoff time and the
     * last-change time set by the next two setters untouched.
     */
    public static void setGCM_RegID(Context context, String registrationID)
    {
        SharedPreferences mPref = PreferenceManager.getDefaultSharedPreferences(context);
        mPref.edit().putString(context.getString(R.string.c2dm_registration_id), registrationID).commit();
    }

    public static void setGCM_RegStatus(Context context, boolean status)
    {
        SharedPreferences mPref = PreferenceManager.getDefaultSharedPreferences(context);
        mPref.edit().putBoolean(context.getString(R.string.c2dm_registration_status), status).commit();
    }

    public static void setGCM_BackoffTime(Context context, long time)
    {
        SharedPreferences mPref = PreferenceManager.getDefaultSharedPreferences(context);
        mPref.edit().putLong(context.getString(R.string.c2dm_registration_backoff), time).commit();
    }

    public static void setGCM_LastRegistrationChangeTime(Context context, long time)
    {
        SharedPreferences mPref = PreferenceManager.getDefaultSharedPreferences(context);
        mPref.edit().putLong(context.getString(R.string.c2dm_registration_last_change_time), time).commit();
    }

    public static void setCanMakeCalls(Context context, boolean canMakeCalls)
    {
        SharedPreferences mPref = PreferenceManager.getDefaultSharedPreferences(context);
        mPref.edit().putBoolean(context.getString(R.string.pref_can_make_calls), canMakeCalls).commit();
    }

	public static void setShowRedirectInternational(Context context, boolean value)
	{
		SharedPreferences mPref = PreferenceManager.getDefaultSharedPreferences(context);
		mPref.edit().putBoolean(context.getString(R.string.pref_show_redirect_international), value).commit();
	}
	
	/**
	 * The object is serialized with toString(), so a null list throws NullPointerException before
	 * anything is written. getFreeKekuUsersList parses the text back into a JSONObject.
	 */
	public static void setFreeKekuUsersList(Context context, JSONObject list)
	{
		SharedPreferences mPref = PreferenceManager.getDefaultSharedPreferences(context);
		String s = list.toString();
		mPref.edit().putString(context.getString(R.string.free_keku_users_list), s).commit();
	}
	public static void setFreeKekuUserIDList(Context context, JSONObject list)
	{
		SharedPreferences mPref = PreferenceManager.getDefaultSharedPreferences(context);
		String s = list.toString();
		mPref.edit().putString(context.getString(R.string.free_keku_userid_list), s).commit();
	}
	
	public static void setSipInstanceId(Context context, String sipInstanceId)
	{
		SharedPreferences mPref = PreferenceManager.getDefaultSharedPreferences(context);
		mPref.edit().putString(context.getString(R.string.sip_instance_id), sipInstanceId).commit();
	}

	public static void setIsInviteFB(Context context, String s)
	{
		SharedPreferences mPref = PreferenceManager.getDefaultSharedPreferences(context);
		mPref.edit().putString(context.getString(R.string.pref_is_invite_fb_friends), s).commit();
	}

    /**
     * The parameter is a boxed Boolean. Passing null throws NullPointerException when it is
     * unboxed for putBoolean.
     */
    public static void setIsIncomingPushEnabled(Context context, Boolean b)
    {
        SharedPreferences mPref = PreferenceManager.getDefaultSharedPreferences(context);
        mPref.edit().putBoolean(context.getString(R.string.pref_is_incoming_push), b).commit();
    }










	/**
	 * Getters return the stored value, or a fixed default when the key is absent: false for most
	 * booleans, "" for strings, 0 for numbers. The exceptions are noted at their methods.
	 */
	public static boolean getShouldSync(Context context)
	{
		SharedPreferences mPref = PreferenceManager.getDefaultSharedPreferences(context);
		return mPref.getBoolean(context.getString(R.string.pref_shouldsync_key), false);
	}

	public static String getDomain(Context context)
	{
		SharedPreferences mPref = PreferenceManager.getDefaultSharedPreferences(context);
		return mPref.getString(context.getString(R.string.pref_domain_key), "");
	}

	public static String getSipIP(Context context)
	{
		SharedPreferences mPref = PreferenceManager.getDefaultSharedPreferences(context);
		return mPref.getString(context.getString(R.string.pref_sipip_key), "");
	}

	public static String getLogin(Context context)
	{
		SharedPreferences mPref = PreferenceManager.getDefaultSharedPreferences(context);
		return mPref.getString(context.getString(R.string.pref_usernamekeku_key), "");
	}
	
	public static String getCallerID(Context context)
	{
		SharedPreferences mPref = PreferenceManager.getDefaultSharedPreferences(context);
		return mPref.getString(context.getString(R.string.pref_caller_id), "");
	}
	
	public static String getLoginCountryCode(Context context)
	{
		SharedPreferences mPref = PreferenceManager.getDefaultSharedPreferences(context);
		return mPref.getString(context.getString(R.string.pref_country_code), "");
	}

	public static String getPassword(Context context)
	{
		SharedPreferences mPref = PreferenceManager.getDefaultSharedPreferences(context);
		return mPref.getString(context.getString(R.string.pref_passwd_key), "");
	}
	
	/**
	 * Builds a new map on each call, with keys "countryCode", "countryID", "countryISO" and
	 * "countryName". Every entry is "" after doLogout or before the country is first stored, so
	 * the map is never empty.
	 */
	public static HashMap<String, String> getLoginCountryInfo(Context context)
	{
		SharedPreferences mPref = PreferenceManager.getDefaultSharedPreferences(context);

		HashMap<String, String> countryInfo = new HashMap<String, String>();
		countryInfo.put(  "countryCode", mPref.getString(context.getString(R.string.pref_country_code), "") );
   	 	countryInfo.put(  "countryID", mPref.getString(context.getString(R.string.pref_country_id), "") );
   	 	countryInfo.put(  "countryISO", mPref.getString(context.getString(R.string.pref_country), "") );
   	 	countryInfo.put(  "countryName", mPref.getString(context.getString(R.string.pref_country_name), "") );

		return countryInfo;
	}
	
	public static boolean getLogoutNextTime(Context context){

		SharedPreferences mPref = PreferenceManager.getDefaultSharedPreferences(context);
		return mPref.getBoolean(context.getString(R.string.logoutPrefrence), false);
	}
	
	public static String getLoginCountryID(Context context)
	{
		SharedPreferences mPref = PreferenceManager.getDefaultSharedPreferences(context);
		return mPref.getString(context.getString(R.string.pref_country_id), "");
	}

	public static String getLoginCountryISO(Context context)
	{
		SharedPreferences mPref = PreferenceManager.getDefaultSharedPreferences(context);
		return mPref.getString(context.getString(R.string.pref_country), "");
	}
	
	public static String getLoginCountryName(Context context)
	{
		SharedPreferences mPref = PreferenceManager.getDefaultSharedPreferences(context);
		return mPref.getString(context.getString(R.string.pref_country_name), "");
	}

	
	
	public static String getSIPLogin(Context context)
	{
		SharedPreferences mPref = PreferenceManager.getDefaultSharedPreferences(context);
		return mPref.getString(context.getString(R.string.pref_username_key), "");
	}
	
	/**
	 * Reads the key written by setWasFirstCallMade, which is separate from the
	 * pref_made_first_local_call key behind getMadeFirstLocalCall.
	 */
	public static boolean getWasFirstCallMade(Context context)
	{
		SharedPreferences mPref = PreferenceManager.getDefaultSharedPreferences(context);
		return mPref.getBoolean(context.getString(R.string.pref_made_first_call), false);
	}
	/**
	 * Defaults to false when absent, but doLogout writes true, so after a logout the questions are
	 * asked again.
	 */
	public static boolean getAskSmartdialQuestions(Context context)
	{
		SharedPreferences mPref = PreferenceManager.getDefaultSharedPreferences(context);
		return mPref.getBoolean(context.getString(R.string.pref_ask_smartdial_questions), false);
	}

    /**
     * Defaults to true, matching the note at setUseHQcodecs.
     */
    public static boolean getUseHQcodecs(Context context)
    {
        SharedPreferences mPref = PreferenceManager.getDefaultSharedPreferences(context);
        return mPref.getBoolean(context.getString(R.string.pref_ask_hq_audio), true);
    }




	/**
	 * Returns a new map built from the four keys written by setUnsavedSmartdialInfo. Each entry is
	 * "" when its key was never written.
	 */
	public static HashMap<String, String> getUnsavedSmartdialInfo(Context context)
	{
		SharedPreferences mPref = PreferenceManager.getDefaultSharedPreferences(context);
		HashMap<String, String> smartdialInfo = new HashMap<String, String>();
		smartdialInfo.put(  "contactID", mPref.getString(context.getString(R.string.last_smartdial_contact_id), "") );
   	 	smartdialInfo.put(  "smartdial", mPref.getString(context.getString(R.string.last_smartdial_number), "") );
   	 	smartdialInfo.put(  "phoneNumber", mPref.getString(context.getString(R.string.last_smartdial_contact_phone), "") );
   	 	smartdialInfo.put(  "phoneType", mPref.getString(context.getString(R.string.last_smartdial_contact_phone_type), "") );	

		return smartdialInfo;
	}

	/**
	 * Unlike the other string getters, this one defaults to "0" rather than "", so callers can
	 * test for "0" to detect that no contact ID is stored.
	 */
	public static String getKeKuContactID(Context context)
	{
		SharedPreferences mPref = PreferenceManager.getDefaultSharedPreferences(context);
		return mPref.getString(context.getString(R.string.keku_contact_id), "0");
	}

	public static boolean getAddedKeKuContact(Context context)
	{
		SharedPreferences mPref = PreferenceManager.getDefaultSharedPreferences(context);
		return mPref.getBoolean(context.getString(R.string.added_keku_contact), false);
	}

	/**
	 * A missing key parses as "0", giving 0.0. If the key holds text that is not a number,
	 * Double.parseDouble throws NumberFormatException to the caller.
	 */
	public static double getMaxBonusAmount(Context context)
	{
		SharedPreferences mPref = PreferenceManager.getDefaultSharedPreferences(context);
		return Double.parseDouble(mPref.getString(context.getString(R.string.pref_max_bonus_amount), "0"));
	}
	
	public static int getAppVersion(Context context)
	{
		SharedPreferences mPref = PreferenceManager.getDefaultSharedPreferences(context);
		return mPref.getInt(context.getString(R.string.pref_version), 0);
	}

    public static String getAppVersionName(Context context)
    {
        SharedPreferences mPref = PreferenceManager.getDefaultSharedPreferences(context);
        return mPref.getString(context.getString(R.string.pref_version_name), "");
    }

	public static String getDeviceID(Context context)
	{
		SharedPreferences mPref = PreferenceManager.getDefaultSharedPreferences(context);
		return mPref.getString(context.getString(R.string.device_id), "");
	}

	public static String getMacAddress(Context context)
	{
		SharedPreferences mPref = PreferenceManager.getDefaultSharedPreferences(context);
		return mPref.getString(context.getString(R.string.mac_address), "");
	}
	
	/**
	 * Returns the credit URL only when all three checks pass. Each failure returns "" rather than
	 * null.
	 */
	public static String getCreditUrl(Context context)
	{
		SharedPreferences mPref = PreferenceManager.getDefaultSharedPreferences(context);
		String url = mPref.getString(context.getString(R.string.credit_url), "");
		
		// getString returns the default "" for a missing key, so this also covers a URL that was
		// never set or was cleared by doLogout.
		if(url == null || url.equals(""))
			return "";
	
		String creditUsername = mPref.getString(context.getString(R.string.credit_url_username), "");
		String creditPassword = mPref.getString(context.getString(R.string.credit_url_password), "");
		
		
		// Empty copies mean setCreditUrl ran while no login or password was stored, or doLogout
		// cleared them, so the URL is withheld.
		if(creditUsername == null || creditUsername.equals("") || creditPassword == null || creditPassword.equals(""))
			return "";
		
		
		String username = mPref.getString(context.getString(R.string.pref_usernamekeku_key), "");
		String password = mPref.getString(context.getString(R.string.pref_passwd_key), "");
		
		// The copies must equal the current login and password exactly. A later setLogin or
		// setPassword with a different value, or doLogout, makes this check fail.
		if(username == null || password == null || !creditUsername.equals(username) || !creditPassword.equals(password))
			return "";
		
		return url;		
	}
	
	public static String getInviteSMSTemplate(Context context)
	{
		SharedPreferences mPref = PreferenceManager.getDefaultSharedPreferences(context);
		return mPref.getString(context.getString(R.string.invite_template_sms), "");
	}
	
	public static String getInviteEmailTemplate(Context context)
	{
		SharedPreferences mPref = PreferenceManager.getDefaultSharedPreferences(context);
		return mPref.getString(context.getString(R.string.invite_template_email), "");
	}
	
	public static String getInviteDescription(Context context)
	{
		SharedPreferences mPref = PreferenceManager.getDefaultSharedPreferences(context);
		return mPref.getString(context.getString(R.string.invite_description), "");
	}

	
	public static String getInviteOfferDescription(Context context)
	{
		SharedPreferences mPref = PreferenceManager.getDefaultSharedPreferences(context);
		return mPref.getString(context.getString(R.string.invite_bonus_text), "");
	}
	
	public static int getMinContactsForBonus(Context context)
	{
		SharedPreferences mPref = PreferenceManager.getDefaultSharedPreferences(context);
		return mPref.getInt(context.getString(R.string.invite_min_contacts), 0);
	}

	/**
	 * Defaults to false, so contact upload counts as not allowed until true is stored.
	 */
	public static boolean getAllowContactUpload(Context context)
	{
		SharedPreferences mPref = PreferenceManager.getDefaultSharedPreferences(context);
		return mPref.getBoolean(context.getString(R.string.pref_allow_contact_upload), false);
	}

	public static boolean getMadeFirstLocalCall(Context context)
	{
		SharedPreferences mPref = PreferenceManager.getDefaultSharedPreferences(context);
		return mPref.getBoolean(context.getString(R.string.pref_made_first_local_call), false);
	}

	/**
	 * Reads the pref_outgoing_calls key. Defaults to false when absent.
	 */
	public static boolean getInternationalCallsThroughKeku(Context context)
	{
		SharedPreferences mPref = PreferenceManager.getDefaultSharedPreferences(context);
		return mPref.getBoolean(context.getString(R.string.pref_outgoing_calls), false);
	}

	/**
	 * Always returns a four-element array in the order lat, lon, city, country. Missing keys yield
	 * "" entries through the getString defaults.
	 */
	public static String[] getCoordinates(Context context)
	{
		SharedPreferences mPref = PreferenceManager.getDefaultSharedPreferences(context);
		String lat = mPref.getString(context.getString(R.string.pref_lat), "");
		String lon = mPref.getString(context.getString(R.string.pref_lon), "");
		String city = mPref.getString(context.getString(R.string.pref_loc_city), "");
		String country = mPref.getString(context.getString(R.string.pref_loc_country), "");

		String[] coord = new String[4];

		// When either lat or lon is null, all four slots become "", so city and country are
		// dropped together with the coordinates.
		if(lat == null || lon == null){
			coord[0] = "";
			coord[1] = "";
			coord[2] = "";
			coord[3] = "";
		}
		else{
			coord[0] = lat;
			coord[1] = lon;
			coord[2] = city;
			coord[3] = country;
		}

		return coord;
	}

    public static String getGCM_RegID(Context context)
    {
        SharedPreferences mPref = PreferenceManager.getDefaultSharedPreferences(context);
        return mPref.getString(context.getString(R.string.c2dm_registration_id), "");
    }

    public static long getGCM_BackoffTime(Context context)
    {
        SharedPreferences mPref = PreferenceManager.getDefaultSharedPreferences(context);
        return mPref.getLong(context.getString(R.string.c2dm_registration_backoff), 0);
    }

    public static long getGCM_LastRegistrationChangeTime(Context context)
    {
        SharedPreferences mPref = PreferenceManager.getDefaultSharedPreferences(context);
        return mPref.getLong(context.getString(R.string.c2dm_registration_last_change_time), 0);
    }

    public static boolean getGCM_RegStatus(Context context)
    {
        SharedPreferences mPref = PreferenceManager.getDefaultSharedPreferences(context);
        return mPref.getBoolean(context.getString(R.string.c2dm_registration_status), false);
    }

    /**
     * Defaults to false, so calling counts as not allowed until setCanMakeCalls(true) has been
     * stored.
     */
    public static boolean getCanMakeCalls(Context context)
    {
        SharedPreferences mPref = PreferenceManager.getDefaultSharedPreferences(context);
        return mPref.getBoolean(context.getString(R.string.pref_can_make_calls), false);
    }

	public static boolean getShowRedirectInternational(Context context)
	{
		SharedPreferences mPref = PreferenceManager.getDefaultSharedPreferences(context);
		return mPref.getBoolean(context.getString(R.string.pref_show_redirect_international), false);
	}
	
	/**
	 * Returns null rather than throwing when the stored text is not valid JSON. This includes the
	 * default "" and the "" that doLogout writes, because new JSONObject("") throws and the catch
	 * block only prints the stack trace.
	 */
	public static JSONObject getFreeKekuUsersList(Context context)
	{
		SharedPreferences mPref = PreferenceManager.getDefaultSharedPreferences(context);
		JSONObject retVal = null;
		try
		{
			// new String makes a separate copy of the stored text. Parsing would behave the same
			// on the original string.
			String s = new String(mPref.getString(context.getString(R.string.free_keku_users_list), ""));
			retVal = new JSONObject(s);
		} catch(Exception e)
		{
			e.printStackTrace();
		}
		return retVal;
	}
	
	/**
	 * Same parse-or-null behaviour as getFreeKekuUsersList, but doLogout does not reset this key,
	 * so a list stored before logout can still be returned afterwards.
	 */
	public static JSONObject getFreeKekuUserIDList(Context context)
	{
		SharedPreferences mPref = PreferenceManager.getDefaultSharedPreferences(context);
		JSONObject retVal = null;
		try
		{
			String s = mPref.getString(context.getString(R.string.free_keku_userid_list), "");
			retVal = new JSONObject(s);
		} catch(Exception e)
		{
			e.printStackTrace();
		}
		return retVal;

	}
    public static String getSipInstanceID(Context context)
    {
        SharedPreferences mPref = PreferenceManager.getDefaultSharedPreferences(context);
        return mPref.getString(context.getString(R.string.sip_instance_id), "");
    }

	/**
	 * Stored as a string rather than a boolean. Returns "" when unset.
	 */
	public static String getIsInviteFB(Context context)
	{
		SharedPreferences mPref = PreferenceManager.getDefaultSharedPreferences(context);
		return mPref.getString(context.getString(R.string.pref_is_invite_fb_friends), "");
	}

    /**
     * Defaults to true, so incoming push counts as enabled until false is stored.
     */
    public static boolean getIsIncomingPushEnabled(Context context)
    {
        SharedPreferences mPref = PreferenceManager.getDefaultSharedPreferences(context);
        return mPref.getBoolean(context.getString(R.string.pref_is_incoming_push), true);
    }



	/**
	 * Resets account state by writing empty or default values rather than removing keys: SIP and
	 * account logins, password, caller ID, the four country keys, the credit URL and its
	 * credential copies, the push registration ID and status, the users list and the SIP instance
	 * ID. Each value is committed separately. Keys such as device ID, app version, invite texts
	 * and the free user ID list are left as they are.
	 */
	public static void doLogout(Context context)
	{
		SharedPreferences mPref = PreferenceManager.getDefaultSharedPreferences(context);
		mPref.edit().putString(context.getString(R.string.pref_username_key), "").commit();
		mPref.edit().putString(context.getString(R.string.pref_usernamekeku_key), "").commit();
		mPref.edit().putString(context.getString(R.string.pref_passwd_key), "").commit();
		mPref.edit().putString(context.getString(R.string.pref_caller_id), "").commit();
				
		mPref.edit().putString(context.getString(R.string.pref_country), "").commit();
		mPref.edit().putString(context.getString(R.string.pref_country_code), "").commit();
		mPref.edit().putString(context.getString(R.string.pref_country_id), "").commit();
		mPref.edit().putString(context.getString(R.string.pref_country_name), "").commit();

		// Writes true rather than clearing the key, so getAskSmartdialQuestions returns true after
		// logout even though its absent-key default is false.
		mPref.edit().putBoolean(context.getString(R.string.pref_ask_smartdial_questions), true).commit();
		
		// Clearing the URL and both credential copies makes the first check in getCreditUrl return
		// "" until setCreditUrl runs again after the next login.
		mPref.edit().putString(context.getString(R.string.credit_url), "").commit();
		mPref.edit().putString(context.getString(R.string.credit_url_username), "").commit();
		mPref.edit().putString(context.getString(R.string.credit_url_password), "").commit();
		
		// Resets the flag set by setLogoutNextTime, so a pending logout request is consumed by
		// this call.
		mPref.edit().putBoolean(context.getString(R.string.logoutPrefrence), false).commit();

        // Only the registration ID and its status are reset. The backoff and last-change times
        // stored by the GCM_ setters survive the logout.
        mPref.edit().putString(context.getString(R.string.c2dm_registration_id), "").commit();
        mPref.edit().putBoolean(context.getString(R.string.c2dm_registration_status), false).commit();
		
		// An empty string is not valid JSON, so getFreeKekuUsersList returns null from now on
		// until a new list is stored.
		mPref.edit().putString(context.getString(R.string.free_keku_users_list),"").commit();
		
		mPref.edit().putString(context.getString(R.string.sip_instance_id),"").commit();
		// Goes through the setter so the same key resource is used, leaving the sync flag true
		// after every logout.
		Settings.setShouldSync(context, true);
		// Also resets the static mCountry field on KekuApi to "", keeping that in-memory value in
		// line with the cleared country preferences.
		KekuApi.mCountry = "";
	}

}
