/*
 * RelativeLayout whose background is one GradientDrawable, created in its only constructor, which
 * takes attributes. Each setter changes that drawable and sets it as the background again, so
 * fill, corners and stroke build up across calls. getGradientDrawable gives the same object for
 * direct changes, and dip2px converts dp to pixels.
 */
package com.app.devlib.views;

import android.content.Context;
import android.graphics.drawable.GradientDrawable;
import android.util.AttributeSet;
import android.widget.RelativeLayout;

public class ShapeRelativelayout extends RelativeLayout {
    private Context context;
    /**
     * Never null after construction; every setter and getGradientDrawable work on this one object.
     */
    private GradientDrawable gradientDrawable;

    public ShapeRelativelayout(Context context, AttributeSet attrs) {
        super(context, attrs);
        this.context = context;
        gradientDrawable = new GradientDrawable();
    }

    public GradientDrawable getGradientDrawable() {
        return gradientDrawable;
    }

    public void setColor(int color) {
        gradientDrawable.setColor(color);
        // Setting the background again makes the drawable the view's background even on the first
        // setter call.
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
        // The eight values are four x/y pairs, so each corner gets a circular radius.
        gradientDrawable.setCornerRadii(radii);
        setBackground(gradientDrawable);
    }

    public void setStroke(int width, int color) {
        gradientDrawable.setStroke(width, color);
        setBackgroundDrawable(gradientDrawable);
    }

    /**
     * Fill, one radius for all corners and stroke are set together, then the drawable is installed
     * once.
     */
    public void setBgStyle(int color, float radius, int strokeWidth, int strokeColor) {
        gradientDrawable.setColor(color);
        gradientDrawable.setCornerRadius(radius);
        gradientDrawable.setStroke(strokeWidth, strokeColor);
        setBackgroundDrawable(gradientDrawable);
    }

    /**
     * radii uses the same top-left-first order of x/y pairs as the four-corner setCornerRadius.
     */
    public void setBgStyle(int color, float[] radii, int strokeWidth, int strokeColor) {
        gradientDrawable.setColor(color);
        gradientDrawable.setCornerRadii(radii);
        gradientDrawable.setStroke(strokeWidth, strokeColor);
        setBackground(gradientDrawable);
    }

    /**
     * The 0.5 added before truncation rounds non-negative results; for example, 4 dp at density
     * 1.5 gives 6.0 + 0.5 = 6.5, so 6.
     */
    public int dip2px(float dpValue) {
        float scale = context.getResources().getDisplayMetrics().density;
        return (int) (dpValue * scale + 0.5f);
    }
}
