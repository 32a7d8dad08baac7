package com.android.providers.contacts;

import android.icu.text.Transliterator;
import android.text.TextUtils;

import com.galdavik.ext.ContactsForeignStringUtils;

import java.text.CollationKey;
import java.text.Collator;
import java.text.Normalizer;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.Locale;
import java.util.TreeSet;

/**
 * Splits a name into tokens: runs of Latin characters, one pinyin token for each Chinese
 * character (its reading in upper case, from the platform's ICU transliterator), and runs of
 * anything else.
 */
public class HanziToPinyin {
    private static HanziToPinyin sInstance;
    private final Transliterator mHanToLatin;

    /**
     * UNIHANS[i] is the first character, in the order of the Chinese collator, that reads
     * PINYINS[i] (upper-case ASCII, u-umlaut as V, zero-padded); a character that sorts between
     * UNIHANS[i] and UNIHANS[i + 1] reads PINYINS[i]. Both are worked out when the class loads: every
     * character of U+4E00..U+9FA5 gets its toneless reading from ICU's Han-Latin transliterator,
     * the characters are sorted with Collator.getInstance(Locale.CHINA) (the collator the table's
     * readers search with), and the chain of readings that rises in alphabetical order along that
     * sort and covers the most characters gives the boundaries (characters sorted out of pinyin
     * order are left out).
     */
    public static final char[] UNIHANS;
    public static final byte[][] PINYINS;

    /**
     * Every toneless syllable the transliterator gives over that range, split by first letter and
     * sorted; each *_FOR_ZHUYIN array holds, at the same index, the syllable in Bopomofo from ICU's
     * Latin-Bopomofo transliterator, tone marks removed.
     */
    public static final String[] PINYIN_A_TO_G;
    public static final String[] PINYIN_H_TO_N;
    public static final String[] PINYIN_O_TO_T;
    public static final String[] PINYIN_U_TO_Z;
    public static final String[] PINYIN_A_TO_G_FOR_ZHUYIN;
    public static final String[] PINYIN_H_TO_N_FOR_ZHUYIN;
    public static final String[] PINYIN_O_TO_T_FOR_ZHUYIN;
    public static final String[] PINYIN_U_TO_Z_FOR_ZHUYIN;

    static {
        Transliterator hanToLatin = Transliterator.getInstance("Han-Latin");
        ArrayList<String> chars = new ArrayList<>();
        HashMap<String, String> readings = new HashMap<>();
        TreeSet<String> syllables = new TreeSet<>();
        for (char c = 0x4E00; c <= 0x9FA5; c++) {
            String source = String.valueOf(c);
            String reading = toneless(hanToLatin.transliterate(source));
            if (reading != null) {
                chars.add(source);
                readings.put(source, reading);
                syllables.add(reading);
            }
        }
        Collator collator = Collator.getInstance(Locale.CHINA);
        CollationKey[] keys = new CollationKey[chars.size()];
        for (int i = 0; i < keys.length; i++) {
            keys[i] = collator.getCollationKey(chars.get(i));
        }
        Arrays.sort(keys);
        // Runs of equal readings along the sort, then the chain of runs with rising readings that
        // covers the most characters (a run counts by the square of its length, so the long runs
        // of the pinyin-ordered part win over scattered characters sorted by other rules).
        String[] syllableList = syllables.toArray(new String[0]);
        ArrayList<Integer> runStart = new ArrayList<>();
        ArrayList<Integer> runRank = new ArrayList<>();
        for (int i = 0; i < keys.length; i++) {
            int rank = Arrays.binarySearch(syllableList, readings.get(keys[i].getSourceString()));
            if (runRank.isEmpty() || runRank.get(runRank.size() - 1) != rank) {
                runStart.add(i);
                runRank.add(rank);
            }
        }
        int runs = runStart.size();
        long[] best = new long[runs];
        int[] previous = new int[runs];
        long[] bestByRank = new long[syllableList.length];
        int[] runByRank = new int[syllableList.length];
        Arrays.fill(runByRank, -1);
        for (int r = 0; r < runs; r++) {
            long length = (r + 1 < runs ? runStart.get(r + 1) : keys.length) - runStart.get(r);
            int rank = runRank.get(r);
            long before = 0;
            int from = -1;
            for (int k = 0; k <= rank; k++) {
                if (bestByRank[k] > before) {
                    before = bestByRank[k];
                    from = runByRank[k];
                }
            }
            best[r] = before + length * length;
            previous[r] = from;
            if (best[r] > bestByRank[rank]) {
                bestByRank[rank] = best[r];
                runByRank[rank] = r;
            }
        }
        int last = -1;
        for (int k = 0; k < syllableList.length; k++) {
            if (runByRank[k] >= 0 && (last < 0 || best[runByRank[k]] > best[last])) {
                last = runByRank[k];
            }
        }
        ArrayList<Integer> chain = new ArrayList<>();
        for (int r = last; r >= 0; r = previous[r]) {
            chain.add(0, r);
        }
        ArrayList<Character> unihans = new ArrayList<>();
        ArrayList<byte[]> pinyins = new ArrayList<>();
        int lastRank = -1;
        for (int r : chain) {
            if (runRank.get(r) != lastRank) {
                lastRank = runRank.get(r);
                unihans.add(keys[runStart.get(r)].getSourceString().charAt(0));
                byte[] row = new byte[6];
                byte[] letters = syllableList[lastRank].getBytes();
                System.arraycopy(letters, 0, row, 0, Math.min(letters.length, row.length));
                pinyins.add(row);
            }
        }
        UNIHANS = new char[unihans.size()];
        for (int i = 0; i < UNIHANS.length; i++) {
            UNIHANS[i] = unihans.get(i);
        }
        PINYINS = pinyins.toArray(new byte[0][]);

        Transliterator latinToBopomofo = Transliterator.getInstance("Latin-Bopomofo");
        ArrayList<ArrayList<String>> groups = new ArrayList<>();
        ArrayList<ArrayList<String>> zhuyinGroups = new ArrayList<>();
        for (int g = 0; g < 4; g++) {
            groups.add(new ArrayList<>());
            zhuyinGroups.add(new ArrayList<>());
        }
        for (String syllable : syllableList) {
            StringBuilder zhuyin = new StringBuilder();
            for (char z : latinToBopomofo.transliterate(syllable.toLowerCase(Locale.ROOT))
                    .toCharArray()) {
                if (z >= 0x3105 && z <= 0x3129) {
                    zhuyin.append(z);
                }
            }
            if (zhuyin.length() == 0) {
                continue;
            }
            char first = syllable.charAt(0);
            int g = first <= 'G' ? 0 : first <= 'N' ? 1 : first <= 'T' ? 2 : 3;
            groups.get(g).add(syllable);
            zhuyinGroups.get(g).add(zhuyin.toString());
        }
        PINYIN_A_TO_G = groups.get(0).toArray(new String[0]);
        PINYIN_H_TO_N = groups.get(1).toArray(new String[0]);
        PINYIN_O_TO_T = groups.get(2).toArray(new String[0]);
        PINYIN_U_TO_Z = groups.get(3).toArray(new String[0]);
        PINYIN_A_TO_G_FOR_ZHUYIN = zhuyinGroups.get(0).toArray(new String[0]);
        PINYIN_H_TO_N_FOR_ZHUYIN = zhuyinGroups.get(1).toArray(new String[0]);
        PINYIN_O_TO_T_FOR_ZHUYIN = zhuyinGroups.get(2).toArray(new String[0]);
        PINYIN_U_TO_Z_FOR_ZHUYIN = zhuyinGroups.get(3).toArray(new String[0]);
    }

