/*
 * Exercises LocalControlService against a local controller program that serves a registers JSON
 * file. Each test edits a copy of that data, writes it to a temp file, starts the controller
 * through Host and opens the singleton service on Host.SERIAL. The main looper is then pumped with
 * run and until while the service polls. The test class subscribes to every EventBus event and
 * keeps them in posted, so tests can count posts by type and check which objects were posted.
 * tearDown closes the service and stops the controller.
 */
package com.app.devlib.service;

import android.os.Looper;

import com.app.devlib.models.AirQualityBean;
import com.app.devlib.models.AreaDetailBean;
import com.app.devlib.models.AreaGroupBean;
import com.app.devlib.models.SystemStateBean;
import com.app.devlib.models.WeatherBean;
import com.app.ral.Host;

import org.greenrobot.eventbus.EventBus;
import org.greenrobot.eventbus.Subscribe;
import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.io.File;
import java.lang.reflect.Field;
import java.nio.file.Files;
import java.nio.file.Paths;
import java.time.Duration;
import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.Callable;
import java.util.concurrent.CopyOnWriteArrayList;

import static java.nio.charset.StandardCharsets.UTF_8;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/** LocalControlService against the controller stand-in: register decoding, text unpacking, grouping by area, change posts, reset flag. */
@RunWith(RobolectricTestRunner.class)
public class LocalControlServiceTest {
    /**
     * A copy-on-write list, so an add that comes while count streams over it cannot break the
     * iteration.
     */
    private final List<Object> posted = new CopyOnWriteArrayList<>();
    private LocalControlService service;
    /**
     * The controller's live register file, returned by Host.startController and read by reg.
     */
    private File state;

    @Before
    public void setUp() throws Exception {
        Host.setUp();
        Host.newLocalControlService();
        EventBus.getDefault().register(this);
    }

    @After
    public void tearDown() throws Exception {
        EventBus.getDefault().unregister(this);
        LocalControlService.get().close();
        Host.stopController();
    }

    /**
     * A parameter of type Object receives every event posted on the default bus.
     */
    @Subscribe
    public void onEvent(Object event) {
        posted.add(event);
    }

    @Test
    public void systemBlockWeatherAndAirQuality() throws Exception {
        JSONObject data = data();
        // Switch off, and codes 3, 2 and 1 for mode, fan and scene, which the service maps to the
        // names checked below; an empty aqi text gives an empty level.
        data.getJSONObject("system").put("switch", 0).put("mode", 3).put("fan", 2).put("scene", 1)
                .put("outdoor_temp", -5).put("aqi_text", "").put("condition_text", "雷阵雨");
        // TVOC at 0 is what keeps the air quality list at four tiles.
        data.getJSONObject("air_quality").put("tvoc_level", 0).put("tvoc", 0);
        open(data);
        until(() -> service.getSystemInfo().airQualitys.size() == 4);
        run(2500); // more polls, nothing changes

        SystemStateBean s = service.getSystemInfo();
        assertFalse(s.systemSwitch);
        assertEquals("ventilate", s.mode);
        assertEquals("highWind", s.fanSpeed);
        assertEquals("leaveHome", s.scene);
        WeatherBean w = service.getWeatherBean();
        assertEquals("-5", w.temp);
        assertEquals("62", w.humidity);
        assertEquals("35", w.pm25);
        assertEquals("浙江", w.province);
        assertEquals("西湖", w.city);
        assertEquals("雷阵雨", w.condition);
        assertEquals("", w.aqiLevel);
        // Tenths as one decimal; the TVOC tiles stay out while they read 0.
        List<String> aq = new ArrayList<>();
        for (AirQualityBean b : s.airQualitys) aq.add(b.key + "=" + b.value + b.unit);
        assertEquals(List.of("temperature=24.6℃", "humidity=52.3%", "co2=640ppm", "PM25=18μg/m³"), aq);
        // One post of each, although later polls read the same data again.
        assertEquals(1, count(SystemStateBean.class));
        assertEquals(1, count(WeatherBean.class));
    }

