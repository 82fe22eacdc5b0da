/*
 * Wraps the Play billing service (API v3) for one-time "inapp" products. startSetup binds the
 * service and reports once, on the main thread, whether billing is supported. queryInventoryAsync
 * and consumeAsync make their remote calls on a new thread and post the result back through a
 * Handler. launchPurchaseFlow starts Play's buy screen, and handleActivityResult later finishes
 * the purchase from the activity result carrying the same request code. Codes 0..8 come from Play
 * and negative codes from this class; getResponseDesc names both.
 */
package com.privera.android.horque.iab;

import android.app.Activity;
import android.app.PendingIntent;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.IntentSender;
import android.content.ServiceConnection;
import android.os.Bundle;
import android.os.Handler;
import android.os.IBinder;
import android.os.Looper;
import android.os.RemoteException;

import com.android.vending.billing.IInAppBillingService;

import org.json.JSONException;

import java.util.ArrayList;
import java.util.List;

/** Google Play in-app billing (API v3) over the billing service, for "inapp" items. */
public class IabHelper {
    // Codes of this helper's own failures, next to Play's 0..8.
    static final int REMOTE_EXCEPTION = -1001;
    static final int BAD_RESPONSE = -1002;
    static final int SEND_FAILED = -1004;
    static final int USER_CANCELLED = -1005;
    static final int UNKNOWN_RESPONSE = -1006;
    /**
     * Indexed directly by Play's code, so the order must follow codes 0..8.
     */
    private static final String[] RESPONSE_DESC = {"OK", "User Canceled", "Service Unavailable",
            "Billing Unavailable", "Item unavailable", "Developer Error", "Error", "Item Already Owned",
            "Item not owned"};
    /**
     * Indexed by -1001 - code: -1001 gives 0 "Remote exception", -1003, which has no constant,
     * gives 2 "Unknown", and -1006 gives 5. A new code must be appended in that order.
     */
    private static final String[] HELPER_DESC = {"Remote exception", "Bad response", "Unknown",
            "Send intent failed", "User cancelled", "Unknown purchase response"};
    private static final String INAPP = "inapp";
    private static final int API = 3;

    private final Context mContext;
    private final String mPackageName;
    /**
     * Kept so dispose knows what to unbind; set to null when binding fails or on dispose.
     */
    private ServiceConnection mServiceConn;
    /**
     * Set on connect and cleared on disconnect or dispose. It is volatile because worker threads
     * read it when taking their snapshot.
     */
    private volatile IInAppBillingService mService;
    /**
     * Non-null only until setup has been reported, which keeps the report to one even if the
     * service reconnects.
     */
    private OnIabSetupFinishedListener mSetupListener;
    private boolean mSetupDone;
    private boolean mDisposed;
    /**
     * True from the start of an async query or consume until its result is posted; isBusy reads
     * it.
     */
    private boolean mAsyncInProgress;
    /**
     * Request code of the purchase whose activity result is awaited; handleActivityResult matches
     * against it while mPurchaseListener is non-null.
     */
    private int mPurchaseRequestCode;
    private OnIabPurchaseFinishedListener mPurchaseListener;

    public interface OnIabSetupFinishedListener {
        void onIabSetupFinished(IabResult result);
    }

    public interface QueryInventoryFinishedListener {
        void onQueryInventoryFinished(IabResult result, Inventory inventory);
    }

    public interface OnIabPurchaseFinishedListener {
        void onIabPurchaseFinished(IabResult result, Purchase purchase);
    }

    public interface OnConsumeFinishedListener {
        void onConsumeFinished(Purchase purchase, IabResult result);
    }

    // The key is not kept: signatures are not checked here, they go to native code with the purchase.
    public IabHelper(Context ctx, String base64PublicKey) {
        // The application context keeps the binding independent of the activity passed in.
        mContext = ctx.getApplicationContext();
        mPackageName = ctx.getPackageName();
    }

