// Stand-in for the vendor's yellow-page entry (miui.provider.yellowpage.model): read from the JSON of its "content" column.
package miui.provider.yellowpage.model;

import org.json.JSONException;
import org.json.JSONObject;

public class YellowPage {
    private final JSONObject mJson;

    private YellowPage(JSONObject json) {
        mJson = json;
    }

    public static YellowPage fromJson(String json) throws JSONException {
        return new YellowPage(new JSONObject(json));
    }

    public int getProviderId() {
        return mJson.optInt("providerId");
    }

    public String getCatId() {
        return mJson.optString("catId", null);
    }

    public String getLocId() {
        return mJson.optString("locId", null);
    }

    public String getHotCatId() {
        return mJson.optString("hotCatId", null);
    }
}
