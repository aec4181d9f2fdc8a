/*
 * Static entry points for the app's dialogs, toasts and double-back exit. Progress, alert and
 * custom dialogs are held in static fields so that later calls can close them. dismissDialogs()
 * closes the progress and alert dialogs, dismissCustomDialogs() closes and forgets the custom and
 * progress dialogs, and each show method replaces the reference it owns. Button clicks go through
 * small listener classes that forward to the OkCallback, CancelCallback or OptionCallback the
 * caller supplied.
 */
package cn.torromex.appscomm.pedometer.common;

import android.app.AlertDialog;
import android.app.ProgressDialog;
import android.content.Context;
import android.content.Intent;
import android.os.Process;
import android.view.View;
import android.widget.Toast;

import cn.torromex.appscomm.pedometer.R;
import cn.torromex.appscomm.pedometer.account.HttpRequestManager;
import cn.torromex.appscomm.pedometer.dfu.BackgroundTaskManager;
import cn.torromex.appscomm.pedometer.service.MessagePushNewService;
import cn.torromex.appscomm.pedometer.service.NotificationPushService;
import cn.torromex.appscomm.pedometer.view.navigation.UiManager;

import java.util.Timer;

public class DialogHelper {

	private static final Class TAG = DialogHelper.class;

	public interface OkCallback {
		void onClickOK();
	}

	public interface CancelCallback {
		void onClickCancel();
	}

	public interface OptionCallback {
		void onClickOK();

		void onClickCancel();
	}

	/**
	 * Only one custom dialog is tracked; showCustomDialog and showSingleButtonDialog close the
	 * previous one before replacing it.
	 */
	private static CustomDialog customDialog;

	private static CustomDialog.Builder customBuilder;

	private static ProgressDialog progressDialog;

	/**
	 * Holds the last dialog shown by the confirm and option methods; showConfirmDialog checks it
	 * so it does not open a second dialog while this one is still visible.
	 */
	private static AlertDialog alertDialog;

	/**
	 * When isCancelable is false the back key cannot close the dialog and canceledOnTouchOutside
	 * is not applied; otherwise an outside touch closes it only if that flag is true.
	 */
	public static void showProgressDialog(final Context context, final String message, final boolean canceledOnTouchOutside, final boolean isCancelable) {
		progressDialog = new ProgressDialog(context);
		progressDialog.setIcon(R.mipmap.ic_launcher);
		progressDialog.setTitle(R.string.app_name);
		progressDialog.setMessage(message);
		if (!isCancelable) {
			progressDialog.setCancelable(false);/* 配置是否可以按返回键取消 */
		} else {
			progressDialog.setCanceledOnTouchOutside(canceledOnTouchOutside);
		}
		progressDialog.show();
	}

	/**
	 * The dialog can always be closed with the back key; the caller decides whether an outside
	 * touch also closes it.
	 */
	public static void showProgressDialog(final Context context, final String message, final boolean canceledOnTouchOutside) {
		showProgressDialog(context, message, canceledOnTouchOutside, true);
	}

	/**
	 * Defaults to letting both the back key and an outside touch close the dialog.
	 */
	public static void showProgressDialog(final Context context, final String message) {
		showProgressDialog(context, message, true);
	}

	public static void showProgressDialogRes(final Context context, int messageId) {
		showProgressDialog(context, context.getString(messageId), true);
	}

	/**
	 * Dismisses without clearing the references, so a later isShowing() check on them simply
	 * returns false.
	 */
	public static void dismissDialogs() {
		if (progressDialog != null && progressDialog.isShowing()) {
			progressDialog.dismiss();
		}

		if (alertDialog != null && alertDialog.isShowing()) {
			alertDialog.dismiss();
		}
	}

	/**
	 * The positive button runs the full logout in LogoutClickListener; the negative button has no
	 * listener and only closes the dialog.
	 */
	public static void showExitAccountDialog(final Context context) {
		new AlertDialog.Builder(context).setIcon(R.mipmap.ic_launcher).setTitle(R.string.app_name).setMessage(R.string.s_setting_exit_account)
				.setNegativeButton(android.R.string.no, null).setPositiveButton(android.R.string.yes, new LogoutClickListener()).show();
	}

	public static void showMessageDialog(Context context, String message) {
		new AlertDialog.Builder(context).setIcon(R.mipmap.ic_launcher).setTitle(R.string.app_name).setMessage(message).setNegativeButton(android.R.string.yes, null).show();
	}

	/**
	 * The dialog cannot be cancelled and has only an OK button, so the user can leave it only
	 * through the callback, which must be non-null.
	 */
	public static void showForceUpdateDialog(Context context, OkCallback callback) {
		new AlertDialog.Builder(context).setIcon(R.mipmap.ic_launcher).setCancelable(false).setTitle(R.string.app_name).setMessage(R.string.s_public_force_update_tip)
				.setPositiveButton(android.R.string.yes, new UpdateOkListener(callback)).show();
	}

	/**
	 * Unlike showConfirmDialog, this shows even when another tracked alert is open, and it
	 * overwrites the stored reference.
	 */
	public static void showConfirmDialogRes(final Context context, final int messageId, final OkCallback callback) {
		AlertDialog.Builder dialog = new AlertDialog.Builder(context);
		dialog.setMessage(messageId);
		dialog.setNegativeButton(context.getString(android.R.string.no), null);
		dialog.setPositiveButton(context.getString(android.R.string.yes), new MessageOkListener(callback));

		alertDialog = dialog.show();
	}

