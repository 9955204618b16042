/*
 * Every public method funnels into show with a duration and gravity; show wraps the toast in a
 * runnable and runs it at once on the main thread, or posts it to a handler bound to the main
 * looper when called from any other thread.
 */
package com.app.devlib.util;

import android.content.Context;
import android.os.Handler;
import android.os.Looper;
import android.view.Gravity;
import android.widget.Toast;

/**
 * Toasts, shown on the main thread whatever thread asks.
 */
public class ToastUtils {
    /**
     * Built on the main looper when the class loads, so posts run on the main thread whichever
     * thread first uses the class.
     */
    private static final Handler handler = new Handler(Looper.getMainLooper());

    public static void toast(Context context, int resId) {
        show(context, context.getString(resId), Toast.LENGTH_SHORT, -1);
    }

    public static void toast(Context context, String text) {
        show(context, text, Toast.LENGTH_SHORT, -1);
    }

    public static void toastCenter(Context context, String text) {
        show(context, text, Toast.LENGTH_SHORT, Gravity.CENTER);
    }

    public static void showShort(Context context, CharSequence text) {
        show(context, text, Toast.LENGTH_SHORT, -1);
    }

    public static void showShort(Context context, CharSequence text, int gravity) {
        show(context, text, Toast.LENGTH_SHORT, gravity);
    }

    public static void showLong(Context context, CharSequence text) {
        show(context, text, Toast.LENGTH_LONG, -1);
    }

    public static void showLong(Context context, CharSequence text, int gravity) {
        show(context, text, Toast.LENGTH_LONG, gravity);
    }

    /**
     * gravity -1 keeps the system position.
     */
    private static void show(final Context context, final CharSequence text, final int duration, final int gravity) {
        // A null context shows nothing instead of failing.
        if (context == null) return;
        Runnable show = () -> {
            Toast toast = Toast.makeText(context, text, duration);
            // Both offsets are 0, so the toast sits exactly where the gravity puts it.
            if (gravity != -1) toast.setGravity(gravity, 0, 0);
            toast.show();
        };
        if (Looper.myLooper() == Looper.getMainLooper()) show.run();
        else handler.post(show);
    }
}
