/*
 * Finds contacts that seem to be the same person written in two scripts, and returns them as one
 * sorted cursor together with contacts that share an identical display name. isCandiData must run
 * first. It loads romanized and Hangul-labelled candidates with a link_count of 1 from the single
 * account type the queries filter on, and only when both kinds exist does it load Hangul and
 * non-Hangul targets from all other accounts. queryLinkWithRoman then gathers the duplicate-name
 * contacts and calls findSimilarName, which pairs each Hangul target with its closest romanized
 * candidate by transliterating and comparing normalized names. It then sorts the merged map and
 * copies it into a MatrixCursor; the four lists and the link map are instance state that only
 * grows between calls.
 */
package com.android.providers.contacts.util;

import android.database.Cursor;
import android.database.MatrixCursor;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteQueryBuilder;
import android.text.TextUtils;
import android.util.secutil.Log;

import com.android.common.content.ProjectionMap;
import com.android.providers.contacts.NameNormalizer;
import com.android.providers.contacts.aggregation.util.NameDistance;

import java.util.ArrayList;
import java.util.Comparator;
import java.util.HashMap;
import java.util.Iterator;
import java.util.Map;
import java.util.TreeMap;

public class LinkHelperWithRoman {
    /**
     * Minimum similarity for a pair: a candidate is picked only when its distance is strictly
     * greater than 0.9, and the code treats a higher distance as a better match.
     */
    private final float THRESHOLD = 0.9f;
    /**
     * Candidates are split by whether their phonebook label begins with a Hangul character; only
     * the alpha list is searched for matches, while the Hangul list only decides whether targets
     * get loaded.
     */
    private ArrayList<CandidateInfo> mCandiAlphaData = new ArrayList<CandidateInfo>();
    private ArrayList<CandidateInfo> mCandiHangulData = new ArrayList<CandidateInfo>();
    /**
     * Targets from other accounts, split the same way; findSimilarName searches only the Hangul
     * list.
     */
    private ArrayList<CandidateInfo> mTargetAlphaData = new ArrayList<CandidateInfo>();
    private ArrayList<CandidateInfo> mTargetHangulData = new ArrayList<CandidateInfo>();
    private HanguleToAlphabet mHanguleToAlpahbet;
    /**
     * Result rows keyed by contact id; duplicate-name rows go in first and matched pairs overwrite
     * them, so each id appears once.
     */
    private HashMap<Integer, CandidateInfo> mLinkListMap = new HashMap<Integer, CandidateInfo>();
    private final NameDistance mNameDistanceConservative = new NameDistance();
    /**
     * Approximate distance built with 30; getDistance always selects this one because its
     * algorithm switch is fixed at 0.
     */
    private final NameDistance mNameDistanceApproximate = new NameDistance(30);
    /**
     * Maps each requested column name to its qualified view_contacts expression, so the join with
     * view_raw_contacts does not make names like _id ambiguous.
     */
    private final HashMap<String, String> mColumns = new HashMap<String, String>();

    /**
     * Columns read by every query; getCandidateInfo looks each one up by name, so all six must
     * stay in this list.
     */
    private String[] mProjection = new String[] { "_id", "display_name",
            "phonebook_label", "display_name_alt", "link_count",
            "photo_thumb_uri" };

    /**
     * One contact row plus match state: linkId is the paired contact id or -1, and expected_name
     * is the Hangul display name a romanized candidate was paired with, which also drives the sort
     * order.
     */
    static class CandidateInfo {
        public int id;
        public String label;
        public String display_name;
        public String display_name_alt;
        public int link_count;
        public String photo_thumb_uri;
        public float distance;
        public int linkId;
        public String expected_name;
    }

    public LinkHelperWithRoman() {
        init();
    }

    /**
     * Loads candidates, then loads targets only when both alpha and Hangul candidates exist, and
     * returns whether that happened. The lists are cleared only in init, so calling this twice on
     * one instance appends the rows again.
     */
    public boolean isCandiData(SQLiteDatabase db) {
        boolean isCandi = false;
        prepareCandidateList(db);
        if (0 < mCandiAlphaData.size() && 0 < mCandiHangulData.size()) {
            prepareTargetList(db);
            isCandi = true;
        }
        return isCandi;
    }

