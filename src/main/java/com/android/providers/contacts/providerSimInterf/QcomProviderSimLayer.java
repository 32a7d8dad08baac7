/*
 * Builds the SIM phonebook layer and forwards writes to the SIM provider. getInstance loads the
 * shared InterfaceLayer and constructs a dual-mode or single-mode subclass, whose init sets
 * SIM_CONTENT_URI and creates mUriMatcher. It then sets the static authority, URI and column-name
 * fields and registers match codes. Callers normalize data with the contruct* helpers and pass the
 * result to insert, update or delete, which send it through the given ContentResolver. The statics
 * are shared, so each getInstance call overwrites them for layers created earlier.
 */
package com.android.providers.contacts.providerSimInterf;

import android.content.ContentResolver;
import android.content.ContentValues;
import android.content.UriMatcher;
import android.net.Uri;
import android.text.TextUtils;

import com.android.providers.contacts.ContactsProviderApp;
import com.android.providers.contacts.ProviderSimUtils;
import com.android.providers.contacts.util.Log;
import com.zte.contactZteExtendsInterface.InterfaceLayer;

public class QcomProviderSimLayer extends ProviderSimLayer {

    /**
     * Shared by every instance and loaded lazily. It must be set before a subclass constructor
     * runs, because init calls it.
     */
    protected static InterfaceLayer mSimLayer = null;
    protected int mSubId = 0;
    
    private static final String TAG = "QcomProviderSimLayer";
    /**
     * Starts true and changes only in isSupportSrceId; contructInsertValues reads it.
     */
    private static boolean mSupportSrceid = true;
    /**
     * Pattern passed to ProviderSimUtils.deleteSpecialChar for every phone number in the contruct*
     * helpers, and returned by getSpecialExpr.
     */
    private static String SpecialExpr = "[- &%$().N]";
    private static final boolean LOG_TAG = true;
    
    /**
     * This field and the statics below are assigned on every getInstance call, so the latest
     * call's values apply to all layers.
     */
    public static String SIM_AUTHORITY;
    public static String SIM_FULL;
    public static String SIM_ERROR;
    
    /**
     * Per-instance target of insert, update and delete; the subclass init sets it.
     */
    public String SIM_CONTENT_URI;
    public static final String SUBSCRIPTION_KEY = "subscription";
    public static String SIM_NAME;
    public static String SIM_NUMBER;
    public static String SIM_EMAIL;
    public static String SIM_NUMBER2;
    public static String SIM_SRECID;
    public static String SIM_NEWNAME;
    public static String SIM_NEWNUMBER;
    public static String SIM_NEWNUMBER2;
    public static String SIM_NEWEMAIL;
        
    protected UriMatcher mUriMatcher = null;
    
    public UriMatcher getUriMatcher()
    {
        return mUriMatcher;
    }
    
    QcomProviderSimLayer(){
    	
    }
    /**
     * Always asks about subscription 0, whatever subId a layer has, and caches the answer for
     * contructInsertValues.
     */
    public static boolean isSupportSrceId()
	{
		if(mSimLayer == null)
		{
			mSimLayer = InterfaceLayer.getInstance(ContactsProviderApp.getApplication().getApplicationContext());	
		}
		mSupportSrceid = mSimLayer.isSupportSrecId(0);
		return mSupportSrceid;
	}
    
