/*
 * Shows one room device's state and sends its controls: target temperature, power switch, mode,
 * fan speed and run schedule, with a temperature trend chart. refreshData loads the room into the
 * shared areaDetail field, either through BoxBiz on a worker thread or from LocalControlService
 * when the "switch_serial" preference is set, and most handlers do nothing until that field is
 * filled. Each control method checks the same preference to choose between the two paths. MQTT
 * events delivered through EventBus write into areaDetail and then redraw the views on the UI
 * thread. initViews must run before initListeners and initDatas, because those use the views and
 * the handler it creates.
 */
package com.app.ral.room;

import android.content.Intent;
import android.graphics.Color;
import android.os.Handler;
import android.os.Message;
import android.text.TextUtils;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.SeekBar;
import android.widget.TextView;
import android.widget.Toast;

import androidx.localbroadcastmanager.content.LocalBroadcastManager;

import com.app.devlib.app.App;
import com.app.devlib.base.BaseActivity;
import com.app.devlib.base.BaseCompatFragment;
import com.app.devlib.base.RightDialogFragment;
import com.app.devlib.biz.BoxBiz;
import com.app.devlib.event.MqttMsgEvent;
import com.app.devlib.event.StringEvent;
import com.app.devlib.models.AreaDetailBean;
import com.app.devlib.models.MQTTMsgBean;
import com.app.devlib.models.TempTendBean;
import com.app.devlib.models.WindSpeedSetBean;
import com.app.devlib.service.LocalControlCallback;
import com.app.devlib.service.LocalControlService;
import com.app.devlib.util.SharedPrefUtils;
import com.app.devlib.util.Utils;
import com.app.ral.R;
import com.app.ral.utils.RalConstData;
import com.app.ral.views.MoreModePop;
import com.app.ral.views.ProgressViewNew;
import com.app.ral.views.dialogs.RuntimeDialog;
import com.github.mikephil.charting.charts.LineChart;
import com.github.mikephil.charting.components.XAxis;
import com.github.mikephil.charting.components.YAxis;
import com.github.mikephil.charting.data.Entry;
import com.github.mikephil.charting.data.LineData;
import com.github.mikephil.charting.data.LineDataSet;
import com.github.mikephil.charting.formatter.IndexAxisValueFormatter;
import com.github.mikephil.charting.formatter.ValueFormatter;
import com.github.mikephil.charting.interfaces.datasets.ILineDataSet;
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
 * A fragment subclass despite its name; the base class supplies getView, findViewById and the
 * click dispatch to onClick.
 */
public class RoomDetailActivity extends BaseCompatFragment {

    /**
     * The loaded room, shared by the UI thread, the BoxBiz callbacks and the background EventBus
     * handler; null until the first successful load.
     */
    private AreaDetailBean areaDetail;

    private TextView title_tv;

    private TextView roomode_tv;
    private ImageView roommode_img;

    private SeekBar degree_seekbar;
    private TextView degress_tv;
    private TextView degree_text;
    /**
     * Bounds of the target temperature, replaced by tempSet.min and tempSet.max once the room
     * loads; the seek bar runs from 0 to maxTemp - minTemp, so progress 0 means minTemp.
     */
    private int minTemp = 16;
    private int maxTemp = 40;
    /**
     * Amount the add and reduce buttons move the target; set from tempSet.step in setAreaInfo.
     */
    private float tempStep = 1;

    private View windspeed_progress;
    private TextView windspeed_progress_tv;
    /**
     * Full width of the fan speed bar in pixels; unitWidth is a third of it, rounded down, and the
     * bar is drawn one, two or three units wide for low, medium and high.
     */
    private int maxWidth;
    private int unitWidth;

    private TextView indoor_temp_tv;
    private TextView indoor_humidity_tv;

    private ImageView room_status_btn;

    /**
     * Last target temperature the device accepted; setTemp sets it only after a successful reply,
     * so a failed request can roll the display back to it.
     */
    private float currentTemp;
    /**
     * True while the user drags the seek bar; setAreaInfo then leaves the slider alone so an
     * incoming report does not move it under the finger.
     */
    private boolean onTouchDegressSeekBar;
    /**
     * True from the moment setTemp sends a value until its reply arrives; while set, setAreaInfo
     * does not overwrite the displayed target with the older stored one.
     */
    private boolean isWaitDegressChange;

    private ProgressViewNew degreeProgress_view;

    private RuntimeDialog runtimeDialog;

    private LineChart chart;
    /**
     * Trend period passed to BoxBiz.getTempTrend; changeDateText sets it to 2, 1 or 0 for the
     * year, month and day buttons.
     */
    private int type = 2;
    /**
     * Receives the trend list from the BoxBiz callback and builds the chart on the handler's
     * thread.
     */
    Handler handler;

    private int deviceId;

    private TextView temp_year;
    private TextView temp_month;
    private TextView temp_day;

    private View cover_view;

    @Override
    public int getContentView() {
        return R.layout.room_detail_layout;
    }

