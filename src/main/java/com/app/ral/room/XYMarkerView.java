/*
 * Marker popup for a temperature chart. When a point is highlighted, it shows the time string from
 * the TempTendBean at the entry's x index and the entry's y value with one decimal followed by ℃.
 * The list passed in must line up with the chart's x indices.
 */
package com.app.ral.room;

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

public class XYMarkerView extends MarkerView {
    private IAxisValueFormatter axisValueFormatter;
    private TextView date_tv, temp_tv;
    private DecimalFormat format;
    private List<TempTendBean> list;

    public XYMarkerView(Context context, IAxisValueFormatter xAxisStringFormatter, List<TempTendBean> list) {
        super(context, R.layout.chart_mv);
        this.axisValueFormatter = xAxisStringFormatter;
        this.date_tv = findViewById(R.id.date_tv);
        this.temp_tv = findViewById(R.id.temp_tv);
        // Always prints one decimal and drops a leading zero below 1, so 23.46 shows "23.5" and
        // 0.5 shows ".5".
        this.format = new DecimalFormat("###.0");
        this.list = list;
    }

    // callbacks everytime the MarkerView is redrawn, can be used to update the content (user-interface)
    @Override
    public void refreshContent(Entry e, Highlight highlight) {
        // x is truncated to an index into list; for example, x = 2.0 shows list.get(2).time.
        date_tv.setText(list.get((int) e.getX()).time);
        temp_tv.setText("室内温度: " + format.format(e.getY()) + "℃");
        // The base call comes after the texts are set, so the marker is measured with its new
        // content.
        super.refreshContent(e, highlight);
    }
}
