/*
 * Forwards a click on any button of the dialog it is attached to into the connection manager's
 * confirm handler, ignoring which button.
 */
package cn.torromex.appscomm.pedometer.bluetooth;

import android.content.DialogInterface;

class DialogClickListener implements DialogInterface.OnClickListener {

    final ConnectionManager controller;

    DialogClickListener(ConnectionManager controller) {
        this.controller = controller;
    }

    @Override
    public void onClick(DialogInterface dialog, int which) {
        controller.onDialogConfirm();
    }

}
