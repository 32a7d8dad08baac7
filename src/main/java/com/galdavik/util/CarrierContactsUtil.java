package com.galdavik.util;

import android.content.ContentProviderOperation;
import android.content.ContentProviderResult;
import android.content.ContentResolver;
import android.content.Context;
import android.content.SharedPreferences;
import android.database.Cursor;
import android.net.Uri;
import android.preference.PreferenceManager;
import android.provider.ContactsContract;
import android.text.TextUtils;
import android.util.Log;

import com.android.providers.contacts.util.AppFeatureUtils;
import com.galdavik.ext.ContactLogUtil;
import com.galdavik.presetcontacts.OperatorContacts;
import com.galdavik.presetcontacts.OperatorContactsInfo;
import com.galdavik.providers.FeatureOption;
import com.google.gson.Gson;
import com.google.gson.JsonSyntaxException;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

public class CarrierContactsUtil {
    private static final String TAG = "CarrierContactsUtil";
    private static final String VERSION_KEY_XML = "operatorContacts_version";
    private static final String VERSION_KEY_FEATURE =
            "operatorContacts_version_in_feature";
    private static final String REMOVE_PRE_CONTACTS_KEY_FEATURE =
            "is_remove_pre_contacts";
    private static final String SEPARATOR_SAME_ELEMENT = "\u0001";
    // number of contacts applied per batch
    private static final int BATCH_COUNT = 50;

    /**
     * Adds preset carrier contacts to the contacts database.
     * @param context The context
     * @param slotId Passed on when loading the preset contact list
     */
    public static void loadCarrierContacts(final Context context, int slotId) {
        // load contact info from the configuration file.
        final OperatorContacts operatorContacts =
                loadPresetContactList(context, slotId);
        final ArrayList<OperatorContactsInfo> operatorContactList =
                operatorContacts.getOperatorContactList();
        int listSize = operatorContactList.size();
        if (ContactLogUtil.DEBUG) {
            Log.d(TAG, "operatorContacts listSize is " + listSize);
        }

        if (listSize <= 0) {
            return;
        }

        boolean successFlage = true;
        final ArrayList<ContentProviderOperation> operationList =
                new ArrayList<ContentProviderOperation>();

        if (listSize > BATCH_COUNT) {
            int batchSize = listSize / BATCH_COUNT;
            if (listSize % BATCH_COUNT > 0) {
                batchSize++;
            }
            for (int i = 0; i < batchSize; i++) {
                for (int j = 0; j < BATCH_COUNT; j++) {
                    if (i * BATCH_COUNT + j < listSize) {
                        addOpratorContact(operationList,
                                operatorContactList.get(i * BATCH_COUNT + j));
                    }
                }
                if (successFlage && applyBatch(context, operationList)) {
                    successFlage = true;
                } else {
                    successFlage = false;
                }
            }
        } else {
            for (int k = 0; k < listSize; k++) {
                addOpratorContact(operationList, operatorContactList.get(k));
            }
            successFlage = applyBatch(context, operationList);
        }

        if (successFlage) {
            savePresetContactVersion(context, operatorContacts);
        }
    }

    public static void removeCarrierContacts(final Context context) {
        int savedXmlVersion = getPresetContactVersionFromPref(context,
                VERSION_KEY_XML);
        int savedFeatureVersion = getPresetContactVersionFromPref(context,
                VERSION_KEY_FEATURE);
        int isRemoveContacts = getPresetContactVersionFromPref(context,
                REMOVE_PRE_CONTACTS_KEY_FEATURE);
        if (ContactLogUtil.DEBUG) {
            Log.d(TAG, "removeCarrierContacts "
                    + " savedXmlVersion = " + savedXmlVersion
                    + " savedFeatureVersion = " + savedFeatureVersion
                    + " isRemoveContacts = " + isRemoveContacts);
        }
        if (savedXmlVersion == 0 && savedFeatureVersion == 0) {
            return;
        }
        if (isRemoveContacts == 1) {
            return;
        }
        ContentResolver resolver = context.getContentResolver();
        List<String> removeContactsFeatureList = AppFeatureUtils.
                getStringList(resolver,
                        "com.android.providers.contacts.remove_preset_contacts");
        HashMap<String, String> removeContactsFeatureMap =
                parseFeatureMapFromList(removeContactsFeatureList);
        removeOpratorContact(context, removeContactsFeatureMap);
    }

