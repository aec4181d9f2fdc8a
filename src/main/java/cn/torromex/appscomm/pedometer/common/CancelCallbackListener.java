/*
 * Dialog button handler that always dismisses the dialog first and then calls the optional cancel
 * callback; with a null callback the click only closes the dialog.
 */
package cn.torromex.appscomm.pedometer.common;

import android.content.DialogInterface;

final class CancelCallbackListener implements DialogInterface.OnClickListener {
	final DialogHelper.CancelCallback callback;

	CancelCallbackListener(DialogHelper.CancelCallback callback) {
		this.callback = callback;
	}

	@Override
	public void onClick(DialogInterface dialog, int which) {
		dialog.dismiss();
		if (callback != null) {
			callback.onClickCancel();
		}

	}
}
