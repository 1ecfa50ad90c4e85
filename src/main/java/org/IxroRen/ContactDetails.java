/*
 * Loads one device contact's name, phones, emails and organization from the Android contacts
 * provider into editable view holders, then writes edits back. The constructor reads existing
 * rows, AddPhone and AddEmail append placeholder rows, and Save either inserts a whole new raw
 * contact in one batch or applies per-row inserts, deletes and updates, then may upload the result
 * through KekuApi. Each row's changeStatus ("new" or "del") and an ID of "-1" tell Save what to do
 * with it. Photo handling shares the static photostatus flag and a temporary image file under
 * external storage: loadContactPhotoUri writes that file, and Save and UpdatePhoto read it.
 */
package org.IxroRen;

import android.content.ContentProviderOperation;
import android.content.ContentProviderResult;
import android.content.ContentResolver;
import android.content.ContentUris;
import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.graphics.Bitmap;
import android.graphics.Bitmap.CompressFormat;
import android.graphics.BitmapFactory;
import android.net.Uri;
import android.os.Environment;
import android.provider.ContactsContract;
import android.provider.ContactsContract.CommonDataKinds.Email;
import android.provider.ContactsContract.CommonDataKinds.Phone;
import android.provider.ContactsContract.CommonDataKinds.Photo;
import android.provider.ContactsContract.Contacts;
import android.provider.ContactsContract.Data;
import android.provider.ContactsContract.RawContacts;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.RelativeLayout;
import android.widget.TextView;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.InputStream;
import java.util.ArrayList;

public class ContactDetails {
	
	public Context _context;
	private boolean _isnewcontact = false;
	/**
	 * Shared by every instance: Save attaches the temporary image file only when this is "new" or
	 * "changed", and DeletePhoto and UpdatePhoto reset it to empty.
	 */
	public static String photostatus = "";	
	public String name = "";
	public String OrgName = "";
	public String OrgID = "";
	public String fName = "";
	public String lName = "";
	public String lookupkey = "";
	public String _contactid = "";
	public String _contact_lookup_key = "";
	public boolean has_photo = false;
	private Uri ContactUri = null;
	/**
	 * One holder per phone row, in provider order for an existing contact; Save treats entries
	 * with changeStatus "del" as removals and PhoneID "-1" as not yet stored.
	 */
	public ArrayList<ContactPhone> phone = new ArrayList<ContactPhone>();
	public ArrayList<ContactEmail> email = new ArrayList<ContactEmail>();
	
	/**
	 * When IsNewContact is true nothing is read and all fields keep their empty defaults;
	 * otherwise contactId must parse as a long, or Long.parseLong throws before any query runs.
	 */
	public ContactDetails(Context context, String contactId, String contact_lookup_key, boolean IsNewContact){				
		_context = context;
		_contactid = contactId;
		_contact_lookup_key = contact_lookup_key;
		_isnewcontact = IsNewContact;
		
		if( !_isnewcontact ){ // If it is not a new contact
			ContactUri = ContactsContract.Contacts.getLookupUri(Long.parseLong(_contactid), _contact_lookup_key);
			
			String whereName = ContactsContract.Data.MIMETYPE + " = ?";
            String[] whereNameParams = new String[] { ContactsContract.CommonDataKinds.StructuredName.CONTENT_ITEM_TYPE};
            // The contact ID is concatenated into the selection while the MIME type goes in as a
            // bound argument; rows come back ordered by given name.
            Cursor nameCur = _context.getContentResolver().query(
                Data.CONTENT_URI,
                null,
                ContactsContract.Data.CONTACT_ID + "=" + _contactid + " AND " + whereName,
                whereNameParams,
                ContactsContract.CommonDataKinds.StructuredName.GIVEN_NAME);
            
            // If there are several structured-name rows, each pass overwrites the fields, so the
            // last row wins; a null part becomes "", so "Ann" with no family name gives name "Ann"
            // after trim.
            while (nameCur.moveToNext()) {
            	int idxfName = nameCur.getColumnIndex((ContactsContract.CommonDataKinds.StructuredName.GIVEN_NAME) );
                int idxlName = nameCur.getColumnIndex((ContactsContract.CommonDataKinds.StructuredName.FAMILY_NAME) );
                String given = nameCur.getString(idxfName)==null ? "" :  nameCur.getString(idxfName);
                String family    = nameCur.getString(idxlName)==null ? "" :  nameCur.getString(idxlName);
                
                fName = given;
                lName = family;
                name = fName + " " + lName;
                name = name.trim();
            }
            nameCur.close();
            
            // Fallback when no structured name gave text: the whole display name goes into fName
            // and lName stays empty, so a display name "Acme Ltd" yields fName "Acme Ltd", lName
            // "", name "Acme Ltd".
            if( fName.equals("") && lName.equals("") ){
            	whereName = ContactsContract.Data._ID + " = "+_contactid;
                String details[] = { ContactsContract.Contacts.DISPLAY_NAME };
                Cursor cursor = _context.getContentResolver().query(ContactsContract.Contacts.CONTENT_URI, details, whereName, null, null);
            
            	if(cursor.moveToNext()){
            		int idxName = cursor.getColumnIndex((ContactsContract.Contacts.DISPLAY_NAME) );
                	fName = cursor.getString(idxName)==null ? "" :  cursor.getString(idxName);
                	lName = "";
            	}else{
            		fName = "";
            		lName = "";
            	}
                name = fName + " " + lName;
                name = name.trim();
                cursor.close();
            }            

            
            String[] projection = new String[] {
            		ContactsContract.CommonDataKinds.Phone._ID, 
            		ContactsContract.CommonDataKinds.Phone.TYPE, 
            		ContactsContract.CommonDataKinds.Phone.NUMBER, 
            		ContactsContract.CommonDataKinds.Phone.CONTACT_ID, 
            		ContactsContract.CommonDataKinds.Phone.LABEL, 
            		ContactsContract.CommonDataKinds.Phone.RAW_CONTACT_ID, 
            		ContactsContract.CommonDataKinds.Phone.LOOKUP_KEY 
            };
            String Where = ContactsContract.CommonDataKinds.Phone.CONTACT_ID + " = " + contactId;
            Cursor cr_phones = _context.getContentResolver().query(ContactsContract.CommonDataKinds.Phone.CONTENT_URI, projection, Where, null, null);
            String phonetype;
            // Each phone row becomes a ContactPhone holder carrying the row _ID, so later updates
            // and deletes can address that exact data row.
            while (cr_phones.moveToNext()) {
            	phonetype = "";
            	int idxCol1 = cr_phones.getInt(cr_phones.getColumnIndex(ContactsContract.CommonDataKinds.Phone.TYPE));
            	// Type 0 is the custom type, whose text lives in the LABEL column; any other type
            	// is turned into display text by KekuApi.getPhoneTextType.
            	if(idxCol1 == 0)
            		phonetype = cr_phones.getString(cr_phones.getColumnIndex(ContactsContract.CommonDataKinds.Phone.LABEL));
            	else
            		phonetype = KekuApi.getPhoneTextType(idxCol1);

            	// A custom-type row with no stored label would give null; it is replaced by ""
            	// before being shown.
            	if(phonetype == null)
            		phonetype = "";

            	ContactPhone ph = new ContactPhone(context);
            	ph.btnPhoneType.setText(phonetype);
            	ph.txtPhone.setText(cr_phones.getString(cr_phones.getColumnIndex(ContactsContract.CommonDataKinds.Phone.NUMBER)));
            	ph.PhoneID = cr_phones.getString(cr_phones.getColumnIndex(ContactsContract.CommonDataKinds.Phone._ID));
            	ph.PhoneType = idxCol1;
            	phone.add(ph);
            }
            cr_phones.close();
            
            String Where1 = ContactsContract.CommonDataKinds.Email.CONTACT_ID + " = " + contactId;
            Cursor cr_emails = _context.getContentResolver().query(ContactsContract.CommonDataKinds.Email.CONTENT_URI, null, Where1, null, null);
            String emailtype;
            // Same pattern as the phone loop, with the address taken from Email.DATA and the type
            // text from KekuApi.getEmailTextType.
            while (cr_emails.moveToNext()) {
            	emailtype = "";
            	int idxCol1 = cr_emails.getInt(cr_emails.getColumnIndex(ContactsContract.CommonDataKinds.Email.TYPE));
            	if(idxCol1 == 0)
            		emailtype = cr_emails.getString(cr_emails.getColumnIndex(ContactsContract.CommonDataKinds.Email.LABEL));
            	else
            		emailtype = KekuApi.getEmailTextType(idxCol1);

            	ContactEmail em = new ContactEmail(context);
            	em.btnEmailType.setText(emailtype);
            	em.txtEmail.setText(cr_emails.getString(cr_emails.getColumnIndex(ContactsContract.CommonDataKinds.Email.DATA)));
            	em.EmailID = cr_emails.getString(cr_emails.getColumnIndex(ContactsContract.CommonDataKinds.Email._ID));
            	em.EmailType = idxCol1;
            	email.add(em);
            }
            cr_emails.close();

            // Only organization rows of this contact are selected; the MIME type is embedded as a
            // quoted literal rather than a bound argument.
            Where1 = ContactsContract.Data.CONTACT_ID + " = " + contactId + " AND " + "mimetype = '" + ContactsContract.CommonDataKinds.Organization.CONTENT_ITEM_TYPE + "'";
            Cursor cr_orgs = _context.getContentResolver().query(
            		ContactsContract.Data.CONTENT_URI, 
            		null, 
            		Where1, 
            		null, 
            		null
            );
            // Only the first organization row is kept; its _ID in OrgID later makes
            // UpdateOrganization update in place instead of inserting.
            if( cr_orgs.moveToFirst() ){
            	OrgName = cr_orgs.getString(cr_orgs.getColumnIndex(ContactsContract.CommonDataKinds.Organization.DATA) );
            	OrgID = cr_orgs.getString(cr_orgs.getColumnIndex(ContactsContract.CommonDataKinds.Organization._ID) );
            }
            cr_orgs.close();
		}
	}
	