    /**
     * Relies on isCandiData having filled the lists; otherwise findSimilarName finds nothing and
     * only the duplicate-name rows come back.
     */
    public Cursor queryLinkWithRoman(SQLiteDatabase db) {
        Cursor c = queryCandidateListDefault(db);
        while (c.moveToNext()) {
            CandidateInfo cInfo = getCandidateInfo(c);
            mLinkListMap.put(cInfo.id, cInfo);
        }
        c.close();
        Log.secD("LinkHelperWithRoman",
                "default mLinkListMap count = " + mLinkListMap.size());
        // Runs after the duplicate-name rows are in the map, so matched entries, which carry
        // expected_name and linkId, replace any plain copy of the same id.
        findSimilarName();
        // The comparator reads values from mLinkListMap, so every key must already be in that map
        // when putAll fills the TreeMap.
        ValueComparator bvc = new ValueComparator(mLinkListMap);
        TreeMap<Integer, CandidateInfo> sorted_map = new TreeMap<Integer, CandidateInfo>(bvc);
        sorted_map.putAll(mLinkListMap);
        
        Log.secD("LinkHelperWithRoman",
                "mLinkListMap count = " + mLinkListMap.size());
        Log.secD("LinkHelperWithRoman",
                "sortedMap count = " + sorted_map.size());
        
        return MakeMatrixCursor(sorted_map);
    }

    /**
     * Writes rows in the comparator's order, and the order of added values must match the six
     * columns of newMatrixCursor; phonebook_label is read but never output.
     */
    private Cursor MakeMatrixCursor(TreeMap<Integer, CandidateInfo> sorted_map) {
        MatrixCursor mx = newMatrixCursor();

        Iterator<Integer> iterator = sorted_map.keySet().iterator();
        while (iterator.hasNext()) {
            Integer key = iterator.next();
            CandidateInfo value = sorted_map.get(key);
            mx.newRow().add(value.id)
                    .add(value.display_name)
                    .add(value.display_name_alt)
                    .add(value.link_count)
                    .add(value.photo_thumb_uri)
                    .add(value.expected_name);
        }
        
        // Rewinds to before the first row for logging, then rewinds again below so the caller's
        // first moveToNext lands on row 0.
        mx.move(-1);
        while (mx.moveToNext()) {
            Log.secD("jsmith","display_name = " + mx.getString(1) +
                    " expected_name = " + mx.getString(5));
        }
        mx.moveToPosition(-1);
        return mx;
    }

    private MatrixCursor newMatrixCursor() {
        return new MatrixCursor(new String[] {
                "_id",
                "display_name",
                "display_name_alt",
                "link_count",
                "photo_thumb_uri",
                "expected_name", });
    }

    private void init() {
        mHanguleToAlpahbet = new HanguleToAlphabet();
        mCandiAlphaData.clear();
        mCandiHangulData.clear();
        mTargetAlphaData.clear();
        mTargetHangulData.clear();
        setProjection();
    }

    private void setProjection() {
        mColumns.put("_id", "view_contacts._id as _id");
        mColumns.put("display_name", "view_contacts.display_name AS display_name");
        mColumns.put("phonebook_label", "view_contacts.phonebook_label AS phonebook_label");
        mColumns.put("link_count", "view_contacts.link_count AS link_count");
        mColumns.put("photo_thumb_uri", "view_contacts.photo_thumb_uri AS photo_thumb_uri");
        mColumns.put("display_name_alt", "view_contacts.display_name_alt AS display_name_alt");
    }

