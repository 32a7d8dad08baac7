/*
 * Models the operator preset-contact JSON for Gson: the "version" key fills the feature version
 * and "operatorContactList" fills the list of OperatorContactsInfo entries. The list getter never
 * returns null, while the XML version is only read and starts at 0.
 */
package com.galdavik.presetcontacts;

import com.google.gson.annotations.SerializedName;

import java.util.ArrayList;

public class OperatorContacts {

    @SerializedName("version")
    private int mFeatureVersion = 0;

    @SerializedName("operatorContactList")
    private ArrayList<OperatorContactsInfo> mOperatorContactList;
    /**
     * This field has no SerializedName annotation and no setter in this class, so it keeps its
     * initial 0 unless something else writes it.
     */
    private int mXmlVersion = 0;

    public void setFeatureVersion(int version) {
        mFeatureVersion = version;
    }

    public int getFeatureVersion() {
        return mFeatureVersion;
    }

    public void setOperatorContactList(ArrayList<OperatorContactsInfo> list) {
        mOperatorContactList = list;
    }

    /**
     * The empty list is stored before it is returned, so items a caller adds to it stay in this
     * object.
     */
    public ArrayList<OperatorContactsInfo> getOperatorContactList() {
        if (mOperatorContactList == null) {
            mOperatorContactList = new ArrayList<OperatorContactsInfo>();
        }
        return mOperatorContactList;
    }

    public int getXmlVersion() {
        return mXmlVersion;
    }
}