	/**
	 * Holds the widgets for one phone row; being a non-static inner class, it is created through a
	 * ContactDetails instance.
	 */
	public class ContactPhone{

		/**
		 * "" for loaded rows, "new" for rows added by AddPhone, "del" once marked for removal;
		 * Save branches on exactly these strings.
		 */
		public String changeStatus = "";
		public Button btnPhoneDelete = null;
		public TextView btnPhoneType = null;
		/**
		 * Starts at 1 so the type text set in the constructor matches the default type; 0 means
		 * custom, where the label text is stored as LABEL.
		 */
		public int PhoneType = 1;
    	public EditText txtPhone = null;
    	public TextView line = null;
    	public RelativeLayout rlPhone = null;
		public String PhoneID = "";		
		public ImageView flag = null;
		
    	public ContactPhone(Context c){		
    		flag = new ImageView(c);
    		btnPhoneDelete = new Button(c); 
    		btnPhoneType = new TextView(c);
    		btnPhoneType.setText( KekuApi.getPhoneTextType(PhoneType) );
        	txtPhone = new EditText(c);
        	line = new TextView(c);
        	rlPhone = new RelativeLayout(c);
    	}
    }
	
	/**
	 * Email counterpart of ContactPhone, with the same changeStatus, type and ID conventions.
	 */
	public class ContactEmail{

		public String changeStatus = "";
		public Button btnEmailDelete = null;
		public TextView btnEmailType = null;
		public int EmailType = 1;
    	public EditText txtEmail = null;
    	public TextView line = null;
    	public RelativeLayout rlEmail = null;
		public String EmailID = "";		
		
    	public ContactEmail(Context c){
    		btnEmailDelete = new Button(c); 
    		btnEmailType = new TextView(c);
    		btnEmailType.setText( KekuApi.getEmailTextType(EmailType) );
        	txtEmail = new EditText(c);
        	line = new TextView(c);
        	rlEmail = new RelativeLayout(c);
    	}
    }
	
	/**
	 * The "-1" ID keeps Save's update pass from addressing a row that does not exist yet; the row
	 * is inserted by AddPhoneToContact when Save runs.
	 */
	public void AddPhone(){
		ContactPhone ph = new ContactPhone(_context);
		ph.PhoneID = "-1";
		ph.changeStatus = "new";
		phone.add(ph);
	}
	
	public void AddEmail(){
		ContactEmail em = new ContactEmail(_context);
		em.EmailID = "-1";
		em.changeStatus = "new";
		email.add(em);
	}
	
	/**
	 * Saves as an ordinary contact, so any upload goes through UploadContacts rather than
	 * UploadProfile.
	 */
	public int Save(){
		return Save(false);
	}
	
