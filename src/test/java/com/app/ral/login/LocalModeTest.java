/*
 * Runs the local-control path against the controller that Host.startController provides, reading
 * its register values from a JSON state file. It covers sign-in through the login screen, the home
 * controls, room tiles and room details, plus a bad serial path and auto sign-in from Welcome. The
 * helpers act as a user would: they find views across every window by class, text or id, and tap
 * them. until drives the app through Host.run and keeps the activity field on whichever screen is
 * current, so text and background read the screen now showing.
 */
package com.app.ral.login;

import android.app.Activity;
import android.app.Application;
import android.app.Application.ActivityLifecycleCallbacks;
import android.graphics.Color;
import android.os.Bundle;
import android.os.Looper;
import android.os.SystemClock;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;
import android.widget.SeekBar;
import android.widget.TextView;

import com.androidkun.xtablayout.XTabLayout;
import com.app.devlib.service.LocalControlService;
import com.app.devlib.util.SharedPrefUtils;
import com.app.ral.Host;
import com.app.ral.MainActivity;
import com.app.ral.R;
import com.app.ral.Welcome;

import org.json.JSONObject;
import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowToast;

import java.io.File;
import java.lang.reflect.Field;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

import static java.nio.charset.StandardCharsets.UTF_8;
import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

/** Jobs 3 and 11: local-control sign-in on the login screen, then the screens driving the controller stand-in. */
@RunWith(RobolectricTestRunner.class)
public class LocalModeTest {
    private Activity activity;

    @Before
    public void setUp() throws Exception {
        Host.setUp();
        Host.newLocalControlService();
    }

    /**
     * Runs after each test, whether it passes or fails, closing the service and stopping the
     * controller before the next test.
     */
    @After
    public void tearDown() throws Exception {
        LocalControlService.get().close();
        Host.stopController();
    }

    @Test
    public void localSignInShowsTheControllerAndDrivesIt() throws Exception {
        // The returned file holds the controller's registers as JSON keyed by address, which reg
        // reads.
        File state = Host.startController(null);
        // From the launcher (which also takes the screen size the layouts scale by) to the login screen.
        activity = Robolectric.buildActivity(Welcome.class).setup().get();
        // Each shown call waits until that view is on screen. The dialog's edit text takes the
        // serial path, and tapping 确定 confirms it.
        tap(shown(View.class, null, R.id.localcontrol_layout));
        shown(EditText.class, null, View.NO_ID).setText(Host.SERIAL);
        tap("确定");
        activity.findViewById(R.id.localcontrol_switch_layout).performClick();
        activity.findViewById(R.id.login_btn).performClick();
        View bar = shown(SeekBar.class, null, R.id.windspeed_seekbar);
        // The touch positions below use the bar's width, so the layout must have measured the bar
        // first.
        until(() -> bar.getWidth() > 0);

        // Home: weather, air quality, mode, fan and scene as the controller holds them.
        assertEquals(MainActivity.class, activity.getClass());
        assertEquals("26°", text(R.id.weather_tv));
        assertEquals("多云", text(R.id.weather_desc_tv));
        assertEquals("浙江·西湖", text(R.id.local_tv));
        assertEquals("62%", text(R.id.humidity_tv));
        assertEquals("35μg/m³", text(R.id.pm_tv));
        assertEquals("良", text(R.id.air_tv));
        // find throws when a text is absent, so this loop asserts that each text is shown.
        for (String s : new String[]{"温度", "24.6", "湿度", "52.3", "Co2浓度", "640", "TVOC等级", "TVOC浓度", "120", "PM2.5浓度", "18"})
            find(TextView.class, s, View.NO_ID);
        assertEquals(Color.WHITE, find(TextView.class, "制冷", View.NO_ID).getCurrentTextColor());
        assertEquals("中速风", text(R.id.windspeed_tv));
        assertEquals(1, ((SeekBar) bar).getProgress());
        assertEquals(R.mipmap.intelligent_mode_on, background(R.id.intelligent_img));

        // Home controls: heating (confirmed), high fan on the seek bar, leave home.
        tap("制热");
        tap("确定");
        // A press and release one pixel inside the right end of the bar select the top fan level.
        touch(bar, MotionEvent.ACTION_DOWN, bar.getWidth() - 1);
        touch(bar, MotionEvent.ACTION_UP, bar.getWidth() - 1);
        activity.findViewById(R.id.leave_home_mode).performClick();
        // until gives up silently after 20 s, so the assertion below checks the registers again to
        // report which one is wrong.
        until(() -> reg(state, 2) == 1 && reg(state, 3) == 2 && reg(state, 4) == 1
                && find(TextView.class, "制热", View.NO_ID).getCurrentTextColor() == Color.WHITE);
        assertEquals(List.of(1, 1, 2, 1), List.of(reg(state, 1), reg(state, 2), reg(state, 3), reg(state, 4)));
        assertEquals(Color.WHITE, find(TextView.class, "制热", View.NO_ID).getCurrentTextColor());
        assertEquals("高速风", text(R.id.windspeed_tv));
        assertEquals(R.mipmap.intelligent_mode_on, background(R.id.leave_home_img));

        // Rooms: a tab per area, the panels as tiles; the dining room on from its tile.
        activity.findViewById(R.id.btn_menu).performClick();
        tap("智能家居");
        // The tab strip is the tab layout's first child; each of its children is one area tab.
        ViewGroup tabs = (ViewGroup) shown(XTabLayout.class, null, View.NO_ID).getChildAt(0);
        assertEquals(2, tabs.getChildCount());
        assertEquals("一楼", ((TextView) tabs.getChildAt(0)).getText().toString());
        assertEquals("二楼", ((TextView) tabs.getChildAt(1)).getText().toString());
        assertEquals("25.8℃", ((TextView) tile("客厅").findViewById(R.id.room_temp_tv)).getText().toString());
        tile("餐厅").findViewById(R.id.img_status).performClick();

        // Children's room detail: set point one step up, mode to heating.
        tap("二楼");
        // tap climbs to the nearest clickable parent, so the tile's list_item can stand for the
        // whole tile.
        tap(tile("儿童房").findViewById(R.id.list_item));
        assertEquals("22.5", shown(TextView.class, null, R.id.degress_tv).getText().toString());
        assertEquals("采暖", shown(TextView.class, null, R.id.roomode_tv).getText().toString());
        tap(find(View.class, null, R.id.btn_add));
        tap(find(View.class, null, R.id.roommode_layout));
        tap("制热");
        tap(find(View.class, null, R.id.close_btn));
        // Living room detail: low fan on the wind bar.
        tap("一楼");
        tap(tile("客厅").findViewById(R.id.list_item));
        // A release at x = 1, the left end of the wind bar, picks the lowest level.
        touch(shown(View.class, null, R.id.windspeed_progress), MotionEvent.ACTION_UP, 1);
        until(() -> reg(state, 4101) == 1 && reg(state, 4303) == 230 && reg(state, 4302) == 1 && reg(state, 4004) == 1);
        assertEquals(List.of(1, 230, 1, 1), List.of(reg(state, 4101), reg(state, 4303), reg(state, 4302), reg(state, 4004)));
        // Another panel changing (the bedroom turned off, as at its own wall panel) leaves the open detail on its room.
        LocalControlService.get().setDeviceSwitch(4201, false, null);
        until(() -> "0".equals(LocalControlService.get().getDeviceInfo(4201).switchValue));
        // Host.run may return a different activity, so the field is updated before the check.
        activity = Host.run(activity, 300);
        assertEquals("客厅", find(TextView.class, null, R.id.title_tv).getText().toString());
    }

