/*
 * Builds the 0x93/0x71 request, with payLoadLength as a two-byte payload and value packed into
 * payLoadLength bytes as data. parseResponse ignores the reply, whatever its length.
 */
package cn.torromex.appscomm.pedometer.a.a.settings;

import cn.torromex.appscomm.pedometer.bluetooth.PedometerCommand;
import cn.torromex.appscomm.pedometer.common.DateUtils;
import cn.torromex.appscomm.pedometer.net.BluetoothCallback;

public class RawWriteCommand extends PedometerCommand {

    public RawWriteCommand(BluetoothCallback device, int payLoadLength, int value) {
        super(device, (byte)0x93, (byte)0x71);
        byte[] data = DateUtils.intToBytes(payLoadLength, 2);
        byte[] rawValue = DateUtils.intToBytes(value, payLoadLength);
        super.setPayload(data);
        super.setData(rawValue);
    }

    /**
     * 不解析返回数据,始终返回0
     */
    @Override
    public int parseResponse(int dataLength, byte[] data) {
        return 0;
    }
}