	/**
	 * Returns the first remote ID reported by the upload as an int, or -1 when no upload happens
	 * or none comes back.
	 */
	public int Save(boolean isProfile){
		String kekuContactID = Settings.getKeKuContactID(_context);		
		// Expanded, this is true when the stored ID equals _contactid, or when no stored ID exists
		// (null, "" or "0") and the trimmed names are exactly the fixed literal below with an
		// empty last name; in every other case it is false.
		boolean isKekuContact = 
				!((((kekuContactID != null && !kekuContactID.equals("") && !kekuContactID.equals("0")) || !(fName.trim().equals("KeKu") && lName.trim().equals("")) ) && !(kekuContactID != null && kekuContactID.equals(_contactid)))) ? true : false;
		if(_isnewcontact){			
			int i;
			ContentResolver cr = _context.getContentResolver();
			name = fName.trim() + " " + lName.trim();
			ArrayList<ContentProviderOperation> op_list = new ArrayList<ContentProviderOperation>(); 
		    
		    // Operation 0 creates the raw contact with no account; every later operation refers
		    // back to index 0 to obtain its raw contact ID.
		    op_list.add(ContentProviderOperation.newInsert(RawContacts.CONTENT_URI)
		    .withValue(RawContacts.ACCOUNT_TYPE, null)
		    .withValue(RawContacts.ACCOUNT_NAME, null)
		    .build());
		    
		    // Name parts are trimmed before storing, so " Ann " and " Lee" are saved as "Ann" and
		    // "Lee".
		    op_list.add(ContentProviderOperation.newInsert(ContactsContract.Data.CONTENT_URI)
                    .withValueBackReference(ContactsContract.CommonDataKinds.StructuredName.RAW_CONTACT_ID,0)
                    .withValue(ContactsContract.Data.MIMETYPE,ContactsContract.CommonDataKinds.StructuredName.CONTENT_ITEM_TYPE)
                    .withValue(ContactsContract.CommonDataKinds.StructuredName.GIVEN_NAME, fName.trim() )
                    .withValue(ContactsContract.CommonDataKinds.StructuredName.FAMILY_NAME, lName.trim() )
                    .build());
		    
		    // Rows marked "del" or with blank text are left out; the label is only filled for
		    // custom type 0, other types store "".
		    for(i=0;i<phone.size();i++){
		    	if( !phone.get(i).changeStatus.equals("del") && !phone.get(i).txtPhone.getText().toString().trim().equals("") )
		    		op_list.add(ContentProviderOperation.newInsert(ContactsContract.Data.CONTENT_URI)
				    .withValueBackReference(RawContacts.Data.RAW_CONTACT_ID,0)
				    .withValue(RawContacts.Data.MIMETYPE, Phone.CONTENT_ITEM_TYPE)
				    .withValue(Phone.NUMBER, phone.get(i).txtPhone.getText().toString() )
				    .withValue(Phone.TYPE, phone.get(i).PhoneType )
				    .withValue(Phone.LABEL, (phone.get(i).PhoneType == 0) ? phone.get(i).btnPhoneType.getText().toString() : "" )
				    .build());
		    }
		    
		    for(i=0;i<email.size();i++){
		    	if( !email.get(i).changeStatus.equals("del") && !email.get(i).txtEmail.getText().toString().trim().equals("") )
		    		op_list.add(ContentProviderOperation.newInsert(ContactsContract.Data.CONTENT_URI)
					.withValueBackReference(RawContacts.Data.RAW_CONTACT_ID,0)
					.withValue(RawContacts.Data.MIMETYPE, Email.CONTENT_ITEM_TYPE)
					.withValue(Email.ADDRESS, email.get(i).txtEmail.getText().toString() )
					.withValue(Email.TYPE, email.get(i).EmailType )
					.withValue(Email.LABEL, (email.get(i).EmailType == 0) ? email.get(i).btnEmailType.getText().toString() : "" )
					.build());
		    }
		    
		    // An organization row is always added, even when OrgName is empty.
		    op_list.add(ContentProviderOperation.newInsert(ContactsContract.Data.CONTENT_URI)
                    .withValueBackReference(ContactsContract.CommonDataKinds.StructuredName.RAW_CONTACT_ID,0)
                    .withValue(ContactsContract.Data.MIMETYPE,ContactsContract.CommonDataKinds.Organization.CONTENT_ITEM_TYPE)
                    .withValue(ContactsContract.CommonDataKinds.Organization.DATA, OrgName )
                    .withValue(ContactsContract.CommonDataKinds.Organization.TYPE, ContactsContract.CommonDataKinds.Organization.TYPE_WORK)
                    .build());
		    
		    // Any failure in building the photo is printed and swallowed, so the contact is still
		    // inserted without a photo.
		    try {
		    	if( isKekuContact ){
		    		// For the contact matched above, a bundled placeholder drawable is encoded as
		    		// PNG and set as the super-primary photo.
		    		Bitmap bMap = BitmapFactory.decodeResource(_context.getResources(), R.drawable.empty_user_dial_img);
		    		ByteArrayOutputStream bos = new ByteArrayOutputStream();
		    		bMap.compress(CompressFormat.PNG, 0, bos);
		    		byte[] bitmapdata = bos.toByteArray();
		    		op_list.add(ContentProviderOperation.newInsert(ContactsContract.Data.CONTENT_URI)
    		    			.withValueBackReference(ContactsContract.CommonDataKinds.Photo.RAW_CONTACT_ID,0)
    		    			.withValue(ContactsContract.Data.MIMETYPE, ContactsContract.CommonDataKinds.Photo.CONTENT_ITEM_TYPE)
    		    			.withValue(ContactsContract.CommonDataKinds.Photo.IS_SUPER_PRIMARY, 1)
    		    			.withValue(ContactsContract.CommonDataKinds.Photo.PHOTO, bitmapdata )
            				.build());
		    	}
		    	else if(photostatus.equals("new") || photostatus.equals("changed")){
		    		// The temporary image is read whole into a buffer sized from the file length
		    		// and stored as the photo.
		    		File imagefile = new File(Environment.getExternalStorageDirectory(), "/Keku/tmp_keku.jpg");
        			byte[] bitmapdata = new byte[(int) imagefile.length()];            			
        			
        			FileInputStream fis = new FileInputStream(imagefile);
        			fis.read(bitmapdata);
        			fis.close();
        			
        			op_list.add(ContentProviderOperation.newInsert(ContactsContract.Data.CONTENT_URI)
        			.withValueBackReference(ContactsContract.CommonDataKinds.Photo.RAW_CONTACT_ID,0)
        			.withValue(ContactsContract.Data.MIMETYPE, ContactsContract.CommonDataKinds.Photo.CONTENT_ITEM_TYPE)
        			.withValue(ContactsContract.CommonDataKinds.Photo.IS_SUPER_PRIMARY, 1)
        			.withValue(ContactsContract.CommonDataKinds.Photo.PHOTO, bitmapdata )
    				.build());
		    	}
			} catch (Exception e1) {
				e1.printStackTrace();
			}
		    
            try{		    	
			    // The first result is the raw contact insert, whose URI ends in the new raw
			    // contact ID, held in _contactid for the query below.
			    ContentProviderResult[] results = cr.applyBatch(ContactsContract.AUTHORITY, op_list);
			    if(results.length > 0)
		    	_contactid = results[0].uri.getLastPathSegment();
			    
			    // Maps the raw contact ID to its aggregated contact ID, so after this _contactid
			    // names the contact, as the upload and later calls expect.
			    Cursor cursor = cr.query (ContactsContract.RawContacts.CONTENT_URI,
						    	  		  new String[]{"_id", "contact_id"},
						    	  		  "_id=" + _contactid,
										  null, null);        		
		    	if (cursor.moveToNext()) { 
		    		_contactid = cursor.getString(1);
		    	}				    
            }catch(Exception e){
    			e.printStackTrace();
    		}
		}else{
			// Existing contact: all "new" rows are inserted first, before the delete and update
			// pass.
			for(int i=0;i<phone.size();i++){
		    	if(phone.get(i).changeStatus.equals("new")){
		    		AddPhoneToContact(phone.get(i).PhoneType, phone.get(i).btnPhoneType.getText().toString(), phone.get(i).txtPhone.getText().toString() );
		    	}
		    }
			
			for(int i=0;i<phone.size();i++){
				if(phone.get(i).changeStatus.equals("del") ){
					DeletePhoneFromContact(phone.get(i));
				}else{
					// New rows still carry ID "-1" and were just inserted above, so only rows
					// loaded from the provider are updated by ID.
					if( !phone.get(i).PhoneID.equals("-1") )
					UpdateContactPhone(phone.get(i));
				}			    
		    }
			
			for(int i=0;i<email.size();i++){
		    	if(email.get(i).changeStatus.equals("new")){
		    		AddEmailToContact(email.get(i).EmailType, email.get(i).btnEmailType.getText().toString(), email.get(i).txtEmail.getText().toString() );
		    	}
		    }
			
			for(int i=0;i<email.size();i++){
				if(email.get(i).changeStatus.equals("del") ){
					DeleteEmailFromContact(email.get(i));
				}else{
					if( !email.get(i).EmailID.equals("-1") )
					UpdateContactEmail(email.get(i));
				}			    
		    }
			
			// Organization and name are written after phones and emails; the name update runs
			// last.
			UpdateOrganization();
			UpdateContactName();
		}
		
		// Upload only happens for contacts not matched above, when an internet flag in KekuApi is
		// clear and the upload setting is on.
		if( !isKekuContact){			
			if(!KekuApi.NoInternet && Settings.getAllowContactUpload(_context)){
				int ContactID = -1;
				KekuApi.ContactsUploadResult r;
				if( isProfile ){
					r = KekuApi.UploadProfile( _context, _contactid, KekuApi.ContactToJSON(this) );
					// An empty KekuIDs list gives -1; otherwise the first entry must parse as an
					// int.
					ContactID = (r.KekuIDs.size() > 0) ? Integer.parseInt( r.KekuIDs.get(0) ) : -1;
				} else if(Settings.getAllowContactUpload(_context)) {
					if( isKekuContact )
						return -1;
					// Sends the same JSON built from this object, but through the contacts upload
					// rather than the profile upload.
					r = KekuApi.UploadContacts( _context, _contactid, KekuApi.ContactToJSON(this) );
					ContactID = (r.KekuIDs.size() > 0) ? Integer.parseInt( r.KekuIDs.get(0) ) : -1;
				}
				return ContactID;					
			}			
		}
		
		return -1;
	}
	
