/*
 * Runs insert, update and delete of SIM contacts for one card through a SIM layer object and turns
 * that layer's raw results into OpSIMResult values holding a status code, an outcome URI and a
 * record id. Instances are cached per card number in a static map: init() builds them from the
 * telephony layer's multi-SIM state, and getInstance creates a missing one on demand through
 * init(int). Each operation has an id-based path and a "2" path keyed by field values;
 * insertSimContact picks between them by isSupportSrceId, while update and delete offer both as
 * overloads. The outcome URIs are static and built by initUris, which both init methods call.
 */
package com.android.providers.contacts;

import android.content.ContentResolver;
import android.content.ContentValues;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.net.Uri;
import android.text.TextUtils;
import android.util.Patterns;

import com.android.providers.contacts.ProviderExtend.ProviderExtInterf;
import com.android.providers.contacts.providerSimInterf.QcomProviderSimLayer;
import com.android.providers.contacts.util.Log;
import com.zte.telephonyZteExtendsInterface.TelephonyInterfaceLayer;

import java.util.HashMap;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

public class ProviderSimUtils{

    private static final String TAG = "ProviderSimUtils";
    private static final boolean LOG_TAG = true;
    /**
     * Shared by all instances and read in the constructor to request the SIM layer in dual or
     * single mode, so it must be set before construction.
     */
    public static boolean mIsDualCard = false;
    
    /**
     * SIM_INSERT_SUCCESS (1) is the code stored on a successful insert, while insert failures use
     * the negative long codes below, so success is the only positive insert code.
     */
    public static final int SIM_INSERT_SUCCESS = 1;
    public static final int SIM_INSERT_ILLEGAL = 0;
    public static final int SIM_INSERT_ERROR =   2;
    public static final int SIM_INSERT_FULL =    3;
    
    /**
     * Update and delete follow the same convention: 1 for success, -1 for illegal input, -2 for a
     * SIM-side error; getUpdateResult and getDeleteResult compare against these exact values.
     */
    public static final int SIM_UPDATE_SUCCESS = 1;
    public static final int SIM_UPDATE_FAIL_FOR_ILLEGAL = -1;
    public static final int SIM_UPDATE_FAIL_FOR_ERROR =   -2;
    
    public static final int SIM_DELETE_SUCCESS = 1;
    public static final int SIM_DELETE_FAIL_FOR_ILLEGAL = -1;
    public static final int SIM_DELETE_FAIL_FOR_ERROR =   -2;

 // insert result
    public static final long SIM_INSERT_FAIL_FOR_LOCAL =    -1L;
    public static final long SIM_INSERT_FAIL_FOR_ILLEGAL =  -2L;
    public static final long SIM_INSERT_FAIL_FOR_ERROR =    -3L;
    public static final long SIM_INSERT_FAIL_FOR_FULL =     -4L;
    
    /**
     * Assigned by initUris; null until init() or init(int) has run.
     */
    public static Uri AUTHORITY_URI;

    public static Uri INSERT_SUCC_URI;
    public static Uri INSERT_FULL_URI;
    public static Uri INSERT_ERROR_URI;
    public static Uri INSERT_ILLEG_URI;
    
    public static Uri UPDATE_SUCC_URI;
    public static Uri UPDATE_ERROR_URI;
    public static Uri UPDATE_ILLEG_URI;
    
    public static Uri DELETE_SUCC_URI;
    public static Uri DELETE_ERROR_URI;
    public static Uri DELETE_ILLEG_URI;

    /**
     * Card numbers start at 1; the constructor takes card minus one as the subscription index, so
     * CARD_1 maps to 0 and CARD_2 to 1.
     */
    public static final int CARD_1 = 1;
    public static final int CARD_2 = 2;

    /**
     * Match codes from the SIM layer's UriMatcher for an insert result URI; resolveInsertResult
     * switches on them, and any other value, including UriMatcher.NO_MATCH (-1), keeps the error
     * result.
     */
    public static final int ICC_INSERT_RESULT_ERROR = 1;
    public static final int ICC_INSERT_RESULT_ADN = 2;
    public static final int ICC_INSERT_RESULT_ADN_ID = 3;
    public static final int ICC_INSERT_RESULT_ADN_ID_ALT = 4;
    public static final int ICC_INSERT_RESULT_FDN = 5;
    public static final int ICC_INSERT_RESULT_FULL = 0;
    
