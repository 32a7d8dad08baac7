/*
 * Pushes a raw contact's locally stored name, phone numbers and email to a SIM or USIM card and
 * returns the card's result. Each public operation first finds the raw contact's account through
 * getAccount and picks the card from the account name. It then reads the contact's fields from the
 * data table with the private query helpers and hands them to the ProviderSimUtils instance for
 * that card. One style addresses the card record by its record id; the other, for cards without
 * record ids, matches the record by its old field values. After a successful insert, the card's
 * record id is written back as the raw contact's sourceid.
 */
package com.android.providers.contacts;

import android.accounts.Account;
import android.content.ContentResolver;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteStatement;
import android.text.TextUtils;

import com.android.providers.contacts.ProviderExtend.ProviderExtInterf;
import com.android.providers.contacts.util.Log;

/**
 * Helper for operation SIM card.
 *
 */
public class SIMOperationHelper {

    private final ContactsProvider2 mContactsProvider;
    private final ContactsDatabaseHelper mDbHelper;

    /**
     * Writable database opened once in the constructor; every query and the sourceid update run on
     * it.
     */
    SQLiteDatabase mDb;
    
    /**
     * Static so the SELECTION strings of the nested query interfaces can read them. Each
     * constructor call sets them, but a selection captures the value present when its interface is
     * first initialized.
     */
    private static long mMimeTypeIdEmail;
    private static long mMimeTypeIdPhone;
    private static long mMimeTypeIdName;
    
    /**
     * Compiled once and reused; each call to updateSourceIdAfterInsertSuc rebinds both parameters,
     * replacing the previous values, before executing.
     */
    private SQLiteStatement mSIMSourceIdUpdate;
    
    private ContentResolver mResolver;
    private static final boolean VERBOSE_LOGGING = true;
    private static final String TAG = "SIMOperationHelper";
    
