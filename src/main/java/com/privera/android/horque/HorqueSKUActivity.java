/*
 * Connects a native game layer to Android platform services: Google Play billing, Google account
 * tokens, Play Games sign-in and quests, runtime permissions, push registration and device
 * identifiers. Native commands arrive as Bundles on mMessageHandler, and replies and events go
 * back through NativeBindings messages. Billing readiness is tracked by mIabHelper, mIabIsSetup
 * and mAwaitingIabSetup, which SetupIabHelper and its setup listener keep in step. Purchase
 * callbacks are matched to the single pending purchase held in mPurchaseUUID and mPurchaseSKU.
 * Token requests can pause on a GET_ACCOUNTS prompt or a consent activity, then resume from
 * onRequestPermissionsResult or onSKUActivityResult.
 */
package com.privera.android.horque;

import android.app.AlertDialog;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.provider.Settings;
import android.support.annotation.NonNull;
import android.telephony.TelephonyManager;
import android.util.Log;

import com.google.android.gms.ads.identifier.AdvertisingIdClient;
import com.google.android.gms.auth.GoogleAuthUtil;
import com.google.android.gms.auth.UserRecoverableAuthException;
import com.google.android.gms.common.api.GoogleApiClient;
import com.google.android.gms.games.Games;
import com.google.android.gms.games.Player;
import com.google.android.gms.games.quest.Quest;
import com.google.android.gms.games.quest.QuestUpdateListener;
import com.google.android.gms.gcm.GoogleCloudMessaging;
import com.google.android.gms.plus.Plus;
import com.google.example.games.basegameutils.BaseGameActivity;
import com.privera.android.horque.iab.IabHelper;
import com.privera.android.horque.iab.IabResult;
import com.privera.android.horque.iab.Inventory;
import com.privera.android.horque.iab.Purchase;
import com.privera.android.horque.iab.SkuDetails;
import com.privera.android.horque.thirdparty.AndroidGoogleGameServicesImpl;

import java.io.IOException;
import java.nio.charset.Charset;
import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;

/**
 * Quest completion reaches this activity through the QuestUpdateListener interface, which
 * onSignInSucceeded registers once Play Games sign-in is done.
 */
