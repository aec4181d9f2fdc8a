package cn.torromex.appscomm.pedometer.stubs;

import android.bluetooth.BluetoothAdapter;
import android.os.Looper;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.time.Duration;
import java.util.ArrayList;
import java.util.List;

import cn.torromex.appscomm.pedometer.a.a.settings.CommandWrapper;
import cn.torromex.appscomm.pedometer.a.a.settings.ValueCommand;
import cn.torromex.appscomm.pedometer.bluetooth.BluetoothUtil;
import cn.torromex.appscomm.pedometer.bluetooth.DeviceState;
import cn.torromex.appscomm.pedometer.bluetooth.PedometerCommand;
import cn.torromex.appscomm.pedometer.command.device.QuerySportSleepCountCommand;
import cn.torromex.appscomm.pedometer.command.device.ReadSportTotalCommand;
import cn.torromex.appscomm.pedometer.common.DeviceCommander;
import cn.torromex.appscomm.pedometer.common.SpConfig;
import cn.torromex.appscomm.pedometer.model.ReminderData;
import cn.torromex.appscomm.pedometer.net.BluetoothCallback;

import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

// Throwaway: the stand-in watch against the app's own link (to be deleted).
@RunWith(RobolectricTestRunner.class)
public class StandInWatchAppSmokeTest {
    List<String> results = new ArrayList<>();
    BluetoothCallback cb = new BluetoothCallback() {
        public void onBluetoothSuccessCallBack(Object o) { results.add("ok " + Integer.toHexString(((PedometerCommand) o).getCmdType() & 0xFF)); }
        public void onBluetoothFailedCallBack(Object o) { results.add("fail " + Integer.toHexString(((PedometerCommand) o).getCmdType() & 0xFF)); }
    };

