/*
 * Shows a share screen with the step, calorie and distance totals for the app calendar's current
 * day over a background picture, and lets the user swap that picture for a camera shot or a
 * gallery image. Each onResume runs initData, which adds cached sport data to the stored record
 * for that day and fills the text views. Tapping the camera icon records the photo view's size,
 * and proImg then offers camera or album. The result comes back through onActivityResult,
 * parsePhotoPath turns it into a file path, and showPhoto decodes a subsampled bitmap into
 * currentBitmap. That bitmap is recycled on delete, before each new decode and on goBack.
 */
package cn.torromex.appscomm.pedometer.view.ui.activity;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.database.Cursor;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Color;
import android.graphics.drawable.BitmapDrawable;
import android.net.Uri;
import android.provider.MediaStore;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;
import android.widget.Toast;

import cn.torromex.appscomm.pedometer.GlobalApp;
import cn.torromex.appscomm.pedometer.R;
import cn.torromex.appscomm.pedometer.common.DateUtils;
import cn.torromex.appscomm.pedometer.common.DeviceHelper;
import cn.torromex.appscomm.pedometer.common.LogUtil;
import cn.torromex.appscomm.pedometer.common.Page;
import cn.torromex.appscomm.pedometer.common.SpConfig;
import cn.torromex.appscomm.pedometer.model.SportCacheData;
import cn.torromex.appscomm.pedometer.model.SportRecord;
import cn.torromex.appscomm.pedometer.view.navigation.UiManager;
import cn.torromex.appscomm.pedometer.view.ui.BaseUI;

import java.io.File;
import java.io.FileOutputStream;
import java.util.Calendar;

/**
 * 分享界面
 */
public class ActivityShareUI extends BaseUI {

	private final static Class TAG = ActivityShareUI.class;

	private ImageView iv_activity_share_photo;
	private ImageView iv_activity_share_icon;
	private ImageView iv_activity_share_take_photo;
	private TextView tv_activity_share_activity_time;
	private TextView tv_activity_share_distance;
	private TextView tv_activity_share_calories;
	private TextView tv_activity_share_step;
	private TextView tv_activity_share_date;
	private ImageView iv_activity_share_del;

	/**
	 * Taken from the photo view's right and bottom edges on each camera tap and used by showPhoto
	 * as the target size for subsampling; both stay 0 until the first tap.
	 */
	private int viewWidth;
	private int viewHeight;

	/**
	 * Written and logged only inside onClick; nothing else reads them.
	 */
	private int iconLeft;
	private int iconTop;
	private int iconWidth;
	private int iconHeight;

	/**
	 * Built on first use by proImg and reused for every later tap.
	 */
	private AlertDialog dialog = null;

	/**
	 * The decoded photo shown in the view; releaseBitmap recycles it.
	 */
	private Bitmap currentBitmap;

	/**
	 * Shared by the camera and gallery intents; onActivityResult tells them apart through
	 * photoUri.
	 */
	private static final int REQUEST_CODE_IMAGE = 1000;

	public ActivityShareUI(Context context) {
		super(context);
	}

	@Override
	public Page getID() {
		return Page.ACTIVITY_SHARE;
	}

	@Override
	public void init() {
		// The views found here are used by setListener and initData, so this has to run before
		// them.
		middle = (ViewGroup) View.inflate(context, R.layout.ui_activity_share, null);
		iv_activity_share_photo = (ImageView) findViewById(R.id.iv_activity_share_photo);
		iv_activity_share_icon = (ImageView) findViewById(R.id.iv_activity_share_icon);
		iv_activity_share_take_photo = (ImageView) findViewById(R.id.iv_activity_share_take_photo);
		tv_activity_share_activity_time = (TextView) findViewById(R.id.tv_activity_share_activity_time);
		tv_activity_share_distance = (TextView) findViewById(R.id.tv_activity_share_distance);

		tv_activity_share_calories = (TextView) findViewById(R.id.tv_activity_share_calories);
		tv_activity_share_step = (TextView) findViewById(R.id.tv_activity_share_step);

		tv_activity_share_date = (TextView) findViewById(R.id.tv_activity_share_date);
		iv_activity_share_del = (ImageView) findViewById(R.id.iv_activity_share_del);
	}

