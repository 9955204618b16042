/*
 * Current weather for one place, every reading kept as a String.
 */
package com.app.devlib.models;

public class WeatherBean {
    public String province;
    public String city;
    public String condition;
    public String icon;
    public String temp;
    public String humidity;
    public String pm25;
    public String aqiLevel;
}
