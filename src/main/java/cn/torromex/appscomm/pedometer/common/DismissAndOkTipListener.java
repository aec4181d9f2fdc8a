/*
 * Positive handler for the single-button dialog: it closes the dialog first and then runs the
 * optional OK callback, so the callback sees a dialog that is already dismissed.
 */
package cn.torromex.appscomm.pedometer.common;

import android.content.DialogInterface;

final class DismissAndOkTipListener implements DialogInterface.OnClickListener {
	final DialogHelper.OkCallback callback;

	DismissAndOkTipListener(DialogHelper.OkCallback callback) {
		this.callback = callback;
	}

	@Override
	public void onClick(DialogInterface dialog, int which) {
		dialog.dismiss();
		if (callback != null) {
			callback.onClickOK();
		}

	}
}
