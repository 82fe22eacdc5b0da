/*
 * Launcher activity that passes lifecycle callbacks on to the five third-party bridges and routes
 * activity results into billing. The bridges are built when the activity is constructed. onCreate
 * registers the activity with NativeBindings, runs the superclass, calls each bridge's OnCreate,
 * then StaticInit. Shutdown-side callbacks (pause, stop, destroy) call the bridges before super;
 * start-side callbacks call them after super.
 */
package com.privera.android.horque;

import android.content.Intent;
import android.os.Bundle;

import com.privera.android.horque.thirdparty.AndroidHelpshiftImpl;
import com.privera.android.horque.thirdparty.AndroidKiipImpl;
import com.privera.android.horque.thirdparty.AndroidKochavaImpl;
import com.privera.android.horque.thirdparty.AndroidSupersonicImpl;
import com.privera.android.horque.thirdparty.AndroidSwrveImpl;

/**
 * The launcher activity. Native commands reach it through NativeBindings.SendJavaMessage; it
 * creates the third-party bridges and hands its lifecycle on to them.
 */
public class HorqueActivity extends HorqueSKUActivity
    {
    private AndroidHelpshiftImpl mHelpshift = new AndroidHelpshiftImpl();
    private AndroidKiipImpl mKiip = new AndroidKiipImpl();
    private AndroidKochavaImpl mKochava = new AndroidKochavaImpl();
    private AndroidSupersonicImpl mSupersonic = new AndroidSupersonicImpl();
    private AndroidSwrveImpl mSwrve = new AndroidSwrveImpl();

    @Override
    protected void onCreate(Bundle savedInstanceState)
        {
        // Set first, so from here on NativeBindings.SendJavaMessage dispatches to this activity's
        // handler; a newer activity replaces the reference when it is created.
        NativeBindings.sActivity = this;
        super.onCreate(savedInstanceState);

        mHelpshift.OnCreate(this, savedInstanceState);
        mKiip.OnCreate(this, savedInstanceState);
        mKochava.OnCreate(this, savedInstanceState);
        mSupersonic.OnCreate(this, savedInstanceState);
        mSwrve.OnCreate(this, savedInstanceState);

        // StaticInit runs only after every bridge has had its OnCreate.
        StaticInit();
        }

    @Override
    protected void onDestroy()
        {
        // Bridges are torn down while the activity is still alive, before super.onDestroy.
        mHelpshift.OnDestroy();
        mKiip.OnDestroy();
        mKochava.OnDestroy();
        mSwrve.OnDestroy();

        super.onDestroy();
        }

    @Override
    protected void onStart()
        {
        super.onStart();
        mKiip.OnStart();
        }

    @Override
    protected void onStop()
        {
        mKiip.OnStop();
        super.onStop();
        }

    @Override
    protected void onPause()
        {
        // Bridges pause before the superclass and resume after it, the reverse order of onResume.
        mKochava.OnPause();
        mSupersonic.OnPause();
        mSwrve.OnPause();
        super.onPause();
        }

    @Override
    protected void onResume()
        {
        super.onResume();
        mKochava.OnResume();
        mSupersonic.OnResume();
        mSwrve.OnResume();
        }

    @Override
    public void onLowMemory()
        {
        super.onLowMemory();
        mSwrve.OnLowMemory();
        }

    @Override
    protected void onNewIntent(Intent intent)
        {
        super.onNewIntent(intent);
        // setIntent replaces the stored intent, so later getIntent calls see this one, not the
        // launch intent.
        setIntent(intent);
        mSwrve.OnNewIntent(intent);
        }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data)
        {
        super.onActivityResult(requestCode, resultCode, data);
        // Results of the buy screen started by IabHelper.launchPurchaseFlow arrive here with its
        // request code and go on through onSKUActivityResult.
        onSKUActivityResult(requestCode, resultCode, data);
        }
    }
