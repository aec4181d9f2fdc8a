/*
 * Shows a live front-camera preview, takes a picture on request and saves the JPEG to external
 * storage off the main thread. Resuming the page opens a camera through startCamera, swaps it for
 * the first front-facing camera, and starts a handler loop that restarts the preview and
 * autofocuses every FOCUS_DURATION milliseconds. A shutter tap stops that loop and issues one
 * capture. onPictureTaken then hands the bytes to a background thread that writes the file,
 * rotates it and posts TAKE_PHOTO_FINISH, which restarts the loop. safeToTakePicture and
 * takePhotoStatus gate captures between these steps, and pausing stops the loop before releasing
 * the camera.
 */
package cn.torromex.appscomm.pedometer.view.ui.setting;

import android.annotation.SuppressLint;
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
import cn.torromex.appscomm.pedometer.common.ImageOrientation;
import cn.torromex.appscomm.pedometer.common.DateUtils;
import cn.torromex.appscomm.pedometer.common.DeviceHelper;
import cn.torromex.appscomm.pedometer.common.LogUtil;
import cn.torromex.appscomm.pedometer.common.Page;
import cn.torromex.appscomm.pedometer.view.navigation.UiManager;
import cn.torromex.appscomm.pedometer.view.ui.BaseUI;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;

public class SettingCameraFrontUI extends BaseUI implements Camera.PictureCallback, Camera.ShutterCallback {

	private ImageButton ib_setting_camera_view_photo, ib_setting_camera_take_photo, ib_setting_camera_change_camera;
	private CameraPreview cgsv_setting_camera_frame; // 摄像头成像控件
	/**
	 * Message code for the periodic refocus tick handled by the handler built in initData.
	 */
	private final int FLAG_AUTO_FOCUS = 1001;
	/**
	 * Message code posted by handleAndSaveBitmap once a picture has been written and rotated.
	 */
	private final int TAKE_PHOTO_FINISH = 1002;
	/**
	 * Delay in milliseconds between refocus ticks, so the preview refocuses about every 3 seconds.
	 */
	private final int FOCUS_DURATION = 3000;
	static final Class TAG = SettingCameraFrontUI.class;
	private Bitmap rightBitmap;
	Camera mCamera;
	/**
	 * Cleared by takePicture when a capture is issued and set again in onPictureTaken; while it is
	 * false, refocus ticks leave the camera alone and takePicture does nothing.
	 */
	boolean safeToTakePicture = true; // 是否可以拍照--只能拍一次
	private static final int REQUEST_CODE_IMAGE = 1000;
	private int cameraPosition = 0;
	/**
	 * Set after a tap on the shutter button starts a capture and cleared by the next refocus tick; while it is
	 * true, further taps are ignored.
	 */
	boolean takePhotoStatus = false;
	/**
	 * Absolute path of the last saved image, or null when the last write failed; save threads
	 * reach it through the synchronized handleAndSaveBitmap.
	 */
	private String filePath = null;
	
	/**
	 * Empty shutter callback passed to each capture that takePhoto issues.
	 */
	private Camera.ShutterCallback mShutterCallback = new Camera.ShutterCallback() {			
		@Override public void onShutter() { }
	}; // taking picture			

	public SettingCameraFrontUI(Context context) {
		super(context);
	}

	@Override
	public Page getID() {
		return Page.SETTING_CAMERA_FRONT;
	}

	@Override
	public void init() {
		middle = (ViewGroup) View.inflate(context, R.layout.ui_setting_camera, null);
		cgsv_setting_camera_frame = (CameraPreview) findViewById(R.id.cgsv_setting_camera_frame);
		ib_setting_camera_view_photo = (ImageButton) findViewById(R.id.ib_setting_camera_view_photo);
		ib_setting_camera_take_photo = (ImageButton) findViewById(R.id.ib_setting_camera_take_photo);
		ib_setting_camera_change_camera = (ImageButton) findViewById(R.id.ib_setting_camera_change_camera);
	}

