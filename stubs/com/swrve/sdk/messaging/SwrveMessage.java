// Stand-in for the Swrve SDK's SwrveMessage: a campaign's event and custom button action.
package com.swrve.sdk.messaging;

public class SwrveMessage {
	public final String event, action;

	public SwrveMessage(String event, String action) {
		this.event = event;
		this.action = action;
	}
}
