package com.app.ral;

import android.app.Activity;
import android.app.Application;
import android.app.Dialog;
import android.content.Intent;
import android.view.View;
import android.widget.PopupWindow;
import android.widget.TextView;

import androidx.recyclerview.widget.RecyclerView;
import androidx.viewpager.widget.ViewPager;

import com.app.devlib.app.App;
import com.app.devlib.service.VersionUpgradeService;
import com.app.devlib.util.SharedPrefUtils;
import com.app.ral.views.dialogs.ConfirmDialog;
import com.app.ral.views.dialogs.VersionUpGradeDialog;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowToast;

import java.io.File;
import java.io.FileInputStream;
import java.util.function.BooleanSupplier;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

@RunWith(RobolectricTestRunner.class)
public class MainActivityTest {
    /**
     * Robolectric's application, used for preferences, string resources and the shadows that
     * record toasts, popups and started services.
     */
    private final Application app = RuntimeEnvironment.getApplication();

    @Before
    public void setUp() {
        Host.setUp();
    }

    /** Saved box kept, home page up, menu switching pages, first back press, update prompt and its download. */
    @Test
    public void mainScreen() throws Exception {
        // Saved before sign-in, so the check on App.selectBoxDeviceNo shows that sign-in kept this
        // box.
        SharedPrefUtils.saveData(app, "select_box", "EDGE0002");
        Activity signedIn = Host.signedIn("13800138000", "123456");
        ViewPager pager = signedIn.findViewById(R.id.viewpager);
        // The pages and the prompt both depend on backend replies, so the test waits for both. The
        // cast holds because run follows started activities and returns the front one.
        MainActivity main = (MainActivity) run(signedIn, () -> pager.getAdapter() != null && Host.shown(VersionUpGradeDialog.class) != null);
        assertEquals("EDGE0002", App.selectBoxDeviceNo);
        assertNotNull(pager.getAdapter());
        assertNull(Host.shown(ConfirmDialog.class)); // the first box of the list is online

        // The order 1, 2, 0 leaves the pager back on the first page.
        for (int page : new int[]{1, 2, 0}) {
            main.findViewById(R.id.btn_menu).performClick();
            PopupWindow pop = shadowOf(app).getLatestPopupWindow();
            assertTrue(pop.isShowing());
            RecyclerView list = pop.getContentView().findViewById(R.id.room_listview);
            // Without a measure and layout pass the RecyclerView binds no view holders, and
            // findViewHolderForAdapterPosition returns null.
            list.measure(View.MeasureSpec.makeMeasureSpec(400, View.MeasureSpec.EXACTLY), View.MeasureSpec.makeMeasureSpec(600, View.MeasureSpec.EXACTLY));
            list.layout(0, 0, 400, 600);
            list.findViewHolderForAdapterPosition(page).itemView.findViewById(R.id.menu_tv).performClick();
            assertEquals(page, pager.getCurrentItem());
            assertFalse(pop.isShowing());
            // The "me" page's profile is let arrive before paging on (MeFragment would crash otherwise).
            if (page == 2) run(main, () -> "13800138000".equals(((TextView) main.findViewById(R.id.phone_tv)).getText().toString()));
        }

        main.onBackPressed();
        assertEquals(app.getString(R.string.double_click_exit), ShadowToast.getTextOfLatestToast());
        // The first back press only shows the toast; the screen keeps running.
        assertFalse(main.isFinishing());

        // Backend version 132 > installed 131: the prompt's button starts the download service.
        Dialog upgrade = Host.shown(VersionUpGradeDialog.class);
        assertTrue(((TextView) upgrade.findViewById(R.id.content_tv)).getText().toString().startsWith("1. 新增智能家居设备控制"));
        upgrade.findViewById(R.id.right_btn).performClick();
        assertFalse(upgrade.isShowing());
        assertEquals("正在后台下载新版本", ShadowToast.getTextOfLatestToast());
        Intent intent;
        // Started services are recorded in order; earlier ones are skipped until the upgrade
        // service's intent appears, or null is left if none was started.
        do intent = shadowOf(app).getNextStartedService();
        while (intent != null && !VersionUpgradeService.class.getName().equals(intent.getComponent().getClassName()));
        assertNotNull(intent);
        // The apk is expected in the external files dir, or in the internal files dir when there
        // is no external one.
        File dir = app.getExternalFilesDir(null) != null ? app.getExternalFilesDir(null) : app.getFilesDir();
        File apk = new File(dir, "app.apk");
        // Removes a file left by an earlier run, so only this download can satisfy the checks
        // below.
        apk.delete();
        // The service is created and started by hand, with flags 0 and start id 1, from the
        // recorded intent.
        VersionUpgradeService service = Robolectric.buildService(VersionUpgradeService.class, intent).create().startCommand(0, 1).get();
        assertEquals("版本升级", shadowOf(service).getLastForegroundNotification().extras.getString("android.title"));
        // The service stops itself once its work ends, which here marks the finished download.
        run(main, () -> shadowOf(service).isStoppedBySelf());
        assertTrue(shadowOf(service).isStoppedBySelf());
        byte[] head = new byte[2];
        try (FileInputStream in = new FileInputStream(apk)) {
            assertEquals(2, in.read(head));
        }
        // An apk is a ZIP archive, so it must begin with the two bytes "PK"; the size check rules
        // out a stub file.
        assertEquals("PK", new String(head));
        assertTrue(apk.length() > 1000);
    }

    /** An account whose box is offline: the saved box is not listed, so the first is chosen, and the alert shows. */
    @Test
    public void offlineBoxAlert() throws Exception {
        SharedPrefUtils.saveData(app, "select_box", "EDGE0001");
        Activity main = Host.signedIn("13900139000", "654321");
        run(main, () -> Host.shown(ConfirmDialog.class) != null);
        assertEquals("EDGE0002", App.selectBoxDeviceNo);
        // The fallback box is also written back to preferences, replacing the saved one.
        assertEquals("EDGE0002", SharedPrefUtils.obtainData(app, "select_box", null));
        Dialog alert = Host.shown(ConfirmDialog.class);
        assertNotNull(alert);
        assertEquals(app.getString(R.string.device_offline_title), ((TextView) alert.findViewById(R.id.title_tv)).getText().toString());
        assertEquals(app.getString(R.string.device_offline_text), ((TextView) alert.findViewById(R.id.content_tv)).getText().toString());
        // The offline alert has a single button, so its left button is hidden.
        assertEquals(View.GONE, alert.findViewById(R.id.left_btn).getVisibility());
        TextView ok = alert.findViewById(R.id.right_btn);
        assertEquals(app.getString(R.string.i_know), ok.getText().toString());
        ok.performClick();
        assertFalse(alert.isShowing());
    }

    /**
     * Advances the app in 200 ms slices until the condition holds or 15 s pass, and returns the
     * newest front activity. It does not fail by itself, so callers assert afterwards. If the
     * condition already holds, the activity is returned without running the looper.
     */
    private static Activity run(Activity activity, BooleanSupplier until) throws InterruptedException {
        long end = System.currentTimeMillis() + 15000;
        while (!until.getAsBoolean() && System.currentTimeMillis() < end) activity = Host.run(activity, 200);
        return activity;
    }
}
