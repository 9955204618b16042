/*
 * Drives the room detail panel that opens from a room tile on the rooms page, checking each
 * control against both the screen and the backend's stored state. `open` signs in (or reuses the
 * current page when the phone is null), taps the tile and returns the panel view. The helpers
 * `value` and `room` read the backend's stored properties through `RoomFragmentTest`'s helpers.
 * `update` posts a fake MQTT write reply on EventBus to simulate a pushed change. The fields
 * `main` and `rooms` are shared by these helpers, and each wait reassigns `main` from `Host.run`.
 */
package com.app.ral.room;

import android.app.Activity;
import android.app.Dialog;
import android.os.Bundle;
import android.view.MotionEvent;
import android.view.View;
import android.widget.PopupWindow;
import android.widget.SeekBar;
import android.widget.TextView;

import androidx.fragment.app.Fragment;

import com.app.devlib.base.RightDialogFragment;
import com.app.devlib.event.MqttMsgEvent;
import com.app.devlib.models.MQTTMsgBean;
import com.app.ral.Host;
import com.app.ral.R;
import com.app.ral.views.ProgressViewNew;
import com.github.mikephil.charting.charts.LineChart;
import com.github.mikephil.charting.interfaces.datasets.ILineDataSet;
import com.google.gson.internal.LinkedTreeMap;

import org.greenrobot.eventbus.EventBus;

import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

import java.util.ArrayList;
import java.util.List;
import java.util.Locale;

import static com.app.ral.room.RoomFragmentTest.*;
import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

/** Job 7, room detail in the right-hand panel: set point, power, mode, fan speed, run time, trend. */
@RunWith(RobolectricTestRunner.class)
public class RoomDetailActivityTest {
    /**
     * Set by `open` and reassigned after every wait. `rooms` is reused when `open` gets a null
     * phone.
     */
    private Activity main;
    private RoomFragment rooms;

    @Before
    public void setUp() {
        Host.setUp();
    }

