package com.app.devlib.models;

import com.app.devlib.base.BaseBean;

/**
 * One selectable mode: key names it, value is written to the device, text is shown.
 */
public class ModeEleBean extends BaseBean {
    public String key;
    /**
     * Sent to the device as it is; text is only for display.
     */
    public String value;
    public String text;
}
