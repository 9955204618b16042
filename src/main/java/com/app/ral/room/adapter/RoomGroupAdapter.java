/*
 * Shows one row per key of a map from group name to room list, each row holding its own
 * four-column grid of rooms. The constructor copies the map's keys into an array that fixes the
 * row order. Each row's refreshUi reads that array by position to set the row title and hands the
 * matching list to the row's own RoomItemAdapter. Set fragmentManager before rows are created,
 * because each row passes it to its inner adapter only once, when the row is built.
 */
package com.app.ral.room.adapter;

import android.content.Context;
import android.graphics.Rect;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.fragment.app.FragmentManager;
import androidx.recyclerview.widget.GridLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import com.app.devlib.base.BaseBean;
import com.app.devlib.base.BaseViewAdapter;
import com.app.devlib.base.BaseViewHolder;
import com.app.devlib.models.AreaGroupBean;
import com.app.devlib.util.RecyclerViewLayout;
import com.app.devlib.util.Utils;
import com.app.ral.R;

import java.util.List;
import java.util.Map;
import java.util.Set;

public class RoomGroupAdapter extends BaseViewAdapter {
    /**
     * Read only when a row holder is built, so assigning it later does not reach rows that already
     * exist.
     */
    public FragmentManager fragmentManager;
    public Map<String, List<AreaGroupBean>> areaMap;
    /**
     * Index i is both the adapter position and the key into areaMap. It stays null when the
     * constructor gets a null map, which makes getItemCount return zero.
     */
    public String[] areaNames;

    public RoomGroupAdapter(Context context, Map<String, List<AreaGroupBean>> map) {
        super(context);
        areaMap = map;
        if (areaMap != null) {
            // The starting order is whatever order the map's own key set iterates in.
            Set<String> nameSet = areaMap.keySet();
            areaNames = new String[nameSet.size()];
            nameSet.toArray(areaNames);
            if (areaNames.length != 0) {
                // Only the last slot is checked. If the fixed label sits there, it swaps places
                // with the first key so that its group becomes row 0; for example, [A, B, X]
                // becomes [X, B, A]. If the label sits anywhere else, the order is left unchanged.
                if ("常用房间".equals(areaNames[areaNames.length - 1])) {
                    areaNames[areaNames.length - 1] = areaNames[0];
                    areaNames[0] = "常用房间";
                }
            }
        }
    }

    @Override
    public BaseViewHolder onCreateViewHolder(ViewGroup viewGroup, int viewTypeId) {
        return new RoomGroupViewHolder(context, this,
                LayoutInflater.from(context).inflate(R.layout.room_group_item, viewGroup, false), fragmentManager);
    }

    class RoomGroupViewHolder extends BaseViewHolder {
        private final TextView roomtitle_tv;
        private final RoomItemAdapter itemAdapter;

        public RoomGroupViewHolder(Context context, BaseViewAdapter baseViewAdapter, View itemView, FragmentManager fragmentManager) {
            super(context, baseViewAdapter, itemView);
            roomtitle_tv = getView(itemView, R.id.roomtitle_tv);
            RecyclerView room_item_listview = getView(itemView, R.id.room_item_listview);
            // Turned off so the inner grid does not scroll on its own inside the outer list.
            room_item_listview.setNestedScrollingEnabled(false);
            RecyclerViewLayout.setRecyclerViewGrid(context, room_item_listview, 4);
            itemAdapter = new RoomItemAdapter(context);
            itemAdapter.setFragmentManager(fragmentManager);
            room_item_listview.setAdapter(itemAdapter);
            room_item_listview.addItemDecoration(new RecyclerView.ItemDecoration() {
                @Override
                public void getItemOffsets(@NonNull Rect outRect, @NonNull View view, @NonNull RecyclerView parent, @NonNull RecyclerView.State state) {
                    super.getItemOffsets(outRect, view, parent, state);
                    GridLayoutManager.LayoutParams params = (GridLayoutManager.LayoutParams) view.getLayoutParams();
                    // Span 0 of each group of four gets no gap, and spans 1 to 3 get a 15dp left
                    // gap. This puts the first tile flush with the left edge and spaces the rest
                    // apart.
                    if (params.getSpanIndex() % 4 == 0) {
                        outRect.left = 0;
                        outRect.right = 0;
                    } else {
                        outRect.right = 0;
                        outRect.left = Utils.dip2px(context, 15);
                    }
                }
            });
        }

        @Override
        public void refreshUi(int position, BaseBean data) {
            super.refreshUi(position, data);
            String areaName = areaNames[position];
            // An empty key gets a fixed fallback title, but the lookup below still uses the empty
            // key itself.
            roomtitle_tv.setText(TextUtils.isEmpty(areaName) ? "未分组" : areaName);
            itemAdapter.setList(areaMap.get(areaNames[position]));
        }
    }

    @Override
    public void onBindViewHolder(BaseViewHolder viewHolder, int position) {
        // No bean is passed, because the row reads its data from areaNames and areaMap by
        // position.
        viewHolder.refreshUi(position, null);
    }

    @Override
    public int getItemCount() {
        return areaNames == null ? 0 : areaNames.length;
    }
}
