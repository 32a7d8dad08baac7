/*
 * Builds one demo contact from a DOM element and writes it to the contacts provider as a single
 * batch of insert operations. The constructor calls parseFields to gather child tag values and
 * selected attributes into a multimap. It keeps the first value of each single field and pairs
 * every Number value with its label and type attributes by position. store inserts a raw contact
 * with no account, then adds name, phone, email, birthday, postal and photo data rows that
 * back-reference it; the photo is read from assets. removeAll deletes the raw contacts and the
 * profile raw contact as a sync adapter.
 */
package com.android.providers.contacts.demo;

import android.content.ContentProviderOperation;
import android.content.ContentResolver;
import android.content.Context;
import android.content.res.AssetManager;
import android.content.res.Resources;
import android.net.Uri;
import android.provider.ContactsContract;
import android.provider.ContactsContract.CommonDataKinds.Email;
import android.provider.ContactsContract.CommonDataKinds.Event;
import android.provider.ContactsContract.CommonDataKinds.Phone;
import android.provider.ContactsContract.CommonDataKinds.Photo;
import android.provider.ContactsContract.CommonDataKinds.StructuredName;
import android.provider.ContactsContract.CommonDataKinds.StructuredPostal;
import android.provider.ContactsContract.Data;
import android.provider.ContactsContract.Profile;
import android.provider.ContactsContract.RawContacts;
import android.util.Log;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.LinkedList;
import java.util.List;
import java.util.Map;

import org.w3c.dom.Node;

/**
 * Represents a contact that can be stored to the contacts database.
 */
public class Contact extends DataElement {

    private static final String TAG = Contact.class.getName();
    private static final String TAG_NAME = "Contact";
    private static final String GIVEN_NAME_ID = "GivenName";
    private static final String FAMILY_NAME_ID = "FamilyName";
    private static final String PHOTO_FILE_ID = "PhotoFile";
    private static final String NUMBER_ID = "Number";
    /**
     * A name containing "&" refers to an attribute of a child tag, here the type attribute of each
     * Number child.
     */
    private static final String NUMBER_TYPE_ID = "Number&type";
    private static final String NUMBER_LABEL_ID = "Number&label";
    private static final String EMAIL_ID = "Email";
    private static final String BIRTHDAY_ID = "Birthday";
    private static final String STARRED_ID = "starred";
    private static final String STREET_ID = "Street";
    private static final String CITY_ID = "City";
    private static final String STATE_ID = "State";
    private static final String ZIPCODE_ID = "ZipCode";
    private static final String WORK_ADDRESS_ID = "Street&work";

    /**
     * Passed to parseFields. Only these tags and tag&attribute pairs are read; all other children
     * are ignored.
     */
    private static final String[] FIELD_LIST = new String[] {
            GIVEN_NAME_ID, FAMILY_NAME_ID, PHOTO_FILE_ID, NUMBER_ID, STARRED_ID,
            NUMBER_LABEL_ID, NUMBER_TYPE_ID, EMAIL_ID, BIRTHDAY_ID, STREET_ID, CITY_ID,
            STATE_ID, ZIPCODE_ID, WORK_ADDRESS_ID
    };

    private static final String DEMO_IMAGES_DIRECTORY = "images";
    private String mGivenName;
    private String mFamilyName;
    private String mStarred;
    private String mPhotoFile;
    private String mEmail;
    private String mBirthday;
    private String mStreet;
    private String mWorkAddress;
    private String mCity;
    private String mState;
    private String mZipcode;
    /**
     * Filled in document order, and may end up empty.
     */
    private List<Number> mNumbers;

    private Resources mResources;

