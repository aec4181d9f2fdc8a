/*
 * Handles the reply to the avatar path request. On status 0 with a body naming a path, it saves
 * that path under img_path and requests the image with the GET_IMG method. AvatarDownloadCallback
 * receives that result.
 */
package cn.torromex.appscomm.pedometer.account;

import android.text.TextUtils;

import cn.torromex.appscomm.pedometer.common.LogUtil;
import cn.torromex.appscomm.pedometer.common.SpConfig;
import cn.torromex.appscomm.pedometer.net.NetCallback;

import org.json.JSONObject;

/**
 * 获取头像路径结果
 */
 class AvatarUrlCallback extends NetCallback {

     final AccountManager manager;

    AvatarUrlCallback(AccountManager manager) {
        this.manager = manager;
    }

    @Override
    public void onNetHttpResultCallBack(int statusCode, String data) {
        if (statusCode == 0) {
            LogUtil.info("获取头像路径成功 : " + data);
            try {
                // A non-zero status, an empty body or a body without path does nothing, and a
                // parse failure is swallowed.
                if (!TextUtils.isEmpty(data) && data.contains("path")) {
                    JSONObject pathJsonObject = new JSONObject(data);
                    final String pathUrl = pathJsonObject.getString("path");
                    SpConfig.putValue("img_path", pathUrl);
                    AccountManager.http.sendRequest(pathUrl, null, "GET_IMG",
                            100, new AvatarDownloadCallback(AvatarUrlCallback.this));
                }
            } catch (Exception ex) {
            }
        }
    }
}
