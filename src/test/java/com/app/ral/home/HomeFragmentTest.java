/*
 * Drives the home page of a signed-in account against the backend. It checks that what the page
 * shows agrees with the box state read back through BoxBiz, and that taps on modes, the fan bar,
 * scenes, the runtime window, notices and the box switcher change that state. setUp signs in and
 * waits for the HomeFragment's view. Later steps go through until, which runs the app in 100 ms
 * slices until a condition holds, and through state, which asks the backend afresh on each call.
 * The view helpers all read from the home field, so recreatedHomeLoadsItsState replaces that field
 * before reading the new page.
 */
package com.app.ral.home;

import android.app.Activity;
import android.app.Dialog;
import android.app.TimePickerDialog;
import android.content.DialogInterface;
import android.graphics.Color;
import android.os.SystemClock;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.SeekBar;
import android.widget.Switch;
import android.widget.TextView;

import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentActivity;
import androidx.fragment.app.FragmentManager;
import androidx.recyclerview.widget.RecyclerView;
import androidx.viewpager.widget.ViewPager;

import com.app.devlib.app.App;
import com.app.devlib.base.RightDialogFragment;
import com.app.devlib.biz.BoxBiz;
import com.app.devlib.models.SystemStateBean;
import com.app.devlib.util.SharedPrefUtils;
import com.app.ral.Host;
import com.app.ral.R;
import com.app.ral.notice.NoticeActivity;
import com.app.ral.notice.NoticeFragment;
import com.app.ral.views.MoreBoxDialog;
import com.app.ral.views.dialogs.ConfirmDialog;
import com.app.ral.views.dialogs.RuntimeDialog;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.Map;

import static com.app.ral.utils.RalConstData.MODE_KEYS;
import static com.app.ral.utils.RalConstData.MODE_TITLES;
import static com.app.ral.utils.RalConstData.WIND_SPEED_TEXT;
import static com.app.ral.utils.RalConstData.WIND_SPEED_VALUE;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/** Home page (job 6): signed in as 13800138000, whose first box EDGE0001 is online. */
@RunWith(RobolectricTestRunner.class)
public class HomeFragmentTest {
    /**
     * Text colours of the selected and unselected energy tabs (year, month, day).
     */
    private static final int SEL = Color.parseColor("#007AFF"), DEF = Color.parseColor("#949494");
    private Activity main;
    private HomeFragment home;

    @Before
    public void setUp() throws Exception {
        Host.setUp();
        main = Host.signedIn("13800138000", "123456");
        // The lambda assigns the home field as a side effect, so after setUp the field holds the
        // live fragment, and its view exists.
        until(() -> (home = home()) != null && home.getView() != null);
    }

    @Test
    public void showsBackendData() throws Exception {
        // Non-empty weather and notice texts show that the backend answers have reached the page.
        until(() -> text(R.id.weather_tv).length() > 0 && text(R.id.notice_tv).length() > 0);
        // The mode, fan, scene and runtime expectations below come from this backend state instead
        // of fixed values.
        SystemStateBean s = state("EDGE0001");
        assertEquals("26°", text(R.id.weather_tv));
        assertEquals("多云", text(R.id.weather_desc_tv));
        assertEquals("上海·上海", text(R.id.local_tv));
        assertEquals("65%", text(R.id.humidity_tv));
        assertEquals("35μg/m³", text(R.id.pm_tv));
        assertEquals("良", text(R.id.air_tv));
        assertEquals("端午节期间客服热线正常值守，祝您节日快乐！", text(R.id.notice_tv));
        RecyclerView air = view(R.id.airinfo_listview);
        assertEquals(Arrays.asList("温度", "湿度", "PM2.5", "二氧化碳", "TVOC"), texts(air, R.id.airquality_title_tv));
        assertEquals(Arrays.asList("25.5", "48", "12", "520", "1"), texts(air, R.id.airquality_tv));
        assertEquals(Arrays.asList("℃", "%", "μg/m³", "ppm", "级"), texts(air, R.id.airquality_unit_tv));
        assertEquals(View.GONE, view(R.id.air_empty).getVisibility());
        // selectedMode gives -1 when no tile is drawn as on, which is what a switched-off system
        // must show.
        assertEquals(s.systemSwitch ? MODE_KEYS.indexOf(s.mode) : -1, selectedMode());
        // The backend's sLow and sHigh are mapped onto the same seek bar levels as low and high
        // before the index lookup.
        int fan = WIND_SPEED_VALUE.indexOf(s.fanSpeed.replace("sLow", "low").replace("sHigh", "high"));
        assertEquals(fan, this.<SeekBar>view(R.id.windspeed_seekbar).getProgress());
        assertEquals(WIND_SPEED_TEXT.get(fan), text(R.id.windspeed_tv));
        assertScene(s.scene);
        assertEquals(s.runtime.enable ? R.mipmap.icon_runtime_on : R.mipmap.icon_runtime_off, bg(R.id.runtime_img));

        // energy bars: year / month / day move the highlight
        int[] tabs = {R.id.tv_year, R.id.tv_month, R.id.tv_day};
        // Tapping day, then year, then month makes each tap move the highlight off a different
        // tab. After each tap, only the tapped tab has SEL and the other two have DEF.
        for (int t : new int[]{2, 0, 1}) {
            view(tabs[t]).performClick();
            for (int i = 0; i < 3; i++)
                assertEquals(i == t ? SEL : DEF, this.<TextView>view(tabs[i]).getCurrentTextColor());
        }
    }

