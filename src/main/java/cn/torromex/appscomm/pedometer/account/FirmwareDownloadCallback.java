/*
 * Adapts an okhttp-utils file download to the app's NetCallback. On success it reports code 0 with
 * the saved file's absolute path; on failure it reports -1 with "request_error"; progress is only
 * logged. A null callback is allowed and skipped.
 */
package cn.torromex.appscomm.pedometer.account;

import com.zhy.http.okhttp.callback.FileCallBack;

import cn.torromex.appscomm.pedometer.common.LogUtil;
import cn.torromex.appscomm.pedometer.net.NetCallback;

import java.io.File;

import okhttp3.Call;

    class FirmwareDownloadCallback extends FileCallBack {

        final HttpRequestManager manager;
        final NetCallback callback;

        FirmwareDownloadCallback(HttpRequestManager httpManager, String destDir, String fileName, NetCallback cb) {
            super(destDir, fileName);
            this.manager = httpManager;
            this.callback = cb;
        }

        @Override
        public void onResponse(File response) {
            onDownloadSuccess(response);
        }

        @Override
        public void inProgress(float progress, long total) {
            LogUtil.info(HttpRequestManager.logTag, "下载固件中...!!!");
        }

        @Override
        public void onError(Call call, Exception e) {
            if (callback != null) {
                callback.onNetHttpResultCallBack(-1, "request_error");
            }
            LogUtil.info(HttpRequestManager.logTag, "下载固件有误...!!!");
        }

        /**
         * The file path is passed in the response-body slot, so receivers read it as the file
         * location, not as server text.
         */
        public void onDownloadSuccess(File file) {
            LogUtil.info(HttpRequestManager.logTag, "下载固件成功...路径:" + file.getAbsolutePath());
            if (callback != null) {
                callback.onNetHttpResultCallBack(0, file.getAbsolutePath());
            }
        }
    }
