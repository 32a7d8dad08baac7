/*
 * Collects one raw contact and its data rows, then turns them into ContentProviderOperations. Rows
 * are fed in one at a time through addData, which dispatches on mimetype to a data item class.
 * Name, nickname and photo each hold a single item; the other kinds are appended to lists. For a
 * fresh insert, getInsertProviderOperations emits a raw contact insert followed by data inserts
 * that point back to it. For an update, getUpdateProviderOperations deletes every data row of
 * mTarget and reinserts this entity's rows against mTarget's id. mStated starts at STATE_ADDED and
 * can hold one of the STATE_* constants.
 */
package com.galdavik.recovery.data;

import android.content.ContentProviderOperation;
import android.content.Context;
import android.database.Cursor;
import android.provider.ContactsContract;
import android.provider.ContactsContract.CommonDataKinds;

import com.galdavik.recovery.RawQuery;

import java.io.File;
import java.util.ArrayList;
import java.util.List;

public class RawEntity {
    private static final String TAG = "RawEntity";
    public static final int CLOUD_CONTACTS_RECORD_TYPE_VERSION = 0;

    public long mId;
    public String mBackupId;
    public String mSync1;
    public String mSync2;
    public String mSync3;
    public String mSync4;
    public int mDirty;
    public int mDeleted;
    public int mStarred;
    public String mSourceId;

    private StructuredName mStructuredName;
    private Nickname mNickname;
    private Photo mPhoto;
    private final List<Phone> mPhones = new ArrayList<>();
    private final List<Email> mEmails = new ArrayList<>();
    private final List<Im> mIms = new ArrayList<>();
    private final List<StructuredPostal> mStructuredPostals = new ArrayList<>();
    private final List<GroupMembership> mGroupMemberships = new ArrayList<>();
    private final List<Website> mWebsites = new ArrayList<>();
    private final List<Event> mEvents = new ArrayList<>();
    private final List<Relation> mRelations = new ArrayList<>();
    private final List<Organization> mOrganizations = new ArrayList<>();
    private final List<Note> mNotes = new ArrayList<>();

    /**
     * Starts as STATE_ADDED; takes one of the STATE_* values below.
     */
    public int mStated = STATE_ADDED;
    /**
     * Existing raw contact whose id receives the data rows in getUpdateProviderOperations; null
     * means no update operations are produced.
     */
    public RawEntity mTarget = null;

    public static final int STATE_CLEAN_SYNCED = 0;
    public static final int STATE_ADDED = 1;
    public static final int STATE_MODIFIED = 2;
    public static final int STATE_DELETED = 3;
    public static final int STATE_ABANDON = 4;

    public static final String SYS_VERSION_COLUMN = "sync1";
    /**
     * Raw contact column that holds the failure marks below: "1" for a photo backup failure, "2"
     * for a metadata backup failure.
     */
    public static final String BACKUP_STATE_COLUMN = "sync2";
    public static final String PHOTO_BACKUP_FAILED_MARK = "1";
    public static final String METADATA_BACKUP_FAILED_MARK = "2";

    public long getId() {
        return mId;
    }

    public void reuseId(long id) {
        // Reuse the contact id
        mId = id;
    }

    public int getDirty() {
        return mDirty;
    }

    public void setDirty(int dirty) {
        mDirty = dirty;
    }

    public int getDeleted() {
        return mDeleted;
    }

    public int getStarred() {
        return mStarred;
    }

    public void setStarred(int starred) {
        mStarred = starred;
    }

    public Nickname getNickname() {
        return mNickname;
    }

    public void setNickname(Nickname nickname) {
        mNickname = nickname;
    }

    public StructuredName getStructuredName() {
        return mStructuredName;
    }

    public void setStructuredName(StructuredName structuredName) {
        mStructuredName = structuredName;
    }

    public Photo getPhoto() {
        return mPhoto;
    }

    public void setPhoto(Photo photo) {
        mPhoto = photo;
    }

    public List<Im> getIms() {
        return mIms;
    }