    /**
     * Deletes the preset contacts listed in the map and records that the
     * removal has been done.
     * @param removeContactsFeatureMap The map that are ready to be deleted
     *         in this process.
     */
    private static void removeOpratorContact(final Context context, final HashMap<
            String, String> removeContactsFeatureMap) {
        if (context == null) {
            return;
        }
        boolean successFlag = true;
        final ArrayList<ContentProviderOperation> operationList =
                new ArrayList<ContentProviderOperation>();
        if (removeContactsFeatureMap != null && !removeContactsFeatureMap.isEmpty()) {
            for (Map.Entry<String, String> entry : removeContactsFeatureMap.entrySet()) {
                String contactsName = entry.getKey();
                String contactsPhone = entry.getValue();
                // and build remove batch operation
                buildRemoveContacts(context, contactsName, contactsPhone, operationList);
            }
        }
        if (operationList.size() > 0) {
            successFlag = successFlag && applyBatch(context, operationList);
        }
        if (successFlag) {
            OperatorContacts operatorContacts =
                    new OperatorContacts();
            savePresetContactVersion(context, operatorContacts);
            saveRemoveContacts(context);
        }
    }

    /**
     * Builds the contact operation that is to be delete.
     * @param contactsName.
     * @param contactsPhone.
     * @param operationList.
     */
    private static void buildRemoveContacts(final Context context,
            String contactsName, String contactsPhone,
                                            final ArrayList<ContentProviderOperation> operationList) {
        Cursor c = null;
        try {
            c = context.getContentResolver()
                    .query(ContactsContract.Data.CONTENT_URI,
                            new String[]{ContactsContract.Data.CONTACT_ID},
                            ContactsContract.Data.DATA1 + " = ?",
                            new String[]{contactsName}, null);
            if (c != null && c.getCount() > 0) {
                while (c.moveToNext()) {
                    long contactId = c.getLong(0);
                    // delete same contacts which contain same name and number.
                    boolean isNeedRemove = isNeedRemove(context, contactId, contactsPhone);
                    if (isNeedRemove) {
                        Log.d(TAG, "pre-contacts:contactId = " + contactId + " is need remove");
                        operationList.add(ContentProviderOperation
                                .newDelete(bindCustomizeFlagForUri(
                                        ContactsContract.RawContacts.CONTENT_URI))
                                .withSelection(ContactsContract.RawContacts.CONTACT_ID + " = "
                                        + contactId, null)
                                .withYieldAllowed(true)
                                .build());
                    }
                }
            }
        } catch (Exception e) {
            Log.e(TAG, "buildRemoveContacts error = " + e.getMessage());
        } finally {
            if (c != null) {
                c.close();
            }
        }
    }

    private static boolean isNeedRemove(final Context context,
                                        long contactId, String contactsPhone) {
        boolean isNeedRemove = false;
        Cursor c = null;
        try {
            c = context.getContentResolver()
                    .query(ContactsContract.CommonDataKinds.Phone.CONTENT_URI,
                            new String[]{ContactsContract.CommonDataKinds.Phone.NUMBER},
                            ContactsContract.CommonDataKinds.Phone.CONTACT_ID + " = " + contactId,
                            null, null);
            if (c != null && c.getCount() == 1) {
                c.moveToFirst();
                if (contactsPhone.equals(c.getString(0))) {
                    isNeedRemove = true;
                }
            }
        } catch (Exception e) {
            Log.e(TAG, "isNeedRemove error = " + e.getMessage());
        } finally {
            if (c != null) {
                c.close();
            }
        }
        return isNeedRemove;
    }

