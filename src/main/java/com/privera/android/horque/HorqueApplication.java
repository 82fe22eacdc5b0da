/*
 * Initializes the Helpshift and Kiip bridges once per process, before any activity exists; the
 * activity's later OnCreate calls build on this.
 */
package com.privera.android.horque;

import android.app.Application;

import com.privera.android.horque.thirdparty.AndroidHelpshiftImpl;
import com.privera.android.horque.thirdparty.AndroidKiipImpl;

/**
 * Sets up the SDKs that live as long as the process.
 */
public class HorqueApplication extends Application
{
	@Override
	public void onCreate()
	{
		super.onCreate();

		AndroidHelpshiftImpl.Init(this);
		AndroidKiipImpl.Init(this);
	}
}
