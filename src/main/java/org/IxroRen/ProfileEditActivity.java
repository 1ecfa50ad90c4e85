/*
 * Lets the user edit their own profile (name, company, photo, phones and emails) and saves it to a
 * server upload and a local text file. onCreate parses the profile_info JSON extra into PhoneEntry
 * and EmailEntry lists. Show_detailView then turns each entry into a ProfilePhone or ProfileEmail
 * row through AddPhoneLine and AddEmailLine, whose view ids encode the row index that the click
 * listeners decode. Deleting a row only hides it and marks it "del", and profileToJSON skips such
 * rows. Photos come from the camera or gallery, pass through a crop screen and end in files under
 * /Keku on external storage, and photostatus tells save() what to do with profile.jpg.
 */
package org.IxroRen;

import android.app.AlertDialog;
import android.app.ProgressDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.database.Cursor;
import android.graphics.Color;
import android.graphics.Point;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Bundle;
import android.os.Environment;
import android.provider.MediaStore;
import android.text.Editable;
import android.text.InputType;
import android.text.TextUtils;
import android.text.TextWatcher;
import android.view.Display;
import android.view.Gravity;
import android.view.View;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.droid4you.util.cropimage.CropImage;
import com.google.android.apps.analytics.easytracking.TrackedActivity;

import java.io.File;
import java.io.FileInputStream;
import java.util.ArrayList;

import org.json.JSONArray;
import org.json.JSONObject;

public class ProfileEditActivity extends TrackedActivity {

	/**
	 * Request codes for startActivityForResult, matched in onActivityResult; the camera and
	 * gallery branches each start a crop that comes back as CROP_RESULT.
	 */
	private static final int CAMERA_RESULT = 1;
	private static final int CROP_RESULT = 2;
	private static final int GALLERY_RESULT = 3;

	// String Variables for Data profiles
	private String	contact_id		= "0";
	/**
	 * Hold the edited name texts; btnSaveClick and save() copy them from the EditTexts before
	 * profileToJSON reads them.
	 */
	private String	fName, lName, orgName;
	// Controls for detail View
	private EditText	v_fName, v_lName, v_orgName;
	/**
	 * Containers that each row's RelativeLayout is appended to; they are set in Show_detailView,
	 * so AddPhoneLine and AddEmailLine must not run before it.
	 */
	private LinearLayout	lPhone		= null;
	private LinearLayout	lEmail		= null;
	private ImageButton	contact_photo	= null;
	/**
	 * "" means the photo is untouched, "new" means a cropped photo is waiting in tmp_keku.jpg, and
	 * "del" means profile.jpg should go; save() acts on it.
	 */
	private String photostatus="";

	// Array Lists for Dynamic Edit Texts Controls
	public ArrayList<ProfilePhone>	phone		= new ArrayList<ProfilePhone>();
	/**
	 * Index k in phone and email is the row number built into that row's view ids, such as
	 * k*1000+2 for the phone type label, so entries are only appended and never removed.
	 */
	public ArrayList<ProfileEmail>	email		= new ArrayList<ProfileEmail>();
	/**
	 * Filled from profile_info in onCreate and read only by Show_detailView to seed the rows;
	 * later edits live in the row views, not here.
	 */
	public ArrayList<PhoneEntry>	phoneEntries	= new ArrayList<PhoneEntry>();
	public ArrayList<EmailEntry>	emailEntries	= new ArrayList<EmailEntry>();

	/**
	 * The user's own number from the myPhone extra. A phone row with exactly this text is
	 * read-only and has no usable delete button, and a last name or email equal to it is blanked.
	 */
	private String phoneNumber = "";
	
