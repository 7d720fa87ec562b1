/*
 * Draws a circular progress ring: a dark gray full ring as the track, then a cyan arc on top whose
 * sweep is progress / max of 360 degrees. setMax and setProgress only store the value and request
 * a redraw through postInvalidate, so they may be called off the UI thread.
 */
package tv.obvatec.bambimediaplayer.Components;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.RectF;
import android.util.AttributeSet;
import android.view.View;

/**
 * A ring whose arc, clockwise from the top, fills progress / max of the circle.
 */
public class RoundProgressBar extends View {
    private final Paint paint = new Paint(Paint.ANTI_ALIAS_FLAG);
    private final RectF oval = new RectF();
    private int max = 100;
    private int progress = 0;

    public RoundProgressBar(Context context, AttributeSet attrs) {
        super(context, attrs);
        paint.setStyle(Paint.Style.STROKE);
    }

    public void setMax(int max) {
        this.max = max;
        postInvalidate();
    }

    public void setProgress(int progress) {
        this.progress = progress;
        postInvalidate();
    }

    @Override
    protected void onDraw(Canvas canvas) {
        super.onDraw(canvas);
        // The stroke is a tenth of the shorter side; a 200x100 view gets a 10px stroke.
        float stroke = Math.min(getWidth(), getHeight()) / 10f;
        float half = stroke / 2;
        paint.setStrokeWidth(stroke);
        // Insetting by half the stroke keeps the whole stroke inside the view; a non-square view
        // gives an ellipse.
        oval.set(half, half, getWidth() - half, getHeight() - half);
        paint.setColor(Color.DKGRAY);
        canvas.drawOval(oval, paint);
        paint.setColor(Color.CYAN);
        // -90 degrees is twelve o'clock; progress 25 of max 100 sweeps 90 degrees, clockwise to
        // three o'clock.
        canvas.drawArc(oval, -90, 360f * progress / max, false, paint);
    }
}
