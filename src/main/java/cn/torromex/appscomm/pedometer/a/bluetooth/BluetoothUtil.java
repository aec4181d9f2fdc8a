/*
 * Keeps one process-wide link to the BLE service and sends queued request frames one at a time.
 * startService binds BluetoothLeServiceNew and registers a state receiver; once
 * BluetoothServiceConnection hands over the service, registered is set and a connection starts.
 * send appends a packet, and sendNextPacket writes the queue head only while registered,
 * bluetoothReady and not sending. The head stays queued until handleReceivedData has a full reply;
 * dispatchResult then removes it, calls the sender's callback and tries the next packet. Replies
 * split over several frames are joined in largeBuffer before parsing.
 */
package cn.torromex.appscomm.pedometer.a.bluetooth;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.ServiceConnection;
import android.text.TextUtils;

import cn.torromex.appscomm.pedometer.GlobalApp;
import cn.torromex.appscomm.pedometer.common.DateUtils;
import cn.torromex.appscomm.pedometer.common.LogUtil;
import cn.torromex.appscomm.pedometer.common.SpConfig;
import cn.torromex.appscomm.pedometer.net.BluetoothCallback;
import cn.torromex.appscomm.pedometer.service.BluetoothLeServiceNew;

import java.util.LinkedList;

public class BluetoothUtil implements BluetoothCallback {
    /**
     * Eager singleton, so every caller shares the one queue and the same connection flags.
     */
    private static BluetoothUtil instance = new BluetoothUtil();
    /**
     * The head packet is the one in flight: it is written but not removed until its reply is
     * dispatched, and a -1 result puts it back at the front.
     */
    private LinkedList<DataPacket> pendingRequests = new LinkedList<>();
    BluetoothLeServiceNew service;

    boolean deviceConnected = false;
    boolean bluetoothReady = false;
    boolean registered = false;
    private boolean serviceStarted = false;
    private boolean connected = false;
    /**
     * Counts completion events of the current send: handleReceivedData ends the send only when it
     * finds 2 and otherwise sets 1, and sendNextPacket resets it to 0.
     */
    int retryCount = 0;

    private String macAddress = "";
    private Context context = GlobalApp.getInstance();
    private final ServiceConnection serviceConnection = new BluetoothServiceConnection(this);
    private final BroadcastReceiver stateReceiver = new BluetoothReceiver(this);

    /**
     * While true, sendNextPacket writes nothing, so only one request is outstanding at a time.
     */
    boolean sending = false;

    /**
     * Frames of a reply that began with 0x6E but did not end with 0x8F are joined here until a
     * frame ending with 0x8F arrives.
     */
    private byte[] largeBuffer = null;
    private boolean receivingLarge = false;

    private BluetoothUtil() {
    }

    public static BluetoothUtil getInstance() {
        return instance;
    }

    /**
     * A non-empty stored mac replaces the cached one; otherwise the value last set by connect, or
     * the empty string left by stopService, is returned.
     */
    final String getMacAddress() {
        String mac = (String) SpConfig.getValue("mac", 1);
        if (!TextUtils.isEmpty(mac)) {
            this.macAddress = mac;
        }
        return this.macAddress;
    }

    final String getWatchId() {
        return (String) SpConfig.getValue("watch_ID", 1);
    }

    public void restartService() {
        LogUtil.info("BluetoothUtilL11", "重启BluetoothLeServiceNew服务...");
        stopService();
        startService();
    }

    /**
     * Flags and queue are cleared first, so queued requests are dropped without callbacks. Unbind
     * and unregister run only after startService ran, so a second call does not unbind twice.
     */
    public void stopService() {
        LogUtil.info("BluetoothUtilL11", "BluetoothLeServiceNew 服务关闭");
        this.macAddress = "";
        this.deviceConnected = false;
        this.bluetoothReady = false;
        this.registered = false;
        this.sending = false;
        if (this.pendingRequests.size() > 0) {
            this.pendingRequests.clear();
        }

        if (this.serviceStarted) {
            this.context.unbindService(this.serviceConnection);
            this.context.unregisterReceiver(this.stateReceiver);
            this.disconnect();
            this.service = null;
            this.serviceStarted = false;
        }
    }

