package com.app.devlib.models;

/**
 * One row of the area table (assets sys_address.json) used for local-mode weather.
 */
public class WeatherInfo {
    public String id;
    public String province;
    public String city;
    public String district;
    public String area_en;
    /**
     * Snake_case names match the keys of the sys_address.json rows.
     */
    public String city_id;
}