    @Test
    public void modesConfirmChangeAndSwitchOff() throws Exception {
        int cur = selectedMode();
        // With the system off, one tile tap turns it on and no confirm dialog is expected, as the
        // end of this test also checks.
        if (cur < 0) {  // system off: switch it on first
            modeTile(0).performClick();
            until(() -> selectedMode() == 0);
            cur = 0;
        }
        // Takes the next mode and wraps around: when cur is the last index, other is 0.
        int other = (cur + 1) % MODE_KEYS.size();
        // cancel changes nothing
        modeTile(other).performClick();
        ConfirmDialog confirm = confirm("是否切换到" + MODE_TITLES.get(other) + "模式");
        confirm.findViewById(R.id.left_btn).performClick();
        // Runs the app long enough for the dismissal, and any request it might send, to settle
        // before checking that nothing changed.
        Host.run(main, 500);
        assertFalse(confirm.isShowing());
        assertEquals(cur, selectedMode());
        assertEquals(MODE_KEYS.get(cur), state("EDGE0001").mode);
        // confirm switches to the other mode
        modeTile(other).performClick();
        confirm("是否切换到" + MODE_TITLES.get(other) + "模式").findViewById(R.id.right_btn).performClick();
        until(() -> selectedMode() == other);
        SystemStateBean s = state("EDGE0001");
        assertTrue(s.systemSwitch);
        assertEquals(MODE_KEYS.get(other), s.mode);
        // the current mode's tile switches the system off
        modeTile(other).performClick();
        confirm("确认关闭系统吗？").findViewById(R.id.right_btn).performClick();
        until(() -> selectedMode() == -1);
        assertFalse(state("EDGE0001").systemSwitch);
        // with the system off a tile switches on straight away, without asking
        Dialog last = ShadowDialog.getLatestDialog();
        modeTile(cur).performClick();
        assertSame(last, ShadowDialog.getLatestDialog());
        // A final copy of cur, because cur was reassigned above and so cannot be captured by the
        // lambda.
        int back = cur;
        until(() -> selectedMode() == back);
        s = state("EDGE0001");
        assertTrue(s.systemSwitch);
        assertEquals(MODE_KEYS.get(cur), s.mode);
    }

    @Test
    public void fanSpeedAndScenes() throws Exception {
        SeekBar bar = view(R.id.windspeed_seekbar);
        // Takes the next of the three levels and wraps around: progress 2 becomes 0.
        int p = (bar.getProgress() + 1) % 3;
        drag(p);
        until(() -> text(R.id.windspeed_tv).equals(WIND_SPEED_TEXT.get(p)));
        assertEquals(p, bar.getProgress());
        assertEquals(WIND_SPEED_VALUE.get(p), state("EDGE0001").fanSpeed);

        // Switches to the other scene and then back, so the box ends in the scene it started with.
        String scene = state("EDGE0001").scene, other = "default".equals(scene) ? "leaveHome" : "default";
        for (String want : new String[]{other, scene}) {
            // default is set from the intelligent_mode tile; any other scene is set from
            // leave_home_mode.
            view("default".equals(want) ? R.id.intelligent_mode : R.id.leave_home_mode).performClick();
            until(() -> want.equals(state("EDGE0001").scene));
            // The backend can hold the new scene before the page has redrawn, so the app runs a
            // little longer before the images are checked.
            Host.run(main, 300);
            assertScene(want);
        }
    }

