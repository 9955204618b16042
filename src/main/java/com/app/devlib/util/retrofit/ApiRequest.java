/*
 * Sends GET, JSON POST and multipart upload requests through a Retrofit client, and each result
 * reaches an OnResponeListener as a raw string. init must run first, because it stores the context
 * and creates the service; while service is null, the GET and POST methods do nothing. When
 * encrypt is true, the stored expiry is checked first. If the token is close to expiring, a login
 * with the static username and password runs, saves a new token and expiry in shared preferences,
 * and only then sends the original request.
 */
package com.app.devlib.util.retrofit;

import android.content.Context;
import android.content.pm.PackageManager;
import android.text.TextUtils;

import com.app.devlib.app.App;
import com.app.devlib.biz.SystemBiz;
import com.app.devlib.util.JsonUtils;
import com.app.devlib.util.SharedPrefUtils;
import com.app.devlib.util.retrofit.config.SSLSocketClient;

import java.io.File;
import java.io.IOException;
import java.util.concurrent.TimeUnit;

import okhttp3.Interceptor;
import okhttp3.MediaType;
import okhttp3.MultipartBody;
import okhttp3.OkHttpClient;
import okhttp3.Request;
import okhttp3.RequestBody;

import org.json.JSONObject;

import retrofit2.Call;
import retrofit2.Callback;
import retrofit2.Retrofit;
import retrofit2.converter.scalars.ScalarsConverterFactory;

public class ApiRequest {
    /**
     * Created by init; requestGet and requestPost return without sending while it is still null.
     */
    private ApiService service;
    private Retrofit retrofit;


    /**
     * Set by init and used by refreshToken and the upload methods to read and save the token,
     * since those paths receive no context of their own.
     */
    private Context context;

    /**
     * Credentials that refreshToken sends; they must be set before any encrypted request that may
     * need a refresh.
     */
    public static String username;
    public static String password;
    public static int timeStampExtra; //时间戳差
    /**
     * getToken joins this prefix directly to the stored token, so the header value is the prefix
     * followed by the raw token.
     */
    public static String HTTPREQUEST_HEADER_TOKEN = "Bearer ";




    /**
     * The holder class creates the single instance on first use, and class initialization
     * guarantees it is built once.
     */
    public static ApiRequest getInstace() {
        return ApiRequestInstance.instance;
    }


    private static final class ApiRequestInstance {
        private static final ApiRequest instance = new ApiRequest();
    }


    /**
     * Must run before any request; calling it again replaces the client and service for later
     * calls.
     */
    public void init(Context context, String baseUrl) {
        this.context = context;

        OkHttpClient.Builder builder = new OkHttpClient.Builder();
        builder.sslSocketFactory(SSLSocketClient.getSSLSocketFactory(context))
                .hostnameVerifier(SSLSocketClient.getHostnameVerifier());


        // Adds the client, app version and device headers to every request this client sends,
        // including the login made by refreshToken.
        builder.addInterceptor(new Interceptor() {
            @Override
            public okhttp3.Response intercept(Chain chain) throws IOException {
                Request request = chain.request()
                        .newBuilder()
                        .addHeader("x-client", "11")
                        .addHeader("app-version", String.valueOf(obtainCurrentVersionCode(context)))
                        .addHeader("device-uuid", App.androidId)
                        .build();
                return chain.proceed(request);
            }
        });

        //设置超时
        builder.connectTimeout(10, TimeUnit.SECONDS).readTimeout(10, TimeUnit.SECONDS);

        // The scalars converter lets response bodies be read as plain strings, which matches the
        // Callback<String> that MyCallBack implements.
        retrofit = new Retrofit.Builder()
                .baseUrl(baseUrl)
                .addConverterFactory(ScalarsConverterFactory.create())
                .client(builder.build())
                .build();
        service = retrofit.create(ApiService.class);
    }


    /**
     * Returns the installed versionName, or null when context is null or the package lookup fails.
     */
    public static String obtainCurrentVersion(Context context) {
        // 获取packagemanager的实例
        if (context != null) {
            PackageManager packageManager = context.getPackageManager();
            try {
                return packageManager.getPackageInfo(context.getPackageName(), 0).versionName;
            } catch (PackageManager.NameNotFoundException e) {
                e.printStackTrace();
            }
        }
        return null;
    }


    /**
     * Returns the installed versionCode, or 0 when context is null or the lookup fails; the
     * interceptor sends this value as app-version.
     */
    public static int obtainCurrentVersionCode(Context context) {
        // 获取packagemanager的实例
        if (context != null) {
            PackageManager packageManager = context.getPackageManager();
            try {
                return packageManager.getPackageInfo(context.getPackageName(), 0).versionCode;
            } catch (PackageManager.NameNotFoundException e) {
                e.printStackTrace();
            }
        }
        return 0;
    }