	@Override
	public void onCreate(Bundle b) {

		Bundle extras = getIntent().getExtras();
		super.onCreate(b);
		// RESULT_OK is set up front, so leaving by back, home or cancel reports OK; a save that
		// reaches setResult(0) replaces it.
		setResult(RESULT_OK);
		String profileInfoString = "";
		if (extras != null) {
			phoneNumber		= extras.getString("myPhone");
			profileInfoString	= extras.getString("profile_info");
		}
		setContentView(R.layout.contact_add_edit);

		// The Save action runs btnSaveClick, and the home action only finishes, keeping the result
		// set above.
		ActionBar actionBar = (ActionBar) findViewById(R.id.actionbar);
		actionBar.setTitle("My Profile");
		actionBar.addAction(new ActionBar.Action() {
			public void performAction(View view) {
				btnSaveClick(view);
			}

			public String getText() {
				return "Save";
			}

			public int getDrawable() {
				return R.drawable.save_btn;
			}
		});
		actionBar.setDisplayHomeAsUpEnabled(true);
		actionBar.setHomeLogo(0);
		actionBar.setHomeAction(new ActionBar.Action() {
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

		// Starts as an empty object, so a missing or malformed profile_info makes the first get
		// below throw into the catch and the screen opens with empty fields.
		JSONObject profileInfo = new JSONObject();
		try {
			// When the extra is absent, getString gives null and this equals call throws a
			// NullPointerException that the catch swallows, leaving profileInfo empty.
			if (!profileInfoString.equals("")) {
				profileInfo = new JSONObject(profileInfoString);
			}
		} catch (Exception e) {
		}

		fName = "";
		lName = "";
		orgName = "";

		v_fName = (EditText) findViewById(R.id.fname);
		v_lName = (EditText) findViewById(R.id.lname);
		v_orgName = (EditText) findViewById(R.id.orgname);

		// All reads share one try, so any missing key or wrong type aborts the rest; a profile
		// without "company" shows no names, phones or emails, and the defaults in Show_detailView
		// take over.
		try {
			fName = profileInfo.get("first_name").toString();
			lName = profileInfo.get("last_name").toString();
			orgName = profileInfo.get("company").toString();
			JSONArray phones = profileInfo.getJSONArray("phones");
			JSONArray emails = profileInfo.getJSONArray("emails");

			// A first name of "User" is treated as a placeholder and shown blank.
			if ((fName != null) && (!fName.equals("User"))) {
				v_fName.setText(fName);
			} else {
				v_fName.setText("");
			}
			if ((lName != null) && (!lName.equals(phoneNumber))) {
				v_lName.setText(lName);
			} else {
				v_lName.setText("");
			}
			// A JSON null becomes the text "null" through toString, so that text is shown blank.
			if ((orgName != null) && (!orgName.equals("null"))) {
				v_orgName.setText(orgName);
			} else {
				v_orgName.setText("");
			}

			for (int i = 0; i < phones.length(); i++) {
				String  number      = phones.getJSONObject(i).get("phone_number").toString();
			        int     countryCode = phones.getJSONObject(i).getInt("country_code");
				// Outside country code 1, a short number lacking its code gets it prefixed: code
				// 44 with "7000000" (7 digits, no leading "44") becomes "447000000"; numbers of 11
				// or more digits are left alone.
				if ((countryCode != 1) && (number.length() < 11) && 
					(!number.startsWith(Integer.valueOf(countryCode).toString()))){    //fix international numbers
				        number = Integer.valueOf(countryCode).toString() + number;
				}
		        	String  label       = phones.getJSONObject(i).get("phone_type").toString();
		        	int     type        = KekuApi.getPhoneType(label);
			        int     countryId   = phones.getJSONObject(i).getInt("country_id");

				// The entry matching the user's number goes to the front, so it becomes row 0, the
				// locked row.
				if (number.equals(phoneNumber))
					phoneEntries.add(0,new PhoneEntry(number, label, type, countryCode, countryId));
				else
					phoneEntries.add(new PhoneEntry(number, label, type, countryCode, countryId));
			}
			for (int i = 0; i < emails.length(); i++) {
		          	String email = emails.getJSONObject(i).get("email_address").toString();

        			if (email.equals(phoneNumber))   //if email is same as phoneNum, blank it out
			        	email = "";
	         		String label = emails.getJSONObject(i).get("email_type").toString();
	          		if (label.equals("Login"))    //show login type as home
	        			label = "Home";
			        int type = KekuApi.getEmailType(label);
			        // Emails keep their JSON order; an email blanked above still becomes an empty
			        // row.
			        emailEntries.add(new EmailEntry(email, label, type));
			}
			
		} catch (Exception e) {
		}



		// Runs after parsing so both entry lists are complete before any row is built.
		Show_detailView();
	}


	//---------------------------------------------------------------------------------------------
	private void Show_detailView() {

		// contact_photo must be assigned before LoadProfilePhoto, which sets its image.
		contact_photo = (ImageButton) findViewById(R.id.contact_photo);
		LoadProfilePhoto();

		lPhone = (LinearLayout) findViewById(R.id.layout_contact_edit_phone);
		lPhone.setVisibility(View.VISIBLE);

		// With no parsed phones, a single Mobile row holding the user's own number is created, and
		// the loop below locks it.
		if (phoneEntries.size() == 0) {
			phoneEntries.add(new PhoneEntry(phoneNumber, "Mobile", 1, 0, 0));
		}
		int k;
		for (k = 0; k < phoneEntries.size(); k++) {
			phone.add(new ProfilePhone(this));
			phone.get(k).txtPhone.setText(phoneEntries.get(k).phoneNumber);
			phone.get(k).btnPhoneType.setText(phoneEntries.get(k).phoneLabel);
			// Editing is disabled only for the row whose text equals phoneNumber; AddPhoneLine
			// uses the same test to hide that row's delete button.
			if (phone.get(k).txtPhone.getText().toString().equals(phoneNumber))
				phone.get(k).txtPhone.setEnabled(false);
			// The ProfilePhone is added to the list before AddPhoneLine, because AddPhoneLine
			// looks the row up by k and bakes k into its ids.
			AddPhoneLine(k);
		}
		Button btnPhoneAdd = (Button) this.findViewById(R.id.btnPhoneAdd);
		btnPhoneAdd.setBackgroundResource(R.drawable.plus_ico_square);
		btnPhoneAdd.setOnClickListener(btnPhoneAddClick);

		lEmail = (LinearLayout) findViewById(R.id.layout_contact_edit_email);
		lEmail.setVisibility(View.VISIBLE);

		// The blank Home default guarantees at least one email row, which keeps k-1 a valid index
		// below.
		if (emailEntries.size() == 0) {
			emailEntries.add(new EmailEntry("", "Home", 0));
		}
		for (k = 0; k < emailEntries.size(); k++) {
			email.add(new ProfileEmail(this));
			email.get(k).txtEmail.setText(emailEntries.get(k).emailAddress);
			email.get(k).btnEmailType.setText(emailEntries.get(k).emailLabel);
			AddEmailLine(k);
		}
		Button btnEmailAdd = (Button) this.findViewById(R.id.btnEmailAdd);
		btnEmailAdd.setBackgroundResource(R.drawable.plus_ico_square);
		btnEmailAdd.setOnClickListener(btnEmailAddClick);
		// After the loop k equals emailEntries.size(), so k-1 is the last email row; it is focused
		// only when empty.
		if(email.get(k-1).txtEmail.getText().toString().equals(""))
		    email.get(k-1).txtEmail.requestFocus();
		// A later requestFocus call wins, so focus goes to the first empty field among first name,
		// last name and company, and stays on the empty last email only when all three are filled.
		if (v_fName.getText().toString().equals(""))
		    v_fName.requestFocus();
		else if (v_lName.getText().toString().equals(""))
		    v_lName.requestFocus();
		else if (v_orgName.getText().toString().equals(""))
		    v_orgName.requestFocus();
	}
	/**
	 * Copies the name fields and starts the save task; save() reads the same EditTexts again when
	 * the task runs it.
	 */
	public void btnSaveClick(View v) {

		fName = v_fName.getText().toString();
		lName = v_lName.getText().toString();
		orgName = v_orgName.getText().toString();

        	// Saving runs off the UI thread. The dialog blocks input until onPostExecute, which
        	// finishes the activity or shows the no-internet or the save error dialog.
        	AsyncTask<Void, Void, Void> saveTask = new AsyncTask<Void, Void, Void>() {
            	// Created in onPreExecute and dismissed in onPostExecute; the try there swallows
            	// any error from dismissing it.
            	private ProgressDialog dialog = null;
            	// True only between starting the upload and getting an id back, so an exception
            	// after that point leaves it false and the save still counts as done.
            	private boolean uploadFailed = false;
    
		        protected void onPreExecute() {
            			dialog = new ProgressDialog(ProfileEditActivity.this);
            			dialog.setMessage("Saving...");
            			dialog.setIndeterminate(true);
            			dialog.show();
        		}

        		@Override
        		protected Void doInBackground(Void... voids) {
            			try {
		                	// save() returns false when the photo rename fails and also when
		                	// photostatus is "del"; then nothing is uploaded or written,
		                	// uploadFailed stays false and onPostExecute finishes unless
		                	// NoInternet is set.
		                	boolean         saved = save();

		                	if (saved) {
	                        		// The upload uses international numbers, while the text file
	                        		// gets split country fields. That is why profileToJSON is
	                        		// called twice with different flags. It counts as failed until
	                        		// the server returns an id.
	                        		uploadFailed = true;
	                        		// profileToJSON(true) builds the upload body from the current
	                        		// rows, with every phone in international form.
	                        		KekuApi.ContactsUploadResult    r = KekuApi.UploadProfile(ProfileEditActivity.this, contact_id, profileToJSON(true));
			                        // get(0) throws when KekuIDs is empty, jumping to the catch
			                        // with uploadFailed still true.
			                        String                          s = r.KekuIDs.get(0);
			                        uploadFailed = false;

						//should be called after getting Keku Id from server
						String          	profToTxtFile = profileToJSON(false);
	                        		// The same text is passed both as a parsed JSONObject and as
	                        		// the raw string.
	                        		KekuApi.saveProfileToTextFile(new JSONObject(profToTxtFile), profToTxtFile);
	                              
						// If profile.jpg does not exist, the FileInputStream constructor throws
						// and the catch skips setResult(0); uploadFailed is already false, so
						// onPostExecute still finishes normally.
						File    f = new File(Environment.getExternalStorageDirectory(), "/Keku/profile.jpg");
			                       	byte[]  bitmapdata = new byte[(int) f.length()]; //buffer for the photo file's bytes
		                        	FileInputStream fis = new FileInputStream(f);   //Use the file input stream to read the bitmap file
	        			       	fis.read(bitmapdata);   //read in the bitmap
	                        		fis.close();            //close the file input stream
			                 	// Replaces the RESULT_OK from onCreate with code 0, the value
			                 	// Android uses for RESULT_CANCELED.
			                 	setResult(0);
			                }
            			} catch (Exception ex) { ex.printStackTrace(); }

            			return null;
        		} // doInBackground


       		 	@Override
        		protected void onPostExecute(Void v) {
            			// dismiss dialog
            			try {
		            		dialog.dismiss();
		                	dialog = null;
				} catch (Exception ex) {}

        			// KekuApi.NoInternet is checked before uploadFailed, so when it is set the
        			// no-internet dialog wins over the save error; in both error cases the
        			// activity stays open for another try.
        			if (KekuApi.NoInternet)
				    KekuUtil.noInternetErrorDialog(ProfileEditActivity.this);
		            	else if (uploadFailed)
				    KekuUtil.messageDialog(ProfileEditActivity.this, "Error: Could not save profile").show();
		            	else
        			    finish();
        		}
		}; //AsyncTask
		// execute() returns at once; the screen stays up until onPostExecute decides whether to
		// finish.
		saveTask.execute();
	}

	//-----------------------------------------------------------------------------------
	@Override
	public void onBackPressed() {
		// Close the current activity
		super.onBackPressed();
	}

	/**
	 * Leaves without saving; the result stays as set in onCreate.
	 */
	public void btnCancelClick(View v) {
		finish();
	}

	@Override
	public void onDestroy() {
		super.onDestroy();
	}

	/**
	 * Applies the pending photo change on external storage and tells the caller whether to go on.
	 * With photostatus "" it returns true; with "new" it deletes the old profile.jpg, renames
	 * tmp_keku.jpg onto it and returns the rename result; with "del" it deletes profile.jpg and
	 * returns false.
	 */
	public boolean save() {

		boolean success = false;

		fName = v_fName.getText().toString();
		lName = v_lName.getText().toString();
		orgName = v_orgName.getText().toString();

		if (photostatus.equals("del")){
		    	File f;
			f = new File(Environment.getExternalStorageDirectory(), "/Keku/profile.jpg");
		    	if(f.exists()){
		        	f.delete();
		        }
		}
		else if (photostatus.equals("new")){    //new photo
			File fphoto, fphoto2;
			fphoto = new File(Environment.getExternalStorageDirectory(), "/Keku/tmp_keku.jpg");
			fphoto2 = new File(Environment.getExternalStorageDirectory(), "/Keku/profile.jpg");
			// The old file is removed before the rename, so if the rename then fails profile.jpg
			// is gone and success stays false.
			if(fphoto2.exists())
			    fphoto2.delete();
			
			if (fphoto.renameTo(fphoto2))
			    success = true;
		}
		else
			success = true;
		
		return success;
	}


	/**
	 * Shows the saved profile.jpg if it exists, otherwise the default image; it never reads
	 * tmp_keku.jpg, so a pending new photo is shown by the crop branch instead.
	 */
	private void LoadProfilePhoto(){
		File f = new File(Environment.getExternalStorageDirectory() + "/Keku/profile.jpg");
		if(f.exists()){    //get a bitmap from the saved file
			Uri mUri = Uri.fromFile(f);
			// Clearing first makes ImageView reload the file even when the path is the same as
			// before.
			contact_photo.setImageURI(null);
			// The file URI is reduced to its path and parsed again, giving a URI without a scheme,
			// which ImageView loads as a plain file path.
			contact_photo.setImageURI(Uri.parse(mUri.getPath()));
		}
		else{
			contact_photo.setImageResource(R.drawable.contact_noimage_default);
		}
	}
    
	/**
	 * Choices are handled by index; index 3, Keep Existing, has no case, so picking it only closes
	 * the dialog.
	 */
	public void ContactPhotoOnClick(View v) {
	    CharSequence[] literal = { "Take a Photo", "Get from Gallery", "Delete Photo", "Keep Existing"};
	    AlertDialog.Builder builder = new AlertDialog.Builder(this);
	    builder.setTitle("Select Email Type");
	    builder.setItems(literal, new DialogInterface.OnClickListener() {
	            public void onClick(DialogInterface dialog, int item) {
		            	switch (item) {
				case 0:
	                    		TakePhoto();
	                    		break;
		                case 1:
					SelectPicture();
	                    		break;
				case 2:
					DeletePhoto();
	                    		break;
	                	}
	            	}
	        });
	    	AlertDialog alert = builder.create();
	    	alert.show();
	}
	

	private void TakePhoto() {
        	Intent cameraIntent = new Intent(MediaStore.ACTION_IMAGE_CAPTURE);

        	// The camera is asked to write the full image to tmp_keku_full.jpg, which the
        	// CAMERA_RESULT branch checks for and hands to the crop screen.
        	cameraIntent.putExtra("return-data", false);
        	cameraIntent.putExtra(MediaStore.EXTRA_OUTPUT, Uri.fromFile(new File(Environment.getExternalStorageDirectory(), "/Keku/tmp_keku_full.jpg")));
        	startActivityForResult(cameraIntent, CAMERA_RESULT);
       
	}
	
    	private void SelectPicture() {
        	Intent intent = new Intent();
        	// The chooser returns a content URI, which onActivityResult turns into a file path
        	// before cropping.
        	intent.setType("image/*");
        	intent.setAction(Intent.ACTION_GET_CONTENT);
        	startActivityForResult(Intent.createChooser(intent, "Select Picture"), GALLERY_RESULT);
    	}
    
    	/**
    	 * Only clears the preview, marks "del" and discards a pending cropped photo; profile.jpg
    	 * itself is removed by save(), so leaving without saving keeps it.
    	 */
    	private void DeletePhoto() {
    		contact_photo.setImageResource(R.drawable.contact_noimage_default);
    		photostatus = "del";
    		File f = new File(Environment.getExternalStorageDirectory(), "/Keku/tmp_keku.jpg");
        	if(f.exists()){
            		f.delete();
        	}
    	}



    	/**
    	 * Any result other than RESULT_OK is ignored, leaving photostatus and the preview as they
    	 * were.
    	 */
    	protected void onActivityResult(int requestcode, int resultCode, Intent data) {

        	if(resultCode == RESULT_OK) {
            		if(requestcode == CAMERA_RESULT) {    //handle a photo that has been taken
		                Bundle extras = (data != null) ? data.getExtras() : null;
				// Cropping starts when the camera returned extras or when tmp_keku_full.jpg exists
				// on storage.
				if(extras != null || new File(Environment.getExternalStorageDirectory(), "/Keku/tmp_keku_full.jpg").exists()) {    //send the photo to be cropped
		                    	Intent intent = new Intent(this, CropImage.class);
		                    	Uri mUri = Uri.fromFile(new File(Environment.getExternalStorageDirectory(), "/Keku/tmp_keku_full.jpg"));
		    
		                    	if (mUri != null) {
		                        	intent.putExtra("image-path", mUri.getPath());
		                        	intent.putExtra("return-data", false);
		                        	// The crop screen gets a file path and is asked for a 96 by 96
		                        	// square result with scaling on.
		                        	intent.putExtra("outputX", 96);
		                        	intent.putExtra("outputY", 96);
		                        	intent.putExtra("aspectX", 1);
	        	                	intent.putExtra("aspectY", 1);
        		                	intent.putExtra("scale", true);
	
        		        		startActivityForResult(intent, CROP_RESULT);
                			}
		            	}
            		}
	            	else if(requestcode == CROP_RESULT) {
	                	// A crop counts only if tmp_keku.jpg exists afterwards; then photostatus
	                	// becomes "new" and the next save moves it to profile.jpg.
	                	File file = new File(Environment.getExternalStorageDirectory(), "/Keku/tmp_keku.jpg");
	                	if(file.exists()) {
					photostatus = "new";
	                    		contact_photo.setImageURI(null);

					Uri mUri = Uri.fromFile(file);
					contact_photo.setImageURI(Uri.parse(mUri.getPath()));
				}
	            	}
	    

                	// Written as a separate if, but the request codes differ, so at most one
                	// branch runs per result.
                	if(requestcode == GALLERY_RESULT) {    //handle a photo selected from Gallery
                    		Uri mUri     = data.getData();
		    
                    		// Select image Path from Gallery and add it into Intent
                    		String[] projection = { MediaStore.Images.Media.DATA };
                    		// The MediaStore DATA column gives a file path, which is what the crop
                    		// intent passes as image-path; any exception while reading it returns
                    		// without starting a crop.
                    		Cursor cursor       = getContentResolver().query(mUri, projection, null, null, null);
                    		String ImagePath;
                    		try {
                    			int column_index    = cursor.getColumnIndexOrThrow(MediaStore.Images.Media.DATA);
                    			cursor.moveToFirst();
                    			ImagePath    = cursor.getString(column_index);
                    		} catch (Exception e) {
                    			return;
                    		} finally {
                    			cursor.close();
                    		}


                    		Intent intent = new Intent(this, CropImage.class);    //cropping the selected photo
		    
                    		if (mUri != null) {
                        		intent.putExtra("image-path", ImagePath);
                        		intent.putExtra("return-data", false);
                        		intent.putExtra("outputX", 96);
                        		intent.putExtra("outputY", 96);
                        		intent.putExtra("aspectX", 1);
                        		intent.putExtra("aspectY", 1);
                        		intent.putExtra("scale", true);
       
                        		startActivityForResult(intent, CROP_RESULT);
                    		}
			}
        	}
    	}


	/**
	 * Views for one email row plus its type code and changeStatus, which is "", "new", "changed"
	 * or "del"; profileToJSON acts only on "del". The type label is 15% of the display width, for
	 * example 72 px on a 480 px wide screen.
	 */
	private class ProfileEmail {
        	public String  	changeStatus    = "";
        	public Button  	btnEmailDelete  = null;
        	public TextView btnEmailType    = null;
        	public int      EmailType       = 1;
        	public EditText txtEmail        = null;
        
		public ProfileEmail(Context c) {
        		Display display = getWindowManager().getDefaultDisplay();
            		Point size = new Point();
                	display.getSize(size);
                	int width = size.x;

            		btnEmailDelete  = new Button(c);
           		btnEmailType    = new TextView(c);
        		btnEmailType.setText(KekuApi.getEmailTextType(EmailType));
        		btnEmailType.setWidth((int)Math.floor(width * 0.15));
            		txtEmail        = new EditText(c);
            		line            = new TextView(c);
            		rlEmail         = new RelativeLayout(c);
        	}

        	/**
        	 * Field initializers run before the constructor body whatever their position, so the
        	 * constructor's assignments here are not overwritten with null.
        	 */
        	public TextView line        = null;
        	public RelativeLayout rlEmail   = null;
    	}

    	/**
    	 * Phone counterpart of ProfileEmail, with a flag ImageView for the number's country. On a
    	 * 480 px wide display the type label gets floor(72.0) = 72 px and the number field
    	 * floor(264.0) = 264 px.
    	 */
    	private class ProfilePhone {
        	public String  	changeStatus    = "";
        	public Button  	btnPhoneDelete  = null;
        	public TextView btnPhoneType    = null;
        	public int      PhoneType       = 2;
        	public EditText txtPhone        = null;
        	public ImageView flag;
        
		public ProfilePhone(Context c) {
            		Display display = getWindowManager().getDefaultDisplay();
            		Point size = new Point();
                	display.getSize(size);
                	int width = size.x;

            		flag = new ImageView(c);
    
            		btnPhoneDelete  = new Button(c);
            		btnPhoneType    = new TextView(c);
            		btnPhoneType.setText(KekuApi.getPhoneTextType(PhoneType));
            		btnPhoneType.setWidth((int)Math.floor(width * 0.15));
            		txtPhone        = new EditText(c);
            		txtPhone.setWidth((int)Math.floor(width * 0.55));
            		line            = new TextView(c);
            		rlPhone         = new RelativeLayout(c);
        	}

        	public TextView line        = null;
        	public RelativeLayout rlPhone   = null;
   	}

	// Button for all dynamical Profile EditTexts
	View.OnClickListener btnPhoneTypeClick = new View.OnClickListener() {

		// Recovers the row from the label's id k*1000+2: id 3002 gives (3002-2)/1000 = 3.
		public void onClick(View v) {

            		TextView t = (TextView) v;
            		int      k = (t.getId() - 2) / 1000;
            		// Dialog order is not numeric order: 7 sits near the end and 0, the custom
            		// type, comes last.
            		CharSequence[] items = { KekuApi.getPhoneTextType(1),
                                    		KekuApi.getPhoneTextType(2),
                                    		KekuApi.getPhoneTextType(3),
                                    		KekuApi.getPhoneTextType(4),
                                    		KekuApi.getPhoneTextType(5),
                                    		KekuApi.getPhoneTextType(6),
                                    		KekuApi.getPhoneTextType(8),
                                    		KekuApi.getPhoneTextType(9),
                                    		KekuApi.getPhoneTextType(10),
                                    		KekuApi.getPhoneTextType(11),
                                    		KekuApi.getPhoneTextType(12),
                                    		KekuApi.getPhoneTextType(13),
                                    		KekuApi.getPhoneTextType(14),
                                    		KekuApi.getPhoneTextType(15),
                                    		KekuApi.getPhoneTextType(16),
                                    		KekuApi.getPhoneTextType(17),
                                    		KekuApi.getPhoneTextType(18),
                                    		KekuApi.getPhoneTextType(19),
                                    		KekuApi.getPhoneTextType(7),
                                    		KekuApi.getPhoneTextType(0) };
            		AlertDialog.Builder builder = new AlertDialog.Builder(ProfileEditActivity.this);

            		builder.setTitle("Select Phone Type");
            		final CharSequence[] finalItems = items;
            		// Parallel to items, mapping a picked position to its type code; position 6
            		// stores type 8.
            		final int[] itemsIds = { 1, 2, 3, 4, 5, 6, 8, 9, 10, 11, 12, 13, 14, 15, 16, 17, 18, 19, 7, 0 };

            		builder.setItems(items, new DialogInterface.OnClickListener() {
                		public void onClick(DialogInterface dialog, int item) {
                    			t.setText(finalItems[item]);  //item is the index of the selected item
                    			phone.get(k).PhoneType = itemsIds[item];
                    			phone.get(k).changeStatus = "changed";
                    
                    			// For the custom code the label takes the typed text only when OK
                    			// is pressed; PhoneType stays 0, and cancelling keeps the label
                    			// from getPhoneTextType(0).
                    			if (itemsIds[item] == 0) {    //Custom phone type
						EditText ed = new EditText(ProfileEditActivity.this);
						ed.setInputType(InputType.TYPE_TEXT_FLAG_CAP_WORDS);
						AlertDialog.Builder builder = new AlertDialog.Builder(ProfileEditActivity.this);
						builder.setTitle("Enter Custom Type:");
						final AlertDialog alertDialog = builder.create();
						alertDialog.setView(ed);
						alertDialog.setButton("OK", new DialogInterface.OnClickListener() {
							public void onClick(DialogInterface dialog, int which) {
								t.setText(ed.getText());
							}
						});
						alertDialog.show();
                    			}
                		} // onClick
            		}); // onClickListener

            		AlertDialog alert = builder.create();
            		alert.show();
        	}
	};

    	View.OnClickListener btnEmailTypeClick = new View.OnClickListener() {

        	public void onClick(View v) {
            		TextView t = (TextView) v;
            		// Email type ids are kk*1000+102, so subtracting 2 leaves kk*1000+100 and
            		// integer division drops the 100: id 2102 gives 2100/1000 = 2.
            		int kk = (t.getId() - 2) / 1000;
            		CharSequence[] items = { KekuApi.getEmailTextType(1),
                                    		KekuApi.getEmailTextType(4),
                                    		KekuApi.getEmailTextType(2),
                                    		KekuApi.getEmailTextType(3),
                                    		KekuApi.getEmailTextType(0)};
            		AlertDialog.Builder builder = new AlertDialog.Builder(ProfileEditActivity.this);
            		builder.setTitle("Select Email Type");
            		final CharSequence[] finalItems = items;
            		// Maps dialog positions to email type codes; position 1 stores type 4.
            		final int[] itemsIds = { 1, 4, 2, 3, 0 };

            		builder.setItems(items, new DialogInterface.OnClickListener() {
                		public void onClick(DialogInterface dialog, int item) {
		                    	t.setText(finalItems[item]);  //item is the index of the selected item
                		    	email.get(kk).EmailType = itemsIds[item];
                    			email.get(kk).changeStatus = "changed";
                    
                    			if (itemsIds[item] == 0) {     //Custom email type
						EditText ed = new EditText(ProfileEditActivity.this);
				        	ed.setInputType(InputType.TYPE_TEXT_FLAG_CAP_WORDS);
						AlertDialog.Builder builder = new AlertDialog.Builder(ProfileEditActivity.this);
						builder.setTitle("Enter Custom Type:");
						final AlertDialog alertDialog = builder.create();
						alertDialog.setView(ed);
						alertDialog.setButton("OK", new DialogInterface.OnClickListener() {
							public void onClick(DialogInterface dialog, int which) {
								t.setText(ed.getText());
							}
						});
						alertDialog.show();
                    			}
				    	} // onClick
            		}); // onClickListener
            		AlertDialog alert = builder.create();
            		alert.show();
        	}
    	};

    	/**
    	 * The delete id k*1000+1 decodes as (id-1)/1000. The row is only hidden and marked, so
    	 * later indices and ids stay valid and profileToJSON leaves it out.
    	 */
    	View.OnClickListener btnPhoneDeleteClick = new View.OnClickListener() {
        	public void onClick(View v) {
            		Button btn = (Button) v;
            		int k = (btn.getId() - 1) / 1000;
            		phone.get(k).changeStatus = "del";
            		phone.get(k).rlPhone.setVisibility(View.GONE);
        	}
    	};

    	View.OnClickListener btnEmailDeleteClick = new View.OnClickListener() {
        	public void onClick(View v) {
            		Button btn = (Button) v;
            		int kk = (btn.getId() - 101) / 1000;  // 101,1101,2101,3101,...
            		// Same hide-and-mark rule as for phone rows.
            		email.get(kk).rlEmail.setVisibility(View.GONE);
            		email.get(kk).changeStatus = "del";
        	}
    	};

    	/**
    	 * The new row takes the next index, phone.size()-1, so its ids continue the k*1000 scheme
    	 * after the existing rows.
    	 */
    	View.OnClickListener btnPhoneAddClick = new View.OnClickListener() {
        	public void onClick(View v) {
            		phone.add(new ProfilePhone(ProfileEditActivity.this));
            		int k = phone.size() - 1;
            		phone.get(k).changeStatus = "new";
            		AddPhoneLine(k);
            		phone.get(k).txtPhone.requestFocus();
        	}
    	};

    	View.OnClickListener btnEmailAddClick = new View.OnClickListener() {
		public void onClick(View v) {
			email.add(new ProfileEmail(ProfileEditActivity.this));
			int kk = email.size() - 1;
			email.get(kk).changeStatus = "new";
			AddEmailLine(kk);
			email.get(kk).txtEmail.requestFocus();
		}
	};

	/**
	 * Builds row k's delete button, type label, number field with flag, and divider inside its
	 * RelativeLayout, then appends it to lPhone. Each id is set before any layout rule refers to
	 * it, and each row uses offsets 1, 2, 3, 99 and 999 inside its own block of 1000.
	 */
	private void AddPhoneLine(int k) {
		RelativeLayout  rl = phone.get(k).rlPhone;
        	RelativeLayout.LayoutParams rlParams;
        	rl.setId(k * 1000 + 99);    // 99,1099,2099,3099,...

        	Button btnPhoneDelete   = phone.get(k).btnPhoneDelete;
        	btnPhoneDelete.setBackgroundResource(R.drawable.delete_ico_square);
        	btnPhoneDelete.setTextColor(Color.parseColor("#646464"));
		btnPhoneDelete.setId(k * 1000 + 1);   // 1,1001,2001,3001,...
        	btnPhoneDelete.setOnClickListener(btnPhoneDeleteClick);
        	// The user's own number gets an unclickable, invisible delete button; INVISIBLE still
        	// takes space, so this row lines up with the others.
        	if (phone.get(k).txtPhone.getText().toString().equals(phoneNumber)) {
	            btnPhoneDelete.setClickable(false);
	            btnPhoneDelete.setVisibility(View.INVISIBLE);
	        }
        	rlParams            = new RelativeLayout.LayoutParams(LinearLayout.LayoutParams.WRAP_CONTENT, LinearLayout.LayoutParams.WRAP_CONTENT);
        	rlParams.addRule(RelativeLayout.ALIGN_PARENT_RIGHT);
        	rlParams.addRule(RelativeLayout.ALIGN_PARENT_TOP);
        	rlParams.topMargin      = 15;
        	rlParams.bottomMargin   = 15;
        	btnPhoneDelete.setLayoutParams(rlParams);
        	rl.addView(btnPhoneDelete);


        	TextView btnPhoneType   = phone.get(k).btnPhoneType;
        	btnPhoneType.setTextColor(Color.parseColor("#646464"));
        	btnPhoneType.setId(k * 1000 + 2);     // 2,1002,2002,3002,...
        	btnPhoneType.setMaxLines(2);
        	btnPhoneType.setEllipsize(TextUtils.TruncateAt.END);
        	btnPhoneType.setOnClickListener(btnPhoneTypeClick);
        	rlParams = new RelativeLayout.LayoutParams(LinearLayout.LayoutParams.WRAP_CONTENT, LinearLayout.LayoutParams.WRAP_CONTENT);
        	rlParams.topMargin      = 15;
        	rlParams.bottomMargin   = 15;
        	rlParams.addRule(RelativeLayout.ALIGN_PARENT_LEFT);
        	// Labels of up to 9 characters sit on the delete button's baseline; longer ones, which
        	// may wrap to two lines, are pinned to the top instead.
        	if (btnPhoneType.getText().length() <= 9)    // on relative layout
            		rlParams.addRule(RelativeLayout.ALIGN_BASELINE, btnPhoneDelete.getId());
        	else
            		rlParams.addRule(RelativeLayout.ALIGN_PARENT_TOP);
        	btnPhoneType.setLayoutParams(rlParams);
        	rl.addView(btnPhoneType);

        	ImageView flag = phone.get(k).flag;
		LinearLayout phoneAndFlag;

        	phoneAndFlag = new LinearLayout(this); 
        	phoneAndFlag.setOrientation(LinearLayout.HORIZONTAL); 

		EditText txtPhone = phone.get(k).txtPhone;
		txtPhone.setTextColor(Color.parseColor("#2f4f4f"));
        	txtPhone.setId(k * 1000 + 3);        // 3,1003,2003,3003,...
        	txtPhone.setHeight(btnPhoneDelete.getHeight());
        	txtPhone.setInputType(InputType.TYPE_CLASS_PHONE);
        	// On every change the flag is looked up again from the typed text, opening and closing
        	// a ServSyncDbHandler each time.
        	txtPhone.addTextChangedListener(new TextWatcher(){
            		public void afterTextChanged(Editable s) {}
            		public void beforeTextChanged(CharSequence s, int start, 
                                                            int count, int after) {}
            		public void onTextChanged(CharSequence s, int start, 
                                                    int before, int count){

                		ServSyncDbHandler sdb = new ServSyncDbHandler(ProfileEditActivity.this);
	                    	// The drawable is found by name, "f" followed by the flag id;
	                    	// getIdentifier returns 0 when no such drawable exists.
	                    	flag.setImageResource(getResources().getIdentifier("drawable/f"+sdb.getFlagId(s.toString()) , null, getPackageName()));
		                sdb.close();
            		}});
            	
		// RIGHT_OF and LEFT_OF place the number and flag between the type label and the delete
		// button.
		rlParams = new RelativeLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT, LinearLayout.LayoutParams.WRAP_CONTENT);
	        rlParams.addRule(RelativeLayout.RIGHT_OF, btnPhoneType.getId());
        	rlParams.addRule(RelativeLayout.LEFT_OF, btnPhoneDelete.getId());
        	rlParams.addRule(RelativeLayout.ALIGN_PARENT_TOP);
        	rlParams.leftMargin     = 3;
        	rlParams.rightMargin    = 3;
        	rlParams.topMargin      = 10;
        	rlParams.bottomMargin   = 15;
		
		// Sets the flag once for the starting text, which was filled in before the watcher was
		// attached and so never triggered it.
		ServSyncDbHandler sdb = new ServSyncDbHandler(this);
        	flag.setImageResource(getResources().getIdentifier("drawable/f"+ sdb.getFlagId(txtPhone.getText().toString())  , null, getPackageName()));
        	sdb.close();
		phoneAndFlag.setGravity(Gravity.CENTER_VERTICAL);
		phoneAndFlag.setLayoutParams(rlParams);
		phoneAndFlag.addView(txtPhone);
		phoneAndFlag.addView(flag);
        	rl.addView(phoneAndFlag);
	
        	TextView line   = phone.get(k).line;
        	line.setHeight(1);
        	line.setId(k * 1000 + 999);          // 999,1999,2999,3999,...
        	line.setBackgroundResource(R.drawable.divider_line);
        	rlParams = new RelativeLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT, LinearLayout.LayoutParams.WRAP_CONTENT);
         	// The divider is placed below the delete button, which is pinned to the top, so it
         	// closes the row.
         	rlParams.addRule(RelativeLayout.BELOW, btnPhoneDelete.getId());
        	line.setLayoutParams(rlParams);
        	rl.addView(line);

        	// Rows are appended in call order, so on-screen order matches index order.
        	lPhone.addView(rl);
	}

