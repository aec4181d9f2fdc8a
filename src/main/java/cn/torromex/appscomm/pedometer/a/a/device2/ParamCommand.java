/*
 * Builds two requests with command byte 0x31 and stores the one-byte reply. The 0x70 form sends
 * payLoadLength as a two-byte payload and flagValue packed into payLoadLength bytes. The 0x71 form
 * sends param1 as two bytes and param2 as a single data byte. parseResponse writes the reply into
 * the shared static DeviceState.wearingHabits.
 */
package cn.torromex.appscomm.pedometer.a.a.device2;

import cn.torromex.appscomm.pedometer.bluetooth.DeviceState;
import cn.torromex.appscomm.pedometer.bluetooth.PedometerCommand;
import cn.torromex.appscomm.pedometer.common.DateUtils;
import cn.torromex.appscomm.pedometer.net.BluetoothCallback;

public class ParamCommand extends PedometerCommand {

    public ParamCommand(BluetoothCallback device, int payLoadLength, int flagValue) {
        super(device, (byte)0x31, (byte)0x70);
        byte[] data = DateUtils.intToBytes(payLoadLength, 2);
        byte[] flag = DateUtils.intToBytes(flagValue, payLoadLength);
        super.setPayload(data);
        super.setData(flag);
    }

    public ParamCommand(BluetoothCallback ble,int param1,byte param2) {
        super(ble, (byte)0x31, (byte)0x71);
        byte[] data0 = DateUtils.intToBytes(param1, 2);
        byte[] data = {param2};
        super.setPayload(data0);
        super.setData(data);
    }

    /**
     * 解析返回结果并保存到 DeviceState
     * 数据长度不为1时返回-1
     */
    @Override
    public int parseResponse(int dataLength, byte[] data) {
        if (dataLength == 1) {
            // The unsigned byte is stored, so wearingHabits stays in 0 to 255.
            DeviceState.wearingHabits = data[0] & 0xFF;
        } else {
            // Any other length leaves wearingHabits at its previous value.
            return -1;
        }

        return 0;
    }
}
