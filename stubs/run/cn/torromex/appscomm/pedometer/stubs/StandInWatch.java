/*
 * Stand-in for the TorroMex watch ("TorroMex3", "TorroMex3 HR", and the older "TorroMex2"), the
 * Bluetooth LE device the app binds, syncs and updates; compiled only with the tests and the start
 * example. It runs over Robolectric's Bluetooth shadows and is reached only through the plain
 * android.bluetooth calls of the app: it advertises as "<model>#XXXX", takes a GATT connection,
 * offers the services and characteristics the app looks for, reassembles the app's 20-byte writes
 * and answers every frame of the 0x6F protocol (and the old 0x6E one) from its own state: records,
 * goals, settings, switches, vibration modes and reminders that a run gives it or the app wrote.
 * It sends the frames the watch starts itself (camera, find phone, music, live heart rate), and on
 * 0x0E it restarts in update mode under its update name, takes the firmware image over GATT and,
 * if it is the package's image, comes back with the package's version.
 *
 * A connect to an address where it is not advertising fails as on Android: after 30 s, status 133
 * and STATE_DISCONNECTED.
 *
 * Choices the app's code leaves open, made once here and by the app's parsers:
 * - GATT: service SERVICE with WRITE (8001, app -> watch) and RESPONSE (8002, notify); service
 *   OTHER_SERVICE with OTHER_WRITE (8003) and OTHER_NOTIFY (8004, watch-started frames); an HR
 *   watch adds 0x180D / 0x2A37 ([flags][bpm]); every notify characteristic has the 0x2902
 *   descriptor, and notifications flow only after the app wrote it.
 * - Replies: data "6F cmd 80 lenLE data 8F"; write acknowledgement "6F 01 81 02 00 cmd result 8F"
 *   (0 ok, 1 refused, 2 frame not understood).
 * - Records 0x54 / 0x56 / 0x5B and reminders 0x92: the read carries a start packet (LE); 0 asks
 *   for all packets, k >= 1 for packet k alone. Packets are numbered from 1, each
 *   "[packetNo LE2][records]" with 7 sport, 26 sleep, 26 heart-rate records or 1 reminder.
 *   sport [time LE4][steps LE4][distance LE4][calories LE4][duration LE2]; sleep [time LE4][type];
 *   heart rate [time LE4][bpm]; reminder [type][hour][min][repeat][on][labelLen][label]. Time is
 *   in seconds since 1970.
 * - Reminder writes 0x92: [mode 0 add / 1 change / 2 delete][type h m repeat on]
 *   (mode 1: [new type h m repeat on]) [label].
 * - Watch-started frames on 8004: "6F fn 71 01 00 arg 8F": D1 photo, D2 find phone (1 ring,
 *   0 stop), D0 music (0 play/pause, 1 next, 2 previous, 3 volume up, 4 volume down).
 * - Update mode: name "DFU_28Z#XXXX" (TorroMex3) or "DFU_38S#XXXX" (TorroMex3 HR), at the address
 *   whose last byte is one higher; service DFU_SERVICE with DFU_CONTROL (write, notify) and
 *   DFU_PACKET (write): control [01 04], packet [0 x8][image length LE4] -> [10 01 01]; control
 *   [03], packet the image -> [10 03 01]; control [04] -> [10 04 01] if the image is the package's;
 *   control [05] -> the watch restarts with the package's version. Other status: 02 wrong order,
 *   03 not supported, 04 too many bytes, 05 not the package's image.
 */
package cn.torromex.appscomm.pedometer.stubs;

import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothDevice;
import android.bluetooth.BluetoothGatt;
import android.bluetooth.BluetoothGattCallback;
import android.bluetooth.BluetoothGattCharacteristic;
import android.bluetooth.BluetoothGattDescriptor;
import android.bluetooth.BluetoothGattService;
import android.bluetooth.BluetoothProfile;
import android.bluetooth.le.BluetoothLeScanner;
import android.bluetooth.le.ScanCallback;
import android.bluetooth.le.ScanFilter;
import android.bluetooth.le.ScanRecord;
import android.bluetooth.le.ScanResult;
import android.bluetooth.le.ScanSettings;
import android.os.Handler;
import android.os.Looper;
import android.os.SystemClock;
import android.util.Log;

import org.robolectric.shadows.ShadowBluetoothAdapter;
import org.robolectric.shadows.ShadowBluetoothGatt;
import org.robolectric.shadows.ShadowBluetoothLeScanner;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.lang.reflect.Field;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collection;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.UUID;
import java.util.zip.ZipEntry;
import java.util.zip.ZipInputStream;

