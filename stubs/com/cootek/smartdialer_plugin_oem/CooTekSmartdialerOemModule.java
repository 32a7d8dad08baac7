// Stand-in for the CooTek caller-ID SDK's module (an outside library): local marks only, no online service.
package com.cootek.smartdialer_plugin_oem;

import android.content.Context;
import android.content.SharedPreferences;
import android.content.pm.PackageManager;
import android.os.Handler;
import android.os.Looper;
import android.telephony.PhoneNumberUtils;
import android.text.TextUtils;
import android.util.Log;

import com.cootek.smartdialer.aidl.CallerIdResult;

/**
 * The caller-ID module. It keeps the marks it is given per number (in its own preferences) and
 * answers lookups from them. There is no online service on this host, so an online-only lookup
 * finds nothing, and online extras (places, grades, logos) are never filled in. The module's
 * service lives in the package com.cootek.smartdialer_oem_module: the listener is told of the
 * connection only when that package is installed.
 */
public class CooTekSmartdialerOemModule {
    private static final String TAG = "CooTekOemModule";
    private static final String SERVICE_PACKAGE = "com.cootek.smartdialer_oem_module";
    static final String PREFERENCES = "cootek_smartdialer_oem_module";
    private static final String MARK_TYPE = "mark_type:";
    private static final String MARK_NAME = "mark_name:";
    private static final String MARK_TIMES = "mark_times:";
    private static final String CUSTOM_MARK = "custom";

    /** How a lookup may reach for its answer. */
    public enum CallerIdStrategy {
        DEFAULT,
        OFFLINE_ONLY,
        ONLINE_ONLY
    }

    /** The kinds of mark a user can put on a number; some of them mark a spam sender. */
    public enum MarkClassfiy {
        CRANK("crank", true),
        EXPRESS("express", false),
        FRAUD("fraud", true),
        HOUSE_AGENT("house agent", false),
        PROMOTE_SALES("promote sales", true);

        final String mKey;
        final boolean mSpam;

        MarkClassfiy(String key, boolean spam) {
            mKey = key;
            mSpam = spam;
        }
    }

    private final SharedPreferences mPreferences;
    private b mListener;

    public CooTekSmartdialerOemModule(Context context, b listener) {
        mPreferences = context.getSharedPreferences(PREFERENCES, Context.MODE_PRIVATE);
        mListener = listener;
        boolean serviceInstalled;
        try {
            context.getPackageManager().getPackageInfo(SERVICE_PACKAGE, 0);
            serviceInstalled = true;
        } catch (PackageManager.NameNotFoundException e) {
            serviceInstalled = false;
        }
        if (serviceInstalled && Looper.myLooper() != null) {
            new Handler(Looper.myLooper()).post(() -> {
                if (mListener != null) {
                    mListener.onServiceConnected();
                }
            });
        }
    }

    private static String key(String number) {
        return number == null ? "" : PhoneNumberUtils.normalizeNumber(number);
    }

    /** Sets one of the module's options. */
    public void w(String option, String value) {
        mPreferences.edit().putString("option:" + option, value).commit();
    }

    /** Sets the network operator (MCC+MNC) the module reads numbers against. */
    public void bb(String networkOperator) {
        mPreferences.edit().putString("network_operator", networkOperator).commit();
    }

    /** Sets the country the module reads numbers against. */
    public void bc(String countryIso) {
        mPreferences.edit().putString("country_iso", countryIso).commit();
    }

    private boolean mark(String number, String type, String name) {
        String k = key(number);
        if (TextUtils.isEmpty(k)) {
            return false;
        }
        int times = type.equals(mPreferences.getString(MARK_TYPE + k, null))
                && name.equals(mPreferences.getString(MARK_NAME + k, null))
                ? mPreferences.getInt(MARK_TIMES + k, 0) : 0;
        return mPreferences.edit().putString(MARK_TYPE + k, type).putString(MARK_NAME + k, name)
                .putInt(MARK_TIMES + k, times + 1).commit();
    }

    /** Marks the number as one of the known kinds. */
    public boolean a(String number, MarkClassfiy classify) {
        return classify != null && mark(number, classify.mKey, classify.mKey);
    }

    /** Marks the number with the user's own text. */
    public boolean x(String number, String tag) {
        return !TextUtils.isEmpty(tag) && mark(number, CUSTOM_MARK, tag);
    }

    /** Takes the mark off the number; false when it had none. */
    public boolean aU(String number) {
        String k = key(number);
        if (!mPreferences.contains(MARK_TYPE + k)) {
            return false;
        }
        return mPreferences.edit().remove(MARK_TYPE + k).remove(MARK_NAME + k)
                .remove(MARK_TIMES + k).commit();
    }

    /**
     * What the module knows of the number, or null when it knows nothing. Only local marks are
     * known; online-only lookups have no service to ask.
     */
    public CallerIdResult a(String number, CallerIdStrategy strategy) {
        if (strategy == CallerIdStrategy.ONLINE_ONLY) {
            return null;
        }
        String k = key(number);
        String type = mPreferences.getString(MARK_TYPE + k, null);
        if (type == null) {
            return null;
        }
        return new CallerIdResult(null, type, mPreferences.getString(MARK_NAME + k, null),
                mPreferences.getInt(MARK_TIMES + k, 0), false, false, null, null, null, null,
                null);
    }

    /** Updates the offline caller-ID data; there is no server to fetch it from here. */
    public void eo() {
        Log.d(TAG, "offline data update: no caller-ID server on this host");
    }

    /** The comment of a user's grade. */
    public String d(com.cootek.smartdialer.aidl.d grade) {
        return grade == null ? null : grade.getComment();
    }

    /** Whether a message from the sender is spam: its sender carries a spam kind of mark. */
    public boolean c(String sender, String body, String extra) {
        String type = mPreferences.getString(MARK_TYPE + key(sender), null);
        for (MarkClassfiy classify : MarkClassfiy.values()) {
            if (classify.mSpam && classify.mKey.equals(type)) {
                return true;
            }
        }
        return false;
    }

    /** Lets go of the service; the listener is told nothing more. */
    public void destroy() {
        mListener = null;
    }
}
