/*
 * Runs the background calling service and holds it as a static singleton, which callers reach
 * through getInstance, since onBind returns null. onCreate reads SIP credentials from KekuApi, or
 * from stored preferences when any is missing. It then builds a SIPClient with a self-signed
 * certificate that is cached in a private file, schedules a minute-by-minute alarm to
 * KeepAliveReceiver, and posts the status-bar notification. SIP events arrive through SipObserver,
 * which forwards them to one optional CallingStateObserver and maps call states to notification
 * icon levels. The public call methods delegate to the SIPClient, so they need onCreate to have
 * run first.
 */
package org.IxroRen;

import android.app.AlarmManager;
import android.app.Notification;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.app.Service;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.media.AudioManager;
import android.media.MediaPlayer;
import android.media.RingtoneManager;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.net.Uri;
import android.net.wifi.WifiManager;
import android.os.Build;
import android.os.Handler;
import android.os.IBinder;
import android.os.Vibrator;
import android.preference.PreferenceManager;
import android.support.v4.app.NotificationCompat;
import android.telephony.TelephonyManager;
import android.util.Log;

import de.timroes.base64.Base64;
import de.torrelio.sip.SipManager;
import de.torrelio.sipdemo.SIPClient;
import de.torrelio.sipdemo.SIPClientObserver;

import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.ObjectInputStream;
import java.io.ObjectOutputStream;
import java.lang.reflect.InvocationTargetException;
import java.lang.reflect.Method;
import java.math.BigInteger;
import java.security.KeyPair;
import java.security.KeyPairGenerator;
import java.security.SecureRandom;
import java.security.Security;
import java.security.cert.CertificateEncodingException;
import java.security.cert.X509Certificate;
import java.text.ParseException;
import java.util.Date;
import java.util.Random;

import jax.sip.InvalidArgumentException;
import jax.sip.SipException;

import org.bouncycastle.asn1.x509.BasicConstraints;
import org.bouncycastle.asn1.x509.ExtendedKeyUsage;
import org.bouncycastle.asn1.x509.KeyPurposeId;
import org.bouncycastle.asn1.x509.KeyUsage;
import org.bouncycastle.asn1.x509.X509Extensions;
import org.bouncycastle.jce.X509Principal;
import org.bouncycastle.jce.provider.BouncyCastleProvider;
import org.bouncycastle.x509.X509V3CertificateGenerator;

public class KekuService extends Service {
	
	// Incall notification
    private static final int INCALL_NOTIF_ID = 2;
    
	public final static String TAG = "KeKuService";
	private static KekuService instance = null;
	/**
	 * Icon levels are stored in Notification.iconLevel to pick a level of the status_level
	 * drawable; IC_LEVEL_GREEN and IC_LEVEL_INCALL are both 4, so they select the same image.
	 */
	static final int NOTIFICATION_ID   = 1;
	static final int IC_LEVEL_BLUE     = 0;
	static final int IC_LEVEL_GREEN    = 4;
	static final int IC_LEVEL_RED      = 2;
	static final int IC_LEVEL_OFFLINE  = 3;
	static final int IC_LEVEL_INCALL   = 4;
	
	private SharedPreferences mPref;
	private PendingIntent mNotificationContentIntent;
	private Notification mNotification;
	private Notification mIncallNotif;
	NotificationManager mNotificationManager;
	private String mNotificationTitle;	
	final String NOTIFICATION_TITLE = "KeKu";	

    private static String RING_SND = "/data/data/org.IxroRen/files/oldphone_mono.wav";
	private static String RINGBACK_SND = "/data/data/org.IxroRen/files/ringback.wav";
    MediaPlayer mRingerPlayer;
    Vibrator mVibrator;
    private AudioManager mAudioManager;

    /**
     * Same value as NOTIFICATION_ID, so showIcon shows and hides the same notification that
     * sendNotification replaces.
     */
    private static final int NOTIF_ID   = 1;
	
    // Alarm used to regularly send a "keep alive" request
    private static Intent alarmIntent = null;
    /**
     * Static, so the alarm objects are shared by every instance and are rebuilt by each onCreate.
     */
    private static PendingIntent pendingIntentRegister = null;
    private static AlarmManager alarmManager = null;
    