    @Test
    public void pathWithNothingBehindItFails() throws Exception {
        // A path with nothing behind it makes opening the port fail; the expected toast is the
        // serial_open_faliure string.
        SharedPrefUtils.saveData(RuntimeEnvironment.getApplication(), "save_serialport", "/tmp/no-such-tty");
        activity = Robolectric.buildActivity(LoginActivity.class).setup().get();
        activity.findViewById(R.id.localcontrol_switch_layout).performClick();
        activity.findViewById(R.id.login_btn).performClick();
        until(() -> ShadowToast.getTextOfLatestToast() != null);
        assertEquals(activity.getString(R.string.serial_open_faliure), ShadowToast.getTextOfLatestToast());
        assertEquals(LoginActivity.class, activity.getClass());
    }

    /** Job 1's serial branch: a saved local sign-in opens the port from Welcome and goes straight to the main screen. */
    @Test
    public void savedLocalSignInStartsFromWelcome() throws Exception {
        Host.startController(null);
        Application app = RuntimeEnvironment.getApplication();
        SharedPrefUtils.saveData(app, "save_serialport", Host.SERIAL);
        SharedPrefUtils.saveBooleanData(app, "switch_serial", true);
        SharedPrefUtils.saveBooleanData(app, "auto_login", true);
        List<String> created = new ArrayList<>();
        // Records each created activity in order, so the list proves that Welcome led straight to
        // MainActivity with no login screen in between.
        app.registerActivityLifecycleCallbacks(new ActivityLifecycleCallbacks() {
            public void onActivityCreated(Activity a, Bundle b) { created.add(a.getClass().getSimpleName()); }
            public void onActivityStarted(Activity a) { }
            public void onActivityResumed(Activity a) { }
            public void onActivityPaused(Activity a) { }
            public void onActivityStopped(Activity a) { }
            public void onActivitySaveInstanceState(Activity a, Bundle b) { }
            public void onActivityDestroyed(Activity a) { }
        });
        activity = Robolectric.buildActivity(Welcome.class).setup().get();
        // shown waits through the app's start until the weather description appears.
        assertEquals("多云", shown(TextView.class, "多云", R.id.weather_desc_tv).getText().toString());
        assertEquals(List.of("Welcome", "MainActivity"), created);
    }

