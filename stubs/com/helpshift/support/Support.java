// Stand-in for the Helpshift SDK's Support: the FAQ and conversation screens are plain Dialogs.
package com.helpshift.support;

import android.app.Activity;
import android.app.Dialog;
import android.widget.TextView;
import com.helpshift.HelpshiftUser;
import com.helpshift.delegate.AuthenticationFailureReason;
import java.io.File;
import java.util.Map;

public class Support {
	/**
	 * This stub only ever calls sessionBegan and sessionEnded, unlike the Helpshift SDK, which
	 * also reports conversations, replies, surveys, notifications, failed authentication and
	 * attachments through this interface.
	 */
	public interface Delegate {
		void newConversationStarted(String newConversationMessage);
		void userRepliedToConversation(String newMessage);
		void userCompletedCustomerSatisfactionSurvey(int rating, String feedback);
		void didReceiveNotification(int newMessageCount);
		void sessionBegan();
		void sessionEnded();
		void conversationEnded();
		void authenticationFailed(HelpshiftUser user, AuthenticationFailureReason reason);
		void displayAttachmentFile(File attachmentFile);
	}

	public enum EnableContactUs { ALWAYS, AFTER_VIEWING_FAQS }

	/** Host data: unread message count. */
	public static int notificationCount;
	/** Config of the last screen shown. */
	public static Map<String, Object> shownConfig;
	private static Delegate delegate;

	public static void setDelegate(Delegate d) {
		delegate = d;
	}

	public static void showFAQs(Activity activity, Map<String, Object> config) {
		show(activity, "FAQ", String.valueOf(config), config);
	}

	public static void showConversation(Activity activity, Map<String, Object> config) {
		Object prefill = config == null ? null : config.get("conversationPrefillText");
		show(activity, "Conversation", String.valueOf(prefill != null ? prefill : config), config);
	}

	public static int getNotificationCount() {
		return notificationCount;
	}

	// Session begins when shown and ends when the dialog is dismissed or cancelled.
	private static void show(Activity activity, String title, String text, Map<String, Object> config) {
		shownConfig = config;
		Dialog dialog = new Dialog(activity);
		dialog.setTitle(title);
		TextView view = new TextView(activity);
		view.setText(text);
		dialog.setContentView(view);
		dialog.setOnDismissListener(d -> {
			if (delegate != null) delegate.sessionEnded();
		});
		dialog.show();
		if (delegate != null) delegate.sessionBegan();
	}
}
