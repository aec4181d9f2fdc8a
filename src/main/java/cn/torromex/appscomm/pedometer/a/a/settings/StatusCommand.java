/*
 * Builds the 0x94/0x71 request, carrying id as a two-byte payload and one status byte as data.
 * parseResponse only checks the reply length: a one-byte reply returns 0, and its value is read
 * into a local without being written to DeviceState.
 */
package cn.torromex.appscomm.pedometer.a.a.settings;

import cn.torromex.appscomm.pedometer.bluetooth.PedometerCommand;
import cn.torromex.appscomm.pedometer.common.DateUtils;
import cn.torromex.appscomm.pedometer.net.BluetoothCallback;

public class StatusCommand extends PedometerCommand {

    public StatusCommand(BluetoothCallback device, int id, byte status) {
        super(device, (byte)0x94, (byte)0x71);
        byte[] value = DateUtils.intToBytes(id, 2);
        byte[] statusValue = {status};
        super.setPayload(value);
        super.setData(statusValue);
    }

    /**
     * 解析返回结果
     * 数据长度不为1时返回-1
     */
    @Override
    public int parseResponse(int dataLength, byte[] data) {
        if (dataLength == 1) {
            int status = data[0] & 0xFF;
        } else {
            return -1;
        }

        return 0;
    }
}
