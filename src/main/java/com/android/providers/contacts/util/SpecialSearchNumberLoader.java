/*
 * Rebuilds the contacts provider's special_contacts table from a zip that holds XML number lists
 * and photo files. updateSpecialSearchTable hands the work to a single-thread executor. On the
 * first run, the loader creates a SpecialSearchNumberAdapter. Its constructor picks a zip source
 * by the CALL_FROM_* code, parses the XML section for the device brand and region into Node items,
 * then rereads the zip for photos of the listed density. doUpdate then deletes all rows, inserts
 * each node that has a photo, broadcasts completion and stores the new version in default shared
 * preferences, where later loads compare it with the assets version.
 */
package com.android.providers.contacts.util;

import android.content.ContentResolver;
import android.content.ContentValues;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.net.Uri;
import android.os.Environment;
import android.os.SystemProperties;
import android.preference.PreferenceManager;
import android.provider.ContactsContract;
import android.util.Log;
import android.util.Xml;

import com.android.providers.contacts.R;
import com.galdavik.ext.ContactLogUtil;
import com.galdavik.providers.ContactsProviderUtils;

import java.io.BufferedInputStream;
import java.io.DataInputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.concurrent.LinkedBlockingQueue;
import java.util.concurrent.ThreadPoolExecutor;
import java.util.concurrent.TimeUnit;
import java.util.zip.ZipEntry;
import java.util.zip.ZipInputStream;

import org.xmlpull.v1.XmlPullParser;
import org.xmlpull.v1.XmlPullParserException;

public class SpecialSearchNumberLoader {
    /**
     * Read once per loader instance; log() only writes debug output while this is true.
     */
    private boolean DEBUG = ContactLogUtil.DEBUG;

    private final String TAG = "SpecialSearchNumberLoader";
    private final String NOW_VERSION = "now-version";
    private final String PHOTO_DENSITY = "photo-density";
    private final String PHOTO_FORMAT = "photo-format";
    private final String ITEM = "item";
    private final String PHOTO_ID = "photo-id";

    private final String NUMBER_FILE_FORMAT = ".xml";
    private final String NUMBER_FILE_NAME = "quick_search";

    private DataAdapter mDataAdapter = null;
    /**
     * Holds the version written by the last successful doUpdate; loadDatValuesForQuickSearch reads
     * it as the current version, defaulting to 0 when it is absent.
     */
    public static final String CURRENT_QUICK_SEARCH_NUMBER_VERSION_KEY =
            "current_quick_search_number_version";

    private final String SPECIALNUMBER = "special_contacts";

    public static final String _ID = "_id";
    public static final String NAME = "name";
    public static final String CN_NAME = "cn_name";
    public static final String EN_NAME = "en_name";
    public static final String TW_NAME = "tw_name";
    public static final String NUMBER = "number";
    public static final String SEARCHABLE = "searchable";
    public static final String PHOTO_DATA = "photo_data";

    public static final String VERSION_OF_ZIPFILE_IN_DATA_FILES =
            "version_of_zipfile_in_data_files";
    private final String ACTION_SPECIALNUM_UPDATE_COMPELETE =
            "android.intent.action.SPECIALNUM_UPDATE_COMPLETE";
    private final String UPDATE_FILE_NAME =
            "comm_contactsprovider_romupdate_quick_search_value.zip";

    /**
     * These codes pick the branch in loadDatValuesForQuickSearch; any other value makes it return
     * null, so nothing is parsed or updated.
     */
    public static final int CALL_FROM_PROVIDER_ON_CREATE = 0;
    public static final int CALL_FROM_SAU_UPDATE = 1;
    public static final int CALL_FROM_REGION_CHANGE = 2;
    public static final int CALL_FROM_OTHER = 3;
    public static final int CALL_FROM_DATABASE_HELPER = 4;

    /**
     * With one thread, a queue of capacity one and DiscardPolicy, at most one update runs and one
     * waits; any further request submitted while both slots are taken is dropped silently.
     */
    private static LinkedBlockingQueue<Runnable> sQueue = new LinkedBlockingQueue<>(1);
    private static ThreadPoolExecutor sExecutor = new ThreadPoolExecutor(1, 1,
            180, TimeUnit.SECONDS, sQueue, new ThreadPoolExecutor.DiscardPolicy());

