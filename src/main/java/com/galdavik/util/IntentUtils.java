/*
 * Wraps the Intent extra getters so that a null intent, or an exception thrown while reading an
 * extra, is logged and answered with a fallback instead of reaching the caller. Every method takes
 * the same two steps. A null intent returns the fallback at once; otherwise the matching Intent
 * getter runs inside a try block whose catch leaves the fallback in place.
 */
package com.galdavik.util;

import android.content.Intent;
import android.os.Parcelable;
import android.util.Log;

import java.util.ArrayList;

public class IntentUtils {
    private static final String TAG = "IntentUtils";

    /**
     * The empty string comes back only for a null intent or when the read throws; a present intent
     * without the key yields null from Intent.getStringExtra.
     */
    public static String getStringExtra(Intent intent, String key) {
        String result = "";
        if (intent == null) {
            return result;
        }

        try {
            result = intent.getStringExtra(key);
        } catch (Exception e) {
            Log.e(TAG, e.toString());
        }

        return result;
    }

    /**
     * default_value serves twice: as the value Intent itself returns for a missing key, and as the
     * result when the read throws. The int, long and short variants below work the same way.
     */
    public static boolean getBooleanExtra(Intent intent, String key, boolean default_value) {
        if (intent == null) {
            return default_value;
        }

        boolean result = default_value;
        try {
            result = intent.getBooleanExtra(key, result);
        } catch (Exception e) {
            Log.e(TAG, e.toString());
        }
        return result;
    }

    public static int getIntExtra(Intent intent, String key, int default_value) {
        if (intent == null) {
            return default_value;
        }
        int result = default_value;
        try {
            result = intent.getIntExtra(key, result);
        } catch (Exception e) {
            Log.e(TAG, e.toString());
        }
        return result;
    }

    public static long getLongExtra(Intent intent, String key, long default_value) {
        if (intent == null) {
            return default_value;
        }
        long result = default_value;
        try {
            result = intent.getLongExtra(key, result);
        } catch (Exception e) {
            Log.e(TAG, e.toString());
        }
        return result;
    }

    public static short getShortExtra(Intent intent, String key, short default_value) {
        if (intent == null) {
            return default_value;
        }
        short result = default_value;
        try {
            result = intent.getShortExtra(key, result);
        } catch (Exception e) {
            Log.e(TAG, e.toString());
        }
        return result;
    }

    /**
     * T is erased to Parcelable inside this method, so an extra of another Parcelable type is not
     * caught here; the ClassCastException surfaces at the caller's assignment.
     */
    public static <T extends Parcelable> T getParcelableExtra(Intent intent, String key) {
        if (intent == null) {
            return null;
        }

        T result = null;
        try {
            result = intent.getParcelableExtra(key);
        } catch (Exception e) {
            Log.e(TAG, e.toString());
        }
        return result;
    }

    /**
     * The empty list survives only for a null intent or a failed read; when the key is missing,
     * the Intent getter replaces it with null.
     */
    public static ArrayList<String> getStringArrayListExtra(Intent intent, String key) {
        ArrayList<String> result = new ArrayList<>();
        if (intent == null) {
            return result;
        }

        try {
            result = intent.getStringArrayListExtra(key);
        } catch (Exception e) {
            Log.e(TAG, e.toString());
        }

        return result;
    }

    /**
     * Unlike getStringArrayListExtra, this method returns null for a null intent, and so do the
     * array getters below.
     */
    public static <T extends Parcelable> ArrayList<T> getParcelableArrayListExtra(Intent data, String extraKey) {
        if (data == null) {
            return null;
        }
        ArrayList<T> result = null;
        try {
            result = data.getParcelableArrayListExtra(extraKey);
        } catch (Exception e) {
            Log.e(TAG, e.toString());
        }
        return result;
    }

    public static Parcelable[] getParcelableArrayExtra(Intent intent, String key) {
        if (intent == null) {
            return null;
        }
        Parcelable[] result = null;
        try {
            result = intent.getParcelableArrayExtra(key);
        } catch (Exception e) {
            Log.e(TAG, e.toString());
        }

        return result;
    }

    public static long[] getLongArrayExtra(Intent intent, String key) {
        if (intent == null) {
            return null;
        }
        long[] result = null;
        try {
            result = intent.getLongArrayExtra(key);
        } catch (Exception e) {
            Log.e(TAG, e.toString());
        }
        return result;
    }

    public static String[] getStringArrayExtra(Intent intent, String key) {
        if (intent == null) {
            return null;
        }
        String[] result = null;
        try {
            result = intent.getStringArrayExtra(key);
        } catch (Exception e) {
            Log.e(TAG, e.toString());
        }
        return result;
    }
}