    private String username;
    private String password;
    private String domain;
    private String sipInstanceId;
    
	// SIP client
	private SIPClient sipClient;	
		
	// Observer of the state of the client
	public SipObserver sipClientObserver = new SipObserver();
    public CallingStateObserver callingStateObserver = null;
	    
    /**
     * Returns null, with an error log, before onCreate assigns the instance and after onDestroy
     * clears it, so every caller must check for null.
     */
    public static KekuService getInstance() {
		
    	if(instance == null) {
    		Log.e(TAG, "KeKu service not instanciated yet");    		    		
    	}
		return instance;
	}

	@Override
	public void onCreate() {
		super.onCreate();			
		
		Log.e(TAG, "=====KEKU SERVICE START=====");
		
		// Passing true rereads R.xml.preferences, but only keys without a stored value get a
		// default, so user settings are kept.
		PreferenceManager.setDefaultValues(this, R.xml.preferences, true);
		mPref = PreferenceManager.getDefaultSharedPreferences(getApplicationContext());
		
		// Read SIP parameters
		username = KekuApi.LoginSip;
		domain = KekuApi.mDomain;
		password = KekuApi.password;
		// read the device id
		if(KekuApi.mDeviceID == null || KekuApi.mDeviceID.isEmpty() ) {
			// Stores the telephony device id into the shared KekuApi.mDeviceID, and only when none
			// is set yet.
			getDeviceId_2();
		}

		// The instance id is persisted through Settings, so a new one is made only on first start
		// or when the stored one is empty.
		sipInstanceId = Settings.getSipInstanceID(getApplicationContext());
		if(sipInstanceId == null || sipInstanceId.isEmpty()) {
			sipInstanceId = createInstanceID(16);			
		}
				
		Log.e(TAG, "read creds: " + username+"@"+domain+" sip.instance: "+sipInstanceId);		
		
		// If any of the three credentials is null or empty, each is reread from preferences, using
		// the current value as the default. silentMode is then set, so notifyWrapper drops later
		// notifications.
		if ((username == null) || (username.isEmpty()) ||
			(domain == null) || (domain.isEmpty()) ||			
			(password == null) || (password.isEmpty())
		   ) {
			// Fall back on the stored preferences
			username = mPref.getString(getString(R.string.pref_username_key), username);
			password = mPref.getString(getString(R.string.pref_passwd_key),   password);
			domain = mPref.getString(getString(R.string.pref_domain_key),   domain);
			// No connection to KeKu
			setSilentMode(true);
			Log.e(TAG, "re-read creds: " + username+"@"+domain+" sip.instance: "+sipInstanceId);		

		} else { // Correct SIP parameters 
			setSilentMode(false);
		}		
		
		// Save instance of this service
		instance = this;
		
        // Create sip client 
		sipClient = SIPClient.createInstance(this, getCertificate());				
		sipClient.setSipObserver(sipClientObserver );
		
		// Create Sip profile only if connected
		ConnectivityManager cm = (ConnectivityManager)getSystemService(Context.CONNECTIVITY_SERVICE);
		NetworkInfo netInfo = cm.getActiveNetworkInfo();
		// The profile is set up only with an active network and a non-empty username. Otherwise
		// the client has no local profile, and reInitConnection initializes one later.
		if ( (netInfo != null && netInfo.isConnected() ) &&
			 ( username!= null && !username.equals("")) 			
		   ) {
	        	sipClient.initializeLocalProfile(
				 	username, domain, password , sipInstanceId);
				sipClient.setTurnServer(KekuApi.turnServer);
		}
		
		// Create an Intent to send the keep-alive request	
		
		alarmIntent = new Intent( this, KeepAliveReceiver.class );
		// Fixed request code and no flags, so a later onCreate gets the same PendingIntent, and
		// setRepeating replaces the earlier alarm instead of adding one.
		pendingIntentRegister = PendingIntent.getBroadcast(this, 234324243, alarmIntent, 0);
		alarmManager = (AlarmManager)getSystemService(ALARM_SERVICE);
		// A trigger time of 0 is already past, so the first broadcast fires at once, then every
		// 60*1000 = 60000 ms, waking the device.
		alarmManager.setRepeating(AlarmManager.RTC_WAKEUP, 0, 60*1000, pendingIntentRegister );
		mNotificationTitle = getString(R.string.app_name);
		
		// Dump system information in the logs
		Log.i( TAG , " ==== Phone information dump ====" );
		dumpDeviceInformation();
		dumpInstalledKekuInformation();
		
		// Pending intent for the notification, to open the app
		Intent notificationIntent = new Intent(this, SplashScreen.class);
	   // The following flags is to make sure that if the activity is in existence, this activity will be called
		notificationIntent.addCategory(Intent.CATEGORY_LAUNCHER);
		notificationIntent.setAction(Intent.ACTION_MAIN);			
		// SINGLE_TOP with the launcher action and category makes a tap on the notification reuse
		// an existing top activity instead of stacking a new one.
		notificationIntent.addFlags(Intent.FLAG_ACTIVITY_SINGLE_TOP);
		mNotificationContentIntent = PendingIntent.getActivity(this, 0, notificationIntent, 0);
		
		mNotificationManager = (NotificationManager)getSystemService(NOTIFICATION_SERVICE);

		// Notification 
		NotificationCompat.Builder builder = new NotificationCompat.Builder(this);
		mNotification = builder
					  .setContentIntent(mNotificationContentIntent)
					  .setSmallIcon(R.drawable.status_level)
					  .setTicker("")
					  .setWhen(System.currentTimeMillis())
					  .setAutoCancel(true)
					  .setContentTitle(NOTIFICATION_TITLE)
					  .setContentText("").build();
		// Starts at the offline level (3) and is posted directly, bypassing notifyWrapper, so it
		// shows even when silentMode was just set.
		mNotification.iconLevel = IC_LEVEL_OFFLINE;
		mNotificationManager.notify(NOTIFICATION_ID, mNotification);
		
        mWifiManager = (WifiManager)getSystemService(WIFI_SERVICE);
        mWifiLock = mWifiManager.createWifiLock(WifiManager.WIFI_MODE_FULL, getPackageName()+"-wifi-call-lock");
        // Not reference-counted, so one release in onDestroy frees the lock however many times it
        // was acquired.
        mWifiLock.setReferenceCounted(false);
        
        try {        
			// If startForeground is not found, the exception skips the stopForeground lookup, and
			// both fields stay null. The compat wrappers then fall back; mSetForeground is never
			// looked up, so its branches are skipped.
			mStartForeground = getClass().getMethod("startForeground", mStartFgSign);
			mStopForeground = getClass().getMethod("stopForeground", mStopFgSign);
		} catch (NoSuchMethodException e) {
	        Log.e(TAG, e.toString()+ " Couldn't find startGoreground or stopForeground");
		}
		
		Log.w(TAG, "callingStateObserver empty");

	}	

