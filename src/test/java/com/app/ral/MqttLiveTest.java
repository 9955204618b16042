package com.app.ral;

import android.app.Activity;
import android.app.Dialog;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import androidx.test.platform.app.InstrumentationRegistry;
import androidx.viewpager.widget.ViewPager;

import com.app.ral.views.dialogs.MqttDisDialog;

import org.eclipse.paho.client.mqttv3.MqttClient;
import org.eclipse.paho.client.mqttv3.persist.MemoryPersistence;
import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowDialog;

import java.lang.reflect.Field;
import java.nio.charset.StandardCharsets;
import java.util.function.Predicate;
import java.util.function.Supplier;

import static com.app.ral.utils.RalConstData.MODE_KEYS;
import static com.app.ral.utils.RalConstData.MODE_TITLES;
import static com.app.ral.utils.RalConstData.WIND_SPEED_TEXT;
import static com.app.ral.utils.RalConstData.WIND_SPEED_VALUE;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.robolectric.Shadows.shadowOf;

/**
 * Job 9, live updates over MQTT: signed in, MainActivity opens MQTT for the listed box; the test
 * publishes to the broker as a box does (topic = edgeNo + suffix) and reads the screens. The
 * backend's state is shared with other tests, so each message is chosen to differ from what the
 * screen shows before it.
 */
@RunWith(RobolectricTestRunner.class)
public class MqttLiveTest {
    /**
     * Kept so tearDown can destroy it.
     */
    private Activity main;

    @Before
    public void setUp() throws Exception {
        Host.setUp();
        // CBaseActivity keeps its alert in a static field: one left open by an earlier test in
        // this JVM would keep ours from showing.
        Field alert = CBaseActivity.class.getDeclaredField("disconnectDialog");
        alert.setAccessible(true);
        alert.set(null, null);
    }

    @After
    public void tearDown() {
        // Restarts a broker this test stopped. start() does nothing if the port already answers.
        Host.startBroker();
        // Closes MQTT and takes the screens off the EventBus, which outlives the test.
        if (main != null) InstrumentationRegistry.getInstrumentation().callActivityOnDestroy(main);
    }

    @Test
    public void boxMessagesChangeHomeRoomsAndDetail() throws Exception {
        signIn();
        // The next of three fan speeds, so it always differs from the shown one: index 2 gives 0.
        // Text not in the list (-1) gives 0.
        int fan = (WIND_SPEED_TEXT.indexOf(text(main, R.id.windspeed_tv)) + 1) % 3;
        // The same for the four modes: index 3 gives 0.
        int mode = (MODE_TITLES.indexOf(selectedMode()) + 1) % 4;
        // Published repeatedly because the app may not have subscribed yet.
        publishUntil("EDGE0001/systemstate/sync", "{\"content\":{\"systemSwitch\":true,\"mode\":\"" + MODE_KEYS.get(mode)
                + "\",\"scene\":\"default\",\"fanSpeed\":\"" + WIND_SPEED_VALUE.get(fan) + "\"}}", WIND_SPEED_TEXT.get(fan), () -> text(main, R.id.windspeed_tv));
        assertEquals(MODE_TITLES.get(mode), selectedMode());

        // The current icon is read so the reply can flip it.
        boolean runtimeOn = bg(R.id.runtime_img) == R.mipmap.icon_runtime_on;
        publish("EDGE0001/properties/report", "{\"deviceId\":\"AQ-0001\",\"properties\":{\"temperature\":27.5,\"co2\":880}}");
        publish("EDGE0001/others/reply", "{\"type\":\"sysRuntimeSet\",\"content\":{\"enable\":" + !runtimeOn + ",\"list\":[{\"start\":\"09:00\",\"end\":\"18:00\"}]}}");
        // 27.5 arrives in the same message as 880, so it is asserted without waiting.
        await("880", () -> air("二氧化碳"));
        assertEquals("27.5", air("温度"));
        await(runtimeOn ? R.mipmap.icon_runtime_off : R.mipmap.icon_runtime_on, () -> bg(R.id.runtime_img));

        // Rooms: a room's report changes its tile, a write reply its open detail.
        ((ViewPager) main.findViewById(R.id.viewpager)).setCurrentItem(1);
        View rooms = main.getWindow().getDecorView();
        // Waits for the room tiles to render before publishing.
        await("温度", () -> tileText(rooms, R.id.room_title_tv, "客厅", R.id.room_tempunit_tv));
        publish("EDGE0001/properties/report", "{\"deviceId\":\"AC-101\",\"properties\":{\"temperature\":\"28.7\",\"humidity\":\"61\"}}");
        await("28.7℃", () -> tileText(rooms, R.id.room_title_tv, "客厅", R.id.room_temp_tv));
        assertEquals("61%", tileText(rooms, R.id.room_title_tv, "客厅", R.id.room_humidity_tv));

        tile(rooms, R.id.room_title_tv, "客厅", R.id.list_item).performClick();
        await("客厅", () -> text(ShadowDialog.getLatestDialog(), R.id.title_tv));
        Dialog detail = ShadowDialog.getLatestDialog();
        // The written mode is chosen to differ from the mode shown, so the change is visible.
        boolean heating = "制热".equals(text(detail, R.id.roomode_tv));
        publish("EDGE0001/properties/write/reply", "{\"deviceId\":\"AC-101\",\"properties\":{\"mode\":\"" + (heating ? 5 : 2) + "\",\"tempSet\":29.5}}");
        await(heating ? "除湿" : "制热", () -> text(detail, R.id.roomode_tv));
        assertEquals("29.5", text(detail, R.id.degress_tv));

        // The box drops off the cloud: the offline alert.
        publish("EDGE0001/disconnected", "{\"deviceId\":\"EDGE0001\"}");
        await(main.getString(R.string.device_offline_title), () -> text(ShadowDialog.getLatestDialog(), R.id.title_tv));
    }

