/*
 * Draws a fixed 270-degree stroked arc and turns it by moving its start angle: a repeating linear
 * animator runs from 0 to 360 once per second and redraws on each step. The arc rect follows the
 * drawable's bounds, inset for the stroke.
 */
package it.bribenia.walkietooth.misc;

import android.animation.ValueAnimator;
import android.graphics.Canvas;
import android.graphics.ColorFilter;
import android.graphics.Paint;
import android.graphics.PixelFormat;
import android.graphics.Rect;
import android.graphics.RectF;
import android.graphics.drawable.Animatable;
import android.graphics.drawable.Drawable;
import android.view.animation.LinearInterpolator;

/**
 * A ring arc in one colour that keeps turning between start() and stop().
 */
public class CircularProgressDrawable extends Drawable implements Animatable {
    /**
     * Leaves a 90-degree gap so the turning can be seen.
     */
    private static final float SWEEP_ANGLE = 270f;

    private final Paint mPaint = new Paint(Paint.ANTI_ALIAS_FLAG);
    private final RectF mArcBounds = new RectF();
    private final float mBorderWidth;
    private final ValueAnimator mRotationAnimator = ValueAnimator.ofFloat(0f, 360f);
    private float mStartAngle = 0f;

    public CircularProgressDrawable(int color, float borderWidth) {
        mBorderWidth = borderWidth;
        mPaint.setStyle(Paint.Style.STROKE);
        mPaint.setStrokeWidth(borderWidth);
        mPaint.setColor(color);
        // With a linear interpolator the arc turns at a steady 360 degrees per 1000 ms; each
        // repeat restarts at 0, the same angle as 360, so there is no jump.
        mRotationAnimator.setDuration(1000);
        mRotationAnimator.setRepeatCount(ValueAnimator.INFINITE);
        mRotationAnimator.setInterpolator(new LinearInterpolator());
        mRotationAnimator.addUpdateListener(animation -> {
            mStartAngle = (float) animation.getAnimatedValue();
            invalidateSelf();
        });
    }

    @Override
    public void draw(Canvas canvas) {
        canvas.drawArc(mArcBounds, mStartAngle, SWEEP_ANGLE, false, mPaint);
    }

    @Override
    protected void onBoundsChange(Rect bounds) {
        super.onBoundsChange(bounds);
        // The stroke is centred on the arc, so it is inset by half its width to stay inside.
        float inset = mBorderWidth / 2f;
        // For bounds 0,0,100,100 and a width of 8 the arc rect is 4,4,96,96, so the stroke's outer
        // edge meets the bounds.
        mArcBounds.set(bounds.left + inset, bounds.top + inset, bounds.right - inset, bounds.bottom - inset);
    }

    @Override
    public void setAlpha(int alpha) {
        mPaint.setAlpha(alpha);
        invalidateSelf();
    }

    @Override
    public void setColorFilter(ColorFilter colorFilter) {
        mPaint.setColorFilter(colorFilter);
        invalidateSelf();
    }

    @Override
    public int getOpacity() {
        // Reported as translucent because the pixels outside the ring and in its gap stay
        // transparent.
        return PixelFormat.TRANSLUCENT;
    }

    @Override
    public void start() {
        // ValueAnimator.start() would restart from 0, so a second start() while the arc is turning
        // is ignored.
        if (!mRotationAnimator.isStarted()) {
            mRotationAnimator.start();
        }
    }

    @Override
    public void stop() {
        mRotationAnimator.cancel();
    }

    @Override
    public boolean isRunning() {
        return mRotationAnimator.isRunning();
    }
}
