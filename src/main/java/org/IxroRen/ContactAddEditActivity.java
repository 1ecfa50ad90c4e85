/*
 * Lets the user create or edit one contact. onCreate reads the launch extras and builds a
 * ContactDetails for the given id and lookup key, and Show_detailView fills the name fields and
 * builds a row of views for each phone and email entry held in that object. Row views get ids of
 * the form index*1000 plus a fixed offset, and the row click handlers divide the id back down to
 * find their list index. Photo changes go through the camera or gallery and then a crop screen,
 * and are recorded in the static ContactDetails.photostatus that the save task reads. Saving runs
 * ContactDetails.Save off the UI thread, flags ContactPickerActivity2 for refresh, and finishes
 * the screen unless KekuApi.NoInternet is set.
 */
package org.IxroRen;

import android.app.AlertDialog;
import android.app.Dialog;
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
import android.provider.MediaStore.MediaColumns;
import android.text.Editable;
import android.text.InputType;
import android.text.TextUtils;
import android.text.TextWatcher;
import android.view.Display;
import android.view.Gravity;
import android.view.View;
import android.view.inputmethod.InputMethodManager;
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

public class ContactAddEditActivity extends TrackedActivity {

	/**
	 * Request codes for startActivityForResult, matched in onActivityResult; camera and gallery
	 * results both lead on to a CROP_RESULT request.
	 */
	private static final int CAMERA_RESULT = 1;
	private static final int CROP_RESULT = 2;
	private static final int GALLERY_RESULT = 3;

	/**
	 * Passed straight to ContactDetails.Save; it comes from the profile extra and stays false when
	 * no extras are given.
	 */
	private boolean profile;

	private EditText v_fname;
	private EditText v_lname;
	private EditText v_orgname;

	private String contact_id = "";
	private boolean is_new_contact = false;
	private String contact_lookup_key = "";
	/**
	 * Editable copy of the contact, including the phone and email row objects whose views this
	 * activity lays out; created in onCreate before Show_detailView reads it.
	 */
	private ContactDetails contact = null;

	/**
	 * Containers that AddPhoneLine and AddEmailLine append their row layouts to.
	 */
	private LinearLayout lPhone = null;
	private LinearLayout lEmail = null;
	private ImageButton contact_photo = null;

	/**
	 * Used to prefill the single phone row of a new contact; phoneType keeps "Home" when the
	 * phone_type extra is missing and is turned into a numeric type with KekuApi.getPhoneType.
	 */
	private String phoneNumber = "";
	private String phoneType = "Home";
	/**
	 * When true and newPhoneNumber is non-empty, an extra phone row holding that number is
	 * appended, and saving sets HistoryKekuActivity.refreshRequest.
	 */
	private boolean addToExist = false;
	private String newPhoneNumber = "";

	@Override
	public void onCreate(Bundle savedInstanceState) {

		Bundle extras = getIntent().getExtras();

		profile = false;

		super.onCreate(savedInstanceState);

		// The caller receives RESULT_OK when the screen closes without a save or delete, because
		// those two paths switch the result to RESULT_CANCELED.
		setResult(RESULT_OK);

		// Without extras the fields keep their initial values, so is_new_contact stays false and
		// the title reads Edit Contact.
		if (extras != null) {
			this.contact_id = extras.getString("contact_id"); // passed value
			this.is_new_contact = extras.getBoolean("is_new_contact");
			this.contact_lookup_key = extras.getString("contact_lookup_key");
			this.phoneNumber = extras.getString("myPhone"); // used to pre fill
															// the number of a
															// new contact
			if (extras.getString("phone_type") != null) {
				this.phoneType = extras.getString("phone_type");
			}
			this.profile = extras.getBoolean("profile");
			this.addToExist = extras.getBoolean("add_to_exist");
			this.newPhoneNumber = extras.getString("new_phone_num");
		}

		setContentView(R.layout.contact_add_edit);

		ActionBar actionBar = (ActionBar) findViewById(R.id.actionbar);
		if (is_new_contact) {
			actionBar.setTitle("New Contact");
		} else {
			actionBar.setTitle("Edit Contact");
		}
		actionBar.setDisplayHomeAsUpEnabled(true);
		actionBar.setHomeLogo(0);
		// The home action only finishes, leaving whatever result is currently set.
		actionBar.setHomeAction(new ActionBar.Action() {
			public void performAction(View view) {
				finish();
			}

			public int getDrawable() {
				return 0;
			}

			public String getText() {
				return null;
			}
		});
		// The toolbar's Save action runs the same path as a direct btnSaveClick call.
		actionBar.addAction(new ActionBar.Action() {
			public void performAction(View view) {
				btnSaveClick(view);
			}

			public int getDrawable() {
				return R.drawable.save_btn;
			}

			public String getText() {
				return "Save";
			}
		});

		// Must come after the extras are read, since it takes the id, lookup key and new-contact
		// flag, and before Show_detailView, which reads its fields and row lists.
		contact = new ContactDetails(this, this.contact_id,
				this.contact_lookup_key, this.is_new_contact);

		Show_detailView();
		v_fname.requestFocus();
	}