import static org.robolectric.Shadows.shadowOf;

public class StandInWatch {
    private static final String TAG = "StandInWatch";

    public static final UUID SERVICE = uuid(0x8000), WRITE = uuid(0x8001), RESPONSE = uuid(0x8002);
    public static final UUID OTHER_SERVICE = uuid(0x8010), OTHER_WRITE = uuid(0x8003), OTHER_NOTIFY = uuid(0x8004);
    public static final UUID HR_SERVICE = uuid(0x180D), HR_MEASUREMENT = uuid(0x2A37), CCCD = uuid(0x2902);
    public static final UUID DFU_SERVICE = UUID.fromString("00001530-1212-efde-1523-785feabcd123");
    public static final UUID DFU_CONTROL = UUID.fromString("00001531-1212-efde-1523-785feabcd123");
    public static final UUID DFU_PACKET = UUID.fromString("00001532-1212-efde-1523-785feabcd123");

    static UUID uuid(int short16) {
        return UUID.fromString(String.format("0000%04x-0000-1000-8000-00805f9b34fb", short16));
    }

    /** A reminder as the watch keeps it (0x91 / 0x92). */
    public static class Reminder {
        public int type, hour, minute, repeat;
        public boolean on;
        public String label = "";

        public Reminder(int type, int hour, int minute, int repeat, boolean on, String label) {
            this.type = type;
            this.hour = hour;
            this.minute = minute;
            this.repeat = repeat;
            this.on = on;
            this.label = label == null ? "" : label;
        }
    }

    // ---- state: a test sets or reads these; the app changes them by its writes ----
    public final String model;
    public final String address;
    public String watchId;
    public String firmwareVersion = "1.0.0";
    public int battery = 80;
    public int rssi = -60;
    /** 0x0C unit byte as written (the app sends 0 for its unit 1, else 1). */
    public int unit;
    /** 0x90 switches: bit n = selector n (0 anti-lost, 2 sleep mode, 3 preset sleep, 4 call ...). */
    public int flags;
    /** 0x0A: anti-lost, alarm, call, missed call, SMS, social, e-mail, calendar, inactivity, low battery. */
    public byte[] vibration;
    /** 0x50 goals as sent: steps / 100, calories, distance, sleep (hours); and their on bytes. */
    public int[] goals;
    public int[] goalFlags;
    /** 0x30 user profile (gender, age, height, weight LE2) as written. */
    public byte[] profile = new byte[5];
    /** 0x6E set 0x15 (TorroMex2 user info) as written; model index for the 0x6E model query. */
    public byte[] userInfo = new byte[7];
    public int model2Index;
    /** Settings read and written whole, by command: 05 watch face (8), 31 wearing hand, 58 preset
     * sleep (bed h m, wake h m, 127), 5C heart-rate interval, 5D heart-rate max min alert,
     * 5E inactivity alert (8), 60 calories type. */
    public final Map<Integer, byte[]> settings = new HashMap<>();
    public boolean vibrating, bindStarted, paired, updateMode;
    /** true: the watch takes frames but answers none (a reply that never comes). */
    public boolean mute;
    /** Records: sport {time, steps, distance, calories, duration}, sleep {time, type}, heart rate {time, bpm}. */
    public final List<long[]> sport = new ArrayList<>(), sleep = new ArrayList<>(), heartRate = new ArrayList<>();
    public final List<Reminder> reminders = new ArrayList<>();
    /** Frames the app wrote: to 8001 (all of them), to 8003 (its answers to watch-started frames),
     * and the message pushes (0x70-0x73) among the first. */
    public final List<byte[]> received = new ArrayList<>(), functionReplies = new ArrayList<>(), pushes = new ArrayList<>();

    private final Handler main = new Handler(Looper.getMainLooper());
    private final List<byte[]> images = new ArrayList<>();
    private String packageVersion;
    private ScanResult advertised;
    private Link link;

    /** model: "TorroMex3", "TorroMex3 HR" or "TorroMex2"; address: "AA:BB:CC:DD:EE:FF". */
    public StandInWatch(String model, String address) {
        this.model = model;
        this.address = address.toUpperCase();
        this.watchId = "W" + this.address.replace(":", "");
        factoryReset();
    }

    public String name() {
        return (updateMode ? (isHr() ? "DFU_38S" : "DFU_28Z") : model) + "#" + address.substring(12, 14) + address.substring(15);
    }

