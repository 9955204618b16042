package com.app.ral.room;

import android.app.Activity;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentActivity;
import androidx.viewpager.widget.ViewPager;

import com.app.ral.Host;
import com.app.ral.R;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class RoomFragmentTest {
    @Before
    public void setUp() {
        Host.setUp();
    }

    @Test
    public void explore() throws Exception {
        Activity main = Host.signedIn("13800138000", "123456");
        ((ViewPager) main.findViewById(R.id.viewpager)).setCurrentItem(1);
        main = Host.run(main, 3000);
        RoomFragment rooms = null;
        for (Fragment f : ((FragmentActivity) main).getSupportFragmentManager().getFragments())
            if (f instanceof RoomFragment) rooms = (RoomFragment) f;
        dump(rooms.getView(), "");
    }

    static void dump(View v, String ind) {
        String id = v.getId() == View.NO_ID ? "" : v.getResources().getResourceEntryName(v.getId());
        System.out.println(ind + v.getClass().getSimpleName() + " " + id + (v instanceof TextView ? " '" + ((TextView) v).getText() + "'" : "") + " vis=" + v.getVisibility() + " " + v.getWidth() + "x" + v.getHeight());
        if (v instanceof ViewGroup) for (int i = 0; i < ((ViewGroup) v).getChildCount(); i++) dump(((ViewGroup) v).getChildAt(i), ind + "  ");
    }
}
