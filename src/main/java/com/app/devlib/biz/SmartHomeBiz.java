/*
 * Reads device descriptions and live status from the smart-home endpoints and sends property
 * commands. Descriptions are parsed into DeviceBean objects and kept in the static devices map
 * keyed by deviceNo. A repeat getDeviceProperties for the same number therefore answers from
 * memory without a request, and this file never removes entries. Status is fetched fresh on every
 * call. setDeviceProperty checks the server's code before reporting success. Loosely shaped parts
 * of replies are kept as Gson maps or untyped objects rather than typed fields.
 */
package com.app.devlib.biz;

import android.content.Context;

import com.app.devlib.listeners.OnHttpRequestListener;
import com.app.devlib.models.DeviceBean;
import com.app.devlib.models.PropertyBean;
import com.app.devlib.models.StatusBean;
import com.app.devlib.util.JsonUtils;
import com.app.devlib.util.retrofit.ApiRequest;
import com.app.devlib.util.retrofit.ApiRequest.OnResponeListener;
import com.google.gson.internal.LinkedTreeMap;
import com.google.gson.reflect.TypeToken;

import java.lang.reflect.Type;
import java.util.HashMap;
import java.util.Map;

import org.json.JSONArray;
import org.json.JSONObject;

public class SmartHomeBiz {

    /**
     * Entries are added only after a reply has been fully parsed, so a failed parse leaves no
     * entry behind.
     */
    public static Map<String, DeviceBean> devices = new HashMap<>();

    public static void getDeviceProperties(final Context context, final String deviceNo, final OnHttpRequestListener<DeviceBean> listener) {
        // A cached entry is delivered at once, before this method returns, and reflects the first
        // successful fetch for that deviceNo.
        if (devices.get(deviceNo) != null) {
            listener.onResult(0, null, devices.get(deviceNo));
        } else {
            ApiRequest.getInstace().getCall(context, "https://app.homehub.example/system/smartHome/getSkeleton" + "?deviceNo=" + deviceNo, new OnResponeListener() {
                @Override
                public void onFailure(int errorNo, String strMsg) {
                    listener.onResult(-1, null, null);
                }

                @Override
                public void onSuccess(int code, String strResult) {
                    try {
                        JSONObject json = SystemBiz.getJSONObject(strResult);
                        JSONObject data = json.getJSONObject("data");
                        DeviceBean deviceBean = new DeviceBean();
                        deviceBean.id = JsonUtils.validStringIsNull(data, "id");
                        deviceBean.name = JsonUtils.validStringIsNull(data, "name");
                        deviceBean.icon = JsonUtils.validStringIsNull(data, "icon");
                        // optJSONArray returns null for a missing key, so absent properties,
                        // functions or events are just skipped. expands and protocol use
                        // getString, so a missing one fails the whole call.
                        JSONArray properties = data.optJSONArray("properties");
                        // Type token used to read free-form objects as string-keyed
                        // LinkedTreeMaps.
                        Type type = new TypeToken<LinkedTreeMap<String, Object>>() {}.getType();
                        // getString returns the nested object's JSON text, which Gson then parses
                        // again into the map type.
                        deviceBean.expands = SystemBiz.gson.fromJson(data.getString("expands"), type);
                        deviceBean.protocol = SystemBiz.gson.fromJson(data.getString("protocol"), type);
                        if (properties != null) {
                            for (int i = 0; i < properties.length(); i++) {
                                JSONObject property = properties.getJSONObject(i);
                                PropertyBean propertyBean = new PropertyBean();
                                propertyBean.id = JsonUtils.validStringIsNull(property, "id");
                                propertyBean.name = JsonUtils.validStringIsNull(property, "name");
                                propertyBean.accessMode = JsonUtils.validStringIsNull(property, "accessMode");
                                propertyBean.remark = JsonUtils.validStringIsNull(property, "remark");
                                // Every property must carry dataType and expands; one missing key
                                // aborts the whole parse with -1.
                                propertyBean.dataType = SystemBiz.gson.fromJson(property.getString("dataType"), type);
                                propertyBean.expands = SystemBiz.gson.fromJson(property.getString("expands"), type);
                                deviceBean.properties.add(propertyBean);
                            }
                        }

                        JSONArray functions = data.optJSONArray("functions");
                        if (functions != null) {
                            for (int i = 0; i < functions.length(); i++) {
                                // Each entry is turned back into text and parsed with
                                // Object.class, so it is kept without a fixed type.
                                Object functionBean = SystemBiz.gson.fromJson(functions.getString(i), Object.class);
                                deviceBean.functions.add(functionBean);
                            }
                        }
                        JSONArray events = data.optJSONArray("events");
                        if (events != null) {
                            for (int i = 0; i < events.length(); i++) {
                                Object eventBean = SystemBiz.gson.fromJson(events.getString(i), Object.class);
                                deviceBean.events.add(eventBean);
                            }
                        }
                        // Stored before the listener runs, so a lookup made from inside the
                        // listener already finds it.
                        devices.put(deviceNo, deviceBean);
                        listener.onResult(0, null, deviceBean);
                    } catch (Exception e) {
                        e.printStackTrace();
                        onFailure(-1, null);
                    }
                }
            });
        }
    }

