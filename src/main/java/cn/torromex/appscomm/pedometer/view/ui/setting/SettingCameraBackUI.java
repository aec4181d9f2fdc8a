/*
 * Runs a rear-camera page: it opens the camera, hands it to the preview view, refocuses every 3
 * seconds through a Handler loop, and takes JPEG photos that a background thread saves and
 * rotates. mHandler handles two messages. FLAG_AUTO_FOCUS restarts preview and autofocus and
 * reschedules itself. TAKE_PHOTO_FINISH, posted by the saving thread, restarts the camera and
 * shows a tip. Two flags gate capture: safeToTakePicture is cleared when a capture is issued and
 * set again in onPictureTaken, and takePhotoStatus is set by a shutter press and cleared by a
 * later focus tick. Lifecycle calls funnel into onResume (open camera, start focus) and onPause
 * (stop focus, release camera), and DeviceHelper.cameraBackUI points at this page from initData
 * until the user leaves.
 */
package cn.torromex.appscomm.pedometer.view.ui.setting;

import android.content.Context;
import android.content.Intent;
import android.graphics.Bitmap;
import android.hardware.Camera;
import android.net.Uri;
import android.os.Handler;
import android.os.Message;
import android.provider.MediaStore;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageButton;
import android.widget.Toast;

import cn.torromex.appscomm.pedometer.R;
import cn.torromex.appscomm.pedometer.camera.CameraPreview;
import cn.torromex.appscomm.pedometer.camera.CameraSupport;
import cn.torromex.appscomm.pedometer.common.DateUtils;
import cn.torromex.appscomm.pedometer.common.DeviceHelper;
import cn.torromex.appscomm.pedometer.common.ImageOrientation;
import cn.torromex.appscomm.pedometer.common.LogUtil;
import cn.torromex.appscomm.pedometer.common.Page;
import cn.torromex.appscomm.pedometer.view.navigation.UiManager;
import cn.torromex.appscomm.pedometer.view.ui.BaseUI;

import java.io.File;
import java.io.FileOutputStream;

/**
 * 设置-相机背面UI
 */
public class SettingCameraBackUI extends BaseUI implements Camera.PictureCallback, Camera.ShutterCallback {
    /** log tag */
    static final Class TAG = SettingCameraBackUI.class;
    private Bitmap rightBitmap;

    /**
     * onActivityResult reopens the camera when a result arrives with this request code.
     */
    private static final int REQUEST_CODE_IMAGE = 1000;

    /**
     * What codes for mHandler: focus tick, and save finished.
     */
    private final int FLAG_AUTO_FOCUS = 1001;
    private final int TAKE_PHOTO_FINISH = 1002;
    
    /**
     * Delay in milliseconds before each autofocus tick.
     */
    private final int FOCUS_DURATION = 3000;

    private CameraPreview cgsv_setting_camera_frame;

    // 查看图片
    private ImageButton ib_setting_camera_view_photo;
    // 拍照
    private ImageButton ib_setting_camera_take_photo;
    // 切换镜头
    private ImageButton ib_setting_camera_change_camera;

    /**
     * Null whenever the camera is released; startCamera reopens it only when null.
     */
    Camera mCamera;
    /**
     * True while no capture is in flight; takePicture issues a capture only when it is true.
     */
    boolean safeToTakePicture = true;

    /**
     * Set by a shutter press and cleared by a later focus tick, so further presses during capture
     * and save are ignored.
     */
    boolean takePhotoStatus = false;
    
    /** 保存的照片路径 */
    private String filePath = null;
    
    public SettingCameraBackUI(Context context) {
        super(context);
    }

    @Override
    public Page getID() {
        return Page.SETTING_CAMERA_BACK;
    }

    @Override
    public void init() {
        middle = (ViewGroup) View.inflate(context, R.layout.ui_setting_camera, null);
        cgsv_setting_camera_frame = (CameraPreview) findViewById(R.id.cgsv_setting_camera_frame);
        ib_setting_camera_view_photo = (ImageButton) findViewById(R.id.ib_setting_camera_view_photo);
        ib_setting_camera_take_photo = (ImageButton) findViewById(R.id.ib_setting_camera_take_photo);
        ib_setting_camera_change_camera = (ImageButton) findViewById(R.id.ib_setting_camera_change_camera);
    }