    public Contact(Node node, Resources resources) {
        mResources = resources;

        // A key exists only for fields that actually occurred. A field that never appears
        // therefore comes back as null from get or getFromMultiMap.
        Map<String, List<String>> items = parseFields(Arrays.asList(FIELD_LIST), node);

        // GivenName and FamilyName are read with a direct get(0), so each Contact element needs at
        // least one of each. The other single fields fall back to null through getFromMultiMap and
        // keep only their first occurrence.
        mGivenName = items.get(GIVEN_NAME_ID).get(0);
        mFamilyName = items.get(FAMILY_NAME_ID).get(0);
        mPhotoFile = getFromMultiMap(items, PHOTO_FILE_ID);
        mEmail = getFromMultiMap(items, EMAIL_ID);
        mBirthday = getFromMultiMap(items, BIRTHDAY_ID);
        mStreet = getFromMultiMap(items, STREET_ID);
        mWorkAddress = getFromMultiMap(items, WORK_ADDRESS_ID);
        mCity = getFromMultiMap(items, CITY_ID);
        mState = getFromMultiMap(items, STATE_ID);
        mZipcode = getFromMultiMap(items, ZIPCODE_ID);

        // multiple number items
        mNumbers = new LinkedList<Number>();
        // parseFields adds one Number&label and one Number&type entry for every Number child,
        // using null when the attribute is absent, so index i matches the i-th number. For
        // example, <Number type="2" label="x">555</Number> becomes Number("555", "x", "2").
        if (getFromMultiMap(items, NUMBER_ID) != null) {
            int i = 0;
            for (String n : items.get(NUMBER_ID)) {
                mNumbers.add(new Number(n,
                        items.get(NUMBER_LABEL_ID).get(i),
                        items.get(NUMBER_TYPE_ID).get(i)));
                ++i;
            }
        }

        mStarred = getFromMultiMap(items, STARRED_ID);
    }

    /**
     * Helper to read a photo file in as a byte array
     */
    private byte[] readPhoto(Resources resources, String filename) throws IOException {
        final AssetManager assets = resources.getAssets();

        // Opens demofiles/images/<filename> from the app assets and reads it in 16 KB chunks until
        // read returns -1. The finally block closes the stream even when reading throws.
        InputStream is = assets.open(Parser.DEMO_CONTENT_DIRECTORY +
                "/" + DEMO_IMAGES_DIRECTORY +"/" + filename);
        try {
            ByteArrayOutputStream buffer = new ByteArrayOutputStream();
            byte[] chunk = new byte[16 * 1024];
            int n;
            while ((n = is.read(chunk, 0, chunk.length)) != -1) {
                buffer.write(chunk, 0, n);
            }
            buffer.flush();
            return buffer.toByteArray();
        } finally {
            is.close();
        }
    }

    // getTagName is used by Parser and must be publicly available
    public static String getTagName() {
        return TAG_NAME;
    }

    /**
     * Removes all raw contacts, including the profile contact
     */
    public static void removeAll(ContentResolver resolver) {
        // Delete all raw contacts
        Uri uri = RawContacts.CONTENT_URI.buildUpon()
                .appendQueryParameter(ContactsContract.CALLER_IS_SYNCADAPTER, "true")
                .build();
        // removeRows logs and swallows any failure, so the profile delete below still runs.
        removeRows(resolver, uri);

        // Delete the profile contact
        uri = Profile.CONTENT_RAW_CONTACTS_URI.buildUpon()
                .appendQueryParameter(ContactsContract.CALLER_IS_SYNCADAPTER, "true")
                .build();
        // The profile raw contact lives under its own URI and is not covered by the delete above.
        removeRows(resolver, uri);
    }

