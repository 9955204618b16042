/*
 * Tests how the idle-lock countdown of CBaseActivity screens works with the MQTT disconnect alert.
 * The tests drive the app by posting string events to the default EventBus and idling the main
 * looper. They read the private timer field by reflection, where null means no countdown is
 * running. Each test signs in through Host and then takes the activities of earlier tests off the
 * bus, so only the screens under test react to the events. The first test covers touches, locking
 * and unlocking over an open alert; the second covers which screen owns the lock and the alert
 * across pause, resume and destroy.
 */
package com.app.ral;

import android.app.Activity;
import android.app.Dialog;
import android.content.ContextWrapper;
import android.os.Looper;
import android.os.SystemClock;
import android.view.MotionEvent;

import com.app.ral.views.dialogs.LockScreenDialog;
import com.app.ral.views.dialogs.MqttDisDialog;

import org.greenrobot.eventbus.EventBus;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowDialog;

import java.lang.reflect.Field;
import java.util.ArrayList;
import java.util.Map;
import java.util.Timer;

import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNotSame;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/** Job 10: the idle lock of CBaseActivity screens, over the MQTT disconnect alert. */
@RunWith(RobolectricTestRunner.class)
public class CBaseActivityTest {

    @Before
    public void setUp() {
        Host.setUp();
    }

    @Test
    public void idleLockCoversTheDisconnectAlertAndUnlockRestartsTheCountdown() throws Exception {
        Activity main = Host.signedIn("13800138000", "123456");
        // Only this MainActivity stays subscribed; older screens would otherwise also answer the
        // posted events, and the latest dialog could belong to one of them.
        forgetOtherSubscribers(main);
        Field timer = CBaseActivity.class.getDeclaredField("timer");
        timer.setAccessible(true);

        // A touch holds the countdown while the finger is down and starts it afresh on release.
        Timer armed = (Timer) timer.get(main);
        assertNotNull(armed);
        main.dispatchTouchEvent(touch(MotionEvent.ACTION_DOWN));
        assertNull(timer.get(main));
        main.dispatchTouchEvent(touch(MotionEvent.ACTION_UP));
        // The release arms a new Timer object, because a cancelled java.util.Timer cannot be
        // scheduled again.
        assertNotSame(armed, timer.get(main));
        assertNotNull(timer.get(main));

        post("reconnect"); // no alert left over from earlier tests
        post("disconnect");
        Dialog alert = ShadowDialog.getLatestDialog();
        assertTrue(alert instanceof MqttDisDialog && alert.isShowing());

        // The countdown runs out: the timer ends itself, then posts "lockScreen".
        ((Timer) timer.get(main)).cancel();
        // Cancelling first keeps the real timer from posting a second lockScreen later. Nulling
        // the field means the non-null check after the unlock can only pass if unlocking armed a
        // fresh countdown.
        timer.set(main, null);
        post("lockScreen");
        Dialog lock = ShadowDialog.getLatestDialog();
        assertTrue(lock instanceof LockScreenDialog && lock.isShowing());
        assertFalse(alert.isShowing());

        lock.findViewById(R.id.lock_layout).performClick();
        // Lets any work the click queued on the main looper run before the dialogs are checked.
        shadowOf(Looper.getMainLooper()).idle();
        assertFalse(lock.isShowing());
        assertNotNull(timer.get(main));
        Dialog back = ShadowDialog.getLatestDialog();
        assertTrue(back instanceof MqttDisDialog && back.isShowing());
    }

    @Test
    public void lockShowsInFrontPauseStopsItsCountdownDestroyClosesTheAlert() throws Exception {
        Host.signedIn("13800138000", "123456");
        // Passing null drops every activity, the signed-in one included, so only the two screens
        // built below receive events.
        forgetOtherSubscribers(null);
        Field timer = CBaseActivity.class.getDeclaredField("timer");
        timer.setAccessible(true);
        // The back screen ends stopped and the front one resumed, so the lock must attach to the
        // front one.
        ActivityController<MainActivity> back = Robolectric.buildActivity(MainActivity.class).setup().pause().stop();
        ActivityController<MainActivity> front = Robolectric.buildActivity(MainActivity.class).setup();
        post("reconnect");
        post("lockScreen");
        Dialog lock = Host.shown(LockScreenDialog.class);
        // The dialog's context wraps the activity it was created for, which shows the lock belongs
        // to the resumed screen.
        assertSame(front.get(), ((ContextWrapper) lock.getContext()).getBaseContext());

        // Paused while locked: no countdown runs until the screen resumes.
        front.pause();
        shadowOf(Looper.getMainLooper()).idle();
        assertFalse(lock.isShowing());
        // Pausing dismisses the lock and clears the countdown; resuming arms a new one.
        assertNull(timer.get(front.get()));
        front.resume();
        assertNotNull(timer.get(front.get()));

        // Destroyed while its disconnect alert shows: the next screen still gets the alert.
        back.destroy();
        post("disconnect");
        Dialog alert = Host.shown(MqttDisDialog.class);
        assertNotNull(alert);
        front.pause().stop().destroy();
        shadowOf(Looper.getMainLooper()).idle();
        Robolectric.buildActivity(MainActivity.class).setup();
        post("disconnect");
        // The second disconnect must show a new alert, not leave the destroyed screen's instance
        // standing in for it.
        assertNotSame(alert, Host.shown(MqttDisDialog.class));
        assertNotNull(Host.shown(MqttDisDialog.class));
    }

    /**
     * Idling after the post runs delivery to main-thread subscribers before the caller's checks.
     */
    private static void post(String event) {
        EventBus.getDefault().post(event);
        shadowOf(Looper.getMainLooper()).idle();
    }

    private static MotionEvent touch(int action) {
        long now = SystemClock.uptimeMillis();
        // A single pointer at (100, 100) with down time and event time both now and no meta state.
        return MotionEvent.obtain(now, now, action, 100, 100, 0);
    }

    /** Activities of earlier tests in this JVM are never destroyed and stay on the static bus; they leave it, their countdowns stopped. */
    private static void forgetOtherSubscribers(Activity keep) throws Exception {
        Field f = EventBus.class.getDeclaredField("typesBySubscriber");
        f.setAccessible(true);
        // The keys are copied first because unregister removes entries from this map while the
        // loop walks it.
        for (Object s : new ArrayList<>(((Map<?, ?>) f.get(EventBus.getDefault())).keySet()))
            if (s instanceof Activity && s != keep) {
                EventBus.getDefault().unregister(s);
                // Without this, the dropped screen's countdown could still post lockScreen later.
                Host.stopLockCountdown(s);
            }
    }
}
