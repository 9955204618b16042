package com.app.ral;

import android.provider.Settings;

import com.app.devlib.app.App;

/**
 * The device's part that has to be there before the app starts (robolectric.properties names this
 * class): the Android ID that a device's settings answer and Robolectric's leave empty, and the
 * VM name a device reports.
 */
public class HostApp extends App {
    @Override
    public void onCreate() {
        // OkHttp keeps the JVM's TLS platform (the JVM's name is kept for each sandbox's OkHttp);
        // Retrofit then sees the device's VM and, as on a device, calls back on the main looper.
        String jvm = (String) System.getProperties().computeIfAbsent("host.jvm.name", k -> System.getProperty("java.vm.name"));
        // Each sandbox reads java.vm.name after an earlier one set it to Dalvik. The first value
        // seen in this JVM is kept and restored before OkHttp picks its platform.
        System.setProperty("java.vm.name", jvm);
        okhttp3.internal.platform.Platform.get();
        // Set only after Platform.get() has chosen the platform.
        System.setProperty("java.vm.name", "Dalvik");
        // Written before super.onCreate so App reads it on start.
        Settings.System.putString(getContentResolver(), Settings.Secure.ANDROID_ID, "a1b2c3d4e5f60718");
        super.onCreate();
    }
}
