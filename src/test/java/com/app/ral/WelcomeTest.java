package com.app.ral;

import android.app.Activity;
import android.app.Application;
import android.os.Looper;
import android.widget.TextView;

import com.app.devlib.service.LocalControlService;
import com.app.devlib.util.SharedPrefUtils;
import com.app.ral.login.LoginActivity;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.time.Duration;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

@RunWith(RobolectricTestRunner.class)
public class WelcomeTest {
    private final Application app = RuntimeEnvironment.getApplication();

    @Before
    public void setUp() {
        Host.setUp();
    }

    /** A saved auto-login account the backend accepts reaches the main screen; a rejected one the login screen. */
    @Test
    public void autoLoginWithSavedAccount() throws Exception {
        SharedPrefUtils.saveData(app, "token", "old");
        long now = System.currentTimeMillis() / 1000;
        // This signs in with the saved account, so the old token must be replaced.
        assertEquals(MainActivity.class, Host.signedIn("13800138000", "123456").getClass());
        assertNotEquals("old", SharedPrefUtils.obtainData(app, "token", "old"));
        long expire = SharedPrefUtils.obtainLongData(app, "expire", 0);
        // expire is in seconds. With now = 1000, it must lie between 8200 and 8300, which is two
        // hours ahead with 100 s of slack.
        assertTrue(expire >= now + 7200 && expire <= now + 7300);

        // Rejected although the token saved just now is still valid.
        SharedPrefUtils.saveData(app, "password", "000000");
        Activity activity = run(Robolectric.buildActivity(Welcome.class).setup().get(), LoginActivity.class);
        assertEquals(LoginActivity.class, activity.getClass());
    }

    /** The countdown runs out or a tap skips it; then the token expiry of a sign-in decides main vs login. */
    @Test
    public void countdownTapAndExpiry() throws Exception {
        Host.signedIn("13800138000", "123456");
        long now = System.currentTimeMillis() / 1000;
        // Only created, so the looper delivers no network answer before the countdown or the tap.
        Welcome welcome = Robolectric.buildActivity(Welcome.class).create().get();
        TextView pass = welcome.findViewById(R.id.pass_tv);
        // idle() runs only what is due now without moving the clock, so the first countdown text
        // is still showing.
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals("3秒后跳转", pass.getText().toString());
        // Advancing the looper clock by 3 s runs the countdown out.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(3));
        assertEquals(MainActivity.class.getName(), shadowOf(welcome).getNextStartedActivity().getComponent().getClassName());

        // 60 s or less left counts as expired.
        SharedPrefUtils.saveLongData(app, "expire", now + 60);
        welcome = Robolectric.buildActivity(Welcome.class).create().get();
        // The tap skips the countdown, so no clock advance is needed before the expiry check.
        welcome.findViewById(R.id.pass_tv).performClick();
        assertEquals(LoginActivity.class.getName(), shadowOf(welcome).getNextStartedActivity().getComponent().getClassName());
        assertTrue(welcome.isFinishing());
    }

    /** Serial-mode auto-login: a tap before the five seconds leaves; the timer then opens nothing more. */
    @Test
    public void serialAutoStartTapLeavesOnce() throws Exception {
        Host.newLocalControlService();
        Host.saveSignIn("13800138000", "123456");
        SharedPrefUtils.saveBooleanData(app, "switch_serial", true);
        SharedPrefUtils.saveData(app, "save_serialport", "/nonexistent/ttyWelcome");
        Welcome welcome = Robolectric.buildActivity(Welcome.class).setup().get();
        // The serial port is opened off the main thread, so this waits in real time while draining
        // the looper.
        idle(1500);
        welcome.findViewById(R.id.pass_tv).performClick();
        assertNotNull(shadowOf(welcome).getNextStartedActivity());
        // This waits past the five-second timer. getNextStartedActivity consumes the start it
        // returns, so null here means the timer started no second activity.
        idle(5000);
        assertNull(shadowOf(welcome).getNextStartedActivity());
        LocalControlService.get().close();
    }

    /** Runs the main looper for the given real time without following started activities. */
    private static void idle(long millis) throws InterruptedException {
        // Polling every 50 ms runs work posted from other threads soon after it arrives.
        for (long end = System.currentTimeMillis() + millis; System.currentTimeMillis() < end; Thread.sleep(50))
            shadowOf(Looper.getMainLooper()).idle();
    }

    /**
     * Runs up to 15 s in 200 ms steps until the top activity is an instance of until. On timeout
     * it returns whatever is showing, so the caller must assert the class.
     */
    private static Activity run(Activity activity, Class<?> until) throws InterruptedException {
        long end = System.currentTimeMillis() + 15000;
        while (!until.isInstance(activity) && System.currentTimeMillis() < end) activity = Host.run(activity, 200);
        return activity;
    }
}