    /**
     * Only one observer is held; a new one replaces the old one.
     */
    public void setCallingStateObserver(CallingStateObserver observer) {
        callingStateObserver = observer;
        Log.w(TAG, "callingStateObserver set");
    }

    public void removeCallingStateObserver() {
        Log.w(TAG, "callingStateObserver removed");
        callingStateObserver = null;
    }

    // Create a string of random chars for the SIP instance ID
    private String createInstanceID(int len) {
    	
    	// Create a random string
    	Random r = new Random();
		StringBuffer sb = new StringBuffer(); 
		while(sb.length() < len ){
			sb.append(Integer.toHexString(r.nextInt()));
		}
		
		String retVal =  "\"" + sb.toString().substring(0, len) + "\"";
		
		// Save in the preference
		Settings.setSipInstanceId(getApplicationContext(), retVal);
		
        Log.i(TAG, "sip instance id "+retVal+" is created & saved successfully");
    	return retVal;
    }    	
	
	// TLS certificate gen	
	public String getCertificate(){
		
		String certificate = "";
        X509Certificate cert = null;
        
        try {
            FileInputStream fis = openFileInput("certificate");
            ObjectInputStream is = new ObjectInputStream(fis);
            cert = (X509Certificate) is.readObject();
            is.close();
        } catch (Exception e) {
            e.printStackTrace();
        }

        if (cert != null) {
            Log.i("TLS", "Certificate loaded OK");
            try {
			    certificate = Base64.encode(cert.getEncoded());	
			} catch (CertificateEncodingException e) {
				e.printStackTrace();
			}
        } else {
		    try {
		    
		    	// Security
		    	Security.addProvider(new BouncyCastleProvider());

		    	// Key		    	
		    	KeyPairGenerator kpGen = KeyPairGenerator.getInstance("RSA");
		    	// 1024-bit RSA pair; only the certificate is written to disk, so the private key
		    	// lives only in this call.
		    	kpGen.initialize(1024, new SecureRandom());
		    	KeyPair pair = kpGen.generateKeyPair();			
 		    		    		    		    	
		        // Certificate dates
		        Date beginDate = new Date();
		        Date endDate = new Date( );
		        beginDate.setYear(2014 - 1900);
		        endDate.setYear(2024 - 1900);

		        // Certificate attributes
		        X509V3CertificateGenerator certGen = new X509V3CertificateGenerator();
		        // The current time in milliseconds serves as the serial number, so each generation
		        // gets a different serial.
		        certGen.setSerialNumber(BigInteger.valueOf(System.currentTimeMillis()));
		        // Issuer and subject are the same name and the certificate is signed with its own
		        // private key, making it self-signed.
		        certGen.setIssuerDN(new X509Principal("CN=Keku"));
		        certGen.setNotBefore(beginDate);
		        certGen.setNotAfter(endDate);			
		        certGen.setSubjectDN(new X509Principal("CN=Keku"));
		        certGen.setPublicKey(pair.getPublic());
		        certGen.setSignatureAlgorithm("SHA256WithRSAEncryption");	
		         
		        // All three extensions are marked critical: the certificate is not a CA, its key
		        // use is signature and key encipherment, and its extended key use is server
		        // authentication.
		        certGen.addExtension(X509Extensions.BasicConstraints, true, new BasicConstraints(false));
		        certGen.addExtension(X509Extensions.KeyUsage, true, new KeyUsage(KeyUsage.digitalSignature | KeyUsage.keyEncipherment));
		        certGen.addExtension(X509Extensions.ExtendedKeyUsage, true, new ExtendedKeyUsage(KeyPurposeId.id_kp_serverAuth));

		        // Certificate generation
			    cert = certGen.generateX509Certificate(pair.getPrivate(), "BC");

			    // Written only after generation succeeds, so the next call loads this certificate
			    // instead of making a new one.
			    FileOutputStream fos = openFileOutput("certificate", MODE_PRIVATE);;
	            ObjectOutputStream os = new ObjectOutputStream(fos);
	            os.writeObject(cert);
	            os.close();			    
			            
	            // String for SIP
	            certificate = Base64.encode(cert.getEncoded());	
		    
		    } catch (Exception x) {			    
		    	Log.e("TLS", "Failed generation of TLS certificafe");
		    }
		}
	    return certificate;
    }
	
