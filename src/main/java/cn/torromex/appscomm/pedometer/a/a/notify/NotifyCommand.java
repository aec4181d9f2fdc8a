/*
 * Sends the caller's bytes with a fixed two-byte header {0x02, 0x00} and no callback, and logs the
 * send. parseResponse ignores replies and returns 0.
 */
package cn.torromex.appscomm.pedometer.a.a.notify;

import cn.torromex.appscomm.pedometer.bluetooth.PedometerCommand;
import cn.torromex.appscomm.pedometer.common.LogUtil;

public class NotifyCommand extends PedometerCommand {
	public NotifyCommand(byte datas[]) {
		super(null, (byte) 0x01, (byte) 0x81, new byte[] { 0x02, 0x00 }, datas);
		LogUtil.info(logTag, "发送81命令");
	}

	@Override
	public int parseResponse(int dataSize, byte[] data) {
		return 0;
	}
}
