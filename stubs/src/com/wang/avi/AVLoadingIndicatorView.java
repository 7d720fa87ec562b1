// Stands in for the AVLoadingIndicatorView library's view (com.wang.avi): a loading indicator that
// draws a turning arc while it is visible.
package com.wang.avi;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.RectF;
import android.os.SystemClock;
import android.util.AttributeSet;
import android.view.View;

/**
 * Draws a white 270-degree arc that turns and redraws every 50 ms, and ignores the indicator style
 * and colour attributes that the library reads.
 */
public class AVLoadingIndicatorView extends View {
    private final Paint paint = new Paint(Paint.ANTI_ALIAS_FLAG);
    private final RectF oval = new RectF();

    public AVLoadingIndicatorView(Context context, AttributeSet attrs) {
        super(context, attrs);
        paint.setColor(Color.WHITE);
        paint.setStyle(Paint.Style.STROKE);
        paint.setStrokeWidth(6);
    }

    @Override
    protected void onDraw(Canvas canvas) {
        float r = Math.min(getWidth(), getHeight()) / 2f - paint.getStrokeWidth();
        if (r <= 0) return;
        oval.set(getWidth() / 2f - r, getHeight() / 2f - r, getWidth() / 2f + r, getHeight() / 2f + r);
        canvas.drawArc(oval, SystemClock.uptimeMillis() / 3 % 360, 270, false, paint);
        postInvalidateDelayed(50);
    }
}