    /**
     * Not cached: every call sends a request and parses properties and protocol from data into
     * maps.
     */
    public static void getDeviceStatus(Context context, String deviceNo, final OnHttpRequestListener<StatusBean> listener) {
        String url = "https://app.homehub.example/system/smartHome/getStatus" + "?deviceNo=" + deviceNo;
        ApiRequest.getInstace().getCall(context, url, new OnResponeListener() {
            @Override
            public void onFailure(int errorNo, String strMsg) {
                listener.onResult(-1, null, null);
            }

            @Override
            public void onSuccess(int code, String strResult) {
                try {
                    JSONObject json = SystemBiz.getJSONObject(strResult);
                    JSONObject data = json.getJSONObject("data");
                    StatusBean statusBean = new StatusBean();
                    Type type = new TypeToken<LinkedTreeMap<String, Object>>(){}.getType();
                    statusBean.properties = SystemBiz.gson.fromJson(data.getString("properties"), type);
                    statusBean.protocol = SystemBiz.gson.fromJson(data.getString("protocol"), type);
                    listener.onResult(0, null, statusBean);
                } catch (Exception e) {
                    e.printStackTrace();
                    onFailure(-1, null);
                }
            }
        });
    }

    /**
     * For propertyId "power" and value 1, this builds
     * {"edgeNo":…,"deviceNo":…,"properties":{"power":1}}. Only one property is set per call.
     */
    public static void setDeviceProperty(Context context, String edgeNo, String deviceNo, String propertyId, Object value, final OnHttpRequestListener<String> listener) {
        try {
            JSONObject params = new JSONObject().put("edgeNo", edgeNo).put("deviceNo", deviceNo).put("properties", new JSONObject().put(propertyId, value));
            ApiRequest.getInstace().postJsonCall(context, "https://app.homehub.example/system/smartHome/commands", params, new OnResponeListener() {
                @Override
                public void onFailure(int errorNo, String strMsg) {
                    listener.onResult(errorNo, strMsg, null);
                }

                @Override
                public void onSuccess(int code, String strResult) {
                    try {
                        JSONObject json = SystemBiz.getJSONObject(strResult);
                        // Both code and msg are required; a reply missing either ends in the catch
                        // block with -1.
                        Integer rcode = json.getInt("code");
                        String msg = json.getString("msg");
                        // A non-zero server code goes through onFailure, so the listener gets that
                        // code and msg rather than -1.
                        if (rcode == 0) {
                            JSONObject data = json.getJSONObject("data");
                            // The data object is handed back as JSON text, not parsed.
                            listener.onResult(0, msg, data.toString());
                        } else onFailure(rcode, msg);
                    } catch (Exception e) {
                        e.printStackTrace();
                        onFailure(-1, null);
                    }
                }
            });
        } catch (Exception e) {
            // If building the body fails, the listener is not called.
            e.printStackTrace();
        }
    }


}
