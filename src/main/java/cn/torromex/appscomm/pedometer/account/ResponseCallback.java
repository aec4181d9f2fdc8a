/*
 * Turns a raw string reply from okhttp-utils into a NetCallback call with an integer code. The
 * code is the reply's "code" field when it has one and 0 when it has none. It is -1 on request
 * errors or on the expired-credentials reply, and -2 when the reply cannot be parsed.
 */
package cn.torromex.appscomm.pedometer.account;

import android.text.TextUtils;

import com.zhy.http.okhttp.callback.StringCallback;

import cn.torromex.appscomm.pedometer.common.LogUtil;
import cn.torromex.appscomm.pedometer.net.NetCallback;

import okhttp3.Call;

import org.json.JSONObject;

    class ResponseCallback extends StringCallback {

        final HttpRequestManager manager;
        final NetCallback callback;

        ResponseCallback(HttpRequestManager httpManager, NetCallback cb) {
            this.manager = httpManager;
            this.callback = cb;
        }

        @Override
        public void onResponse(String response) {
            handleResponse(response);
        }

        @Override
        public void onError(Call call, Exception e) {
            if (callback != null) {
                callback.onNetHttpResultCallBack(-1, "request_error");
            }
            LogUtil.info(HttpRequestManager.logTag, "请求失败...!!!");
        }

        public void handleResponse(String response) {
            LogUtil.info(HttpRequestManager.logTag, "请求成功 : " + response);
            // The server answers with this text when the token has expired
            if (!TextUtils.isEmpty(response) && response.equals("Credentials are required to access this resource.")) {
                if (callback != null) {
                    callback.onNetHttpResultCallBack(-1, "request_error");
                }
                // The caller is told of the failure before autoLogin starts.
                manager.autoLogin();
            } else {
                int code = 0;
                try {
                    // Only replies containing the text "code" anywhere are parsed. A null reply
                    // throws here and is caught as -2, and a "code" value that is not an integer
                    // also gives -2.
                    if (response.contains("code")) {
                        JSONObject jsonObj = new JSONObject(response);
                        code = jsonObj.has("code") ? Integer.parseInt(jsonObj.getString("code")) : 0;
                    }
                } catch (Exception e) {
                    code = -2;
                }
                if (callback != null) {
                    callback.onNetHttpResultCallBack(code, response);
                }
            }
        }
    }
