// Stand-in for the Swrve SDK's ISwrvePushNotificationListener.
package com.swrve.sdk.gcm;

import android.os.Bundle;

public interface ISwrvePushNotificationListener {
	void onPushNotification(Bundle notification);
}
