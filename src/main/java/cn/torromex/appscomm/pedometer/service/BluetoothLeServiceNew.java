/*
 * Keeps at most one GATT connection to the band and turns byte commands into chunked
 * characteristic writes. Connecting goes either straight to a MAC or through a name scan. Once
 * connected, the notifications queued in `pendingWrites` are enabled one descriptor at a time
 * through `sendNextWrite`. Only after that are commands sent through `sendCommand`/`sendData`. The
 * service hands itself to its GATT callback, scan callback and timeout tasks, which share its
 * package fields. The public static flags (`connected`, `servicesReady`, `isSending`,
 * `scanStatus`, `macAddress`) are the state other classes read. Every outcome leaves the service
 * as a broadcast whose payload sits under `EXTRA_DATA`.
 */
package cn.torromex.appscomm.pedometer.service;

import android.app.Service;
import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothDevice;
import android.bluetooth.BluetoothGatt;
import android.bluetooth.BluetoothGattCharacteristic;
import android.bluetooth.BluetoothGattDescriptor;
import android.bluetooth.BluetoothGattService;
import android.bluetooth.BluetoothManager;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.location.LocationManager;
import android.os.Binder;
import android.os.Handler;
import android.os.IBinder;
import android.text.TextUtils;

import cn.torromex.appscomm.pedometer.common.BleScanner;
import cn.torromex.appscomm.pedometer.common.DateUtils;
import cn.torromex.appscomm.pedometer.common.LogUtil;
import cn.torromex.appscomm.pedometer.common.SpConfig;

import java.util.Arrays;
import java.util.LinkedList;
import java.util.Timer;
import java.util.UUID;

/**
 * 蓝牙BLE连接服务：连接手环(按mac，或按保存的设备名扫描)，打开通知，分包写命令，
 * 把手环返回的数据以广播发出。
 * Channel 0 is the command channel (write 8001, replies on 8002), channel 1 the other-function
 * channel (write 8003, watch-initiated frames on 8004). Writes go out in chunks of at most 20
 * bytes, the next chunk after the previous one's write callback.
 */
public class BluetoothLeServiceNew extends Service {

    /**
     * The class object itself serves as the log tag passed to `LogUtil`.
     */
    static final Class TAG = BluetoothLeServiceNew.class;

    public static final UUID serviceUuid = UUID.fromString("00008000-0000-1000-8000-00805f9b34fb");
    public static final UUID writeCharUuid = UUID.fromString("00008001-0000-1000-8000-00805f9b34fb");
    public static final UUID responseCharUuid = UUID.fromString("00008002-0000-1000-8000-00805f9b34fb");
    public static final UUID otherServiceUuid = UUID.fromString("00008010-0000-1000-8000-00805f9b34fb");
    public static final UUID otherWriteCharUuid = UUID.fromString("00008003-0000-1000-8000-00805f9b34fb");
    public static final UUID otherCharUuid = UUID.fromString("00008004-0000-1000-8000-00805f9b34fb");
    public static final UUID heartRateServiceUuid = UUID.fromString("0000180d-0000-1000-8000-00805f9b34fb");
    public static final UUID heartRateCharUuid = UUID.fromString("00002a37-0000-1000-8000-00805f9b34fb");
    /**
     * Written with `ENABLE_NOTIFICATION_VALUE` in `sendNextWrite` for each characteristic in
     * `pendingWrites`.
     */
    public static final UUID descriptorUuid = UUID.fromString("00002902-0000-1000-8000-00805f9b34fb");

    /**
     * `broadcastUpdate` stores payloads under this key, so receivers must read with the same
     * string.
     */
    static final String EXTRA_DATA = "com.mykronoz.torromex3.EXTRA_DATA";

    /** 一次写入的最大字节数 */
    private static final int CHUNK_SIZE = 20;
    /** 按名称扫描后检查扫描状态的时间 */
    private static final long SCAN_CHECK_DELAY = 10000L;

