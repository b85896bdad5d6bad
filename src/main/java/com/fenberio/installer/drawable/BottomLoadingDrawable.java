/*
 * Draws a loading spinner made of two arcs half a turn apart and animates it by posting a Runnable
 * through HandlerUtils every DELAY_TIME. Each tick moves a five-state cycle on: it lengthens the
 * arcs, holds them while spinning fast, shortens them and then pauses. Every state adds to one
 * shared rotation angle, and each tick then invalidates the drawable and schedules the next tick.
 * Nothing ticks until show(true) is called. Until bounds are set the oval is empty, so the arcs
 * have no size.
 */
package com.fenberio.installer.drawable;

import android.graphics.Canvas;
import android.graphics.ColorFilter;
import android.graphics.Paint;
import android.graphics.PixelFormat;
import android.graphics.Rect;
import android.graphics.RectF;
import android.graphics.drawable.Drawable;
import android.os.Handler;

import com.fenberio.installer.utils.DisplayUtils;
import com.fenberio.installer.utils.HandlerUtils;

/**
 * Description:自定义loading
 */

public class BottomLoadingDrawable extends Drawable {

    private static final long DELAY_TIME = 30;
    private static final int DEGREES_ITEM = 6;
    private static final int DEGREES_START = 9;
    private static final int DEGREES_END = 153;
    /**
     * 60 degrees of rotation per tick while in KEEP, ten times the normal step.
     */
    private static final int DEGREES_ITEM_LARGE = DEGREES_ITEM * 10;
    /**
     * KEEP lasts this many ticks, adding 12 × 60 = 720 degrees of rotation; WAIT_TIME is the tick
     * count of WAIT.
     */
    private static final int KEEP_TIME = 12;
    private static final int WAIT_TIME = 5;

    private Paint mPaint = new Paint(Paint.ANTI_ALIAS_FLAG);

    protected RectF mCircleSmallRectF = new RectF();

    protected STATUS mSTATUS = STATUS.IDLE;

    protected int mArcDegrees = 0;
    protected int mCanvasDegrees = 0;
    protected int mCurrentKeepTime = 0;
    protected int mWaitKeepTime = 0;


    protected int mStrokeWidth = 0;

    private Handler mHandler = new Handler();

    protected boolean mShow = true;

    protected int mWidth;

    public BottomLoadingDrawable(int color) {
        mStrokeWidth = DisplayUtils.ins.dip2px(2);
        mPaint.setStrokeCap(Paint.Cap.ROUND);
        mPaint.setStyle(Paint.Style.STROKE);
        mPaint.setStrokeWidth(mStrokeWidth);
        mPaint.setColor(color);
        mArcDegrees = DEGREES_START;
    }


    public BottomLoadingDrawable setColor(int color) {
        mPaint.setColor(color);
        return this;
    }

    public BottomLoadingDrawable setWidth(int width) {
        mWidth = width;
        return this;
    }


    /**
     * Only the paint changes here; mStrokeWidth, which insets the oval in onBoundsChange, keeps
     * the 2dp value set in the constructor.
     */
    public void setStrokeWidth(int width) {
        mPaint.setStrokeWidth(width);
    }

    @Override
    public void draw(Canvas canvas) {
        // Wraps the rotation so the second arc's angle stays below 540, e.g. 370 becomes 10 and
        // the arcs are drawn at 10 and 190 degrees.
        mCanvasDegrees %= 360;
        drawItem(canvas, mCanvasDegrees + 180);
        drawItem(canvas, mCanvasDegrees);
    }

    public void show(boolean show) {
        mShow = show;
        // Both angles restart at 0, but mSTATUS and the keep and wait counters carry over from
        // wherever the cycle stopped.
        mArcDegrees = 0;
        mCanvasDegrees = 0;
        if (mShow) {
            HandlerUtils.release(mHandler);
            startAnimation();
        } else {
            HandlerUtils.release(mHandler);
        }
    }

    public boolean isShow() {
        return mShow;
    }


    private void drawItem(Canvas canvas, int rotateDegrees) {
        canvas.save();
        // The oval is in bounds-local coordinates, so the canvas is moved to the bounds origin and
        // rotated about the bounds centre before the arc is drawn from angle 0.
        canvas.translate(getBounds().left, getBounds().top);
        canvas.rotate(rotateDegrees, getBounds().width() / 2, getBounds().height() / 2);
        canvas.drawArc(mCircleSmallRectF, 0, mArcDegrees, false, mPaint);
        canvas.restore();
    }