    @Override
    public void initViews() {
        // A missing "deviceId" argument gives 0.
        deviceId = getArguments().getInt("deviceId", 0);
        title_tv = getView(R.id.title_tv);

        room_status_btn = getView(R.id.room_status_btn);

        degree_seekbar = getView(R.id.degree_seekbar);
        degree_text = getView(R.id.degree_text);

        roommode_img = getView(R.id.roommode_img);
        roomode_tv = getView(R.id.roomode_tv);

        degress_tv = getView(R.id.degress_tv);
        // currentTemp is still 0 here, so the label first shows "0" until the room loads.
        degress_tv.setText(getDegressValue(String.valueOf(currentTemp)));

        windspeed_progress = getView(R.id.windspeed_progress);

        chart = getView(R.id.chart_room);
        // Height is set on the existing layout params before the first layout pass, so no new
        // params object is needed.
        chart.getLayoutParams().height = Utils.dip2px(requireActivity(), 300);

        // The bar width comes from BaseActivity.getViewWidth(1280) less 25dp. For example, a
        // maxWidth of 925 gives a unitWidth of 308, and both the bar and its label start one unit
        // wide.
        maxWidth = BaseActivity.getViewWidth(1280) - Utils.dip2px(requireActivity(), 25);
        windspeed_progress_tv = getView(R.id.windspeed_progress_tv);
        ViewGroup.LayoutParams pParams = windspeed_progress.getLayoutParams();
        ViewGroup.LayoutParams tParams = windspeed_progress_tv.getLayoutParams();
        unitWidth = maxWidth / 3;
        tParams.width = unitWidth;
        pParams.width = unitWidth;

        degreeProgress_view = getView(R.id.degreeProgress_view);

        indoor_temp_tv = getView(R.id.indoor_temp_tv);
        indoor_humidity_tv = getView(R.id.indoor_humidity_tv);
        cover_view = getView(R.id.cover_view);
        temp_year = getView(R.id.temp_year);
        temp_month = getView(R.id.temp_month);
        temp_day = getView(R.id.temp_day);

        // Created with no looper argument, so it uses the looper of the thread running initViews;
        // messages come from refreshTempTrend.
        handler = new Handler() {
            @Override
            public void handleMessage(Message msg) {
                try {
                    List<TempTendBean> list = (List<TempTendBean>) msg.obj;
                    // This local shadows the maxTemp field. Because it starts at 0, the left axis
                    // always runs from 0 up to the largest trend value; for values 20, 22 and 21
                    // it spans 0 to 22.
                    float maxTemp = 0;
                    for (TempTendBean itemBean : list) {
                        if (itemBean.value > maxTemp) {
                            maxTemp = itemBean.value;
                        }
                    }

                    chart.setNoDataText("暂无数据");
                    chart.setExtraOffsets(0, 0, 0, 0);
                    chart.setDrawGridBackground(false);
                    chart.setScaleEnabled(false);
                    chart.getAxisRight().setEnabled(false);
                    chart.setGridBackgroundColor(Color.TRANSPARENT);
                    chart.setBackgroundColor(Color.TRANSPARENT);
                    chart.setLogEnabled(true);

                    XAxis xAxis = chart.getXAxis();
                    YAxis yAxis_left = chart.getAxisLeft();
                    yAxis_left.setAxisMinimum(0f);
                    yAxis_left.setAxisMaximum(maxTemp);
                    YAxis yAxis_right = chart.getAxisRight();
                    xAxis.setEnabled(true);
                    xAxis.setPosition(XAxis.XAxisPosition.BOTTOM);
                    xAxis.setDrawAxisLine(true);
                    xAxis.setAxisLineColor(Color.parseColor("#ff3c99ff"));
                    xAxis.setAxisLineWidth(1f);
                    // Each point's time string is the x label at its index, so entry i and label i
                    // describe the same sample.
                    String[] labels = new String[list.size()];
                    for (int i = 0; i < list.size(); i++) {
                        labels[i] = list.get(i).time;
                    }

                    xAxis.setValueFormatter(new IndexAxisValueFormatter(labels));
                    yAxis_left.setValueFormatter(new ValueFormatter() {
                        @Override
                        public String getFormattedValue(float value) {
                            // Rounds to one decimal place, so 21.46 is shown as 21.5 followed by
                            // the degree sign.
                            return Math.round(value * 10) / 10f + "℃";
                        }
                    });
                    xAxis.setDrawLabels(true);
                    xAxis.setTextColor(Color.parseColor("#ff3c99ff"));
                    xAxis.setAvoidFirstLastClipping(true);
                    xAxis.setLabelRotationAngle(0f);

                    xAxis.setDrawGridLines(false);
                    yAxis_right.setDrawGridLines(false);
                    yAxis_left.setDrawGridLines(true);
                    yAxis_left.enableGridDashedLine(10f, 10f, 0f);
                    yAxis_right.setEnabled(false);
                    xAxis.setGranularityEnabled(true);
                    xAxis.setGranularity(0.5f);
                    xAxis.setLabelCount(list.size(), false);
                    // For three points the x axis spans 0 to 3, leaving space after the last point
                    // at index 2.
                    xAxis.setAxisMinimum(-0.f);
                    xAxis.setAxisMaximum(list.size() - 0.f);

                    ArrayList<Entry> values = new ArrayList<Entry>();
                    for (int i = 0; i < list.size(); i++) {
                        values.add(new Entry(i, list.get(i).value));
                    }
                    // Any exception while building the chart, including a message whose obj is not
                    // a list, is caught and printed, and the chart keeps its earlier state.
                    setData(values, list);
                } catch (Exception e) {
                    System.out.println("///////////e is:" + e.getMessage());
                }
            }
        };
    }

    @Override
    public void initListeners() {
        getView(R.id.close_btn).setOnClickListener(this);
        getView(R.id.room_status_btn).setOnClickListener(this);
        getView(R.id.btn_reduce).setOnClickListener(this);
        getView(R.id.btn_add).setOnClickListener(this);
        // The three period buttons are registered twice, once through getView and again through
        // the fields; both go to onClick.
        getView(R.id.temp_year).setOnClickListener(this);
        getView(R.id.temp_month).setOnClickListener(this);
        getView(R.id.temp_day).setOnClickListener(this);
        getView(R.id.runtime_tv).setOnClickListener(this);
        getView(R.id.roommode_layout).setOnClickListener(this);
        temp_year.setOnClickListener(this);

        temp_month.setOnClickListener(this);

        temp_day.setOnClickListener(this);

        degree_seekbar.setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener() {
            // Remembers whether the most recent progress change came from the user, so that a
            // release after a change made in code sends nothing.
            boolean fromUser;

            @Override
            public void onProgressChanged(SeekBar seekBar, int progress, boolean fromUser) {
                this.fromUser = fromUser;
            }

            @Override
            public void onStartTrackingTouch(SeekBar seekBar) {
                onTouchDegressSeekBar = true;
            }

            @Override
            public void onStopTrackingTouch(SeekBar seekBar) {
                onTouchDegressSeekBar = false;
                if (fromUser) {
                    // This local shadows the field. Progress is an offset from minTemp: with
                    // minTemp 16, progress 8 sends 24. The field is updated only when setTemp's
                    // reply succeeds.
                    float currentTemp = seekBar.getProgress() + minTemp;
                    setTemp(currentTemp, true);
                    // Passing true leaves the seek bar where the user released it and refreshes
                    // only the labels.
                    refreshDegressProgress(currentTemp, true);
                }
            }
        });

