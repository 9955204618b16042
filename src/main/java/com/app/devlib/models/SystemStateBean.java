/*
 * Plain data holder with no logic; airQualitys starts as an empty list, while runtime stays null
 * until set.
 */
package com.app.devlib.models;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;

/**
 * State of the central air system of a box.
 */
public class SystemStateBean {
    public String deviceNo;
    public int status;
    public boolean systemSwitch;
    public String mode;
    public String fanSpeed;
    public String scene;
    public Runtime runtime;
    public List<AirQualityBean> airQualitys = new ArrayList<>();

    public static class Runtime {
        /**
         * Boxed, so it can be null when unset, unlike false.
         */
        public Boolean enable;
        public List<Map<String, String>> list;
    }
}