    public boolean isHr() {
        return model.endsWith("HR");
    }

    public String updateAddress() {
        return address.substring(0, 15) + String.format("%02X", (Integer.parseInt(address.substring(15), 16) + 1) & 0xFF);
    }

    public void addSport(long time, int steps, int distance, int calories, int duration) {
        sport.add(new long[]{time, steps, distance, calories, duration});
    }

    public void addSleep(long time, int type) {
        sleep.add(new long[]{time, type});
    }

    public void addHeartRate(long time, int bpm) {
        heartRate.add(new long[]{time, bpm});
    }

    public byte[] setting(int cmd) {
        return settings.get(cmd);
    }

    /** The firmware package (the zip the cloud hands out) and the version it brings; an image
     * passes the update check only if it is this package or a file in it (zips in it opened too). */
    public void expectFirmware(byte[] packageZip, String version) {
        images.clear();
        collectImages(packageZip);
        packageVersion = version;
    }

    // ---- advertising and connection ----

    /** Advertises under name(); scans already running see it now, later scans when they start. */
    public void advertise() {
        BluetoothAdapter adapter = BluetoothAdapter.getDefaultAdapter();
        BluetoothDevice device = adapter.getRemoteDevice(updateMode ? updateAddress() : address);
        shadowOf(device).setName(name());
        shadowOf(device).setGattConnectionInterceptor(this::onConnect);
        byte[] nameBytes = ascii(name());
        byte[] adv = cat(new byte[]{2, 1, 6, (byte) (nameBytes.length + 1), 9}, nameBytes);
        BluetoothLeScanner scanner = adapter.getBluetoothLeScanner();
        ShadowBluetoothLeScanner shadowScanner = scanner == null ? null : shadowOf(scanner);
        withdraw(shadowScanner);
        advertised = new ScanResult(device, ScanRecord.parseFromBytes(adv), rssi, SystemClock.elapsedRealtimeNanos());
        if (shadowScanner != null) {
            shadowScanner.addScanResult(advertised);
            for (ShadowBluetoothLeScanner.ScanParams scan : shadowScanner.getActiveScans()) {
                ScanCallback callback = scan.scanCallback();
                List<ScanFilter> filters = scan.scanFilters();
                if (callback != null && (filters == null || filters.isEmpty() || filters.stream().anyMatch(f -> f.matches(advertised)))) {
                    ScanResult result = advertised;
                    main.post(() -> callback.onScanResult(ScanSettings.CALLBACK_TYPE_ALL_MATCHES, result));
                }
            }
        }
        ShadowBluetoothAdapter shadowAdapter = shadowOf(adapter);
        for (BluetoothAdapter.LeScanCallback callback : new ArrayList<>(shadowAdapter.getLeScanCallbacks())) {
            main.post(() -> callback.onLeScan(device, rssi, adv));
        }
        Log.i(TAG, "advertising " + name() + " at " + device.getAddress());
    }

    /** Stops answering: the link drops and the advertisement goes. */
    public void powerOff() {
        dropLink();
        BluetoothLeScanner scanner = BluetoothAdapter.getDefaultAdapter().getBluetoothLeScanner();
        withdraw(scanner == null ? null : shadowOf(scanner));
    }

    // The shadow keeps every result it was given; a device that stops advertising is taken out.
    private void withdraw(ShadowBluetoothLeScanner scanner) {
        if (scanner == null || advertised == null) return;
        try {
            Field f = ShadowBluetoothLeScanner.class.getDeclaredField("scanResults");
            f.setAccessible(true);
            ((Collection<?>) f.get(scanner)).remove(advertised);
        } catch (ReflectiveOperationException e) {
            Log.w(TAG, "cannot withdraw advertisement", e);
        }
        advertised = null;
    }

