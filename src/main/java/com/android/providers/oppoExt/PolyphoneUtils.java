/*
 * Looks up the alternative pinyin readings of polyphonic characters and builds every combination
 * of readings for a name. The lookup tables come from OppoContactPolyphoneLookupSupport, and
 * Arrays.binarySearch requires POLYPHONES to be sorted, with row n of POLYPHONEPINYINS holding the
 * readings of POLYPHONES[n]. getCombi expands combinations with getC, fully for at most
 * MAX_POLYPHONE characters.
 */
package com.android.providers.oppoExt;

import java.util.ArrayList;
import java.util.Arrays;

public class PolyphoneUtils {
    static final char[] POLYPHONES = OppoContactPolyphoneLookupSupport.POLYPHONES;
    static final String[][] POLYPHONEPINYINS = OppoContactPolyphoneLookupSupport.POLYPHONEPINYINS;
    /**
     * Caps the characters whose readings are combined, which bounds the product in getCombi.
     */
    static final int MAX_POLYPHONE = 6;

    /**
     * Returns the binarySearch result: the table index when found, otherwise a negative value.
     */
    static int getPolyphoneOffest(char mName){
        int offset = Arrays.binarySearch(POLYPHONES, mName);
        return offset;
    }

    /**
     * Returns null rather than an empty list when the character is not in the table.
     */
    static ArrayList<String> getPolyPhoneList(char mChar){
        int index = Arrays.binarySearch(POLYPHONES, mChar);
        ArrayList<String> mResult = new ArrayList<String>();
        if (index <= -1) {
            mResult = null;
        } else {
            String[] polyphoneArray = POLYPHONEPINYINS[index];
            for( int i = 0; i < polyphoneArray.length; i++){
                mResult.add(polyphoneArray[i]);
            }
        }
        return mResult;
    }

    /**
     * Returns one list per combination. For example, [[a,b],[c,d,e]] starts as [[a],[b]], and getC
     * expands it to [[a,c],[b,c],[a,d],[b,d],[a,e],[b,e]].
     */
    public static ArrayList<ArrayList<String>> getCombi(ArrayList<ArrayList<String>> polylist){ 
        ArrayList<ArrayList<String>> lastC = new ArrayList<ArrayList<String>>();
        if(polylist == null || polylist.isEmpty()){
            return lastC;
        }
        // The product of the first six list sizes is only the initial capacity; an empty inner
        // list makes it zero.
        int mCount = 1;
        for(int i = 0; i < polylist.size() && i < MAX_POLYPHONE; i++){
            mCount *= polylist.get(i).size();
        }
        lastC = new ArrayList<ArrayList<String>>(mCount);
        for(int i = 0; i < polylist.get(0).size(); i++){
            lastC.add(new ArrayList<String>());
        }
        for(int i = 0; i < polylist.get(0).size(); i++){
            lastC.get(i).add(polylist.get(0).get(i));
        }
        for(int i = 1; i < polylist.size() && i < MAX_POLYPHONE; i++){
            lastC = getC(lastC, polylist.get(i));
        }
        // Beyond the limit only the first reading of each character is used
        if (polylist.size() > MAX_POLYPHONE) {
            for (int i = MAX_POLYPHONE; i < polylist.size(); i++) {
                    for (int t = 0; t < lastC.size(); t++) {
                        lastC.get(t).add(polylist.get(i).get(0));
                    }
                
            }
        }
        return lastC;
    }

    /**
     * Appends each reading of c_next to a copy of every list in c, growing c in place and
     * returning it. Result i*size+j is old list j plus reading i; for i = 0 the existing list is
     * extended instead of copied.
     */
    private static ArrayList<ArrayList<String>> getC(ArrayList<ArrayList<String>> c, 
            ArrayList<String> c_next){
        int c_size = c.size();
        int c_next_size = c_next.size();
        // Snapshot of the lists before extension, since c.get(j) gains reading 0 during the first
        // pass.
        ArrayList<ArrayList<String>> tempC = new ArrayList<ArrayList<String>>(c_size);
        for(int i = 0; i < c_size; i++){
            tempC.add(new ArrayList<String>());
            for(int k = 0; k < c.get(i).size(); k++){
                tempC.get(i).add(c.get(i).get(k));
            }
        }
        int temp_size = tempC.size();
        
        for(int i = 0; i < c_next_size; i++){
            for(int j = 0; j < temp_size; j++){
                if(i > 0){
                    c.add(new ArrayList<String>());
                }
                for(int k = 0; i > 0 && k < tempC.get(j).size(); k++){
                    c.get(i * temp_size + j).add(tempC.get(j).get(k));
                }
                c.get(i * temp_size + j).add(c_next.get(i));
            }
        }
        return c;
    }
}
