/*
 * View click handler that turns a plain button click into the DialogInterface callback, passing
 * the dialog and BUTTON_POSITIVE; it reads the listener from the Builder at click time.
 */
package cn.torromex.appscomm.pedometer.common;

import android.content.DialogInterface;
import android.view.View;

class PositiveClickListener implements View.OnClickListener {

	final CustomDialog.Builder builder;
	final CustomDialog dialog;

	PositiveClickListener(CustomDialog.Builder builder, CustomDialog dialog) {
		this.builder = builder;
		this.dialog = dialog;
	}

	@Override
	public void onClick(View v) {
		builder.positiveListener.onClick(dialog, DialogInterface.BUTTON_POSITIVE);
	}
}
