/*
 * Records which raw contacts have SIM card work pending in one batch of provider changes. Inserts
 * are kept as a set of raw ids, while deletes and updates are kept in two forms. With record ids,
 * a card record id maps to its raw id; without them, a raw id maps to a SimContact snapshot of the
 * card's values. isSupportSrceId selects which pair the has and clear methods consult, while each
 * record method fills its own map regardless of mode.
 */
package com.android.providers.contacts;

import com.android.providers.contacts.providerSimInterf.QcomProviderSimLayer;
import com.android.providers.contacts.util.Log;
import com.google.android.collect.Maps;
import com.google.android.collect.Sets;

import java.util.HashMap;
import java.util.HashSet;
import java.util.Map;
import java.util.Set;

/**
 * Helper for SIM card.
 */
public class SIMTransactionContext {

	private static final String TAG = "SIMTransactionContext";

    /**
     * A set, so recording the same raw contact twice keeps one entry.
     */
    private HashSet<Long> mInsertedSIMRawContacts;
    /**
     * Keyed by card record id, so a second record with the same id replaces the earlier raw id;
     * the updated map behaves the same way.
     */
    private HashMap<String, Long> mDeletedSIMRawContacts;
    private HashMap<String, Long> mUpdatedSIMRawContacts;
    /**
     * Keyed by raw id, so a later snapshot for the same raw contact replaces the earlier one.
     */
    private HashMap<Long, SimContact> mDeletedSIMRawContacts2;
    private HashMap<Long, SimContact> mUpdatedSIMRawContacts2;
    
    public SIMTransactionContext() {
        mInsertedSIMRawContacts = Sets.newHashSet();
        mDeletedSIMRawContacts = Maps.newHashMap();
        mUpdatedSIMRawContacts = Maps.newHashMap();

        mDeletedSIMRawContacts2 = Maps.newHashMap();
        mUpdatedSIMRawContacts2 = Maps.newHashMap();        
    }
    
	/**
	 * Decided by the SIM layer rather than per instance, so every context selects the same maps.
	 */
	public static boolean isSupportSrceId() {
		return QcomProviderSimLayer.isSupportSrceId();
	}

    public void rawSIMContactInserted(long rawContactId) {
        mInsertedSIMRawContacts.add(rawContactId);
    }

    public void rawSIMContactUpdated(long rawContactId, String sourceId) {
        mUpdatedSIMRawContacts.put(sourceId, rawContactId);
    }

    public void rawSIMContactUpdated2(long rawContactId, SimContact simcontact) {
        mUpdatedSIMRawContacts2.put(rawContactId, simcontact);
    }

    public void rawSIMContactDeleted(long rawContactId, String sourceId) {
        mDeletedSIMRawContacts.put(sourceId, rawContactId);
    }

    public void rawSIMContactDeleted2(long rawContactId, SimContact simcontact) {
        mDeletedSIMRawContacts2.put(rawContactId, simcontact);
    }

    /**
     * Returns the field itself, not a copy; changes made by the caller alter this context. The
     * other getters behave the same way.
     */
    public Set<Long> getInsertedSIMRawContactIds() {
        return mInsertedSIMRawContacts;
    }
    
    public Map<String, Long> getUpdatedSIMRawContactIds() {
        return mUpdatedSIMRawContacts;
    }
    public Long getUpdatedSIMRawIdBySrecid(String recid) {
        return mUpdatedSIMRawContacts.get(recid);
    }

    public SimContact getUpdatedSIMContactByRawid(long rawid) {
        return mUpdatedSIMRawContacts2.get(rawid);
    }

    public Set<String> getUpdatedSIMSrecid() {
        return mUpdatedSIMRawContacts.keySet();
    }

    public Set<Long> getUpdatedSIMRawid() {
        return mUpdatedSIMRawContacts2.keySet();
    }

    public Map<String, Long> getDeletedSIMRawContactIds() {
        return mDeletedSIMRawContacts;
    }
    public Long getDeletedSIMRawIdBySrecid(String recid) {
        return mDeletedSIMRawContacts.get(recid);
    }

