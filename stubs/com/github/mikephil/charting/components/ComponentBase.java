// Stand-in for MPAndroidChart v3.1.0 (com.github.mikephil.charting), served only by JitPack: common part of axes, legend and description.
package com.github.mikephil.charting.components;

public abstract class ComponentBase {
    private boolean enabled = true;

    public void setEnabled(boolean enabled) {
        this.enabled = enabled;
    }

    public boolean isEnabled() {
        return enabled;
    }

    /** Nothing is drawn, so the colour is accepted and ignored. */
    public void setTextColor(int color) {
    }
}