    @Test
    public void lostBrokerAlertsAndBoxChangeResubscribes() throws Exception {
        signIn();
        stopBroker();
        // Waits for the alert after the broker stops, then for it to close once the broker is
        // back.
        await(true, MqttLiveTest::disconnectAlertShown);
        Host.startBroker();
        await(false, MqttLiveTest::disconnectAlertShown);

        // Switch to the other box (it has no air sensor) in the more-boxes panel.
        main.findViewById(R.id.morebox_img).performClick();
        // Waits for the panel to show the second box's status before switching.
        await("未连接", () -> tileText(ShadowDialog.getLatestDialog().getWindow().getDecorView(), R.id.box_title_tv, "别墅网关", R.id.box_connect_tv));
        tile(ShadowDialog.getLatestDialog().getWindow().getDecorView(), R.id.box_title_tv, "别墅网关", R.id.changebox_img).performClick();
        // air_empty showing means home has loaded the new box, which has no air sensor.
        await(View.VISIBLE, () -> main.findViewById(R.id.air_empty).getVisibility());

        int fan = WIND_SPEED_TEXT.indexOf(text(main, R.id.windspeed_tv));
        String newBox = WIND_SPEED_TEXT.get((fan + 1) % 3);
        publishUntil("EDGE0002/systemstate/sync", "{\"content\":{\"systemSwitch\":true,\"mode\":\"heating\",\"fanSpeed\":\"" + WIND_SPEED_VALUE.get((fan + 1) % 3) + "\"}}",
                newBox, () -> text(main, R.id.windspeed_tv));
        // The old box publishes a third speed, different from both earlier ones. A screen still
        // subscribed to its topics would change.
        publish("EDGE0001/systemstate/sync", "{\"content\":{\"systemSwitch\":true,\"mode\":\"heating\",\"fanSpeed\":\"" + WIND_SPEED_VALUE.get((fan + 2) % 3) + "\"}}");
        // Gives a stray message 1.5 s to arrive.
        main = Host.run(main, 1500);
        assertEquals("the old box's topics are still subscribed", newBox, text(main, R.id.windspeed_tv));
    }

    /**
     * Rules the live updates rest on: a broker that is down when MainActivity opens MQTT shows the
     * alert and the connect is retried until it is up; a payload that is not JSON is dropped and
     * the connection kept; home takes air readings only from its own sensor and clears the mode
     * when the system is switched off.
     */
    @Test
    public void connectRetryAndMessageRules() throws Exception {
        // Stopped before sign-in so the first connect fails.
        stopBroker();
        signIn();
        await(true, MqttLiveTest::disconnectAlertShown);
        Host.startBroker();
        await(false, MqttLiveTest::disconnectAlertShown);

        int fan = WIND_SPEED_TEXT.indexOf(text(main, R.id.windspeed_tv));
        publishUntil("EDGE0001/systemstate/sync", "{\"content\":{\"systemSwitch\":true,\"mode\":\"heating\",\"fanSpeed\":\"" + WIND_SPEED_VALUE.get((fan + 1) % 3) + "\"}}",
                WIND_SPEED_TEXT.get((fan + 1) % 3), () -> text(main, R.id.windspeed_tv));
        assertEquals("制热", selectedMode());
        String co2 = air("二氧化碳");

        publish("EDGE0001/systemstate/sync", "not json {");
        // AQ-0002 is not home's own sensor, so its reading must not replace the shown value.
        publish("EDGE0001/properties/report", "{\"deviceId\":\"AQ-0002\",\"properties\":{\"co2\":999}}");
        publish("EDGE0001/systemstate/sync", "{\"content\":{\"systemSwitch\":false,\"mode\":\"heating\",\"fanSpeed\":\"" + WIND_SPEED_VALUE.get((fan + 2) % 3) + "\"}}");
        // Waits for the last message's effect, which gives the earlier ones time to be handled
        // first. The fan change also shows the connection survived the bad payload.
        await(WIND_SPEED_TEXT.get((fan + 2) % 3), () -> text(main, R.id.windspeed_tv));
        assertNull(selectedMode());
        assertEquals(co2, air("二氧化碳"));
    }