    @Test
    public void panelsGroupedByArea() throws Exception {
        JSONObject data = data();
        JSONArray panels = data.getJSONArray("panels");
        // Without the fifth panel only two floors remain.
        panels.remove(4);
        // Panel 4201 gets mode 3, equipment type 0 and step 10; read as tenths the step is 1.0, as
        // its detail shows below.
        panels.getJSONObject(2).put("mode", 3).put("equip_type", 0).put("step", 10);
        // Panel 4301 moves into the same room as 4001 under its own name, so one room holds two
        // panels.
        panels.getJSONObject(3).put("name", "客厅副屏").put("area", "家/A栋/一楼/客厅");
        open(data);
        until(() -> service.getDeviceInfo(4301) != null);
        run(3000); // more polls: nobody is added twice

        List<AreaGroupBean> groups = service.getAreaGroups();
        assertEquals(2, groups.size());
        assertGroup(groups.get(0), 1, "一楼", "[4001, 4101, 4301]", "{客厅=[4001, 4301], 餐厅=[4101]}");
        assertGroup(groups.get(1), 2, "二楼", "[4201]", "{主卧=[4201]}");
        AreaGroupBean room = groups.get(0).list.get(0);
        assertEquals("客厅 25.8 55.0 true 12", room.name + " " + room.temperature + " " + room.humidity + " " + room.power + " " + room.icon);
        assertEquals("客厅副屏", groups.get(0).list.get(2).name);

        AreaDetailBean fanCoil = service.getDeviceInfo(4001), radiant = service.getDeviceInfo(4201);
        assertEquals("客厅 refrigeration 24.0 .5 2 1 fanCoil", detail(fanCoil));
        assertEquals("主卧 heating-floorheat,heating 26.0 1.0 1 1 radiant", detail(radiant));
        assertEquals("一体", radiant.mode.text);

        // A changed panel (the control writes themselves: LocalModeTest) is read back and posted for
        // its tile and its detail screen; the unchanged panels are not.
        posted.clear();
        service.setDeviceMode(4201, "heating", null);
        // contains goes by equals, so this holds once the service posts an object equal to the
        // detail it handed out earlier.
        until(() -> posted.contains(radiant));
        assertEquals("制热", radiant.mode.text);
        assertTrue(posted.contains(groups.get(1).list.get(0)));
        assertFalse(posted.contains(fanCoil));
    }

    @Test
    public void resetFlagRebuildsTheGroups() throws Exception {
        open(data());
        until(() -> service.getAreaGroups().size() == 2 && service.getDeviceInfo(4401) != null);
        // Both the service and the controller stop, so the next open reads the new file.
        service.close();
        Host.stopController();

        // The controller comes back with other panels and its reset flag set; the app signs in again.
        JSONObject data = data();
        data.getJSONObject("system").put("reset", 1);
        // Only the fifth panel is kept, now bound to another building and floor.
        JSONArray panels = new JSONArray().put(data.getJSONArray("panels").getJSONObject(4).put("area", "家/B栋/三楼/书房"));
        data.put("panels", panels);
        posted.clear();
        open(data);
        until(() -> count(ResetGroupMode.class) > 0);
        run(2000);

        // Register 7 reads 0 in the controller's file after the service handled the reset.
        assertEquals(0, reg(7));
        assertEquals(1, count(ResetGroupMode.class));
        List<AreaGroupBean> groups = service.getAreaGroups();
        assertEquals(1, groups.size());
        assertGroup(groups.get(0), 1, "三楼", "[4001]", "{书房=[4001]}");
        // Device ids follow the panel's position, 4001 for the first and 100 more for each next
        // one. The lone panel here is 4001, although it was 4401 when it came fifth.
        assertEquals("书房", service.getDeviceInfo(4001).name);
        // Groups and details are rebuilt, not merged, so the old 4401 is gone.
        assertEquals(null, service.getDeviceInfo(4401));
    }

    @Test
    public void panelWithoutBindingIsStillRead() throws Exception {
        JSONObject data = data();
        data.getJSONArray("panels").getJSONObject(4).put("area", "");
        open(data);
        until(() -> service.getDeviceInfo(4401) != null);
        run(1000);

        assertTrue(service.getStatus());
        assertEquals("书房", service.getDeviceInfo(4401).name);
        // The unbound panel forms a third group with id 3 and an empty name and room.
        assertGroup(service.getAreaGroups().get(2), 3, "", "[4401]", "{=[4401]}");
    }