	private QcomProviderSimLayer mSimLayer = null;
	private int mCardKind = CARD_1;
	private int mSubId = 0;

    /**
     * Binds the instance to one card; mIsDualCard is read here, which is why init(int) sets it
     * before calling this.
     */
    private ProviderSimUtils(int cardKind){
        mCardKind = cardKind;
        mSubId = mCardKind - 1;

    	if(mIsDualCard){
    	    mSimLayer = QcomProviderSimLayer.getInstance(true, mSubId);
    	}else{
    	    mSimLayer = QcomProviderSimLayer.getInstance(false, mSubId);
    	}
    }
    
    /**
     * A missing map entry throws NullPointerException into the catch, which builds, caches and
     * returns a new instance via init(int). Being static synchronized, lookups and on-demand
     * creation take the class lock one at a time.
     */
    public static final synchronized ProviderSimUtils getInstance(int whichCard){
        ProviderSimUtils ret = null;
        try{
            ret =mListCard.get(whichCard);
            if(null != ret)
                return ret;            
            throw new NullPointerException();
        }catch(NullPointerException e){
            if(LOG_TAG)Log.e(TAG,"ProviderSimUtils getInstance ret == null !");
            ret = init(whichCard);
        }
        return ret;
    }

    /**
     * Keyed by card number; filled by init() and init(int), read by getInstance.
     */
    private static HashMap<Integer,ProviderSimUtils> mListCard = new HashMap<Integer,ProviderSimUtils>();
    public static final String getSpecialExpr() {
        return QcomProviderSimLayer.getSpecialExpr();
    }

    /**
     * Builds each outcome URI as the SIM authority plus a fixed suffix, e.g. INSERT_FULL_URI ends
     * in insert_full; repeated calls reassign equal values.
     */
    private final static void initUris() {
	String authority = QcomProviderSimLayer.SIM_AUTHORITY;
	AUTHORITY_URI = Uri.parse("content://" + authority);
	INSERT_SUCC_URI  = Uri.withAppendedPath(AUTHORITY_URI, "insert_succ");
	INSERT_FULL_URI  = Uri.withAppendedPath(AUTHORITY_URI, "insert_full");
	INSERT_ERROR_URI  = Uri.withAppendedPath(AUTHORITY_URI, "insert_error");
	INSERT_ILLEG_URI  = Uri.withAppendedPath(AUTHORITY_URI, "insert_illeg");
			
	UPDATE_SUCC_URI  = Uri.withAppendedPath(AUTHORITY_URI, "update_succ");
	UPDATE_ERROR_URI = Uri.withAppendedPath(AUTHORITY_URI, "update_error");
	UPDATE_ILLEG_URI = Uri.withAppendedPath(AUTHORITY_URI, "update_illeg");
			
	DELETE_SUCC_URI  = Uri.withAppendedPath(AUTHORITY_URI, "delete_succ");
	DELETE_ERROR_URI = Uri.withAppendedPath(AUTHORITY_URI, "delete_error");
	DELETE_ILLEG_URI = Uri.withAppendedPath(AUTHORITY_URI, "delete_illeg");
    }

    /**
     * Requesting CARD_2 turns mIsDualCard on before construction so that instance's layer is dual;
     * a CARD_1 request leaves the flag unchanged. The new instance replaces any cached one for
     * that card.
     */
    private static final ProviderSimUtils init(int cardMode) {
        if(LOG_TAG)Log.e(TAG,"ProviderSimUtils init 1 cardMode:" +cardMode);
        if(cardMode == CARD_2)
            mIsDualCard = true;
        if(LOG_TAG)Log.e(TAG,"ProviderSimUtils init cardMode mIsDualCard:" + mIsDualCard);
        ProviderSimUtils cardUtils = new ProviderSimUtils(cardMode);
        initUris();
        mListCard.put(cardMode,cardUtils);
        return cardUtils;
    }

