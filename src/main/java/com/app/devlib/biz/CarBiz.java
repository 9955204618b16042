/*
 * Loads an edge's device groups and picks vehicles of one brand out of the group with id 8. It
 * sorts them by whether their protocol JSON carries a carId. Entries without a carId go into the
 * shared static cars list, which is cleared at the start of every successful reply. Entries with a
 * carId are handed to the listener. postTeslaInfo sends a vehicle's model, carId and token to the
 * server for an edge, and can also name an existing device.
 */
package com.app.devlib.biz;

import android.content.Context;

import com.app.devlib.listeners.OnHttpRequestListener;
import com.app.devlib.models.CarBean;
import com.app.devlib.util.JsonUtils;
import com.app.devlib.util.retrofit.ApiRequest;
import com.app.devlib.util.retrofit.ApiRequest.OnResponeListener;

import java.util.ArrayList;
import java.util.HashMap;

import org.json.JSONArray;
import org.json.JSONObject;

public class CarBiz {

    /**
     * Maps compact lowercase model keys to display names, for example "model3" gives "Model 3".
     * The static block below fills it once.
     */
    public static HashMap<String, String> teslaModelMap = new HashMap<>();

    static {
        teslaModelMap.put("modely", "Model Y");
        teslaModelMap.put("model3", "Model 3");
        teslaModelMap.put("models", "Model S");
        teslaModelMap.put("modelx", "Model X");
    }

    /**
     * Shared across callers and rebuilt by getDeviceGroup. If parsing stops partway on an
     * exception, it is left partly filled.
     */
    public static ArrayList<CarBean> cars = new ArrayList<>();

    public static String bindToken, bindModelName, bindCarId, bindDeviceNo;

    public static void getDeviceGroup(final Context context, String edgeNo, final OnHttpRequestListener<ArrayList<CarBean>> listener) {
        // edgeNo is appended as is, without URL encoding. categoryId is fixed at 8, the same id
        // the group filter below looks for.
        String url = "https://app.homehub.example/system/smartHome/deviceGroups" + "?edgeNo=" + edgeNo + "&categoryId=8";
        ApiRequest.getInstace().getCall(context, url, new OnResponeListener() {
            @Override
            public void onFailure(int errorNo, String strMsg) {
                listener.onResult(-1, null, null);
            }

            @Override
            public void onSuccess(int code, String strResult) {
                try {
                    // Cleared before parsing, so each successful reply replaces the previous
                    // contents instead of adding to them.
                    cars.clear();
                    JSONObject rootObj = new JSONObject(strResult);
                    JSONArray groups = rootObj.getJSONArray("data");
                    ArrayList<CarBean> unbindCars = new ArrayList<>();
                    for(int i = 0; i < groups.length(); i++) {
                        JSONObject jsonObject = groups.getJSONObject(i);
                        int id = JsonUtils.validIntIsNull(jsonObject, "id");
                        // Groups with any other id are skipped entirely.
                        if (id == 8) {
                            JSONArray jsonArray = jsonObject.getJSONArray("list");
                            for (int j = 0; j < jsonArray.length(); j++) {
                                JSONObject json = jsonArray.getJSONObject(j);
                                CarBean carBean = new CarBean();
                                carBean.deviceId = JsonUtils.validIntIsNull(json, "deviceId");
                                carBean.status = JsonUtils.validIntIsNull(json, "status");
                                carBean.areaId = JsonUtils.validIntIsNull(json, "areaId");
                                carBean.categoryId = JsonUtils.validIntIsNull(json, "categoryId");
                                carBean.brandId = JsonUtils.validIntIsNull(json, "brandId");
                                carBean.deviceNo = JsonUtils.validStringIsNull(json, "deviceNo");
                                carBean.name = JsonUtils.validStringIsNull(json, "name");
                                carBean.icon = JsonUtils.validStringIsNull(json, "icon");
                                carBean.edgeNo = JsonUtils.validStringIsNull(json, "edgeNo");
                                carBean.areaName = JsonUtils.validStringIsNull(json, "areaName");
                                carBean.categoryName = JsonUtils.validStringIsNull(json, "categoryName");
                                carBean.brandName = JsonUtils.validStringIsNull(json, "brandName");
                                carBean.modelName = JsonUtils.validStringIsNull(json, "modelName");
                                carBean.protocol = JsonUtils.validStringIsNull(json, "protocol");
                                // Only entries whose brandName equals this literal are sorted;
                                // other brands in the group go into neither list.
                                if (carBean.brandName.equals("特斯拉")) {
                                    // cars with a carId are returned, the others are kept in cars
                                    if (carBean.protocol == null || new JSONObject(carBean.protocol).optString("carId").isEmpty()) {
                                        CarBiz.cars.add(carBean);
                                    } else {
                                        unbindCars.add(carBean);
                                    }
                                }
                            }
                        }
                    }
                    // Only the entries with a carId are returned; the others are reached through
                    // CarBiz.cars.
                    listener.onResult(0, null, unbindCars);
                } catch (Exception e) {
                    e.printStackTrace();
                    onFailure(-1, null);
                }
            }
        });
    }

    /**
     * A null deviceNo is left out of the body. The other values go in as given, and org.json drops
     * a key whose value is null.
     */
    public static void postTeslaInfo(final Context context, String edgeNo, String deviceNo, String modelName,
                                     String carId, String token, final OnHttpRequestListener<String> listener) {
        try {
            JSONObject params = new JSONObject();
            params.put("edgeNo", edgeNo);
            if (deviceNo != null) {
                params.put("deviceNo", deviceNo);
            }
            params.put("modelName", modelName);
            params.put("carId", carId);
            params.put("token", token);
            ApiRequest.getInstace().postJsonCall(context, "https://app.homehub.example/system/writeProperties/teslaProtocol", params, new OnResponeListener() {
                @Override
                public void onFailure(int errorNo, String strMsg) {
                    // Unlike most calls in these files, the transport error number and message are
                    // passed through.
                    listener.onResult(errorNo, strMsg, null);
                }

                @Override
                public void onSuccess(int code, String strResult) {
                    // The raw reply text is passed as the message with code 0; the server's own
                    // code is not checked.
                    listener.onResult(0, strResult, null);
                }
            });
        } catch (Exception e) {
            // Errors while building the body are only logged, and the listener is not called.
            e.printStackTrace();
        }
    }

}
