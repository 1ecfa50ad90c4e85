/*
 * Runs the in-call screen for a free call. onCreate registers a CallStateObserver with the
 * KekuService singleton and binds the layout, then either starts an outgoing call or shows a
 * ringing button that the user drags left to reject or right to accept. The observer's state
 * callbacks run on the UI thread and drive displayStatus, the call-duration timer and closing the
 * screen. A second once-per-second timer posts to a Handler whose handle method turns received
 * bytes per second into a network-quality indicator. Static instance and wake-lock fields, plus
 * static flags in DialerActivity, are shared with other code through getInstance, endCall,
 * denyCall and startCall.
 */
package org.IxroRen;

import com.ixroren.KekuApplication;
import com.ixroren.ui.utils.BitmapAvatarHeaderBuilder;
import android.app.Dialog;
import android.content.DialogInterface;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Color;
import android.graphics.Point;
import android.graphics.PointF;
import android.graphics.drawable.BitmapDrawable;
import android.hardware.Sensor;
import android.hardware.SensorEvent;
import android.hardware.SensorEventListener;
import android.hardware.SensorManager;
import android.media.AudioManager;
import android.media.Ringtone;
import android.media.RingtoneManager;
import android.net.TrafficStats;
import android.net.Uri;
import android.os.Bundle;
import android.os.Environment;
import android.os.Handler;
import android.os.Message;
import android.os.PowerManager;
import android.os.Vibrator;
import android.util.Log;
import android.view.Display;
import android.view.MotionEvent;
import android.view.View;
import android.view.animation.Animation;
import android.view.animation.AnimationUtils;
import android.widget.Button;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ProgressBar;
import android.widget.RelativeLayout;
import android.widget.SlidingDrawer;
import android.widget.TextView;

import com.google.android.apps.analytics.easytracking.EasyTracker;
import com.google.android.apps.analytics.easytracking.TrackedActivity;

import de.torrelio.sipdemo.SIPClient;

import java.util.Timer;
import java.util.TimerTask;

import org.json.JSONObject;

/**
 * Manages all in-call in Keku free activity.
 * 
 */
public class FreeCallActivity extends TrackedActivity implements SensorEventListener {
	private LinearLayout freeCallHeader;
	private ImageView freeCallQualityIcon;
	private TextView freeCallNetworkQuality;
	private LinearLayout freeCallQualityLayout;
	/**
	 * Public so outside code can reach them; displayStatus switches between this progress bar and
	 * the connected icon depending on the status text.
	 */
	public ProgressBar freeCallStatusProgressBar;
    public ImageView FreeCallStatusConnected;
	private TextView freeContactName;
	private ImageView freeContactPhoto;
	private Button freeContactNoPhoto;
	private LinearLayout freeContactNoPhotoLayout;
	private TextView freeCallTimer;
	private LinearLayout freeCallBttns;
	private LinearLayout freeCallMicButton;
	private LinearLayout freeCallSpeakerButton;
	private LinearLayout inCallDialpadButton;
	private ImageView freeCallMicImage;
	private ImageView freeCallSpeakerImage;
	private ImageView inCallDialpadImage;
	private TextView freeCallMicText;
	private TextView freeCallSpeakerText;
	private TextView inCallDialpadText;
	private ImageView freeCallHangUp;
	private ImageView freeCallIcon;
	private TextView freeIncomingLabel;
	private TextView freeStatusLabel;
	private RelativeLayout freeCallIncomingLayout;
	
	private SlidingDrawer dialpadDrawer;
	private TextView dialpadNumber;
	private ImageButton dZero,dOne,dTwo,dThree,dFour,dFive,dSix,dSeven,dEight,dNine,dStar,dHash;
	
	/**
	 * Replaced in onCreate before registration, so the instance created there is the one the
	 * service calls back.
	 */
	public CallStateObserver callStateObserver = new CallStateObserver();

	/**
	 * Static so the static endCall and denyCall can release it; it is created in onCreate before
	 * the instance field is published, so a non-null getInstance() means it exists.
	 */
	private static  PowerManager.WakeLock wakeLock;
	private Timer callDurationTimer;
	private SensorManager sensorManager;
	/**
	 * Guards stopTimer so it cancels callDurationTimer only after startTimer has scheduled it.
	 */
	private boolean isTimerStarted;
	private String contactID,contactName,sipNumber;
	/**
	 * Static and read from the intent extras; defaults to false, so a launch that never set it
	 * takes the incoming (ringing) path.
	 */
	public static boolean isOutgoing = false;
	
	/**
	 * Published in onCreate and cleared by the hang-up timer and by denyCall; the static helpers
	 * and the BYE handling act only while it is non-null.
	 */
	private static FreeCallActivity freeCallActivityInstance = null;
	private KekuService kekuCallingService;
	
	//Displaying popup after slide
	private Button ringing;
	private Animation animation;
	
	/**
	 * -1 marks "rest position not yet recorded"; the ringing button's position is captured on the
	 * first touch-down and every release snaps it back there.
	 */
	private float oldXvalue = -1;
	private float oldYvalue = -1;
	
	/**
	 * Finger position inside the ringing button at touch-down; each move shifts the button by the
	 * finger's offset from this grab point.
	 */
	private float startX = 0;
	private float startY = 0;
	
	private boolean muteOn = false;
	private boolean speakerOn = false;
	private boolean dialpadOn = false;
	private boolean isFromPush = false;
	
    /**
     * Counts of consecutive one-second quality samples in the red and yellow bands, used by handle
     * to delay downgrading the indicator.
     */
    private int redTimer = 0;
    private int yellowTimer = 0;
    
    /**
     * Set by the 5-second one-shot timer and consumed by the next handle tick, which then decides
     * whether to show the "contact has ended the call" dialog.
     */
    private boolean checkIfInCall = false;
    /**
     * True while the proximity sensor reports near; every button listener checks it so a cheek
     * press does nothing.
     */
    private boolean ignoreButtons = false;
     