	/**
	 * Exceptions are swallowed, so failures leave the provider unchanged without notice to the
	 * caller.
	 */
	public int UpdateOrganization(){
		int result = -1;
		ContentResolver cr = _context.getContentResolver();
		try {
			// Check if there is organization field
			if ( OrgID.equals("") ){
				Cursor rawContactsReferenceCursor = _context.getContentResolver().query (
						Data.CONTENT_URI,
						new String[] { ContactsContract.Data.RAW_CONTACT_ID },
						ContactsContract.Data.DISPLAY_NAME + "=?",
						new String[] { name }, null
				);
				if (rawContactsReferenceCursor.moveToFirst()) {
                	String Raw_Contact_ID = rawContactsReferenceCursor.getString(rawContactsReferenceCursor.getColumnIndex(ContactsContract.Data.RAW_CONTACT_ID)); 
                	ContentValues values = new ContentValues();
        			values.clear();
        			values.put(Data.MIMETYPE, ContactsContract.CommonDataKinds.Organization.CONTENT_ITEM_TYPE);
        			values.put(ContactsContract.Data.RAW_CONTACT_ID, Raw_Contact_ID);
        			values.put(ContactsContract.CommonDataKinds.Organization.DATA, OrgName);
        			values.put(ContactsContract.CommonDataKinds.Organization.TYPE, ContactsContract.CommonDataKinds.Organization.TYPE_WORK);                	
                	Uri org_insert = _context.getContentResolver().insert(ContactsContract.Data.CONTENT_URI, values);
				}
				rawContactsReferenceCursor.close();
			}else{
				// With a known row ID, only the organization text of that data row is updated.
				Uri UpdUri = Uri.withAppendedPath( Data.CONTENT_URI, "/" + OrgID );
				ContentValues values = new ContentValues();
				values.put(ContactsContract.CommonDataKinds.Organization.DATA, OrgName);
				cr.update(UpdUri, values, null, null);
			}
		}catch(Exception e){
		}
		return result;
	}
	