	/**
	 * Email counterpart of AddPhoneLine using offsets 101, 102, 103, 199 and 998 in each block of
	 * 1000, so phone and email ids of the same index never collide.
	 */
	private void AddEmailLine(Integer kk) {

        	RelativeLayout  rl              = email.get(kk).rlEmail;
        	RelativeLayout.LayoutParams     rlParams;

        	rl.setId(kk * 1000 + 199);              // 199,1199,2199,3199,...

        	Button btnEmailDelete   = email.get(kk).btnEmailDelete;
        	btnEmailDelete.setBackgroundResource(R.drawable.delete_ico_square);
        	btnEmailDelete.setTextColor(Color.parseColor("#646464"));
	        btnEmailDelete.setId(kk * 1000 + 101);   // 101,1101,2101,3101,...
        	btnEmailDelete.setOnClickListener(btnEmailDeleteClick);

        	rlParams = new RelativeLayout.LayoutParams(LinearLayout.LayoutParams.WRAP_CONTENT, LinearLayout.LayoutParams.WRAP_CONTENT);
        	rlParams.addRule(RelativeLayout.ALIGN_PARENT_RIGHT);
        	rlParams.addRule(RelativeLayout.ALIGN_PARENT_TOP);
        	rlParams.topMargin      = 15;
        	rlParams.bottomMargin   = 15;
        	btnEmailDelete.setLayoutParams(rlParams);
        	rl.addView(btnEmailDelete);

        	TextView btnEmailType   = email.get(kk).btnEmailType;
        	btnEmailType.setTextColor(Color.parseColor("#646464"));
	        btnEmailType.setId(kk * 1000 + 102);     // 102,1102,2102,3102,...
        	btnEmailType.setMaxLines(2);
        	btnEmailType.setEllipsize(TextUtils.TruncateAt.END);
        	btnEmailType.setOnClickListener(btnEmailTypeClick);
        	rlParams = new RelativeLayout.LayoutParams(LinearLayout.LayoutParams.WRAP_CONTENT, LinearLayout.LayoutParams.WRAP_CONTENT);
        	rlParams.topMargin      = 15;
        	rlParams.bottomMargin   = 15;
        	rlParams.addRule(RelativeLayout.ALIGN_PARENT_LEFT);
        	// Unlike the phone label, the email label is always pinned to the top, and short
        	// labels are also aligned to the delete button's baseline.
        	rlParams.addRule(RelativeLayout.ALIGN_PARENT_TOP);

        	if (btnEmailType.getText().length() <= 9)    // on relative layout
            		rlParams.addRule(RelativeLayout.ALIGN_BASELINE, btnEmailDelete.getId());
        	btnEmailType.setLayoutParams(rlParams);
        	rl.addView(btnEmailType);

        	EditText txtEmail       = email.get(kk).txtEmail;
        	txtEmail.setTextColor(Color.parseColor("#2f4f4f"));
	        txtEmail.setId(kk * 1000 + 103);     // 103,1103,2103,3103,...
        	txtEmail.setHeight(btnEmailDelete.getHeight());
        	txtEmail.setInputType(InputType.TYPE_CLASS_TEXT | InputType.TYPE_TEXT_VARIATION_EMAIL_ADDRESS);
        	txtEmail.setSingleLine();
        	rlParams = new RelativeLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT, LinearLayout.LayoutParams.WRAP_CONTENT);
        	rlParams.addRule(RelativeLayout.RIGHT_OF, btnEmailType.getId());
        	rlParams.addRule(RelativeLayout.LEFT_OF, btnEmailDelete.getId());
        	rlParams.addRule(RelativeLayout.ALIGN_PARENT_TOP);
        	rlParams.leftMargin     = 3;
        	rlParams.rightMargin    = 3;
        	rlParams.topMargin      = 10;
        	rlParams.bottomMargin   = 15;
        	txtEmail.setLayoutParams(rlParams);
        	rl.addView(txtEmail);