    public List<Email> getEmails() {
        return mEmails;
    }

    public List<Phone> getPhones() {
        return mPhones;
    }

    public List<StructuredPostal> getStructuredPostals() {
        return mStructuredPostals;
    }

    public List<Website> getWebsites() {
        return mWebsites;
    }

    public List<Event> getEvents() {
        return mEvents;
    }

    public List<Relation> getRelations() {
        return mRelations;
    }

    public List<Organization> getOrganizations() {
        return mOrganizations;
    }

    public List<GroupMembership> getGroupMemberships() {
        return mGroupMemberships;
    }

    public List<Note> getNotes() {
        return mNotes;
    }

    private static final boolean ENABLE_PHONE_STARRED_COMPAT = false;

    public void addData(Context context, String mimeType, Cursor cursor, RawQuery rawQuery) {
        // Single-valued kinds (photo, nickname, structured name) are replaced by each later row of
        // that kind; list kinds accumulate. Rows with any other mimetype are dropped.
        switch (mimeType) {
            case CommonDataKinds.Photo.CONTENT_ITEM_TYPE:
                // A photo needs the directory of backed photo files, so context is used only in
                // this branch.
                final File photosDir = rawQuery.getPhotosDir(context);
                mPhoto = new Photo(photosDir).buildFromCursor(cursor, rawQuery);
                break;
            case CommonDataKinds.Phone.CONTENT_ITEM_TYPE:
                mPhones.add(new Phone().buildFromCursor(cursor, rawQuery));
                break;
            case CommonDataKinds.StructuredPostal.CONTENT_ITEM_TYPE:
                mStructuredPostals.add(new StructuredPostal().buildFromCursor(cursor, rawQuery));
                break;
            case CommonDataKinds.Email.CONTENT_ITEM_TYPE:
                mEmails.add(new Email().buildFromCursor(cursor, rawQuery));
                break;
            case CommonDataKinds.Website.CONTENT_ITEM_TYPE:
                mWebsites.add(new Website().buildFromCursor(cursor, rawQuery));
                break;
            case CommonDataKinds.Nickname.CONTENT_ITEM_TYPE:
                mNickname = new Nickname().buildFromCursor(cursor, rawQuery);
                break;
            case CommonDataKinds.Im.CONTENT_ITEM_TYPE:
                mIms.add(new Im().buildFromCursor(cursor, rawQuery));
                break;
            case CommonDataKinds.Organization.CONTENT_ITEM_TYPE:
                mOrganizations.add(new Organization().buildFromCursor(cursor, rawQuery));
                break;
            case CommonDataKinds.Event.CONTENT_ITEM_TYPE:
                mEvents.add(new Event().buildFromCursor(cursor, rawQuery));
                break;
            case CommonDataKinds.Relation.CONTENT_ITEM_TYPE:
                mRelations.add(new Relation().buildFromCursor(cursor, rawQuery));
                break;
            case CommonDataKinds.StructuredName.CONTENT_ITEM_TYPE:
                mStructuredName = new StructuredName().buildFromCursor(cursor, rawQuery);
                break;
            case CommonDataKinds.GroupMembership.CONTENT_ITEM_TYPE:
                mGroupMemberships.add(new GroupMembership().buildFromCursor(cursor, rawQuery));
                break;
            case CommonDataKinds.Note.CONTENT_ITEM_TYPE:
                mNotes.add(new Note().buildFromCursor(cursor, rawQuery));
                break;
            default:
                break;

        }
    }

    public boolean hasBigPhoto() {
        return mPhoto != null && mPhoto.hasBigPhoto();
    }

    public int getDataSize() {
        // A deleted entity counts as one item, whatever data it holds.
        if (mDeleted == 1) {
            return 1;
        }
        // Example: a name, two phones and one email give 1 + 2 + 1 = 4.
        int ret = 0;
        if (mStructuredName != null) {
            ret++;
        }
        if (mPhoto != null) {
            ret++;
        }
        if (mNickname != null) {
            ret++;
        }
        ret += mPhones.size()
                + mEmails.size()
                + mOrganizations.size()
                + mIms.size()
                + mNotes.size()
                + mStructuredPostals.size()
                + mGroupMemberships.size()
                + mWebsites.size()
                + mEvents.size()
                + mRelations.size();
        return ret;
    }

