// Stand-in for the Kiip SDK's Poptart: the reward screen, a plain Dialog with a claim button.
package me.kiip.sdk;

import android.app.Dialog;
import android.content.Context;
import android.content.DialogInterface;
import android.widget.Button;
import java.util.UUID;

public class Poptart {
	final Kiip kiip;
	final String momentId, currency;
	final int amount;

	Poptart(Kiip kiip, String momentId, String currency, int amount) {
		this.kiip = kiip;
		this.momentId = momentId;
		this.currency = currency;
		this.amount = amount;
	}

	// Claiming pays the reward to the content listener under a fresh transaction id, then closes.
	void show(Context context, DialogInterface.OnDismissListener onDismiss) {
		final Dialog dialog = new Dialog(context);
		dialog.setTitle(amount + " " + currency);
		Button claim = new Button(context);
		claim.setText("Claim");
		claim.setOnClickListener(v -> {
			if (kiip.contentListener != null)
				kiip.contentListener.onContent(kiip, UUID.randomUUID().toString(), amount, currency, momentId);
			dialog.dismiss();
		});
		dialog.setContentView(claim);
		dialog.setOnDismissListener(onDismiss);
		dialog.show();
	}
}
