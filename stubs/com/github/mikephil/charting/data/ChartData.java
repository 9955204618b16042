// Stand-in for MPAndroidChart v3.1.0 (com.github.mikephil.charting), served only by JitPack: the data sets shown by one chart.
package com.github.mikephil.charting.data;

import com.github.mikephil.charting.interfaces.datasets.IDataSet;

import java.util.ArrayList;
import java.util.List;

public abstract class ChartData<T extends IDataSet<? extends Entry>> {
    private final List<T> dataSets;

    public ChartData(List<T> dataSets) {
        this.dataSets = dataSets == null ? new ArrayList<>() : dataSets;
    }

    public T getDataSetByIndex(int index) {
        // An index out of range throws here; the library returns null.
        return dataSets.get(index);
    }

    /** Entries of all data sets together. */
    public int getEntryCount() {
        int n = 0;
        for (T set : dataSets) n += set.getEntryCount();
        return n;
    }
}
