/*
 * Parses one DETAILS_LIST entry. A missing productId throws JSONException, which IabHelper reports
 * as BAD_RESPONSE; a missing price reads as "".
 */
package com.privera.android.horque.iab;

import org.json.JSONException;
import org.json.JSONObject;

/** One product of the DETAILS_LIST answer of getSkuDetails. */
public class SkuDetails {
    private final String mSku;
    private final String mPrice;

    SkuDetails(String json) throws JSONException {
        JSONObject o = new JSONObject(json);
        mSku = o.getString("productId");
        mPrice = o.optString("price");
    }

    public String getSku() {
        return mSku;
    }

    public String getPrice() {
        return mPrice;
    }
}
