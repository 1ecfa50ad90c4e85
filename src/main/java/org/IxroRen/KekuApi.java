/*
 * Wraps a JSON-over-HTTP account service for a calling app, along with helpers for device
 * contacts. Each request method builds a one-element "commands" JSON text by string concatenation,
 * posts it as the form field "request" through ApiRequest (or GETs through ApiRequestGet), and
 * turns the "commands" part of the reply into a boolean, string, JSON value or small result
 * holder. Credentials and session details live in public static fields that many methods refresh
 * from Settings or the default preferences before building a request, and that Authenticate fills
 * from a successful login reply. Socket and unknown-host failures set the shared NoInternet flag
 * instead of propagating. The class also relays Facebook friend lists to the service through
 * background threads, converts contacts between ContactsContract types and the service's JSON, and
 * keeps the app's own entry in the device contacts.
 */
package org.IxroRen;

import android.app.Activity;
import android.app.Dialog;
import android.content.Context;
import android.content.SharedPreferences;
import android.content.pm.PackageManager;
import android.database.Cursor;
import android.os.AsyncTask;
import android.os.Bundle;
import android.os.Environment;
import android.os.Handler;
import android.os.Message;
import android.preference.PreferenceManager;
import android.provider.ContactsContract;
import android.telephony.TelephonyManager;
import android.text.TextUtils;
import android.util.Log;

import com.facebook.FacebookException;
import com.facebook.Request;
import com.facebook.Response;
import com.facebook.Session;
import com.facebook.SessionState;
import com.facebook.model.GraphMultiResult;
import com.facebook.model.GraphObject;
import com.facebook.model.GraphObjectList;
import com.facebook.model.GraphUser;

import java.io.BufferedReader;
import java.io.File;
import java.io.FileWriter;
import java.io.IOException;
import java.io.InputStreamReader;
import java.lang.reflect.Method;
import java.net.SocketException;
import java.net.URI;
import java.net.UnknownHostException;
import java.text.NumberFormat;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collection;
import java.util.Date;
import java.util.Enumeration;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Hashtable;
import java.util.List;
import java.util.Locale;
import java.util.Random;
import java.util.Scanner;
import java.util.Set;

import com.ixroren.api.http.impl.ApiVersionKt;

import org.apache.http.HttpEntity;
import org.apache.http.HttpResponse;
import org.apache.http.NameValuePair;
import org.apache.http.client.HttpClient;
import org.apache.http.client.entity.UrlEncodedFormEntity;
import org.apache.http.client.methods.HttpGet;
import org.apache.http.client.methods.HttpPost;
import org.apache.http.impl.client.DefaultHttpClient;
import org.apache.http.message.BasicNameValuePair;
import org.apache.http.params.BasicHttpParams;
import org.apache.http.params.HttpConnectionParams;
import org.apache.http.params.HttpParams;
import org.json.JSONArray;
import org.json.JSONObject;

public class KekuApi extends Activity {


	/**
	 * Compared for exact equality with the body that ApiRequestGet returns. That method appends
	 * the line separator after every line, so a one-line body "ok" matches only when the separator
	 * is a single newline.
	 */
	private static String OK_RESPONCE = "ok\n";
	/**
	 * Base for the JSON endpoints: each caller appends a path such as "/user" or "/rates".
	 * SiteURL2 is the base for the plain GET endpoint. Every final URL also passes through
	 * ApiVersionKt.onConfiguredServer before a request is made.
	 */
	private static String SiteURL = "https://www.voip-api.example/_api/json";
	private static String SiteURL2 = "https://www.voip-api.example/_api";
	
	/**
	 * Sent as the Cookie header by ApiRequestGet whenever it holds a value; ApiRequest does not
	 * send it.
	 */
	public static String AuthenticationCookie = "";
	/**
	 * Passed as the HTTPCode argument of every ApiRequest call in this class.
	 */
	private static int HTTP_Status_Code = 0;
	
	/**
	 * Filled by SignUpByPhone with the strings of the reply's "errors" array when sign-up fails,
	 * and cleared at the start of each SignUpByPhone call, so it describes only the latest
	 * attempt.
	 */
	public static ArrayList<String> SignupErrorList = new ArrayList<String>();
	/**
	 * Defaults to "US" and is overwritten from Settings or the preferences by many request
	 * methods; GetSmartDial sends it as the "country" value.
	 */
	public static String mCountry = "US";
	/**
	 * Caller id of the signed-in account, taken from the "callerid" field of a login or sign-up
	 * reply; several other methods reload it from Settings or the preferences.
	 */
	public static String LoginSip = "";
	/**
	 * Sent as "device_id" by Authenticate and as the "mac_address" or "deviceid" value by
	 * getContactPresence3, GetRecentCalls, UploadContacts and the three-argument changeAccount, so
	 * it must hold the intended value before those calls.
	 */
	public static String mDeviceID = "";
	/**
	 * Most request methods overwrite username and password from Settings before building their
	 * JSON. After Authenticate, password holds the "sip_passwd" value of the reply rather than the
	 * password that was typed.
	 */
	public static String username ="";
	public static String password = "";
	public static String myPhoneNumber= "";
	/**
	 * Sent by Authenticate, the three-argument changeAccount and getRatesUpdate.
	 */
	public static String macAddress = "";
	/**
	 * Shared network-failure flag. The catch blocks set it on SocketException or
	 * UnknownHostException, and ApiRequest clears it when a reply starts with a commands object.
	 * Some methods reset it before their request and others do not, so its value can still come
	 * from an earlier call.
	 */
	public static Boolean NoInternet = false;
	/**
	 * mDomain and mSipIP are set by Authenticate from the "sip_domain_a" and "sip_ip_a" reply
	 * fields.
	 */
	public static String mDomain="";
	public static String mSipIP = "";
	/**
	 * Contact id of the app's own entry in the device contacts. Zero means that no id is known
	 * yet; AddKekuContact and AddPhoneToKekuContact reload it from Settings and store it back
	 * after saving.
	 */
	public static Long KeKuContactID = new Long(0);
	// constructor
	public KekuApi(){
	}

	/**
	 * Cache for hasTelephony(Context): null until the first call, then holds that call's answer
	 * for the rest of the process.
	 */
	public static Boolean hasTelephony = null;
	public static Boolean confirmLocalNumber = false;

	/**
	 * Checks to see if device has telephony capability.
	 */
	 public static boolean hasTelephony(Context cnt) {
		 
		 //cache the result for future hasTelephony() calls
		 if (null == KekuApi.hasTelephony) {
			 
			 	// The answer stays false unless the SIM is ready, a line number is reported and
			 	// the package manager confirms the telephony feature. Because the first answer is
			 	// cached, a later change of SIM state is not seen.
			 	boolean has = false;
	
			 
			 	TelephonyManager tm = (TelephonyManager) cnt.getSystemService( Context.TELEPHONY_SERVICE );
			 	
			 	//check to see if we have telephony at all
			 	if (tm != null && TelephonyManager.SIM_STATE_READY == tm.getSimState() && null != tm.getLine1Number()) {
	
				 	 // The feature query runs only when a package manager is available. Without
				 	 // one, the false set above is the answer that gets cached.
				 	 PackageManager packageManager = cnt.getPackageManager();
				 	 if (null != packageManager) { 
		
				 		 has = false; //assume has no telephony
				 		 
				         //try to check for the presence of the Telephony Service
				         try {
				             Class[] parameters = new Class[1];
				             parameters[0] = String.class;
				             Method method;
				             // The feature check is looked up and called through reflection. Any
				             // failure in the lookup or the call ends in the catch below, which
				             // leaves the answer false.
				             method = packageManager.getClass().getMethod("hasSystemFeature", parameters);
	
				              Object[] parm = new Object[1];
				              parm[0] = new String("android.hardware.telephony");
	
				              //hasSystemFeature() is supposed to return Boolean, but trap cast exception
				              Object retValue = method.invoke(packageManager, parm);
				              // Only a Boolean return counts; any other return type leaves the
				              // answer false.
				              if (retValue instanceof Boolean) {
				            	  has = new Boolean(((Boolean)retValue).booleanValue());
				              }
				         }
				         catch (Exception e) {
				        	 has = false;
				         }
				 	 }
			 	}
			 	// Storing the answer here makes every later call skip the checks above.
			 	hasTelephony = new Boolean(has);
		 }
		 return hasTelephony;
	 }

	/**
	 * Posts an alert command with the stored login and password to the andrpns endpoint and
	 * returns true only when the reply's commands status equals "ok", ignoring case. Network
	 * failures set NoInternet and return false, and other exceptions are printed and return false.
	 */
	public static boolean sendPushNotification(Context cnt, String message) {
		boolean ret = false;
		String ParamValue = "";

		ParamValue = "{\"commands\":[{\"type\":\"alert\", "+
					 "\"login\":\""+KekuUtil.prepForJSON(Settings.getLogin(cnt))+"\", "+
					 "\"password\":\""+KekuUtil.prepForJSON(Settings.getPassword(cnt))+"\", "+
					 "\"account_id\":\"000000\", "+
					 "\"message\":\""+message+"\""+
					 "}]}";
		List<NameValuePair> nameValuePairs = new ArrayList<NameValuePair>(2);
		nameValuePairs.add(new BasicNameValuePair("request", ParamValue)); 
		// Resetting the flag first lets callers read NoInternet right after this call to tell a
		// network failure from a refused request.
		NoInternet = false;
		try {
			String ApiResponse = ApiRequest(SiteURL+"/andrpns",nameValuePairs, HTTP_Status_Code);
		 	// A reply that contains an XML declaration is treated as not JSON. It is skipped and
		 	// the result stays false.
		 	if (!ApiResponse.contains("<?xml ")) {
		 		JSONObject jObject = new JSONObject(ApiResponse);
		 		JSONObject commandsObject = jObject.getJSONObject("commands");
		 		if (commandsObject.getString("status").equalsIgnoreCase("ok")) {
		 			ret = true;
		 		}
		 	}
		} catch (SocketException se) {
			NoInternet = true;
		} catch (UnknownHostException uhe) {
			NoInternet = true;
		} catch (Exception ex) {
			ex.printStackTrace();
		}
		
		return ret;
	}
	
	/**
	 * Sends set-app-account-country to /user with the given credentials, the stored MAC address
	 * and device id, and the ISO country code. The country code is inserted as it is, so it must
	 * be plain letters. Returns true only when the commands status is "ok" in any letter case.
	 */
	public static boolean saveCountry(Context cnt, String login, String pwd, String countryISO) {
		boolean ret = false;
		String ParamValue = "";

		ParamValue = "{\"commands\":[{\"type\":\"set-app-account-country\", "+
	                            "\"username\":\""+KekuUtil.prepForJSON(login)+"\", "+
	                            "\"password\":\""+KekuUtil.prepForJSON(pwd)+"\", "+
	                            "\"mac_address\":\""+Settings.getMacAddress(cnt)+"\", "+
	                            "\"deviceid\":\""+Settings.getDeviceID(cnt)+"\", "+
	                            "\"country\":\""+countryISO+"\"}]}";
		List<NameValuePair> nameValuePairs = new ArrayList<NameValuePair>(2);
		nameValuePairs.add(new BasicNameValuePair("request", ParamValue)); 
		NoInternet = false;
		try {
			String ApiResponse = ApiRequest(SiteURL+"/user",nameValuePairs, HTTP_Status_Code);
		 	// The XML guard and the status test work the same way as in sendPushNotification.
		 	if (!ApiResponse.contains("<?xml ")) {
		 		JSONObject jObject = new JSONObject(ApiResponse);
		 		JSONObject commandsObject = jObject.getJSONObject("commands");
		 		if (commandsObject.getString("status").equalsIgnoreCase("ok")) {
		 			ret = true;
		 		}
		 	}
		} catch (SocketException se) {
			NoInternet = true;
		} catch (UnknownHostException uhe) {
			NoInternet = true;
		} catch (Exception ex) {
			ex.printStackTrace();
		}
		
		return ret;
	}
	
	/**
	 * Registers the push registration id from Settings.getGCM_RegID with device_type 2 and the
	 * stored device id under the given login. The success rule is the same as in saveCountry.
	 */
	public static boolean saveDeviceToken(Context cnt, String login, String pwd) {
		boolean ret = false;
		String ParamValue = "";

		ParamValue = "{\"commands\":[{\"type\":\"save-device-token\", \"login\":\""+KekuUtil.prepForJSON(login)+"\", \"password\":\""+KekuUtil.prepForJSON(pwd)+"\", "+
				"\"device_type\":2, \"device_token\":\""+Settings.getGCM_RegID(cnt)+"\", \"device_id\":\""+Settings.getDeviceID(cnt)+"\"}]}";
		List<NameValuePair> nameValuePairs = new ArrayList<NameValuePair>(2);
		nameValuePairs.add(new BasicNameValuePair("request", ParamValue)); 
		NoInternet = false;
		try {
			String ApiResponse = ApiRequest(SiteURL+"/user",nameValuePairs, HTTP_Status_Code);
		 	if (!ApiResponse.contains("<?xml ")) {
		 		JSONObject jObject = new JSONObject(ApiResponse);
		 		JSONObject commandsObject = jObject.getJSONObject("commands");
		 		if (commandsObject.getString("status").equalsIgnoreCase("ok")) {
		 			ret = true;
		 		}
		 	}
		} catch (SocketException se) {
			NoInternet = true;
		} catch (UnknownHostException uhe) {
			NoInternet = true;
		} catch (Exception ex) {
			ex.printStackTrace();
		}
		
		return ret;
	}

	
	/**
	 * Acts only on an opened session. It fetches the signed-in user's friends in the background,
	 * packs each friend as a two-element [id, name] array inside one outer array, and hands that
	 * JSON text to saveFBContactsAsync, which uploads it and then offers invites. A closed state
	 * is only logged; any other state does nothing.
	 */
	public static void FBGetFriends(Session session, SessionState state, final Activity activity) {
	    if (state.isOpened()) {
	        Log.i("org.IxroRen", "Logged in...");
		      Request r = Request.newMyFriendsRequest(session, new Request.GraphUserListCallback() {
		
				// Runs when the friends request completes. An error response returns at once, so
				// nothing is uploaded and no invite dialog opens.
				@Override
				public void onCompleted(List<GraphUser> users,
						Response response) {
					Log.i("org.IxroRen", "FB LALALALALLAALA.");
					// getResults expects the response to hold a multi-result with a data list. An
					// error response ends the callback before it is called.
					if (response.getError() != null) {
						return;
					}
					// The friends are read again from the response body through getResults, not
					// from the users parameter.
					List<GraphUser> friendsFB = getResults(response);
					Log.i("org.IxroRen", "FRIENDS:"+friendsFB.toString());
					JSONArray jsonArray = new JSONArray();
					// With two friends the result is the text [["id1","name1"],["id2","name2"]].
					// getId and getName are stored as JSON strings, in the order the response
					// listed them.
					for(GraphUser user: friendsFB) {
						JSONArray jsonArrayIn = new JSONArray();
						Log.i("org.IxroRen", "FBFRIEND: "+user.getId()+" "+user.getName());
						jsonArrayIn.put(user.getId());
						jsonArrayIn.put(user.getName());
						jsonArray.put(jsonArrayIn);
					}
					// The session passed in is captured here and reused later for the invite
					// dialog that saveFBContactsAsync opens.
					saveFBContactsAsync(activity, jsonArray.toString(), session);
				}
		    	  
		      });
		      r.executeAsync();
			  
	    } else if (state.isClosed()) {
	        Log.i("org.IxroRen", "Logged out...");
	    }
	}
	

	/**
	 * Returns a Request configured to retrieve the Friends' information
	 * for the Facebook user            
	 * @param session the Session
	 * @return the Request
	 */
	private Request createRequest(Session session){
	    // Builds a Graph request for the "me/friends" path and limits it to the four listed
	    // fields.
	    Request request = Request.newGraphPathRequest(session, "me/friends", null);
	    Set<String> fields = new HashSet<String>();
	    // Going through a set drops duplicate names, and the set's iteration order decides the
	    // order in the comma-joined "fields" value, for example "id,name,picture,installed" in
	    // some order.
	    String[] requiredFields = new String[] {"id", "name", "picture", "installed"};
	    fields.addAll(Arrays.asList(requiredFields));
	    // The request's current parameters are read, extended and written back, so any parameters
	    // it already holds are kept.
	    Bundle parameters = request.getParameters();
	    parameters.putString("fields", TextUtils.join(",", fields));
	    request.setParameters(parameters);
	    return request;
	    }

	/**
	 * Reads the response body as a multi-result, takes its data list and views each entry as a
	 * GraphUser. A body without that shape throws, which is why the caller returns first on an
	 * error response.
	 */
	private static List<GraphUser> getResults(Response response) {
	    GraphMultiResult multiResult = response.getGraphObjectAs(GraphMultiResult.class);
	    GraphObjectList<GraphObject> data = multiResult.getData();
	    return data.castToListOf(GraphUser.class);
	   }
	