        windspeed_progress.setOnTouchListener(new View.OnTouchListener() {

            // The start coordinates are recorded but no other step reads them.
            float startX;
            float startY;

            @Override
            public boolean onTouch(View v, MotionEvent event) {

                switch (event.getAction()) {
                    case MotionEvent.ACTION_DOWN:
                        startX = event.getRawX();
                        startY = event.getY();
                        break;

                    case MotionEvent.ACTION_UP:
                        // The x position is relative to this bar. With unitWidth 308: x 100 snaps
                        // to 308 (low), x 400 to 616 (medium), and x 700 to maxWidth (high).
                        int endX = (int) event.getX();
                        ViewGroup.LayoutParams params = windspeed_progress.getLayoutParams();
                        int targetWidth;
                        if (endX >= unitWidth && endX <= unitWidth * 2 && endX <= maxWidth) {
                            targetWidth = unitWidth * 2;
                        } else if (endX < unitWidth) {
                            targetWidth = unitWidth;
                        } else {
                            targetWidth = maxWidth;
                        }
                        params.width = targetWidth;
                        windspeed_progress.setLayoutParams(params);
                        String targetWindSpeed;
                        // unitWidth is maxWidth / 3 rounded down, so maxWidth is always at least
                        // unitWidth * 3 and the widest case always maps to highWind.
                        if (targetWidth <= unitWidth) targetWindSpeed = "lowWind";
                        else if (targetWidth >= unitWidth * 3) targetWindSpeed = "highWind";
                        else targetWindSpeed = "mediWind";
                        // Only speeds the device lists in its elements can be chosen. On a match,
                        // the label changes and the command is sent, and the bar keeps its snapped
                        // width even when no key matches.
                        for (WindSpeedSetBean.Datatype.Element e : areaDetail.windSpeedSet.dataType.elements) {
                            if (e.key.equals(targetWindSpeed)) {
                                windspeed_progress_tv.setText(e.text);

                                setWindSpeed(e.value);

                                return true;
                            }
                        }
                        Toast.makeText(getContext(), "设备不支持该风速设置", Toast.LENGTH_LONG).show();
                        break;
                }
                // The event is consumed for every action, so ACTION_DOWN is claimed and the
                // ACTION_UP for the same gesture reaches this listener.
                return true;
            }
        });