     /**
      * Example: bDualModel true with subId 1 uses subscription 1's authority, builds a dual-mode
      * layer and registers the adn_sub2 paths. With bDualModel false the matcher always uses
      * subscription 0's authority, while the layer still resolves its URI from subId.
      */
     public static QcomProviderSimLayer getInstance(boolean bDualModel,int  subId)
     {
     	QcomProviderSimLayer Layer = null;
    	if(mSimLayer == null)
		{
			mSimLayer = InterfaceLayer.getInstance(ContactsProviderApp.getApplication().getApplicationContext());
		}	
    	if (bDualModel) {
    	    SIM_AUTHORITY = mSimLayer.getIccAdnAuthority(subId);
            Layer = new QcomProviderDualModeSimLayer(subId);
    	} else {
    	    SIM_AUTHORITY = mSimLayer.getIccAdnAuthority(0);
    	    Layer = new QcomProviderSingModeSimLayer(subId);
    	}
        SIM_FULL  = "content://" + SIM_AUTHORITY + "/Full/";
        SIM_ERROR = "content://" + SIM_AUTHORITY + "/Error/";
        SIM_NAME = "tag";
        SIM_NUMBER = "number";
        SIM_EMAIL = "emails";
        SIM_NUMBER2 = "number2";
        SIM_SRECID = "srecid";
        SIM_NEWNAME = "newTag";
        SIM_NEWNUMBER = "newNumber";
        SIM_NEWEMAIL = "newEmails";
        SIM_NEWNUMBER2 = "newNumber2";
		
        UriMatcher matcher = Layer.getUriMatcher();
		matcher.addURI(SIM_AUTHORITY, "Full", 0);
        matcher.addURI(SIM_AUTHORITY, "Error", 1);
        //  adn is for slot1 , adn_sub2 is for slot2.
        if (bDualModel && subId == 1) {
            matcher.addURI(SIM_AUTHORITY, "adn_sub2", 2);
            matcher.addURI(SIM_AUTHORITY, "adn_sub2/*/#", 3);
            matcher.addURI(SIM_AUTHORITY, "adn_sub2/*", 4);
        } else {
            matcher.addURI(SIM_AUTHORITY, "adn", 2);
            matcher.addURI(SIM_AUTHORITY, "adn/*/#", 3);
            matcher.addURI(SIM_AUTHORITY, "adn/*", 4);
        }
        matcher.addURI(SIM_AUTHORITY, "fdn", 5);
        
        return Layer;
     }
     
     protected void init()
	{ 
		// Replaces any earlier matcher, so a second init call drops the routes that getInstance
		// registered.
		mUriMatcher = new UriMatcher(UriMatcher.NO_MATCH);
	}
    
    public Uri insert( ContentResolver resolver,ContentValues values)
    {
        // Adds the subscription id to the caller's own ContentValues, which keep the key after the
        // call; insert2 sends the values unchanged.
        values.put(SUBSCRIPTION_KEY, mSubId);
    	Log.e(TAG,"QcomProviderSimLayer insert1: " + SIM_CONTENT_URI +",values:"+values);
        Uri uri = resolver.insert(Uri.parse(SIM_CONTENT_URI), values);
    	Log.e(TAG,"QcomProviderSimLayer insert1 uri:"+uri);
    	return uri;
    }
    
    public Uri insert2( ContentResolver  resolver,ContentValues values)
    {

    	Log.e(TAG,"QcomProviderSimLayer insert2: " + SIM_CONTENT_URI +",values:"+values);
        Uri uri = resolver.insert(Uri.parse(SIM_CONTENT_URI), values);
    	Log.e(TAG,"QcomProviderSimLayer insert 2 uri:"+uri);
    	return uri;
    }
    
    
    /**
     * Differs from update2 only by adding the subscription key; selection args are always null, so
     * where must hold literal values.
     */
    public int update(ContentResolver resolver,ContentValues values, String where)
    {
        int ret = 0;
        values.put(SUBSCRIPTION_KEY, mSubId);
    	Log.e(TAG,"QcomProviderSimLayer update:" +SIM_CONTENT_URI +", values:"+values+",where:"+ where);
    	ret = resolver.update(Uri.parse(SIM_CONTENT_URI), values, where,null);
    	Log.e(TAG,"QcomProviderSimLayer update result:"+ret);
    	return ret;
    }
    
    public int update2(ContentResolver resolver,ContentValues values, String where)
    {
        int ret = 0;
    	Log.e(TAG,"QcomProviderSimLayer update2:" +SIM_CONTENT_URI +", values:"+values+",where:"+ where);
    	ret = resolver.update(Uri.parse(SIM_CONTENT_URI), values, where,null);
    	Log.e(TAG,"QcomProviderSimLayer update2 result:"+ret);
    	return ret;
    }
    