	/**
	 * Tells /user/contact that the listed Facebook ids were invited under the dialog's request id
	 * rqst. Returns the reply's commands.data array, which setFBFriendsInvitedAsync reads as [id,
	 * name] rows. On any failure it returns an empty array, so callers can loop over the result
	 * without a null check.
	 */
	public static JSONArray setFBFriendsInvited(final Context context, String rqst, JSONArray fbids) {
		username = Settings.getLogin(context);
		password = Settings.getPassword(context);
		
		// fbids is written into the JSON as the array's own text, while rqst and the credentials
		// pass through prepForJSON.
		String ParamValue = "{\"commands\":[{\"login\":\""+KekuUtil.prepForJSON(username)+"\",\"password\":\""+KekuUtil.prepForJSON(password)+"\","+
				"\"type\":\"set-fb-contact-invited\", \"data\":" +fbids.toString()+ ","+" \"request_id\":\""+KekuUtil.prepForJSON(rqst)+"\""+
				"}]}";

		List<NameValuePair> nameValuePairs = new ArrayList<NameValuePair>(2);
		nameValuePairs.add(new BasicNameValuePair("request", ParamValue)); 

		JSONArray data = new JSONArray();
		try {
			String ApiResponse = ApiRequest(SiteURL+"/user/contact",nameValuePairs, HTTP_Status_Code);
			data = (new JSONObject(ApiResponse)).getJSONObject("commands").getJSONArray("data");
		} catch (SocketException se) {
			NoInternet = true;
		} catch (UnknownHostException uhe) {
			NoInternet = true;
		} catch (Exception ex) {
			ex.printStackTrace();
		}
		return data;
	}
	
	
	/**
	 * Calls setFBFriendsInvited on a new thread and turns each [id, name] row of the reply into a
	 * FacebookFriend stamped with the current time. When the reply had rows, it posts them to a
	 * Handler that opens a new invite dialog with a fresh FBInviteListener. That listener calls
	 * this method again once the dialog closes, so invites repeat for as long as the server keeps
	 * returning rows.
	 */
	public static void setFBFriendsInvitedAsync(final Context context, String rqst, JSONArray fbids, Session session) {
		Thread fbThread = new Thread() {

			JSONArray jsret2;

			// The Handler is created while the anonymous Thread is being constructed, which
			// happens on the caller's thread. It is therefore bound to the caller's Looper, so
			// handleMessage, and with it sendInvite, runs on the calling thread. The caller must
			// have a Looper, such as the main thread.
			public Handler setFBFriendsInvitedHandler = new Handler(){
				@Override
				public void handleMessage(Message msg) {
					SetFBFriendsInvitedData msgobj = (SetFBFriendsInvitedData)msg.obj;
					FacebookUtils.sendInvite(msgobj.session, msgobj.friends, new FBInviteListener(msgobj.friends, msgobj.context, msgobj.session), msgobj.context);
				}
			};
			
			// Runs on the new thread: network work and row parsing happen here, and only the
			// dialog call is handed back through the Handler.
			@Override
			public void run() {
				jsret2 = setFBFriendsInvited(context, rqst, fbids);
				List<FacebookFriend> friends = new ArrayList<FacebookFriend>();
				// A row that is not an array of at least two strings is logged and skipped; the
				// remaining rows are still used.
				for(int i=0;i<jsret2.length();i++) {
	            	try {
	            		JSONArray ar = jsret2.getJSONArray(i);
		            	FacebookFriend fFriend = new FacebookFriend(ar.getString(0), ar.getString(1), new Date());
		            	friends.add(fFriend);
	            	} catch(Exception ex) {
						Log.i("org.IxroRen", "FB friend add error:"+ex.toString());
	            	}
	            }
				Log.i("org.IxroRen", "FB friend ok:"+friends);
	           
	       		// The test uses the number of reply rows, not the number of parsed friends, so a
	       		// reply whose rows all failed to parse still posts an empty list.
	       		if(jsret2.length()>0) {
	       			Message msg = new Message();
	       			SetFBFriendsInvitedData msgobj = new SetFBFriendsInvitedData();
	       			msgobj.context = context;
	       			msgobj.session = session;
	       			msgobj.friends = friends;
		          	msg.obj = msgobj;
		          	setFBFriendsInvitedHandler.sendMessage(msg);
		        }
		   }
	   };
	   fbThread.start();
	}
	
	
	/**
	 * Carries the context, session and friend list across the Handler in Message.obj.
	 */
	public static class SetFBFriendsInvitedData {
			public Context context;
			public List<FacebookFriend> friends;
			public Session session;
	 }
	
	/**
	 * Refreshes the static credentials, SIP login and country from Settings, then sends
	 * update-fb-contacts to /user/contact. JSONstring is inserted as the raw "data" value, so it
	 * must already be valid JSON, such as the array that FBGetFriends builds. Returns
	 * commands.data, or an empty array on any failure.
	 */
	public static JSONArray saveFBContacts(final Context context, String JSONstring) {
		username = Settings.getLogin(context);
		password = Settings.getPassword(context);
		LoginSip = Settings.getSIPLogin(context);
		mCountry = Settings.getLoginCountryISO(context);
		
		String ParamValue = "{\"commands\":[{\"login\":\""+KekuUtil.prepForJSON(username)+"\",\"password\":\""+KekuUtil.prepForJSON(password)+"\","+
				"\"type\":\"update-fb-contacts\", \"data\":" +JSONstring+
				"}]}";

		List<NameValuePair> nameValuePairs = new ArrayList<NameValuePair>(2);
		nameValuePairs.add(new BasicNameValuePair("request", ParamValue)); 

		JSONArray data = new JSONArray();
		try {
			String ApiResponse = ApiRequest(SiteURL+"/user/contact",nameValuePairs, HTTP_Status_Code);
			data = (new JSONObject(ApiResponse)).getJSONObject("commands").getJSONArray("data");
		} catch (SocketException se) {
			NoInternet = true;
		} catch (UnknownHostException uhe) {
			NoInternet = true;
		} catch (Exception ex) {
			ex.printStackTrace();
		}
		return data;
	}
	
	
	/**
	 * Runs saveFBContacts through an AsyncTask. It marks the app for a sync before the upload,
	 * then builds the friend list from the reply on the UI thread and opens the invite dialog. It
	 * shows a connection message when the shared NoInternet flag is set afterwards.
	 */
	public static void saveFBContactsAsync(final Context context, String JSONstring, Session session) {
		AsyncTask<Void, Void, Void> loginTask = new AsyncTask<Void, Void, Void>() {
		    private JSONArray jsret;
		    // Runs on the UI thread before the background work starts, so the sync flag is set
		    // before the upload request goes out.
		    protected void onPreExecute() {
		    	Settings.setShouldSync(context, true);
		    }	
		    
	        // The only network step, which runs off the UI thread; jsret is never null afterwards
	        // because saveFBContacts returns an empty array on failure.
	        @Override
	        protected Void doInBackground(Void... arg0) {
	
	        	jsret = saveFBContacts(context, JSONstring);
				return null;
	        }
	        
	        // Runs on the UI thread after the upload. Rows are parsed the same way as in
	        // setFBFriendsInvitedAsync, with bad rows logged and skipped.
	        @Override
	        protected void onPostExecute(Void result) {
	        	Log.i("org.IxroRen","JSRET:"+jsret.toString());
	            List<FacebookFriend> friends = new ArrayList<FacebookFriend>();
	            for(int i=0;i<jsret.length();i++) {
	            	try {
	            		JSONArray ar = jsret.getJSONArray(i);
		            	FacebookFriend fFriend = new FacebookFriend(ar.getString(0), ar.getString(1), new Date());
		            	friends.add(fFriend);
	            	} catch(Exception ex) {
						Log.i("org.IxroRen", "FB friend add error:"+ex.toString());
	            	}
	            }
				Log.i("org.IxroRen", "FB friend ok:"+friends);
	            // The invite dialog opens whatever the list size or network state, including with
	            // an empty list after a failed upload.
	            FacebookUtils.sendInvite(session, friends, new FBInviteListener(friends, context, session), context);

	            // NoInternet is the shared static, so a request made on another thread between the
	            // upload and this check can change what is read here.
	            if(NoInternet) {
					Dialog d;
					try {
						// Any exception while building or showing the message dialog is ignored.
						d = KekuUtil.messageDialog(context, "You need an internet connection to get started.");
						d.show();
					} catch(Exception ex) {}
	            }
	        }
		};

		loginTask.execute();
	}


	/**
	 * Converts Graph users into FacebookFriend objects stamped with the current time, keeping
	 * their order.
	 */
	private static List<FacebookFriend> getFBFriendsInternalFormat(List<GraphUser> data) {
        List<FacebookFriend> fbFriends = new ArrayList<FacebookFriend>();
        for(GraphUser user : data) {
            fbFriends.add(new FacebookFriend(user.getId(), user.getName(), new Date()));
        }

       return fbFriends;
   }

	/**
	 * Trades a Facebook token for account credentials, then runs the normal Authenticate with
	 * them. Returns 0 on failure or network error, and passes through Authenticate's 2 for a
	 * blocked account. Otherwise it returns 1, or 3 when the reply's is_invite_fb_friends equals
	 * 1. Example: if Authenticate returns 3 but the flag is "0", the result is 1.
	 */
	public static int AuthenticateFB(Context context, String token, boolean isNewAccount) {
		int IsAuthenticated = 0;
		
		String ParamValue;
		// The two request bodies differ only in the extra "request-type":"login" entry, which is
		// sent when isNewAccount is false.
		if(isNewAccount) {
				// JSONObject.quote escapes the device id and token and adds their surrounding
				// quotes, so neither needs prepForJSON.
				ParamValue = "{\"commands\":[{\"type\":\"sign-up-snetwork\",\"sntype\":\"fb1\",\"type\": \"website\","+ 
			                        "\"fingerprint\":"+JSONObject.quote(Settings.getDeviceID(context))+","+
			                        "\"token\":"+JSONObject.quote(token)+"}]}";
		} else {
				ParamValue = "{\"commands\":[{\"type\":\"sign-up-snetwork\",\"sntype\":\"fb1\",\"type\": \"website\","+ 
			                        "\"request-type\": \"login\","+
			                        "\"fingerprint\":"+JSONObject.quote(Settings.getDeviceID(context))+","+
			                        "\"token\":"+JSONObject.quote(token)+"}]}";
		
		}
		List<NameValuePair> nameValuePairs = new ArrayList<NameValuePair>(2);
		nameValuePairs.add(new BasicNameValuePair("request", ParamValue)); 
		NoInternet = false;
		try {
			Log.d("FB Authorization check", "Auth request info: token received");
			
			
			String ApiResponse = ApiRequest(SiteURL+"/user",nameValuePairs, HTTP_Status_Code);
		 	// The whole reply is lowercased first, so "OK" and "ok" both match. The text must
		 	// still have no space after the colon.
		 	if (ApiResponse.toLowerCase().contains("\"status\":\"ok\"")) {
		  		JSONObject jObject = new JSONObject(ApiResponse);
		  		JSONObject commandsObject = jObject.getJSONObject("commands");

		  		String login = commandsObject.getString("email");
		  		String pwd = commandsObject.getString("pwd");
		  		String inviteFBFriends = commandsObject.getString("is_invite_fb_friends");
		  		// Starts at -1 so that a missing or non-numeric flag can never be mistaken for 1.
		  		Integer nInviteFBFriends = Integer.valueOf(-1);
		  		try {
		  			nInviteFBFriends = Integer.parseInt(inviteFBFriends);
		  		} catch(Exception ex) {}
		  		
		  		// The email and pwd returned by the service become the credentials of a normal
		  		// login, which also stores the session settings.
		  		IsAuthenticated = Authenticate(context, login, pwd);
		  		// Authenticate's 3 (first login with invites) is folded into 1 here. Only this
		  		// reply's Facebook flag can raise the result to 3 again.
		  		if(IsAuthenticated==1 || IsAuthenticated==3) {
		  			IsAuthenticated = 1;
		  			if(nInviteFBFriends==1) {
		  				IsAuthenticated = 3;//new account
		  			}
		  		}
		  	}
		} catch (SocketException se) {
			NoInternet = true;
		} catch (UnknownHostException uhe) {
			NoInternet = true;
		} catch (Exception ex) {
			ex.printStackTrace();
		}
		return IsAuthenticated;
	}

	/**
	 * Logs in with the device, location and app details and stores the session on success. Returns
	 * 0 when the status text is missing or the request fails, 2 when the reply mentions a blocked
	 * account, and 1 on success. It returns 3 instead when both first_login and invite_flag equal
	 * 1. On success it writes the login, SIP password, domain, SIP IP and caller id to Settings,
	 * fills the static session fields and turnServer, and stores the invite bonus, contact minimum
	 * and message templates.
	 */
	public static int Authenticate(Context context, String login, String pwd) {
		int IsAuthenticated = 0;
		String latitude = "0.0";
		String longitude = "0.0";
		String locCity = "";
		String locCountry = "";
		// The can-make-calls setting is sent as the number 1 or 0, not as a JSON boolean.
		boolean can_make_calls = Settings.getCanMakeCalls(context);
		int calls = 0;
		if(can_make_calls) {
			calls = 1;
		}
		// Settings.getCoordinates must return at least four entries in this order: latitude,
		// longitude, city, country.
		String[] coord = Settings.getCoordinates(context);
		latitude = coord[0];
		longitude = coord[1];
		locCity = coord[2];
		locCountry = coord[3];
		String ParamValue = "{\"commands\":[{\"type\":\"login\", \"login\":\""+KekuUtil.prepForJSON(login)+"\", \"password\":\""+KekuUtil.prepForJSON(pwd)+"\", "+
							"\"device_id\":\""+mDeviceID+"\", \"mac_address\":\""+macAddress+"\", \"device_type\":2, "+
							"\"app_version\":\""+Settings.getAppVersionName(context)+"\", \"l_country\": \""+KekuUtil.prepForJSON(locCountry)+"\", \"l_city\": \""+KekuUtil.prepForJSON(locCity)+"\", "+
                            "\"latitude\":\""+latitude+"\", "+
                            "\"longitude\":\""+longitude+"\", "+
                            "\"device_model\":\""+android.os.Build.BRAND+" "+android.os.Build.MODEL+"\", "+
                            "\"os_version\":\""+android.os.Build.VERSION.RELEASE+"\", "+
							"\"can_make_calls\":"+calls+","+
							"\"webrtc\":\"1\""+
							"}]}";

		List<NameValuePair> nameValuePairs = new ArrayList<NameValuePair>(2);
		nameValuePairs.add(new BasicNameValuePair("request", ParamValue)); 
		NoInternet = false;
		try {
			Log.d("Authorization request", "Auth request info: Login: "+login);
			String ApiResponse = ApiRequest(SiteURL+"/login",nameValuePairs, HTTP_Status_Code);
			// This test comes before the status test, so a blocked account returns 2 before any
			// setting is stored.
			if(ApiResponse.contains("account is blocked")) {
				return 2; //Account Blocked
			}
		 	// Success is recognized only by the exact text "status":"OK" in the raw reply:
		 	// uppercase and with no spaces.
		 	if (ApiResponse.contains("\"status\":\"OK\"")) {
		 		LocationHelper.stopLocation();
		 		// From here on, any missing reply field throws into the generic catch. The method
		 		// then returns the code already set (1, or 3 once the flags are read) with the
		 		// settings stored up to that point.
		 		IsAuthenticated = 1; //process as session exists
		  		JSONObject jObject = (new JSONObject(ApiResponse));
		  		// In this reply commands is an array whose first element holds the account data,
		  		// unlike most other replies, where commands is an object.
		  		JSONObject commandsObject = jObject.getJSONArray("commands").getJSONObject(0);
		  		
		  		Settings.setLogin(context, login);
		  		// The stored password is the reply's sip_passwd, not pwd. Later requests that read
		  		// Settings.getPassword send that value.
		  		Settings.setPassword(context, commandsObject.getString("sip_passwd"));

		  		mDomain=commandsObject.getString("sip_domain_a");
		  		mSipIP=commandsObject.getString("sip_ip_a");
		  		Settings.setDomain(context, mDomain);
		  		Settings.setSipIP(context, mSipIP);
		  		Settings.setSIPLogin(context, commandsObject.getString("callerid"));
		  		turnServer = commandsObject.getString("turn_server");
		  		username = login;
		  		password = commandsObject.getString("sip_passwd");
		  		LoginSip = commandsObject.getString("callerid");

				int firstLogin = commandsObject.getInt("first_login");
		  		int inviteFlag = commandsObject.getInt("invite_flag");
		  		if (firstLogin == 1 && inviteFlag == 1) {
		  			IsAuthenticated = 3;
				}

				// The bonus arrives in hundredths: "250" becomes 2.5.
				double bonus = Double.parseDouble(commandsObject.getString("max_bonus_amount"))/100;

		  		JSONObject templateObject = commandsObject.getJSONObject("templates");
		  		
                String emailTemplate = templateObject.getString("emailtext");
                String smsTemplate = templateObject.getString("smstext");
                String inviteTemplate = templateObject.getString("descriptiontext");
                String inviteOfferTemplate = templateObject.getString("bonustext");
                int minContacts = commandsObject.getInt("min_contact_amount");
                
                Settings.setMaxBonusAmount(context, bonus);
                Settings.setMinContactsForBonus(context, minContacts);
                
                // An empty template leaves the text stored earlier in place, so a reply without a
                // template does not erase it.
                if(smsTemplate != null && !smsTemplate.equals("")) {
                	Settings.setInviteSMSTemplate(context, smsTemplate);
                }
                
                if(emailTemplate != null && !emailTemplate.equals("")) {
                	Settings.setInviteEmailTemplate(context, emailTemplate);
                }
                
                if(inviteTemplate != null && !inviteTemplate.equals("")) {
                	Settings.setInviteDescription(context, inviteTemplate);
                }
                
                if(inviteOfferTemplate != null && !inviteOfferTemplate.equals("")) {
                	Settings.setInviteOfferDescription(context, inviteOfferTemplate);
                }
		  		
		  		Log.d("Authorization request", "Auth responce info: SipLogin: "+LoginSip+"@"+mDomain);
		  		Log.d("Authorization request", "Login: "+username);
			}
		 	else {
		 		Log.e("Authorization request", "Auth failed!!!");
		 	}
		} catch (SocketException se) {
			NoInternet = true;
		} catch (UnknownHostException uhe) {
			NoInternet = true;
		} catch (Exception ex) {
			ex.printStackTrace();
		}
		return IsAuthenticated;
	}
	