    @Test
    public void failedReopenStillRetries() throws Exception {
        open(data());
        until(() -> service.getDeviceInfo(4001) != null);
        service.setSerialPath("/tmp/ttyV0-gone"); // for now the line cannot be opened again
        // strikes always returns true; putting it inside until sets the counter again on each
        // retry.
        until(() -> strikes() && !service.getStatus()); // a reconnect ran and its reopen failed
        run(3000); // the poll that was under way ends

        JSONObject data = data();
        data.getJSONObject("system").put("mode", 3);
        // The controller restarts with mode 3, so a successful reopen shows up as the ventilate
        // mode.
        start(data);
        service.setSerialPath(Host.SERIAL); // the line is back
        strikes();
        until(() -> "ventilate".equals(service.getSystemInfo().mode));
        assertEquals("ventilate", service.getSystemInfo().mode);
    }

    // ---- helpers ----

    /** Four failed 15 s windows in a row, as a minute without answers leaves them: the next poll reconnects. */
    private boolean strikes() throws Exception {
        // Reflection writes the private reCount field directly instead of waiting for the real
        // timeouts.
        Field reCount = LocalControlService.class.getDeclaredField("reCount");
        reCount.setAccessible(true);
        reCount.setInt(service, 4);
        return true;
    }

    /** The stand-in's own data file (stubs/controller/registers.json). */
    private static JSONObject data() throws Exception {
        // The path is relative to the working directory, so the tests run from the module root.
        return new JSONObject(new String(Files.readAllBytes(Paths.get("stubs/controller/registers.json")), UTF_8));
    }

    private void open(JSONObject data) throws Exception {
        start(data);
        service = LocalControlService.get().setSerialPath(Host.SERIAL);
        service.open();
        assertTrue(service.getStatus());
    }

    private void start(JSONObject data) throws Exception {
        File file = File.createTempFile("registers", ".json");
        file.deleteOnExit();
        Files.write(file.toPath(), data.toString().getBytes(UTF_8));
        state = Host.startController(file.getPath());
    }

    /** Runs the main looper (where the service starts polling and answers callbacks) for that much real time. */
    private static void run(long millis) throws InterruptedException {
        // Each round moves the looper's clock 50 ms, and the sleep gives other threads real time.
        for (long end = System.currentTimeMillis() + millis; System.currentTimeMillis() < end; Thread.sleep(20))
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(50));
    }

    private static void until(Callable<Boolean> check) throws Exception {
        // Retries for up to 20 s, pumping 200 ms between checks; a check that throws counts as not
        // yet. When time runs out it returns quietly and leaves the failure to the caller's
        // assertions.
        for (long end = System.currentTimeMillis() + 20000; System.currentTimeMillis() < end; run(200)) {
            try {
                if (check.call()) return;
            } catch (RuntimeException notYet) {
            }
        }
    }

    private int reg(int address) throws Exception {
        // The state file maps register addresses, as string keys, to ints.
        return new JSONObject(new String(Files.readAllBytes(state.toPath()), UTF_8)).getInt(String.valueOf(address));
    }

    private long count(Class<?> type) {
        return posted.stream().filter(type::isInstance).count();
    }

    private static String ids(List<AreaGroupBean> list) {
        List<Integer> ids = new ArrayList<>();
        for (AreaGroupBean b : list) ids.add(b.deviceId);
        return ids.toString();
    }

    private static void assertGroup(AreaGroupBean g, int id, String name, String members, String rooms) {
        // The name appears twice because a group's areaName must equal its name.
        assertEquals(id + " " + name + " " + name, g.id + " " + g.name + " " + g.areaName);
        assertEquals(members, ids(g.list));
        StringBuilder map = new StringBuilder();
        // Rooms are appended in the map's own iteration order, so that order is part of the check.
        g.areaMap.forEach((room, list) -> map.append(map.length() == 0 ? "{" : ", ").append(room).append('=').append(ids(list)));
        assertEquals(rooms, map.append('}').toString());
    }

    private static String detail(AreaDetailBean d) {
        return d.name + " " + d.mode.key + " " + d.tempSet.value + " " + d.tempSet.step + " " + d.windSpeedSet.value
                + " " + d.switchValue + " " + d.coEquipType;
    }
}
