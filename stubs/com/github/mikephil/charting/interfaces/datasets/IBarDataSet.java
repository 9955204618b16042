// Stand-in for MPAndroidChart v3.1.0 (com.github.mikephil.charting), served only by JitPack: read side of a bar data set.
package com.github.mikephil.charting.interfaces.datasets;

import com.github.mikephil.charting.data.BarEntry;

public interface IBarDataSet extends IDataSet<BarEntry> {
}