    public SIMOperationHelper(ContactsProvider2 cProvider, ContactsDatabaseHelper dbhelper) {
        mContactsProvider = cProvider;
        mDbHelper = dbhelper;
        mDb = mDbHelper.getWritableDatabase();
        mResolver = mContactsProvider.getContext().getContentResolver();
        
        mSIMSourceIdUpdate = mDb.compileStatement("UPDATE raw_contacts SET sourceid=? WHERE _id=?");
        
        // These ids must be set before any query runs, because EmailQuery, PhoneQuery and
        // NameQuery build their selections from them.
        mMimeTypeIdEmail = mDbHelper.getMimeTypeId("vnd.android.cursor.item/email_v2");
        mMimeTypeIdPhone = mDbHelper.getMimeTypeId("vnd.android.cursor.item/phone_v2");
        mMimeTypeIdName = mDbHelper.getMimeTypeId("vnd.android.cursor.item/name");
        
    }
    /**
     * Insert to SIM card.
     *
     * @param rawContactId new raw contact ID which is inserted to the SIM card.
     */
    public ProviderSimUtils.OpSIMResult insertSIMCard(long rawContactId) {
    	
        ProviderSimUtils.OpSIMResult result;
        String SIMname = null;
        String SIMnumber1 = null;
        String SIMnumber2 = null;
        String SIMemail = null;
        
    	// A raw contact with no account row, or whose joined account names are all empty, is
    	// rejected as illegal before any card access.
    	Account account = getAccount(rawContactId);
    	
    	if(account == null) {
    		result = new ProviderSimUtils.OpSIMResult(ProviderSimUtils.SIM_INSERT_FAIL_FOR_ILLEGAL, ProviderSimUtils.INSERT_ILLEG_URI, "");
		return result;
    	}
        
        // The account name decides which card's ProviderSimUtils instance handles the write.
        final int cardMode = ProviderExtInterf.SIMContactsContract.whichCardBelongsTo(account.name);

    	// All phone rows of the contact, in cursor order; only the first one or two reach the
    	// card, and further numbers are dropped.
    	String[] phones = getSIMContactPhone(rawContactId);
    	
        if (phones != null && phones.length >= 1) {
            SIMnumber1 = phones[0];
        }

        // A plain SIM record holds a name and one number, so the second number and email are sent
        // as empty strings. A USIM record also carries a second number and an email. For example,
        // phones {"111","222"} give number2 "222" on USIM but "" on SIM.
        if (ProviderExtInterf.SIMContactsContract.isSIMAccountType(account.type)) {
        	SIMname = getSIMContactName(rawContactId);
        	SIMnumber2 ="";
        	SIMemail = "";
        	if(VERBOSE_LOGGING){
        	Log.e(TAG, "0417 insertSIMCard name:" + SIMname + ",number1:" + SIMnumber1 );
        	}
        } else if (ProviderExtInterf.SIMContactsContract.isUSIMAccountType(account.type)) {
           	SIMname = getSIMContactName(rawContactId);
           	if (phones != null && phones.length >= 2) {
           		SIMnumber2 = phones[1];
        	}
           	SIMemail = getSIMContactEmail(rawContactId);
           	if(VERBOSE_LOGGING){
        	Log.e(TAG, "0417 insertUSIMCard name:" + SIMname );
           	}
		} else {
			// Accounts that are neither SIM nor USIM type are refused as illegal.
			result = new ProviderSimUtils.OpSIMResult(ProviderSimUtils.SIM_INSERT_FAIL_FOR_ILLEGAL, ProviderSimUtils.INSERT_ILLEG_URI, "");
			return result;
		}
        if(VERBOSE_LOGGING) {
        Log.e(TAG, "insertSIMCard cardMode:" + cardMode);
        Log.e(TAG, "insertSIMCard name: " + SIMname + " ,number1: " + SIMnumber1 +
        		" ,number2: " + SIMnumber2 + " email: " +  SIMemail);
        }
    	// Argument order is name, first number, email, then second number.
    	result = ProviderSimUtils.getInstance(cardMode).insertSimContact(mResolver, SIMname, SIMnumber1, SIMemail, SIMnumber2);
    	if(VERBOSE_LOGGING) {
    	Log.e(TAG, "insertSIMCard 3");
    	}
    	// A success code with a null or empty record id returns without writing anything back.
    	// Only a non-empty record id is stored into the raw contact's sourceid.
    	if (result.code != ProviderSimUtils.SIM_INSERT_SUCCESS || result.srecid == null) {
    		Log.e(TAG, "insertSIMCard fail result.code:" + result.code);
    		return result;
    	} else if(!TextUtils.isEmpty(result.srecid)){
    		updateSourceIdAfterInsertSuc(rawContactId, result.srecid);
    	}
        return result;
    }
    
    /**
     * Delete to SIM card.
     * @param recid SIM record id of the contact
     * @param rawContactId raw contact ID of the contact
     *
     */
    public ProviderSimUtils.OpSIMResult deleteSIMCard(String recid, long rawContactId) {
    	
    	// The record id is passed to the card unchanged, and the card's result is returned
    	// whatever its code.
    	Account account = getAccount(rawContactId);
    	ProviderSimUtils.OpSIMResult result;
        
    	if(account == null) {
    		result = new ProviderSimUtils.OpSIMResult(ProviderSimUtils.SIM_DELETE_FAIL_FOR_ILLEGAL, ProviderSimUtils.DELETE_ILLEG_URI, recid);
		return result;
    	}
        Log.e(TAG, "deleteSIMCard 1");
        final int cardMode = ProviderExtInterf.SIMContactsContract.whichCardBelongsTo(account.name);
    	
    	result = ProviderSimUtils.getInstance(cardMode).deleteSimContact(mResolver, recid);
    	// Success is logged only when the card also echoes the same record id. The result is
    	// returned unchanged either way, so callers must check the code themselves.
    	if (result.code != ProviderSimUtils.SIM_DELETE_SUCCESS || !TextUtils.equals(result.srecid, recid)) {
    		Log.e(TAG, "deleteSIMCard fail result.code:" + result.code);
    	}
        else {
    		Log.e(TAG, "deleteSIMCard success:" + result.srecid);
    	}
        return result;
    }