    private AudioManager audioManager;

    private Ringtone ringtone;
    private Vibrator vibrator;


	
	@Override 
	protected  void  onCreate(Bundle savedInstanceState){
		super.onCreate(savedInstanceState);

		// Registered first, so state changes reported by the service while the screen is still
		// being built are already routed here.
		callStateObserver = new CallStateObserver();
		kekuCallingService = KekuService.getInstance();
		kekuCallingService.setCallingStateObserver(callStateObserver);

		callDurationTimer = new Timer();
		isTimerStarted = false;

        // When the service already reports state 5 on entry, the duration timer starts now; its
        // first UI update is posted to the UI thread, so it runs only after onCreate returns and
        // freeCallTimer is bound.
        if (kekuCallingService.getCallingState() == 5) {
            // Notify of already established call
        	startTimer();
        }
        
        sensorManager = (SensorManager)getSystemService(SENSOR_SERVICE);
        // A missing sensor is only logged; onResume still registers whatever getDefaultSensor
        // returns.
        Sensor proximitySensor = sensorManager.getDefaultSensor(Sensor.TYPE_PROXIMITY);
        if (proximitySensor == null) {
            Log.w("Sensor", "Proximity sensor not found");
        }
        
        PowerManager pm = (PowerManager) getSystemService(POWER_SERVICE);
        // Screen-off-by-proximity lock: acquired in onSensorChanged when near and released when
        // far, on hang-up, and in exitCallMode, endCall and denyCall.
        wakeLock = pm.newWakeLock(PowerManager.PROXIMITY_SCREEN_OFF_WAKE_LOCK, getLocalClassName());
       
		// sizes
		setContentView(R.layout.in_call_screen);

        // Display size in pixels: height sizes the photo strip (20%) and width/5 is the drag
        // distance that accepts or rejects an incoming call, e.g. 216 px on a 1080 px wide screen.
        Display display = getWindowManager().getDefaultDisplay(); 
        Point size = new Point();
        display.getSize(size);
        
        width = size.x;
        height = size.y;
                
		// Published before the listeners below can fire, so the static helpers and the observer
		// reach this activity.
		freeCallActivityInstance = this;
		
		DialerActivity.call_in_progress = true;
		DialerActivity.isFreeCall = true;
		
		freeCallHeader = (LinearLayout) findViewById(R.id.free_call_header);
		freeCallQualityIcon = (ImageView) findViewById(R.id.free_call_quality_icon);
		freeCallNetworkQuality = (TextView) findViewById(R.id.free_call_network_quality);
		
		freeCallStatusProgressBar = (ProgressBar) findViewById(R.id.free_call_status_progress_bar);
		FreeCallStatusConnected = (ImageView) findViewById(R.id.free_call_status_connected);
	
		freeContactName = (TextView) findViewById(R.id.free_contact_name);
		freeContactPhoto = (ImageView) findViewById(R.id.free_contact_photo);
		freeContactNoPhoto = (Button) findViewById(R.id.free_contact_no_photo);
		freeContactNoPhotoLayout = (LinearLayout) findViewById (R.id.free_contact_no_photo_layout);
		freeCallTimer = (TextView) findViewById(R.id.free_call_timer);
		
		freeCallMicButton = (LinearLayout) findViewById(R.id.free_call_mic_button);
		freeCallSpeakerButton = (LinearLayout) findViewById(R.id.free_call_speaker_button);
		inCallDialpadButton = (LinearLayout) findViewById(R.id.in_call_dialpad_button);
		
		freeCallMicImage = (ImageView) findViewById(R.id.free_call_mic_image);
		freeCallSpeakerImage = (ImageView) findViewById(R.id.free_call_speaker_image);
		inCallDialpadImage = (ImageView) findViewById(R.id.in_call_dialpad_image);
		
		freeCallMicText = (TextView) findViewById(R.id.free_call_mic_text);
		freeCallSpeakerText = (TextView) findViewById(R.id.free_call_speaker_text);
		inCallDialpadText = (TextView) findViewById(R.id.in_call_dialpad_text);
		freeCallHangUp = (ImageView) findViewById(R.id.end_free_call_bttn);
		freeCallIcon = (ImageView) findViewById(R.id.in_call_free_icon);
		dialpadDrawer = (SlidingDrawer) findViewById(R.id.dialpad_drawer);
		dialpadNumber = (TextView) findViewById(R.id.dialpad_number);
		// Input type 0 requests no soft-keyboard input; digits reach the field only through the
		// DialKeyListener instances set up at the end of onCreate.
		dialpadNumber.setInputType(0);
		freeIncomingLabel = (TextView) findViewById(R.id.free_incoming_label);
		freeStatusLabel = (TextView) findViewById(R.id.free_status_label);
		freeCallQualityLayout =   (LinearLayout) findViewById(R.id.free_call_quality_layout);
		freeCallIncomingLayout = (RelativeLayout) findViewById(R.id.in_call_incoming_layout);
		freeCallBttns = (LinearLayout) findViewById(R.id.free_call_bttns);

		//set speaker and mic modes when in freecall
		speakerOn = false;
		// The service is told the initial speaker and mute state so it matches the buttons'
		// default look.
		kekuCallingService.toggleSpeaker(speakerOn);
		
		muteOn = false;
		// The service always receives the inverse of muteOn: true here while mute is off, and each
		// mic click keeps the same inversion.
		kekuCallingService.toggleMute(!muteOn);
		
		// Mic toggle: flips muteOn and shows the pink #d33d6c background with the active icon when
		// muted, or a transparent background when not.
		freeCallMicButton.setOnClickListener(new View.OnClickListener(){
			public void onClick(View v){
				if(!ignoreButtons){
					if(muteOn){
						muteOn = false;
						freeCallMicButton.setBackgroundColor(0);
						freeCallMicImage.setImageResource(R.drawable.bttn_mute);
						freeCallMicText.setTextColor(Color.BLACK);
					}else{
						muteOn = true;
						freeCallMicButton.setBackgroundColor(Color.parseColor("#d33d6c"));
						freeCallMicImage.setImageResource(R.drawable.bttn_mute_active);
						freeCallMicText.setTextColor(Color.WHITE);
					}
					kekuCallingService.toggleMute(!muteOn);
				}
			}
		});
		
		freeCallSpeakerButton.setOnClickListener(new View.OnClickListener(){
			public void onClick(View v){
				if(!ignoreButtons){
					if(speakerOn){
						speakerOn = false;
						freeCallSpeakerButton.setBackgroundColor(0);
						freeCallSpeakerImage.setImageResource(R.drawable.bttn_speaker);
						freeCallSpeakerText.setTextColor(Color.BLACK);
					}else{
						speakerOn = true;
						freeCallSpeakerButton.setBackgroundColor(Color.parseColor("#d33d6c"));
						freeCallSpeakerImage.setImageResource(R.drawable.bttn_speaker_active);
						freeCallSpeakerText.setTextColor(Color.WHITE);
					}
					kekuCallingService.toggleSpeaker(speakerOn);
				}
			}
		});
		
		// Turning the dialpad on opens the drawer; turning it off only resets the button's look,
		// because hideDialpad closes the drawer itself and then clicks this button to flip
		// dialpadOn back.
		inCallDialpadButton.setOnClickListener(new View.OnClickListener(){
			public void onClick(View v){
				if(!ignoreButtons){
					if(dialpadOn){
						dialpadOn = false;
						inCallDialpadButton.setBackgroundColor(0);
						inCallDialpadImage.setImageResource(R.drawable.bttn_dialpad);
						inCallDialpadText.setTextColor(Color.BLACK);
					}else{
						dialpadOn = true;
						inCallDialpadButton.setBackgroundColor(Color.parseColor("#d33d6c"));
						inCallDialpadImage.setImageResource(R.drawable.bttn_dialpad_active);
						inCallDialpadText.setTextColor(Color.WHITE);
						showDialpad(null);
					}
				}
			}
		});
		
		freeCallHangUp.setOnClickListener(new View.OnClickListener(){
			// Blocks a second hang-up run during the 1.5 s delay before finish; the delayed task
			// resets it.
			private boolean clicked = false;
			public void onClick(View v) {
				if(!ignoreButtons && !clicked){
					clicked = true;
					if (dialpadDrawer.isOpened()) {
						hideDialpad(null);
					}
			        //Update CreditActivity on call end
					try{
						// A failure to refresh the balance is printed and swallowed so the rest of
						// the hang-up still runs.
						KekuApplication.getKeku().getBalanceManager().updateBalance();
					}
					catch(Exception e){
						e.printStackTrace();
					}
					
					// Stops the network-quality ticks and resets their counters before the status
					// changes.
					stopCallTimer();

		
					// "call ended" matches none of the keywords displayStatus checks, so this only
					// sets the label text.
					displayStatus("CALL ENDED");
					DialerActivity.isFreeCall = false;
					
					freeCallQualityIcon.setImageResource(R.drawable.indicator_gray_mdpi);
					freeCallNetworkQuality.setText("");
					
					freeCallHangUp.setEnabled(false);
					freeCallStatusProgressBar.setVisibility(View.GONE);
		        	// Ends the call in the service, then drops the wake lock so the screen can
		        	// turn on again while the end state is shown.
		        	kekuCallingService.endCurrentCall();
		        	if (wakeLock.isHeld()) wakeLock.release();
					
					//Have the screen show call end for a moment before closing it
					final Timer hangUpTimer;
					// One-shot task that fires after 1500 ms on the timer thread; it cancels
					// itself, clears the static instance and finishes the activity.
					hangUpTimer = new Timer();
					
					hangUpTimer.schedule(new TimerTask() {

			  		  @Override
			  		  public void run() {
			  			clicked = false;
			  			cancel();
			  			// destroy instance of freecallactivity, or next time it will remember hangup button was performed.
			  			freeCallActivityInstance = null;
			  			FreeCallActivity.this.finish();
			  		  } 
				 
		  	        }, 1500); // 1.5 seconds
				}
			}
		});
		
        // Created on the UI thread, so handle() runs there; it must exist before startCallTimer
        // below, whose first tick has no delay.
        handler = new Handler() {
			@Override
			public void handleMessage(Message msg) {
				handle();
			}		

		};		
		
		
		// Missing keys leave the strings null and the booleans false; when extras are absent
		// entirely, the static isOutgoing keeps whatever value it already holds.
		Bundle extras = getIntent().getExtras();

		if (extras != null) {
			contactID = extras.getString("contactID");
			contactName = extras.getString("contactName");
			sipNumber = extras.getString("sipNumber");
			isOutgoing = extras.getBoolean("isOutgoing");	
			isFromPush = extras.getBoolean("fromPush");
			// Overrides the true set above; an absent "isFree" key yields false.
			DialerActivity.isFreeCall = extras.getBoolean("isFree");		
		}
		
		// For incoming calls, lookupUser can fill contactID and contactName from the stored
		// free-user tables, so it must run before the photo and name logic below.
		if(!isOutgoing){
			lookupUser(sipNumber);
		}
		
		//Add padding between picture and top bar instead of hard coding layout
		LinearLayout.LayoutParams plParams = new LinearLayout.LayoutParams(
				LinearLayout.LayoutParams.MATCH_PARENT,
                LinearLayout.LayoutParams.WRAP_CONTENT);
		// Photo strip height is 20% of the display, e.g. 384 px on a 1920 px tall screen.
		plParams.height = (int) (.2 * height);
		freeContactPhoto.setLayoutParams(plParams);
		
		//Add contact photo and name for current contact if on keku contact list
		if(contactID == null || contactID.equals("")){
			//Get inital from contact name or number
			String initials = KekuUtil.getInitials(contactName);
			// Without a contact ID, the initials of the name are shown in place of a photo.
			freeContactNoPhoto.setText(initials);
			freeContactPhoto.setVisibility(View.GONE);
	    	freeContactNoPhotoLayout.setVisibility(View.VISIBLE);
		}else{
	    	// When loadContactPhotoUri returns true, the photo is decoded from tmp_keku.jpg under
	    	// external storage and built into a header bitmap of 20% height by full width.
	    	if(ContactDetails.loadContactPhotoUri(getContentResolver(),Long.parseLong(contactID))){
	    		freeContactPhoto.setVisibility(View.VISIBLE);
	    		freeContactNoPhotoLayout.setVisibility(View.GONE);
	    		
	    		// Clears the foreground image so only the header bitmap set as background shows.
	    		freeContactPhoto.setImageURI(null);
	    		
	    		//Get photo from sd card location and set it as background
				Bitmap image = BitmapFactory.decodeFile(Environment.getExternalStorageDirectory().getAbsolutePath() + "/Keku/tmp_keku.jpg");
				freeContactPhoto.setBackgroundDrawable(new BitmapDrawable(getResources(),BitmapAvatarHeaderBuilder.build(this, image, (int) (.2 * height), width)));
	    	}else{
	    		//Get inital from contact name or number
				String initials = KekuUtil.getInitials(contactName);
				freeContactNoPhoto.setText(initials);
				freeContactPhoto.setVisibility(View.GONE);
		    	freeContactNoPhotoLayout.setVisibility(View.VISIBLE);
	    	}
		}
		if((contactName != null) && (!contactName.equals(""))){
			// Falls back to "Unknown" when the name is null or empty.
			setContactAddress(contactName);
		}else{
			setContactAddress("Unknown");
		}

        // Outgoing calls start the quality ticks before placing the call; progress is then
        // reported through the observer.
        if (isOutgoing) {
        	// Case call was outgoing (we started it)
        	startCallTimer();
            newOutgoingCall(sipNumber, contactName );
			
			freeIncomingLabel.setVisibility(View.GONE);
			freeCallIncomingLayout.setVisibility(View.GONE);
			freeCallBttns.setVisibility(View.VISIBLE);
			freeCallHangUp.setVisibility(View.VISIBLE);
        }else{
        	//Case call was incoming (not initialized from keku)
        	//Turn on ringer
        	freeIncomingLabel.setVisibility(View.VISIBLE);
        	// Incoming calls hide the status widgets until the call is accepted.
        	freeCallStatusProgressBar.setVisibility(View.GONE);
        	freeStatusLabel.setVisibility(View.GONE);
        	freeCallIcon.setVisibility(View.GONE);
        	freeCallIncomingLayout.setVisibility(View.VISIBLE);
			freeCallBttns.setVisibility(View.GONE);
	       
			// audioManager is only assigned on this path, and startPlaying needs it.
			audioManager = (AudioManager)getSystemService(AUDIO_SERVICE);
			startPlaying();
			// Yes and No are only hints, made visible while the finger is down on the ringing
			// button.
			final Button yes = (Button) findViewById(R.id.button_dialog_bttn_yes);
			final Button no = (Button) findViewById(R.id.button_dialog_bttn_no);
			ringing = (Button) findViewById(R.id.button_dialog_bttn_ringing);
			final Button no_btn = no;
			final Button yes_btn = yes;
			
			animation = AnimationUtils.loadAnimation(this, R.anim.ringing); 
			ringing.startAnimation(animation); 
			
			// event.getX is relative to the button, so subtracting startX gives how far the finger
			// has moved from its grab point. With width 1080 the threshold is 216: resting at
			// x=400 and dragged to x=180, 400-180=220 rejects; dragged past x=616, it accepts.
			ringing.setOnTouchListener(new View.OnTouchListener() {
                @Override 
                public boolean onTouch(View v, MotionEvent event) {
                        if (event.getAction() == MotionEvent.ACTION_DOWN) { 

                			// Recorded once so every drag measures from the same rest position,
                			// even though releases move the button back.
                			if(oldXvalue == -1)
                        		oldXvalue = ringing.getX();
                			if(oldYvalue == -1) 
                        		oldYvalue = ringing.getY(); 

                                startX = event.getX();
                                startY = event.getY();
                                no_btn.setVisibility(View.VISIBLE);
                                yes_btn.setVisibility(View.VISIBLE);
                	 
                        } else  if (event.getAction() == MotionEvent.ACTION_UP) {              		
                        	// Release without crossing a threshold hides the hints and returns the
                        	// button to rest.
                        	no_btn.setVisibility(View.INVISIBLE);
                            yes_btn.setVisibility(View.INVISIBLE);
                        	ringing.setX(oldXvalue);
                            ringing.setY(oldYvalue);
                         }else  if (event.getAction() == MotionEvent.ACTION_MOVE) {            		            	
                            PointF mv = new PointF(event.getX() - startX, event.getY() - startY);
                            ringing.setX(ringing.getX() + mv.x);
                            ringing.setY(ringing.getY() + mv.y);
                            
                            if(oldXvalue - ringing.getX() >  (width / 5)){
                            	freeCallIncomingLayout.setVisibility(View.GONE);
                    			freeCallBttns.setVisibility(View.VISIBLE);
                    			freeCallHangUp.setVisibility(View.VISIBLE);
                            	stopPlaying();
                                // denyCall ends the call and clears the static instance but does
                                // not close the screen, so finish is called here.
                                denyCall();
                                FreeCallActivity.this.finish();
                            }else if(ringing.getX() - oldXvalue >  (width / 5)){
                    			freeCallIncomingLayout.setVisibility(View.GONE);
                    			freeCallBttns.setVisibility(View.VISIBLE);
                            	// Removing the listener stops further move events from accepting
                            	// again or rejecting after acceptance.
                            	v.setOnTouchListener(null);
                            	// Accepts in the service, silences the ringer, starts the quality
                            	// ticks, then startCall shows the hang-up button and the status.
                            	kekuCallingService.acceptIncomingCall();
                            	stopPlaying();
                            	startCallTimer();
                            	startCall();                                
                            }   
                           
                         }    
                    	// Consuming every event keeps the button receiving the whole gesture.
                    	return true;
                     }       
            });
		}
        
		// Each key gets its own listener that holds its character.
		dZero = (ImageButton) findViewById(R.id.d0);
		setDigitListener(dZero, '0');
		dOne = (ImageButton) findViewById(R.id.d1);
		setDigitListener(dOne, '1');
		dTwo = (ImageButton) findViewById(R.id.d2);
		setDigitListener(dTwo, '2');
		dThree = (ImageButton) findViewById(R.id.d3);
		setDigitListener(dThree, '3');
		dFour = (ImageButton) findViewById(R.id.d4);
		setDigitListener(dFour, '4');
		dFive = (ImageButton) findViewById(R.id.d5);
		setDigitListener(dFive, '5');
		dSix = (ImageButton) findViewById(R.id.d6);
		setDigitListener(dSix, '6');
		dSeven = (ImageButton) findViewById(R.id.d7);
		setDigitListener(dSeven, '7');
		dEight = (ImageButton) findViewById(R.id.d8);
		setDigitListener(dEight, '8');
		dNine = (ImageButton) findViewById(R.id.d9);
		setDigitListener(dNine, '9');
		dStar = (ImageButton) findViewById(R.id.dAsterisk);
		setDigitListener(dStar, '*');
		dHash = (ImageButton) findViewById(R.id.dHash);
		setDigitListener(dHash, '#');
	}
	
	
	 private void startPlaying() {
         
         // Normal mode makes the ringtone play as a ring rather than through the in-call route.
         audioManager.setMode(AudioManager.MODE_NORMAL);
         String source = "android.resource://" + getPackageName() + "/" + R.raw.ringtone_keku;
           // Set the default sound.

         Uri notification = Uri.parse(source);
         // The bundled raw resource is played as the ringtone through a resource URI built from
         // the package name.
         ringtone = RingtoneManager.getRingtone(getApplicationContext(), notification);
         ringtone.play();

         //vibrate

         vibrator = (Vibrator) getSystemService(VIBRATOR_SERVICE);

         // Start without a delay
         // Each element then alternates between vibrate, sleep
         long[] pattern = { 0, 800, 200, 1200, 300, 2000,400,4000};

         // The '0' here means to repeat indefinitely
         // '0' is actually the index at which the pattern keeps repeating from (the start)
         vibrator.vibrate(pattern, 0);


     }

