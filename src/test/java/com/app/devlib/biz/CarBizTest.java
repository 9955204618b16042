/*
 * Checks that CarBiz loads a box's vehicle groups and writes car details for a new binding. call
 * starts a request with a listener that stores code, message and data as a three-element array. It
 * then idles the main looper in 20 ms steps with real sleeps between them, for up to 500 rounds,
 * until the answer arrives. Both tests sign in first and depend on fixed cars in the backend data.
 * The write uses a car id made unique with System.nanoTime, so every run adds a new car.
 */
package com.app.devlib.biz;

import android.app.Activity;
import android.os.Looper;

import com.app.devlib.models.CarBean;
import com.app.ral.Host;

import org.json.JSONObject;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.time.Duration;
import java.util.ArrayList;
import java.util.List;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.robolectric.Shadows.shadowOf;

/** Job 13: CarBiz's vehicle device groups and protocol write against the backend stand-in. */
@RunWith(RobolectricTestRunner.class)
public class CarBizTest {

    @Before
    public void setUp() {
        Host.setUp();
    }

    @Test
    public void carGroupsSplitByBindingAndProtocolWriteBindsACar() throws Exception {
        Activity main = Host.signedIn("13800138000", "123456");
        Object[] r = call(l -> CarBiz.getDeviceGroup(main, "EDGE0001", l::onResult));
        assertEquals(0, r[0]);
        // Index 2 is the list of cars whose protocol JSON has a carId; CarBiz.cars also keeps the
        // others.
        ArrayList<CarBean> bound = (ArrayList<CarBean>) r[2];
        CarBean y = find(bound, "CAR-401");
        assertEquals("Model Y", y.modelName);
        assertEquals("我的Model Y", y.name);
        assertEquals("车库", y.areaName);
        assertEquals(8, y.categoryId);
        assertEquals("TESTVIN0000000001", new JSONObject(y.protocol).getString("carId"));
        assertEquals("Model 3", find(CarBiz.cars, "CAR-402").modelName); // carId empty: kept, not returned
        for (CarBean c : bound) assertFalse(new JSONObject(c.protocol).getString("carId").isEmpty());

        // A car without a deviceNo is bound as a new one; the answer's body comes back as the message.
        String carId = "TESTVIN" + System.nanoTime();
        r = call(l -> CarBiz.postTeslaInfo(main, "EDGE0001", null, "Model 3", carId, "tk-test", l::onResult));
        assertEquals(0, r[0]);
        JSONObject answer = new JSONObject((String) r[1]);
        assertEquals(0, answer.getInt("code"));
        // The new deviceNo is taken from the answer, so the reload can find exactly this car.
        String deviceNo = answer.getJSONObject("data").getString("deviceNo");
        r = call(l -> CarBiz.getDeviceGroup(main, "EDGE0001", l::onResult));
        CarBean added = find((List<CarBean>) r[2], deviceNo);
        assertEquals(carId, new JSONObject(added.protocol).getString("carId"));
        // Exactly one more car than before the write, so the reload neither drops nor repeats a
        // bound car.
        assertEquals(bound.size() + 1, ((List<?>) r[2]).size());
    }

    @Test
    public void carWhoseProtocolHasNoCarIdIsKeptAsUnbound() throws Exception {
        Activity main = Host.signedIn("13800138000", "123456");
        Object[] r = call(l -> CarBiz.getDeviceGroup(main, "EDGE0001", l::onResult));
        assertEquals(0, r[0]);
        assertEquals("Model S", find(CarBiz.cars, "CAR-403").modelName);
        // find throws if CAR-401 is missing, so this call itself asserts that the bound car is
        // still returned.
        find((List<CarBean>) r[2], "CAR-401");
    }

    interface Listener {
        void onResult(int code, String msg, Object data);
    }

    interface Call {
        void start(Listener l);
    }

    /** Starts the call and runs the main looper until its answer arrives. */
    private static Object[] call(Call call) throws InterruptedException {
        // A one-slot array lets the lambda store the answer, because a local it captures must stay
        // effectively final.
        Object[][] result = new Object[1][];
        call.start((code, msg, data) -> result[0] = new Object[]{code, msg, data});
        for (int i = 0; i < 500 && result[0] == null; i++) {
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(20));
            // The real sleep gives threads outside the looper time to answer; idleFor only moves
            // the looper's clock and runs what is queued.
            Thread.sleep(20);
        }
        assertNotNull(result[0]);
        return result[0];
    }

    /**
     * equals is called on the argument, so cars with a null deviceNo are skipped instead of
     * throwing.
     */
    private static CarBean find(List<CarBean> cars, String deviceNo) {
        for (CarBean c : cars) if (deviceNo.equals(c.deviceNo)) return c;
        throw new AssertionError(deviceNo + " not in the list");
    }
}