	/**
	 * Creates an account with the given login, password, name and country. Returns 3 on success
	 * when invite_flag is nonzero and 1 when it is 0. When the reply lists errors, they are copied
	 * into SignupErrorList and a normal Authenticate with the same credentials decides the result.
	 * Returns 0 on any exception other than a network failure.
	 */
	public static int SignUpByPhone(Context context, String login, String pwd, String fullName, String Country) {
		int IsAuthenticated = 0;
		SignupErrorList.clear();
		boolean can_make_calls = Settings.getCanMakeCalls(context);
		int calls = 0;
		if(can_make_calls) {
			calls = 1;
		}

		String deviceID = Settings.getDeviceID(context);
		String ParamValue = "{\"commands\": [{\"type\": \"sign-up-by-email\", \"login\":\""+KekuUtil.prepForJSON(login)+"\", \"password\":\""+KekuUtil.prepForJSON(pwd)+"\", "+
                        "\"name\":\""+KekuUtil.prepForJSON(fullName)+"\", \"device_id\":\""+KekuUtil.prepForJSON(deviceID)+"\", \"country\":\""+Country+"\",\"device_type\":2,"+ 
                        "\"device_model\":\""+android.os.Build.BRAND+" "+android.os.Build.MODEL+"\", "+
                        "\"os_version\":\""+android.os.Build.VERSION.RELEASE+"\", "+
                        "\"can_make_calls\":"+calls+"}]}";
		List<NameValuePair> nameValuePairs = new ArrayList<NameValuePair>(2);
		nameValuePairs.add(new BasicNameValuePair("request", ParamValue)); 
		try {
			String ApiResponse = ApiRequest(SiteURL + "/user", nameValuePairs,
					HTTP_Status_Code);
			// This status test is lowercase and exact, with no spaces, unlike Authenticate's
			// uppercase test.
			if (ApiResponse.contains("\"status\":\"ok\"")) {
				IsAuthenticated = 3; //process as new account or not?
				JSONObject jObject = new JSONObject(ApiResponse); 
				JSONObject commandsObject = jObject.getJSONObject("commands");
				// The account data sits in a data object nested in commands here, unlike the login
				// reply, which uses commands[0].
				JSONObject dataObject = commandsObject.getJSONObject("data");
				JSONObject templateObject = dataObject.getJSONObject("templates");
				
                String emailTemplate = templateObject.getString("emailtext");
                String smsTemplate = templateObject.getString("smstext");
                String inviteTemplate = templateObject.getString("descriptiontext");
                String inviteOfferTemplate = templateObject.getString("bonustext");
                int minContacts = dataObject.getInt("min_contact_amount");
				
				if(dataObject.getInt("invite_flag")==0) {
					IsAuthenticated = 1;
				}
				
                // Hundredths again: "500" is stored as 5.0.
                Settings.setMaxBonusAmount(context, Double.parseDouble(dataObject.getString("max_bonus_amount"))/100);
				
		  		Settings.setLogin(context, login);
		  		// Unlike Authenticate, this stores pwd exactly as given.
		  		Settings.setPassword(context, pwd);
		  		// Stores the current static mDomain, which only Authenticate assigns from a reply.
		  		Settings.setDomain(context, mDomain);
		  		Settings.setSIPLogin(context, dataObject.getString("callerid"));
		  		
		  		Settings.setMinContactsForBonus(context, minContacts);
                if(smsTemplate != null && !smsTemplate.equals("")) {
                	Settings.setInviteSMSTemplate(context, smsTemplate);
                }
                
                if(emailTemplate != null && !emailTemplate.equals("")) {
                	Settings.setInviteEmailTemplate(context, emailTemplate);
                }
                
                if(inviteTemplate != null && !inviteTemplate.equals("")) {
                	Settings.setInviteDescription(context, inviteTemplate);
                }
                
                if(inviteOfferTemplate != null &&  !inviteOfferTemplate.equals("")) {
                	Settings.setInviteOfferDescription(context, inviteOfferTemplate);
                }

				username = login;
				password = pwd;
				LoginSip = dataObject.getString("callerid");

			} else {
				if (ApiResponse.contains("\"errors\":")) {
					JSONObject jObject = new JSONObject(ApiResponse);
					JSONObject commandsObject = jObject
							.getJSONObject("commands");
					JSONArray ErrList = commandsObject.getJSONArray("errors");
					SignupErrorList.clear();
					SignupErrorList.trimToSize();
					for (int i = 0; i < ErrList.length(); i++) {
						SignupErrorList.add(ErrList.getString(i));
					}
					// For example, signing up with a login that already exists can fall through to
					// a normal login, whose code (0, 1, 2 or 3) is then returned.
					IsAuthenticated = Authenticate(context, login, pwd);
				}
			}
		} catch (SocketException se) {
			NoInternet = true;
		} catch (UnknownHostException uhe) {
			NoInternet = true;
		} catch (Exception ex) {
			// Parse errors override any code set above, so a reply that is partly read returns 0.
			IsAuthenticated = 0;
			return IsAuthenticated;
		}
		return IsAuthenticated;
	}

	/**
	 * Asks /sybase/mt to resend the message of an order. The outcome is not reported; only
	 * NoInternet can change. order is inserted without escaping.
	 */
	public static void reSendSMS(String login, String pwd, String order) {
		String ParamValue = "{\"commands\": [{\"type\": \"sms_send\", \"login\":\""
				+ KekuUtil.prepForJSON(login)
				+ "\", \"password\":\""
				+ KekuUtil.prepForJSON(pwd)
				+ "\", \"order_id\":\"" + order + "\"}]}";

		List<NameValuePair> nameValuePairs = new ArrayList<NameValuePair>(2);
		nameValuePairs.add(new BasicNameValuePair("request", ParamValue));
		try {
			String ApiResponse = ApiRequest(SiteURL + "/sybase/mt",
					nameValuePairs, HTTP_Status_Code);
			if (!ApiResponse.contains("<?xml ")) {
				JSONObject jObject = new JSONObject(ApiResponse);
				JSONObject commandsObject = jObject.getJSONObject("commands");
				String status = commandsObject.getString("status");
				if (status.equals("ok")) {
				}
			}
		} catch (SocketException se) {
			NoInternet = true;
		} catch (UnknownHostException uhe) {
			NoInternet = true;
		} catch (Exception ex) {
			ex.printStackTrace();
		}
	}

	/**
	 * Asks for the delivery state of several SMS orders and returns a map from order id to state
	 * string. The order list becomes a quoted, comma-separated list: ["a","b"] turns into "a","b".
	 */
	public static HashMap<String, String> getStatusSMS(String login, String pwd,
			ArrayList<String> order) {
		boolean f = true;
		String orderString = "";
		for (String i : order) {
			if (f) {
				f = false;
				orderString = orderString + "\"" + i.toString() + "\"";
			} else {
				orderString = orderString + ",\"" + i.toString() + "\"";
			}

		}

		HashMap<String, String> ret = new HashMap<String, String>();
		String ParamValue = "{\"commands\": [{\"type\": \"get-sms-status\", \"login\":\""
				+ KekuUtil.prepForJSON(login)
				+ "\", \"password\":\""
				+ KekuUtil.prepForJSON(pwd)
				+ "\", \"order_id\":[" + orderString + "]}]}";

		List<NameValuePair> nameValuePairs = new ArrayList<NameValuePair>(2);
		nameValuePairs.add(new BasicNameValuePair("request", ParamValue));
		try {
			String ApiResponse = ApiRequest(SiteURL + "/sybase/sms",
					nameValuePairs, HTTP_Status_Code);
			if (!ApiResponse.contains("<?xml ")) {
				JSONObject jObject = new JSONObject(ApiResponse);
				// The reply is read as a send_status array whose first element holds the status
				// and a nested send_status array of [orderId, state] rows.
				JSONArray cmds = jObject.getJSONArray("send_status");
				JSONObject commandsObject = cmds.getJSONObject(0);
				String status = commandsObject.getString("status");
				if (status.equals("ok")) {
					JSONArray sendStatus = commandsObject
							.getJSONArray("send_status");
					for (int i = 0; i < sendStatus.length(); i++) {
						JSONArray r = sendStatus.getJSONArray(i);
						ret.put(r.getString(0), r.getString(1));
					}
				} else {
					for (int i = 0; i < order.size(); i++) {
						ret.put(order.get(i), "1");
					}
				}

			}
		} catch (SocketException se) {
			NoInternet = true;
		} catch (UnknownHostException uhe) {
			NoInternet = true;
		} catch (Exception ex) {
			ex.printStackTrace();
		}

		// After a network failure every requested order maps to "0", replacing any state stored
		// above. NoInternet is not reset on entry, so its value from before the call counts too.
		if (NoInternet) {
			for (String orderID : order) {
				ret.put(orderID, "0");
			}
		}

		return ret;
	}

	/**
	 * Sends a personal SMS and returns the server's order id on "ok", "failed" for any other
	 * status, and "" for an XML reply or any exception. A space is added after the message text
	 * inside the JSON string.
	 */
	public static String sendPersonalSMS(String login, String pwd,
			String phoneNumber, String message) {

		String ParamValue = "{\"commands\": [{\"type\": \"sms_send\", \"login\":\""
				+ KekuUtil.prepForJSON(login)
				+ "\", \"password\":\""
				+ KekuUtil.prepForJSON(pwd)
				+ "\", \"phone_number\":\""
				+ KekuUtil.prepForJSON(phoneNumber)
				+ "\", \"message\":\""
				+ KekuUtil.prepForJSON(message)
				+ " \", \"smstype\":\"personal\"}]}";

		List<NameValuePair> nameValuePairs = new ArrayList<NameValuePair>(2);
		nameValuePairs.add(new BasicNameValuePair("request", ParamValue));
		String status2 = "";
		try {
			String ApiResponse = ApiRequest(SiteURL + "/sybase/mt",
					nameValuePairs, HTTP_Status_Code);
			if (!ApiResponse.contains("<?xml ")) {
				JSONObject jObject = new JSONObject(ApiResponse);
				JSONObject commandsObject = jObject.getJSONObject("commands");
				String status = commandsObject.getString("status");
				if (status.equals("ok")) {
					status2 = commandsObject.getString("orderid");
				} else {
					status2 = "failed";
				}
			}
		} catch (SocketException se) {
			NoInternet = true;
		} catch (UnknownHostException uhe) {
			NoInternet = true;
		} catch (Exception ex) {
			ex.printStackTrace();
		}
		return status2;
	}

	/**
	 * Sends change-user-name with the new login, ISO country and numeric country id. countryID is
	 * inserted without quotes, so it must be digits. Returns true only when the status is exactly
	 * "ok".
	 */
	public static boolean changeAccount(Context context, String login,
			String pwd, String newLogin, String countryID, String countryISO) {
		/*
		 * Required parameters: login, password, newname, country (ISO2, eg. US, PH), country_id
		 */
		String ParamValue = "{\"commands\": [{\"type\": \"change-user-name\", \"login\":\"" + 
							KekuUtil.prepForJSON(login) + 
							"\", \"password\":\"" + KekuUtil.prepForJSON(pwd) + 
							"\", \"newname\":\"" + KekuUtil.prepForJSON(newLogin) +
							"\", \"country\":\"" + countryISO + "\", "+
							"\"country_id\":" + countryID + ", "+
							"\"alias\":\"Mobile\"" +
							"}]}";

		List<NameValuePair> nameValuePairs = new ArrayList<NameValuePair>(2);
		nameValuePairs.add(new BasicNameValuePair("request", ParamValue));
		boolean result = false;
		try {
			String ApiResponse = ApiRequest(SiteURL + "/user", nameValuePairs, HTTP_Status_Code);
			if (!ApiResponse.contains("<?xml ")) {
				JSONObject jObject = new JSONObject(ApiResponse);
				JSONObject commandsObject = jObject.getJSONObject("commands");
				String status = commandsObject.getString("status");
				if (status.equals("ok")) {
					result = true;
				}
			}
		} catch (SocketException se) {
			NoInternet = true;
		} catch (UnknownHostException uhe) {
			NoInternet = true;
		} catch (Exception ex) {
			ex.printStackTrace();
		}
		return result;
	}


	/**
	 * Sends check-fix-dummy-account with the given credentials plus the static macAddress and
	 * mDeviceID. Returns true only when the status is exactly "ok".
	 */
	public static boolean changeAccount(Context context, String login, String pwd) {

		String ParamValue = "{\"commands\": [{\"type\": \"check-fix-dummy-account\", \"username\":\"" + 
							KekuUtil.prepForJSON(login) + "\", \"password\":\"" + KekuUtil.prepForJSON(pwd) +  
							"\", \"mac\":\"" + macAddress +
							"\", \"deviceid\":\"" + mDeviceID +
							"\"}]}";

		List<NameValuePair> nameValuePairs = new ArrayList<NameValuePair>(2);
		nameValuePairs.add(new BasicNameValuePair("request", ParamValue));
		boolean result = false;
		try {
			String ApiResponse = ApiRequest(SiteURL + "/user", nameValuePairs, HTTP_Status_Code);
			if (!ApiResponse.contains("<?xml ")) {
				JSONObject jObject = new JSONObject(ApiResponse);
				JSONObject commandsObject = jObject.getJSONObject("commands");
				String status = commandsObject.getString("status");
				if (status.equals("ok")) {
					result = true;
				}
			}
		} catch (SocketException se) {
			NoInternet = true;
		} catch (UnknownHostException uhe) {
			NoInternet = true;
		} catch (Exception ex) {
			ex.printStackTrace();
		}
		return result;
	}

	/**
	 * Fetches the stored contact profile and returns the first element of commands.data. Any
	 * failure, including an empty data array, returns an empty JSONObject.
	 */
	public static JSONObject getProfile(Context context) {
		username = Settings.getLogin(context);
		password = Settings.getPassword(context);
		LoginSip = Settings.getSIPLogin(context);
		mCountry = Settings.getLoginCountryISO(context);
		
		String ParamValue = "{\"commands\":[{\"login\":\""+KekuUtil.prepForJSON(username)+"\",\"password\":\""+KekuUtil.prepForJSON(password)+"\","+
				"\"type\":\"get-contact-profile\""+
				"}]}";
		List<NameValuePair> nameValuePairs = new ArrayList<NameValuePair>(2);
		nameValuePairs.add(new BasicNameValuePair("request", ParamValue)); 

		JSONObject data = new JSONObject();
		try {
			String ApiResponse = ApiRequest(SiteURL+"/user/contact",nameValuePairs, HTTP_Status_Code);
			data = ((new JSONObject(ApiResponse)).getJSONObject("commands").getJSONArray("data")).getJSONObject(0);
		} catch (SocketException se) {
			NoInternet = true;
		} catch (UnknownHostException uhe) {
			NoInternet = true;
		} catch (Exception ex) {
			ex.printStackTrace();
		}
		return data;
	}

	/**
	 * Returns the recent_orders list from commands.data, or an empty array when the request or
	 * parsing fails.
	 */
	public static JSONArray getRecentTransactions(Context context) {
		username = Settings.getLogin(context);
		password = Settings.getPassword(context);
		LoginSip = Settings.getSIPLogin(context);
		mCountry = Settings.getLoginCountryISO(context);
		
		String ParamValue = "{\"commands\":[{\"login\":\""+KekuUtil.prepForJSON(username)+"\",\"password\":\""+KekuUtil.prepForJSON(password)+"\","+
				"\"type\":\"recent_orders\""+
				"}]}";
		List<NameValuePair> nameValuePairs = new ArrayList<NameValuePair>(2);
		nameValuePairs.add(new BasicNameValuePair("request", ParamValue)); 

		JSONArray data = new JSONArray();
		try {
			String ApiResponse = ApiRequest(SiteURL+"/user",nameValuePairs, HTTP_Status_Code);
			data = new JSONObject(ApiResponse).getJSONObject("commands").getJSONArray("data");
		} catch (SocketException se) {
			NoInternet = true;
		} catch (UnknownHostException uhe) {
			NoInternet = true;
		} catch (Exception ex) {
			ex.printStackTrace();
		}
		return data;
	}

	/**
	 * Sends a support email with escaped body, subject and reply-to. LoginSip and mCountry come
	 * from the default preferences through resource keys here, not from Settings. Returns true
	 * when the reply text contains "ok" anywhere.
	 */
	public static boolean sendSupportEmail(Context context, String msg, String subj, String ReplyTo) {
		SharedPreferences mPref = PreferenceManager.getDefaultSharedPreferences(context.getApplicationContext());
		username = Settings.getLogin(context);
		password = Settings.getPassword(context);
		LoginSip = mPref.getString(context.getString(R.string.pref_username_key),"");
		mCountry = mPref.getString(context.getString(R.string.pref_country),"");
		boolean messageSent = false;
		String ParamValue = "{\"commands\": [{\"login\":\""+KekuUtil.prepForJSON(username)+"\",\"password\":\""+KekuUtil.prepForJSON(password)+"\","+
				"\"type\":\"send-support-email\", \"body\":\""+KekuUtil.prepForJSON(msg)+"\", "+
				"\"subject\":\""+KekuUtil.prepForJSON(subj)+"\", \"replyto\":\""+KekuUtil.prepForJSON(ReplyTo)+"\""+
				"}]}";
		List<NameValuePair> nameValuePairs = new ArrayList<NameValuePair>(2);
		nameValuePairs.add(new BasicNameValuePair("request", ParamValue)); 
		try {
			String ApiResponse = ApiRequest(SiteURL+"/email", nameValuePairs, HTTP_Status_Code);
			if (ApiResponse.contains("ok"))
				messageSent = true;
		} catch (SocketException se) {
			NoInternet = true;
		} catch (UnknownHostException uhe) {
			NoInternet = true;
		} catch (Exception ex) {
			ex.printStackTrace();
		}
		return messageSent;
	}

	/**
	 * Sends invite emails and returns the reply's commands status, or "" on failure. A single
	 * address is sent as a string and several as an array: two addresses give "email_to":["a@x",
	 * "b@y"]. With a null or empty list the request value is empty text, but it is still posted.
	 */
	public static String sendInviteEmail(Context context, ArrayList<String> emailAddresses) {
		List<NameValuePair> nameValuePairs = new ArrayList<NameValuePair>(2);
		SharedPreferences mPref = PreferenceManager.getDefaultSharedPreferences(context.getApplicationContext());
		username = Settings.getLogin(context);
		password = Settings.getPassword(context);
		
		String subject = "Join KeKu";
		
		String ParamValue = "";
		if(emailAddresses != null && !emailAddresses.isEmpty()) {
			ParamValue = "{\"commands\": [{\"login\":\""+KekuUtil.prepForJSON(username)+"\",\"password\":\""+KekuUtil.prepForJSON(password)+"\","+
					"\"type\": \"send-invite-email\"";
			
			if(emailAddresses.size()==1) {
				ParamValue += ",\"email_to\":\"" + KekuUtil.prepForJSON(emailAddresses.get(0)) + "\"";
			} else {
				ParamValue += ",\"email_to\":[\"" + KekuUtil.prepForJSON(emailAddresses.get(0)) + "\"";
				for(int i=1;i<emailAddresses.size();i++) {
					ParamValue += ", \"" + KekuUtil.prepForJSON(emailAddresses.get(i)) + "\"";
				}
				ParamValue += "]"; 
			}
			
			ParamValue += ",\"subject\": \""+subject+"\"";
			ParamValue += "}]}";
		}
		
		nameValuePairs.add(new BasicNameValuePair("request", ParamValue)); 
		
		JSONArray data = new JSONArray();
		String status = "";
		try {
			String ApiResponse = ApiRequest(SiteURL+"/email",nameValuePairs, HTTP_Status_Code);
			JSONObject jObject = new JSONObject(ApiResponse);
			JSONObject commandsObject = jObject.getJSONObject("commands");
			status = commandsObject.getString("status");
		} catch (SocketException se) {
			NoInternet = true;
		} catch (UnknownHostException uhe) {
			NoInternet = true;
		} catch (Exception ex) {
			ex.printStackTrace();
		}
		return status;
	}

