package com.app.ral;

import android.app.Activity;
import android.app.Application;
import android.app.Dialog;
import android.content.ComponentName;
import android.content.Intent;
import android.os.Looper;

import com.app.devlib.service.LocalControlService;
import com.app.devlib.util.SharedPrefUtils;
import com.app.devlib.util.mqtt.MqttService;

import org.greenrobot.eventbus.EventBus;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowDialog;

import java.io.BufferedReader;
import java.io.File;
import java.io.InputStreamReader;
import java.lang.reflect.Field;
import java.net.Socket;
import java.time.Duration;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.Timer;
import java.util.concurrent.ConcurrentHashMap;

import javax.net.ssl.HttpsURLConnection;

import okhttp3.internal.tls.OkHostnameVerifier;

import static org.robolectric.Shadows.shadowOf;

/**
 * The host's part of a device for the tests and the launcher: a real default hostname check (the
 * JVM's refuses every host), the stand-ins of stubs/ started on this machine (backend, MQTT broker,
 * air-system controller), and the MQTT service binding that Robolectric does not make by itself.
 * Host names resolve through stubs/hosts and the backend's certificate is trusted through
 * stubs/backend/truststore.p12 (JVM settings in the pom).
 */
public final class Host {
    /**
     * The stand-ins' processes by name, kept JVM-wide: each Robolectric sandbox (one per graphics
     * mode) loads this class anew, but all share the one backend, broker and controller.
     */
    @SuppressWarnings("unchecked")
    private static final Map<String, Process> started = (Map<String, Process>) System.getProperties().computeIfAbsent("host.processes", k -> {
        // The shutdown hook ends every recorded process when the JVM exits, including those
        // started by other sandboxes' copies of this class.
        Map<String, Process> map = new ConcurrentHashMap<>();
        Runtime.getRuntime().addShutdownHook(new Thread(() -> map.values().forEach(Process::destroy)));
        return map;
    });

    /** Backend and broker up, hostname check installed, MqttService bindable. */
    public static void setUp() {
        HttpsURLConnection.setDefaultHostnameVerifier(OkHostnameVerifier.INSTANCE);
        // A device runs the app in a new process; here all tests share one, so the bus that the
        // earlier tests' activities (never destroyed) are registered on is dropped, and their idle-lock
        // countdowns, which would post to the new bus, are stopped.
        try {
            Field bus = EventBus.class.getDeclaredField("defaultInstance");
            bus.setAccessible(true);
            if (bus.get(null) != null) {
                Field subscribers = EventBus.class.getDeclaredField("typesBySubscriber");
                subscribers.setAccessible(true);
                // Countdowns are stopped while the old bus can still be reached. After the field
                // is cleared, its subscribers can no longer be listed.
                for (Object screen : ((Map<?, ?>) subscribers.get(bus.get(null))).keySet()) stopLockCountdown(screen);
            }
            // The next EventBus.getDefault() then builds a fresh bus.
            bus.set(null, null);
        } catch (ReflectiveOperationException e) {
            throw new IllegalStateException(e);
        }
        start("backend", 443, "python3", "stubs/backend/server.py");
        startBroker();
        Application app = RuntimeEnvironment.getApplication();
        MqttService service = Robolectric.setupService(MqttService.class);
        // Maps the service's component to the binder of the service built here, so the app's
        // bindService connects to it.
        shadowOf(app).setComponentNameAndServiceForBindService(new ComponentName(app, MqttService.class), service.onBind(null));
    }

    /** Stops a screen's idle-lock countdown (CBaseActivity.timer), which posts to the bus current when it runs out. */
    static void stopLockCountdown(Object screen) throws ReflectiveOperationException {
        Field timer = CBaseActivity.class.getDeclaredField("timer");
        timer.setAccessible(true);
        // The instanceof check comes first because Field.get throws on an object that is not a
        // CBaseActivity. Bus subscribers may be other types.
        if (screen instanceof CBaseActivity && timer.get(screen) != null) ((Timer) timer.get(screen)).cancel();
    }

    public static void startBroker() {
        start("broker", 1883, "mosquitto", "-c", "stubs/mosquitto.conf");
    }

    /** Stops the broker this JVM started (the MQTT connection is then lost). */
    public static void stopBroker() throws InterruptedException {
        stop("broker");
    }

    private static void stop(String name) throws InterruptedException {
        // Only processes this Host started are in the map. Stopping one it did not start does
        // nothing.
        Process p = started.remove(name);
        if (p != null) {
            p.destroy();
            // Waits, so the process has exited when this returns.
            p.waitFor();
        }
    }

