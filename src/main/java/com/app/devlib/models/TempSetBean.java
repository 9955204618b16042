package com.app.devlib.models;

/**
 * Temperature setting of a room: range, step, unit ("int" for whole degrees) and value.
 */
public class TempSetBean {
    public String type;
    public String unit;
    /**
     * Numbers are held as strings; parse min, max, step and value before any arithmetic.
     */
    public String min;
    public String max;
    public String step;
    public String value;
}