    @Test
    public void runtimeWindowWritten() throws Exception {
        SystemStateBean s = state("EDGE0001");
        // The first runtime window; the test needs the box to hold at least one.
        Map<String, String> w = s.runtime.list.get(0);
        view(R.id.runtime_img).performClick();
        RuntimeDialog dialog = (RuntimeDialog) ShadowDialog.getLatestDialog();
        TextView start = dialog.findViewById(R.id.stime_tv), end = dialog.findViewById(R.id.etime_tv);
        Switch on = dialog.findViewById(R.id.runtime_switch);
        assertEquals(w.get("startTime"), start.getText().toString());
        assertEquals(w.get("endTime"), end.getText().toString());
        assertEquals(s.runtime.enable, on.isChecked());

        // One hour past the saved start, wrapping at midnight: a start of 23:00 gives hour 0 and
        // then 00:15.
        int hour = (Integer.parseInt(w.get("startTime").substring(0, 2)) + 1) % 24;
        String newStart = String.format("%02d:15", hour);
        start.performClick();
        TimePickerDialog picker = (TimePickerDialog) ShadowDialog.getLatestDialog();
        picker.updateTime(hour, 15);
        picker.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        assertEquals(newStart, start.getText().toString());
        // Toggles the switch, so the saved enable flag must end as the opposite of the one read
        // before.
        on.performClick();
        dialog.findViewById(R.id.right_btn).performClick();
        assertFalse(dialog.isShowing());
        boolean enable = !s.runtime.enable;
        until(() -> state("EDGE0001").runtime.enable == enable);
        SystemStateBean after = state("EDGE0001");
        // Saving keeps a single window, with only its start time changed.
        assertEquals(1, after.runtime.list.size());
        assertEquals(newStart, after.runtime.list.get(0).get("startTime"));
        assertEquals(w.get("endTime"), after.runtime.list.get(0).get("endTime"));
        until(() -> bg(R.id.runtime_img) == (enable ? R.mipmap.icon_runtime_on : R.mipmap.icon_runtime_off));
    }

    @Test
    public void noticesPanelListsBothTabs() throws Exception {
        view(R.id.msg_img).performClick();
        Host.run(main, 300);
        // The panel is a child of the home fragment under the tag noticeDialog, not a child of the
        // activity.
        RightDialogFragment panel = (RightDialogFragment) home.getChildFragmentManager().findFragmentByTag("noticeDialog");
        assertTrue(panel.getDialog().isShowing());
        // The panel's first child fragment holds the pager, the tabs and the close button.
        NoticeActivity notices = (NoticeActivity) panel.getChildFragmentManager().getFragments().get(0);
        ViewPager pager = notices.getView().findViewById(R.id.viewpager);
        // The tab titles are the children of the first child of the tabs view.
        ViewGroup strip = (ViewGroup) ((ViewGroup) notices.getView().findViewById(R.id.tabs)).getChildAt(0);
        assertEquals("系统消息", ((TextView) strip.getChildAt(0)).getText().toString());
        assertEquals("通知", ((TextView) strip.getChildAt(1)).getText().toString());
        String[][] want = {{"系统升级通知", "滤网清洁提醒", "2024-05-20 10:00"}, {"端午节服务安排", "夏季节能小贴士", "2024-06-08 09:00"}};
        for (int i = 0; i < 2; i++) {
            // Gets the page fragment at position i through the pager's adapter in order to reach
            // its list.
            View page = ((Fragment) pager.getAdapter().instantiateItem(pager, i)).getView();
            RecyclerView list = page.findViewById(R.id.notice_listview);
            // Each page's list is waited on until both of its items are loaded.
            until(() -> list.getAdapter().getItemCount() == 2);
            assertEquals(Arrays.asList(want[i][0], want[i][1]), texts(list, R.id.title_tv));
            assertEquals(want[i][2], texts(list, R.id.time_tv).get(0));
            assertEquals(View.GONE, page.findViewById(R.id.empty_view).getVisibility());
        }
        notices.getView().findViewById(R.id.close_btn).performClick();
        // Close removes the panel fragment, after which the tag no longer resolves.
        until(() -> home.getChildFragmentManager().findFragmentByTag("noticeDialog") == null);
    }