    /**
     * Delete a contact on to SIM card that doesn't support srecid
     *
     */
    public ProviderSimUtils.OpSIMResult deleteSIMCard2(long rawContactId, SIMTransactionContext.SimContact contact ) {
    	ProviderSimUtils.OpSIMResult result = null;
    	// The card record is found by matching the field values held in contact, which must not be
    	// null; the raw contact's local data is not read here.
    	Account account = getAccount(rawContactId);
    	
    	if(account == null) {
    		result = new ProviderSimUtils.OpSIMResult(ProviderSimUtils.SIM_DELETE_FAIL_FOR_ILLEGAL, ProviderSimUtils.DELETE_ILLEG_URI, "");
		return result;
    	}
    	Log.e(TAG, "deleteSIMCard 1");
       	final int cardMode = ProviderExtInterf.SIMContactsContract.whichCardBelongsTo(account.name);
    	
    	// Argument order is name, number, email, then second number, matching the SimContact
    	// fields.
    	result = ProviderSimUtils.getInstance(cardMode).deleteSimContact(mResolver, contact.name, contact.number,contact.email,contact.number2);
    	if ( result.code == ProviderSimUtils.SIM_DELETE_SUCCESS ) {
    		Log.e(TAG, "deleteSIMCard2 success:" + rawContactId);
    	}
        else {
    		Log.e(TAG, "deleteSIMCard2 fail result.code:" + result.code);
    	}
        return result;
    }
    
