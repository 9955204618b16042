/*
 * Chart marker for a highlighted bar: it looks up the record at the entry's X index for the time
 * label and formats the entry's Y value as energy in kWh.
 */
package com.app.ral.room.tesla;

import android.content.Context;
import android.widget.TextView;

import com.app.devlib.models.TempTendBean;
import com.app.ral.R;
import com.github.mikephil.charting.components.MarkerView;
import com.github.mikephil.charting.data.Entry;
import com.github.mikephil.charting.formatter.IAxisValueFormatter;
import com.github.mikephil.charting.highlight.Highlight;

import java.text.DecimalFormat;
import java.util.List;

/**
 * Energy chart marker: the time and energy reading of the highlighted bar.
 */
public class XYMarkerViewEnerge extends MarkerView {
    private IAxisValueFormatter axisValueFormatter;
    private TextView date_tv, temp_tv;
    private DecimalFormat format;
    private List<TempTendBean> list;

    public XYMarkerViewEnerge(Context context, IAxisValueFormatter xAxisStringFormatter, List<TempTendBean> list) {
        super(context, R.layout.chart_mv);
        this.axisValueFormatter = xAxisStringFormatter;
        this.date_tv = findViewById(R.id.date_tv);
        this.temp_tv = findViewById(R.id.temp_tv);
        // Up to three decimals with trailing zeros dropped: 12.50 shows as 12.5 and 3.14159 as
        // 3.142.
        this.format = new DecimalFormat("0.###");
        this.list = list;
    }

    @Override
    public void refreshContent(Entry e, Highlight highlight) {
        // Bar X values are the indexes 0..size-1 of the records.
        date_tv.setText(list.get((int) e.getX()).time);
        temp_tv.setText("能耗: " + format.format(e.getY()) + "kWh");
        // super runs after the texts are set so the marker measures and lays out its new content.
        super.refreshContent(e, highlight);
    }
}
