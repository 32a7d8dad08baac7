/*
 * Mirrors contacts stored on a SIM or USIM card into the contacts database, and removes them
 * again. Each slot maps to ICC provider URIs ("adn", "isusimphonebook", "isphonebookready"), with
 * a "2" suffix used for the non-main slot on dual-card devices. Import registers an accounts row
 * and then copies each ADN record as a raw contact with name, phone and email data rows, sent
 * through a BatchOperation in chunks. Deletion removes both the raw contacts and the accounts rows
 * for one slot or for every slot. The slot number is stored as data_set, which is how the two
 * paths pick out a card.
 */
package com.android.contacts.simcontacts;

import android.content.ContentProviderOperation;
import android.content.ContentResolver;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.net.Uri;
import android.provider.ContactsContract.Data;
import android.provider.ContactsContract.RawContacts;
import android.provider.Settings;
import android.text.TextUtils;
import android.util.Log;

import com.android.contacts.simcard.SimManager;
import miui.os.Build;
import miui.provider.BatchOperation;

public class SimCommUtils {
	
	  private static final Uri adnUri = Uri.parse("content://icc/adn");
	  
	  /**
	   * Returns {account_name, account_type, data_set} in the order the accounts INSERT in
	   * importSimContacts binds them; data_set is the slot as text, e.g. slot 1 gives {"SIM",
	   * "com.android.contacts.sim", "1"} for a plain SIM.
	   */
	  private static String[] getSimAccount(ContentResolver cr, int i)
	  {
		 String account_name;
		 String account_type;
		 if (isUsimSlot(cr, i))
		 {
			 account_name="USIM";
			 account_type="com.android.contacts.usim";
		 }
		 else
		 {
			 account_name="SIM";
			 account_type="com.android.contacts.sim";
		 }
		 return  new String[]{account_name, account_type, String.valueOf(i)};
	  }
	
	  /**
	   * On a dual-card device the main slot reads "adn" and any other slot reads "adn2"; on a
	   * single-card device every slot maps to "adn".
	   */
	  public static Uri getAdnUri(int i)
	  {
		  if(isDualCardDevice())
			  if(i == SimManager.getInstance().getMainSlot())
				  return Uri.parse("content://icc/adn");
			  else
				  return Uri.parse("content://icc/adn2");
		  else
			  return Uri.parse("content://icc/adn");
	  }
	  
	  public static Uri getIsUsimPhonebookUri(int i)
	  {
		  if(isDualCardDevice())
		  {
			  if(i == SimManager.getInstance().getMainSlot())
				  return Uri.parse("content://icc/isusimphonebook");
			  else
				  return Uri.parse("content://icc/isusimphonebook2");
		  }
		  else
			  return Uri.parse("content://icc/isusimphonebook");
	  }
	  
	  public static Uri getPhonebookReadyUri(int i)
	  {
		  if(isDualCardDevice())
		  {
			  if(i == SimManager.getInstance().getMainSlot())
				  return Uri.parse("content://icc/isphonebookready");
			  else
				  return Uri.parse("content://icc/isphonebookready2");
		  }
		  else
			  return Uri.parse("content://icc/isphonebookready");			
	  }
	  /**
	   * Reads the setting as 0 when it is absent, so SIM contacts are shown only when it is
	   * explicitly 1.
	   */
	  public static boolean isDisplaySimContacts(ContentResolver cr)
	  {
	    return 1 == Settings.System.getInt(cr, "android.contacts.display_sim_contacs", 0);
	  }
	  
	  public static boolean isDefaultAccount(String account_name, String account_type)
	  {
		  return (TextUtils.equals(account_name, "default") && TextUtils.equals(account_type, "com.android.contacts.default"));
	  }
	  
	  /**
	   * Name and type must match as a pair, so "SIM" with the USIM type is not accepted.
	   */
	  public static boolean isSimAccount(String account_name, String account_type)
	  {
	     return (TextUtils.equals(account_name, "SIM") && TextUtils.equals(account_type, "com.android.contacts.sim")) || 
				 (TextUtils.equals(account_name, "USIM") && TextUtils.equals(account_type, "com.android.contacts.usim"));
	  }
	
	  public static boolean isSimAccountType(String account_type)
	  {
		  return (("com.android.contacts.sim".equals(account_type)) || ("com.android.contacts.usim".equals(account_type)));
	  }
	  
