/*
 * Push handling all comes from SwrveGcmIntentService; this subclass gives the service its name and
 * package within the game, with OnCreate taking the activity.
 */
package com.privera.android.horque.thirdparty;

import com.privera.android.horque.HorqueActivity;
import com.swrve.sdk.gcm.SwrveGcmIntentService;

/**
 * Swrve's GCM intent service as the game declares it: it turns each push into a notification that
 * opens the game, whose new intent hands the push to Swrve.
 */
public class AndroidSwrveGcmIntentServiceImpl extends SwrveGcmIntentService
{
	public void OnCreate(HorqueActivity activity)
	{
	}
}
