package com.app.ral;

import android.app.Activity;

import com.app.ral.login.LoginActivity;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

import static org.junit.Assert.assertEquals;

@RunWith(RobolectricTestRunner.class)
public class WelcomeTest {
    @Before
    public void setUp() {
        Host.setUp();
    }

    @Test
    public void nobodySignedInReachesLogin() throws Exception {
        Activity activity = Host.run(Robolectric.buildActivity(Welcome.class).setup().get(), 5000);
        assertEquals(LoginActivity.class, activity.getClass());
    }
}
