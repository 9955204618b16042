/*
 * Pops up a list of modes to choose from, keeping only the entries whose key contains "heating".
 * The constructor filters the given list into modeEleList, sizes the window from that count and
 * attaches MoreModeAdapter. Each row reads modeEleList and selectMode from the outer instance.
 * Clicking a row that is not the selected instance reports it through the listener set by
 * setModeSelectListener and then closes the popup.
 */
package com.app.ral.views;

import android.content.Context;
import android.graphics.Color;
import android.graphics.drawable.ColorDrawable;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.PopupWindow;
import android.widget.TextView;

import androidx.recyclerview.widget.RecyclerView;

import com.app.devlib.base.BaseBean;
import com.app.devlib.base.BaseViewAdapter;
import com.app.devlib.base.BaseViewHolder;
import com.app.devlib.models.ModeEleBean;
import com.app.devlib.util.RecyclerViewLayout;
import com.app.devlib.util.Utils;
import com.app.ral.R;
import com.app.ral.utils.RalConstData;

import java.util.ArrayList;
import java.util.List;

/*
描述：更多模式选择
 */
public class MoreModePop extends PopupWindow {


    private OnModeSelectListener modeSelectListener;
    private final ModeEleBean selectMode;
    /**
     * Filtered copy built once in the constructor. The adapter's count and rows come only from
     * this list, so later changes to the caller's list are not seen.
     */
    private final List<ModeEleBean> modeEleList=new ArrayList<>();

    public MoreModePop(Context context , List<ModeEleBean> list, ModeEleBean selectMode) {

        // Entries keep the caller's order. An empty list, or one with no heating keys, leaves the
        // popup with no rows and a height of 15dp.
        for (ModeEleBean ele:list)
        {
            if(ele.key.contains("heating"))
            {
                modeEleList.add(ele);
            }
        }
        // selectMode must be non-null, because every row compares its key against selectMode.key.
        this.selectMode=selectMode;
        View view = View.inflate(context, R.layout.more_room_pop, null);
        //设置视图
        this.setContentView(view);//this是popupwindow
        RecyclerView room_listview = view.findViewById(R.id.room_listview);
        RecyclerViewLayout.setRecyclerViewVertical(context, room_listview);
        this.setFocusable(true);//这个很重要
        this.setOutsideTouchable(true);
        //设置背景(因为下面设置点击外部消失的方式是生效的，所以必须要设置)
        this.setBackgroundDrawable(new ColorDrawable(0x00000000));
        //设置弹出窗体的宽和高
        this.setWidth(Utils.dip2px(context, 130));
        // Height is sized from the filtered list at 51dp per entry plus 15dp; e.g. 3 heating
        // entries give 3*51+15 = 168dp.
        this.setHeight(Utils.dip2px(context, modeEleList.size()*51+15));

        room_listview.setAdapter(new MoreModeAdapter(context));
    }

    /**
     * Returns this so the call can be chained onto the constructor. Leaving the listener unset is
     * allowed, because the click handler checks it for null.
     */
    public MoreModePop setModeSelectListener(OnModeSelectListener modeSelectListener)
    {
        this.modeSelectListener=modeSelectListener;
        return this;
    }


    class MoreModeAdapter extends BaseViewAdapter
    {


        public MoreModeAdapter(Context context) {
            super(context);
        }

        @Override
        public BaseViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {

            View v= View.inflate(context, R.layout.more_mode_item,null);

            return new MoreModeViewHolder(context, this,v);
        }

        @Override
        public void onBindViewHolder(BaseViewHolder holder, int position) {
            // Binds each row to the filtered entry at the same position.
            holder.refreshUi(position,modeEleList.get(position));
        }

        @Override
        public int getItemCount() {
            return modeEleList.size();
        }

        class MoreModeViewHolder extends BaseViewHolder
        {

            View mode_item;
            ImageView mode_img;
            TextView mode_tv;
            public MoreModeViewHolder(Context context, BaseViewAdapter baseViewAdapter, View itemView) {
                super(context, baseViewAdapter, itemView);
                mode_item=getView(itemView,R.id.mode_item);
                mode_img=getView(itemView, R.id.mode_img);
                mode_tv=getView(itemView, R.id.mode_tv);
                mode_item.getLayoutParams().height=Utils.dip2px(context, 36);
            }

            @Override
            public void refreshUi(int index, BaseBean bean) {
                super.refreshUi(index, bean);
                ModeEleBean ele= (ModeEleBean) bean;
                // The highlight is chosen by key equality, so any entry whose key equals
                // selectMode's key gets the selected background and white text.
                mode_item.setBackgroundResource( selectMode.key.equals(ele.key)?R.drawable.bg_moremode_item_sel:R.drawable.bg_moremode_item_unsel);

                if(ele.key.contains("heating"))
                {
                    mode_img.setBackgroundResource(RalConstData.MODE_ICONS[1]);
                }
                else
                {
                    mode_img.setBackgroundResource(RalConstData.MODE_ICONS[0]);
                }

                mode_tv.setText(ele.text);
                mode_tv.setTextColor(selectMode.key.equals(ele.key)?Color.WHITE:Color.parseColor("#242C38"));
                // This check compares object identity, not keys. Only the exact instance passed as
                // selectMode is ignored; any other entry, even one with an equal key, is reported
                // and the popup is dismissed.
                mode_item.setOnClickListener(view -> {
                    if(ele!=selectMode)
                    {
                        if(modeSelectListener!=null)
                        {
                            modeSelectListener.onModeSelect(ele);
                        }
                        dismiss();
                    }
                });
            }


        }
    }

    /**
     * Receives the chosen entry. It runs before the popup is dismissed.
     */
    public interface OnModeSelectListener
    {
        void onModeSelect(ModeEleBean mode);
    }

}