    /** A transliterated reading without tone marks, upper case, u-umlaut as V; else null. */
    private static String toneless(String reading) {
        String decomposed = Normalizer.normalize(reading, Normalizer.Form.NFD);
        StringBuilder sb = new StringBuilder();
        for (int i = 0; i < decomposed.length(); i++) {
            char c = decomposed.charAt(i);
            if (c == '\u0308' && sb.length() > 0 && sb.charAt(sb.length() - 1) == 'U') {
                sb.setCharAt(sb.length() - 1, 'V');
            } else if (c >= 'a' && c <= 'z') {
                sb.append((char) (c - 'a' + 'A'));
            } else if (c < 0x300 || c > 0x36F) {
                return null;
            }
        }
        return sb.length() > 0 ? sb.toString() : null;
    }

    /**
     * The Bopomofo of a toneless pinyin syllable (any case, u-umlaut as V), or
     * ContactsForeignStringUtils.ZHUYIN_DEFAULT.
     */
    public static String getZhuyinFromPinyin(String pinyin) {
        return ContactsForeignStringUtils.convertPingYingToZhuying(pinyin);
    }

    public static class Token {
        public static final int LATIN = 1;
        public static final int PINYIN = 2;
        public static final int UNKNOWN = 3;

        public int type;
        public String source;
        public String target;

        public Token() {
        }

        public Token(int type, String source, String target) {
            this.type = type;
            this.source = source;
            this.target = target;
        }
    }

    private HanziToPinyin() {
        mHanToLatin = Transliterator.getInstance("Han-Latin; Latin-ASCII; Upper");
    }

    public static synchronized HanziToPinyin getInstance() {
        if (sInstance == null) {
            sInstance = new HanziToPinyin();
        }
        return sInstance;
    }

    public ArrayList<Token> getTokens(String input) {
        ArrayList<Token> tokens = new ArrayList<Token>();
        if (TextUtils.isEmpty(input)) {
            return tokens;
        }
        StringBuilder sb = new StringBuilder();
        int runType = Token.LATIN;
        for (int i = 0; i < input.length(); i++) {
            char c = input.charAt(i);
            if (Character.UnicodeScript.of(c) == Character.UnicodeScript.HAN) {
                addToken(sb, tokens, runType);
                String reading = mHanToLatin.transliterate(String.valueOf(c)).trim();
                if (reading.isEmpty() || reading.charAt(0) == c) {
                    tokens.add(new Token(Token.UNKNOWN, String.valueOf(c), String.valueOf(c)));
                } else {
                    tokens.add(new Token(Token.PINYIN, String.valueOf(c), reading));
                }
            } else if (c == ' ') {
                addToken(sb, tokens, runType);
            } else {
                int type = c < 0x250 ? Token.LATIN : Token.UNKNOWN;
                if (type != runType) {
                    addToken(sb, tokens, runType);
                    runType = type;
                }
                sb.append(c);
            }
        }
        addToken(sb, tokens, runType);
        return tokens;
    }

    private static void addToken(StringBuilder sb, ArrayList<Token> tokens, int type) {
        if (sb.length() > 0) {
            String text = sb.toString();
            tokens.add(new Token(type, text, text));
            sb.setLength(0);
        }
    }
}
