package com.app.ral.utils;

import com.app.ral.R;

import java.util.Arrays;
import java.util.List;

/**
 * System modes and fan speeds shown on the home page; the keys are the values the box and the
 * local controller use.
 */
public class RalConstData {
    /**
     * Keys, titles and icons are matched by index; keep all three in the same order.
     */
    public static final List<String> MODE_KEYS = Arrays.asList("refrigeration", "heating", "dehumidity", "ventilate");
    public static final List<String> MODE_TITLES = Arrays.asList("制冷", "制热", "除湿", "通风");
    public static final int[] MODE_ICONS = {R.drawable.mode_icon_refrigeration, R.drawable.mode_icon_heating,
            R.drawable.mode_icon_dehumidity, R.drawable.mode_icon_ventilate};

    /**
     * Values and texts are matched by index.
     */
    public static final List<String> WIND_SPEED_VALUE = Arrays.asList("lowWind", "mediWind", "highWind");
    public static final List<String> WIND_SPEED_TEXT = Arrays.asList("低速风", "中速风", "高速风");
}