	/**
	 * The raw contact is found by display name, so with several contacts sharing a name only the
	 * first match loses its photo rows; photostatus is cleared only when a match is found.
	 */
	public static int DeletePhoto(Context _context, String _contactname){
		int result = -1;
		ContentResolver cr = _context.getContentResolver();
		Cursor rawContactsReferenceCursor = _context.getContentResolver().query (
				Data.CONTENT_URI,
				new String[] { ContactsContract.Data.RAW_CONTACT_ID },
				ContactsContract.Data.DISPLAY_NAME + "=?",
				new String[] { _contactname }, null
		);
		if (rawContactsReferenceCursor.moveToFirst()) {
        	String Raw_Contact_ID = rawContactsReferenceCursor.getString(rawContactsReferenceCursor.getColumnIndex(ContactsContract.Data.RAW_CONTACT_ID)); 
        	ContentValues values = new ContentValues();
			
			Uri UpdUri = ContactsContract.Data.CONTENT_URI;
			String where = ContactsContract.Data.RAW_CONTACT_ID + " = " + Raw_Contact_ID + " AND mimetype=='vnd.android.cursor.item/photo'";
			int del = cr.delete(UpdUri, where, null);	
			photostatus = "";
		}
		rawContactsReferenceCursor.close();
		return result;
	}
	
	/**
	 * Inserts, replaces or deletes the photo row of one raw contact depending on whether a photo
	 * row exists and whether bytes is empty.
	 */
	static public void setContactPhoto(ContentResolver c, byte[] bytes, long Raw_Contact_ID) {
        ContentValues values = new ContentValues();
        int photoRow = -1;
        
        String where = ContactsContract.Data.RAW_CONTACT_ID + " = " + Raw_Contact_ID +" AND "
				 + Data.MIMETYPE + "==" + "'" + Photo.CONTENT_ITEM_TYPE + "'";
        Cursor cursor = c.query(ContactsContract.Data.CONTENT_URI,
        		null,        		
                where,
                null, null);
        // The _ID column index is taken before checking for rows; with no photo row, photoRow
        // stays -1 and the insert branch runs.
        int idIdx = cursor.getColumnIndexOrThrow(ContactsContract.Contacts.Photo._ID);
        if (cursor.moveToFirst()) {
            photoRow = cursor.getInt(idIdx);
        }
        cursor.close();

        values.put(ContactsContract.Contacts.Photo.RAW_CONTACT_ID, Raw_Contact_ID);
        values.put(ContactsContract.Contacts.Photo.IS_SUPER_PRIMARY, 1);
        values.put(ContactsContract.Contacts.Photo.PHOTO, bytes);        
        values.put(ContactsContract.Data.MIMETYPE, ContactsContract.CommonDataKinds.Photo.CONTENT_ITEM_TYPE);

        if (photoRow >= 0) {
        	// An empty array with an existing row deletes every photo row of that raw contact,
        	// matching the same selection used by the query.
        	if(bytes.length == 0){
        		c.delete(ContactsContract.Data.CONTENT_URI, where, null);
        	}
        	else
        		c.update(ContactsContract.Data.CONTENT_URI, values, ContactsContract.Contacts.Photo._ID + " = " + photoRow, null);
        } else {
            c.insert(ContactsContract.Data.CONTENT_URI, values);
        }
    }
	
	/**
	 * Loads the temporary image file into the photo of the first raw contact found for _contactID;
	 * read or write errors are printed and swallowed.
	 */
	public static int UpdatePhoto(Context _context, String _contactidkeku, String _contactID){
		int result = -1;
		ContentResolver cr = _context.getContentResolver();
		// The contact ID is matched as a quoted value, and only the first returned row's raw
		// contact is used.
		Cursor rawContactsReferenceCursor = _context.getContentResolver().query (
				Data.CONTENT_URI,
				new String[] { ContactsContract.Data.RAW_CONTACT_ID },
				ContactsContract.Data.CONTACT_ID + "=" + "\"" + _contactID + "\"",
				null, null
		);
		if (rawContactsReferenceCursor.moveToFirst()) {
			try{
	        	String Raw_Contact_ID = rawContactsReferenceCursor.getString(rawContactsReferenceCursor.getColumnIndex(ContactsContract.Data.RAW_CONTACT_ID)); 
	        	ContentValues values = new ContentValues();
	        	
	        	File imagefile = new File(Environment.getExternalStorageDirectory(), "/Keku/tmp_keku.jpg");
    			byte[] bitmapdata = new byte[(int) imagefile.length()];            			
    			
    			FileInputStream fis = new FileInputStream(imagefile);
    			fis.read(bitmapdata);
    			fis.close();
        		
    			// photostatus is cleared only after the photo was written, so a failure before
    			// this leaves it as it was.
    			setContactPhoto(cr, bitmapdata, Long.parseLong(Raw_Contact_ID));
    			
	        	photostatus = "";
			}catch(Exception e){
				e.printStackTrace();
			}
		}
		rawContactsReferenceCursor.close();
		return result;		
	}
	
	/**
	 * Rewrites every structured-name row of the contact; errors from the batch are swallowed.
	 */
	public int UpdateContactName(){
		int result = -1;
		// Parts are trimmed then joined and trimmed again, so fName "Ann" and lName "" give "Ann"
		// rather than "Ann ".
		String full_name = (fName.trim() + " " + lName.trim()).trim();
		ArrayList<ContentProviderOperation> ops = new ArrayList<ContentProviderOperation>();
		ContentResolver cr = _context.getContentResolver();
		try {					
			ops.add(ContentProviderOperation.newUpdate(ContactsContract.Data.CONTENT_URI)
                    .withSelection(ContactsContract.CommonDataKinds.StructuredName.CONTACT_ID + "=?" + " and "
                            + ContactsContract.Data.MIMETYPE + " = ?",
                            new String[] {_contactid, ContactsContract.CommonDataKinds.StructuredName.CONTENT_ITEM_TYPE }
                    )
                    .withValue(ContactsContract.CommonDataKinds.StructuredName.DISPLAY_NAME, full_name.trim())
                    .withValue(ContactsContract.CommonDataKinds.StructuredName.GIVEN_NAME, fName.trim())
                    .withValue(ContactsContract.CommonDataKinds.StructuredName.FAMILY_NAME, lName.trim())
                    .build());
			
			cr.applyBatch(ContactsContract.AUTHORITY, ops);
		}catch(Exception e){
		}		
		return result;
	}
		