    private void onConnect(BluetoothGatt gatt) {
        boolean updateSide = gatt.getDevice().getAddress().equals(updateAddress());
        if (updateSide != updateMode || advertised == null) {
            // not there: as Android does for a direct connect, the attempt fails after a timeout
            main.postDelayed(() -> {
                if (!shadowOf(gatt).isClosed()) {
                    shadowOf(gatt).getGattCallback().onConnectionStateChange(gatt, 133, BluetoothProfile.STATE_DISCONNECTED);
                }
            }, 30000);
            return;
        }
        ShadowBluetoothGatt shadow = shadowOf(gatt);
        dropLink();
        Link l = new Link(gatt, shadow.getGattCallback());
        shadow.setGattCallback(l);
        if (updateMode) {
            l.service(DFU_SERVICE, DFU_CONTROL, notifyWrite(), DFU_PACKET, BluetoothGattCharacteristic.PROPERTY_WRITE_NO_RESPONSE);
        } else {
            int write = BluetoothGattCharacteristic.PROPERTY_WRITE | BluetoothGattCharacteristic.PROPERTY_WRITE_NO_RESPONSE;
            l.service(SERVICE, WRITE, write, RESPONSE, notifyWrite());
            l.service(OTHER_SERVICE, OTHER_WRITE, write, OTHER_NOTIFY, BluetoothGattCharacteristic.PROPERTY_NOTIFY);
            if (isHr()) l.service(HR_SERVICE, HR_MEASUREMENT, BluetoothGattCharacteristic.PROPERTY_NOTIFY);
        }
        link = l;
        dfu = updateMode ? new Dfu() : null;
        main.post(() -> shadow.notifyConnection(gatt.getDevice().getAddress()));
    }

    private static int notifyWrite() {
        return BluetoothGattCharacteristic.PROPERTY_NOTIFY | BluetoothGattCharacteristic.PROPERTY_WRITE;
    }

    private void dropLink() {
        Link l = link;
        link = null;
        if (l != null && l.up) {
            l.up = false;
            shadowOf(l.gatt).notifyDisconnection(l.gatt.getDevice().getAddress());
        }
    }

    public boolean isConnected() {
        return link != null && link.up;
    }

    /**
     * The app's side of one connection. It stands between the shadow and the app's callback: it
     * sees what the app writes, and hands every callback on later on the main looper, as a real
     * stack would, never inside the app's own call.
     */
    private class Link extends BluetoothGattCallback {
        final BluetoothGatt gatt;
        final BluetoothGattCallback app;
        final Map<UUID, BluetoothGattCharacteristic> chars = new HashMap<>();
        final Set<UUID> notifying = new HashSet<>();
        final Map<UUID, ByteArrayOutputStream> buffers = new HashMap<>();
        boolean up;

        Link(BluetoothGatt gatt, BluetoothGattCallback app) {
            this.gatt = gatt;
            this.app = app;
        }

        void service(UUID uuid, Object... charsAndProps) {
            BluetoothGattService s = new BluetoothGattService(uuid, BluetoothGattService.SERVICE_TYPE_PRIMARY);
            for (int i = 0; i < charsAndProps.length; i += 2) {
                int props = (Integer) charsAndProps[i + 1];
                BluetoothGattCharacteristic c = new BluetoothGattCharacteristic((UUID) charsAndProps[i], props,
                        BluetoothGattCharacteristic.PERMISSION_READ | BluetoothGattCharacteristic.PERMISSION_WRITE);
                if ((props & BluetoothGattCharacteristic.PROPERTY_NOTIFY) != 0) {
                    BluetoothGattDescriptor d = new BluetoothGattDescriptor(CCCD,
                            BluetoothGattDescriptor.PERMISSION_READ | BluetoothGattDescriptor.PERMISSION_WRITE);
                    d.setValue(BluetoothGattDescriptor.DISABLE_NOTIFICATION_VALUE);
                    c.addDescriptor(d);
                    shadowOf(gatt).allowCharacteristicNotification(c);
                }
                s.addCharacteristic(c);
                chars.put(c.getUuid(), c);
            }
            shadowOf(gatt).addDiscoverableService(s);
        }

        // After close() the app hears nothing more from this connection.
        void later(Runnable callback) {
            // Every callback reaches the app on the main looper here, whereas Android delivers
            // BluetoothGattCallback calls on a Binder thread unless a Handler was passed to
            // connectGatt.
            main.post(() -> {
                if (!shadowOf(gatt).isClosed()) callback.run();
            });
        }

        void notify(UUID uuid, byte[] value) {
            BluetoothGattCharacteristic c = chars.get(uuid);
            if (!up || c == null || !notifying.contains(uuid) || shadowOf(gatt).isClosed()) {
                return;
            }
            c.setValue(value);
            app.onCharacteristicChanged(gatt, c, value);
        }

        @Override
        public void onConnectionStateChange(BluetoothGatt g, int status, int newState) {
            up = newState == BluetoothProfile.STATE_CONNECTED;
            later(() -> app.onConnectionStateChange(g, status, newState));
        }

        @Override
        public void onServicesDiscovered(BluetoothGatt g, int status) {
            later(() -> app.onServicesDiscovered(g, status));
        }

