/*
 * Draws a fixed quarter-ring arc from the left edge up to the top, using a 3dp round-capped stroke
 * shaded by a rotated sweep gradient. Every constructor goes through init, which builds the single
 * Paint that each onDraw reuses. Nothing in the class changes the arc's extent.
 */
package com.app.ral.views;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Matrix;
import android.graphics.Paint;
import android.graphics.RectF;
import android.graphics.SweepGradient;
import android.util.AttributeSet;
import android.view.View;

import com.app.devlib.util.Utils;

public class RoomDegreeProgress extends View {

    private Paint paintLine;

    public static final int[] SWEEP_GRADIENT_COLORS = new int[]{
            Color.parseColor("#00027aff"),
            Color.parseColor("#ff027AFF")

    };
    private int raduis;

    private int mStrokeWith = 3;//圆环宽度

    private Context context;

    public RoomDegreeProgress(Context context) {
        super(context);
        init(context);
    }

    public RoomDegreeProgress(Context context, AttributeSet attrs) {
        super(context, attrs);
        init(context);
    }

    public RoomDegreeProgress(Context context, AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
        init(context);
    }

    private void init(Context context) {
        this.context = context;
        raduis = Utils.dip2px(context, 115f);
        paintLine = new Paint();
        // The gradient is centred at 115dp on both axes and runs from transparent to opaque over a
        // full turn. The 175-degree rotation places its transparent start just before the arc's
        // 180-degree start.
        SweepGradient sweepGradient = new SweepGradient(raduis, raduis, SWEEP_GRADIENT_COLORS, new float[]{0f,1f});
        Matrix gradientMatrix = new Matrix();
        gradientMatrix.setRotate(175, raduis, raduis);
        sweepGradient.setLocalMatrix(gradientMatrix);
        paintLine.setShader(sweepGradient);
        paintLine.setAntiAlias(true);
        paintLine.setStrokeJoin(Paint.Join.ROUND);
        paintLine.setStrokeCap(Paint.Cap.ROUND);
        paintLine.setStyle(Paint.Style.STROKE);
        // mStrokeWith is 3 dp, for the paint and for the oval inset in onDraw alike.
        paintLine.setStrokeWidth(Utils.dip2px(context, mStrokeWith));

    }

    @Override
    protected void onDraw(Canvas canvas) {
        super.onDraw(canvas);
        // Insetting the oval by one stroke width on each side keeps the stroke, which is centred
        // on the oval's edge, inside the view bounds.
        int inset = Utils.dip2px(context, mStrokeWith);
        // A start of 180 with a sweep of 90 covers the quarter from left to top, running clockwise
        // in screen coordinates.
        canvas.drawArc(new RectF(inset+ Utils.dip2px(context,0), inset+Utils.dip2px(context,0), getWidth() - inset-Utils.dip2px(context,0), getHeight() - inset), 180,  90, false, paintLine);

    }

}