    @Override
    public void store(Context context) {
        final ContentResolver resolver = context.getContentResolver();
        // The raw contact insert is added first, so index 0 is the back-reference that every data
        // row uses for RAW_CONTACT_ID. STARRED is 0 when no starred field was parsed; otherwise it
        // is the parsed integer, e.g. "1" gives 1.
        final ArrayList<ContentProviderOperation> ops = new ArrayList<ContentProviderOperation>();
        // indexed reference to the new contact
        final int contactIndex = 0;

        // Create the RawContact
        ops.add(
                ContentProviderOperation.newInsert(RawContacts.CONTENT_URI)
                        .withValue(RawContacts.ACCOUNT_TYPE, null)
                        .withValue(RawContacts.ACCOUNT_NAME, null)
                        .withValue(RawContacts.STARRED,
                                mStarred == null ? 0 : Integer.parseInt(mStarred))
                        .build());

        // A name row is written when either part is present; the missing part is stored as null.
        if (mGivenName != null || mFamilyName != null) {
            ops.add(
                    ContentProviderOperation.newInsert(ContactsContract.Data.CONTENT_URI)
                            .withValueBackReference(Data.RAW_CONTACT_ID, contactIndex)
                            .withValue(Data.MIMETYPE, StructuredName.CONTENT_ITEM_TYPE)
                            .withValue(StructuredName.GIVEN_NAME, mGivenName)
                            .withValue(StructuredName.FAMILY_NAME, mFamilyName)
                            .build());
        }

        // phone numbers
        for (Number n : mNumbers) {
            // Adds one phone row per parsed number, keeping its numeric type code and its label.
            ops.add(
                    ContentProviderOperation.newInsert(ContactsContract.Data.CONTENT_URI)
                            .withValueBackReference(Data.RAW_CONTACT_ID, contactIndex)
                            .withValue(Data.MIMETYPE, Phone.CONTENT_ITEM_TYPE)
                            .withValue(Phone.NUMBER, n.mNumber)
                            .withValue(Phone.TYPE, n.mType)
                            .withValue(Phone.LABEL, n.mLabel)
                            .build());
        }

        // home email
        if (mEmail != null) {
            // At most one email is stored, and it is always of home type.
            ops.add(
                    ContentProviderOperation.newInsert(ContactsContract.Data.CONTENT_URI)
                            .withValueBackReference(Data.RAW_CONTACT_ID, contactIndex)
                            .withValue(Data.MIMETYPE, Email.CONTENT_ITEM_TYPE)
                            .withValue(Email.DATA, mEmail)
                            .withValue(Email.TYPE, Email.TYPE_HOME)
                            .build());
        }

        // birthday
        if (mBirthday != null) {
            // The birthday text goes into START_DATE unchanged.
            ops.add(
                    ContentProviderOperation.newInsert(ContactsContract.Data.CONTENT_URI)
                            .withValueBackReference(Data.RAW_CONTACT_ID, contactIndex)
                            .withValue(Data.MIMETYPE, Event.CONTENT_ITEM_TYPE)
                            .withValue(Event.START_DATE, mBirthday)
                            .withValue(Event.TYPE, Event.TYPE_BIRTHDAY)
                            .build());
        }

        // A postal row is written only when Street exists; city, state and zip without a street
        // are dropped. The type is WORK when mWorkAddress is set, otherwise HOME.
        if (mStreet != null) {
            int type = StructuredPostal.TYPE_HOME;
            if (mWorkAddress != null) {
                type = StructuredPostal.TYPE_WORK;
            }
            ops.add(
                    ContentProviderOperation.newInsert(ContactsContract.Data.CONTENT_URI)
                            .withValueBackReference(Data.RAW_CONTACT_ID, contactIndex)
                            .withValue(Data.MIMETYPE, StructuredPostal.CONTENT_ITEM_TYPE)
                            .withValue(StructuredPostal.STREET, mStreet)
                            .withValue(StructuredPostal.CITY, mCity)
                            .withValue(StructuredPostal.REGION, mState)
                            .withValue(StructuredPostal.POSTCODE, mZipcode)
                            .withValue(StructuredPostal.TYPE, type)
                            .build());
        }

        // add profile photo if it exists
        if (mPhotoFile != null) {
            try {
                // If the photo file is missing or unreadable, only the photo row is left out; the
                // rest of the contact is still inserted.
                byte[] photo = readPhoto(mResources, mPhotoFile);
                ops.add(
                        ContentProviderOperation.newInsert(ContactsContract.Data.CONTENT_URI)
                                .withValueBackReference(Data.RAW_CONTACT_ID, contactIndex)
                                .withValue(Data.MIMETYPE, Photo.CONTENT_ITEM_TYPE)
                                .withValue(Photo.PHOTO, photo)
                                .build());
            } catch (IOException e) {
                // Log but don't throw an exception because this is not a fatal error
                Log.e(TAG, "Could not read photo.", e);
            }
        }

        // Try it
        try {
            Log.d(TAG, "Inserting contact " + mGivenName + " " + mFamilyName);
            // A failure here is logged and not rethrown, so DemoResetTask goes on to store the
            // next contact.
            resolver.applyBatch(ContactsContract.AUTHORITY, ops);
        } catch (Exception e) {
            // Log the exception but continue the loading process
            Log.e(TAG, "Failed to add contact for " + mGivenName, e);
        }
    }

    /**
     * Holds one phone entry. The type code is parsed once, when the entry is constructed.
     */
    private class Number {
        public String mNumber;
        public String mLabel;
        public int mType;

        public Number(String number, String label, String type) {
            Log.d(TAG, "New number: " + number + ", " + label + ", " + type);
            mNumber = number;
            mLabel = label;
            // The type must be a decimal integer string. A missing type attribute arrives as null,
            // parseInt throws, and the Contact constructor fails with it.
            mType = Integer.parseInt(type);
        }
    }
}
