/*
 * Stand-in for okhttputils' StringCallback (com.zhy:okhttputils, not served here): the result is
 * the answer's body as text, whatever the HTTP status (callers read the "code" field of the body).
 */
package com.zhy.http.okhttp.callback;

import okhttp3.Response;

public abstract class StringCallback extends Callback<String> {

    @Override
    public String parseNetworkResponse(Response response) throws Exception {
        return response.body().string();
    }
}
