package com.app.devlib.models;

/**
 * Latest published app version; number is compared with the installed version code.
 */
public class AppVersionBean {
    /**
     * Compare with Utils.obtainVersionCode, which gives 0 when the package lookup fails.
     */
    public int number;
    public String msg;
    public String downloadUrl;
}
