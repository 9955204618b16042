/*
 * Shows the home screen of a ventilation box: weather, the latest notice, indoor air readings, the
 * mode grid, wind speed, the two scene buttons and the runtime schedule. Each control and refresh
 * checks the "switch_serial" preference: when false it talks to the cloud through BoxBiz, and when
 * true it goes through LocalControlService or reads state held locally. The systemState field is
 * the shared model; refreshData and the EventBus handlers write it, and the controls read it to
 * restore the screen after a failed command. onViewCreated must bind every view before refreshData
 * or any handler runs, because they all write straight into those views.
 */
package com.app.ral.home;

import android.graphics.Color;
import android.graphics.Point;
import android.graphics.Rect;
import android.os.Bundle;
import android.text.TextUtils;
import android.view.View;
import android.view.animation.Animation;
import android.view.animation.LinearInterpolator;
import android.view.animation.RotateAnimation;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.SeekBar;
import android.widget.TextView;
import android.widget.Toast;

import androidx.annotation.NonNull;
import androidx.recyclerview.widget.RecyclerView;

import com.app.devlib.app.App;
import com.app.devlib.base.BaseFragment;
import com.app.devlib.base.RightDialogFragment;
import com.app.devlib.biz.BoxBiz;
import com.app.devlib.biz.SystemBiz;
import com.app.devlib.event.MqttMsgEvent;
import com.app.devlib.models.AirQualityBean;
import com.app.devlib.models.MQTTMsgBean;
import com.app.devlib.models.SystemStateBean;
import com.app.devlib.models.WeatherBean;
import com.app.devlib.service.LocalControlCallback;
import com.app.devlib.service.LocalControlService;
import com.app.devlib.util.RecyclerViewLayout;
import com.app.devlib.util.SharedPrefUtils;
import com.app.devlib.util.Utils;
import com.app.devlib.views.ShapeTextview;
import com.app.ral.MainActivity;
import com.app.ral.R;
import com.app.ral.home.adapter.AirQualityAdapter;
import com.app.ral.home.adapter.ModeAdapter;
import com.app.ral.utils.RalConstData;
import com.app.ral.views.MoreBoxDialog;
import com.app.ral.views.charts.BarView;
import com.app.ral.views.dialogs.RuntimeDialog;
import com.bumptech.glide.Glide;
import com.bumptech.glide.load.resource.bitmap.CenterCrop;
import com.bumptech.glide.load.resource.bitmap.RoundedCorners;
import com.google.gson.internal.LinkedTreeMap;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Objects;

import org.greenrobot.eventbus.EventBus;
import org.greenrobot.eventbus.Subscribe;
import org.greenrobot.eventbus.ThreadMode;

/**
 * Controls change systemState only after the box or the local service reports success, so a failed
 * command can redraw the last confirmed value from it.
 */
public class HomeFragment extends BaseFragment {


    /**
     * The selected color marks the active year, month or day tab in changeEnergyMonitorDate; the
     * other tabs get the default color.
     */
    private final int dateDefColor = Color.parseColor("#949494");
    private final int dateSelColor = Color.parseColor("#007AFF");

    private TextView weather_tv;
    private TextView weather_desc_tv;
    private ImageView temp_img;
    private TextView local_tv;
    private TextView humidity_tv;     //湿度
    private TextView pm_tv;    //空气指数
    private TextView air_tv;   //空气质量
    private TextView notice_tv;

    private ModeAdapter modeAdapter;
    private RecyclerView mode_listview;

    private ImageView windspeed_img;  //风速图标
    private SeekBar windspeed_seekbar;
    private TextView windspeed_tv;

    private AirQualityAdapter qualityAdapter;
    private RecyclerView airinfo_listview;

    private ImageView intelligent_img;
    private ImageView leave_home_img;

    private BarView bar_view;
    private ShapeTextview tv_year;
    private ShapeTextview tv_month;
    private ShapeTextview tv_day;

    /**
     * Stays null under the no-argument constructor until a fetch or event supplies it; the MQTT
     * handler ignores messages while it is null.
     */
    private SystemStateBean systemState;

    private RuntimeDialog runtimeDialog;
    private RightDialogFragment noticeDialog;
    private MoreBoxDialog boxDialog;
    private TextView air_empty;

    public HomeFragment() {
    }

    /**
     * State passed in here is drawn at view creation without a fetch; fields set through a
     * constructor are not kept when Android recreates a fragment.
     */
    public HomeFragment(SystemStateBean systemState) {
        this.systemState = systemState;
    }

    @Override
    public int getContentView() {
        return R.layout.home_layout;
    }

    @Override
    public void onViewCreated(View view, Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);

