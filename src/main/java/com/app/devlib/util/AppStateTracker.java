/*
 * Counts started activities in one lifecycle callback registered on the application: the count
 * rising from 0 reports foreground, and falling back to 0 reports background. Only the start and
 * stop events matter; the other callbacks are left empty.
 */
package com.app.devlib.util;

import android.app.Activity;
import android.app.Application;
import android.os.Bundle;

/**
 * Tells when the app goes to the foreground (first activity started) or the background (last
 * activity stopped).
 */
public class AppStateTracker {

    public interface AppStateChangeListener {
        void appTurnIntoForeground();

        void appTurnIntoBackGround();
    }

    public static void track(Application application, final AppStateChangeListener listener) {
        application.registerActivityLifecycleCallbacks(new Application.ActivityLifecycleCallbacks() {
            // Activities currently started; it lives inside this callback object, so each track
            // call keeps its own count.
            private int started;

            @Override
            public void onActivityStarted(Activity activity) {
                if (started++ == 0) listener.appTurnIntoForeground();
            }

            @Override
            public void onActivityStopped(Activity activity) {
                // Pre-decrement tests the new value; when one activity opens another, the new one
                // starts before the old stops, so the count goes 1, 2, 1 without reaching 0.
                if (--started == 0) listener.appTurnIntoBackGround();
            }

            @Override
            public void onActivityCreated(Activity activity, Bundle savedInstanceState) {}

            @Override
            public void onActivityResumed(Activity activity) {}

            @Override
            public void onActivityPaused(Activity activity) {}

            @Override
            public void onActivitySaveInstanceState(Activity activity, Bundle outState) {}

            @Override
            public void onActivityDestroyed(Activity activity) {}
        });
    }
}