	/**
	 * Needs sipClient, which onCreate always creates.
	 */
	public int getCallingState() {
		return sipClient.getCurrentState();
	}
	
	public void getDeviceId_2() {
		TelephonyManager tMgr =(TelephonyManager) getSystemService(Context.TELEPHONY_SERVICE);
		// getDeviceId needs the phone-state permission and may return null, which would leave
		// KekuApi.mDeviceID null.
		KekuApi.mDeviceID = tMgr.getDeviceId();
        return;
	}

	/**
	 * Dumps some information about the phone device
	 */
	private void dumpDeviceInformation() {

		// Dump some information about the phone device
		StringBuilder sb = new StringBuilder();
		sb.append("DEVICE=").append( Build.DEVICE ).append("\n");
		sb.append("MODEL=").append( Build.MODEL ).append("\n");
		sb.append("SDK=").append( Build.VERSION.SDK );
		Log.i( TAG , sb.toString() );
	}
	
	private void dumpInstalledKekuInformation() {
	
		PackageInfo info = null;
		try {
			// A missing package is ignored, which leaves info null and logs the version as
			// unknown.
			info = getPackageManager().getPackageInfo(getPackageName(), 0);
		} catch (PackageManager.NameNotFoundException e) {
		}
		
		if ( info != null ) {
			Log.i( TAG , "Keku version is " + info.versionCode );
		} else {
			Log.i( TAG , "Keku version is unknown" );
		}
	}
	