    /**
     * Unlike insert and update, no subscription id is attached. A null from
     * constructDeleteWhereString is passed through as is.
     */
    public int delete(ContentResolver resolver,String where)
    {
        int ret = 0;
        String whereString = where;
    	Log.e(TAG,"QcomProviderSimLayer delete :"+SIM_CONTENT_URI  +",where:"+whereString);
        ret = resolver.delete(Uri.parse(SIM_CONTENT_URI),  whereString,null);
        Log.e(TAG,"QcomProviderSimLayer delete result:"+ret);
    	return ret;		
    }
     
    public int delete2(ContentResolver resolver,String where)
    {
        int ret = 0;

    	Log.e(TAG,"QcomProviderSimLayer delete2 :"+SIM_CONTENT_URI  +",where:"+where);
	    ret = resolver.delete(Uri.parse(SIM_CONTENT_URI), where,null);
    	Log.e(TAG,"QcomProviderSimLayer delete2 result:"+ret);
		return ret;		
    }

    /**
     * Nulls become empty strings, so all four keys are always put. For example, name "  Ann "
     * becomes "Ann" and email "a b" becomes "ab".
     */
    public ContentValues contructInsertValues(String name, String phoneNumber, String emails,
    		String phoneNum2) {
    	
    	name = (name == null) ? "" : name.trim();
        phoneNumber = (phoneNumber == null) ? "" : ProviderSimUtils.deleteSpecialChar(phoneNumber,SpecialExpr);;
        phoneNum2 = (phoneNum2 == null) ? "" : ProviderSimUtils.deleteSpecialChar(phoneNum2,SpecialExpr);
        emails = (emails == null) ? "" : emails.replaceAll(" ","");
    	final ContentValues values = new ContentValues();
        values.put(SIM_NAME, name);
        values.put(SIM_NUMBER, phoneNumber);
        values.put(SIM_EMAIL, emails);
        values.put(SIM_NUMBER2, phoneNum2);
        // The srecid entry is put, as an empty string, only while mSupportSrceid is true.
        if (mSupportSrceid) {
        	 values.put(SIM_SRECID,"");
        }
    	return values;
    }
    
    /**
     * A null or empty srcid yields null; otherwise the id is appended unquoted, so "7" gives
     * "srecid=7".
     */
    public String constructDeleteWhereString(String srcid)
    {
    	String whereString = null;
    	if(TextUtils.isEmpty(srcid))
    	{
    		whereString = null;
    	}
    	else
    	{
    		whereString = SIM_SRECID + "="+srcid;
    		Log.e(TAG, "constructDeleteWhereString where: " + whereString);
    	}
    	return whereString;
    }
    
    /**
     * Returns null unless both name and number are non-empty; the emails and number2 parts are
     * added only when non-empty.
     */
    public String constructDeleteWhereString(String name, String number,
    		String emails, String number2)
    {
    	String where = null;
    	if(TextUtils.isEmpty(name) || TextUtils.isEmpty(number))
    	{
    		return null;
    	}
    	
    	where = SIM_NAME + " =" + name +"AND"+ SIM_NUMBER + " =" + number;
    	if(!TextUtils.isEmpty(emails))
    	{
    		where += "AND" + SIM_EMAIL + " =" + emails;
    	}
    	if(!TextUtils.isEmpty(number2))
    	{
    		where += "AND" + SIM_NUMBER2+ " =" + number2;
    	}
    	Log.e(TAG, "where = " + where);
    	return where;
    }

