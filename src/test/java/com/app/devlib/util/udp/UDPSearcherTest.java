/*
 * Runs UDPSearcher twice against a box made of two datagram sockets. The Wi-Fi DHCP info is
 * shadowed so the searcher broadcasts to the loopback broadcast address. The box reads the
 * request, takes the reply port from it and answers with its id behind an "ID" prefix. The
 * searcher's callback hands results to the test thread through a blocking queue. The second search
 * has no box listening, so it must time out after about two seconds without a device list.
 */
package com.app.devlib.util.udp;

import android.app.Application;
import android.content.Context;
import android.net.DhcpInfo;
import android.net.wifi.WifiManager;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.net.DatagramPacket;
import java.net.DatagramSocket;
import java.net.InetSocketAddress;
import java.nio.charset.StandardCharsets;
import java.util.List;
import java.util.concurrent.BlockingQueue;
import java.util.concurrent.LinkedBlockingQueue;
import java.util.concurrent.TimeUnit;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/** Job 13: UDPSearcher finds a box by broadcast, here on a loopback network that stays on this machine. */
@RunWith(RobolectricTestRunner.class)
public class UDPSearcherTest {

    @Test
    public void findsTheAnsweringBoxAndTimesOutWhenNoneAnswers() throws Exception {
        Application app = RuntimeEnvironment.getApplication();
        DhcpInfo dhcp = new DhcpInfo();
        dhcp.ipAddress = 0x0100007F; // 127.0.0.1, first octet in the lowest byte as DhcpInfo holds it
        dhcp.netmask = 0x000000FF;   // 255.0.0.0
        shadowOf((WifiManager) app.getSystemService(Context.WIFI_SERVICE)).setDhcpInfo(dhcp);
        assertEquals("127.255.255.255", UDPSearcher.getBroadcastAddress(app).getHostAddress());

        // The callback can run on the searcher's own thread, so results pass through a thread-safe
        // queue that the test waits on in poll.
        BlockingQueue<Object[]> results = new LinkedBlockingQueue<>();
        // The box: hears the broadcast on port 8080 and answers from its own address's port 8080.
        try (DatagramSocket box = new DatagramSocket(new InetSocketAddress("127.255.255.255", 8080));
             DatagramSocket boxOut = new DatagramSocket(new InetSocketAddress("127.0.0.1", 8080))) {
            // The test fails after 5 s instead of hanging if no broadcast arrives.
            box.setSoTimeout(5000);
            new UDPSearcher().open(app, (code, obj) -> results.add(new Object[]{code, obj}));
            DatagramPacket request = new DatagramPacket(new byte[512], 512);
            box.receive(request);
            String text = new String(request.getData(), 0, request.getLength(), StandardCharsets.UTF_8);
            // The reply port follows the four-letter prefix, here 8192, which substring(4) takes
            // out below.
            assertEquals("PORT8192", text);
            Thread.sleep(200);
            byte[] answer = "IDEDGE0001".getBytes(StandardCharsets.UTF_8);
            boxOut.send(new DatagramPacket(answer, answer.length, request.getAddress(), Integer.parseInt(text.substring(4))));
        }
        // The box sockets are already closed; the result was queued by then, or it arrives within
        // the 10 s poll.
        Object[] found = results.poll(10, TimeUnit.SECONDS);
        assertEquals(CommonIntranet.ERRORTYPE_NOERROR, found[0]);
        List<?> devices = (List<?>) found[1];
        assertEquals(1, devices.size());
        UDPDevice device = (UDPDevice) devices.get(0);
        assertEquals("EDGE0001", device.getBoxid());
        assertEquals("127.0.0.1", device.getIp());
        assertEquals(8080, device.getPort());

        Thread.sleep(300); // the first search's socket closes right after its callback
        long start = System.currentTimeMillis();
        new UDPSearcher().open(app, (code, obj) -> results.add(new Object[]{code, obj}));
        Object[] none = results.poll(10, TimeUnit.SECONDS);
        assertEquals(CommonIntranet.ERRORTYPE_TIMEOUT, none[0]);
        assertNull(none[1]);
        // At least 1.9 s passed, so the timeout was not reported early.
        assertTrue(System.currentTimeMillis() - start >= 1900);
    }
}