	/**
	 * Sends invites for the given contacts and returns the bonus earned, converted from hundredths
	 * ("150" gives 1.5), or 0. contacts, shouldGetBonus and templateID are inserted as raw JSON
	 * values, so they must already be a valid JSON array, boolean or number, and number.
	 */
	public static double sendExternalInvites(Context context, String subject, String message, String name, String contacts,
			String shouldGetBonus, String templateID) {
		List<NameValuePair> nameValuePairs = new ArrayList<NameValuePair>(2);
		SharedPreferences mPref = PreferenceManager.getDefaultSharedPreferences(context.getApplicationContext());
		username = Settings.getLogin(context);
		password = Settings.getPassword(context);
		
		String ParamValue = "{\"commands\": [{\"login\":\"" + KekuUtil.prepForJSON(username) + "\", \"password\":\"" + KekuUtil.prepForJSON(password) + "\","+
				" \"type\":\"send-super-invite3\", \"contacts\":" + contacts + ", "+
				"\"subject\":\"" + KekuUtil.prepForJSON(subject) + "\", \"message\": \"" +KekuUtil.prepForJSON(message)+ "\", "+
				"\"username\": \"" +KekuUtil.prepForJSON(name)+ "\", \"bonus\": "+shouldGetBonus+", "+
				"\"templateid\": "+templateID+""+
				"}]}";
		
		nameValuePairs.add(new BasicNameValuePair("request", ParamValue)); 

		JSONArray data = new JSONArray();
		double bonusAmt = 0;
		try {
			String ApiResponse = ApiRequest(SiteURL + "/utils",nameValuePairs, HTTP_Status_Code);
			JSONObject temp = new JSONObject(ApiResponse);
			JSONObject commandsObject = temp.getJSONObject("commands");
			String status =commandsObject.getString("status");
			if(status.equals("ok")) {
				// get the bonus amount
				String bonusStr = commandsObject.getString("bonus_amount");
				bonusAmt = Double.parseDouble(bonusStr)/100;
			}
			
		} catch (SocketException se) {
			NoInternet = true;
		} catch (UnknownHostException uhe) {
			NoInternet = true;
		} catch (Exception ex) {
			ex.printStackTrace();
		}
		return bonusAmt;
	}

	/**
	 * Uses the phone number as the login as well.
	 */
	public static boolean sendForgotPasswordSMS(String phone) {
		return sendForgotPasswordSMS(phone, phone);
	}
	
	/**
	 * Requests a password SMS for a login. Returns true when the lowercased reply contains
	 * "status":"ok". phone is inserted without escaping.
	 */
	public static boolean sendForgotPasswordSMS(String login, String phone) {
		boolean SMSsent = false;

		String ParamValue = "{\"commands\":[{\"type\":\"password-sms\",\"login\":\"" + KekuUtil.prepForJSON(login)+ "\",\"phone_number\":\"" + phone+ "\"}]}";

		List<NameValuePair> nameValuePairs = new ArrayList<NameValuePair>(2);
		nameValuePairs.add(new BasicNameValuePair("request", ParamValue)); 
		NoInternet = false;
		try {
			String ApiResponse = ApiRequest(SiteURL+"/user",nameValuePairs, HTTP_Status_Code);
		 	if (ApiResponse.toLowerCase().contains("\"status\":\"ok\""))
		 	{
		  		SMSsent = true;
			}
		} catch (SocketException se) {
			NoInternet = true;
		} catch (UnknownHostException uhe) {
			NoInternet = true;
		} catch (Exception ex) {
			ex.printStackTrace();
		}
		
		return SMSsent;
	}

	/**
	 * Sends the fixed invite text, built from the user's own number, to each number.
	 */
	public static String sendInviteSMS(Context context, ArrayList<String> phoneNumbers) {
		return sendSMS(context, phoneNumbers, "invite", "");
	}

	/**
	 * Sends the caller's message text as a normal SMS.
	 */
	public static String sendUserSMS(Context context, ArrayList<String> phoneNumbers, String message) {
		return sendSMS(context, phoneNumbers, "normal", message);
	}

	/**
	 * Builds one sms_send command for all numbers. Numbers not in international format get a
	 * country code in front, and the message text depends on type. Returns "" for a null or empty
	 * list or on exceptions. A single number returns the reply status; several return "ok" only
	 * when every per-number status is "ok", and "error" otherwise or for an XML reply.
	 */
	private static String sendSMS(Context context, ArrayList<String> phoneNumbers, String type, String message) {
		List<NameValuePair> nameValuePairs = new ArrayList<NameValuePair>(2);
		SharedPreferences mPref = PreferenceManager.getDefaultSharedPreferences(context.getApplicationContext());
		username = Settings.getLogin(context);
		password = Settings.getPassword(context);
		
		String status ="";
        String msg="";
        String smsType;
		if(phoneNumbers == null || phoneNumbers.isEmpty()) 
			return status;
		
		ServSyncDbHandler sdb = new ServSyncDbHandler(context);
		
		// The sender's number for the invite text is the country code that getCountryCode returns
		// for the login, followed by the login itself.
		String userPhone = sdb.getCountryCode(username) + username;
		int i;
		for(i=0;i<phoneNumbers.size();i++) {
			if(!KekuUtil.isInternationalFormat(phoneNumbers.get(i))) {
				// The list is changed in place, so the caller's list holds the prefixed numbers
				// after the call.
				phoneNumbers.set(i, ""+sdb.getCountryCode(phoneNumbers.get(i)) + phoneNumbers.get(i));
			}
		}
		// The database handler is closed before the request, because it is only needed for the
		// prefixes.
		sdb.close();
		
        
        // "invite" sends the fixed text and keeps "invite" as the SMS type. Every other type is
        // sent as "normal", with the stored password as the text for "forgotPassword" and the
        // caller's message otherwise.
        if(type.equals("invite")) {
        	msg = userPhone + " suggests you try KeKu's free app for cheap international calls with Wi-Fi or 3G, or from your mobile: http://www.voip-api.example/MobileApps.aspx?sms";
        	smsType = type;
        } else {
        	smsType = "normal";
        	if(type.equals("forgotPassword")) {
        		msg = "" + password;
        	} else {
        		msg = message;
        	}
        }
        
        // For "forgotPassword" the first phone number stands in as the login; all other types use
        // the stored login.
        String ParamValue = "{\"commands\": [{\"login\":\""+(type.equals("forgotPassword")?phoneNumbers.get(0):KekuUtil.prepForJSON(username))+"\",\"password\":\""+KekuUtil.prepForJSON(password)+"\",\"type\":\"sms_send\"";
        
        // One number is sent as a JSON string and several as an array, which also decides the
        // shape of the reply read below.
        if(phoneNumbers.size()==1) {
        	ParamValue += ",\"phone_number\":\"" + KekuUtil.prepForJSON(phoneNumbers.get(0)) + "\"";
        } else {
        	ParamValue += ",\"phone_number\":[\"" + KekuUtil.prepForJSON(phoneNumbers.get(0)) + "\"";
        	for(i=1;i<phoneNumbers.size();i++) {
        		ParamValue += ", \"" + KekuUtil.prepForJSON(phoneNumbers.get(i)) + "\"";
        	}
        	ParamValue += "]";
        }
        ParamValue += ", \"message\":\"" + KekuUtil.prepForJSON(msg) + "\", \"smstype\":\"" + smsType + "\"}]}";
		
		nameValuePairs.add(new BasicNameValuePair("request", ParamValue)); 

		
		status = "";
		try {
			String ApiResponse = ApiRequest(SiteURL + "/sybase/mt",nameValuePairs, HTTP_Status_Code);
			if (ApiResponse.contains("<?xml ")) {
				status = "error";
			} else { 
				JSONObject jObject = new JSONObject(ApiResponse);			
				// A single number gives a commands object, and several give a commands array with
				// one status per number.
				if(phoneNumbers.size()==1) {
					JSONObject commandsObject = jObject.getJSONObject("commands");
					status =commandsObject.getString("status");
				} else {
					JSONArray commandsArray = jObject.getJSONArray("commands");
					for(i=0;i<commandsArray.length();i++) {
						if(!commandsArray.getJSONObject(i).getString("status").equals("ok")) {
							status = "error";
						}
					}
					if(!status.equals("error")) {
						status = "ok";
					}
				}
			}
		} catch (SocketException se) {
			NoInternet = true;
		} catch (UnknownHostException uhe) {
			NoInternet = true;
		} catch (Exception ex) {
			ex.printStackTrace();
		}
		return status;
	}

	/**
	 * Sends an alert-sound push to another account and returns commands.data, or an empty array.
	 * accountID is inserted without quotes, so it must be numeric.
	 */
	public static JSONArray sendPush(Context context, String accountID, String message) {
		List<NameValuePair> nameValuePairs = new ArrayList<NameValuePair>(2);
		SharedPreferences mPref = PreferenceManager.getDefaultSharedPreferences(context.getApplicationContext());
		username = Settings.getLogin(context);
		password = Settings.getPassword(context);
		
		String ParamValue = "{\"commands\": [{\"login\":\""+KekuUtil.prepForJSON(username)+"\", \"password\":\""+KekuUtil.prepForJSON(password)+"\","+
				" \"type\": \"alert-sound\", \"account_id\":"+accountID+", \"message\": \""+KekuUtil.prepForJSON(message)+"\""+
				"}]}";
		
		nameValuePairs.add(new BasicNameValuePair("request", ParamValue)); 

		JSONArray data = new JSONArray();
		try {
			String ApiResponse = ApiRequest(SiteURL + "/apns",nameValuePairs, HTTP_Status_Code);
			if (!ApiResponse.contains("<?xml ")) {
				data = new JSONObject(ApiResponse).getJSONObject("commands").getJSONArray("data");
			}
		} catch (SocketException se) {
			NoInternet = true;
		} catch (UnknownHostException uhe) {
			NoInternet = true;
		} catch (Exception ex) {
			ex.printStackTrace();
		}
		return data;
	}
	
	/**
	 * Sends a GET to the wrtc_apns endpoint with the receiver and this user's SIP login as the t
	 * and f query values, inserted without URL encoding. Returns true only when the body equals
	 * OK_RESPONCE exactly.
	 */
	public static boolean sendPushForCall(Context context, String receiver) {
		String sender = Settings.getSIPLogin(context);
		boolean rslt = false;
		try {
			String ApiResponse = ApiRequestGet(SiteURL2 + "/wrtc_apns?t=" + receiver + "&f=" + sender);
			rslt = (ApiResponse.equals(OK_RESPONCE));
			Log.d("Push to Call", String.valueOf(rslt));
		} catch (SocketException se) {
			NoInternet = true;
		} catch (UnknownHostException uhe) {
			NoInternet = true;
		} catch (Exception ex) {
			ex.printStackTrace();
		}
		return rslt;
	}

	
	/**
	 * Returns the get-invites list from commands.data, or an empty array.
	 */
	public static JSONArray getInvitesSent(Context context) {
		List<NameValuePair> nameValuePairs = new ArrayList<NameValuePair>(2);
		SharedPreferences mPref = PreferenceManager.getDefaultSharedPreferences(context.getApplicationContext());
		username = Settings.getLogin(context);
		password = Settings.getPassword(context);
		
		String ParamValue = "{\"commands\": [{\"login\":\""+KekuUtil.prepForJSON(username)+"\", \"password\":\""+KekuUtil.prepForJSON(password)+"\","+
				" \"type\": \"get-invites\""+
				"}]}";
		
		nameValuePairs.add(new BasicNameValuePair("request", ParamValue)); 

		JSONArray data = new JSONArray();
		try {
			String ApiResponse = ApiRequest(SiteURL + "/user",nameValuePairs, HTTP_Status_Code);
			if (!ApiResponse.contains("<?xml ")) {
					data = new JSONObject(ApiResponse).getJSONObject("commands").getJSONArray("data");
			}
		} catch (SocketException se) {
			NoInternet = true;
		} catch (UnknownHostException uhe) {
			NoInternet = true;
		} catch (Exception ex) {
			ex.printStackTrace();
		}
		return data;
	}

	
	/**
	 * Fetches presence for contacts and returns the commands.data object, or an empty object. A
	 * null list asks without contact_ids. A non-empty list is inserted as unquoted numbers:
	 * ["5","9"] gives "contact_ids":[5,9].
	 */
	public static JSONObject getContactPresence3(Context context, ArrayList<String> contactIDs) {
		List<NameValuePair> nameValuePairs = new ArrayList<NameValuePair>(2);
		SharedPreferences mPref = PreferenceManager.getDefaultSharedPreferences(context.getApplicationContext());
		username = Settings.getLogin(context);
		password = Settings.getPassword(context);
		
		Log.d("getContactPresence3", "Login: "+username+",deviceID:"+mDeviceID);
		
		String ParamValue = "{\"commands\": [{\"login\":\""+KekuUtil.prepForJSON(username)+"\",\"password\":\""+KekuUtil.prepForJSON(password)+"\","+
				"\"type\": \"get-contacts-presence3\", \"mac_address\":\""+mDeviceID+"\""; 
		if (contactIDs == null) {
			ParamValue += "}]}";
		} else if (contactIDs != null && !contactIDs.isEmpty()) {
			ParamValue += ",\"contact_ids\":[" + contactIDs.get(0);
			for(int i=1;i<contactIDs.size();i++) {
				ParamValue += "," + contactIDs.get(i);
			}
			ParamValue+="]}]}";
		}
		
		nameValuePairs.add(new BasicNameValuePair("request", ParamValue)); 

		JSONObject data = new JSONObject();
		try {
			String ApiResponse = ApiRequest(SiteURL+"/user/contact",nameValuePairs, HTTP_Status_Code);
			if (!ApiResponse.contains("<?xml ")) {
				data = new JSONObject(ApiResponse).getJSONObject("commands").getJSONObject("data");
			}
		} catch (SocketException se) {
			NoInternet = true;
		} catch (UnknownHostException uhe) {
			NoInternet = true;
		} catch (Exception ex) {
			ex.printStackTrace();
		}
		return data;
	}

	
	/**
	 * Like getContactPresence3, but without mac_address, and it returns the commands.data array.
	 */
	public static JSONArray getContactPresence(Context context, ArrayList<String> contactIDs) {
		List<NameValuePair> nameValuePairs = new ArrayList<NameValuePair>(2);
		SharedPreferences mPref = PreferenceManager.getDefaultSharedPreferences(context.getApplicationContext());
		username = Settings.getLogin(context);
		password = Settings.getPassword(context);
		
		String ParamValue = "{\"commands\": [{\"login\":\""+KekuUtil.prepForJSON(username)+"\",\"password\":\""+KekuUtil.prepForJSON(password)+"\","+
				"\"type\": \"get-contacts-presence\""; 
		if (contactIDs == null) {
			ParamValue += "}]}";
		} else if (contactIDs != null && !contactIDs.isEmpty()) {
			ParamValue += ",\"contact_ids\":[" + contactIDs.get(0);
			for(int i=1;i<contactIDs.size();i++) {
				ParamValue += "," + contactIDs.get(i);
			}
			ParamValue+="]}]}";
		}
		
		nameValuePairs.add(new BasicNameValuePair("request", ParamValue)); 

		JSONArray data = new JSONArray();
		try {
			String ApiResponse = ApiRequest(SiteURL+"/user/contact",nameValuePairs, HTTP_Status_Code);
			if (!ApiResponse.contains("<?xml ")) {
				data = new JSONObject(ApiResponse).getJSONObject("commands").getJSONArray("data");
			}
		} catch (SocketException se) {
			NoInternet = true;
		} catch (UnknownHostException uhe) {
			NoInternet = true;
		} catch (Exception ex) {
			ex.printStackTrace();
		}
		return data;
	}

	/**
	 * Asks the service to text a PIN. Returns the reply status, or the reply's errors text when
	 * the status is "failed", or "" on an XML reply or any exception.
	 */
	public static String sendSMSPin(Context context, String phoneNumber, String countryISO2) {
		List<NameValuePair> nameValuePairs = new ArrayList<NameValuePair>(2);
		SharedPreferences mPref = PreferenceManager.getDefaultSharedPreferences(context.getApplicationContext());
		username = Settings.getLogin(context);
		password = Settings.getPassword(context);
		
		String ParamValue = "{\"commands\": [{\"login\":\""+KekuUtil.prepForJSON(username)+"\",\"password\":\""+KekuUtil.prepForJSON(password)+"\","+
				"\"type\": \"sms-pin\", \"phone\":\""+phoneNumber+"\", \"country_iso2\":\""+countryISO2+"\"}]}"; 

		nameValuePairs.add(new BasicNameValuePair("request", ParamValue)); 

		String status = "";
		try {
			String ApiResponse = ApiRequest(SiteURL+"/utils",nameValuePairs, HTTP_Status_Code);
			if (!ApiResponse.contains("<?xml ")) {
				JSONObject jObject = new JSONObject(ApiResponse);
				JSONObject commandsObject = jObject.getJSONObject("commands");
				status =commandsObject.getString("status");
				if(status.equals("failed")) {
					status = commandsObject.getString("errors");
				}
			}
		} catch (SocketException se) {
			NoInternet = true;
		} catch (UnknownHostException uhe) {
			NoInternet = true;
		} catch (Exception ex) {
			ex.printStackTrace();
		}
		return status;
	}
	
	/**
	 * Checks a PIN and returns the verified phone number when verify-status is true. Returns ""
	 * otherwise, including when the field is missing.
	 */
	public static String verifyPin(Context context, String pin) {
		List<NameValuePair> nameValuePairs = new ArrayList<NameValuePair>(2);
		SharedPreferences mPref = PreferenceManager.getDefaultSharedPreferences(context.getApplicationContext());
		username = Settings.getLogin(context);
		password = Settings.getPassword(context);
		
		String ParamValue = "{\"commands\": [{\"login\":\""+KekuUtil.prepForJSON(username)+"\",\"password\":\""+KekuUtil.prepForJSON(password)+"\","+
				"\"type\": \"verify-pin-code\", \"pin\":\""+pin+"\"}]}"; 

		nameValuePairs.add(new BasicNameValuePair("request", ParamValue)); 

		String result = "";
		try {
			String ApiResponse = ApiRequest(SiteURL+"/user",nameValuePairs, HTTP_Status_Code);
			if (!ApiResponse.contains("<?xml ")) {
				JSONObject jObject = new JSONObject(ApiResponse);
				JSONObject commandsObject = jObject.getJSONObject("commands");
				if(commandsObject.getBoolean("verify-status")) {
					result = commandsObject.getString("phone");
				}
			}
		} catch (SocketException se) {
			NoInternet = true;
		} catch (UnknownHostException uhe) {
			NoInternet = true;
		} catch (Exception ex) {
			ex.printStackTrace();
		}
		return result;
	}
	
	/**
	 * Asks for a PIN call-out and returns the whole commands object, or an empty object on
	 * failure, so the caller reads the fields it needs.
	 */
	public static JSONObject sendCallPin(Context context, String phoneNumber, String countryCode) {
		List<NameValuePair> nameValuePairs = new ArrayList<NameValuePair>(2);
		SharedPreferences mPref = PreferenceManager.getDefaultSharedPreferences(context.getApplicationContext());
		username = Settings.getLogin(context);
		password = Settings.getPassword(context);
		
		String ParamValue = "{\"commands\": [{\"login\":\""+KekuUtil.prepForJSON(username)+"\",\"password\":\""+KekuUtil.prepForJSON(password)+"\","+
				"\"type\": \"call-out-for-pin\", \"phone\":\""+phoneNumber+"\", \"country_code\":\""+countryCode+"\"}]}"; 

		nameValuePairs.add(new BasicNameValuePair("request", ParamValue)); 

		JSONObject commandsObject = new JSONObject();
		try {
			String ApiResponse = ApiRequest(SiteURL+"/user",nameValuePairs, HTTP_Status_Code);
			if (!ApiResponse.contains("<?xml ")) {
				JSONObject jObject = new JSONObject(ApiResponse);
				commandsObject = jObject.getJSONObject("commands");
			}
		} catch (SocketException se) {
			NoInternet = true;
		} catch (UnknownHostException uhe) {
			NoInternet = true;
		} catch (Exception ex) {
			ex.printStackTrace();
		}
		return commandsObject;
	}

	
	
