package com.app.devlib.util;

import android.content.Context;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;

import java.net.Inet4Address;
import java.net.InetAddress;
import java.net.NetworkInterface;
import java.util.Collections;

/**
 * The device's network address and connection type, sent with feedback.
 */
public class NetTools {
    private static final NetTools instance = new NetTools();

    public static NetTools getInstance() {
        return instance;
    }

    /**
     * First non-loopback IPv4 address of the device, or "" when there is none.
     */
    public String getIp(Context context) {
        try {
            // Interfaces come in system order, so with several addresses the one listed first
            // wins.
            for (NetworkInterface ni : Collections.list(NetworkInterface.getNetworkInterfaces())) {
                for (InetAddress address : Collections.list(ni.getInetAddresses())) {
                    // IPv6 addresses are skipped, so a device with only IPv6 gets "".
                    if (!address.isLoopbackAddress() && address instanceof Inet4Address) {
                        return address.getHostAddress();
                    }
                }
            }
        } catch (Exception e) {
            // Any failure, including a null interface list, ends in "".
            e.printStackTrace();
        }
        return "";
    }

    /**
     * "WIFI", "MOBILE", "ETHERNET", ... or "NONE" when not connected.
     */
    public String getNetType(Context context) {
        ConnectivityManager cm = (ConnectivityManager) context.getSystemService(Context.CONNECTIVITY_SERVICE);
        // Both the service and the active network may be missing; each case gives "NONE".
        NetworkInfo info = cm == null ? null : cm.getActiveNetworkInfo();
        return info == null || !info.isConnected() ? "NONE" : info.getTypeName();
    }
}
