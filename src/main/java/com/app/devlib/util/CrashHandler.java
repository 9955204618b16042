/*
 * A single shared handler that init installs as the process-wide default uncaught-exception
 * handler; each crash is logged with its thread name and then passed to the handler it replaced.
 */
package com.app.devlib.util;

import android.content.Context;
import android.util.Log;

/**
 * Logs uncaught exceptions, then hands them on to the handler that was installed before.
 */
public class CrashHandler implements Thread.UncaughtExceptionHandler {
    private static final String TAG = "CrashHandler";
    private static final CrashHandler instance = new CrashHandler();
    private Thread.UncaughtExceptionHandler defaultHandler;

    public static CrashHandler getInstance() {
        return instance;
    }

    public void init(Context context) {
        // Guards against a second install: otherwise defaultHandler would become this, and
        // forwarding would call itself forever.
        if (Thread.getDefaultUncaughtExceptionHandler() != this) {
            defaultHandler = Thread.getDefaultUncaughtExceptionHandler();
            Thread.setDefaultUncaughtExceptionHandler(this);
        }
    }

    @Override
    public void uncaughtException(Thread thread, Throwable e) {
        Log.e(TAG, "uncaught exception in " + thread.getName(), e);
        if (defaultHandler != null) {
            defaultHandler.uncaughtException(thread, e);
        }
    }
}
