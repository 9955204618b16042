package com.app.ral.home;

import android.app.Activity;
import android.view.View;
import android.widget.TextView;

import androidx.fragment.app.FragmentActivity;
import androidx.recyclerview.widget.RecyclerView;

import com.app.ral.Host;
import com.app.ral.R;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class HomeFragmentTest {
    private Activity main;

    @Before
    public void setUp() throws Exception {
        Host.setUp();
        main = Host.signedIn("13800138000", "123456");
    }

    @Test
    public void probe() throws Exception {
        main = Host.run(main, 2000);
        HomeFragment home = null;
        for (Object f : ((FragmentActivity) main).getSupportFragmentManager().getFragments())
            if (f instanceof HomeFragment) home = (HomeFragment) f;
        View v = home.getView();
        for (int id : new int[]{R.id.weather_tv, R.id.weather_desc_tv, R.id.local_tv, R.id.humidity_tv, R.id.pm_tv, R.id.air_tv, R.id.notice_tv, R.id.windspeed_tv})
            System.out.println("PROBE " + ((TextView) v.findViewById(id)).getText());
        RecyclerView modes = v.findViewById(R.id.mode_listview), air = v.findViewById(R.id.airinfo_listview);
        System.out.println("PROBE modes " + modes.getChildCount() + " " + modes.getWidth() + "x" + modes.getHeight() + " air " + air.getChildCount() + " " + air.getWidth() + "x" + air.getHeight());
        View sb = v.findViewById(R.id.windspeed_seekbar);
        System.out.println("PROBE seek " + sb.getWidth() + " " + sb.getPaddingLeft() + " " + v.findViewById(R.id.seekBarContainer).getWidth());
    }
}
