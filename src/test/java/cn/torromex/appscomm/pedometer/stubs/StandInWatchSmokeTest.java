package cn.torromex.appscomm.pedometer.stubs;

import android.app.Application;
import android.bluetooth.*;
import android.bluetooth.le.*;
import android.os.Looper;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;

import java.io.ByteArrayOutputStream;
import java.time.Duration;
import java.util.*;

import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

// Throwaway smoke test of the stand-in watch (to be deleted).
@RunWith(RobolectricTestRunner.class)
@Config(application = Application.class, sdk = 35)
public class StandInWatchSmokeTest {
    List<String> events = new ArrayList<>();
    List<byte[]> notes = new ArrayList<>();
    List<BluetoothDevice> found = new ArrayList<>();

    void idle() { shadowOf(Looper.getMainLooper()).idle(); }

    BluetoothGattCallback cb = new BluetoothGattCallback() {
        @Override public void onConnectionStateChange(BluetoothGatt g, int s, int n) { events.add("state " + n); }
        @Override public void onServicesDiscovered(BluetoothGatt g, int s) { events.add("discovered"); }
        @Override public void onDescriptorWrite(BluetoothGatt g, BluetoothGattDescriptor d, int s) { events.add("dw " + d.getCharacteristic().getUuid()); }
        @Override public void onDescriptorRead(BluetoothGatt g, BluetoothGattDescriptor d, int s) { events.add("dr"); }
        @Override public void onCharacteristicWrite(BluetoothGatt g, BluetoothGattCharacteristic c, int s) { events.add("cw"); }
        @Override public void onCharacteristicChanged(BluetoothGatt g, BluetoothGattCharacteristic c) { notes.add(c.getValue().clone()); }
    };

    static String hex(byte[] b) { StringBuilder s = new StringBuilder(); for (byte x : b) s.append(String.format("%02X ", x)); return s.toString().trim(); }

    void write(BluetoothGatt gatt, UUID svc, UUID ch, byte[] frame) {
        BluetoothGattCharacteristic c = gatt.getService(svc).getCharacteristic(ch);
        for (int i = 0; i < frame.length; i += 20) {
            c.setValue(Arrays.copyOfRange(frame, i, Math.min(frame.length, i + 20)));
            assertTrue(gatt.writeCharacteristic(c));
        }
        idle();
    }

    List<byte[]> frames() {
        List<byte[]> out = new ArrayList<>();
        ByteArrayOutputStream buf = new ByteArrayOutputStream();
        for (byte[] n : notes) {
            buf.write(n, 0, n.length);
            byte[] b = buf.toByteArray();
            if (b.length >= 5 && b.length >= (b[3] & 0xFF) + ((b[4] & 0xFF) << 8) + 6) { out.add(b); buf.reset(); }
        }
        notes.clear();
        return out;
    }

    void enable(BluetoothGatt gatt, UUID svc, UUID ch) {
        BluetoothGattCharacteristic c = gatt.getService(svc).getCharacteristic(ch);
        assertTrue(gatt.setCharacteristicNotification(c, true));
        BluetoothGattDescriptor d = c.getDescriptor(StandInWatch.CCCD);
        d.setValue(BluetoothGattDescriptor.ENABLE_NOTIFICATION_VALUE);
        assertTrue(gatt.writeDescriptor(d));
        idle();
    }

