/*
 * Runs the shared request manager's avatar upload on whatever thread starts it, passing along the
 * handler it was built with.
 */
package cn.torromex.appscomm.pedometer.account;

import android.os.Handler;

class InitRunnable implements Runnable {
    final AccountManager manager;
    final Handler handler;

    InitRunnable(AccountManager manager, Handler handler) {
        this.manager = manager;
        this.handler = handler;
    }

    @Override
    public void run() {
        HttpRequestManager.getInstance().uploadAvatar(handler);
    }
}
