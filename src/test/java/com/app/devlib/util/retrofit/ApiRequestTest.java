/*
 * Checks ApiRequest's token refresh, how it reports a failed transport, and TokenUtils' expiry
 * thresholds. setUp resets through Host and points ApiRequest at a backend base URL before each
 * test. Asynchronous answers land in a two-slot array. waitFor fills it by idling the main looper
 * in 50 ms steps with real sleeps, giving up after about 300 rounds.
 */
package com.app.devlib.util.retrofit;

import android.app.Application;
import android.os.Looper;

import com.app.devlib.biz.SystemBiz;
import com.app.devlib.models.AppVersionBean;
import com.app.devlib.util.SharedPrefUtils;
import com.app.ral.Host;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.net.ServerSocket;
import java.time.Duration;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

@RunWith(RobolectricTestRunner.class)
public class ApiRequestTest {
    private final Application app = RuntimeEnvironment.getApplication();

    @Before
    public void setUp() {
        Host.setUp();
        ApiRequest.getInstace().init(app, "https://backend.example/");
    }

    /** A token with 60 s or less left is refreshed by a login with the kept account before the request goes out. */
    @Test
    public void refreshesTokenNearExpiry() throws Exception {
        // The refresh login uses these static account fields.
        ApiRequest.username = "13800138000";
        ApiRequest.password = "123456";
        long now = System.currentTimeMillis() / 1000;
        SharedPrefUtils.saveData(app, "token", "stale");
        // Expiry exactly 60 s away, the edge that already counts as near expiry.
        SharedPrefUtils.saveLongData(app, "expire", now + 60);
        Object[] got = new Object[2];
        SystemBiz.appVersion(app, (code, msg, data) -> {
            got[0] = code;
            got[1] = data;
        });
        waitFor(got);
        assertEquals(0, got[0]);
        assertNotNull(got[1]); // the stale token would have been refused (401, no data)
        assertTrue(((AppVersionBean) got[1]).number > 0);
        assertNotEquals("stale", SharedPrefUtils.obtainData(app, "token", "stale"));
        long expire = SharedPrefUtils.obtainLongData(app, "expire", 0);
        // The new expiry lies about two hours ahead; the 100 s margin covers the time the request
        // itself takes.
        assertTrue(expire >= now + 7200 && expire <= now + 7300);
    }

    /** Nothing listening: reported through onSuccess as code -1 without data. */
    @Test
    public void transportFailureIsMinusOne() throws Exception {
        int port;
        // Binds a free port and releases it, so nothing listens there when the request goes out.
        try (ServerSocket s = new ServerSocket(0)) {
            port = s.getLocalPort();
        }
        Object[] got = new Object[2];
        ApiRequest.getInstace().requestGetCall(app, "https://127.0.0.1:" + port + "/system/launch/appVersion", false, null, new ApiRequest.OnResponeListener() {
            @Override
            public void onSuccess(int code, String data) {
                got[0] = code;
                // The prefix makes a null data show as "data: null", so it can be told apart from
                // no answer at all.
                got[1] = "data: " + data;
            }

            @Override
            public void onFailure(int code, String msg) {
                // A failure callback leaves a string in slot 0, which then fails the -1 check.
                got[0] = "onFailure";
                got[1] = msg;
            }
        });
        waitFor(got);
        assertEquals(-1, got[0]);
        assertEquals("data: null", got[1]);
    }

    /** No expiry saved, and just past the 60 s threshold (60 s itself: WelcomeTest). */
    @Test
    public void tokenExpiryBoundaries() {
        long now = System.currentTimeMillis() / 1000;
        // 0 stands for no saved expiry and is reported as -1.
        assertEquals(-1, TokenUtils.checkIsExpire(0));
        // 120 s ahead is past the 60 s threshold and gives 1.
        assertEquals(1, TokenUtils.checkIsExpire(now + 120));
    }

    private static void waitFor(Object[] got) throws InterruptedException {
        for (int i = 0; i < 300 && got[0] == null; i++) {
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(50));
            Thread.sleep(50);
        }
        assertNotNull("no answer", got[0]);
    }
}