    /**
     * Pairs each Hangul-named target with the best matching romanized candidate
     * whose distance exceeds the threshold, and adds both to the link list.
     */
    public void findSimilarName() {
        // Matches found in this pass, keyed by both candidate id and target id; they are merged
        // into mLinkListMap only at the end.
        HashMap<Integer, CandidateInfo> tempListMap = new HashMap<Integer, CandidateInfo>();
        Log.secD("LinkHelperWithRoman",
                "findSimilarName " + mCandiAlphaData.size() + "  "
                + mTargetHangulData.size());
        for (int index = 0; index < mTargetHangulData.size(); index++) {
            CandidateInfo targetInfo = mTargetHangulData.get(index);
            int count = 0;
            float score = 0.0f;
            // Index into mCandiAlphaData of the best candidate so far; count always equals index2
            // here.
            int hight_score_index = -1;
            for (int index2 = 0; index2 < mCandiAlphaData.size(); index2++) {
                CandidateInfo candiInfo = mCandiAlphaData.get(index2);
                float distance = getDistance(candiInfo, targetInfo);
                // Only scores above 0.9 count, and a strictly larger score wins, so on a tie the
                // earlier candidate in display_name order stays.
                if (distance > THRESHOLD) {
                    if (distance > score) {
                        hight_score_index = count;
                        Log.secD("LinkHelperWithRoman",
                                "candiInfo ==> " + candiInfo.display_name
                                + " targetInfo ==> " + targetInfo.display_name_alt);
                        score = distance;
                    }
                }
                count++;
            }

            // score stays 0 when no candidate passed, so hight_score_index is a valid index
            // whenever this is true.
            if (score > THRESHOLD) {
                CandidateInfo selectedTargetInfo = mCandiAlphaData.get(hight_score_index);
                // A candidate not yet paired in this pass is linked to this target, and both rows
                // are stored.
                if (!tempListMap.containsKey(selectedTargetInfo.id)) {
                    selectedTargetInfo.expected_name = targetInfo.display_name;
                    selectedTargetInfo.linkId = targetInfo.id;
                    Log.secD("jsmith","selectedTargetInfo display_name = " + selectedTargetInfo.display_name);
                    tempListMap.put(selectedTargetInfo.id, selectedTargetInfo);
                    Log.secD("jsmith","targetInfo display_name = " + targetInfo.display_name);
                    tempListMap.put(targetInfo.id, targetInfo);
                } else {
                    // The candidate is already linked; keep whichever Hangul name matches better.
                    int regiId = tempListMap.get(selectedTargetInfo.id).linkId;
                    // regiId is the target this candidate was first paired with, and its distance
                    // is recomputed from the names so it can be compared with the current score.
                    // For example, if the earlier pair scored 0.92 and this one 0.95, the older
                    // target is removed and the new one takes its place; at 0.92 against 0.92 the
                    // first pair stays.
                    String regHangulName = tempListMap.get(regiId).display_name;
                    float regScore = getDistance(regHangulName, selectedTargetInfo.display_name_alt);
                    if (score > regScore) {
                        selectedTargetInfo.expected_name = targetInfo.display_name;
                        selectedTargetInfo.linkId = targetInfo.id;
                        tempListMap.remove(regiId);
                        Log.secD("jsmith","-display_name = " + selectedTargetInfo.display_name);
                        tempListMap.put(selectedTargetInfo.id, selectedTargetInfo);
                        Log.secD("jsmith","-targetInfo display_name = " + targetInfo.display_name);
                        tempListMap.put(targetInfo.id, targetInfo);                        
                    }
                }
                Log.secD("LinkHelperWithRoman", "score = " + score);
            }
        }
        // putAll overwrites any duplicate-name entry that has the same id.
        mLinkListMap.putAll(tempListMap);
    }

    /**
     * Strips spaces, commas and hyphens from both names, transliterates the Hangul name to Latin
     * letters and normalizes both with NameNormalizer. It then decodes the hex results to bytes
     * and scores them with NameDistance, and returns 0 when either name is null or empty, which
     * stays below the threshold.
     */
    private float getDistance(String hangul, String eng) {
        float distance = 0.0f;
        if (!TextUtils.isEmpty(hangul) && !TextUtils.isEmpty(eng)) {
            hangul = hangul.replace(" ", "");
            hangul = hangul.replace(",", "");
            hangul = hangul.replace("-", "");
            eng = eng.replace(" ", "");
            eng = eng.replace(",", "");
            eng = eng.replace("-", "");

            String transName = mHanguleToAlpahbet.trasfer(hangul);
            String name = NameNormalizer.normalize(eng.replace(" ", ""));
            String candidateName = NameNormalizer.normalize(transName);
            int algorithm = 0;
            NameDistance nameDistance = (algorithm == 1)
                    ? mNameDistanceConservative
                            : mNameDistanceApproximate;
            byte[] decodedCandidateName = null;
            byte[] decodedName = null;
            try {
                decodedCandidateName = Hex.decodeHex(name);
                decodedName = Hex.decodeHex(candidateName);
            } catch (IllegalArgumentException e) {
                Log.secE("LinkHelperWithRoman", "Failed to decode normalized name.  Skipping.", e);
            }
            distance = nameDistance.getDistance(decodedCandidateName, decodedName);
        }
        return distance;
    }