    // ---------------------------------------------------------------- helpers

    /** Signed in, with the home page of the first box loaded. */
    private void signIn() throws Exception {
        main = Host.signedIn("13800138000", "123456");
        // Home is loaded once the reading is there. get() turns a missing view into null.
        await(true, () -> air("二氧化碳") != null);
    }

    /**
     * Host.stopBroker, also when the broker is this JVM's but was started by the Host of another
     * Robolectric sandbox (tests with another @GraphicsMode load their own copy of Host).
     */
    private static void stopBroker() throws Exception {
        Host.stopBroker();
        // Ends a mosquitto child of this JVM that another sandbox's Host started and this copy did
        // not record.
        for (ProcessHandle p : ProcessHandle.current().children().toArray(ProcessHandle[]::new))
            if (p.info().command().orElse("").endsWith("/mosquitto")) p.destroy();
        // Waits up to 5 s for the port to close.
        for (int i = 0; i < 50 && Host.listening(1883); i++) Thread.sleep(100);
    }

    private static void publish(String topic, String payload) throws Exception {
        // A fresh client id each call. QoS 1 and not retained, so later subscribers never receive
        // this message.
        MqttClient box = new MqttClient("tcp://127.0.0.1:1883", MqttClient.generateClientId(), new MemoryPersistence());
        box.connect();
        box.publish(topic, payload.getBytes(StandardCharsets.UTF_8), 1, false);
        box.disconnect();
        box.close();
    }

    private <T> void await(T expected, Supplier<T> actual) throws Exception {
        publishUntil(null, null, expected, actual);
    }

    /**
     * Runs the app until the value shows (at most 8 s), then asserts it; the message, if any, is
     * published again every second, as the app may still be subscribing.
     */
    private <T> void publishUntil(String topic, String payload, T expected, Supplier<T> actual) throws Exception {
        // again starts at 0 so the first pass publishes at once, then about once per second.
        long end = System.currentTimeMillis() + 8000, again = 0;
        while (!expected.equals(get(actual)) && System.currentTimeMillis() < end) {
            if (topic != null && System.currentTimeMillis() >= again) {
                publish(topic, payload);
                again = System.currentTimeMillis() + 1000;
            }
            main = Host.run(main, 100);
        }
        // Asserts after the loop so a timeout fails with both values.
        assertEquals(expected, get(actual));
    }

    private static <T> T get(Supplier<T> s) {
        try {
            return s.get();
        } catch (RuntimeException e) {
            return null;
        }
    }

    private static boolean disconnectAlertShown() {
        Dialog d = ShadowDialog.getLatestDialog();
        return d instanceof MqttDisDialog && d.isShowing();
    }

    /** The title of the highlighted system mode on home, or null. */
    private String selectedMode() {
        // Highlighted means the text color is opaque white.
        View t = find(main.findViewById(R.id.mode_listview), v -> v.getId() == R.id.modetitle_tv && ((TextView) v).getCurrentTextColor() == 0xFFFFFFFF);
        return t == null ? null : ((TextView) t).getText().toString();
    }

    private String air(String name) {
        return tileText(main.findViewById(R.id.airinfo_listview), R.id.airquality_title_tv, name, R.id.airquality_tv);
    }

    private int bg(int id) {
        return shadowOf(main.findViewById(id).getBackground()).getCreatedFromResId();
    }

    private static String text(Activity a, int id) {
        return ((TextView) a.findViewById(id)).getText().toString();
    }

    private static String text(Dialog d, int id) {
        return ((TextView) d.findViewById(id)).getText().toString();
    }

    private static String tileText(View root, int titleId, String title, int valueId) {
        return ((TextView) tile(root, titleId, title, valueId)).getText().toString();
    }

    /** The view valueId of the list item whose view titleId reads title. */
    private static View tile(View root, int titleId, String title, int valueId) {
        View v = find(root, t -> t.getId() == titleId && title.contentEquals(((TextView) t).getText()));
        while (v.findViewById(valueId) == null) v = (View) v.getParent();
        return v.findViewById(valueId);
    }

    /**
     * Depth-first, and the first match wins.
     */
    private static View find(View v, Predicate<View> p) {
        if (p.test(v)) return v;
        if (v instanceof ViewGroup)
            for (int i = 0; i < ((ViewGroup) v).getChildCount(); i++) {
                View f = find(((ViewGroup) v).getChildAt(i), p);
                if (f != null) return f;
            }
        return null;
    }
}