public class HorqueSKUActivity
        extends BaseGameActivity
        implements QuestUpdateListener
    {
    static final int RC_AUTHORIZATION = 555;
    private GoogleApiClient mGoogleApiClient;

    /**
     * True from the moment startSetup is called until its listener fires, so a second
     * SetupIabHelper call during that window does nothing.
     */
    private boolean mAwaitingIabSetup = false;
    /**
     * Set when an existing helper that never finished setup is thrown away, so a later successful
     * setup can report that billing has recovered.
     */
    private boolean mIabBadState = false;
    /**
     * Only the setup listener sets this true; every billing command and listener checks it
     * together with a non-null, valid helper.
     */
    private boolean mIabIsSetup = false;
    /**
     * Response code of the last setup failure that was reported, or 0 after a success. A repeated
     * failure with the same code is not reported again.
     */
    private int mIabInitError = 0;
    private IabHelper mIabHelper = null;
    /**
     * Developer payload of the purchase in flight, generated per COMMERCE_PURCHASE. Starting a new
     * purchase replaces it, so only the latest purchase can pass verifyDeveloperPayload.
     */
    private String mPurchaseUUID = "";
    /**
     * Purchases waiting for a native COMMERCE_CONSUME_PURCHASE, keyed by SKU. Filled by completed
     * consumable purchases and by the inventory recovery pass, and emptied per SKU by
     * mConsumeFinishedListener.
     */
    private Inventory mPurchasesToConsume = new Inventory();
    /**
     * Written by the background thread in QueryAdvertisingId and read on the caller's thread,
     * hence volatile. Empty means not fetched yet.
     */
    private volatile String mAdvertisingId = "";
    /**
     * Starts true, so tracking is treated as limited until a fetch succeeds.
     */
    private volatile boolean mLimitAdTracking = true;

    /**
     * Holds the native callback id and user data while the consent activity started with
     * RC_AUTHORIZATION is open; onSKUActivityResult reads them back.
     */
    private Bundle mActivityUserData = null;

    /**
     * SKU of the purchase in flight, read by the already-owned branch of
     * mPurchaseFinishedListener.
     */
    private volatile String mPurchaseSKU = "";

    private AndroidGoogleGameServicesImpl mGoogleGameServices = new AndroidGoogleGameServicesImpl();

    /**
     * Processes every native command: SKUProcessBundle first, then the registered MRBInterfaces
     * until one takes it.
     */
    final SKUMessageHandler mMessageHandler = new SKUMessageHandler();
    /**
     * CopyOnWriteArrayList iterates over a snapshot, so an MRBInterface may register or unregister
     * from inside RespondToMessage without disturbing the loop in handleMessage.
     */
    private final List<MRBInterface> mMRBInterfaces = new CopyOnWriteArrayList<MRBInterface>();
    /**
     * Toggled by onPause and onResume. VERIFY_GOOGLE_IABHELPER does not rebuild billing while this
     * is true.
     */
    private boolean mIsPaused = false;

    private final int PERMISSION_RESPONSE_STARTUP = 200;
    private final int PERMISSION_RESPONSE_GET_ACCOUNTS = 201;

    /**
     * At most one token request can wait for the GET_ACCOUNTS prompt. A second request made before
     * the answer replaces both this and lastScope, and only the newer callback is answered.
     */
    private TokenCallback lastTokenCallback = null;
    private String lastScope = "";

    /**
     * Always logs at error level. The dialog and the finish() call are each optional, and most
     * billing errors here pass true and false to show a dialog and keep the activity open.
     */
    public void Complain(String tag, String payload, boolean showDialog, boolean finish) {
        Log.e(tag, payload);
        if (showDialog) {
            new AlertDialog.Builder(this).setMessage(payload).setPositiveButton(android.R.string.ok, null).show();
        }
        if (finish) {
            finish();
        }
    }

    /**
     * The message is delivered later on the looper that owns mMessageHandler and is handled by
     * SKUMessageHandler.handleMessage.
     */
    protected void PostMessage(String msgid, long delay, Object... params) {
        mMessageHandler.PostMessage(msgid, delay, params);
    }

    public void LogError(int level, String tag, String identifier) {
        Log.e(tag, "[" + level + "] " + identifier);
    }

    public void LogKeyValue(String key, String value) {
        Log.i("Horque", key + ": " + value);
    }

    // Before API 23 permissions are granted at install.
    public boolean HasPermission(String permission) {
        return Build.VERSION.SDK_INT < Build.VERSION_CODES.M
                || checkSelfPermission(permission) == PackageManager.PERMISSION_GRANTED;
    }

    /**
     * Below API 23 nothing is requested and no onRequestPermissionsResult follows. Callers that
     * park work first, such as getClientToken, only get here when HasPermission is false, which
     * cannot happen below API 23.
     */
    public void RequestPermissions(final String[] permissions, final int response) {
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
            requestPermissions(permissions, response);
        }
    }

    /**
     * Maps the enum to a manifest permission name before checking it.
     */
    public boolean HasPermission(HORQUE_PERMISSION_TYPE permission) {
        return HasPermission(GetPermissionName(permission));
    }

    public enum HORQUE_PERMISSION_TYPE {
        ACCOUNTS,
        COURSE_LOCATION,
    }

    /**
     * Both enum constants are handled; the empty string is only the initial value.
     */
    private String GetPermissionName(HORQUE_PERMISSION_TYPE permission) {
        String safePermission = "";

        switch (permission) {
            case ACCOUNTS:
                safePermission = "android.permission.GET_ACCOUNTS";
                break;
            case COURSE_LOCATION:
                safePermission = "android.permission.ACCESS_COARSE_LOCATION";
                break;
        }
        return safePermission;
    }

    // Opens this app's details page in the system settings
    private void GotoSettings() {
        final Intent intent = new Intent(Settings.ACTION_APPLICATION_DETAILS_SETTINGS);
        intent.setData(Uri.fromParts("package", getPackageName(), null));
        startActivityForResult(intent, 666);
    }

    /**
     * On API 23 and up this is true when the user has denied the permission before without
     * choosing not to be asked again. Older versions always get false.
     */
    private boolean RequestIsVisibleAndRepeating(String permission) {
        boolean ret;
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
            ret = shouldShowRequestPermissionRationale(permission);
        } else {
            ret = false;
        }
        return ret;
    }

    public HorqueSKUActivity()
        {
        super();

        // request that super manage both Google Games and Google Plus
        setRequestedClients(3);
        }

    /**
     * Returns without waiting. The first call finds the id empty, starts a background fetch and
     * returns "". Later calls see the fetched value once that thread has stored it, and each call
     * made while the id is still empty starts another fetch.
     */
    protected String GetAdvertisingId()
        {
        if (mAdvertisingId.isEmpty())
            {
            QueryAdvertisingId();
            }

        return mAdvertisingId;
        }

    /**
     * Returns true, the field's default, until a background fetch has stored a real value.
     */
    protected Boolean IsAdTrackingLimited()
        {
        if (mAdvertisingId.isEmpty())
            {
            QueryAdvertisingId();
            }

        return mLimitAdTracking;
        }

    /**
     * True only when an active network exists and reports itself connected. The inventory listener
     * uses this to skip error dialogs while offline.
     */
    public boolean IsNetworkAvailable() {
        ConnectivityManager cm = (ConnectivityManager) getSystemService(CONNECTIVITY_SERVICE);
        NetworkInfo activeNetwork = cm.getActiveNetworkInfo();
        return activeNetwork != null && activeNetwork.isConnected();
    }

    /**
     * GoogleAuthUtil.getToken blocks, so it runs on its own thread. The Handler is created on the
     * calling thread, so the callback is posted back there and the caller needs a Looper. On
     * success token is set; on UserRecoverableAuthException requestAccess and intent are set
     * instead. Any other exception is logged and the callback runs with a null token, so the
     * caller still gets an answer.
     */
    private void GetClientTokenPermissioned(final String scope, final TokenCallback tokenCallback) {
        final Handler handler = new Handler();
        new Thread(new Runnable() {
        public void run() {
            try {
                String accountName = Plus.AccountApi.getAccountName(gmsGetApiClient());
                Log.d("Horque", "Attempting to get token for scope: " + scope);
                tokenCallback.token = GoogleAuthUtil.getToken(getApplicationContext(), accountName, scope);
                handler.post(tokenCallback);
            } catch (UserRecoverableAuthException userAuthEx) {
                tokenCallback.requestAccess = true;
                tokenCallback.intent = userAuthEx.getIntent();
                handler.post(tokenCallback);
            } catch (Exception e) {
                Log.d("Horque", "Unknown Exception getting Google Services token. ", e);
                handler.post(tokenCallback);
            }
        }}).start();
    }

    /**
     * With GET_ACCOUNTS held the token fetch starts at once. Otherwise the scope and callback are
     * parked and onRequestPermissionsResult either resumes the fetch or runs the callback with no
     * token.
     */
    public void getClientToken(String scope, TokenCallback callback) {
        if (HasPermission(android.Manifest.permission.GET_ACCOUNTS)) {
            GetClientTokenPermissioned(scope, callback);
        } else {
            lastScope = scope;
            lastTokenCallback = callback;

            RequestPermissions(new String[] {android.Manifest.permission.GET_ACCOUNTS},
                    PERMISSION_RESPONSE_GET_ACCOUNTS);
        }
    }

    /**
     * Asks for a server-side cross-client token with the games and plus.login scopes. The reply
     * always goes to native as GMS_CROSS_CLIENT_TOKEN_RECEIVED, carrying the caller's callbackId
     * and userData, either from here or after the consent activity returns.
     */
    public void getCrossClientToken(final long callbackId, final String userData) {
        getClientToken("oauth2:server:client_id:" + HorqueGameSwitches.HORQUE_GOOGLE_GAME_SERVICES_CLIENT_ID_SKY +
                        ":api_scope:https://www.googleapis.com/auth/games https://www.googleapis.com/auth/plus.login",
            new TokenCallback() {
                @Override
                public void run() {
                // requestAccess means the account needs the user's consent. The intent from the
                // exception is launched, and the flow continues in onSKUActivityResult under
                // RC_AUTHORIZATION.
                if (requestAccess) {
                    // If we got a request to permission and an intent, we need to start an activity and wait for the response.
                    mActivityUserData = new Bundle();
                    mActivityUserData.putLong("callback", callbackId);
                    mActivityUserData.putString("userData", userData);
                    startActivityForResult(intent, RC_AUTHORIZATION);
                } else {
                    // The cross-client token is passed into the GmsAuthTokenCallback, and an
                    // audience token is then fetched. Native first gets GMS_AUTHTOKEN_RECIEVED
                    // with the audience token, then the cross-client token. success is not read
                    // here, so the second message is sent either way.
                    getGmsAuthToken(new GmsAuthTokenCallback(callbackId, userData, token) {
                        @Override
                        public void run() {
                            NativeBindings.SendNativeMessage("GMS_CROSS_CLIENT_TOKEN_RECEIVED", callbackFunc, token, userData);
                        }
                    });
                }
                }});
    }

    /**
     * Carries the native callback id, user data and an already fetched token through the
     * audience-token request. getGmsAuthToken sets success before calling run.
     */
    abstract class GmsAuthTokenCallback implements Runnable {
        GmsAuthTokenCallback(long callbackFunc, String userData, String token) {
            this.callbackFunc = callbackFunc;
            this.userData = userData;
            this.token = token;
        }
        public long callbackFunc;
        public String userData;
        public String token;
        public boolean success;

        @Override
        public abstract void run();
    }
    /**
     * Needs GET_ACCOUNTS. Without it the callback runs at once on the calling thread with success
     * false, and no token is requested or sent to native.
     */
    public void getGmsAuthToken(final GmsAuthTokenCallback callback) {
        if (HasPermission(android.Manifest.permission.GET_ACCOUNTS)) {
            getClientToken("audience:server:client_id:" + HorqueGameSwitches.HORQUE_GOOGLE_GAME_SERVICES_CLIENT_ID_SKY,
                    new TokenCallback() {
                        @Override
                        public void run() {
                            // The token is null if the fetch threw. A consent request from this
                            // audience fetch is not followed up: requestAccess and intent are
                            // ignored, so the token is simply sent as it is.
                            NativeBindings.SendNativeMessage("GMS_AUTHTOKEN_RECIEVED", token);
                            if (callback != null) {
                                callback.success = true;
                                callback.run();
                            }
                        }
                    }
            );
        } else {
            // A null callback is allowed in both branches and just means no follow-up.
            if (callback != null) {
                callback.success = false;
                callback.run();
            }
        }
    }

    /**
     * Falls back to "" when Settings.Secure returns no ANDROID_ID.
     */
    public String BuildDeviceId() {
        String androidId = Settings.Secure.getString(getContentResolver(), Settings.Secure.ANDROID_ID);
        return androidId != null ? androidId : "";
    }

    // Empty when the phone state is not readable.
    public String GetIMEI() {
        try {
            String deviceImei = ((TelephonyManager) getSystemService(TELEPHONY_SERVICE)).getDeviceId();
            return deviceImei != null ? deviceImei : "";
        } catch (SecurityException e) {
            return "";
        }
    }

    public boolean IsPaused() {
        return mIsPaused;
    }

    public void RegisterForMRBMessages(MRBInterface intf) {
        mMRBInterfaces.add(intf);
    }

    public void UnregisterForMRBMessages(MRBInterface intf) {
        mMRBInterfaces.remove(intf);
    }

    /**
     * GetClientTokenPermissioned fills token, or requestAccess and intent, before posting run.
     * When every field is left at its default (null token, requestAccess false), the request
     * failed or was never made.
     */
    abstract class TokenCallback implements Runnable {
        @Override
        public abstract void run();
        public String token;
        public Intent intent;
        public boolean requestAccess;
    }

    /**
     * Registration runs on an AsyncTask background thread. NativeBindings.gcmRegId stays as it
     * was, "" after StaticInit, until register returns, and stays that way if register throws
     * IOException.
     */
    private void initGcmRegId(final Context context) {
        new AsyncTask<Void, Void, Void>() {
            @Override
            protected Void doInBackground(Void... voids) {
                GoogleCloudMessaging gcm = GoogleCloudMessaging.getInstance(context);
                if (gcm != null) {
                    try {
                        String gcm_reg_id = gcm.register(HorqueGameSwitches.HORQUE_GCM_ID);
                        Log.v("HorqueGCM", "New gcm_reg_id: " + gcm_reg_id);
                        NativeBindings.gcmRegId = gcm_reg_id;
                    } catch (IOException e) {
                        Log.e("HorqueGCM", "Couldn't get new reg id: " + e.toString());
                    }
                }
                return null;
            }
        }.execute(null, null, null);
    }

    /**
     * Keeps three flags in step: mAwaitingIabSetup blocks overlapping setups, mIabIsSetup marks a
     * usable helper, and mIabBadState records that a half-built helper was replaced. A helper that
     * is already set up is kept as is.
     */
    protected void SetupIabHelper()
        {
        // While a setup is pending this whole method is a no-op, so repeated
        // VERIFY_GOOGLE_IABHELPER messages cannot start parallel setups.
        if (!mAwaitingIabSetup)
            {
            mIabBadState = false;

            // A helper that exists but is not set up is disposed and rebuilt, and the replacement
            // is marked as coming from a bad state.
            if (mIabHelper != null)
                {
                if (mIabIsSetup)
                    {
                    return;
                    }

                mIabHelper.dispose();
                mIabHelper = null;
                mIabBadState = true;
                mIabIsSetup = false;
                }

            Log.d("Horque-Activity", "Creating IAB helper.");
            // Set before startSetup so that a re-entrant call made while setup is running sees it.
            mAwaitingIabSetup = true;
            String base64EncodedPublicKey = HorqueGameSwitches.HORQUE_GOOGLE_BILLING_KEY;

            mIabHelper = new IabHelper(this, base64EncodedPublicKey);
            Log.d("Horque-Activity", "Starting setup.");
            mIabHelper.startSetup(new IabHelper.OnIabSetupFinishedListener() {
                public void onIabSetupFinished(IabResult result) {
                    Log.d("Horque-Activity", "Setup finished.");
                    mAwaitingIabSetup = false;

                    if (!result.isSuccess()) {
                        // Reports only a new failure code. Example: two retries in a row that both
                        // fail with code 3 show one dialog and send one analytics event; a failure
                        // with code 5 afterwards is reported again.
                        if (mIabInitError != result.getResponse()) {
                            // Oh noes, there was a problem.
                            NativeBindings.SendNativeMessage("ANALYTIC_EVENT", "iab_error", "type", "billing_initialization_error", "code", Integer.toString(result.mResponseCode));
                            Complain("Horque-IabHelper", "In-app billing initialization error: " + result, true, false);
                            mIabInitError = result.getResponse();
                        }

                        // The helper is dropped on failure, so the next VERIFY_GOOGLE_IABHELPER or
                        // onResume retry builds a fresh one.
                        mIabHelper.dispose();
                        mIabHelper = null;
                        mIabIsSetup = false;
                    } else {
                        if (mIabBadState) // if IAB is coming back from a bad state, so they know to let players try again.
                        {
                            NativeBindings.SendNativeMessage("ANALYTIC_EVENT", "iab_error", "type", "init_bad_state");
                            Complain("Horque-IabHelper", "In-app billing inteface restored from bad state.", true, false);
                        }

                        // Clearing the stored code means a later failure, even with the same code,
                        // is reported again.
                        mIabInitError = 0;
                        mIabIsSetup = true;
                    }
                }
            });

            }
        }

    /**
     * Built as an activity field, so it is tied to the looper of the thread that creates the
     * activity, and every command runs there in the order it was posted.
     */
    protected class SKUMessageHandler extends Handler {
        /**
         * The delay is in milliseconds; 0 queues the message for the next pass of the looper.
         */
        public void PostMessage(String msgId, long delayMs, Object... params) {
            Message msg = obtainMessage();
            msg.setData(NativeBindings.BuildBundle(msgId, params));
            sendMessageDelayed(msg, delayMs);
        }

        @Override
        public void handleMessage(Message msg) {
            Bundle bundle = msg.getData();
            // Commands this class knows are consumed here. Anything else is offered to each
            // registered MRBInterface in order until one returns true, and a message no one
            // accepts is dropped.
            if (!SKUProcessBundle(bundle)) {
                for (MRBInterface intf : mMRBInterfaces) {
                    if (intf.RespondToMessage(bundle)) {
                        break;
                    }
                }
            }
        }

        /**
         * Reads the command from the "what" key and its arguments from "arg0", "arg1" and so on.
         * Returns true only for the commands matched below. A bundle without "what" returns false
         * and is still offered to the MRBInterfaces.
         */
        protected boolean SKUProcessBundle(Bundle message) {
            boolean ret = false;
            final String command = message.getString("what");
            if (command == null) return false;

            if (command.equals("VERIFY_GOOGLE_IABHELPER")) {
                ret = true;

                // Rebuilds billing only while in the foreground and only when the helper is
                // missing, not set up or no longer valid.
                if (!IsPaused() && (mIabHelper == null || !mIabIsSetup || !mIabHelper.isValid()))
                    SetupIabHelper();
            } else if (command.equals("COMMERCE_CHECK_AVAILABLE")) {
                ret = true;
                // Answers with whether a valid helper exists, without checking mIabIsSetup.
                NativeBindings.SendNativeMessage("COMMERCE_CHECK_AVAILABLE_COMPLETED", mIabHelper != null && mIabHelper.isValid());
            } else if (command.equals("COMMERCE_PRODUCT_INFO_REQUEST")) {
                ret = true;

                if (mIabHelper != null && mIabIsSetup && mIabHelper.isValid()) {
                    if (!mIabHelper.isBusy()) {
                        // arg0 holds the SKU count and arg1 to argN hold the SKUs. Example:
                        // arg0=2, arg1="a", arg2="b" gives the list [a, b]. Missing entries are
                        // skipped, so the list can be shorter than the count.
                        int sku_count = message.getInt("arg0");
                        List<String> skus = new ArrayList<String>(sku_count);
                        for (int i = 1; i <= sku_count; i++) {
                            String sku = message.getString("arg" + i);
                            if (sku != null) {
                                skus.add(sku);
                            }
                        }

                        mIabHelper.queryInventoryAsync(true, skus, mProductInfoInventoryListener);
                    } else {
                        Complain("Horque-IabHelper", "In-app billing already executing async operation.", true, false);
                    }
                } else {
                    // Schedules a billing rebuild one second later. This product request is not
                    // retried, and no COMMERCE_PRODUCT_INFO_REQUEST_COMPLETED is sent for it.
                    PostMessage("VERIFY_GOOGLE_IABHELPER", 1000);

                    Complain("Horque-IabHelper", "In-app billing inteface in bad state.", true, false);
                    NativeBindings.SendNativeMessage("ANALYTIC_EVENT", "iab_error", "type", "product_request_bad_state");
                }
            } else if (command.equals("COMMERCE_PURCHASE")) {
                ret = true;

                // Both the SKU and the new payload id are stored before any readiness check, so
                // they replace whatever an earlier purchase had set even if this one is cancelled
                // right away.
                final String product_to_buy = message.getString("arg0");
                mPurchaseSKU = product_to_buy;

                final String uuid = NativeBindings.GetUUID();
                mPurchaseUUID = uuid;

                // The generated id is handed back to native as the immediate result, so native can
                // match the later COMMERCE_PURCHASE_COMPLETED or COMMERCE_PURCHASE_CANCELED
                // message, which carries the same id.
                NativeBindings.PostNativeResult(uuid);

                if (mIabHelper != null && mIabIsSetup && mIabHelper.isValid()) {
                    if (mIabHelper.isServiceConnected()) {
                        if (!mIabHelper.isBusy()) {
                            // The uuid becomes the developer payload that verifyDeveloperPayload
                            // checks. 10001 is the request code that the helper's
                            // handleActivityResult receives later, through onSKUActivityResult.
                            mIabHelper.launchPurchaseFlow(HorqueSKUActivity.this, product_to_buy, 10001, mPurchaseFinishedListener, uuid);
                        } else {
                            Complain("Horque-IabHelper", "In-app billing already executing async operation.", true, false);
                            // Each failure branch cancels with the uuid. The last flag is true
                            // only in this busy case.
                            NativeBindings.SendNativeMessage("COMMERCE_PURCHASE_CANCELED", uuid, true, true);
                        }
                    } else {
                        NativeBindings.SendNativeMessage("ANALYTIC_EVENT", "iab_error", "type", "purchase_service_not_connected");
                        Complain("Horque-IabHelper", "In-app billing service not connected.", true, false);
                        NativeBindings.SendNativeMessage("COMMERCE_PURCHASE_CANCELED", uuid, true, false);
                    }
                } else {
                    NativeBindings.SendNativeMessage("ANALYTIC_EVENT", "iab_error", "type", "purchase_bad_state");
                    Complain("Horque-IabHelper", "In-app billing inteface in bad state.", true, false);
                    NativeBindings.SendNativeMessage("COMMERCE_PURCHASE_CANCELED", uuid, true, false);
                }
            } else if (command.equals("COMMERCE_CONSUME_PURCHASE")) {
                ret = true;

                String product_to_consume = message.getString("arg0");

                if (mIabHelper != null && mIabIsSetup && mIabHelper.isValid()) {
                    if (mIabHelper.isServiceConnected()) {
                        if (!mIabHelper.isBusy()) {
                            // Only SKUs recorded in mPurchasesToConsume can be consumed. Any other
                            // SKU gets the not-in-consume-map complaint and nothing is sent back.
                            Purchase p = mPurchasesToConsume.getPurchase(product_to_consume);
                            if (p != null) {
                                mIabHelper.consumeAsync(p, mConsumeFinishedListener);
                            } else {
                                NativeBindings.SendNativeMessage("ANALYTIC_EVENT", "iab_error", "type", "purchase_not_in_mPurchasesToConsume");
                                Complain("Horque-IabHelper", "In-app billing purchase not in consume map.", true, false);
                            }
                        } else {
                            Complain("Horque-IabHelper", "In-app billing already executing async operation.", true, false);
                        }
                    } else {
                        NativeBindings.SendNativeMessage("ANALYTIC_EVENT", "iab_error", "type", "consume_service_not_connected");
                        Complain("Horque-IabHelper", "In-app billing service not connected.", true, false);
                    }
                } else {
                    NativeBindings.SendNativeMessage("ANALYTIC_EVENT", "iab_error", "type", "consume_bad_state");
                    Complain("Horque-IabHelper", "In-app billing inteface in bad state.", true, false);
                }
            } else if (command.equals("GET_CROSS_CLIENT_TOKEN")) {
                ret = true;
                // arg0 is the native callback id and arg1 is opaque user data; both come back
                // unchanged in GMS_CROSS_CLIENT_TOKEN_RECEIVED.
                final long callbackId = message.getLong("arg0");
                final String userData = message.getString("arg1");

                getCrossClientToken(callbackId, userData);
            } else if (command.equals("GGS_HAS_PERMISSION")) {
                ret = true;
                int permissionEnumInt = message.getInt("arg0");
                // arg0 is the enum ordinal: 0 is ACCOUNTS and 1 is COURSE_LOCATION. It must be
                // within that range.
                HORQUE_PERMISSION_TYPE permissionEnum = HORQUE_PERMISSION_TYPE.values()[permissionEnumInt];

                NativeBindings.PostNativeResult(HasPermission(permissionEnum));
            } else if (command.equals("GOTO_SETTINGS")) {
                ret = true;

                GotoSettings();
            } else if (command.equals("PERMISSION_REQUEST_IS_VISIBLE_AND_REPEATING")) {
                ret = true;

                // Always asks about GET_ACCOUNTS, whatever permission native has in mind.
                NativeBindings.PostNativeResult(RequestIsVisibleAndRepeating(android.Manifest.permission.GET_ACCOUNTS));
            }

            return ret;
        }
    }

    /**
     * Resets the registration id to "" before the background registration, so native reads an
     * empty id until it completes.
     */
    protected void StaticInit() {
        // If we need to init gcm, get a reg id.
        if (HorqueGameSwitches.HORQUE_GCM == 1) {
            NativeBindings.gcmRegId = "";
            initGcmRegId(getApplicationContext());
        }
    }

    @Override
    protected void onCreate(Bundle savedInstanceState)
        {
        super.onCreate(savedInstanceState);

        // Billing setup starts before game services and permissions. Its result arrives later
        // through the setup listener.
        SetupIabHelper();

        mGoogleGameServices.OnCreate(this);

        // A grant is handled in onRequestPermissionsResult, which is where deviceId and imei are
        // filled in.
        RequestPermissions(new String[] {android.Manifest.permission.READ_PHONE_STATE}, PERMISSION_RESPONSE_STARTUP);

        Games.GamesOptions go = Games.GamesOptions.builder().build();
        mGoogleApiClient = new GoogleApiClient.Builder(this)
                .addApi(Games.API, go)
                .addScope(Games.SCOPE_GAMES)
                .build();
        }

    @Override
    protected void onDestroy()
        {
        super.onDestroy();

        // Disposing and clearing the helper makes the billing listeners return early if they fire
        // after destruction.
        if (mIabHelper != null)
            {
            mIabHelper.dispose();
            mIabHelper = null;
            }

        mGoogleGameServices.OnDestroy();
        }

    @Override
    public void onRequestPermissionsResult(int requestCode, @NonNull String[] permissions,
                                           @NonNull int[] grantResults) {
        super.onRequestPermissionsResult(requestCode, permissions, grantResults);
        // Records whether the parked token request was resumed, so the fallback below does not
        // answer it a second time.
        boolean calledCallback = false;

        // Only process the results if there are any.
        if (permissions.length > 0) {
            // Both request codes share one loop over the results. Results from any other code are
            // only logged.
            switch (requestCode) {
                // Permission requests sent to the default permissions callback we currently just process who responded.
                case PERMISSION_RESPONSE_STARTUP:
                case PERMISSION_RESPONSE_GET_ACCOUNTS:
                    for (int i = 0; i < permissions.length; i++) {
                        String permission = permissions[i];
                        if (grantResults[i] == PackageManager.PERMISSION_GRANTED) {
                            LogKeyValue(permission + "_permission", "granted");

                            // deviceId and imei are only set once READ_PHONE_STATE is granted.
                            // getDeviceId needs that permission, and without it GetIMEI returns
                            // "".
                            if (permission.equals(android.Manifest.permission.READ_PHONE_STATE)) {
                                NativeBindings.deviceId = BuildDeviceId();
                                NativeBindings.imei = GetIMEI();
                            } else if (permission.equals(android.Manifest.permission.GET_ACCOUNTS)) {
                                // In the GET_ACCOUNTS case we need to retry the pending token request.
                                if (requestCode == PERMISSION_RESPONSE_GET_ACCOUNTS) {
                                    // Resumes the parked request only when the grant answers the
                                    // GET_ACCOUNTS request itself, not the startup request.
                                    GetClientTokenPermissioned(lastScope, lastTokenCallback);
                                    calledCallback = true;
                                }
                            }
                        } else {
                            LogError(1, "Horque", "User Denied permission: " + permission);
                            LogKeyValue(permission + "_permission", "denied");

                            // Sent once for each denied permission, without naming which one; the
                            // name only goes to the log.
                            NativeBindings.SendNativeMessage("PERMISSION_REJECTED");
                        }
                    }
                    break;
                default:
                    Log.e("Horque", "ERROR: Uncaught permission callback response code!");
                    break;
            }
        }

        // If the parked request was not resumed (denied, or empty arrays when the prompt is
        // dismissed), its callback still runs with a null token and requestAccess false, so the
        // caller always gets an answer, and only once.
        if (!calledCallback && lastTokenCallback != null) {
            lastTokenCallback.run();
        }
        // Cleared on every result, so a late or repeated result cannot run the same callback
        // again.
        lastTokenCallback = null;
    }

    @Override
    protected void onStart()
        {
        super.onStart();
        }

    @Override
    protected void onPause()
        {
        super.onPause();
        // Blocks VERIFY_GOOGLE_IABHELPER from rebuilding billing until onResume.
        mIsPaused = true;
        }

    @Override
    protected void onResume()
        {
        super.onResume();
        mIsPaused = false;

        // When we come back to the foreground and Google Billing could be enabled, re-initialize IAB.
        // This will include retrying billing if there was an issue on startup.
        if (HorqueGameSwitches.HORQUE_GOOGLE_BILLING == 1)
            PostMessage("VERIFY_GOOGLE_IABHELPER", 1000);
        }

    /**
     * Routes an activity result in order: the RC_AUTHORIZATION consent flow, then the billing
     * helper when it is ready, then game services when nothing has claimed the result. The return
     * value tells the caller whether the result was claimed.
     */
    public boolean onSKUActivityResult(int requestCode, int resultCode, Intent data)
        {
        boolean handled = false;

        if (requestCode == RC_AUTHORIZATION) {
            handled = true;
            if (mActivityUserData != null || mActivityUserData != null) {
                long callbackId = 0;
                String userData = "";
                if (mActivityUserData != null) {
                    callbackId = mActivityUserData.getLong("callback");
                    userData = mActivityUserData.getString("userData");
                }
                // On RESULT_OK the intent's "authtoken" extra is taken as the cross-client token
                // and an audience token is then fetched, as in getCrossClientToken.
                if (resultCode == RESULT_OK) {
                    getGmsAuthToken(new GmsAuthTokenCallback(callbackId, userData, data.getStringExtra("authtoken")) {
                        @Override
                        public void run() {
                            NativeBindings.SendNativeMessage("GMS_CROSS_CLIENT_TOKEN_RECEIVED", callbackFunc, token, userData);
                        }
                    });
                } else {
                    // On refusal native still gets GMS_CROSS_CLIENT_TOKEN_RECEIVED with an empty
                    // token, so the pending callback id is answered.
                    NativeBindings.SendNativeMessage("ANALYTIC_EVENT", "iab_error", "type", "failed_auth", "result", Integer.toString(resultCode));
                    if (mActivityUserData != null) {
                        NativeBindings.SendNativeMessage("GMS_CROSS_CLIENT_TOKEN_RECEIVED", callbackId, "", userData);
                    }
                }
            }
        }

        // When billing is ready, the helper's own answer decides whether the result counts as
        // claimed.
        if(mIabHelper != null && mIabIsSetup && mIabHelper.isValid())
            {
            handled = mIabHelper.handleActivityResult(requestCode, resultCode, data);
            }

        if (!handled) {
            mGoogleGameServices.onActivityResult(requestCode, resultCode, data);
        }

        return handled;
        }

    /////////////////////////////////////////////////////////////////////////////////////////////////
    // Google Billing APIv3 Handler

    IabHelper.QueryInventoryFinishedListener mProductInfoInventoryListener = new IabHelper.QueryInventoryFinishedListener()
    {
    // Runs for COMMERCE_PRODUCT_INFO_REQUEST. It first replays owned consumable purchases to
    // native so they can be granted and consumed, then sends the SKU and price pairs.
    public void onQueryInventoryFinished(IabResult result, Inventory inventory)
        {
        // If the helper was disposed or lost its setup before this fired, the result is dropped
        // and native gets no completion message.
        if(mIabHelper == null || !mIabIsSetup || !mIabHelper.isValid())
            return;

        boolean fixup_unconsumed_iap = false;

        if (result.isFailure())
            {
            // handle error
            if (IsNetworkAvailable()) {
                // The dialog and analytics event appear only while a network is connected, so
                // offline query failures are silent.
                Complain("Horque-IabHelper", "In-app billing inventory query error: " + result, true, false);
                NativeBindings.SendNativeMessage("ANALYTIC_EVENT", "iab_error", "type", "inventory_query_error", "code", Integer.toString(result.mResponseCode));
            }
            }
        else
            {
            // Owned consumables left over from earlier sessions are recovered: each is stored for
            // a later COMMERCE_CONSUME_PURCHASE and reported again as COMMERCE_PURCHASE_COMPLETED.
            for (String sku : inventory.getAllOwnedSkus())
                {
                // An owned SKU without purchase data falls to the else branch and is reported as
                // unrecoverable.
                if(!fixup_unconsumed_iap && inventory.hasPurchase(sku))
                    {
                    Purchase purchase_to_recover = inventory.getPurchase(sku);
                    Log.d("Horque-IabHelper", "Owned SKUs: " + sku);

                    // Owned non-consumable SKUs are neither stored nor reported here.
                    if(fixup_unconsumed_iap || NativeBindings.IsConsumable(sku))
                        {
                        Log.d("Horque-IabHelper", "Owned SKUs to consume: " + sku);
                        mPurchasesToConsume.addPurchase(purchase_to_recover);
                        NativeBindings.SendNativeMessage("COMMERCE_PURCHASE_COMPLETED", purchase_to_recover.getSku(), purchase_to_recover.getDeveloperPayload(), purchase_to_recover.getOriginalJson(), purchase_to_recover.getSignature());
                        NativeBindings.SendNativeMessage("ANALYTIC_EVENT", "iab_error", "type", "fixup_unconsumed_iap");
                        }
                    }
                else
                    {
                    Complain("Horque-IabHelper", "SKU: " + sku + " with no purchase data to recover!", true, false);
                    NativeBindings.SendNativeMessage("ANALYTIC_EVENT", "iab_error", "type", "no_purchase_recover_data");
                    }
                }

            // Flattened as SKU, price, SKU, price. Example: two products give [sku1, price1, sku2,
            // price2], four strings.
            List<String> product_info = new ArrayList<String>();
            for (SkuDetails sku_details: inventory.mSkuMap.values())
                {
                product_info.add(sku_details.getSku());
                product_info.add(sku_details.getPrice());
                }
            // The cast to Object[] makes each string its own vararg argument instead of passing a
            // single array argument.
            String[] product_info_arr = product_info.toArray(new String[product_info.size()]);
            NativeBindings.SendNativeMessage("COMMERCE_PRODUCT_INFO_REQUEST_COMPLETED", (Object[]) product_info_arr);
            }
        }
    };

    // Callback for when a purchase is finished
    IabHelper.OnIabPurchaseFinishedListener mPurchaseFinishedListener = new IabHelper.OnIabPurchaseFinishedListener()
    {
    // Every outcome except success sends COMMERCE_PURCHASE_CANCELED. Success sends
    // COMMERCE_PURCHASE_COMPLETED only after the payload matches mPurchaseUUID.
    public void onIabPurchaseFinished(IabResult result, Purchase purchase)
        {
        // A purchase that finishes after billing was torn down is dropped here, and native gets
        // neither completion nor cancellation.
        if(mIabHelper == null || !mIabIsSetup || !mIabHelper.isValid())
            return;

        // -1005: purchase cancelled by the user
        if (result.getResponse() == -1005)
            {
            String response = IabHelper.getResponseDesc(result.mResponseCode);
            NativeBindings.SendNativeMessage("COMMERCE_PURCHASE_CANCELED", mPurchaseUUID, false, false);
            NativeBindings.SendNativeMessage("ANALYTIC_EVENT", "iab_error", "type", "purchasing_cancelled", "response", response);
            }
        else if (result.isFailure())
            {
            // 7: item already owned
            if (result.mResponseCode == 7)
                {
                // For an already-owned SKU with a stored purchase, that purchase is consumed and
                // its details are sent as COMMERCE_ITEM_ALREADY_OWNED_ERROR. The cancellation
                // below is sent in every case.
                Purchase myPurchase = mPurchasesToConsume.getPurchase(mPurchaseSKU);
                if(myPurchase != null)
                    {
                    // This consume uses its own listener instead of mConsumeFinishedListener, so
                    // no error dialog or analytics event follows a failed consume here.
                    mIabHelper.consumeAsync(myPurchase, new IabHelper.OnConsumeFinishedListener()
                    {
                    @Override
                    public void onConsumeFinished(Purchase purchase, IabResult result)
                        {
                        Log.d("TAG", "Result: " + result);
                        if (purchase != null)
                            {
                            NativeBindings.SendNativeMessage("COMMERCE_ITEM_ALREADY_OWNED_ERROR", mPurchaseSKU, mPurchaseUUID, purchase.getItemType(), purchase.getOrderId(), purchase.getPackageName(), purchase.getPurchaseTime(), purchase.getPurchaseState(), purchase.getDeveloperPayload(), purchase.getToken(), purchase.getOriginalJson(), purchase.getSignature(), purchase.isAutoRenewing());
                            }
                        }
                    });
                    }
                }

            // Reached for every failure code other than -1005, including 7 after the consume above
            // has started.
            Complain("Horque-IabHelper", "In-app billing purchasing error: " + result, true, false);
            NativeBindings.SendNativeMessage("COMMERCE_PURCHASE_CANCELED", mPurchaseUUID, true, false);
            NativeBindings.SendNativeMessage("ANALYTIC_EVENT", "iab_error", "type", "billing_purchasing_error", "code", Integer.toString(result.mResponseCode));
            }
        else if (!verifyDeveloperPayload(purchase))
            {
            // A purchase whose payload differs from mPurchaseUUID is rejected, and it is not
            // stored for consumption.
            Complain("Horque-IabHelper", "In-app billing purchasing error: verification failed.", true, false);
            // The cancellation carries the purchase's own payload, which differs from
            // mPurchaseUUID in this branch.
            NativeBindings.SendNativeMessage("COMMERCE_PURCHASE_CANCELED", purchase.getDeveloperPayload(), true, false);
            NativeBindings.SendNativeMessage("ANALYTIC_EVENT", "iab_error", "type", "payload_verification_failed");
            }
        else
            {
            // Only consumables are stored, so only they can be consumed later through
            // COMMERCE_CONSUME_PURCHASE.
            if(NativeBindings.IsConsumable(purchase.getSku()))
                {
                mPurchasesToConsume.addPurchase(purchase);
                }
            NativeBindings.SendNativeMessage("COMMERCE_PURCHASE_COMPLETED", purchase.getSku(), purchase.getDeveloperPayload(), purchase.getOriginalJson(), purchase.getSignature());
            }
        }
    };

    // Called when consumption is complete
    IabHelper.OnConsumeFinishedListener mConsumeFinishedListener = new IabHelper.OnConsumeFinishedListener()
    {
    // Runs for COMMERCE_CONSUME_PURCHASE. Native gets no success message; only a failure produces
    // analytics and a dialog.
    public void onConsumeFinished(Purchase purchase, IabResult result)
        {
        if(mIabHelper == null || !mIabIsSetup || !mIabHelper.isValid())
            return;

        if(mPurchasesToConsume != null)
            {
            // The entry is erased whether or not the consume succeeded. After a failure the SKU
            // can only be consumed again once an inventory query adds it back.
            mPurchasesToConsume.erasePurchase(purchase.getSku());
            }

        if (result.isSuccess())
            {
            Log.d("Horque-IabHelper", "Consumption successful.");
            }
        else
            {
            NativeBindings.SendNativeMessage("ANALYTIC_EVENT", "iab_error", "type", "billing_consuming_error", "code", Integer.toString(result.mResponseCode));
            Complain("Horque-IabHelper", "In-app billing consuming error: " + result, true, false);
            }

        Log.d("Horque-IabHelper", "End consumption flow.");
        }
    };

    /**
     * Example: a purchase started with uuid X and returning payload X passes. If another
     * COMMERCE_PURCHASE has replaced mPurchaseUUID in the meantime, it fails.
     */
    boolean verifyDeveloperPayload(Purchase p)
        {
        if(p == null)
            return false;

        String payload = p.getDeveloperPayload();
        return mPurchaseUUID.equals(payload);
        }

    /////////////////////////////////////////////////////////////////////////////////////////////////
    // Google Games API handler

    @Override
    public void onSignInFailed()
        {
        }

    @Override
    public void onSignInSucceeded()
        {
        // A null current player is sent to native as an empty display name.
        Player currentPlayer = Games.Players.getCurrentPlayer(gmsGetApiClient());
        NativeBindings.GoogleGameServicesSignedIn(Games.Players.getCurrentPlayerId(gmsGetApiClient()),
                currentPlayer != null ? currentPlayer.getDisplayName() : "");
        // Registers this activity so onQuestCompleted fires for quests finished while signed in.
        Games.Quests.registerQuestUpdateListener(gmsGetApiClient(), this);
        NativeBindings.SendNativeMessage("GOOGLE_GAME_SERVICES_SIGNED_IN");
        }

    @Override
    public void onSignOutCompleted()
        {
        NativeBindings.GoogleGameServicesSignedOut();
        NativeBindings.SendNativeMessage("GOOGLE_GAME_SERVICES_SIGNED_OUT");
        }

    /**
     * Returns the client the base activity manages, which is the one sign-in, sign-out and token
     * lookups use.
     */
    public GoogleApiClient gmsGetApiClient()
        {
        return getApiClient();
        }

    public void gmsSignIn()
        {
        beginUserInitiatedSignIn();
        }

    public void gmsSignOut()
        {
        // Sign-out is skipped when the client is not connected, so onSignOutCompleted and its
        // native message do not follow in that case.
        if(gmsGetApiClient().isConnected())
            signOut();
        }

    public boolean gmsIsSignedIn()
        {
        return isSignedIn();
        }

    /////////////////////////////////////////////////////////////////////////////////////////////////
    // Google Quests API handler

    public void onQuestCompleted(Quest quest)
        {
        // The milestone's reward bytes are decoded as UTF-8 and passed to native together with the
        // quest id.
        String rewardData = new String(quest.getCurrentMilestone().getCompletionRewardData(), Charset.forName("UTF-8"));
        NativeBindings.GoogleGameServicesQuestComplete(quest.getQuestId(), rewardData);
        }

    /**
     * Fetches on a new thread each time it is called. Results reach GetAdvertisingId and
     * IsAdTrackingLimited only through the volatile fields.
     */
    protected void QueryAdvertisingId()
        {
        Runnable fetch_task = new Runnable()
            {
            @Override
            public void run()
                {
                // adInfo stays null when getAdvertisingIdInfo throws, and both fields then keep
                // their previous values.
                AdvertisingIdClient.Info adInfo = null;
                try
                    {
                    adInfo = AdvertisingIdClient.getAdvertisingIdInfo(HorqueSKUActivity.this);
                    }
                catch (IOException e)
                    {
                    // Error connecting to Google Play services; leave the id unset.
                    }
                catch (Exception e)
                    {
                    // Any other failure also leaves the id unset.
                    }

                // The id and the tracking flag are written together, and only after a successful
                // fetch.
                if(adInfo != null)
                    {
                    mAdvertisingId = adInfo.getId();
                    mLimitAdTracking = adInfo.isLimitAdTrackingEnabled();
                    }
                }
            };

        // The thread is not joined, so the caller returns before the fetch ends.
        new Thread(fetch_task).start();
        }

    }
