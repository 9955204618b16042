// Stand-in for MPAndroidChart v3.1.0 (com.github.mikephil.charting), served only by JitPack: chart description settings.
package com.github.mikephil.charting.components;

public class Description extends ComponentBase {
}
