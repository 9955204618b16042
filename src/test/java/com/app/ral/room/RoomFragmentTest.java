package com.app.ral.room;

import android.app.Activity;
import android.app.Dialog;
import android.os.Looper;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.PopupWindow;
import android.widget.TextView;

import androidx.fragment.app.DialogFragment;
import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentActivity;
import androidx.recyclerview.widget.RecyclerView;
import androidx.viewpager.widget.ViewPager;

import com.app.devlib.app.App;
import com.app.devlib.base.BaseViewHolder;
import com.app.devlib.models.AreaGroupBean;
import com.app.devlib.util.retrofit.ApiRequest;
import com.app.ral.Host;
import com.app.ral.R;
import com.app.ral.room.adapter.RoomGroupAdapter;

import org.greenrobot.eventbus.EventBus;
import org.json.JSONObject;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowDialog;

import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

/** Job 7, rooms page: groups as tabs, more-rooms pop, room tiles, room power with confirm. */
@RunWith(RobolectricTestRunner.class)
public class RoomFragmentTest {
    @Before
    public void setUp() {
        Host.setUp();
    }

    @Test
    public void groupsAreTabsTilesShowRoomsAndPowerGoesThroughConfirm() throws Exception {
        Activity main = roomsPage("13800138000", "123456");
        View root = rooms(main).getView();
        // Child 0 of the tab layout is the strip of tab views, one per group in order.
        ViewGroup strip = (ViewGroup) ((ViewGroup) root.findViewById(R.id.tabs)).getChildAt(0);
        List<String> tabs = new ArrayList<>();
        for (int i = 0; i < strip.getChildCount(); i++) tabs.add(((TextView) strip.getChildAt(i)).getText().toString());
        assertEquals(List.of("空调房间", "智能家居", "能耗监测"), tabs);

        // the more-rooms pop lists the groups and switches pager and tab
        root.findViewById(R.id.morerom_btn).performClick();
        main = Host.run(main, 300);
        PopupWindow pop = shadowOf(RuntimeEnvironment.getApplication()).getLatestPopupWindow();
        assertTrue(pop.isShowing());
        find(pop.getContentView(), R.id.room_tv, "能耗监测").performClick();
        main = Host.run(main, 1000);
        assertFalse(pop.isShowing());
        // Page 2 is 能耗监测, the third group.
        assertEquals(2, ((ViewPager) root.findViewById(R.id.viewpager)).getCurrentItem());
        assertTrue(strip.getChildAt(2).isSelected());

        // tiles: a room (temperature, humidity), a smart-home device, an ammeter (no power toggle)
        // four tiles to a row across the list
        View list = tile(root, "一楼", "客厅");
        while (list.getId() != R.id.room_listview) list = (View) list.getParent();
        // Times five greater than the list's width rules out five or more tiles to a row.
        assertTrue(tile(root, "一楼", "客厅").getWidth() * 5 > list.getWidth());
        assertEquals("25.5℃", text(tile(root, "一楼", "客厅"), R.id.room_temp_tv));
        assertEquals("48%", text(tile(root, "一楼", "客厅"), R.id.room_humidity_tv));
        View smart = tile(root, "一楼", "客厅灯光"), meter = tile(root, "设备间", "总电表");
        assertEquals("品牌：小智", text(smart, R.id.room_temp_tv));
        assertEquals("设备标识：SH-301", text(smart, R.id.room_tempunit_tv));
        assertEquals(View.GONE, smart.findViewById(R.id.img_status).getVisibility());
        assertEquals("1268.5°", text(meter, R.id.room_temp_tv));
        assertEquals("能耗", text(meter, R.id.room_tempunit_tv));
        assertEquals(View.GONE, meter.findViewById(R.id.img_status).getVisibility());

        // power: on goes straight, off asks first (cancel keeps it on)
        ImageView status = tile(root, "一楼", "客厅").findViewById(R.id.img_status);
        // Turns the room on first if needed, so the off path through the confirm dialog is always
        // reached.
        if (!power(main, 101)) {
            status.performClick();
            main = Host.run(main, 1000);
            assertTrue(power(main, 101));
        }
        assertEquals(R.mipmap.icon_system_switch_on, shadowOf(status.getDrawable()).getCreatedFromResId());
        Dialog before = ShadowDialog.getLatestDialog();
        status.performClick();
        Dialog confirm = ShadowDialog.getLatestDialog();
        // A new showing dialog, not one left from earlier.
        assertTrue(confirm != before && confirm.isShowing());
        assertEquals("确认关闭该设备吗？", text(confirm.getWindow().getDecorView(), R.id.content_tv));
        // Left is cancel and right is confirm.
        confirm.findViewById(R.id.left_btn).performClick();
        main = Host.run(main, 1000);
        assertTrue(power(main, 101));
        status.performClick();
        ShadowDialog.getLatestDialog().findViewById(R.id.right_btn).performClick();
        main = Host.run(main, 1000);
        assertFalse(power(main, 101));
        // Looked up again after the write, since the list may now hold a different view for the
        // tile.
        status = tile(root, "一楼", "客厅").findViewById(R.id.img_status);
        assertEquals(R.mipmap.icon_system_switch_off, shadowOf(status.getDrawable()).getCreatedFromResId());
    }

