/*
 * Drives BoxBiz's request methods against a local backend and checks what their listeners receive,
 * along with the static allAreaMap they fill. setUp signs in through Host. call then hands a
 * Result collector to each request and pumps the app with Host.run until the listener fires. One
 * test checks how device groups and the per-deviceNo map are parsed. Another writes modes and set
 * points and reads the room back to see which set point is shown. All values come from the fixed
 * backend data: box ids, device ids and room names.
 */
package com.app.devlib.biz;

import android.app.Activity;

import com.app.devlib.listeners.OnHttpRequestListener;
import com.app.devlib.models.AreaDetailBean;
import com.app.devlib.models.AreaGroupBean;
import com.app.devlib.models.SystemStateBean;
import com.app.ral.Host;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashSet;
import java.util.List;
import java.util.function.Consumer;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

/** BoxBiz's parsing and results against the backend stand-in (stubs/backend/data.json), signed in as 13800138000. */
@RunWith(RobolectricTestRunner.class)
public class BoxBizTest {
    /**
     * The signed-in activity, passed as context to every BoxBiz call.
     */
    private Activity ctx;

    @Before
    public void setUp() throws Exception {
        Host.setUp();
        ctx = Host.signedIn("13800138000", "123456");
    }

    /** An unknown box: the error answer is reported as -1 without data. */
    @Test
    public void unknownBoxState() throws Exception {
        // The type argument is written out because an implicitly typed lambda gives Java nothing
        // to infer T from.
        Result<SystemStateBean> r = this.<SystemStateBean>call(l -> BoxBiz.getSystemState(ctx, "EDGE9999", l));
        assertEquals(-1, r.code);
        assertNull(r.data);
    }

    @Test
    public void deviceGroupsWithUsualRoom() throws Exception {
        // l::onResult adapts the Result collector to getAreaGroupList's own listener type.
        List<AreaGroupBean> groups = this.<List<AreaGroupBean>>call(l -> BoxBiz.getAreaGroupList(ctx, "EDGE0001", l::onResult)).data;
        List<String> names = new ArrayList<>();
        for (AreaGroupBean g : groups) names.add(g.name);
        assertEquals(Arrays.asList("空调房间", "智能家居", "能耗监测"), names);
        AreaGroupBean rooms = groups.get(0);
        assertEquals(1, rooms.id);
        assertEquals(new HashSet<>(Arrays.asList("常用房间", "一楼", "二楼")), rooms.areaMap.keySet());
        assertEquals(Arrays.asList("客厅", "餐厅"), names(rooms.areaMap.get("一楼")));
        assertEquals(Arrays.asList("主卧", "儿童房"), names(rooms.areaMap.get("二楼")));
        // the last used room (deviceId -1) is the first group's "常用房间", and only there
        List<AreaGroupBean> usual = rooms.areaMap.get("常用房间");
        assertEquals(1, usual.size());
        assertEquals(-1, usual.get(0).deviceId);
        assertEquals("餐厅", usual.get(0).name);
        assertEquals(new HashSet<>(Arrays.asList("设备间")), groups.get(2).areaMap.keySet());
        // every device by deviceNo; for the usual room the real one (listed after it) wins
        assertEquals(new HashSet<>(Arrays.asList("AC-101", "AC-102", "AC-103", "AC-104", "SH-301", "EM-201")), BoxBiz.allAreaMap.keySet());
        assertEquals(102, BoxBiz.allAreaMap.get("AC-102").deviceId);

        // another box's groups replace the map
        this.<List<AreaGroupBean>>call(l -> BoxBiz.getAreaGroupList(ctx, "EDGE0002", l::onResult));
        // Only EDGE0002's device is left, so each load clears allAreaMap instead of merging into
        // it.
        assertEquals(new HashSet<>(Arrays.asList("AC-501")), BoxBiz.allAreaMap.keySet());
    }

    @Test
    public void roomSetPointFollowsMode() throws Exception {
        // AC-104 has split set points: cooling 27 and heating 18.5, each written in its own mode
        ok(l -> BoxBiz.setMode(ctx, "AC-104", "EDGE0001", "1", l));
        // setTemp's data is the written value, kept as the same string, e.g. "27" and not "27.0".
        assertEquals("27", this.<String>call(l -> BoxBiz.setTemp(ctx, "AC-104", "EDGE0001", "27", l)).data);
        ok(l -> BoxBiz.setMode(ctx, "AC-104", "EDGE0001", "2", l));
        assertEquals("18.5", this.<String>call(l -> BoxBiz.setTemp(ctx, "AC-104", "EDGE0001", "18.5", l)).data);
        AreaDetailBean d = info(104);
        assertEquals("heating", d.mode.key);
        assertEquals("18.5", d.tempSet.value);
        assertEquals(Arrays.asList("16", "30", "0.5", "℃"), Arrays.asList(d.tempSet.min, d.tempSet.max, d.tempSet.step, d.tempSet.unit));
        assertEquals(6, d.modeEleList.size());
        // Mode 5 still shows 18.5, and mode 1 brings back 27: the shown set point depends on the
        // mode, not on the last write.
        ok(l -> BoxBiz.setMode(ctx, "AC-104", "EDGE0001", "5", l));
        assertEquals("18.5", info(104).tempSet.value);
        ok(l -> BoxBiz.setMode(ctx, "AC-104", "EDGE0001", "1", l));
        d = info(104);
        assertEquals("refrigeration", d.mode.key);
        assertEquals("27", d.tempSet.value);
        assertEquals(Arrays.asList("1", "0"), Arrays.asList(d.switchTrueValue, d.switchFalseValue));
        assertTrue(d.switchValue.equals("1") || d.switchValue.equals("0"));
        // a room with one common set point uses it in any mode
        ok(l -> BoxBiz.setTemp(ctx, "AC-101", "EDGE0001", "23.5", (c, m, x) -> l.onResult(c, m, x)));
        ok(l -> BoxBiz.setMode(ctx, "AC-101", "EDGE0001", "2", l));
        assertEquals("23.5", info(101).tempSet.value);
    }

    // ---- helpers ----

    private static List<String> names(List<AreaGroupBean> list) {
        List<String> out = new ArrayList<>();
        for (AreaGroupBean a : list) out.add(a.name);
        return out;
    }

    private AreaDetailBean info(int deviceId) throws Exception {
        return this.<AreaDetailBean>call(l -> BoxBiz.getAreaDetail(ctx, deviceId, l)).data;
    }

    /**
     * For requests whose data is not needed; fails with the server's message unless the code is 0.
     */
    private void ok(Consumer<Result<Object>> request) throws Exception {
        Result<Object> r = call(request);
        assertEquals(r.msg, 0, r.code);
    }

    static final class Result<T> implements OnHttpRequestListener<T> {
        /**
         * volatile, so a write from the thread that answers is seen by call's waiting loop.
         */
        volatile boolean done;
        int code;
        String msg;
        T data;

        @Override
        public void onResult(int code, String msg, T data) {
            this.code = code;
            this.msg = msg;
            this.data = data;
            done = true;
        }
    }

    /** Makes the request and runs the app (up to 10 s) until its listener answers. */
    private <T> Result<T> call(Consumer<Result<T>> request) throws Exception {
        Result<T> r = new Result<>();
        request.accept(r);
        // The loop ends as soon as done is set. If the limit passes first, the assertion below
        // fails instead of returning default zeros.
        for (int i = 0; i < 100 && !r.done; i++) Host.run(ctx, 100);
        assertTrue(r.done);
        return r;
    }
}
