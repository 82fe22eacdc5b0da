// Stand-in for the Swrve SDK's ISwrveCustomButtonListener.
package com.swrve.sdk.messaging;

public interface ISwrveCustomButtonListener {
	void onAction(String action);
}
