/*
 * Holds helpers shared with the other Biz classes, namely one Gson instance, a JSON parse wrapper
 * and a tolerant HttpResultBean parser. It also makes app-level calls for configuration, theme
 * images, version info, image upload and feedback. exitLogin ends a session in three steps. It
 * clears the stored selection, token, expiry and auto-login flag. It then closes the MQTT
 * connection and replaces the current activity with the given class. getAppConfig passes the
 * subscriptions list to MqttBiz, and getAppTheme prefetches images into Glide's cache and records
 * their URLs in shared preferences.
 */
package com.app.devlib.biz;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;

import com.app.devlib.app.App;
import com.app.devlib.listeners.OnHttpRequestListener;
import com.app.devlib.models.AppConfigBean;
import com.app.devlib.models.AppVersionBean;
import com.app.devlib.models.HttpResultBean;
import com.app.devlib.util.GsonTypeAdapterFactory;
import com.app.devlib.util.JsonUtils;
import com.app.devlib.util.SharedPrefUtils;
import com.app.devlib.util.mqtt.MqttBiz;
import com.app.devlib.util.retrofit.ApiRequest;
import com.app.devlib.util.retrofit.ApiRequest.OnResponeListener;
import com.bumptech.glide.Glide;
import com.google.gson.Gson;
import com.google.gson.GsonBuilder;

import java.io.File;

import org.json.JSONObject;

public class SystemBiz {

    /**
     * Used by AccountBiz and SmartHomeBiz for their JSON-to-bean mapping, so the registered
     * adapter factory applies to every response they parse with it.
     */
    public static Gson gson = new GsonBuilder()
            .registerTypeAdapterFactory(new GsonTypeAdapterFactory()).create();

    /**
     * Malformed text throws, and each caller in these files catches that exception in its own try
     * block.
     */
    public static JSONObject getJSONObject(String strResult) throws Exception {
        return new JSONObject(strResult);
    }

    /**
     * Preferences are cleared before the activity switch, so they are already empty when clazz
     * starts.
     */
    public static void exitLogin(final Activity activity, Class clazz) {
        App.selectBoxDeviceNo = null;
        SharedPrefUtils.saveData(activity, "select_box", null);
        SharedPrefUtils.saveData(activity, "token", null);
        SharedPrefUtils.saveData(activity, "expire", null);
        SharedPrefUtils.saveBooleanData(activity, "auto_login", false);
        destoryConnect(activity, clazz);
    }

    /**
     * Closes the MQTT connection before starting clazz, then finishes the current activity so it
     * is removed from the back stack.
     */
    private static void destoryConnect(Activity activity, Class clazz) {
        App.selectBoxDeviceNo = null;
        MqttBiz.getInstance().close();
        activity.startActivity(new Intent(activity, clazz));
        activity.finish();
    }

    /**
     * Fires the server-side logout and discards its result, whatever the outcome.
     */
    private static void logout(Context context) {
        AccountBiz.logout(context, new OnHttpRequestListener() {
            @Override
            public void onResult(int code, String msg, Object result) {

            }
        });
    }

    /**
     * MqttBiz.subscriptions is assigned before the listener runs, so listener code can rely on it.
     * A parse error leaves the previous subscriptions in place.
     */
    public static void getAppConfig(Context context, final OnHttpRequestListener<AppConfigBean> listener) {
        ApiRequest.getInstace().requestGetCall(context, "https://app.homehub.example/system/launch/appConfig", false, null,
                new OnResponeListener() {
                    @Override
                    public void onFailure(int errorNo, String strMsg) {
                        listener.onResult(-1, null, null);
                    }

                    @Override
                    public void onSuccess(int code, String strResult) {
                        try {
                            JSONObject json = SystemBiz.getJSONObject(strResult);
                            AppConfigBean appConfigBean = SystemBiz.gson.fromJson(JsonUtils.validStringIsNull(json, "data"), AppConfigBean.class);
                            MqttBiz.subscriptions = appConfigBean.subscriptions;
                            listener.onResult(0, null, appConfigBean);
                        } catch (Exception e) {
                            e.printStackTrace();
                            onFailure(-1, null);
                        }
                    }
                });
    }

