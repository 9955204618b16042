/*
 * Shows the room area groups as swipeable tabs, one RoomGroupFragment page per group, each page
 * given that group's areaMap. refreshData loads the group list in one of two ways. By default it
 * calls BoxBiz on a worker thread for App.selectBoxDeviceNo. When the "switch_serial" preference
 * is on, it reads the list synchronously from LocalControlService. Either way it then builds a new
 * pager adapter and links the tabs to it. Reloads come from the box-change local broadcast, from
 * ResetGroupMode events, and from becoming visible with no groups loaded. MQTT message events
 * update the matching AreaGroupBean in BoxBiz.allAreaMap and then refresh either its item listener
 * or every page through the ".update_areagroup" broadcast.
 */
package com.app.ral.room;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Bundle;
import android.text.TextUtils;
import android.view.View;
import android.view.WindowManager;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentManager;
import androidx.fragment.app.FragmentStatePagerAdapter;
import androidx.localbroadcastmanager.content.LocalBroadcastManager;
import androidx.viewpager.widget.ViewPager;

import com.androidkun.xtablayout.XTabLayout;
import com.app.devlib.app.App;
import com.app.devlib.base.BaseFragment;
import com.app.devlib.biz.BoxBiz;
import com.app.devlib.event.MqttMsgEvent;
import com.app.devlib.models.AreaGroupBean;
import com.app.devlib.models.MQTTMsgBean;
import com.app.devlib.service.LocalControlService;
import com.app.devlib.service.ResetGroupMode;
import com.app.devlib.util.SharedPrefUtils;
import com.app.devlib.util.Utils;
import com.app.ral.R;
import com.app.ral.views.MoreRoomPop;

import java.util.List;

import org.greenrobot.eventbus.EventBus;
import org.greenrobot.eventbus.Subscribe;
import org.greenrobot.eventbus.ThreadMode;

public class RoomFragment extends BaseFragment {
    private XTabLayout tabs;
    private ViewPager viewpager;
    private FragmentAdapter fragmentAdapter;
    /**
     * Current area groups, read by the pager adapter, the popup and onHiddenChanged. Each refresh
     * replaces the whole list. On the network path it is assigned on the loader's callback thread.
     */
    private List<AreaGroupBean> mlist;
    private MoreRoomPop moreRoomPop;

    /**
     * Load guard that lets only one refresh run at a time. It is cleared at the start of
     * refreshData and set again when the BoxBiz callback fires or the serial read finishes.
     */
    private boolean isComplate = true;

    @Override
    public void onViewCreated(View view, @Nullable Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);

        tabs = getView(R.id.tabs);
        View morerom_btn = getView(R.id.morerom_btn);
        viewpager = getView(R.id.viewpager);

        EventBus.getDefault().register(this);

        // The popup is only built once groups are loaded. Picking an entry jumps the pager to the
        // same index, so the popup's order must match mlist.
        morerom_btn.setOnClickListener((v) -> {
            if (null != mlist && !mlist.isEmpty()) {
                moreRoomPop = new MoreRoomPop(requireActivity(), mlist);
                moreRoomPop.setItemSelectListener((position) -> viewpager.setCurrentItem(position, true));
                moreRoomPop.setOnDismissListener(() -> showPopBg(false));
                // The offsets are given in dp and converted for the screen density; at density 2.0
                // they become 240 px and 14 px.
                int w = Utils.dip2px(requireActivity(), 120);
                int h = Utils.dip2px(requireActivity(), 7);
                moreRoomPop.showAsDropDown(v, w, h);
                showPopBg(true);
            }
        });

        refreshData();

