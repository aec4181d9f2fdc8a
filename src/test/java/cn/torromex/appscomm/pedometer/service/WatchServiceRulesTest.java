/*
 * Checks three rules on the Bluetooth side. A packet longer than 20 bytes is written in 20-byte
 * pieces. A command without a reply drops the link once the watchdog passes its limit. A sync ends
 * by clearing DeviceHelper.ready, either when its last step succeeds or after its 60 s timeout.
 * connectedService builds BluetoothLeServiceNew without create(), connects it, offers one writable
 * characteristic, and wraps the GATT callback so every completed write is copied into written
 * first. Watchdog ticks are run by hand.
 */
package cn.torromex.appscomm.pedometer.service;

import android.Manifest;
import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothGatt;
import android.bluetooth.BluetoothGattCallback;
import android.bluetooth.BluetoothGattCharacteristic;
import android.bluetooth.BluetoothGattService;
import android.content.Intent;
import android.os.Looper;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowBluetoothGatt;

import java.io.ByteArrayOutputStream;
import java.util.ArrayList;
import java.util.List;

import cn.torromex.appscomm.pedometer.a.a.settings.CommandWrapper;
import cn.torromex.appscomm.pedometer.a.a.query.SetSyncTimeCommand;
import cn.torromex.appscomm.pedometer.bluetooth.BluetoothUtil;
import cn.torromex.appscomm.pedometer.bluetooth.DeviceState;
import cn.torromex.appscomm.pedometer.command.device.QuerySportSleepCountCommand;
import cn.torromex.appscomm.pedometer.common.DeviceHelper;
import cn.torromex.appscomm.pedometer.common.SpConfig;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/** The Bluetooth service's write and watchdog rules, and how a sync ends. */
@RunWith(RobolectricTestRunner.class)
public class WatchServiceRulesTest {

    /**
     * Each entry is a clone, so a later change to the characteristic's value cannot alter a piece
     * already recorded.
     */
    private final List<byte[]> written = new ArrayList<>();

    @Before
    public void bluetoothOn() {
        shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(Manifest.permission.BLUETOOTH_CONNECT, Manifest.permission.BLUETOOTH_SCAN);
        shadowOf(BluetoothAdapter.getDefaultAdapter()).setEnabled(true);
        BluetoothUtil.getInstance().clearCommands();
        // ready is static and the sync test expects it to go true and then back to false, so it
        // starts each test cleared.
        DeviceHelper.ready = false;
    }

    /** The service (without its timer, whose ticks a test gives by hand), connected to a watch offering 8001. */
    private BluetoothLeServiceNew connectedService() {
        // get() without create() leaves the service's timer unstarted, so ticks come only from the
        // test.
        BluetoothLeServiceNew service = Robolectric.buildService(BluetoothLeServiceNew.class).get();
        assertTrue(service.connect("C0:FF:EE:00:12:34"));
        // connect must already have set service.gatt for its shadow to be taken here.
        ShadowBluetoothGatt gatt = shadowOf(service.gatt);
        BluetoothGattService main = new BluetoothGattService(BluetoothLeServiceNew.serviceUuid, BluetoothGattService.SERVICE_TYPE_PRIMARY);
        main.addCharacteristic(new BluetoothGattCharacteristic(BluetoothLeServiceNew.writeCharUuid,
                BluetoothGattCharacteristic.PROPERTY_WRITE, BluetoothGattCharacteristic.PERMISSION_WRITE));
        gatt.addDiscoverableService(main);
        // The callback the service registered is kept and wrapped: each write is recorded and then
        // passed on, so the service still gets every write confirmation.
        BluetoothGattCallback app = gatt.getGattCallback();
        gatt.setGattCallback(new BluetoothGattCallback() {
            @Override
            public void onCharacteristicWrite(BluetoothGatt g, BluetoothGattCharacteristic c, int status) {
                written.add(c.getValue().clone());
                app.onCharacteristicWrite(g, c, status);
            }
        });
        service.gatt.discoverServices();
        return service;
    }

