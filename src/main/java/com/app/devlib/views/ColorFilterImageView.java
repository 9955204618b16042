/*
 * Image view that changes the saturation of what it shows by applying a ColorMatrix filter; the
 * constructors only store the context.
 */
package com.app.devlib.views;

import android.content.Context;
import android.graphics.ColorMatrix;
import android.graphics.ColorMatrixColorFilter;
import android.util.AttributeSet;

import androidx.appcompat.widget.AppCompatImageView;

public class ColorFilterImageView extends AppCompatImageView {
    Context context;

    public ColorFilterImageView(Context context) {
        super(context);
        init(context);
    }
    public ColorFilterImageView(Context context, AttributeSet attrs) {
        super(context, attrs);
        init(context);
    }
    public ColorFilterImageView(Context context, AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
        init(context);
    }

    private void init(Context context) {
        this.context = context;
    }

    public void setImgColorFilter(boolean isWhite) {
        ColorMatrix matrix = new ColorMatrix();
        // A saturation of 0 renders grayscale and 1 leaves colors unchanged, so 50 strongly boosts
        // them; each call replaces the previous filter.
        matrix.setSaturation(isWhite ? 0 : 50);
        ColorMatrixColorFilter filter = new ColorMatrixColorFilter(matrix);
        setColorFilter(filter);
    }

}