    public void disconnect() {
        if (this.service != null) {
            this.service.close();
        }
    }

    /**
     * While the service is not bound yet this only stores the address; onServiceConnected later
     * connects with an empty string, not this mac.
     */
    public void connect(String mac) {
        LogUtil.info("BluetoothUtilL11", "设置 mac : " + mac + " 并进行连接...!!!");
        this.macAddress = mac;
        if (this.service != null) {
            connectDevice(mac);
        }
    }

    // 启动服务
    private void startService() {
        LogUtil.info("BluetoothUtilL11", "上次BluetoothUtil 服务开启状态 : " + serviceStarted);
        // serviceStarted is set before binding so that stopService knows to unbind and unregister,
        // and repeated calls do not bind twice.
        if (!this.serviceStarted) {
            this.serviceStarted = true;
            getMacAddress();
            LogUtil.info("BluetoothUtilL11", "context : " + (this.context != null));
            Intent gattServiceIntent = new Intent(this.context, BluetoothLeServiceNew.class);
            this.context.bindService(gattServiceIntent, this.serviceConnection, this.context.BIND_AUTO_CREATE);
            IntentFilter filter = BluetoothLeServiceNew.createIntentFilter();
            filter.addAction("android.bluetooth.adapter.action.STATE_CHANGED");
            this.context.registerReceiver(this.stateReceiver, filter);
        }
    }

    /**
     * The service must already be bound, since this.service is dereferenced. The boolean from
     * service.connect is kept in connected, which sendNextPacket reads to decide whether to try
     * again.
     */
    final void connectDevice(String mac) {
        if ((this.getMacAddress() == "") && (this.getWatchId() == "")) {
            LogUtil.info("BluetoothUtilL11", "mac和watch都为空，不能连接...");
        } else {
            this.connected = this.service.connect(mac);
        }
    }

    /**
     * Queuing comes first, so a packet sent before the link is ready waits and is written by a
     * later sendNextPacket call.
     */
    public void send(BluetoothCallback device, byte[] data) {
        this.pendingRequests.addLast(new DataPacket(device, data));
        this.sendNextPacket();
    }

    public void onSendFinished() {
        this.sendNextPacket();
    }

    final void sendNextPacket() {
        if (this.registered) {
            LogUtil.info("BluetoothUtilL11", "已注册蓝牙消息...");
            // When the link is not ready, a new connection attempt is made only if no connection
            // is held and the service reports scanStatus 0.
            if (!this.bluetoothReady) {
                LogUtil.info("BluetoothUtilL11", "还不可以发送数据...connStatus:" + this.connected + " scanStatus:" + BluetoothLeServiceNew.scanStatus);
                if ((!this.connected) && (BluetoothLeServiceNew.scanStatus == 0)) {
                    this.connectDevice("");
                }
            } else {
                LogUtil.info("BluetoothUtilL11", "是否处于发送数据状态 : " + sending);
                if (!this.sending) {
                    LogUtil.info("BluetoothUtilL11", "可以发送数据了...sendDatas.size() = " + this.pendingRequests.size());
                    if (this.pendingRequests.size() > 0) {
                        this.sending = true;
                        // A new send waits for its own write callback and reply again; a
                        // reply of several frames must not count for the next packet.
                        this.retryCount = 0;
                        LogUtil.print("BluetoothUtilL11", "发送的数据 : " + DateUtils.toHexString(this.pendingRequests.getFirst().data), 1);
                        this.service.sendData(this.pendingRequests.getFirst().data, 0);
                    } else {
                        this.sending = false;
                    }
                }
            }
        }
    }

