/*
 * Holds the firmware-update GATT connection and reports everything it sees as broadcasts.
 * `connect` waits, then opens the link; the callbacks discover services and enable control-point
 * notifications. Only after the `SERVICES_DISCOVERED` broadcast do `writeControl`/`writePacket`
 * find the characteristics. A 500 ms timer task shares `timeoutCounter`, `sending` and
 * `timeoutCount` with this service. Every write and every callback resets the counter, so it
 * measures time since the last activity. `disconnect` closes the GATT outright, so a closed
 * connection delivers no further callbacks.
 */
package cn.torromex.appscomm.pedometer.service;

import android.app.Service;
import android.bluetooth.BluetoothDevice;
import android.bluetooth.BluetoothGatt;
import android.bluetooth.BluetoothGattCallback;
import android.bluetooth.BluetoothGattCharacteristic;
import android.bluetooth.BluetoothGattDescriptor;
import android.bluetooth.BluetoothGattService;
import android.bluetooth.BluetoothProfile;
import android.content.Intent;
import android.os.Binder;
import android.os.IBinder;

import cn.torromex.appscomm.pedometer.common.DateUtils;
import cn.torromex.appscomm.pedometer.common.LogUtil;

import java.util.Timer;
import java.util.UUID;

/**
 * 空中升级的蓝牙连接: 连接处于升级模式的手环, 打开控制点通知, 在控制点/数据通道上写数据,
 * 把连接状态、通知和写回调以 DFUUpdateService.ACTION_* 广播出去.
 * <p>
 * 服务 00001530-1212-efde-1523-785feabcd123: 控制点 ...1531 (写 + 通知, 描述符 0x2902), 数据 ...1532 (写).
 * 流程(由 BackgroundTaskManager.processData 驱动):
 * 控制点写 [01 04] 开始, 数据写 12 字节 [0×8][镜像长度 LE4], 手环通知 [10 01 01];
 * 控制点写 [03], 数据通道每次 20 字节写完整个镜像, 手环通知 [10 03 01];
 * 控制点写 [04] 校验, 手环通知 [10 04 01]; 控制点写 [05] 激活并重启.
 * 通知 [10 操作 状态] 的状态不是 01 即失败.
 */
public class DFUUpdateService extends Service {

    /**
     * The class object is used as the log tag passed to `LogUtil`.
     */
    static final Class TAG = DFUUpdateService.class;

    private static final UUID DFU_SERVICE_UUID = UUID.fromString("00001530-1212-efde-1523-785feabcd123");
    private static final UUID CONTROL_POINT_UUID = UUID.fromString("00001531-1212-efde-1523-785feabcd123");
    private static final UUID PACKET_UUID = UUID.fromString("00001532-1212-efde-1523-785feabcd123");
    /**
     * Written with `ENABLE_NOTIFICATION_VALUE` on the control point, so the device's replies
     * arrive through `onCharacteristicChanged`.
     */
    private static final UUID DESCRIPTOR_UUID = UUID.fromString("00002902-0000-1000-8000-00805f9b34fb");

    /** 打开通知后, 可以写数据 */
    public static boolean isReady = false;
    /** true = 正在升级, 等待手环的回应(超时计时) */
    static boolean sending = false;
    /** 超时次数 */
    static int timeoutCount = 0;
    /** 距离上次回应的计时(每500毫秒加一) */
    int timeoutCounter = 0;

    /**
     * Set as soon as a connect attempt starts, so `disconnect` can also close an attempt that
     * never connected.
     */
    private BluetoothGatt gatt;
    /**
     * Set true only by a successful connection callback; `connectTimeout` reads it.
     */
    private boolean connected = false;
    /**
     * Created in `onCreate`, so `connect` and `disconnect` require the service to have been
     * created first.
     */
    private DfuHandler handler;
    private Timer timer;

    public class DfuServiceBinder extends Binder {
        public DFUUpdateService getService() {
            return DFUUpdateService.this;
        }
    }