	// 数据
	private void initData() {
		// Each resume restores the default background; the take-photo handler later reads this
		// background as a BitmapDrawable.
		iv_activity_share_photo.setBackgroundResource(R.mipmap.fenxiang2);
		// 单位　0英里　其余公里
		int unit = (Integer)SpConfig.getValue("unit", 2);
		// 日期
		Calendar calendar = GlobalApp.getInstance().getCalendar();
		String date = DateUtils.formatDate(calendar.getTimeInMillis(), 10);
		tv_activity_share_date.setText(date);

		// This formatted day is the key for both the cache sum and the stored record lookup.
		String dateTime = DateUtils.formatDate(calendar.getTimeInMillis(), 2);

		// 缓存
		SportCacheData sportCacheData = sportCacheDB.sumByDate(dateTime);

		// 数据库
		SportRecord sportRecord = sportDB.getRecord(dateTime, 2);
		// With no stored record for the day, a freshly initialised one stands in, so the parses
		// below still have fields to read.
		if (sportRecord == null) {
			sportRecord = new SportRecord();
			sportRecord.init(null, 2);
		}

		// 距离，卡路里，步数
		int step = sportCacheData.steps + Integer.parseInt(sportRecord.steps);
		// Calories are summed, then integer-divided by 1000, so 2500 + 1800 = 4300 is shown as 4
		// kcal, with the remainder dropped.
		int calories = (sportCacheData.calories + Integer.parseInt(sportRecord.calories)) / 1000;
		int distanceTemp = sportCacheData.distance;
		int distanceTemp2 = Integer.parseInt(sportRecord.distance);
		int distanceTemp3 = distanceTemp + distanceTemp2;

		String distance = null;
		// Only 0 selects miles; the default of 2 when the setting is missing falls through to
		// kilometres.
		if (unit == 0) {// 英里
			distance = DateUtils.formatMiles((float) distanceTemp3) + " " + context.getString(R.string.s_activity_unit_mile);
		} else {// 公里
			distance = DateUtils.formatKm(distanceTemp3) + " " + context.getString(R.string.s_activity_unit_km);
		}

		tv_activity_share_step.setText(step + " " + context.getString(R.string.s_activity_detail_unit_step));
		tv_activity_share_calories.setText(calories + " " + context.getString(R.string.s_activity_unit_kcal));
		tv_activity_share_distance.setText(distance);

	}

	@Override
	public void setListener() {
		iv_activity_share_take_photo.setOnClickListener(this);
		iv_activity_share_del.setOnClickListener(this);
	}

	@Override
	public void onClick(View v) {
		switch (v.getId()) {
		case R.id.iv_activity_share_take_photo:
			// 照相
			LogUtil.info(TAG, "分享拍照");
			// getRight and getBottom are edge positions within the parent, so they equal width and
			// height only when the view sits at the parent's origin.
			viewWidth = iv_activity_share_photo.getRight();
			viewHeight = iv_activity_share_photo.getBottom();

			try {
				// 获取图标图片的尺寸
				iconLeft = iv_activity_share_icon.getLeft();
				iconTop = iv_activity_share_icon.getRight();
				iconWidth = iv_activity_share_icon.getRight();
				iconHeight = iv_activity_share_icon.getBottom();
				LogUtil.info(TAG, "left : " + iconLeft + " top : " + iconTop + " width : " + iconWidth + " height : " + iconHeight);
				int centerX = iconTop + iconHeight / 2;

				// 获得ImageView背景中的Bitmap图片
				BitmapDrawable drawable = (BitmapDrawable) iv_activity_share_photo.getBackground();
				Bitmap bitmap = drawable.getBitmap();
				LogUtil.info(TAG, "bitmap : " + (bitmap != null));
				iconWidth = bitmap.getWidth();
				iconHeight = bitmap.getHeight();

				LogUtil.info(TAG, "width : " + iconWidth + " height : " + iconHeight);

				int bitmapPixel = bitmap.getPixel(10, 20);

				int red = Color.red(bitmapPixel);
				int blue = Color.blue(bitmapPixel);
				int green = Color.green(bitmapPixel);
				
				LogUtil.info(TAG, "red : " + red + " blue : " + blue + " green : " + green + " pixel : " + bitmapPixel);

			} catch (Exception e) {
				e.printStackTrace();
			}
			proImg();
			break;
		case R.id.iv_activity_share_del:
			// 删除
			LogUtil.info(TAG, "分享删除");
			// Clearing the image before recycling keeps the view from drawing a recycled bitmap;
			// the default background is then restored.
			iv_activity_share_photo.setImageBitmap(null);
			releaseBitmap();
			iv_activity_share_photo.setBackgroundResource(R.mipmap.fenxiang2);
			break;

		default:
			break;
		}
	}

