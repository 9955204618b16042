package com.app.devlib.models;

/**
 * A vehicle device; protocol holds its protocol description as JSON text.
 */
public class CarBean {
    public int deviceId;
    public String deviceNo;
    public String edgeNo;
    public String name;
    public String icon;
    public int status;
    public int areaId;
    public String areaName;
    public int brandId;
    public String brandName;
    public int categoryId;
    public String categoryName;
    public String modelName;
    /**
     * Kept as raw JSON text; parse it before reading any of its fields.
     */
    public String protocol;
}