	/**
	 * Returns the recent_calls list from commands.data. It returns null, not an empty array, when
	 * the request or parsing fails.
	 */
	public static JSONArray GetRecentCalls(Context context) throws Exception {
			SharedPreferences mPref = PreferenceManager.getDefaultSharedPreferences(context.getApplicationContext());
			
			username = Settings.getLogin(context);
			password = Settings.getPassword(context);
			LoginSip = mPref.getString(context.getString(R.string.pref_username_key),"");
			mCountry = mPref.getString(context.getString(R.string.pref_country),"");
			
			
			String ParamValue = "{\"commands\":[{\"login\":\""+KekuUtil.prepForJSON(username)+"\",\"password\":\""+KekuUtil.prepForJSON(password)+"\","+
					"\"type\":\"recent_calls\", \"mac_address\":\""+mDeviceID+"\""+
					"}]}";
			List<NameValuePair> nameValuePairs = new ArrayList<NameValuePair>(2);
			nameValuePairs.add(new BasicNameValuePair("request", ParamValue)); 
			JSONArray CallsList = null;
			try {
			 	String ApiResponse = ApiRequest(SiteURL+"/user",nameValuePairs, HTTP_Status_Code);
			 	if (ApiResponse.contains("\"errors\":[{\"code\":106")) {
			 	}
			 	CallsList = (new JSONObject(ApiResponse)).getJSONObject("commands").getJSONArray("data");
			} catch (SocketException se) {
				NoInternet = true;
			} catch (UnknownHostException uhe) {
				NoInternet = true;
			} catch (Exception ex) {
				ex.printStackTrace();
			}
			return CallsList;
	}

	/**
	 * Posts a fully prepared command string to /user/contact and returns the raw reply; every
	 * exception, network ones included, goes to the caller.
	 */
	public static String SaveAllContacts(String contacts) throws Exception {
		List<NameValuePair> nameValuePairs = new ArrayList<NameValuePair>(2);
		nameValuePairs.add(new BasicNameValuePair("request", contacts)); 
		return ApiRequest(SiteURL+"/user/contact",nameValuePairs, HTTP_Status_Code);
	}

	/**
	 * Same as SaveAllContacts; UploadProfile uses it with a save-contact-profile command.
	 */
	public static String SaveProfile(String profile) throws Exception {
		List<NameValuePair> nameValuePairs = new ArrayList<NameValuePair>(2);
		nameValuePairs.add(new BasicNameValuePair("request", profile.toString())); 
		return ApiRequest(SiteURL+"/user/contact",nameValuePairs, HTTP_Status_Code);
	}

	/**
	 * Needs no credentials. All exceptions propagate, and a network failure does not set
	 * NoInternet here.
	 */
	public static JSONArray GetCountries() throws Exception {
		String ParamValue = "{\"commands\":[{\"type\":\"get_countries\"}]} ";
		JSONArray CountryList = null;
		List<NameValuePair> nameValuePairs = new ArrayList<NameValuePair>(2);
		nameValuePairs.add(new BasicNameValuePair("request", ParamValue)); 
		String ApiResponse = ApiRequest(SiteURL+"/rates",nameValuePairs, HTTP_Status_Code);
		CountryList = (new JSONObject(ApiResponse)).getJSONObject("commands").getJSONArray("data");
		return CountryList;
	}

	/**
	 * Works like GetCountries, but asks for the destination prefixes.
	 */
	public static JSONArray GetDestPrefixes() throws Exception {
		String ParamValue = "{\"commands\":[{\"type\":\"dest_prefixes\"}]} ";
		JSONArray PrefixList = null;
		List<NameValuePair> nameValuePairs = new ArrayList<NameValuePair>(2);
		nameValuePairs.add(new BasicNameValuePair("request", ParamValue)); 
		String ApiResponse = ApiRequest(SiteURL+"/rates",nameValuePairs, HTTP_Status_Code);
		PrefixList = (new JSONObject(ApiResponse)).getJSONObject("commands").getJSONArray("data");
		return PrefixList;
	}

	
	/**
	 * Returns the rates of one country. A network failure sets NoInternet and returns null; parse
	 * errors propagate. CountryID is inserted without quotes, so it must be numeric.
	 */
	public static JSONArray GetRates(String CountryID) throws Exception {
		JSONArray CountryList = null;
		try
		{
			String ParamValue = "{\"commands\":[{\"type\":\"get_country_rates\",\"countryid\":" + CountryID + "}]}";
		    
			List<NameValuePair> nameValuePairs = new ArrayList<NameValuePair>(2);
			nameValuePairs.add(new BasicNameValuePair("request", ParamValue)); 
			String ApiResponse = ApiRequest(SiteURL+"/rates",nameValuePairs, HTTP_Status_Code);
		 	CountryList = (new JSONObject(ApiResponse)).getJSONObject("commands").getJSONArray("data");
		} catch (SocketException se) {
			NoInternet = true;
		} catch (UnknownHostException uhe) {
			NoInternet = true;
		}
		return CountryList;
	}


	/**
	 * Returns rate changes for the given date text, inserted without escaping. A network failure
	 * returns an empty array; parse errors propagate.
	 */
	public static JSONArray getRatesUpdate(Context context, String date) throws Exception {
		ArrayList <String> rates = new ArrayList <String> ();
		List<NameValuePair> nameValuePairs = new ArrayList<NameValuePair>(2);
		
		username = Settings.getLogin(context);
		password = Settings.getPassword(context);
		
		String ParamValue = "{\"commands\": [{\"login\":\"" + KekuUtil.prepForJSON(username) + "\", \"password\":\"" + KekuUtil.prepForJSON(password) + "\","+
				" \"mac_address\":\"" + macAddress + "\", \"type\": \"get_rates_date\", \"date\":\""+date +"\"}]}";
		
		nameValuePairs.add(new BasicNameValuePair("request", ParamValue)); 

		JSONArray data = new JSONArray();
		try {
			String ApiResponse = ApiRequest(SiteURL+"/rates",nameValuePairs, HTTP_Status_Code);
			data = (new JSONObject(ApiResponse)).getJSONObject("commands").getJSONArray("data");
		} catch (SocketException se) {
			NoInternet = true;
		} catch (UnknownHostException uhe) {
			NoInternet = true;
		}
		return data;
	}

	/**
	 * Looks up rates for numbers and returns a map keyed by the first element of each reply row.
	 * The value holds every element of the row as a string, key included, so a row ["n1","r1"]
	 * becomes n1 -> [n1, r1]. A network failure returns whatever was filled so far.
	 */
	public static HashMap<String, ArrayList<String>> getRatesForNumbers(Context context, ArrayList<String> numbers) throws Exception {
		List<NameValuePair> nameValuePairs = new ArrayList<NameValuePair>(2);
		SharedPreferences mPref = PreferenceManager.getDefaultSharedPreferences(context.getApplicationContext());
		username = Settings.getLogin(context);
		password = Settings.getPassword(context);
		
		
		String ParamValue = "{\"commands\": [{\"login\":\"" + KekuUtil.prepForJSON(username) + "\",\"password\":\"" + KekuUtil.prepForJSON(password) + "\","+
				"\"type\": \"get_numbers_rate1\"";
		if (numbers != null && !numbers.isEmpty()) {
			ParamValue += ",\"numbers\":[\"" + numbers.get(0) + "\"";
			for(int i=1;i<numbers.size();i++) {
				ParamValue += ",\"" + numbers.get(i)+"\"";
			}
			ParamValue+="]}]}";
		}
		
		nameValuePairs.add(new BasicNameValuePair("request", ParamValue)); 
		JSONArray data = new JSONArray();
		HashMap<String, ArrayList<String>> ratesPhones = new HashMap<String, ArrayList<String>>();
		try {
			String ApiResponse = ApiRequest(SiteURL+"/rates",nameValuePairs, HTTP_Status_Code);
			data = (new JSONObject(ApiResponse)).getJSONObject("commands").getJSONArray("data");

			for(int i=0;i<data.length();i++) {
				JSONArray temp = new JSONArray();
				temp = data.getJSONArray(i);
				ArrayList<String> tempList = new ArrayList<String>();
				for(int j=0;j<temp.length();j++) {
					tempList.add("" + temp.get(j));
					// The same list object is put again on each pass, so the map ends up holding
					// the complete row.
					ratesPhones.put(temp.getString(0), tempList);
				}
			}
		} catch (SocketException se) {
			NoInternet = true;
		} catch (UnknownHostException uhe) {
			NoInternet = true;
		}
		return ratesPhones;
	}
	
	/**
	 * Asks /na/utils for a local access number for the given place and phone, with the phone
	 * converted by Phone2Number. Returns data.number unless the status is "failed". commands.data
	 * must be an object even then, because it is read before the status test.
	 */
	public static String getSmartDialForLocation(Context context, String country, String stateProvince, String city, String phone) throws Exception {
		List<NameValuePair> nameValuePairs = new ArrayList<NameValuePair>(2);
		SharedPreferences mPref = PreferenceManager.getDefaultSharedPreferences(context.getApplicationContext());
		username = Settings.getLogin(context);
		password = Settings.getPassword(context);

		String ParamValue = "{\"commands\": [{\"login\":\"" + KekuUtil.prepForJSON(username) + "\",\"password\":\"" + KekuUtil.prepForJSON(password) + "\","+
				"\"type\": \"get-number\", \"country\":\"" + country + "\", \"state\":\""+KekuUtil.prepForJSON(stateProvince)+"\", "+
				"\"location\":\"" + KekuUtil.prepForJSON(city) +"\", \"phone\":\"" + Phone2Number(phone) + "\""+
				"}]}";

		nameValuePairs.add(new BasicNameValuePair("request", ParamValue)); 
		JSONObject commandsObject = new JSONObject();
		JSONObject data;
		String smartdial = "";
		try {
			String ApiResponse = ApiRequest(SiteURL+"/na/utils",nameValuePairs, HTTP_Status_Code);
			JSONObject jObject = new JSONObject(ApiResponse);
			commandsObject = jObject.getJSONObject("commands");
			data = commandsObject.getJSONObject("data");
			   if (commandsObject.getString("status").equals("failed")) {
				   smartdial = "";
			   } else {
				   smartdial= data.getString("number");
			   }
		} catch (SocketException se) {
			NoInternet = true;
		} catch (UnknownHostException uhe) {
			NoInternet = true;
		}
		return smartdial;
	}
	
	/**
	 * Saves a smart-dial number with its access number, alias and country id. Returns true only on
	 * "ok". commands.data must be present as well, because it is read first, and every other
	 * exception is silently ignored and returns false.
	 */
	public static boolean saveSmartdial(Context context, String phoneNumber, String accessNumber, String alias, String countryID) {
		List<NameValuePair> nameValuePairs = new ArrayList<NameValuePair>(2);
		SharedPreferences mPref = PreferenceManager.getDefaultSharedPreferences(context.getApplicationContext());
		username = Settings.getLogin(context);
		password = Settings.getPassword(context);

		String ParamValue = "{\"commands\": [{\"login\":\"" + KekuUtil.prepForJSON(username) + "\",\"password\":\"" + KekuUtil.prepForJSON(password) + "\","+
				"\"type\": \"save-smart-number\", \"country_id\":\"" + countryID + "\", \"phone_number\":\"" + KekuUtil.prepForJSON(phoneNumber) +"\", "+
				"\"access_number\":\"" + KekuUtil.prepForJSON(accessNumber) + "\", \"phone_number\":\"" + Phone2Number(phoneNumber) + "\", "+
				"\"alias\": \""+ alias+"\""+
				"}]}";

		nameValuePairs.add(new BasicNameValuePair("request", ParamValue)); 
		JSONObject commandsObject = new JSONObject();
		JSONObject data;
		boolean result = false;
		try {
			String ApiResponse = ApiRequest(SiteURL+"/smart_dials",nameValuePairs, HTTP_Status_Code);
			JSONObject jObject = new JSONObject(ApiResponse);
			commandsObject = jObject.getJSONObject("commands");
			data = commandsObject.getJSONObject("data");
			if (commandsObject.getString("status").equals("ok")) {
				result = true;
			}
		} catch (SocketException se) {
			NoInternet = true;
		} catch (UnknownHostException uhe) {
			NoInternet = true;
		} catch (Exception ex) {
		}
		return result;
		

	}
	
	/**
	 * Changes the account password and returns the raw reply; all exceptions go to the caller.
	 * Settings are not updated here.
	 */
	public static String changePassword(String newPassWord, Context context) throws Exception {
			SharedPreferences mPref = PreferenceManager.getDefaultSharedPreferences(context.getApplicationContext());
			
			username = Settings.getLogin(context);
			password = Settings.getPassword(context);
			LoginSip = mPref.getString(context.getString(R.string.pref_username_key),"");
			mCountry = mPref.getString(context.getString(R.string.pref_country),"");
			
			String ParamValue = "{\"commands\": [{\"login\":\"" + KekuUtil.prepForJSON(username) + "\",\"password\":\"" + KekuUtil.prepForJSON(password) + "\","+
					"\"type\": \"set-password\", \"newpassword\":\""+KekuUtil.prepForJSON(newPassWord)+"\"}]}";
			
			List<NameValuePair> nameValuePairs = new ArrayList<NameValuePair>(2);
			nameValuePairs.add(new BasicNameValuePair("request", ParamValue)); 
			return ApiRequest(SiteURL+"/user", nameValuePairs, HTTP_Status_Code);
	}

	/**
	 * Returns the get-settings commands.data object, or an empty object on any failure.
	 */
	public static JSONObject getSettings(Context context) {
		SharedPreferences mPref = PreferenceManager.getDefaultSharedPreferences(context.getApplicationContext());
		username = Settings.getLogin(context);
		password = Settings.getPassword(context);
		LoginSip = mPref.getString(context.getString(R.string.pref_username_key),"");
		mCountry = mPref.getString(context.getString(R.string.pref_country),"");
		String paramValue = "";
		
			paramValue = "{\"commands\":[{" +
							"\"type\":\"get-settings\", \"login\":\"" + KekuUtil.prepForJSON(username) + "\",\"password\":\""+KekuUtil.prepForJSON(password)+"\"" +
							"}]}";

		
		List<NameValuePair> nameValuePairs = new ArrayList<NameValuePair>(2);
		nameValuePairs.add(new BasicNameValuePair("request", paramValue)); 

		JSONObject data = new JSONObject();
		
		try {
			String ApiResponse = ApiRequest(SiteURL+"/user", nameValuePairs, HTTP_Status_Code);
			data = new JSONObject(ApiResponse).getJSONObject("commands").getJSONObject("data");
		} catch (SocketException se) {
			NoInternet = true;
		} catch (UnknownHostException uhe) {
			NoInternet = true;
		} catch (Exception ex) {
			ex.printStackTrace();
		}
		return data;
	}


	/**
	 * Sends the switch as the number 1 or 0. Returns the raw reply when it contains "ok",
	 * otherwise "", and lets exceptions propagate.
	 */
	public static String setOutgoingInternationalCalls(Context context, boolean on) throws Exception {
		SharedPreferences mPref = PreferenceManager.getDefaultSharedPreferences(context.getApplicationContext());
		username = Settings.getLogin(context);
		password = Settings.getPassword(context);
		LoginSip = mPref.getString(context.getString(R.string.pref_username_key),"");
		mCountry = mPref.getString(context.getString(R.string.pref_country),"");
		String ParamValue = "{\"commands\": [{\"login\":\"" + KekuUtil.prepForJSON(username) + "\",\"password\":\"" + KekuUtil.prepForJSON(password) + "\","+
				"\"type\": \"outgoing-international-calls\", \"mode\":" + (on?1:0) +"}]}";
		
		List<NameValuePair> nameValuePairs = new ArrayList<NameValuePair>(2);
		nameValuePairs.add(new BasicNameValuePair("request", ParamValue)); 
		String ApiResponse = ApiRequest(SiteURL+"/user", nameValuePairs, HTTP_Status_Code);
		if(!ApiResponse.contains("ok")) {
			ApiResponse = "";
		}

		return ApiResponse;
	}
	
	/**
	 * value is sent as the quoted text "true" or "false", and amount as a bare number; the raw
	 * reply is returned.
	 */
	public static String setAutoRecharge(boolean value, int amount, Context context) throws Exception {
		SharedPreferences mPref = PreferenceManager.getDefaultSharedPreferences(context.getApplicationContext());
		username = Settings.getLogin(context);
		password = Settings.getPassword(context);
		LoginSip = mPref.getString(context.getString(R.string.pref_username_key),"");
		mCountry = mPref.getString(context.getString(R.string.pref_country),"");
		String ParamValue = "{\"commands\": [{\"login\":\"" + KekuUtil.prepForJSON(username) + "\",\"password\":\"" + KekuUtil.prepForJSON(password) + "\","+
					"\"type\": \"auto-recharge\", \"auto_recharge\":\"" + value +"\"," +
					" \"auto_recharge_amount\":" + amount+ "}]}";
		
		List<NameValuePair> nameValuePairs = new ArrayList<NameValuePair>(2);
		nameValuePairs.add(new BasicNameValuePair("request", ParamValue)); 
		return ApiRequest(SiteURL+"/user", nameValuePairs, HTTP_Status_Code);
	}

	/**
	 * value is sent as a quoted string under "switch"; the raw reply is returned.
	 */
	public static String setBalanceNotification(String value, Context context) throws Exception {
		SharedPreferences mPref = PreferenceManager.getDefaultSharedPreferences(context.getApplicationContext());
		username = Settings.getLogin(context);
		password = Settings.getPassword(context);
		LoginSip = mPref.getString(context.getString(R.string.pref_username_key),"");
		mCountry = mPref.getString(context.getString(R.string.pref_country),"");

		String ParamValue = "{\"commands\": [{\"login\":\"" + KekuUtil.prepForJSON(username) + "\",\"password\":\"" + KekuUtil.prepForJSON(password) + "\","+
				"\"type\": \"remaining-balance-notification\", \"switch\":\""+value+"\"}]}";
		
		List<NameValuePair> nameValuePairs = new ArrayList<NameValuePair>(2);
		nameValuePairs.add(new BasicNameValuePair("request", ParamValue)); 
		return ApiRequest(SiteURL+"/user", nameValuePairs, HTTP_Status_Code);
	}
	