	  /**
	   * Returns null when the phonebook is not ready, and the caller then imports nothing;
	   * otherwise the caller owns and must close the cursor.
	   */
	  public static Cursor querySimContacts(ContentResolver cr, int i)
	  {
	    Cursor c = null;
	    if (isPhonebookReady(cr, i))
	    {
	      long t = System.currentTimeMillis();
	      c = cr.query(getAdnUri(i), null, null, null, null);
	      long tt = System.currentTimeMillis();    
	    }
	    return c;
	  }
	  
	  /**
	   * Any failure to read, such as a null cursor or no rows, reports a plain SIM, so such a slot
	   * is given the SIM account.
	   */
	  public static boolean isUsimSlot(ContentResolver cr, int slot)
	  {
		  boolean is = false;
		  Cursor cursor;
		  cursor = null;
		  cursor = cr.query(getIsUsimPhonebookUri(slot), null, null, null, null);
		  if (cursor != null)
		   try
		   {
		     if (cursor.moveToFirst())
		       is = cursor.getInt(0) == 1 ? true:false;
		   }	   
		   finally
		   {
		     cursor.close();
		   }

		  return is;
	 	}
	
	  /**
	   * The first column of the first row must be exactly 1; a null cursor or an empty result
	   * counts as not ready.
	   */
	  public static boolean isPhonebookReady(ContentResolver cr, int slot)
	  {
	    boolean ready = false;
	    Cursor cursor = cr.query(getPhonebookReadyUri(slot), null, null, null, null);
	    if (cursor != null)
	      try
	      {
	        if (cursor.moveToFirst())
	          ready = cursor.getInt(0) == 1 ? true:false;
	      }
	      finally
	      {
	        cursor.close();
	      }

	    return ready;
	  }
	  
	  /**
	   * Queues one raw contact followed by its data rows. The raw contact insert is queued first,
	   * so its index in the batch equals the size read here, and each data row uses that index as
	   * a back reference to receive the new raw contact id.
	   */
	  public static void addSimContact(BatchOperation batchOperation, SimContact contact, boolean isUsimSlot)
	  {
	    if (contact.isSkipped(isUsimSlot))
	      return;
	    int backRef = batchOperation.size();
	    
	    // aggregation mode 3: aggregation disabled
	    addRawContactOp(batchOperation, contact, isUsimSlot ? "USIM" : "SIM", 
	    		isUsimSlot ? "com.android.contacts.usim" : "com.android.contacts.sim", String.valueOf(contact.slot), 3);
	    addNameOp(batchOperation, backRef, contact.name);
	    if (!TextUtils.isEmpty(contact.number))
	      addPhoneOp(batchOperation, backRef, contact.number);
	    if (!TextUtils.isEmpty(contact.anr))
	      addPhoneOp(batchOperation, backRef, contact.anr);
	    if (!TextUtils.isEmpty(contact.emails))
	    {
	      // Email is held as one comma-separated string; "a@x,b@y" becomes two email rows.
	      for (String email : contact.emails.split(","))
	        if (!TextUtils.isEmpty(email))
	          addEmailOp(batchOperation, backRef, email);
	    }
	  }
	  
	  /**
	   * The accounts row is inserted before any contact is read, so it is written even when the
	   * phonebook is not ready and no contacts follow.
	   */
	  public static void importSimContacts(ContentResolver cr, SQLiteDatabase db, int slot)
	  {
	    BatchOperation batchOperation;
	    
	    db.execSQL("INSERT INTO accounts (account_name,account_type,data_set) VALUES (?,?,?)", getSimAccount(cr, slot));
	    Cursor c = querySimContacts(cr, slot);
	    if (c != null)
	      try
	      {
	    	batchOperation = new BatchOperation(cr, "com.android.contacts");
	        SimContact contact;
	        while (c.moveToNext())
	        {
	          contact = SimContact.fromCursor(c);
	          contact.slot = slot;
	          addSimContact(batchOperation, contact, isUsimSlot(cr, contact.slot));
	          // The size is checked only after a whole contact has been queued, so a contact's
	          // raw-contact insert and its data rows always go out in the same execute and their
	          // back references stay within one batch.
	          if (batchOperation.size() > 100){
	        	  batchOperation.execute();
	          }
	        }
	        // Sends any remainder smaller than the chunk, e.g. 250 contacts leave the last few ops
	        // for this call.
	        if (batchOperation.size() > 0)
	          batchOperation.execute();
	      }
	      finally
	      {
	        c.close();
	      }
	  }
	    
