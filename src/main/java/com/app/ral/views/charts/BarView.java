package com.app.ral.views.charts;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.util.AttributeSet;
import android.view.View;

import com.app.devlib.base.BaseActivity;
/**
 * Energy area of the home page: five equal bands (matching the degree lines beside it) over a
 * blue base line.
 */
public class BarView extends View {
    private final Paint paint = new Paint(Paint.ANTI_ALIAS_FLAG);

    public BarView(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    /** Without a size from the parent (Utils.getSize measures unbounded) the layout height is used. */
    @Override
    protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
        // Uses a positive layout height when there is one, otherwise 250 passed through
        // BaseActivity.getViewHeight.
        int h = getLayoutParams() != null && getLayoutParams().height > 0 ? getLayoutParams().height : BaseActivity.getViewHeight(250);
        // resolveSize keeps h within the parent's limit when the parent gives one.
        setMeasuredDimension(getDefaultSize(getSuggestedMinimumWidth(), widthMeasureSpec), resolveSize(h, heightMeasureSpec));
    }

    @Override
    protected void onDraw(Canvas canvas) {
        // One pixel off the height so the base line drawn at h stays inside the view.
        int w = getWidth(), h = getHeight() - 1;
        paint.setColor(Color.parseColor("#DDE3EA"));
        for (int i = 0; i < 5; i++) {
            // For h = 250 the lines lie at 0, 50, 100, 150 and 200; the base line at 250 closes
            // the fifth band.
            canvas.drawLine(0, h * i / 5f, w, h * i / 5f, paint);
        }
        paint.setColor(Color.parseColor("#3C99FF"));
        canvas.drawLine(0, h, w, h, paint);
    }
}
