package com.app.devlib.models;

import com.google.gson.internal.LinkedTreeMap;

/**
 * One property of a smart-home device; dataType describes its type ("type", "elements", ...).
 */
public class PropertyBean {
    public String id;
    public String name;
    public String accessMode;
    public String remark;
    /**
     * Keys such as "type" and "elements" vary by property; read them with null checks.
     */
    public LinkedTreeMap<String, Object> dataType;
    public Object expands;
    public Object value;
}