    public void startSetup(OnIabSetupFinishedListener listener) {
        mSetupListener = listener;
        mServiceConn = new ServiceConnection() {
            @Override
            public void onServiceConnected(ComponentName name, IBinder binder) {
                // A connection that arrives after dispose is ignored, so mService stays null.
                if (mDisposed) return;
                mService = IInAppBillingService.Stub.asInterface(binder);
                if (mSetupListener == null) return; // reconnected: setup already reported
                // 3 is Play's Billing Unavailable, reported when the binder gives no service
                // interface.
                int code = 3;
                try {
                    if (mService != null) code = mService.isBillingSupported(API, mPackageName, INAPP);
                } catch (RemoteException e) {
                    code = REMOTE_EXCEPTION;
                }
                // Only code 0 makes the helper valid; the failure code is still reported to the
                // listener.
                mSetupDone = code == 0;
                reportSetup(code);
            }

            @Override
            public void onServiceDisconnected(ComponentName name) {
                // Only the service is dropped. mSetupDone is unchanged, and a reconnect refills
                // mService without reporting setup again.
                mService = null;
            }
        };
        Intent intent = new Intent("com.android.vending.billing.InAppBillingService.BIND")
                .setPackage("com.android.vending");
        // false means nothing answered the bind. Setup then fails with code 3 right away, before
        // startSetup returns when called on the main thread, and no connection is kept for
        // unbinding.
        if (!mContext.bindService(intent, mServiceConn, Context.BIND_AUTO_CREATE)) {
            mServiceConn = null;
            reportSetup(3);
        }
    }

    /**
     * The listener is taken and cleared before it runs, so it fires at most once. Off the main
     * thread the call is posted to the main looper, so the listener always runs on the main
     * thread.
     */
    private void reportSetup(final int code) {
        final OnIabSetupFinishedListener listener = mSetupListener;
        mSetupListener = null;
        Runnable r = new Runnable() {
            public void run() {
                listener.onIabSetupFinished(new IabResult(code, "Setup"));
            }
        };
        if (Looper.myLooper() == Looper.getMainLooper()) r.run();
        else new Handler(Looper.getMainLooper()).post(r);
    }

    public boolean isValid() {
        return mSetupDone && !mDisposed;
    }

    public boolean isBusy() {
        // Busy while a query or consume is running, or while a purchase still waits for its
        // activity result.
        return mAsyncInProgress || mPurchaseListener != null;
    }

    public boolean isServiceConnected() {
        return mService != null;
    }

    /**
     * Clearing mPurchaseListener makes a late purchase result go unclaimed, since
     * handleActivityResult returns false. A second call finds mServiceConn null and skips
     * unbinding.
     */
    public void dispose() {
        mSetupDone = false;
        mDisposed = true;
        if (mServiceConn != null) {
            try {
                mContext.unbindService(mServiceConn);
            } catch (IllegalArgumentException e) {
                // no longer registered
            }
        }
        mServiceConn = null;
        mService = null;
        mSetupListener = null;
        mPurchaseListener = null;
    }

    /**
     * Turns a null snapshot into RemoteException, so a disconnected service is reported as
     * REMOTE_EXCEPTION (-1001) through the same catch clauses.
     */
    private static IInAppBillingService live(IInAppBillingService service) throws RemoteException {
        if (service == null) throw new RemoteException("Billing service not connected");
        return service;
    }

    // RESPONSE_CODE comes as an Integer or a Long; absent counts as OK.
    private static int responseCode(Bundle b) {
        Object o = b == null ? null : b.get("RESPONSE_CODE");
        // For example, Integer 7 gives 7, Long 0L gives 0, a missing key gives 0, and a String "0"
        // gives BAD_RESPONSE (-1002).
        return o instanceof Number ? ((Number) o).intValue() : o == null ? 0 : BAD_RESPONSE;
    }