	/**
	 * Returns 0 when the number is blank (nothing inserted) or after the insert, and -1 when no
	 * raw contact can be found.
	 */
	public int AddPhoneToContact(int PhoneType, String PhoneLabel, String PhoneNumber){
		if( PhoneNumber.trim().equals("") )
			return 0;
		// The default label only matters for custom type 0, since other types do not store DATA3.
		if( PhoneLabel.equals("") )
			PhoneLabel = "Unknown";
		String Raw_Contact_ID = "";
		// When the list holds more than one entry and some entry has a non-empty PhoneID, the raw
		// contact is resolved from the stored row of the first entry.
		if(phone.size() > 1){
			for(int i=0; i<phone.size(); i++){
				if( !phone.get(i).PhoneID.equals("") ){
					Raw_Contact_ID = GetPhoneContactId(_context, phone.get(0).PhoneID, "RAW_CONTACT_ID");
					break;
				}
			}				
		}
		// Fallback: the first data row whose display name equals name supplies the raw contact.
		if(Raw_Contact_ID.equals("")){
			Cursor rawContactsReferenceCursor = _context.getContentResolver().query (
					Data.CONTENT_URI,
					new String[] { ContactsContract.Data.RAW_CONTACT_ID },
					ContactsContract.Data.DISPLAY_NAME + "=?",
					new String[] { name }, null
			);
			if (rawContactsReferenceCursor.moveToFirst()) {
	        	Raw_Contact_ID = rawContactsReferenceCursor.getString(rawContactsReferenceCursor.getColumnIndex(ContactsContract.Data.RAW_CONTACT_ID)); 
			}
			rawContactsReferenceCursor.close();
		}
		if( Raw_Contact_ID.equals("") )
			return -1;
		
		ContentValues values = new ContentValues();
		values.clear();
		// For the phone kind DATA1, DATA2 and DATA3 are the number, type and label columns.
		values.put(Data.DATA1, PhoneNumber);
		values.put(Data.DATA2, PhoneType);
		if(PhoneType == 0)
			values.put(Data.DATA3, PhoneLabel);
		values.put(Data.MIMETYPE, ContactsContract.CommonDataKinds.Phone.CONTENT_ITEM_TYPE);
		values.put(ContactsContract.Data.RAW_CONTACT_ID, Raw_Contact_ID);
		Uri phone_insert = _context.getContentResolver().insert(ContactsContract.Data.CONTENT_URI, values);		
		
		return 0;
	}
	
	public int UpdateContactPhone(ContactPhone phone){
		int result = -1;		
		ContentResolver cr = _context.getContentResolver();
		try {
			// Addresses the single data row by its _ID; returns 0 unless the update throws.
			Uri UpdUri = Uri.withAppendedPath( Phone.CONTENT_URI, "/" + phone.PhoneID );			
			ContentValues values = new ContentValues();
			values.put(Phone.NUMBER, phone.txtPhone.getText().toString());
			values.put(Phone.TYPE, phone.PhoneType);
			if(phone.PhoneType == 0)
				values.put(Phone.LABEL, phone.btnPhoneType.getText().toString());
			cr.update(UpdUri, values, null, null);
			result = 0;
		}catch(Exception e){
		}
		return result;
	}
	
	/**
	 * Returns the number of rows removed by the final delete when positive, else -1, including on
	 * any exception.
	 */
	public int DeletePhoneFromContact(ContactPhone phone){
		int result = -1;
		ContentResolver cr = _context.getContentResolver();
		try {
			Uri uri = Phone.CONTENT_URI;
			String[] projection = new String[] { Phone._ID, Phone.DATA1, Phone.CONTACT_ID };
			String Where = Phone.DATA1 + " = ?";
			// Counts provider rows anywhere that hold exactly this number text, to decide below
			// whether the local record is still needed.
			Cursor cr_phones = cr.query(uri, projection, Where, new String[] { phone.txtPhone.getText().toString() }, null);
			
			ContSyncDbHandler db = new ContSyncDbHandler(_context);
			 
            // The local database maps the normalized number to another number, and every phone of
            // this contact matching it is removed too.
            String SmartDial = db.GetSmartDial(KekuApi.Phone2Number(phone.txtPhone.getText().toString()) );
            DeleteKekuPhoneFromContact(_contactid, SmartDial);
			
			// Only when this row was the sole provider row with that number text is it dropped
			// from the local database.
			if(cr_phones.getCount() == 1)
				db.deleteContactPhoneNum(phone.txtPhone.getText().toString());
			
			Uri delUri = Uri.withAppendedPath( Phone.CONTENT_URI, "/" + phone.PhoneID );
			result = cr.delete(delUri, null, null);
			cr_phones.close();
			db.close();			
			
			if(result > 0){
				return result;
			}else
				return -1;
		}catch(Exception e){
			return -1;
		}
	}
	
	/**
	 * Deletes every phone row of contactid whose normalized number equals the normalized
	 * Kekuphone; returns 0, or -1 if reading or deleting throws.
	 */
	public int DeleteKekuPhoneFromContact(String contactid, String Kekuphone){
		Kekuphone = KekuApi.Phone2Number(Kekuphone);
		ContentResolver cr = _context.getContentResolver();
		Uri uri = Phone.CONTENT_URI;
		String[] projection = new String[] {
        		ContactsContract.CommonDataKinds.Phone._ID, 
        		ContactsContract.CommonDataKinds.Phone.TYPE, 
        		ContactsContract.CommonDataKinds.Phone.NUMBER, 
        		ContactsContract.CommonDataKinds.Phone.CONTACT_ID, 
        		ContactsContract.CommonDataKinds.Phone.LABEL, 
        		ContactsContract.CommonDataKinds.Phone.RAW_CONTACT_ID, 
        		ContactsContract.CommonDataKinds.Phone.LOOKUP_KEY 
        };
        String Where = ContactsContract.CommonDataKinds.Phone.CONTACT_ID + " = " + contactid;
        Cursor cr_phones = _context.getContentResolver().query(ContactsContract.CommonDataKinds.Phone.CONTENT_URI, projection, Where, null, null);
		try {			
            String ph;
            // Numbers on both sides pass through Phone2Number, so formatting differences between
            // stored and given numbers do not prevent a match.
            while (cr_phones.moveToNext()) {
            	ph = KekuApi.Phone2Number(cr_phones.getString(cr_phones.getColumnIndex(ContactsContract.CommonDataKinds.Phone.NUMBER)));
            	if(ph.equals(Kekuphone)){
            		String phoneid = cr_phones.getString(cr_phones.getColumnIndex(ContactsContract.CommonDataKinds.Phone._ID));
                	Uri delUri = Uri.withAppendedPath( Phone.CONTENT_URI, "/" + phoneid );
        			cr.delete(delUri, null, null);
            	}
            }
			return 0;
		}catch(Exception e){
			return -1;
		}
        finally{
        	cr_phones.close();
        }
	}
	
