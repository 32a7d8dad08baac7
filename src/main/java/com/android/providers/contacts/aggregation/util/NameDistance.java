package com.android.providers.contacts.aggregation.util;

/**
 * How alike two names are, as the Jaro-Winkler similarity of their bytes: 1 for the same name, 0
 * for names with nothing in common. A limit makes only the first bytes of each name count.
 */
public class NameDistance {
    private static final float WINKLER_BONUS_THRESHOLD = 0.7f;
    private static final int MAX_PREFIX = 4;

    private final int mMaxLength;

    public NameDistance() {
        this(Integer.MAX_VALUE);
    }

    public NameDistance(int maxLength) {
        mMaxLength = maxLength;
    }

    /** The similarity of the two names; a missing name matches nothing. */
    public float getDistance(byte[] array1, byte[] array2) {
        if (array1 == null || array2 == null) {
            return 0f;
        }
        int length1 = Math.min(array1.length, mMaxLength);
        int length2 = Math.min(array2.length, mMaxLength);
        if (length1 == 0 || length2 == 0) {
            return length1 == length2 ? 1f : 0f;
        }
        int window = Math.max(0, Math.max(length1, length2) / 2 - 1);
        boolean[] matched1 = new boolean[length1];
        boolean[] matched2 = new boolean[length2];
        int matches = 0;
        for (int i = 0; i < length1; i++) {
            int end = Math.min(length2, i + window + 1);
            for (int j = Math.max(0, i - window); j < end; j++) {
                if (!matched2[j] && array1[i] == array2[j]) {
                    matched1[i] = true;
                    matched2[j] = true;
                    matches++;
                    break;
                }
            }
        }
        if (matches == 0) {
            return 0f;
        }
        int halfTranspositions = 0;
        for (int i = 0, j = 0; i < length1; i++) {
            if (!matched1[i]) {
                continue;
            }
            while (!matched2[j]) {
                j++;
            }
            if (array1[i] != array2[j]) {
                halfTranspositions++;
            }
            j++;
        }
        float m = matches;
        float jaro = (m / length1 + m / length2 + (m - halfTranspositions / 2f) / m) / 3f;
        if (jaro <= WINKLER_BONUS_THRESHOLD) {
            return jaro;
        }
        int prefix = 0;
        while (prefix < MAX_PREFIX && prefix < length1 && prefix < length2
                && array1[prefix] == array2[prefix]) {
            prefix++;
        }
        return jaro + prefix * 0.1f * (1f - jaro);
    }
}