    public void queryInventoryAsync(final boolean querySkuDetails, final List<String> moreSkus,
                                    final QueryInventoryFinishedListener listener) {
        // The service is captured once, so the worker keeps using the same instance; live() turns
        // a null capture into REMOTE_EXCEPTION.
        final IInAppBillingService service = mService;
        // new Handler() binds to the calling thread's looper. The call must therefore come from a
        // thread with a Looper, and the listener runs there; consumeAsync posts to the main looper
        // instead.
        final Handler handler = new Handler();
        mAsyncInProgress = true;
        new Thread(new Runnable() {
            public void run() {
                final Inventory inv = new Inventory();
                int code;
                try {
                    code = queryPurchases(live(service), inv);
                    // Details are asked for only after owned purchases have loaded with 0, so the
                    // owned SKUs are included in the details query.
                    if (code == 0 && querySkuDetails) code = querySkuDetails(service, inv, moreSkus);
                } catch (RemoteException e) {
                    code = REMOTE_EXCEPTION;
                } catch (JSONException e) {
                    // An unparsable purchase or details entry ends the query with BAD_RESPONSE,
                    // but entries added earlier stay in the inventory.
                    code = BAD_RESPONSE;
                }
                final IabResult result = new IabResult(code, "Inventory query");
                // The listener receives the inventory on failure too, possibly only partly filled.
                handler.post(new Runnable() {
                    public void run() {
                        mAsyncInProgress = false;
                        listener.onQueryInventoryFinished(result, inv);
                    }
                });
            }
        }).start();
    }

    /**
     * The first request sends a null token. Each answer may carry INAPP_CONTINUATION_TOKEN, and
     * the loop keeps requesting pages until the token is null or empty.
     */
    private int queryPurchases(IInAppBillingService service, Inventory inv) throws RemoteException, JSONException {
        String token = null;
        do {
            Bundle owned = service.getPurchases(API, mPackageName, INAPP, token);
            int code = responseCode(owned);
            if (code != 0) return code;
            ArrayList<String> data = owned.getStringArrayList("INAPP_PURCHASE_DATA_LIST");
            ArrayList<String> sigs = owned.getStringArrayList("INAPP_DATA_SIGNATURE_LIST");
            // Signatures pair with data by index. Fewer signatures than data entries is
            // BAD_RESPONSE; surplus signatures are ignored.
            if (data == null || sigs == null || sigs.size() < data.size()) return BAD_RESPONSE;
            for (int i = 0; i < data.size(); i++) {
                // addPurchase keys by SKU, so a later entry with the same productId replaces an
                // earlier one.
                inv.addPurchase(new Purchase(INAPP, data.get(i), sigs.get(i)));
            }
            token = owned.getString("INAPP_CONTINUATION_TOKEN");
        } while (token != null && !token.isEmpty());
        return 0;
    }

    // Owned SKUs plus moreSkus, asked 20 at a time (Play's limit per request).
    private int querySkuDetails(IInAppBillingService service, Inventory inv, List<String> moreSkus)
            throws RemoteException, JSONException {
        // getAllOwnedSkus returns a new list, so adding moreSkus leaves the inventory alone;
        // duplicates of owned SKUs are skipped.
        List<String> skus = inv.getAllOwnedSkus();
        if (moreSkus != null) {
            for (String sku : moreSkus) {
                if (!skus.contains(sku)) skus.add(sku);
            }
        }
        // For example, 45 SKUs give requests for indexes 0-19, 20-39 and 40-44. An empty list
        // sends nothing and returns 0.
        for (int i = 0; i < skus.size(); i += 20) {
            Bundle query = new Bundle();
            // subList is only a view of skus, so it is copied into an ArrayList that the Bundle
            // stores.
            query.putStringArrayList("ITEM_ID_LIST", new ArrayList<String>(skus.subList(i, Math.min(i + 20, skus.size()))));
            Bundle details = service.getSkuDetails(API, mPackageName, INAPP, query);
            int code = responseCode(details);
            if (code != 0) return code;
            ArrayList<String> list = details == null ? null : details.getStringArrayList("DETAILS_LIST");
            if (list == null) return BAD_RESPONSE;
            for (String json : list) {
                SkuDetails d = new SkuDetails(json);
                // Details are keyed by the productId in each answer. The first failing batch
                // returns its code, and details from earlier batches remain.
                inv.mSkuMap.put(d.getSku(), d);
            }
        }
        return 0;
    }

