/*
 * Image button that draws a filled circle behind its image and a translucent ring that grows
 * outward while the button is pressed. onSizeChanged works out the centre and radii, setPressed
 * swaps the fill to a slightly brighter colour and starts an ObjectAnimator, and the animator
 * drives animationProgress through its setter, which redraws the view. init must run from every
 * constructor, because it creates the paints and the animator that the other methods use.
 */
package com.norlelor.ui;

import android.animation.ObjectAnimator;
import android.content.Context;
import android.content.res.TypedArray;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.util.AttributeSet;
import android.util.TypedValue;
import android.widget.ImageView;

import com.norlelor.mycurrencylite.R;

/**
 *
 * Custom button class that paints a circle around the button.
 *
 */
public class CircleButton extends ImageView {
    private Paint fillPaint;
    private Paint strokePaint;
    private int strokeWidth;
    private int ringRadius;
    private int outerRadius;
    private int color = 0xff000000;
    private int pressedColor;

    /**
     * Extra ring radius in pixels, animated between 0 and strokeWidth.
     */
    private float animationProgress;

    private ObjectAnimator animator;

    private int centerX;
    private int centerY;

    public CircleButton(Context context, AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);
        init(context, attrs);
    }

    public CircleButton(Context context, AttributeSet attrs) {
        super(context, attrs);
        init(context, attrs);
    }

    public CircleButton(Context context) {
        super(context);
        init(context, null);
    }

    @Override
    public void setPressed(boolean pressed) {
        super.setPressed(pressed);
        // fillPaint stays null until init has run, so a setPressed call made before then skips the
        // colour change.
        if (fillPaint != null) {
            fillPaint.setColor(pressed ? pressedColor : color);
        }
        if (pressed) {
            animateIn();
        } else {
            animateOut();
        }
    }

    @Override
    protected void onDraw(Canvas canvas) {
        // The ring is drawn first, so the fill drawn next covers it until it grows past the fill's
        // edge.
        canvas.drawCircle(centerX, centerY, ringRadius + animationProgress, strokePaint);
        canvas.drawCircle(centerX, centerY, outerRadius - strokeWidth, fillPaint);
        super.onDraw(canvas);
    }

    @Override
    protected void onSizeChanged(int w, int h, int oldw, int oldh) {
        super.onSizeChanged(w, h, oldw, oldh);
        centerX = w / 2;
        centerY = h / 2;
        outerRadius = Math.min(w, h) / 2;
        // Ring radius is outerRadius minus 1.5 strokes. For w=100, h=80 and strokeWidth 8: outer
        // 40, ring 28, spanning 24-32 under a fill of radius 32. Fully pressed (progress 8) it
        // spans 32-40, just reaching the view edge.
        ringRadius = outerRadius - strokeWidth - strokeWidth / 2;
    }

    /**
     * ObjectAnimator reaches this getter and setter by reflection through the "animationProgress"
     * property name, so renaming them breaks the animation.
     */
    public float getAnimationProgress() {
        return animationProgress;
    }

    public void setAnimationProgress(float animationProgress) {
        this.animationProgress = animationProgress;
        invalidate();
    }

    public void setColor(int color) {
        this.color = color;
        pressedColor = brighten(color, 10);
        fillPaint.setColor(this.color);
        strokePaint.setColor(this.color);
        // Must follow setColor, because Paint.setColor also replaces alpha; 75 out of 255 keeps
        // the ring translucent.
        strokePaint.setAlpha(75);
        invalidate();
    }

    private void animateOut() {
        animator.setFloatValues(strokeWidth, 0);
        animator.start();
    }

    private void animateIn() {
        // Starts from the current progress, so a press during a release animation grows from where
        // the ring is now.
        animator.setFloatValues(animationProgress, strokeWidth);
        animator.start();
    }

    private void init(Context context, AttributeSet attrs) {
        setFocusable(true);
        setScaleType(ScaleType.CENTER_INSIDE);
        setClickable(true);

        fillPaint = new Paint(Paint.ANTI_ALIAS_FLAG);
        fillPaint.setStyle(Paint.Style.FILL);

        strokePaint = new Paint(Paint.ANTI_ALIAS_FLAG);
        strokePaint.setStyle(Paint.Style.STROKE);
        strokeWidth = (int) TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, 4f, getResources()
                .getDisplayMetrics());

        if (attrs != null) {
            TypedArray a = context.obtainStyledAttributes(attrs, R.styleable.CircleButton);
            color = a.getColor(R.styleable.CircleButton_cb_color, 0xff000000);
            // A pressed ring width given in XML overrides the 4dp default.
            strokeWidth = (int) a.getDimension(R.styleable.CircleButton_cb_pressedRingWidth, strokeWidth);
            a.recycle();
        }

        // Called after both paints exist, since setColor writes to them.
        setColor(color);

        strokePaint.setStrokeWidth(strokeWidth);

        int duration = getResources().getInteger(android.R.integer.config_shortAnimTime);

        animator = ObjectAnimator.ofFloat(this, "animationProgress", 0, 0);
        animator.setDuration(duration);
    }

    /**
     * Adds amount to each colour channel, capped at 255, and keeps alpha. For example 0xff000000
     * with 10 gives argb(255, 10, 10, 10).
     */
    private int brighten(int color, int amount) {
        int red = Color.red(color);
        int green = Color.green(color);
        int blue = Color.blue(color);
        int alpha = Color.alpha(color);

        alpha = Math.min(255, alpha);
        red = Math.min(255, red + amount);
        green = Math.min(255, green + amount);
        blue = Math.min(255, blue + amount);

        return Color.argb(alpha, red, green, blue);
    }

}
