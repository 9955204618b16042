/*
 * Data holder for one device's area detail. It carries readings, setpoint and wind-speed settings,
 * a runtime block and the supported modes, plus one helper that formats a temperature by tempSet's
 * unit.
 */
package com.app.devlib.models;

import android.text.TextUtils;

import com.app.devlib.base.BaseBean;

import java.util.HashMap;
import java.util.List;
import java.util.Map;

public class AreaDetailBean extends BaseBean{
    public int deviceId;
    public String deviceNo;
    public String name;
    public String temperature;
    public String switchValue;
    public String humidity;
    public String tempConOffset;
    public TempSetBean tempSet;
    public WindSpeedSetBean windSpeedSet;
    public String coEquipType;
    public String heEquipType;

    public String switchTrueValue;
    public String switchFalseValue;

    public static class Runtime{
        public Boolean enable;
        public List<Map<String, String>> list;
    }
    public Runtime runtime;


    // 支持的模式列表
    public List<ModeEleBean> modeEleList;
    public ModeEleBean mode;
    /**
     * Starts as an empty map rather than null, so lookups work before anything fills it.
     */
    public Map<String, ModeEleBean> modeEleMap = new HashMap<>();

    /**
     * Returns "" when tempSet or its unit is missing. Unit "int" truncates toward zero, so 23.7
     * gives "23". Any other unit keeps the float text, so 23.7 gives "23.7".
     */
    public String getTempByUnit(float value) {
        String temp = "";
        if (tempSet != null && !TextUtils.isEmpty(tempSet.unit)) {
            switch (tempSet.unit) {
                case "int":
                    temp = String.valueOf((int)value);
                    break;

                default:
                    temp = String.valueOf(value);
                    break;
            }
        }
        return temp;
    }
}