    /**
     * Uses the target's display_name as the Hangul side and the candidate's display_name_alt as
     * the romanized side; a null argument yields 0.
     */
    private float getDistance(CandidateInfo candiInfo, CandidateInfo targetInfo) {
        float distance = 0.0f;
        if (candiInfo != null && targetInfo != null) {
            String hangul = targetInfo.display_name;
            String eng = candiInfo.display_name_alt;
            distance = getDistance(hangul, eng);
        }
        return distance;
    }

    /**
     * Reads the six projection columns by name. distance starts at 0 and linkId at -1, meaning
     * unpaired, and expected_name stays null, so the row sorts by display_name.
     */
    private CandidateInfo getCandidateInfo(Cursor c) {
        CandidateInfo info = new CandidateInfo();
        info.id = c.getInt(c.getColumnIndex("_id"));
        info.display_name = c.getString(c.getColumnIndex("display_name"));
        info.display_name_alt = c.getString(c.getColumnIndex("display_name_alt"));
        info.label = c.getString(c.getColumnIndex("phonebook_label"));
        info.link_count = c.getInt(c.getColumnIndex("link_count"));
        info.photo_thumb_uri = c.getString(c.getColumnIndex("photo_thumb_uri"));
        info.distance = 0.0f;
        info.linkId = -1;

        return info;
    }

    /**
     * Candidates are raw contacts of the account type in the WHERE clause whose contact has
     * link_count 1. The join yields one row per raw contact sorted by display_name, and that order
     * of mCandiAlphaData decides ties in findSimilarName.
     */
    public void prepareCandidateList(SQLiteDatabase db) {
        Log.secD("LinkHelperWithRoman", "prepareCandidateList");
        String sortOrder = "display_name ASC";

        SQLiteQueryBuilder qb = new SQLiteQueryBuilder();
        qb.setTables("view_contacts JOIN view_raw_contacts ON view_contacts._id = view_raw_contacts.contact_id");
        qb.setProjectionMap(mColumns);
        qb.appendWhere("account_type = 'com.facebook.auth.login' AND link_count = 1 ");

        Cursor c = qb.query(db, mProjection, null, null, null,
                null, sortOrder, null, null);
        if (c != null) {
            while (c.moveToNext()) {
                CandidateInfo info = getCandidateInfo(c);
                if (isHangul(info.label)) {
                    mCandiHangulData.add(info);
                } else {
                    mCandiAlphaData.add(info);
                }
            }
            c.close();
        }
    }

    /**
     * Returns the _id of the first accounts row with that account type. It moves to the first row
     * without checking, so at least one such row must exist; isCandiData reaches it only after
     * candidate rows of that type were found.
     */
    private int getFacebookAccount(SQLiteDatabase db) {
        SQLiteQueryBuilder qb = new SQLiteQueryBuilder();
        ProjectionMap sAccountsProjectionMap = ProjectionMap.builder()
                .add("_id")
                .add("account_name")
                .add("account_type")
                .add("data_set")
                .build();
        qb.setTables("accounts");
        qb.setProjectionMap(sAccountsProjectionMap);
        
        String[] projection = new String[] { "_id" };
        String selection = "account_type = 'com.facebook.auth.login'";
        final Cursor cursor = qb.query(db, projection, selection, null,
                null, null, null, null, null);
        cursor.moveToFirst();
        int accountID = cursor.getInt(0);
        cursor.close();
        return accountID;
    }

