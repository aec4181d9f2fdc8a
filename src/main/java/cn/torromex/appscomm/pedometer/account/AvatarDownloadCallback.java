/*
 * Receives the reply to the image request sent by AvatarUrlCallback and only logs the returned
 * data; the stored parent is never read.
 */
package cn.torromex.appscomm.pedometer.account;

import cn.torromex.appscomm.pedometer.common.LogUtil;
import cn.torromex.appscomm.pedometer.net.NetCallback;

/**
 * 下载头像
 */
class AvatarDownloadCallback extends NetCallback {

    final AvatarUrlCallback parent;

    AvatarDownloadCallback(AvatarUrlCallback avatarUrlCallback) {
        this.parent = avatarUrlCallback;
    }

    @Override
    public void onNetHttpResultCallBack(int statusCode, String data) {
        LogUtil.info(AccountManager.logTag, "下载头像成功...!!!" + data);
    }
}
