/*
 * Draws a half-ring progress arc that runs from the left edge over the top, with a gradient stroke
 * and a dot at the arc's end. setCurrentCount turns a count into an angle out of 180 degrees,
 * measured against maxCount, and animates currentAngle from its present value to that angle. Each
 * animation frame stores the new angle and invalidates the view, and onDraw paints the arc and the
 * dot from currentAngle.
 */
package com.app.ral.views;

import android.animation.ValueAnimator;
import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Matrix;
import android.graphics.Paint;
import android.graphics.RectF;
import android.graphics.SweepGradient;
import android.util.AttributeSet;
import android.util.Log;
import android.view.View;

import com.app.devlib.util.Utils;

import java.text.DecimalFormat;
import java.text.DecimalFormatSymbols;
import java.util.Locale;

public class ProgressViewNew extends View {

    private static final int DEFAULT_MIN_WIDTH = 200;
    // 圆环外圈的宽度
    private int DEFAULT_BORDER_WIDTH = dipToPx(3);
    // 圆环小圈的半径
    private int DEFAULT_LITLE_WIDTH = dipToPx(3);


    //当前角度（恒为左侧）
    private float currentAngle = 0;

    //允许输入的最大值
    private float maxCount = 24;

    //输入的数
    private float currentCount = 0;

    private float startAngle = 180;

    private float lastAngle = 180;


    //动画速度
    private int aniSpeed = 500;

    /**
     * Locale.US keeps a dot as the decimal separator, so Float.parseFloat can read the formatted
     * text back.
     */
    DecimalFormat df = new DecimalFormat("0.00", DecimalFormatSymbols.getInstance(Locale.US));

    private int[] colors = new int[]{
            Color.parseColor("#00027aff"),
            Color.parseColor("#ff027aff")
    };

    /**
     * The gradient ramps from transparent to fully opaque over the first half of the sweep and
     * stays at the last colour after that.
     */
    private float[] positions = new float[]{
            0, 0.5f
    };

    public ProgressViewNew(Context context) {
        super(context);
    }

    public ProgressViewNew(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    @Override
    protected void onDraw(Canvas canvas) {
        super.onDraw(canvas);


        float mStrokeWidth = DEFAULT_BORDER_WIDTH; // px
        // Both the gradient centre and the dot's orbit use this fixed 115dp radius, not the view
        // size. They line up with the arc only when the view is about 230dp square.
        float radius = Utils.dip2px(getContext(), 115); // px


        RectF oval = new RectF(mStrokeWidth, mStrokeWidth, getWidth() - mStrokeWidth, getHeight() - mStrokeWidth); // set the bounds of the component

        Paint paint  = new Paint();
        paint.setStyle(Paint.Style.STROKE);
        paint.setAntiAlias(true); // set anti alias so it smoothes

        paint.setStrokeWidth(mStrokeWidth); // set the widget size on the brush
        paint.setStrokeCap(Paint.Cap.SQUARE);

        SweepGradient sweepGradient = new SweepGradient(radius, radius, colors, positions);
        Matrix gradientMatrix = new Matrix();
        // Rotating by 175 degrees starts the transparent end of the gradient just short of the
        // arc's 180-degree start.
        gradientMatrix.setRotate(175, radius, radius);
        sweepGradient.setLocalMatrix(gradientMatrix);
        paint.setShader(sweepGradient);


        // Angles run clockwise from the positive x axis. Starting at 180 and sweeping
        // currentAngle, which ranges up to 180, traces the upper half from left to right.
        canvas.drawArc(oval, startAngle, currentAngle, false, paint); // Draw the arc with the values above


        canvas.translate(getWidth() / 2, getHeight() / 2);

        Paint dotPaint = new Paint();
        dotPaint.setStyle(Paint.Style.FILL);
        dotPaint.setAntiAlias(true);
        dotPaint.setColor(Color.parseColor("#ff027aff"));
        // After the origin moves to the centre, rotating by currentAngle + 180 puts the point
        // (radius, 0) at the arc's end. For example, a currentAngle of 90 gives 270, which is the
        // top.
        canvas.rotate(currentAngle + 180);
        canvas.drawCircle(radius, 0, DEFAULT_LITLE_WIDTH, dotPaint);
        canvas.rotate(-currentAngle + 180);
    }

    @Override
    protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
        // 最终宽高信息
        int width = measure(widthMeasureSpec, true);
        int height = measure(heightMeasureSpec, false);
        setMeasuredDimension(width, height);
    }

    /**
     * AT_MOST and EXACTLY take the offered size. UNSPECIFIED takes the smaller of 200px and the
     * offered size, or 200 when the offered size is 0.
     */
    private int measure(int origin, boolean isWidth) {
        int specSize = MeasureSpec.getSize(origin);
        int result = specSize;
        int specMode = MeasureSpec.getMode(origin);
        if (specMode == MeasureSpec.AT_MOST || specMode == MeasureSpec.EXACTLY) {
            result = specSize;
        } else {
            result = Math.min(DEFAULT_MIN_WIDTH, specSize);
            if (result == 0) {
                result = DEFAULT_MIN_WIDTH;
            }
        }
        return result;
    }


    /**
     * dip转换成px
     */
    private int dipToPx(float dip) {
        float density = getContext().getResources().getDisplayMetrics().density;
        // Adds 0.5, or subtracts it for negative values, before truncating, which rounds to the
        // nearest pixel. For example, 3dp at density 2.75 is 8.25, which gives 8.
        return (int) (dip * density + (dip >= 0 ? 0.5f : -0.5f));
    }


    public void setMaxCount(float max) {
        maxCount = max;
    }

    public void setCurrentCount(float currentCounts) {

        Log.e("currentCounts=====", currentCounts + "");
        // The ratio is rounded to two decimals, so 12 of 24 gives 0.50 and an angle of 90. Ratios
        // above 1 are capped so the arc never passes 180 degrees; negative ratios are not limited.
        Float ratio = Float.parseFloat(df.format(currentCounts / maxCount));
        Log.e("curren=====", ratio + "");
        if (ratio > 1) {
            ratio = 1.0f;
        }
        float current = ratio * 180;
        float last = currentAngle;
        lastAngle = last;
        setAnimation(last, current, aniSpeed);
    }

    private void setAnimation(float last, float current, int length) {
        // Each call builds a new 500ms animator that starts from the angle currently shown.
        progressAnimator = ValueAnimator.ofFloat(last, current);
        Log.e("last=====", last + "");
        Log.e("current=====", current + "");
        progressAnimator.setDuration(length);
        progressAnimator.addUpdateListener(new ValueAnimator.AnimatorUpdateListener() {
            @Override
            public void onAnimationUpdate(ValueAnimator animation) {
                currentAngle = ((float) animation.getAnimatedValue());
                invalidate();
            }
        });
        progressAnimator.start();
    }

    private ValueAnimator progressAnimator;
}
