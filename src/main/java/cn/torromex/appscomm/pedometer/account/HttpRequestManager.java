/*
 * Holds one shared OkHttpClient behind a singleton. sendRequest picks the body, the optional token
 * header and the result callback from the method, passing the address through resolve. enqueue
 * runs the call on OkHttp's threads, parses the response there, and posts the parsed result or
 * error to the main looper. Callbacks from the okhttp-utils library supply only
 * parseNetworkResponse, onResponse and onError here. The class also checks connectivity, cancels
 * calls, starts the avatar upload and logs in again with saved credentials.
 */
package cn.torromex.appscomm.pedometer.account;

import android.content.Context;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.os.Handler;
import android.os.Looper;
import android.text.TextUtils;

import com.zhy.http.okhttp.callback.Callback;

import java.io.IOException;
import java.util.concurrent.TimeUnit;

import cn.torromex.appscomm.pedometer.GlobalApp;
import cn.torromex.appscomm.pedometer.common.DeviceHelper;
import cn.torromex.appscomm.pedometer.common.LogUtil;
import cn.torromex.appscomm.pedometer.common.SpConfig;
import cn.torromex.appscomm.pedometer.net.NetCallback;

import okhttp3.Call;
import okhttp3.MediaType;
import okhttp3.OkHttpClient;
import okhttp3.Request;
import okhttp3.RequestBody;
import okhttp3.Response;

import org.json.JSONObject;

/**
 * 云端请求管理类 : 所有云端请求都经过这里(okhttp3)
 * type 100 不带token, 101 带 "Authorization: <token>"; 结果在主线程回调.
 * JVM 属性 pedometer.cloud (如 http://127.0.0.1:8080) 设置时, *.example 的地址改发到该地址,
 * 路径前加原主机名 (http://127.0.0.1:8080/prod-api.example/v1/...); 未设置时地址不变.
 */
public class HttpRequestManager {

    /**
     * Shared as the log tag by the callbacks in this package.
     */
    static final Class logTag = HttpRequestManager.class;

    private static final MediaType JSON_TYPE = MediaType.parse("application/json; charset=utf-8");

    /**
     * Created when the class loads, so the main Looper must already exist at first use, because
     * the field initialisers build a Handler on it.
     */
    private static HttpRequestManager instance = new HttpRequestManager();

    /**
     * All requests share this client's connection pool and dispatcher, and cancelAllRequests
     * clears that dispatcher.
     */
    private final OkHttpClient client = new OkHttpClient.Builder()
            .connectTimeout(15, TimeUnit.SECONDS)
            .readTimeout(30, TimeUnit.SECONDS)
            .build();

    private final Handler mainHandler = new Handler(Looper.getMainLooper());

    private HttpRequestManager() {
    }

    public static HttpRequestManager getInstance() {
        return instance;
    }

    /**
     * *.example 地址指向本机的设置 (JVM 属性 pedometer.cloud), 未设置时原样返回
     */
    static String resolve(String url) {
        // Read on each call, so setting or clearing the property affects the next request.
        String cloud = System.getProperty("pedometer.cloud");
        if (TextUtils.isEmpty(cloud) || url == null) {
            return url;
        }
        int hostStart = url.indexOf("://") + 3;
        int pathStart = url.indexOf('/', hostStart);
        // With host "api.example", path "/v1/x" and the property set to C, the result is C +
        // "/api.example/v1/x". A host with a port, such as "api.example:443", does not end with
        // ".example" and is left unchanged.
        String host = pathStart < 0 ? url.substring(hostStart) : url.substring(hostStart, pathStart);
        if (!host.endsWith(".example")) {
            return url;
        }
        // With no path, the address becomes the property followed by "/" and the host.
        return cloud + "/" + host + (pathStart < 0 ? "" : url.substring(pathStart));
    }

    /**
     * 网络是否可用
     */
    public boolean isNetworkAvailable() {
        ConnectivityManager cm = (ConnectivityManager) GlobalApp.getInstance().getSystemService(Context.CONNECTIVITY_SERVICE);
        // getActiveNetworkInfo is null when there is no default network, which counts as
        // unavailable.
        NetworkInfo info = cm == null ? null : cm.getActiveNetworkInfo();
        return info != null && info.isConnected();
    }

