/*
 * Text view whose background is one GradientDrawable, created by init from either constructor.
 * Each setter changes that drawable and sets it as the background again, so fill, corners and
 * stroke settings build up across calls. One overload takes the fill as separate red, green and
 * blue values, getGradientDrawable exposes the same object, and dip2px converts dp to pixels with
 * the view's density.
 */
package com.app.devlib.views;

import android.content.Context;
import android.graphics.Color;
import android.graphics.drawable.GradientDrawable;
import android.util.AttributeSet;

import androidx.appcompat.widget.AppCompatTextView;

public class ShapeTextview extends AppCompatTextView {
    private Context context;
    /**
     * Created in init, so it is never null once a constructor returns.
     */
    private GradientDrawable gradientDrawable;

    public ShapeTextview(Context context) {
        super(context);
        init(context);
    }


    public ShapeTextview(Context context, AttributeSet attrs) {
        super(context, attrs);
        init(context);
    }

    /**
     * Both constructors share this, so the context and the drawable are set the same way on either
     * path.
     */
    private void init(Context context) {
        this.context = context;
        gradientDrawable = new GradientDrawable();
    }

    public GradientDrawable getGradientDrawable() {
        return gradientDrawable;
    }

    public void setColor(int color) {
        gradientDrawable.setColor(color);
        // Setting the background again after each change keeps this drawable as the background
        // even if another one was set before.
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
        // Here the four values become eight x/y radii, so each corner is circular.
        gradientDrawable.setCornerRadii(radii);
        setBackgroundDrawable(gradientDrawable);
    }

    public void setStroke(int width, int color) {
        gradientDrawable.setStroke(width, color);
        setBackgroundDrawable(gradientDrawable);
    }

    public void setBgStyle(int color, float radius, int strokeWidth, int strokeColor) {
        gradientDrawable.setColor(color);
        gradientDrawable.setCornerRadius(radius);
        gradientDrawable.setStroke(strokeWidth, strokeColor);
        // Fill, one radius for all corners and stroke are set together, then the drawable is
        // installed once.
        setBackgroundDrawable(gradientDrawable);
    }

    /**
     * radii holds x/y pairs starting at the top-left corner and going clockwise.
     */
    public void setBgStyle(int color, float[] radii, int strokeWidth, int strokeColor) {
        gradientDrawable.setColor(color);
        gradientDrawable.setCornerRadii(radii);
        gradientDrawable.setStroke(strokeWidth, strokeColor);
        setBackgroundDrawable(gradientDrawable);
    }

    public void setBgStyle(int r, int g, int b, float radius, int strokeWidth, int strokeColor) {
        // Color.rgb builds an opaque color from 0–255 components; for example, (255, 0, 0) gives
        // 0xFFFF0000.
        gradientDrawable.setColor(Color.rgb(r, g, b));
        gradientDrawable.setCornerRadius(radius);
        gradientDrawable.setStroke(strokeWidth, strokeColor);
        setBackgroundDrawable(gradientDrawable);
    }

    /**
     * Adding 0.5 before the cast rounds non-negative results; for example, 12 dp at density 3.0
     * gives 36.0 + 0.5 = 36.5, so 36.
     */
    public int dip2px(float dpValue) {
        float scale = context.getResources().getDisplayMetrics().density;
        return (int) (dpValue * scale + 0.5f);
    }
}