    @Test
    public void controlsWriteTheRoomAndTheTrendChartShowsItsRecord() throws Exception {
        View v = open("13800138000", "123456", "一楼", "餐厅");
        // heating mode: the heating set point is shown
        float heating = value(102, "heTempSet");
        assertEquals(heating, Float.parseFloat(text(v, R.id.degress_tv)), 0);

        // seek bar drag (its progress counts from the 16° minimum), then +/- by the step 0.5
        int target = (int) heating == 24 ? 26 : 24;
        // The target is 26 when the current value truncates to 24, otherwise 24, so the drag
        // always changes the set point (24.5 gives 26; 22 gives 24).
        SeekBar seek = v.findViewById(R.id.degree_seekbar);
        SeekBar.OnSeekBarChangeListener drag = shadowOf(seek).getOnSeekBarChangeListener();
        drag.onStartTrackingTouch(seek);
        // Progress is the offset from 16°, so a target of 24 is progress 8.
        seek.setProgress(target - 16);
        // The listener is called by hand in the order a real drag produces: start, a change with
        // fromUser true, then stop.
        drag.onProgressChanged(seek, target - 16, true);
        drag.onStopTrackingTouch(seek);
        main = Host.run(main, 1000);
        assertEquals(target, value(102, "heTempSet"), 0);
        // A whole-number set point is shown without a decimal, e.g. "24", not "24.0".
        assertEquals(target + "", text(v, R.id.degress_tv));
        v.findViewById(R.id.btn_add).performClick();
        main = Host.run(main, 1000);
        assertEquals(target + 0.5f, value(102, "heTempSet"), 0);
        // One tap of plus moves by 0.5, e.g. 24 to "24.5".
        assertEquals(target + ".5", text(v, R.id.degress_tv));
        // Two taps of minus from target+0.5 leave target−0.5, e.g. 24.5 to 23.5.
        for (int i = 0; i < 2; i++) {
            v.findViewById(R.id.btn_reduce).performClick();
            main = Host.run(main, 1000);
        }
        assertEquals(target - 0.5f, value(102, "heTempSet"), 0);

        // power
        boolean on = power(main, 102);
        v.findViewById(R.id.room_status_btn).performClick();
        main = Host.run(main, 1000);
        assertEquals(!on, power(main, 102));
        // The button's background resource reflects the new state: if the room was on, it now
        // shows the off icon.
        assertEquals(on ? R.mipmap.btn_room_off : R.mipmap.btn_room_on, shadowOf(v.findViewById(R.id.room_status_btn).getBackground()).getCreatedFromResId());

        // mode pop: only the heating modes (values 2, 3, 4); another one than the current is chosen
        v.findViewById(R.id.roommode_layout).performClick();
        main = Host.run(main, 300);
        // The pop is found as the application's latest popup window, since the panel keeps no
        // reference reachable here.
        View pop = shadowOf(RuntimeEnvironment.getApplication()).getLatestPopupWindow().getContentView();
        List<String> modes = new ArrayList<>();
        for (View t : all(pop, R.id.mode_tv, null)) modes.add(((TextView) t).getText().toString());
        assertEquals(List.of("制热", "地暖", "制热地暖"), modes);
        // Takes the first mode unless it is the one shown, else the second, so the choice always
        // differs from the current mode.
        String other = modes.get(modes.get(0).equals(text(v, R.id.roomode_tv)) ? 1 : 0);
        ((View) find(pop, R.id.mode_tv, other).getParent()).performClick();
        main = Host.run(main, 1000);
        // Mode values start at 2 in list order: the second entry is sent as "3".
        assertEquals(String.valueOf(2 + modes.indexOf(other)), room(main, 102, "mode").getString("value"));
        assertEquals(other, text(v, R.id.roomode_tv));

        // fan speed: a tap at the bar's start is low, at its end high
        boolean high = "3".equals(room(main, 102, "windSpeedSet").getString("value"));
        assertEquals(View.VISIBLE, v.findViewById(R.id.windspeed_layout).getVisibility());
        // An `ACTION_UP` at x 0 hits the bar's start, and at x 100000 lies past its end. The tap
        // goes to the opposite end of the current speed, so `windSpeedSet` always flips between
        // "1" (low) and "3" (high).
        v.findViewById(R.id.windspeed_progress_layout).dispatchTouchEvent(MotionEvent.obtain(0, 0, MotionEvent.ACTION_UP, high ? 0 : 100000, 10, 0));
        main = Host.run(main, 1000);
        assertEquals(high ? "1" : "3", room(main, 102, "windSpeedSet").getString("value"));
        assertEquals(high ? "低速风" : "高速风", text(v, R.id.windspeed_progress_tv));

        // run time: the window shown is saved with the switch flipped
        boolean enabled = room(main, 102, "runtime").getBoolean("enable");
        // The tap opens a dialog, picked up as Robolectric's latest dialog.
        v.findViewById(R.id.runtime_tv).performClick();
        Dialog runtime = ShadowDialog.getLatestDialog();
        // The time window shown is built as start-end from the dialog's two time fields, to match
        // against what gets saved.
        String window = text(runtime.getWindow().getDecorView(), R.id.stime_tv) + "-" + text(runtime.getWindow().getDecorView(), R.id.etime_tv);
        runtime.findViewById(R.id.runtime_switch).performClick();
        // The right button saves, sending the flipped switch and the window.
        runtime.findViewById(R.id.right_btn).performClick();
        main = Host.run(main, 1000);
        JSONObject saved = room(main, 102, "runtime");
        assertEquals(!enabled, saved.getBoolean("enable"));
        // The first saved list entry must carry the window the dialog showed.
        JSONObject first = saved.getJSONArray("list").getJSONObject(0);
        assertEquals(window, first.getString("startTime") + "-" + first.getString("endTime"));
        assertEquals(enabled ? R.mipmap.icon_detail_runtime_off : R.mipmap.icon_detail_runtime_on,
                shadowOf(v.findViewById(R.id.runtime_tv).getBackground()).getCreatedFromResId());

        // trend: the day's record on opening, the month's after its tab; the marker names a point
        LineChart chart = v.findViewById(R.id.chart_room);
        // Type 0 (day) is the record the chart holds on opening.
        assertTrend(chart, (JSONArray) backend(main, "/smartHome/tempTrend?deviceId=102&type=0"));
        v.findViewById(R.id.temp_month).performClick();
        main = Host.run(main, 1000);
        JSONArray month = (JSONArray) backend(main, "/smartHome/tempTrend?deviceId=102&type=1");
        assertTrend(chart, month);
        // Index 2 is used, so the month record needs at least three points.
        chart.getMarker().refreshContent(chart.getData().getDataSetByIndex(0).getEntryForIndex(2), null);
        assertEquals(month.getJSONObject(2).getString("time"), text(chart.getMarker(), R.id.date_tv));
        // The marker shows the value with one decimal, formatted here with the default locale.
        assertEquals(String.format("室内温度: %.1f℃", month.getJSONObject(2).getDouble("value")), text(chart.getMarker(), R.id.temp_tv));
    }