	@SuppressLint("HandlerLeak")
	private void initData() {
		// Registers this page in a static field; goBack and the switch-camera button clear it
		// again before leaving.
		DeviceHelper.cameraFrontUI = this;
		// The handler is built once and reused on later resumes, so delayed messages queued
		// earlier still reach the same handler.
		if (mHandler == null) {
			mHandler = new Handler() {
				public void handleMessage(Message msg) {
					if (msg.what == FLAG_AUTO_FOCUS) {
						LogUtil.info(TAG, "自动对焦");
						if (mCamera != null) {
							// Skipped while a capture is in flight, so startPreview and autoFocus
							// do not run during a picture; failures of either call are ignored and
							// the loop goes on.
							if (safeToTakePicture) {
								try {
									mCamera.startPreview();
									mCamera.autoFocus(null);
								} catch (Exception e) { // no operation
								}
								takePhotoStatus = false;
							}
						}
						// Re-posting unconditionally keeps the loop alive even without a camera,
						// until stopFocus removes the pending tick.
						mHandler.sendEmptyMessageDelayed(FLAG_AUTO_FOCUS, FOCUS_DURATION);
					} else if (msg.what == TAKE_PHOTO_FINISH) {
						// Runs on the handler's thread after the background save, restarting the
						// focus loop while the camera is still held.
						if (mCamera != null) {
							// startCamera reuses the open camera, reattaches it to the preview and
							// schedules the next refocus tick, and that tick clears
							// takePhotoStatus.
							startCamera();
						}
						Toast.makeText(context, R.string.s_setting_camera_tip, Toast.LENGTH_SHORT).show();
						LogUtil.info("test-test", "处理完毕,可以拍照..");
					}
				}
			};
		}
		// startCamera first opens whatever Camera.open returns and starts the focus loop;
		// changeCameraToFront then releases that camera and opens the front-facing one, leaving
		// the loop running.
		if (!CameraSupport.hasCamera(context)) {
			Toast.makeText(context, "No Camera", Toast.LENGTH_SHORT).show();
		} else {
			startCamera(); // 启动相机
			changeCameraToFront(); // 切换前置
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
			// The camera is released before leaving the page; if neither gallery intent can be
			// started, onResume reopens it straight away.
			onPause();
			try { // 默认图库
				// Tries the internal images collection first and falls back to the external one.
				context.startActivity(new Intent(Intent.ACTION_VIEW, MediaStore.Images.Media.INTERNAL_CONTENT_URI));
			} catch (Exception e) {
				try {
					context.startActivity(new Intent(Intent.ACTION_VIEW, MediaStore.Images.Media.EXTERNAL_CONTENT_URI));
				} catch (Exception ex) {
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
			// Clears the static registration, then moves to the back-camera page and drops this
			// page from the UI cache.
			DeviceHelper.cameraFrontUI = null;
			UiManager.getInstance().navigateTo(SettingCameraBackUI.class);
			UiManager.getInstance().removeFromCache(SettingCameraFrontUI.class);
			break;
		}
	}

	@Override
	public void goBack() {
		DeviceHelper.cameraFrontUI = null;
		UiManager.getInstance().navigateTo(SettingUI.class);
		UiManager.getInstance().removeFromCache(SettingCameraFrontUI.class);
	}

	@Override
	public void onResume() {
		LogUtil.info(TAG, "onResume...");
		initData();
	}

	@Override
	public void onDestroy() {
		LogUtil.info(TAG, "onDestroy...");
		// The camera is released before the base teardown runs.
		releaseCamera();
		super.onDestroy();
	}

	@Override
	public void onStart() {
		// Starting the page is handled as a resume, which reopens the camera and the focus loop.
		onResume();
	}

	@Override
	public void onPause() {
		LogUtil.info(TAG, "onPause...");
		stopFocus(); // 关闭自动对焦
		releaseCamera(); // 释放相机资源 
	}

	@Override
	public void onStop() {
		// Stopping is handled as a pause, which stops the focus loop and releases the camera.
		onPause();
	}

	@Override
	public void onActivityResult(int requestCode, int resultCode, Intent data) {
		// Only request code 1000 restarts the camera; other results are ignored.
		if (requestCode == REQUEST_CODE_IMAGE) {
			LogUtil.info(TAG, "重启相机...");
			onResume();
		}
	}

	// 异步保存图片与接收图片数据
	@Override
	public void onPictureTaken(final byte[] data, Camera camera) {
		// The save runs on a new thread, so file writing and rotation stay off the callback's
		// thread. safeToTakePicture is restored at once on both paths, before the save finishes,
		// while takePhotoStatus keeps further taps blocked.
		if (data != null && data.length > 0) {
			new Thread(new Runnable() {
				@Override
				public void run() {
					handleAndSaveBitmap(data); // 保存
				}
			}).start();
			safeToTakePicture = true;   
		} else {
			safeToTakePicture = true;
		}
	}

	@Override public void onShutter() { }

	public void takePhoto() {
		LogUtil.info(TAG, "takePhotoStatus : " + takePhotoStatus);
		// Example: a first tap with a camera open issues the capture, which sets safeToTakePicture
		// to false, so takePhotoStatus becomes true and the focus loop stays stopped; a second tap
		// before the save finishes is ignored. If no capture went out (no camera, or the call
		// threw), safeToTakePicture stays true and the loop simply restarts.
		if (!takePhotoStatus) {
			LogUtil.info("test-test", "可以拍照..");
			stopFocus(); // 关闭自动对焦
			try {
				takePicture(mShutterCallback, null, SettingCameraFrontUI.this);
			} catch (Exception e1) {
				LogUtil.info(TAG, "异常了..................");
			}
			if (safeToTakePicture) {
				startFocus(); // 开启自动对焦
			} else {
				takePhotoStatus = true;
			}
		} else {
			LogUtil.info("test-test", "还不可以拍照..");
		}
	}

	private void changeCameraToFront() {
		Camera.CameraInfo info = new Camera.CameraInfo();
		int loaclNumberOfCameras = Camera.getNumberOfCameras();
		// Picks the first camera whose CameraInfo reports front facing; if there is none, the
		// camera opened by startCamera stays in use.
		for (int i = 0; i < loaclNumberOfCameras; i++) {
			Camera.getCameraInfo(i, info);
			if (info.facing == Camera.CameraInfo.CAMERA_FACING_FRONT) {
				// The current camera is released before another one is opened.
				releaseCamera();
				try {
					mCamera = Camera.open(i);
					mCamera.setPreviewDisplay(cgsv_setting_camera_frame.getLouisSurfaceHolder());
					cgsv_setting_camera_frame.setCamera(mCamera);
				} catch (Exception e) {
					e.printStackTrace();
				}
				// Runs even if setPreviewDisplay threw an IOException; it is skipped if Camera.open
				// failed.
				if (mCamera != null) {
					mCamera.startPreview();
				}
				cameraPosition = 0; // 复位
				break;
			}
		}
	}

	final void startCamera() {
		try {
			if (mCamera == null) {
				// Keeps an already open camera. If opening fails, mCamera stays null, the preview
				// is given null and the focus loop still starts.
				mCamera = Camera.open();
			}
		} catch (Exception e1) {
			e1.printStackTrace();
		}
		cgsv_setting_camera_frame.setCamera(mCamera);
		startFocus(); // 开启自动对焦
	}

	private void startFocus() {
		LogUtil.info(TAG, "自动对焦");
		// Removing pending ticks first keeps at most one refocus tick queued, however often this
		// is called.
		stopFocus();
		mHandler.sendEmptyMessageDelayed(FLAG_AUTO_FOCUS, FOCUS_DURATION);
	}

	private void stopFocus() {
		LogUtil.info(TAG, "关闭自动对焦");
		mHandler.removeMessages(FLAG_AUTO_FOCUS);
	}

	private void releaseCamera() {
		if (mCamera != null) {
			// Detaches the preview view first, so it does not keep the camera that is about to be
			// released.
			cgsv_setting_camera_frame.setCamera(null);
			mCamera.release();
			mCamera = null;
		}
	}

	private void takePicture(Camera.ShutterCallback shutter, Camera.PictureCallback raw, Camera.PictureCallback jpeg) {
		// Allows one capture at a time. safeToTakePicture is cleared only after takePicture
		// returns, so a call that throws leaves it true.
		if (mCamera != null && safeToTakePicture) {
			mCamera.takePicture(shutter, raw, jpeg);
			safeToTakePicture = false;
		}
	}

	/**
	 * Synchronized so that concurrent save threads cannot interleave their writes of filePath with
	 * the rotation that reads it.
	 */
	final synchronized void handleAndSaveBitmap(byte[] data) {
		saveImageFile(data);
		// Rotates the file by 270 degrees using whatever path saveImageFile just set, which is
		// null if the write failed.
		ImageOrientation.rotate(270, filePath, context);
		LogUtil.info(TAG, "照片路径:" + filePath); 
		// 发消息
		Message msg = mHandler.obtainMessage();
		// Goes to the handler created in initData, which restarts the preview and focus loop on
		// the handler's thread.
		msg.what = TAKE_PHOTO_FINISH;
		msg.sendToTarget();
	}

	/**
	 * Compresses the bitmap to JPEG at quality 100 and uses the same folder choice, naming and
	 * scanner broadcast as the byte-array overload.
	 */
	private String saveImageFile(Bitmap bitmap) {
		filePath = null; // 先置为空
		// Saves into DCIM/Camera under the external storage root when that folder exists,
		// otherwise into the root itself. The file name is the current time passed through
		// DateUtils.formatDate, plus .jpg.
		File cameraFile = new File(DeviceHelper.externalStorageDir.getAbsolutePath() + "/DCIM/Camera");
		String name = DateUtils.formatDate(System.currentTimeMillis(), 22) + ".jpg";
		File imageFile;
		if (cameraFile.exists()) {
			imageFile = new File(cameraFile, name); // 指定文件夹
		} else {
			imageFile = new File(DeviceHelper.externalStorageDir, name); // 默认根目录
		}
		try {
			FileOutputStream writeToFile = new FileOutputStream(imageFile);
			bitmap.compress(Bitmap.CompressFormat.JPEG, 100, writeToFile);
			writeToFile.flush();
			writeToFile.close();
			// filePath is set only after the stream closes without error, so a failed write makes
			// this method return null.
			filePath = imageFile.getAbsolutePath();
		} catch (Exception e) {
			e.printStackTrace();
		}
		// 广播更新图库
		Intent mediaScanIntent = new Intent(Intent.ACTION_MEDIA_SCANNER_SCAN_FILE);
		// The media scanner broadcast is sent even when the write failed.
		Uri contentUri = Uri.parse("file://" + imageFile.getAbsolutePath()); // path是文件绝对路径
		mediaScanIntent.setData(contentUri);
		context.sendBroadcast(mediaScanIntent);
		LogUtil.info("test-test", "保存成功...");
		return filePath;
	}
	
	/**
	 * Writes the camera's JPEG bytes exactly as received, with no re-encoding.
	 */
	private String saveImageFile(byte[] data) {
		filePath = null; // 先置为空
		File cameraFile = new File(DeviceHelper.externalStorageDir.getAbsolutePath() + "/DCIM/Camera");
		String name = DateUtils.formatDate(System.currentTimeMillis(), 22) + ".jpg";
		File imageFile;
		if (cameraFile.exists()) {
			imageFile = new File(cameraFile, name); // 指定文件夹
		} else {
			imageFile = new File(DeviceHelper.externalStorageDir, name); // 默认根目录
		}
		try {
			FileOutputStream writeToFile = new FileOutputStream(imageFile);
			writeToFile.write(data, 0, data.length);
			writeToFile.flush();
			writeToFile.close();
			// Reached only if every write step succeeded; otherwise filePath stays null and null
			// is returned.
			filePath = imageFile.getAbsolutePath();
		} catch (Exception e) {
			e.printStackTrace();
		}
		// 广播更新图库
		Intent mediaScanIntent = new Intent(Intent.ACTION_MEDIA_SCANNER_SCAN_FILE);
		Uri contentUri = Uri.parse("file://" + imageFile.getAbsolutePath()); // path是文件绝对路径
		mediaScanIntent.setData(contentUri);
		context.sendBroadcast(mediaScanIntent);
		LogUtil.info("test-test", "保存成功...");
		return filePath;
	}

}