    /**
     * Dual mode requires both multi-SIM enabled and a phone count above 1. Card 1 is built here in
     * every case, card 2 only in dual mode, each replacing any earlier entry, and the URIs are
     * built last.
     */
    public static final void init() {
        if(LOG_TAG)Log.e(TAG,"ProviderSimUtils init 1");
        TelephonyInterfaceLayer mTelephonyInterfaceLayer = TelephonyInterfaceLayer.getInstance(ContactsProviderApp.getApplication().getApplicationContext());
        if(mTelephonyInterfaceLayer.isMultiSimEnabled() && (mTelephonyInterfaceLayer.getPhoneCount()>1))
            mIsDualCard = true;
        else
            mIsDualCard = false;
        if(LOG_TAG)Log.e(TAG,"ProviderSimUtils init mIsDualCard:" + mIsDualCard);
        ProviderSimUtils card1 = new ProviderSimUtils(CARD_1);
        mListCard.put(CARD_1,card1);
        if(mIsDualCard){
            ProviderSimUtils card2 = new ProviderSimUtils(CARD_2);
            mListCard.put(CARD_2,card2);
        }
        initUris();
    }
    /**
     * code is a success constant (1) or a negative failure constant; resultUri is the matching
     * outcome URI; srecid is the new record id on an id-returning insert, the id passed in for
     * id-based update and delete, otherwise empty.
     */
    public static class OpSIMResult {
        public long code;       // result code
        public Uri resultUri;   // operation result Uri
        public String srecid;   // contact's srecid
        
        public OpSIMResult(long c, Uri result, String s) {
            code = c;
            resultUri = result;
            srecid = s;
        }
    }
    
    public OpSIMResult insertSimContact(ContentResolver mResolver,String name,String phoneNumber,
            String anrs,String emailAddresse) {
        ContentValues values = mSimLayer.contructInsertValues(name, phoneNumber, anrs, emailAddresse);
        
        // Null values mean the fields could not form an insert; this is reported as illegal
        // without calling the SIM.
        if (null == values) {
          return new OpSIMResult(SIM_INSERT_FAIL_FOR_ILLEGAL, INSERT_ILLEG_URI, ""); 
        }
        
        // Id-capable SIMs go through insert, which can return the new record id; otherwise insert2
        // reports only success, full or error.
        if(QcomProviderSimLayer.isSupportSrceId())
        	return insert(mResolver, values);
        else
        	return insert2(mResolver, values);
    }
    
    public OpSIMResult insert(ContentResolver mResolver, ContentValues values) {
        QcomProviderSimLayer simLayer = mSimLayer;
    
        Uri insertResult = null;
        // The default covers a null resolver or values: the result is illegal and the SIM layer is
        // never called.
        OpSIMResult  rslt = new OpSIMResult(SIM_INSERT_FAIL_FOR_ILLEGAL, INSERT_ILLEG_URI, "");
        if (null != mResolver && null != values) {
          insertResult = simLayer.insert(mResolver, values);
          rslt = resolveInsertResult(insertResult);
        }
        return rslt;
    }

    public OpSIMResult insert2(ContentResolver mResolver, ContentValues values) {
        QcomProviderSimLayer simLayer = mSimLayer;
    
        Uri insertResult = null;
        // Same default as insert, but the result is read by string comparison in
        // resolveInsertResult2.
        OpSIMResult  rslt = new OpSIMResult(SIM_INSERT_FAIL_FOR_ILLEGAL, INSERT_ILLEG_URI, "");
        if (null != mResolver && null != values) {
          insertResult = simLayer.insert2(mResolver, values);
          rslt = resolveInsertResult2(insertResult);
        }
        return rslt;
    }
    