    /**
     * Returns at once; the executor is static, so all loader instances share its single worker and
     * its one queue slot.
     */
    public void updateSpecialSearchTable(final Context context, final int from) {
        sExecutor.execute(() -> updateSpecialSearchTableInternal(context, from));
    }

    private void updateSpecialSearchTableInternal(Context context, int from) {
        // The adapter parses in its constructor and is kept for the life of this loader, so later
        // calls on the same loader reuse the first run's numbers, photos, version and from code.
        if (mDataAdapter == null) {
            mDataAdapter = new SpecialSearchNumberAdapter(context, from);
        }
        ArrayList<Node> allNumber = mDataAdapter.getAllNumber();
        HashMap<String, byte[]> photoSet = mDataAdapter.getPhotoSet();
        doUpdate(context, allNumber, photoSet);
    }

    private void doUpdate(Context context, ArrayList<Node> allNumber,
                                             HashMap<String, byte[]> photoSet) {

        // Both numbers and photos are required; an empty or failed parse leaves the existing rows
        // and the stored version untouched.
        if (allNumber != null && photoSet != null
                && allNumber.size() != 0 && photoSet.size() != 0) {
            try {
                ContentResolver cr = context.getContentResolver();

                Uri threadUri = Uri.withAppendedPath(ContactsContract.AUTHORITY_URI,
                        SPECIALNUMBER);
                // The always-true selection removes every row, so the table holds only the set
                // inserted next.
                int counter = cr.delete(threadUri, "1=1", null);

                Log.d(TAG, "has deleted " + counter + " numbers");

                Log.d(TAG, "there are " + allNumber.size() + " numbers to update.");
                insertByUri(context, allNumber, photoSet);

                // The broadcast and the version write follow the inserts, and insertByUri catches
                // its own exceptions, so a partly failed insert still records the new version.
                Intent intent = new Intent(ACTION_SPECIALNUM_UPDATE_COMPELETE);
                context.sendBroadcast(intent, "oplus.permission.OPLUS_COMPONENT_SAFE");
                SharedPreferences defaultSharedPreferences = PreferenceManager
                        .getDefaultSharedPreferences(context);
                SharedPreferences.Editor editor = defaultSharedPreferences.edit();
                // Once stored, this version makes the onCreate branch skip the assets zip until
                // the assets version is higher.
                editor.putInt(CURRENT_QUICK_SEARCH_NUMBER_VERSION_KEY, mDataAdapter.getNewVersion())
                        .apply();
            } catch (Exception e) {
                Log.d(TAG, "doUpdate Exception:" + e);
            }
        } else {
            log(TAG, "there is no data to update ,return");
        }

    }

    private void insertByUri(Context context, ArrayList<Node> allNumber,
                                     HashMap<String, byte[]> photoSet) {
        // The same name goes into all three language columns, and any exception ends the loop, so
        // the nodes after it are not inserted.
        Uri threadUri = Uri.withAppendedPath(ContactsContract.AUTHORITY_URI, SPECIALNUMBER);
        try {

            for (Node node : allNumber) {
                // Nodes whose photoId has no photo entry are skipped; for example, photoId "abc"
                // needs a file such as abc.png in the chosen density folder. A null photoId never
                // matches, because photo keys come from file names.
                if (photoSet.get(node.photoId) != null) {
                    final ContentValues values = new ContentValues();
                    values.put(NUMBER, node.number);
                    values.put(CN_NAME, node.name);
                    values.put(EN_NAME, node.name);
                    values.put(TW_NAME, node.name);
                    values.put(PHOTO_DATA, photoSet.get(node.photoId));
                    values.put(SEARCHABLE, node.searchable);
                    log(TAG, "inset a number : " + ContactLogUtil.logGarbleMiddle(node.number));
                    context.getContentResolver().insert(threadUri, values);
                }
            }
        } catch (Exception e) {
            Log.e(TAG, "Exception  = " + e);
        }
    }

    /**
     * One item element of the XML; any field whose tag is absent stays null, and photoId is
     * matched against photo file names without their extension.
     */
    class Node {
        String name;
        String searchable;
        String number;
        String photoId;

        Node() {
        }
    }

    class SpecialSearchNumberAdapter extends DataAdapter {
        /**
         * Set after the XML pass; it tells the SAU branch of the loader not to copy the zip again
         * when parse reopens the stream.
         */
        private boolean mHasParsedXml = false;
        private String mPhotoDensity;
        private final String PHOTO_DENSITY_PREFIX = "density_";
        private String mPhotoFormat;
        private int BUFFER_SIZE = 2048;
        /**
         * Remains -1 until parserXml returns a parsed now-version; doUpdate stores whatever value
         * this holds.
         */
        private int mNewVersion = -1;
        private ArrayList<Node> mAllNumber;
        private HashMap<String, byte[]> mPhotoSet;