    /** 扫描状态 0:空闲/扫描失败 1:扫描成功 2:扫描中 */
    public static int scanStatus = 0;
    /** 发送超时的次数 */
    public static int timeoutCount = 0;
    public static int responseLength = 0;
    /** true = 通知已全部打开，可以收发数据 */
    public static boolean servicesReady = false;
    public static boolean connecting = false;
    public static boolean connected = false;
    public static boolean discovering = false;
    /** true = 命令已发出，正在等待8002的回复(超时任务计时) */
    public static boolean isSending = false;
    /** true = 8001写完后再往8002写一个字节 */
    public static boolean writeEnabled = false;
    /** 正在连接/最后连接的mac */
    public static String macAddress = "";

    BluetoothGatt gatt;
    /**
     * Posts the delayed scan check and the write retries, so both run on this handler's thread
     * rather than the caller's.
     */
    Handler handler = new FirmwareHandler(this);
    /** 按名称扫描时要找的设备名 */
    String deviceName = "";
    int connectState = 0;
    int reconnectCount = 0;
    /**
     * Reset to 0 by every channel-0 `sendCommand`, so the reply wait is counted from the moment
     * the command goes out.
     */
    int timeoutTicks = 0;
    boolean timedOut = false;
    boolean writePending = false;
    byte[] pendingData;
    /** 依次要打开的通知 */
    LinkedList<PendingGattWrite> pendingWrites = new LinkedList<PendingGattWrite>();

    /** 每个通道正在写的数据和已写到的位置 */
    private final byte[][] writeBuffers = new byte[2][];
    /**
     * Index of the next unsent byte for each channel, matching `writeBuffers`. Channel numbers
     * other than 0 and 1 throw `ArrayIndexOutOfBoundsException`.
     */
    private final int[] writeOffsets = new int[2];

    /**
     * Created once with this service, so the callbacks and the scan timeout task act on this
     * instance's fields.
     */
    private final ServiceGattCallback gattCallback = new ServiceGattCallback(this);
    private final ServiceScanCallback scanCallback = new ServiceScanCallback(this);
    private final Runnable scanTimeoutTask = new ScanTimeoutTask(this);
    /**
     * Created in `onCreate` and cancelled in `onDestroy`; its tasks run on the `Timer`'s own
     * background thread.
     */
    private Timer timeoutTimer;

    /**
     * Returning the service object itself only works for clients in the same process, which then
     * call its methods directly.
     */
    public class LocalBinder extends Binder {
        public BluetoothLeServiceNew getService() {
            return BluetoothLeServiceNew.this;
        }
    }

    /**
     * 一个要打开通知的特征(写它的0x2902描述符)
     */
    class PendingGattWrite {
        /**
         * Looked up again at send time, so a missing service or characteristic only shows up when
         * `sendNextWrite` reaches this entry.
         */
        final UUID serviceUuid;
        final UUID charUuid;

        PendingGattWrite(UUID serviceUuid, UUID charUuid) {
            this.serviceUuid = serviceUuid;
            this.charUuid = charUuid;
        }
    }

    @Override
    public void onCreate() {
        super.onCreate();
        timeoutTimer = new Timer();
        // First tick after 500 ms, then every 500 ms for the life of the service.
        timeoutTimer.schedule(new ServiceTimeoutTask(this), 500, 500);
    }

    @Override
    public IBinder onBind(Intent intent) {
        return new LocalBinder();
    }

    @Override
    public void onDestroy() {
        if (timeoutTimer != null) {
            timeoutTimer.cancel();
            timeoutTimer = null;
        }
        // The timer is stopped first; `close` then also ends any name scan and releases the GATT.
        close();
        super.onDestroy();
    }