	@Override
	public void goNext() {
		// DateUtils.share reports success as a boolean; false shows the generic failure toast.
		if (!DateUtils.share(context)) {
			Toast.makeText(context, R.string.s_public_failed, Toast.LENGTH_SHORT).show();
		}
	}

	@Override
	public void goBack() {
		// The photo bitmap is freed before leaving, because this screen owns it.
		releaseBitmap();
		UiManager.getInstance().navigateTo(ActivityUI.class);
	}

	@Override
	public void onResume() {
		initData();
	}

	@Override
	public void onActivityResult(int requestCode, int resultCode, Intent data) {
		if (requestCode == REQUEST_CODE_IMAGE && resultCode == Activity.RESULT_OK) {
			LogUtil.info(TAG, "data : " + (data != null) + " photoUri : " + (photoUri != null));
			// For camera shots the file Uri stored in photoUri is used, since the capture writes
			// to EXTRA_OUTPUT; gallery picks set photoUri to null and fall back to the Uri in the
			// returned intent.
			parsePhotoPath(photoUri != null ? photoUri : data.getData());
		}
	}

	private void proImg() {
		if (dialog == null) {
			dialog = new AlertDialog.Builder(context).setItems(new String[] { context.getResources().getString(R.string.s_public_camera), context.getResources().getString(R.string.s_setting_my_profile_album) }, new DialogInterface.OnClickListener() {

				@Override
				public void onClick(DialogInterface dialog, int which) {
					switch (which) {
					case 0: {// 照相
						// Tells showPhoto to save a JPEG copy of the decoded shot.
						isTakePhoto = true;
						Intent intent = new Intent(MediaStore.ACTION_IMAGE_CAPTURE);
						// The camera writes its full image to DeviceHelper.tempPhotoPath, which
						// parsePhotoPath later reads through this file Uri.
						photoUri = Uri.fromFile(new File(DeviceHelper.tempPhotoPath));
						intent.putExtra(MediaStore.EXTRA_OUTPUT, photoUri);
						((Activity) context).startActivityForResult(intent, REQUEST_CODE_IMAGE);
						break;
					}
					case 1: {// 从相册中选择图片
						isTakePhoto = false;
						photoUri = null;
						Intent intent = new Intent(Intent.ACTION_PICK, MediaStore.Images.Media.EXTERNAL_CONTENT_URI);
						intent.setType("image/*");
						((Activity) context).startActivityForResult(intent, REQUEST_CODE_IMAGE);
						break;
					}
					}
				}
			}).create();
		}
		// Repeated taps while the chooser is open do not show it a second time.
		if (!dialog.isShowing()) {
			dialog.show();
		}
	}

	Uri photoUri;

	boolean isTakePhoto = false;

	/**
	 * 解析返回的图片uri并显示
	 * 
	 * @param uri
	 */
	private void parsePhotoPath(Uri uri) {
		if (uri != null) {
			try {
				String uriStr = uri.toString();
				// If the scheme is neither content nor file, or the query returns no cursor, path
				// stays empty and is still passed to showPhoto.
				String path = "";

				// A content Uri is resolved to a file path through the DATA column of the first
				// row of the query.
				if (uriStr.startsWith("content://")) {// 相册返回的uri
					Cursor cursor = ((Activity) context).managedQuery(uri, new String[] { MediaStore.Images.Media.DATA }, null, null, null);
					if (cursor != null) {
						int column_index = cursor.getColumnIndexOrThrow(MediaStore.Images.Media.DATA);
						cursor.moveToFirst();
						path = cursor.getString(column_index);
					}
				} else if (uriStr.startsWith("file://")) {
					path = uriStr.substring(7);
				}
				LogUtil.info(TAG, "选择图片成功,初始路径:" + path);

				showPhoto(path);

			} catch (Exception e) {
				e.printStackTrace();
			}
		} else {
			Toast.makeText(context, R.string.s_public_failed, Toast.LENGTH_SHORT).show();
		}
	}

