package cn.torromex.appscomm.pedometer.account;

import android.view.View;

import org.junit.Test;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.nio.file.Files;
import java.util.zip.ZipEntry;
import java.util.zip.ZipOutputStream;

import cn.torromex.appscomm.pedometer.AppTestSupport;
import cn.torromex.appscomm.pedometer.R;
import cn.torromex.appscomm.pedometer.a.a.query.VersionCommand;
import cn.torromex.appscomm.pedometer.bluetooth.DeviceState;
import cn.torromex.appscomm.pedometer.common.DeviceHelper;
import cn.torromex.appscomm.pedometer.common.SpConfig;
import cn.torromex.appscomm.pedometer.view.ui.activity.ActivityUI;

import static org.junit.Assert.assertArrayEquals;

public class FirmwareUpdaterTest extends AppTestSupport {

    @Test
    public void aNewerFirmwareIsDownloadedAndOffered() throws Exception {
        String email = newEmail();
        cloud.addAccount(email, "secret1");
        logIn(email, "secret1");
        ByteArrayOutputStream zip = new ByteArrayOutputStream();
        try (ZipOutputStream out = new ZipOutputStream(zip)) {
            out.putNextEntry(new ZipEntry("application.bin"));
            out.write(new byte[]{1, 2, 3, 4});
        }
        cloud.addFirmware("torromex3", "2.0", "torromex3_2.0.zip", false, zip.toByteArray());
        SpConfig.putValue("device_name", "TorroMex3");
        show(ActivityUI.class);
        DeviceState.firmwareVersion = "1.0";
        DeviceHelper.currentUI.onBluetoothSuccessCallBack(new VersionCommand(DeviceHelper.currentUI, 1, 1));  // the watch's version reply
        await(() -> view(R.id.ll_activity_update).getVisibility() == View.VISIBLE);
        assertArrayEquals(zip.toByteArray(), Files.readAllBytes(new File(DeviceHelper.internalFilesDir, "torromex3_2.0.zip").toPath()));
    }
}