    /**
     * Targets are contacts from other account types that have a display name, whose
     * aggregation_mode is not 3, and whose link_accounts text does not contain the account id
     * found above as a substring.
     */
    public void prepareTargetList(SQLiteDatabase db) {
        Log.secD("LinkHelperWithRoman", "prepareTargetList");
        int accountID = getFacebookAccount(db);
        Log.secD("LinkHelperWithRoman", "prepareTargetList accountID = "
                + accountID);
        String sortOrder = "display_name ASC";

        SQLiteQueryBuilder qb = new SQLiteQueryBuilder();
        qb.setTables("view_contacts JOIN view_raw_contacts ON view_contacts._id = view_raw_contacts.contact_id");
        qb.setProjectionMap(mColumns);
        qb.appendWhere("view_raw_contacts.aggregation_mode != 3 AND "
                + "account_type != 'com.facebook.auth.login' AND view_contacts.link_accounts not like '%"
                + accountID + "%' AND view_contacts.display_name is NOT null");

        Cursor c = qb.query(db, mProjection, null, null, null,
                null, sortOrder, null, null);

        Log.secD("LinkHelperWithRoman",
                "end query prepareTargetList accountID = " + accountID
                        + " cursor count  = " + c.getCount());

        while (c.moveToNext()) {
            CandidateInfo info = getCandidateInfo(c);
            if (isHangul(info.label)) {
                mTargetHangulData.add(info);
            } else {
                mTargetAlphaData.add(info);
            }
        }
        c.close();
    }
    
    /**
     * Orders contact ids by the name a row will be shown under: expected_name when set, otherwise
     * display_name. On equal names, two rows of the same kind are ordered by id; otherwise the row
     * without expected_name comes first. For example, id 7 shown under a name and id 3 carrying
     * that same name as expected_name compare to 0 by name, so id 7 goes first because only id 3
     * has expected_name. Ties always break on id, so distinct ids never compare equal and the
     * TreeMap keeps them all.
     */
    static class ValueComparator implements Comparator<Integer> {
        Map<Integer, CandidateInfo> base;

        public ValueComparator(Map<Integer, CandidateInfo> base) {
            this.base = base;
        }

        @Override
        public int compare(Integer a, Integer b) {
            CandidateInfo aInfo = base.get(a);
            CandidateInfo bInfo = base.get(b);
            boolean isACandiChangeName = TextUtils.isEmpty(aInfo.expected_name);
            boolean isBCandiChangeName = TextUtils.isEmpty(bInfo.expected_name);
            
            String ca = isACandiChangeName
                    ? aInfo.display_name : aInfo.expected_name;
            String cb = isBCandiChangeName
                    ? bInfo.display_name : bInfo.expected_name;

            int ret = ca.compareTo(cb);

            if ( ret == 0 ) {
                if (isBCandiChangeName == isACandiChangeName){
                    ret =  aInfo.id - bInfo.id;
                } else {
                    ret = (isACandiChangeName && !isBCandiChangeName) ? -1 : 1;
                }
            }

            return ret;
        }
    }

    /**
     * Returns contacts whose display_name is shared by more than one contact that has a raw
     * contact outside aggregation_mode 3; the caller must close the cursor.
     */
    public Cursor queryCandidateListDefault(SQLiteDatabase db) {
        SQLiteQueryBuilder qb = new SQLiteQueryBuilder();
        qb.setTables("view_contacts JOIN view_raw_contacts ON view_contacts._id = view_raw_contacts.contact_id");
        qb.setProjectionMap(mColumns);
        qb.appendWhere("view_raw_contacts.aggregation_mode != 3 AND " +
                "(view_contacts.display_name "
                + "IN (SELECT display_name "
                + "  FROM view_contacts  "
                + "WHERE  " 
                + " _id IN ( SELECT contact_id FROM view_raw_contacts  "
                + " WHERE aggregation_mode !=3 GROUP BY contact_id)"
                + " GROUP BY  "
                + " (view_contacts.display_name) HAVING COUNT(*) > 1 )) ");
        
        String sortOrder = "display_name ASC";
        Cursor c = qb.query(db, mProjection, null, null, null, null,
                sortOrder, null, null);
        return c;
    }

    /**
     * Tests only the first code point of the label against the three Hangul blocks, and null or
     * empty labels count as not Hangul, so they land in the alpha lists. For example, a label
     * starting with a Hangul syllable gives true, while "A" gives false.
     */
    private boolean isHangul(String str) {
        if (TextUtils.isEmpty(str)) return false;
        final int codePoint = Character.codePointAt(str, 0);
        final Character.UnicodeBlock block = Character.UnicodeBlock.of(codePoint);
        if ((block == Character.UnicodeBlock.HANGUL_SYLLABLES)
                || (block == Character.UnicodeBlock.HANGUL_JAMO)
                || (block == Character.UnicodeBlock.HANGUL_COMPATIBILITY_JAMO))
            return true;
        else
            return false;
    }
}