    /**
     * 发送请求
     *
     * @param method GET, POST, PUT, GET_IMG (头像图片), GET_FIRMWARE (固件包)
     * @param type   100 不带token, 101 带token
     */
    public void sendRequest(String url, JSONObject json, String method, int type, NetCallback callback) {
        // Logs the address as given, before resolve rewrites it.
        LogUtil.info(logTag, method + " " + url);
        Request.Builder builder = new Request.Builder().url(resolve(url));
        if (type == 101) {
            String token = (String) SpConfig.getValue("token", 1);
            // A missing token still sends the header, with an empty value.
            builder.header("Authorization", token == null ? "" : token);
        }
        Callback<?> cb;
        // Switching on a String throws NullPointerException for a null method, so method is
        // required.
        switch (method) {
            case "POST":
                // A null json sends "{}" so POST and PUT always carry a body.
                builder.post(RequestBody.create(JSON_TYPE, json == null ? "{}" : json.toString()));
                cb = new ResponseCallback(this, callback);
                break;
            case "PUT":
                builder.put(RequestBody.create(JSON_TYPE, json == null ? "{}" : json.toString()));
                cb = new ResponseCallback(this, callback);
                break;
            case "GET_IMG":
                // 先下载到临时文件, 成功后改名为 <account_id>.jpg
                cb = new AvatarFileCallback(this, DeviceHelper.externalStorageDir.getAbsolutePath(),
                        "avatar_download.tmp", callback, SpConfig.getValue("account_id", 1) + ".jpg");
                break;
            case "GET_FIRMWARE":
                // 文件名含固件文件名, FirmwareUnzipCallback 据此解压
                cb = new FirmwareDownloadCallback(this, DeviceHelper.internalFilesDir.getAbsolutePath(),
                        DeviceHelper.deviceVersionCache, callback);
                break;
            // GET and any unknown method go out as a GET with no body, answered through
            // ResponseCallback.
            default:
                cb = new ResponseCallback(this, callback);
                break;
        }
        enqueue(builder.build(), cb);
    }

    private <T> void enqueue(Request request, final Callback<T> cb) {
        client.newCall(request).enqueue(new okhttp3.Callback() {
            @Override
            public void onFailure(final Call call, final IOException e) {
                // Failures are delivered on the main thread too, so every callback method runs
                // there.
                mainHandler.post(new Runnable() {
                    @Override
                    public void run() {
                        cb.onError(call, e);
                    }
                });
            }

            @Override
            public void onResponse(final Call call, Response response) {
                try {
                    // Parsing runs on OkHttp's worker thread while the body is still open. An
                    // exception from parsing becomes onError on the main thread instead of
                    // onResponse.
                    final T result = cb.parseNetworkResponse(response);
                    mainHandler.post(new Runnable() {
                        @Override
                        public void run() {
                            cb.onResponse(result);
                        }
                    });
                } catch (final Exception e) {
                    mainHandler.post(new Runnable() {
                        @Override
                        public void run() {
                            cb.onError(call, e);
                        }
                    });
                } finally {
                    // Closed once parsing ends, whatever the outcome, so parseNetworkResponse must
                    // read all it needs. onResponse later receives only the parsed value.
                    response.close();
                }
            }
        });
    }

    /**
     * 取消所有请求
     */
    public void cancelAllRequests() {
        client.dispatcher().cancelAll();
    }

    /**
     * 上传头像 (AvatarUploader), 结果 11 成功 / 12 失败 发给 handler
     */
    public void uploadAvatar(Handler handler) {
        AccountManager accountManager = AccountManager.getInstance();
        // The handler is stored on the shared AccountManager before retryTask runs, so the task
        // reports 11 or 12 to it. A later call replaces it.
        accountManager.handler = handler;
        accountManager.retryTask.run();
    }

    /**
     * token 失效: 用保存的邮箱和密码重新登录
     */
    void autoLogin() {
        String email = (String) SpConfig.getValue("email", 1);
        String password = (String) SpConfig.getValue("password", 1);
        // Without both a saved email and a saved password, nothing is sent and no callback runs.
        if (TextUtils.isEmpty(email) || TextUtils.isEmpty(password)) {
            return;
        }
        try {
            JSONObject json = new JSONObject();
            json.put("email", email);
            json.put("password", password);
            // Sent as type 100 because the token is what is being renewed; TokenRefreshCallback
            // handles the answer.
            sendRequest("https://prod-api.example/v1/account/auth", json, "POST", 100, new TokenRefreshCallback(this));
        } catch (Exception ignored) {
        }
    }
}
