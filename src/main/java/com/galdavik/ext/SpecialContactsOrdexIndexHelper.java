/*
 * Stores a searchable special contact in three tables: an order row keyed by the normalized first
 * strokes of the name, a row of the five search strings from SearchTableHelper, and a dialpad
 * search row. All writes go through static ContentValues and one static IndexBuilder shared by
 * every call, so each save clears or resets them before filling.
 */
package com.galdavik.ext;

import android.content.ContentValues;
import android.database.sqlite.SQLiteDatabase;

import com.android.providers.contacts.ContactLocaleUtils;
import com.android.providers.contacts.NameNormalizer;
import com.android.providers.contacts.SearchIndexManager;

import java.util.ArrayList;

public class SpecialContactsOrdexIndexHelper {

    /**
     * Name type written to every special_number_order_index row.
     */
    private static final int DEFAULT_NAME_TYPE = 1000;
    private static final String SEARCHABLE = "1";
    protected static SearchIndexManager.IndexBuilder sIndexBuilder;
    protected static ContentValues sValues;
    protected static ContentValues sPinyinValues;
    protected static ContentValues sSearchValues;

    static {
        sIndexBuilder = new SearchIndexManager.IndexBuilder();
        sValues = new ContentValues();
        sPinyinValues = new ContentValues();
        sSearchValues = new ContentValues();
    }

    public static void insertSpecialContact(SQLiteDatabase db, long specialId, String name,
            String number, String searchableNumber) {
        // Only entries whose flag is exactly "1" are indexed; any other value, null included,
        // writes nothing.
        if (!SEARCHABLE.equals(searchableNumber)) {
            return;
        }
        // The order row is keyed on the normalized first strokes of the name rather than on the
        // name itself.
        String first_stroke = ContactsProviderExt.getCnNameFirstStrokes(name);
        String name_normalized = NameNormalizer.normalize(first_stroke);
        saveOrderInternal(db, name_normalized, DEFAULT_NAME_TYPE, specialId);
        ArrayList<String> data = SearchTableHelper.getSearchData(name);
        if (data != null && data.size() > 0) {
            // Reset drops the values the previous call left in the shared builder.
            sIndexBuilder.reset();
            int bucketIndex = ContactLocaleUtils.getInstance().getBucketIndex(name);
            sIndexBuilder.setPinyin(data.get(SearchTableHelper.SEARCH_TABLE_PINYIN_INDEX));
            sIndexBuilder
                    .setSpellIndex(data.get(SearchTableHelper.SEARCH_TABLE_SPELLINDEX_INDEX));
            sIndexBuilder
                    .setHanziIndex(data.get(SearchTableHelper.SEARCH_TABLE_HANZIINDEX_INDEX));
            sIndexBuilder.setDigitals(data.get(SearchTableHelper.SEARCH_TABLE_DIGITALS_INDEX));
            sIndexBuilder.setNTNine(data.get(SearchTableHelper.SEARCH_TABLE_NTNINE_INDEX));
            // The pinyin row uses the special id itself, while the dialpad row uses its negation.
            savePinyin(db, specialId, sIndexBuilder, bucketIndex);
            saveDialpadSearch(db, specialId, name, number, sIndexBuilder, bucketIndex);
        }
    }

    private static void savePinyin(SQLiteDatabase db, long specialId,
            SearchIndexManager.IndexBuilder indexBuilder, int bucketIndex) {
        sPinyinValues.clear();
        sPinyinValues.put("_id", specialId);
        sPinyinValues.put("pinyin", indexBuilder.getPinyin());
        sPinyinValues.put("spell_index", indexBuilder.getSpellIndex());
        sPinyinValues.put("hanzi_index", indexBuilder.getHanziIndex());
        sPinyinValues.put("digitals", indexBuilder.getDigitals());
        sPinyinValues.put("phonebook_bucket",
                bucketIndex);
        sPinyinValues.put("nt_nine", indexBuilder.getNTNine());
        db.insert("special_pinyin_search", null, sPinyinValues);
    }

    private static void saveDialpadSearch(SQLiteDatabase db, long specialId, String name,
            String number, SearchIndexManager.IndexBuilder indexBuilder, int bucketIndex) {
        sSearchValues.clear();
        // special contacts use negative ids to stay apart from real contacts
        sSearchValues.put("_id", -specialId);
        sSearchValues.put("contact_id", -specialId);
        sSearchValues.put("display_name", name);
        sSearchValues.put("sort_key", indexBuilder.getPinyin());
        sSearchValues.put("times_contacted", 0);
        sSearchValues.put("photo_id", -specialId);
        sSearchValues.put("phone_number", number);
        sSearchValues.put("pinyin", indexBuilder.getPinyin());
        sSearchValues.put("spell_index", indexBuilder.getSpellIndex());
        sSearchValues.put("hanzi_index", indexBuilder.getHanziIndex());
        sSearchValues.put("digitals", indexBuilder.getDigitals());
        sSearchValues.put("the_order", 1);
        sSearchValues.put("data9", 0);
        sSearchValues.put("phonebook_bucket",
                bucketIndex);
        sSearchValues.put("nt_nine", indexBuilder.getNTNine());
        db.insert("customize_search", null, sSearchValues);
    }

    private static void saveOrderInternal(SQLiteDatabase db, String name, int type, long specialId) {
        // Clearing first keeps keys from the previous call out of this row.
        sValues.clear();
        sValues.put("special_id", specialId);
        sValues.put("name", name);
        sValues.put("type", type);
        db.insert("special_number_order_index", null, sValues);
    }

}