	@Override
	public void onBackPressed() {
		// hide the soft keyboard
		InputMethodManager imm = (InputMethodManager) getSystemService(Context.INPUT_METHOD_SERVICE);
		// Hides the keyboard through the focused view's window token before the activity closes.
		imm.hideSoftInputFromWindow(getCurrentFocus().getApplicationWindowToken(),
				0);
		setResult(RESULT_OK);
		super.onBackPressed();
	}

	/**
	 * Copies the text fields into contact, refuses to save when every checked field is empty, and
	 * otherwise saves on a background task that shows a progress dialog and closes the screen when
	 * done.
	 */
	public void btnSaveClick(View v) {

		Dialog d;
		String alertMessage;

		// hide the soft keyboard
		InputMethodManager imm = (InputMethodManager) getSystemService(Context.INPUT_METHOD_SERVICE);
		imm.hideSoftInputFromWindow(getCurrentFocus().getApplicationWindowToken(),
				0);

		// Set before the empty-input check, so the flag is raised even when that check stops the
		// save.
		if (addToExist) {
			HistoryKekuActivity.refreshRequest = true;
		}

		contact.OrgName = v_orgname.getText().toString();

		contact.fName = v_fname.getText().toString();
		contact.lName = v_lname.getText().toString();

		// Only the first phone row and first email row are checked; Show_detailView leaves at
		// least one entry in each list, so get(0) has a row to read. Example: blank first name,
		// last name, company and those two rows shows the message, and nothing is saved.
		if (contact.fName.equals("") && contact.lName.equals("")
				&& contact.phone.get(0).txtPhone.getText().toString().equals("")
				&& contact.OrgName.equals("")
				&& contact.email.get(0).txtEmail.getText().toString().equals("")) {
			alertMessage = "You must enter a name, company, phone number, or email address!";
			d = KekuUtil.messageDialog(this, alertMessage);
			d.show();

		} else {
			AsyncTask<Void, Void, Void> saveTask = new AsyncTask<Void, Void, Void>() {
				// Created in onPreExecute on the UI thread and dismissed in onPostExecute.
				private ProgressDialog dialog = null;

				@Override
				protected void onPreExecute() {
					dialog = new ProgressDialog(ContactAddEditActivity.this);
					dialog.setMessage("Saving...");
					dialog.setIndeterminate(true);
					dialog.show();
				}

				@Override
				protected Void doInBackground(Void... args) {

					try {
						// Save returns a numeric id, which is looked up in ContSyncDbHandler below
						// to find the contact id that the photo update takes.
						int kekuId = contact.Save(profile);
						// Reached only when Save returns without throwing; the later setResult
						// calls keep this same value.
						ContactAddEditActivity.this.setResult(RESULT_CANCELED);
						// photostatus is static and is set by DeletePhoto or by the crop result;
						// "del" removes the stored photo by contact name and clears has_photo.
						if (ContactDetails.photostatus.equals("del")) {
							ContactDetails.DeletePhoto(ContactAddEditActivity.this,
									contact.name);
							contact.has_photo = false;
							ContactAddEditActivity.this.setResult(RESULT_CANCELED);
						}

						// For a new or changed photo, the id from Save is turned into a long
						// through its string form and mapped to the contact id that UpdatePhoto
						// takes together with contact._contactid.
						if (ContactDetails.photostatus.equals("changed")
								|| ContactDetails.photostatus.equals("new")) {

							ContSyncDbHandler db = new ContSyncDbHandler(
									ContactAddEditActivity.this);
							String contact_id_Keku = db.getContactId(Long
									.parseLong(kekuId + ""));
							db.close();
							ContactDetails.UpdatePhoto(ContactAddEditActivity.this,
									contact_id_Keku, contact._contactid);
							ContactAddEditActivity.this.setResult(RESULT_CANCELED);
						}

						// Queues this contact's id in ContactPickerActivity2's shared set and sets
						// that class's refresh flag.
						ContactPickerActivity2.contactsToCheck
								.add(contact._contactid);
						ContactPickerActivity2.RefreshRequest = true;

					} catch (Exception ex) {
						// Exceptions are printed and not rethrown, so onPostExecute runs in every
						// case.
						ex.printStackTrace();
					}

					return null;
				}

				@Override
				protected void onPostExecute(Void voids) {
					// Errors from dismissing are ignored so the finish-or-error step below still
					// runs.
					try {
						dialog.dismiss();
						dialog = null;
					} catch (Exception ex) {

					}

					// Checked after the save returns: with KekuApi.NoInternet set, the screen
					// stays open and shows the error dialog instead of finishing.
					if (KekuApi.NoInternet) {
						KekuUtil.noInternetErrorDialog(ContactAddEditActivity.this);
					} else {
						finish();
					}
				}
			};
			// doInBackground runs off the UI thread; this method returns at once while the
			// progress dialog is showing.
			saveTask.execute();
		}
		return;
	}

