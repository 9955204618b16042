/*
 * Shows the selected device's energy use as a bar chart over a year, month or day range, chosen by
 * three toggle buttons. initDatas spaces the left scale and then selects the day range; choosing a
 * range restyles the buttons and calls refreshElecLogs. That method requests logs for
 * App.selectBoxDeviceNo, configures the axes from the results and hands the entries to setData,
 * which styles the data set, attaches a marker view holding the raw beans and sets the chart data.
 * The close button broadcasts a back action on the same local channel the notice screen uses.
 */
package com.app.ral.room;

import android.content.Intent;
import android.graphics.Color;
import android.view.View;
import android.widget.LinearLayout;
import android.widget.ProgressBar;
import android.widget.TextView;

import androidx.localbroadcastmanager.content.LocalBroadcastManager;

import com.app.devlib.app.App;
import com.app.devlib.base.BaseCompatFragment;
import com.app.devlib.base.RightDialogFragment;
import com.app.devlib.biz.BoxBiz;
import com.app.devlib.listeners.OnHttpRequestListListener;
import com.app.devlib.models.TempTendBean;
import com.app.devlib.util.Utils;
import com.app.devlib.views.ShapeTextview;
import com.app.ral.R;
import com.app.ral.room.tesla.XYMarkerViewEnerge;
import com.github.mikephil.charting.charts.BarChart;
import com.github.mikephil.charting.components.XAxis;
import com.github.mikephil.charting.components.YAxis;
import com.github.mikephil.charting.data.BarData;
import com.github.mikephil.charting.data.BarDataSet;
import com.github.mikephil.charting.data.BarEntry;
import com.github.mikephil.charting.formatter.IndexAxisValueFormatter;
import com.github.mikephil.charting.formatter.ValueFormatter;
import com.github.mikephil.charting.interfaces.datasets.IBarDataSet;

import java.util.ArrayList;
import java.util.List;

public class EnergyMonitorFragment extends BaseCompatFragment {
    private ProgressBar progressabr;
    private BarChart chart;
    private LinearLayout leftDegress_line;
    private ShapeTextview tv_year, tv_month, tv_day;
    /**
     * Grey for the unselected range buttons; blue (next line) for the selected one.
     */
    private final int dateDefColor = Color.parseColor("#949494");
    private final int dateSelColor = Color.parseColor("#007AFF");
    private View energy_monitor_layout;

    @Override
    public int getContentView() {
        return R.layout.energymonitor_layout;
    }

    @Override
    public void initViews() {
        energy_monitor_layout = getView(R.id.energy_monitor_layout);
        // Panel height scaled from a design height of 671.
        energy_monitor_layout.getLayoutParams().height = getViewHeight(671);
        tv_year = getView(R.id.tv_year);
        chart = getView(R.id.chart);
        tv_month = getView(R.id.tv_month);
        tv_day = getView(R.id.tv_day);
        // All three range buttons route to this fragment's onClick.
        tv_year.setOnClickListener(this);
        tv_month.setOnClickListener(this);
        tv_day.setOnClickListener(this);
        progressabr = getView(R.id.progressabr);
    }

    @Override
    public void initListeners() {
        getView(R.id.close_btn).setOnClickListener(this);
    }

    @Override
    public void initDatas() {
        setLeftDegressLine();
        // Day (2) is the range shown first.
        changeEnergyMonitorDate(2);
    }

    /**
     * 为左边精确刻度添加边距
     */
    private void setLeftDegressLine() {
        leftDegress_line = getView(R.id.leftDegress_line);
        // The gap is one fifth of what Utils.getSize reports for the chart with argument 1. Every
        // child from index 1 gets it as a top margin, so the first label stays at the top and each
        // later label sits one gap lower.
        int margin = Utils.getSize(chart, 1) / 5;
        for (int i = 1; i < leftDegress_line.getChildCount(); i++) {
            ((LinearLayout.LayoutParams) leftDegress_line.getChildAt(i).getLayoutParams()).topMargin = margin;
        }
    }

