/*
 * Keeps the progress of one record read across its answer packets. ReadRecordsCommand calls begin
 * and then end for every packet, and end's code tells the command whether to wait, finish or ask
 * again.
 */
package cn.torromex.appscomm.pedometer.bluetooth;

import java.util.List;

/**
 * The packets of one record read (0x54, 0x56, 0x5B, 0x92): startPacket 0 reads every packet,
 * n (from 1) only packet n again. Packets are numbered from 1; a gap is noted in
 * DeviceState.missingPackets so that the missing ones are asked for again.
 */
public class RecordPackets {
    private final int startPacket;
    private final int lastPacket;
    /** The packet expected next, 0 before the first one. */
    private int nextPacket = 0;

    public RecordPackets(int startPacket, int lastPacket) {
        this.startPacket = startPacket;
        this.lastPacket = lastPacket;
    }

    /** Before a packet's records: the first packet of a full read (or of its resend) starts anew. */
    public void begin(int packet, List<?> records) {
        // Only a full read resets. Packet 1 arriving again empties the list, so its records are
        // not added twice.
        if (startPacket == 0 && (nextPacket == 0 || packet == 1)) {
            nextPacket = 1;
            records.clear();
            DeviceState.missingPackets.clear();
        }
    }

    /** After a packet's records: 3 = more packets to come, 0 = all arrived, 4 = missing packets to ask for again. */
    public int end(int packet) {
        // A single-packet resend finishes at once, and its number leaves the missing list.
        if (startPacket > 0) {
            DeviceState.missingPackets.remove(Integer.valueOf(packet));
            return 0;
        }
        // Notes every number skipped between the expected packet and this one. With lastPacket 3,
        // packets 1 then 3 leave 2 missing, nextPacket becomes 4, and the result is 4.
        for (; nextPacket < packet; nextPacket++) {
            DeviceState.missingPackets.add(nextPacket);
        }
        // A late packet below nextPacket does not move the expected number back.
        if (packet >= nextPacket) {
            nextPacket = packet + 1;
        }
        if (packet < lastPacket) {
            return 3;
        }
        return DeviceState.missingPackets.isEmpty() ? 0 : 4;
    }
}
