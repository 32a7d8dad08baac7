/*
 * Reports whether visitor mode is on by reading an integer from system settings.
 */
package com.android.providers.oppoExt;

import android.content.Context;
import android.provider.Settings;
import android.util.Log;
import com.galdavik.ext.ContactLogUtil;

public class OppoPrivateContactUtil {

    private static final String LOG_TAG = "OppoPrivateContactUtil";
    private static final int VISITOR_MODE_SETTING_ON = 1;
    private static final int VISITOR_MODE_SETTING_OFF = 0;
    public static final String VISTOR_MODE_STATE = "oppo_vistor_mode_state";
    public static boolean DEBUG = ContactLogUtil.DEBUG;

    public static boolean isVisitorMode(Context context){
    	// Starts at off, so a missing setting or any exception during the read makes the method
    	// return false; only the stored value 1 counts as on.
    	int visitorModeSetting = VISITOR_MODE_SETTING_OFF;
    	try {
    	    visitorModeSetting = Settings.System.getInt(context.getContentResolver(), VISTOR_MODE_STATE);
    	} catch (Exception e) {
    		Log.d(LOG_TAG, "Failed to get visotor mode status from android.provider.Settings.System! visitorModeSetting = " + visitorModeSetting);
    	}
        if(DEBUG)Log.d(LOG_TAG, "isVisitorMode, visitorModeSetting = " + visitorModeSetting);
    	return (visitorModeSetting == VISITOR_MODE_SETTING_ON);
    }
}
