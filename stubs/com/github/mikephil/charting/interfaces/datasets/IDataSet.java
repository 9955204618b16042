// Stand-in for MPAndroidChart v3.1.0 (com.github.mikephil.charting), served only by JitPack: read side of a data set.
package com.github.mikephil.charting.interfaces.datasets;

import com.github.mikephil.charting.data.Entry;

public interface IDataSet<T extends Entry> {
    int getEntryCount();

    T getEntryForIndex(int index);
}