    /**
     * Contains the actions this service broadcasts plus the system's location-provider change, for
     * receivers that want both.
     */
    public static IntentFilter createIntentFilter() {
        IntentFilter filter = new IntentFilter();
        filter.addAction("com.mykronoz.torromex3.ACTION_GATT_CONNECTED");
        filter.addAction("com.mykronoz.torromex3.ACTION_GATT_DISCONNECTED");
        filter.addAction("com.mykronoz.torromex3.ACTION_GATT_SERVICES_DISCOVERED");
        filter.addAction("com.mykronoz.torromex3.ACTION_GATT_TIMEOUT");
        filter.addAction("com.mykronoz.torromex3.ACTION_DATA_AVAILABLE");
        filter.addAction("com.mykronoz.torromex3.ACTION_DATA_WRITER_CALLBACK");
        filter.addAction("com.mykronoz.torromex3.ACTION_DATA_OTHER_FUNCTION_WRITER");
        filter.addAction("com.mykronoz.torromex3.ACTION_GATT_REAL_TIME_HEART_RATE");
        filter.addAction(LocationManager.PROVIDERS_CHANGED_ACTION);
        return filter;
    }

    private BluetoothAdapter getAdapter() {
        BluetoothManager manager = (BluetoothManager) getSystemService(Context.BLUETOOTH_SERVICE);
        // A null result makes `connect` refuse, the same as Bluetooth being off.
        return manager == null ? null : manager.getAdapter();
    }

    /**
     * 连接手环。mac为空时用保存的mac；没有保存的mac时按保存的设备名扫描，找到后再连接。
     *
     * @return true = 已发起连接
     */
    public boolean connect(String mac) {
        BluetoothAdapter adapter = getAdapter();
        if (adapter == null || !adapter.isEnabled()) {
            LogUtil.error(TAG, "蓝牙未打开,不能连接...");
            return false;
        }
        // The saved name is re-read on every call, so a changed name takes effect at the next
        // connect.
        String name = (String) SpConfig.getValue("device_name", 1);
        deviceName = name == null ? "" : name;
        if (TextUtils.isEmpty(mac)) {
            mac = (String) SpConfig.getValue("mac", 1);
        }
        // Example: no argument, no saved MAC and no saved name returns false without scanning. A
        // saved name alone starts a scan instead.
        if (TextUtils.isEmpty(mac)) {
            if (TextUtils.isEmpty(deviceName)) {
                LogUtil.info(TAG, "没有mac也没有设备名,不能连接...");
                return false;
            }
            LogUtil.info(TAG, "没有mac,按设备名(" + deviceName + ")扫描...");
            // The old check is removed before a new one is posted, so repeated calls leave only
            // one pending scan check. The method returns false even though a scan is running;
            // `scanStatus` 2 is what tells the two cases apart.
            scanStatus = 2;
            BleScanner.getInstance().startScan(scanCallback);
            handler.removeCallbacks(scanTimeoutTask);
            handler.postDelayed(scanTimeoutTask, SCAN_CHECK_DELAY);
            return false;
        }

        LogUtil.info(TAG, "准备连接 mac : " + mac);
        macAddress = mac;
        // 旧的连接直接关闭，不再回调
        if (gatt != null) {
            gatt.close();
            gatt = null;
        }
        // Flags are reset before the new attempt, so readers never see the old connection's ready
        // state during a reconnect.
        connected = false;
        servicesReady = false;
        isSending = false;
        connecting = true;
        try {
            // `getRemoteDevice` throws `IllegalArgumentException` for a malformed MAC, and a
            // missing Bluetooth permission raises `SecurityException`; both leave `gatt` null.
            // `autoConnect` false asks for a direct connection attempt.
            BluetoothDevice device = adapter.getRemoteDevice(mac);
            gatt = device.connectGatt(this, false, gattCallback);
        } catch (IllegalArgumentException | SecurityException e) {
            LogUtil.error(TAG, "连接失败:" + e.getMessage());
            gatt = null;
        }
        // `connecting` stays true only when a GATT object was actually obtained.
        connecting = gatt != null;
        return gatt != null;
    }

