package com.app.ral.room;

import android.app.Activity;
import android.app.Dialog;
import android.graphics.drawable.BitmapDrawable;
import android.view.View;
import android.widget.AdapterView;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.ListView;

import androidx.fragment.app.Fragment;

import com.app.devlib.biz.SystemBiz;
import com.app.devlib.models.PropertyBean;
import com.app.ral.Host;
import com.app.ral.R;
import com.app.ral.room.smarthome.SmartHomeAdapter;

import org.json.JSONObject;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

import java.util.ArrayList;
import java.util.List;

import static com.app.ral.room.RoomFragmentTest.*;
import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

/** Job 7, smart-home device detail: one row per property, writes through smartHome/commands. */
@RunWith(RobolectricTestRunner.class)
public class SmartHomeDetailFragmentTest {
    private Activity main;
    private ListView list;

    @Before
    public void setUp() {
        Host.setUp();
    }

    @Test
    public void switchEnumTextAndStructWritesReachTheDevice() throws Exception {
        open();
        JSONObject status = status();
        assertTrue(((ImageView) row(0).findViewById(R.id.icon)).getDrawable() instanceof BitmapDrawable);

        // switch
        assertEquals("开关", text(row(1), R.id.title));
        row(1).performClick();
        main = Host.run(main, 1000);
        assertEquals("更新状态成功", ShadowToast.getTextOfLatestToast());
        assertEquals(!status.getBoolean("switch"), status().getBoolean("switch"));

        // enum through SelectEnumDialog: the current value is marked, another one is chosen
        row(2).performClick();
        Dialog pick = ShadowDialog.getLatestDialog();
        assertEquals("选择灯光模式", text(pick.getWindow().getDecorView(), R.id.title_tv));
        ListView choices = pick.findViewById(R.id.list);
        int current = Integer.parseInt(status.getString("lightMode")), other = (current + 1) % choices.getAdapter().getCount();
        ImageView mark = choices.getAdapter().getView(current, null, choices).findViewById(R.id.select_img);
        assertEquals(R.mipmap.icon_smarthome_enum_selected, shadowOf(mark.getDrawable()).getCreatedFromResId());
        View choice = choices.getAdapter().getView(other, null, choices);
        choices.performItemClick(choice, other, other);
        main = Host.run(main, 1000);
        assertEquals(String.valueOf(other), status().getString("lightMode"));

        // text through EditorDialog
        String scene = "观影模式".equals(status.getString("sceneName")) ? "阅读模式" : "观影模式";
        assertEquals(status.getString("sceneName"), text(row(4), R.id.content));
        row(4).performClick();
        type(scene);
        main = Host.run(main, 1000);
        assertEquals(scene, status().getString("sceneName"));

        // struct: a grid of its fields; one field edited, the others sent back as they were
        JSONObject timer = new JSONObject(status.getString("timer"));
        AdapterView<?> grid = row(5).findViewById(R.id.gridView);
        assertEquals(3, grid.getAdapter().getCount());
        View minute = grid.getAdapter().getView(1, null, grid);
        assertEquals("分", text(minute, R.id.title));
        assertEquals(String.valueOf(timer.getInt("minute")), text(minute, R.id.content));
        assertEquals(timer.getString("action"), text(grid.getAdapter().getView(2, null, grid), R.id.content));
        int newMinute = timer.getInt("minute") == 15 ? 45 : 15;
        grid.performItemClick(minute, 1, 1);
        type(String.valueOf(newMinute));
        main = Host.run(main, 1000);
        JSONObject saved = new JSONObject(status().getString("timer"));
        assertEquals(newMinute, saved.getInt("minute"));
        assertEquals(timer.getInt("hour"), saved.getInt("hour"));
        assertEquals(timer.getString("action"), saved.getString("action"));
    }

