/*
 * Timer task that sets the shared back-press counter back to zero, so the next press starts over.
 */
package cn.torromex.appscomm.pedometer.common;

import java.util.TimerTask;

final class ClickCountResetTask extends TimerTask {
	@Override
	public void run() {
		DialogHelper.exitClickCount = 0;
	}
}