    public SimContact getDeletedSIMContactByRawid(long rawid) {
        return mDeletedSIMRawContacts2.get(rawid);
    }

    public Set<String> getDeletedSIMSrecid() {
        return mDeletedSIMRawContacts.keySet();
    }

    public Set<Long> getDeletedSIMRawid() {
        return mDeletedSIMRawContacts2.keySet();
    }

    /**
     * True when the raw contact has not been recorded yet; for example, after
     * rawSIMContactInserted(5) it returns false for id 5.
     */
    public boolean isNewInsertedSIMRawContact(long rawContactId) {
    	return !mInsertedSIMRawContacts.contains(rawContactId);
    }

    public boolean isNewUpdatedSIMRawContact2(long rawContactId) {
    	// When record ids are supported, hasAnyUpdatedSIM checks the record-id map. In that mode
    	// an empty record-id map returns true without consulting the raw-id map.
    	if (!hasAnyUpdatedSIM()) {
    		return true;
    	}
    	Set<Long> ids = getUpdatedSIMRawid();
    	
    	return !ids.contains(rawContactId);      
    }
    
    public boolean hasAnyInsertedSIM() {
        return mInsertedSIMRawContacts.size() > 0;
    }

    public boolean hasAnyUpdatedSIM() {
    	return isSupportSrceId() ? mUpdatedSIMRawContacts.size() > 0 : mUpdatedSIMRawContacts2.size() > 0;
    }

    public boolean hasAnyDeletedSIM() {
    	return isSupportSrceId() ? mDeletedSIMRawContacts.size() > 0 : mDeletedSIMRawContacts2.size() > 0;
    }

    /**
     * Inserts are always cleared, but only the map pair of the current mode is emptied; the other
     * pair keeps its entries.
     */
    public void clear() {
    	Log.e(TAG, "SIMTransactionContext , clear");
        mInsertedSIMRawContacts.clear();
    	if (isSupportSrceId()) {
    	    mDeletedSIMRawContacts.clear();
            mUpdatedSIMRawContacts.clear();
    	} else {
    		mDeletedSIMRawContacts2.clear();
            mUpdatedSIMRawContacts2.clear();
    	}
    }

    public void clearInsertedCache() {
    	Log.e(TAG, "SIMTransactionContext , clearInsertedCache");
        mInsertedSIMRawContacts.clear();
    }

    public void clearDeletedCache() {
    	Log.e(TAG, "SIMTransactionContext , clearDeletedCache");
    	if (isSupportSrceId()) {
    	    mDeletedSIMRawContacts.clear();
    	} else {
    		mDeletedSIMRawContacts2.clear();
    	}
    }
    
    public void clearUpdatedCache() {
    	Log.e(TAG, "SIMTransactionContext , clearUpdatedCache");
    	if (isSupportSrceId()) {
    		mUpdatedSIMRawContacts.clear();
    	} else {
    		mUpdatedSIMRawContacts2.clear();
    	}
    }

    public static class SimContact {
        public String name;
        public String number;
        public String email;
        public String number2;
        
        /**
         * Empty strings rather than null, so equals on a default-built object can compare every
         * field.
         */
        public SimContact() {
        	name = new String("");
        	number = new String("");
        	email = new String("");
        	number2 = new String("");
        }
        
        public SimContact(String name, String number, String email, String number2) {
        	this.name = name;
        	this.number = number;
        	this.email = email;
        	this.number2 = number2;
        }
        
        /**
         * Overloads rather than overrides Object.equals, so hash-based collections do not use it.
         * It calls String.equals on this object's fields, which must be non-null, and a null
         * argument gives false.
         */
        boolean equals(SimContact simcontact) {
        	return (simcontact != null && this.name.equals(simcontact.name) &&
        				this.number.equals(simcontact.number) &&
        				this.email.equals(simcontact.email) &&
        				this.number2.equals(simcontact.number2));
        }
        
        @Override
        public String toString() {
        	// Lists number2 before email, unlike the constructor's argument order.
        	return "name = " + name + ", number = " + number + ", number2 = " + number2 + ", email = " +  email;
        }
    }
    
}