    /**
     * 断开并关闭连接
     */
    public void disconnect() {
        disconnect(true);
    }

    /**
     * 断开连接；release = true 时同时关闭GATT
     */
    public void disconnect(boolean release) {
        LogUtil.info(TAG, "断开连接...");
        connected = false;
        connecting = false;
        discovering = false;
        servicesReady = false;
        isSending = false;
        // Clearing the queue and both buffers also stops chunk retries, because `retryWrite` only
        // proceeds while the buffer still holds the same array.
        pendingWrites.clear();
        writeBuffers[0] = null;
        writeBuffers[1] = null;
        BluetoothGatt old = gatt;
        // With `release` false the object is disconnected but kept, not closed, so callbacks for
        // it can still arrive.
        if (release) {
            gatt = null;
        }
        if (old != null) {
            old.disconnect();
            if (release) {
                old.close();
            }
        }
    }

    /**
     * 停止扫描并关闭GATT
     */
    public void close() {
        // `stopScan(true)` also puts `scanStatus` back to 0, unlike `stopScan(false)`.
        stopScan(true);
        connected = false;
        connecting = false;
        servicesReady = false;
        isSending = false;
        if (gatt != null) {
            gatt.close();
            gatt = null;
        }
    }

    /**
     * 停止按名称扫描；reset = true 时扫描状态回到空闲
     */
    void stopScan(boolean reset) {
        handler.removeCallbacks(scanTimeoutTask);
        BleScanner.getInstance().stopScan();
        if (reset) {
            // With `reset` false, `scanStatus` keeps whatever value it already has.
            scanStatus = 0;
        }
    }

    /**
     * 发送一条命令。通道0的命令要等待8002的回复，由超时任务计时。
     */
    public void sendCommand(byte[] packet, int channel) {
        // Only channel 0 is timed. Channel-1 sends leave `isSending` and the tick count untouched.
        if (channel == 0) {
            isSending = true;
            timeoutTicks = 0;
        }
        sendData(packet, channel);
    }

    /**
     * 往一个特征写一个字节
     */
    void sendCommand(UUID service, UUID characteristic, byte value) {
        // A single byte written directly, bypassing the channel buffers, so it gets no chunking,
        // no retry and no completion broadcast.
        writeCharacteristic(service, characteristic, new byte[]{value});
    }

    /**
     * 在通道上写数据，按20字节分包
     */
    public void sendData(byte[] data, int channel) {
        LogUtil.info(TAG, ">>>>>>>>>>发送数据(" + (channel == 0 ? "8001" : "8003") + ") : " + DateUtils.toHexString(data));
        // Replaces whatever was still being written on this channel; the unsent rest of the old
        // data is dropped.
        writeBuffers[channel] = data;
        writeOffsets[channel] = 0;
        // Only the first chunk goes out here. The rest follow one per later call of
        // `hasPendingWrite`, which the write callback is expected to make.
        hasPendingWrite(channel);
    }

    /**
     * 写通道上的下一包。
     *
     * @return false = 这个通道的数据已全部写完
     */
    boolean hasPendingWrite(int channel) {
        byte[] data = writeBuffers[channel];
        // Example: 45 bytes are written as 0–20, 20–40 and 40–45. The fourth call finds the offset
        // at 45, clears the buffer and, for channel 0 only, broadcasts the writer callback.
        if (data == null || writeOffsets[channel] >= data.length) {
            writeBuffers[channel] = null;
            if (channel == 0) {
                broadcastUpdate("com.mykronoz.torromex3.ACTION_DATA_WRITER_CALLBACK", null);
            }
            return false;
        }
        int from = writeOffsets[channel];
        int to = Math.min(from + CHUNK_SIZE, data.length);
        // The offset advances before the write, so a write callback that arrives immediately
        // already sees the next position.
        writeOffsets[channel] = to;
        boolean written;
        if (channel == 0) {
            written = writeCharacteristic(serviceUuid, writeCharUuid, Arrays.copyOfRange(data, from, to));
        } else {
            written = writeCharacteristic(otherServiceUuid, otherWriteCharUuid, Arrays.copyOfRange(data, from, to));
        }
        if (!written) {
            // The offset is rolled back so the retry resends the same chunk.
            writeOffsets[channel] = from;
            // With no GATT nothing is retried; the data waits until the next `sendData` or
            // `disconnect` replaces or clears it.
            if (gatt != null) {
                retryWrite(channel, data);
            }
        }
        // True means a chunk was attempted, not that it was accepted.
        return true;
    }

