/*
 * Checks the energy panel that opens from the ammeter tile on the rooms page's third tab. The test
 * taps the tab and the tile, then checks the panel's bar chart against the backend's electricity
 * record for type 0, then 1, then 2, switching tabs between checks. `assertRecord` fetches each
 * record again and compares bar count, every bar's height and every x-axis label, and checks that
 * the chosen tab carries the highlight colour. Finally the chart marker, refreshed on the sixth
 * bar of the year record, must show that entry's time and reading.
 */
package com.app.ral.room;

import android.app.Activity;
import android.graphics.Color;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import androidx.fragment.app.Fragment;

import com.app.ral.Host;
import com.app.ral.R;
import com.github.mikephil.charting.charts.BarChart;
import com.github.mikephil.charting.interfaces.datasets.IBarDataSet;

import org.json.JSONArray;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import static com.app.ral.room.RoomFragmentTest.*;
import static org.junit.Assert.*;

/** Job 7, energy monitor: the ammeter tile opens the bar chart of the box's electricity record. */
@RunWith(RobolectricTestRunner.class)
public class EnergyMonitorFragmentTest {
    @Before
    public void setUp() {
        Host.setUp();
    }

    @Test
    public void ammeterTileShowsTheRecordByDayMonthAndYear() throws Exception {
        Activity main = roomsPage("13800138000", "123456");
        RoomFragment rooms = rooms(main);
        // The tabs view's first child holds one view per tab; index 2 is the third group tab, the
        // energy-monitoring one in the tab list checked by `RoomFragmentTest`.
        ViewGroup strip = (ViewGroup) ((ViewGroup) rooms.getView().findViewById(R.id.tabs)).getChildAt(0);
        strip.getChildAt(2).performClick();
        // `main` is reassigned from every `Host.run` call, so later lookups and backend calls use
        // the activity it hands back after the wait.
        main = Host.run(main, 1000);
        tile(rooms.getView(), "设备间", "总电表").performClick();
        main = Host.run(main, 2000);
        Fragment energy = panel(rooms);
        assertTrue(energy instanceof EnergyMonitorFragment);
        View v = energy.getView();
        BarChart chart = v.findViewById(R.id.chart);

        // opens on the day (type 0: hours), then month (1: days) and year (2: months)
        assertRecord(main, chart, 0, v.findViewById(R.id.tv_day));
        v.findViewById(R.id.tv_month).performClick();
        main = Host.run(main, 1000);
        assertRecord(main, chart, 1, v.findViewById(R.id.tv_month));
        v.findViewById(R.id.tv_year).performClick();
        main = Host.run(main, 1000);
        JSONArray year = assertRecord(main, chart, 2, v.findViewById(R.id.tv_year));
        assertEquals(View.GONE, v.findViewById(R.id.progressabr).getVisibility());
        // Only the chosen tab keeps the highlight: after switching to the year, the day tab's
        // colour must differ.
        assertNotEquals(Color.parseColor("#007AFF"), ((TextView) v.findViewById(R.id.tv_day)).getCurrentTextColor());

        // the marker names the bar's time and reading
        chart.getMarker().refreshContent(chart.getData().getDataSetByIndex(0).getEntryForIndex(5), null);
        // Entry index 5 is used, so the year record needs at least six entries.
        assertEquals(year.getJSONObject(5).getString("time"), text(chart.getMarker(), R.id.date_tv));
        assertEquals("能耗: " + year.getJSONObject(5).getString("value") + "kWh", text(chart.getMarker(), R.id.temp_tv));
    }

    private static JSONArray assertRecord(Activity main, BarChart chart, int type, TextView tab) throws Exception {
        // The record is fetched again at assert time with the same type as the tab, so the chart
        // is compared with the backend's live data, not with fixed numbers.
        JSONArray record = (JSONArray) backend(main, "/home/getElecRecord?edgeNo=EDGE0001&type=" + type);
        IBarDataSet set = chart.getData().getDataSetByIndex(0);
        assertEquals(record.length(), set.getEntryCount());
        for (int i = 0; i < record.length(); i++) {
            // A delta of 0 means the bar's float must equal the record's double cast to float
            // exactly.
            assertEquals((float) record.getJSONObject(i).getDouble("value"), set.getEntryForIndex(i).getY(), 0);
            // The x-axis formatter must turn bar index i into entry i's time string.
            assertEquals(record.getJSONObject(i).getString("time"), chart.getXAxis().getValueFormatter().getFormattedValue(i));
        }
        assertEquals(Color.parseColor("#007AFF"), tab.getCurrentTextColor());
        return record;
    }
}
