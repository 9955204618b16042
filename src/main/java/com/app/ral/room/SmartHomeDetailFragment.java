/*
 * Shows one smart-home device's properties in a ListView, for the device number passed in the
 * "deviceNo" argument. First SmartHomeBiz.getDeviceProperties supplies the property definitions
 * and the title. Then getDeviceStatus loads current values on a worker thread, and asyncInitView
 * merges them into the definitions and installs a SmartHomeAdapter. MQTT reply and report messages
 * for the same device update matching property values and redraw only the affected row. A
 * reconnect StringEvent reloads the full status instead.
 */
package com.app.ral.room;

import android.content.Intent;
import android.util.Log;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ListAdapter;
import android.widget.ListView;
import android.widget.TextView;

import androidx.localbroadcastmanager.content.LocalBroadcastManager;

import com.app.devlib.base.BaseCompatFragment;
import com.app.devlib.base.RightDialogFragment;
import com.app.devlib.biz.SmartHomeBiz;
import com.app.devlib.event.MqttMsgEvent;
import com.app.devlib.event.StringEvent;
import com.app.devlib.models.DeviceBean;
import com.app.devlib.models.MQTTMsgBean;
import com.app.devlib.models.PropertyBean;
import com.app.devlib.models.StatusBean;
import com.app.ral.R;
import com.app.ral.room.smarthome.SmartHomeAdapter;

import java.util.Map;

import org.greenrobot.eventbus.EventBus;
import org.greenrobot.eventbus.Subscribe;
import org.greenrobot.eventbus.ThreadMode;

/**
 * 智家详情
 */
public class SmartHomeDetailFragment extends BaseCompatFragment {
    private ListView listView;
    private String deviceNo;
    private DeviceBean deviceBean;

    @Override
    public void initViews() {
        // Falls back to "" when the argument is missing. The fragment expects arguments to be set.
        deviceNo = getArguments().getString("deviceNo", "");
        listView = findViewById(R.id.listView);
        View footerView = View.inflate(getActivity(), R.layout.listview_footer, null);
        listView.addFooterView(footerView);
    }

    @Override
    public void initListeners() {
        getView(R.id.close_btn).setOnClickListener(this);
        // deviceBean is only set on success. The status load is chained after it because
        // asyncInitView returns early while deviceBean is null.
        SmartHomeBiz.getDeviceProperties(getActivity(), deviceNo, (code, message, bean) -> {
            if (code == 0) {
                deviceBean = bean;
                TextView title_tv = findViewById(R.id.title_tv);
                title_tv.setText(deviceBean.name);

                getDeviceStatus();
            } else {
                Log.e("property", "get device->" + deviceNo + " properties failured");
            }
        });
    }

    @Override
    public void initDatas() {
        EventBus.getDefault().register(this);
    }

    @Override
    public void onClick(View v) {
        super.onClick(v);
        if (v.getId() == R.id.close_btn) {
            // Sends the back action as a local broadcast carrying RightDialogFragment.ACTION_BACK.
            LocalBroadcastManager.getInstance(requireActivity()).sendBroadcast(new Intent("com.app.devlib.base.rightdialogfragment_action").putExtra("action", RightDialogFragment.ACTION_BACK));
        }
    }

    @Override
    public void onDestroy() {
        super.onDestroy();
        EventBus.getDefault().unregister(this);
    }

    /**
     * 通知消息
     *
     * @param event
     */
    @Subscribe(threadMode = ThreadMode.BACKGROUND)
    public void onMessageEvent(StringEvent event) {
        // After a reconnect, all values are reloaded and the adapter is rebuilt.
        if (event.getTitle().equals(StringEvent.RECONNECT)) {  // MQTT重新连接
            try {
                getDeviceStatus();
            } catch (Exception e) {
                e.printStackTrace();
            }
        }
    }