    /**
     * Identifies the record by srecid and carries only the new* fields. Its output lacks the old
     * keys, so isUpdateContentValues returns false for it.
     */
    public ContentValues contructUpdateValues(String srcId,String newName, String newPhoneNumber, String newEmails, String newPhoneNum2) {
    	newName = (newName == null) ? "" : newName.trim();
        newPhoneNumber = (newPhoneNumber == null) ? "" : ProviderSimUtils.deleteSpecialChar(newPhoneNumber,SpecialExpr);;
        newPhoneNum2 = (newPhoneNum2 == null) ? "" : ProviderSimUtils.deleteSpecialChar(newPhoneNum2,SpecialExpr);
        newEmails = (newEmails == null) ? "" : newEmails.replaceAll(" ","");
    	final ContentValues values = new ContentValues();
        values.put(SIM_SRECID,srcId);
        values.put(SIM_NEWNAME,  newName);
        values.put(SIM_NEWNUMBER, newPhoneNumber);
        values.put(SIM_NEWEMAIL, newEmails);
        values.put(SIM_NEWNUMBER2, newPhoneNum2);
    	return values;
    }
    
    
    /**
     * Old values are stored as passed, null included; new values are normalized as in
     * contructInsertValues.
     */
    public ContentValues contructUpdateValues2(String oldName, String oldPhoneNumber, String oldEmails, String oldPhoneNum2,
    		String newName, String newPhoneNumber, String newEmails, String newPhoneNum2) {
    	
    	newName = (newName == null) ? "" : newName.trim();
        newPhoneNumber = (newPhoneNumber == null) ? "" : ProviderSimUtils.deleteSpecialChar(newPhoneNumber,SpecialExpr);;
        newPhoneNum2 = (newPhoneNum2 == null) ? "" : ProviderSimUtils.deleteSpecialChar(newPhoneNum2,SpecialExpr);
        newEmails = (newEmails == null) ? "" : newEmails.replaceAll(" ","");
    	final ContentValues values = new ContentValues();
        values.put(SIM_NAME, oldName);
        values.put(SIM_NUMBER, oldPhoneNumber);
        values.put(SIM_EMAIL, oldEmails);
        values.put(SIM_NUMBER2, oldPhoneNum2);
        values.put(SIM_NEWNAME,  newName);
        values.put(SIM_NEWNUMBER, newPhoneNumber);
        values.put(SIM_NEWEMAIL, newEmails);
        values.put(SIM_NEWNUMBER2, newPhoneNum2);
    	return values;
    }
    
    
    /**
     * Needs all four keys with non-null values; empty strings pass.
     */
    public boolean isInsertContentValues(ContentValues values){
        boolean ret = false;
        ret = (values != null) && values.containsKey(SIM_NAME) && values.containsKey(SIM_NUMBER) && values.containsKey(SIM_NUMBER2) && values.containsKey(SIM_EMAIL);
        if(ret)
        {
        	ret = !(values.getAsString(SIM_NAME) == null || values.getAsString(SIM_NUMBER) ==null || values.getAsString(SIM_NUMBER2) ==null || values.getAsString(SIM_EMAIL) ==null);
        }
        return ret;
    }
    
    /**
     * All eight keys must be present, but only the four new* values are checked for null, so null
     * old values still pass.
     */
    public boolean isUpdateContentValues(ContentValues values){
        boolean ret = false;
        ret = (values != null) && values.containsKey(SIM_NAME) && values.containsKey(SIM_NUMBER) && values.containsKey(SIM_NUMBER2) && values.containsKey(SIM_EMAIL) 
        		&& values.containsKey(SIM_NEWNAME) && values.containsKey(SIM_NEWNUMBER) && values.containsKey(SIM_NEWNUMBER2) && values.containsKey(SIM_NEWEMAIL);
        if(ret)
        {
        	ret = !(values.getAsString(SIM_NEWNAME) == null || values.getAsString(SIM_NEWNUMBER) ==null || values.getAsString(SIM_NEWNUMBER2) ==null || values.getAsString(SIM_NEWEMAIL) ==null);
        }
        return ret;
    }
    
    
	public static final String getSpecialExpr() {
		return SpecialExpr;
	}
}