    @Test
    public void editorValuesAreConvertedCheckedAndReadOnlyRowsDoNotEdit() throws Exception {
        open();
        int brightness = status().getInt("brightness");
        assertEquals("亮度", text(row(3), R.id.title));
        // an int property is sent as a number
        int value = brightness == 55 ? 56 : 55;
        row(3).performClick();
        type(value + "");
        main = Host.run(main, 1000);
        assertEquals(value, status().get("brightness"));
        // not a number: refused before sending
        row(3).performClick();
        type("abc");
        assertEquals("输入参数不符合要求，请仔细检查", ShadowToast.getTextOfLatestToast());
        // out of range: the server's refusal is shown, the value stays
        row(3).performClick();
        type("150");
        main = Host.run(main, 1000);
        assertEquals("更新状态失败，原因是亮度的值不符合要求", ShadowToast.getTextOfLatestToast());
        assertEquals(value, status().get("brightness"));

        // read-only: no arrow, no editor
        View firmware = row(7);
        assertEquals("固件版本", text(firmware, R.id.title));
        assertEquals(View.GONE, firmware.findViewById(R.id.jiantou).getVisibility());
        Dialog before = ShadowDialog.getLatestDialog();
        firmware.performClick();
        assertSame(before, ShadowDialog.getLatestDialog());
    }

    @Test
    public void recycledRowsTakeTheirNewRowsAccessAndStructAndADoubleIsEdited() throws Exception {
        open();
        String bool = "{'type':'boolean','trueValue':'true'}", text = "{'type':'string'}";
        SmartHomeAdapter adapter = new SmartHomeAdapter(main, R.id.text, new ArrayList<>(List.of(
                property("switch", "开关", "rw", bool, "true"), property("lamp", "指示灯", "r", bool, "false"),
                property("sceneName", "场景名称", "rw", text, "'x'"), property("firmware", "固件版本", "r", text, "'v2'"),
                property("timer", "定时", "rw", "{'type':'struct','props':[{'id':'hour','name':'时','dataType':{'type':'int'}}]}", "'{}'"),
                property("alarm", "闹钟", "rw", "{'type':'struct','props':[{'id':'minute','name':'分','dataType':{'type':'int'}}]}", "'{}'"),
                property("level", "档位", "rw", "{'type':'double'}", "0.5"))));
        // a read-only switch or text row in a view that showed a writable one does nothing
        assertFalse(adapter.getView(2, adapter.getView(1, null, list), list).performClick());
        assertFalse(adapter.getView(4, adapter.getView(3, null, list), list).performClick());
        // a struct grid rebound to another struct edits that one
        AdapterView<?> grid = adapter.getView(6, adapter.getView(5, null, list), list).findViewById(R.id.gridView);
        grid.performItemClick(grid.getAdapter().getView(0, null, grid), 0, 0);
        assertEquals("输入闹钟", text(ShadowDialog.getLatestDialog().getWindow().getDecorView(), R.id.title_tv));
        // a double is a number to type in
        adapter.getView(7, null, list).performClick();
        assertEquals("输入档位", text(ShadowDialog.getLatestDialog().getWindow().getDecorView(), R.id.title_tv));
    }

    private static PropertyBean property(String id, String name, String accessMode, String dataType, String value) {
        String json = "{'id':'" + id + "','name':'" + name + "','accessMode':'" + accessMode + "','dataType':" + dataType + ",'value':" + value + "}";
        return SystemBiz.gson.fromJson(json.replace('\'', '"'), PropertyBean.class);
    }

    private void open() throws Exception {
        main = roomsPage("13800138000", "123456");
        RoomFragment rooms = rooms(main);
        tile(rooms.getView(), "一楼", "客厅灯光").performClick();
        main = Host.run(main, 2500);
        Fragment detail = panel(rooms);
        assertTrue(detail instanceof SmartHomeDetailFragment);
        assertEquals("客厅灯光", text(detail.getView(), R.id.title_tv));
        list = detail.getView().findViewById(R.id.listView);
    }

    /** The list's row at the position (0: the device's image, then one row per property). */
    private View row(int position) {
        View row = list.getChildAt(position - list.getFirstVisiblePosition());
        assertNotNull("row " + position + " not shown", row);
        return row;
    }

    /** Types into the EditorDialog just opened and confirms. */
    private static void type(String value) {
        Dialog editor = ShadowDialog.getLatestDialog();
        assertTrue(editor.isShowing());
        ((EditText) editor.findViewById(R.id.content_edittext)).setText(value);
        editor.findViewById(R.id.right_btn).performClick();
    }

    private JSONObject status() throws Exception {
        return ((JSONObject) backend(main, "/smartHome/getStatus?deviceNo=SH-301")).getJSONObject("properties");
    }

}