	  /**
	   * The default slot clears SIM and USIM contacts of every slot; any other slot matches only
	   * rows whose data_set equals that slot number.
	   */
	  public static void deleteAllSimContacts(ContentResolver cr, SQLiteDatabase db, int slot)
	  {
	    Log.d("SimUtils", "deleteAllSimContacts");
	    String where;
	    String[] wheres;
	    if(slot == SimManager.getInstance().getDefaultSlot())
	    {
	    	where = "(account_name='SIM' AND account_type='com.android.contacts.sim' OR account_name='USIM' AND account_type='com.android.contacts.usim')";
	    	wheres = null;
	    }
	    else
	    {
	    	where = "(account_name='SIM' AND account_type='com.android.contacts.sim' OR account_name='USIM' AND account_type='com.android.contacts.usim') AND data_set=? ";
	    	wheres = new String[]{ String.valueOf(slot) };
	    }
	    // The caller_is_syncadapter flag makes the contacts provider remove the raw contacts
	    // outright instead of only marking them deleted.
	    cr.delete(RawContacts.CONTENT_URI.buildUpon().appendQueryParameter("caller_is_syncadapter", "true").build(), where, wheres);
	    // The accounts table is cleared with the same condition, binding the slot argument only
	    // when the condition has a placeholder.
	    if (null == wheres)
	      db.execSQL("DELETE FROM accounts WHERE " + where);
	    else
	      db.execSQL("DELETE FROM accounts WHERE " + where, wheres);
	  }
	
	  /**
	   * sourceid is set to the card record id only for the SIM and USIM accounts, linking each raw
	   * contact to its entry on the card.
	   */
	  private static void addRawContactOp(BatchOperation batchOperation, SimContact contact,
	      String account_name, String account_type, String data_set, int aggregation)
	  {
	    android.content.ContentProviderOperation.Builder builder = android.content.ContentProviderOperation.newInsert(RawContacts.CONTENT_URI);
	    builder.withValue("account_name", account_name);
	    builder.withValue("account_type", account_type);
	    if (!TextUtils.isEmpty(data_set))
	      builder.withValue("data_set", data_set);
	    if ((TextUtils.equals(account_name, "USIM") && TextUtils.equals(account_type, "com.android.contacts.usim")) || 
	    		(TextUtils.equals(account_name, "SIM") && TextUtils.equals(account_type, "com.android.contacts.sim")))
	    {
	      builder.withValue("sourceid", contact.id);
	    }
	    builder.withValue("aggregation_mode", Integer.valueOf(aggregation));
	    batchOperation.add(builder.build());
	  }
	  
	  private static void addNameOp(BatchOperation operationList, int backRef, String name)
	  {
	    ContentProviderOperation.newInsert(Data.CONTENT_URI);
	    ContentProviderOperation.Builder builder1 = ContentProviderOperation.newInsert(Data.CONTENT_URI);
	    builder1.withValueBackReference("raw_contact_id", backRef);
	    builder1.withValue("mimetype", "vnd.android.cursor.item/name");
	    builder1.withValue("data1", name);
	    operationList.add(builder1.build());
	  }
	
	  /**
	   * data2 of 2 is the Phone mobile type; is_primary is set on every number added.
	   */
	  private static void addPhoneOp(BatchOperation operationList, int backRef, String phoneNumber)
	  {
	    android.content.ContentProviderOperation.Builder builder = android.content.ContentProviderOperation.newInsert(Data.CONTENT_URI);
	    builder.withValueBackReference("raw_contact_id", backRef);
	    builder.withValue("mimetype", "vnd.android.cursor.item/phone_v2");
	    builder.withValue("data2", Integer.valueOf(2));
	    builder.withValue("data1", phoneNumber);
	    builder.withValue("is_primary", Integer.valueOf(1));
	    operationList.add(builder.build());
	  }
	  
	  /**
	   * data2 of 4 is the Email mobile type.
	   */
	  private static void addEmailOp(BatchOperation operationList, int backRef, String email)
	  {
	    android.content.ContentProviderOperation.Builder builder = android.content.ContentProviderOperation.newInsert(Data.CONTENT_URI);
	    builder.withValueBackReference("raw_contact_id", backRef);
	    builder.withValue("mimetype", "vnd.android.cursor.item/email_v2");
	    builder.withValue("data2", Integer.valueOf(4));
	    builder.withValue("data1", email);
	    operationList.add(builder.build());
	  }

	  /**
	   * Decides how getAdnUri and the other URI helpers map slots to providers.
	   */
	  public static boolean isDualCardDevice() {
		return Build.IS_HONGMI_DUAL_CARD;
	  }
	
}
