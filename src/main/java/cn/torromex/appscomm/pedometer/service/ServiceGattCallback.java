/*
 * Handles GATT events for the BLE service and drives its connection setup. A successful connect
 * resets shared static flags and starts service discovery. Discovery queues descriptor writes for
 * the channels to listen on: two, or three on a heart-rate model. onDescriptorWrite drains them
 * one at a time, and after the last one a descriptor read marks services ready and broadcasts
 * discovery. After setup, write callbacks pace outgoing commands and data, and notifications are
 * forwarded as broadcasts, with heart-rate values parsed first.
 */
package cn.torromex.appscomm.pedometer.service;

import android.annotation.SuppressLint;
import android.bluetooth.BluetoothGatt;
import android.bluetooth.BluetoothGattCallback;
import android.bluetooth.BluetoothGattCharacteristic;
import android.bluetooth.BluetoothGattDescriptor;

import cn.torromex.appscomm.pedometer.bluetooth.BluetoothUtil;
import cn.torromex.appscomm.pedometer.common.DateUtils;
import cn.torromex.appscomm.pedometer.common.DeviceHelper;
import cn.torromex.appscomm.pedometer.common.LogUtil;

/**
 * GATT回调监听
 */
class ServiceGattCallback extends BluetoothGattCallback {

    /**
     * Owning service; this callback reads and changes its connection fields, write queue and
     * handler directly.
     */
    final BluetoothLeServiceNew service;
    ServiceGattCallback(BluetoothLeServiceNew service) {
        this.service = service;
    }

    @Override
    @SuppressLint("NewApi")
    public void onConnectionStateChange(BluetoothGatt gatt, int state, int newState) {
        // A disconnect is handled whatever the status. Any other state and status pair not matched
        // below falls through with no action.
        if (newState == BluetoothGatt.STATE_DISCONNECTED) {
            LogUtil.error(BluetoothLeServiceNew.TAG, "xxxxxxxxxxxxx连接状态回调(" + "state=" + state + " newState=" + newState + " 断开连接)");
            BluetoothLeServiceNew.scanStatus = 0;
            service.disconnect();
            service.broadcastUpdate("com.mykronoz.torromex3.ACTION_GATT_DISCONNECTED", null);

        } else if (newState == BluetoothGatt.STATE_CONNECTED && state == BluetoothGatt.GATT_SUCCESS) {
            // The status argument arrives as state here. servicesReady is set false so it stays
            // false until the final descriptor read completes, and the retry count is cleared.
            LogUtil.warn(BluetoothLeServiceNew.TAG, "==>>1、连接状态回调(" + "state=" + state + " newState=" + newState + " (已连接),准备发现服务...!!!" + ")");
            BluetoothLeServiceNew.discovering = false;
            BluetoothLeServiceNew.connected = true;
            BluetoothLeServiceNew.servicesReady = false;
            service.connectState = -10;
            service.reconnectCount = 0;

            service.broadcastUpdate("com.mykronoz.torromex3.ACTION_GATT_CONNECTED", null);

            // The outcome arrives in onServicesDiscovered.
            service.gatt.discoverServices();

        } else if (state == 133 && newState == BluetoothGatt.STATE_CONNECTED) {
            // Status 133 with a connected state counts as a failed attempt: the retry count grows
            // and a reconnect is posted 3000 ms later on the service handler.
            LogUtil.error(BluetoothLeServiceNew.TAG, "+++++++++++++连接状态回调(" + "state=" + state
                    + " newState=" + newState + " 未连接到设备,准备重新连接" + ")");

            BluetoothLeServiceNew.scanStatus = 0;
            service.reconnectCount++;

            LogUtil.error(BluetoothLeServiceNew.TAG, "重新连接次数 : " + service.reconnectCount);
            service.handler.postDelayed(new ReconnectTask(this),3000);
        }
    }

