/*
 * Parses the purchase JSON once and reads each field from it on demand. The opt getters return
 * defaults ("", 0, false) for missing keys rather than throwing. The constructor is
 * package-private, so only IabHelper creates purchases.
 */
package com.privera.android.horque.iab;

import org.json.JSONException;
import org.json.JSONObject;

/** One purchase as Play reports it: the purchase JSON, its signature and the fields read from it. */
public class Purchase {
    private final String mItemType;
    private final String mOriginalJson;
    private final String mSignature;
    private final JSONObject mData;

    Purchase(String itemType, String json, String signature) throws JSONException {
        mItemType = itemType;
        mOriginalJson = json;
        mSignature = signature;
        mData = new JSONObject(json);
        // getString throws JSONException when productId is missing, so every Purchase has a SKU;
        // IabHelper reports the exception as BAD_RESPONSE.
        mData.getString("productId");
    }

    public String getItemType() {
        return mItemType;
    }

    public String getOrderId() {
        return mData.optString("orderId");
    }

    public String getPackageName() {
        return mData.optString("packageName");
    }

    public String getSku() {
        return mData.optString("productId");
    }

    public long getPurchaseTime() {
        return mData.optLong("purchaseTime");
    }

    public int getPurchaseState() {
        return mData.optInt("purchaseState");
    }

    public String getDeveloperPayload() {
        return mData.optString("developerPayload");
    }

    public String getToken() {
        // "token" is preferred, then "purchaseToken", then ""; for example, {"purchaseToken":"t"}
        // gives "t".
        return mData.optString("token", mData.optString("purchaseToken"));
    }

    public String getOriginalJson() {
        return mOriginalJson;
    }

    public String getSignature() {
        return mSignature;
    }

    public boolean isAutoRenewing() {
        return mData.optBoolean("autoRenewing");
    }
}
