/*
 * Negative-button handler for showOptionDialog that calls the option callback's cancel method; a
 * null callback throws on click.
 */
package cn.torromex.appscomm.pedometer.common;

import android.content.DialogInterface;

final class OptionCancelListener implements DialogInterface.OnClickListener {
	final DialogHelper.OptionCallback callback;

	OptionCancelListener(DialogHelper.OptionCallback callback) {
		this.callback = callback;
	}

	@Override
	public void onClick(DialogInterface dialog, int which) {
		callback.onClickCancel();
	}
}