	/**
	 * 回收
	 */
	private void releaseBitmap() {
		// The isRecycled check allows repeated calls; the field keeps pointing at the recycled
		// bitmap until showPhoto replaces it.
		if (currentBitmap != null && !currentBitmap.isRecycled()) {
			LogUtil.info(TAG, "回收...");
			currentBitmap.recycle();
		}
	}

	/**
	 * 按控件大小取样加载照片，拍照的照片另存一份
	 * 
	 * @param path
	 */
	private void showPhoto(String path) {
		// 加载照片
		releaseBitmap();
		BitmapFactory.Options o = new BitmapFactory.Options();
		o.inJustDecodeBounds = true;// 只获取大小，不获取图片内容

		// This bounds-only pass fills outWidth and outHeight without allocating pixels.
		BitmapFactory.decodeFile(path, o);
		int outHeight = o.outHeight;
		int outWidth = o.outWidth;
		LogUtil.info(TAG, "图片宽:" + outWidth + " 图片高:" + outHeight + " view宽:" + viewWidth + " view高:" + viewHeight);
		// The larger integer ratio is used as the sample size. For a 3000x4000 photo in a
		// 1080x1200 view, the ratios are 2 and 3, so inSampleSize is 3, which the decoder rounds
		// down to a power of two. If only one side is too large, its ratio is at least 1.
		if (outHeight > viewHeight || outWidth > viewWidth) {
			// 计算取样率
			int widthRatio = outWidth / viewWidth;
			int heightRatio = outHeight / viewHeight;

			o.inSampleSize = widthRatio > heightRatio ? widthRatio : heightRatio;
		} else {
			o.inSampleSize = 1;// 不压缩
		}
		o.inJustDecodeBounds = false;// 获取图片数据

		DateUtils.prepareFile(path);

		currentBitmap = BitmapFactory.decodeFile(path, o);

		iv_activity_share_photo.setImageBitmap(currentBitmap);

		// Only camera shots are saved; gallery picks already exist on disk.
		if (isTakePhoto == true) {
			saveImageFile(currentBitmap);
		}

	}

	private String filePath = null;

	private String saveImageFile(Bitmap bitmap) {
		filePath = null;
		// The copy goes to DCIM/Camera when that folder exists, and otherwise to the storage root,
		// named by the current time plus ".jpg".
		File f = new File(DeviceHelper.externalStorageDir.getAbsolutePath() + "/DCIM/Camera");
		String name = DateUtils.formatDate(System.currentTimeMillis(), 22) + ".jpg";
		File file = null;
		if (f.exists()) {
			file = new File(f, name);
		} else {
			file = new File(DeviceHelper.externalStorageDir, name);
		}

		try {
			FileOutputStream fileOutputStream = new FileOutputStream(file);
			// The saved copy is the subsampled bitmap, so it has the reduced resolution rather
			// than the camera's full size.
			bitmap.compress(Bitmap.CompressFormat.JPEG, 100, fileOutputStream);

			fileOutputStream.flush();
			fileOutputStream.close();

			// filePath is set only after a successful write, so the method returns null when
			// saving throws.
			filePath = file.getAbsolutePath();
		} catch (Exception e) {
			e.printStackTrace();
		}
		// The media scanner broadcast lets gallery apps index the new file.
		context.sendBroadcast(new Intent(Intent.ACTION_MEDIA_SCANNER_SCAN_FILE, Uri.parse("file://" + file.getAbsolutePath())));
		LogUtil.info("test-test", "保存成功...");
		return filePath;
	}

}
