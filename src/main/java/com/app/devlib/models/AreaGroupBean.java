package com.app.devlib.models;

import com.app.devlib.base.BaseBean;
import com.app.devlib.base.BaseViewAdapter;

import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

/**
 * A room group (id, name, its rooms by area name) or a single room of it.
 */
public class AreaGroupBean extends BaseBean {
    public int id;
    public String name;
    /**
     * Group level: list holds the rooms, and areaMap groups the same rooms by area name.
     */
    public List<AreaGroupBean> list = new ArrayList<>();
    /**
     * LinkedHashMap, so areas iterate in the order they were added.
     */
    public Map<String, List<AreaGroupBean>> areaMap = new LinkedHashMap<>();

    /**
     * Room level: the fields from here on describe one room and its device.
     */
    public int deviceId;
    public String deviceNo;
    public String areaName;
    public String icon;
    public boolean power;
    public String temperature;
    public String humidity;
    public String totalElec;
    public int categoryId;
    public String categoryName;
    public String brandName;
    public String modelType;

    /**
     * The room tile showing this room, refreshed when the room changes.
     */
    public transient BaseViewAdapter.OnItemRefreshListener itemRefreshListener;

    public AreaGroupBean() {
    }

    public AreaGroupBean(int id, String name) {
        this.id = id;
        this.name = name;
    }
}