    /**
     * Update to SIM card.
     * @param recid SIM record id of the contact
     * @param rawContactId raw contact ID of the contact
     *
     */
    public ProviderSimUtils.OpSIMResult updateSIMCard(String recid, long rawContactId) {
    	
    	// Builds the new field values exactly as insertSIMCard does, then asks the card to
    	// overwrite the record named by recid.
    	Account account = getAccount(rawContactId);
    	ProviderSimUtils.OpSIMResult result;
        
    	if(account == null) {
    		result = new ProviderSimUtils.OpSIMResult(ProviderSimUtils.SIM_UPDATE_FAIL_FOR_ILLEGAL, ProviderSimUtils.UPDATE_ILLEG_URI, recid);
		return result;
    	}
        
        final int cardMode = ProviderExtInterf.SIMContactsContract.whichCardBelongsTo(account.name);
        String SIMname = null;
        String SIMnumber1 = null;
        String SIMnumber2 = null;
        String SIMemail = null;
    	String[] phones = getSIMContactPhone(rawContactId);
    	
        if (phones != null && phones.length >= 1) {
            SIMnumber1 = phones[0];
        }
        
        if (ProviderExtInterf.SIMContactsContract.isSIMAccountType(account.type)) {
        	SIMname = getSIMContactName(rawContactId);
        	SIMnumber2 ="";
        	SIMemail = "";
        	if(VERBOSE_LOGGING){
        	Log.e(TAG, "updateSIMCard name:" + SIMname + ",number1:" + SIMnumber1);
        	}
        } else if (ProviderExtInterf.SIMContactsContract.isUSIMAccountType(account.type)) {
           	SIMname = getSIMContactName(rawContactId);
           	if (phones != null && phones.length >= 2) {
        		SIMnumber2 = phones[1];
        	}
           	SIMemail = getSIMContactEmail(rawContactId);
        	Log.e(TAG, "updateSIMCard 2");
		} else {
			result = new ProviderSimUtils.OpSIMResult(ProviderSimUtils.SIM_UPDATE_FAIL_FOR_ILLEGAL, ProviderSimUtils.UPDATE_ILLEG_URI, recid);
			return result;
		}
        if(VERBOSE_LOGGING) {
        Log.e(TAG, "updateSIMCard cardMode:" + cardMode + ",sourceId:" + recid );
        Log.e(TAG, "updateSIMCard name: " + SIMname + " ,number1: " + SIMnumber1 +
        		" ,number2: " + SIMnumber2 + " email: " +  SIMemail);
        }
    	// Argument order is record id, name, first number, email, then second number.
    	result = ProviderSimUtils.getInstance(cardMode).updateSimContact(mResolver, recid, SIMname, SIMnumber1, SIMemail, SIMnumber2);
    	// A null recid, or a reply naming another record, counts as failure only for the log; the
    	// result is returned unchanged.
    	if (result.code != ProviderSimUtils.SIM_UPDATE_SUCCESS || recid == null || !recid.equals(result.srecid)) {
    		if(VERBOSE_LOGGING) 
    		Log.e(TAG, "updateSIMCard fail result.code:" + result.code );
    	}
        else {
    		if(VERBOSE_LOGGING) 
    		Log.e(TAG, "updateSIMCard success" + result.srecid);
    	}
        return result;
    }
	    /**
     * update to SIM card that doesn't support SRECID 
     * @param rawContactId raw contact ID of the contact
     * @param simcontact the contact as currently stored on the SIM card
     *
     */
    public ProviderSimUtils.OpSIMResult updateSIMCard2(long rawContactId, SIMTransactionContext.SimContact simcontact) {
    	ProviderSimUtils.OpSIMResult result = null;
    	// Without record ids, the card record is located by its old values, so simcontact must
    	// hold what the card currently stores. getCurrentSimContact builds such a snapshot from
    	// the local data as it stands when called.
    	Account account = getAccount(rawContactId);
    	
    	if(account == null) {
    		result = new ProviderSimUtils.OpSIMResult(ProviderSimUtils.SIM_UPDATE_FAIL_FOR_ILLEGAL, ProviderSimUtils.UPDATE_ILLEG_URI, "");
		return result;
    	}
    	 final int cardMode = ProviderExtInterf.SIMContactsContract.whichCardBelongsTo(account.name);
        
    	String SIMname = null;
        String SIMnumber1 = null;
        String SIMnumber2 = null;
        String SIMemail = null;
    	String[] phones = getSIMContactPhone(rawContactId);
    	
        if (phones != null && phones.length >= 1) {
            SIMnumber1 = phones[0];
        }
        
        if (ProviderExtInterf.SIMContactsContract.isSIMAccountType(account.type)) {
        	SIMname = getSIMContactName(rawContactId);
        	SIMnumber2 ="";
        	SIMemail = "";
        	if(VERBOSE_LOGGING){
        	Log.e(TAG, "updateSIMCard2 name:" + SIMname + ",number1:" + SIMnumber1);
        	}
        } else if (ProviderExtInterf.SIMContactsContract.isUSIMAccountType(account.type)) {
           	SIMname = getSIMContactName(rawContactId);
           	if (phones != null && phones.length >= 2) {
        		SIMnumber2 = phones[1];
        	}
           	SIMemail = getSIMContactEmail(rawContactId);
        	if(VERBOSE_LOGGING){
        	Log.e(TAG, "updateSIMCard2 2");
        	}
		} else {
			result = new ProviderSimUtils.OpSIMResult(ProviderSimUtils.SIM_UPDATE_FAIL_FOR_ILLEGAL, ProviderSimUtils.UPDATE_ILLEG_URI, "");
			return result;
		}
        if(VERBOSE_LOGGING) {
        Log.e(TAG, "updateSIMCard2 cardMode:" + cardMode);
        Log.e(TAG, "updateSIMCard2 name: " + SIMname + " ,number1: " + SIMnumber1 +
        		" ,number2: " + SIMnumber2 + " email: " +  SIMemail);
        }
    	// The old values from simcontact come first, in the order name, number, email, second
    	// number; the new values follow in the same order.
    	result = ProviderSimUtils.getInstance(cardMode).updateSimContact(mResolver,
    			simcontact.name, simcontact.number, simcontact.email, simcontact.number2,
    			SIMname, SIMnumber1, SIMemail, SIMnumber2);
    	if (result.code == ProviderSimUtils.SIM_UPDATE_SUCCESS ) {
    		if(VERBOSE_LOGGING) 
    		Log.e(TAG, "updateSIMCard success" + result.srecid);
    	}
        else {
    		if(VERBOSE_LOGGING) 
    		Log.e(TAG, "updateSIMCard fail result.code:" + result.code );
    	}
        return result;
    }

