package com.app.devlib.models;

/**
 * Plain server answer: code 0 is success.
 */
public class HttpResultBean {
    public int code;
    public String msg;
    /**
     * data stays raw text; parse it according to the request that was made.
     */
    public String data;
}
