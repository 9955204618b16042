/*
 * Wraps the account endpoints (login, logout, profile fetch, avatar upload, profile edit and
 * password change) as static calls that each send a request through the ApiRequest singleton and
 * answer through an OnHttpRequestListener. Transport errors and exceptions while parsing a reply
 * reach the listener as code -1 with a null message and result. Login is the only method here that
 * changes shared state. On server code 0 it stores the credentials in ApiRequest, the token and
 * expiry in shared preferences, and derived MQTT credentials in MqttBiz.
 */
package com.app.devlib.biz;

import android.content.Context;

import com.app.devlib.listeners.OnHttpRequestListener;
import com.app.devlib.models.AccountBean;
import com.app.devlib.models.HttpResultBean;
import com.app.devlib.util.JsonUtils;
import com.app.devlib.util.MD5;
import com.app.devlib.util.SharedPrefUtils;
import com.app.devlib.util.mqtt.MqttBiz;
import com.app.devlib.util.retrofit.ApiRequest;
import com.app.devlib.util.retrofit.ApiRequest.OnResponeListener;

import org.json.JSONException;
import org.json.JSONObject;

public class AccountBiz {

    /**
     * Posts username and password as a JSON body. The listener receives the server's own code and
     * msg, so a non-zero code such as a rejected login arrives as a normal onResult call and
     * nothing is saved.
     */
    public static void login(final Context context, final String username, final String password, final OnHttpRequestListener listener) {
        JSONObject json = new JSONObject();
        try {
            json.put("username", username);
            json.put("password", password);
            ApiRequest.getInstace().requestPostJsonCall(context, "https://app.homehub.example/system/passport/login", json, false, null,
                    new OnResponeListener() {
                        @Override
                        public void onFailure(int errorNo, String strMsg) {
                            // The transport errorNo and strMsg are dropped; the listener only sees
                            // -1.
                            listener.onResult(-1, null, null);
                        }

                        @Override
                        public void onSuccess(int code, String strResult) {
                            try {
                                JSONObject obj = SystemBiz.getJSONObject(strResult);
                                String msg = JsonUtils.validStringIsNull(obj, "msg");
                                int errcode = JsonUtils.validIntIsNull(obj, "code");
                                // Only code 0 stores anything; any other code goes straight to the
                                // listener call below.
                                if (errcode == 0) {
                                    // These statics are set before data is read. A code-0 reply
                                    // without a data object therefore leaves them updated, while
                                    // the listener still receives -1 from the catch block.
                                    ApiRequest.username = username;
                                    ApiRequest.password = password;
                                    JSONObject data = obj.getJSONObject("data");
                                    String salt = JsonUtils.validStringIsNull(data, "salt");
                                    String secret = JsonUtils.validStringIsNull(data, "secret");
                                    String ts = JsonUtils.validStringIsNull(data, "ts");
                                    String token = JsonUtils.validStringIsNull(data, "token");
                                    SharedPrefUtils.saveData(context, "token", token);
                                    // Expiry is stored as an absolute time in seconds. With the
                                    // clock at 1000 s and expire 3600, the stored value is 4600.
                                    long expire = System.currentTimeMillis() / 1000 + JsonUtils.validIntIsNull(data, "expire");
                                    SharedPrefUtils.saveLongData(context, "expire", expire);
                                    // The MQTT user name is taken from the reply, not from the
                                    // name passed in.
                                    MqttBiz.username = JsonUtils.validStringIsNull(data, "username");
                                    // MQTT password: md5(sha256(secret) + ts + salt)
                                    String temp = MD5.getSHA256StrJava(secret);
                                    temp += ts + salt;
                                    MqttBiz.password = MD5.Md5(temp);
                                    // The same key is computed and written again here, so this
                                    // later clock reading is the value that stays.
                                    SharedPrefUtils.saveLongData(context, "expire", (System.currentTimeMillis() / 1000 + JsonUtils.validIntIsNull(data, "expire")));
                                }
                                listener.onResult(errcode, msg, null);
                            } catch (Exception e) {
                                e.printStackTrace();
                                // A reply that is not JSON, or a code-0 reply missing data, takes
                                // the same -1 path as a transport failure.
                                onFailure(-1, null);
                            }
                        }
                    });
        } catch (JSONException e) {
            // If building the body fails, the error is only logged and the listener is never
            // called.
            e.printStackTrace();
        }
    }

