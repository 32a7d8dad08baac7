/*
 * Holds two process-wide flags that record whether a sync has begun and whether it has ended, plus
 * three intent action strings. Callers set and read the flags through the static accessors, and
 * nothing here resets them on its own.
 */
package com.android.providers.contacts.HtcUtils;

public final class MergeScheduleUtils {

	private static boolean isHTCSyncStart = false;
	private static boolean isHTCSyncEnd = false;

	public final static String HTC_SYNC_START = "psclient.intent.action.sync_begin";
	public final static String HTC_SYNC_COMPLETE = "psclient.intent.action.sync_end";
	public final static String HTC_SYNC_STOP = "psclient.intent.action.stop_sync";

	public static boolean getHTCSyncStart() {
		return isHTCSyncStart;
	}

	public static boolean getHTCSyncEnd() {
		return isHTCSyncEnd;
	}

	public static void setHTCSyncStart(boolean value) {
		isHTCSyncStart = value;
	}

	public static void setHTCSyncEnd(boolean value) {
		isHTCSyncEnd = value;
	}
}