	/**
	 * Asks for confirmation and, on YES, deletes the contact through ContactDetails.deleteContact
	 * and updates ContactPickerActivity2's shared id sets.
	 */
	public void btnDeleteClick(View v) {

		// hide the soft keyboard
		InputMethodManager imm = (InputMethodManager) getSystemService(Context.INPUT_METHOD_SERVICE);
		imm.hideSoftInputFromWindow(getCurrentFocus().getApplicationWindowToken(),
				0);

		String contact_name = "";
		// The name fields are copied into contact first, and the prompt text uses contact.name.
		contact.fName = v_fname.getText().toString();
		contact.lName = v_lname.getText().toString();
		contact_name = contact.name;

		final String contact_name_2 = contact_name;

		final Dialog d = new Dialog(this,
				android.R.style.Theme_Translucent_NoTitleBar);
		d.setContentView(R.layout.button_dialog);
		// Not cancelable, so back or an outside tap cannot close it; it is dismissed only by YES
		// or NO.
		d.setCancelable(false);

		Button yes = (Button) d.findViewById(R.id.button_dialog_bttn_yes);
		Button no = (Button) d.findViewById(R.id.button_dialog_bttn_no);
		TextView diagTxt = (TextView) d.findViewById(R.id.button_dialog_txt);
		diagTxt.setText("Are you sure you want to delete " + contact_name_2
				+ " permanently?");

		yes.setText("YES");
		no.setText("NO");

		no.setOnClickListener(new View.OnClickListener() {
			public void onClick(View v) {
				d.dismiss();
				return;
			}
		});
		yes.setOnClickListener(new View.OnClickListener() {
			public void onClick(View v) {
				// With KekuApi.NoInternet set, nothing is deleted and the error dialog is shown;
				// in both cases the dialog is dismissed and the activity finishes.
				if (!KekuApi.NoInternet) {
					ContactDetails.deleteContact(ContactAddEditActivity.this,
							contact_name_2, contact_id, contact_lookup_key);

					// The id leaves freeContAcctIDs and joins contactsToCheck, and the picker's
					// refresh flag is raised.
					ContactPickerActivity2.freeContAcctIDs.remove(contact_id);
					ContactPickerActivity2.contactsToCheck.add(contact_id);
					ContactPickerActivity2.RefreshRequest = true;

					// A delete changes the result to RESULT_CANCELED, as a save does.
					ContactAddEditActivity.this.setResult(RESULT_CANCELED);
				} else {
					KekuUtil.noInternetErrorDialog(ContactAddEditActivity.this);
				}
				try {
					d.dismiss();
				} catch (Exception ex) {

				}
				finish();
				return;
			}
		});
		d.show();

	}

	/**
	 * Closes without saving, with RESULT_OK as the result.
	 */
	public void btnCancelClick(View v) {
		// hide the soft keyboard
		InputMethodManager imm = (InputMethodManager) getSystemService(Context.INPUT_METHOD_SERVICE);
		imm.hideSoftInputFromWindow(getCurrentFocus().getApplicationWindowToken(),
				0);

		setResult(RESULT_OK);
		ContactAddEditActivity.this.finish();
		return;

	}

	public void onDestroy() {
		super.onDestroy();
	}

	/**
	 * Shows the photo at Keku/tmp_keku.jpg on external storage, or the default image when that
	 * file is absent.
	 */
	private void LoadContactPhoto() {
		File f = new File(Environment.getExternalStorageDirectory()
				+ "/Keku/tmp_keku.jpg");
		if (f.exists()) {
			Uri mUri = Uri.fromFile(f);
			// Clearing the URI first makes the view load the file again even when the path is
			// unchanged, as it is after every new crop.
			contact_photo.setImageURI(null);
			contact_photo.setImageURI(Uri.parse(mUri.getPath()));
		} else {
			contact_photo.setImageResource(R.drawable.contact_noimage_default);
		}
	}