        	TextView line   = email.get(kk).line;
        	line.setHeight(1);
        	line.setId(kk * 1000 + 998);          // 998,1998,2998,3998,...
        	line.setBackgroundResource(R.drawable.divider_line);
        	rlParams = new RelativeLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT, LinearLayout.LayoutParams.WRAP_CONTENT);
        	rlParams.addRule(RelativeLayout.BELOW, btnEmailDelete.getId());
        	line.setLayoutParams(rlParams);
        	rl.addView(line);
	
        	lEmail.addView(rl);
	}


	/**
	 * Builds the profile JSON by string concatenation from the current row views, not from the
	 * parsed entries. Text values pass through KekuUtil.prepForJSON and contact_id is written
	 * without quotes. With toUpload each phone is one international number; without it each phone
	 * carries country_id, country_code and the number without its code.
	 */
	public String profileToJSON(boolean toUpload) {
       		StringBuilder cmdString = new StringBuilder();
       		cmdString.append("{"
                   + "\"first_name\":\"" + KekuUtil.prepForJSON(fName)             + "\", "
                   + "\"last_name\":\""  + KekuUtil.prepForJSON(lName)             + "\", "
                   + "\"company\":\""    + KekuUtil.prepForJSON(orgName)           + "\","
                   + "\"internal_id\":"  + contact_id                              + ","
                   + "\"emails\":[");

	        // Comma stays empty until the first entry is written, so separators fall only between
	        // entries: two valid emails give {...},{...}.
	        String Comma = "";
		int i;
		for (i=0; i < email.size(); i++) {
			// Rows blank after trimming or marked "del" are skipped; rows marked "new" or
			// "changed" are written like untouched ones.
			if (!KekuUtil.prepForJSON(email.get(i).txtEmail.getText().toString().trim()).equals("") &&
			    !email.get(i).changeStatus.equals("del")) {
				        cmdString.append( Comma
				               + "{\"email_type\":\""     + KekuUtil.prepForJSON(email.get(i).btnEmailType.getText().toString())          + "\","
				               + "\"email_address\":\""   + KekuUtil.prepForJSON(email.get(i).txtEmail.getText().toString())             + "\""
				               +"}");
				        Comma = ",";
			}
		}
		cmdString.append("], \"phones\":[");
		Comma = "";

		ContSyncDbHandler db        = new ContSyncDbHandler(this);
		ServSyncDbHandler sdb       = new ServSyncDbHandler(this); 
		for (i=0; i < phone.size(); i++) {
			if (!KekuUtil.prepForJSON(phone.get(i).txtPhone.getText().toString().trim()).equals("") &&
			    !phone.get(i).changeStatus.equals("del")) {
				String phoneNum = KekuUtil.prepForJSON(phone.get(i).txtPhone.getText().toString());
				if (toUpload)            // upload to the server
				{
					// If getCountryCode returned "44" for a local "7000000", the uploaded number
					// would be "447000000".
					if (!KekuUtil.isInternationalFormat(phoneNum))   //if not in international format, add local country code to phone number before upload
						phoneNum = sdb.getCountryCode(phoneNum) + phoneNum;
					cmdString.append( Comma
					     + "{\"phone_type\":\""     + KekuUtil.prepForJSON(phone.get(i).btnPhoneType.getText().toString())
					     + "\",\"phone_number\":\"" + phoneNum +"\"}");
					Comma = ",";
				}
				else        // save to a file
				{
					// The flag id is looked up on the number before any code is stripped.
					String countryId     = sdb.getFlagId(phoneNum);

					if (KekuUtil.isInternationalFormat(phoneNum)){    //if in international format, initialize country code and switch to local phone number without code
						String countryCode = sdb.getCountryCode(phoneNum);
						// If getCountryCode returned "44" for "447000000", the number written
						// becomes "7000000".
						phoneNum = phoneNum.substring(countryCode.length());
					}

					cmdString.append(
					      Comma	
					 + "{\"country_id\":\""       + countryId                                                                     + "\","
					 + "\"country_code\":\""      + sdb.getCountryCode(phoneNum)                                                  + "\","
					 + "\"phone_type\":\""        + KekuUtil.prepForJSON(phone.get(i).btnPhoneType.getText().toString())          + "\","
					 + "\"phone_number\":\""      + phoneNum                                                                      + "\"}");
					Comma = ",";                   
				}
			}
		}
		// The handlers are closed only after every row is written, since the loop queries sdb for
		// each phone.
		db.close();
		sdb.close();

		cmdString.append("]}");
		return cmdString.toString();
	}
 

    	/**
    	 * Keeps only the number and label of one parsed phone until Show_detailView copies them
    	 * into a row.
    	 */
    	private class PhoneEntry {
        	String phoneNumber;
        	String phoneLabel;
        
        	public PhoneEntry(String pn, String pl, int pt, int cc, int cid) {
            		phoneNumber     = pn;
            		phoneLabel      = pl;

        	}
    	}
    
    	/**
    	 * Keeps only the address and label of one parsed email until Show_detailView copies them
    	 * into a row.
    	 */
    	private class EmailEntry {
        	String emailAddress;
        	String emailLabel;

        	public EmailEntry(String ea, String el, int et) {
            		emailAddress     = ea;
            		emailLabel      = el;    
        	}
    	}
}
