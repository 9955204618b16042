/*
 * Builds and parses the text messages of the LAN search: a listening port written after "PORT",
 * and a device id written after "ID".
 */
package com.app.devlib.util.udp;

public class Ciphertext {
    private static final String PORT_HEADER = "PORT";

    public static String buildWithPort(int port) {
        return PORT_HEADER + port;
    }

    public static int parsePort(String data) {
        // For example "PORT8192" gives 8192 and other text gives -1; a non-numeric tail throws
        // NumberFormatException.
        if (data.startsWith(PORT_HEADER))
            return Integer.parseInt(data.substring(4));
        return -1;
    }


    private static final String SN_HEADER = "ID";

    public static String buildWithSn(String sn) {
        return SN_HEADER + sn;
    }

    public static String parseSn(String data) {
        // "IDabc" gives "abc", and null data throws NullPointerException from startsWith.
        if (data.startsWith(SN_HEADER))
            return data.substring(2);
        return null;
    }

}