        public SpecialSearchNumberAdapter(Context context, int from) {
            super(from);
            mAllNumber = new ArrayList<>();
            mPhotoSet = new HashMap<>();
            parse(context);
        }

        /**
         * Reads the same zip twice: first for the XML, which also supplies photo density and
         * format, then for the photos, which need those two values to be matched.
         */
        private void parse(Context context) {
            InputStream in = null;
            ZipInputStream is = null;
            BufferedInputStream bis = null;
            ZipInputStream pictureInputStream = null;
            try {
                in = loadDatValuesForQuickSearch(context, mFrom);

                // A null source (for example, versions already current) or an empty stream leaves
                // both collections empty, so doUpdate does nothing.
                if (in != null && in.available() != 0) {
                    is = new ZipInputStream(in);
                } else {
                    return;
                }

                while (true) {
                    ZipEntry entry = is.getNextEntry();
                    // The ZipInputStream has consumed the stream, so a new one is fetched for the
                    // photo pass; the flag is set first so the SAU branch returns the stream
                    // without saving another copy.
                    if (entry == null) {
                        mHasParsedXml = true;

                        // close and reopen the inputstream to read
                        // again if we have saved it .
                        in.close();
                        in = loadDatValuesForQuickSearch(context, mFrom);
                        break;
                    }
                    // Only the last path segment is tested, so "any/dir/quick_search_v2.xml"
                    // qualifies. Each matching file appends nodes and overwrites mNewVersion.
                    String[] path = entry.getName().split("\\/");
                    String zipName = path[path.length - 1];
                    if (!(zipName.endsWith(NUMBER_FILE_FORMAT) &&
                            zipName.startsWith(NUMBER_FILE_NAME))) {
                        continue;
                    }
                    mNewVersion = parserXml(is, mAllNumber);
                    if (-1 == mNewVersion) { // parsing failed, skip the photos
                        return;
                    }
                }

                // The reopened stream is checked the same way, so an empty or missing stream ends
                // parse with numbers but no photos, and doUpdate then skips.
                if (in != null && in.available() != 0) {
                    pictureInputStream = new ZipInputStream(in);
                } else {
                    return;
                }

                bis = new BufferedInputStream(pictureInputStream);
                while (true) {
                    ZipEntry entry = pictureInputStream.getNextEntry();
                    if (entry == null) {
                        break;
                    }

                    String[] path = entry.getName().split("\\/");
                    String zipName = path[path.length - 1];
                    // The parent folder of the entry; for an entry at the zip root, the file name
                    // itself is used, which normally does not match the density folder.
                    String zipCatalog = path[path.length - 2 >= 0 ?
                            path.length - 2 : 0];

                    // Without both values from the XML, no photo can match, so the pass stops.
                    if (mPhotoFormat == null || mPhotoDensity == null) {
                        break;
                    }

                    // For example, with density "xxhdpi" and format "png webp", the entry
                    // "img/density_xxhdpi/abc.png" is taken and stored under key "abc".
                    if (isPhoto(zipName, mPhotoFormat) && zipCatalog.equals(PHOTO_DENSITY_PREFIX +
                            mPhotoDensity)) {
                        // The key is the text before the first dot, so "logo.v2.png" becomes
                        // "logo".
                        zipName = zipName.split("\\.")[0];

                        int count = 0;
                        int size = (int) entry.getSize();
                        byte[] data = new byte[size];
                        // A single read fills the array; if it returns fewer bytes than the entry
                        // size, the photo is left out.
                        count = bis.read(data, 0, size);
                        if (size == count) {
                            mPhotoSet.put(zipName, data);
                        } else {
                            log(TAG, "the readed count not equals photo size ,not insert." +
                            "the photo size is : " + size + "the readed count is : " + count);
                        }
                    }
                }
            } catch (Exception e) {
                Log.e(TAG, "Exception = " + e);
            } finally {
                // Each stream is closed on its own so that one failing close does not keep the
                // others open.
                if (is != null) {
                    try {
                        is.close();
                    } catch (Exception e) {
                        Log.e(TAG, "Exception = " + e);
                    }
                }
                if (pictureInputStream != null) {
                    try {
                        pictureInputStream.close();
                    } catch (Exception e) {
                        Log.e(TAG, "Exception = " + e);
                    }
                }
                if (bis != null) {
                    try {
                        bis.close();
                    } catch (Exception e) {
                        Log.e(TAG, "Exception = " + e);
                    }
                }

                if (in != null) {
                    try {
                        in.close();
                    } catch (Exception e) {
                        Log.e(TAG, "Exception = " + e);
                    }
                }
            }
        }

