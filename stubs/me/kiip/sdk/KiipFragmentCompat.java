// Stand-in for the Kiip SDK's KiipFragmentCompat: shows poptarts on its activity.
package me.kiip.sdk;

import android.content.DialogInterface;
import android.support.v4.app.Fragment;

public class KiipFragmentCompat extends Fragment {
	private DialogInterface.OnDismissListener onDismiss;

	public void setOnDismissListener(DialogInterface.OnDismissListener listener) {
		onDismiss = listener;
	}

	// Nothing to show for a null poptart or while detached.
	public void showPoptart(Poptart poptart) {
		if (poptart != null && getActivity() != null) poptart.show(getActivity(), onDismiss);
	}
}
