/*
 * Uploads the avatar photo found at DeviceHelper.tempPhotoPath as a multipart POST, authorised
 * with the stored token, and saves the image path the server returns under "img_path". run() does
 * blocking file and network I/O on whichever thread executes it. The outcome goes to the account
 * manager's handler: message 12 when the file is missing or any step throws, and message 11 once a
 * response has been read.
 */
package cn.torromex.appscomm.pedometer.account;

import android.text.TextUtils;

import cn.torromex.appscomm.pedometer.common.DeviceHelper;
import cn.torromex.appscomm.pedometer.common.LogUtil;
import cn.torromex.appscomm.pedometer.common.SpConfig;

import java.io.BufferedReader;
import java.io.File;
import java.io.FileInputStream;
import java.io.InputStream;
import java.io.InputStreamReader;

import org.apache.http.HttpEntity;
import org.apache.http.HttpResponse;
import org.apache.http.client.HttpClient;
import org.apache.http.client.methods.HttpPost;
import org.apache.http.entity.mime.HttpMultipartMode;
import org.apache.http.entity.mime.MultipartEntity;
import org.apache.http.entity.mime.content.ByteArrayBody;
import org.apache.http.impl.client.DefaultHttpClient;
import org.json.JSONObject;

/**
 * 头像上传任务
 */
class AvatarUploader implements Runnable {
    /**
     * Supplies the handler that receives the result messages; when that handler is null, the
     * upload still runs but nobody is told.
     */
    final AccountManager accountManager;

    AvatarUploader(AccountManager accountManager) {
        this.accountManager = accountManager;
    }

    @Override
    public void run() {
        // The token is stored already prefixed with "Bearer " by LoginCallback and TokenCallback,
        // so it is sent as the Authorization header unchanged.
        final String token = (String) SpConfig.getValue("token", 1);
        File file = new File(DeviceHelper.tempPhotoPath);
        // A missing file ends the task with message 12 before any network request is made.
        if (!file.exists()) {
            if (accountManager.handler != null) {
                accountManager.handler.sendEmptyMessage(12);
            }
            LogUtil.info(AccountManager.logTag, "上传头像 : 头像不存在...");
            return;
        }
        final long size = file.length();
        LogUtil.info(AccountManager.logTag, "file size : " + size);
        HttpClient httpclient;
        httpclient = new DefaultHttpClient();
        // The endpoint passes through HttpRequestManager.resolve before the request is built.
        HttpPost httppost = new HttpPost(HttpRequestManager.resolve("https://prod-api.example/v1/data/personal/avatar"));
        MultipartEntity multipartEntity = new MultipartEntity(HttpMultipartMode.BROWSER_COMPATIBLE);
        httppost.setHeader("Authorization", token);
        try {
            FileInputStream fis = new FileInputStream(file);
            // The buffer is sized from the file length cast to int, and the whole array goes into
            // the part.
            byte[] data = new byte[(int) file.length()];
            fis.read(data, 0, (int) file.length());
            // The part is always named "file" with filename "temp.jpg", whatever the file on disk
            // is called.
            multipartEntity.addPart("file", new ByteArrayBody(data, "temp.jpg"));
            httppost.setEntity(multipartEntity);
            HttpResponse httpResponse = httpclient.execute(httppost);
            HttpEntity httpEntity = httpResponse.getEntity();
            InputStream inputStream = httpEntity.getContent();
            BufferedReader buffReader = new BufferedReader(new InputStreamReader(
                inputStream, "UTF-8"));
            StringBuilder response = new StringBuilder();
            String strLine = null;
            // Lines are joined without separators, so a body spread over several lines is parsed
            // as one string.
            while ((strLine = buffReader.readLine()) != null) {
                response = response.append(strLine);
            }
            String result = response.toString();
            // The path is stored only when the body is non-empty and contains the text "path".
            // Other bodies still lead to message 11 below.
            if (!TextUtils.isEmpty(result) && result.contains("path")) {
                JSONObject json = new JSONObject(result);
                SpConfig.putValue("img_path", json
                    .getString("path"));
            }
            if (accountManager.handler != null) {
                accountManager.handler.sendEmptyMessage(11);
            }
            LogUtil.info(AccountManager.logTag, "上传头像成功:" + result);
        } catch (Exception e) {
            if (accountManager.handler != null) {
                accountManager.handler.sendEmptyMessage(12);
            }
            LogUtil.info(AccountManager.logTag, "上传头像失败...!!!");
        }
    }
}