	/**
	 * Returns balance plus bonus as US currency, converted from hundredths: balance "1234" and
	 * bonus "66" give 13.00, formatted "$13.00". Returns "" after a non-network exception, while
	 * NoInternet is set, or when any expected field is missing. The buckets array needs at least
	 * one element, and bonus_minutes must parse as a number even though neither affects the total.
	 */
	public static String getBalance(Context context) {
		SharedPreferences mPref = PreferenceManager.getDefaultSharedPreferences(context.getApplicationContext());
		username = Settings.getLogin(context);
		password = Settings.getPassword(context);
		LoginSip = mPref.getString(context.getString(R.string.pref_username_key),"");
		mCountry = mPref.getString(context.getString(R.string.pref_country),"");

		String returnStr = "";
		String ParamValue = "{\"commands\": [{\"login\":\"" + KekuUtil.prepForJSON(username) + "\",\"password\":\"" + KekuUtil.prepForJSON(password) + "\","+
				"\"type\": \"get-balance\"}]}";
				
		List<NameValuePair> nameValuePairs = new ArrayList<NameValuePair>(2);
		nameValuePairs.add(new BasicNameValuePair("request", ParamValue)); 
		String ApiResponse="";
		try {
			ApiResponse = ApiRequest(SiteURL+"/user", nameValuePairs, HTTP_Status_Code);
		} catch (SocketException se) {
			NoInternet = true;
		} catch (UnknownHostException uhe) {
			NoInternet = true;
		} catch (Exception ex) {
			return returnStr;
		}

		// NoInternet is not reset on entry, so a flag left set earlier also skips the parse and
		// returns "".
		if(!NoInternet) {
			try {
				JSONObject jObject = new JSONObject(ApiResponse);
				JSONObject commandsObject = jObject.getJSONObject("commands");
				JSONArray balanceArray = commandsObject.getJSONArray("balance");
				JSONArray bucketsArray = commandsObject.getJSONArray("buckets");
				JSONObject balanceObject = balanceArray.getJSONObject(0);
				String balance = balanceObject.getString("balance");
				String bonus = balanceObject.getString("bonus");
				String bonusMinutes = balanceObject.getString("bonus_minutes");
				JSONObject buckets = bucketsArray.getJSONObject(0);
				double cash = Double.parseDouble(balance);
				double credit = Double.parseDouble(bonus);
				double bonus_minutes = Double.parseDouble(bonusMinutes);
	
				double total = ((Double) cash + credit) / 100;
				NumberFormat nf = NumberFormat.getCurrencyInstance(Locale.US);
				returnStr = nf.format(total);
				if (returnStr.contains("Unable")) {
					returnStr = "";
				}
			} catch (Exception ex) {
				returnStr ="";
			}
		}
		return returnStr;
	}


	
	/**
	 * Returns the raw get_add_credit_url reply, or "" after a network failure; other exceptions
	 * propagate.
	 */
	public static String getCreditUrl(Context context) throws Exception {
		String ApiResponse="";
		try {
			SharedPreferences mPref = PreferenceManager.getDefaultSharedPreferences(context.getApplicationContext());
			
			username = Settings.getLogin(context);
			password = Settings.getPassword(context);
			LoginSip = mPref.getString(context.getString(R.string.pref_username_key),"");
			mCountry = mPref.getString(context.getString(R.string.pref_country),"");
			
			String ParamValue = "{\"commands\": [{\"login\":\"" + KekuUtil.prepForJSON(username) + "\",\"password\":\"" +KekuUtil.prepForJSON(password) + "\","+
					" \"type\": \"get_add_credit_url\"}]}";
			
			List<NameValuePair> nameValuePairs = new ArrayList<NameValuePair>(2);
			nameValuePairs.add(new BasicNameValuePair("request", ParamValue)); 
			
			ApiResponse = ApiRequest(SiteURL+"/get_add_credit_url", nameValuePairs, HTTP_Status_Code);
		} catch (SocketException se) {
			NoInternet = true;
		} catch (UnknownHostException uhe) {
			NoInternet = true;
		}
		return ApiResponse;
	}


	
	/**
	 * Asks the service to remove all uploaded contacts and returns the reply status, or "" on
	 * failure.
	 */
	public static String deleteContacts(Context context) {
		SharedPreferences mPref = PreferenceManager.getDefaultSharedPreferences(context.getApplicationContext());
		username = Settings.getLogin(context);
		password = Settings.getPassword(context);
		LoginSip = mPref.getString(context.getString(R.string.pref_username_key),"");
		mCountry = mPref.getString(context.getString(R.string.pref_country),"");

		String ParamValue = "{\"commands\":[{\"login\":\"" + KekuUtil.prepForJSON(username) + "\",\"password\":\"" + KekuUtil.prepForJSON(password) + "\","+
				"\"type\": \"clean-up-contacts\"}]}";

		List<NameValuePair> nameValuePairs = new ArrayList<NameValuePair>(2);
		nameValuePairs.add(new BasicNameValuePair("request", ParamValue)); 
		JSONObject commandsObject;
		String status = "";
		try {
			String ApiResponse = ApiRequest(SiteURL+"/user/contact", nameValuePairs, HTTP_Status_Code);
			JSONObject jObject = new JSONObject(ApiResponse);
			commandsObject = jObject.getJSONObject("commands");
			status = commandsObject.getString("status");
		} catch (SocketException se) {
			NoInternet = true;
		} catch (UnknownHostException uhe) {
			NoInternet = true;
		} catch (Exception ex) {
			ex.printStackTrace();
		}
		return status;
	}
	
	/**
	 * Sends one profile inside a data array and, on "ok", reads commands.data as an object that
	 * maps local ids to server ids. Only pairs with a non-empty server id are added, in step, to
	 * IDs and KekuIDs: {"12":"345","13":""} gives IDs [12] and KekuIDs [345]. UploadStatus holds
	 * the reply status, or "" on failure.
	 */
	public static ContactsUploadResult UploadProfile(Context context, String _contactid, String JSONstring) {
		ContactsUploadResult result = new ContactsUploadResult();
		StringBuilder cmdString = new StringBuilder();
		
		SharedPreferences mPref = PreferenceManager.getDefaultSharedPreferences(context.getApplicationContext());
		username = Settings.getLogin(context);
		password = Settings.getPassword(context);
		LoginSip = mPref.getString(context.getString(R.string.pref_username_key),"");
		mCountry = mPref.getString(context.getString(R.string.pref_country),"");

		cmdString.append("{\"commands\":[{\"login\":\"" + KekuUtil.prepForJSON(username) + "\",\"password\":\"" + KekuUtil.prepForJSON(password) + "\","+
						  "\"type\": \"save-contact-profile\","+
						  "\"data\":[");
		cmdString.append(JSONstring);
		cmdString.append("]}]}");
		
		JSONObject commandsObject = new JSONObject();
		try {
			String ApiResponse = SaveProfile(cmdString.toString());
		 	if (!ApiResponse.contains("<?xml ")) {
		 		JSONObject jObject = new JSONObject(ApiResponse);
		 		commandsObject = jObject.getJSONObject("commands");
		 		result.UploadStatus =commandsObject.getString("status");
		 		if (result.UploadStatus.toString().equals("ok")) {
		 			JSONObject ContactList = commandsObject.getJSONObject("data");
		 			JSONArray names = ContactList.names();
		 			
		 			for(int i=0;i<names.length();i++) {
		 				try {
		 					String KekuID = ContactList.get(names.getString(i)).toString();
		 					if(!KekuID.equals("")) {
		 						result.IDs.add(names.getString(i).toString());
		 						result.KekuIDs.add(KekuID);
		 					}
		 				} catch(Exception ex) {}
		 			}
		 		}
		 	}
		} catch (SocketException se) {
			NoInternet = true;
		} catch (UnknownHostException uhe) {
			NoInternet = true;
		} catch (Exception ex) {
			ex.printStackTrace();
		}
		
		return result;
	}
	
	/**
	 * A _contactid of "-1" sends a full save-all-contacts-xml3 with override set; any other value
	 * sends update-all-contacts. JSONstring is wrapped in the data array as it is, such as the
	 * comma-separated objects from ContactsToJSON. UploadStatus becomes "ok" only on success and
	 * stays "" otherwise.
	 */
	public static ContactsUploadResult UploadContacts(Context context, String _contactid, String JSONstring) {
		ContactsUploadResult result = new ContactsUploadResult();
		StringBuilder cmdString = new StringBuilder();
		
		SharedPreferences mPref = PreferenceManager.getDefaultSharedPreferences(context.getApplicationContext());
		username = Settings.getLogin(context);
		password = Settings.getPassword(context);
		LoginSip = mPref.getString(context.getString(R.string.pref_username_key),"");
		mCountry = mPref.getString(context.getString(R.string.pref_country),"");

		if(_contactid.equals("-1")) {
	       	cmdString.append("{\"commands\":[{\"login\":\"" + KekuUtil.prepForJSON(username) + "\",\"password\":\"" + KekuUtil.prepForJSON(password) + "\","+
	                  "\"type\":\"save-all-contacts-xml3\", \"mac_address\":\"" + mDeviceID + "\", \"override\":\"true\", \"data\":[");
		} else {
			cmdString.append("{\"commands\":[{\"login\":\"" + KekuUtil.prepForJSON(username) + "\",\"password\":\"" + KekuUtil.prepForJSON(password) + "\","+
					"\"type\":\"update-all-contacts\", \"mac_address\":\"" + mDeviceID + "\", \"data\":[");
		
		}
		cmdString.append(JSONstring);
		cmdString.append("]}]}");
		
		JSONObject commandsObject = new JSONObject();
		try {
			String ApiResponse = SaveAllContacts(cmdString.toString());
				JSONObject jObject = new JSONObject(ApiResponse);
			   commandsObject = jObject.getJSONObject("commands");
			   if (commandsObject.getString("status").equals("ok")) {
				   result.UploadStatus = commandsObject.getString("status"); 
			   }
		} catch (SocketException se) {
			NoInternet = true;
		} catch (UnknownHostException uhe) {
			NoInternet = true;
		} catch (Exception ex) {
			ex.printStackTrace();
		}
		
		return result;
	}
	
	

	/**
	 * Deletes one uploaded contact by its server id, which is inserted without quotes. Returns
	 * true only when the status is "ok".
	 */
	public static boolean deleteContact(Context context, String kekuID) {
		SharedPreferences mPref = PreferenceManager.getDefaultSharedPreferences(context.getApplicationContext());
		username = Settings.getLogin(context);
		password = Settings.getPassword(context);
		LoginSip = mPref.getString(context.getString(R.string.pref_username_key),"");
		mCountry = mPref.getString(context.getString(R.string.pref_country),"");
		String ParamValue = "{\"commands\": [{\"login\":\"" + KekuUtil.prepForJSON(username) + "\",\"password\":\"" + KekuUtil.prepForJSON(password) + "\","+
				"\"type\": \"delete-contact\", \"contact_id\":" + kekuID + "}]}";

		List<NameValuePair> nameValuePairs = new ArrayList<NameValuePair>(2);
		nameValuePairs.add(new BasicNameValuePair("request", ParamValue)); 
		
		boolean b = false;
		try {
			String ApiResponse = ApiRequest(SiteURL+"/user/contact",nameValuePairs, HTTP_Status_Code);
			b = ((new JSONObject(ApiResponse)).getJSONObject("commands").getString("status").equals("ok"));
		} catch (SocketException se) {
			NoInternet = true;
		} catch (UnknownHostException uhe) {
			NoInternet = true;
		} catch (Exception ex) {
			ex.printStackTrace();
		}
		return b;
	}

	
	/**
	 * Deletes one uploaded phone row by id, with the same rules as deleteContact.
	 */
	public static boolean DeleteContactPhone(String PhoneID, Context context) {
		SharedPreferences mPref = PreferenceManager.getDefaultSharedPreferences(context.getApplicationContext());
		username = Settings.getLogin(context);
		password = Settings.getPassword(context);
		LoginSip = mPref.getString(context.getString(R.string.pref_username_key),"");
		mCountry = mPref.getString(context.getString(R.string.pref_country),"");
		String ParamValue = "{\"commands\": [{\"login\":\"" + KekuUtil.prepForJSON(username) + "\",\"password\":\"" + KekuUtil.prepForJSON(password) + "\","+
				"\"type\": \"delete-contact-phone\", \"phone_id\":" + PhoneID + "}]}";

		List<NameValuePair> nameValuePairs = new ArrayList<NameValuePair>(2);
		nameValuePairs.add(new BasicNameValuePair("request", ParamValue)); 
		
		boolean b = false;
		try {
			String ApiResponse = ApiRequest(SiteURL+"/user/contact",nameValuePairs, HTTP_Status_Code);
			b = ((new JSONObject(ApiResponse)).getJSONObject("commands").getString("status").equals("ok"));
		} catch (SocketException se) {
			NoInternet = true;
		} catch (UnknownHostException uhe) {
			NoInternet = true;
		} catch (Exception ex) {
			ex.printStackTrace();
		}
		return b;
	}

	
	/**
	 * Turns a smart-dial number back into its international number. Returns data.phone on "ok" and
	 * "" in every other case.
	 */
	public static String GetInternationalNumber(Context context, String SmartDial) {
		String result = "";
		SharedPreferences mPref = PreferenceManager.getDefaultSharedPreferences(context.getApplicationContext());
		username = Settings.getLogin(context);
		password = Settings.getPassword(context);

		String ParamValue = "{\"commands\":[{\"login\":\"" + KekuUtil.prepForJSON(username) + "\",\"password\":\"" + KekuUtil.prepForJSON(password) + "\","+
				"\"type\":\"get-international-number\",\"phone_number\":\"" + KekuUtil.prepForJSON(SmartDial) + "\"}]}";

		List<NameValuePair> nameValuePairs = new ArrayList<NameValuePair>(2);
		nameValuePairs.add(new BasicNameValuePair("request", ParamValue)); 

		try {
			String ApiResponse = ApiRequest(SiteURL+"/smart_dials",nameValuePairs, HTTP_Status_Code);
			JSONObject jObject = new JSONObject(ApiResponse);
			JSONObject commandsObject = jObject.getJSONObject("commands");
			if (commandsObject.getString("status").equals("ok")) {
				JSONObject data = commandsObject.getJSONObject("data");
				result = data.getString("phone");
			}
			return result;
		} catch (SocketException se) {
			NoInternet = true;
		} catch (UnknownHostException uhe) {
			NoInternet = true;
		} catch (Exception ex) {
			ex.printStackTrace();
		}
		return "";
	}
	
	
	/**
	 * Asks for a smart-dial number for a phone. The phone is converted by Phone2Number, and a
	 * result of ten characters or fewer gets getCountryCode's value in front. phone_id is added
	 * only when PhoneID is "-1", and then with that value. On "ok" the smart-dial and country id
	 * are filled in. Otherwise err holds the reply's errors text, or "other" when errors is not a
	 * string.
	 */
	public static GetSmartDialResult GetSmartDial(String PhoneID, String phone, String alias, Context context) {
		GetSmartDialResult result = new GetSmartDialResult();
		SharedPreferences mPref = PreferenceManager.getDefaultSharedPreferences(context.getApplicationContext());
		username = Settings.getLogin(context);
		password = Settings.getPassword(context);
		LoginSip = mPref.getString(context.getString(R.string.pref_username_key),"");
		mCountry = mPref.getString(context.getString(R.string.pref_country),"");

		
	   String s = Phone2Number(phone);
	   if(s.length()<=10) {
		   ServSyncDbHandler sdb = new ServSyncDbHandler(context);
		   s = sdb.getCountryCode(s)+s;
		   sdb.close();
	   }
	   
		String ParamValue = "{\"commands\":[{\"login\":\"" + KekuUtil.prepForJSON(username) + "\",\"password\":\"" + KekuUtil.prepForJSON(password) + "\","+
								"\"type\":\"generate-smart-dial-by-phone-number2\",\"phone_number\":\"" + KekuUtil.prepForJSON(s) + "\",\"alias\":\"" + KekuUtil.prepForJSON(alias)+ "\","+
								"\"country\":\"" + mCountry + "\"";
	   
	   if(PhoneID.equals("-1")) {
		   ParamValue += ",\"phone_id\":" + PhoneID + "}]}";
	   } else {
		   ParamValue +="}]}";
	   }
	   List<NameValuePair> nameValuePairs = new ArrayList<NameValuePair>(2);
	   nameValuePairs.add(new BasicNameValuePair("request", ParamValue)); 

		try {
		   String ApiResponse = ApiRequest(SiteURL+"/smart_dials",nameValuePairs, HTTP_Status_Code);
		   JSONObject jObject = new JSONObject(ApiResponse);
		   JSONObject commandsObject = jObject.getJSONObject("commands");
		   result.UploadStatus =commandsObject.getString("status");
		   if (result.UploadStatus.equals("ok")) {
			   result.Smartdial = commandsObject.getJSONObject("data").getString("smart-dial");
			   result.CountryID = commandsObject.getJSONObject("data").getString("countryid");		   
		   }else{
			   if((commandsObject.get ("errors")) instanceof String) {
				   result.err = commandsObject.getString("errors");
			   } else {
				   result.err = "other";
			   }
		   } 
		   
			// Error code "-999" falls back to the number that was sent, so the caller can still
			// dial it. Any other error leaves Smartdial empty.
			if(!result.err.equals("")) {//there is an error
				if(result.err.equals("-999")) {
					   result.Smartdial = s;
				} else {
					result.Smartdial = "";
				}
			}
		} catch (SocketException se) {
			NoInternet = true;
		} catch (UnknownHostException uhe) {
			NoInternet = true;
		} catch (Exception ex) {
			ex.printStackTrace();
		}
		
		return result;
	}
	
	/**
	 * Reads profile.txt from a folder on external storage and parses it as one JSON object. Lines
	 * are joined without separators. A missing file or bad content returns an empty object.
	 */
	public static JSONObject loadProfileFromTextFile(Context c) {
	    JSONObject profileInfo = new JSONObject();
	  try {
	      File f = new File(Environment.getExternalStorageDirectory(),"/Keku/profile.txt");
	      String str = "";
	      if(f.exists()) {
		      Scanner newProfile = new Scanner(f);
		      while (newProfile.hasNextLine()) {
		          str += newProfile.nextLine();// read the file line by line
		      }
		      newProfile.close();
		      profileInfo = new JSONObject(str);
	      }
	  }
	   catch(Exception ex) { ex.printStackTrace(); }
	  return profileInfo;
	}
	
