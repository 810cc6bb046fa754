/*
 * Base for views that redraw from an audio session's waveform. Each constructor runs setUp, which
 * makes a paint in the current color and then calls the subclass's init. setPlayer attaches an
 * android.media.audiofx.Visualizer whose waveform callback stores the newest capture in bytes and
 * invalidates the view, leaving the drawing to subclasses. The visualizer is released when a new
 * session replaces it and when the view leaves its window.
 */
package com.zenromex.violonvaguitar.Visualizer;

import android.content.Context;
import android.graphics.Color;
import android.graphics.Paint;
import android.media.audiofx.Visualizer;
import android.util.AttributeSet;
import android.view.View;

/**
 * A view that draws the waveform of an audio session, captured through
 * android.media.audiofx.Visualizer into bytes.
 */
public abstract class BaseVisualizer extends View {
    /**
     * Null until the first waveform capture arrives, so drawing code may see null.
     */
    protected byte[] bytes;
    protected Paint paint;
    protected int color = Color.WHITE;
    protected Visualizer visualizer;

    public BaseVisualizer(Context context) {
        super(context);
        setUp();
    }

    public BaseVisualizer(Context context, AttributeSet attrs) {
        super(context, attrs);
        setUp();
    }

    public BaseVisualizer(Context context, AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
        setUp();
    }

    private void setUp() {
        paint = new Paint();
        paint.setColor(color);
        // init runs inside the View constructor, before the subclass's own field initializers, so
        // a subclass field that has an initializer would overwrite anything init put in it.
        init();
    }

    protected abstract void init();

    /**
     * Captures the waveform of that audio session at the largest capture size, redrawing on each
     * capture.
     */
    public void setPlayer(int audioSessionId) {
        // Without this release, the visualizer of an earlier session would stay attached when
        // setPlayer is called again.
        if (visualizer != null) visualizer.release();
        visualizer = new Visualizer(audioSessionId);
        // The capture size can only be changed while the visualizer is disabled, so it is enabled
        // again only after setup.
        visualizer.setEnabled(false);
        visualizer.setCaptureSize(Visualizer.getCaptureSizeRange()[1]);
        // Captures at half the maximum rate; the two flags ask for waveform data and not FFT data,
        // so the FFT callback is left empty.
        visualizer.setDataCaptureListener(new Visualizer.OnDataCaptureListener() {
            @Override
            public void onWaveFormDataCapture(Visualizer visualizer, byte[] waveform, int samplingRate) {
                bytes = waveform;
                invalidate();
            }

            @Override
            public void onFftDataCapture(Visualizer visualizer, byte[] fft, int samplingRate) {
            }
        }, Visualizer.getMaxCaptureRate() / 2, true, false);
        visualizer.setEnabled(true);
    }

    @Override
    protected void onDetachedFromWindow() {
        super.onDetachedFromWindow();
        // Nulling it after release keeps a later setPlayer from releasing the same visualizer a
        // second time.
        if (visualizer != null) visualizer.release();
        visualizer = null;
    }
}
