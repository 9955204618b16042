/*
 * Shows a fixed set of system modes taken from RalConstData and tracks the active one in
 * selectModeIndex. Binding styles each row as on or off by comparing its position with that index.
 * Tapping a row switches at once when no mode is on, and otherwise asks first in a confirm dialog.
 * The change is sent through BoxBiz for the current box, or to LocalControlService when the
 * "switch_serial" preference is set. Only a successful reply moves the index, and every reply
 * redraws all rows.
 */
package com.app.ral.home.adapter;

import android.content.Context;
import android.graphics.Color;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;
import android.widget.Toast;

import androidx.annotation.NonNull;

import com.app.devlib.app.App;
import com.app.devlib.base.BaseActivity;
import com.app.devlib.base.BaseBean;
import com.app.devlib.base.BaseViewAdapter;
import com.app.devlib.base.BaseViewHolder;
import com.app.devlib.biz.BoxBiz;
import com.app.devlib.service.LocalControlCallback;
import com.app.devlib.service.LocalControlService;
import com.app.devlib.util.SharedPrefUtils;
import com.app.devlib.util.Utils;
import com.app.devlib.views.ColorFilterImageView;
import com.app.ral.R;
import com.app.ral.utils.RalConstData;
import com.app.ral.views.dialogs.ConfirmDialog;

public class ModeAdapter extends BaseViewAdapter {

    /**
     * -1 means no mode is on. Any other value is a row position shared by MODE_TITLES, MODE_ICONS
     * and MODE_KEYS.
     */
    private int selectModeIndex=-1;

    public ModeAdapter(Context context) {
        super(context);
    }

    @Override
    public BaseViewHolder onCreateViewHolder(@NonNull ViewGroup parent, int viewType) {
        return new ModeViewHolder(context, this, View.inflate(context, R.layout.mode_item, null));
    }

    @Override
    public void onBindViewHolder(@NonNull BaseViewHolder holder, int position) {
        // Rows carry no bean; title, icon and key all come from RalConstData by position.
        holder.refreshUi(position, null);
    }

    /**
     * Sets the active mode from outside and redraws every row so the highlight follows.
     */
    public void setSelectModeIndex(int selectModeIndex) {
        this.selectModeIndex = selectModeIndex;
        this.notifyDataSetChanged();
    }

    public int getSelectModeIndex() {
        return selectModeIndex;
    }

    @Override
    public int getItemCount() {
        // The row count follows MODE_TITLES, so MODE_ICONS and MODE_KEYS need at least as many
        // entries, or binding or switching a row goes out of range.
        return RalConstData.MODE_TITLES.size();
    }

    class ModeViewHolder extends BaseViewHolder {
        TextView modetitle_tv;
        ColorFilterImageView modeimg;
        View list_item;
        ImageView modeswitch_img;

        public ModeViewHolder(Context context, BaseViewAdapter adapter, @NonNull View itemView) {
            super(context, adapter, itemView);

            this.list_item= getView(itemView,R.id.list_item);
            this.modetitle_tv = getView(itemView, R.id.modetitle_tv);
            this.modeimg = getView(itemView, R.id.modeimg);
            this.modeswitch_img = getView(itemView, R.id.modeswitch_img);

            // The chained assignment gives the icon equal width and height, keeping it square at
            // the scaled 125.
            modeimg.getLayoutParams().width=modeimg.getLayoutParams().height=BaseActivity.getViewWidth(125);
            list_item.getLayoutParams().width=BaseActivity.getViewWidth(405);
            list_item.getLayoutParams().height= BaseActivity.getViewHeight(360);
            modeswitch_img.getLayoutParams().width=BaseActivity.getViewWidth(116);
            modeswitch_img.getLayoutParams().height=BaseActivity.getViewHeight(50);
        }

        @Override
        public void refreshUi(int position, BaseBean bean) {
            super.refreshUi(position, bean);
            modetitle_tv.setText(RalConstData.MODE_TITLES.get(position));
            modeimg.setBackgroundResource(RalConstData.MODE_ICONS[position]);
            modetitle_tv.setTextColor(selectModeIndex==position? Color.WHITE:Color.parseColor("#242C38"));
            Utils.setDrawable(ModeAdapter.this.context,2,modetitle_tv,selectModeIndex==position? R.drawable.mode_on:R.drawable.mode_off);
            list_item.setBackgroundResource(selectModeIndex==position? R.drawable.bg_rect_bluegradient_10:R.drawable.bg_rect_whitegradient_10);
            modeswitch_img.setBackgroundResource(selectModeIndex==position? R.mipmap.icon_mode_state_on:R.mipmap.icon_mode_state_off);

            // With no mode on, a tap switches at once. Once a mode is on, both turning it off and
            // moving to another mode go through the dialog.
            list_item.setOnClickListener(v->{
                if(selectModeIndex==-1){
                    changeSwitch(position);
                }else {
                    changeSwitchConfirm(position);
                }
            });
        }

        private void changeSwitchConfirm(int position) {
            // The prompt asks about closing the system when the tapped row is the active one, and
            // otherwise names the target mode. Only the right button acts; the left one runs
            // nothing here.
            new ConfirmDialog(ModeAdapter.this.context)
                    .setContent(selectModeIndex==position?"确认关闭系统吗？":"是否切换到"+ RalConstData.MODE_TITLES.get(position)+"模式")
                    .setClickListener(new ConfirmDialog.OnClickListener() {
                        @Override
                        public void onLeftClick() {

                        }
                        @Override
                        public void onRightClick() {
                            ModeViewHolder.this.changeSwitch(position);
                        }
                    }).show();
        }

        private void changeSwitch(int position) {
            if (!SharedPrefUtils.obtainBooleanData(ModeAdapter.this.context,"switch_serial",false)) {
                // The flag is true when turning on a mode other than the active one, and false
                // when the tapped mode is already on. For example, with mode 1 on, tapping 1 sends
                // false and tapping 2 sends true.
                BoxBiz.changeMode(ModeAdapter.this.context, App.selectBoxDeviceNo, RalConstData.MODE_KEYS.get(position), selectModeIndex != position, (code, message, data) -> {
                    if (code == 0) {
                        // selectModeIndex is read again when the reply arrives. On success, the
                        // same position clears it to -1, and a different one takes that position.
                        // For example, with mode 1 on, confirming a tap on 1 leaves every row off.
                        if (selectModeIndex == position) {
                            selectModeIndex = -1;
                        } else {
                            selectModeIndex = position;
                        }
                    } else {
                        Toast.makeText(ModeAdapter.this.context, message, Toast.LENGTH_LONG).show();
                    }
                    // Redraws on failure too, so every row matches the index, which stays
                    // unchanged after a failed request.
                    ModeAdapter.this.notifyDataSetChanged();
                });
            }else {
                // Toggles the same way as the server path but through the local service. On
                // failure it shows a fixed message rather than the reply's text.
                LocalControlService.get().changeSysMode(RalConstData.MODE_KEYS.get(position), selectModeIndex != position, new LocalControlCallback() {
                    @Override
                    public void onControlCallback(boolean success, String msg) {
                        if (success) {
                            if (selectModeIndex == position) {
                                selectModeIndex = -1;
                            }else {
                                selectModeIndex = position;
                            }
                        }else {
                            Toast.makeText(ModeAdapter.this.context, "更新系统模式失败", Toast.LENGTH_LONG).show();
                        }
                        ModeAdapter.this.notifyDataSetChanged();
                    }
                });
            }
        }
    }
}
