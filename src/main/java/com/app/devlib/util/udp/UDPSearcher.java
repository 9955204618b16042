/*
 * Finds devices on the local network over UDP. open starts a listener thread bound to port 8192,
 * then a second thread broadcasts "PORT8192" to port 8080 so that devices know where to reply. The
 * listener adds each reply that begins with "ID" to a list, and stops when a receive waits 2
 * seconds with no datagram or any other exception ends the loop. It then reports once through the
 * callback. The broadcast target comes from the hotspot check or from the Wi-Fi DHCP info.
 */
package com.app.devlib.util.udp;

import android.content.Context;
import android.net.DhcpInfo;
import android.net.wifi.WifiManager;

import java.io.IOException;
import java.lang.reflect.InvocationTargetException;
import java.lang.reflect.Method;
import java.net.DatagramPacket;
import java.net.DatagramSocket;
import java.net.InetAddress;
import java.net.UnknownHostException;
import java.util.ArrayList;
import java.util.List;

public class UDPSearcher {
    /**
     * Advertised in the request and bound by the listener, so both always use the same value.
     */
    private static final int LISTEN_PORT = 8192;

    /**
     * Returns at once without joining either thread, and the result arrives later on the listener
     * thread. If the broadcast fails, the failure is only printed, and the listener still runs
     * until it times out. A second call while a listener still holds the port fails to bind, so
     * that call reports -1.
     */
    public void open(final Context context, UDPSearchCallback callback) {
        new Listener(LISTEN_PORT, callback).start();
        new Thread() {
            @Override
            public void run() {
                try {
                    sendBroadcast(context);
                } catch (Exception e) {
                    e.printStackTrace();
                }
            }
        }.start();
    }

    /**
     * Sends one datagram from an unbound temporary socket; the finally block closes the socket
     * even when address lookup or send throws.
     */
    private static void sendBroadcast(Context context) throws IOException {
        System.out.println("UDPSearcher::sendBroadcast started.");

        DatagramSocket ds = new DatagramSocket();
        try {
            // The payload is "PORT8192", encoded with the platform default charset.
            byte[] requestData = Ciphertext.buildWithPort(LISTEN_PORT).getBytes();
            DatagramPacket requestPacket = new DatagramPacket(requestData, requestData.length);
            requestPacket.setAddress(getBroadcastAddress(context));
            // Requests go to fixed port 8080, while replies are expected on LISTEN_PORT.
            requestPacket.setPort(8080);
            //若要发送广播信息，必须ds.setBroadcast为true
            ds.setBroadcast(true);
            ds.send(requestPacket);
        } finally {
            ds.close();
        }
        System.out.println("UDPSearcher::sendBroadcast finished.");
    }

    //获取广播地址
    public static InetAddress getBroadcastAddress(Context context) throws UnknownHostException {
        // In hotspot mode a fixed broadcast address is used, without reading the DHCP info.
        if (isWifiApEnabled(context)) {
            return InetAddress.getByName("192.168.43.255");
        }
        WifiManager wifiManager = (WifiManager) context.getSystemService(Context.WIFI_SERVICE);
        DhcpInfo dhcp = wifiManager.getDhcpInfo();
        if (dhcp == null) {
            return InetAddress.getByName("255.255.255.255");
        }
        int broadcast = (dhcp.ipAddress & dhcp.netmask) | ~dhcp.netmask;
        byte[] quads = new byte[4];
        for (int k = 0; k < 4; k++)
            quads[k] = (byte) ((broadcast >> k * 8) & 0xFF);
        return InetAddress.getByAddress(quads);
    }
    // 检测是否是热点模式
    protected static Boolean isWifiApEnabled(Context context) {
        // Looks the method up by reflection at run time; if the lookup or the call fails, the
        // error is printed and false is returned.
        try {
            WifiManager manager = (WifiManager) context
                    .getSystemService(Context.WIFI_SERVICE);
            Method method = manager.getClass().getMethod("isWifiApEnabled");
            return (Boolean) method.invoke(manager);
        } catch (NoSuchMethodException e) {
            e.printStackTrace();
        } catch (IllegalAccessException | IllegalArgumentException | InvocationTargetException e) {
            e.printStackTrace();
        }
        return false;
    }

    /**
     * Thread that binds the listen port, collects replies and delivers the one callback when its
     * receive loop ends.
     */
    private static class Listener extends Thread {
        /**
         * Replies are appended in arrival order, so a device that answers twice appears twice.
         */
        private final List<UDPDevice> udpDevices = new ArrayList<>();
        private UDPSearchCallback callback;
        /**
         * Checked before each receive; once it is set, the loop does not wait for another
         * datagram.
         */
        private boolean done = false;
        /**
         * Null before the bind succeeds and again after close; the catch block uses this to choose
         * between -1 and -2.
         */
        private DatagramSocket ds = null;
        private final int listenPort;

        public Listener(int listenPort, UDPSearchCallback callback) {
            this.listenPort = listenPort;
            this.callback = callback;
        }

        @Override
        public void run() {
            // This thread has no Runnable target, so the call does nothing.
            super.run();
            try {
                ds = new DatagramSocket(listenPort);
                // The 2000 ms limit applies to each receive, so the search lasts until 2 seconds
                // pass with no datagram.
                ds.setSoTimeout(2000);//socketServer超时设置
                while (!done) {
                    // A fresh 512-byte buffer each round means a longer datagram is cut to 512
                    // bytes.
                    byte[] bytes = new byte[512];
                    DatagramPacket packet = new DatagramPacket(bytes, bytes.length);
                    ds.receive(packet);
                    String ip = packet.getAddress().getHostAddress();
                    int port = packet.getPort();
                    int length = packet.getLength();
                    byte[] data = packet.getData();
                    // Only the received length is decoded, using the default charset.
                    String receive = new String(data, 0, length);
                    System.out.println("UDPSearcher::receive form ip:" + ip + ",port:" + port + ",data:" + receive);
                    String sn = Ciphertext.parseSn(receive);
                    if (sn != null) {
                        // The port stored is the reply's source port, not the listen port.
                        UDPDevice device = new UDPDevice(port, ip, sn);
                        udpDevices.add(device);
                        System.out.println("UDPSearcher::UDPDevice:" + device.toString());
                    }
                }
            } catch (Exception e) {
                // Any exception lands here, including the timeout and a bind failure, which leaves
                // ds null and is reported as unknown. The callback runs on this listener thread,
                // and only once.
                if (udpDevices.size() > 0) {
                    // With at least one device found, the code is 0 and the callback gets the
                    // listener's own list, not a copy.
                    if (callback != null)
                        callback.onSearchedCallback(CommonIntranet.ERRORTYPE_NOERROR, udpDevices);
                } else {
                    // Because getUDPDevicesAndClose sets ds to null, ending the search that way
                    // with no devices also reports -1.
                    if (callback != null)
                        callback.onSearchedCallback(ds == null ? CommonIntranet.ERRORTYPE_UNKNOWN : CommonIntranet.ERRORTYPE_TIMEOUT, null);

                }

            } finally {
                // Releases the port so that a later open can bind it again.
                close();
            }
            System.out.println("UDPSearcher listener finished.");
        }

        /**
         * Can be called more than once; after the first call ds is null and nothing happens.
         */
        private void close() {
            if (ds != null) {
                ds.close();
                ds = null;
            }
        }

        /**
         * Sets done and closes the socket, which makes a blocked receive throw; run then delivers
         * its callback, and this method returns the same list.
         */
        List<UDPDevice> getUDPDevicesAndClose() {
            done = true;
            close();
            return udpDevices;
        }
    }
}
