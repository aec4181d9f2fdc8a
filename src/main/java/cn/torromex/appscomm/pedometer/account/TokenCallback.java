/*
 * Refreshes the stored token. A code 0 response whose body contains "token" gets "Bearer " + token
 * saved under "token", the same form LoginCallback stores. Any other code, an empty body or bad
 * JSON leaves the previous token in place and reports nothing.
 */
package cn.torromex.appscomm.pedometer.account;

import android.text.TextUtils;

import cn.torromex.appscomm.pedometer.net.NetCallback;
import cn.torromex.appscomm.pedometer.common.LogUtil;
import cn.torromex.appscomm.pedometer.common.SpConfig;

import org.json.JSONException;
import org.json.JSONObject;

class TokenCallback extends NetCallback {
    final AccountManager accountManager;

    TokenCallback(AccountManager accountManager) {
        this.accountManager = accountManager;
    }

    @Override
    public void onNetHttpResultCallBack(int i, final String result) {
        LogUtil.info(AccountManager.logTag, "code : " + i);
        if (i == 0) {
            if (!TextUtils.isEmpty(result)) {
                // This is only a substring check. A body lacking an actual "token" key still
                // throws, and that error is ignored.
                if (result.contains("token")) {
                    try {
                        JSONObject json = new JSONObject(result);
                        String token = json.getString("token");
                        token = "Bearer " + token;
                        LogUtil.info(AccountManager.logTag, "获取token成功 : ***");
                        SpConfig.putValue("token", token);
                    } catch (JSONException e) {
                    }
                }
            }
        }
    }
}