        /**
         * Compares the text after the last dot with each space-separated token; for example,
         * "a.b.png" against "png webp" gives true, and a name with no dot is compared whole.
         */
        private boolean isPhoto(String zipName, String catalog) {
            if (zipName != null && catalog != null) {
                String catalogs[] = catalog.split(" ");
                String name[] = zipName.split("\\.");
                String suffix = name[name.length - 1];
                for (int i = 0; i < catalogs.length; i++) {
                    if (suffix.equals(catalogs[i])) {
                        return true;
                    }
                }
            }
            return false;
        }

        /**
         * Returns the now-version value when the brand and region section was parsed, or -1 when
         * the brand is unknown or that section failed.
         */
        private int parserXml(ZipInputStream inStream, ArrayList<Node> allNumber) {
            int newVersion = -1;
            String brand = ContactsProviderUtils.getBuildBrand();
            log(TAG, "the brand is : " + brand);
            // With no brand, no section can be chosen; the -1 result makes parse return before the
            // photo pass.
            if (brand == null) {
                return newVersion;
            }
            log(TAG, "the brand is : " + brand);
            try {
                XmlPullParser pullParser = Xml.newPullParser();
                // The region comes from a system property defaulting to "CN" and is compared
                // case-sensitively with tag names, while the brand is compared ignoring case.
                String currentRegion = SystemProperties.get("persist.sys.oplus.region", "CN");
                log(TAG, "current region is : " + currentRegion);
                pullParser.setInput(new DataInputStream(inStream), "utf-8");
                boolean isStartParse = false;

                for (int eventType = pullParser.getEventType(); eventType !=
                        XmlPullParser.END_DOCUMENT; eventType = pullParser.next()) {
                    switch (eventType) {
                        case XmlPullParser.START_DOCUMENT:
                            break;
                        case XmlPullParser.START_TAG:
                            String nodeName = pullParser.getName();
                            // Version, density and format are read wherever they occur, but they
                            // must come before the matching region element, because parsing
                            // returns there.
                            if (NOW_VERSION.equals(nodeName)) {
                                try {
                                    pullParser.next();
                                    // If this fails, newVersion stays -1, so even a successful
                                    // region parse returns -1 and parse skips the photos.
                                    newVersion = Integer.parseInt(pullParser.getText());
                                } catch (Exception e) {
                                    log(TAG, "Exception = " + e);
                                }
                            } else if (PHOTO_DENSITY.equals(nodeName)) {
                                pullParser.next();
                                mPhotoDensity = pullParser.getText();

                            } else if (PHOTO_FORMAT.equals(nodeName)) {
                                pullParser.next();
                                mPhotoFormat = pullParser.getText();

                            } else if (brand.equalsIgnoreCase(nodeName)) {
                                // find current brand
                                isStartParse = true;
                            } else if (isStartParse && currentRegion.equals(nodeName)) {
                                // Only the first matching region element inside the brand element
                                // is read; everything after it is ignored.
                                if (parserData(pullParser, allNumber, currentRegion)) {
                                    return newVersion;
                                } else {
                                    return -1;
                                }
                            }
                            break;

                        case XmlPullParser.TEXT:
                            break;
                        case XmlPullParser.END_TAG:
                            // Leaving the brand element stops region matching, so the same region
                            // tag under another brand is not read.
                            if (brand.equalsIgnoreCase(pullParser.getName())) {
                                // this brand's numbers are finished
                                isStartParse = false;
                                break;
                            }
                            break;
                    }
                }

            } catch (XmlPullParserException e) {
                Log.e(TAG, "e = " + e);
            } catch (IOException e) {
                log(TAG, "e = " + e);
            } catch (Exception e) {
                log(TAG, "exception when parse xml " + e);
            }

            // Also reached when no brand and region match was found; the version may then be valid
            // with no nodes added, and doUpdate skips for lack of numbers.
            return newVersion;
        }