    /**
     * Appends the insert operations for a carrier contact.
     * @param operationList The list the operations are added to
     * @param contactsInfo The contact's name, phones and emails
     * @return Always true
     */
    public static boolean addOpratorContact(ArrayList<ContentProviderOperation> operationList,
                                            OperatorContactsInfo contactsInfo) {
        int rawContactInsertIndex = operationList.size();
        if (null != contactsInfo) {
            String name = contactsInfo.getContactName();
            List<String> numbers = contactsInfo.getPhoneNumbers();
            List<String> emails = contactsInfo.getEmails();

            operationList.add(ContentProviderOperation.newInsert(
                    bindCustomizeFlagForUri(ContactsContract.RawContacts.CONTENT_URI))
                    .withValue(ContactsContract.RawContacts.ACCOUNT_TYPE, null)
                    .withValue(ContactsContract.RawContacts.ACCOUNT_NAME, null)
                    .withYieldAllowed(true)
                    .build());
            //contact name
            if (!TextUtils.isEmpty(name)) {
                operationList.add(ContentProviderOperation.newInsert(
                        bindCustomizeFlagForUri(ContactsContract.Data.CONTENT_URI))
                        .withValueBackReference(ContactsContract.Data.RAW_CONTACT_ID,
                                rawContactInsertIndex)
                        .withValue(ContactsContract.Data.MIMETYPE,
                                ContactsContract.CommonDataKinds.StructuredName.CONTENT_ITEM_TYPE)
                        .withValue(ContactsContract.CommonDataKinds.StructuredName.DISPLAY_NAME,
                                name)
                        .withValue(ContactsContract.CommonDataKinds.StructuredName.GIVEN_NAME,
                                name)
                        .withYieldAllowed(true)
                        .build());
            }
            //phone
            int phoneCount = numbers != null ? numbers.size() : 0;
            for (int i = 0; i < phoneCount; i++) {
                operationList.add(ContentProviderOperation.newInsert(
                        bindCustomizeFlagForUri(ContactsContract.Data.CONTENT_URI))
                        .withValueBackReference(
                                ContactsContract.CommonDataKinds.Phone.RAW_CONTACT_ID,
                                rawContactInsertIndex)
                        .withValue(ContactsContract.Data.MIMETYPE,
                                ContactsContract.CommonDataKinds.Phone.CONTENT_ITEM_TYPE)
                        .withValue(ContactsContract.CommonDataKinds.Phone.NUMBER,
                                numbers.get(i))
                        .withValue(ContactsContract.CommonDataKinds.Phone.TYPE,
                                ContactsContract.CommonDataKinds.Phone.TYPE_WORK)
                        .withYieldAllowed(true)
                        .build());
            }
            //email
            int emailCount = emails != null ? emails.size() : 0;
            for (int j = 0; j < emailCount; j++) {
                operationList.add(ContentProviderOperation.newInsert(
                        bindCustomizeFlagForUri(ContactsContract.Data.CONTENT_URI))
                        .withValueBackReference(
                                ContactsContract.CommonDataKinds.Email.RAW_CONTACT_ID,
                                rawContactInsertIndex)
                        .withValue(ContactsContract.Data.MIMETYPE,
                                ContactsContract.CommonDataKinds.Email.CONTENT_ITEM_TYPE)
                        .withValue(ContactsContract.CommonDataKinds.Email.ADDRESS,
                                emails.get(j))
                        .withValue(ContactsContract.CommonDataKinds.Email.TYPE,
                                ContactsContract.CommonDataKinds.Email.TYPE_WORK)
                        .withYieldAllowed(true)
                        .build());
            }
        }

        return true;
    }

    private static boolean applyBatch(final Context context,
                                      final ArrayList<ContentProviderOperation> operationList) {
        if (operationList != null && operationList.size() > 0) {
            try {
                long start = System.currentTimeMillis();
                ContentProviderResult[] results = context.getContentResolver().
                        applyBatch(ContactsContract.AUTHORITY, operationList);
                long end = System.currentTimeMillis();
                Log.i(TAG, "getContentResolver().applyBatch executed spent time=" +
                        (end - start) + " ms");
                if (results != null && results.length > 0) {
                    return true;
                } else {
                    return false;
                }
            } catch (Exception e) {
                Log.e(TAG, "Exception e: " + e);
                return false;
            } finally {
                if (operationList != null) {
                    operationList.clear();
                }
                Log.i(TAG, "addOpratorContact finally done");
            }
        }

        return false;
    }

    /**
     * Bind customize flag for Uri.
     *
     * @param uri the {@link android.net.Uri} that is to be bound
     * @return The bound uri with flag
     */
    private static Uri bindCustomizeFlagForUri(Uri uri) {
        return uri.buildUpon().appendQueryParameter(ContactsKeys.FROM_CUSTOMIZE_APP, "true")
                .appendQueryParameter("from_oppo_app", "true").build();
    }

