/*
 * Filled by IabHelper. Purchases are keyed by SKU, so only the last purchase added for a SKU is
 * kept, and querySkuDetails writes mSkuMap directly. LinkedHashMap keeps insertion order, so owned
 * SKUs come back in the order Play reported them.
 */
package com.privera.android.horque.iab;

import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

/** Owned purchases and product details, keyed by SKU in insertion order. */
public class Inventory {
    public final Map<String, SkuDetails> mSkuMap = new LinkedHashMap<String, SkuDetails>();
    private final Map<String, Purchase> mPurchaseMap = new LinkedHashMap<String, Purchase>();

    public Purchase getPurchase(String sku) {
        return mPurchaseMap.get(sku);
    }

    public boolean hasPurchase(String sku) {
        return mPurchaseMap.containsKey(sku);
    }

    public void addPurchase(Purchase p) {
        mPurchaseMap.put(p.getSku(), p);
    }

    public void erasePurchase(String sku) {
        mPurchaseMap.remove(sku);
    }

    public List<String> getAllOwnedSkus() {
        // Returns a copy, so callers can add to it without changing the map.
        return new ArrayList<String>(mPurchaseMap.keySet());
    }
}
