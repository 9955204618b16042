/*
 * Receives the search result once, as a CommonIntranet code plus a device list or null.
 */
package com.app.devlib.util.udp;

public interface UDPSearchCallback {
    void onSearchedCallback(int code, Object obj);
}
