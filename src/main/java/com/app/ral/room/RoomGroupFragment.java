/*
 * Lists one room group's areas in a vertical RecyclerView, using the areaMap that RoomFragment's
 * pager adapter sets before the view is created. An empty label shows when that map is null or
 * empty. The fragment also listens for the package-scoped ".update_areagroup" broadcast, which
 * RoomFragment sends after updating an area that has no item listener, and redraws the whole list
 * in response.
 */
package com.app.ral.room;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Bundle;
import android.view.View;
import android.widget.TextView;

import androidx.annotation.Nullable;
import androidx.localbroadcastmanager.content.LocalBroadcastManager;
import androidx.recyclerview.widget.RecyclerView;

import com.app.devlib.base.BaseFragment;
import com.app.devlib.models.AreaGroupBean;
import com.app.devlib.util.RecyclerViewLayout;
import com.app.ral.R;
import com.app.ral.room.adapter.RoomGroupAdapter;

import java.util.List;
import java.util.Map;

/**
 * 房间分组
 */
public class RoomGroupFragment extends BaseFragment {
    /**
     * Must be assigned before onViewCreated, because the adapter and the empty label are both
     * built from it there.
     */
    public Map<String, List<AreaGroupBean>> areaMap;
    private RoomGroupAdapter adapter;

    @Override
    public void onViewCreated(View view, @Nullable Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);
        RecyclerView listview = getView(R.id.room_listview);
        RecyclerViewLayout.setRecyclerViewVertical(getActivity(), listview);
        adapter = new RoomGroupAdapter(getActivity(), areaMap);
        adapter.fragmentManager = getParentFragmentManager();
        listview.setAdapter(adapter);

        TextView empty_tv = getView(R.id.empty_tv);

        // Registered here and unregistered in onDestroy.
        LocalBroadcastManager.getInstance(requireActivity()).registerReceiver(receiver, new IntentFilter(requireActivity().getPackageName() + ".update_areagroup"));

        empty_tv.setVisibility(null == areaMap || areaMap.isEmpty() ? View.VISIBLE : View.GONE);
    }

    /**
     * 刷新房间分组列表
     */
    BroadcastReceiver receiver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            // notifyDataSetChanged redraws every row from the beans that RoomFragment has already
            // updated in place.
            if (null != adapter) {
                adapter.notifyDataSetChanged();
            }
        }
    };

    @Override
    public void onDestroy() {
        super.onDestroy();
        LocalBroadcastManager.getInstance(requireActivity()).unregisterReceiver(receiver);
    }

    @Override
    public int getContentView() {
        return R.layout.room_group_layout;
    }
}
