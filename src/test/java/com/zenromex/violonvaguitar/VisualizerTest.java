/*
 * Checks that the play screen's CircleBarVisualizer attaches an Android Visualizer to the
 * ExoPlayer's audio session, but only once RECORD_AUDIO is granted, and that captured waveform
 * bytes reach the view and can be drawn. DeviceVisualizer shadows Visualizer to give a capture
 * range and rate and to record the session it was made for. play() starts the service and the
 * Violin category and waits for playback; field() reads BaseVisualizer's private members from the
 * view.
 */
package com.zenromex.violonvaguitar;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.media.audiofx.Visualizer;
import android.os.Parcel;
import android.view.View;

import com.zenromex.violonvaguitar.Activities.MyActivity;
import com.zenromex.violonvaguitar.Activities.PlayActivity;
import com.zenromex.violonvaguitar.Entities.Category;
import com.zenromex.violonvaguitar.Utils.AudioPlayerService;
import com.zenromex.violonvaguitar.Visualizer.BaseVisualizer;
import com.zenromex.violonvaguitar.Visualizer.CircleBarVisualizer;

import java.lang.reflect.Field;

import org.junit.Test;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.shadow.api.Shadow;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowVisualizer;

import standin.Host;

/**
 * Registers the shadow for every Visualizer made during these tests.
 */
@Config(shadows = VisualizerTest.DeviceVisualizer.class)
public class VisualizerTest extends Hosted {
    /** A device's capture range and rate, and the session each Visualizer is made for. */
    @Implements(Visualizer.class)
    public static class DeviceVisualizer extends ShadowVisualizer {
        /**
         * Set in native_setup; it stays 0 until a Visualizer is built.
         */
        int session;

        @Implementation
        protected static int[] getCaptureSizeRange() {
            // The waveform check passes only if the view captures 1024 bytes, the top of this
            // range, since the source copies just as many bytes as the buffer holds.
            return new int[]{128, 1024};
        }

        @Implementation
        protected static int getMaxCaptureRate() {
            return 20000;
        }

        /**
         * Returning SUCCESS lets the Visualizer constructor finish, and the session argument is
         * kept for capturing() to compare.
         */
        @Implementation
        protected int native_setup(Object self, int audioSession, int[] id, Parcel attribution) {
            session = audioSession;
            return Visualizer.SUCCESS;
        }
    }

    private AudioPlayerService service;
    private PlayActivity activity;
    private CircleBarVisualizer view;

    private void play() {
        shared().setValidationValue(true);
        service = Host.createService(AudioPlayerService.class);
        activity = launch(PlayActivity.class, new Intent(app, PlayActivity.class)
                .putExtra("category", new Category("1", "Violin", "cats/c1.png")));
        view = activity.findViewById(R.id.mVisualizer);
        assertTrue(Host.idleUntil(() -> MyActivity.player != null && MyActivity.player.isPlaying(), 15000));
        idle(300);
    }

    private Object field(String name) throws Exception {
        Field field = BaseVisualizer.class.getDeclaredField(name);
        field.setAccessible(true);
        return field.get(view);
    }

    /**
     * Passes only with an enabled Visualizer built for a real session (above 0) that is the
     * ExoPlayer's own session.
     */
    private DeviceVisualizer capturing() throws Exception {
        Visualizer visualizer = (Visualizer) field("visualizer");
        assertTrue(visualizer.getEnabled());
        DeviceVisualizer shadow = Shadow.extract(visualizer);
        assertTrue(shadow.session > 0);
        assertEquals(PlayTest.exoPlayer(service).getAudioSessionId(), shadow.session);
        return shadow;
    }

    @Test
    public void playScreenDrawsThePlayingSessionsWaveform() throws Exception {
        shadowOf(app).grantPermissions(Manifest.permission.RECORD_AUDIO);
        play();
        DeviceVisualizer shadow = capturing();
        byte[] wave = new byte[1024];
        // The cast to byte wraps: i = 37 gives 259, which is stored as 3.
        for (int i = 0; i < wave.length; i++) wave[i] = (byte) (i * 7);
        shadow.setSource(new ShadowVisualizer.VisualizerSource() {
            @Override
            public int getWaveForm(byte[] bytes) {
                System.arraycopy(wave, 0, bytes, 0, bytes.length);
                return Visualizer.SUCCESS;
            }
        });
        // The capture delivers the waveform to the view's listener, which must keep it unchanged
        // in its "bytes" field.
        shadow.triggerDataCapture();
        assertArrayEquals(wave, (byte[]) field("bytes"));
        // Measuring, laying out and drawing at 400 by 400 px asserts nothing; the test fails only
        // if drawing with real bytes throws.
        view.measure(View.MeasureSpec.makeMeasureSpec(400, View.MeasureSpec.EXACTLY),
                View.MeasureSpec.makeMeasureSpec(400, View.MeasureSpec.EXACTLY));
        view.layout(0, 0, 400, 400);
        view.draw(new Canvas(Bitmap.createBitmap(400, 400, Bitmap.Config.ARGB_8888)));
    }

    @Test
    public void withoutRecordPermissionTheScreenAsksAndStartsOnGrant() throws Exception {
        // Without the grant, the screen asks for exactly RECORD_AUDIO and builds no Visualizer.
        play();
        ShadowActivity.PermissionsRequest asked = shadowOf(activity).getLastRequestedPermission();
        assertArrayEquals(new String[]{Manifest.permission.RECORD_AUDIO}, asked.requestedPermissions);
        assertNull(field("visualizer"));
        shadowOf(app).grantPermissions(Manifest.permission.RECORD_AUDIO);
        // Robolectric records the request but sends no answer, so the test delivers the grant
        // itself; capture must then start on the playing session.
        activity.onRequestPermissionsResult(asked.requestCode, asked.requestedPermissions,
                new int[]{PackageManager.PERMISSION_GRANTED});
        idle(300);
        capturing();
    }
}