        // Same snapping as the bar's own listener, but x is measured within the surrounding
        // layout, so tapping beyond the current bar end can widen it. It uses requireActivity for
        // the toast where the bar's listener uses getContext.
        findViewById(R.id.windspeed_progress_layout).setOnTouchListener((v, event) -> {
            switch (event.getAction()) {
                case MotionEvent.ACTION_UP:
                    int endX = (int) event.getX();
                    ViewGroup.LayoutParams params = windspeed_progress.getLayoutParams();
                    int targetWidth;
                    if (endX >= unitWidth && endX <= unitWidth * 2 && endX <= maxWidth) {
                        targetWidth = unitWidth * 2;
                    } else if (endX < unitWidth) {
                        targetWidth = unitWidth;
                    } else {
                        targetWidth = maxWidth;
                    }
                    params.width = targetWidth;
                    windspeed_progress.setLayoutParams(params);
                    String targetWindSpeed;
                    if (targetWidth <= unitWidth) targetWindSpeed = "lowWind";
                    else if (targetWidth >= unitWidth * 3) targetWindSpeed = "highWind";
                    else targetWindSpeed = "mediWind";
                    for (WindSpeedSetBean.Datatype.Element e : areaDetail.windSpeedSet.dataType.elements) {
                        if (e.key.equals(targetWindSpeed)) {
                            windspeed_progress_tv.setText(e.text);

                            setWindSpeed(e.value);

                            return true;
                        }
                    }
                    Toast.makeText(requireActivity(), "设备不支持该风速设置", Toast.LENGTH_LONG).show();
                    break;
            }
            return true;
        });
    }

    @Override
    public void initDatas() {
        // The first load runs before EventBus registration, so events sent before registration are
        // not received here.
        refreshData();
        EventBus.getDefault().register(this);
    }

    @Override
    public void onDestroy() {
        super.onDestroy();
        // Unregistering stops EventBus from calling the handlers after the fragment is destroyed.
        EventBus.getDefault().unregister(this);
    }

    private void refreshData() {
        // The same preference switches every control in this class between the BoxBiz path and the
        // LocalControlService path.
        boolean switch_local = SharedPrefUtils.obtainBooleanData(getContext(), "switch_serial", false);
        if (!switch_local) {
            // The run schedule button is shown only on the BoxBiz path; the local path hides it.
            findViewById(R.id.runtime_tv).setVisibility(View.VISIBLE);
            new Thread(() -> {
                BoxBiz.getAreaDetail(requireActivity(), deviceId, (code, msg, data) -> {
                    // areaDetail is assigned before the null check, so a failed load clears any
                    // room loaded earlier.
                    areaDetail = data;
                    if (data != null) {
                        // The device id is saved under "last_device" only after a successful load.
                        SharedPrefUtils.saveIntData(requireActivity(), "last_device", deviceId);
                        requireActivity().runOnUiThread(() -> {
                            System.out.println("roomDetailActivity refreshData");
                            title_tv.setText(data.name);
                            if (data.tempSet != null) {
                                // For example, a tempSet with min "16" and max "30" gives a seek
                                // bar of 0 to 14 steps; currentTemp is reset to the minimum and
                                // then replaced by tempSet.value in setAreaInfo.
                                minTemp = Integer.parseInt(data.tempSet.min);
                                maxTemp = Integer.parseInt(data.tempSet.max);
                                degreeProgress_view.setMaxCount(maxTemp - minTemp);
                                currentTemp = minTemp;
                                degree_seekbar.setMax(maxTemp - minTemp);
                            }
                            // The fan panels appear only when the unit serving the current mode is
                            // "fanCoil": the cooling type for refrigeration, the heating type for
                            // heating, and either type for any other mode. This method only ever
                            // shows them and never hides them.
                            if (data.mode.key.contains("refrigeration")) {
                                if (Objects.equals(data.coEquipType, "fanCoil")) {
                                    findViewById(R.id.wind_change_layout).setVisibility(View.VISIBLE);
                                    findViewById(R.id.windspeed_layout).setVisibility(View.VISIBLE);
                                }
                            } else if (data.mode.key.contains("heating")) {
                                if (Objects.equals(data.heEquipType, "fanCoil")) {
                                    findViewById(R.id.wind_change_layout).setVisibility(View.VISIBLE);
                                    findViewById(R.id.windspeed_layout).setVisibility(View.VISIBLE);
                                }
                            } else {
                                if (Objects.equals(data.coEquipType, "fanCoil") ||
                                        Objects.equals(data.heEquipType, "fanCoil")){
                                    findViewById(R.id.wind_change_layout).setVisibility(View.VISIBLE);
                                    findViewById(R.id.windspeed_layout).setVisibility(View.VISIBLE);
                                }
                            }

                            resetRuntime();
                            setAreaInfo();
                            indoor_temp_tv.setText(data.temperature + "℃");
                            indoor_humidity_tv.setText((data.humidity == null ? "" : data.humidity) + "%");
                        });
                    }
                });
                // Posted once getAreaDetail returns, whether or not a room arrived, so the day
                // trend is requested even if the load failed.
                requireActivity().runOnUiThread(() -> {
                    changeDateText(0);
                });
            }).start();
        } else {
            // The local path runs on the calling thread with no worker thread, and it does nothing
            // when the service has no entry for this id.
            AreaDetailBean data = LocalControlService.get().getDeviceInfo(deviceId);
            findViewById(R.id.runtime_tv).setVisibility(View.GONE);
            if (data != null) {
                areaDetail = data;
                SharedPrefUtils.saveIntData(requireActivity(), "last_device", deviceId);
                System.out.println("roomDetailActivity refreshData");
                title_tv.setText(data.name);
                if (areaDetail.tempSet != null) {
                    minTemp = Integer.parseInt(areaDetail.tempSet.min);
                    maxTemp = Integer.parseInt(areaDetail.tempSet.max);
                    degreeProgress_view.setMaxCount(maxTemp - minTemp);
                    currentTemp = minTemp;
                    degree_seekbar.setMax(maxTemp - minTemp);
                }
                if (areaDetail.mode.key.contains("refrigeration")) {
                    if (Objects.equals(areaDetail.coEquipType, "fanCoil")) {
                        findViewById(R.id.wind_change_layout).setVisibility(View.VISIBLE);
                        findViewById(R.id.windspeed_layout).setVisibility(View.VISIBLE);
                    }
                } else if (areaDetail.mode.key.contains("heating")) {
                    if (Objects.equals(areaDetail.heEquipType, "fanCoil")) {
                        findViewById(R.id.wind_change_layout).setVisibility(View.VISIBLE);
                        findViewById(R.id.windspeed_layout).setVisibility(View.VISIBLE);
                    }
                } else {
                    if (Objects.equals(areaDetail.coEquipType, "fanCoil") ||
                            Objects.equals(areaDetail.heEquipType, "fanCoil")){
                        findViewById(R.id.wind_change_layout).setVisibility(View.VISIBLE);
                        findViewById(R.id.windspeed_layout).setVisibility(View.VISIBLE);
                    }
                }

                resetRuntime();
                setAreaInfo();
                indoor_temp_tv.setText(data.temperature + "℃");
                indoor_humidity_tv.setText((data.humidity == null ? "" : data.humidity) + "%");
                changeDateText(0);
            }
        }

    }

    private void setAreaInfo() {
        if (areaDetail != null) {
            if (areaDetail.tempSet != null) {
                // currentTemp follows the device's reported target even while the display is held
                // back by the guard below.
                currentTemp = Float.parseFloat(areaDetail.tempSet.value);
                // Both the display refresh and the step update are skipped while the user drags or
                // a setTemp reply is pending, so a report in that window updates neither.
                if (!onTouchDegressSeekBar && !isWaitDegressChange) {
                    refreshDegressProgress(currentTemp, false);
                    degress_tv.setText(getDegressValue(areaDetail.tempSet.value));
                    tempStep = Float.parseFloat(areaDetail.tempSet.step);
                }
            }
            resetRoomMode();
            resetRoomStatus();
            indoor_temp_tv.setText(areaDetail.temperature + "℃");
            indoor_humidity_tv.setText((areaDetail.humidity == null ? "" : areaDetail.humidity) + "%");
            if (areaDetail.windSpeedSet != null) {
                WindSpeedSetBean.Datatype.Element currentElement = null;
                // auto wind is shown with the low wind label
                String autoTitle = "低速风";
                for (WindSpeedSetBean.Datatype.Element e : areaDetail.windSpeedSet.dataType.elements) {
                    if (e.key.equals("lowWind")) autoTitle = e.text;
                    // The current element is the one whose value equals the reported speed; the
                    // last match wins if values repeat.
                    if (e.value.equals(areaDetail.windSpeedSet.value)) currentElement = e;
                }
                if (currentElement != null) {
                    ViewGroup.LayoutParams pParams = windspeed_progress.getLayoutParams();
                    // The width starts at one unit, so autoWind and lowWind both draw the shortest
                    // bar, and autoWind takes the lowWind element's text.
                    int targetWidth = unitWidth;
                    if ("autoWind".equals(currentElement.key)) {
                        windspeed_progress_tv.setText(autoTitle);
                    } else {
                        if (currentElement.key.equals("mediWind")) {
                            targetWidth = unitWidth * 2;
                        } else if (currentElement.key.equals("highWind")) {
                            targetWidth = unitWidth * 3;
                        }
                        windspeed_progress_tv.setText(currentElement.text);
                    }
                    pParams.width = targetWidth;
                    windspeed_progress.setLayoutParams(pParams);
                }
            }
        }
    }

    private void resetRoomStatus() {
        // Shows the on image when switchValue equals the device's own true value or the literal
        // "true"; any other value, including the local path's "0" and "1", is compared only
        // against those two.
        room_status_btn.setBackgroundResource(
                areaDetail.switchValue.equals(areaDetail.switchTrueValue) || areaDetail.switchValue.equals("true")
                        ? R.mipmap.btn_room_on
                        : R.mipmap.btn_room_off);
    }

    private void resetRoomMode() {
        if (areaDetail.mode != null) {
            roomode_tv.setText(areaDetail.mode.text);
            // Checks run in order, so a key containing both "heating" and another word gets the
            // heating icon.
            if (areaDetail.mode.key.contains("heating")) {
                roommode_img.setBackgroundResource(RalConstData.MODE_ICONS[1]);
            } else if (areaDetail.mode.key.contains("dehumidity")) {
                roommode_img.setBackgroundResource(RalConstData.MODE_ICONS[2]);
            } else if (areaDetail.mode.key.contains("ventilate")) {
                roommode_img.setBackgroundResource(RalConstData.MODE_ICONS[3]);
            } else {
                roommode_img.setBackgroundResource(RalConstData.MODE_ICONS[0]);
            }
        }
    }

    private void refreshTempTrend() {
        // Trends exist only on the BoxBiz path; in local mode the chart is never filled.
        boolean switch_local = SharedPrefUtils.obtainBooleanData(getContext(), "switch_serial", false);
        if (!switch_local) {
            BoxBiz.getTempTrend(requireActivity(), deviceId, type, (code, msg, data) -> {
                // An empty or null result sends nothing, so the chart keeps the previous period's
                // data.
                if (data != null && !data.isEmpty()) {
                    Message message = new Message();
                    message.obj = data;
                    handler.sendMessage(message);
                }
            });
        }
    }

    public void setData(ArrayList<Entry> values, List<TempTendBean> list) {
        LineDataSet set1 = new LineDataSet(values, "");
        set1.setDrawValues(false);
        set1.setLineWidth(1.5f);
        set1.setValueTextSize(10.f);
        set1.setColor(Color.parseColor("#ff3c99ff"));
        set1.setCircleColor(Color.parseColor("#ff3c99ff"));
        set1.setCircleRadius(3f);
        set1.setMode(LineDataSet.Mode.HORIZONTAL_BEZIER);
        set1.setHighlightEnabled(true);
        set1.setHighLightColor(Color.parseColor("#ff3c99ff"));
        set1.enableDashedHighlightLine(10f, 5f, 0f);
        set1.setHighlightLineWidth(1.f);
        set1.setDrawFilled(true);
        set1.setFillColor(Color.parseColor("#ff3c99ff"));
        chart.getLegend().setEnabled(false);
        chart.setAutoScaleMinMaxEnabled(true);
        // enable touch gestures
        chart.setTouchEnabled(true);
        // enable scaling and dragging
        chart.setDragEnabled(true);
        chart.setScaleEnabled(true);
        chart.setPinchZoom(true);
        chart.setDoubleTapToZoomEnabled(false);
        chart.setBackgroundColor(Color.TRANSPARENT);
        YAxis yAxis_right = chart.getAxisRight();
        yAxis_right.setEnabled(false);

        chart.getDescription().setEnabled(false);
        // At most four x units are visible at a time; the rest of the series is reached by
        // dragging.
        chart.setVisibleXRange(0f, 4f);

        // The marker receives the same list, so a highlighted entry's index also indexes the
        // original trend items.
        XYMarkerView mv = new XYMarkerView(getContext(), chart.getDefaultValueFormatter(), list);
        mv.setChartView(chart); // For bounds control
        chart.setMarker(mv);

        ArrayList<ILineDataSet> dataSets = new ArrayList<ILineDataSet>();
        dataSets.add(set1);
        LineData data = new LineData(dataSets);
        try {
            // The view is moved to the last entry so the newest samples are in view, before the
            // new data is attached.
            chart.moveViewToX(data.getEntryCount());
            chart.setData(data);
            chart.invalidate();
        } catch (Exception e) {
            System.out.println("////////e2" + e.getMessage());
        }
    }

    @Override
    public void onClick(View v) {
        super.onClick(v);
        switch (v.getId()) {
            case R.id.btn_add:
                if (areaDetail != null) {
                    // Steps from the last accepted target and clamps to the bounds: 29.5 plus a
                    // step of 1 with maxTemp 30 sends 30.
                    float add = currentTemp + tempStep;
                    if (add > maxTemp) {
                        add = maxTemp;
                    }
                    setTemp(add, false);
                    refreshDegressProgress(add, false);
                }
                break;
            case R.id.btn_reduce:
                if (areaDetail != null) {
                    // Mirrors the add button: 16.5 minus a step of 1 with minTemp 16 sends 16.
                    float min = currentTemp - tempStep;
                    if (min < minTemp) {
                        min = minTemp;
                    }
                    setTemp(min, false);
                    refreshDegressProgress(min, false);
                }
                break;
            case R.id.close_btn:
                // Closing is done by a local broadcast carrying RightDialogFragment.ACTION_BACK,
                // which the containing dialog handles.
                LocalBroadcastManager.getInstance(requireActivity())
                        .sendBroadcast(new Intent("com.app.devlib.base.rightdialogfragment_action").putExtra("action", RightDialogFragment.ACTION_BACK));
                break;
            case R.id.room_status_btn:
                if (areaDetail != null) {
                    boolean switch_local = SharedPrefUtils.obtainBooleanData(getContext(), "switch_serial", false);
                    if (!switch_local) {
                        BoxBiz.setPower(requireActivity(), areaDetail.deviceNo, App.selectBoxDeviceNo,
                                areaDetail.switchValue.equals(areaDetail.switchTrueValue) ? areaDetail.switchFalseValue : areaDetail.switchTrueValue, (code, msg, data) -> {
                                    if (code == 0) {
                                        // On success the stored value comes from the reply's
                                        // boolean; on failure the stored value is kept and the
                                        // button is redrawn from it.
                                        areaDetail.switchValue = data ? areaDetail.switchTrueValue : areaDetail.switchFalseValue;
                                    } else {
                                        Toast.makeText(getContext(), msg, Toast.LENGTH_LONG).show();
                                    }
                                    resetRoomStatus();
                                });
                    } else {
                        // The local path treats "1" as on and flips between "1" and "0" only after
                        // the service reports success.
                        LocalControlService.get().setDeviceSwitch(deviceId, !areaDetail.switchValue.equals("1"), new LocalControlCallback() {
                            @Override
                            public void onControlCallback(boolean isSuccess, String message) {
                                if (isSuccess) {
                                    areaDetail.switchValue = areaDetail.switchValue.equals("1") ? "0" : "1";
                                } else {
                                    Toast.makeText(getContext(), "更新设备开关失败", Toast.LENGTH_LONG).show();
                                }
                                resetRoomStatus();
                            }
                        });
                    }
                }
                break;
            case R.id.runtime_tv:
                if (areaDetail == null) break;
                // With no stored schedule the dialog opens at the whole day; otherwise only the
                // first entry of the runtime list is shown and edited.
                String startTime = "00:00";
                String endTime = "23:59";
                if (!areaDetail.runtime.list.isEmpty()) {
                    Map<String, String> map = areaDetail.runtime.list.get(0);
                    startTime = map.get("startTime");
                    endTime = map.get("endTime");
                }

                runtimeDialog = new RuntimeDialog(requireActivity())
                        .setStime(startTime)
                        .setEtime(endTime)
                        .setSwitch(areaDetail.runtime.enable)
                        .setClickListener((start, end, isOpen) -> {
                            BoxBiz.setRuntime(requireActivity(), areaDetail.deviceNo, isOpen, start, end, (code, msg, data) -> {
                                if (code == 0) {
                                    // On success the first schedule entry is created or
                                    // overwritten with the times sent; on failure nothing is
                                    // stored and the button is redrawn from the old state.
                                    if (areaDetail.runtime.list.isEmpty()) {
                                        Map<String, String> newMap = new HashMap<>();
                                        newMap.put("startTime", start);
                                        newMap.put("endTime", end);
                                        areaDetail.runtime.list.add(newMap);
                                    } else {
                                        Map<String, String> map = areaDetail.runtime.list.get(0);
                                        map.put("startTime", start);
                                        map.put("endTime", end);
                                    }
                                    areaDetail.runtime.enable = isOpen;
                                    resetRuntime();
                                } else {
                                    resetRuntime();
                                    Toast.makeText(getContext(), msg, Toast.LENGTH_LONG).show();
                                }
                            });
                        });

                runtimeDialog.show();
                // Clearing the field on dismiss stops the MQTT handler from updating a closed
                // dialog.
                runtimeDialog.setOnDismissListener(dialog -> {
                    runtimeDialog = null;
                });
                break;
            case R.id.temp_year:
                changeDateText(2);
                break;
            case R.id.temp_month:
                changeDateText(1);
                break;
            case R.id.temp_day:
                changeDateText(0);
                break;
            case R.id.roommode_layout:
                // The mode picker opens only for a loaded room whose current mode key contains
                // "heating" and that has a mode list.
                if (areaDetail != null && areaDetail.mode.key.contains("heating")) {
                    if (areaDetail.modeEleList != null && !areaDetail.modeEleList.isEmpty()) {
                        // The cover view stays visible while the popup is open and is hidden again
                        // by its dismiss listener.
                        cover_view.setVisibility(View.VISIBLE);
                        MoreModePop modePop = new MoreModePop(requireActivity(), areaDetail.modeEleList, areaDetail.mode)
                                .setModeSelectListener(
                                        (selectMode) -> {
                                            // The mode is stored before setMode runs, because
                                            // setMode reads the value or key to send from
                                            // areaDetail.mode.
                                            areaDetail.mode = selectMode;
                                            setMode();
                                            resetRoomMode();
                                        });
                        modePop.showAsDropDown(v, Utils.dip2px(requireActivity(), 60), 0);
                        modePop.setOnDismissListener(() -> {
                            cover_view.setVisibility(View.GONE);
                        });
                    }
                }
                break;
        }
    }

    private void changeDateText(int date) {
        // Stores the period first because refreshTempTrend reads type; the chosen button is drawn
        // in the highlight color and the other two in the normal color.
        this.type = date;
        refreshTempTrend();
        temp_year.setTextColor(Color.parseColor(2 == date ? "#0079FF" : "#242C38"));
        temp_month.setTextColor(Color.parseColor(1 == date ? "#0079FF" : "#242C38"));
        temp_day.setTextColor(Color.parseColor(0 == date ? "#0079FF" : "#242C38"));
    }

    private void resetRuntime() {
        // Reads areaDetail.runtime directly, so it must run only after a room has loaded.
        findViewById(R.id.runtime_tv).setBackgroundResource(
                areaDetail.runtime.enable ? R.mipmap.icon_detail_runtime_on : R.mipmap.icon_detail_runtime_off);
    }

    private void refreshDegressProgress(float degress, boolean fromUser) {
        if (!fromUser) {
            // Moves the slider only for changes made in code; the float is cut to an int, so 24.5
            // with minTemp 16 becomes progress 8. A user drag has already placed it.
            degree_seekbar.setProgress((int) degress - minTemp);
        }
        // The shown number goes through getTempByUnit, the same conversion setTemp uses for the
        // BoxBiz request.
        degress_tv.setText(getDegressValue(areaDetail.getTempByUnit(degress)));
        degreeProgress_view.setCurrentCount(degree_seekbar.getProgress());
        refreshDegreeTextPosition();
    }

    private void refreshDegreeTextPosition() {
        // Copies the number label and adds the degree sign.
        degree_text.setText(degress_tv.getText() + "℃");
        // Positioning is posted so the seek bar and the label have been laid out and their widths
        // are known.
        degree_text.post(() -> {
            float per = (float) (degree_seekbar.getRight() - degree_seekbar.getLeft()) / degree_seekbar.getMax();
            float addPram = degree_text.getRight() - degree_text.getLeft();
            // Centers the label over the thumb: a 700 pixel bar with max 14 gives 50 pixels per
            // step, so progress 8 puts the label's center 400 pixels from the bar's left edge.
            degree_text.setX(degree_seekbar.getLeft() + per * degree_seekbar.getProgress() - addPram / 2);
        });
    }

    private String getDegressValue(String value) {
        // Drops a trailing ".0" from whole numbers: "24.0" becomes "24" while "24.5" stays as it
        // is.
        return value.endsWith(".0") ? value.replace(".0", "") : value;
    }

    private void setTemp(float temp, boolean fromUser) {
        // Set before the request so a report that arrives before the reply cannot reset the
        // display.
        isWaitDegressChange = true;
        boolean switch_local = SharedPrefUtils.obtainBooleanData(getContext(), "switch_serial", false);
        if (!switch_local) {
            // The BoxBiz path sends the value converted by getTempByUnit; the local path sends the
            // raw value.
            BoxBiz.setTemp(requireActivity(), areaDetail.deviceNo, App.selectBoxDeviceNo, areaDetail.getTempByUnit(temp), (code, msg, data) -> {
                isWaitDegressChange = false;
                if (code != 0) {
                    // A rejected value rolls the slider and labels back to the last accepted
                    // target.
                    refreshDegressProgress(currentTemp, false);
                    Toast.makeText(getContext(), msg, Toast.LENGTH_LONG).show();
                } else {
                    currentTemp = temp;
                }
            });
        } else {
            LocalControlService.get().setDeviceTemp(deviceId, temp, new LocalControlCallback() {
                @Override
                public void onControlCallback(boolean isSuccess, String message) {
                    isWaitDegressChange = false;
                    if (!isSuccess) {
                        refreshDegressProgress(currentTemp, false);
                        Toast.makeText(getContext(), "调节设备温度失败", Toast.LENGTH_LONG).show();
                    } else {
                        currentTemp = temp;
                    }
                }
            });
        }
    }

    private void setMode() {
        boolean switch_local = SharedPrefUtils.obtainBooleanData(getContext(), "switch_serial", false);
        if (!switch_local) {
            // The BoxBiz path sends the mode's value and the local path its key; a failure only
            // shows a toast and leaves the new mode in areaDetail.
            BoxBiz.setMode(requireActivity(), areaDetail.deviceNo, App.selectBoxDeviceNo, areaDetail.mode.value, (code, msg, data) -> {
                if (code != 0) {
                    Toast.makeText(getContext(), msg, Toast.LENGTH_LONG).show();
                }
            });
        } else {
            LocalControlService.get().setDeviceMode(deviceId, areaDetail.mode.key, new LocalControlCallback() {
                @Override
                public void onControlCallback(boolean isSuccess, String message) {
                    if (!isSuccess) {
                        Toast.makeText(getContext(), "调节设备模式失败", Toast.LENGTH_LONG).show();
                    }
                }
            });
        }
    }

    private void setWindSpeed(String windSpeed) {
        // Nothing is sent when the chosen speed equals the stored one. Success does not update the
        // stored value; only the MQTT report handler changes it.
        if (areaDetail.windSpeedSet.value.equals(windSpeed)) return;
        boolean switch_local = SharedPrefUtils.obtainBooleanData(getContext(), "switch_serial", false);
        if (!switch_local) {
            BoxBiz.setWindSpeed(requireActivity(), areaDetail.deviceNo, App.selectBoxDeviceNo, windSpeed, (code, msg, data) -> {
                if (code != 0) {
                    Toast.makeText(getContext(), msg, Toast.LENGTH_LONG).show();
                }
            });
        } else {
            LocalControlService.get().setDeviceWindspeed(deviceId, windSpeed, new LocalControlCallback() {
                @Override
                public void onControlCallback(boolean isSuccess, String message) {
                    if (!isSuccess) {
                        Toast.makeText(getContext(), "调节设备风速失败", Toast.LENGTH_LONG).show();
                    }
                }
            });
        }
    }

    //    ------------------------------ mqtt events ------------------------------

    @Subscribe(threadMode = ThreadMode.BACKGROUND)
    public void onMessageEvent(MqttMsgEvent event) {
        // Runs on an EventBus background thread. It writes to areaDetail here and posts only the
        // view updates to the UI thread; any exception, including a message before a room has
        // loaded, is caught and printed.
        try {
            if (event.getData() != null) {
                MQTTMsgBean msgBean = (MQTTMsgBean) event.getData();
                // Both write replies and spontaneous reports are applied the same way, filtered by
                // device number.
                if (msgBean.topic.endsWith("/properties/write/reply")
                        || msgBean.topic.endsWith("/properties/report")) {
                    if (msgBean.deviceId.equals(areaDetail.deviceNo) && msgBean.properties != null) {
                        System.out.println("roomDetailActivity onMessageEvent");
                        // A property is applied only when present and non-empty as text; the
                        // switch value must be a Boolean or the cast throws.
                        if (!TextUtils.isEmpty(String.valueOf(msgBean.properties.get("switch") == null ? "" : msgBean.properties.get("switch")))) {
                            areaDetail.switchValue = (boolean) msgBean.properties.get("switch")
                                    ? areaDetail.switchTrueValue : areaDetail.switchFalseValue;
                            requireActivity().runOnUiThread(this::resetRoomStatus);
                        }
                        if (!TextUtils.isEmpty(String.valueOf(msgBean.properties.get("mode") == null ? "" : msgBean.properties.get("mode")))) {
                            // Mode is looked up by the text form of the reported value and is
                            // processed before coTempSet and heTempSet, so those two follow the
                            // mode from this same message.
                            areaDetail.mode = areaDetail.modeEleMap.get(String.valueOf(msgBean.properties.get("mode")));
                        }
                        if (!TextUtils.isEmpty(String.valueOf(msgBean.properties.get("temperature") == null ? "" : msgBean.properties.get("temperature")))) {
                            areaDetail.temperature = String.valueOf(msgBean.properties.get("temperature"));
                        }
                        if (!TextUtils.isEmpty(String.valueOf(msgBean.properties.get("humidity") == null ? "" : msgBean.properties.get("humidity")))) {
                            areaDetail.humidity = String.valueOf(msgBean.properties.get("humidity"));
                        }
                        if (!TextUtils.isEmpty(String.valueOf(msgBean.properties.get("tempSet") == null ? "" : msgBean.properties.get("tempSet")))) {
                            areaDetail.tempSet.value = String.valueOf(msgBean.properties.get("tempSet"));
                        }
                        if (!TextUtils.isEmpty(String.valueOf(msgBean.properties.get("coTempSet") == null ? "" : msgBean.properties.get("coTempSet")))) {
                            // The cooling and heating setpoints replace the shown target only when
                            // the current mode matches; a plain tempSet in the same message is
                            // overwritten by them.
                            if (areaDetail.mode.key.contains("refrigeration"))
                                areaDetail.tempSet.value = String.valueOf(msgBean.properties.get("coTempSet"));
                        }
                        if (!TextUtils.isEmpty(String.valueOf(msgBean.properties.get("heTempSet") == null ? "" : msgBean.properties.get("heTempSet")))) {
                            if (areaDetail.mode.key.contains("heating"))
                                areaDetail.tempSet.value = String.valueOf(msgBean.properties.get("heTempSet"));
                        }
                        // The step changes only for a number above 0. A missing key counts as 0.
                        if (Float.parseFloat(String.valueOf(msgBean.properties.get("tempConOffset") == null ? "0" : msgBean.properties.get("tempConOffset"))) > 0) {
                            areaDetail.tempSet.step = String.valueOf(msgBean.properties.get("tempConOffset"));
                        }
                        if (!TextUtils.isEmpty(String.valueOf(msgBean.properties.get("windSpeedSet") == null ? "" : msgBean.properties.get("windSpeedSet")))) {
                            areaDetail.windSpeedSet.value = String.valueOf(msgBean.properties.get("windSpeedSet"));
                        }
                        // One redraw after all properties are applied, which also reapplies the
                        // drag and pending-reply guards in setAreaInfo.
                        requireActivity().runOnUiThread(this::setAreaInfo);
                    }
                } else if (msgBean.topic.endsWith("/others/reply")) {
                    // Schedule replies carry their own device id inside content, which is checked
                    // against this room.
                    if (msgBean.type.equals("deviceRuntimeSet")) {
                        if (msgBean.content.deviceId.equals(areaDetail.deviceNo)) {
                            areaDetail.runtime.enable = msgBean.content.enable;
                            areaDetail.runtime.list.clear();
                            for (LinkedTreeMap<String, Object> map : msgBean.content.list) {
                                Map<String, String> newMap = new HashMap<>();
                                for (String key : map.keySet()) {
                                    // Incoming entries use "start" and "end"; they are renamed to
                                    // the "startTime" and "endTime" keys the dialog code reads,
                                    // and the old list is replaced completely.
                                    if (key.equals("start")) newMap.put("startTime", (String) map.get(key));
                                    if (key.equals("end")) newMap.put("endTime", (String) map.get(key));
                                }
                                areaDetail.runtime.list.add(newMap);
                            }
                            requireActivity().runOnUiThread(() -> {
                                resetRuntime();
                                // An open schedule dialog is refreshed from the first new entry;
                                // with an empty list it keeps its current values.
                                if (runtimeDialog != null && !areaDetail.runtime.list.isEmpty()) {
                                    Map<String, String> map = areaDetail.runtime.list.get(0);
                                    runtimeDialog.updateContent(map.get("startTime"), map.get("endTime"), areaDetail.runtime.enable);
                                }
                            });
                        }
                    }
                }
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    @Subscribe(threadMode = ThreadMode.BACKGROUND)
    public void onMessageEvent(StringEvent event) {
        // After a reconnect the whole room is loaded again from the start.
        if (event.getTitle().equals(StringEvent.RECONNECT)) {
            try {
                refreshData();
            } catch (Exception e) {
                e.printStackTrace();
            }
        }
    }

    /**
     * This is delivered on the main thread, so views are updated directly. Every panel's change
     * comes here; the title, switch and area info are redrawn from this screen's own device.
     */
    @Subscribe(threadMode = ThreadMode.MAIN)
    public void onMessageEvent(AreaDetailBean event) {
        title_tv.setText(areaDetail.name);
        resetRoomStatus();
        setAreaInfo();
    }
}
