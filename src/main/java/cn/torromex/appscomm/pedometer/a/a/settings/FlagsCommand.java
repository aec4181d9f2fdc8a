package cn.torromex.appscomm.pedometer.a.a.settings;

import cn.torromex.appscomm.pedometer.bluetooth.DeviceState;
import cn.torromex.appscomm.pedometer.bluetooth.PedometerCommand;
import cn.torromex.appscomm.pedometer.common.DateUtils;
import cn.torromex.appscomm.pedometer.net.BluetoothCallback;

public class FlagsCommand extends PedometerCommand {

    /**
     * Action 0x70 form: flagValue is encoded in payLoadLength bytes, with the payload carrying
     * that length.
     */
    public FlagsCommand(BluetoothCallback device, int payLoadLength, int flagValue) {
        super(device, (byte)0x90, (byte)0x70);
        byte[] data = DateUtils.intToBytes(payLoadLength, 2);
        byte[] flag = DateUtils.intToBytes(flagValue, payLoadLength);
        super.setPayload(data);
        super.setData(flag);
    }

    /**
     * Action 0x71 form: the payload carries the id and the data is always the three given bytes.
     */
    public FlagsCommand(BluetoothCallback device, int id,byte data0, byte data1, byte data2) {
        super(device, (byte)0x90, (byte)0x71);
        byte[] value = DateUtils.intToBytes(id, 2);
        byte[] flag = {data0, data1,data2};
        super.setPayload(value);
        super.setData(flag);
    }

    /**
     * 解析返回的标志位并保存到 DeviceState
     * 数据长度不为2时返回-1
     */
    @Override
    public int parseResponse(int dataLength, byte[] data) {
        // The two reply bytes map to the switches bit by bit (bit n = selector n), low bit first.
        // Bit 0x20 of the second byte is skipped, and 0x80 is not read.
        if (dataLength == 2) {
            DeviceState.pushAnti = (data[0] & 0x01) != 0;
            DeviceState.flag1 = (data[0] & 0x02) != 0;
            DeviceState.flag2 = (data[0] & 0x04) != 0;
            DeviceState.presetSleepSwitch = (data[0] & 0x08) != 0;
            DeviceState.pushCall = (data[0] & 0x10) != 0;
            DeviceState.pushMissedCall = (data[0] & 0x20) != 0;
            DeviceState.pushSms = (data[0] & 0x40) != 0;
            DeviceState.pushSocial = (data[0] & 0x80) != 0;
            DeviceState.pushEmail = (data[1] & 0x01) != 0;
            DeviceState.pushCalendar = (data[1] & 0x02) != 0;
            DeviceState.flag10 = (data[1] & 0x04) != 0;
            DeviceState.flag11 = (data[1] & 0x08) != 0;
            DeviceState.flag12 = (data[1] & 0x10) != 0;
            // Raise-to-wake (selector 14) comes from bit 0x40, not 0x20.
            DeviceState.raiseWakeSwitch = (data[1] & 0x40) != 0;
        } else {
            return -1;
        }

        return 0;
    }
}
