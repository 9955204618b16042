/*
 * Pops up a fixed-size list of room names taken from the given AreaGroupBean list and reports the
 * index of the tapped row. The constructor keeps the list by reference and attaches
 * MoreRoomAdapter, whose rows read names straight from mlist by position. A tap closes the popup
 * and then passes the position to the listener set through setItemSelectListener.
 */
package com.app.ral.views;

import android.content.Context;
import android.graphics.drawable.ColorDrawable;
import android.view.View;
import android.view.ViewGroup;
import android.widget.PopupWindow;
import android.widget.TextView;

import androidx.recyclerview.widget.RecyclerView;

import com.app.devlib.base.BaseBean;
import com.app.devlib.base.BaseViewAdapter;
import com.app.devlib.base.BaseViewHolder;
import com.app.devlib.models.AreaGroupBean;
import com.app.devlib.util.RecyclerViewLayout;
import com.app.devlib.util.Utils;
import com.app.ral.R;

import java.util.List;

/*
描述：更多房间选择
 */
public class MoreRoomPop extends PopupWindow {


    private OnItemSelectListener itemSelectListener;
    /**
     * Held by reference, so a null list gives a popup with no rows.
     */
    private List<AreaGroupBean> mlist;
    private RecyclerView room_listview;
    public MoreRoomPop(Context context,List<AreaGroupBean> mlist) {
        super(context);
        this.mlist=mlist;
        View view = View.inflate(context, R.layout.more_room_pop, null);
        //设置视图
        this.setContentView(view);//this是popupwindow
        room_listview = view.findViewById(R.id.room_listview);
        RecyclerViewLayout.setRecyclerViewVertical(context, room_listview);
        this.setFocusable(true);//这个很重要
        this.setOutsideTouchable(true);
        //设置背景(因为下面设置点击外部消失的方式是生效的，所以必须要设置)
        this.setBackgroundDrawable(new ColorDrawable(0x00000000));
        //设置弹出窗体的宽和高
        this.setWidth(Utils.dip2px(context, 135));
        // The height is fixed at 176dp whatever the number of rooms.
        this.setHeight(Utils.dip2px(context, 176));

        room_listview.setAdapter(new MoreRoomAdapter(context));
    }

    /**
     * Must be called before any row is tapped, because the click handler calls the listener
     * without a null check. Returns this so it can be chained.
     */
    public MoreRoomPop setItemSelectListener(OnItemSelectListener itemSelectListener) {
        this.itemSelectListener = itemSelectListener;
        return this;
    }

    class MoreRoomAdapter extends BaseViewAdapter
    {


        public MoreRoomAdapter(Context context) {
            super(context);
        }

        @Override
        public BaseViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {

            View v= View.inflate(context, R.layout.more_room_item,null);

            return new MoreRoomViewHolder(context, this,v);
        }

        @Override
        public void onBindViewHolder(BaseViewHolder holder, int position) {
            // No bean is passed here. The holder looks up its row by index in mlist instead.
            holder.refreshUi(position,null);
        }

        @Override
        public int getItemCount() {
            return mlist == null ?0:mlist.size();
        }

        class MoreRoomViewHolder extends BaseViewHolder
        {

            TextView room_tv;
            public MoreRoomViewHolder(Context context, BaseViewAdapter baseViewAdapter, View itemView) {
                super(context, baseViewAdapter, itemView);
                room_tv=getView(itemView,R.id.room_tv);
            }

            @Override
            public void refreshUi(int index, BaseBean bean) {
                super.refreshUi(index, bean);
                // index is the bound position, so the displayed name and the reported position
                // always refer to the same mlist entry.
                room_tv.setText(mlist.get(index).name);
                itemView.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        // The popup is dismissed first, and only then does the listener receive
                        // the position.
                        dismiss();
                        itemSelectListener.onItemSelcet(index);
                    }
                });
            }



        }
    }


    public interface OnItemSelectListener
    {
        void onItemSelcet(int position);
    }

}