    // ---- helpers: a user's taps and looks, across all windows (activity, dialogs, pop-ups), topmost first ----

    interface Check {
        boolean ok() throws Exception;
    }

    /** Runs the app until the check holds, at most 20 s (the assertions after it then tell what is wrong). */
    private void until(Check check) throws Exception {
        // Steps in 200 ms slices through Host.run, keeping activity current. Errors thrown by the
        // check count as not yet, and on timeout it returns without failing.
        for (long end = System.currentTimeMillis() + 20000; System.currentTimeMillis() < end; activity = Host.run(activity, 200)) {
            try {
                if (check.ok()) return;
            } catch (AssertionError | RuntimeException notYet) {
            }
        }
    }

    /** The view of that class (with that text and id, if given) once it shows. */
    private <T extends View> T shown(Class<T> cls, String text, int id) throws Exception {
        until(() -> find(cls, text, id) != null);
        return find(cls, text, id);
    }

    private void tap(String text) throws Exception {
        // Finds a shown text view with exactly this text, searching the topmost window first.
        tap(shown(TextView.class, text, View.NO_ID));
    }

    /** Taps the view or its nearest clickable parent. */
    private static void tap(View v) {
        while (!v.hasOnClickListeners() && v.getParent() instanceof View) v = (View) v.getParent();
        // v is now the nearest view with a click listener, or the outermost view if none has one.
        // Idling the looper afterwards runs what the click posted.
        v.performClick();
        shadowOf(Looper.getMainLooper()).idle();
    }

    private static void touch(View v, int action, float x) {
        long t = SystemClock.uptimeMillis();
        // A single-pointer event at the view's vertical middle, recycled after dispatch.
        MotionEvent e = MotionEvent.obtain(t, t, action, x, v.getHeight() / 2f, 0);
        v.dispatchTouchEvent(e);
        e.recycle();
    }

    /** The room tile showing that name. */
    private View tile(String name) throws Exception {
        // Climbs from the title to its list_item ancestor and returns that ancestor's parent, the
        // tile row.
        View v = shown(TextView.class, name, R.id.room_title_tv);
        while (v.getId() != R.id.list_item) v = (View) v.getParent();
        return (View) v.getParent();
    }

    private String text(int id) {
        return ((TextView) activity.findViewById(id)).getText().toString();
    }

    private int background(int id) {
        return shadowOf(activity.findViewById(id).getBackground()).getCreatedFromResId();
    }

    /** A register of the controller stand-in, from its state file. */
    private static int reg(File state, int address) throws Exception {
        // Reads the whole file on each call; a missing address throws JSONException, which until
        // treats as not yet.
        return new JSONObject(new String(Files.readAllBytes(state.toPath()), UTF_8)).getInt(String.valueOf(address));
    }

    @SuppressWarnings("unchecked")
    private static <T extends View> T find(Class<T> cls, String text, int id) throws Exception {
        // Reads WindowManagerGlobal's private mViews field by reflection to get the root view of
        // each added window: activity, dialogs and pop-ups.
        Class<?> wmg = Class.forName("android.view.WindowManagerGlobal");
        Field f = wmg.getDeclaredField("mViews");
        f.setAccessible(true);
        // The list is copied before reversing so the framework's own list is untouched. After the
        // reverse, the most recently added window is searched first.
        List<View> roots = new ArrayList<>((List<View>) f.get(wmg.getMethod("getInstance").invoke(null)));
        Collections.reverse(roots);
        for (View root : roots) {
            T v = find(root, cls, text, id);
            if (v != null) return v;
        }
        // Throws rather than returning null, so shown's until keeps looping on the error until the
        // view appears.
        throw new AssertionError("not shown: " + cls.getSimpleName() + " " + text);
    }

    private static <T extends View> T find(View v, Class<T> cls, String text, int id) {
        // isShown is false unless this view and its ancestors are visible, so hidden subtrees are
        // skipped whole.
        if (!v.isShown()) return null;
        // Matches on class, on id unless it is NO_ID, and on exact text when text is given, which
        // only a TextView can satisfy.
        if (cls.isInstance(v) && (id == View.NO_ID || v.getId() == id)
                && (text == null || v instanceof TextView && text.equals(((TextView) v).getText().toString())))
            return cls.cast(v);
        // Searches depth-first with children in index order; the first match wins.
        for (int i = 0; v instanceof ViewGroup && i < ((ViewGroup) v).getChildCount(); i++) {
            T r = find(((ViewGroup) v).getChildAt(i), cls, text, id);
            if (r != null) return r;
        }
        return null;
    }
}