    private void initData() {
        // Registers this instance in a static field, which the page-switch and back paths set to
        // null again.
        DeviceHelper.cameraBackUI = this;
        // Created once and reused across resumes, so stopFocus can remove pending ticks; Handler()
        // binds to the looper of the thread that calls initData, and the saving thread posts its
        // result there.
        if (mHandler == null) {
            mHandler = new Handler() {
                public void handleMessage(android.os.Message msg) {
                    if (msg.what == FLAG_AUTO_FOCUS) {
                        LogUtil.info(TAG, "自动对焦");
                        // While a capture is in flight the focus work is skipped but the tick
                        // still reschedules, so the loop keeps running; errors from startPreview
                        // or autoFocus are swallowed.
                        if (mCamera != null && safeToTakePicture) {
                            try {
                                mCamera.startPreview();
                                mCamera.autoFocus(null);
                            } catch (Exception e) {

                            }
                            // Re-enables the shutter button on the first tick that runs with the
                            // camera idle, up to 3 seconds after the picture callback.
                            takePhotoStatus = false;
                        }
                        mHandler.sendEmptyMessageDelayed(FLAG_AUTO_FOCUS, FOCUS_DURATION);
                    } else if (msg.what == TAKE_PHOTO_FINISH) {
                        // Only while the camera is still held, as the page releases it when it
                        // pauses.
                        if (mCamera != null) {
                            // startCamera keeps the existing camera object and restarts the focus
                            // loop, which takePhoto had stopped.
                            startCamera();
                        }
                        Toast.makeText(context, R.string.s_setting_camera_tip, Toast.LENGTH_SHORT).show();
                        LogUtil.info("test-test", "处理完毕,可以拍照..");
                    }
                };
            };
        }
        // Without a camera only a toast appears, and neither camera nor focus loop is started.
        if (!CameraSupport.hasCamera(context)) {
            Toast.makeText(context, "No Camera", Toast.LENGTH_SHORT).show();
        } else {
            startCamera();
        }
    }

    @Override
    public void setListener() {
        ib_setting_camera_view_photo.setOnClickListener(this);
        ib_setting_camera_take_photo.setOnClickListener(this);
        ib_setting_camera_change_camera.setOnClickListener(this);
    }

    @Override
    public void onClick(View v) {
        switch (v.getId()) {
        case R.id.ib_setting_camera_view_photo:
            // Releases the camera before opening the gallery, trying the internal image URI first
            // and then the external one; if both fail, onResume reopens the camera.
            onPause();
            try {
                context.startActivity(new Intent(Intent.ACTION_VIEW, MediaStore.Images.Media.INTERNAL_CONTENT_URI));
            } catch (Exception ex) {
                try {
                    context.startActivity(new Intent(Intent.ACTION_VIEW, MediaStore.Images.Media.EXTERNAL_CONTENT_URI));
                } catch (Exception ex1) {
                    LogUtil.info(TAG, "打开图库失败...");
                    onResume();
                }
            }
            break;

        case R.id.ib_setting_camera_take_photo:
            LogUtil.info(TAG, "点击拍照...");
            takePhoto();
            break;

        case R.id.ib_setting_camera_change_camera:
            // Clears the static reference and drops this page from the UiManager cache as it
            // switches to the front camera; goBack does the same.
            DeviceHelper.cameraBackUI = null;
            UiManager.getInstance().navigateTo(SettingCameraFrontUI.class);
            UiManager.getInstance().removeFromCache(SettingCameraBackUI.class);
            break;

        }
    }

    @Override
    public void goBack() {
        DeviceHelper.cameraBackUI = null;
        UiManager.getInstance().navigateTo(SettingUI.class);
        UiManager.getInstance().removeFromCache(SettingCameraBackUI.class);
    }

    @Override
    public void onResume() {
        LogUtil.info(TAG, "onResume...");
        initData();
    }

    @Override
    public void onDestroy() {
        LogUtil.info(TAG, "onDestroy...");
        releaseCamera();
        super.onDestroy();
    }

    @Override
    public void onStart() {
        // Start maps to resume and stop maps to pause, so each path opens or releases the camera
        // in the same way.
        onResume();
    }

    @Override
    public void onPause() {
        LogUtil.info(TAG, "onPause...");
        stopFocus();
        releaseCamera();
    }