    @Override
    public void onServicesDiscovered(BluetoothGatt gatt, int status) {
        if (status == BluetoothGatt.GATT_SUCCESS) {
            // The connect stage is recorded before queuing; the other numbers set on connectState
            // mark other stages.
            service.connectState = -6;
            try {
                // Blocks this callback thread for 200 ms before the first descriptor write goes
                // out.
                Thread.sleep(200);
            } catch (InterruptedException e) {
                e.printStackTrace();
            }
            LogUtil.warn(BluetoothLeServiceNew.TAG, "==>>2、已发现服务(onServicesDiscovered),准备打开8002监听...!!!");
            // Clearing first drops leftovers from an earlier connection. The queue then holds this
            // session's writes in order: response channel, other-function channel, then heart rate
            // on HR models.
            service.pendingWrites.clear();
            service.pendingWrites.addLast(service.new PendingGattWrite(BluetoothLeServiceNew.serviceUuid, BluetoothLeServiceNew.responseCharUuid));
            service.pendingWrites.addLast(service.new PendingGattWrite(BluetoothLeServiceNew.otherServiceUuid, BluetoothLeServiceNew.otherCharUuid));
            boolean isHr = DeviceHelper.isTorroMex3HR();
            if(isHr) service.pendingWrites.addLast(service.new PendingGattWrite(BluetoothLeServiceNew.heartRateServiceUuid,BluetoothLeServiceNew.heartRateCharUuid));
            // Only the head is sent now. onDescriptorWrite sends each later entry, since Android
            // GATT handles one outstanding operation at a time.
            service.sendNextWrite();

        } else {
            // On failure nothing is queued and no broadcast is sent, so setup does not advance
            // from here.
            LogUtil.error(BluetoothLeServiceNew.TAG, "==>>onServicesDiscovered,有异常...!!!");
        }
    }

    @Override
    public void onDescriptorWrite(BluetoothGatt gatt, BluetoothGattDescriptor descriptor, int status) {

        // The write status is not checked; only the descriptor UUID decides whether this counts as
        // a step.
        if (BluetoothLeServiceNew.descriptorUuid.equals(descriptor.getUuid())) {
            // An empty queue means a write completed that setup did not expect, so the connection
            // is dropped.
            if (service.pendingWrites == null || service.pendingWrites.size() <= 0) {
                LogUtil.info(BluetoothLeServiceNew.TAG, "开启监听有问题,断开连接...");
                service.disconnect();
                service.broadcastUpdate("com.mykronoz.torromex3.ACTION_GATT_DISCONNECTED", null);
                return;
            }
            // The head stays queued until its own callback arrives and is removed here, so the
            // queue always lists what is still unconfirmed.
            BluetoothLeServiceNew.PendingGattWrite dataPacket = service.pendingWrites.removeFirst();
            if (dataPacket.serviceUuid.equals(BluetoothLeServiceNew.serviceUuid)) {
                LogUtil.warn(BluetoothLeServiceNew.TAG, "==>>3.1、已打开8001监听(onDescriptorWrite),准备打开其他功能监听...!!!");
            } else if(dataPacket.serviceUuid.equals(BluetoothLeServiceNew.otherServiceUuid)){
                LogUtil.warn(BluetoothLeServiceNew.TAG, "==>>3.2、已打开其他功能监听(onDescriptorWrite)," + (DeviceHelper.isTorroMex3HR()?"准备打开心率监听...!!!":"准备发送Discovered广播...!!!"));
            } else if(dataPacket.serviceUuid.equals(BluetoothLeServiceNew.heartRateServiceUuid)){
                LogUtil.warn(BluetoothLeServiceNew.TAG, "==>>3.3、已打开心率监听(onDescriptorWrite),准备发送Discovered广播...!!!");
            }
            // With entries left, the next write goes out; after the last one a descriptor read is
            // issued. Example: a non-HR model queues 2 entries, so the second callback reads.
            if (service.pendingWrites.size() > 0) {
                service.sendNextWrite();
            } else {
                gatt.readDescriptor(descriptor);
            }
        } else {
            LogUtil.error(BluetoothLeServiceNew.TAG, "==>>onDescriptorWrite,有异常...!!!");
        }
    }

    @Override
    public void onDescriptorRead(BluetoothGatt gatt, BluetoothGattDescriptor descriptor, int status) {
        if (BluetoothLeServiceNew.descriptorUuid.equals(descriptor.getUuid())) {
            // This is the only place shown that sets servicesReady true. It is set before the
            // broadcast so listeners reacting to it see the flag.
            BluetoothLeServiceNew.servicesReady = true;
            LogUtil.warn(BluetoothLeServiceNew.TAG, "==>>4、已经连接完毕(onDescriptorRead),发送Discovered广播...!!!");
            service.broadcastUpdate("com.mykronoz.torromex3.ACTION_GATT_SERVICES_DISCOVERED", null);
        } else {
            LogUtil.error(BluetoothLeServiceNew.TAG, "==>>onDescriptorRead,有异常...!!!");
        }
    }