    @Override
    public void onCreate() {
        super.onCreate();
        handler = new DfuHandler(this);
        timer = new Timer();
        // First tick after 500 ms, then every 500 ms on the `Timer` thread.
        timer.schedule(new DfuTimeoutTask(this), 500, 500);
    }

    @Override
    public IBinder onBind(Intent intent) {
        return new DfuServiceBinder();
    }

    @Override
    public void onDestroy() {
        // The timer and every posted connect or timeout runnable are stopped before the link is
        // closed, so none of them fires after the service is destroyed.
        timer.cancel();
        handler.removeCallbacksAndMessages(null);
        disconnect();
        super.onDestroy();
    }

    /**
     * 断开已有连接, delaySeconds 秒后连接设备; 10 秒内没有连上则广播超时
     */
    public void connect(final BluetoothDevice device, int delaySeconds) {
        // Teardown comes first, then all handler callbacks are removed, which also drops a delayed
        // connect left by an earlier call.
        disconnect();
        handler.removeCallbacksAndMessages(null);
        // A null device leaves the service fully disconnected and starts nothing.
        if (device == null) {
            return;
        }
        // Example: `delaySeconds` 3 starts the connection at 3000 ms, and the timeout check runs
        // at 13000 ms after the call.
        handler.postDelayed(new Runnable() {
            @Override
            public void run() {
                LogUtil.info(TAG, "连接升级设备:" + device.getAddress());
                // `autoConnect` false asks for a direct connection attempt.
                gatt = device.connectGatt(DFUUpdateService.this, false, gattCallback);
                handler.postDelayed(connectTimeout, 10000);
            }
        }, delaySeconds * 1000L);
    }

    /** connect 后 10 秒内没有连上则广播超时; disconnect 时取消 */
    private final Runnable connectTimeout = new Runnable() {
        @Override
        public void run() {
            if (!connected) {
                LogUtil.info(TAG, "连接升级设备超时...");
                disconnect();
                broadcastUpdate("com.mykronoz.torromex3.DFUUpdateService.ACTION_GATT_TIMEOUT", null);
            }
        }
    };

    /**
     * 断开并关闭连接, 之后不会再有这个连接的回调
     */
    public void disconnect() {
        handler.removeCallbacks(connectTimeout);
        isReady = false;
        sending = false;
        connected = false;
        // `close` follows `disconnect` at once, which is why the connection produces no further
        // callbacks.
        if (gatt != null) {
            gatt.disconnect();
            gatt.close();
            gatt = null;
        }
    }

    public boolean writeControl(byte[] data) {
        // The default write type waits for the device's acknowledgement before
        // `onCharacteristicWrite`.
        return write(CONTROL_POINT_UUID, data, BluetoothGattCharacteristic.WRITE_TYPE_DEFAULT);
    }

    public boolean writePacket(byte[] data) {
        // No-response writes suit the many image chunks; `onCharacteristicWrite` still fires
        // locally for each one.
        return write(PACKET_UUID, data, BluetoothGattCharacteristic.WRITE_TYPE_NO_RESPONSE);
    }

    private boolean write(UUID charUuid, byte[] data, int writeType) {
        // `getService` returns null until discovery has finished, so writes fail until then.
        BluetoothGattService service = gatt == null ? null : gatt.getService(DFU_SERVICE_UUID);
        if (service == null || service.getCharacteristic(charUuid) == null) {
            LogUtil.error(TAG, "没有升级服务,不能写数据...");
            return false;
        }
        BluetoothGattCharacteristic characteristic = service.getCharacteristic(charUuid);
        // The same characteristic object may have been used with the other type, so the type is
        // set on every write.
        characteristic.setWriteType(writeType);
        characteristic.setValue(data);
        // The wait is marked and the tick count restarted before the write is queued.
        sending = true;
        timeoutCounter = 0;
        return gatt.writeCharacteristic(characteristic);
    }