    @Test
    public void packetGoesOutInTwentyBytePieces() {
        BluetoothLeServiceNew service = connectedService();
        // The label is 24 bytes, so the length argument is 6 + 24 = 30, and 30 is the value the
        // frame carries after 0x71.
        byte[] label = "Morning run at the lake!".getBytes();
        CommandWrapper add = new CommandWrapper(null, 6 + label.length, (byte) 0, (byte) 1, (byte) 7, (byte) 30, (byte) 0x7F, (byte) 1,
                label, (byte) 0, (byte) 0, (byte) 0, (byte) 0, (byte) 0);

        add.send(service);

        // Two writes with a 20-byte first piece mean the packet is over 20 and at most 40 bytes.
        // Joined, the pieces must equal getPacket() exactly, so nothing is dropped or repeated at
        // the cut.
        assertEquals(2, written.size());
        assertEquals(20, written.get(0).length);
        ByteArrayOutputStream all = new ByteArrayOutputStream();
        for (byte[] piece : written) all.write(piece, 0, piece.length);
        byte[] packet = all.toByteArray();
        assertArrayEquals(add.getPacket(), packet);
        assertArrayEquals(new byte[]{0x6F, (byte) 0x92, 0x71, 30, 0, 0, 1, 7, 30, 0x7F, 1, 'M'}, java.util.Arrays.copyOf(packet, 12));
        // isSending is still true after the last piece; the next test shows it cleared when the
        // link drops.
        assertTrue(BluetoothLeServiceNew.isSending);
    }

    @Test
    public void replyThatNeverComesDropsTheLink() {
        BluetoothLeServiceNew service = connectedService();
        BluetoothGatt gatt = service.gatt;
        service.sendCommand(new byte[]{0x6F, 0x08, 0x70, 0x01, 0x00, 0x00, (byte) 0x8F}, 0);
        ServiceTimeoutTask watchdog = new ServiceTimeoutTask(service);
        // timeoutCount is static and carries over between tests, so it is compared against its
        // value before the ticks.
        int timeouts = BluetoothLeServiceNew.timeoutCount;

        // Twenty ticks leave the link up and the 21st drops it; the assert message calls that 10
        // s, so one tick of ServiceTimeoutTask stands for half a second.
        for (int tick = 0; tick < 20; tick++) watchdog.run();
        assertNotNull("10 s are allowed", service.gatt);
        watchdog.run();

        // Dropping the link nulls service.gatt, closes the old GATT object kept above, clears
        // isSending, counts one timeout, and sends the disconnected broadcast as the most recent
        // one.
        assertNull(service.gatt);
        assertTrue(shadowOf(gatt).isClosed());
        assertFalse(BluetoothLeServiceNew.isSending);
        assertEquals(timeouts + 1, BluetoothLeServiceNew.timeoutCount);
        List<Intent> sent = shadowOf(RuntimeEnvironment.getApplication()).getBroadcastIntents();
        assertEquals("com.mykronoz.torromex3.ACTION_GATT_DISCONNECTED", sent.get(sent.size() - 1).getAction());
    }

    @Test
    public void syncEndsWithReadyFalseSoTheNextOneRuns() {
        SynBluetoothDataNewService sync = Robolectric.buildService(SynBluetoothDataNewService.class).create().get();
        List<Boolean> finished = new ArrayList<>();
        // Each finished sync adds one Boolean: true when its last step succeeds, false when its
        // timeout ends it. Emptying last_sync_time lets the test see it filled when a sync ends.
        sync.setCallback(finished::add);
        SpConfig.putValue("last_sync_time", "");

        // a watch with no records: the count, then setting the time, ends the sync
        sync.startSync();
        assertTrue(DeviceHelper.ready);
        // The totals are set before the count callback is passed; the success callbacks are called
        // by hand with new command objects, not with replies from a watch.
        DeviceState.sportTotal = 0;
        DeviceState.sleepTotal = 0;
        DeviceState.heartRateTotal = 0;
        sync.onBluetoothSuccessCallBack(new QuerySportSleepCountCommand(sync, 1, 0));
        sync.onBluetoothSuccessCallBack(new SetSyncTimeCommand(sync, 7, 2024, 5, 6, 7, 8, 9));
        // Idling runs the posted end of the sync, after which ready is false, the callback has
        // received true, and last_sync_time holds a value.
        shadowOf(Looper.getMainLooper()).idle();
        assertFalse(DeviceHelper.ready);
        assertEquals(List.of(true), finished);
        assertFalse(((String) SpConfig.getValue("last_sync_time", 1)).isEmpty());

        // the next one starts; the first one's timeout is gone, this one's ends it after 60 s
        SpConfig.putValue("last_sync_time", "");
        sync.startSync();
        assertTrue(DeviceHelper.ready);
        // Advancing 60 s fires only this sync's timeout. finished holding exactly true then false
        // shows that the first sync's timeout did not also fire.
        shadowOf(Looper.getMainLooper()).idleFor(java.time.Duration.ofSeconds(60));
        assertFalse(DeviceHelper.ready);
        assertFalse(((String) SpConfig.getValue("last_sync_time", 1)).isEmpty());
        assertEquals(List.of(true, false), finished);
    }
}