	 /**
	  * Null checks let this run on the outgoing path, where ringtone and vibrator were never set.
	  */
	 private void stopPlaying() {
        if (ringtone != null ) {
            if(ringtone.isPlaying())
            ringtone.stop();
        }
        
        if(vibrator != null){
        	vibrator.cancel();
        }
    }
  
	 /**
	  * Stops ringing, closes the dialpad, then runs the hang-up click listener so the normal end
	  * sequence follows.
	  */
	 public void hangup(View v){ 
		stopPlaying();
		hideDialpad(v);
		freeCallHangUp.performClick();
	 }
	 
	public void tableLayoutClick(View v) {
	}
	
	public void showDialpad(View v) {
		dialpadDrawer.animateOpen();
	}	
	
	/**
	 * Closes the drawer, then clicks the dialpad button, which flips dialpadOn and resets or
	 * restores that button's look.
	 */
	public void hideDialpad(View v){
		dialpadDrawer.animateClose();
		inCallDialpadButton.performClick();
	}
	/**
	 * Sets the controller and view references of the dialer's digits.
	 * 
	 * @param aButton The button of the digit
	 * @param dtmf The Key code used in the TextView.
	 */
	private void setDigitListener(ImageButton aButton, final char dtmf) {
		// One listener per key: a click inserts the key's character, and touch swaps the key image
		// between hover and normal drawables.
		class DialKeyListener implements View.OnClickListener, View.OnTouchListener {		

			DialKeyListener(TextView anAddress, char aKeyCode) {
				mKeyCode = String.valueOf(aKeyCode);
				mAddressView = anAddress;
			}

			@Override
			public void onClick(View v) {
				// Clears the pressed flag so the next touch-down swaps the image again.
				stopDtmf();
				int lBegin = mAddressView.getSelectionStart();
				// -1 means no cursor, so the character is appended; e.g. text "12" with key '3'
				// becomes "123".
				if( lBegin == -1 ) {
					lBegin = mAddressView.getEditableText().length();
				}
				if( lBegin >= 0 ) {
					mAddressView.getEditableText().insert(lBegin, mKeyCode );
				}
			}
			
			@Override
			public boolean onTouch(View v, MotionEvent event) {
				
				ImageButton button = (ImageButton) v;
				
				// The flag makes only the first touch-down of a press change the image.
				if ( event.getAction() == MotionEvent.ACTION_DOWN && !mIsDtmfStarted) {	

					mIsDtmfStarted = true;
					String imageResource;
					// Drawable names are built from the key, e.g. "d5_key_hover"; '*' and '#' use
					// their own names. getIdentifier returns 0 when no drawable has that name.
					if(mKeyCode.equals("*"))
						imageResource = "dasterik_key_hover";
					else if(mKeyCode.equals("#"))
						imageResource = "dpound_key_hover";
					else
						imageResource = "d" + mKeyCode + "_key_hover";
					
					
					int resId = getResources().getIdentifier(imageResource, "drawable",getPackageName());

					button.setImageResource(resId);
				} else if (event.getAction() == MotionEvent.ACTION_UP || event.getAction() == MotionEvent.ACTION_CANCEL) {
					stopDtmf();
					
					String imageResource;
					if(mKeyCode.equals("*"))
						imageResource = "dasterik_key";
					else if(mKeyCode.equals("#"))
						imageResource = "dpound_key";
					else
						imageResource = "d" + mKeyCode + "_key";

					int resId = getResources().getIdentifier(imageResource, "drawable",getPackageName());

					button.setImageResource(resId);
				}
				
				// Returning false lets the same press still deliver onClick, which inserts the
				// digit.
				return false;
			}
			
			private void stopDtmf() {
				mIsDtmfStarted = false;
			}


			final String mKeyCode;

			final TextView mAddressView;
			
			// DTMF generator must last only during one button press.
			boolean mIsDtmfStarted = false;			
		}
		DialKeyListener lListener = new DialKeyListener(dialpadNumber, dtmf);
		aButton.setOnClickListener(lListener);
		aButton.setOnTouchListener(lListener);
	}
	
	
	
	
	public class CallStateObserver implements KekuService.CallingStateObserver {
		@Override
		public void onCallingStateChanged(int state) {			
			// Final copy so the UI-thread runnable can read the state, since service callbacks may
			// arrive on another thread.
			final int callState = state;
			runOnUiThread(new Runnable() {
				@Override
				public void run() {

		        	// BYE and INCOMING_BYE both end the call and close the screen; IDLE and READY only
		        	// stop the duration timer; RINGING shows ringing.
		        	switch(callState) {
		        		case SIPClient.IDLE :
		        			stopTimer();
		        			break;
		        		case SIPClient.READY:
		        			stopTimer();
		        			break;
		        		case SIPClient.INCALL :
		        			displayStatus("CONNECTED");
		                    // Entering in-call mode resets the byte baseline for the quality ticks
		                    // and enables hang-up before the duration timer starts.
		                    enterIncalMode();
		        			startTimer();
		        			break;
		        		case SIPClient.BYE:
		        		case SIPClient.INCOMING_BYE:
		        		Log.d("Free Keku Call", "bye state");
		        			exitCallMode();
		        			stopTimer();
		        			// Also stops the quality ticks, which are separate from the duration
		        			// timer.
		        			stopCallTimer();
		        			stopPlaying();
		        			// The instance may already be null if the hang-up timer or denyCall
		        			// cleared it.
		        			if(freeCallActivityInstance != null)
		        			freeCallActivityInstance.finish();
		        			break;
		        		case SIPClient.RINGING :
		        			displayStatus("RINGING...");
		        			break;
		        		default :
		        			break;
		        	}
				}
			});
		}
	}

