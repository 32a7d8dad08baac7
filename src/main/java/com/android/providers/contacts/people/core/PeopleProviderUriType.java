/*
 * Wraps each PeopleContractInternal URI type in a provider-level enum and delegates projections
 * and directory URI building to the wrapped value. matchUri turns a URI into one of these
 * constants, and the query dispatcher uses the result to choose a person or group cursor shape.
 */
package com.android.providers.contacts.people.core;

import android.net.Uri;
import android.provider.PeopleContractInternal;

/**
 * Specifies the type of data requested in a People Provider URI.
 */
public enum PeopleProviderUriType {

    /** Returns {@link PeopleContractInternal.PersonColumns} objects. */
    PERSON(PeopleContractInternal.UriType.PERSON),

    /** Returns {@link PeopleContractInternal.GroupColumns} objects. */
    GROUP(PeopleContractInternal.UriType.GROUP),

    /** Returns {@link ContactsContract.Directory} records. */
    DIRECTORIES(PeopleContractInternal.UriType.DIRECTORIES),
    ;

    private final PeopleContractInternal.UriType mUriType;

    PeopleProviderUriType(PeopleContractInternal.UriType uriType) {
        mUriType = uriType;
    }

    public PeopleContractInternal.UriType toInternal() {
        return mUriType;
    }

    public static PeopleProviderUriType fromInternal(PeopleContractInternal.UriType internalType) {
        // This switch expression has no default, so it must name every internal constant, and a
        // null argument throws NullPointerException.
        return switch (internalType) {
            case PERSON -> PERSON;
            case GROUP -> GROUP;
            case DIRECTORIES -> DIRECTORIES;
        };
    }

    public String[] getProjection() {
        return mUriType.getProjection();
    }

    public static PeopleProviderUriType matchUri(Uri uri) {
        PeopleContractInternal.UriType uriType = PeopleContractInternal.UriType.matchUri(uri);
        // Checking for null first lets an unmatched URI return null instead of failing in
        // fromInternal's switch.
        return uriType == null ? null : fromInternal(uriType);
    }

    public Uri buildDirectoryUri(String authority) {
        return mUriType.buildDirectoryUri(authority);
    }
}