    @Test
    public void moreBoxesSwitchToOfflineBox() throws Exception {
        // EDGE0001 is the box selected after sign-in, the first of the account's two boxes.
        assertEquals("EDGE0001", App.selectBoxDeviceNo);
        view(R.id.morebox_img).performClick();
        MoreBoxDialog dialog = (MoreBoxDialog) ShadowDialog.getLatestDialog();
        RecyclerView boxes = dialog.findViewById(R.id.box_listview);
        until(() -> boxes.getAdapter().getItemCount() == 2);
        assertEquals(Arrays.asList("主楼网关", "别墅网关"), texts(boxes, R.id.box_title_tv));
        assertEquals(Arrays.asList("已连接", "未连接"), texts(boxes, R.id.box_connect_tv));

        // Taps the switch icon on the second row. The selection and the saved select_box
        // preference change before the looper runs.
        boxes.findViewHolderForAdapterPosition(1).itemView.findViewById(R.id.changebox_img).performClick();
        assertEquals("EDGE0002", App.selectBoxDeviceNo);
        assertEquals("EDGE0002", SharedPrefUtils.obtainData(main, "select_box", ""));
        Host.run(main, 300);
        // Once the app has run, the two rows swap their connection labels to match the new
        // selection.
        assertEquals(Arrays.asList("未连接", "已连接"), texts(boxes, R.id.box_connect_tv));
        // Host.shown must find a showing ConfirmDialog, whose title is the offline notice.
        Dialog alert = Host.shown(ConfirmDialog.class);
        assertNotNull(alert);
        assertEquals("设备离线", ((TextView) alert.findViewById(R.id.title_tv)).getText().toString());

        // home reloads the offline box (no air sensor, off, low wind, leave home); its writes are refused with the server's message
        until(() -> view(R.id.air_empty).getVisibility() == View.VISIBLE);
        assertEquals(0, this.<RecyclerView>view(R.id.airinfo_listview).getAdapter().getItemCount());
        assertEquals(-1, selectedMode());
        assertEquals(0, this.<SeekBar>view(R.id.windspeed_seekbar).getProgress());
        assertScene("leaveHome");
        view(R.id.intelligent_mode).performClick();
        until(() -> "网关已离线，操作失败".equals(ShadowToast.getTextOfLatestToast()));
        assertScene("leaveHome");
        // Clearing the last toast means the next wait needs a fresh refusal, this time from the
        // fan change.
        ShadowToast.reset();
        drag(2);
        until(() -> "网关已离线，操作失败".equals(ShadowToast.getTextOfLatestToast()));
        // After the refusal, the seek bar and its label fall back to level 0.
        assertEquals(0, this.<SeekBar>view(R.id.windspeed_seekbar).getProgress());
        assertEquals(WIND_SPEED_TEXT.get(0), text(R.id.windspeed_tv));
    }

    /** A view recreated (detach, attach) and a page the system recreated (no-argument constructor) both load the box's state. */
    @Test
    public void recreatedHomeLoadsItsState() throws Exception {
        FragmentManager fm = ((FragmentActivity) main).getSupportFragmentManager();
        // Detach and attach destroy and rebuild the view of the same fragment instance, so its
        // view lifecycle runs again.
        fm.beginTransaction().detach(home).commitNow();
        fm.beginTransaction().attach(home).commitNow();
        until(() -> this.<RecyclerView>view(R.id.airinfo_listview).getAdapter().getItemCount() == 5);
        // A fresh instance made with the no-argument constructor, as the system would make one,
        // replaces the home field so the helpers read its view.
        home = new HomeFragment();
        fm.beginTransaction().add(android.R.id.content, home).commitNow();
        until(() -> this.<RecyclerView>view(R.id.airinfo_listview).getAdapter().getItemCount() == 5);
        assertEquals(View.GONE, view(R.id.air_empty).getVisibility());
    }

    /** The notices page (type 1) recreated by the system still lists the notices, not the system messages. */
    @Test
    public void recreatedNoticePageKeepsItsType() throws Exception {
        // A bare FragmentActivity hosts the page, so only NoticeFragment's own state decides what
        // it loads.
        ActivityController<FragmentActivity> host = Robolectric.buildActivity(FragmentActivity.class).setup();
        host.get().getSupportFragmentManager().beginTransaction().add(android.R.id.content, new NoticeFragment(1)).commitNow();
        // recreate tears down the activity and lets the fragment manager rebuild the fragment; the
        // test passes only if type 1 survives that rebuild.
        host.recreate();
        RecyclerView list = host.get().getSupportFragmentManager().getFragments().get(0).getView().findViewById(R.id.notice_listview);
        until(() -> list.getAdapter().getItemCount() == 2);
        assertEquals(Arrays.asList("端午节服务安排", "夏季节能小贴士"), texts(list, R.id.title_tv));
    }

    // ---- helpers ----

    private HomeFragment home() {
        // Returns the first HomeFragment among the activity's top-level fragments, or null before
        // one is added.
        for (Fragment f : ((FragmentActivity) main).getSupportFragmentManager().getFragments())
            if (f instanceof HomeFragment) return (HomeFragment) f;
        return null;
    }

