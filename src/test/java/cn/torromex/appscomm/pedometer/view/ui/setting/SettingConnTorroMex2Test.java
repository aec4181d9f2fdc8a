package cn.torromex.appscomm.pedometer.view.ui.setting;

import android.Manifest;
import android.os.Looper;

import org.junit.Test;

import java.util.Arrays;

import cn.torromex.appscomm.pedometer.AppTestSupport;
import cn.torromex.appscomm.pedometer.GlobalApp;
import cn.torromex.appscomm.pedometer.bluetooth.BluetoothUtil;
import cn.torromex.appscomm.pedometer.bluetooth.DeviceState;
import cn.torromex.appscomm.pedometer.common.DeviceCommander;
import cn.torromex.appscomm.pedometer.model.SportCacheData;
import cn.torromex.appscomm.pedometer.net.BluetoothCallback;
import cn.torromex.appscomm.pedometer.stubs.StandInWatch;
import cn.torromex.appscomm.pedometer.view.ui.activity.ActivityUI;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/** A TorroMex2 bound in the cloud speaks the old 0x6E protocol from the scan and pair pages. */
public class SettingConnTorroMex2Test extends AppTestSupport {
    private StandInWatch watch;

    @Override
    protected void beforeStart() {
        BluetoothUtil.getInstance().stopService();          // no 0x6F link left from a former test
        watch = watch("TorroMex2");
        watch.addSport(1700000000L, 321, 250, 17, 5);
        watch.addSport(1700003600L, 44, 30, 2, 1);
        autoLogInWithPaired(watch);
    }

    @Test
    public void theOldWatchIsReachedThroughTheSecondProtocol() {
        awaitPage(ActivityUI.class);
        DeviceState.sportRecords.clear();
        shadowOf(GlobalApp.getInstance()).grantPermissions(Manifest.permission.ACCESS_COARSE_LOCATION);
        show(SettingConnFindDeviceUI.class);                 // the scan page, as "try again" opens it
        pickTheWatchAndPair(watch);
        await(() -> watch.received.size() >= 2 && DeviceState.sportRecords.size() == 2);

        assertEquals(2, watch.received.size());              // each frame once, though a reply came in several
        assertTrue(Arrays.equals(new byte[]{0x6E, 1, 3, 3, (byte) 0x8F}, watch.received.get(0)));   // sport data
        assertEquals(0x15, watch.received.get(1)[2]);       // the set frame the time step sends
        SportCacheData first = DeviceState.sportRecords.get(0);
        assertEquals(1700000000L, first.timestamp);
        assertEquals(321, first.steps);
        assertEquals(17, first.calories);
        assertEquals(44, DeviceState.sportRecords.get(1).steps);

        // asked for while a reply of several frames is still coming, a command waits for its end
        BluetoothCallback none = new BluetoothCallback() {
            @Override
            public void onBluetoothSuccessCallBack(Object object) {
            }

            @Override
            public void onBluetoothFailedCallBack(Object object) {
            }
        };
        int records = DeviceState.sportRecords.size();
        DeviceCommander.getInstance().requestSync(none);
        for (int i = 0; i < 1000 && DeviceState.sportRecords.size() == records; i++) {
            shadowOf(Looper.getMainLooper()).runOneTask();
        }
        assertEquals(records + 1, DeviceState.sportRecords.size());     // the first of two records
        DeviceCommander.getInstance().syncTime(none);
        await(() -> watch.received.size() >= 4);
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals(4, watch.received.size());
        assertTrue(Arrays.equals(watch.received.get(0), watch.received.get(2)));
        assertEquals(0x15, watch.received.get(3)[2]);
    }
}