	/**
	 * Binds the name fields and builds the phone and email rows from contact, leaving at least one
	 * phone row and one email row in contact. An existing contact's photo comes from the tmp file;
	 * a new contact starts with the default image.
	 */
	private void Show_detailView() {

		String strValue = "";

		contact_photo = (ImageButton) findViewById(R.id.contact_photo);
		if (!is_new_contact)
			LoadContactPhoto();
		else
			contact_photo
					.setImageResource(R.drawable.contact_noimage_default);

		v_fname = (EditText) findViewById(R.id.fname);
		strValue = contact.fName;
		v_fname.setText(strValue);

		v_lname = (EditText) findViewById(R.id.lname);
		strValue = contact.lName;
		v_lname.setText(strValue);

		v_orgname = (EditText) findViewById(R.id.orgname);
		strValue = contact.OrgName;
		v_orgname.setText(strValue);

		lPhone = (LinearLayout) findViewById(R.id.layout_contact_edit_phone);
		lPhone.setVisibility(View.VISIBLE);

		// With the add_to_exist flag set, add a new phone line prefilled with
		// the passed number and type
		if (addToExist && newPhoneNumber.equals("") == false) {
			// The new row is appended after any rows loaded from the contact, so size()-1 is its
			// index; its label and numeric PhoneType both come from the same phoneType string.
			contact.AddPhone();
			contact.phone.get(contact.phone.size() - 1).txtPhone
					.setText(newPhoneNumber);
			contact.phone.get(contact.phone.size() - 1).btnPhoneType
					.setText(phoneType);
			contact.phone.get(contact.phone.size() - 1).PhoneType = KekuApi
					.getPhoneType(phoneType);
		} else if (contact.phone.size() == 0) {
			contact.AddPhone();
		}
		// Each index k becomes part of that row's view ids in AddPhoneLine.
		for (int k = 0; k < contact.phone.size(); k++) {
			AddPhoneLine(k);

			// For a new contact with a single phone line, pre fill the passed
			// number and type
			if (contact.phone.size() == 1 && this.is_new_contact) {
				contact.phone.get(k).txtPhone.setText(this.phoneNumber);
				contact.phone.get(k).btnPhoneType.setText(this.phoneType);
				contact.phone.get(k).PhoneType = KekuApi
						.getPhoneType(this.phoneType);
				contact.phone.get(k).txtPhone.requestFocus();
			}
		}

		Button btnPhoneAdd = (Button) findViewById(R.id.btnPhoneAdd);
		btnPhoneAdd.setBackgroundResource(R.drawable.plus_ico_square);
		btnPhoneAdd.setOnClickListener(btnPhoneAddClick);

		lEmail = (LinearLayout) findViewById(R.id.layout_contact_edit_email);
		lEmail.setVisibility(View.VISIBLE);

		if (contact.email.size() == 0) {
			contact.AddEmail();
		}
		for (int kk = 0; kk < contact.email.size(); kk++) {
			AddEmailLine(kk);
		}

		Button btnEmailAdd = (Button) findViewById(R.id.btnEmailAdd);
		btnEmailAdd.setBackgroundResource(R.drawable.plus_ico_square);
		btnEmailAdd.setOnClickListener(btnEmailAddClick);
	}

	/**
	 * Finds the row from the clicked label's id: labels get k*1000+2, so id 3002 gives
	 * (3002-2)/1000 = 3.
	 */
	View.OnClickListener btnPhoneTypeClick = new View.OnClickListener() {

		public void onClick(View v) {

			final TextView t = (TextView) v;
			final int k = (t.getId() - 2) / 1000;

			final CharSequence[] items = { KekuApi.getPhoneTextType(1),
					KekuApi.getPhoneTextType(2), KekuApi.getPhoneTextType(3),
					KekuApi.getPhoneTextType(4), KekuApi.getPhoneTextType(5),
					KekuApi.getPhoneTextType(6), KekuApi.getPhoneTextType(8),
					KekuApi.getPhoneTextType(9), KekuApi.getPhoneTextType(10),
					KekuApi.getPhoneTextType(11), KekuApi.getPhoneTextType(12),
					KekuApi.getPhoneTextType(13), KekuApi.getPhoneTextType(14),
					KekuApi.getPhoneTextType(15), KekuApi.getPhoneTextType(16),
					KekuApi.getPhoneTextType(17), KekuApi.getPhoneTextType(18),
					KekuApi.getPhoneTextType(19), KekuApi.getPhoneTextType(7),
					KekuApi.getPhoneTextType(0) };

			AlertDialog.Builder builder = new AlertDialog.Builder(
					ContactAddEditActivity.this);
			builder.setTitle("Select Phone Type");
			// Parallel to items: the chosen position picks both the label shown and the numeric
			// type stored, so the two arrays must keep the same order and length.
			final int itemsIds[] = { 1, 2, 3, 4, 5, 6, 8, 9, 10, 11, 12, 13,
					14, 15, 16, 17, 18, 19, 7, 0 };
			builder.setItems(items, new DialogInterface.OnClickListener() {
				public void onClick(DialogInterface dialog, int item) {
					t.setText(items[item]);

					contact.phone.get(k).PhoneType = itemsIds[item];

					// Rows already marked "new" keep that status; any other row becomes "changed".
					if (contact.phone.get(k).changeStatus.equals("new") == false) {
						contact.phone.get(k).changeStatus = "changed";
					}

					if (itemsIds[item] == 0) { // "Custom"
						// The typed text only replaces the label; the stored PhoneType stays 0.
						final EditText ed = new EditText(
								ContactAddEditActivity.this);
						ed.setInputType(InputType.TYPE_TEXT_FLAG_CAP_WORDS);
						AlertDialog.Builder builder = new AlertDialog.Builder(
								ContactAddEditActivity.this);
						builder.setTitle("Enter Custom Type:");
						AlertDialog alertDialog = builder.create();
						alertDialog.setView(ed);
						alertDialog.setButton("OK",
								new DialogInterface.OnClickListener() {
									public void onClick(DialogInterface dialog,
											int which) {
										t.setText(ed.getText());
										dialog.dismiss();
									}
								});
						alertDialog.show();
					}
				}
			});
			AlertDialog alert = builder.create();
			alert.show();
		}
	};

