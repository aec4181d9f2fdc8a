/*
 * Sends id as a two-byte payload and value packed into one byte as data. parseResponse keeps a
 * one-byte reply as an unsigned 0 to 255 count in shared static state.
 */
package cn.torromex.appscomm.pedometer.a.a.settings;

import cn.torromex.appscomm.pedometer.bluetooth.DeviceState;
import cn.torromex.appscomm.pedometer.bluetooth.PedometerCommand;
import cn.torromex.appscomm.pedometer.common.DateUtils;
import cn.torromex.appscomm.pedometer.net.BluetoothCallback;

/**
 * Command 0x91 with action 0x70; a one-byte reply is stored in DeviceState.reminderCount.
 */
public class ValueCommand extends PedometerCommand {

    public ValueCommand(BluetoothCallback device, int id, int value) {
        super(device, (byte)0x91, (byte)0x70);
        byte[] data = DateUtils.intToBytes(id, 2);
        // Only one byte goes out, so value is expected to fit in a byte; how larger values are cut
        // down depends on DateUtils.intToBytes.
        byte[] valueData = DateUtils.intToBytes(value, 1);
        super.setPayload(data);
        super.setData(valueData);
    }

    /**
     * 解析返回结果并保存到 DeviceState
     * 数据长度不为1时返回-1
     */
    @Override
    public int parseResponse(int dataLength, byte[] data) {
        if (dataLength == 1) {
            // A reply byte 0xFF is stored as 255, not -1.
            DeviceState.reminderCount = data[0] & 0xFF;
        } else {
            return -1;
        }

        return 0;
    }
}