        /**
         * Copies the rest of the stream into the app's private file UPDATE_FILE_NAME; this
         * consumes the stream, so the caller must open the source again.
         */
        private void saveFileToDataFiles(Context context, InputStream in) {
            if (in == null) {
                return;
            }
            FileOutputStream out = null;
            try {
                if (in.available() == 0) {
                    return;
                }
                out = context.openFileOutput(UPDATE_FILE_NAME, Context.MODE_PRIVATE);
                byte[] buf = new byte[BUFFER_SIZE];
                int count = -1;
                // The literal 2048 equals BUFFER_SIZE, the length of buf.
                while ((count = in.read(buf, 0, 2048)) != -1) {
                    out.write(buf, 0, count);
                }
            } catch (IOException e) {
                Log.e(TAG, "Exception  = " + e);
            } finally {
                if (out != null) {
                    try {
                        out.close();
                    } catch (Exception e) {
                        log(TAG, "Exception = " + e);
                    }
                }
            }
        }

        /**
         * <p>Find correct zipfile to update,@Code CALL_FROM_* as param </p>
         * <p>if is called from @code onCreate , find
         * pass-in {@link SpecialSearchNumberLoader#CALL_FROM_PROVIDER_ON_CREATE}
         * if a later zip file exist in assets dir, return the inputstream of this file<br>
         * if no new zip file in assets dir, return null<p>
         * 
         * <p> if is called from region change, find pass-in
         * {@link SpecialSearchNumberLoader#CALL_FROM_REGION_CHANGE}
         * if a later zip file exist in data/data/com.android.providers.contacts/files, return this
         * <br> else return the zip file in assets<p>
         * 
         * <p> if is called from SAU update find pass-in
         * {@link SpecialSearchNumberLoader#CALL_FROM_SAU_UPDATE}
         * saved the new zip file to dat/data/com.android.provider.contacts/files and
         * rename it to comm_contactsprovider_romupdate_quick_search_value.zip
         * <p>
         * @param context
         * @param from
         * @return InputStream if not need to parse new zip file , return null
         */

        private InputStream loadDatValuesForQuickSearch(Context context, int from) {
            InputStream length = null;
            SharedPreferences defaultSharedPreferences = PreferenceManager
                    .getDefaultSharedPreferences(context);
            // The stored version and the assets version decide which zip is used in the onCreate
            // and region change branches.
            final int currentVersion = defaultSharedPreferences.getInt(
                    CURRENT_QUICK_SEARCH_NUMBER_VERSION_KEY, 0);
            // The assets version comes from a string resource parsed as an integer.
            final int newVersion = Integer.parseInt(
                    context.getString(R.string.version_of_zipfile_in_assets));
            log(TAG, "the database version is : " + currentVersion +
                    " the assets version is " + newVersion);
            try {
                switch (from) {
                    case CALL_FROM_SAU_UPDATE:
                        log(TAG, "enter the sau update branch");
                        // The update zip is looked for at a fixed path under the system data
                        // directory.
                        File zipFileInData = new
                        File(Environment.getDataDirectory(), "oplus/common/sau_res/res/com_android_contacts_provider_" +
                                "special_contacts_update/" + UPDATE_FILE_NAME);
                        if (!zipFileInData.exists()) {
                            log(TAG, "there is no file in SAU data directory");
                            break;
                        }
                        InputStream fis = new FileInputStream(zipFileInData);
                        // On the first call, the zip is also copied into private files so that a
                        // later region change can reuse it; the copy consumes fis, so it is
                        // reopened.
                        if (!mHasParsedXml) { // first call to parse xml
                            saveFileToDataFiles(context, fis);
                            try {
                                fis.close();
                                fis = new FileInputStream(zipFileInData);
                            } catch (Exception e) {
                                Log.e(TAG, "Exception = " + e);
                            }
                        }
                        return fis;

                    case CALL_FROM_OTHER:
                    case CALL_FROM_PROVIDER_ON_CREATE:
                        log(TAG, "enter the onCreate branch");
                        // For example, a stored version of 0 and an assets version of 5 load the
                        // assets zip; a stored version of 5 returns null, so nothing is reparsed.
                        if (currentVersion < newVersion) {
                            length = context.getAssets().open(UPDATE_FILE_NAME);
                            return length;
                        }
                        break;

                    case CALL_FROM_REGION_CHANGE:
                        log(TAG, "enter the region change branch");
                        try {

                            // delete the original numbers

                            Uri threadUri = Uri
                                    .withAppendedPath(ContactsContract.AUTHORITY_URI, SPECIALNUMBER);

                            ContentResolver cr = context.getContentResolver();
                            // The rows are deleted here, before parsing; since parse calls this
                            // method a second time to reopen the stream, the delete runs on both
                            // calls.
                            int counter = cr.delete(threadUri, "1=1", null);

                            log(TAG, "has deleted " + counter + " numbers");

                            // Equal versions mean the assets zip was the last one applied;
                            // otherwise the copy in private files is preferred, with the assets
                            // zip as fallback.
                            if (currentVersion == newVersion) {
                                length = context.getAssets().open(UPDATE_FILE_NAME);
                                return length;
                            } else {
                                try {
                                    length = context.openFileInput(UPDATE_FILE_NAME);
                                    return length;
                                } catch (FileNotFoundException e) {

                                    log(TAG,
                                            "there is no file in files directory,use file in assets");
                                    length = context.getAssets().open(UPDATE_FILE_NAME);
                                    return length;
                                } catch (Exception e) {
                                    Log.e(TAG, "Exception = " + e);
                                }
                            }
                        } catch (Exception e) {
                            Log.e(TAG, "Exception = " + e);
                        }
                        break;
                    case CALL_FROM_DATABASE_HELPER:
                        // This branch always uses the assets zip, whatever the stored version.
                        length = context.getAssets().open(UPDATE_FILE_NAME);
                        return length;
                    default:
                        // The exception is caught just below, so an unknown code returns null.
                        throw new Exception("no branch found to deal the number from : " +
                        from);
                }
            } catch (Exception e) {
                log(TAG, "Exception = " + e);
            }
            return null;
        }

