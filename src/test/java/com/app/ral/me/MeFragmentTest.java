package com.app.ral.me;

import android.app.Activity;
import android.graphics.drawable.BitmapDrawable;
import android.view.View;
import android.widget.ImageView;
import android.widget.PopupWindow;
import android.widget.TextView;

import androidx.fragment.app.FragmentActivity;
import androidx.recyclerview.widget.RecyclerView;

import com.app.ral.Host;
import com.app.ral.MainActivity;
import com.app.ral.R;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.GraphicsMode;

import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class MeFragmentTest {
    private Activity main;

    @Before
    public void setUp() {
        Host.setUp();
    }

    /** Signs in and opens the third page through the menu pop; returns the page's root view. */
    private View me() throws Exception {
        main = Host.signedIn("13800138000", "123456");
        main.findViewById(R.id.btn_menu).performClick();
        PopupWindow pop = shadowOf(RuntimeEnvironment.getApplication()).getLatestPopupWindow();
        RecyclerView list = pop.getContentView().findViewById(R.id.room_listview);
        list.measure(View.MeasureSpec.makeMeasureSpec(400, View.MeasureSpec.EXACTLY), View.MeasureSpec.makeMeasureSpec(400, View.MeasureSpec.EXACTLY));
        list.layout(0, 0, 400, 400);
        list.getChildAt(2).findViewById(R.id.menu_tv).performClick();
        Host.run(main, 2000);
        MeFragment page = null;
        for (androidx.fragment.app.Fragment f : ((FragmentActivity) main).getSupportFragmentManager().getFragments())
            if (f instanceof MeFragment) page = (MeFragment) f;
        System.out.println("fragment=" + ((MainActivity) main).fragment + " page=" + page);
        return page.getView();
    }

    @Test
    public void profileShown() throws Exception {
        View me = me();
        assertEquals("张先生", ((TextView) me.findViewById(R.id.username_tv)).getText().toString());
        assertEquals("13800138000", ((TextView) me.findViewById(R.id.phone_tv)).getText().toString());
        System.out.println(((ImageView) me.findViewById(R.id.avatar_imgview)).getDrawable());
        System.out.println(((ImageView) me.findViewById(R.id.bg_avatar_imgview)).getDrawable());
    }
}