        // Registered here and unregistered in onDestroyView, so a recreated view registers anew
        // and no event reaches a destroyed view.
        EventBus.getDefault().register(this);

        ImageView logo_img = getView(R.id.logo_img);
        // The box is sized to the same 272 by 90 design units that override() later asks Glide
        // for, so a remote logo is decoded at the size it is shown.
        logo_img.getLayoutParams().width = getViewWidth(272);
        logo_img.getLayoutParams().height = getViewHeight(90);

        // A missing or empty preference loads the bundled icon; a remote logo that fails to load
        // also falls back to that icon.
        String app_logo = SharedPrefUtils.obtainData(getActivity(), "appLogo", null);
        if (TextUtils.isEmpty(app_logo)) {     //默认logo
            Glide.with(requireActivity())
                    .load(R.mipmap.icon_logo)
                    .into(logo_img);
        } else {
            Glide.with(requireActivity())
                    .load(app_logo)
                    .error(R.mipmap.icon_logo)
                    .override(getViewWidth(272), getViewHeight(90))
                    .into(logo_img);
        }
        weather_tv = getView(R.id.weather_tv);
        weather_desc_tv = getView(R.id.weather_desc_tv);
        temp_img = getView(R.id.temp_img);
        local_tv = getView(R.id.local_tv);
        humidity_tv = getView(R.id.humidity_tv);
        pm_tv = getView(R.id.pm_tv);
        pm_tv = getView(R.id.pm_tv);
        air_tv = getView(R.id.air_tv);
        notice_tv = getView(R.id.notice_tv);
        getView(R.id.notice_layout).getLayoutParams().height = getViewHeight(74);

        //主界面背景
        ImageView bg_img = getView(R.id.bg_img);
        // Glide applies transforms in order, so the image is cropped to the view first and the
        // 10dp corners are then rounded on the cropped bounds.
        Glide.with(requireActivity())
                .load(R.mipmap.bg_main)
                .transform(new CenterCrop(), new RoundedCorners(Utils.dip2px(requireActivity(), 10)))
                .into(bg_img);


        //主界面宽度设置
        View energy_monitor_layout = getView(R.id.energy_monitor_layout);
        energy_monitor_layout.getLayoutParams().width = getViewWidth(677);
        View air_layout = getView(R.id.air_layout);
        View device_info_layout = getView(R.id.device_info_lauout);
        // The chained assignment gives the mode panel and the device info panel the same height of
        // 206 units.
        getView(R.id.intelligent_mode_layout).getLayoutParams().height = device_info_layout.getLayoutParams().height = getViewHeight(206);
        air_layout.getLayoutParams().width = device_info_layout.getLayoutParams().width = getViewWidth(750);

        //智能模式
        mode_listview = getView(R.id.mode_listview);
        airinfo_listview = getView(R.id.airinfo_listview);

        View windspeed_layout = getView(R.id.windspeed_layout);
        windspeed_layout.getLayoutParams().width = getViewWidth(189);
        ((RelativeLayout.LayoutParams) windspeed_layout.getLayoutParams()).bottomMargin = getViewHeight(220);

        mode_listview.getLayoutParams().width = getViewHeight(820);
        // The modes are laid out in a two-column grid, and the decoration below assumes those two
        // columns.
        RecyclerViewLayout.setRecyclerViewGrid(getActivity(), mode_listview, 2);
        modeAdapter = new ModeAdapter(getActivity());
        mode_listview.setAdapter(modeAdapter);

        mode_listview.addItemDecoration(new RecyclerView.ItemDecoration() {
            @Override
            public void getItemOffsets(@NonNull Rect outRect, @NonNull View view, @NonNull RecyclerView parent, @NonNull RecyclerView.State state) {
                super.getItemOffsets(outRect, view, parent, state);
                // The layout position is used rather than the adapter position, so spacing follows
                // where the item is drawn.
                int position = ((RecyclerView.LayoutParams) view.getLayoutParams()).getViewLayoutPosition();

                // With six modes, positions 0, 2 and 4 get a 10dp right gap and 1, 3 and 5 get
                // none; positions 0 to 3 get a 15dp bottom gap and 4 and 5 get none.
                outRect.right = (position % 2 == 0) ? Utils.dip2px(requireActivity(), 10) : 0;
                // 最后两项不需要向下偏移
                outRect.bottom = (position < modeAdapter.getItemCount() - 2) ? Utils.dip2px(requireActivity(), 15) : 0;
            }
        });


        //风速
        windspeed_tv = getView(R.id.windspeed_tv);
        windspeed_img = getView(R.id.windspeed_img);
        // The fan animation starts with the first speed label; refreshData later keeps it spinning
        // or stops it according to the system switch.
        windspeed_tv.setText(RalConstData.WIND_SPEED_TEXT.get(0));   //风速等级
        windspeed_img.startAnimation(initAnim());//初始化动画
        air_empty = getView(R.id.air_empty);
        windspeed_seekbar = getView(R.id.windspeed_seekbar);