    private OpSIMResult resolveInsertResult(Uri insertResult) {
        if(LOG_TAG)Log.e(TAG,"resolveInsertResult insertResult:"+insertResult);
	  	
        // A null result URI from the SIM layer counts as an error.
        OpSIMResult rslt = new OpSIMResult(SIM_INSERT_FAIL_FOR_ERROR, INSERT_ERROR_URI, "");
        if (null == insertResult) {
            return rslt;
        }
        int match = mSimLayer.getUriMatcher().match(insertResult);
        if(LOG_TAG)Log.e(TAG,"resolveInsertResult match:"+match);
        switch (match) {
          case ICC_INSERT_RESULT_FULL:
            if(LOG_TAG)Log.e(TAG,"resolveInsertResult insertResult full");
            rslt = new OpSIMResult(SIM_INSERT_FAIL_FOR_FULL, INSERT_FULL_URI, "");
            break;            
          case ICC_INSERT_RESULT_ERROR:
            if(LOG_TAG)Log.e(TAG,"resolveInsertResult insertResult error");
            rslt = new OpSIMResult(SIM_INSERT_FAIL_FOR_ERROR, INSERT_ERROR_URI, "");
            break;

          // A match without an id, and an FDN match, both count as illegal rather than success.
          case ICC_INSERT_RESULT_ADN:
            if(LOG_TAG)Log.e(TAG,"resolveInsertResult insertResult has no srceid");
            rslt = new OpSIMResult(SIM_INSERT_FAIL_FOR_ILLEGAL, INSERT_ILLEG_URI, "");
            break; 
            
          case ICC_INSERT_RESULT_ADN_ID:
          case ICC_INSERT_RESULT_ADN_ID_ALT:
              {
                  // The id is the second path segment (index 1), so the URI must have at least two
                  // segments; e.g. segments [x, 12] give srecid "12".
                  String srceId = insertResult.getPathSegments().get(1);
                  if(LOG_TAG)Log.e(TAG,"resolveInsertResult result getPathSegments srceId:"+srceId);
                  rslt = new OpSIMResult(SIM_INSERT_SUCCESS, INSERT_SUCC_URI, srceId);
              }
              break;
              
          case ICC_INSERT_RESULT_FDN:
            if(LOG_TAG)Log.e(TAG,"resolveInsertResult insertResult has fdn");
            rslt = new OpSIMResult(SIM_INSERT_FAIL_FOR_ILLEGAL, INSERT_ILLEG_URI, "");
            break;                  
        }
        
        return rslt;
    }
    
	private OpSIMResult resolveInsertResult2(Uri insertResult) {
		if(LOG_TAG)Log.e(TAG,"resolveInsertResult2 insertResult:"+insertResult);
		  	
		OpSIMResult rslt = new OpSIMResult(SIM_INSERT_FAIL_FOR_ERROR, INSERT_ERROR_URI, "");
		if (null == insertResult) {
			return rslt;
		}
		
		// The whole URI string is compared with SIM_FULL and then SIM_ERROR; any other non-null
		// URI counts as success with an empty srecid.
		if(insertResult.toString().equals(QcomProviderSimLayer.SIM_FULL))
        {            
			rslt = new OpSIMResult(SIM_INSERT_FAIL_FOR_FULL, INSERT_FULL_URI, "");
        } else if(insertResult.toString().equals(QcomProviderSimLayer.SIM_ERROR))
        {
        	rslt = new OpSIMResult(SIM_INSERT_FAIL_FOR_ERROR, INSERT_ERROR_URI, "");
        } else {
        	rslt = new OpSIMResult(SIM_INSERT_SUCCESS, INSERT_SUCC_URI, "");
        }
		
		return rslt;
	}
	
    public OpSIMResult deleteSimContact(ContentResolver mResolver, String srceId) {
        // An empty where string, as built for an id the SIM layer rejects, yields illegal with the
        // id echoed back and no delete attempted.
        String whereString = mSimLayer.constructDeleteWhereString(srceId);
        
        OpSIMResult  rslt = new OpSIMResult(SIM_DELETE_FAIL_FOR_ILLEGAL, DELETE_ILLEG_URI, srceId);
        if (!TextUtils.isEmpty(whereString)) {
            int result = delete(mResolver, whereString);
            rslt = getDeleteResult(result, srceId);
        }
        return rslt;
    }
    
	public OpSIMResult deleteSimContact(ContentResolver mResolver, String name, String phoneNumber,
            String anrs,String emailAddresse)
	{
		// Deletes by matching field values instead of an id; the result carries an empty srecid.
		String whereString = mSimLayer.constructDeleteWhereString(name, phoneNumber, anrs,emailAddresse);

		OpSIMResult  rslt = new OpSIMResult(SIM_DELETE_FAIL_FOR_ILLEGAL, DELETE_ILLEG_URI, "");
		if (!TextUtils.isEmpty(whereString)) {
			int result = delete2(mResolver, whereString);
			rslt = getDeleteResult(result, "");
		}
        
		return rslt;
	}
    
