/*
 * Receives the avatar that the HTTP library wrote to a temporary file, moves it to fileName in the
 * external storage directory, replacing any older copy, and reports the final path with code 0. A
 * failed download reports -1 instead.
 */
package cn.torromex.appscomm.pedometer.account;

import cn.torromex.appscomm.pedometer.net.NetCallback;
import cn.torromex.appscomm.pedometer.common.DeviceHelper;
import cn.torromex.appscomm.pedometer.common.LogUtil;

import com.zhy.http.okhttp.callback.FileCallBack;

import java.io.File;

import okhttp3.Call;

/**
 * 头像下载回调 : 保存头像图片
 */
class AvatarFileCallback extends FileCallBack {
    final HttpRequestManager httpRequestManager;
    final NetCallback callback;
    /**
     * The final name; sendRequest passes the account_id value followed by ".jpg".
     */
    final String fileName;

    AvatarFileCallback(HttpRequestManager httpRequestManager, final String destFileDir,final String destFileName,
                       NetCallback callback, String fileName) {
        super(destFileDir, destFileName);
        this.httpRequestManager = httpRequestManager;
        this.callback = callback;
        this.fileName = fileName;
    }

    @Override
    public void onResponse(File file) {
        // Runs on the main thread, because HttpRequestManager.enqueue posts every result through
        // its main-looper handler.
        saveAvatar(file);
    }

    @Override
    public void inProgress(float progress, long total) {
        LogUtil.info(HttpRequestManager.logTag, "下载头像中...!!!");
    }

    @Override
    public void onError(Call call, Exception e) {
        if (callback != null) {
            // Code -1 covers both transport failures and failures while writing the download,
            // since enqueue routes both to onError.
            callback.onNetHttpResultCallBack(-1, "request_error");
        }
        LogUtil.info(HttpRequestManager.logTag, "下载头像有误...!!!");
    }

    /**
     * 保存头像文件
     */
    public void saveAvatar(File avatarFile) {
        LogUtil.info(HttpRequestManager.logTag, "下载头像成功...路径:" + avatarFile.getAbsolutePath());
        File newFile = new File(DeviceHelper.externalStorageDir.getAbsolutePath(), fileName);
        // The old avatar is removed first so the rename can take its name.
        if (newFile.exists()) {
            LogUtil.info(HttpRequestManager.logTag, "原来的头像还存在,删除中...");
            newFile.delete();
        }
        avatarFile.renameTo(newFile);
        LogUtil.info(HttpRequestManager.logTag, "改名成功...");
        // A null callback is allowed; the file is still moved, but no one is told.
        if (callback != null) {
            callback.onNetHttpResultCallBack(0, newFile.getAbsolutePath());
        }
    }
}
