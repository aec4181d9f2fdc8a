/*
 * Builds the 0x30/0x71 request that packs four threshold values into one data block, and reads a
 * five-byte reply back into DeviceState. freeRunThreshold, followThreshold and realClimb take one
 * byte each at offsets 0 to 2, and climbStep takes two bytes at offsets 3 to 4; each is packed by
 * DateUtils.intToBytes.
 */
package cn.torromex.appscomm.pedometer.a.a.device2;

import cn.torromex.appscomm.pedometer.bluetooth.DeviceState;
import cn.torromex.appscomm.pedometer.bluetooth.PedometerCommand;
import cn.torromex.appscomm.pedometer.common.DateUtils;
import cn.torromex.appscomm.pedometer.net.BluetoothCallback;

public class ThresholdCommand extends PedometerCommand {

    public ThresholdCommand(BluetoothCallback device, int payLoadLength,int freeRunThreshold,int followThreshold,int realClimb,int climbStep) {
        super(device, (byte)0x30, (byte)0x71);
        byte[] data0 = DateUtils.intToBytes(payLoadLength, 2);
        // payLoadLength must be at least 5, or the copies at offsets 3 and 4 throw
        // IndexOutOfBoundsException; any bytes past offset 4 stay zero.
        byte[] data = new byte[payLoadLength];
        byte[] freeRunData = DateUtils.intToBytes(freeRunThreshold, 1);
        byte[] followData = DateUtils.intToBytes(followThreshold, 1);
        byte[] realClimbData = DateUtils.intToBytes(realClimb, 1);
        byte[] climbStepData = DateUtils.intToBytes(climbStep, 2);
        System.arraycopy(freeRunData,0,data,0,1);
        System.arraycopy(followData,0,data,1,1);
        System.arraycopy(realClimbData,0,data,2,1);
        System.arraycopy(climbStepData,0,data,3,2);
        super.setPayload(data0);
        super.setData(data);
    }

    /**
     * 解析返回结果并保存到 DeviceState
     * 数据长度不为5时返回-1
     */
    @Override
    public int parseResponse(int dataLength, byte[] data) {
        if (dataLength == 5) {
            DeviceState.threshold1 = data[0] & 0xFF;
            DeviceState.threshold2 = data[1] & 0xFF;
            DeviceState.threshold3 = data[2] & 0xFF;
            // This is a little-endian 16-bit value in tenths: bytes 0x2C and 0x01 give 44 + 256 =
            // 300, stored as 30.0.
            DeviceState.threshold4 = ((data[3] & 0xff) + ((data[4] & 0xff) << 8))/10.0f;
        } else {
            return -1;
        }

        return 0;
    }
}
