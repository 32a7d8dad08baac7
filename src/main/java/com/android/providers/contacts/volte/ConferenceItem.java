/*
 * Holds one conference group's id, display name and members string, plus a map from each
 * normalized number to the label shown for it. addNumberName fills the map and getMembersNames
 * joins its labels.
 */
package com.android.providers.contacts.volte;

import android.text.TextUtils;

import java.util.HashMap;

public class ConferenceItem {
    public long mId;
    public String mDisplayName;
    public String mMembers;
    public HashMap<String, String> mNumber2Name = new HashMap();

    public ConferenceItem(long id, String displayName, String members) {
        this.mId = id;
        this.mDisplayName = displayName;
        this.mMembers = members;
    }

    public ConferenceItem() {
    }

    /**
     * Null or empty numbers are ignored. ("123", null) stores "123"→"123", and adding a number
     * again overwrites its label.
     */
    public void addNumberName(String number, String name) {
        if (!TextUtils.isEmpty(number)) {
            String value;
            if (TextUtils.isEmpty(name)) {
                value = number;
            } else {
                value = name;
            }
            this.mNumber2Name.put(number, value);
        }
    }

    /**
     * Labels are joined with single spaces in HashMap order, which is unspecified: "Ann" and "123"
     * give "Ann 123" or "123 Ann". An empty map gives "".
     */
    public String getMembersNames() {
        StringBuilder names = new StringBuilder();
        for (String key : this.mNumber2Name.keySet()) {
            if (names.length() > 0) {
                names.append(" ");
            }
            names.append(this.mNumber2Name.get(key));
        }
        return names.toString();
    }
}
