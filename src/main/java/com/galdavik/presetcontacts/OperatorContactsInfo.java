/*
 * Holds one preset contact from the operator JSON: a contact version, a name, and lists of phone
 * numbers and emails, each filled from its own SerializedName key. Plain setters and getters wrap
 * the fields, and only the name getter replaces a missing value.
 */
package com.galdavik.presetcontacts;

import com.google.gson.annotations.SerializedName;

import java.util.List;

public class OperatorContactsInfo {

    @SerializedName("contactVersion")
    private int contactVersion;

    @SerializedName("contactName")
    private String mContactName;

    @SerializedName("phoneNumbers")
    private List<String> mPhoneNumbers;

    @SerializedName("emails")
    private List<String> mEmails;

    public void setEmails(List<String> list) {
        mEmails = list;
    }

    public List<String> getEmails() {
        return mEmails;
    }

    public void setContactName(String name) {
        mContactName = name;
    }

    public String getContactName() {
        // A missing name yields a single space instead of null, so callers that display or compare
        // names never get null.
        return mContactName == null ? " " : mContactName;
    }

    public void setPhoneNumbers(List<String> list) {
        mPhoneNumbers = list;
    }

    public List<String> getPhoneNumbers() {
        // Unlike OperatorContacts.getOperatorContactList, this getter and getEmails return null
        // when the field was never set.
        return mPhoneNumbers;
    }
    
    public int getContactVersion() {
        return contactVersion;
    }

    public void setContactVersion(int version) {
        this.contactVersion = version;
    }
}