    /**
     * Writes the card's record id into raw_contacts.sourceid for the given row, using the shared
     * compiled statement.
     */
    private void updateSourceIdAfterInsertSuc(long rawContactId, String sourceId) {
        mSIMSourceIdUpdate.bindString(1, sourceId);
        mSIMSourceIdUpdate.bindLong(2, rawContactId);
        mSIMSourceIdUpdate.execute();
        if(VERBOSE_LOGGING) {
        Log.e(TAG, "updateSourceIdAfterInsertSuc execute, rawId:" + rawContactId + " ,sourceId:" + sourceId);
        }
    }

    /**
     * Returns the first joined row whose account name is non-empty, together with its type, which
     * may be null. Returns null when the raw contact has no row or only empty names. The cursor is
     * closed in finally on every path, including the early return.
     */
    Account getAccount(long rawContactId) {
        String[] args = {String.valueOf(rawContactId)};
        final Cursor c = mDb.query(
                AccountQuery.TABLE, AccountQuery.COLUMNS, AccountQuery.SELECTION, args, null, null,
                null);

        try {
            while(c.moveToNext()) {
                String name = c.getString(AccountQuery.ACCOUNT_NAME);
                String type = c.getString(AccountQuery.ACCOUNT_TYPE);
                if (!TextUtils.isEmpty(name)) {
                    return new Account(name, type);
                } 
            }
            return null;
        } finally {
            c.close();
        }
    }
    
    /**
     * Returns the first non-empty data1 among the contact's name rows, or null when none exists;
     * empty values are skipped, not returned.
     */
    private String getSIMContactName(long rawContactId) {
    	String SIMname = null;
    	
        final String[] args = { String.valueOf(rawContactId) };
        final Cursor c = mDb.query(NameQuery.TABLE, NameQuery.COLUMNS, NameQuery.SELECTION, args,
                null, null, null);
        try {
            while (c.moveToNext()) {
                SIMname = c.getString(NameQuery.DISPLAY_NAME);
                if (!TextUtils.isEmpty(SIMname)) {
                    return SIMname;
                } 
            }
        } finally {
            c.close();
        }
        
        return null;
    }
    
    /**
     * Returns every phone number of the contact in cursor order, one array slot per row, so a row
     * whose number is null leaves a null entry. Returns null when there are no phone rows. For
     * example, two rows give a two-element array whose first element becomes number1.
     */
    private String[] getSIMContactPhone(long rawContactId) {
    	String[] phones = null;
    	
    	final String[] args = { String.valueOf(rawContactId)};
        final Cursor c = mDb.query(PhoneQuery.TABLE, PhoneQuery.COLUMNS, PhoneQuery.SELECTION, args,
                null, null, null);
         if(c != null) {
        try {
            // The array is sized from getCount before iterating, so i stays within 0 to count-1.
            int count = c.getCount();
            Log.e(TAG,"getSIMContactPhone, " + " cursorLen = " + count);
            if (count > 0) {
                phones = new String[count];
            	int i = 0;
	            while (c.moveToNext()) {
	                phones[i] = c.getString(PhoneQuery.NUMBER);
	                i++;
	            }
	            return phones;
            }
        } finally {
            c.close();
        }
          }else
        	  c.close();
        
        return phones;
    }
    
    /**
     * Returns the first non-empty email of the contact, or null; when the contact has several
     * emails, only that one reaches the card.
     */
    private String getSIMContactEmail(long rawContactId) {
    	String SIMemail = null;
        final String[] args = { String.valueOf(rawContactId) };
        final Cursor c = mDb.query(EmailQuery.TABLE, EmailQuery.COLUMNS, EmailQuery.SELECTION,
                args, null, null, null);
        if(VERBOSE_LOGGING)
        Log.e(TAG, "getSIMContactEmail 120418 no type selection");
        try {
            while (c.moveToNext()) {
                SIMemail = c.getString(EmailQuery.EMAIL);
                if (!TextUtils.isEmpty(SIMemail)) {
                    return SIMemail;
                }
            }
        } finally {
            c.close();
        }
        
        return null;
    }

