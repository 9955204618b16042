package com.app.devlib.models;

import com.google.gson.internal.LinkedTreeMap;

/**
 * Current property values of a smart-home device, by property id.
 */
public class StatusBean {
    /**
     * Keyed by PropertyBean.id; values keep the JSON types Gson gave them.
     */
    public LinkedTreeMap<String, Object> properties;
    public Object protocol;
}
