package com.galdavik.simcontacts;

/** One entry of a SIM phonebook (ADN or SDN) as the overlay managers copy it into contacts. */
public class SimContact {
    private String mName;
    private String mNumber;
    private String mEmail;
    private String mAdditionNumber;

    public String getName() {
        return mName;
    }

    public void setName(String name) {
        mName = name;
    }

    public String getNumber() {
        return mNumber;
    }

    public void setNumber(String number) {
        mNumber = number;
    }

    public void setEmail(String email) {
        mEmail = email;
    }

    public String getAdditionNumber() {
        return mAdditionNumber;
    }

    public void setAdditionNumber(String additionNumber) {
        mAdditionNumber = additionNumber;
    }
}
