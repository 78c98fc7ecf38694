/*
 * Draws a gray chevron that grows with a progress value, drawn directly on the canvas. Below 0.01
 * nothing is drawn; up to 0.6 two arms extend up and down from the center; above 0.6 the tip moves
 * right, closing the arms into a chevron. setIndicate stores the progress and requests a redraw.
 * setDirection rotates the whole view so the right-pointing drawing faces one of four directions.
 * The paint and points are created in onFinishInflate, so a positive progress before inflation has
 * nothing to draw with.
 */
package com.solnolia.droid.view;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.util.AttributeSet;
import android.view.View;

/**
 * Shows whether the user is indicating going forward or back by showing a
 * chevron. Drawn directly without help of resources or bitmaps.
 */
public class IndicatorView extends View {
    public IndicatorView(Context context, AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);
    }

    public IndicatorView(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    public IndicatorView(Context context) {
        super(context);
    }

    /**
     * Mutable coordinate pair, reused on every draw so onDraw allocates nothing.
     */
    private final class Point {
        float x = 0f;
        float y = 0f;

        public final void set(float x, float y) {
            this.x = x;
            this.y = y;
        }
    }

    private Paint paint;
    /**
     * Pull amount from setIndicate; 0.6 and above means fully extended arms.
     */
    private float progress;

    private Point center;
    private Point tip;
    private Point upper;
    private Point lower;

    @Override
    public void onFinishInflate() {
        super.onFinishInflate();
        this.paint = new Paint();
        this.paint.setColor(Color.argb(255, 175, 175, 175));
        this.paint.setStrokeWidth(5);
        this.paint.setStrokeCap(Paint.Cap.ROUND);
        this.paint.setAntiAlias(true);
        this.center = new Point();
        this.upper = new Point();
        this.tip = new Point();
        this.lower = new Point();
    }

    @Override
    protected void onDraw(Canvas canvas) {
        super.onDraw(canvas);
        // A near-zero progress hides the indicator entirely.
        if (this.progress <= 0.01) {
            return;
        }
        float w = getWidth();
        float h = getHeight();
        float armLength = 0.4f * h;
        float uprogress = 0.6f;
        // Arm extension fraction, capped at 1: progress 0.3 gives 0.5, so each arm reaches 0.2 of
        // the height; progress 0.6 or more gives full arms of 0.4 of the height.
        float drawup = Math.min(1f, this.progress / uprogress);
        // Tip travel is zero until progress passes 0.6: progress 0.9 gives 0.5, moving the tip 0.1
        // of the width right. It is not capped, so larger progress keeps moving the tip.
        float drawtip = Math.max(0, this.progress / uprogress - 1f);
        this.center.set(0.5f * w, 0.5f * h);
        this.upper.set(this.center.x, this.center.y - drawup * armLength);
        this.tip.set(this.center.x + 0.2f * w * drawtip, this.center.y);
        this.lower.set(this.center.x, this.center.y + drawup * armLength);
        canvas.drawLine(this.upper.x, this.upper.y,
                        this.tip.x, this.tip.y, this.paint);
        canvas.drawLine(this.tip.x, this.tip.y,
                        this.lower.x, this.lower.y, this.paint);
    }

    public void setIndicate(float progress) {
        this.progress = progress;
        invalidate();
    }

    public void setDirection(Direction direction) {
        // The drawing always points right, so RIGHT needs no rotation and the others turn the view
        // about its pivot.
        switch (direction) {
            case UP:
                setRotation(270);
                break;
            case RIGHT:
                setRotation(0);
                break;
            case DOWN:
                setRotation(90);
                break;
            case LEFT:
                setRotation(180);
                break;
        }
    }

    public enum Direction {
        UP, RIGHT, DOWN, LEFT
    }
}
