/*
 * Stores the token returned by a re-login. On result 0 it saves the token with a "Bearer " prefix,
 * together with the account id read from the token's payload. Any other result, or any parse
 * error, leaves both stored values unchanged.
 */
package cn.torromex.appscomm.pedometer.account;

import android.util.Base64;

import cn.torromex.appscomm.pedometer.common.LogUtil;
import cn.torromex.appscomm.pedometer.common.SpConfig;
import cn.torromex.appscomm.pedometer.net.NetCallback;

import org.json.JSONObject;

    class TokenRefreshCallback extends NetCallback {

        final HttpRequestManager manager;

        TokenRefreshCallback(HttpRequestManager httpManager) {
            this.manager = httpManager;
        }

        @Override
        public void onNetHttpResultCallBack(int resultCode, String responseBody) {
            if (resultCode == 0) {
                try {
                    LogUtil.info(HttpRequestManager.logTag, "上次请求的token失效,现在更新token成功...!!!");
                    JSONObject responseJson = new JSONObject(responseBody);
                    String authToken = responseJson.getString("token");
                    // The account id is the "sub" claim of the token payload
                    String[] tokenParts = authToken.split("\\.");
                    // For a token "a.b.c", split gives three parts and part b is decoded; flag 8
                    // is Base64.URL_SAFE. A token without a dot throws, and nothing is saved.
                    String tokenBody = new String(Base64.decode(tokenParts[1], 8));
                    String accountId = new JSONObject(tokenBody).getString("sub");
                    SpConfig.putValue("token", "Bearer " + authToken);
                    SpConfig.putValue("account_id", accountId);
                } catch (Exception ignored) {
                }
            }
        }
    }
