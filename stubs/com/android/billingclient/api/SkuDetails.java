// Stand-in for the Play billing library's SkuDetails: a product's details as the store's JSON
// (productId, type, price, title, description), parsed into parsedJson.
package com.android.billingclient.api;

import org.json.JSONException;
import org.json.JSONObject;

public class SkuDetails {

    /**
     * The library keeps these private and gives the text through getOriginalJson().
     */
    public final String originalJson;
    public final JSONObject parsedJson;

    public SkuDetails(String json) throws JSONException {
        originalJson = json;
        parsedJson = new JSONObject(json);
    }

    public String getSku() {
        return parsedJson.optString("productId");
    }

    public String getType() {
        return parsedJson.optString("type");
    }
}
