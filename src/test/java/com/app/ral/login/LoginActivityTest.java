/*
 * Robolectric tests of sign-in as the app starts with nobody signed in: Welcome hands over to
 * LoginActivity, the test fills and clicks its views, then checks shared preferences, the static
 * credentials in ApiRequest and MqttBiz, toast texts, and the forgot-password panel. Host.setUp
 * runs before each test. The helper run steps the activity through Host.run until a condition
 * holds, keeping whichever activity Host.run returns, since a screen change gives a new one. The
 * panel's countdown is driven by advancing the paused main looper's clock with idle.
 */
package com.app.ral.login;

import android.app.Activity;
import android.app.Application;
import android.view.View;
import android.widget.EditText;
import android.widget.TextView;

import androidx.fragment.app.Fragment;

import com.app.devlib.base.RightDialogFragment;
import com.app.devlib.util.SharedPrefUtils;
import com.app.devlib.util.mqtt.MqttBiz;
import com.app.devlib.util.retrofit.ApiRequest;
import com.app.ral.Host;
import com.app.ral.MainActivity;
import com.app.ral.R;
import com.app.ral.Welcome;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowToast;

import java.time.Duration;
import java.util.function.Predicate;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

@RunWith(RobolectricTestRunner.class)
public class LoginActivityTest {
    private final Application app = RuntimeEnvironment.getApplication();

    @Before
    public void setUp() {
        Host.setUp();
    }

    @Test
    public void signInSavesSessionAndMqttCredentials() throws Exception {
        // Clears the static credentials so the checks below can only pass if this sign-in set
        // them.
        MqttBiz.username = MqttBiz.password = ApiRequest.username = ApiRequest.password = null;
        Activity login = openLogin();
        login.findViewById(R.id.save_pwd_tv).performClick();
        login.findViewById(R.id.auto_login_tv).performClick();
        type(login, R.id.phone_edittext, "13800138000");
        type(login, R.id.pwd_edittext, "123456");
        // Taken in seconds before the click, so the expiry window has a firm lower bound. For
        // example, now = 1,000,000 requires expire between 1,007,200 and 1,007,300.
        long now = System.currentTimeMillis() / 1000;
        login.findViewById(R.id.login_btn).performClick();
        // Loops until the current activity is MainActivity, or 15 seconds pass and the assertion
        // fails.
        assertEquals(MainActivity.class, run(login, a -> a instanceof MainActivity).getClass());

        assertFalse(SharedPrefUtils.obtainData(app, "token", "").isEmpty());
        long expire = SharedPrefUtils.obtainLongData(app, "expire", 0);
        assertTrue(expire >= now + 7200 && expire <= now + 7300);
        assertTrue(SharedPrefUtils.obtainBooleanData(app, "auto_login", false));
        assertTrue(SharedPrefUtils.obtainBooleanData(app, "save_pass", false));
        assertEquals("13800138000", ApiRequest.username);
        assertEquals("123456", ApiRequest.password);
        // stubs/backend/data.json mqtt block: md5(sha256("9f2c4e7a1b3d5f60") + "1700000000" + "a1b2c3")
        assertEquals("u13800138000", MqttBiz.username);
        assertEquals("97ba15121f2f6ac4d923f8f54ddbcaa5", MqttBiz.password);

        // The remembered account fills the next login screen.
        login = Robolectric.buildActivity(LoginActivity.class).setup().get();
        // A fresh LoginActivity reads the account saved by the sign-in above.
        assertEquals("13800138000", text(login, R.id.phone_edittext));
        assertEquals("123456", text(login, R.id.pwd_edittext));
    }

    @Test
    public void refusedSignIns() throws Exception {
        Activity login = openLogin();
        type(login, R.id.pwd_edittext, "123456");
        login.findViewById(R.id.login_btn).performClick();
        // The phone check runs synchronously on click, so the toast is already there without
        // looping.
        assertEquals(app.getString(R.string.login_phone_hint), ShadowToast.getTextOfLatestToast());

        type(login, R.id.phone_edittext, "13800138000");
        type(login, R.id.pwd_edittext, "12345");
        login.findViewById(R.id.login_btn).performClick();
        // A five-digit password is refused locally, while the six-digit one in the sign-in test
        // passes.
        assertEquals(app.getString(R.string.unvalid_pwd), ShadowToast.getTextOfLatestToast());

        // A wrong password shows the server's message.
        type(login, R.id.pwd_edittext, "1234567");
        login.findViewById(R.id.login_btn).performClick();
        // Waits for the server's answer. The activity that comes back must still be the login
        // screen.
        login = run(login, a -> "账号或密码错误".equals(ShadowToast.getTextOfLatestToast()));
        assertEquals("账号或密码错误", ShadowToast.getTextOfLatestToast());
        assertEquals(LoginActivity.class, login.getClass());
    }