    /**
     * A layer result below 1, e.g. 0 rows deleted, becomes error; 1 or more is success. A null
     * resolver or empty where string is illegal.
     */
    public int delete(ContentResolver mResolver, String whereString) {
        int rslt = SIM_DELETE_SUCCESS;
        if (null != mResolver && !TextUtils.isEmpty(whereString)) {
          if(LOG_TAG)Log.e(TAG,"delete where:"+whereString);
          int deleteResult = mSimLayer.delete(mResolver, whereString);
          if (SIM_DELETE_SUCCESS > deleteResult) {
            rslt = SIM_DELETE_FAIL_FOR_ERROR;    
          }
        } else {
          rslt = SIM_DELETE_FAIL_FOR_ILLEGAL;
        }
        
        return rslt;
    }

    
	/**
	 * Same mapping as delete, but returns early on bad input and calls the layer's field-based
	 * delete2.
	 */
	public int delete2(ContentResolver mResolver, String whereString)
	{   
		int rslt = SIM_DELETE_SUCCESS;
		
		if (null == mResolver || TextUtils.isEmpty(whereString)) {
		  return SIM_DELETE_FAIL_FOR_ILLEGAL;
		}
		if(LOG_TAG)Log.e(TAG,"delete where:"+whereString);
        int deleteResult = mSimLayer.delete2(mResolver, whereString);
		if (SIM_DELETE_SUCCESS > deleteResult)
		{
			rslt = SIM_DELETE_FAIL_FOR_ERROR;    
		}
		
		return rslt;
	}
	
	/**
	 * Any value other than the error or success code, in practice -1, maps to illegal.
	 */
	private OpSIMResult getDeleteResult(int result, String srceId) {
	      OpSIMResult rslt;
	      if (SIM_DELETE_FAIL_FOR_ERROR == result) {
	        rslt = new OpSIMResult(SIM_DELETE_FAIL_FOR_ERROR, DELETE_ERROR_URI, srceId);
	      } else if (SIM_DELETE_SUCCESS == result) {
	        rslt = new OpSIMResult(SIM_DELETE_SUCCESS, DELETE_SUCC_URI, srceId);
	      } else {
	        rslt = new OpSIMResult(SIM_DELETE_FAIL_FOR_ILLEGAL, DELETE_ILLEG_URI, srceId);
	      }
	      return rslt;
	}
    
    public OpSIMResult updateSimContact(ContentResolver mResolver,String nativeId, String name,String phoneNumber,
            String anrs,String emailAddresse){
        OpSIMResult rslt;
        // An empty id is rejected before any values are built.
        if (TextUtils.isEmpty(nativeId)) {
          rslt = new OpSIMResult(SIM_UPDATE_FAIL_FOR_ILLEGAL, UPDATE_ILLEG_URI, nativeId);
          return rslt;
        }

        ContentValues values = mSimLayer.contructUpdateValues(nativeId, name, phoneNumber, anrs, emailAddresse);
        // The where string comes from the delete helper, so the update targets the same record a
        // delete by this id would.
        String whereStr = mSimLayer.constructDeleteWhereString(nativeId);
        int result;

        Log.e(TAG,"updateSimContact values:"+values);
        if(null != values){
            result = update(mResolver,values,whereStr);
            rslt = getUpdateResult(result, nativeId);
        } else {
          rslt = new OpSIMResult(SIM_UPDATE_FAIL_FOR_ILLEGAL, UPDATE_ILLEG_URI, nativeId);
        }
        return rslt;
    }
    
	public OpSIMResult updateSimContact(ContentResolver mResolver, String oldname,String oldPhoneNumber,
			String oldAnrs,String oldEmail,
			String newname,String newPhoneNumber,String newAnrs,String newEmail)
	{
	    OpSIMResult rslt;
		ContentValues values = mSimLayer.contructUpdateValues2(oldname, oldPhoneNumber, oldAnrs, oldEmail,
				 													newname, newPhoneNumber, newAnrs, newEmail);
		int result;
		Log.e(TAG,"updateSimContact values:"+values);
		if(null != values){
			// Old and new field values travel together in values, and the where clause passed down
			// is null.
			result = update2(mResolver, values, null);
			rslt = getUpdateResult(result, "");
		} else {
	          rslt = new OpSIMResult(SIM_UPDATE_FAIL_FOR_ILLEGAL, UPDATE_ILLEG_URI, "");

		}
		return rslt;
        
	}
    
