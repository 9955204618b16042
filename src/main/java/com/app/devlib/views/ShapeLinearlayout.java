/*
 * LinearLayout whose background is one GradientDrawable, created in the constructor and kept for
 * the view's life. Each setter changes that drawable and sets it as the background again, so
 * settings build up: setColor followed by setStroke keeps the fill color. getGradientDrawable
 * exposes the same object for further changes, and dip2px converts dp to pixels with the view's
 * display density.
 */
package com.app.devlib.views;

import android.content.Context;
import android.graphics.drawable.GradientDrawable;
import android.util.AttributeSet;
import android.widget.LinearLayout;

public class ShapeLinearlayout extends LinearLayout {
    private Context context;
    /**
     * Never null after construction, and shared by every setter and by getGradientDrawable.
     */
    private GradientDrawable gradientDrawable;

    public ShapeLinearlayout(Context context) {
        super(context);
        this.context = context;
        gradientDrawable = new GradientDrawable();
    }

    public ShapeLinearlayout(Context context, AttributeSet attrs) {
        super(context, attrs);
        this.context = context;
        gradientDrawable = new GradientDrawable();
    }

    public GradientDrawable getGradientDrawable() {
        return gradientDrawable;
    }

    public void setColor(int color) {
        gradientDrawable.setColor(color);
        // Setting the background again here and in the other setters ensures the drawable is
        // installed even if no setter ran before; setBackgroundDrawable and setBackground both
        // install it.
        setBackgroundDrawable(gradientDrawable);
    }

    public void setCornerRadius(float radius) {
        gradientDrawable.setCornerRadius(radius);
        setBackgroundDrawable(gradientDrawable);
    }

    public void setCornerRadius(float topLeft, float topRight, float bottomRight, float bottomLeft) {
        // setCornerRadii expects an x/y pair per corner (8 values)
        float[] radii = {
                topLeft, topLeft, topRight, topRight, bottomRight, bottomRight, bottomLeft, bottomLeft
        };
        // This call replaces any single radius set earlier with the per-corner values.
        gradientDrawable.setCornerRadii(radii);
        setBackground(gradientDrawable);
    }

    public void setStroke(int width, int color) {
        gradientDrawable.setStroke(width, color);
        setBackgroundDrawable(gradientDrawable);
    }

    /**
     * Sets fill, one radius for all corners and stroke in a single step, then installs the
     * drawable once.
     */
    public void setBgStyle(int color, float radius, int strokeWidth, int strokeColor) {
        gradientDrawable.setColor(color);
        gradientDrawable.setCornerRadius(radius);
        gradientDrawable.setStroke(strokeWidth, strokeColor);
        setBackgroundDrawable(gradientDrawable);
    }

    /**
     * radii holds x/y pairs in the order top-left, top-right, bottom-right, bottom-left, as the
     * four-corner setCornerRadius builds it.
     */
    public void setBgStyle(int color, float[] radii, int strokeWidth, int strokeColor) {
        gradientDrawable.setColor(color);
        gradientDrawable.setCornerRadii(radii);
        gradientDrawable.setStroke(strokeWidth, strokeColor);
        setBackground(gradientDrawable);
    }

    /**
     * Adding 0.5 before the int cast rounds non-negative results to the nearest pixel; for
     * example, 10.3 dp at density 2.0 gives 20.6 + 0.5 = 21.1, so 21.
     */
    public int dip2px(float dpValue) {
        float scale = context.getResources().getDisplayMetrics().density;
        return (int) (dpValue * scale + 0.5f);
    }

}
