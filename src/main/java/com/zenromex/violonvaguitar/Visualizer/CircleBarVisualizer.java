/*
 * Draws a circle with 120 radial bars that point outward. Each bar's length comes from the
 * inherited byte buffer. The radius and bar stroke width are fixed on the first draw, using the
 * radius value -1 set in init as a marker.
 */
package com.zenromex.violonvaguitar.Visualizer;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.util.AttributeSet;

public class CircleBarVisualizer extends BaseVisualizer {

    private float[] points;
    private int radius;
    private Paint circlePaint;

    public CircleBarVisualizer(Context context) {
        super(context);
    }

    public CircleBarVisualizer(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    public CircleBarVisualizer(Context context, AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
    }

    @Override
    protected void init() {
        paint.setStyle(Paint.Style.STROKE);
        circlePaint = new Paint();
        radius = -1;
    }

    @Override
    protected void onDraw(Canvas canvas) {

        if (radius == -1) {
            radius = getHeight() < getWidth() ? getHeight() : getWidth();
            // Radius is 75% of the smaller side, halved: a 400×800 view gives 400*0.75/2 = 150,
            // and a circumference of about 942, so the stroke is about 7.85 px, letting 120 bars
            // fill the ring.
            radius = (int) (radius * 0.75 / 2);
            double circumference = (radius * 2 * Math.PI);
            paint.setStrokeWidth((float) (circumference / 120));
            circlePaint.setStyle(Paint.Style.STROKE);
            circlePaint.setStrokeWidth(4);
        }

        circlePaint.setColor(color);

        canvas.drawCircle(
                getWidth() / 2,
                getHeight() / 2,
                radius,
                circlePaint);

        if (bytes != null) {

            // The buffer is reallocated only when too small; the loop fills the first 480 floats,
            // 4 per bar.
            if (points == null || points.length < bytes.length * 4) {
                points = new float[bytes.length * 4];
            }

            // 120 bars spaced 3 degrees apart around the circle
            for (int i = 0; i < 120; i++) {
                // Samples every 8.5th byte, rounded up; bar 119 reads index ceil(1011.5) = 1012,
                // so at least 1013 bytes are needed.
                int newPos = (int) Math.ceil((i * 8.5));
                double angle = i * 3;
                // Quieter bytes give longer bars: with height 800, byte 0 gives 128*200/128 = 200,
                // byte 64 gives 100, and byte -128 gives 0.
                int down = (-Math.abs(bytes[newPos]) + 128) * (getHeight() / 4) / 128;

                points[i * 4] = (float) (getWidth() / 2 + radius * Math.cos(Math.toRadians(angle)));
                points[i * 4 + 1] = (float) (getHeight() / 2 + radius * Math.sin(Math.toRadians(angle)));
                points[i * 4 + 2] = (float) (getWidth() / 2 + (radius + down) * Math.cos(Math.toRadians(angle)));
                points[i * 4 + 3] = (float) (getHeight() / 2 + (radius + down) * Math.sin(Math.toRadians(angle)));
            }

            canvas.drawLines(points, paint);
        }

        super.onDraw(canvas);
    }
}
