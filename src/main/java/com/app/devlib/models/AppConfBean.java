package com.app.devlib.models;

/**
 * Web pages linked from the "me" screens.
 */
public class AppConfBean {
    /**
     * Each URL may be null when the configuration leaves it out.
     */
    public String aboutUsUrl;
    public String helpUrl;
    public String appIntroUrl;
}
