/*
 * Click handler that ignores which button fired and calls the option callback's cancel method; the
 * callback must be non-null, or the click throws.
 */
package cn.torromex.appscomm.pedometer.common;

import android.content.DialogInterface;

final class CustomOptionCancelListener implements DialogInterface.OnClickListener {
	final DialogHelper.OptionCallback callback;

	CustomOptionCancelListener(DialogHelper.OptionCallback callback) {
		this.callback = callback;
	}

	@Override
	public void onClick(DialogInterface dialog, int which) {
		callback.onClickCancel();
	}
}