    // 0x6E 开头且 0x8F 结尾为完整命令,否则按大字节数组拼接到 0x8F 结尾后再解析
    void handleReceivedData(byte[] data) {
        LogUtil.print("BluetoothUtilL11", "接收到的数据 : " + DateUtils.toHexString(data), 2);
        int result = -1;
        // A frame that starts with 0x6E and ends with 0x8F is parsed on its own. data must be
        // non-empty, or data[0] throws.
        if (data[0] == ((byte) 0x6E) && data[(data.length - 1)] == ((byte) 0x8F) && !this.receivingLarge) {
            LogUtil.info("BluetoothUtilL11", "单条命令解析...");
            result = DataParser.parse(data);
        } else {
            // Example: a 20-byte first frame without 0x8F at the end is copied and kept; a
            // following 5-byte frame ending with 0x8F makes a 25-byte buffer that is parsed whole.
            if (data[0] == ((byte) 0x6E) && !this.receivingLarge) {
                LogUtil.info("BluetoothUtilL11", "大字节字节数组...");
                this.largeBuffer = new byte[data.length];
                System.arraycopy(data, 0, this.largeBuffer, 0, data.length);
                this.receivingLarge = true;
                return;
            }
            if (this.receivingLarge) {
                byte[] old = this.largeBuffer;
                this.largeBuffer = new byte[old.length + data.length];
                System.arraycopy(old, 0, this.largeBuffer, 0, old.length);
                System.arraycopy(data, 0, this.largeBuffer, old.length, data.length);
                if (data[(data.length - 1)] != ((byte) 0x8F)) {
                    LogUtil.info("BluetoothUtilL11", "继续接收大字节数组...");
                    return;
                }
                LogUtil.info("BluetoothUtilL11", "接收大字节数组完毕,准备解析...!!!");
                result = DataParser.parse(this.largeBuffer);
            }
        }
        // A frame that neither starts with 0x6E nor continues a large reply arrives here with
        // result -1, so the queue head is put back and its failure callback runs. Buffer state is
        // reset on every path that parses.
        this.receivingLarge = false;
        this.largeBuffer = null;
        // Result 3 means the parser wants more data: the head stays queued and sending stays set.
        if (result == 3) {
            LogUtil.info("BluetoothUtilL11", "数据还没有接收完，继续接收数据...");
        } else {
            // 完整回复到达与写回调都收到后,本次发送才结束
            if (this.retryCount == 2) {
                this.retryCount = 0;
                this.sending = false;
            } else {
                this.retryCount = 1;
            }
            // If sending is still true here, the onSendFinished call inside dispatchResult writes
            // nothing, so the next packet waits until sending is cleared.
            this.dispatchResult(result);
        }
    }

    /**
     * Does nothing on an empty queue. Result codes other than the five listed still remove the
     * head but call neither callback.
     */
    private void dispatchResult(int result) {
        if (result != 3) {
            if (this.pendingRequests.size() > 0) {
                DataPacket packet = this.pendingRequests.removeFirst();
                BluetoothCallback device = packet.device;
                switch (result) {
                    case 0:
                        LogUtil.info("BluetoothUtilL11", "成功,准备回调!!!");
                        device.onBluetoothSuccessCallBack(packet.data);
                        break;
                    case -1:
                        LogUtil.info("BluetoothUtilL11", "错误,重发并准备回调!!!");
                        // The packet goes back to the front, so it is written again once sending
                        // is cleared.
                        this.pendingRequests.addFirst(packet);
                        device.onBluetoothFailedCallBack(packet.data);
                        break;
                    case 1:
                        LogUtil.info("BluetoothUtilL11", "失败,准备回调!!!");
                        device.onBluetoothFailedCallBack(packet.data);
                        break;
                    case 2:
                        LogUtil.info("BluetoothUtilL11", "协议解析错误,准备回调!!!");
                        device.onBluetoothFailedCallBack(packet.data);
                        break;
                    case -2:
                        LogUtil.info("BluetoothUtilL11", "大字节数组接收错误,准备回调!!!");
                        device.onBluetoothFailedCallBack(packet.data);
                        break;
                }

                onSendFinished();
            }
        }
    }

    /**
     * Both BluetoothCallback methods have empty bodies here, so calls on this object have no
     * effect.
     */
    @Override
    public void onBluetoothSuccessCallBack(Object data) {

    }

    @Override
    public void onBluetoothFailedCallBack(Object data) {

    }
}