    @Override
    protected void onBoundsChange(Rect bounds) {
        // Insets the oval by the stroke width on each side so the stroke and its round caps fit
        // inside the bounds.
        mCircleSmallRectF.left = mStrokeWidth;
        mCircleSmallRectF.top = mStrokeWidth;
        mCircleSmallRectF.right = bounds.width() - mStrokeWidth;
        mCircleSmallRectF.bottom = bounds.height() - mStrokeWidth;
    }


    @Override
    public void setAlpha(int alpha) {

    }

    @Override
    public void setColorFilter(ColorFilter colorFilter) {

    }

    @Override
    public int getOpacity() {
        return PixelFormat.UNKNOWN;
    }


    @Override
    public int getIntrinsicHeight() {
        return mWidth;
    }

    @Override
    public int getIntrinsicWidth() {
        return mWidth;
    }


    public static int getWaitTime() {
        return WAIT_TIME;
    }

    /**
     * Rotation step for the current state: 6 in ADD, 60 in KEEP, 12 in SUB and 0 otherwise; WAIT
     * does not call this and rotates by getAddArcDegrees instead.
     */
    protected int getAddCanvasDegrees() {
        if (STATUS.ADD == mSTATUS) {
            return DEGREES_ITEM;
        } else if (STATUS.KEEP == mSTATUS) {
            return DEGREES_ITEM_LARGE;
        } else if (STATUS.SUB == mSTATUS) {
            return (DEGREES_ITEM * 2);
        } else {
            return 0;
        }
    }

    protected int getAddArcDegrees() {
        return DEGREES_ITEM;
    }

    protected int getArcDegreesMax() {
        return DEGREES_END;
    }

    protected int getArcDegreesMin() {
        return DEGREES_START;
    }

    protected int getMaxKeepTime() {
        return KEEP_TIME;
    }

    protected void startAnimation() {
        HandlerUtils.postDelayed(mHandler, new Runnable() {
            @Override
            public void run() {
                switch (mSTATUS) {
                    case IDLE:
                        // State is switched to ADD before the step is read, so this first tick
                        // rotates by 6 rather than 0.
                        mSTATUS = STATUS.ADD;
                        mArcDegrees += getAddArcDegrees();
                        mCanvasDegrees += getAddCanvasDegrees();
                        break;
                    case ADD:
                        mArcDegrees += getAddArcDegrees();
                        // From 0 after show(), the sweep grows 6, 12 … 150, then 156 passes 153,
                        // is clamped to 153 and the state becomes KEEP.
                        if (mArcDegrees > getArcDegreesMax()) {
                            mArcDegrees = getArcDegreesMax();
                            mSTATUS = STATUS.KEEP;
                            mCanvasDegrees += getAddCanvasDegrees();
                        } else {
                            mCanvasDegrees += getAddCanvasDegrees();
                        }
                        break;
                    case KEEP:
                        mCurrentKeepTime++;
                        mCanvasDegrees += getAddCanvasDegrees();
                        if (mCurrentKeepTime >= getMaxKeepTime()) {
                            mCurrentKeepTime = 0;
                            mSTATUS = STATUS.SUB;
                        }
                        break;
                    case SUB:
                        mArcDegrees -= getAddArcDegrees();
                        mCanvasDegrees += getAddCanvasDegrees();
                        // From 153 the sweep drops by 6 per tick to 9, then 3 falls below 9, is
                        // clamped to 9 and the state becomes WAIT, so later cycles grow from 9.
                        if (mArcDegrees < getArcDegreesMin()) {
                            mArcDegrees = getArcDegreesMin();
                            mSTATUS = STATUS.WAIT;
                        }
                        break;
                    case WAIT:
                        mWaitKeepTime++;
                        mCanvasDegrees += getAddArcDegrees();
                        if (mWaitKeepTime >= getWaitTime()) {
                            mWaitKeepTime = 0;
                            mSTATUS = STATUS.IDLE;
                        }
                        break;
                }
                invalidateSelf();
                // Each tick schedules the next, and no state ends the loop.
                startAnimation();
            }
        }, DELAY_TIME);
    }

    private enum STATUS {
        IDLE, ADD, KEEP, SUB, WAIT
    }

}
