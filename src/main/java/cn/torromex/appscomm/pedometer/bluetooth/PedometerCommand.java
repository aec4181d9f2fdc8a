/*
 * Base class for commands sent to the pedometer. Each instance holds a type byte, a subtype byte,
 * a two-byte payload and a data block, and frames them between fixed header and tail bytes. send
 * and getPacket rebuild the frame on every call, so later setPayload or setData calls show up in
 * the next frame. Subclasses decode the device's reply in parseResponse, and handleResult maps a
 * status byte in that reply to an int.
 */
package cn.torromex.appscomm.pedometer.bluetooth;

import cn.torromex.appscomm.pedometer.common.DateUtils;
import cn.torromex.appscomm.pedometer.common.LogUtil;
import cn.torromex.appscomm.pedometer.net.BluetoothCallback;
import cn.torromex.appscomm.pedometer.service.BluetoothLeServiceNew;


public abstract class PedometerCommand {
    private byte header = (byte) 0x6F;

    private byte cmdSubType;

    private byte cmdType;


    /**
     * Default two-byte payload, used when the three-argument constructor leaves it unset.
     */
    private byte[] payload = new byte[2];

    private byte[] data;

    private byte tail = (byte) 0x8F;
    private byte[] packet;

    private BluetoothCallback callback;

    /**
     * Passed unchanged to sendCommand: 0 from the three-argument constructor, 1 from the
     * five-argument one.
     */
    private int hasData;

    public PedometerCommand(BluetoothCallback callback, byte cmdType, byte cmdSubType) {
        this.callback = callback;
        this.cmdType = cmdType;
        this.cmdSubType = cmdSubType;
        hasData = 0;
    }

    /**
     * The payload must hold at least two bytes, because buildPacket copies exactly two of them. An
     * empty data array gives a six-byte frame.
     */
    public PedometerCommand(BluetoothCallback callback, byte cmdType, byte cmdSubType, byte[] payload, byte[] data) {
        this.callback = callback;
        this.cmdType = cmdType;
        this.cmdSubType = cmdSubType;
        this.payload = payload;
        this.data = data;
        hasData = 1;
    }

    public void send(BluetoothLeServiceNew blsn) {
        // With no service, nothing is built, logged or sent.
        if (blsn != null) {
            buildPacket();
            LogUtil.warn(logTag, "发送的命令 : " + DateUtils.toHexString(packet));
            blsn.sendCommand(packet, hasData);
        }
    }

    // Layout: header, type, subtype, 2-byte payload, data, tail
    private void buildPacket() {
        // Example: 3 data bytes give a 9-byte packet, with the header at 0, type at 1, subtype at
        // 2, payload at 3–4, data at 5–7 and the tail at 8.
        packet = new byte[data.length + 6];
        packet[0] = header;
        packet[1] = cmdType;
        packet[2] = cmdSubType;
        packet[packet.length - 1] = tail;
        System.arraycopy(payload, 0, packet, 3, 2);
        System.arraycopy(data, 0, packet, 5, data.length);

    }

    public byte[] getPacket() {
        buildPacket();
        return packet.length > 0 ? packet : null;
    }

    public abstract int parseResponse(int position, byte[] response);


    public final Class logTag = BluetoothUtil.class;

    /**
     * Status bytes 0, 1 and 2 are returned unchanged, each with its own log line. Any other byte
     * gives -1 and is not logged.
     */
    public int handleResult(byte resultCode) {
        int result = -1;
        switch (resultCode) {
            case 0:
                result = 0;
                LogUtil.info(logTag, "修改返回 : 上一条命令执行成功!!!");
                break;
            case 1:
                result = 1;
                LogUtil.info(logTag, "修改返回 : 上一条命令执行失败!!!");
                break;
            case 2:
                result = 2;
                LogUtil.info(logTag, "修改返回 : 上一条命令出错:协议解析错误!!!");
                break;
            default:
                break;
        }
        return result;
    }

    public byte getCmdType() {
        return cmdType;
    }

    public byte getCmdSubType() {
        return cmdSubType;
    }

    public void setPayload(byte[] payload) {
        this.payload = payload;
    }

    public byte[] getData() {
        return data;
    }

    public void setData(byte[] data) {
        this.data = data;
    }

    public BluetoothCallback getCallback() {
        return callback;
    }

    @Override
    public String toString() {
        // Rebuilds the frame, so the text reflects the current payload and data.
        return DateUtils.toHexString(getPacket());
    }
}
