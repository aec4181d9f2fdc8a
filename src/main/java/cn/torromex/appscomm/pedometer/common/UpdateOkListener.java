/*
 * OK handler for the force-update dialog; it calls the callback, which must be non-null, and the
 * AlertDialog closes itself after the click.
 */
package cn.torromex.appscomm.pedometer.common;

import android.content.DialogInterface;

final class UpdateOkListener implements DialogInterface.OnClickListener {
	final DialogHelper.OkCallback callback;

	UpdateOkListener(DialogHelper.OkCallback callback) {
		this.callback = callback;
	}

	@Override
	public void onClick(DialogInterface dialog, int which) {
		callback.onClickOK();
	}
}