	protected void onResume() {
        super.onResume();
        // Proximity events arrive only while the screen is in the foreground; onPause and onStop
        // unregister.
        sensorManager.registerListener(this,  
                sensorManager.getDefaultSensor(Sensor.TYPE_PROXIMITY), 
                SensorManager.SENSOR_DELAY_NORMAL);
    }

    protected void onPause() {
        super.onPause();
        sensorManager.unregisterListener(this);
    }
    
	@Override
	protected void onStop() {
		super.onStop();
		sensorManager.unregisterListener(this);
	}

	// prevent backbutton from finishing activity, we dont want this on this screen.
    @Override
    public void onBackPressed() {
    }

    /**
     * A reading of exactly 0 counts as near and any other value as far; nothing happens unless a
     * call is flagged in progress and the instance exists.
     */
    public void onSensorChanged(SensorEvent event) {
    	     	
        if (DialerActivity.call_in_progress && freeCallActivityInstance != null && event.sensor.getType() == Sensor.TYPE_PROXIMITY) {

            if (event.values[0] == 0) {
            	
                // isHeld checks keep acquire and release balanced across repeated readings.
                if (!wakeLock.isHeld()) {
                    wakeLock.acquire();
                }
              
                ignoreButtons = true;
                Log.d("Sensor", "Close: " + String.valueOf(event.values[0]));
            } else {
            	    ignoreButtons = false;
                if (wakeLock.isHeld()) {
                    wakeLock.release();
                }
      
                Log.d("Sensor", "Far: " + String.valueOf(event.values[0]));
            }
        }
    }
    
