/*
 * Consumes every back-key event and closes the dialog only when the Builder's cancelable flag is
 * set; for any other key it returns that same flag, so other keys are consumed only when the
 * dialog is cancelable.
 */
package cn.torromex.appscomm.pedometer.common;

import android.content.DialogInterface;
import android.view.KeyEvent;

class DialogKeyListener implements DialogInterface.OnKeyListener {

	final CustomDialog.Builder builder;
	final CustomDialog dialog;

	DialogKeyListener(CustomDialog.Builder builder, CustomDialog dialog) {
		this.builder = builder;
		this.dialog = dialog;
	}

	@Override
	public boolean onKey(DialogInterface dialog, int keyCode, KeyEvent event) {
		switch (event.getKeyCode()) {
		case KeyEvent.KEYCODE_BACK:
			if (builder.cancelable) {
				this.dialog.dismiss();
			}
			return true;

		default:
			break;
		}
		return builder.cancelable;
	}

}