    /**
     * Signatures used for the reflective lookups in onCreate; the argument arrays below are filled
     * in place on each call rather than reallocated.
     */
    private static final Class<?>[] mSetFgSign = new Class[] { boolean.class };
    private static final Class<?>[] mStartFgSign = new Class[] { int.class, Notification.class };
    private static final Class<?>[] mStopFgSign = new Class[] { boolean.class };
    private Method mSetForeground;
    private Method mStartForeground;
    private Method mStopForeground;
    private Object[] mSetForegroundArgs = new Object[1];
    private Object[] mStartForegroundArgs = new Object[2];
    private Object[] mStopForegroundArgs = new Object[1];
    private WifiManager mWifiManager;
    private WifiManager.WifiLock mWifiLock;
    
    /**
     * Invocation and access failures are only logged; other exceptions from invoke propagate to
     * the caller.
     */
    void invokeMethod(Method method, Object[] args) {
        try {
            method.invoke(this, args);
        } catch (InvocationTargetException e) {
            Log.w(TAG,e.toString() + " Unable to invoke method");
        } catch (IllegalAccessException e) {
            Log.w(TAG,e.toString() + "Unable to invoke method");
        }
    }

    /**
     * This is a wrapper around the new startForeground method, using the older
     * APIs if it is not available.
     */
    void startForegroundCompat(int id, Notification notification) {
        // If we have the new startForeground API, then use it.
        if (mStartForeground != null) {
            mStartForegroundArgs[0] = Integer.valueOf(id);
            mStartForegroundArgs[1] = notification;
            invokeMethod(mStartForeground, mStartForegroundArgs);
            return;
        }

        // Fall back on the old API.
        if (mSetForeground != null) {
            mSetForegroundArgs[0] = Boolean.TRUE;
            invokeMethod(mSetForeground, mSetForegroundArgs);
        }
        notifyWrapper(id, notification);
    }

    /**
     * This is a wrapper around the new stopForeground method, using the older
     * APIs if it is not available.
     */
    void stopForegroundCompat(int id) {
        // If we have the new stopForeground API, then use it.
        if (mStopForeground != null) {
            mStopForegroundArgs[0] = Boolean.TRUE;
            invokeMethod(mStopForeground, mStopForegroundArgs);
            return;
        }
        // Reached only without stopForeground; with it, stopForeground(true) removes the
        // notification itself.
        mNotificationManager.cancel(id);

        // Fall back on the old API.
        if (mSetForeground != null) {
            mSetForegroundArgs[0] = Boolean.FALSE;
            invokeMethod(mSetForeground, mSetForegroundArgs);
        }
    }

    /**
     * Opens the call screen for an incoming call.
     * @param incomingSipID
     */
    public void incomingCallDialog(String incomingSipID) {
    	
		Log.d("org.IxroRen","kekuservice: incoming call...");
		
		Intent incomingCall = new Intent();
		incomingCall.setClass(getApplicationContext(), FreeCallActivity.class);
		
		incomingCall.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
		incomingCall.addFlags(Intent.FLAG_ACTIVITY_SINGLE_TOP);
		incomingCall.putExtra("isOutgoing", false);
		incomingCall.putExtra("sipNumber", incomingSipID);
		
		startActivity(incomingCall);
    }

    /**
     *
     * @param level
     * @param message
     */
    public synchronized void sendNotification( int level, String message ) {            

    	mNotification.when = System.currentTimeMillis ();
        
		NotificationCompat.Builder builder = new NotificationCompat.Builder(this);
		mNotification = builder
					  .setContentIntent(mNotificationContentIntent)
					  .setSmallIcon(R.drawable.status_level)
					  .setTicker(message)
					  .setWhen(System.currentTimeMillis())
					  .setAutoCancel(true)
					  .setContentTitle(NOTIFICATION_TITLE)
					  .setContentText(message).build();
    	mNotification.iconLevel = level;
    	notifyWrapper(NOTIFICATION_ID, mNotification);
    }
    
