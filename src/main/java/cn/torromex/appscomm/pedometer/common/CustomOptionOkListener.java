/*
 * Click handler that calls the option callback's OK method and does no dismissing itself; a null
 * callback makes the click throw.
 */
package cn.torromex.appscomm.pedometer.common;

import android.content.DialogInterface;

final class CustomOptionOkListener implements DialogInterface.OnClickListener {
	final DialogHelper.OptionCallback callback;

	CustomOptionOkListener(DialogHelper.OptionCallback callback) {
		this.callback = callback;
	}

	@Override
	public void onClick(DialogInterface dialog, int which) {
		callback.onClickOK();
	}
}