    /**
     * The SIM layer must return exactly 1; any other value, such as 0 or 2, becomes error. Null
     * values is illegal without a call.
     */
    public int update(ContentResolver mResolver,ContentValues values, String where){
        int rslt = SIM_UPDATE_SUCCESS;
        
        if (null == values) {
          rslt = SIM_UPDATE_FAIL_FOR_ILLEGAL;
          return rslt;
        }

        int result = mSimLayer.update(mResolver, values,
                where);
        if (SIM_UPDATE_SUCCESS != result) {
            rslt = SIM_UPDATE_FAIL_FOR_ERROR;
        }
        
        return rslt;
    }
    
    
	/**
	 * Same mapping as update, through the layer's field-based update2.
	 */
	public int update2(ContentResolver mResolver,ContentValues values, String where)
	{
	    int rslt = SIM_UPDATE_SUCCESS;
	    
        if (null == values) {
          rslt = SIM_UPDATE_FAIL_FOR_ILLEGAL;
          return rslt;
        }

		int result = mSimLayer.update2(mResolver, values, where);
		if (SIM_UPDATE_SUCCESS != result)
		{
		    rslt = SIM_UPDATE_FAIL_FOR_ERROR;
		}
		
		return rslt;
	}
	
    /**
     * Any value other than the error or success code, in practice -1, maps to illegal.
     */
    private OpSIMResult getUpdateResult(int result, String srceId) {
        OpSIMResult rslt;
        if (SIM_UPDATE_FAIL_FOR_ERROR == result) {
            rslt = new OpSIMResult(SIM_UPDATE_FAIL_FOR_ERROR, UPDATE_ERROR_URI, srceId);
        } else if (SIM_UPDATE_SUCCESS == result) {
            rslt = new OpSIMResult(SIM_UPDATE_SUCCESS, UPDATE_SUCC_URI, srceId);
        } else {
            rslt = new OpSIMResult(SIM_UPDATE_FAIL_FOR_ILLEGAL, UPDATE_ILLEG_URI, srceId);
        }
        return rslt;
    }
    
    /**
     * Joins the raw contact to its account and checks the first row's account type; no matching
     * row leaves false. The id is a long, so the concatenated selection holds only a number, and
     * the cursor is closed in finally.
     */
    public static boolean isBelongToSIM(SQLiteDatabase db,long rawContactId) {
        boolean ret = false;
        final String COLUMNS[] ={"accounts.account_type"};
        Cursor c = db.query("raw_contacts JOIN accounts ON (accounts._id=raw_contacts.account_id)",
            COLUMNS,"raw_contacts._id="+rawContactId,null,null,null,null);
        try {
            if(c.moveToNext()){
                String type = c.getString(0);
                if(LOG_TAG)Log.i(TAG,"isBelongToSIM type:"+type);
                if(ProviderExtInterf.SIMContactsContract.isSIMOrUSIMAccountType(type))
                    ret = true;
                else
                    ret = false;
            }
            if(LOG_TAG)Log.e(TAG,"isBelongToSIM ret:" + ret);
        }finally{
            c.close();
        }
        return ret;
    }

    /**
     * spChar is a regular expression, not a literal: every match is removed, then the string is
     * trimmed, then each '/' removed; e.g. "12-34 /5" with "-" gives "1234 5". Null or empty input
     * is returned unchanged.
     */
    public static String deleteSpecialChar(String number,String spChar) {
        if (!TextUtils.isEmpty(number)) {
            Pattern p = Pattern.compile(spChar);  
            Matcher m = p.matcher(number);  
            number = m.replaceAll("").trim().replaceAll("/", "");
            return number;
        }
        return number;
    }
	
    /**
     * Matches the whole string against the platform's Patterns.EMAIL_ADDRESS; a null email throws
     * from matcher.
     */
    public boolean isEmailValid(String email) {
        java.util.regex.Matcher m = Patterns.EMAIL_ADDRESS.matcher(email);
        return m.matches();
    }

    
}
