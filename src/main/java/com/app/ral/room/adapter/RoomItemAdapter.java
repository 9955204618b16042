/*
 * Shows one tile per AreaGroupBean and lets the user switch a device on or off or open its detail
 * panel. setList replaces the beans and redraws everything. Each bind runs
 * RoomItemViewHolder.refreshUi, which draws the tile and registers the holder as the bean's
 * refresh listener, so onItemRefresh can redraw just that tile. A power change first goes through
 * changeSwitchConfirm, which asks for confirmation only when turning off. It then goes to
 * changeSwitch, which sends the command through the box service or the local control service
 * depending on the stored "switch_serial" flag. changeSwitch sets the bean's power only on success
 * and then redraws the whole list. Call setFragmentManager before any tile is tapped, since every
 * detail panel is shown through it.
 */
package com.app.ral.room.adapter;

import android.content.Context;
import android.os.Bundle;
import android.text.TextUtils;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;

import androidx.fragment.app.FragmentManager;

import com.app.devlib.app.App;
import com.app.devlib.base.BaseBean;
import com.app.devlib.base.BaseViewAdapter;
import com.app.devlib.base.BaseViewHolder;
import com.app.devlib.base.RightDialogFragment;
import com.app.devlib.biz.BoxBiz;
import com.app.devlib.models.AreaGroupBean;
import com.app.devlib.service.LocalControlCallback;
import com.app.devlib.service.LocalControlService;
import com.app.devlib.util.SharedPrefUtils;
import com.app.ral.R;
import com.app.ral.views.dialogs.ConfirmDialog;
import com.bumptech.glide.Glide;

import java.util.List;

public class RoomItemAdapter extends BaseViewAdapter {
    /**
     * Null until setList is first called; getItemCount returns zero until then, so
     * onBindViewHolder is not reached.
     */
    private List<AreaGroupBean> list;
    private FragmentManager fragmentManager;

    public RoomItemAdapter(Context context) {
        super(context);
    }

    public void setFragmentManager(FragmentManager fragmentManager) {
        this.fragmentManager = fragmentManager;
    }

    public void setList(List<AreaGroupBean> dataList) {
        this.list = dataList;
        notifyDataSetChanged();
    }

    @Override
    public BaseViewHolder onCreateViewHolder(ViewGroup viewGroup, int viewTypeId) {
        // Inflated with a null parent, so layout attributes on the item's root are not applied;
        // the RecyclerView supplies its own default layout params.
        return new RoomItemViewHolder(context, this, View.inflate(context, R.layout.room_item_layout, null));
    }

    @Override
    public void onBindViewHolder(BaseViewHolder viewHolder, int position) {
        viewHolder.refreshUi(position, list.get(position));
    }

    @Override
    public int getItemCount() {
        return list == null ? 0 : list.size();
    }

    /**
     * Also registered on each bean as its refresh listener, so a bean can ask the holder that
     * shows it to redraw.
     */
    class RoomItemViewHolder extends BaseViewHolder implements BaseViewAdapter.OnItemRefreshListener {
        private final View list_item;
        private final ImageView room_icon;
        private final ImageView img_status;
        private final TextView room_title_tv;
        private final TextView room_temp_tv;
        private final TextView room_tempunit_tv;
        private final TextView room_humidity_tv;
        private final TextView room_humidityunit_tv;
        /**
         * The bean this holder last drew, kept so its listener can be cleared when a recycled
         * holder is bound to a different bean.
         */
        private AreaGroupBean shownBean;

        public RoomItemViewHolder(Context context, BaseViewAdapter baseViewAdapter, View itemView) {
            super(context, baseViewAdapter, itemView);
            list_item = getView(itemView, R.id.list_item);
            room_icon = getView(itemView, R.id.room_icon);
            img_status = getView(itemView, R.id.img_status);
            room_title_tv = getView(itemView, R.id.room_title_tv);
            room_temp_tv = getView(itemView, R.id.room_temp_tv);
            room_tempunit_tv = getView(itemView, R.id.room_tempunit_tv);
            room_humidity_tv = getView(itemView, R.id.room_humidity_tv);
            room_humidityunit_tv = getView(itemView, R.id.room_humidityunit_tv);
        }


