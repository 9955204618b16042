/*
 * Sets up the app's saved state from system properties, launches Welcome, and lets Host.run drive
 * the looper for a chosen time. It then finds any right-hand panel that is showing and renders the
 * window into one PNG, with that panel laid over the window's right edge. The properties must be
 * read and saved before the launch so that Welcome sees them when it starts.
 */
package com.app.ral;

import android.app.Activity;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.view.View;

import androidx.fragment.app.DialogFragment;
import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentActivity;

import com.app.devlib.base.RightDialogFragment;
import com.app.devlib.util.SharedPrefUtils;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.GraphicsMode;

import java.io.FileOutputStream;
import java.util.List;

/**
 * The start command's launcher (mvn -Pstart test, see README): runs the launcher activity Welcome
 * under Robolectric as a device would, lets the main looper run the app's own flow, then prints
 * which activity and right-hand panel are showing and writes target/start.png.
 */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class Start {
    @Test
    public void start() throws Exception {
        Host.setUp();
        String phone = System.getProperty("start.phone");
        if (phone != null) {
            Host.saveSignIn(phone, System.getProperty("start.password"));
        }
        // Boolean.getBoolean is true only when the property is set to "true", ignoring case; if
        // the property is absent or holds any other text, this block is skipped.
        if (Boolean.getBoolean("start.local")) {
            // Local mode: the controller stand-in behind the saved serial path, started on launch.
            Host.startController(null);
            SharedPrefUtils.saveData(RuntimeEnvironment.getApplication(), "save_serialport", Host.SERIAL);
            SharedPrefUtils.saveBooleanData(RuntimeEnvironment.getApplication(), "switch_serial", true);
            SharedPrefUtils.saveBooleanData(RuntimeEnvironment.getApplication(), "auto_login", true);
        }
        Activity activity = Robolectric.buildActivity(Welcome.class).setup().get();
        // start.seconds defaults to 15, which gives 15000 ms. Host.run hands back the activity on
        // screen at the end, which may no longer be Welcome.
        activity = Host.run(activity, Long.getLong("start.seconds", 15) * 1000);
        // The cast requires a FragmentActivity. panel is null when no right-hand dialog is
        // showing.
        RightDialogFragment panel = panel(((FragmentActivity) activity).getSupportFragmentManager().getFragments());
        System.out.println("Showing activity: " + activity.getClass().getName());
        System.out.println("Right-hand panel: " + (panel == null ? "none" : panel.getChildFragmentManager().getFragments()));
        View root = activity.getWindow().getDecorView();
        Bitmap bitmap = Bitmap.createBitmap(root.getWidth(), root.getHeight(), Bitmap.Config.ARGB_8888);
        Canvas canvas = new Canvas(bitmap);
        root.draw(canvas);
        if (panel != null) {
            View panelRoot = panel.getDialog().getWindow().getDecorView();
            // Shifts the panel so its right edge meets the window's right edge: a 1920-pixel
            // window and a 600-pixel panel draw the panel from x = 1320.
            canvas.translate(root.getWidth() - panelRoot.getWidth(), 0);
            panelRoot.draw(canvas);
        }
        try (FileOutputStream out = new FileOutputStream("target/start.png")) {
            bitmap.compress(Bitmap.CompressFormat.PNG, 100, out);
        }
        System.out.println("Window written to target/start.png");
    }

    /**
     * Searches depth-first and returns the first RightDialogFragment whose dialog exists and is
     * showing, or null if there is none. It descends only into fragments that are added.
     */
    private static RightDialogFragment panel(List<Fragment> fragments) {
        for (Fragment f : fragments) {
            if (f instanceof RightDialogFragment && ((DialogFragment) f).getDialog() != null && ((DialogFragment) f).getDialog().isShowing())
                return (RightDialogFragment) f;
            if (f.isAdded()) {
                RightDialogFragment child = panel(f.getChildFragmentManager().getFragments());
                if (child != null) return child;
            }
        }
        return null;
    }
}