    /**
     * An unchecked generic find in the home view; asking for the wrong type fails with
     * ClassCastException where the result is used.
     */
    private <T extends View> T view(int id) {
        return home.getView().findViewById(id);
    }

    private String text(int id) {
        return this.<TextView>view(id).getText().toString();
    }

    private int bg(int id) {
        // Returns the resource id the background drawable was built from, as recorded by
        // Robolectric's drawable shadow, so it can be compared with mipmap ids.
        return shadowOf(view(id).getBackground()).getCreatedFromResId();
    }

    private void assertScene(String scene) {
        // Exactly one image is on for default or for leaveHome; any other scene expects both
        // images off.
        assertEquals("default".equals(scene) ? R.mipmap.intelligent_mode_on : R.mipmap.intelligent_mode_off, bg(R.id.intelligent_img));
        assertEquals("leaveHome".equals(scene) ? R.mipmap.intelligent_mode_on : R.mipmap.intelligent_mode_off, bg(R.id.leave_home_img));
    }

    /**
     * Every row must be bound, because findViewHolderForAdapterPosition gives null for a position
     * without a view holder.
     */
    private static List<String> texts(RecyclerView list, int id) {
        List<String> out = new ArrayList<>();
        for (int i = 0; i < list.getAdapter().getItemCount(); i++)
            out.add(((TextView) list.findViewHolderForAdapterPosition(i).itemView.findViewById(id)).getText().toString());
        return out;
    }

    private View modeTile(int i) {
        // The tile's list_item view inside the mode list row at position i.
        return this.<RecyclerView>view(R.id.mode_listview).findViewHolderForAdapterPosition(i).itemView.findViewById(R.id.list_item);
    }

    /** The tile drawn as on (white title), or -1. */
    private int selectedMode() {
        // Scans every tile, so if several were white the last one wins; if none is white the
        // result stays -1.
        int on = -1;
        for (int i = 0; i < MODE_KEYS.size(); i++)
            if (((TextView) modeTile(i).findViewById(R.id.modetitle_tv)).getCurrentTextColor() == Color.WHITE) on = i;
        return on;
    }

    private ConfirmDialog confirm(String content) {
        // Expects the latest dialog to be a showing ConfirmDialog with exactly this message.
        ConfirmDialog d = (ConfirmDialog) ShadowDialog.getLatestDialog();
        assertTrue(d.isShowing());
        assertEquals(content, ((TextView) d.findViewById(R.id.content_tv)).getText().toString());
        return d;
    }

    /** A tap on the seek bar's touch area at the given level, as a finger would. */
    private void drag(int level) {
        View area = view(R.id.seekBarContainer);
        SeekBar bar = view(R.id.windspeed_seekbar);
        // Maps levels 0 to 2 onto the track: left edge, plus left padding, plus level halves of
        // the padded width. With left 10, paddings of 20 and width 300, level 1 gives 10 + 20 +
        // 130 = 160. getLeft is relative to the bar's parent, so x is in the container's
        // coordinates only when that parent is the container.
        float x = bar.getLeft() + bar.getPaddingLeft() + (bar.getWidth() - bar.getPaddingLeft() - bar.getPaddingRight()) * level / 2f;
        float y = area.getHeight() / 2f;
        // Down and up share one timestamp, which makes a tap with no movement in between.
        long t = SystemClock.uptimeMillis();
        for (int action : new int[]{MotionEvent.ACTION_DOWN, MotionEvent.ACTION_UP})
            area.dispatchTouchEvent(MotionEvent.obtain(t, t, action, x, y, 0));
    }

    /** The box's state as the backend now holds it. */
    private SystemStateBean state(String edge) throws Exception {
        // A one-slot array, because the callback lambda cannot assign a local variable.
        SystemStateBean[] out = new SystemStateBean[1];
        // The callback ignores code and msg. A failed request that brings no data leaves the slot
        // null, so until's assertion fails.
        BoxBiz.getSystemState(main, edge, (code, msg, data) -> out[0] = data);
        until(() -> out[0] != null);
        return out[0];
    }

    private interface Cond {
        boolean ok() throws Exception;
    }

    /** Runs the app (up to 10 s) until the condition holds. */
    private void until(Cond done) throws Exception {
        // Runs at most 100 slices of 100 ms, about 10 s of app time; the condition is evaluated
        // once more for the assertion.
        for (int i = 0; i < 100 && !done.ok(); i++) Host.run(main, 100);
        assertTrue(done.ok());
    }
}
