package com.app.devlib.models;

import java.util.ArrayList;
import java.util.List;

/**
 * A smart-home device description: its properties, functions and events.
 */
public class DeviceBean {
    public String id;
    public String name;
    public String icon;
    /**
     * Left as Object because the JSON shape varies; cast or re-serialise before use.
     */
    public Object expands;
    public Object protocol;
    public ArrayList<PropertyBean> properties = new ArrayList<>();
    public List<Object> functions = new ArrayList<>();
    public List<Object> events = new ArrayList<>();
}