	/**
	 * Currentphone is compared as given against each normalized list entry, so it should already
	 * be in Phone2Number form; -2 means no entry matched.
	 */
	public int AddKekuPhoneToContact(String Currentphone, String KekuPhoneType, String Kekuphone){
		int idx = -1;
		for(int j = 0; j < phone.size(); j++){
			if( KekuApi.Phone2Number(phone.get(j).txtPhone.getText().toString()).equals(Currentphone) ){
				idx = j;
				break;
			}
		}
		if(idx < 0)
			return -2;

		// The new number joins the raw contact that owns the matched entry's stored row.
		String rawContactID = GetPhoneContactId(_context, phone.get(idx).PhoneID, "RAW_CONTACT_ID");
		ContentValues values = new ContentValues();	
		values.put(ContactsContract.Data.RAW_CONTACT_ID, rawContactID);
		values.put(ContactsContract.Data.MIMETYPE, ContactsContract.CommonDataKinds.Phone.CONTENT_ITEM_TYPE);
		values.put(ContactsContract.CommonDataKinds.Phone.NUMBER, Kekuphone);
		// Type 0 makes the row custom, so KekuPhoneType is shown as its label.
		values.put(ContactsContract.CommonDataKinds.Phone.TYPE, 0);
		values.put(ContactsContract.CommonDataKinds.Phone.LABEL, KekuPhoneType);
		ArrayList<ContentProviderOperation> ops = new ArrayList<ContentProviderOperation>();
		ops.add(ContentProviderOperation.newInsert(ContactsContract.Data.CONTENT_URI)
		     .withValues(values).build());
		try{
			_context.getContentResolver().applyBatch(ContactsContract.AUTHORITY, ops);
			return 0;
		}catch(Exception e){			
		}
		return -1;	
	}
	
	/**
	 * Email counterpart of AddPhoneToContact with the same return values and raw contact lookup
	 * order.
	 */
	public int AddEmailToContact(int EmailType, String EmailLabel, String EmailAddress){
		if( EmailAddress.trim().equals("") )
			return 0;
		if( EmailLabel.equals("") )
			EmailLabel = "Unknown";
		String Raw_Contact_ID = "";
		// When more than one entry exists, the raw contact comes from the stored row of the first
		// entry, falling back below to the display name match.
		if(email.size() > 1){
			Raw_Contact_ID = GetEmailContactId(email.get(0).EmailID, "RAW_CONTACT_ID");
			for(int i=0; i<email.size(); i++){
				if( !email.get(i).EmailID.equals("") ){
					Raw_Contact_ID = GetEmailContactId(email.get(0).EmailID, "RAW_CONTACT_ID");
					break;
				}
			}				
		}
		if(Raw_Contact_ID.equals("")){
			Cursor rawContactsReferenceCursor = _context.getContentResolver().query (
					Data.CONTENT_URI,
					new String[] { ContactsContract.Data.RAW_CONTACT_ID },
					ContactsContract.Data.DISPLAY_NAME + "=?",
					new String[] { name },
					null
			);
			if (rawContactsReferenceCursor.moveToFirst()) {
	        	Raw_Contact_ID = rawContactsReferenceCursor.getString(rawContactsReferenceCursor.getColumnIndex(ContactsContract.Data.RAW_CONTACT_ID)); 
			}
			rawContactsReferenceCursor.close();
		}
		if( Raw_Contact_ID.equals("") )
			return -1;
		
		ContentValues values = new ContentValues();
		values.clear();
		values.put(Data.DATA1, EmailAddress);
		values.put(Data.DATA2, EmailType);
		if(EmailType == 0)
			values.put(Data.DATA3, EmailLabel);
		values.put(Data.MIMETYPE, ContactsContract.CommonDataKinds.Email.CONTENT_ITEM_TYPE);
		values.put(ContactsContract.Data.RAW_CONTACT_ID, Raw_Contact_ID);
		android.net.Uri email_insert = _context.getContentResolver().insert(ContactsContract.Data.CONTENT_URI, values);		
		
		return 0;
	}
	
	/**
	 * Addresses the email data row by its _ID; the label is only written for custom type 0.
	 */
	public int UpdateContactEmail(ContactEmail email){
		int result = -1;		
		ContentResolver cr = _context.getContentResolver();
		try {
			Uri UpdUri = Uri.withAppendedPath( Email.CONTENT_URI, "/" + email.EmailID );			
			ContentValues values = new ContentValues();
			values.put(Email.DATA, email.txtEmail.getText().toString());
			values.put(Email.TYPE, email.EmailType);
			if(email.EmailType == 0)
				values.put(Email.LABEL, email.btnEmailType.getText().toString());
			cr.update(UpdUri, values, null, null);
			result = 0;
		}catch(Exception e){
		}
		return result;
	}
	
	/**
	 * Returns 0 unless the delete throws, whether or not a row was actually removed.
	 */
	public int DeleteEmailFromContact(ContactEmail email){
		int result = -1;
		ContentResolver cr = _context.getContentResolver();
		try {
			Uri delUri = Uri.withAppendedPath( Email.CONTENT_URI, "/" + email.EmailID );
			cr.delete(delUri, null, null);
			result = 0;
		}catch(Exception e){
		}
		return result;
	}
	
