/*
 * Logs a statistics event when yellow-page info is viewed during a phone call.
 * viewYellowPageInPhoneCall builds an extra map with the hit flag, the number and, on a hit, the
 * page's provider, category and location ids read from the yellow-page provider. logEvent then
 * adds device, SIM, locale and network fields on a ThreadPool task and inserts the JSON as one row
 * into the statistics provider. Nothing is logged for an empty number.
 */
package com.miui.yellowpage.base.utils;

import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.text.TextUtils;

import java.util.HashMap;
import java.util.Map;

import miui.provider.yellowpage.YellowPageContract;
import miui.provider.yellowpage.YellowPageUtils;
import miui.provider.yellowpage.model.YellowPage;
import miui.provider.yellowpage.utils.Device;
import miui.provider.yellowpage.utils.Network;
import miui.provider.yellowpage.utils.Sim;
import miui.provider.yellowpage.utils.ThreadPool;

import org.json.JSONObject;

public class BusinessStatistic {
	public static void viewYellowPageInPhoneCall(Context context, String number, int simId, boolean hit, String yellowPageId) {
		if (!TextUtils.isEmpty(number)) {
			HashMap<String, String> extra = new HashMap<String, String>();
			if (hit) {
				if (!TextUtils.isEmpty(yellowPageId)) {
					// A page that is missing or fails to parse adds no fields, so the event still
					// logs hit=1 with only the number.
					extra.putAll(getYellowPageBaseInfo(context, yellowPageId));
				}
				extra.put("hit", "1");
			} else {
				extra.put("hit", "0");
			}
			extra.put("number", number);

			// The source carries the SIM slot, so simId 1 gives "phone_1".
			logEvent(context, "view", "home", "phone_" + simId, extra);
		}
	}

	private static HashMap<String, String> getYellowPageBaseInfo(Context context
			, String yellowPageId) {
		Cursor cursor = context.getContentResolver().query(YellowPageContract.YellowPage.CONTENT_URI,
				new String[] { "content" }, "yid = ?",
				new String[] { yellowPageId }, null);
		YellowPage yellowPage = null;
		if (cursor != null) {
			try {
				if (cursor.moveToFirst()) {
					// Only the first row with the given yid is read, and its content column is
					// parsed as JSON. A parse exception is printed and leaves yellowPage null.
					yellowPage = YellowPage.fromJson(cursor.getString(0));
				}
			} catch (Exception e) {
				e.printStackTrace();
			} finally {
				cursor.close();
			}
		}

		HashMap<String, String> baseInfo = new HashMap<String, String>();
		if (yellowPage != null) {
			baseInfo.put("sId", yellowPageId);
			baseInfo.put("sProvider", String.valueOf(yellowPage.getProviderId()));
			baseInfo.put("sCatId", yellowPage.getCatId());
			baseInfo.put("sLocId", yellowPage.getLocId());
			baseInfo.put("sHotCatId", yellowPage.getHotCatId());
		}

		return baseInfo;
	}

	private static void logEvent(final Context context, final String event, final String display, final String source, final Map<String, String> extra) {
		// Without a non-empty event and display nothing is queued. The work runs on the thread
		// pool, so the caller never waits on the provider queries.
		if (!TextUtils.isEmpty(event) && !TextUtils.isEmpty(display)) {
			ThreadPool.execute(new Runnable() {

				@Override
				public void run() {
					try {
						JSONObject data = new JSONObject();
						data.put("imei", Device.getIMEI(context));

						String sim = "";
						// With one SIM, slot -1 is asked for its operator code. With two, the
						// codes of slots 0 and 1 are joined as "A-B". Any other count sends an
						// empty string.
						int simCount = Sim.getSimCount(context);
						if (simCount == 1) {
							sim = Sim.getSimOpCode(context, -1);
						} else if (simCount == 2) {
							sim = Sim.getSimOpCode(context, 0) + "-" + Sim.getSimOpCode(context, 1);
						}
						data.put("sim", sim);

						data.put("country", Device.getCountry(context));
						data.put("language", Device.getLanguage(context));
						data.put("userArea", YellowPageUtils.getUserAreaCode(context));

						data.put("networkType", Network.getActiveNetworkType(context));

						data.put("event", event);
						data.put("display", display);
						data.put("source", source);


						// The same time goes into the JSON and the row's date column, so the two
						// always match.
						long time = System.currentTimeMillis();
						data.put("date", time);

						if (extra != null) {
							JSONObject extraJson = new JSONObject();

							for (Map.Entry<String, String> entry : extra.entrySet()) {
								extraJson.put(entry.getKey(), entry.getValue());
							}

							data.put("extra", extraJson);
						}

						ContentValues values = new ContentValues();
						values.put("date", time);
						values.put("data", data.toString());

						context.getContentResolver().insert(StatisticContract.CONTENT_URI, values);
					} catch (Exception e) {
						e.printStackTrace();
					}
				}
			});

		}
	}
}