    @Test
    public void groupingPutsTheCommonRoomFirstAndOpensItsRoom() throws Exception {
        Activity main = roomsPage("13800138000", "123456");
        RoomFragment rooms = rooms(main);
        // "常用房间" (the box's last used room) is a row of the first group only, and its top row
        List<View> common = all(rooms.getView(), R.id.roomtitle_tv, "常用房间");
        assertEquals(1, common.size());
        View row = (View) common.get(0).getParent();
        ViewGroup list = (ViewGroup) row.getParent();
        // The common-room row must be the list's first child.
        assertSame(row, list.getChildAt(0));
        assertNotNull(tile(list, "二楼", "儿童房"));

        // its tile opens that room's detail in the right-hand panel; close hides the panel
        tile(list, "常用房间", "餐厅").performClick();
        main = Host.run(main, 2500);
        Fragment detail = panel(rooms);
        assertTrue(detail instanceof RoomDetailActivity);
        assertEquals("餐厅", text(detail.getView(), R.id.title_tv));
        detail.getView().findViewById(R.id.close_btn).performClick();
        Host.run(main, 500);
        assertNull(rooms.getChildFragmentManager().findFragmentByTag("roomDetailDialog"));
    }

    @Test
    public void aFailedGroupLoadLetsTheNextOneThrough() throws Exception {
        Activity main = roomsPage("13800138000", "123456");
        RoomFragment rooms = rooms(main);
        ViewPager pager = rooms.getView().findViewById(R.id.viewpager);
        // a box the backend does not know: the load fails, the groups shown stay
        App.selectBoxDeviceNo = "EDGE9999";
        rooms.refreshData();
        main = Host.run(main, 1500);
        assertEquals(3, pager.getAdapter().getCount());
        // the next refresh, for the other box (one group), still loads
        App.selectBoxDeviceNo = "EDGE0002";
        rooms.refreshData();
        main = Host.run(main, 1500);
        // EDGE0002 has one group. Reaching it proves the failed load did not block later
        // refreshes.
        assertEquals(1, pager.getAdapter().getCount());
        assertNotNull(tile(rooms.getView(), "一楼", "书房"));
    }

    @Test
    public void aRecycledTileFollowsItsNewRoomAndAnAreaWithoutNameKeepsItsRow() throws Exception {
        Activity main = roomsPage("13800138000", "123456");
        RoomFragment rooms = rooms(main);
        View grid = tile(rooms.getView(), "一楼", "客厅"), list = grid;
        while (!(grid instanceof RecyclerView)) grid = (View) grid.getParent();
        while (list.getId() != R.id.room_listview) list = (View) list.getParent();
        List<AreaGroupBean> floor = ((RoomGroupAdapter) ((RecyclerView) list).getAdapter()).areaMap.get("一楼");
        // a holder moved from the first room to the second: a refresh of the first leaves it
        RecyclerView.Adapter<BaseViewHolder> items = ((RecyclerView) grid).getAdapter();
        // One holder bound to position 0, then rebound to 1, as recycling does.
        BaseViewHolder holder = items.onCreateViewHolder((RecyclerView) grid, 0);
        items.onBindViewHolder(holder, 0);
        items.onBindViewHolder(holder, 1);
        // A refresh posted for the first room must not rewrite the holder, which now shows the
        // second.
        EventBus.getDefault().post(floor.get(0));
        main = Host.run(main, 500);
        assertEquals(floor.get(1).name, text(holder.itemView, R.id.room_title_tv));

        // a null area key that comes out last
        Map<String, List<AreaGroupBean>> areas = new LinkedHashMap<>();
        areas.put("一楼", floor);
        // A LinkedHashMap keeps insertion order, so the null key comes last. Both areas must still
        // count as rows.
        areas.put(null, floor);
        assertEquals(2, new RoomGroupAdapter(main, areas).getItemCount());
    }