    /**
     * Sends an empty JSON body. Any reply is reported as code 0 with the parsed HttpResultBean,
     * which is null when getHttpResult cannot parse the text.
     */
    public static void logout(final Context context, final OnHttpRequestListener listener) {
        JSONObject json = new JSONObject();
        ApiRequest.getInstace().postJsonCall(context, "https://app.homehub.example/system/passport/loginOut", json, new OnResponeListener() {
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
     * Reads data as a string and maps it onto AccountBean with the shared Gson. The server's code
     * field is not checked, so code 0 here means only that the reply parsed.
     */
    public static void getUserInfo(Context context, final OnHttpRequestListener<AccountBean> listener) {
        ApiRequest.getInstace().getCall(context, "https://app.homehub.example/system/user/profile", new OnResponeListener() {
            @Override
            public void onFailure(int errorNo, String strMsg) {
                listener.onResult(-1, null, null);
            }

            @Override
            public void onSuccess(int code, String strResult) {
                try {
                    JSONObject json = SystemBiz.getJSONObject(strResult);
                    AccountBean accountBean = SystemBiz.gson.fromJson(JsonUtils.validStringIsNull(json, "data"), AccountBean.class);
                    listener.onResult(0, null, accountBean);
                } catch (Exception e) {
                    e.printStackTrace();
                    onFailure(-1, null);
                }
            }
        });
    }

    /**
     * Uploads the file at filepath under the field name avatarfile. As with logout, any reply
     * gives code 0 with a possibly null HttpResultBean.
     */
    public static void modifyAvatar(Context context, String filepath, final OnHttpRequestListener<HttpResultBean> listener) {
        ApiRequest.getInstace().upload("https://app.homehub.example/system/user/avatar", "avatarfile", filepath, new OnResponeListener() {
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
     * Posts the caller-built JSON body unchanged; the listener gets 0 on any reply that arrives.
     */
    public static void modifyUserInfo(Context context, JSONObject json, final OnHttpRequestListener<HttpResultBean> listener) {
        ApiRequest.getInstace().postJsonCall(context, "https://app.homehub.example/system/user/edit", json, new OnResponeListener() {
            @Override
            public void onFailure(int errorNo, String strMsg) {
                listener.onResult(-1, null, null);
            }

            @Override
            public void onSuccess(int code, String strResult) {
                try {
                    HttpResultBean result = SystemBiz.getHttpResult(strResult);
                    listener.onResult(0, null, result);
                } catch (Exception e) {
                    e.printStackTrace();
                    onFailure(-1, null);
                }
            }
        });
    }

    /**
     * Unlike the other calls here, success forwards the code that ApiRequest hands to onSuccess
     * instead of a fixed 0.
     */
    public static void modifyPassword(Context context, String oldPsd, String newPsd, final OnHttpRequestListener<HttpResultBean> listener) {
        try {
            JSONObject json = new JSONObject();
            json.put("oldPassword", oldPsd);
            json.put("newPassword", newPsd);
            ApiRequest.getInstace().postJsonCall(context, "https://app.homehub.example/system/user/updatePwd", json, new OnResponeListener() {
                @Override
                public void onFailure(int errorNo, String strMsg) {
                    listener.onResult(-1, null, null);
                }

                @Override
                public void onSuccess(int code, String strResult) {
                    try {
                        HttpResultBean result = SystemBiz.getHttpResult(strResult);
                        listener.onResult(code, null, result);
                    } catch (Exception e) {
                        e.printStackTrace();
                        onFailure(-1, null);
                    }
                }
            });
        } catch (Exception e) {
            // A failure before the request is sent is only printed, and the listener stays silent.
            e.printStackTrace();
        }
    }
}