    /**
     * Has no listener. Results are visible only through Glide's cache and the three preference
     * keys, and failures are only printed.
     */
    public static void getAppTheme(Context context, String edgeNo) {
        ApiRequest.getInstace().getCall(context, "https://app.homehub.example/system/home/getLastTheme" + "?edgeNo=" + edgeNo, new OnResponeListener() {
            @Override
            public void onFailure(int errorNo, String strMsg) {
                System.out.println("onFailure");
            }

            @Override
            public void onSuccess(int code, String strResult) {
                try {
                    JSONObject obj = SystemBiz.getJSONObject(strResult);
                    JSONObject json = obj.getJSONObject("data");
                    String appLogo = JsonUtils.validStringIsNull(json, "appLogo");
                    String androidLaunch1080X1920 = JsonUtils.validStringIsNull(json, "androidLaunch1080X1920");
                    String androidLaunch1080X2160 = JsonUtils.validStringIsNull(json, "androidLaunch1080X2160");
                    // downloadOnly().preload() fetches each image into Glide's cache without
                    // displaying it.
                    Glide.with(context)
                            .downloadOnly()
                            .load(appLogo)
                            .preload();
                    Glide.with(context)
                            .downloadOnly()
                            .load(androidLaunch1080X1920)
                            .preload();
                    Glide.with(context)
                            .downloadOnly()
                            .load(androidLaunch1080X2160)
                            .preload();
                    // URLs are saved only after all three preloads were started. If data is
                    // missing or a Glide call throws, none of them is saved.
                    SharedPrefUtils.saveData(context, "appLogo", appLogo);
                    SharedPrefUtils.saveData(context, "androidLaunch1080X1920", androidLaunch1080X1920);
                    SharedPrefUtils.saveData(context, "androidLaunch1080X2160", androidLaunch1080X2160);
                } catch (Exception e) {
                    e.printStackTrace();
                    onFailure(-1, null);
                }
            }
        });
    }

    /**
     * Unlike getUserInfo, data is read with getString, so a reply without data throws and reports
     * -1.
     */
    public static void appVersion(Context context, final OnHttpRequestListener<AppVersionBean> listener) {
        ApiRequest.getInstace().getCall(context, "https://app.homehub.example/system/launch/appVersion", new OnResponeListener() {
            @Override
            public void onFailure(int errorNo, String strMsg) {
                listener.onResult(-1, null, null);
            }

            @Override
            public void onSuccess(int code, String strResult) {
                try {
                    JSONObject obj = SystemBiz.getJSONObject(strResult);
                    String data = obj.getString("data");
                    AppVersionBean appVersionBean = SystemBiz.gson.fromJson(data, AppVersionBean.class);
                    listener.onResult(0, null, appVersionBean);
                } catch (Exception e) {
                    e.printStackTrace();
                    onFailure(-1, null);
                }
            }
        });
    }

    /**
     * Sends file under the field name image and returns data's attachId as the result string.
     */
    public static void uploadImg(Context context, File file, final OnHttpRequestListener<String> listener) {
        ApiRequest.getInstace().upload("https://app.homehub.example/system/app/upImg", "image", file,
                new OnResponeListener() {
                    @Override
                    public void onFailure(int errorNo, String strMsg) {
                        listener.onResult(-1, null, null);
                    }

                    @Override
                    public void onSuccess(int code, String strResult) {
                        try {
                            JSONObject json = SystemBiz.getJSONObject(strResult);
                            JSONObject data = json.getJSONObject("data");
                            String attachId = JsonUtils.validStringIsNull(data, "attachId");
                            listener.onResult(0, null, attachId);
                        } catch (Exception e) {
                            e.printStackTrace();
                            onFailure(-1, null);
                        }

                    }
                });
    }

    /**
     * Any reply counts as success with code 0, and the parsed HttpResultBean passed along may be
     * null.
     */
    public static void commitFeedBack(Context context, JSONObject json, final OnHttpRequestListener<HttpResultBean> listener) {
        ApiRequest.getInstace().postJsonCall(context, "https://app.homehub.example/system/app/feedback", json,
                new OnResponeListener() {
                    @Override
                    public void onFailure(int errorNo, String strMsg) {
                        listener.onResult(-1, null, null);
                    }

                    @Override
                    public void onSuccess(int code, String strResult) {
                        HttpResultBean result = SystemBiz.getHttpResult(strResult);
                        listener.onResult(0, null, result);
                    }
                });
    }

    /**
     * Returns null instead of throwing on unparsable text. Callers that rely on it never see parse
     * errors in their catch blocks and may pass null with code 0.
     */
    public static HttpResultBean getHttpResult(String strResult) {
        try {
            return SystemBiz.gson.fromJson(strResult, HttpResultBean.class);
        } catch (Exception e) {
            return null;
        }
    }

}