    @Test
    public void scanConnectWriteReply() throws Exception {
        BluetoothAdapter adapter = BluetoothAdapter.getDefaultAdapter();
        shadowOf(adapter).setEnabled(true);
        StandInWatch w = new StandInWatch("TorroMex3 HR", "C0:FF:EE:00:12:34");
        w.advertise();
        ScanCallback sc = new ScanCallback() { @Override public void onScanResult(int t, ScanResult r) { found.add(r.getDevice()); } };
        adapter.getBluetoothLeScanner().startScan(sc);
        idle();
        assertEquals(1, found.size());
        BluetoothDevice dev = found.get(0);
        assertEquals("TorroMex3 HR#1234", dev.getName());
        adapter.getBluetoothLeScanner().stopScan(sc);

        BluetoothGatt gatt = dev.connectGatt(RuntimeEnvironment.getApplication(), false, cb);
        assertTrue(events.isEmpty());
        idle();
        assertEquals("[state 2]", events.toString());
        assertTrue(gatt.discoverServices());
        idle();
        assertEquals(3, gatt.getServices().size());
        enable(gatt, StandInWatch.SERVICE, StandInWatch.RESPONSE);
        enable(gatt, StandInWatch.OTHER_SERVICE, StandInWatch.OTHER_NOTIFY);
        BluetoothGattDescriptor d = gatt.getService(StandInWatch.SERVICE).getCharacteristic(StandInWatch.RESPONSE).getDescriptor(StandInWatch.CCCD);
        assertTrue(gatt.readDescriptor(d));
        idle();
        System.out.println("events " + events);

        write(gatt, StandInWatch.SERVICE, StandInWatch.WRITE, new byte[]{0x6F, 0x03, 0x70, 0x01, 0x00, 0x01, (byte) 0x8F});
        List<byte[]> f = frames();
        assertEquals("6F 03 80 06 00 01 31 2E 30 2E 30 8F", hex(f.get(0)));

        // reminder add with a label: 30-byte frame in two chunks
        byte[] label = "Take pills now".getBytes();
        byte[] data = new byte[6 + label.length];
        data[0] = 0; data[1] = 1; data[2] = 8; data[3] = 30; data[4] = 0x7F; data[5] = 1;
        System.arraycopy(label, 0, data, 6, label.length);
        write(gatt, StandInWatch.SERVICE, StandInWatch.WRITE, frame(0x92, 0x71, data));
        assertEquals("6F 01 81 02 00 92 00 8F", hex(frames().get(0)));
        assertEquals("Take pills now", w.reminders.get(0).label);
        write(gatt, StandInWatch.SERVICE, StandInWatch.WRITE, frame(0x91, 0x70, new byte[]{0}));
        assertEquals("6F 91 80 01 00 01 8F", hex(frames().get(0)));
        write(gatt, StandInWatch.SERVICE, StandInWatch.WRITE, frame(0x92, 0x70, new byte[]{0}));
        System.out.println("reminder " + hex(frames().get(0)));

        long t = 1700000000L;
        for (int i = 0; i < 10; i++) w.addSport(t + i * 3600, 100 + i, 70, 5, 10);
        write(gatt, StandInWatch.SERVICE, StandInWatch.WRITE, frame(0x52, 0x70, new byte[]{0}));
        assertEquals("6F 52 80 04 00 0A 00 00 00 8F", hex(frames().get(0)));
        w.losePacket(0x54, 1);
        write(gatt, StandInWatch.SERVICE, StandInWatch.WRITE, frame(0x54, 0x70, new byte[]{0, 0}));
        f = frames();
        assertEquals(1, f.size());
        assertEquals(5 + 2 + 3 * 18 + 1, f.get(0).length);
        write(gatt, StandInWatch.SERVICE, StandInWatch.WRITE, frame(0x54, 0x70, new byte[]{1, 0}));
        f = frames();
        assertEquals(1, f.size());
        assertEquals(5 + 2 + 7 * 18 + 1, f.get(0).length);

        // settings
        write(gatt, StandInWatch.SERVICE, StandInWatch.WRITE, frame(0x90, 0x71, new byte[]{1, 14, 1}));
        write(gatt, StandInWatch.SERVICE, StandInWatch.WRITE, frame(0x90, 0x70, new byte[]{0}));
        f = frames();
        assertEquals("6F 90 80 02 00 00 40 8F", hex(f.get(1)));
        write(gatt, StandInWatch.SERVICE, StandInWatch.WRITE, frame(0x50, 0x71, new byte[]{2, 8, 0, 1}));
        write(gatt, StandInWatch.SERVICE, StandInWatch.WRITE, frame(0x50, 0x70, new byte[]{0}));
        System.out.println("goals " + hex(frames().get(1)));

        // watch-started
        w.takePhoto();
        idle();
        assertEquals("6F D1 71 01 00 01 8F", hex(frames().get(0)));
        write(gatt, StandInWatch.OTHER_SERVICE, StandInWatch.OTHER_WRITE, new byte[]{0x6F, 0x01, (byte) 0x81, 0x02, 0x00, (byte) 0xD1, 0x00, (byte) 0x8F});
        assertEquals(1, w.functionReplies.size());

        // old protocol
        write(gatt, StandInWatch.SERVICE, StandInWatch.WRITE, new byte[]{0x6E, 1, 3, 8, (byte) 0x8F});
        write(gatt, StandInWatch.SERVICE, StandInWatch.WRITE, new byte[]{0x6E, 1, 0x15, (byte) 170, 0, 30, 1, 70, 100, 65, (byte) 0x8F});
        write(gatt, StandInWatch.SERVICE, StandInWatch.WRITE, new byte[]{0x6E, 1, 3, 11, (byte) 0x8F});
        write(gatt, StandInWatch.SERVICE, StandInWatch.WRITE, new byte[]{0x6E, 1, 3, 3, (byte) 0x8F});
        StringBuilder all = new StringBuilder();
        for (byte[] n : notes) all.append(hex(n)).append(" | ");
        notes.clear();
        System.out.println("old: " + all);

        // mute: nothing comes back
        w.mute = true;
        write(gatt, StandInWatch.SERVICE, StandInWatch.WRITE, frame(0x08, 0x70, new byte[]{0}));
        assertTrue(frames().isEmpty());
        w.mute = false;

        // update mode
        events.clear();
        write(gatt, StandInWatch.SERVICE, StandInWatch.WRITE, frame(0x0E, 0x71, new byte[]{0}));
        assertEquals("6F 01 81 02 00 0E 00 8F", hex(frames().get(0)));
        found.clear();
        adapter.getBluetoothLeScanner().startScan(sc);
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(1));
        System.out.println("events after 0E " + events + " found " + found);
        assertTrue(events.contains("state 0"));
        assertEquals("DFU_38S#1234", found.get(found.size() - 1).getName());
        assertEquals("C0:FF:EE:00:12:35", found.get(found.size() - 1).getAddress());
        adapter.getBluetoothLeScanner().stopScan(sc);
        gatt.close();

