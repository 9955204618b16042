package com.app.devlib.models;

import com.app.devlib.base.BaseBean;

/**
 * A home gateway; status 2 means offline.
 */
public class BoxBean extends BaseBean {
    public String edgeNo;
    public String name;
    /**
     * Only the value 2 is given a meaning here: offline.
     */
    public int status;
}