	/**
	 * Removal order: phones through DeletePhoneFromContact (which also updates the local
	 * database), then the local contact record, the remote copy, and finally all provider rows.
	 */
	public static void deleteContact(Context c, String name, String contactId, String contactLookupKey){
		// Loading a full instance is what fills the phone list that the loop below deletes row by
		// row.
		ContactDetails temp = new ContactDetails(c, contactId, contactLookupKey, false);
		for(int i=0;i<temp.phone.size(); i++){
			temp.DeletePhoneFromContact(temp.phone.get(i));
		}

		ContSyncDbHandler db = new ContSyncDbHandler(c);
		// The remote ID is read before the local record is deleted; the remote delete only runs
		// when that ID is non-empty.
		String kekuId = db.getKekuId( Long.parseLong(contactId) );
		db.deleteContact( Long.parseLong(contactId) );
		db.close();
		if( !kekuId.equals("") )
			KekuApi.deleteContact(c, kekuId);
		
		Cursor cur = c.getContentResolver().query(
				ContactsContract.Data.CONTENT_URI, null,
				ContactsContract.Data.CONTACT_ID + "=?",
				new String[] { String.valueOf(contactId) }, null);
		
		
		try {
			ArrayList<ContentProviderOperation> ops = new ArrayList<ContentProviderOperation>();
			// One delete per data row, then one for the raw contacts, all applied together in a
			// single batch.
			while (cur.moveToNext()) {
				ops.add(ContentProviderOperation.newDelete(ContactsContract.Data.CONTENT_URI)
						.withSelection(ContactsContract.Data._ID + "=?",
								new String[]{String.valueOf(cur.getString(cur.getColumnIndex(ContactsContract.Data._ID)))})
						.build());
			}
			ops.add(ContentProviderOperation.newDelete(ContactsContract.RawContacts.CONTENT_URI)
					.withSelection(ContactsContract.RawContacts.CONTACT_ID + "=?",
							new String[]{String.valueOf(contactId)})
					.build());
			c.getContentResolver().applyBatch(ContactsContract.AUTHORITY, ops);
		} catch (Exception e)   {
			e.printStackTrace();
		}		                
	}
	
	/**
	 * IdType is matched case-insensitively against the three names; an unknown type or a missing
	 * row yields "".
	 */
	public static String GetPhoneContactId ( Context context, String PhoneId, String IdType ){	
        String ret_val 	  = 	"";
        String Where = Phone._ID + "=" + PhoneId;				 	  
        Cursor cursor = context.getContentResolver().query(
        		ContactsContract.CommonDataKinds.Phone.CONTENT_URI, 
        		new String[] { Phone.CONTACT_ID, Phone.LOOKUP_KEY, Phone.RAW_CONTACT_ID}, 
        		Where,
        		null, 
        		null
        );			
        if (cursor.moveToFirst()) {        	
        	// Indexes 0, 1 and 2 follow the projection order: contact ID, lookup key, raw contact
        	// ID.
        	if( IdType.toUpperCase().equals("CONTACT_ID") ){
        		ret_val = cursor.getString(0);
        	}else if( IdType.toUpperCase().equals("LOOKUP_KEY") ){
        		ret_val = cursor.getString(1);        		
        	}else if( IdType.toUpperCase().equals("RAW_CONTACT_ID") ){
        		ret_val = cursor.getString(2);
        	}
        }
        cursor.close();
        return ret_val;
	}
	
	/**
	 * Same lookup as GetPhoneContactId, against email rows and using this instance's context.
	 */
	public String GetEmailContactId ( String EmailId, String IdType ){
        String Where = Email._ID + "=" + EmailId;		 
        String ret_val 	=	"";
        Cursor cursor = _context.getContentResolver().query(
        		ContactsContract.CommonDataKinds.Email.CONTENT_URI, 
        		new String[] { Email.CONTACT_ID, Email.LOOKUP_KEY, Email.RAW_CONTACT_ID }, 
        		Where, 
        		null, 
        		null
        );
        if (cursor.moveToFirst()) {        	
        	if( IdType.toUpperCase().equals("CONTACT_ID") ){
        		ret_val = cursor.getString(0);
        	}else if( IdType.toUpperCase().equals("LOOKUP_KEY") ){
        		ret_val = cursor.getString(1);        		
        	}else if( IdType.toUpperCase().equals("RAW_CONTACT_ID") ){
        		ret_val = cursor.getString(2);
        	}
        }
        cursor.close();
        return ret_val;
	}

	/**
	 * Returns null when the contact has no photo; otherwise decodes the whole stream at full size.
	 */
	public static Bitmap loadContactPhoto(ContentResolver cr, long contactid) {
		Uri uri = ContentUris.withAppendedId(Contacts.CONTENT_URI, contactid);
		InputStream input = Contacts.openContactPhotoInputStream(cr, uri);
		if ( input == null ) {
			return null;
		}
		return BitmapFactory.decodeStream(input);
	}
	
	/**
	 * Copies the contact photo, scaled down, into the temporary image file that Save and
	 * UpdatePhoto read; returns true only when writing and closing both succeed.
	 */
	public static boolean loadContactPhotoUri(ContentResolver cr, long contactid) {
		boolean result = false;
		if(contactid == -1)
			return false;
		Uri uri = ContentUris.withAppendedId(Contacts.CONTENT_URI, contactid);
		InputStream input = Contacts.openContactPhotoInputStream(cr, uri);
		// With no photo, any leftover temporary file is removed so a later save cannot attach an
		// old image.
		if ( input == null ) {
			File f = new File(Environment.getExternalStorageDirectory(), "/Keku/tmp_keku.jpg");
			if(f.exists())
				f.delete();
			return false;
		}
		FileOutputStream output = null;
		try {
			BitmapFactory.Options o = new BitmapFactory.Options();
			o.inJustDecodeBounds = true;
			// A first pass reads only the dimensions; each decode opens a new stream because a
			// consumed stream cannot be read again.
			BitmapFactory.decodeStream(Contacts.openContactPhotoInputStream(cr, uri), null, o);
			final int IMAGE_MAX_SIZE = 128;
			int scale = 1;
			// Scale is a power of two chosen so the larger side lands near 128: for 500x300,
			// 128/500 = 0.256, log base 0.5 of that is about 1.97, rounded to 2, so scale 4 and
			// the image decodes at 125x75.
			if (o.outHeight > IMAGE_MAX_SIZE || o.outWidth > IMAGE_MAX_SIZE) {
				scale = (int)Math.pow(2, (int) Math.round(Math.log(IMAGE_MAX_SIZE / (double) Math.max(o.outHeight, o.outWidth)) / Math.log(0.5)));
			}
			o.inSampleSize = scale;
			o.inJustDecodeBounds = false;
			Bitmap b = BitmapFactory.decodeStream(Contacts.openContactPhotoInputStream(cr, uri), null, o);

			// PNG data is written to the same path that Save and UpdatePhoto read back as raw
			// bytes.
			output = new FileOutputStream(Environment.getExternalStorageDirectory()+"/Keku/tmp_keku.jpg");
			b.compress(Bitmap.CompressFormat.PNG, 90, output);
			result = true;
		} catch (FileNotFoundException e) {
			e.printStackTrace();
		} finally {
			try {
				input.close();
				output.close();
			} catch (Exception e) {
				e.printStackTrace();
				result = false;
			}
		}
		return result;
	}
 
}