    /**
     * 写入没有被接受时，稍后再写同一包(数据没有被替换时)
     */
    private void retryWrite(final int channel, final byte[] data) {
        // Posted without delay. A chunk refused again posts another retry, which repeats until the
        // write is accepted, the GATT is gone, or the buffer is replaced.
        handler.post(new Runnable() {
            @Override
            public void run() {
                // The identity check (`==`) lets a newer `sendData` or a `disconnect` cancel this
                // retry.
                if (writeBuffers[channel] == data && gatt != null) {
                    hasPendingWrite(channel);
                }
            }
        });
    }

    private boolean writeCharacteristic(UUID service, UUID characteristic, byte[] value) {
        // `gatt` is read once into a local, so a concurrent `disconnect` that nulls the field
        // cannot break the checks below.
        BluetoothGatt current = gatt;
        BluetoothGattService gattService = current == null ? null : current.getService(service);
        BluetoothGattCharacteristic gattCharacteristic = gattService == null ? null : gattService.getCharacteristic(characteristic);
        if (gattCharacteristic == null) {
            LogUtil.error(TAG, "没有可写的特征(" + characteristic + "),不能发送...");
            return false;
        }
        gattCharacteristic.setValue(value);
        // Uses the characteristic's current write type. The result is false when the stack refuses
        // the write, for example while another GATT operation is still in progress.
        return current.writeCharacteristic(gattCharacteristic);
    }

    /**
     * 打开 pendingWrites 第一个特征的通知(写0x2902描述符)，描述符写回调里再打开下一个
     */
    void sendNextWrite() {
        if (gatt == null || pendingWrites.isEmpty()) {
            return;
        }
        // The head is not removed here. Whoever handles the descriptor write must remove it before
        // calling again, or the same descriptor is written a second time.
        PendingGattWrite next = pendingWrites.getFirst();
        BluetoothGattService gattService = gatt.getService(next.serviceUuid);
        BluetoothGattCharacteristic characteristic = gattService == null ? null : gattService.getCharacteristic(next.charUuid);
        BluetoothGattDescriptor descriptor = characteristic == null ? null : characteristic.getDescriptor(descriptorUuid);
        if (descriptor == null) {
            LogUtil.error(TAG, "设备没有需要的服务(" + next.serviceUuid + "),断开连接...");
            // Without the descriptor the connection is unusable, so it is released and listeners
            // are told it is gone.
            disconnect();
            broadcastUpdate("com.mykronoz.torromex3.ACTION_GATT_DISCONNECTED", null);
            return;
        }
        // This only routes notifications locally; the descriptor write below is what asks the
        // device to send them.
        gatt.setCharacteristicNotification(characteristic, true);
        descriptor.setValue(BluetoothGattDescriptor.ENABLE_NOTIFICATION_VALUE);
        gatt.writeDescriptor(descriptor);
    }

    void broadcastUpdate(String action, byte[] data) {
        Intent intent = new Intent(action);
        // A null payload sends the action with no extra at all.
        if (data != null) {
            intent.putExtra(EXTRA_DATA, data);
        }
        sendBroadcast(intent);
    }

    void broadcastUpdate(String action, int data) {
        Intent intent = new Intent(action);
        // The int variant always attaches its value.
        intent.putExtra(EXTRA_DATA, data);
        sendBroadcast(intent);
    }
}
