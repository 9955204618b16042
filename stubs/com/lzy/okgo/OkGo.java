// Stands in for OkGo 2.x's OkGo: global settings applied to one OkHttpClient, and post(url) for downloads.
package com.lzy.okgo;

import android.app.Application;
import android.content.Context;
import android.os.Handler;
import android.os.Looper;
import android.util.Log;

import com.lzy.okgo.cache.CacheMode;
import com.lzy.okgo.cookie.store.PersistentCookieStore;
import com.lzy.okgo.request.PostRequest;

import java.util.concurrent.TimeUnit;

import okhttp3.OkHttpClient;

public class OkGo {
    private static Application context;
    private static OkGo instance;

    private final OkHttpClient.Builder builder = new OkHttpClient.Builder();
    private final Handler delivery = new Handler(Looper.getMainLooper());
    private OkHttpClient client;
    private String debugTag;

    public static void init(Application app) {
        context = app;
    }

    public static Context getContext() {
        if (context == null) {
            throw new IllegalStateException("call OkGo.init(Application) first");
        }
        return context;
    }

    public static synchronized OkGo getInstance() {
        if (instance == null) {
            instance = new OkGo();
        }
        return instance;
    }

    public static PostRequest post(String url) {
        return new PostRequest(url);
    }

    /** Logs each request and its outcome under this tag. */
    public OkGo debug(String tag) {
        // Only keeps the tag, so log writes one Log.d line per request event; OkGo's debug instead
        // adds a logging interceptor to the client that prints whole requests and responses.
        debugTag = tag;
        return this;
    }

    public synchronized OkGo setConnectTimeout(long ms) {
        builder.connectTimeout(ms, TimeUnit.MILLISECONDS);
        client = null;
        return this;
    }

    public synchronized OkGo setReadTimeOut(long ms) {
        builder.readTimeout(ms, TimeUnit.MILLISECONDS);
        client = null;
        return this;
    }

    public synchronized OkGo setWriteTimeOut(long ms) {
        builder.writeTimeout(ms, TimeUnit.MILLISECONDS);
        client = null;
        return this;
    }

    /** Accepted for the settings chain; the only requests made here, file downloads, are never cached. */
    public OkGo setCacheMode(CacheMode mode) {
        return this;
    }

    /** See setCacheMode. */
    public OkGo setCacheTime(long ms) {
        return this;
    }

    public synchronized OkGo setCookieStore(PersistentCookieStore store) {
        builder.cookieJar(store);
        client = null;
        return this;
    }

    public synchronized OkHttpClient getOkHttpClient() {
        if (client == null) {
            client = builder.build();
        }
        return client;
    }

    /** Runs r on the main thread. */
    public void deliver(Runnable r) {
        delivery.post(r);
    }

    public void log(String msg) {
        if (debugTag != null) {
            Log.d(debugTag, msg);
        }
    }
}