    /**
     * Drops the notification when the service has no instance or silentMode is on; showIcon and
     * the first notify in onCreate bypass this check.
     */
    private synchronized void notifyWrapper(int id, Notification notification) {
    
    	if( instance != null && !silentMode) {
        	mNotificationManager.notify( id, notification );    		
    	} else {
    		Log.i(TAG, "Service not ready or notification are hidden, discarding notification");
    	}
    }
	
	private static enum IncallIconState {
        INCALL,
        PAUSE,
        VIDEO,
        IDLE,
    };
    private IncallIconState mCurrentIncallIconState = IncallIconState.IDLE;

    /**
     * A repeated state returns early, so two INCALL calls in a row send only one notification.
     * IDLE cancels INCALL_NOTIF_ID and leaves the main notification as it is. PAUSE and VIDEO keep
     * level 0 (blue), and INCALL uses level 4.
     */
    private synchronized void setIncallIcon(IncallIconState state) {
    	
        if (state == mCurrentIncallIconState) {
                return;
        }
        mCurrentIncallIconState = state;
        if (mIncallNotif == null) {
                mIncallNotif = new Notification();
        }
        int notificationTextId;        
        int iconLvl = IC_LEVEL_BLUE;  
        switch (state) {
        case PAUSE:
            notificationTextId = R.string.incall_notif_paused;
            break;
        case INCALL:
            notificationTextId = R.string.incall_notif_active;
            iconLvl = IC_LEVEL_INCALL;            
            break;
        case VIDEO:
            notificationTextId = R.string.incall_notif_video;
            break;
        case IDLE:
            mNotificationManager.cancel(INCALL_NOTIF_ID);
            return;
        default:
            throw new IllegalArgumentException("Unknown state " + state);
        }
 
        sendNotification( iconLvl, getString(notificationTextId) );
    }

    /**
     * Because setIncallIcon ignores an unchanged state, calling this repeatedly without a state
     * change does nothing.
     */
    public void refreshIncallIcon() {
        // SIPClient.INCALL is the only state that counts as in call here, whereas
        // onCallingStateChanged also maps INCOMING and OUTGOING to IncallIconState.INCALL.
        if (sipClient.getCurrentState() == SIPClient.INCALL) {
            setIncallIcon(IncallIconState.INCALL);
        } else {
            setIncallIcon(IncallIconState.IDLE);
        }
    }
    
    /**
     * False by default; onCreate sets it from whether credentials were complete, and showIcon
     * toggles it.
     */
    private boolean silentMode;


    /**
     * Show or hide the "permanent" notification icon in the status bar
     */
    public void showIcon(boolean show) {
        
        if (show) {
            // Send the notification:
            mNotificationManager.notify(NOTIF_ID, mNotification);
            setSilentMode(false);
        } else {
            // Remove the "permanent" notification
            mNotificationManager.cancel(NOTIF_ID);
            setSilentMode(true);
        }
    }
    
    public void setSilentMode(boolean mode) {

        silentMode = mode;
    }
	
    public void authInfoRequested(String realm, String username) {
        
    }

    public void byeReceived(String from) {
        
    }

    public void displayMessage(String message) {
        
    }

    public void displayWarning(String message) {
        
    }
    
    /**
     * Maps a SIP status message to a call screen status text.
     */
    public void displayStatus(final String message) {
    	
    	Log.i(TAG, message);

    	if(DialerActivity.getDialer() != null) {

	    	mHandler.post(new Runnable() {
	    		public void run() {

	    	    	if(FreeCallActivity.getInstance() != null) {                            

	    	        		if (message.toLowerCase().contains("contacting")) {
	    	        			FreeCallActivity.getInstance().displayStatus("CALLING... ");
	    	                }
	    	    	    	else if (message.toLowerCase().contains("remote ringing")) {
	    	                	FreeCallActivity.getInstance().displayStatus("RINGING... ");                                    	
	    	                }
	    	    	    	else if (message.toLowerCase().contains("call answered") || (message.toLowerCase().contains("connected"))) {
	    	        			FreeCallActivity.getInstance().displayStatus("CONNECTED");
	    	                }
	    	    	    	else if (message.toLowerCase().contains("not found") || (message.toLowerCase().contains("call failed")) || (message.toLowerCase().contains("call declined"))) {
	    	    	    		FreeCallActivity.getInstance().displayStatus("Contact is offline");
	    	                }
	    	    	    	else if (message.toLowerCase().contains("no response")) {
	    	    	    		FreeCallActivity.getInstance().displayStatus("No response.");
	    	                }
	    	    	    	else if ((message.toLowerCase().contains("registration")) && (message.toLowerCase().contains("failed"))) {
	    	    	    		FreeCallActivity.getInstance().displayStatus("Call disconnected.");
	    	                }
	    	    			else if (message.toLowerCase().contains("call terminated") || (message.toLowerCase().contains("call ended"))) {
	    	    				FreeCallActivity.getInstance().displayStatus("CALL ENDED");
	    	    			}

	    	    	}
	    	    }
	        });
    	}
    }

