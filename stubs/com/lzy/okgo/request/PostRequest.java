// Stands in for OkGo 2.x's PostRequest: an empty-bodied POST run on OkHttp, its result handed to a FileCallback.
package com.lzy.okgo.request;

import com.lzy.okgo.OkGo;
import com.lzy.okgo.callback.FileCallback;

import java.io.File;
import java.io.IOException;

import okhttp3.Call;
import okhttp3.Callback;
import okhttp3.Request;
import okhttp3.RequestBody;
import okhttp3.Response;

public class PostRequest {
    private final String url;

    public PostRequest(String url) {
        this.url = url;
    }

    /** Downloads in the background; the callback's methods run on the main thread. */
    public void execute(final FileCallback callback) {
        final OkGo okGo = OkGo.getInstance();
        Request request = new Request.Builder().url(url).post(RequestBody.create(null, new byte[0])).build();
        okGo.log("POST " + url);
        okGo.getOkHttpClient().newCall(request).enqueue(new Callback() {
            @Override
            public void onFailure(final Call call, final IOException e) {
                okGo.log("failed " + url + ": " + e);
                okGo.deliver(() -> callback.onError(call, null, e));
            }

            @Override
            public void onResponse(final Call call, final Response response) {
                okGo.log(response.code() + " " + url);
                try (Response r = response) {
                    if (!r.isSuccessful()) {
                        throw new IOException("HTTP " + r.code());
                    }
                    final File file = callback.saveFile(r);
                    okGo.deliver(() -> callback.onSuccess(file, call, response));
                } catch (final Exception e) {
                    okGo.log("failed " + url + ": " + e);
                    okGo.deliver(() -> callback.onError(call, response, e));
                }
            }
        });
    }
}