    void run(int ms) { shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(ms)); }

    @Test
    public void appLink() {
        shadowOf(BluetoothAdapter.getDefaultAdapter()).setEnabled(true);
        StandInWatch w = new StandInWatch("TorroMex3 HR", "C0:FF:EE:00:12:34");
        w.advertise();
        for (int i = 0; i < 20; i++) w.addSport(1700000000L + i * 600, 100 + i, 70, 5, 10);
        SpConfig.putValue("device_type", "TorroMex3 HR");
        SpConfig.putValue("device_name", w.name());
        SpConfig.putValue("watch_ID", w.watchId);
        cn.torromex.appscomm.pedometer.service.BluetoothLeServiceNew svc = org.robolectric.Robolectric.setupService(cn.torromex.appscomm.pedometer.service.BluetoothLeServiceNew.class);
        shadowOf(org.robolectric.RuntimeEnvironment.getApplication()).setComponentNameAndServiceForBindService(
                new android.content.ComponentName(org.robolectric.RuntimeEnvironment.getApplication(), cn.torromex.appscomm.pedometer.service.BluetoothLeServiceNew.class), svc.onBind(null));
        org.robolectric.Robolectric.buildActivity(cn.torromex.appscomm.pedometer.MainActivity.class).setup();
        run(500);
        System.out.println("currentUI " + cn.torromex.appscomm.pedometer.common.DeviceHelper.currentUI);
        BluetoothUtil.getInstance().bindService();
        run(3000);
        assertTrue(w.isConnected());
        assertTrue(BluetoothUtil.getInstance().isReady());
        DeviceCommander.getInstance().requestVersion(cb);
        DeviceCommander.getInstance().setUnit(cb, 1);
        DeviceCommander.getInstance().setReminderA(cb, true);
        DeviceCommander.getInstance().requestAlarms(cb);
        DeviceCommander.getInstance().setUserProfile(cb, new ReminderData(1, 7, 30, 127, true, "Walk"));
        DeviceCommander.getInstance().setAlarmEnabled(cb, new ReminderData(1, 7, 30, 127, true, "Walk"), false);
        run(2000);
        System.out.println("results " + results + " version " + DeviceState.firmwareVersion + " " + DeviceState.versionType0);
        assertEquals(0, w.unit);
        assertEquals(1 << 4, w.flags);
        assertEquals(1, w.reminders.size());
        assertFalse(w.reminders.get(0).on);
        assertEquals("Walk", w.reminders.get(0).label);
        BluetoothUtil.getInstance().addCommand(new ValueCommand(cb, 1, 0));
        BluetoothUtil.getInstance().addCommand(new CommandWrapper(cb, 1, 0, 1));
        run(1000);
        assertEquals(1, DeviceState.reminders.size());
        assertEquals("Walk", DeviceState.reminders.get(0).content);

        results.clear();
        w.losePacket(0x54, 2);
        BluetoothUtil.getInstance().addCommand(new QuerySportSleepCountCommand(cb, 1, 0));
        BluetoothUtil.getInstance().addCommand(new ReadSportTotalCommand(cb, 2, 0, 20));
        run(2000);
        System.out.println("results " + results + " sport " + DeviceState.sportData.size() + " missing " + DeviceState.missingPackets);
        assertEquals(20, DeviceState.sportData.size());

        w.takePhoto();
        w.music(1);
        run(1000);
        System.out.println("function replies " + w.functionReplies.size());

        results.clear();
        w.mute = true;
        DeviceCommander.getInstance().requestVersion(cb);
        run(15000);
        System.out.println("muted results " + results);
    }

    @Test
    public void dfu() throws Exception {
        shadowOf(BluetoothAdapter.getDefaultAdapter()).setEnabled(true);
        StandInWatch w = new StandInWatch("TorroMex3", "C0:FF:EE:00:12:34");
        w.advertise();
        byte[] bin = new byte[3000];
        for (int i = 0; i < bin.length; i++) bin[i] = (byte) (i * 13);
        java.io.ByteArrayOutputStream zb = new java.io.ByteArrayOutputStream();
        try (java.util.zip.ZipOutputStream z = new java.util.zip.ZipOutputStream(zb)) {
            z.putNextEntry(new java.util.zip.ZipEntry("manifest.json")); z.write("{}".getBytes());
            z.putNextEntry(new java.util.zip.ZipEntry("app.bin")); z.write(bin);
        }
        w.expectFirmware(zb.toByteArray(), "2.0.0");
        java.nio.file.Files.write(cn.torromex.appscomm.pedometer.common.DeviceHelper.firmwareZipFile.toPath(), zb.toByteArray());
        SpConfig.putValue("device_type", "TorroMex3");
        SpConfig.putValue("device_name", w.name());
        org.robolectric.Robolectric.buildActivity(cn.torromex.appscomm.pedometer.MainActivity.class).setup();
        cn.torromex.appscomm.pedometer.service.DFUUpdateService svc = org.robolectric.Robolectric.setupService(cn.torromex.appscomm.pedometer.service.DFUUpdateService.class);
        shadowOf(org.robolectric.RuntimeEnvironment.getApplication()).setComponentNameAndServiceForBindService(
                new android.content.ComponentName(org.robolectric.RuntimeEnvironment.getApplication(), cn.torromex.appscomm.pedometer.service.DFUUpdateService.class), svc.onBind(null));
        w.enterUpdateMode();
        cn.torromex.appscomm.pedometer.dfu.BackgroundTaskManager.getInstance().startUpgrade(new cn.torromex.appscomm.pedometer.bluetooth.UpgradeCallback() {
            public void curUpgradeProgress(int p) { }
            public void curUpgradeMax(int m) { results.add("max " + m); }
            public void upgradeResult(boolean ok) { results.add("result " + ok); }
        }, null);
        run(5000);
        System.out.println("dfu results " + results + " version " + w.firmwareVersion + " mode " + w.updateMode + " ok " + w.lastUpdateOk);
    }
}