    // ---- helpers of the room tests ----

    /** Signs in and shows MainActivity's rooms page (its second page), groups loaded. */
    static Activity roomsPage(String phone, String password) throws InterruptedException {
        Activity main = Host.signedIn(phone, password);
        ((ViewPager) main.findViewById(R.id.viewpager)).setCurrentItem(1);
        return Host.run(main, 2500);
    }

    static RoomFragment rooms(Activity main) {
        for (Fragment f : ((FragmentActivity) main).getSupportFragmentManager().getFragments())
            if (f instanceof RoomFragment) return (RoomFragment) f;
        throw new AssertionError("no rooms page");
    }

    /** The tile (list_item) of the named room in a row of the named area, or null. */
    static View tile(View root, String area, String name) {
        for (View title : all(root, R.id.roomtitle_tv, area)) {
            View t = find((View) title.getParent(), R.id.room_title_tv, name);
            // The tile is the parent of its title view.
            if (t != null) return (View) t.getParent();
        }
        return null;
    }

    /** The screen shown in the right-hand panel that the rooms page opened. */
    static Fragment panel(RoomFragment rooms) {
        DialogFragment dialog = (DialogFragment) rooms.getChildFragmentManager().findFragmentByTag("roomDetailDialog");
        assertTrue(dialog.getDialog().isShowing());
        // The panel dialog's first child fragment is the screen it shows.
        return dialog.getChildFragmentManager().getFragments().get(0);
    }

    static String text(View root, int id) {
        // Throws if no view has the id, or if the first one found is not a TextView.
        return ((TextView) find(root, id, null)).getText().toString();
    }

    static View find(View root, int id, String text) {
        List<View> found = all(root, id, text);
        return found.isEmpty() ? null : found.get(0);
    }

    static List<View> all(View v, int id, String text) {
        List<View> out = new ArrayList<>();
        // With text given, every view carrying the id must be a TextView. Children are visited
        // depth-first after their parent, so find() returns the first in tree order.
        if (v.getId() == id && (text == null || text.equals(((TextView) v).getText().toString()))) out.add(v);
        for (int i = 0; v instanceof ViewGroup && i < ((ViewGroup) v).getChildCount(); i++)
            out.addAll(all(((ViewGroup) v).getChildAt(i), id, text));
        return out;
    }

    /** The "data" of a backend answer, read through the app's ApiRequest with the signed-in token. */
    static Object backend(Activity activity, String path) throws Exception {
        String[] body = new String[1];
        ApiRequest.getInstace().getCall(activity, "https://api.devhub.example/system" + path, new ApiRequest.OnResponeListener() {
            public void onSuccess(int code, String data) {
                // A null data becomes the text "null", which then fails to parse as an answer.
                body[0] = String.valueOf(data);
            }

            public void onFailure(int code, String msg) {
                // "failed" is not JSON, so a failed call throws at the parse below rather than
                // passing.
                body[0] = "failed";
            }
        });
        // Idles the main looper up to 500 times, 10 ms apart (about 5 s), so the callback can run.
        // If none comes, the parse of null throws.
        for (int i = 0; i < 500 && body[0] == null; i++) {
            shadowOf(Looper.getMainLooper()).idle();
            Thread.sleep(10);
        }
        JSONObject answer = new JSONObject(body[0]);
        // Code 0 is success. The whole answer is the failure message.
        assertEquals(answer.toString(), 0, answer.getInt("code"));
        return answer.get("data");
    }

    /** A room's properties as the backend holds them (or its runtime, for key "runtime"). */
    static JSONObject room(Activity activity, int deviceId, String key) throws Exception {
        JSONObject info = (JSONObject) backend(activity, "/smartHome/getInfo?deviceId=" + deviceId);
        // runtime sits at the top level of getInfo's data. Every other key is under properties.
        return key.equals("runtime") ? info.getJSONObject(key) : info.getJSONObject("properties").getJSONObject(key);
    }

    static boolean power(Activity activity, int deviceId) throws Exception {
        return room(activity, deviceId, "switch").getBoolean("value");
    }
}
