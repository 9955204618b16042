// Stand-in for MPAndroidChart v3.1.0 (com.github.mikephil.charting), served only by JitPack: a Y axis.
package com.github.mikephil.charting.components;

public class YAxis extends AxisBase {
    public void setDrawZeroLine(boolean enabled) {
    }
}