        windspeed_seekbar.setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener() {
            @Override
            public void onProgressChanged(SeekBar seekBar, int progress, boolean fromUser) {
                // Only drags start a command; resetWindSpeed moves the bar with setProgress, which
                // arrives here with fromUser false and so sends nothing back.
                if (fromUser) {
                    // The cloud path addresses the box chosen in App.selectBoxDeviceNo and sends
                    // the WIND_SPEED_VALUE entry at the slider's index.
                    if (!SharedPrefUtils.obtainBooleanData(getContext(), "switch_serial", false))
                        BoxBiz.changeWindSpeed(getActivity(), App.selectBoxDeviceNo, RalConstData.WIND_SPEED_VALUE.get(progress), (code, msg, o) -> {
                            if (0 == code) {  //操作成功
                                // For progress 0, 1 and 2 the fan turn takes 3000, 2000 and 1000
                                // ms, so the icon spins faster at higher steps.
                                systemState.fanSpeed = RalConstData.WIND_SPEED_VALUE.get(progress);
                                windspeed_tv.setText(RalConstData.WIND_SPEED_TEXT.get(progress));
                                if (null != windspeed_img.getAnimation())
                                    windspeed_img.getAnimation().setDuration((3 - progress) * 1000);
                            } else {
                                // Moves the slider back to the last confirmed speed; the server
                                // message is shown so the user sees why it jumped.
                                resetWindSpeed(systemState.fanSpeed);
                                Toast.makeText(getContext(), msg, Toast.LENGTH_LONG).show();
                            }
                        });
                    else {
                        // The local path handles success and failure the same way as the cloud
                        // path, but shows a fixed failure text instead of a returned message.
                        LocalControlService.get().changeSysWindSpeed(RalConstData.WIND_SPEED_VALUE.get(progress), new LocalControlCallback() {
                            @Override
                            public void onControlCallback(boolean success, String message) {
                                if (success) {  //操作成功
                                    systemState.fanSpeed = RalConstData.WIND_SPEED_VALUE.get(progress);
                                    windspeed_tv.setText(RalConstData.WIND_SPEED_TEXT.get(progress));
                                    if (null != windspeed_img.getAnimation())
                                        windspeed_img.getAnimation().setDuration((3 - progress) * 1000);
                                } else {
                                    resetWindSpeed(systemState.fanSpeed);
                                    Toast.makeText(getContext(), "更新风速失败", Toast.LENGTH_LONG).show();
                                }
                            }
                        });
                    }
                }
            }

            @Override
            public void onStartTrackingTouch(SeekBar seekBar) {

            }

            @Override
            public void onStopTrackingTouch(SeekBar seekBar) {

            }
        });

        // Touches on the container go to the seek bar unchanged, so a drag that starts near the
        // thin bar still moves it; its return value tells Android whether the touch was consumed.
        getView(R.id.seekBarContainer).setOnTouchListener((v, event) -> windspeed_seekbar.onTouchEvent(event));


        // With nested scrolling off, the grid does not take scroll gestures from the screen it
        // sits in.
        airinfo_listview.setNestedScrollingEnabled(false);
        RecyclerViewLayout.setRecyclerViewGrid(getActivity(), airinfo_listview, 2);

        // 获取屏幕尺寸
        Point screenSize = new Point();
        requireActivity().getWindowManager().getDefaultDisplay().getSize(screenSize);

        qualityAdapter = new AirQualityAdapter(getActivity(), airinfo_listview);
        airinfo_listview.setAdapter(qualityAdapter);

        getView(R.id.intelligent_mode).getLayoutParams().width = getViewWidth(405);
        getView(R.id.leave_home_mode).getLayoutParams().width = getViewWidth(405);
        getView(R.id.intelligent_mode_line).getLayoutParams().width = getViewWidth(20);

        intelligent_img = getView(R.id.intelligent_img);
        leave_home_img = getView(R.id.leave_home_img);

        intelligent_img.getLayoutParams().width = leave_home_img.getLayoutParams().width = getViewWidth(108);
        intelligent_img.getLayoutParams().height = leave_home_img.getLayoutParams().height = getViewHeight(50);

        // The fragment is the click listener for these views, and onClick dispatches on the view
        // id.
        getView(R.id.intelligent_mode).setOnClickListener(this);
        getView(R.id.leave_home_mode).setOnClickListener(this);
        //运行时间设置图片
        getView(R.id.runtime_img).setOnClickListener(this);


        bar_view = getView(R.id.bar_view);

        tv_year = getView(R.id.tv_year);
        tv_month = getView(R.id.tv_month);
        tv_day = getView(R.id.tv_day);

        tv_year.setOnClickListener(this);
        tv_month.setOnClickListener(this);
        tv_day.setOnClickListener(this);

        //最新消息
        getView(R.id.msg_img).setOnClickListener(v -> {
            // Each tap builds a new dialog and shows it through the child fragment manager, so it
            // belongs to this fragment's lifecycle.
            noticeDialog = new RightDialogFragment();
            Bundle bundle = new Bundle();
            bundle.putString("fragment_path", "com.app.ral.notice.NoticeActivity");
            noticeDialog.setArguments(bundle);
            noticeDialog.show(getChildFragmentManager(), "noticeDialog");
        });

        getView(R.id.morebox_img).setOnClickListener(v -> {
            // An open box dialog is dismissed and dropped first, so the field holds at most one
            // dialog.
            if (boxDialog != null) {
                boxDialog.dismiss();
                boxDialog = null;
            }
            boxDialog = new MoreBoxDialog(getActivity());
            boxDialog.show();
        });

        // setLeftDegressLine reads bar_view's size, so it must run after bar_view is bound above.
        setLeftDegressLine();

        // These three buttons are shown only in cloud mode; the runtime button's confirm action
        // goes through BoxBiz.
        if (!SharedPrefUtils.obtainBooleanData(getContext(), "switch_serial", false)) {
            getView(R.id.runtime_img).setVisibility(View.VISIBLE);
            getView(R.id.morebox_img).setVisibility(View.VISIBLE);
            getView(R.id.msg_img).setVisibility(View.VISIBLE);
        } else {
            getView(R.id.runtime_img).setVisibility(View.GONE);
            getView(R.id.morebox_img).setVisibility(View.GONE);
            getView(R.id.msg_img).setVisibility(View.GONE);
        }

        // With the no-argument constructor (a fragment the system recreated) systemState is null;
        // it is then loaded as on a reconnect.
        if (systemState != null) refreshData(systemState);
        else refreshData();
    }

    /**
     * Each call builds a new animation that turns the icon endlessly around its own center at a
     * constant speed; the 3000 ms duration equals the step-0 duration in resetWindSpeed.
     */
    private RotateAnimation initAnim() {

        RotateAnimation rotateAnimation = new RotateAnimation(0, 360, RotateAnimation.RELATIVE_TO_SELF, 0.5f, RotateAnimation.RELATIVE_TO_SELF, 0.5f);
        rotateAnimation.setInterpolator(new LinearInterpolator());
        rotateAnimation.setDuration(3000);
        rotateAnimation.setRepeatCount(Animation.INFINITE);
        rotateAnimation.setStartOffset(10);
        return rotateAnimation;
    }

    /**
     * Spaces the scale lines evenly beside the bar chart: the first child stays at the top and
     * each later child gets a top margin of one fifth of the chart size from Utils.getSize. For a
     * size of 500 each margin is 100.
     */
    private void setLeftDegressLine() {
        LinearLayout leftDegressLine = getView(R.id.leftDegress_line);

        int degreeInterval = Utils.getSize(bar_view, 1) / 5;

        for (int i = 1; i < leftDegressLine.getChildCount(); i++) {
            View degreeLine = leftDegressLine.getChildAt(i);
            ((LinearLayout.LayoutParams) degreeLine.getLayoutParams()).topMargin = degreeInterval;
        }
    }

    /**
     * In cloud mode the weather is fetched and the icon is loaded too; in serial mode the
     * WeatherBean already held by LocalControlService is used and the icon is left as it is. A
     * null result leaves every field unchanged.
     */
    public void refreshWeather() {   //刷新天气

        if (!SharedPrefUtils.obtainBooleanData(getContext(), "switch_serial", false))
            BoxBiz.getWeather(getActivity(), ((code, msg, data) -> {
                if (null != data) {
                    weather_tv.setText(data.temp + "°");
                    weather_desc_tv.setText(data.condition);
                    Glide.with(requireActivity())
                            .load(data.icon)
                            .into(temp_img);
                    local_tv.setText(data.province + "·" + data.city);
                    humidity_tv.setText(data.humidity + "%");
                    pm_tv.setText(data.pm25 + "μg/m³");
                    air_tv.setText(data.aqiLevel);
                }
            }));
        else {
            WeatherBean weatherBean = LocalControlService.get().getWeatherBean();
            if (null != weatherBean) {
                weather_tv.setText(weatherBean.temp + "°");
                weather_desc_tv.setText(weatherBean.condition);
                local_tv.setText(weatherBean.province + "·" + weatherBean.city);
                humidity_tv.setText(weatherBean.humidity + "%");
                pm_tv.setText(weatherBean.pm25 + "μg/m³");
                air_tv.setText(weatherBean.aqiLevel);
            }
        }
    }

    /**
     * Only the cloud path loads notices; the first item's content is shown, and an empty or null
     * result keeps the current text.
     */
    private void refreshNotice() {   //刷新最新消息
        if (!SharedPrefUtils.obtainBooleanData(getContext(), "switch_serial", false))
            BoxBiz.getNoticeList(getActivity(), 1, (code, msg, data) -> {
                if (null != data && !data.isEmpty()) {
                    notice_tv.setText(data.get(0).content);
                    notice_tv.setSelected(true);
                }
            });
    }


    /**
     * In cloud mode the state is fetched on a new thread and handed to the UI thread, since
     * refreshData(SystemStateBean) writes views. In serial mode the held state is drawn again, and
     * if none is held nothing happens.
     */
    public void refreshData() {

        if (!SharedPrefUtils.obtainBooleanData(getContext(), "switch_serial", false)) {

            new Thread(() -> BoxBiz.getSystemState(getActivity(), App.selectBoxDeviceNo, (code, msg, data) -> {
                if (null != data) {
                    requireActivity().runOnUiThread(() -> refreshData(data));
                }
            })).start();
        } else if (this.systemState != null)
            refreshData(this.systemState);
    }

    /**
     * Weather and notices are refreshed before the new state is stored, and the state must be
     * stored before resetRuntime, which reads the field rather than the argument.
     */
    public void refreshData(SystemStateBean systemState) {   //刷新主界面数据

        System.out.println("homeFragment refreshData");
        if (!SharedPrefUtils.obtainBooleanData(getContext(), "switch_serial", false))

            SystemBiz.getAppTheme(getActivity(), App.selectBoxDeviceNo);//从云平台获取最新主题
        refreshWeather();   //天气
        refreshNotice();   //最新消息
        this.systemState = systemState;
        qualityAdapter.setList(systemState.airQualitys);
        // A null or empty reading list shows the empty label in place of the grid.
        air_empty.setVisibility(null == systemState.airQualitys || systemState.airQualitys.size() == 0 ? View.VISIBLE : View.GONE);
        if (systemState.systemSwitch) {
            // A mode missing from MODE_KEYS gives index -1, the same value used below when the
            // system is off, so no mode is marked.
            modeAdapter.setSelectModeIndex(RalConstData.MODE_KEYS.indexOf(systemState.mode));

            //滑动到指定的模式listview位置
            scrollModeListview();

            // A new animation replaces one whose repeat count was set to zero, so the fan starts
            // spinning again.
            windspeed_img.startAnimation(initAnim()); //开启动画
        } else {
            // Setting the repeat count to zero lets the current turn finish and then stop, and
            // keeps the animation attached so resetWindSpeed can still set its duration.
            modeAdapter.setSelectModeIndex(-1);
            //系统开关为false，不显示模式
            if (null != windspeed_img.getAnimation())
                windspeed_img.getAnimation().setRepeatCount(0); //取消动画
        }
        resetSence(systemState.scene);
        resetWindSpeed(systemState.fanSpeed);
        resetRuntime();
    }

    /**
     * The scroll is posted so that it runs after the pending layout, when the grid already
     * reflects the selection just set; requireNonNull throws if the grid has no layout manager.
     */
    private void scrollModeListview() {  //设置智能模式列表滑动到指定位置
        mode_listview.post(() -> Objects.requireNonNull(mode_listview.getLayoutManager()).scrollToPosition(modeAdapter.getSelectModeIndex()));
    }

    /**
     * "default" lights the smart mode icon and "leaveHome" lights the leave-home icon; any other
     * value, null included, turns both off.
     */
    private void resetSence(String scene) {  //刷新场景信息
        intelligent_img.setBackgroundResource("default".equals(scene) ? R.mipmap.intelligent_mode_on : R.mipmap.intelligent_mode_off);
        leave_home_img.setBackgroundResource("leaveHome".equals(scene) ? R.mipmap.intelligent_mode_on : R.mipmap.intelligent_mode_off);
    }

    /**
     * The "s" variants fall back to the plain low and high steps. A value whose index is not 0 to
     * 2, including an unknown or null speed that gives -1, leaves the slider, label and animation
     * as they are. Index 1, for example, sets progress 1 and a 2000 ms turn.
     */
    private void resetWindSpeed(String fanSpeed) {
        if ("sLowWind".equals(fanSpeed)) {
            fanSpeed = "lowWind";
        } else if ("sHighWind".equals(fanSpeed)) {
            fanSpeed = "highWind";
        }
        int index = RalConstData.WIND_SPEED_VALUE.indexOf(fanSpeed);   //风速等级
        if (index >= 0 && index < 3) {
            windspeed_seekbar.setProgress(index);
            windspeed_tv.setText(RalConstData.WIND_SPEED_TEXT.get(index));
            if (null != windspeed_img.getAnimation())
                windspeed_img.getAnimation().setDuration((3 - index) * 1000);
        }
    }

    /**
     * super.onClick runs before the dispatch, so BaseFragment sees every click first.
     */
    @Override
    public void onClick(View v) {
        super.onClick(v);
        switch (v.getId()) {
            case R.id.intelligent_mode:  //智能模式
                changeScene("default");
                break;
            case R.id.leave_home_mode:  //离家模式
                changeScene("leaveHome");
                break;
            case R.id.runtime_img:   //运行时间

                // With no stored schedule the dialog opens on a whole-day window; otherwise only
                // the first entry is shown and edited.
                String startTime = "00:00";
                String endTime = "23:59";
                if (!systemState.runtime.list.isEmpty()) {
                    Map<String, String> runtime = systemState.runtime.list.get(0);
                    startTime = runtime.get("startTime");
                    endTime = runtime.get("endTime");
                }

                // On success the first entry is changed in place, or created if the list is empty,
                // and the icon is redrawn. On failure nothing changes and no message is shown.
                runtimeDialog = new RuntimeDialog(requireActivity())
                        .setStime(startTime).setEtime(endTime).setSwitch(systemState.runtime.enable)
                        .setClickListener((startT, endT, isOpen) -> {
                            BoxBiz.setRuntime(getActivity(), App.selectBoxDeviceNo, isOpen, startT, endT, ((code, msg, data) -> {
                                if (code == 0) {

                                    if (systemState.runtime.list.isEmpty()) {
                                        Map<String, String> runtime = new HashMap<>();
                                        runtime.put("startTime", startT);
                                        runtime.put("endTime", endT);
                                        systemState.runtime.list.add(runtime);
                                    } else {
                                        Map<String, String> runtime = systemState.runtime.list.get(0);
                                        runtime.put("startTime", startT);
                                        runtime.put("endTime", endT);
                                    }
                                    systemState.runtime.enable = isOpen;

                                    resetRuntime();
                                }
                            }));
                        });
                runtimeDialog.show();
                // Clearing the field on dismiss lets the MQTT reply handler update the dialog only
                // while it is open.
                runtimeDialog.setOnDismissListener(dialog -> runtimeDialog = null);
                break;
            // Tab index 0 is year, 1 is month and 2 is day, as changeEnergyMonitorDate expects.
            case R.id.tv_day:
                changeEnergyMonitorDate(2);
                break;
            case R.id.tv_month:
                changeEnergyMonitorDate(1);
                break;
            case R.id.tv_year:
                changeEnergyMonitorDate(0);
                break;
        }
    }

    /**
     * Reads the field, so systemState and its runtime must be set before any call.
     */
    private void resetRuntime() {
        getView(R.id.runtime_img).setBackgroundResource(systemState.runtime.enable ? R.mipmap.icon_runtime_on : R.mipmap.icon_runtime_off);
    }

    /**
     * Exactly one tab gets the selected color for border and text; an index outside 0 to 2 leaves
     * all three in the default color.
     */
    private void changeEnergyMonitorDate(int index) {   //电量监测
        tv_year.setBgStyle(0, 0, Utils.dip2px(requireActivity(), 1), index == 0 ? dateSelColor : dateDefColor);
        tv_year.setTextColor(index == 0 ? dateSelColor : dateDefColor);
        tv_month.setBgStyle(0, 0, Utils.dip2px(requireActivity(), 1), 1 == index ? dateSelColor : dateDefColor);
        tv_month.setTextColor(1 == index ? dateSelColor : dateDefColor);
        tv_day.setBgStyle(0, 0, Utils.dip2px(requireActivity(), 1), 2 == index ? dateSelColor : dateDefColor);
        tv_day.setTextColor(2 == index ? dateSelColor : dateDefColor);
    }

    /**
     * On success the new scene is stored and drawn. On failure the icons are redrawn from the old
     * scene, which undoes any change shown in the meantime.
     */
    private void changeScene(final String scene) {   //切换场景 default-智能模式 ，leaveHome-离家模式
        if (!SharedPrefUtils.obtainBooleanData(getContext(), "switch_serial", false))
            BoxBiz.changeScene(getActivity(), App.selectBoxDeviceNo, scene, (code, msg, o) -> {
                if (0 == code) {
                    systemState.scene = scene;
                    resetSence(systemState.scene);
                } else {
                    resetSence(systemState.scene);
                    Toast.makeText(getContext(), msg, Toast.LENGTH_LONG).show();
                }
            });
        else {
            LocalControlService.get().changeSysScene(scene, new LocalControlCallback() {
                @Override
                public void onControlCallback(boolean success, String message) {
                    if (success) {
                        systemState.scene = scene;
                        resetSence(systemState.scene);
                    } else {
                        resetSence(systemState.scene);
                        Toast.makeText(getContext(), "更新场景失败", Toast.LENGTH_LONG).show();
                    }
                }
            });
        }
    }


    /**
     * Any exception from unregistering is printed and swallowed, so view teardown always finishes.
     */
    @Override
    public void onDestroyView() {
        super.onDestroyView();
        try {
            EventBus.getDefault().unregister(this);
        } catch (Exception e) {
            e.printStackTrace();
        }
    }


    /**
     * Updates the shared BoxBiz.airQualityMap entry in place; an empty value or an unknown key
     * does nothing. The caller then tells the adapter to redraw.
     */
    private void updateAirQuality(String propName, String value) {
        if (!TextUtils.isEmpty(value)) {
            AirQualityBean airQuality = BoxBiz.airQualityMap.get(propName);
            if (airQuality != null) {
                airQuality.value = value;
            }
        }
    }

    /**
     * BACKGROUND mode can run this off the main thread, so every view change below is sent through
     * runOnUiThread. Any exception, including a failed cast, is printed and ignored so one bad
     * message does not stop delivery.
     */
    @Subscribe(threadMode = ThreadMode.BACKGROUND)
    public void onMessageEvent(MqttMsgEvent event) {
        try {
            if (systemState == null) return;
            Object data = event.getData();
            if (data != null) {

                // The cast assumes the event holds an MQTTMsgBean; any other type ends in the
                // catch below.
                MQTTMsgBean mqttMsgBean = (MQTTMsgBean) data;
                // Topics are matched by suffix and the first match wins, so only one branch runs
                // for each message.
                if (mqttMsgBean.topic.endsWith("/systemstate/sync")) {  //场景变化时，及时更新风速以及场景

                    requireActivity().runOnUiThread(() -> {
                        System.out.println("homeFragment onMessageEvent");
                        if (mqttMsgBean.content != null) {
                            // All four fields are copied even when empty, but below only a
                            // non-empty fan speed or scene is redrawn.
                            systemState.systemSwitch = mqttMsgBean.content.systemSwitch;
                            systemState.mode = mqttMsgBean.content.mode;
                            systemState.scene = mqttMsgBean.content.scene;
                            systemState.fanSpeed = mqttMsgBean.content.fanSpeed;
                            // A mode is marked only when the switch is on and a mode was sent.
                            if (!TextUtils.isEmpty(mqttMsgBean.content.mode) && mqttMsgBean.content.systemSwitch) {
                                modeAdapter.setSelectModeIndex(RalConstData.MODE_KEYS.indexOf(mqttMsgBean.content.mode));
                                //滑动到指定的模式listview位置
                                scrollModeListview();
                                windspeed_img.startAnimation(initAnim()); //开启动画
                            } else {
                                modeAdapter.setSelectModeIndex(-1);
                                //系统开关为false，不显示模式
                                if (null != windspeed_img.getAnimation())
                                    windspeed_img.getAnimation().setRepeatCount(0); //取消动画
                            }
                            if (!TextUtils.isEmpty(mqttMsgBean.content.fanSpeed)) {
                                resetWindSpeed(mqttMsgBean.content.fanSpeed);
                            }

                            if (!TextUtils.isEmpty(mqttMsgBean.content.scene)) {
                                resetSence(mqttMsgBean.content.scene);
                            }
                        }
                    });
                } else if (mqttMsgBean.topic.endsWith("/disconnected")) {
                    // The cast needs the host activity to be MainActivity.
                    requireActivity().runOnUiThread(() -> ((MainActivity) requireActivity()).checkBoxStatus(2));
                } else if (mqttMsgBean.topic.endsWith("/properties/report")) {
                    // Reports from devices other than the current box are ignored.
                    if (systemState.deviceNo.equals(mqttMsgBean.deviceId)) {
                        if (mqttMsgBean.properties != null) {
                            // A missing property becomes "" and is skipped, so that reading keeps
                            // its last value; other values go through String.valueOf, so 23.5
                            // becomes "23.5".
                            updateAirQuality("temperature", String.valueOf(mqttMsgBean.properties.get("temperature") == null ? "" : mqttMsgBean.properties.get("temperature")));
                            updateAirQuality("humidity", String.valueOf(mqttMsgBean.properties.get("humidity") == null ? "" : mqttMsgBean.properties.get("humidity")));
                            updateAirQuality("PM25", String.valueOf(mqttMsgBean.properties.get("PM25") == null ? "" : mqttMsgBean.properties.get("PM25")));
                            updateAirQuality("co2", String.valueOf(mqttMsgBean.properties.get("co2") == null ? "" : mqttMsgBean.properties.get("co2")));
                            updateAirQuality("vocLevel", String.valueOf(mqttMsgBean.properties.get("vocLevel") == null ? "" : mqttMsgBean.properties.get("vocLevel")));
                            updateAirQuality("tvocLevel", String.valueOf(mqttMsgBean.properties.get("tvocLevel") == null ? "" : mqttMsgBean.properties.get("tvocLevel")));
                            // The map is changed on the event thread, and the adapter is told on
                            // the UI thread.
                            requireActivity().runOnUiThread(() -> qualityAdapter.notifyDataSetChanged());
                        }
                    }
                } else if (mqttMsgBean.topic.endsWith("/others/reply")) {
                    if (mqttMsgBean.type.equals("sysRuntimeSet")) {  //运行时间更新反馈mqtt
                        // The new list is built here and swapped in on the UI thread, where the
                        // runtime dialog and the onClick code read it.
                        List<Map<String, String>> list = new ArrayList<>();
                        // Keys "start" and "end" become "startTime" and "endTime", the names the
                        // dialog and onClick read; other keys are dropped, and an entry with
                        // neither key is added as an empty map.
                        for (LinkedTreeMap<String, Object> run : mqttMsgBean.content.list) {
                            Map<String, String> map = new HashMap<>();
                            for (String key : run.keySet()) {
                                if (key.equals("start")) {
                                    map.put("startTime", (String) run.get(key));
                                }
                                if (key.equals("end")) {
                                    map.put("endTime", (String) run.get(key));
                                }
                            }
                            list.add(map);
                        }
                        // The list is cleared and refilled in place, so holders of the same list
                        // object see the new schedule.
                        requireActivity().runOnUiThread(() -> {
                            systemState.runtime.enable = mqttMsgBean.content.enable;
                            systemState.runtime.list.clear();
                            systemState.runtime.list.addAll(list);
                            resetRuntime();
                            // An open dialog is refreshed with the first entry; with an empty list
                            // it keeps what it shows.
                            if (null != runtimeDialog && !systemState.runtime.list.isEmpty()) {
                                Map<String, String> runtime = systemState.runtime.list.get(0);
                                runtimeDialog.updateContent(runtime.get("startTime"), runtime.get("endTime"), systemState.runtime.enable);
                            }
                        });

                    }
                }
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * Replaces the state and redraws the mode, fan animation, scene and wind speed; unlike
     * refreshData it leaves air readings, weather, notices and the runtime icon alone.
     */
    @Subscribe(threadMode = ThreadMode.MAIN)
    public void onMessageEvent(SystemStateBean systemState) {

        //刷新智能模式以及风速，场景
        this.systemState = systemState;
        if (systemState.systemSwitch) {
            modeAdapter.setSelectModeIndex(RalConstData.MODE_KEYS.indexOf(this.systemState.mode));

            //滑动到指定的模式listview位置
            scrollModeListview();

            windspeed_img.startAnimation(initAnim()); //开启动画
        } else {
            modeAdapter.setSelectModeIndex(-1);
            //系统开关为false，不显示模式
            if (null != windspeed_img.getAnimation())
                windspeed_img.getAnimation().setRepeatCount(0); //取消动画
        }
        resetSence(this.systemState.scene);
        resetWindSpeed(this.systemState.fanSpeed);
    }


    /**
     * Fills the same text fields as the serial branch of refreshWeather; the weather icon is not
     * changed.
     */
    @Subscribe(threadMode = ThreadMode.MAIN)
    public void onMessageEvent(WeatherBean data) {
        weather_tv.setText(data.temp + "°");
        weather_desc_tv.setText(data.condition);
        local_tv.setText(data.province + "·" + data.city);
        humidity_tv.setText(data.humidity + "%");
        pm_tv.setText(data.pm25 + "μg/m³");
        air_tv.setText(data.aqiLevel);

    }

    /**
     * EventBus matches on the runtime class and generic arguments are erased, so any posted List
     * arrives here whatever its element type.
     */
    @Subscribe(threadMode = ThreadMode.MAIN)
    public void onMessageEvent(List<AirQualityBean> data) {
        qualityAdapter.setList(data);
        // The empty-state label follows the list just received, as the adapter does.
        air_empty.setVisibility(null == data || data.size() == 0 ? View.VISIBLE : View.GONE);
        // A full refresh redraws every cell from the list just set.
        qualityAdapter.notifyDataSetChanged();
    }

}
