// Stand-in for MPAndroidChart v3.1.0 (com.github.mikephil.charting), served only by JitPack: the X axis.
package com.github.mikephil.charting.components;

public class XAxis extends AxisBase {
    /**
     * The library also has BOTH_SIDED, TOP_INSIDE and BOTTOM_INSIDE.
     */
    public enum XAxisPosition { TOP, BOTTOM }

    // Look settings: nothing is drawn, so they are accepted and ignored.
    public void setPosition(XAxisPosition position) {
    }

    public void setAvoidFirstLastClipping(boolean enabled) {
    }

    public void setLabelRotationAngle(float angle) {
    }
}
