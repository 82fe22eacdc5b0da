// Stand-in for the Kiip SDK's Kiip: session, user and moments kept in memory; rewards come from host data.
package me.kiip.sdk;

import android.app.Application;
import java.util.HashMap;
import java.util.Map;

public class Kiip {
	public interface Callback {
		void onFinished(Kiip kiip, Poptart poptart);
		void onFailed(Kiip kiip, Exception exception);
	}

	public interface OnContentListener {
		void onContent(Kiip kiip, String transactionId, int quantity, String currency, String presentingTag);
	}

	/** Host data: momentId -> (currency, amount) of its reward. */
	public static Map<String, Map.Entry<String, Integer>> rewards = new HashMap<>();
	/** The instance made by init; null before. */
	public static Kiip instance;

	public final String appKey, appSecret;
	public String userId;
	public boolean sessionRunning;
	OnContentListener contentListener;

	private Kiip(String appKey, String appSecret) {
		this.appKey = appKey;
		this.appSecret = appSecret;
	}

	public static void init(Application app, String appKey, String appSecret) {
		instance = new Kiip(appKey, appSecret);
	}

	public static Kiip getInstance() {
		return instance;
	}

	/**
	 * This stub calls back at once with a null poptart and never calls onFailed, unlike the Kiip
	 * SDK, which contacts its server first.
	 */
	public void startSession(Callback callback) {
		sessionRunning = true;
		if (callback != null) callback.onFinished(this, null);
	}

	public void endSession(Callback callback) {
		sessionRunning = false;
		if (callback != null) callback.onFinished(this, null);
	}

	public void setOnContentListener(OnContentListener listener) {
		contentListener = listener;
	}

	public void setUserId(String userId) {
		this.userId = userId;
	}

	public void saveMoment(String momentId, Callback callback) {
		if (!sessionRunning) {
			callback.onFailed(this, new IllegalStateException("no Kiip session running"));
			return;
		}
		Map.Entry<String, Integer> reward = rewards.get(momentId);
		callback.onFinished(this, reward == null ? null : new Poptart(this, momentId, reward.getKey(), reward.getValue()));
	}
}