    /**
     * backRef must equal the position this list's first operation will have in the final batch;
     * for example, it is 5 when five operations come before it.
     */
    public ArrayList<ContentProviderOperation> getInsertProviderOperations(int backRef) {
        ArrayList<ContentProviderOperation> operationList = new ArrayList<>();
        // The raw contact insert comes first in the list, so the data inserts after it can refer
        // back to its result.
        ContentProviderOperation.Builder builder = ContentProviderOperation
                .newInsert(ContactsContract.RawContacts.CONTENT_URI.buildUpon()
                        .appendQueryParameter(ContactsContract.CALLER_IS_SYNCADAPTER, "true")
                        .build());
        // STARRED is the only raw contact column set here.
        builder.withValue(ContactsContract.RawContacts.STARRED, getStarred());
        operationList.add(builder.build());
        operationList.addAll(getInsertValuesOperations(true, backRef));
        return operationList;
    }

    /**
     * When hasBackRef is false, backRef is a real raw contact id and is written as a plain value.
     */
    private ArrayList<ContentProviderOperation> getInsertValuesOperations(boolean hasBackRef, long backRef) {
        final ArrayList<ContentProviderOperation> opList = new ArrayList<>();
        if(mStructuredName != null) {
            opList.add(mStructuredName.buildInsertOperation(hasBackRef, backRef));
        }
        if (mPhoto != null) {
            opList.add(mPhoto.buildInsertOperation(hasBackRef, backRef));
        }
        if(mNickname != null) {
            opList.add(mNickname.buildInsertOperation(hasBackRef, backRef));
        }
        for (Phone phone : mPhones) {
            opList.add(phone.buildInsertOperation(hasBackRef, backRef));
        }
        for (Email email : mEmails) {
            opList.add(email.buildInsertOperation(hasBackRef, backRef));
        }
        for (Organization organization : mOrganizations) {
            opList.add(organization.buildInsertOperation(hasBackRef, backRef));
        }
        for (Im im : mIms) {
            opList.add(im.buildInsertOperation(hasBackRef, backRef));
        }
        for (Note note : mNotes) {
            opList.add(note.buildInsertOperation(hasBackRef, backRef));
        }
        for (StructuredPostal structuredPostal : mStructuredPostals) {
            opList.add(structuredPostal.buildInsertOperation(hasBackRef, backRef));
        }
        for (GroupMembership groupMembership : mGroupMemberships) {
            // Memberships for which findLocalGroupId returns false get no operation.
            if (groupMembership.findLocalGroupId()) {
                opList.add(groupMembership.buildInsertOperation(hasBackRef, backRef));
            }
        }
        for (Website website : mWebsites) {
            opList.add(website.buildInsertOperation(hasBackRef, backRef));
        }
        for (Event event : mEvents) {
            opList.add(event.buildInsertOperation(hasBackRef, backRef));
        }
        for (Relation relation : mRelations) {
            opList.add(relation.buildInsertOperation(hasBackRef, backRef));
        }
        return opList;
    }

    public ArrayList<ContentProviderOperation> getUpdateProviderOperations() {
        final ArrayList<ContentProviderOperation> opList = new ArrayList<>();
        // Without a target, nothing is changed.
        if (mTarget == null) {
            return opList;
        }
        // Replace the target's data rows
        opList.add(ContentProviderOperation.newDelete(ContactsContract.Data.CONTENT_URI)
                .withSelection(ContactsContract.Data.RAW_CONTACT_ID + "=" + mTarget.mId, null)
                .build());
        // Add data list into database
        opList.addAll(getInsertValuesOperations(false, mTarget.mId));

        return opList;
    }

}