    private Handler mHandler = new Handler();
    private Handler mHandler2 = new Handler();
    
	/**
	 * The vibration pattern {0, 1000, 1000} with repeat index 1 waits 0 ms, then repeats 1 s on
	 * and 1 s off until it is cancelled. A non-null player means ringing is already running, so a
	 * second call does not restart it. Any exception is logged and the ringing stops there.
	 */
	private synchronized void startRinging() {
        try {
            if (mAudioManager.shouldVibrate(AudioManager.VIBRATE_TYPE_RINGER) && mVibrator != null) {
                    long[] patern = new long[] { 0, 1000, 1000 };
                    mVibrator.vibrate(patern, 1);
            }

            // build mediaplayer
            if (mRingerPlayer == null) {
            	mRingerPlayer = new MediaPlayer();
            	mRingerPlayer.setAudioStreamType(AudioManager.STREAM_RING);
            	mRingerPlayer.setDataSource(getApplicationContext(), RingtoneManager.getDefaultUri(RingtoneManager.TYPE_RINGTONE));
                mRingerPlayer.prepare();
                mRingerPlayer.setLooping(true);
                mRingerPlayer.start();
            } else {
                Log.w(TAG, "already ringing");
            }
                    
        } catch (Exception e) {
            Log.e(TAG, "cannot handle incoming call", e);
        }
    }

	/**
	 * Releases the player and nulls it, so the next startRinging builds a new one.
	 */
	private synchronized void stopRinging() {
        if (mRingerPlayer != null) {
                mRingerPlayer.stop();
                mRingerPlayer.release();
                mRingerPlayer = null;
        }

        if(mVibrator != null) {
            mVibrator.cancel();
        }
    }	
	/**
	 * The parameter hides the field of the same name, so only the passed player gets the default
	 * ringtone URI.
	 */
	public void onRingerPlayerCreated(MediaPlayer mRingerPlayer) {
		
        final Uri ringtoneUri = RingtoneManager.getDefaultUri(RingtoneManager.TYPE_RINGTONE);
        try {
        	mRingerPlayer.setDataSource(getApplicationContext(), ringtoneUri);
        } catch (IOException e) {
            Log.e(TAG, "cannot set ringtone", e);
        }
	}
    
	@Override
	public IBinder onBind(Intent intent) {
		// Binding is not supported; clients reach the service through getInstance.
		return null;
	}
	
	/**
	 * Clears the instance first, so notifyWrapper discards notifications raised by callbacks
	 * during teardown. SIP unregister and close errors are printed and teardown goes on.
	 */
	@Override
	public synchronized void onDestroy() {

		// Bye bye
		instance = null;
		
		// SIP
		SipManager sipInstance = SipManager.getInstance();
		try {
			sipInstance.unregisterProfile();
			sipInstance.close();
		} catch (ParseException e) {
			e.printStackTrace();
		} catch (InvalidArgumentException e) {
			e.printStackTrace();
		} catch (SipException e) {
			e.printStackTrace();
		}		
		sipClient.closeSipClient();
		
		// Remove icon form status bar
		stopForegroundCompat(NOTIFICATION_ID);
		
		// Stop incall icon
		mNotificationManager.cancel(INCALL_NOTIF_ID);
		
		mWifiLock.release();
		
		super.onDestroy();
	}
	
