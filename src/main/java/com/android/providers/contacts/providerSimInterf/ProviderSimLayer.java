/*
 * Declares the three SIM phonebook write operations; each uses the caller's ContentResolver, and
 * update and delete take a raw where clause.
 */
package com.android.providers.contacts.providerSimInterf;

import android.content.ContentResolver;
import android.content.ContentValues;
import android.net.Uri;

abstract public class ProviderSimLayer {
    
   abstract public Uri insert(ContentResolver resolver,ContentValues values);

   abstract public int update(ContentResolver resolver,ContentValues values, String where);

   abstract public int delete(ContentResolver resolver,String where);

}
