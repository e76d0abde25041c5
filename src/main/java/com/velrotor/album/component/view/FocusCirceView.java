package com.velrotor.album.component.view;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.view.View;

/**
 * Overlay that draws the focus circle around the last tapped point of the preview.
 */
public class FocusCirceView extends View {

    private static final long SCALE_DURATION = 500;

    private final Paint mPaint = new Paint(Paint.ANTI_ALIAS_FLAG);
    private final float mRadius;
    private float mX = -1;
    private float mY = -1;

    public FocusCirceView(Context context) {
        super(context);
        float density = context.getResources().getDisplayMetrics().density;
        mRadius = 36 * density;
        mPaint.setStyle(Paint.Style.STROKE);
        mPaint.setStrokeWidth(2 * density);
        mPaint.setColor(Color.WHITE);
    }

    /**
     * Moves the circle's centre to (x, y) in this view's coordinates and shows it.
     */
    public void setPoint(float x, float y) {
        mX = x;
        mY = y;
        // The scale animation shrinks towards the circle, not towards the view's centre.
        setPivotX(x);
        setPivotY(y);
        setVisibility(View.VISIBLE);
        invalidate();
    }

    /**
     * Shrinks the view from 1.5x to its size, then hides it. A new call cancels the previous run.
     */
    public void myViewScaleAnimation(final View view) {
        view.animate().cancel();
        view.setScaleX(1.5f);
        view.setScaleY(1.5f);
        view.animate().scaleX(1f).scaleY(1f).setDuration(SCALE_DURATION).withEndAction(new Runnable() {
            @Override
            public void run() {
                view.setVisibility(View.INVISIBLE);
            }
        });
    }

    @Override
    protected void onDraw(Canvas canvas) {
        super.onDraw(canvas);
        if (mX >= 0 && mY >= 0) {
            canvas.drawCircle(mX, mY, mRadius, mPaint);
        }
    }
}