    public void onAccuracyChanged(Sensor sensor, int accuracy) {

    }

    // return intance of FreeActivity created
	public static FreeCallActivity getInstance() {
		return freeCallActivityInstance;
	}
	
	/**
	 * Releases the wake lock and leaves call mode, then clicks hang-up, which ends the call and
	 * finishes after 1.5 s unless a click is already pending; the service is also told to end the
	 * call even when no screen exists.
	 */
	public static void endCall(){
		
		if(getInstance() != null){
        	if (wakeLock.isHeld()) wakeLock.release();
			getInstance().exitCallMode();
			// Cleared before the click so the quality ticks and proximity handling stop at once.
			DialerActivity.call_in_progress = false;
        	if(getInstance().freeCallHangUp != null)
        		getInstance().freeCallHangUp.performClick();
        	
		}
    	if(KekuService.getInstance() != null)
        	KekuService.getInstance().endCurrentCall();
	}
	
	/**
	 * Ends the call and clears the static instance; the caller must finish the activity.
	 */
	public static void denyCall(){
		
		if(getInstance() != null){
        	if (wakeLock.isHeld()) wakeLock.release();
			DialerActivity.call_in_progress = false;
			DialerActivity.isFreeCall = false;
        	getInstance().kekuCallingService.endCurrentCall();
        	freeCallActivityInstance = null;
		}
	}
	