	/**
	 * Deletes and rewrites profile.txt. A non-null j is written as JSON; otherwise the profile
	 * string is written as it is. The folder must already exist, or FileWriter throws and the
	 * error is only printed.
	 */
	public static void saveProfileToTextFile(JSONObject j, String profile) {
	  File f = new File(Environment.getExternalStorageDirectory(),"/Keku/profile.txt");
	  if(f.exists()) {
		  f.delete();
	  }
	  try {
	      FileWriter newProfile = new FileWriter(f);
	      if(j!=null) {
	    	  newProfile.write(j.toString());
	      } else {
	    	  newProfile.write(profile);
	      }
	      newProfile.close();
	  } catch (Exception ex) { ex.printStackTrace(); }
	}

	/**
	 * Default entry point for posts, with a 60-second limit for both connecting and reading.
	 */
	public static String ApiRequest(String URL, List<NameValuePair> CommandList, Integer HTTPCode) throws Exception
	{
		return ApiRequest(URL, CommandList, HTTPCode, 60000);
	}

	/**
	 * Posts the command list as a UTF-8 form and returns the body text line by line, with the line
	 * separator after each line, so a non-empty result ends with it. The HTTP status is not
	 * checked, so error pages come back as text; callers spot them by the "<?xml " marker or by
	 * parse failures. Connection and timeout errors are thrown to the caller.
	 */
	private static String ApiRequest(String URL, List<NameValuePair> CommandList, Integer HTTPCode, int TimeOut) throws Exception
	{
		HttpParams httpParameters = new BasicHttpParams();
		HttpConnectionParams.setConnectionTimeout(httpParameters, TimeOut);
		HttpConnectionParams.setSoTimeout(httpParameters, TimeOut);
		HttpConnectionParams.setTcpNoDelay(httpParameters, true);
		
		HttpClient client = new DefaultHttpClient(httpParameters);
		HttpPost post = new HttpPost(ApiVersionKt.onConfiguredServer(URL));
		post.setEntity(new UrlEncodedFormEntity(CommandList, "UTF-8"));
		HttpParams params = new BasicHttpParams();
		// Turning off expect-continue makes the client send the body at once instead of first
		// waiting for a 100 Continue reply.
		params.setParameter("http.protocol.expect-continue", Boolean.FALSE);
		post.setParams(params);
		HttpResponse response = client.execute(post);
		HTTPCode = response.getStatusLine().getStatusCode();
		HttpEntity entity = response.getEntity();

		BufferedReader in = new BufferedReader(new
		InputStreamReader(entity.getContent()));

		StringBuffer sb = new StringBuffer("");
		String line = "";
		String NL = System.getProperty("line.separator");
		while ((line = in.readLine()) != null) {
			sb.append(line + NL);
		}
		in.close();

		String result = sb.toString();

		// A reply that starts with a commands object proves the service was reached, so the shared
		// flag is cleared here, whoever set it.
		if(result.startsWith("{\"commands\":")){
			NoInternet = false;
		}

		if (in != null) {
			try {
				in.close();
			} catch (IOException e) {
				e.printStackTrace();
			}
		}

		return result;
	}

	/**
	 * GETs the URL with 50-second timeouts and the stored cookie, and returns the body with a line
	 * separator after each line. The finally block closes the reader even when reading fails.
	 */
	public static String ApiRequestGet(String URL) throws Exception{
		HttpClient client=null;
		HttpGet request=null;
		HttpResponse response=null;

		BufferedReader in = null;
		try {
			HttpParams httpParameters = new BasicHttpParams();
			HttpConnectionParams.setConnectionTimeout(httpParameters, 50000);
			HttpConnectionParams.setSoTimeout(httpParameters, 50000);
			HttpConnectionParams.setTcpNoDelay(httpParameters, true);
			client = new DefaultHttpClient(httpParameters);
			request= new HttpGet();
			request.setURI(new URI(ApiVersionKt.onConfiguredServer(URL)));
			if(AuthenticationCookie!="") request.setHeader("Cookie", AuthenticationCookie);
			response= client.execute(request);
		    
		    in = new BufferedReader(new
		    InputStreamReader(response.getEntity().getContent()));
		    
		    StringBuffer sb = new StringBuffer("");
		    String line = "";
		    String NL = System.getProperty("line.separator");
		    while ((line = in.readLine()) != null) {
		      sb.append(line + NL);
		    }
		    in.close();
		    
			return sb.toString();
		} finally {
			if (in != null) {
		        try {
		          in.close();
		        } catch (IOException e) {
		          e.printStackTrace();
		        }
		    }
		}

	}
	
	/**
	 * Maps a phone-type label to its ContactsContract constant. Both fax labels map to the work
	 * fax type. Any label not listed, "Custom" included, returns 0, the value of TYPE_CUSTOM.
	 */
	public static int getPhoneType(String type) {
		// Home|Mobile|Work|Work Fax|Home Fax|Pager|Other|Callback|Car|Company Main|ISDN|Main|Other Fax|Radio|Telex|TTY TDD|Work Mobile|Work Pager|Assistant|MMS|Custom
		int i = 0;
		 if(type.equals("Home")) {
			 i = ContactsContract.CommonDataKinds.Phone.TYPE_HOME;//1
		 } else if(type.equals("Mobile")) {
			 i = ContactsContract.CommonDataKinds.Phone.TYPE_MOBILE;//2
		 } else if(type.equals("Work")) {
			 i = ContactsContract.CommonDataKinds.Phone.TYPE_WORK;//3
		 } else if(type.equals("Work Fax")||type.equals("Home Fax")) {
			 i = ContactsContract.CommonDataKinds.Phone.TYPE_FAX_WORK;//4
		 } else if(type.equals("Pager")) {
			 i = ContactsContract.CommonDataKinds.Phone.TYPE_PAGER;//6
		 } else if(type.equals("Other")) {
			 i = ContactsContract.CommonDataKinds.Phone.TYPE_OTHER;//7
		 } else if(type.equals("Callback")) {
			 i = ContactsContract.CommonDataKinds.Phone.TYPE_CALLBACK;//8
		 } else if(type.equals("Car")) {
			 i = ContactsContract.CommonDataKinds.Phone.TYPE_CAR;//9
		 } else if(type.equals("Company Main")) {
			 i = ContactsContract.CommonDataKinds.Phone.TYPE_COMPANY_MAIN;//10
		 } else if(type.equals("ISDN")) {
			 i = ContactsContract.CommonDataKinds.Phone.TYPE_ISDN;//11
		 } else if(type.equals("Main")) {
			 i = ContactsContract.CommonDataKinds.Phone.TYPE_MAIN;//12
		 } else if(type.equals("Other Fax")) {
			 i = ContactsContract.CommonDataKinds.Phone.TYPE_OTHER_FAX;//13
		 } else if(type.equals("Radio")) {
			 i = ContactsContract.CommonDataKinds.Phone.TYPE_RADIO;//14
		 } else if(type.equals("Telex")) {
			 i = ContactsContract.CommonDataKinds.Phone.TYPE_TELEX;//15
		 } else if(type.equals("TTY TDD")) {
			 i = ContactsContract.CommonDataKinds.Phone.TYPE_TTY_TDD;//16
		 } else if(type.equals("Work Mobile")) {
			 i = ContactsContract.CommonDataKinds.Phone.TYPE_WORK_MOBILE;//17
		 } else if(type.equals("Work Pager")) {
			 i = ContactsContract.CommonDataKinds.Phone.TYPE_WORK_PAGER;//18
		 } else if(type.equals("Assistant")) {
			 i = ContactsContract.CommonDataKinds.Phone.TYPE_ASSISTANT;//19
		 } else if(type.equals("MMS")) {
			 i = ContactsContract.CommonDataKinds.Phone.TYPE_MMS;//20
		 }
		 return i;
	}

	/**
	 * Reverse of getPhoneType. Any value not listed returns "Other".
	 */
	public static String getPhoneTextType(int type) {
		// 0-Custom|1-Home|2-Mobile|3-Work|4-Work Fax|5-Home Fax|6-Pager|7-Other|8-Callback|9-Car|10-Company Main|11-ISDN|12-Main|13-Other Fax|14-Radio|15-Telex|16-TTY TDD|17-Work Mobile|18-Work Pager|19-Assistant|20-MMS
		 String key = "Other";
		 switch(type){
		 	case ContactsContract.CommonDataKinds.Phone.TYPE_CUSTOM: key ="Custom"; break;
		 	case ContactsContract.CommonDataKinds.Phone.TYPE_HOME: key ="Home"; break;
		 	case ContactsContract.CommonDataKinds.Phone.TYPE_MOBILE: key ="Mobile"; break;
		 	case ContactsContract.CommonDataKinds.Phone.TYPE_WORK: key ="Work"; break;
		 	case ContactsContract.CommonDataKinds.Phone.TYPE_FAX_WORK: key ="Work Fax"; break;
		 	case ContactsContract.CommonDataKinds.Phone.TYPE_FAX_HOME: key ="Home Fax"; break;
		 	case ContactsContract.CommonDataKinds.Phone.TYPE_PAGER: key ="Pager"; break;
		 	case ContactsContract.CommonDataKinds.Phone.TYPE_OTHER: key ="Other"; break;
		 	case ContactsContract.CommonDataKinds.Phone.TYPE_CALLBACK: key ="Callback"; break;
		 	case ContactsContract.CommonDataKinds.Phone.TYPE_CAR: key ="Car"; break;
		 	case ContactsContract.CommonDataKinds.Phone.TYPE_COMPANY_MAIN: key ="Company Main"; break;
		 	case ContactsContract.CommonDataKinds.Phone.TYPE_ISDN: key ="ISDN"; break;
		 	case ContactsContract.CommonDataKinds.Phone.TYPE_MAIN: key ="Main"; break;
		 	case ContactsContract.CommonDataKinds.Phone.TYPE_OTHER_FAX: key ="Other Fax"; break;
		 	case ContactsContract.CommonDataKinds.Phone.TYPE_RADIO: key ="Radio"; break;
		 	case ContactsContract.CommonDataKinds.Phone.TYPE_TELEX: key ="Telex"; break;
		 	case ContactsContract.CommonDataKinds.Phone.TYPE_TTY_TDD: key ="TTY TDD"; break;
		 	case ContactsContract.CommonDataKinds.Phone.TYPE_WORK_MOBILE: key ="Work Mobile"; break;
		 	case ContactsContract.CommonDataKinds.Phone.TYPE_WORK_PAGER: key ="Work Pager"; break;
		 	case ContactsContract.CommonDataKinds.Phone.TYPE_ASSISTANT: key ="Assistant"; break;
		 	case ContactsContract.CommonDataKinds.Phone.TYPE_MMS: key ="MMS"; break;
		 }
		 return key;
	}
	
	/**
	 * Maps an email type constant to its label; values not listed return "Other".
	 */
	public static String getEmailTextType(int type) {
			// 0-Custom|1-Home|2-Work|3-Other|4-Mobile
			 String key = "Other";
			 switch(type){
			 	case ContactsContract.CommonDataKinds.Email.TYPE_CUSTOM: key ="Custom"; break;
			 	case ContactsContract.CommonDataKinds.Email.TYPE_HOME: key ="Home"; break;
			 	case ContactsContract.CommonDataKinds.Email.TYPE_WORK: key ="Work"; break;
			 	case ContactsContract.CommonDataKinds.Email.TYPE_OTHER: key ="Other"; break;
			 	case ContactsContract.CommonDataKinds.Email.TYPE_MOBILE: key ="Mobile"; break;
			 }
			 return key;
	}

	/**
	 * Maps an email label to its constant; any unknown label returns 0, the same value as
	 * TYPE_CUSTOM.
	 */
	public static int getEmailType(String type) {
		// Custom|Home|Work|Other|Mobile
		int i = 0;
		 if(type.equals("Custom")) {
			 i = ContactsContract.CommonDataKinds.Email.TYPE_CUSTOM;//0
		 } else if(type.equals("Home")) {
			 i = ContactsContract.CommonDataKinds.Email.TYPE_HOME;//1
		 } else if(type.equals("Work")) {
			 i = ContactsContract.CommonDataKinds.Email.TYPE_WORK;//2
		 } else if(type.equals("Other")) {
			 i = ContactsContract.CommonDataKinds.Email.TYPE_OTHER;//3
		 } else if(type.equals("Mobile")) {
			 i = ContactsContract.CommonDataKinds.Email.TYPE_MOBILE;//4
		 }
		 return i;
	}


	/**
	 * After KekuUtil.stripSymbols, a leading "+1" loses only the plus: "+15550100123" becomes
	 * "15550100123". Any other leading plus is replaced by "011": "+442071234567" becomes
	 * "011442071234567". Numbers without a plus are returned as stripped.
	 */
	public static String Phone2Number(String Phone) {
		String s = KekuUtil.stripSymbols(Phone);
		if(s.startsWith("+1")) {
			s = s.substring(1);
		} else if(s.startsWith("+")) {
			s="011"+s.substring(1);
		}
		return s;
	}

	/**
	 * Removes each listed character or pair everywhere in the text, in the order shown: "+1 (555)
	 * 010-0123" loses its brackets, dash and spaces first, then "+1", giving "5550100123".
	 */
	public static String Phone3Number(String Phone) {
		return Phone.replace("(", "").replace(")", "").replace("-", "").replace(" ", "").replace("|", "").replace("\\", "").replace("/", "").replace("'", "").replace("+1", "").replace("+", "").replace("#", "").replace("*", "");
	}
	
	/**
	 * Formats the current time with a 24-hour clock in the device's default time zone.
	 */
	public static String getDateTime() {
		  // get date time in custom format
		  SimpleDateFormat dateFormat = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss");
		  Date date = new Date();
		  return dateFormat.format(date);
		}
	
	/**
	 * Builds the upload text for every contact in the static contact tables, which must be filled
	 * first. The result is a comma-separated list of objects without outer brackets, ready for the
	 * data array in UploadContacts. Example: a name "A B" with one phone gives {"fn":"A ",
	 * "ln":"B", "co":"","id":7,"cid":"","e":[], "p":[{"t":"Phone","n":"..."}]}. fn carries the
	 * middle name, here empty, after a space.
	 */
	public static String ContactsToJSON(Context _context) {

		
		  Enumeration<String>keys;
		  StringBuilder cmdString = new StringBuilder();


		  String Comma="";
		  
		  // Keys are device contact ids, inserted as bare JSON numbers in "id", so they must be
		  // numeric.
		  keys = KekuApi.contactNames.keys();
		  while(keys.hasMoreElements()){ 
				String fName = ""; 
				String lName = "";
				String OrgName = "";
				String key = keys.nextElement();
				
				Object value = (Object)KekuApi.contactNames.get(key);
				if(value!=null) {
					fName = ContactName.getname(value.toString(), ContactName.NAMEFIRST);
					lName = ContactName.getname(value.toString(), ContactName.NAMELAST);
				}
				
		    	// With no first or last name, the organization is read from the Data table so that
		    	// a contact with only a company name still uploads a name.
		    	if(fName.equals("") && lName.equals("")) {//this is for only organizations without names
		    		//query contact organization
		    		String Where_orgs = ContactsContract.Data.CONTACT_ID + " = " + key+" AND " + 
								ContactsContract.Data.MIMETYPE + " = '" 
		    			           +ContactsContract.CommonDataKinds.Organization.CONTENT_ITEM_TYPE+"'";
		    		Cursor cr_orgs = _context.getContentResolver().query(ContactsContract.Data.CONTENT_URI, null, Where_orgs, null, null);
		    		if (cr_orgs.moveToFirst()) {
		    			OrgName = cr_orgs.getString(cr_orgs.getColumnIndex(ContactsContract.CommonDataKinds.Organization.DATA));
		    		}
		    		cr_orgs.close();
		    	} else {
		    		OrgName = "";
		    	}

		    	// A value in contactOrg replaces any organization found above.
		    	Object OrgNameObj = (Object)KekuApi.contactOrg.get(key);
		    	if(OrgNameObj!=null) {
		    		OrgName = OrgNameObj.toString();
		    	}
		    	
				//name
				String contactInfo = Comma+"{\"fn\":\""+KekuUtil.prepForJSON(fName)+"\", \"ln\":\""+KekuUtil.prepForJSON(lName)+"\", "+
									  "\"co\":\""+KekuUtil.prepForJSON(OrgName)+"\","+
									  "\"id\":"+key+","+
									  "\"cid\":\"\",";
				// Comma is set after the first contact, so objects are separated but no comma
				// leads the list.
				Comma = ",";
				int i;
		    	//emails array
		    	contactInfo += "\"e\":[";
		    	String EmailType;
		    	String EmailAddress;
		    	String Comma2 = "";
		    	ArrayList<String> emails = KekuApi.contactEmails.get(key);
		    	if(emails!=null) {
					for(i=0;i<emails.size();i++) {
						 // Every email gets the fixed type "Email"; empty or null addresses are
						 // skipped.
						 EmailType = "Email";
						 EmailAddress = emails.get(i);
				    	if (EmailAddress != null && !EmailAddress.equals("")){
				    		contactInfo += Comma2+"{\"t\":\""+KekuUtil.prepForJSON(EmailType)+"\",\"a\":\""+KekuUtil.prepForJSON(EmailAddress)+"\"}";
				    		Comma2 = ",";
				    	}
					}
		    	}
		    	
		    	//phones array
		    	contactInfo += "], \"p\":[";
		    	String PhoneType;
		    	String PhoneNumber;
		    	String Comma3 = "";
		    	ArrayList<String> phones = KekuApi.contactPhones.get(key);
		    	if(phones!=null) {
					for(i=0;i<phones.size();i++) {
						 // Every phone gets the fixed type "Phone", and its number passes through
						 // Phone2Number; empty or null numbers are skipped.
						 PhoneType = "Phone";
						 PhoneNumber = phones.get(i);
				    	if (PhoneNumber != null && !PhoneNumber.equals("")){
				    		contactInfo += Comma3+"{\"t\":\""+KekuUtil.prepForJSON(PhoneType)+"\",\"n\":\""+KekuUtil.prepForJSON(Phone2Number(PhoneNumber))+"\"}";
				    		Comma3 = ",";
				    	}
					}
		    	}
		    	
		    	//finish each contact array
		    	contactInfo += "]}";
		    	cmdString.append(contactInfo);
		   }
		  return cmdString.toString();
	}
	
