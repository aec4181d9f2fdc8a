/*
 * Checks the camera remote reached from Settings, on both lenses. beforeStart gives the
 * application a back and a front camera and makes the storage folder. Each page's surface
 * callbacks are fired by hand so that its camera starts previewing. Photos taken by the on-screen
 * button and by the watch are counted through StandInCamera and checked by their toast. The
 * watch's photo replies are checked in its recorded function replies, and the gallery button must
 * start a view intent.
 */
package cn.torromex.appscomm.pedometer.view.ui.setting;

import android.content.Intent;
import android.content.pm.PackageManager;
import android.hardware.Camera;
import android.provider.MediaStore;
import android.view.SurfaceHolder;

import org.junit.Test;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowCamera;
import org.robolectric.shadows.ShadowSurfaceView;
import org.robolectric.shadows.ShadowToast;

import java.io.File;
import java.util.Arrays;

import cn.torromex.appscomm.pedometer.AppTestSupport;
import cn.torromex.appscomm.pedometer.R;
import cn.torromex.appscomm.pedometer.camera.CameraPreview;
import cn.torromex.appscomm.pedometer.common.DeviceHelper;
import cn.torromex.appscomm.pedometer.stubs.StandInCamera;
import cn.torromex.appscomm.pedometer.stubs.StandInWatch;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/** The camera remote, opened from the settings, takes pictures by its button and by the watch's. */
@Config(shadows = StandInCamera.class)
public class SettingCameraBackUITest extends AppTestSupport {

    private StandInWatch watch;

    @Override
    protected void beforeStart() {
        watch = boundWatch("TorroMex3");
        // Without the camera feature and camera infos, the app would find no camera to open. Both
        // facings are registered so that the change-lens button has a front camera to open.
        shadowOf(RuntimeEnvironment.getApplication().getPackageManager()).setSystemFeature(PackageManager.FEATURE_CAMERA, true);
        ShadowCamera.clearCameraInfo();
        for (int facing : new int[]{Camera.CameraInfo.CAMERA_FACING_BACK, Camera.CameraInfo.CAMERA_FACING_FRONT}) {
            Camera.CameraInfo info = new Camera.CameraInfo();
            info.facing = facing;
            ShadowCamera.addCameraInfo(facing, info);
        }
        // The saved jpg is looked for in this folder later, so the folder must exist before
        // anything is written.
        DeviceHelper.externalStorageDir.mkdirs();
    }

    private boolean watchToldPhoto(int result) {
        // The whole reply frame must match byte for byte, and only the result byte varies. In
        // these tests it is 1 when no camera page was open, and 0 after the watch's photo was
        // saved.
        byte[] reply = {0x6F, 0x01, (byte) 0x81, 0x02, 0x00, (byte) 0xD1, (byte) result, (byte) 0x8F};
        return watch.functionReplies.stream().anyMatch(r -> Arrays.equals(r, reply));
    }

    /** The preview's surface appears: the camera previews on it. */
    private Camera surfaceCreated(Camera camera) {
        CameraPreview preview = view(R.id.cgsv_setting_camera_frame);
        // The fake holder stands in for a real surface appearing. Calling every registered
        // callback lets the page attach its camera.
        ShadowSurfaceView.FakeSurfaceHolder holder = shadowOf(preview).getFakeSurfaceHolder();
        for (SurfaceHolder.Callback callback : holder.getCallbacks()) {
            callback.surfaceCreated(holder);
        }
        // The preview must be running on this exact holder. If it were not, taking a picture would
        // have nothing to capture from.
        assertTrue(shadowOf(camera).isPreviewing());
        assertSame(holder, shadowOf(camera).getPreviewDisplay());
        return camera;
    }

    private void awaitSaved(int pictures) {
        await(() -> StandInCamera.pictures == pictures && string(R.string.s_setting_camera_tip).equals(toast()));
        // Clearing the toasts makes the next call wait for a new tip, not the one already shown.
        ShadowToast.reset();
    }

    @Test
    public void photosByTheButtonAndTheWatchOnBothLensesAndTheGallery() {
        linkOnDashboard();
        // The request arrives while the dashboard is showing, so the app must still answer the
        // watch.
        watch.takePhoto();                       // no camera page open: the watch hears no photo was taken
        await(() -> watchToldPhoto(1));

        click(R.id.rb_bottom_settings);
        click(R.id.clv_setting_camera);
        awaitPage(SettingCameraBackUI.class);
        SettingCameraBackUI back = (SettingCameraBackUI) DeviceHelper.currentUI;
        surfaceCreated(back.mCamera);
        // The picture counter is static, so it is zeroed before counting. After that,
        // awaitSaved(1) and awaitSaved(2) count only this test's pictures.
        StandInCamera.pictures = 0;
        click(R.id.ib_setting_camera_take_photo);
        awaitSaved(1);
        File[] saved = DeviceHelper.externalStorageDir.listFiles((dir, name) -> name.endsWith(".jpg"));
        assertTrue(saved.length > 0 && saved[0].length() > 0);

        click(R.id.ib_setting_camera_change_camera);
        awaitPage(SettingCameraFrontUI.class);
        // Switching pages must open the front camera's id, not just change the page class.
        assertEquals(Camera.CameraInfo.CAMERA_FACING_FRONT, ShadowCamera.getLastOpenedCameraId());
        surfaceCreated(((SettingCameraFrontUI) DeviceHelper.currentUI).mCamera);
        watch.takePhoto();
        awaitSaved(2);
        await(() -> watchToldPhoto(0));

        click(R.id.ib_setting_camera_change_camera);
        awaitPage(SettingCameraBackUI.class);
        click(R.id.ib_setting_camera_view_photo);
        // The view-photo button starts an activity that shows the internal images content URI,
        // rather than showing the pictures inside the app.
        Intent gallery = shadowOf(activity).getNextStartedActivity();
        assertEquals(Intent.ACTION_VIEW, gallery.getAction());
        assertEquals(MediaStore.Images.Media.INTERNAL_CONTENT_URI, gallery.getData());
    }
}