    @Override
    public void onCharacteristicWrite(BluetoothGatt gatt, BluetoothGattCharacteristic characteristic, int status) {
        // A null gatt means the connection was torn down, so late callbacks are dropped.
        if (service.gatt == null) return;
        if (BluetoothLeServiceNew.writeCharUuid.equals(characteristic.getUuid())) {
            LogUtil.info(BluetoothLeServiceNew.TAG, "==>>onCharacteristicWrite(系统返回8001通道写回调)");
            // When hasPendingWrite reports nothing pending on this channel and writing is enabled,
            // a one-byte command 3 goes out on the response characteristic.
            if (!service.hasPendingWrite(0)) {
                if (BluetoothLeServiceNew.writeEnabled) service.sendCommand(BluetoothLeServiceNew.serviceUuid,BluetoothLeServiceNew.responseCharUuid, (byte) 3);
            }
        } else if(BluetoothLeServiceNew.otherWriteCharUuid.equals(characteristic.getUuid())){
            // The broadcast fires only once the service reports no pending write for this channel.
            if (!service.hasPendingWrite(1)) {
                LogUtil.info(BluetoothLeServiceNew.TAG, "==>>onCharacteristicWrite(系统返回8003通道写回调)");
                BluetoothUtil.getInstance().resetSending();
                service.broadcastUpdate("com.mykronoz.torromex3.ACTION_DATA_OTHER_FUNCTION_WRITER",null);

            }
        } else if (BluetoothLeServiceNew.responseCharUuid.equals(characteristic.getUuid())) {
            LogUtil.info(BluetoothLeServiceNew.TAG, "==>>onCharacteristicWrite(系统返回8002通道写回调)");
            // A deferred payload is sent once: writePending is cleared before sendData, so a
            // callback arriving during that send does not resend it.
            if (service.writePending && service.pendingData != null) {
                service.writePending = false;
                service.sendData(service.pendingData, 0);
            }
        }
    }

    @Override
    public void onCharacteristicRead(BluetoothGatt gatt, BluetoothGattCharacteristic characteristic, int status) {
        // Read results are only logged, never forwarded.
        LogUtil.info(BluetoothLeServiceNew.TAG, "==>>onCharacteristicRead(系统返回读回调)");
    }

    @Override
    public void onCharacteristicChanged(BluetoothGatt gatt, BluetoothGattCharacteristic characteristic) {
        // Drops notifications that arrive after teardown.
        if (service.gatt == null) return;
        byte[] back7202Data = characteristic.getValue();
        if (BluetoothLeServiceNew.responseCharUuid.equals(characteristic.getUuid())) {
            LogUtil.error(BluetoothLeServiceNew.TAG, "<<<<<<<<<<获取到设备返回的数据(8002) : " + DateUtils.toHexString(back7202Data));
            LogUtil.info(BluetoothLeServiceNew.TAG, " ");
            // Only a reply longer than one byte resets responseLength; empty, null or one-byte
            // replies leave it.
            if (back7202Data != null && back7202Data.length > 1) {
                BluetoothLeServiceNew.responseLength = 0;
            }
            // Any reply on this channel, even null or empty, clears isSending and is broadcast
            // raw.
            service.connectState = 0;
            BluetoothLeServiceNew.isSending = false;
            service.broadcastUpdate("com.mykronoz.torromex3.ACTION_DATA_AVAILABLE", back7202Data);
        } else if (BluetoothLeServiceNew.heartRateCharUuid.equals(characteristic.getUuid())) {
            LogUtil.error(BluetoothLeServiceNew.TAG, "<<<<<<<<<<获取到设备返回的数据(心率) : " + DateUtils.toHexString(back7202Data));
            // Chooses a 16- or 8-bit value by bit 0 of the first value byte, and reads
            // the heart rate from offset 1.
            int flag = characteristic.getIntValue(BluetoothGattCharacteristic.FORMAT_UINT8, 0);
            int format = -1;
            // Example: bytes 0x00 0x48 read 72 as UINT8; bytes 0x01 0x48 0x00 read 72 as
            // little-endian UINT16.
            if ((flag & 0x01) != 0) {
                format = BluetoothGattCharacteristic.FORMAT_UINT16;
            } else {
                format = BluetoothGattCharacteristic.FORMAT_UINT8;
            }
            int heartRate = characteristic.getIntValue(format, 1);
            // Only the parsed integer is broadcast, not the raw bytes.
            service.broadcastUpdate("com.mykronoz.torromex3.ACTION_GATT_REAL_TIME_HEART_RATE", heartRate);
        }else if(BluetoothLeServiceNew.otherCharUuid.equals(characteristic.getUuid())) {
            LogUtil.error(BluetoothLeServiceNew.TAG, "<<<<<<<<<<获取到设备返回的数据(8004) : " + DateUtils.toHexString(back7202Data));
            // Forwarded raw without parsing.
            service.broadcastUpdate("com.mykronoz.torromex3.ACTION_DATA_OTHER_FUNCTION_AVAILABLE", back7202Data);
        }
    }
}
