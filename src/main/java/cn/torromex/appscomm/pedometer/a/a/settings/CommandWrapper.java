/*
 * Builds the two forms of the reminder command and, for reads, turns each answer packet into
 * ReminderData entries in the shared DeviceState.reminders list. The read form hands packet
 * bookkeeping to RecordPackets, calling begin before a packet's records are added and end after,
 * and end decides what parseResponse returns. The write form has no packet tracking and parses
 * nothing from the answer.
 */
package cn.torromex.appscomm.pedometer.a.a.settings;

import cn.torromex.appscomm.pedometer.bluetooth.DeviceState;
import cn.torromex.appscomm.pedometer.bluetooth.PedometerCommand;
import cn.torromex.appscomm.pedometer.bluetooth.RecordPackets;
import cn.torromex.appscomm.pedometer.common.DateUtils;
import cn.torromex.appscomm.pedometer.common.LogUtil;
import cn.torromex.appscomm.pedometer.model.ReminderData;
import cn.torromex.appscomm.pedometer.net.BluetoothCallback;

import java.nio.charset.StandardCharsets;

/**
 * Command 0x92: reminders. Action 0x70 reads them into DeviceState.reminders, one reminder per
 * packet "[packetNo LE2][type][hour][min][repeat][on][labelLen][label]"; action 0x71 adds (mode 0),
 * changes (mode 1, the second reminder holds the new values) or deletes (mode 2) one.
 */
public class CommandWrapper extends PedometerCommand {

    /**
     * Null for the write form; parseResponse only uses it when the sub type is 0x70, which only
     * the read constructor sets.
     */
    private final RecordPackets packets;

    /**
     * Action 0x70 form: startPacket 0 reads every reminder, n (from 1) only packet n again;
     * total is the reminder count, which is also the packet count.
     */
    public CommandWrapper(BluetoothCallback device, int payLoadLength, int startPacket, int total) {
        super(device, (byte)0x92, (byte)0x70);
        // A two-byte length header for the payload that follows.
        byte[] data = DateUtils.intToBytes(payLoadLength, 2);
        // The start packet is encoded in payLoadLength bytes, so payLoadLength is also the width
        // of the start-packet field.
        byte[] start = DateUtils.intToBytes(startPacket, payLoadLength);
        this.packets = new RecordPackets(startPacket, total);
        super.setPayload(data);
        super.setData(start);
    }

    /**
     * Action 0x71 form: [mode][type hour min repeat on], then for a change the new
     * [type hour min repeat on] (length minus label is 11), then the label bytes.
     */
    public CommandWrapper(BluetoothCallback device, int payLoadLength, byte mode, byte type, byte hour, byte minute,
                          byte repeat, byte on, byte[] label, byte type2, byte hour2, byte minute2, byte repeat2, byte on2) {
        super(device, (byte)0x92, (byte)0x71);
        byte[] data = DateUtils.intToBytes(payLoadLength, 2);
        // The array is exactly payLoadLength long, so the caller must size it as 6 plus the label
        // length, or 11 plus the label length for a change; a shorter size makes the label copy
        // throw.
        byte[] value = new byte[payLoadLength];
        int labelLength = label == null ? 0 : label.length;
        value[0] = mode;
        value[1] = type;
        value[2] = hour;
        value[3] = minute;
        value[4] = repeat;
        value[5] = on;
        int labelStart = 6;
        // The change form is recognised from the length alone, not from mode. With payLoadLength
        // 15 and a 4-byte label the difference is 11, so type2..on2 go to bytes 6–10 and the label
        // starts at 11. With payLoadLength 10 and the same label the difference is 6, so the label
        // starts at 6 and the second values are dropped.
        if (payLoadLength - labelLength >= 11) {
            value[6] = type2;
            value[7] = hour2;
            value[8] = minute2;
            value[9] = repeat2;
            value[10] = on2;
            labelStart = 11;
        }
        // A null or empty label copies nothing.
        if (labelLength > 0) {
            System.arraycopy(label, 0, value, labelStart, labelLength);
        }
        this.packets = null;
        super.setPayload(data);
        super.setData(value);
    }

    /**
     * A write is answered by the acknowledgement; a read returns 3 while packets are still to come,
     * 0 when all arrived and 4 when DeviceState.missingPackets must be asked for again.
     */
    @Override
    public int parseResponse(int dataLength, byte[] data) {
        // A write is answered only by the acknowledgement, so there is nothing to parse.
        if (getCmdSubType() != 0x70) {
            return 0;
        }
        // Fewer than two bytes cannot hold the packet number, and -1 reports the packet as
        // unreadable.
        if (dataLength < 2) {
            return -1;
        }
        int packet = (int) DateUtils.bytesToLong(data, 0, 1);
        // begin sees the packet number and the shared list before any of this packet's records are
        // added.
        packets.begin(packet, DeviceState.reminders);
        int i = 2;
        // Each record needs its six fixed bytes; the loop stops once fewer remain.
        while (i + 6 <= dataLength) {
            int labelLength = data[i + 5] & 0xFF;
            // The label is clipped to the bytes actually present. With dataLength 12, i at 2 and a
            // declared length of 8, only 4 bytes are read instead of running past the data.
            String label = new String(data, i + 6, Math.min(labelLength, dataLength - i - 6), StandardCharsets.UTF_8);
            // Byte 4 of a record is the on flag; any non-zero value means on.
            DeviceState.reminders.add(new ReminderData(data[i] & 0xFF, data[i + 1] & 0xFF, data[i + 2] & 0xFF,
                    data[i + 3] & 0xFF, data[i + 4] != 0, label));
            // The step uses the declared label length, so a clipped final record pushes i past
            // dataLength and ends the loop.
            i += 6 + labelLength;
        }
        LogUtil.info(logTag, "提醒第" + packet + "包,已有" + DeviceState.reminders.size() + "条");

        return packets.end(packet);
    }
}
