/*
 * Passes every broadcast it receives to the connection manager's service-event handler, whatever
 * the action. Any exception the handler throws is caught and its stack trace printed, so it never
 * escapes onReceive.
 */
package cn.torromex.appscomm.pedometer.bluetooth;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;

class ServiceEventReceiver extends BroadcastReceiver {

    final ConnectionManager controller;

    ServiceEventReceiver(ConnectionManager controller) {
        this.controller = controller;
    }

    @Override
    public void onReceive(Context context, final Intent intent) {
        try {
            controller.handleServiceEvent(intent);
        } catch (Exception ex) {
            ex.printStackTrace();
        }
    }
}