    /**
     * @param data MQTT消息
     */
    @Subscribe(threadMode = ThreadMode.BACKGROUND)
    public void onMessageEvent(MqttMsgEvent data) {
        // Any exception is logged, including one from a message arriving before deviceBean is
        // loaded.
        try {
            Object o = data.getData();
            if (null != o) {
                MQTTMsgBean mqttMsgBean = (MQTTMsgBean) o;
                // Only property reply and report topics addressed to this deviceNo are applied.
                if (mqttMsgBean.topic.endsWith("/properties/write/reply") || mqttMsgBean.topic.endsWith("/properties/report")) {
                    if (deviceNo.equals(mqttMsgBean.deviceId)) {
                        if (null == mqttMsgBean.properties) {
                            return;
                        }
                        // Each reported key is matched against property ids by linear search, and
                        // only the first match is updated. For example, {"switch": true} updates
                        // the property whose id is "switch" and redraws that row.
                        for (Map.Entry<String, Object> entry : mqttMsgBean.properties.entrySet()) {
                            for (int i = 0; i < deviceBean.properties.size(); i++) {
                                PropertyBean propertyBean = deviceBean.properties.get(i);
                                if (entry.getKey().equals(propertyBean.id)) {
                                    propertyBean.value = entry.getValue();
                                    System.out.println("sh onMessageEvent");
                                    // Copied to a local so the lambda can capture it. The row is
                                    // redrawn on the UI thread.
                                    int index = i;
                                    requireActivity().runOnUiThread(() -> notifyDataSetChanged(listView, index + 1));
                                    break;
                                }
                            }
                        }
                    }
                }
            }
        } catch (Exception e) {
            e.printStackTrace();
        }

    }

    /**
     * Fetches the status on a new thread and applies it on the UI thread. A failure is only logged
     * and leaves the list unchanged.
     */
    private void getDeviceStatus() {
        new Thread(() -> SmartHomeBiz.getDeviceStatus(getActivity(), deviceNo, (code, message, bean) -> {
            if (code == 0) {
                System.out.println("sh getDeviceStatus");
                requireActivity().runOnUiThread(() -> asyncInitView(bean));
            } else {
                Log.e("status", "get device->" + deviceNo + " status failured");
            }
        })).start();


    }

    private void asyncInitView(StatusBean statusBean) {
        if (null == deviceBean) {
            return;
        }
        for (PropertyBean propertyBean : deviceBean.properties) {
            // Only properties present in the status overwrite their value. The others keep
            // whatever they held before.
            Object value = statusBean.properties.get(propertyBean.id);
            if (null != value) {
                propertyBean.value = value;
            }
        }
        // A new adapter is built for every status load, then the list height is recomputed to fit
        // its rows.
        SmartHomeAdapter adapter = new SmartHomeAdapter(getActivity(), R.id.text, deviceBean.properties);
        adapter.setImageUrl(deviceBean.icon);
        adapter.setDeviceNo(deviceNo);
        listView.setAdapter(adapter);
        fixListViewHeight(listView);
    }

    /**
     * Redraws a single row in place, and only if it is on screen. The absolute position is turned
     * into a child index; for example, first visible 3 and position 5 give child 2. getView then
     * rebinds that existing child view. Rows off screen pick up new values when scrolled into
     * view.
     */
    public void notifyDataSetChanged(ListView listView, int position) {
        int firstVisible = listView.getFirstVisiblePosition();
        int lastVisible = listView.getLastVisiblePosition();
        if (position >= firstVisible && position <= lastVisible) {
            /**找到要修改的子View,并按新的数据适配更新此View*/
            int index = position - firstVisible;
            View view = listView.getChildAt(index);
            listView.getAdapter().getView(position, view, listView);
        }
    }

    /**
     * 动态设置ListView高度
     *
     * @param listView
     */
    private void fixListViewHeight(ListView listView) {
        // Measures every item with no size limits and sums their heights plus one divider between
        // each pair. For example, three 100 px rows with a 2 px divider give 304.
        ListAdapter adapter = listView.getAdapter();
        if (adapter == null) {
            return;
        }
        int height = 0;
        int count = adapter.getCount();
        for (int i = 0; i < count; i++) {
            View view = adapter.getView(i, null, listView);
            view.measure(0, 0);
            height += view.getMeasuredHeight();
        }
        ViewGroup.LayoutParams params = listView.getLayoutParams();
        params.height = height + (listView.getDividerHeight() * (adapter.getCount() - 1));
        listView.setLayoutParams(params);
    }

    @Override
    public int getContentView() {
        return R.layout.smarthome_detail_layout;
    }
}