    /* This method returns the SIM contact currently stored for the raw contact,
     * or null if the raw contact does not belong to a SIM or USIM account.
     */
    public SIMTransactionContext.SimContact getCurrentSimContact(long rawContactId) {
    	// Reads the fields the same way the insert and update paths do. For a plain SIM account,
    	// however, number2 and email stay null rather than the empty strings those paths send.
    	SIMTransactionContext.SimContact simcontact = null;
    	Account account = getAccount(rawContactId);
    	
    	if ( account == null || !ProviderExtInterf.SIMContactsContract.isSIMOrUSIMAccountType(account.type)) {
    		return null;
    	}
        String name = getSIMContactName(rawContactId);
        String number = null;
        String number2 = null;
        String email = null;

    	String[] phones = getSIMContactPhone(rawContactId);

        if (phones != null && phones.length >= 1) {
            number = phones[0];
        }

        if (ProviderExtInterf.SIMContactsContract.isUSIMAccountType(account.type)) {
        	if (phones != null && phones.length >= 2) {
        		number2 = phones[1];
        	}
        	email = getSIMContactEmail(rawContactId);
      	}
        
        simcontact = new SIMTransactionContext.SimContact(name, number, email, number2);
        
        return simcontact;
    }

    /**
     * Query specific for the emails table.
     */
    private interface EmailQuery {
        public final static String TABLE = "data";

        /**
         * The index constants below point into this array, so reordering it means renumbering
         * them.
         */
        public final static String[] COLUMNS = new String[] {
                "_id",
                "raw_contact_id",
                "mimetype_id",
                "data1",
                "data2"
        };

        public final static int _ID = 0;
        public final static int RAW_CONTACT_ID = 1;
        public final static int MIMETYPE_ID = 2;
        public final static int EMAIL = 3;
        public final static int TYPE = 4;
        /**
         * Only raw_contact_id is bound as an argument. The MIME type id is concatenated as a
         * literal, taken from mMimeTypeIdEmail when this interface is first initialized.
         */
        public final static String SELECTION = "raw_contact_id=?"
                + " AND "
                + "mimetype_id" + "=" + mMimeTypeIdEmail;
    }

    /**
     * Query specific for the phones table.
     */
    private interface PhoneQuery {
        public final static String TABLE = "data";

        public final static String[] COLUMNS = new String[] {
                "_id",
                "raw_contact_id",
                "mimetype_id",
                "data1",
                "data2"
        };

        public final static int _ID = 0;
        public final static int RAW_CONTACT_ID = 1;
        public final static int MIMETYPE_ID = 2;
        /**
         * The number of a phone row is read from data1.
         */
        public final static int NUMBER = 3;
        public final static int TYPE = 4;
        /**
         * Built like the email selection, but with mMimeTypeIdPhone fixed when this interface is
         * first initialized.
         */
        public final static String SELECTION = "raw_contact_id=?"
                + " AND "
                + "mimetype_id" + "=" + mMimeTypeIdPhone;
    }

    /**
     * Query specific for the name table.
     */
    private interface NameQuery {
        public final static String TABLE = "data";

        public final static String[] COLUMNS = new String[] {
                "_id",
                "raw_contact_id",
                "mimetype_id",
                "data1"
        };

        public final static int _ID = 0;
        public final static int RAW_CONTACT_ID = 1;
        public final static int MIMETYPE_ID = 2;
        /**
         * Name rows are read from data1 only; no other name column is fetched.
         */
        public final static int DISPLAY_NAME = 3;
        public final static String SELECTION = "raw_contact_id=?"
                + " AND "
                + "mimetype_id" + "=" + mMimeTypeIdName;
    }

    /**
     * Query parameters for the account query.
     */
    private static final class AccountQuery {
        private AccountQuery() {
        }

        /**
         * Joins each raw contact to its accounts row through account_id, so a raw contact without
         * a matching accounts row yields no rows.
         */
        public static final String TABLE = "raw_contacts JOIN accounts"
                + " ON (accounts._id=raw_contacts.account_id)";

        public static final String[] COLUMNS = {
            "contact_id",
            "accounts.account_type",
            "accounts.account_name"
        };

        public static final String SELECTION = "raw_contacts._id=?";

        /**
         * getAccount reads only indexes 1 and 2 of COLUMNS.
         */
        public static final int CONTACT_ID = 0;
        public static final int ACCOUNT_TYPE = 1;
        public static final int ACCOUNT_NAME = 2;
    }
}
