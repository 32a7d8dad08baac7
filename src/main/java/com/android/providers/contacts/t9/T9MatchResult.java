/*
 * Base for a match of one T9Item against typed keys; subclasses supply the level, the detail
 * string and the display string. COMPARATOR defines the one order used for sorting and binary
 * search in result lists. equals reuses it, so two results are equal exactly when the comparator
 * ties them. The two factories build the reserved divider and search entries as number results.
 */
package com.android.providers.contacts.t9;

import java.text.Collator;
import java.util.Comparator;
import java.util.Locale;

public abstract class T9MatchResult
{
    private T9Item mItem;
    
    public T9MatchResult(T9Item item)
    {
        mItem = item;
    }
    
    public void setItem(T9Item item)
    {
        mItem = item;
    }
    
    public T9Item getItem()
    {
        return mItem;
    }
    
    public abstract int getMatchLevel();

    public abstract String getMatchDetail();
    
    public abstract String getDisplayString();
    
    public abstract void recycle();
    
    @Override
    public boolean equals(Object o)
    {
        if (this == o) {
            return true;
        } else if ((o instanceof T9MatchResult)) {
            T9MatchResult result = (T9MatchResult) o;
            return COMPARATOR.compare(this, result) == 0;
        } 
        return false;
    }
    
    private static final Collator COLLATOR = Collator.getInstance(Locale.CHINA);
    /**
     * Ordinary results come first, then the divider, then special items. Within each group, higher
     * match level comes first, then higher times-contacted. Ties go to display name under
     * Chinese-locale collation, then to ascending contact id, raw contact id and data id. Example:
     * levels 3 and 1 give 2, which is returned as -2, so the level-3 result sorts first.
     */
    public static final Comparator<T9MatchResult> COMPARATOR = new Comparator<T9MatchResult>()
    {
        @Override
        public int compare(T9MatchResult lhs, T9MatchResult rhs)
        {
            if(lhs==rhs){
                return 0;
            }else if(lhs.getItem().isContactSPDivider()){
                // Against a special item the divider returns -1 and comes before it. Against an
                // ordinary result it returns 1 and comes after it.
                return rhs.getItem().isSPItem() ? -1 : 1;
            }else if(rhs.getItem().isContactSPDivider()){
                return lhs.getItem().isSPItem() ? 1 : -1;
            }else{
                final boolean l = lhs.getItem().isSPItem(), r = rhs.getItem().isSPItem();
                if(l!=r){
                    return l&&!r ? 1 : -1;
                }else{
                    int result = lhs.getMatchLevel() - rhs.getMatchLevel();
                    if (result != 0) {
                        return -result;
                    } else {
                        result = (int)(lhs.mItem.mTimesContacted - rhs.mItem.mTimesContacted);
                        if (result != 0) { // order as descend
                            return -result;
                        } else {
                            // If either name is null, result is still 0 from the times-contacted
                            // step, and the ids decide.
                            if (lhs.mItem.mDisplayName != null && rhs.mItem.mDisplayName != null) {
                                result = COLLATOR.compare(lhs.mItem.mDisplayName, rhs.mItem.mDisplayName);
                            }
                            if (result == 0) {
                                result = (int)(lhs.mItem.mContactId - rhs.mItem.mContactId);
                                if (result == 0) {
                                    result = (int)(lhs.mItem.mRawContactId - rhs.mItem.mRawContactId);
                                    if (result == 0) {
                                        result = (int)(lhs.mItem.mDataId - rhs.mItem.mDataId);
                                    }
                                }
                            }
                            return result;
                        }
                    }
                }
            }
        }
    };

    public static T9MatchResult createContactSPDivider()
    {
        T9Item item = new T9Item();
        item.mContactId = -99L;
        return T9NumberMatchResult.createInstance(item); // always use number match result for SP item
    }
    
    public static T9MatchResult createSearchSPItem()
    {
        T9Item item = new T9Item();
        item.mContactId = -98L;
        item.mData = String.valueOf(-98);
        return T9NumberMatchResult.createInstance(item); // always use number match result for SP item
    }
}