    @Test
    public void setPointFanAndModePopFollowTheRoomsMode() throws Exception {
        // split set points: an update of the other mode's set point is not shown
        View v = open("13800138000", "123456", "一楼", "餐厅");
        // In heating mode this is the heating set point.
        String shown = text(v, R.id.degress_tv);
        // A cooling set point change while heating must leave the display unchanged.
        update("coTempSet", "17.5");
        assertEquals(shown, text(v, R.id.degress_tv));
        update("heTempSet", "28.5");
        assertEquals("28.5", text(v, R.id.degress_tv));
        // switched to cooling: now the cooling one is, and there is no mode pop
        update("mode", "1");
        assertEquals("制冷", text(v, R.id.roomode_tv));
        // Heating updates are now ignored, so the display keeps 28.5 from before.
        update("heTempSet", "19.5");
        assertEquals("28.5", text(v, R.id.degress_tv));
        update("coTempSet", "17.5");
        assertEquals("17.5", text(v, R.id.degress_tv));
        // If the tap opens no pop, the latest popup stays the same instance; `assertSame` relies
        // on that identity.
        PopupWindow before = shadowOf(RuntimeEnvironment.getApplication()).getLatestPopupWindow();
        v.findViewById(R.id.roommode_layout).performClick();
        assertSame(before, shadowOf(RuntimeEnvironment.getApplication()).getLatestPopupWindow());
        // Closing and waiting lets the next `open` show a fresh panel on the same rooms page.
        v.findViewById(R.id.close_btn).performClick();
        main = Host.run(main, 500);

        // a common set point is shown as it is; heating by radiant equipment has no fan speed
        v = open(null, null, "二楼", "主卧");
        // Device 103 has one common `tempSet`, shown as stored.
        assertEquals(value(103, "tempSet"), Float.parseFloat(text(v, R.id.degress_tv)), 0);
        // This room has neither the fan-speed row nor the wind-change row.
        assertEquals(View.GONE, v.findViewById(R.id.windspeed_layout).getVisibility());
        assertEquals(View.GONE, v.findViewById(R.id.wind_change_layout).getVisibility());
    }

    @Test
    public void refusedWritesKeepTheOldValueAndShowTheServersMessage() throws Exception {
        // 13900139000's only box is offline: the backend refuses every write
        View v = open("13900139000", "654321", "一楼", "书房");
        // Device 501 belongs to the account whose box is offline; its stored value is read before
        // any write.
        String old = room(main, 501, "tempSet").getString("value");
        assertEquals(old, text(v, R.id.degress_tv));
        v.findViewById(R.id.btn_add).performClick();
        main = Host.run(main, 1000);
        // The toast carries the server's refusal text. Both the screen and the backend must still
        // hold the old value.
        assertEquals("网关已离线，操作失败", ShadowToast.getTextOfLatestToast());
        assertEquals(old, text(v, R.id.degress_tv));
        assertEquals(old, room(main, 501, "tempSet").getString("value"));

        // Toasts are cleared so the next check cannot pass on the earlier toast.
        ShadowToast.reset();
        boolean on = power(main, 501);
        // The icon resource is saved to prove that a refused power write leaves it unchanged.
        int icon = shadowOf(v.findViewById(R.id.room_status_btn).getBackground()).getCreatedFromResId();
        v.findViewById(R.id.room_status_btn).performClick();
        main = Host.run(main, 1000);
        assertEquals("网关已离线，操作失败", ShadowToast.getTextOfLatestToast());
        assertEquals(icon, shadowOf(v.findViewById(R.id.room_status_btn).getBackground()).getCreatedFromResId());
        assertEquals(on, power(main, 501));
    }

    @Test
    public void aReportWithAFractionalStepStillSetsTheFanSpeed() throws Exception {
        View v = open("13800138000", "123456", "一楼", "餐厅");
        // The current label decides which speed to push, so the label must flip whichever state
        // the room is in.
        boolean high = "高速风".equals(text(v, R.id.windspeed_progress_tv));
        // the client hands numbers on parsed, here the step 0.5
        update("tempConOffset", 0.5, "windSpeedSet", high ? "1" : "3");
        // The reply mixes a `Double` (0.5) with string values, yet the fan label still flips.
        assertEquals(high ? "低速风" : "高速风", text(v, R.id.windspeed_progress_tv));
    }

