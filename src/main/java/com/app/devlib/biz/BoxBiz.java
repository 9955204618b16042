/*
 * Wraps the box backend's HTTP endpoints: each static method builds a GET URL or a JSON POST body,
 * sends it through the ApiRequest singleton, and turns the reply into beans or plain values for
 * the caller's listener. Every reply is first passed through SystemBiz.getJSONObject and bound
 * with SystemBiz.gson. Any exception while parsing is routed into the listener's own onFailure, so
 * callers see code -1 with null message and data for both network and parse failures. Two static
 * maps are shared with the rest of the app: getSystemState fills airQualityMap, and
 * getAreaGroupList clears and refills allAreaMap. getBoxs also picks the current box, storing it
 * in App.selectBoxDeviceNo and the select_box preference.
 */
package com.app.devlib.biz;

import android.content.Context;
import android.text.TextUtils;

import com.app.devlib.app.App;
import com.app.devlib.listeners.OnHttpRequestListListener;
import com.app.devlib.listeners.OnHttpRequestListener;
import com.app.devlib.models.AirQualityBean;
import com.app.devlib.models.AreaDetailBean;
import com.app.devlib.models.AreaGroupBean;
import com.app.devlib.models.BoxBean;
import com.app.devlib.models.ModeEleBean;
import com.app.devlib.models.NoticeBean;
import com.app.devlib.models.SystemStateBean;
import com.app.devlib.models.TempSetBean;
import com.app.devlib.models.TempTendBean;
import com.app.devlib.models.WeatherBean;
import com.app.devlib.models.WindSpeedSetBean;
import com.app.devlib.util.JsonUtils;
import com.app.devlib.util.SharedPrefUtils;
import com.app.devlib.util.retrofit.ApiRequest;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class BoxBiz {
    /**
     * Keyed by AirQualityBean.key. getSystemState only adds or overwrites entries and nothing in
     * this class clears it, so a reading from a previously loaded box stays until a reply carries
     * the same key again.
     */
    public static Map<String, AirQualityBean> airQualityMap;
    /**
     * Maps a room's deviceNo to its AreaGroupBean. getAreaGroupList clears it before each parse,
     * so it holds only the rooms of the last reply, and when two rooms share a deviceNo the one
     * parsed later is kept.
     */
    public static Map<String, AreaGroupBean> allAreaMap;

    static {
        // Both maps are created once when the class loads and are then changed in place by this
        // class, never replaced, so a reference taken from them stays the live map.
        BoxBiz.airQualityMap = new HashMap<String, AirQualityBean>();
        BoxBiz.allAreaMap = new HashMap<String, AreaGroupBean>();
    }

    /**
     * Loads the home state of box edgeNo: air quality readings, system switch, mode,
     * scene, fan speed, status and runtime windows.
     */
    public static void getSystemState(final Context context, final String edgeNo, final OnHttpRequestListener<SystemStateBean> onHttpRequestListener) {
        // edgeNo is appended to the query string as given, with no encoding, so it must already be
        // safe to place in a URL.
        ApiRequest.getInstace().getCall(context, "https://api.devhub.example/system" + "/home/systemState?edgeNo=" + edgeNo, new ApiRequest.OnResponeListener() {
            @Override
            public void onFailure(final int errorNo, final String strMsg) {
                // A network failure reports -1 with no message and no data; parse errors in
                // onSuccess end up here too, so both look the same to the caller.
                onHttpRequestListener.onResult(-1, null, null);
            }

            @Override
            public void onSuccess(final int statusCode, final String strResult) {
                try {
                    // getJSONObject throws when data, airQuality, system or runtime is missing, so
                    // the caller gets -1 instead of a partly filled bean.
                    final JSONObject jsonObject = SystemBiz.getJSONObject(strResult).getJSONObject("data");
                    final SystemStateBean systemStateBean = new SystemStateBean();
                    final JSONObject airQuality = jsonObject.getJSONObject("airQuality");
                    systemStateBean.deviceNo = JsonUtils.validStringIsNull(airQuality, "deviceNo");
                    final JSONArray jsonArray = airQuality.getJSONArray("data");
                    // Each reading is cached in the shared airQualityMap and also appended to the
                    // bean's own list, keeping the order of the reply.
                    if (jsonArray != null && jsonArray.length() > 0) {
                        for (int i = 0; i < jsonArray.length(); ++i) {
                            final AirQualityBean airQualityBean = SystemBiz.gson.fromJson(jsonArray.getString(i), AirQualityBean.class);
                            BoxBiz.airQualityMap.put(airQualityBean.key, airQualityBean);
                            systemStateBean.airQualitys.add(airQualityBean);
                        }
                    }
                    final JSONObject system = jsonObject.getJSONObject("system");
                    systemStateBean.systemSwitch = JsonUtils.validBooleanIsNull(system, "systemSwitch");
                    systemStateBean.mode = JsonUtils.validStringIsNull(system, "mode");
                    systemStateBean.scene = JsonUtils.validStringIsNull(system, "scene");
                    systemStateBean.fanSpeed = JsonUtils.validStringIsNull(system, "fanSpeed");
                    // status is read from the data object itself, not from the system object like
                    // the fields just above it.
                    systemStateBean.status = JsonUtils.validIntIsNull(jsonObject, "status");
                    systemStateBean.runtime = new SystemStateBean.Runtime();
                    final JSONObject runtime = jsonObject.getJSONObject("runtime");
                    systemStateBean.runtime.enable = JsonUtils.validBooleanIsNull(runtime, "enable");
                    // Each runtime window becomes a two-entry map with startTime and endTime; a
                    // window missing either key throws and fails the whole call, not just that
                    // window.
                    systemStateBean.runtime.list = new ArrayList<Map<String, String>>();
                    final JSONArray runtimeList = runtime.getJSONArray("list");
                    for (int j = 0; j < runtimeList.length(); ++j) {
                        final JSONObject window = runtimeList.getJSONObject(j);
                        final String startTime = window.getString("startTime");
                        final String endTime = window.getString("endTime");
                        final HashMap<String, String> hashMap = new HashMap<String, String>();
                        hashMap.put("startTime", startTime);
                        hashMap.put("endTime", endTime);
                        systemStateBean.runtime.list.add(hashMap);
                    }
                    onHttpRequestListener.onResult(0, null, systemStateBean);
                } catch (Exception ex) {
                    ex.printStackTrace();
                    // Calling this listener's own onFailure keeps a single failure shape for the
                    // caller: code -1, null message, null data.
                    this.onFailure(-1, null);
                }
            }
        });
    }

    /**
     * Lists the boxes from listEdge and chooses the current one: the saved select_box value wins
     * if that box is still listed, otherwise the first box is chosen and saved. For example, saved
     * "B" with boxes [A, B] keeps B and does not write the preference, while saved "C" selects A
     * and saves "A".
     */
    public static void getBoxs(final Context context, final OnHttpRequestListListener<BoxBean> onHttpRequestListListener) {
        ApiRequest.getInstace().getCall(context, "https://api.devhub.example/system" + "/home/listEdge", new ApiRequest.OnResponeListener() {
            @Override
            public void onFailure(final int errorNo, final String strMsg) {
                onHttpRequestListListener.onResult(-1, null, null);
            }

            @Override
            public void onSuccess(final int statusCode, final String strResult) {
                try {
                    final JSONArray jsonArray = SystemBiz.getJSONObject(strResult).getJSONArray("data");
                    final List<BoxBean> list = new ArrayList<BoxBean>();
                    for (int i = 0; i < jsonArray.length(); ++i) {
                        list.add(SystemBiz.gson.fromJson(jsonArray.getString(i), BoxBean.class));
                    }
                    // With an empty list, App.selectBoxDeviceNo and the preference are left
                    // unchanged and the empty list is still reported as success.
                    if (!list.isEmpty()) {
                        // Keep the saved box if it is still listed, otherwise select the first one
                        final String savedEdgeNo = SharedPrefUtils.obtainData(context, "select_box", "");
                        for (BoxBean boxBean : list) {
                            // A box whose edgeNo is null throws here, and the catch turns that
                            // into a -1 result for the whole list.
                            if (boxBean.edgeNo.equals(savedEdgeNo)) {
                                App.selectBoxDeviceNo = savedEdgeNo;
                                // The early return skips the save below, since the preference
                                // already holds this value.
                                onHttpRequestListListener.onResult(0, null, list);
                                return;
                            }
                        }
                        App.selectBoxDeviceNo = list.get(0).edgeNo;
                        // Saving the fallback choice means the next call finds it in the list and
                        // keeps it.
                        SharedPrefUtils.saveData(context, "select_box", App.selectBoxDeviceNo);
                    }
                    onHttpRequestListListener.onResult(0, null, list);
                } catch (Exception ex) {
                    ex.printStackTrace();
                    this.onFailure(-1, null);
                }
            }
        });
    }

    /**
     * Fetches electricity records for box edgeNo. type is passed as the query parameter unchanged.
     */
    public static void getTodayElecLogs(final Context context, final String edgeNo, final int type, final OnHttpRequestListListener<TempTendBean> onHttpRequestListListener) {
        // type is sent as its decimal value. An empty data array gives an empty list, while a
        // missing data field throws and reports -1.
        ApiRequest.getInstace().getCall(context, "https://api.devhub.example/system" + "/home/getElecRecord?edgeNo=" + edgeNo + "&type=" + type, new ApiRequest.OnResponeListener() {
            @Override
            public void onFailure(final int errorNo, final String strMsg) {
                onHttpRequestListListener.onResult(-1, null, null);
            }

            @Override
            public void onSuccess(final int statusCode, final String strResult) {
                try {
                    final JSONArray jsonArray = SystemBiz.getJSONObject(strResult).getJSONArray("data");
                    final ArrayList<TempTendBean> list = new ArrayList<TempTendBean>();
                    for (int i = 0; i < jsonArray.length(); ++i) {
                        // getString turns each object element into its JSON text, which Gson then
                        // binds to TempTendBean.
                        list.add(SystemBiz.gson.fromJson(jsonArray.getString(i), TempTendBean.class));
                    }
                    onHttpRequestListListener.onResult(0, null, list);
                } catch (Exception ex) {
                    ex.printStackTrace();
                    this.onFailure(-1, null);
                }
            }
        });
    }

    /**
     * Switches the system mode on box edgeNo. switchOn is sent as the switch flag.
     */
    public static void changeMode(final Context context, final String edgeNo, final String mode, final boolean switchOn, final OnHttpRequestListener onHttpRequestListener) {
        // The body is {edgeNo, mode, switch}, with switch sent as a JSON boolean.
        final JSONObject jsonObject = new JSONObject();
        try {
            jsonObject.put("edgeNo", edgeNo);
            jsonObject.put("mode", mode);
            jsonObject.put("switch", switchOn);
            // The request is sent inside the try, so if building the body throws, no request goes
            // out.
            ApiRequest.getInstace().postJsonCall(context, "https://api.devhub.example/system" + "/business/changeMode", jsonObject, new ApiRequest.OnResponeListener() {
                @Override
                public void onFailure(final int errorNo, final String strMsg) {
                    onHttpRequestListener.onResult(-1, null, null);
                }

                @Override
                public void onSuccess(final int statusCode, final String strResult) {
                    try {
                        final JSONObject jsonObject = SystemBiz.getJSONObject(strResult);
                        // getInt throws when code is missing or not a number, which ends in
                        // onFailure and reports -1.
                        final int code = jsonObject.getInt("code");
                        if (code != 0) {
                            // A non-zero code is passed on with the server's msg, so the caller
                            // can tell a server rejection from a local -1 failure, unless the
                            // server itself sends -1.
                            onHttpRequestListener.onResult(code, jsonObject.getString("msg"), null);
                        } else {
                            onHttpRequestListener.onResult(0, null, null);
                        }
                    } catch (Exception ex) {
                        ex.printStackTrace();
                        this.onFailure(-1, null);
                    }
                }
            });
        } catch (JSONException ex) {
            // The exception is only printed; the listener gets no callback in this case.
            ex.printStackTrace();
        }
    }

    /**
     * Activates the scene on box edgeNo, with switch always sent as true.
     */
    public static void changeScene(final Context context, final String edgeNo, final String scene, final OnHttpRequestListener onHttpRequestListener) {
        // The body is {edgeNo, scene, switch}, where switch is fixed to true whatever the caller
        // wants.
        final JSONObject jsonObject = new JSONObject();
        try {
            jsonObject.put("edgeNo", edgeNo);
            jsonObject.put("scene", scene);
            jsonObject.put("switch", true);
            ApiRequest.getInstace().postJsonCall(context, "https://api.devhub.example/system" + "/business/changeScene", jsonObject, new ApiRequest.OnResponeListener() {
                @Override
                public void onFailure(final int errorNo, final String strMsg) {
                    onHttpRequestListener.onResult(-1, null, null);
                }

                @Override
                public void onSuccess(final int statusCode, final String strResult) {
                    try {
                        final JSONObject jsonObject = SystemBiz.getJSONObject(strResult);
                        final int code = jsonObject.getInt("code");
                        if (code != 0) {
                            // Unlike changeMode, both branches also give the listener the result
                            // of SystemBiz.getHttpResult on the raw reply.
                            onHttpRequestListener.onResult(code, jsonObject.getString("msg"), SystemBiz.getHttpResult(strResult));
                        } else {
                            onHttpRequestListener.onResult(0, null, SystemBiz.getHttpResult(strResult));
                        }
                    } catch (Exception ex) {
                        ex.printStackTrace();
                        this.onFailure(-1, null);
                    }
                }
            });
        } catch (JSONException ex) {
            ex.printStackTrace();
        }
    }

    /**
     * Sets the system wind speed on box edgeNo, with switch always sent as true.
     */
    public static void changeWindSpeed(final Context context, final String edgeNo, final String windSpeed, final OnHttpRequestListener onHttpRequestListener) {
        // A null or empty windSpeed ends the call at once, with no request and no callback, so a
        // caller waiting on the listener gets nothing.
        if (TextUtils.isEmpty(windSpeed)) {
            return;
        }
        final JSONObject jsonObject = new JSONObject();
        try {
            jsonObject.put("edgeNo", edgeNo);
            jsonObject.put("windSpeed", windSpeed);
            jsonObject.put("switch", true);
            // The body is {edgeNo, windSpeed, switch}, with switch fixed to true.
            ApiRequest.getInstace().postJsonCall(context, "https://api.devhub.example/system" + "/business/changeWindSpeed", jsonObject, new ApiRequest.OnResponeListener() {
                @Override
                public void onFailure(final int errorNo, final String strMsg) {
                    onHttpRequestListener.onResult(-1, null, null);
                }

                @Override
                public void onSuccess(final int statusCode, final String strResult) {
                    try {
                        final JSONObject jsonObject = SystemBiz.getJSONObject(strResult);
                        final int code = jsonObject.getInt("code");
                        if (code != 0) {
                            // As in changeScene, the raw reply passes through
                            // SystemBiz.getHttpResult in both branches.
                            onHttpRequestListener.onResult(code, jsonObject.getString("msg"), SystemBiz.getHttpResult(strResult));
                        } else {
                            onHttpRequestListener.onResult(0, null, SystemBiz.getHttpResult(strResult));
                        }
                    } catch (Exception ex) {
                        ex.printStackTrace();
                        this.onFailure(-1, null);
                    }
                }
            });
        } catch (JSONException ex) {
            ex.printStackTrace();
        }
    }

    /**
     * Fetches the city weather. The data field is read through JsonUtils as a string, and that
     * text is bound to WeatherBean by Gson.
     */
    public static void getWeather(final Context context, final OnHttpRequestListener<WeatherBean> onHttpRequestListener) {
        ApiRequest.getInstace().getCall(context, "https://api.devhub.example/system" + "/home/cityWeather", new ApiRequest.OnResponeListener() {
            @Override
            public void onFailure(final int errorNo, final String strMsg) {
                onHttpRequestListener.onResult(-1, null, null);
            }

            @Override
            public void onSuccess(final int statusCode, final String strResult) {
                try {
                    onHttpRequestListener.onResult(0, null, SystemBiz.gson.fromJson(JsonUtils.validStringIsNull(SystemBiz.getJSONObject(strResult), "data"), WeatherBean.class));
                } catch (Exception ex) {
                    ex.printStackTrace();
                    this.onFailure(-1, null);
                }
            }
        });
    }

    /**
     * Loads a list of NoticeBean from one of two endpoints, parsing each element of the data array
     * the same way whichever endpoint was chosen.
     */
    public static void getNoticeList(final Context context, final int type, final OnHttpRequestListListener<NoticeBean> onHttpRequestListListener) {
        // type 0 selects the system info endpoint. Any other value selects the notice list, and
        // both are parsed into NoticeBean.
        ApiRequest.getInstace().getCall(context, "https://api.devhub.example/system" + ((type == 0) ? "/home/systemInfo" : "/home/listNotice"), new ApiRequest.OnResponeListener() {
            @Override
            public void onFailure(final int errorNo, final String strMsg) {
                onHttpRequestListListener.onResult(-1, null, null);
            }

            @Override
            public void onSuccess(final int statusCode, final String strResult) {
                try {
                    final JSONArray jsonArray = SystemBiz.getJSONObject(strResult).getJSONArray("data");
                    final ArrayList<NoticeBean> list = new ArrayList<NoticeBean>();
                    for (int i = 0; i < jsonArray.length(); ++i) {
                        list.add(SystemBiz.gson.fromJson(jsonArray.getString(i), NoticeBean.class));
                    }
                    onHttpRequestListListener.onResult(0, null, list);
                } catch (Exception ex) {
                    // This catch does not print the stack trace, so a parse error here shows only
                    // as the -1 result.
                    this.onFailure(-1, null);
                }
            }
        });
    }

    /**
     * Loads the room groups for box edgeNo, grouping each group's rooms by area name and rebuilding
     * allAreaMap.
     */
    public static void getAreaGroupList(final Context context, final String edgeNo, final OnHttpRequestListListener<AreaGroupBean> onHttpRequestListListener) {
        ApiRequest.getInstace().getCall(context, "https://api.devhub.example/system" + "/smartHome/deviceGroups?edgeNo=" + edgeNo, new ApiRequest.OnResponeListener() {
            // Kept as a field of this listener so it lasts across groups in the loop and can be
            // read by the anonymous list below. Once a room with deviceId -1 is seen, it stays set
            // for every later group in the same reply.
            AreaGroupBean lastUseArea = null;

            @Override
            public void onFailure(final int errorNo, final String strMsg) {
                onHttpRequestListListener.onResult(-1, null, null);
            }

            @Override
            public void onSuccess(final int statusCode, final String strResult) {
                try {
                    // Cleared before parsing, so if parsing throws partway, the map holds only the
                    // rooms read up to that point while the caller receives -1.
                    BoxBiz.allAreaMap.clear();
                    final JSONArray jsonArray = SystemBiz.getJSONObject(strResult).getJSONArray("data");
                    final ArrayList<AreaGroupBean> list = new ArrayList<AreaGroupBean>();
                    for (int i = 0; i < jsonArray.length(); ++i) {
                        final JSONObject jsonObject = jsonArray.getJSONObject(i);
                        // The group header is built from its id and name only; its rooms are
                        // parsed separately from the list array below.
                        final AreaGroupBean areaGroupBean = new AreaGroupBean(JsonUtils.validIntIsNull(jsonObject, "id"), JsonUtils.validStringIsNull(jsonObject, "name"));
                        list.add(areaGroupBean);
                        // getJSONArray throws when a group has no list key, which fails the whole
                        // call instead of skipping that group.
                        final JSONArray rooms = jsonObject.getJSONArray("list");
                        if (rooms != null && rooms.length() > 0) {
                            // Rooms are bucketed by areaName in reply order; rooms r1 in "A", r2
                            // in "B" and r3 in "A" give {A: [r1, r3], B: [r2]}.
                            final HashMap<String, List<AreaGroupBean>> areaMap = new HashMap<String, List<AreaGroupBean>>();
                            for (int j = 0; j < rooms.length(); ++j) {
                                final AreaGroupBean room = SystemBiz.gson.fromJson(rooms.getString(j), AreaGroupBean.class);
                                // Every room goes into the shared map by deviceNo, whatever group
                                // it belongs to.
                                BoxBiz.allAreaMap.put(room.deviceNo, room);
                                // A device id of -1 marks the last used room
                                if (room.deviceId == -1) {
                                    this.lastUseArea = room;
                                }
                                List<AreaGroupBean> value;
                                if ((value = areaMap.get(room.areaName)) == null) {
                                    value = new ArrayList<AreaGroupBean>();
                                    areaMap.put(room.areaName, value);
                                }
                                value.add(room);
                            }
                            // A group with an empty room list gets no map here, so its areaMap is
                            // whatever the AreaGroupBean constructor left.
                            areaGroupBean.areaMap = areaMap;
                        }
                        // This check runs after every group, not once at the end. From the group
                        // holding the deviceId -1 room onward, the fixed key in the first group's
                        // map is set again after each group, each time to a new one-element list
                        // holding the same room. If several rooms have deviceId -1, the last one
                        // parsed is kept.
                        if (this.lastUseArea != null) {
                            // Always writes into the first group's map, so that group must have an
                            // areaMap by the time a last used room is found.
                            list.get(0).areaMap.put("常用房间", new ArrayList<AreaGroupBean>() {
                                {
                                    this.add(lastUseArea);
                                }
                            });
                        }
                    }
                    onHttpRequestListListener.onResult(0, null, list);
                } catch (Exception ex) {
                    ex.printStackTrace();
                    this.onFailure(-1, null);
                }
            }
        });
    }

    /**
     * Loads the details of room deviceId. Required fields and runtime throw when missing; all properties
     * are optional.
     */
    public static void getAreaDetail(final Context context, final int deviceId, final OnHttpRequestListener<AreaDetailBean> onHttpRequestListener) {
        ApiRequest.getInstace().getCall(context, "https://api.devhub.example/system" + "/smartHome/getInfo?deviceId=" + deviceId, new ApiRequest.OnResponeListener() {
            @Override
            public void onFailure(final int errorNo, final String strMsg) {
                onHttpRequestListener.onResult(-1, null, null);
            }

            @Override
            public void onSuccess(final int statusCode, final String strResult) {
                try {
                    // Reads the data object; the fields below it are read in a fixed order, and
                    // the first required one that fails ends the call with -1.
                    final JSONObject jsonObject = SystemBiz.getJSONObject(strResult).getJSONObject("data");
                    final AreaDetailBean areaDetailBean = new AreaDetailBean();
                    areaDetailBean.deviceId = JsonUtils.validIntIsNull(jsonObject, "deviceId");
                    areaDetailBean.deviceNo = JsonUtils.validStringIsNullNoDecode(jsonObject, "deviceNo");
                    areaDetailBean.coEquipType = JsonUtils.validStringIsNullNoDecode(jsonObject, "coEquipType");
                    areaDetailBean.heEquipType = JsonUtils.validStringIsNullNoDecode(jsonObject, "heEquipType");
                    areaDetailBean.name = JsonUtils.validStringIsNull(jsonObject, "name");
                    final JSONObject runtime = jsonObject.getJSONObject("runtime");
                    areaDetailBean.runtime = new AreaDetailBean.Runtime();
                    areaDetailBean.runtime.enable = JsonUtils.validBooleanIsNull(runtime, "enable");
                    areaDetailBean.runtime.list = new ArrayList<Map<String, String>>();
                    final JSONArray jsonArray = runtime.getJSONArray("list");
                    for (int i = 0; i < jsonArray.length(); ++i) {
                        final JSONObject window = jsonArray.getJSONObject(i);
                        final String startTime = window.getString("startTime");
                        final String endTime = window.getString("endTime");
                        final HashMap<String, String> hashMap = new HashMap<String, String>();
                        hashMap.put("startTime", startTime);
                        hashMap.put("endTime", endTime);
                        areaDetailBean.runtime.list.add(hashMap);
                    }
                    // Without a properties object, the bean keeps only the base fields and
                    // runtime, and is still reported as success.
                    final JSONObject optJSONObject = jsonObject.optJSONObject("properties");
                    if (optJSONObject != null) {
                        areaDetailBean.humidity = JsonUtils.validStringIsNull(optJSONObject.optJSONObject("humidity"), "value");
                        areaDetailBean.temperature = JsonUtils.validStringIsNull(optJSONObject.optJSONObject("temperature"), "value");
                        // mode, switch, tempSet and windSpeedSet are each optional and are checked
                        // one by one, so any mix of them can be present.
                        final JSONObject modeJson = optJSONObject.optJSONObject("mode");
                        if (modeJson != null) {
                            final String modeValue = JsonUtils.validStringIsNull(modeJson, "value");
                            final JSONObject modeDataType = modeJson.optJSONObject("dataType");
                            if (modeDataType != null) {
                                final JSONArray optJSONArray = modeDataType.optJSONArray("elements");
                                if (optJSONArray != null && optJSONArray.length() > 0) {
                                    // modeEleList is created only when there are elements, while
                                    // modeEleMap is filled in place. mode is the element whose
                                    // value equals the current value; current "2" with elements
                                    // valued "1" and "2" picks the second, and no match leaves
                                    // mode unset by this loop.
                                    areaDetailBean.modeEleList = new ArrayList<ModeEleBean>();
                                    for (int j = 0; j < optJSONArray.length(); ++j) {
                                        final ModeEleBean modeEleBean = SystemBiz.gson.fromJson(optJSONArray.getString(j), ModeEleBean.class);
                                        // Elements with the same value overwrite each other in the
                                        // map but all stay in the list.
                                        areaDetailBean.modeEleMap.put(modeEleBean.value, modeEleBean);
                                        areaDetailBean.modeEleList.add(modeEleBean);
                                        if (modeEleBean.value.equals(modeValue)) {
                                            areaDetailBean.mode = modeEleBean;
                                        }
                                    }
                                }
                            }
                        }
                        final JSONObject switchJson = optJSONObject.optJSONObject("switch");
                        if (switchJson != null) {
                            // The boolean value is turned into the device's own string for that
                            // state: true picks trueValue, false picks falseValue.
                            final boolean switchOn = JsonUtils.validBooleanIsNull(switchJson, "value");
                            final JSONObject switchDataType = switchJson.optJSONObject("dataType");
                            if (switchDataType != null) {
                                areaDetailBean.switchFalseValue = JsonUtils.validStringIsNull(switchDataType, "falseValue");
                                areaDetailBean.switchTrueValue = JsonUtils.validStringIsNull(switchDataType, "trueValue");
                            }
                            // Without a dataType, the two strings are not set here, so switchValue
                            // takes whatever those fields already hold.
                            areaDetailBean.switchValue = switchOn ? areaDetailBean.switchTrueValue : areaDetailBean.switchFalseValue;
                        }
                        final JSONObject tempSetJson = optJSONObject.optJSONObject("tempSet");
                        if (tempSetJson != null) {
                            // dataType holds JSON text that Gson binds to a new TempSetBean; the
                            // live value is then stored on that bean.
                            final String dataType = JsonUtils.validStringIsNull(tempSetJson, "dataType");
                            if (!TextUtils.isEmpty(dataType)) {
                                areaDetailBean.tempSet = SystemBiz.gson.fromJson(dataType, TempSetBean.class);
                            }
                            // When dataType is empty, no bean is made here, so the value is
                            // written into whatever tempSet already refers to.
                            areaDetailBean.tempSet.value = JsonUtils.validStringIsNull(tempSetJson, "value");
                        } else {
                            // Without a common set point, use the cooling or heating one depending on the mode
                            final JSONObject coTempSetJson = optJSONObject.optJSONObject("coTempSet");
                            final JSONObject heTempSetJson = optJSONObject.optJSONObject("heTempSet");
                            if (coTempSetJson != null || heTempSetJson != null) {
                                // This relies on mode being matched above. A key containing
                                // refrigeration reads coTempSet and any other key reads heTempSet,
                                // even when only the other one is present in the reply.
                                if (areaDetailBean.mode.key.contains("refrigeration")) {
                                    final String dataType = JsonUtils.validStringIsNull(coTempSetJson, "dataType");
                                    if (!TextUtils.isEmpty(dataType)) {
                                        areaDetailBean.tempSet = SystemBiz.gson.fromJson(dataType, TempSetBean.class);
                                    }
                                    areaDetailBean.tempSet.value = JsonUtils.validStringIsNull(coTempSetJson, "value");
                                } else {
                                    final String dataType = JsonUtils.validStringIsNull(heTempSetJson, "dataType");
                                    if (!TextUtils.isEmpty(dataType)) {
                                        areaDetailBean.tempSet = SystemBiz.gson.fromJson(dataType, TempSetBean.class);
                                    }
                                    areaDetailBean.tempSet.value = JsonUtils.validStringIsNull(heTempSetJson, "value");
                                }
                            }
                        }
                        final JSONObject windSpeedSetJson = optJSONObject.optJSONObject("windSpeedSet");
                        if (windSpeedSetJson != null) {
                            // windSpeedSet is parsed straight from its JSON object by
                            // WindSpeedSetBean.of, not by Gson.
                            areaDetailBean.windSpeedSet = WindSpeedSetBean.of(windSpeedSetJson);
                        }
                    }
                    onHttpRequestListener.onResult(0, null, areaDetailBean);
                } catch (Exception ex) {
                    ex.printStackTrace();
                    this.onFailure(-1, null);
                }
            }
        });
    }

    /**
     * Writes a temperature to device deviceNo on box edgeNo.
     */
    public static void setTemp(final Context context, final String deviceNo, final String edgeNo, final String temperature, final OnHttpRequestListener<String> onHttpRequestListener) {
        // The body is {deviceNo, edgeNo, temperature}, with the temperature sent as the caller's
        // string.
        final JSONObject jsonObject = new JSONObject();
        try {
            jsonObject.put("deviceNo", deviceNo);
            jsonObject.put("edgeNo", edgeNo);
            jsonObject.put("temperature", temperature);
            ApiRequest.getInstace().postJsonCall(context, "https://api.devhub.example/system" + "/writeProperties/tempSet", jsonObject, new ApiRequest.OnResponeListener() {
                @Override
                public void onFailure(final int errorNo, final String strMsg) {
                    onHttpRequestListener.onResult(-1, null, null);
                }

                @Override
                public void onSuccess(final int statusCode, final String strResult) {
                    try {
                        final JSONObject jsonObject = SystemBiz.getJSONObject(strResult);
                        final int code = jsonObject.getInt("code");
                        if (code != 0) {
                            onHttpRequestListener.onResult(code, jsonObject.getString("msg"), null);
                        } else {
                            // On success, the confirmed value comes back as
                            // data.properties.tempSet and is passed on as a string; a missing data
                            // or properties object throws and becomes -1.
                            final JSONObject properties = jsonObject.getJSONObject("data").getJSONObject("properties");
                            onHttpRequestListener.onResult(0, null, JsonUtils.validStringIsNull(properties, "tempSet"));
                        }
                    } catch (Exception ex) {
                        ex.printStackTrace();
                        this.onFailure(-1, null);
                    }
                }
            });
        } catch (JSONException ex) {
            ex.printStackTrace();
        }
    }

    /**
     * Writes a wind speed to device deviceNo on box edgeNo.
     */
    public static void setWindSpeed(final Context context, final String deviceNo, final String edgeNo, final String windSpeed, final OnHttpRequestListener onHttpRequestListener) {
        // The body is {deviceNo, edgeNo, windSpeed}; unlike changeWindSpeed, an empty windSpeed is
        // still sent.
        final JSONObject jsonObject = new JSONObject();
        try {
            jsonObject.put("deviceNo", deviceNo);
            jsonObject.put("edgeNo", edgeNo);
            jsonObject.put("windSpeed", windSpeed);
            ApiRequest.getInstace().postJsonCall(context, "https://api.devhub.example/system" + "/writeProperties/windSpeedSet", jsonObject, new ApiRequest.OnResponeListener() {
                @Override
                public void onFailure(final int errorNo, final String strMsg) {
                    onHttpRequestListener.onResult(-1, null, null);
                }

                @Override
                public void onSuccess(final int statusCode, final String strResult) {
                    try {
                        final JSONObject jsonObject = SystemBiz.getJSONObject(strResult);
                        final int code = jsonObject.getInt("code");
                        if (code != 0) {
                            onHttpRequestListener.onResult(code, jsonObject.getString("msg"), null);
                        } else {
                            // Reports the result of SystemBiz.getHttpResult on the raw reply, not
                            // a property read back from data.
                            onHttpRequestListener.onResult(0, null, SystemBiz.getHttpResult(strResult));
                        }
                    } catch (Exception ex) {
                        ex.printStackTrace();
                        this.onFailure(-1, null);
                    }
                }
            });
        } catch (JSONException ex) {
            ex.printStackTrace();
        }
    }

    /**
     * Writes a mode to device deviceNo on box edgeNo.
     */
    public static void setMode(final Context context, final String deviceNo, final String edgeNo, final String mode, final OnHttpRequestListener onHttpRequestListener) {
        // The body is {deviceNo, edgeNo, mode}.
        final JSONObject jsonObject = new JSONObject();
        try {
            jsonObject.put("deviceNo", deviceNo);
            jsonObject.put("edgeNo", edgeNo);
            jsonObject.put("mode", mode);
            ApiRequest.getInstace().postJsonCall(context, "https://api.devhub.example/system" + "/writeProperties/modeSet", jsonObject, new ApiRequest.OnResponeListener() {
                @Override
                public void onFailure(final int errorNo, final String strMsg) {
                    onHttpRequestListener.onResult(-1, null, null);
                }

                @Override
                public void onSuccess(final int statusCode, final String strResult) {
                    try {
                        final JSONObject jsonObject = SystemBiz.getJSONObject(strResult);
                        final int code = jsonObject.getInt("code");
                        if (code != 0) {
                            onHttpRequestListener.onResult(code, jsonObject.getString("msg"), null);
                        } else {
                            final JSONObject properties = jsonObject.getJSONObject("data").getJSONObject("properties");
                            // The confirmed mode is read from data.properties.mode and passed on
                            // as a string.
                            onHttpRequestListener.onResult(0, null, JsonUtils.validStringIsNull(properties, "mode"));
                        }
                    } catch (Exception ex) {
                        ex.printStackTrace();
                        this.onFailure(-1, null);
                    }
                }
            });
        } catch (JSONException ex) {
            ex.printStackTrace();
        }
    }

    /**
     * Writes power to device deviceNo on box edgeNo.
     */
    public static void setPower(final Context context, final String deviceNo, final String edgeNo, final String power, final OnHttpRequestListener<Boolean> onHttpRequestListener) {
        // power is sent as the caller's string, but the confirmation is read back as the boolean
        // switch property.
        final JSONObject jsonObject = new JSONObject();
        try {
            jsonObject.put("deviceNo", deviceNo);
            jsonObject.put("edgeNo", edgeNo);
            jsonObject.put("power", power);
            ApiRequest.getInstace().postJsonCall(context, "https://api.devhub.example/system" + "/writeProperties/powerSet", jsonObject, new ApiRequest.OnResponeListener() {
                @Override
                public void onFailure(final int errorNo, final String strMsg) {
                    onHttpRequestListener.onResult(-1, null, null);
                }

                @Override
                public void onSuccess(final int statusCode, final String strResult) {
                    try {
                        final JSONObject jsonObject = SystemBiz.getJSONObject(strResult);
                        final int code = jsonObject.getInt("code");
                        if (code != 0) {
                            onHttpRequestListener.onResult(code, jsonObject.getString("msg"), null);
                        } else {
                            final JSONObject properties = jsonObject.getJSONObject("data").getJSONObject("properties");
                            // A missing data or properties object throws and becomes -1; otherwise
                            // the switch value is passed on as a Boolean.
                            onHttpRequestListener.onResult(0, null, JsonUtils.validBooleanIsNull(properties, "switch"));
                        }
                    } catch (Exception ex) {
                        ex.printStackTrace();
                        this.onFailure(-1, null);
                    }
                }
            });
        } catch (JSONException ex) {
            ex.printStackTrace();
        }
    }

    /**
     * Fetches the temperature trend for device deviceId. type is passed as the query parameter
     * unchanged.
     */
    public static void getTempTrend(final Context context, final int deviceId, final int type, final OnHttpRequestListListener<TempTendBean> onHttpRequestListListener) {
        // Same parsing as getTodayElecLogs, but keyed by deviceId instead of edgeNo; both return
        // TempTendBean lists, and type is sent as its decimal value.
        ApiRequest.getInstace().getCall(context, "https://api.devhub.example/system" + "/smartHome/tempTrend?deviceId=" + deviceId + "&type=" + type, new ApiRequest.OnResponeListener() {
            @Override
            public void onFailure(final int errorNo, final String strMsg) {
                onHttpRequestListListener.onResult(-1, null, null);
            }

            @Override
            public void onSuccess(final int statusCode, final String strResult) {
                try {
                    final JSONArray jsonArray = SystemBiz.getJSONObject(strResult).getJSONArray("data");
                    final ArrayList<TempTendBean> list = new ArrayList<TempTendBean>();
                    for (int i = 0; i < jsonArray.length(); ++i) {
                        list.add(SystemBiz.gson.fromJson(jsonArray.getString(i), TempTendBean.class));
                    }
                    onHttpRequestListListener.onResult(0, null, list);
                } catch (Exception ex) {
                    ex.printStackTrace();
                    this.onFailure(-1, null);
                }
            }
        });
    }

    /**
     * Replaces the runtime of entityNo with a single startTime to endTime window. enable sets whether
     * that window is enabled.
     */
    public static void setRuntime(final Context context, final String entityNo, final Boolean enable, final String startTime, final String endTime, final OnHttpRequestListener<Boolean> onHttpRequestListener) {
        try {
            // The body always carries exactly one window, so any other windows stored for entityNo
            // are replaced by it.
            final HashMap<String, Object> hashMap = new HashMap<String, Object>();
            hashMap.put("entityNo", entityNo);
            hashMap.put("enable", enable);
            final ArrayList<Map<String, String>> list = new ArrayList<Map<String, String>>();
            final HashMap<String, String> window = new HashMap<String, String>();
            window.put("startTime", startTime);
            window.put("endTime", endTime);
            list.add(window);
            hashMap.put("runtime", list);
            // The JSONObject(Map) constructor wraps the nested list and map, giving {entityNo,
            // enable, runtime: [{startTime, endTime}]}.
            final JSONObject jsonObject = new JSONObject(hashMap);
            ApiRequest.getInstace().postJsonCall(context, "https://api.devhub.example/system" + "/config/runtime", jsonObject, new ApiRequest.OnResponeListener() {
                @Override
                public void onFailure(final int errorNo, final String strMsg) {
                    onHttpRequestListener.onResult(-1, null, null);
                }

                @Override
                public void onSuccess(final int statusCode, final String strResult) {
                    try {
                        final JSONObject jsonObject = SystemBiz.getJSONObject(strResult);
                        // Here code and msg are read through JsonUtils instead of getInt and
                        // getString as in the other write calls.
                        final int code = JsonUtils.validIntIsNull(jsonObject, "code");
                        if (code != 0) {
                            onHttpRequestListener.onResult(code, JsonUtils.validStringIsNull(jsonObject, "msg"), null);
                        } else {
                            onHttpRequestListener.onResult(0, null, null);
                        }
                    } catch (Exception ex) {
                        ex.printStackTrace();
                        this.onFailure(-1, null);
                    }
                }
            });
        } catch (Exception ex) {
            // Catches any exception while building or sending; it is only printed, and the
            // listener gets no callback.
            ex.printStackTrace();
        }
    }
}