	public static void startCall(){
		if(getInstance() != null){
			getInstance().freeCallHangUp.setVisibility(View.VISIBLE);
			getInstance().enterIncalMode();
			// Push-started calls show "CONNECTING..." with the progress bar; others show
			// "CONNECTED" right away.
			if(!(getInstance().isFromPush)){
				getInstance().displayStatus("CONNECTED");
			}else{
				getInstance().displayStatus("CONNECTING...");
				getInstance().freeCallStatusProgressBar.setVisibility(View.VISIBLE);
			}
		}
	}
	
	/**
	 * Matching is case-insensitive by substring, so order matters: "DISCONNECTED" contains
	 * "connected", takes the connected branch and then also triggers hang-up below, while
	 * "CONNECTED" does not contain "connecting".
	 */
	public void displayStatus(String message){
		freeStatusLabel.setVisibility(View.VISIBLE);
		freeStatusLabel.setText(message);
		if(freeCallStatusProgressBar != null){
			if(message.toLowerCase().contains("connecting")){
				freeCallStatusProgressBar.setVisibility(View.VISIBLE);
				freeCallStatusProgressBar.setBackgroundColor(0);
				FreeCallStatusConnected.setVisibility(View.GONE);
			}else if(message.toLowerCase().contains("ringing")){
				freeCallStatusProgressBar.setVisibility(View.VISIBLE);
				freeCallStatusProgressBar.setBackgroundResource(R.drawable.ic_phone_white_notifications);
				FreeCallStatusConnected.setVisibility(View.GONE);
			}else if(message.toLowerCase().contains("connected")){
				freeIncomingLabel.setVisibility(View.GONE);
				freeCallTimer.setVisibility(View.VISIBLE);
				freeCallQualityLayout.setVisibility(View.VISIBLE);
				freeCallQualityIcon.setImageResource(R.drawable.indicator_green_mdpi);
				freeCallNetworkQuality.setText("Network Quality: Good");
				FreeCallStatusConnected.setVisibility(View.VISIBLE);
				freeCallStatusProgressBar.setVisibility(View.GONE);
				freeCallStatusProgressBar.setBackgroundColor(0);
			}
		}
		// Any status containing "disconnected" runs the hang-up click listener.
		if(message.toLowerCase().contains("disconnected")){
			freeCallHangUp.performClick();
		}
	}
	
