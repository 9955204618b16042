/*
 * Immutable record of one device that answered the search, built by the listener from the reply's
 * source address, its source port and the id that follows "ID".
 */
package com.app.devlib.util.udp;

public class UDPDevice {
    final int port;
    final String ip;
    final String boxid;

    public int getPort() {
        return port;
    }

    public String getIp() {
        return ip;
    }

    public String getBoxid() {
        return boxid;
    }

    public UDPDevice(int port, String ip, String boxid) {
        this.port = port;
        this.ip = ip;
        this.boxid = boxid;
    }

    @Override
    public String toString() {
        // The text labels boxid as sn.
        return "Device{" +
                "port=" + port +
                ", ip='" + ip + '\'' +
                ", sn='" + boxid + '\'' +
                '}';
    }
}