    /** Starts a stand-in unless its port already answers; waits for the port. */
    private static void start(String name, int port, String... cmd) {
        // Something already listening, such as another sandbox's process, is reused and not
        // recorded. stop() then leaves it running.
        if (listening(port)) return;
        try {
            // stderr is merged into stdout so one drain thread empties both. A full pipe could
            // otherwise block the child.
            Process p = new ProcessBuilder(cmd).directory(new File(".")).redirectErrorStream(true).start();
            started.put(name, p);
            BufferedReader out = new BufferedReader(new InputStreamReader(p.getInputStream()));
            Thread drain = new Thread(() -> {
                try {
                    // Each line is tagged with the last argument, e.g. "[stubs/backend/server.py]
                    // ...".
                    for (String line; (line = out.readLine()) != null; ) System.out.println("[" + cmd[cmd.length - 1] + "] " + line);
                } catch (Exception ignored) {
                }
            });
            // Daemon, so the drain never keeps the JVM alive.
            drain.setDaemon(true);
            drain.start();
            // Polls up to 100 × 100 ms, about 10 s.
            for (int i = 0; i < 100 && !listening(port); i++) Thread.sleep(100);
            if (!listening(port)) throw new IllegalStateException(String.join(" ", cmd) + " did not start");
        } catch (Exception e) {
            throw new IllegalStateException(e);
        }
    }

    static boolean listening(int port) {
        try (Socket s = new Socket("127.0.0.1", port)) {
            return true;
        } catch (Exception e) {
            return false;
        }
    }

    /**
     * Runs the main looper for the given real time, as a device would, and follows the activities
     * the app starts (Robolectric records them without launching them); returns the front one.
     */
    public static Activity run(Activity activity, long millis) throws InterruptedException {
        // Both times are wall-clock milliseconds, not the looper's clock.
        long last = System.currentTimeMillis(), end = last + millis;
        do {
            Thread.sleep(20);
            long now = System.currentTimeMillis();
            // The looper's clock moves with real time, as on a device.
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(now - last));
            last = now;
            Intent next = shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity();
            if (next == null) next = shadowOf(activity).getNextStartedActivity();
            // Only one started intent is followed per step. Intents without a component are
            // ignored.
            if (next != null && next.getComponent() != null) {
                try {
                    Class<? extends Activity> cls = Class.forName(next.getComponent().getClassName()).asSubclass(Activity.class);
                    // The new activity is brought to resumed. The previous one is left in whatever
                    // state it had.
                    activity = Robolectric.buildActivity(cls, next).setup().get();
                } catch (ClassNotFoundException e) {
                    throw new IllegalStateException(e);
                }
            }
        } while (System.currentTimeMillis() < end);
        return activity;
    }

    /** The serial line of the controller stand-in (stubs/controller), started by startController. */
    public static final String SERIAL = "/tmp/ttyV0";

    /**
     * Starts the air-system controller stand-in on SERIAL from stubs/controller/registers.json (or
     * the given data file), its registers mirrored to the returned state file after every write.
     */
    public static File startController(String data) throws Exception {
        // Only one controller runs at a time.
        stopController();
        File state = File.createTempFile("controller", ".json");
        // List.of is immutable, so it is copied before optional arguments are added.
        List<String> cmd = new ArrayList<>(List.of("python3", "stubs/controller/controller.py", SERIAL, "--state", state.getPath()));
        if (data != null) cmd.addAll(List.of("--data", data));
        // inheritIO sends output straight to the console, so no drain thread is needed.
        started.put("controller", new ProcessBuilder(cmd).inheritIO().start());
        // Waits up to 100 × 100 ms for the serial path to appear.
        for (int i = 0; i < 100 && !new File(SERIAL).exists(); i++) Thread.sleep(100);
        return state;
    }

    public static void stopController() throws InterruptedException {
        stop("controller");
    }

    /** The showing dialog of that class (the latest shown one may be another), or null. */
    public static Dialog shown(Class<? extends Dialog> cls) {
        // getShownDialogs also lists dismissed dialogs, hence the isShowing test. The first match
        // is returned.
        for (Dialog d : ShadowDialog.getShownDialogs()) if (cls.isInstance(d) && d.isShowing()) return d;
        return null;
    }

    /** A saved sign-in with auto login, as the login screen leaves it. */
    public static void saveSignIn(String phone, String password) {
        Application app = RuntimeEnvironment.getApplication();
        SharedPrefUtils.saveData(app, "username", phone);
        SharedPrefUtils.saveData(app, "password", password);
        SharedPrefUtils.saveBooleanData(app, "auto_login", true);
    }

    /** A new process's LocalControlService: the running one closed and its singleton dropped. */
    public static void newLocalControlService() throws ReflectiveOperationException {
        LocalControlService.get().close();
        Field f = LocalControlService.class.getDeclaredField("instance");
        f.setAccessible(true);
        // The old instance is closed before the field is cleared, because it cannot be reached
        // from here afterwards.
        f.set(null, null);
    }

    /** Signs in as a saved, auto-login account (stubs/backend/data.json) and returns MainActivity. */
    public static Activity signedIn(String phone, String password) throws InterruptedException {
        saveSignIn(phone, password);
        // Six real seconds let Welcome's auto login reach MainActivity.
        Activity activity = run(Robolectric.buildActivity(Welcome.class).setup().get(), 6000);
        if (!(activity instanceof MainActivity)) throw new IllegalStateException("not signed in: " + activity);
        return activity;
    }
}