    @Override
    public void onClick(View v) {
        // Base handling runs before the range or close action.
        super.onClick(v);
        switch (v.getId()) {
            case R.id.close_btn:
                // Sends the back action, unlike the notice screen, which sends the close action.
                LocalBroadcastManager.getInstance(getActivity()).sendBroadcast(new Intent("com.app.devlib.base.rightdialogfragment_action").putExtra("action", RightDialogFragment.ACTION_BACK));
                break;
            case R.id.tv_day://0 年，1月，2日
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
     * Highlights only the button matching dateType, then reloads the chart for that range.
     */
    private void changeEnergyMonitorDate(int dateType){
        tv_year.setBgStyle(0, 0, Utils.dip2px(getActivity(), 1), 0 == dateType ? dateSelColor : dateDefColor);
        tv_year.setTextColor(0 == dateType ? dateSelColor : dateDefColor);
        tv_month.setBgStyle(0, 0, Utils.dip2px(getActivity(), 1), 1 == dateType ? dateSelColor : dateDefColor);
        tv_month.setTextColor(1 == dateType ? dateSelColor : dateDefColor);
        tv_day.setBgStyle(0, 0, Utils.dip2px(getActivity(), 1), 2 == dateType ? dateSelColor : dateDefColor);
        tv_day.setTextColor(2 == dateType ? dateSelColor : dateDefColor);
        // Styling runs before the request, so the chosen button lights up while data is still
        // loading.
        refreshElecLogs(dateType);
    }

    /**
     * 刷新能耗柱状图
     */
    public void refreshElecLogs(int dateType) {
        // The spinner stays visible until the callback hides it in either branch.
        progressabr.setVisibility(View.VISIBLE);
        // The request uses 2 - dateType, so day sends 0, month 1 and year 2.
        BoxBiz.getTodayElecLogs(getActivity(), App.selectBoxDeviceNo, 2-dateType, new OnHttpRequestListListener<TempTendBean>() {
            @Override
            public void onResult(int code, String msg, List<TempTendBean> result) {
                // An empty or null result clears the previous range's bars, so none stay under
                // the newly chosen button.
                if (null != result && !result.isEmpty()) {
                    // times supplies the x labels in result order.
                    ArrayList<String> times = new ArrayList<>();
                    ArrayList<Float> values = new ArrayList<>();
                    // maxValue starts at 0, so if every value is 0 or less the Y maximum stays 0,
                    // equal to its minimum.
                    float maxValue = 0;
                    for (TempTendBean t : result) {
                        times.add(t.time);
                        values.add(t.value * 100);
                        if (t.value > maxValue) {
                            maxValue = t.value;
                        }
                    }
                    // fraction is the maximum's decimal part times 100, e.g. 3.47 gives about 47;
                    // it is not used later.
                    float fraction = maxValue - (int) maxValue;
                    if (fraction != 0) {
                        fraction = fraction * 100;
                    }

                    chart.setNoDataText("暂无数据");
                    chart.setExtraOffsets(0, 0, 0, 0);

                    chart.setDrawGridBackground(false);
                    chart.setScaleEnabled(false);
                    chart.getAxisRight().setEnabled(false);

                    chart.setGridBackgroundColor(Color.TRANSPARENT);//背景分割线颜色
                    chart.setBackgroundColor(Color.TRANSPARENT);//背景颜色

                    XAxis xAxis = chart.getXAxis();
                    YAxis yAxis = chart.getAxisLeft();
                    yAxis.setAxisMinimum(0f);// 设置Y轴最小值0
                    // The top of the Y axis is the largest raw value, so the tallest bar reaches
                    // the top. For example, values 1.2 and 3.47 give an axis from 0 to 3.47.
                    yAxis.setAxisMaximum(maxValue);
                    yAxis.setDrawZeroLine(false);
                    YAxis rightAxis = chart.getAxisRight();
                    xAxis.setEnabled(true);//设置X轴可以用
                    xAxis.setPosition(XAxis.XAxisPosition.BOTTOM);
                    xAxis.setDrawAxisLine(true);
                    xAxis.setAxisLineColor(Color.parseColor("#ff3c99ff"));
                    xAxis.setAxisLineWidth(1f);
                    // Label i in this array names bar i, because IndexAxisValueFormatter maps an x
                    // value to the label at that index.
                    String[] datas = new String[times.size()];
                    for (int i = 0; i < times.size(); i++) {
                        datas[i] = times.get(i);
                    }
                    IndexAxisValueFormatter formatter = new IndexAxisValueFormatter(datas);
                    xAxis.setValueFormatter(formatter);
                    yAxis.setValueFormatter(new ValueFormatter() {
                        @Override
                        public String getFormattedValue(float value) {
                            // Rounds labels to three decimals: 1.23456 becomes 1235 / 1000 =
                            // 1.235.
                            value = Math.round(value * 1000) / (float) 1000;
                            return value+"";
                        }
                    });
                    xAxis.setDrawLabels(true);//设置坐标刻度可以用
                    xAxis.setTextColor(Color.parseColor("#ff3c99ff"));//刻度颜色
                    xAxis.setAxisMinimum(0.0f);//设置X轴的值（最小值）
                    xAxis.setAxisMaximum(times.size() - 1);//设置X轴的值（最大值
                    xAxis.setAvoidFirstLastClipping(true);
                    // One label per result; false lets the library place them instead of forcing
                    // exact positions.
                    xAxis.setLabelCount(times.size(), false);
                    xAxis.setDrawGridLines(false);
                    rightAxis.setDrawGridLines(false);

                    yAxis.setDrawGridLines(true);//这副虚线网格是否显示
                    yAxis.enableGridDashedLine(10f, 10f, 0f);
                    rightAxis.setEnabled(false);
                    xAxis.setGranularityEnabled(true);
                    // Labels are never drawn closer than half an x unit apart.
                    xAxis.setGranularity(0.5f);//两个刻度之间的最小间隔数值大小
                    xAxis.setLabelCount(times.size(), false);
                    // The half-unit padding on each side keeps the first and last bars whole; with
                    // 5 results the axis runs from -0.48 to 4.5.
                    xAxis.setAxisMinimum(-0.48f);//设置X轴的值（最小值）
                    xAxis.setAxisMaximum((float) (times.size() - 0.5));//设置X轴的值（最大值
                    ArrayList<BarEntry> mEntries = new ArrayList<>();
                    for (int i = 0; i < times.size(); i++) {
                        // Entries use the raw value at x = i, which matches label i.
                        mEntries.add(new BarEntry(i, result.get(i).value));
                    }
                    // The beans go along so the marker view built in setData can use them.
                    setData(mEntries, result);
                } else {
                    chart.clear();
                }
                progressabr.setVisibility(View.GONE);
            }
        });
    }

    public void setData(ArrayList<BarEntry> yVals1, final List<TempTendBean> tempTendBeans) {
        BarDataSet barDataSet;

        // create a dataset and give it a type
        barDataSet = new BarDataSet(yVals1, "");

        // No value text is drawn over the bars; with highlighting and touch enabled, a tapped bar
        // is highlighted and the marker is shown.
        barDataSet.setDrawValues(false);
        barDataSet.setValueTextSize(10);
        barDataSet.setColor(Color.parseColor("#ff3c99ff"));
        /***高亮线****/
        barDataSet.setHighlightEnabled(true);//选中态是否绘制高亮及必须要设置的
        barDataSet.setHighLightColor(Color.parseColor("#ff3c99ff"));

        chart.getLegend().setEnabled(false);

        chart.setAutoScaleMinMaxEnabled(true);

        // enable touch gestures
        chart.setTouchEnabled(true);

        // enable scaling and dragging
        chart.setDragEnabled(true);
        // refreshElecLogs disabled scaling, but this call runs afterwards, so scaling ends up
        // enabled.
        chart.setScaleEnabled(true);
        chart.setPinchZoom(true);
        chart.setDoubleTapToZoomEnabled(false);//是否允许双击缩放
        chart.setBackgroundColor(Color.TRANSPARENT);//背景颜色
        YAxis rightAxis = chart.getAxisRight();
        //隐藏右边 的坐标轴
        rightAxis.setEnabled(false);

        //描述信息
        chart.getDescription().setEnabled(false);

        // At most 4 x units show at once; longer ranges are reached by dragging.
        chart.setVisibleXRange(0f, 4f);

        // create a data object with the data sets
        ArrayList<IBarDataSet> dataSets = new ArrayList<IBarDataSet>();
        dataSets.add(barDataSet);
        XYMarkerViewEnerge mv = new XYMarkerViewEnerge(getContext(),
                chart.getDefaultValueFormatter(), tempTendBeans);
        mv.setChartView(chart); // For bounds control
        chart.setMarker(mv); // Set the marker to the chart
        BarData data = new BarData(dataSets);
        // Each bar takes 0.3 of an x unit, leaving gaps between bars.
        data.setBarWidth(0.3f);
        // set data
        chart.moveViewToX(data.getEntryCount());
        chart.setData(data);

        // Forces a redraw with the new data and settings.
        chart.invalidate();
    }

    /**
     * 设置左侧刻度尺
     *
     * @param max 当前能耗最大值
     */
    private void setDegressLineData(int max) {
        // Integer division drops the remainder: a max of 1234 gives per 246.
        int per = max / 5;
        for (int i = 0; i < leftDegress_line.getChildCount(); i++) {
            TextView tv = (TextView) leftDegress_line.getChildAt(i);
            // Child i shows (5 - i) steps divided by 100. With per 246, child 0 reads 12.3, child
            // 1 reads 9.84, and a child at index 5 reads 0.0.
            tv.setText(String.valueOf(((5 - i) * per / 100f)));
        }
    }
}