    /**
     * The listener hears about a failure immediately, or about the outcome later through
     * handleActivityResult once the buy screen has returned.
     */
    public void launchPurchaseFlow(Activity act, String sku, int requestCode,
                                   OnIabPurchaseFinishedListener listener, String extraData) {
        int code;
        try {
            Bundle buy = live(mService).getBuyIntent(API, mPackageName, sku, INAPP, extraData);
            code = responseCode(buy);
            // A 0 response without a BUY_INTENT is turned into BAD_RESPONSE below.
            PendingIntent pi = code == 0 ? (PendingIntent) buy.getParcelable("BUY_INTENT") : null;
            if (pi != null) {
                // Stored before launching so that handleActivityResult can match the result; a new
                // launch overwrites any purchase still pending.
                mPurchaseRequestCode = requestCode;
                mPurchaseListener = listener;
                act.startIntentSenderForResult(pi.getIntentSender(), requestCode, new Intent(), 0, 0, 0);
                return;
            }
            if (code == 0) code = BAD_RESPONSE;
        } catch (RemoteException e) {
            code = REMOTE_EXCEPTION;
        } catch (IntentSender.SendIntentException e) {
            // Cleared so isBusy drops back and no stray activity result is claimed for this
            // purchase.
            mPurchaseListener = null;
            code = SEND_FAILED;
        }
        listener.onIabPurchaseFinished(new IabResult(code, "Buy intent"), null);
    }

    public boolean handleActivityResult(int requestCode, int resultCode, Intent data) {
        OnIabPurchaseFinishedListener listener = mPurchaseListener;
        // false leaves the result to other handlers when no purchase is pending or the request
        // code differs.
        if (listener == null || requestCode != mPurchaseRequestCode) return false;
        // Cleared before the listener runs, so the listener can start another purchase.
        mPurchaseListener = null;
        Purchase purchase = null;
        // The extras' code is read first, and a non-OK resultCode overrides it. For example,
        // RESULT_OK with RESPONSE_CODE 7 reports 7 (Item Already Owned) with a null purchase,
        // while RESULT_CANCELED reports USER_CANCELLED whatever the extras say.
        int code = responseCode(data == null ? null : data.getExtras());
        if (resultCode == Activity.RESULT_CANCELED) {
            code = USER_CANCELLED;
        } else if (resultCode != Activity.RESULT_OK) {
            code = UNKNOWN_RESPONSE;
        } else if (code == 0) {
            String json = data == null ? null : data.getStringExtra("INAPP_PURCHASE_DATA");
            String sig = data == null ? null : data.getStringExtra("INAPP_DATA_SIGNATURE");
            try {
                if (json != null && sig != null) purchase = new Purchase(INAPP, json, sig);
            } catch (JSONException e) {
                // unparsable: reported as a bad response below
            }
            // A 0 code with missing data, a missing signature, or JSON without productId is
            // reported as BAD_RESPONSE.
            if (purchase == null) code = BAD_RESPONSE;
        }
        listener.onIabPurchaseFinished(new IabResult(code, "Purchase"), purchase);
        return true;
    }

    public void consumeAsync(final Purchase purchase, final OnConsumeFinishedListener listener) {
        final IInAppBillingService service = mService;
        // Posts to the main looper, so consumeAsync can be called from any thread and its listener
        // always runs on the main thread.
        final Handler handler = new Handler(Looper.getMainLooper());
        mAsyncInProgress = true;
        new Thread(new Runnable() {
            public void run() {
                int code;
                try {
                    // The token comes from getToken, which tries "token" first and then
                    // "purchaseToken".
                    code = live(service).consumePurchase(API, mPackageName, purchase.getToken());
                } catch (RemoteException e) {
                    code = REMOTE_EXCEPTION;
                }
                // The listener gets the same Purchase whether the consume succeeded or failed.
                final IabResult result = new IabResult(code, "Consume " + purchase.getSku());
                handler.post(new Runnable() {
                    public void run() {
                        mAsyncInProgress = false;
                        listener.onConsumeFinished(purchase, result);
                    }
                });
            }
        }).start();
    }

    public static String getResponseDesc(int code) {
        // For example, -1004 gives h = 3 and "-1004:Send intent failed", 7 gives "7:Item Already
        // Owned", and 42 or -2000 fall through to "Unknown".
        int h = REMOTE_EXCEPTION - code;
        String desc = code >= 0 && code < RESPONSE_DESC.length ? RESPONSE_DESC[code]
                : h >= 0 && h < HELPER_DESC.length ? HELPER_DESC[h] : "Unknown";
        return code + ":" + desc;
    }
}