    @Test
    public void forgotPasswordInRightPanel() throws Exception {
        LoginActivity login = (LoginActivity) openLogin();
        login.findViewById(R.id.forgetpwd_tv).performClick();
        // ZERO runs the tasks already queued without moving the clock, which completes the
        // transaction that shows the panel.
        idle(Duration.ZERO);
        RightDialogFragment panel = (RightDialogFragment) login.getSupportFragmentManager().findFragmentByTag("RightDialogFragment");
        assertTrue(panel.getDialog().isShowing());
        // Throws AssertionError unless the panel's visible child fragment is a CheckCodeActivity.
        View check = shown(panel, CheckCodeActivity.class);

        TextView code = check.findViewById(R.id.checkcode_tv);
        code.performClick();
        idle(Duration.ZERO);
        // After the click the button is disabled and counts down from 60. One more second shows
        // 59, and after 61 seconds in all it is enabled again with its default text.
        assertFalse(code.isEnabled());
        assertEquals("60秒后重新获取", code.getText().toString());
        idle(Duration.ofSeconds(1));
        assertEquals("59秒后重新获取", code.getText().toString());
        idle(Duration.ofSeconds(60));
        assertTrue(code.isEnabled());
        assertEquals(app.getString(R.string.get_checkcode), code.getText().toString());

        // Ten digits, so it fails the phone check.
        type(check, R.id.phone_edittext, "1380013800");
        check.findViewById(R.id.next_btn).performClick();
        assertEquals(app.getString(R.string.unvalid_phone), ShadowToast.getTextOfLatestToast());
        type(check, R.id.phone_edittext, "13800138000");
        check.findViewById(R.id.next_btn).performClick();
        // The phone is valid now, so the empty code is the next thing refused.
        assertEquals(app.getString(R.string.check_code_hint), ShadowToast.getTextOfLatestToast());
        type(check, R.id.checkcode_edittext, "123456");
        check.findViewById(R.id.next_btn).performClick();
        idle(Duration.ZERO);

        // A valid code moves the panel on to ForgetPwdActivity.
        View forget = shown(panel, ForgetPwdActivity.class);
        type(forget, R.id.phone_edittext, "12800138000");
        type(forget, R.id.checkcode_edittext, "123456");
        ShadowToast.reset();
        forget.findViewById(R.id.commit_btn).performClick();
        assertEquals(app.getString(R.string.unvalid_phone), ShadowToast.getTextOfLatestToast());
        type(forget, R.id.phone_edittext, "13800138000");
        forget.findViewById(R.id.commit_btn).performClick();
        idle(Duration.ZERO);
        // Committing closes the panel; the dialog is either gone or no longer showing.
        assertTrue(panel.getDialog() == null || !panel.getDialog().isShowing());
    }

    /** The app's start with nobody signed in: Welcome, then the login screen. */
    private static Activity openLogin() throws InterruptedException {
        Activity login = run(Robolectric.buildActivity(Welcome.class).setup().get(), a -> a instanceof LoginActivity);
        assertEquals(LoginActivity.class, login.getClass());
        return login;
    }

    private static Activity run(Activity activity, Predicate<Activity> until) throws InterruptedException {
        // A 15-second overall deadline, stepped in 200 ms slices of Host.run.
        long end = System.currentTimeMillis() + 15000;
        while (!until.test(activity) && System.currentTimeMillis() < end) activity = Host.run(activity, 200);
        return activity;
    }

    private static void idle(Duration d) {
        // Advances the paused main looper's clock by d and runs every task that falls due in that
        // span.
        shadowOf(android.os.Looper.getMainLooper()).idleFor(d);
    }

    /** The root view of the panel's visible child fragment, which must be of the given class. */
    private static View shown(RightDialogFragment panel, Class<?> cls) {
        // Only a fragment that is not hidden and is of the requested class counts. Its view is
        // returned.
        for (Fragment f : panel.getChildFragmentManager().getFragments())
            if (!f.isHidden() && cls.isInstance(f)) return f.getView();
        throw new AssertionError(cls.getSimpleName() + " not shown in " + panel.getChildFragmentManager().getFragments());
    }

    private static void type(Activity a, int id, String s) {
        ((EditText) a.findViewById(id)).setText(s);
    }

    private static void type(View v, int id, String s) {
        ((EditText) v.findViewById(id)).setText(s);
    }

    private static String text(Activity a, int id) {
        return ((TextView) a.findViewById(id)).getText().toString();
    }
}