        /**
         * <p>get all information exclude picture</p>
         * 
         * @param pullParser
         * @param allNumber
         * @param region
         */
        private boolean parserData(XmlPullParser pullParser, ArrayList<Node> allNumber
                , String region) {
            // Starts on the region start tag and stops at the end tag with the same name; nested
            // elements with other names do not end the loop.
            try {
                int eventType = pullParser.getEventType();
                String name = pullParser.getName();
                String tagName = null;
                Node node = new Node();
                while (eventType != XmlPullParser.END_TAG ||
                        pullParser.getName() == null || !region.equals(pullParser.getName())) {
                    if (eventType == XmlPullParser.END_TAG ||
                            eventType == XmlPullParser.START_TAG) {
                        tagName = pullParser.getName();
                        if (eventType == XmlPullParser.END_TAG && ITEM.equals(tagName)) {
                            // A node is added when its item closes, even if some fields were never
                            // set.
                            allNumber.add(node);
                        } else if (ITEM.equals(tagName) && eventType == XmlPullParser.START_TAG) {
                            node = new Node();
                        } else if (NAME.equals(tagName) && eventType == XmlPullParser.START_TAG) {
                            // Moves to the text event inside the element and takes the value from
                            // it.
                            pullParser.next();
                            node.name = pullParser.getText();
                        } else if (NUMBER.equals(tagName) && eventType == XmlPullParser.START_TAG) {
                            pullParser.next();
                            node.number = pullParser.getText();
                        } else if (SEARCHABLE.equals(tagName) &&
                                eventType == XmlPullParser.START_TAG) {
                            pullParser.next();
                            node.searchable = pullParser.getText();
                        } else if (PHOTO_ID.equals(tagName) &&
                                eventType == XmlPullParser.START_TAG) {
                            pullParser.next();
                            node.photoId = pullParser.getText();
                        }
                    }
                    eventType = pullParser.next();
                }
            } catch (Exception e) {
                // Any parse error gives false, and parserXml then returns -1.
                Log.e(TAG, "Exception  = " + e);
                return false;
            }
            return true;
        }

        @Override
        public int getNewVersion() {
            return mNewVersion;
        }

        @Override
        public ArrayList<Node> getAllNumber() {
            return mAllNumber;
        }

        @Override
        public HashMap<String, byte[]> getPhotoSet() {
            return mPhotoSet;
        }
    }

    /**
     * Debug lines go through here so that they appear only when DEBUG is set; errors are logged
     * directly elsewhere.
     */
    private void log(String tag, String msg) {
        if (DEBUG) {
            Log.d(tag, msg);
        }
    }
}
