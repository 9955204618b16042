/*
 * Fragment that shows two tabbed pages of notices, each a NoticeFragment built with its page index
 * as its type. initDatas attaches the pager adapter first and then links the tab bar, so the tab
 * labels come from getPageTitle. The close button does not close anything directly; it sends a
 * local broadcast carrying the close action on the right-dialog action channel.
 */
package com.app.ral.notice;

import android.content.Intent;
import android.view.View;

import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentManager;
import androidx.fragment.app.FragmentStatePagerAdapter;
import androidx.localbroadcastmanager.content.LocalBroadcastManager;
import androidx.viewpager.widget.ViewPager;

import com.androidkun.xtablayout.XTabLayout;
import com.app.devlib.base.BaseCompatFragment;
import com.app.devlib.base.RightDialogFragment;
import com.app.ral.R;

/*消息通知界面*/
public class NoticeActivity extends BaseCompatFragment {
    private XTabLayout tabs;
    private ViewPager viewpager;
    /**
     * The array order fixes each page's type: index 0 for the first title and 1 for the second.
     */
    private static final String[] TITLES = {"系统消息","通知"};

    class FragmentAdapter extends FragmentStatePagerAdapter {
        public FragmentAdapter(FragmentManager fm) {
            super(fm);
        }

        @Override
        public Fragment getItem(int position) {
            // A state pager adapter may call this again after destroying a page, so each call
            // builds a fresh fragment.
            return new NoticeFragment(position);
        }

        @Override
        public int getCount() {
            return TITLES.length;
        }
        @Override
        public CharSequence getPageTitle(int position) {
            return TITLES[position];
        }
        @Override
        public int getItemPosition(Object object) {
            // POSITION_NONE makes the pager recreate every page on notifyDataSetChanged instead of
            // keeping the existing ones.
            return POSITION_NONE;
        }
    }

    @Override
    public int getContentView() {
        return R.layout.notice_layout;
    }

    @Override
    public void initViews() {
        tabs = getView(R.id.tabs);
        viewpager = getView(R.id.viewpager);
    }

    @Override
    public void initListeners() {
        findViewById(R.id.close_btn).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                LocalBroadcastManager.getInstance(getActivity()).sendBroadcast(new Intent("com.app.devlib.base.rightdialogfragment_action").putExtra("action",RightDialogFragment.ACTION_CLOSE));
            }
        });
    }

    @Override
    public void initDatas() {
        // The child fragment manager ties the pages to this fragment's lifecycle.
        viewpager.setAdapter(new FragmentAdapter(getChildFragmentManager()));
        // This must follow setAdapter so the tab bar can read the pages and their titles.
        tabs.setupWithViewPager(viewpager);
    }
}