        @Override
        public void onCharacteristicWrite(BluetoothGatt g, BluetoothGattCharacteristic c, int status) {
            byte[] value = c.getValue() == null ? new byte[0] : c.getValue().clone();
            later(() -> app.onCharacteristicWrite(g, c, status));
            if (up) written(this, c.getUuid(), value);
        }

        @Override
        public void onDescriptorWrite(BluetoothGatt g, BluetoothGattDescriptor d, int status) {
            byte[] v = d.getValue();
            if (CCCD.equals(d.getUuid()) && v != null && v.length > 0 && (v[0] & 3) != 0) {
                notifying.add(d.getCharacteristic().getUuid());
            } else if (CCCD.equals(d.getUuid())) {
                notifying.remove(d.getCharacteristic().getUuid());
            }
            later(() -> app.onDescriptorWrite(g, d, status));
        }

        @Override
        public void onDescriptorRead(BluetoothGatt g, BluetoothGattDescriptor d, int status, byte[] value) {
            later(() -> app.onDescriptorRead(g, d, status, value));
        }

        @Override
        public void onDescriptorRead(BluetoothGatt g, BluetoothGattDescriptor d, int status) {
            later(() -> app.onDescriptorRead(g, d, status));
        }

        @Override
        public void onCharacteristicRead(BluetoothGatt g, BluetoothGattCharacteristic c, int status) {
            later(() -> app.onCharacteristicRead(g, c, status));
        }

        @Override
        public void onMtuChanged(BluetoothGatt g, int mtu, int status) {
            later(() -> app.onMtuChanged(g, mtu, status));
        }
    }

    // ---- frames in and out ----

    private synchronized void written(Link l, UUID uuid, byte[] chunk) {
        if (updateMode) {
            if (!mute) dfu.written(uuid, chunk);
            return;
        }
        ByteArrayOutputStream buf = l.buffers.computeIfAbsent(uuid, k -> new ByteArrayOutputStream());
        buf.write(chunk, 0, chunk.length);
        byte[] b = buf.toByteArray();
        if (b.length == 0) return;
        byte[] frame;
        if (b[0] == 0x6F && b.length >= 5) {
            int total = (b[3] & 0xFF) + ((b[4] & 0xFF) << 8) + 6;
            if (b.length < total) return;
            frame = Arrays.copyOf(b, total);
        } else if (b[0] == 0x6E && (b[b.length - 1] & 0xFF) == 0x8F) {
            frame = b;
        } else if (b[0] == 0x6F || b[0] == 0x6E) {
            return;
        } else {
            buf.reset(); // not the start of a frame: dropped, as a watch would
            return;
        }
        buf.reset();
        if (b.length > frame.length) buf.write(b, frame.length, b.length - frame.length);
        if (uuid.equals(OTHER_WRITE)) {
            functionReplies.add(frame);
            return;
        }
        if (!uuid.equals(WRITE)) return;
        received.add(frame);
        if (mute) return;
        if (frame[0] == 0x6E) {
            secondary(frame);
        } else if ((frame[frame.length - 1] & 0xFF) != 0x8F) {
            ack(frame[1] & 0xFF, 2);
        } else {
            int cmd = frame[1] & 0xFF;
            try {
                primary(cmd, (frame[2] & 0xFF) == 0x71, Arrays.copyOfRange(frame, 5, frame.length - 1));
            } catch (RuntimeException e) {
                Log.w(TAG, "frame not understood: " + hex(frame), e);
                ack(cmd, 2);
            }
        }
    }

    /** Sends value on a notify characteristic in 20-byte notifications, if the link is up. */
    private void send(UUID uuid, byte[] value) {
        Link l = link;
        if (l == null) return;
        for (int i = 0; i < value.length; i += 20) {
            byte[] chunk = Arrays.copyOfRange(value, i, Math.min(value.length, i + 20));
            main.post(() -> l.notify(uuid, chunk));
        }
    }

    /** A 0x6F frame: 6F cmd act lenLE data 8F. */
    public static byte[] frame(int cmd, int act, byte[] data) {
        byte[] f = new byte[data.length + 6];
        f[0] = 0x6F;
        f[1] = (byte) cmd;
        f[2] = (byte) act;
        f[3] = (byte) data.length;
        f[4] = (byte) (data.length >> 8);
        System.arraycopy(data, 0, f, 5, data.length);
        f[f.length - 1] = (byte) 0x8F;
        return f;
    }

