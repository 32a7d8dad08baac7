package com.android.providers.contacts;

import java.util.Arrays;
import java.util.HashSet;
import java.util.Locale;
import java.util.Set;

/**
 * Splits a full name into prefix, given names, middle name, family name and suffix: a leading
 * title ("Dr.") is the prefix and a trailing generation or degree ("Jr.", "III") the suffix; of
 * the words between, the first is the given name, the last the family name and the rest the
 * middle name.
 */
public class NameSplitter {
    private static final Set<String> PREFIXES = new HashSet<String>(Arrays.asList(
            "mr", "mrs", "ms", "miss", "dr", "prof", "sir", "rev"));
    private static final Set<String> SUFFIXES = new HashSet<String>(Arrays.asList(
            "jr", "sr", "ii", "iii", "iv", "phd", "md", "esq"));

    public static class Name {
        private String prefix;
        private String givenNames;
        private String middleName;
        private String familyName;
        private String suffix;

        public String getPrefix() {
            return prefix;
        }

        public String getGivenNames() {
            return givenNames;
        }

        public String getMiddleName() {
            return middleName;
        }

        public String getFamilyName() {
            return familyName;
        }

        public String getSuffix() {
            return suffix;
        }
    }

    public void split(Name name, String fullName) {
        if (fullName == null) {
            return;
        }
        String[] words = fullName.trim().split("[\\s,]+");
        int start = 0;
        int end = words.length;
        if (end - start > 1 && PREFIXES.contains(key(words[start]))) {
            name.prefix = words[start++];
        }
        if (end - start > 1 && SUFFIXES.contains(key(words[end - 1]))) {
            name.suffix = words[--end];
        }
        if (end > start && !words[start].isEmpty()) {
            name.givenNames = words[start];
        }
        if (end - start > 1) {
            name.familyName = words[end - 1];
        }
        if (end - start > 2) {
            name.middleName = String.join(" ", Arrays.copyOfRange(words, start + 1, end - 1));
        }
    }

    private static String key(String word) {
        return word.replace(".", "").toLowerCase(Locale.ROOT);
    }
}