    private String getToken(Context context) {
        // Reads the token saved by refreshToken and puts the Bearer prefix in front of it.
        return HTTPREQUEST_HEADER_TOKEN + SharedPrefUtils.obtainData(context, "token", null);
    }


    //============================Get===============================

    public void getCall(Context context, String path, OnResponeListener listener) {
        // The short form always takes the encrypted path with the stored token, so the expiry
        // check and any refresh run first.
        requestGetCall(context, path, true, getToken(context), listener);
    }


    public void getCall(Context context, String path, boolean encrypt, String token, OnResponeListener listener) {
        requestGetCall(context, path, encrypt, token, listener);
    }


    public void requestGetCall(final Context context, final String path, final boolean encrypt, final String token, final OnResponeListener listener) {
        // checkIsExpire returns 1 when more than 60 seconds remain, -1 when no expiry is stored,
        // and 0 otherwise, and only 0 triggers a refresh. For example, an expiry 30 seconds away
        // gives 0, so the login runs before the GET.
        if (encrypt) {
            //加密数据，token即将过期时先刷新
            if (TokenUtils.checkIsExpire(SharedPrefUtils.obtainLongData(context, "expire", 0)) != 0) {
                requestGet(context, path, encrypt, token, listener);
            } else {
                refreshToken(new OnResponeListener() {
                    @Override
                    public void onFailure(int code, String msg) {
                        // When the refresh fails, the caller gets code -1 and the original request
                        // is never sent.
                        listener.onFailure(-1, null);
                    }

                    @Override
                    public void onSuccess(int code, String data) {
                        // Passing a null token makes requestGet fall back to getToken, which now
                        // reads the token refreshToken just saved instead of the one the caller
                        // captured.
                        requestGet(context, path, encrypt, null, listener);
                    }
                });
            }
        } else {
            //不加密数据
            requestGet(context, path, encrypt, token, listener);
        }
    }


    public void requestGet(Context context, String path, boolean encrypt, String token, OnResponeListener listener) {
        if (service != null) {
            // Only absolute http or https URLs are sent; an empty, null or relative path returns
            // without ever calling the listener.
            if (!TextUtils.isEmpty(path) && (path.startsWith("http://") || path.startsWith("https://"))) {
                // An empty token argument falls back to the stored Bearer token.
                service.getCall(getUrl(path, null, encrypt), TextUtils.isEmpty(token) ? getToken(context) : token).enqueue(new MyCallBack(path, listener));
            }
        }
    }


    //===========================Post=============================

    public void postJsonCall(Context context, String path, JSONObject object, OnResponeListener listener) {
        requestPostJsonCall(context, path, object, true, getToken(context), listener);
    }

    public void postJsonCall(Context context, String path, boolean encrypt, String token, JSONObject object, OnResponeListener listener) {
        requestPostJsonCall(context, path, object, encrypt, token, listener);
    }

    /**
     * Follows the same expiry and refresh flow as requestGetCall and carries the JSON body through
     * to requestPost.
     */
    public void requestPostJsonCall(final Context context, final String path, final JSONObject object, final boolean encrypt, final String token, final OnResponeListener listener) {
        if (encrypt) {
            //加密数据，token即将过期时先刷新
            if (TokenUtils.checkIsExpire(SharedPrefUtils.obtainLongData(context, "expire", 0)) != 0) {
                requestPost(context, path, object, encrypt, token, listener);
            } else {
                refreshToken(new OnResponeListener() {
                    @Override
                    public void onFailure(int code, String msg) {
                        listener.onFailure(-1, null);
                    }

                    @Override
                    public void onSuccess(int code, String data) {
                        // A null token here makes requestPost read the freshly saved token, as on
                        // the GET path.
                        requestPost(context, path, object, encrypt, null, listener);
                    }
                });
            }
        } else {
            //不加密数据
            requestPost(context, path, object, encrypt, token, listener);
        }
    }