    /**
     * Parse the carrier contacts configuration from the feature JSON.
     */
    private static void parsePresetContactListFromFeature(final Context context,
                                                          OperatorContacts operatorContacts, int slotId) {
        if (null == operatorContacts) {
            return;
        }
        Gson gson;
        try {
            String presetContactList =
                    FeatureOption.loadPresetContactListFromFeature(context, slotId);
            if (!TextUtils.isEmpty(presetContactList)) {
                gson = new Gson();
                OperatorContacts tempOperatorContacts = gson.fromJson(
                        presetContactList, OperatorContacts.class);
                if (tempOperatorContacts != null) {
                    int tempFeatureVersion = tempOperatorContacts.getFeatureVersion();
                    operatorContacts.setFeatureVersion(tempFeatureVersion);
                    if (isNeedToPresetFeatureContacts(context, tempFeatureVersion,
                            tempOperatorContacts)) {
                        operatorContacts.getOperatorContactList().addAll(tempOperatorContacts.
                                getOperatorContactList());
                    }
                }
            }
        } catch (JsonSyntaxException e) {
            Log.e(TAG, "parsePresetContactListFromFeature error." + e);
        }
    }

    private static OperatorContacts loadPresetContactList(
            final Context context, int slotId) {
        OperatorContacts operatorContacts = new OperatorContacts();
        parsePresetContactListFromFeature(context, operatorContacts, slotId);
        return operatorContacts;
    }

    private static int getPresetContactVersionFromPref(
            final Context context, final String key) {
        SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(
                context);
        return prefs.getInt(key, 0);
    }

    private static void savePresetContactVersion(
            final Context context, OperatorContacts operatorContacts) {
        if (operatorContacts != null) {
            SharedPreferences prefs = PreferenceManager
                    .getDefaultSharedPreferences(context);
            SharedPreferences.Editor editor = prefs.edit();
            editor.putInt(VERSION_KEY_XML, operatorContacts.getXmlVersion());
            editor.putInt(VERSION_KEY_FEATURE, operatorContacts.getFeatureVersion());
            editor.apply();
        }
    }

    private static boolean isNeedToPresetFeatureContacts(
            final Context context, int tempFeatureVersion,
            OperatorContacts operatorContacts) {
        boolean needToPreset = true;
        int savedXmlVersion = getPresetContactVersionFromPref(context, VERSION_KEY_XML);
        int savedFeatureVersion = getPresetContactVersionFromPref(context,
                VERSION_KEY_FEATURE);
        if (savedXmlVersion == 0 && savedFeatureVersion == 0) {
            // nothing saved yet, so all contacts are preset
            return needToPreset;
        }
        if (savedFeatureVersion == 0) {
            if (tempFeatureVersion <= savedXmlVersion) {
                needToPreset = false;
            }
        } else {
            if (tempFeatureVersion <= savedFeatureVersion) {
                needToPreset = false;
            }
        }

        // when need preset, keep only contacts newer than the saved version.
        if (needToPreset) {
            int tempMaxVersion = Math.max(savedXmlVersion, savedFeatureVersion);
            ArrayList<OperatorContactsInfo> temp = new ArrayList<>();
            for (OperatorContactsInfo contact : operatorContacts.getOperatorContactList()) {
                if (contact.getContactVersion() > tempMaxVersion) {
                    temp.add(contact);
                }
            }
            operatorContacts.setOperatorContactList(temp);
        }
        return needToPreset;
    }

    private static void saveRemoveContacts(final Context context) {
        SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(context);
        SharedPreferences.Editor editor = prefs.edit();
        editor.putInt(REMOVE_PRE_CONTACTS_KEY_FEATURE, 1);
        editor.apply();
    }

    private static HashMap<String, String> parseFeatureMapFromList(List<String> removeContactsFeatureList) {
        HashMap<String, String> removeContactsMap = new HashMap<>();
        if (removeContactsFeatureList == null || removeContactsFeatureList.isEmpty()) {
            return removeContactsMap;
        }
        for (String item : removeContactsFeatureList) {
            if (ContactLogUtil.DEBUG) {
                Log.d(TAG, "parseFeatureMapFromList keyValue = " + item);
            }
            if (TextUtils.isEmpty(item)) {
                continue;
            }
            // entries have the form "name|number"
            String[] itemArr = item.split("\\|");
            if (itemArr.length == 2) {
                removeContactsMap.put(itemArr[0], itemArr[1]);
            }
        }
        return removeContactsMap;
    }
}
