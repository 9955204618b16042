/*
 * Shows the available boxes as a list and lets the user pick the current one. Each row compares
 * its box's edgeNo with the shared App.selectBoxDeviceNo to choose the selected or unselected
 * icon, status text and indicator. Tapping the icon of an unselected box makes it current, saves
 * it, drops the current MQTT topic subscriptions, redraws every row and sends a local broadcast.
 * With no list set, the adapter reports zero rows.
 */
package com.app.ral.adapter;

import android.content.Context;
import android.content.Intent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.localbroadcastmanager.content.LocalBroadcastManager;

import com.app.devlib.app.App;
import com.app.devlib.base.BaseActivity;
import com.app.devlib.base.BaseBean;
import com.app.devlib.base.BaseViewAdapter;
import com.app.devlib.base.BaseViewHolder;
import com.app.devlib.models.BoxBean;
import com.app.devlib.util.SharedPrefUtils;
import com.app.devlib.util.mqtt.MqttBiz;
import com.app.ral.R;

import java.util.List;

public class MoreBoxAdapter extends BaseViewAdapter {
    /**
     * Replaced as a whole by setList. It stays null until then, which getItemCount treats as
     * empty.
     */
    private List<BoxBean> list;

    public MoreBoxAdapter(Context context) {
        super(context);
    }

    public void setList(List<BoxBean> list) {
        this.list = list;
        notifyDataSetChanged();
    }


    @Override
    public BaseViewHolder onCreateViewHolder(@NonNull ViewGroup parent, int viewType) {
        // The row is inflated without a parent, so its root may come back without layout params;
        // the holder constructor fills them in.
        return new MoreBoxViewHolder(context, this,View.inflate(context, R.layout.more_box_item, null));
    }

    @Override
    public void onBindViewHolder(@NonNull BaseViewHolder holder, int position) {
        holder.refreshUi(position, list.get(position));
    }

    @Override
    public int getItemCount() {
        return list == null ? 0 : list.size();
    }

    class MoreBoxViewHolder extends BaseViewHolder {
        private ImageView changebox_img;
        private TextView box_title_tv;
        private TextView box_connect_tv;
        private ImageView box_connect_img;

        public MoreBoxViewHolder(Context context, BaseViewAdapter adapter, @NonNull View itemView) {
            super(context, adapter, itemView);
            this.changebox_img= getView(itemView,R.id.changebox_img);
            this.box_title_tv= getView(itemView,R.id.box_title_tv);
            this.box_connect_tv = getView(itemView,R.id.box_connect_tv);
            this.box_connect_img = getView(itemView,R.id.box_connect_img);

            View item=getView(itemView,R.id.item);
            // A size is set only when inflation left none, giving the row the 431 by 360 design
            // size scaled through BaseActivity.
            if (item.getLayoutParams()==null){
                item.setLayoutParams(new ViewGroup.LayoutParams(BaseActivity.getViewWidth(431),BaseActivity.getViewHeight(360)));
            }
        }

        @Override
        public void refreshUi(int position, BaseBean bean) {
            super.refreshUi(position, bean);
            BoxBean box=(BoxBean) bean;
            // box.edgeNo is dereferenced, so every box needs a non-null edgeNo. A null
            // App.selectBoxDeviceNo leaves every row unselected.
            boolean isSelected=box.edgeNo.equals(App.selectBoxDeviceNo);
            changebox_img.setBackgroundResource(isSelected?R.mipmap.icon_box_sel:R.mipmap.icon_box_unsel);
            box_title_tv.setText(box.name);
            box_connect_tv.setText(isSelected? R.string.box_connect_status_on : R.string.box_connect_status_off);
            box_connect_img.setBackgroundResource(isSelected?R.drawable.mode_on : R.drawable.mode_off);
            changebox_img.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    // Tapping the box that is already current does nothing, so the save,
                    // unsubscribe and broadcast never repeat.
                    if (!box.edgeNo.equals(App.selectBoxDeviceNo)){
                        // The global changes before notifyDataSetChanged, so rebinding rows
                        // compare against the new value: the old row turns unselected and this one
                        // selected.
                        App.selectBoxDeviceNo=box.edgeNo;
                        SharedPrefUtils.saveData(MoreBoxAdapter.this.context,"select_box",App.selectBoxDeviceNo);
                        MqttBiz.getInstance().unSubscribeTopics();
                        notifyDataSetChanged();
                        // Sent last, so receivers already see the new App.selectBoxDeviceNo. The
                        // chosen box's status goes along in the "status" extra.
                        LocalBroadcastManager.getInstance(MoreBoxAdapter.this.context).sendBroadcast(new Intent("com.app.ral.CHANGE_BOX_ACTION").putExtra("status",box.status));
                    }
                }
            });
        }
    }
}