    /**************************************
   	 * Start of Network Monitoring Methods
   	 */
   	
   	private long total;
   	private long startBytes;
   	private long startTime;
   	private TrafficStats stats;
   	private int color;
   	private Runnable Timer_Tick;
   	private Timer myTimer;
	private Timer myTimer2;
	private Handler handler;
	private Handler handler2;
	private int width, height;
   	
   	/**
   	 * Does nothing before startCallTimer has created myTimer; otherwise stops the ticks and zeroes
   	 * the byte total and band counters.
   	 */
   	private void stopCallTimer() {
	       if (myTimer != null) {
	           myTimer.cancel();
	           myTimer.purge();    
	               
	           total = 0;
	           redTimer = 0;
	           yellowTimer = 0;
	       }
	}

   	/**
   	 * Sets the in-progress flag first, because TimerMethod only posts ticks while it is true.
   	 */
   	private void startCallTimer() {
   		if (!DialerActivity.call_in_progress){
   			DialerActivity.call_in_progress = true;
   		}

		myTimer = new Timer();
		// The first tick runs immediately, then once per second.
		myTimer.scheduleAtFixedRate(new TimerTask() {
			@Override
			public void run() {
				TimerMethod();
			}
		}, 0, 1000);
		
		// Only push-started calls schedule the 5-second check that can report that the contact
		// ended the call.
		if(isFromPush){
	    // Wait for 5 sec to see if actually in call or not
		myTimer2 = new Timer();
		myTimer2.schedule(new TimerTask() {

				@Override
				public void run() {
					checkIfInCall();
				}

			}, 5000);
		}
	}

	/**
	 * Runs on the timer thread and posts to the UI thread, which sends a message to handler only
	 * while a call is in progress, so clearing DialerActivity.call_in_progress stops the handle
	 * ticks.
	 */
	private void TimerMethod() {

		Timer_Tick = new Runnable() {
			@Override
			public void run() {
				if (DialerActivity.call_in_progress) {
					handler.sendEmptyMessage(0);
				}
			}
		};

		runOnUiThread(Timer_Tick);
	}
	
	/* Set Address of current contact. */
	public void setContactAddress(String aContact) {
		// Also stores the text in contactName, so the "Unknown" fallback becomes the stored name.
		freeContactName.setText(aContact);
		contactName = aContact;
	}
	
	/**
	 * Only sets the flag; the next handle tick acts on it.
	 */
	public void checkIfInCall() {
		checkIfInCall = true;
	}
    
   	public void handle() {
   		// Holds the previous cumulative total so the difference below gives bytes received in the
   		// last second.
   		long perSecond = total;
		// startTime is only ever set to 0, so seconds stays 0; the "contact ended" dialog below
		// fires when the check flag is set while hang-up is enabled and the call is not connected.
		int seconds = (int) startTime;
		int i = seconds % 60;

		if (checkIfInCall) {
			checkIfInCall = false;
			// The dialog is shown only while hang-up is still enabled (a hang-up click disables
			// it) and the service state is not 5; cancelling it ends the call through endCall.
			if (freeCallHangUp != null && freeCallHangUp.isEnabled()) {
				if(kekuCallingService.getCallingState() != 5){
				    // Posting defers the dialog until after the current tick finishes on the UI
				    // thread.
				    handler2 = new Handler();
				    handler2.post(new Runnable() {
				        @Override
				        public void run() {
				            Dialog d = KekuUtil.messageDialog(FreeCallActivity.this, "Your contact has ended the call.");
				            d.setOnCancelListener(new DialogInterface.OnCancelListener(){
				            	public void onCancel(DialogInterface dialog){
				            		FreeCallActivity.endCall();
				            	}
				            });
                            d.show();
				        }
				    });
				}
			}
		}

		// Bytes received device-wide since the baseline set in enterIncalMode; before that
		// baseline is set, startBytes is 0, so the first difference is very large and reads as
		// green.
		total = TrafficStats.getTotalRxBytes() - startBytes;
		// E.g. previous total 50,000 and new total 56,000 give 6,000 bytes this second, which
		// falls in the yellow band below.
		perSecond = total - perSecond;

		// perSecond is byte received, so 1024 = 8kBits
		if (perSecond >= 9000)
			color = Color.GREEN;
		else if (perSecond >= 4000)
			color = Color.YELLOW;
		else
			color = Color.RED;
		if (color == Color.RED) {
			redTimer++;
			// Only change circle if poor for several seconds
			if (redTimer == 10) {
				freeCallQualityIcon.setImageResource(R.drawable.indicator_red_mdpi);
				freeCallNetworkQuality.setText("Network Quality: Poor");
			}
		} else if (color == Color.YELLOW) {
			redTimer = 0;
			yellowTimer++;
			//Only change circle if average for several seconds
			if (yellowTimer == 3) {
				freeCallQualityIcon.setImageResource(R.drawable.indicator_yellow_mdpi);
				freeCallNetworkQuality.setText("Network Quality: Average");
			}
		} else {
			// A green second resets both counters and shows Good immediately.
			yellowTimer = 0;
			redTimer = 0;
			freeCallQualityIcon.setImageResource(R.drawable.indicator_green_mdpi);
			freeCallNetworkQuality.setText("Network Quality: Good");

		}
		
	}
	