    /**
     * Receives the events of the SIP client.
     */
    public class SipObserver extends SIPClientObserver {
        
    	/**
    	 * The notification comes first and may be dropped in silentMode, but the call screen opens
    	 * either way.
    	 */
    	public void onIncomingCall( String IncomingSipID ) {
    		
    		sendNotification( IC_LEVEL_INCALL, "Incoming Call" );
		
			incomingCallDialog(IncomingSipID);    		
			
    	}
    	
    	/**
    	 * Forwards to sendPushForCall, which does the network call off the calling thread.
    	 */
    	public void onPushReceiver( String receiver ) {
    	
			sendPushForCall( receiver );
    	}
	    	
       /** 
        * Callback receiving the calling state of the sipClient.
        */        
    	public void onCallingStateChanged(int state) {    		

            // -- Observe
            if (callingStateObserver != null ) {
                try {
                    callingStateObserver.onCallingStateChanged(state);
                } catch (Exception e) {
                    // The UI changed and the listener stops existing.
                    // Just ignore.
                    e.printStackTrace();
                    Log.e(TAG, "callingStateObserver does not exist");
                }
            }
            
        	// -- Color code on the status bar icon
        	switch(state) {
        			
        		// Not ready
        		case SIPClient.IDLE:
        			sendNotification(IC_LEVEL_OFFLINE, "Application not ready" );
        			break;

        		// Logged
                case SIPClient.READY:
                	sendNotification(IC_LEVEL_BLUE, "Connected" );
                	break;
                		    
        		case SIPClient.INCOMING:
        			setIncallIcon(IncallIconState.INCALL);
        			break;
        		case SIPClient.OUTGOING:
        	        setIncallIcon(IncallIconState.INCALL);
                    break;
                    
                case SIPClient.INCALL:
        	        setIncallIcon(IncallIconState.INCALL);
        	        break;
        		default:
                    break;

        	}

    	}
    	
    }

    public void endCurrentCall() {
    	sipClient.hangUp();
    }

    /**
     * 
     * @param number
     */
    public void startNewCall( String number ) {
    	
    	sendNotification( IC_LEVEL_INCALL, "Calling..." );
    	
        Log.d("KeKuService","reinit sip connection");
        if (sipClient == null) {
        	reInitConnection();
        }
        sipClient.reInitAndCall(number);
    }
    
	/**
	 * An existing client with a profile is reinitialized, and an existing client without one gets
	 * the stored credentials and TURN server. With no client, a new one is built as in onCreate,
	 * and unlike onCreate, network state is not checked.
	 */
	public void reInitConnection() {
    			
		if (sipClient != null) {
			if(sipClient.hasLocalProfile() == true) {
				sipClient.reInit();
			} else {
				sipClient.initializeLocalProfile(
						username, domain, password, sipInstanceId);
				sipClient.setTurnServer(KekuApi.turnServer);
			}
		} else {
			// Create sip client        
	 		sipClient = SIPClient.createInstance(this, getCertificate());				
			sipClient.setSipObserver(sipClientObserver );
			sipClient.initializeLocalProfile(
			username, domain, password, sipInstanceId);
			sipClient.setTurnServer(KekuApi.turnServer);
		}
	}

	public void acceptIncomingCall() {
		sipClient.answerCall();
	}
	
	/**
	 * 
	 * @param number
	 */
	public void sendPushForCall(final String number) {
		
		Thread thread = new Thread(new Runnable() {
            @Override
            public void run() {
            	KekuApi.sendPushForCall(getApplicationContext(), number);
            }
        });
        thread.start();        
	}
	
	/**
	 * These four methods delegate straight to sipClient, which exists once onCreate has run.
	 */
	public void toggleMute(boolean enable) {
		sipClient.toggleMute(enable);
	}
	
	public void toggleSpeaker(boolean turnLoud) {
        sipClient.toggleSpeaker(turnLoud);
	}

    public boolean isMuted() {
        return sipClient.isMuted();
    }

    public boolean isLoud() {
        return sipClient.isLoud();
    }

    /**
     * Implemented by the UI; SipObserver calls it with each SIPClient state before updating the
     * notification icon.
     */
    public interface CallingStateObserver {
        public void onCallingStateChanged(int state);
    }

}