	/**
	 * Stops dialogs from stacking: if the stored alert is still visible, the request is only
	 * logged and dropped, and its callback never runs.
	 */
	public static void showConfirmDialog(final Context context, final String message, final OkCallback callback) {
		if (alertDialog != null && alertDialog.isShowing()) {
			LogUtil.info(TAG, "有选择框在运行,不继续显示了...!!!");
		} else {
			AlertDialog.Builder dialog = new AlertDialog.Builder(context);
			dialog.setMessage(message);
			dialog.setNegativeButton(context.getString(android.R.string.no), null);
			dialog.setPositiveButton(context.getString(android.R.string.yes), new SelectOkListener(callback));

			alertDialog = dialog.show();
		}
	}

	public static AlertDialog showOptionDialog(final Context context, final String message, final OptionCallback callback) {
		AlertDialog.Builder dialog = new AlertDialog.Builder(context);
		dialog.setMessage(message);
		dialog.setNegativeButton(context.getString(android.R.string.no), new OptionCancelListener(callback));
		dialog.setPositiveButton(context.getString(android.R.string.yes), new OptionOkListener(callback));
		alertDialog = dialog.show();
		return alertDialog;
	}

	/**
	 * The back key cannot close this dialog, so the user has to press one of the two buttons.
	 */
	public static AlertDialog showCustomOptionDialog(final Context context, final String message, String yes, String no, final OptionCallback callback) {
		AlertDialog.Builder dialog = new AlertDialog.Builder(context);
		dialog.setMessage(message);
		dialog.setPositiveButton(yes, new CustomOptionCancelListener(callback));
		dialog.setNegativeButton(no, new CustomOptionOkListener(callback));

		dialog.setCancelable(false);

		alertDialog = dialog.show();
		return alertDialog;
	}

	public static void showToast(Context context, String message) {
		Toast.makeText(context, message, Toast.LENGTH_LONG).show();
	}

	public static void showToastRes(Context context, int messageId) {
		Toast.makeText(context, messageId, Toast.LENGTH_LONG).show();
	}

	/**
	 * Back-press counter shared with ClickCountResetTask; 0 means there has been no recent press.
	 */
	static int exitClickCount = 0;

	public static void handleBackPress(Context context) {

		// Uses post-increment. The first press sees 0 and leaves 1; a second press within two
		// seconds sees 1 and shuts the app down. If the reset task runs first, the counter returns
		// to 0 and the toast shows again. Presses after the shutdown branch land in default and do
		// nothing.
		switch (exitClickCount++) {
		case 0:
			Toast toast = Toast.makeText(context, context.getString(R.string.s_public_press_again_exit), Toast.LENGTH_SHORT);
			toast.show();
			// Resets the counter after 2000 ms, which sets the time window for the second press.
			new Timer().schedule(new ClickCountResetTask(), 2000);
			break;

		// Stops background work in this order before ending the process: flags the push service to
		// stop, cancels network requests, tears down screens and caches, cancels the device
		// operation and the background task, stops the push service, and then kills this process.
		case 1:
			NotificationPushService.stopRequested = true;
			HttpRequestManager.getInstance().cancelAllRequests();
			UiManager.getInstance().destroyAll();
			UiManager.getInstance().releaseCache();
			DeviceCommander.getInstance().cancelOperation();
			BackgroundTaskManager.getInstance().stopTask();
			context.stopService(new Intent(context, MessagePushNewService.class));
			Process.killProcess(Process.myPid());
			break;

		default:
			break;
		}

	}

	/**
	 * Checks isShowing first, so a dialog that was already closed keeps its reference and is not
	 * set to null.
	 */
	public static void dismissCustomDialogs() {

		if (customDialog != null && customDialog.isShowing()) {
			customDialog.dismiss();
			customDialog = null;
		}

		if (progressDialog != null && progressDialog.isShowing()) {
			progressDialog.dismiss();
			progressDialog = null;
		}
	}

	public static void showCustomDialog(Context context, String title, View contentView, String positiveText, String negativeText, boolean isCancelable,
			OkCallback callback, CancelCallback cancelCallback) {
		// Closes any earlier custom or progress dialog so that only one is on screen and tracked.
		dismissCustomDialogs();
		customBuilder = new CustomDialog.Builder(context);
		// Uses style 2. The positive listener dismisses the dialog before calling back, and a null
		// positive or negative text hides that button.
		customDialog = customBuilder.setTitle(title).setContentView(contentView).setPositiveButton(positiveText, new DismissAndOkListener(callback))
				.setNegativeButton(negativeText, new CancelCallbackListener(cancelCallback)).setStyle(2).setCancelable(isCancelable).create();
		// Dialog-level cancel is turned off; whether the back key closes the dialog depends only
		// on the Builder's cancelable flag through DialogKeyListener.
		customDialog.setCancelable(false);
		customDialog.show();
	}

	public static void showSingleButtonDialog(Context context, String title, String positiveText, OkCallback callback) {
		dismissCustomDialogs();
		customBuilder = new CustomDialog.Builder(context);
		// No negative text is set, so create() hides the negative button and the divider; style 3
		// colors only the positive button.
		customDialog = customBuilder.setTitle(title).setPositiveButton(positiveText, new DismissAndOkTipListener(callback)).setStyle(3).create();
		customDialog.setCancelable(false);
		customDialog.show();
	}

}
