// Stand-in for the Swrve SDK's SwrveConfig: plain settings.
package com.swrve.sdk.config;

public class SwrveConfig {
	public long newSessionInterval;
	public boolean talkEnabled;
	public String senderId, userId;

	public void setNewSessionInterval(long interval) {
		newSessionInterval = interval;
	}

	public void setTalkEnabled(boolean enabled) {
		talkEnabled = enabled;
	}

	public void setSenderId(String id) {
		senderId = id;
	}

	public boolean isPushEnabled() {
		return senderId != null && !senderId.isEmpty();
	}

	public void setUserId(String id) {
		userId = id;
	}
}
