// Stand-in for Play's billing service binder: catalogue and owned purchases in static maps; see README.
package com.android.vending.billing;

import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;
import android.os.Bundle;

import org.json.JSONException;
import org.json.JSONObject;

import java.nio.charset.StandardCharsets;
import java.security.MessageDigest;
import java.util.ArrayList;
import java.util.Base64;
import java.util.LinkedHashMap;
import java.util.Map;
import java.util.UUID;

public class PlayBillingServiceStandIn extends IInAppBillingService.Stub {
    // SKU -> price string, e.g. "gems_10" -> "$0.99"
    public static final Map<String, String> catalogue = new LinkedHashMap<String, String>();
    // SKU -> purchase JSON (with "purchaseToken"); its signature is computed from it
    public static final Map<String, String> owned = new LinkedHashMap<String, String>();

    private final Context mContext;
    private String mPendingSku;
    private String mPendingPayload;

    public PlayBillingServiceStandIn(Context context) {
        mContext = context;
    }

    private static Bundle response(int code) {
        Bundle b = new Bundle();
        b.putInt("RESPONSE_CODE", code);
        return b;
    }

    private static String json(Object... kv) {
        try {
            JSONObject o = new JSONObject();
            for (int i = 0; i < kv.length; i += 2) o.put((String) kv[i], kv[i + 1]);
            return o.toString();
        } catch (JSONException e) {
            throw new IllegalArgumentException(e);
        }
    }

    // No Play key here: the "signature" is Base64 of the JSON's SHA-256.
    private static String sign(String json) {
        try {
            return Base64.getEncoder().encodeToString(
                    MessageDigest.getInstance("SHA-256").digest(json.getBytes(StandardCharsets.UTF_8)));
        } catch (Exception e) {
            throw new IllegalStateException(e);
        }
    }

    @Override
    public int isBillingSupported(int api, String pkg, String type) {
        // Only API 3 with type inapp gives 0 here; other types give 3 (BILLING_UNAVAILABLE),
        // though Play also answers 0 for subs on API 3.
        return api == 3 && "inapp".equals(type) ? 0 : 3;
    }

    @Override
    public Bundle getSkuDetails(int api, String pkg, String type, Bundle skus) {
        Bundle b = response(isBillingSupported(api, pkg, type));
        ArrayList<String> details = new ArrayList<String>();
        for (String sku : skus.getStringArrayList("ITEM_ID_LIST")) {
            // Details carry only productId, type and price; Play's details also carry fields such
            // as title, description and price_amount_micros.
            if (catalogue.containsKey(sku)) details.add(json("productId", sku, "type", type, "price", catalogue.get(sku)));
        }
        b.putStringArrayList("DETAILS_LIST", details);
        return b;
    }

    // Answers unpaid: the purchase stays pending until completePurchase.
    @Override
    public Bundle getBuyIntent(int api, String pkg, String sku, String type, String payload) {
        if (!catalogue.containsKey(sku)) return response(4);
        if (owned.containsKey(sku)) return response(7);
        mPendingSku = sku;
        mPendingPayload = payload;
        Bundle b = response(0);
        b.putParcelable("BUY_INTENT", PendingIntent.getActivity(mContext, 0,
                new Intent("com.android.vending.billing.PURCHASE").putExtra("sku", sku), PendingIntent.FLAG_IMMUTABLE));
        return b;
    }

    // Pays the pending purchase: records it owned, returns the purchase screen's result data.
    public Intent completePurchase() {
        if (mPendingSku == null) throw new IllegalStateException("no purchase pending");
        String data = json("orderId", "GPA." + UUID.randomUUID(), "packageName", mContext.getPackageName(),
                "productId", mPendingSku, "purchaseTime", System.currentTimeMillis(), "purchaseState", 0,
                "developerPayload", mPendingPayload, "purchaseToken", UUID.randomUUID().toString());
        owned.put(mPendingSku, data);
        mPendingSku = null;
        return new Intent().putExtra("RESPONSE_CODE", 0).putExtra("INAPP_PURCHASE_DATA", data)
                .putExtra("INAPP_DATA_SIGNATURE", sign(data));
    }

    @Override
    public Bundle getPurchases(int api, String pkg, String type, String continuationToken) {
        Bundle b = response(isBillingSupported(api, pkg, type));
        ArrayList<String> sigs = new ArrayList<String>();
        for (String data : owned.values()) sigs.add(sign(data));
        // continuationToken is ignored and every owned item comes in one page with no
        // INAPP_CONTINUATION_TOKEN, where Play splits long lists into pages.
        b.putStringArrayList("INAPP_PURCHASE_ITEM_LIST", new ArrayList<String>(owned.keySet()));
        b.putStringArrayList("INAPP_PURCHASE_DATA_LIST", new ArrayList<String>(owned.values()));
        b.putStringArrayList("INAPP_DATA_SIGNATURE_LIST", sigs);
        return b;
    }

    @Override
    public int consumePurchase(int api, String pkg, String token) {
        try {
            for (Map.Entry<String, String> e : owned.entrySet()) {
                if (new JSONObject(e.getValue()).optString("purchaseToken").equals(token)) {
                    owned.remove(e.getKey());
                    return 0;
                }
            }
        } catch (JSONException e) {
            throw new IllegalArgumentException(e);
        }
        return 8;
    }
}