    @Override
    public void onStop() {
        onPause();
    }

    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        if (requestCode == REQUEST_CODE_IMAGE) {
            LogUtil.info(TAG, "重启相机...");
            onResume();
        }
    }

    @Override
    public void onPictureTaken(final byte[] bs, Camera camera) {
        // The JPEG is saved on a new thread so the callback returns quickly; safeToTakePicture is
        // reset whether or not data arrived.
        if (bs != null && bs.length > 0) {
            new Thread(new Runnable() {
                @Override
                public void run() {
                    handleAndSaveBitmap(bs);
                }
            }).start();
            safeToTakePicture = true;
        } else {
            safeToTakePicture = true;
        }
    }

    @Override
    public void onShutter() {
    }

    private Camera.ShutterCallback mShutterCallback = new Camera.ShutterCallback() {
        @Override
        public void onShutter() {

        }
    };

    public void takePhoto() {
        LogUtil.info(TAG, "takePhotoStatus : " + takePhotoStatus);
        if (!takePhotoStatus) {
            LogUtil.info("test-test", "可以拍照..");
            // Stops the focus loop so that no startPreview or autoFocus runs during the capture;
            // the loop restarts when TAKE_PHOTO_FINISH calls startCamera.
            stopFocus();
            try {
                takePicture(mShutterCallback, null, this);
            } catch (Exception e) {
                LogUtil.info(TAG, "异常了..................");
            }
            takePhotoStatus = true;
        } else {
            LogUtil.info("test-test", "还不可以拍照..");
        }
    }

    final void startCamera() {
        try {
            if (mCamera == null) {
                // Camera.open() with no argument opens the first back-facing camera; if it throws,
                // mCamera stays null and the preview receives null.
                mCamera = Camera.open();
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
        cgsv_setting_camera_frame.setCamera(mCamera);
        startFocus();
    }

    /**
     * 开启自动对焦
     */
    private void startFocus() {
    	LogUtil.info(TAG, "自动对焦");
        // Removes any pending tick first, so at most one FLAG_AUTO_FOCUS message is queued.
        stopFocus();
        mHandler.sendEmptyMessageDelayed(FLAG_AUTO_FOCUS, FOCUS_DURATION);
    }

    /**
     * 结束自动对焦
     */
    private void stopFocus() {
    	LogUtil.info(TAG, "关闭自动对焦");
        mHandler.removeMessages(FLAG_AUTO_FOCUS);
    }

    private void releaseCamera() {
        if (mCamera != null) {
            // Detaches the preview before release, so the view no longer holds a camera that has
            // been freed.
            cgsv_setting_camera_frame.setCamera(null);
            mCamera.release();
            mCamera = null;
        }
    }

    private void takePicture(Camera.ShutterCallback shutterCallback, Camera.PictureCallback rawCallback,
            Camera.PictureCallback jpegCallback) {
        // A press while a capture is in flight, or with no camera, does nothing.
        if (mCamera != null && safeToTakePicture) {
            mCamera.takePicture(shutterCallback, rawCallback, jpegCallback);
            safeToTakePicture = false;
        }
    }

    /**
     * 保存照片并处理，完成后通知主线程
     */
    synchronized final void handleAndSaveBitmap(byte[] bs) {
        saveImageFile(bs);
        ImageOrientation.rotate(90, filePath, context);// 旋转照片
        LogUtil.info(TAG, "照片路径:" + filePath);
        Message msg = mHandler.obtainMessage();
        msg.what = TAKE_PHOTO_FINISH;
        msg.sendToTarget();
    }
    
    private String saveImageFile(Bitmap bm) {
        filePath = null;
        File fileFolder = new File(DeviceHelper.externalStorageDir.getAbsolutePath() + "/DCIM/Camera");
        
        String out = DateUtils.formatDate(System.currentTimeMillis(), 22) + ".jpg";
        File file;
        if (fileFolder.exists()) { // 判断文件夹是否存在
            file = new File(fileFolder, out);
        } else { // 如果文件夹不存在，则保存到存储根目录
            file = new File(DeviceHelper.externalStorageDir, out);
        }
        
        try {
            FileOutputStream outStream = new FileOutputStream(file);
            bm.compress(Bitmap.CompressFormat.JPEG, 100, outStream);
            outStream.flush();
            outStream.close();
            filePath = file.getAbsolutePath();
        } catch (Exception e) {
            e.printStackTrace();

        }
        context.sendBroadcast(new Intent("android.intent.action.MEDIA_SCANNER_SCAN_FILE", Uri.parse("file://" + file.getAbsolutePath())));
        LogUtil.info("test-test" ,"保存成功...");
        return filePath;
    }
    /**
     * Writes the raw JPEG bytes into DCIM/Camera under the external storage directory, or into its
     * root if that folder is missing, with a name built by DateUtils format 22; filePath stays
     * null if the write fails.
     */
    private String saveImageFile(byte[] bs) {
        filePath = null;
        File fileFolder = new File(DeviceHelper.externalStorageDir.getAbsolutePath() + "/DCIM/Camera");
        
        String out = DateUtils.formatDate(System.currentTimeMillis(), 22) + ".jpg";
        File file;
        if (fileFolder.exists()) { // 判断文件夹是否存在
            file = new File(fileFolder, out);
        } else { // 如果文件夹不存在，则保存到存储根目录
            file = new File(DeviceHelper.externalStorageDir, out);
        }
        
        try {
            FileOutputStream outStream = new FileOutputStream(file);
            outStream.write(bs, 0, bs.length);
            outStream.flush();
            outStream.close();
            filePath = file.getAbsolutePath();
        } catch (Exception e) {
            e.printStackTrace();

        }
        // Asks the media scanner to index the file so gallery apps list it; this broadcast is sent
        // even when the write failed.
        context.sendBroadcast(new Intent("android.intent.action.MEDIA_SCANNER_SCAN_FILE", Uri.parse("file://" + file.getAbsolutePath())));
        LogUtil.info("test-test" ,"保存成功...");
        return filePath;
    }
}
