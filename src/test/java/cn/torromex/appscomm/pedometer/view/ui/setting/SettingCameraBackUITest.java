package cn.torromex.appscomm.pedometer.view.ui.setting;

import android.content.Intent;
import android.content.pm.PackageManager;
import android.os.Looper;
import android.view.SurfaceHolder;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowSurfaceView;

import cn.torromex.appscomm.pedometer.GlobalApp;
import cn.torromex.appscomm.pedometer.MainActivity;
import cn.torromex.appscomm.pedometer.R;
import cn.torromex.appscomm.pedometer.bluetooth.BluetoothUtil;
import cn.torromex.appscomm.pedometer.bluetooth.ConnectionManager;
import cn.torromex.appscomm.pedometer.camera.CameraPreview;
import cn.torromex.appscomm.pedometer.common.DeviceHelper;
import cn.torromex.appscomm.pedometer.common.SpConfig;
import cn.torromex.appscomm.pedometer.view.navigation.UiManager;

import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

@RunWith(RobolectricTestRunner.class)
public class SettingCameraBackUITest {

    /** Camera remote: the preview runs on the screen's surface, and the watch's shutter frame takes a picture. */
    @Test
    public void previewRunsAndTheWatchShutterTakesAPicture() {
        shadowOf(RuntimeEnvironment.getApplication().getPackageManager()).setSystemFeature(PackageManager.FEATURE_CAMERA, true);
        SpConfig.clearAll();   // settings left by other tests
        UiManager.getInstance().releaseCache();
        MainActivity activity = Robolectric.buildActivity(MainActivity.class).setup().get();
        BluetoothUtil.getInstance().clearCommands();
        ConnectionManager.getInstance().stop();
        ConnectionManager.getInstance().start();

        UiManager.getInstance().navigateTo(SettingCameraBackUI.class);
        SettingCameraBackUI screen = (SettingCameraBackUI) DeviceHelper.currentUI;
        CameraPreview preview = activity.findViewById(R.id.cgsv_setting_camera_frame);
        ShadowSurfaceView.FakeSurfaceHolder holder = shadowOf(preview).getFakeSurfaceHolder();
        for (SurfaceHolder.Callback callback : holder.getCallbacks()) {
            callback.surfaceCreated(holder);
        }
        assertTrue(shadowOf(screen.mCamera).isPreviewing());
        assertSame(holder, shadowOf(screen.mCamera).getPreviewDisplay());

        GlobalApp.getInstance().sendBroadcast(new Intent("com.mykronoz.torromex3.ACTION_DATA_OTHER_FUNCTION_AVAILABLE")
                .putExtra("com.mykronoz.torromex3.EXTRA_DATA", new byte[]{0x6F, (byte) 0xD1, 0x71, 0x01, 0x00, 0x01, (byte) 0x8F}));
        shadowOf(Looper.getMainLooper()).idle();

        // The camera took a picture and waits for its JPEG; the watch gets its answer on 8003.
        assertFalse(screen.safeToTakePicture);
        assertTrue(BluetoothUtil.getInstance().containsCommand(new byte[]{0x6F, 0x01, (byte) 0x81, 0x02, 0x00, (byte) 0xD1, 0x00, (byte) 0x8F}));
        ConnectionManager.getInstance().stop();   // the next test's link starts it on its own app
    }
}