    @Test
    public void runTimeAndModeTapsWaitForALoadedRoom() throws Exception {
        // The page is loaded directly because no tile exists for device 999.
        main = roomsPage("13800138000", "123456");
        rooms = rooms(main);
        // a room the backend does not know: its load fails
        RightDialogFragment panel = new RightDialogFragment();
        Bundle args = new Bundle();
        args.putString("fragment_path", RoomDetailActivity.class.getName());
        args.putInt("deviceId", 999);
        panel.setArguments(args);
        panel.show(rooms.getChildFragmentManager(), "roomDetailDialog");
        // This waits long enough for the failing load to finish before the taps.
        main = Host.run(main, 2500);
        View v = panel(rooms).getView();
        // Records the latest dialog and popup; after both taps they must be the same instances,
        // meaning neither tap opened anything.
        Dialog dialog = ShadowDialog.getLatestDialog();
        PopupWindow pop = shadowOf(RuntimeEnvironment.getApplication()).getLatestPopupWindow();
        v.findViewById(R.id.runtime_tv).performClick();
        v.findViewById(R.id.roommode_layout).performClick();
        assertSame(dialog, ShadowDialog.getLatestDialog());
        assertSame(pop, shadowOf(RuntimeEnvironment.getApplication()).getLatestPopupWindow());
    }

    @Test
    public void theSetPointDialTakesItsCountUnderADecimalCommaLocale() {
        // The default locale is saved and restored in `finally`, so a failure cannot leak the
        // German locale into other tests.
        Locale locale = Locale.getDefault();
        Locale.setDefault(Locale.GERMANY);
        try {
            // `Locale.GERMANY` formats with a decimal comma. The test passes as long as no
            // exception escapes this call.
            new ProgressViewNew(RuntimeEnvironment.getApplication()).setCurrentCount(12);
        } finally {
            Locale.setDefault(locale);
        }
    }

    /** Signs in (unless phone is null), taps the room's tile and returns the detail panel's view. */
    private View open(String phone, String password, String area, String name) throws Exception {
        // A null phone skips sign-in and reuses `main` and `rooms` from the previous `open`.
        if (phone != null) {
            main = roomsPage(phone, password);
            rooms = rooms(main);
        }
        tile(rooms.getView(), area, name).performClick();
        main = Host.run(main, 2500);
        Fragment detail = panel(rooms);
        assertTrue(detail instanceof RoomDetailActivity);
        // The title check ties the panel to the room that was tapped.
        assertEquals(name, text(detail.getView(), R.id.title_tv));
        return detail.getView();
    }

    /** A write reply for 餐厅 as the MQTT client hands it on. */
    private void update(Object... keysAndValues) throws Exception {
        MQTTMsgBean reply = new MQTTMsgBean();
        // The topic and device id are fixed, so every `update` call targets the same device.
        reply.topic = "EDGE0001/properties/write/reply";
        reply.deviceId = "AC-102";
        // `LinkedTreeMap`, the map type Gson produces, keeps the pairs in insertion order.
        reply.properties = new LinkedTreeMap<>();
        // Arguments are read as key, value pairs, so an odd count throws at `i + 1`. Keys are cast
        // to `String`, while values keep their type (e.g. `Double` 0.5).
        for (int i = 0; i < keysAndValues.length; i += 2) reply.properties.put((String) keysAndValues[i], keysAndValues[i + 1]);
        EventBus.getDefault().post(new MqttMsgEvent(reply));
        // The wait lets subscribers handle the posted event before the assertions.
        main = Host.run(main, 300);
    }

    private float value(int deviceId, String key) throws Exception {
        // The backend value is read as a double and narrowed to float, matching the float
        // comparisons.
        return (float) room(main, deviceId, key).getDouble("value");
    }

    /**
     * Same check as the bar-chart one, applied to the line chart: point count, every y value and
     * every x-axis label.
     */
    private static void assertTrend(LineChart chart, JSONArray record) throws Exception {
        ILineDataSet set = chart.getData().getDataSetByIndex(0);
        assertEquals(record.length(), set.getEntryCount());
        for (int i = 0; i < record.length(); i++) {
            assertEquals((float) record.getJSONObject(i).getDouble("value"), set.getEntryForIndex(i).getY(), 0);
            assertEquals(record.getJSONObject(i).getString("time"), chart.getXAxis().getValueFormatter().getFormattedValue(i));
        }
    }
}