    private void data(int cmd, byte[] data) {
        send(RESPONSE, frame(cmd, 0x80, data));
    }

    private void ack(int cmd, int result) {
        send(RESPONSE, new byte[]{0x6F, 0x01, (byte) 0x81, 0x02, 0x00, (byte) cmd, (byte) result, (byte) 0x8F});
    }

    // ---- the 0x6F protocol ----

    private void primary(int cmd, boolean write, byte[] d) {
        switch (cmd) {
            case 0x02: data(cmd, ascii(watchId)); return;
            case 0x03: data(cmd, cat(new byte[]{d.length > 0 ? d[0] : 1}, ascii(firmwareVersion))); return;
            case 0x04: break;                   // set time: acknowledged
            case 0x08: data(cmd, new byte[]{(byte) battery}); return;
            case 0x0A:
                if (!write) { data(cmd, vibration); return; }
                vibration[d[0]] = d[1];
                break;
            case 0x0C: unit = d[0] & 0xFF; break;
            case 0x0D: factoryReset(); break;
            case 0x0E: main.postDelayed(this::enterUpdateMode, 500); break;
            case 0x30: profile = d.clone(); break;
            case 0x50:
                if (!write) {
                    ByteArrayOutputStream o = new ByteArrayOutputStream();
                    for (int i = 0; i < 4; i++) o.write(cat(le(goals[i], 2), new byte[]{(byte) goalFlags[i]}), 0, 3);
                    data(cmd, o.toByteArray());
                    return;
                }
                goals[d[0]] = (int) le(d, 1, 2);
                goalFlags[d[0]] = d[3] & 0xFF;
                break;
            case 0x52: data(cmd, cat(le(sport.size(), 2), le(sleep.size(), 2))); return;
            case 0x59: data(cmd, le(heartRate.size(), 2)); return;
            case 0x53: sport.clear(); break;
            case 0x55: sleep.clear(); break;
            case 0x5A: heartRate.clear(); break;
            case 0x54: records(cmd, sport, 7, start(d)); return;
            case 0x56: records(cmd, sleep, 26, start(d)); return;
            case 0x5B: records(cmd, heartRate, 26, start(d)); return;
            case 0x05: case 0x31: case 0x58: case 0x5C: case 0x5D: case 0x5E: case 0x60:
                if (!write) { data(cmd, settings.get(cmd)); return; }
                byte[] s = settings.get(cmd);
                System.arraycopy(d, 0, s, 0, Math.min(d.length, s.length));
                break;
            case 0x70: case 0x71: case 0x72: case 0x73: pushes.add(cat(new byte[]{(byte) cmd}, d)); break;
            case 0x90:
                if (!write) { data(cmd, le(flags, 2)); return; }
                flags = d[2] != 0 ? flags | 1 << d[1] : flags & ~(1 << d[1]);
                break;
            case 0x91: data(cmd, new byte[]{(byte) reminders.size()}); return;
            case 0x92:
                if (!write) { records(cmd, reminders, 1, start(d)); return; }
                ack(cmd, changeReminders(d) ? 0 : 1);
                return;
            case 0x93: bindStarted = true; break;
            case 0x94: paired = bindStarted; break;
            case 0xFA: vibrating = d[0] != 0; break;
            case 0xFF:
                String text = new String(d, StandardCharsets.US_ASCII);
                if (!text.startsWith("$$") || !text.endsWith("&&")) { ack(cmd, 2); return; }
                watchId = text.substring(2, text.length() - 2);
                break;
            default:
                ack(cmd, 1);
                return;
        }
        ack(cmd, 0);
    }

    private static int start(byte[] d) {
        return (int) le(d, 0, d.length);
    }

    private void records(int cmd, List<?> items, int perPacket, int start) {
        int packets = Math.max(1, (items.size() + perPacket - 1) / perPacket);
        if (start > packets) { ack(cmd, 1); return; }
        for (int p = start == 0 ? 1 : start; p <= (start == 0 ? packets : start); p++) {
            ByteArrayOutputStream o = new ByteArrayOutputStream();
            o.write(p);
            o.write(p >> 8);
            for (int i = (p - 1) * perPacket; i < Math.min(items.size(), p * perPacket); i++) {
                byte[] r = record(cmd, items.get(i));
                o.write(r, 0, r.length);
            }
            data(cmd, o.toByteArray());
        }
    }