	/**
	 * Uses the same scheme as the phone type picker, with email label ids kk*1000+102: id 2102
	 * gives (2102-2)/1000 = 2. itemsIds maps the dialog order 1, 4, 2, 3, 0 to the stored
	 * EmailType.
	 */
	View.OnClickListener btnEmailTypeClick = new View.OnClickListener() {

		public void onClick(View v) {

			final TextView t = (TextView) v;
			final int k = (t.getId() - 2) / 1000;

			final CharSequence[] items = { KekuApi.getEmailTextType(1),
					KekuApi.getEmailTextType(4), KekuApi.getEmailTextType(2),
					KekuApi.getEmailTextType(3), KekuApi.getEmailTextType(0) };

			AlertDialog.Builder builder = new AlertDialog.Builder(
					ContactAddEditActivity.this);
			builder.setTitle("Select Email Type");
			final int itemsIds[] = { 1, 4, 2, 3, 0 };
			builder.setItems(items, new DialogInterface.OnClickListener() {
				public void onClick(DialogInterface dialog, int item) {
					t.setText(items[item]);

					contact.email.get(k).EmailType = itemsIds[item];

					if (contact.email.get(k).changeStatus.equals("new") == false) {
						contact.email.get(k).changeStatus = "changed";
					}

					if (itemsIds[item] == 0) { // "Custom"
						final EditText ed = new EditText(
								ContactAddEditActivity.this);
						ed.setInputType(InputType.TYPE_TEXT_FLAG_CAP_WORDS);
						AlertDialog.Builder builder = new AlertDialog.Builder(
								ContactAddEditActivity.this);
						builder.setTitle("Enter Custom Type:");
						AlertDialog alertDialog = builder.create();
						alertDialog.setView(ed);
						alertDialog.setButton("OK",
								new DialogInterface.OnClickListener() {
									public void onClick(DialogInterface dialog,
											int which) {
										t.setText(ed.getText());
										dialog.dismiss();
									}
								});
						alertDialog.show();
					}
				}
			});
			AlertDialog alert = builder.create();
			alert.show();
		}
	};

	/**
	 * Phone delete buttons carry k*1000+1, so id 2001 gives (2001-1)/1000 = 2.
	 */
	View.OnClickListener btnPhoneDeleteClick = new View.OnClickListener() {

		public void onClick(View v) {

			Button btn = (Button) v;
			int k = (btn.getId() - 1) / 1000;

			// The row is marked "del" and hidden rather than removed from contact.phone, so each
			// later row keeps the index encoded in its view ids.
			contact.phone.get(k).changeStatus = "del";
			contact.phone.get(k).rlPhone.setVisibility(View.GONE);

			return;
		}
	}; // btnPhoneDeleteClick

	/**
	 * Email delete buttons carry kk*1000+101, so id 1101 gives (1101-101)/1000 = 1; the row stays
	 * in the list, hidden and marked "del".
	 */
	View.OnClickListener btnEmailDeleteClick = new View.OnClickListener() {

		public void onClick(View v) {

			Button btn = (Button) v;
			int kk = (btn.getId() - 101) / 1000;

			contact.email.get(kk).rlEmail.setVisibility(View.GONE);
			contact.email.get(kk).changeStatus = "del";

			return;
		}
	}; // btnEmailDeleteClick

	/**
	 * Hidden rows stay in the list, so size()-1 is always a fresh index and its ids cannot clash
	 * with an earlier row's.
	 */
	View.OnClickListener btnPhoneAddClick = new View.OnClickListener() {
		public void onClick(View v) {

			contact.AddPhone();
			int k = contact.phone.size() - 1;
			AddPhoneLine(k);

			// Looks the field up by the id k*1000+3 that AddPhoneLine just assigned.
			EditText phone = (EditText) findViewById(k * 1000 + 3);
			phone.requestFocus();

			return;
		}
	}; // btnPhoneAddClick

	/**
	 * Appends an email row and focuses its field, found by the id kk*1000+103 that AddEmailLine
	 * assigned.
	 */
	View.OnClickListener btnEmailAddClick = new View.OnClickListener() {

		public void onClick(View v) {

			contact.AddEmail();
			int kk = contact.email.size() - 1;
			AddEmailLine(kk);

			EditText email = (EditText) findViewById(kk * 1000 + 103);
			email.requestFocus();

			return;
		}
	}; // btnEmailAddClick

	/**
	 * Positions 0 to 2 start the camera, gallery or delete flow; position 3 has no case, so
	 * choosing it only closes the list.
	 */
	public void ContactPhotoOnClick(View v) {
		final CharSequence[] items = { "Take a Photo", "Get from Gallery",
				"Delete Photo", "Keep Existing" };

		AlertDialog.Builder builder = new AlertDialog.Builder(this);
		builder.setTitle("Select your action");
		builder.setItems(items, new DialogInterface.OnClickListener() {
			public void onClick(DialogInterface dialog, int item) {
				switch (item) {
				case 0:
					TakePhoto();
					try {
						dialog.dismiss();
					} catch (Exception ex) {

					}
					break;
				case 1:
					SelectPicture();
					try {
						dialog.dismiss();
					} catch (Exception ex) {

					}
					break;
				case 2:
					DeletePhoto();
					try {
						dialog.dismiss();
					} catch (Exception ex) {

					}
					break;
				}
			}
		});
		AlertDialog alert = builder.create();
		alert.show();
	}

