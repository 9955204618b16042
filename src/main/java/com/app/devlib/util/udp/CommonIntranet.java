/*
 * Holds message type names and the result codes that UDPSearcher passes to its callback.
 */
package com.app.devlib.util.udp;

/**
 * 局域网通信常量
 */
public class CommonIntranet {
    public static final String MSGTYPE_SEARCH = "search";
    public static final String MSGTYPE_ONLINE = "online";
    public static final String MSGTYPE_CONNECT = "connect";
    public static final String MSGTYPE_CONTROL = "control";
    /**
     * Reported together with the device list; -2 means no reply arrived before the timeout, and -1
     * means the socket never opened.
     */
    public static final int ERRORTYPE_NOERROR =0;
    public static final int ERRORTYPE_TIMEOUT =-2;
    public static final int ERRORTYPE_UNKNOWN =-1;


}
