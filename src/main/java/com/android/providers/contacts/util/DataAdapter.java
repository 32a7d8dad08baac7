/*
 * Abstract source of number nodes, a version and photos keyed by string, keeping the constructor's
 * value in mFrom.
 */
package com.android.providers.contacts.util;

import java.util.ArrayList;
import java.util.HashMap;

abstract class DataAdapter {
    public int mFrom;

    public abstract ArrayList<SpecialSearchNumberLoader.Node> getAllNumber();

    public DataAdapter(int from) {
        mFrom = from;
    }

    public abstract int getNewVersion();

    public abstract HashMap<String, byte[]> getPhotoSet();

}