    private static byte[] record(int cmd, Object item) {
        if (item instanceof Reminder) {
            Reminder r = (Reminder) item;
            byte[] label = r.label.getBytes(StandardCharsets.UTF_8);
            return cat(new byte[]{(byte) r.type, (byte) r.hour, (byte) r.minute, (byte) r.repeat, (byte) (r.on ? 1 : 0), (byte) label.length}, label);
        }
        long[] v = (long[]) item;
        if (cmd == 0x54) return cat(le(v[0], 4), le(v[1], 4), le(v[2], 4), le(v[3], 4), le(v[4], 2));
        return cat(le(v[0], 4), new byte[]{(byte) v[1]});
    }

    private boolean changeReminders(byte[] d) {
        int mode = d[0];
        Reminder given = reminder(d, 1, mode == 1 ? 11 : 6);
        if (mode == 0) {
            reminders.add(given);
            return true;
        }
        Reminder found = null;
        for (Reminder r : reminders) {
            if (r.type == given.type && r.hour == given.hour && r.minute == given.minute && r.repeat == given.repeat
                    && (found == null || r.on == given.on)) found = r;
        }
        if (found == null) return false;
        if (mode == 2) {
            reminders.remove(found);
        } else {
            Reminder to = reminder(d, 6, 11);
            reminders.set(reminders.indexOf(found), to);
        }
        return mode == 1 || mode == 2;
    }

    private static Reminder reminder(byte[] d, int at, int labelAt) {
        String label = d.length > labelAt ? new String(d, labelAt, d.length - labelAt, StandardCharsets.UTF_8) : "";
        return new Reminder(d[at] & 0xFF, d[at + 1] & 0xFF, d[at + 2] & 0xFF, d[at + 3] & 0xFF, d[at + 4] != 0, label);
    }

    /** 0x0D, and the state a new watch starts with: settings back to defaults, records and reminders gone. */
    public void factoryReset() {
        unit = 0;
        flags = 0;
        vibration = new byte[]{1, 1, 1, 1, 1, 1, 1, 1, 1, 1};
        goals = new int[]{100, 300, 5, 8};
        goalFlags = new int[]{1, 1, 1, 1};
        settings.put(0x05, new byte[8]);
        settings.put(0x31, new byte[1]);
        settings.put(0x58, new byte[]{22, 0, 7, 0, 127});
        settings.put(0x5C, new byte[]{15});
        settings.put(0x5D, new byte[]{(byte) 180, 50, 0});
        settings.put(0x5E, new byte[]{0x1F, 60, 9, 0, 18, 0, 100, 0}); // Mon-Fri, off; every 60 min, 9:00-18:00
        settings.put(0x60, new byte[1]);
        sport.clear();
        sleep.clear();
        heartRate.clear();
        reminders.clear();
    }

    // ---- frames the watch starts (8004) and live heart rate ----

    public void takePhoto() {
        press(0xD1, 1);
    }

    public void findPhone(boolean ring) {
        press(0xD2, ring ? 1 : 0);
    }

    /** action: the music key the watch sends (its meaning is the app's). */
    public void music(int action) {
        press(0xD0, action);
    }

    public void press(int function, int arg) {
        send(OTHER_NOTIFY, frame(function, 0x71, new byte[]{(byte) arg}));
    }

    public void sendHeartRate(int bpm) {
        send(HR_MEASUREMENT, new byte[]{0, (byte) bpm});
    }

    // ---- the old 0x6E protocol (TorroMex2) ----

    private void old(int type, byte[] payload) {
        send(RESPONSE, cat(new byte[]{0x6E, 1, (byte) type}, payload, new byte[]{(byte) 0x8F}));
    }

    private void secondary(byte[] f) {
        int type = f[2] & 0xFF;
        if (type == 0x15 && f.length >= 11) {
            userInfo = Arrays.copyOfRange(f, 3, 10);
            old(1, new byte[]{0x15, 0});
            return;
        }
        int item = f.length == 5 && type == 3 ? f[3] & 0xFF : -1;
        long steps = 0;
        for (long[] s : sport) steps += s[1];
        switch (item) {
            case 0: old(0, new byte[]{(byte) battery}); break;
            case 2: old(2, le(model2Index, 2)); break;
            case 4: old(4, ascii(name())); break;
            case 3: case 5:
                for (long[] s : sport) old(5, cat(new byte[1], le(s[0], 4), le(s[1], 4), le(s[3], 4), le(0, 2)));
                old(1, new byte[]{5, 0});
                break;
            case 8: old(8, ascii(watchId)); break;
            case 9:
                String[] v = firmwareVersion.split("\\.");
                old(9, new byte[]{(byte) Integer.parseInt(v[0]), (byte) (v.length > 1 ? Integer.parseInt(v[1]) : 0)});
                break;
            case 10: old(10, new byte[]{1}); break;
            case 11:
                byte[] u = userInfo;
                old(11, new byte[]{u[3], u[0], u[1], u[2], u[4], u[5], u[6], 0});
                break;
            case 13: old(13, cat(new byte[8], le(steps, 4))); break;
            case 15: old(15, cat(new byte[4], le(goals[1], 4), le(goals[0] * 100L, 4))); break;
            case 16: old(16, new byte[]{(byte) (flags & 1)}); break;
            case 17: old(17, new byte[0]); break;
            case 18: old(18, le(sport.size(), 4)); break;
            default: old(1, new byte[]{(byte) (item < 0 ? type : item), 1});
        }
    }