        // firmware package: zip with a .bin
        byte[] bin = new byte[1000];
        for (int i = 0; i < bin.length; i++) bin[i] = (byte) (i * 7);
        java.io.ByteArrayOutputStream zb = new java.io.ByteArrayOutputStream();
        try (java.util.zip.ZipOutputStream z = new java.util.zip.ZipOutputStream(zb)) {
            z.putNextEntry(new java.util.zip.ZipEntry("manifest.json")); z.write("{}".getBytes());
            z.putNextEntry(new java.util.zip.ZipEntry("app.bin")); z.write(bin);
        }
        w.expectFirmware(zb.toByteArray(), "2.0.0");
        BluetoothDevice dfuDev = found.get(found.size() - 1);
        events.clear();
        notes.clear();
        BluetoothGatt g2 = dfuDev.connectGatt(RuntimeEnvironment.getApplication(), false, cb);
        idle();
        g2.discoverServices();
        idle();
        enable(g2, StandInWatch.DFU_SERVICE, StandInWatch.DFU_CONTROL);
        write(g2, StandInWatch.DFU_SERVICE, StandInWatch.DFU_CONTROL, new byte[]{1, 4});
        byte[] sizes = new byte[12]; sizes[8] = (byte) 0xE8; sizes[9] = 0x03;
        write(g2, StandInWatch.DFU_SERVICE, StandInWatch.DFU_PACKET, sizes);
        assertEquals("10 01 01", hex(notes.remove(0)));
        write(g2, StandInWatch.DFU_SERVICE, StandInWatch.DFU_CONTROL, new byte[]{3});
        write(g2, StandInWatch.DFU_SERVICE, StandInWatch.DFU_PACKET, bin);
        assertEquals("10 03 01", hex(notes.remove(0)));
        write(g2, StandInWatch.DFU_SERVICE, StandInWatch.DFU_CONTROL, new byte[]{4});
        assertEquals("10 04 01", hex(notes.remove(0)));
        write(g2, StandInWatch.DFU_SERVICE, StandInWatch.DFU_CONTROL, new byte[]{5});
        g2.disconnect(); g2.close();
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(1));
        assertEquals("2.0.0", w.firmwareVersion);
        assertFalse(w.updateMode);
        System.out.println("events dfu " + events);
        found.clear();
        adapter.getBluetoothLeScanner().startScan(sc);
        System.out.println("found after " + found + " " + found.get(0).getName());
    }

    static byte[] frame(int cmd, int act, byte[] data) {
        byte[] f = new byte[data.length + 6];
        f[0] = 0x6F; f[1] = (byte) cmd; f[2] = (byte) act; f[3] = (byte) data.length; f[4] = (byte) (data.length >> 8);
        System.arraycopy(data, 0, f, 5, data.length);
        f[f.length - 1] = (byte) 0x8F;
        return f;
    }
}