	/**
	 * Builds the upload JSON for one contact being edited. The server id comes from
	 * ContSyncDbHandler.getKekuId, so _contactid must parse as a long. Email and phone rows that
	 * are blank or marked "del" are left out, and row types come from the labels on their type
	 * buttons. Both database handlers are closed before returning.
	 */
	public static String ContactToJSON(ContactDetails contact) {
		ContSyncDbHandler db = new ContSyncDbHandler(contact._context);
		ServSyncDbHandler sdb = new ServSyncDbHandler(contact._context);
		StringBuilder cmdString = new StringBuilder();
		//name
		cmdString.append("{\"fn\":\""+KekuUtil.prepForJSON(contact.fName)+"\", \"ln\":\""+KekuUtil.prepForJSON(contact.lName)+"\", "+
								"\"co\":\""+KekuUtil.prepForJSON(contact.OrgName)+"\","+
								"\"id\":"+contact._contactid+","+
								"\"cid\":\""+db.getKekuId(Long.parseLong(contact._contactid))+"\","+
								"\"e\":[");
		String Comma = "";
		int i;
		for(i=0;i<contact.email.size();i++) {
			if (!contact.email.get(i).txtEmail.getText().toString().trim().equals("") && 
					 !contact.email.get(i).changeStatus.equals("del")) {
				cmdString.append(Comma + "{\"t\":\"" + KekuUtil.prepForJSON(contact.email.get(i).btnEmailType.getText().toString()) + 
						 "\",\"a\":\"" + KekuUtil.prepForJSON(contact.email.get(i).txtEmail.getText().toString()) + "\"}");
				Comma = ",";
			}
		}
		
		//phones
		cmdString.append("], \"p\":[");
    	Comma="";
		for(i=0;i<contact.phone.size();i++) {
			if (!contact.phone.get(i).txtPhone.getText().toString().trim().equals("") &&
					 !contact.phone.get(i).changeStatus.equals("del")){
				String phone_num = contact.phone.get(i).txtPhone.getText().toString();
				String phone_num2 = Phone2Number(contact.phone.get(i).txtPhone.getText().toString());
				
				// A converted number of ten characters or fewer gets getCountryCode's value for
				// the typed text in front of the converted digits.
				if(phone_num2.length()<=10) {
					phone_num = sdb.getCountryCode(phone_num) + phone_num2;
				}
				cmdString.append(Comma + "{\"t\":\"" + KekuUtil.prepForJSON(contact.phone.get(i).btnPhoneType.getText().toString()) +"\",\"n\":\"" + KekuUtil.prepForJSON(phone_num) +"\"}");
				Comma = ",";
			}
		}
		db.close();
		sdb.close();
		
		//finish each contact array
    	cmdString.append("]}");
    	
    	return cmdString.toString();
	}
	
	/**
	 * Makes sure the app's own contact exists with its support email and numbers. With no stored
	 * id it searches by the two display names, and otherwise by _id. If it is missing, it creates
	 * and saves the contact, then queries again to store the new id. If it exists, it marks one
	 * older number for deletion, adds any missing numbers, saves, and stores the id again.
	 */
	public static void AddKekuContact(Context _context) {
		
		KeKuContactID = Long.parseLong(Settings.getKeKuContactID(_context));
		String Where;
		if(KeKuContactID.longValue()==0) {
			Where="display_name='KeKu' or display_name='KeKu Support'";
		} else {
			Where="_id="+KeKuContactID;
		}
	    String[] projection = { ContactsContract.Contacts._ID, ContactsContract.Contacts.LOOKUP_KEY, ContactsContract.Contacts.DISPLAY_NAME};
	    
	    boolean user_exists = false;
	    Cursor cursor = _context.getContentResolver().query(ContactsContract.Contacts.CONTENT_URI, projection, Where, null, null);
	    if(cursor!=null) {
	    	// moveToNext also places the cursor on the first row, which the else branch below
	    	// reads.
	    	user_exists = cursor.moveToNext();
	    }
	    if(!user_exists) {
		   ContactDetails contact = new ContactDetails(_context, "-1", "-1", true);
	   	   contact.fName = "KeKu";
	   	   contact.lName = "";
	   	   ContactDetails.ContactEmail email = contact.new ContactEmail(_context);
		   email.EmailType = ContactsContract.CommonDataKinds.Email.TYPE_CUSTOM;
		   email.txtEmail.setText("support@voip-api.example");
		   email.btnEmailType.setText("Email");
		   contact.email.add(email);
		   ContactDetails.ContactPhone phone = contact.new ContactPhone(_context);
		   phone.PhoneType = ContactsContract.CommonDataKinds.Phone.TYPE_CUSTOM;
		   phone.txtPhone.setText("55500");
		   phone.btnPhoneType.setText("SMS");
		   phone.changeStatus = "new";
		   phone.PhoneID = "-1";
		   contact.phone.add(phone);
		   
		   ContactDetails.ContactPhone phone2 = contact.new ContactPhone(_context);
		   phone2.PhoneType = ContactsContract.CommonDataKinds.Phone.TYPE_CUSTOM;
		   phone2.txtPhone.setText("1-555-010-0199");
		   phone2.btnPhoneType.setText("Phone");
		   phone2.changeStatus = "new";
		   phone2.PhoneID = "-1";
		   contact.phone.add(phone2);
		   
		   contact.Save();
		   // The contact id is assigned only when the contact is saved, so the same selection is
		   // run again to learn it.
		   cursor = _context.getContentResolver().query(ContactsContract.Contacts.CONTENT_URI, projection, Where, null, null);
		    if (cursor!=null && cursor.moveToNext()) {
			   KeKuContactID = cursor.getLong(0);
			   Settings.setAddedKeKuContact(_context, true);
		       Settings.setKeKuContactID(_context, ""+KeKuContactID);
		    }
		    if(cursor!=null) {
			    cursor.close();
		    }
	    }
	    else
	    {
	    	KeKuContactID = cursor.getLong(0);
	    	// SQL expression that strips dashes, dots, spaces and brackets from data1, so the
	    	// stored formatting of a number does not defeat the comparisons below.
	    	String formatPhoneInQuery = "replace(replace(replace(replace(replace(data1,'-',''),'.',''),' ',''),'(',''),')','')";
	    	ContactDetails contact = new ContactDetails(_context, ""+KeKuContactID, cursor.getString(1), false);
	    	
	    	String[] projection1 = { ContactsContract.CommonDataKinds.Phone._ID, ContactsContract.CommonDataKinds.Phone.TYPE, ContactsContract.CommonDataKinds.Phone.DATA, ContactsContract.CommonDataKinds.Phone.CONTACT_ID, ContactsContract.CommonDataKinds.Phone.LABEL, ContactsContract.CommonDataKinds.Phone.RAW_CONTACT_ID, ContactsContract.CommonDataKinds.Phone.LOOKUP_KEY};
	    	
		    Where = ContactsContract.CommonDataKinds.Phone.CONTACT_ID + " = " + KeKuContactID +"" + " and "+formatPhoneInQuery+" like '%5550100188'";
		    Cursor cr_phones = _context.getContentResolver().query(ContactsContract.CommonDataKinds.Phone.CONTENT_URI, projection1, Where, null, null);

		    // Only the first matching row is used, and only the in-memory phone row with the same
		    // id is marked "del"; Save then removes it.
		    if(cr_phones.moveToNext()){
		    	for(int i=0;i<contact.phone.size();i++) {
		    		if(contact.phone.get(i).PhoneID.equals(cr_phones.getString(0))) {
		    			contact.phone.get(i).changeStatus = "del";
		    			break;
		    		}
		    	} 
		    }
		    cr_phones.close();
		    
		    Where = ContactsContract.CommonDataKinds.Phone.CONTACT_ID + " = " + KeKuContactID +"" + " and "+formatPhoneInQuery+" = '55500'";
		    cr_phones = _context.getContentResolver().query(ContactsContract.CommonDataKinds.Phone.CONTENT_URI, projection1, Where, null, null);
		    // The short number is added only when no row of this contact already holds it, so
		    // repeated calls do not duplicate it.
		    if(!cr_phones.moveToNext()){
		    	ContactDetails.ContactPhone phone = contact.new ContactPhone(_context);
		 	    phone.PhoneType = ContactsContract.CommonDataKinds.Phone.TYPE_CUSTOM;
		 	    phone.txtPhone.setText("55500");
		 	    phone.changeStatus = "new";
		 	    phone.PhoneID = "-1";
		 	    phone.btnPhoneType.setText("SMS");
		 	    contact.phone.add(phone);
		    }
		    cr_phones.close();
		    
		    Where = ContactsContract.CommonDataKinds.Phone.CONTACT_ID + " = " + KeKuContactID +"" + " and "+formatPhoneInQuery+" like '%5550100199'";
		    cr_phones = _context.getContentResolver().query(ContactsContract.CommonDataKinds.Phone.CONTENT_URI, projection1, Where, null, null);
		    if(!cr_phones.moveToNext()){
			    ContactDetails.ContactPhone phone = contact.new ContactPhone(_context);
			    phone.PhoneType = ContactsContract.CommonDataKinds.Phone.TYPE_CUSTOM;
			    phone.txtPhone.setText("1-555-010-0199");
			    phone.btnPhoneType.setText("Phone");
			    phone.changeStatus = "new";
			    phone.PhoneID = "-1";
			    contact.phone.add(phone);
		    }
		    cr_phones.close();
		    
		    // One Save writes the deletion and both possible additions together.
		    contact.Save();
		    
			Where="_id="+KeKuContactID;
		    projection = new String[]{ ContactsContract.Contacts._ID, ContactsContract.Contacts.LOOKUP_KEY, ContactsContract.Contacts.DISPLAY_NAME};
			cursor = _context.getContentResolver().query(ContactsContract.Contacts.CONTENT_URI, projection, Where, null, null);
			if (cursor!=null && cursor.moveToNext()) {
				KeKuContactID = cursor.getLong(0);
				Settings.setAddedKeKuContact(_context, true);
	       		Settings.setKeKuContactID(_context, ""+KeKuContactID);
		    }
	    
	    }
		if(cursor!=null) {
			cursor.close();
		}
		
		
	}
	
	/**
	 * Adds a phone with a label made of the fixed prefix plus phoneLabel to the app's own contact.
	 * It first checks that the stored id still exists, and if not, resets it and lets
	 * AddKekuContact recreate it. The number is added only when no row of that contact holds
	 * exactly this text.
	 */
	public static void AddPhoneToKekuContact(Context _context, String phoneNumber, String phoneLabel) {
		KeKuContactID = Long.parseLong(Settings.getKeKuContactID(_context));
		String Where;
		boolean user_exists = false;
		String lookupKey = "";
		String[] projection;
		if(KeKuContactID.longValue()!=0) {
			Where="_id="+KeKuContactID;
		    projection = new String[]{ ContactsContract.Contacts._ID, ContactsContract.Contacts.LOOKUP_KEY, ContactsContract.Contacts.DISPLAY_NAME};
			Cursor cursor = _context.getContentResolver().query(ContactsContract.Contacts.CONTENT_URI, projection, Where, null, null);
			
			user_exists = cursor.moveToNext();
			if(user_exists) {
				lookupKey = cursor.getString(1);
			}
			cursor.close();
		} 
		
		// In this case lookupKey stays empty and is passed on like that to the ContactDetails
		// built below.
		if(!user_exists) {//doesn't exist, reset the stored id
			KeKuContactID = (long) 0;
			Settings.setKeKuContactID(_context, "0");
			//re-create the contact and refresh KeKuContactID
			AddKekuContact(_context);
		}
		
		// Skipped when recreating the contact did not yield an id, so nothing is saved without a
		// contact to attach it to.
		if(KeKuContactID.longValue()!=0) {
		
	    	projection = new String[]{ ContactsContract.CommonDataKinds.Phone._ID, ContactsContract.CommonDataKinds.Phone.TYPE, ContactsContract.CommonDataKinds.Phone.DATA, ContactsContract.CommonDataKinds.Phone.CONTACT_ID, ContactsContract.CommonDataKinds.Phone.LABEL, ContactsContract.CommonDataKinds.Phone.RAW_CONTACT_ID, ContactsContract.CommonDataKinds.Phone.LOOKUP_KEY};
	    	Where = ContactsContract.CommonDataKinds.Phone.CONTACT_ID + " = " + KeKuContactID +"" + " and data1 = ?";
	    	// The number is bound as a selection argument and compared as typed, without the
	    	// format stripping that AddKekuContact applies.
	    	Cursor cr_phones = _context.getContentResolver().query(ContactsContract.CommonDataKinds.Phone.CONTENT_URI, projection, Where, new String[]{ String.valueOf(phoneNumber) }, null);
		    if(!cr_phones.moveToNext()){
		    	ContactDetails contact = new ContactDetails(_context, ""+KeKuContactID, lookupKey, false);
		    	ContactDetails.ContactPhone phone = contact.new ContactPhone(_context);
		 	    phone.PhoneType = ContactsContract.CommonDataKinds.Phone.TYPE_CUSTOM;
		 	    phone.txtPhone.setText(phoneNumber);
		 	    phone.btnPhoneType.setText("KeKu-"+phoneLabel);
		 	    phone.changeStatus = "new";
		 	    phone.PhoneID = "-1";
		 	    contact.phone.add(phone);
		 	    
		 	    contact.Save();
		    }
		    cr_phones.close();
		 
		}	
	} 
	
	// random port in the range 10000..65535
	public static int generateRandomSipPort() {
		Random random = new Random();
		int minPort = 10000;
		// Example: a random 70000 gives 70000 % 55536 = 14464, so the port is 24464.
		int range = 55535 + 1;
		return minPort + Math.abs(random.nextInt()) % range;
	}
	
	
	/**
	 * Status and one id from a single upload.
	 */
	public static class ContactUploadResult {
		public String UploadStatus="";
		public String ID="";
	}
	
	/**
	 * IDs and KekuIDs are filled in step, so the same index links a device contact id to its
	 * server id.
	 */
	public static class ContactsUploadResult {
		public String UploadStatus="";
		public ArrayList<String> IDs=new ArrayList<String> ();
		public ArrayList<String> KekuIDs = new ArrayList<String> ();
	}

	/**
	 * An empty err means no error. GetSmartDial never fills PhoneID.
	 */
	public static class GetSmartDialResult {
		public String UploadStatus="";
		public String PhoneID="";
		public String Smartdial="";
		public String CountryID="";
		public String err = "";
	}
	
	/**
	 * Splits a display name into parts. The parts are kept in static fields that are reset on each
	 * call, so calls from several threads at once can see each other's values.
	 */
	public static class ContactName
	{
		public static final int NAMEFIRST = 0;
		public static final int NAMELAST = 1;
		public static final int NAMEMIDDLE = 2;
		
		public static String fName = "";
		public static String lName = "";
		public static String mName = "";
		
		/**
		 * Returns the first name with the middle name after a space for NAMEFIRST, the last name
		 * for NAMELAST, and "" for any other part or an empty name.
		 */
		public static String getname(String name, int NamePart)
		{
			String ret;
			
			fName = "";lName = "";mName = "";
			
			if(name == null || name.equals(""))
				ret = "";
			else
		   	{
		   		// A comma means "Last, First Middle": "A, B C" gives last A, first B and middle C,
		   		// so NAMEFIRST returns "B C".
		   		int PosComma = name.indexOf(",");
		   		if(PosComma>=0)
		   		{
		   			lName = name.substring(0, PosComma).trim();
		   			if(PosComma==name.length()-1) fName = "";
		   			else {
		   				fName = name.substring(PosComma+1).trim();//check for middle name
		   				int PosSpace = fName.indexOf(" ");
		   				if(PosSpace>=0) {
		   					mName = fName.substring(PosSpace).trim();
		   					fName = fName.substring(0, PosSpace).trim();
		   				}
		   			}
		   		}
		   		else
		   		{
		   			// Otherwise the order is "First Middle Last": "B C D" gives first B, middle C
		   			// and last D, while "B D" gives first B, last D and NAMEFIRST "B " with a
		   			// trailing space. With four words, everything after the middle name stays in
		   			// the last name.
		   			int PosSpace = name.indexOf(" ");
		   			if(PosSpace>=0) 
		   			{
		   				fName = name.substring(0, PosSpace).trim();
		   				lName = name.substring(PosSpace).trim();
		   				PosSpace = lName.indexOf(" ");
		   				if(PosSpace>=0) {
		   					mName = lName.substring(0, PosSpace).trim();
		   					lName = lName.substring(PosSpace).trim();
		   				}
		   			}
		   			else
		   			{
		   				fName = name;
		   			}
		   		}
		   		ret = "";
		   		
		   		// NAMEMIDDLE has no case here, so asking for it returns "".
		   		switch(NamePart)
		   		{
		   			case NAMEFIRST: ret = fName+" "+mName; break;
		   			case NAMELAST: ret = lName; break;
		   			}
		   		}
			return ret;
		}
	}
	/**
	 * Tables keyed by device contact id that ContactsToJSON reads: display name, organization,
	 * emails and phones. They must be filled before it runs.
	 */
	public static Hashtable<String, String> contactNames;
	public static Hashtable<String, String> contactOrg;
	public static Hashtable<String, ArrayList<String>> contactEmails;
	public static Hashtable<String, ArrayList<String>> contactPhones;
	
	/**
	 * Set by Authenticate from the reply's turn_server field.
	 */
	public static String turnServer = "";
	
	public static boolean passwordChanged = false;
	public static boolean sipWasRegistered = false;

	/**
	* Handles the result of a Facebook invite dialog.
	*/
	public static class FBInviteListener implements FacebookInviteSender.OnCompleteListener {

		/**
		 * Facebook friends offered in the dialog this listener belongs to.
		 */
		private final Collection<FacebookFriend> invitedFriends;
		private final Context context;
		private final Session session;
		/**
		 * Leaves context and session null; they are passed on like that to
		 * setFBFriendsInvitedAsync when the dialog returns values.
		 */
		public FBInviteListener(Collection<FacebookFriend> invitedFriends) {
			this.invitedFriends = invitedFriends;
			this.context=null;
			this.session=null;
		}
		public FBInviteListener(Collection<FacebookFriend> invitedFriends, Context context, Session session) {
			this.invitedFriends = invitedFriends;
			this.context=context;
			this.session=session;
		}
		
        /**
         * When the dialog returns values, collects the recipient ids and reports them through
         * setFBFriendsInvitedAsync, which may open the next dialog. The error is only logged and
         * does not stop the report.
         */
        @Override
        public void onComplete(Bundle values, FacebookException error) {
                if (values != null) {
                	String rqst = values.getString("request");
                	JSONArray fbids = new JSONArray();
                	// Recipients arrive under keys "to[0]", "to[1]" and so on; collecting stops at
                	// the first missing index, so two recipients give two ids.
                	for(int i=0;values.containsKey("to["+i+"]");i++) {
                		fbids.put(values.getString("to["+i+"]"));
                	}
                	setFBFriendsInvitedAsync(context, rqst, fbids, session);
                }
                if (error == null) {
                        Log.i("org.IxroRen", "Facebook invite status response: OK");
                } else {
                        Log.i("org.IxroRen", "Facebook invite status response: FAIL {}" + error.toString());
                }
        }
}

}