	/**
	 * The camera is asked to write the full image to Keku/tmp_keku_full.jpg instead of returning
	 * data; onActivityResult reads that same path back for cropping.
	 */
	private void TakePhoto() {
		Intent cameraIntent = new Intent(
				android.provider.MediaStore.ACTION_IMAGE_CAPTURE);
		cameraIntent.putExtra("return-data", false);
		cameraIntent.putExtra(
				"output",
				Uri.fromFile(new File(Environment.getExternalStorageDirectory(),
						"/Keku/tmp_keku_full.jpg")));
		startActivityForResult(cameraIntent, CAMERA_RESULT);
	}

	/**
	 * Any app that handles ACTION_GET_CONTENT for images can answer; the returned URI is resolved
	 * to a file path in onActivityResult.
	 */
	private void SelectPicture() {
		Intent intent = new Intent();
		intent.setType("image/*");
		intent.setAction(Intent.ACTION_GET_CONTENT);
		startActivityForResult(Intent.createChooser(intent, "Select Picture"),
				GALLERY_RESULT);
	}

	/**
	 * Records the deletion in the static photostatus that the save task reads and removes the
	 * local tmp file, so LoadContactPhoto falls back to the default image.
	 */
	private void DeletePhoto() {
		contact_photo.setImageResource(R.drawable.contact_noimage_default);
		ContactDetails.photostatus = "del";
		File f = new File(Environment.getExternalStorageDirectory(),
				"/Keku/tmp_keku.jpg");
		if (f.exists()) {
			f.delete();
		}
	}