    // ---- update mode and the firmware transfer ----

    /** After 0x0E (or a test, for a watch stuck in update mode): the watch restarts into its
     * boot loader, advertising its update name. */
    public void enterUpdateMode() {
        if (updateMode) return;
        powerOff();
        updateMode = true;
        advertise();
    }

    private void leaveUpdateMode() {
        powerOff();
        updateMode = false;
        advertise();
    }

    private Dfu dfu;

    /** The boot loader's side of one update connection. */
    private class Dfu {
        final ByteArrayOutputStream image = new ByteArrayOutputStream();
        int op;
        long length = -1;
        boolean valid;

        void written(UUID uuid, byte[] v) {
            if (uuid.equals(DFU_PACKET)) {
                if (op == 1 && v.length == 12) {
                    length = le(v, 8, 4);
                    answer(1, 1);
                    op = 0;
                } else if (op == 3) {
                    image.write(v, 0, v.length);
                    if (image.size() >= length) {
                        answer(3, image.size() == length ? 1 : 4);
                        op = 0;
                    }
                }
                return;
            }
            if (!uuid.equals(DFU_CONTROL) || v.length == 0) return;
            switch (v[0]) {
                case 1: // start: only an application image (type 4)
                    if (v.length < 2 || v[1] != 4) { answer(1, 3); return; }
                    op = 1;
                    length = -1;
                    valid = false;
                    return;
                case 3:
                    if (length < 0) { answer(3, 2); return; }
                    op = 3;
                    image.reset();
                    return;
                case 4:
                    byte[] received = image.toByteArray();
                    valid = received.length == length && isPackageImage(received);
                    answer(4, valid ? 1 : 5);
                    return;
                case 5:
                    if (!valid) { answer(5, 2); return; }
                    if (packageVersion != null) firmwareVersion = packageVersion;
                    main.postDelayed(StandInWatch.this::leaveUpdateMode, 300);
                    return;
                default:
                    answer(v[0], 3);
            }
        }

        void answer(int op, int status) {
            send(DFU_CONTROL, new byte[]{0x10, (byte) op, (byte) status});
        }
    }

    private void collectImages(byte[] bytes) {
        images.add(bytes);
        try (ZipInputStream zip = new ZipInputStream(new ByteArrayInputStream(bytes))) {
            for (ZipEntry e; (e = zip.getNextEntry()) != null; ) {
                if (!e.isDirectory()) collectImages(zip.readAllBytes());
            }
        } catch (IOException e) {
            // not a zip: an image itself
        }
    }

    private boolean isPackageImage(byte[] image) {
        for (byte[] candidate : images) {
            if (Arrays.equals(candidate, image)) return true;
        }
        return false;
    }

    // ---- bytes ----

    private static byte[] le(long v, int n) {
        byte[] b = new byte[n];
        for (int i = 0; i < n; i++) b[i] = (byte) (v >> (8 * i));
        return b;
    }

    private static long le(byte[] b, int from, int n) {
        long v = 0;
        for (int i = n - 1; i >= 0; i--) v = v << 8 | (b[from + i] & 0xFF);
        return v;
    }

    private static byte[] ascii(String s) {
        return s.getBytes(StandardCharsets.US_ASCII);
    }

    private static byte[] cat(byte[]... parts) {
        ByteArrayOutputStream o = new ByteArrayOutputStream();
        for (byte[] p : parts) o.write(p, 0, p.length);
        return o.toByteArray();
    }

    private static String hex(byte[] b) {
        StringBuilder s = new StringBuilder();
        for (byte x : b) s.append(String.format("%02X ", x));
        return s.toString().trim();
    }
}