    void broadcastUpdate(String action, byte[] data) {
        Intent intent = new Intent(action);
        if (data != null) {
            intent.putExtra("com.mykronoz.torromex3.DFUUpdateService.EXTRA_DATA", data);
        }
        sendBroadcast(intent);
    }

    private final BluetoothGattCallback gattCallback = new BluetoothGattCallback() {
        @Override
        public void onConnectionStateChange(BluetoothGatt g, int status, int newState) {
            // A connected state with a non-success status takes the disconnect branch, just like a
            // real disconnection.
            if (newState == BluetoothProfile.STATE_CONNECTED && status == BluetoothGatt.GATT_SUCCESS) {
                LogUtil.info(TAG, "升级设备已连接,准备发现服务...");
                // Keeps the callback's GATT, which is the object `disconnect` will later close.
                gatt = g;
                connected = true;
                broadcastUpdate("com.mykronoz.torromex3.DFUUpdateService.ACTION_GATT_CONNECTED", null);
                g.discoverServices();
            } else {
                LogUtil.info(TAG, "升级设备断开(status=" + status + " newState=" + newState + ")");
                disconnect();
                broadcastUpdate("com.mykronoz.torromex3.DFUUpdateService.ACTION_GATT_DISCONNECTED", null);
            }
        }

        @Override
        public void onServicesDiscovered(BluetoothGatt g, int status) {
            BluetoothGattService service = g.getService(DFU_SERVICE_UUID);
            BluetoothGattCharacteristic controlPoint = service == null ? null : service.getCharacteristic(CONTROL_POINT_UUID);
            BluetoothGattDescriptor descriptor = controlPoint == null ? null : controlPoint.getDescriptor(DESCRIPTOR_UUID);
            // A failed discovery or a device without the control point's descriptor both end the
            // connection.
            if (status != BluetoothGatt.GATT_SUCCESS || descriptor == null) {
                LogUtil.error(TAG, "没有找到升级服务...");
                disconnect();
                broadcastUpdate("com.mykronoz.torromex3.DFUUpdateService.ACTION_GATT_DISCONNECTED", null);
                return;
            }
            // Enables notification routing locally, then writes the descriptor so the device
            // starts notifying.
            g.setCharacteristicNotification(controlPoint, true);
            descriptor.setValue(BluetoothGattDescriptor.ENABLE_NOTIFICATION_VALUE);
            g.writeDescriptor(descriptor);
        }

        @Override
        public void onDescriptorWrite(BluetoothGatt g, BluetoothGattDescriptor descriptor, int status) {
            // Only one descriptor is ever written, so this callback marks the end of setup and
            // tells the driver it may begin.
            LogUtil.info(TAG, "已打开控制点通知,可以升级...");
            broadcastUpdate("com.mykronoz.torromex3.DFUUpdateService.ACTION_GATT_SERVICES_DISCOVERED", null);
        }

        @Override
        public void onCharacteristicWrite(BluetoothGatt g, BluetoothGattCharacteristic characteristic, int status) {
            // Every acknowledged write counts as activity, so a long image transfer does not time
            // out while chunks keep completing.
            timeoutCounter = 0;
            broadcastUpdate("com.mykronoz.torromex3.DFUUpdateService.ACTION_DATA_WRITER_CALLBACK", null);
        }

        @Override
        public void onCharacteristicChanged(BluetoothGatt g, BluetoothGattCharacteristic characteristic) {
            timeoutCounter = 0;
            byte[] value = characteristic.getValue();
            LogUtil.info(TAG, "升级设备回应:" + DateUtils.toHexString(value));
            // The raw notification bytes are passed on unchanged; interpreting them is left to the
            // broadcast's receiver.
            broadcastUpdate("com.mykronoz.torromex3.DFUUpdateService.ACTION_DATA_AVAILABLE", value);
        }
    };
}