        // 注册监听切换盒子内容
        LocalBroadcastManager.getInstance(requireActivity()).registerReceiver(changeBoxReceiver, new IntentFilter("com.app.ral.CHANGE_BOX_ACTION"));
    }

    /**
     * Dims the whole activity window while the popup is open by setting window alpha to 0.7. The
     * popup's dismiss listener calls this with false to restore 1.0.
     */
    private void showPopBg(boolean show) {
        WindowManager.LayoutParams wl = requireActivity().getWindow().getAttributes();
        wl.alpha = show ? 0.7f : 1.0f;
        requireActivity().getWindow().addFlags(WindowManager.LayoutParams.FLAG_DIM_BEHIND);
        requireActivity().getWindow().setAttributes(wl);
    }

    public void refreshData() {
        // A load that fails frees the guard as well, so a later refresh tries again.
        if (!isComplate) return;
        isComplate = false;
        // 判断是否是串口模式
        boolean bSerialModel = SharedPrefUtils.obtainBooleanData(getContext(), "switch_serial", false);
        if (!bSerialModel) {
            // The BoxBiz call runs on its own thread. Views are only touched inside runOnUiThread,
            // while mlist is assigned on the callback thread before that.
            new Thread(() -> BoxBiz.getAreaGroupList(requireActivity(), App.selectBoxDeviceNo, (code, message, list) -> {
                isComplate = true;
                if (code == 0) {
                    System.out.println("roomFragment refreshData");
                    mlist = list;
                    requireActivity().runOnUiThread(() -> {
                        // A fresh adapter is set on every load rather than updating the old one,
                        // so the tabs are rebuilt from the new mlist.
                        fragmentAdapter = new FragmentAdapter(getChildFragmentManager());
                        viewpager.setAdapter(fragmentAdapter);
                        tabs.setupWithViewPager(viewpager);
                    });
                }
            })).start();
        } else {                // 串口模式
            System.out.println("roomFragment refreshData");
            // The serial path runs entirely on the calling thread and touches views directly, so
            // it must be called on the main thread. The broadcast receiver, the MAIN
            // ResetGroupMode subscriber and onHiddenChanged all satisfy this.
            mlist = LocalControlService.get().getAreaGroups();
            isComplate = true;
            fragmentAdapter = new FragmentAdapter(getChildFragmentManager());
            viewpager.setAdapter(fragmentAdapter);
            tabs.setupWithViewPager(viewpager);

            fragmentAdapter.notifyDataSetChanged();
        }
    }

    @Override
    public void onHiddenChanged(boolean hidden) {
        super.onHiddenChanged(hidden);
        // Reloads only when the fragment becomes visible and nothing has been loaded yet. A
        // non-empty list is kept as it is.
        if (!hidden) {
            if (null == mlist || mlist.isEmpty()) {
                refreshData();
            }
        }
    }

    @Override
    public void onDestroy() {
        super.onDestroy();
        // requireActivity throws IllegalStateException once the fragment is detached. The catch
        // logs that case instead of crashing.
        try {
            EventBus.getDefault().unregister(this);
            LocalBroadcastManager.getInstance(requireActivity()).unregisterReceiver(changeBoxReceiver);
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * @param data MQTT消息
     */
    @Subscribe(threadMode = ThreadMode.BACKGROUND)
    public void onMessageEvent(MqttMsgEvent data) {
        // Runs on a background thread; a message that comes once the fragment is detached is
        // ignored.
        if (null == getActivity() || getActivity().isFinishing()) return;

        // The payload is cast to MQTTMsgBean, and messages with an empty topic are dropped.
        Object o = data.getData();
        if (null != o) {
            MQTTMsgBean mqttMsgBean = (MQTTMsgBean) o;
            if (TextUtils.isEmpty(mqttMsgBean.topic)) {
                return;
            }
            // Messages are matched to an area by deviceId. Devices not found in allAreaMap are
            // ignored and trigger no refresh.
            AreaGroupBean areaGroupBean = BoxBiz.allAreaMap.get(mqttMsgBean.deviceId);
            if (null != areaGroupBean) {
                try {
                    // 同步修改后的开关状态
                    if (mqttMsgBean.topic.endsWith("/properties/write/reply") && null != mqttMsgBean.properties.get("switch")) {
                        areaGroupBean.power = (Boolean) mqttMsgBean.properties.get("switch");
                    } else if (mqttMsgBean.topic.endsWith("/properties/report")) {  // 同步上报的属性
                        // Each of switch, temperature and humidity is copied only when present. A
                        // null value maps to "", which isEmpty skips. For example, temperature
                        // 23.5 is stored as "23.5". Exceptions from a non-Boolean switch or
                        // missing properties are logged, and the refresh below still runs.
                        if (!TextUtils.isEmpty(String.valueOf(null == mqttMsgBean.properties.get("switch") ? "" : mqttMsgBean.properties.get("switch")))) {
                            areaGroupBean.power = (Boolean) mqttMsgBean.properties.get("switch");
                        }
                        if (!TextUtils.isEmpty(String.valueOf(null == mqttMsgBean.properties.get("temperature") ? "" : mqttMsgBean.properties.get("temperature")))) {
                            areaGroupBean.temperature = String.valueOf(mqttMsgBean.properties.get("temperature"));
                        }
                        if (!TextUtils.isEmpty(String.valueOf(null == mqttMsgBean.properties.get("humidity") ? "" : mqttMsgBean.properties.get("humidity")))) {
                            areaGroupBean.humidity = String.valueOf(mqttMsgBean.properties.get("humidity"));
                        }
                    }
                } catch (Exception e) {
                    e.printStackTrace();
                }
                // An area with an item listener is redrawn on the UI thread. Otherwise a
                // package-scoped broadcast makes each RoomGroupFragment page redraw its whole
                // list.
                if (null != areaGroupBean.itemRefreshListener) {  // 刷新对应的item
                    requireActivity().runOnUiThread(() -> areaGroupBean.itemRefreshListener.onItemRefresh(areaGroupBean));
                } else {    // 刷新group fragment的recycler view item
                    LocalBroadcastManager.getInstance(requireActivity()).sendBroadcast(new Intent(requireActivity().getPackageName() + ".update_areagroup"));
                }
                System.out.println("roomfragment onMessageEvent");
            }
        }

    }

    /**
     * 刷新界面数据
     */
    @Subscribe(threadMode = ThreadMode.MAIN)
    public void onMessageEvent(AreaGroupBean bean) {
        // Same refresh routing for a bean posted directly on the EventBus. This subscriber already
        // runs on the main thread.
        if (null != bean.itemRefreshListener) {  // 刷新对应的item
            requireActivity().runOnUiThread(() -> bean.itemRefreshListener.onItemRefresh(bean));
        } else {    // 刷新group fragment的recycler view item
            LocalBroadcastManager.getInstance(requireActivity()).sendBroadcast(new Intent(requireActivity().getPackageName() + ".update_areagroup"));
        }
        System.out.println("roomfragment onMessageEvent");
    }

    @Subscribe(threadMode = ThreadMode.MAIN)
    public void onMessageEvent(ResetGroupMode data) {
        // A ResetGroupMode event triggers a full reload of the groups.
        refreshData();
    }

    @Override
    public int getContentView() {
        return R.layout.room_layout;
    }

    /**
     * 切换盒子通知
     */
    BroadcastReceiver changeBoxReceiver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            refreshData();
        }
    };

    /**
     * FragmentStatePagerAdapter
     */
    class FragmentAdapter extends FragmentStatePagerAdapter {
        public FragmentAdapter(@NonNull FragmentManager fm) {
            super(fm);
        }

        @NonNull
        @Override
        public Fragment getItem(int position) {
            // Each page is a new RoomGroupFragment that receives its group's areaMap before it is
            // attached and builds its list from it.
            RoomGroupFragment roomGroupFragment = new RoomGroupFragment();
            roomGroupFragment.areaMap = mlist.get(position).areaMap;
            return roomGroupFragment;
        }

        @Override
        public int getCount() {
            // Returns zero before the first load, so an empty pager is valid.
            return null == mlist ? 0 : mlist.size();
        }

        @Nullable
        @Override
        public CharSequence getPageTitle(int position) {
            return mlist.get(position).name;
        }

        @Override
        public int getItemPosition(@NonNull Object object) {
            // POSITION_NONE makes the pager discard and recreate every page whenever the data
            // changes, so no page keeps a stale areaMap.
            return POSITION_NONE;
        }
    }
}
