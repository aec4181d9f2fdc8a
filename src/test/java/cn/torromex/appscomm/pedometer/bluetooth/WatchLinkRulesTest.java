/*
 * Feeds a sport-record download straight into the BluetoothUtil singleton with the service marked
 * unbound, and checks how a gap in packet numbers is handled. Packets 1 and 3 arrive as 20-byte
 * notifications. Packet 2 must then be listed missing and re-requested at the queue head. Once it
 * arrives, one success, all 20 records and an empty queue are expected. Collected records and gaps
 * live in the static DeviceState lists.
 */
package cn.torromex.appscomm.pedometer.bluetooth;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.io.ByteArrayOutputStream;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import cn.torromex.appscomm.pedometer.command.device.ReadSportTotalCommand;
import cn.torromex.appscomm.pedometer.net.BluetoothCallback;
import cn.torromex.appscomm.pedometer.stubs.StandInWatch;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;

/** The 0x6F link beneath the sync: a record download over several packets, one of which never came. */
@RunWith(RobolectricTestRunner.class)
public class WatchLinkRulesTest {

    private final BluetoothUtil link = BluetoothUtil.getInstance();
    private final List<Object> succeeded = new ArrayList<>();
    /**
     * Any failure report becomes an AssertionError instead of being recorded.
     */
    private final BluetoothCallback callback = new BluetoothCallback() {
        @Override
        public void onBluetoothSuccessCallBack(Object object) {
            succeeded.add(object);
        }

        @Override
        public void onBluetoothFailedCallBack(Object object) {
            throw new AssertionError("failed: " + object);
        }
    };

    @Before
    public void unboundLink() {
        // The link and DeviceState are static and shared with other tests, so the queue, the
        // binding flag and both lists are reset before each test.
        link.clearCommands();
        link.serviceBound = false;
        DeviceState.sportData.clear();
        DeviceState.missingPackets.clear();
    }

    /** A packet of the sport download: [packetNo LE2] then 18-byte records (time, steps, distance, kcal, duration). */
    private static byte[] sportPacket(int packet, int firstRecord, int count) {
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        out.write(packet);
        out.write(0);
        for (int r = firstRecord; r < firstRecord + count; r++) {
            // Record r gets time 1700000000 + r hours, steps 100 + r, distance 70 + r and kcal 5 +
            // r, each as four little-endian bytes, then a duration of 60 in two.
            int[] fields = {1700000000 + r * 3600, 100 + r, 70 + r, 5 + r};
            for (int v : fields) {
                for (int i = 0; i < 4; i++) out.write(v >> (8 * i));
            }
            out.write(60);
            out.write(0);
        }
        return StandInWatch.frame(0x54, 0x80, out.toByteArray());
    }

    /** The watch's notifications carry at most 20 bytes each. */
    private void notifyInPieces(byte[] frame) {
        for (int i = 0; i < frame.length; i += 20) {
            // A 45-byte frame, for example, goes as pieces of 20, 20 and 5 bytes.
            link.onDataReceived(Arrays.copyOfRange(frame, i, Math.min(frame.length, i + 20)));
        }
    }

    @Test
    public void missingRecordPacketIsAskedForAgain() {
        link.addCommand(new ReadSportTotalCommand(callback, 2, 0, 20));

        notifyInPieces(sportPacket(1, 0, 7));
        // Packet 1 carries records 0 to 6 and packet 3 records 14 to 19, leaving 7 to 13 for the
        // absent packet 2.
        notifyInPieces(sportPacket(3, 14, 6));

        assertEquals(Arrays.asList(2), DeviceState.missingPackets);
        PedometerCommand again = link.commandQueue.getFirst();
        assertArrayEquals(new byte[]{0x6F, 0x54, 0x70, 0x02, 0x00, 0x02, 0x00, (byte) 0x8F}, again.getPacket());
        assertTrue(succeeded.isEmpty());

        notifyInPieces(sportPacket(2, 7, 7));
        assertEquals(1, succeeded.size());
        // The success reports the re-request command itself, not the original read.
        assertSame(again, succeeded.get(0));
        assertEquals(20, DeviceState.sportData.size());
        assertTrue(DeviceState.missingPackets.isEmpty());
        assertTrue(link.commandQueue.isEmpty());
    }
}