        @Override
        public void refreshUi(int position, BaseBean bean) {
            super.refreshUi(position, bean);
            AreaGroupBean areaBean = (AreaGroupBean) bean;
            // The bean this holder showed before no longer asks it to redraw.
            if (shownBean != null && shownBean.itemRefreshListener == this) shownBean.itemRefreshListener = null;
            shownBean = areaBean;
            // The check above clears the old bean's listener only if it still points to this
            // holder. That way a bean already claimed by a newer holder keeps that newer holder as
            // its listener.
            areaBean.itemRefreshListener = this;
            room_title_tv.setText(areaBean.name);
            img_status.setImageResource(
                    areaBean.power ? R.mipmap.icon_system_switch_on : R.mipmap.icon_system_switch_off);
            // The humidity value and its unit are hidden together when empty. Otherwise the value
            // is shown with a percent sign appended, e.g. "45" shows as "45%".
            if (TextUtils.isEmpty(areaBean.humidity)) {
                room_humidity_tv.setVisibility(View.GONE);
                room_humidityunit_tv.setVisibility(View.GONE);
            } else {
                room_humidity_tv.setText(areaBean.humidity + "%");
                room_humidity_tv.setVisibility(View.VISIBLE);
                room_humidityunit_tv.setVisibility(View.VISIBLE);
            }
            // Read on every bind, so a change to the flag takes effect at the next redraw;
            // changeSwitch reads the same flag.
            boolean switchSerial = SharedPrefUtils.obtainBooleanData(context, "switch_serial", false);
            if (!switchSerial) {
                if (TextUtils.isEmpty(areaBean.icon)) {
                    Glide.with(context)
                            .load(R.drawable.applogo)
                            .into(room_icon);
                } else {
                    Glide.with(context)
                            .load(areaBean.icon)
                            .into(room_icon);
                }
            } else {
                // With the flag set, icon is a key into LocalControlService.iconsMap, whose value
                // is a mipmap resource name looked up at runtime. Keys not in the map fall back to
                // the app logo.
                String iconName = LocalControlService.iconsMap.get(areaBean.icon);
                if (iconName != null) {
                    int id = context.getResources().getIdentifier(iconName, "mipmap", context.getPackageName());
                    Glide.with(context)
                            .load(id)
                            .into(room_icon);
                } else {
                    Glide.with(context)
                            .load(R.drawable.applogo)
                            .into(room_icon);
                }
            }
            // Category 5 tiles hide the switch and reuse the temperature views to show device
            // number and brand text at smaller sizes.
            if (areaBean.categoryId == 5) {
                //智能家居
                img_status.setVisibility(View.GONE);
                room_tempunit_tv.setTextSize(12);
                room_tempunit_tv.setText("设备标识：" + areaBean.deviceNo);
                room_temp_tv.setText("品牌：" + areaBean.brandName);
                room_temp_tv.setTextSize(14);
            } else {
                // "ammeter" tiles hide the switch and show totalElec, while all other tiles show
                // temperature with the switch visible. Text sizes are set again in both cases
                // because a recycled holder may still carry the category 5 sizes.
                if ("ammeter".equals(areaBean.modelType)) {
                    img_status.setVisibility(View.GONE);
                    room_temp_tv.setText(areaBean.totalElec + "°");
                    room_tempunit_tv.setText("能耗");
                } else {
                    img_status.setVisibility(View.VISIBLE);
                    room_temp_tv.setText(areaBean.temperature + "℃");
                    room_tempunit_tv.setText("温度");
                }
                room_temp_tv.setTextSize(20);
                room_tempunit_tv.setTextSize(14);
            }

            //事件
            img_status.setOnClickListener(view -> {
                boolean isOpen = !areaBean.power;
                changeSwitchConfirm(areaBean, isOpen);
            });
            list_item.setOnClickListener(v -> {
                // "ammeter" is tested before category 5, so a bean matching both opens the energy
                // panel. Every branch opens a RightDialogFragment with the same tag, where
                // "fragment_path" names the content class. Only the last two branches also pass a
                // device key.
                if ("ammeter".equals(areaBean.modelType)) {
                    RightDialogFragment rightDialog = new RightDialogFragment();
                    Bundle bdl = new Bundle();
                    bdl.putString("fragment_path", "com.app.ral.room.EnergyMonitorFragment");
                    rightDialog.setArguments(bdl);
                    rightDialog.show(fragmentManager, "roomDetailDialog");
                } else if (areaBean.categoryId == 5) {
                    //智能家居
                    RightDialogFragment rightDialog = new RightDialogFragment();
                    Bundle bdl = new Bundle();
                    bdl.putString("fragment_path", "com.app.ral.room.SmartHomeDetailFragment");
                    bdl.putString("deviceNo", areaBean.deviceNo);
                    rightDialog.setArguments(bdl);
                    rightDialog.show(fragmentManager, "roomDetailDialog");
                } else {
                    RightDialogFragment rightDialog = new RightDialogFragment();
                    Bundle bdl = new Bundle();
                    bdl.putString("fragment_path", "com.app.ral.room.RoomDetailActivity");
                    bdl.putInt("deviceId", areaBean.deviceId);
                    rightDialog.setArguments(bdl);
                    rightDialog.show(fragmentManager, "roomDetailDialog");
                }
            });
        }

        private void changeSwitchConfirm(AreaGroupBean areaBean, boolean isOpen) {
            // Turning on runs at once. Turning off waits for the dialog's right button, and the
            // left button leaves power unchanged.
            if (isOpen) {
                changeSwitch(areaBean, isOpen);
            } else {
                ConfirmDialog confirmDialog = new ConfirmDialog(context);
                confirmDialog.setContent("确认关闭该设备吗？").setClickListener(new ConfirmDialog.OnClickListener() {
                    @Override
                    public void onRightClick() {
                        changeSwitch(areaBean, isOpen);
                    }

                    @Override
                    public void onLeftClick() {

                    }
                }).show();
            }
        }

        private void changeSwitch(AreaGroupBean areaBean, boolean isOpen) {
            boolean switchSerial = SharedPrefUtils.obtainBooleanData(context, "switch_serial", false);
            if (!switchSerial) {
                // Sends "1" or "0" together with the selected box's device number; error code 0
                // means success.
                BoxBiz.setPower(context, areaBean.deviceNo, App.selectBoxDeviceNo, isOpen ? "1" : "0", (error, msg, extData) -> {
                    if (error == 0) {
                        areaBean.power = isOpen;
                    }
                    // Runs on both outcomes. On failure, power is left unchanged, so the redraw
                    // shows the tile's previous state.
                    notifyDataSetChanged();
                });
            } else {
                // This path identifies the device by deviceId instead of deviceNo.
                LocalControlService.get().setDeviceSwitch(areaBean.deviceId, isOpen, new LocalControlCallback() {
                    @Override
                    public void onControlCallback(boolean result, String errorMsg) {
                        if (result) {
                            areaBean.power = isOpen;
                        }
                        notifyDataSetChanged();
                    }
                });
            }
        }


        @Override
        public void onItemRefresh(BaseBean areaBean) {
            // Passes 0 as the position, since this class's drawing code uses the position only in
            // the call to the base refreshUi.
            refreshUi(0, areaBean);
        }
    }
}