    /**************************************
   	 * End of Network Monitoring Methods
   	 */
   	
	/**************************************
   	 * Start of Linphone Methods
   	 */
   	
	public synchronized void newOutgoingCall(String aTo, String displayName) {
		// Only the SIP number is passed on; call progress comes back through the observer.
		kekuCallingService.startNewCall(aTo);
	}
	
    private void configureMuteAndSpeakerButtons() {
    }
    
    private void enterIncalMode() {
    	configureMuteAndSpeakerButtons();
    	// Re-applies the current speaker choice when the call connects.
    	kekuCallingService.toggleSpeaker(speakerOn);
        startTime = 0;
        // Baseline for handle's byte counting, so quality is measured from connection onwards.
        startBytes = TrafficStats.getTotalRxBytes();
        freeCallHangUp.setEnabled(true);
    }
    
    public void exitCallMode() {
		// Restores the default volume stream, clears the in-progress flag (which stops the quality
		// ticks), releases the wake lock and drops the sensor listener.
		setVolumeControlStream(AudioManager.USE_DEFAULT_STREAM_TYPE);
		DialerActivity.call_in_progress = false;
    	if (wakeLock.isHeld()) wakeLock.release();
    	try{
			sensorManager.unregisterListener(this);
    	}
    	catch(Exception e){}
    	
    	//Keku Analytics
		if(!(Settings.getWasFirstCallMade(this))){
			Settings.setWasFirstCallMade(this, true);
			EasyTracker.getTracker().trackPageView("/FirstCallCompleted");
		}
    	
	}
    
    /**
     * Two stored JSON maps are used in sequence: SIP id to contact id, then contact id to name. A
     * missing key makes org.json's get throw, which is caught and printed, leaving contactID and
     * contactName as they were.
     */
    private void lookupUser(String sipId) {
    	if (sipId != null) {
    		JSONObject freeKekuUsersList = Settings.getFreeKekuUsersList(getApplicationContext());
    		JSONObject freeKekuUserIDList = Settings.getFreeKekuUserIDList(getApplicationContext());
    		if (freeKekuUsersList != null) {
				try {
	    			String id = (String)freeKekuUserIDList.get(sipId);
	    			if (id != null && !id.isEmpty()) {
	    				contactID = id;
	    				Log.d("Incoming Call Activity", "id for " + sipId + " is " + contactID);
	    			}
	    			else {
	    				Log.w("Incoming Call Activity", "No id for " + sipId + " in free users table found");
	    			}
	    			// Looks up the name with contactID, which is the extras value when no id was
	    			// found above.
	    			String name = (String)freeKekuUsersList.get(contactID);
	    			if (name != null && !name.isEmpty()){
	    				contactName = name;
	    				Log.d("Incoming Call Activity", "Name for " + contactID + " is " + contactName);
	    			}
	    			else {
	    				Log.w("Incoming Call Activity", "No name for " + contactID + " in free users table found");
	    			}		    			    		
	    		}catch(Exception e) {
    				e.printStackTrace();
    			}
    		}else {
    			Log.w("Incoming Call Activity", "Can't find free users list");
    		}
    	}else {
			Log.w("Incoming Call Activity", "no caller id provided");
			// A null SIP id leaves an empty name, which later displays as "Unknown".
			contactName = "";
    	}
    }
    
   	/**************************************
   	 * End of Linphone Methods
   	 */	
    
	private void startTimer(){
	    // minutes and seconds live on the task and change only inside the UI runnable, so the
	    // count stays on the UI thread.
	    callDurationTimer = new Timer();
	    isTimerStarted = true;
	    callDurationTimer.scheduleAtFixedRate(new TimerTask() {
	    	public int minutes = 0;
	    	public int seconds = 0;
	    	@Override
	    	public void run() {
	    		runOnUiThread(new Runnable() {
	    			@Override
	    			public void run() {
	    				// Each tick shows the count and then advances it: tick 0 shows "00:00 sec"
	    				// and tick 60 shows "01:00 sec".
	    				String strMinutes = time2string(minutes);
		    			String strSeconds = time2string(seconds);
	    				freeCallTimer.setText(strMinutes + ":" + strSeconds + " sec");
	    				if(++seconds == 60) {
	    					seconds = 0;
	    					++minutes;
	    				}
	    			}
	    		});
	    	}
	    }, 0, 1000);
	}
	
	private String time2string(int time) {
		// Pads single digits: 7 gives "07", 42 stays "42", and values of 100 or more, such as 125,
		// are shown as they are.
		return time < 10 ? "0" + String.valueOf(time) : String.valueOf(time);
	}
	
	private void stopTimer(){
		// Cancelling runs on the UI thread, after any already-posted tick, and then resets the
		// display to "00:00 sec".
		if(isTimerStarted) {
			runOnUiThread(new Runnable() {
    			@Override
    			public void run() {
    				callDurationTimer.cancel();
    				callDurationTimer.purge();
    				isTimerStarted = false;
    				freeCallTimer.setText("00:00 sec");
    			}
    		});
		}
	}
    
}
