/*
 * Plain data holder with five public string fields and no behaviour.
 */
package com.app.devlib.models;

import com.app.devlib.base.BaseBean;

public class AirQualityBean extends BaseBean {
    public String icon;
    public String key;
    public String value;
    public String name;
    public String unit;
}
