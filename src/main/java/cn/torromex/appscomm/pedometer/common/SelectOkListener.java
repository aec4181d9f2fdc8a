/*
 * Positive-button handler for showConfirmDialog; it calls the OK callback, which must be non-null,
 * and the AlertDialog closes itself.
 */
package cn.torromex.appscomm.pedometer.common;

import android.content.DialogInterface;

final class SelectOkListener implements DialogInterface.OnClickListener {
	final DialogHelper.OkCallback callback;

	SelectOkListener(DialogHelper.OkCallback callback) {
		this.callback = callback;
	}

	@Override
	public void onClick(DialogInterface dialog, int which) {
		callback.onClickOK();
	}
}
