/*
 * Checks, under Robolectric, what application start-up leaves behind and which lifecycle events
 * follow. The test compares the global application with App.instance, checks the default
 * uncaught-exception handler and the HTTP library's context, and then drives a Welcome activity
 * through setup, stop and restart. A Seen subscriber on the default EventBus records each
 * StringEvent title in order, so the assertion fixes both which events are posted and in what
 * order.
 */
package com.app.devlib.app;

import android.app.Application;

import com.app.devlib.event.StringEvent;
import com.app.devlib.util.CrashHandler;
import com.app.ral.Welcome;
import com.lzy.okgo.OkGo;

import org.greenrobot.eventbus.EventBus;
import org.greenrobot.eventbus.Subscribe;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;

import java.lang.reflect.Field;
import java.lang.reflect.Modifier;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;

/** Job 12: what App.onCreate sets up, and the foreground/background events of AppStateTracker. */
@RunWith(RobolectricTestRunner.class)
public class AppTest {

    public static class Seen {
        final List<String> titles = new ArrayList<>();

        @Subscribe
        public void on(StringEvent event) {
            titles.add(event.getTitle());
        }
    }

    @Test
    public void startUpPartsAndForegroundBackgroundEvents() throws Exception {
        Application app = RuntimeEnvironment.getApplication();
        assertSame(app, App.instance);
        // CrashHandler is the default handler, or the one Bugly's handler (installed after it) hands on to.
        Thread.UncaughtExceptionHandler handler = Thread.getDefaultUncaughtExceptionHandler();
        assertTrue(String.valueOf(handler), handler == CrashHandler.getInstance() || handsOnTo(handler, CrashHandler.getInstance()));
        assertSame(app, OkGo.getContext());

        Seen seen = new Seen();
        EventBus.getDefault().register(seen);
        try {
            ActivityController<Welcome> welcome = Robolectric.buildActivity(Welcome.class).setup();
            // Setup gives the first FOREGROUND; stopping should post BACKGROUND, and starting
            // again another FOREGROUND.
            welcome.pause().stop();
            welcome.start().resume();
            assertEquals(Arrays.asList(StringEvent.FOREGROUND, StringEvent.BACKGROUND, StringEvent.FOREGROUND), seen.titles);
        } finally {
            // Unregistered in finally, so a failed assertion does not leave the subscriber on the
            // shared default bus.
            EventBus.getDefault().unregister(seen);
        }
    }

    /**
     * Walks the handler's class and each superclass, reading every non-static field reflectively.
     * It returns true when a field holds exactly next, e.g. a wrapper that keeps the handler it
     * passes exceptions on to.
     */
    private static boolean handsOnTo(Object handler, Object next) throws IllegalAccessException {
        for (Class<?> c = handler.getClass(); c != null; c = c.getSuperclass()) {
            for (Field f : c.getDeclaredFields()) {
                f.setAccessible(true);
                if (!Modifier.isStatic(f.getModifiers()) && f.get(handler) == next) return true;
            }
        }
        return false;
    }
}