    /**
     * Logs in with an unencrypted POST, so this request skips the expiry check and cannot start
     * another refresh.
     */
    private void refreshToken(final OnResponeListener listener) {
        try {
            JSONObject object = new JSONObject();
            object.put("username", username);
            object.put("password", password);

            postJsonCall(context, "https://api.example/system/passport/login", false, null, object, new OnResponeListener() {
                @Override
                public void onFailure(int code, String msg) {
                    listener.onFailure(-1, null);
                }

                @Override
                public void onSuccess(int code, String data) {
                    try {
                        JSONObject dataObject = SystemBiz.getJSONObject(data);
                        String token = null;
                        //接口返回值 0--成功  其他表示失败
                        if (JsonUtils.validIntIsNull(dataObject, "code") == 0) {
                            JSONObject object = dataObject.getJSONObject("data");
                            token = JsonUtils.validStringIsNull(object, "token");

                            SharedPrefUtils.saveData(context, "token", token);
                            int expire = JsonUtils.validIntIsNull(object, "expire");
                            // Saves the expiry as absolute epoch seconds, treating expire as
                            // seconds. For example, if the current time is 5000 seconds and expire
                            // is 7200, 12200 is stored, and checkIsExpire later compares that with
                            // the clock.
                            SharedPrefUtils.saveLongData(context, "expire", System.currentTimeMillis()/ 1000 + expire);
                        }

                        listener.onSuccess(0, token);
                    } catch (Exception e) {
                        e.printStackTrace();
                        // A parsing error goes to this callback's own onFailure, which passes -1
                        // on to the waiting listener.
                        onFailure(-1, null);
                    }
                }
            });
        } catch (Exception e) {
            // If building the login JSON fails, the error is only printed and the listener gets no
            // callback.
            e.printStackTrace();
        }
    }


    public void requestPost(Context context, String path, JSONObject object, boolean encrypt, String token, OnResponeListener listener) {
        if (service != null && !TextUtils.isEmpty(path) && (path.startsWith("http://") || path.startsWith("https://"))) {
            MediaType mediaType = MediaType.parse("application/json;charset=utf-8");
            // The body is the object's string form sent as UTF-8 JSON, so object must not be null,
            // because toString is also called on it for the callback label.
            RequestBody body = RequestBody.create(mediaType, object.toString());
            service.postJsonCall(getUrl(path, object, encrypt), body, TextUtils.isEmpty(token) ? getToken(context) : token).enqueue(new MyCallBack(path + "****" + object.toString(), listener));
        }
    }


    /**
     * Forwards Retrofit results to an OnResponeListener. Every HTTP response, error statuses
     * included, goes to onSuccess with its status code, so listeners must check the code
     * themselves.
     */
    private class MyCallBack implements Callback<String> {
        private int requestTime;
        String url;
        OnResponeListener listener;

        public MyCallBack(String url, OnResponeListener listener) {
            this.url = url;
            this.listener = listener;
        }

        @Override
        public void onResponse(Call<String> call, retrofit2.Response<String> response) {
            if (listener != null) {
                // For non-success statuses, Retrofit's body() is null, so data arrives as null
                // together with the error code.
                listener.onSuccess(response.code(), response.body());
            }
        }

        @Override
        public void onFailure(Call<String> call, Throwable t) {
            if (listener != null) {
                // Network and conversion failures also arrive through onSuccess, with code -1 and
                // null data.
                listener.onSuccess(-1, null);
            }
        }
    }


    /**
     * code is an HTTP status, or -1 when the network call fails or a token refresh fails.
     */
    public interface OnResponeListener {
        void onSuccess(int code, String data);

        void onFailure(int code, String msg);
    }

    private String getUrl(String url, JSONObject object, boolean encrypt) {
        //暂不加密，原样返回
        return url;
    }


    //=============文件上传分割线===========

    public void upload(String path, String key, String filepath, OnResponeListener listener) {
        // Wraps the path in a File; OkHttp reads the file only when it writes the request body.
        upload(path, key, new File(filepath), listener);
    }


    /**
     * Sends the file as one multipart part under the given form field, with the file's own name as
     * the filename. This path has no URL check or expiry refresh, and service must already exist.
     */
    public void upload(String path, String key, File file, OnResponeListener listener) {
        RequestBody requestBody = RequestBody.create(MediaType.parse("multipart/form-data"), file);
        MultipartBody.Part part = MultipartBody.Part.createFormData(key, file.getName(), requestBody);
        service.upload(path, part, getToken(context)).enqueue(new MyCallBack(path, listener));
    }


    //文件上传
    public void upload(String path, File file, OnResponeListener listener) {
        RequestBody requestBody = RequestBody.create(MediaType.parse("multipart/form-data"), file);
        // Works like the keyed upload but with the form field fixed to "file".
        MultipartBody.Part part = MultipartBody.Part.createFormData("file", file.getName(), requestBody);
        service.upload(path, part, getToken(context)).enqueue(new MyCallBack(path, listener));
    }

}