	/**
	 * Only successful results are handled. Camera and gallery results both start CropImage with a
	 * scaled 96 by 96, 1:1 output; a crop result counts as a photo change only if
	 * Keku/tmp_keku.jpg exists afterwards.
	 */
	@Override
	protected void onActivityResult(int requestCode, int resultCode,
			Intent imageReturnedIntent) {
		if (resultCode == RESULT_OK) {
			if (requestCode == CAMERA_RESULT) { // If image is being loaded from
												// camera
				Intent intent = new Intent(this, CropImage.class);
				Uri mUri = Uri.fromFile(new File(Environment
						.getExternalStorageDirectory(), "/Keku/tmp_keku_full.jpg"));

				if (mUri != null) {
					intent.putExtra("image-path", mUri.getPath());
					intent.putExtra("return-data", false);
					intent.putExtra("outputX", 96);
					intent.putExtra("outputY", 96);
					intent.putExtra("aspectX", 1);
					intent.putExtra("aspectY", 1);
					intent.putExtra("scale", true);
					startActivityForResult(intent, CROP_RESULT);
				}
			} else if (requestCode == CROP_RESULT) {

				File file = new File(Environment.getExternalStorageDirectory(),
						"/Keku/tmp_keku.jpg");
				if (file.exists()) {
					ContactDetails.photostatus = "changed";
					LoadContactPhoto();
				}

			}
			// Resolves the picked URI through the MediaColumns.DATA column; if the cursor is null,
			// the column is missing or there are no rows, ImagePath stays null and no crop starts.
			if (requestCode == GALLERY_RESULT) {
				Uri mUri = imageReturnedIntent.getData();
				String[] projection = { MediaColumns.DATA };
				Cursor cursor = getContentResolver().query(mUri, projection,
						null, null, null);
				String ImagePath = null;
				if (cursor != null) {
					try {
						int column_index = cursor
								.getColumnIndex(MediaColumns.DATA);
						if (column_index >= 0 && cursor.moveToFirst()) {
							ImagePath = cursor.getString(column_index);
						}
					} finally {
						cursor.close();
					}
				}

				Intent intent = new Intent(this, CropImage.class);

				if (mUri != null && ImagePath != null) {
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
	 * Width and height in pixels of the default display; rows size their type label at 20% and the
	 * phone field at 50% of the width, so a 480-pixel-wide screen gives 96 and 240.
	 */
	private Point GetScreenDimensions() {
		Display display = getWindowManager().getDefaultDisplay();

		Point size = new Point();
		size.x = -1;
		size.y = -1;
		size.x = display.getWidth();
		size.y = display.getHeight();

		return size;
	}

	/**
	 * Lays out row k of contact.phone: delete button at top right, type label at left, phone field
	 * with its flag between them, and a divider below, then appends the row to lPhone. Its ids are
	 * k*1000 plus 1, 2, 3, 99 or 999, none of which matches an email row offset, so phone and
	 * email rows with the same index get distinct ids.
	 */
	private void AddPhoneLine(int k) {
		Point screen = GetScreenDimensions();

		RelativeLayout rl = contact.phone.get(k).rlPhone;
		rl.setId(k * 1000 + 99);

		Button btnPhoneDelete = contact.phone.get(k).btnPhoneDelete;
		btnPhoneDelete.setBackgroundResource(R.drawable.delete_ico_square);
		btnPhoneDelete.setTextColor(Color.parseColor("#646464"));
		btnPhoneDelete.setId(k * 1000 + 1);
		btnPhoneDelete.setOnClickListener(btnPhoneDeleteClick);
		final RelativeLayout.LayoutParams rlParams2 = new RelativeLayout.LayoutParams(
				RelativeLayout.LayoutParams.WRAP_CONTENT,
				RelativeLayout.LayoutParams.WRAP_CONTENT);
		rlParams2.addRule(RelativeLayout.ALIGN_PARENT_RIGHT);
		rlParams2.addRule(RelativeLayout.ALIGN_PARENT_TOP);
		rlParams2.topMargin = 15;
		rlParams2.bottomMargin = 15;
		btnPhoneDelete.setLayoutParams(rlParams2);
		rl.addView(btnPhoneDelete);

		TextView btnPhoneType = contact.phone.get(k).btnPhoneType;
		btnPhoneType.setTextColor(Color.parseColor("#646464"));
		btnPhoneType.setId(k * 1000 + 2);
		btnPhoneType.setWidth((int) (screen.x * 0.2));
		btnPhoneType.setMaxLines(2);
		btnPhoneType.setEllipsize(TextUtils.TruncateAt.END);
		btnPhoneType.setOnClickListener(btnPhoneTypeClick);
		final RelativeLayout.LayoutParams rlParams1 = new RelativeLayout.LayoutParams(
				RelativeLayout.LayoutParams.WRAP_CONTENT,
				RelativeLayout.LayoutParams.WRAP_CONTENT);
		rlParams1.topMargin = 15;
		rlParams1.bottomMargin = 15;
		rlParams1.addRule(RelativeLayout.ALIGN_PARENT_LEFT);
		// Labels of up to 9 characters share the delete button's baseline; longer ones, which may
		// wrap onto the second allowed line, are pinned to the top. Example: a 6-character label
		// is baseline-aligned, and a 12-character one is top-aligned.
		if (btnPhoneType.getText().length() <= 9) {
			rlParams1.addRule(RelativeLayout.ALIGN_BASELINE, btnPhoneDelete.getId());
		} else {
			rlParams1.addRule(RelativeLayout.ALIGN_PARENT_TOP);
		}
		btnPhoneType.setLayoutParams(rlParams1);
		rl.addView(btnPhoneType);

		final ImageView flag = contact.phone.get(k).flag;

		LinearLayout phoneAndFlag = new LinearLayout(this);
		phoneAndFlag.setOrientation(LinearLayout.HORIZONTAL);

		EditText txtPhone = contact.phone.get(k).txtPhone;
		txtPhone.setTextColor(Color.parseColor("#2f4f4f"));
		txtPhone.setId(k * 1000 + 3);
		txtPhone.setHeight(btnPhoneDelete.getHeight());
		txtPhone.setWidth((int) (screen.x * 0.5));
		txtPhone.setInputType(InputType.TYPE_CLASS_PHONE);

		// On each text change, opens ServSyncDbHandler, looks up a flag id for the current text,
		// shows the drawable named f followed by that id, and closes the handler.
		txtPhone.addTextChangedListener(new TextWatcher() {

			public void onTextChanged(CharSequence s, int start, int before,
					int count) {
				ServSyncDbHandler sdb = new ServSyncDbHandler(
						ContactAddEditActivity.this);
				flag.setImageResource(getResources().getIdentifier(
						"drawable/f" + sdb.getFlagId(s.toString()), null,
						getPackageName()));
				sdb.close();
			}

			@Override
			public void beforeTextChanged(CharSequence s, int start, int count,
					int after) {
			}

			@Override
			public void afterTextChanged(Editable s) {
			}
		});

		final RelativeLayout.LayoutParams rlParams3 = new RelativeLayout.LayoutParams(
				RelativeLayout.LayoutParams.MATCH_PARENT,
				RelativeLayout.LayoutParams.WRAP_CONTENT);

		// These rules read the label's and delete button's ids now, so both ids must be set before
		// this point.
		rlParams3.addRule(RelativeLayout.RIGHT_OF, btnPhoneType.getId());
		rlParams3.addRule(RelativeLayout.LEFT_OF, btnPhoneDelete.getId());
		rlParams3.addRule(RelativeLayout.ALIGN_PARENT_TOP);
		rlParams3.leftMargin = 3;
		rlParams3.rightMargin = 3;
		rlParams3.topMargin = 10;
		rlParams3.bottomMargin = 15;

		// Sets the flag once for the number already in the field, since the watcher fires only on
		// later edits.
		ServSyncDbHandler sdb = new ServSyncDbHandler(this);
		flag.setImageResource(getResources().getIdentifier(
				"drawable/f" + sdb.getFlagId(txtPhone.getText().toString()),
				null, getPackageName()));
		sdb.close();

		phoneAndFlag.setGravity(Gravity.CENTER_VERTICAL);
		phoneAndFlag.setLayoutParams(rlParams3);

		phoneAndFlag.addView(txtPhone);
		phoneAndFlag.addView(flag);

		rl.addView(phoneAndFlag);

		TextView line = contact.phone.get(k).line;
		line.setHeight(1);
		line.setId(k * 1000 + 999);
		line.setBackgroundResource(R.drawable.divider_line);
		final RelativeLayout.LayoutParams rlParams4 = new RelativeLayout.LayoutParams(
				RelativeLayout.LayoutParams.FILL_PARENT,
				RelativeLayout.LayoutParams.WRAP_CONTENT);
		// The divider sits below the delete button, spanning the row's width.
		rlParams4.addRule(RelativeLayout.BELOW, btnPhoneDelete.getId());
		line.setLayoutParams(rlParams4);
		rl.addView(line);

		lPhone.addView(rl);
	} // void AddPhoneLine

	/**
	 * Uses the same layout as AddPhoneLine for row kk of contact.email, without a flag, and with
	 * ids kk*1000 plus 101, 102, 103, 199 and 998, which the email click handlers decode.
	 */
	private void AddEmailLine(Integer kk) {
		Point screen = GetScreenDimensions();

		RelativeLayout rl = contact.email.get(kk).rlEmail;
		rl.setId(kk * 1000 + 199);

		Button btnEmailDelete = contact.email.get(kk).btnEmailDelete;
		btnEmailDelete.setBackgroundResource(R.drawable.delete_ico_square);
		btnEmailDelete.setTextColor(Color.parseColor("#646464"));
		btnEmailDelete.setId(kk * 1000 + 101);
		btnEmailDelete.setOnClickListener(btnEmailDeleteClick);
		final RelativeLayout.LayoutParams rlParams2 = new RelativeLayout.LayoutParams(
				RelativeLayout.LayoutParams.WRAP_CONTENT,
				RelativeLayout.LayoutParams.WRAP_CONTENT);
		rlParams2.addRule(RelativeLayout.ALIGN_PARENT_RIGHT);
		rlParams2.addRule(RelativeLayout.ALIGN_PARENT_TOP);
		rlParams2.topMargin = 15;
		rlParams2.bottomMargin = 15;
		btnEmailDelete.setLayoutParams(rlParams2);
		rl.addView(btnEmailDelete);

		TextView btnEmailType = contact.email.get(kk).btnEmailType;
		btnEmailType.setTextColor(Color.parseColor("#646464"));
		btnEmailType.setId(kk * 1000 + 102);
		btnEmailType.setWidth((int) (screen.x * 0.2));
		btnEmailType.setMaxLines(2);
		btnEmailType.setEllipsize(TextUtils.TruncateAt.END);
		btnEmailType.setOnClickListener(btnEmailTypeClick);
		final RelativeLayout.LayoutParams rlParams1 = new RelativeLayout.LayoutParams(
				RelativeLayout.LayoutParams.WRAP_CONTENT,
				RelativeLayout.LayoutParams.WRAP_CONTENT);
		rlParams1.topMargin = 15;
		rlParams1.bottomMargin = 15;
		rlParams1.addRule(RelativeLayout.ALIGN_PARENT_LEFT);
		rlParams1.addRule(RelativeLayout.ALIGN_PARENT_TOP);
		// The label is always top-aligned; labels of up to 9 characters are also aligned to the
		// delete button's baseline.
		if (btnEmailType.getText().length() <= 9) {
			rlParams1.addRule(RelativeLayout.ALIGN_BASELINE, btnEmailDelete.getId());
		}
		btnEmailType.setLayoutParams(rlParams1);
		rl.addView(btnEmailType);

		EditText txtEmail = contact.email.get(kk).txtEmail;
		txtEmail.setTextColor(Color.parseColor("#2f4f4f"));
		txtEmail.setId(kk * 1000 + 103);
		txtEmail.setHeight(btnEmailDelete.getHeight());

		txtEmail.setInputType(InputType.TYPE_CLASS_TEXT
				| InputType.TYPE_TEXT_VARIATION_EMAIL_ADDRESS);
		txtEmail.setSingleLine();

		final RelativeLayout.LayoutParams rlParams3 = new RelativeLayout.LayoutParams(
				RelativeLayout.LayoutParams.MATCH_PARENT,
				RelativeLayout.LayoutParams.WRAP_CONTENT);
		rlParams3.addRule(RelativeLayout.RIGHT_OF, btnEmailType.getId());
		rlParams3.addRule(RelativeLayout.LEFT_OF, btnEmailDelete.getId());
		rlParams3.addRule(RelativeLayout.ALIGN_PARENT_TOP);
		rlParams3.leftMargin = 3;
		rlParams3.rightMargin = 3;
		rlParams3.topMargin = 10;
		rlParams3.bottomMargin = 15;
		txtEmail.setLayoutParams(rlParams3);
		rl.addView(txtEmail);

		TextView line = contact.email.get(kk).line;
		line.setHeight(1);
		line.setId(kk * 1000 + 998);
		line.setBackgroundResource(R.drawable.divider_line);
		final RelativeLayout.LayoutParams rlParams4 = new RelativeLayout.LayoutParams(
				RelativeLayout.LayoutParams.FILL_PARENT,
				RelativeLayout.LayoutParams.WRAP_CONTENT);
		rlParams4.addRule(RelativeLayout.BELOW, btnEmailDelete.getId());
		line.setLayoutParams(rlParams4);
		rl.addView(line);

		lEmail.addView(rl);
	} // void AddEmailLine
}
