package com.android.providers.contacts;

/**
 * Holds the search-index values of one name while they are written to the search tables.
 */
public class SearchIndexManager {

    /**
     * The pinyin, spell index, hanzi index, keypad digits and NT9 digits of one name; reset
     * clears them for the next name.
     */
    public static class IndexBuilder {
        private String mPinyin;
        private String mSpellIndex;
        private String mHanziIndex;
        private String mDigitals;
        private String mNTNine;

        public void reset() {
            mPinyin = null;
            mSpellIndex = null;
            mHanziIndex = null;
            mDigitals = null;
            mNTNine = null;
        }

        public String getPinyin() {
            return mPinyin;
        }

        public void setPinyin(String pinyin) {
            mPinyin = pinyin;
        }

        public String getSpellIndex() {
            return mSpellIndex;
        }

        public void setSpellIndex(String spellIndex) {
            mSpellIndex = spellIndex;
        }

        public String getHanziIndex() {
            return mHanziIndex;
        }

        public void setHanziIndex(String hanziIndex) {
            mHanziIndex = hanziIndex;
        }

        public String getDigitals() {
            return mDigitals;
        }

        public void setDigitals(String digitals) {
            mDigitals = digitals;
        }

        public String getNTNine() {
            return mNTNine;
        }

        public void setNTNine(String ntNine) {
            mNTNine = ntNine;
        }
    }
}
