/*
 * Stand-in for the callback classes of the okhttputils library (com.zhy:okhttputils), which no
 * registry here serves. Only the members the app's subclasses use (account.ResponseCallback,
 * AvatarFileCallback, FirmwareDownloadCallback); the requests themselves go through okhttp3
 * in account.HttpRequestManager, which calls parseNetworkResponse on okhttp's thread and hands the
 * result to onResponse / onError on the main thread.
 */
package com.zhy.http.okhttp.callback;

import okhttp3.Call;
import okhttp3.Response;

public abstract class Callback<T> {

    /** Download progress: fraction done (0..1) and the total length in bytes (-1 if unknown). */
    public void inProgress(float progress, long total) {
    }

    /** Turns the answer into the callback's result; runs on okhttp's thread. */
    public abstract T parseNetworkResponse(Response response) throws Exception;

    public abstract void onError(Call call, Exception e);

    public abstract void onResponse(T response);
}
