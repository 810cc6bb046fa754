/*
 * Drives the play screen's controls against the running AudioPlayerService and checks the
 * ExoPlayer inside it. play() sets the validation flag, creates the service, opens PlayActivity
 * for category 1 and waits for MyActivity.player to play; tests then click views and compare
 * player state, saved preferences and icon resource ids. The tests cover play, pause, skip and
 * seek; saved repeat and shuffle; the service's answers to audio focus, noisy output and calls;
 * and the progress task stopping when the screen is destroyed.
 */
package com.zenromex.violonvaguitar;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Context;
import android.content.Intent;
import android.media.AudioManager;
import android.os.Handler;
import android.telephony.TelephonyManager;
import android.widget.ImageView;
import android.widget.SeekBar;
import android.widget.TextView;

import com.google.android.exoplayer2.Player;
import com.google.android.exoplayer2.SimpleExoPlayer;
import com.zenromex.violonvaguitar.Activities.MyActivity;
import com.zenromex.violonvaguitar.Activities.PlayActivity;
import com.zenromex.violonvaguitar.Entities.Category;
import com.zenromex.violonvaguitar.Utils.AdMobManager;
import com.zenromex.violonvaguitar.Utils.AudioPlayerService;
import com.zenromex.violonvaguitar.Utils.SharedKeys;
import com.zenromex.violonvaguitar.Utils.Utils;

import java.lang.reflect.Field;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowTelephonyManager;

import standin.Host;

public class ControlsTest extends Hosted {
    private AudioPlayerService service;
    private PlayActivity activity;

    private void play() {
        shared().setValidationValue(true);
        service = Host.createService(AudioPlayerService.class);
        open();
        // Waits up to 15 seconds of idling for the first song to start before any control is
        // touched.
        assertTrue(Host.idleUntil(() -> MyActivity.player != null && MyActivity.player.isPlaying(), 15000));
    }

    private void open() {
        activity = launch(PlayActivity.class, new Intent(app, PlayActivity.class)
                .putExtra("category", new Category("1", "Violin", "cats/c1.png")));
    }

    private SimpleExoPlayer exo() {
        // This returns null once the service has dropped its player, as after a full focus loss.
        return PlayTest.exoPlayer(service);
    }

    private void click(int id) {
        activity.findViewById(id).performClick();
    }

    private int icon(int id) {
        // Icons are compared by the resource id their drawable was created from, not by pixels.
        return shadowOf(((ImageView) activity.findViewById(id)).getDrawable()).getCreatedFromResId();
    }

    private String text(int id) {
        return ((TextView) activity.findViewById(id)).getText().toString();
    }

    private boolean pref(String key) {
        return new Utils().loadPreferencesBool(app, key);
    }

    private void seekTo(int progress) {
        SeekBar bar = activity.findViewById(R.id.mSeek_bar);
        bar.setProgress(progress);
        // setProgress alone does not seek; the seek happens in onStopTrackingTouch, as when a
        // finger lifts. The position must then be duration times progress over 100, within 2 ms: a
        // 3000 ms song at 10 lands at 300 ms.
        activity.onStopTrackingTouch(bar);
        assertEquals(exo().getDuration() * progress / 100, exo().getCurrentPosition(), 2);
    }

    @Test
    public void playPauseSkipAndSeek() {
        play();
        click(R.id.mLayout_play);
        idle(300);
        assertFalse(exo().getPlayWhenReady());
        assertEquals(R.drawable.btn_play, icon(R.id.mPlay_icon));
        click(R.id.mLayout_play);
        assertTrue(Host.idleUntil(() -> exo().isPlaying(), 3000));
        assertEquals(R.drawable.btn_pause, icon(R.id.mPlay_icon));

        // Every 7th press of next or previous asks for an interstitial; none loads, the skip still happens once.
        MyActivity.adMobManager = AdMobManager.getInstance(app);
        // Five presses of next and two of previous give a net move of three windows.
        int start = exo().getCurrentWindowIndex();
        int[] presses = {R.id.mLayout_next, R.id.mLayout_next, R.id.mLayout_next, R.id.mLayout_previous,
                R.id.mLayout_next, R.id.mLayout_previous, R.id.mLayout_next};
        for (int id : presses) click(id);
        // The seventh press asks for an interstitial that never loads, yet it still skips once, so
        // the index ends at start plus 3.
        assertEquals(start + 3, exo().getCurrentWindowIndex());
        // Song titles count from 1 while window indexes count from 0, so window start plus 3 shows
        // piece start plus 4.
        assertEquals("Violin Piece " + (start + 4), text(R.id.mName_song));
        // The press after the ad request skips normally.
        click(R.id.mLayout_next);
        assertEquals(start + 4, exo().getCurrentWindowIndex());
        // The arrow and option icons act as the areas they sit in.
        click(R.id.mNext);
        assertEquals(start + 5, exo().getCurrentWindowIndex());
        // Repeat is turned on and back off, so the seeks below run with repeat off.
        click(R.id.mBtn_repeat);
        assertEquals(Player.REPEAT_MODE_ONE, exo().getRepeatMode());
        click(R.id.mBtn_repeat);

        // ExoPlayer reports an unknown duration as a negative value, so the test waits for a
        // positive one before computing a seek target.
        assertTrue(Host.idleUntil(() -> exo().isPlaying() && exo().getDuration() > 0, 3000));
        seekTo(10);
        idle(300);
        click(R.id.mLayout_play);
        idle(300);
        // This seek happens while paused; the time label and the bar must follow it without
        // playback.
        seekTo(70);
        idle(300);
        assertEquals("0:01", text(R.id.mStart_time));
        assertEquals(70, ((SeekBar) activity.findViewById(R.id.mSeek_bar)).getProgress(), 1f);
        // Playing on goes on from where the seek bar was put while paused.
        click(R.id.mLayout_play);
        // Resuming keeps the paused seek: the position is at least 70 percent of the duration,
        // less the 2 ms tolerance.
        assertTrue(exo().getCurrentPosition() >= exo().getDuration() * 70 / 100 - 2);
    }

    @Test
    public void repeatAndShuffleAreSavedAppliedAndShownAgain() {
        play();
        // Each tap stores the preference, changes the player's mode and swaps the icon to its
        // active or inactive drawable.
        click(R.id.mLayout_repeat);
        assertTrue(pref(SharedKeys.IS_REPEAT));
        assertEquals(Player.REPEAT_MODE_ONE, exo().getRepeatMode());
        assertEquals(R.drawable.btn_repeat_ac, icon(R.id.mBtn_repeat));
        click(R.id.mLayout_repeat);
        assertFalse(pref(SharedKeys.IS_REPEAT));
        assertEquals(Player.REPEAT_MODE_OFF, exo().getRepeatMode());
        click(R.id.mLayout_shuffle);
        assertTrue(pref(SharedKeys.IS_SHUFFLE));
        assertTrue(exo().getShuffleModeEnabled());
        assertEquals(R.drawable.btn_shuffle_ac, icon(R.id.mBtn_shuffle));

        // The reopened screen shows the saved shuffle as on and repeat as off, and the player
        // keeps shuffle enabled.
        open();
        idle(1000);
        assertEquals(R.drawable.btn_shuffle_ac, icon(R.id.mBtn_shuffle));
        assertEquals(R.drawable.btn_repeat_de, icon(R.id.mBtn_repeat));
        assertTrue(exo().getShuffleModeEnabled());

        // With both on, a reopened screen shows repeat on and shuffle off; each first tap turns what it shows.
        click(R.id.mLayout_repeat);
        // Both preferences are now true when the screen is opened again.
        open();
        idle(1000);
        assertEquals(R.drawable.btn_repeat_ac, icon(R.id.mBtn_repeat));
        assertEquals(R.drawable.btn_shuffle_de, icon(R.id.mBtn_shuffle));
        // The first repeat tap turns off what the screen showed, so the stored value becomes
        // false.
        click(R.id.mLayout_repeat);
        assertFalse(pref(SharedKeys.IS_REPEAT));
        assertEquals(R.drawable.btn_repeat_de, icon(R.id.mBtn_repeat));
        // Shuffle was already stored as true, so this tap leaves it true while the icon moves from
        // off to on.
        click(R.id.mLayout_shuffle);
        assertTrue(pref(SharedKeys.IS_SHUFFLE));
        assertEquals(R.drawable.btn_shuffle_ac, icon(R.id.mBtn_shuffle));
    }

    @Test
    public void serviceYieldsToFocusLossNoisyOutputAndCalls() {
        play();
        // The listener is the one from the service's last audio-focus request, so calling it acts
        // as the system would.
        AudioManager.OnAudioFocusChangeListener focus =
                shadowOf((AudioManager) app.getSystemService(Context.AUDIO_SERVICE)).getLastAudioFocusRequest().listener;
        // Ducking lowers the volume to 0.1 but keeps playing; regaining focus restores full
        // volume.
        focus.onAudioFocusChange(AudioManager.AUDIOFOCUS_LOSS_TRANSIENT_CAN_DUCK);
        assertEquals(0.1f, exo().getVolume(), 1e-6);
        assertTrue(exo().getPlayWhenReady());
        focus.onAudioFocusChange(AudioManager.AUDIOFOCUS_GAIN);
        assertEquals(1f, exo().getVolume(), 1e-6);
        // A transient loss pauses, and the next gain starts playback again.
        focus.onAudioFocusChange(AudioManager.AUDIOFOCUS_LOSS_TRANSIENT);
        assertFalse(exo().getPlayWhenReady());
        focus.onAudioFocusChange(AudioManager.AUDIOFOCUS_GAIN);
        assertTrue(Host.idleUntil(() -> exo().isPlaying(), 3000));

        // A becoming-noisy broadcast pauses without any later resume; only the play tap starts it
        // again.
        app.sendBroadcast(new Intent(AudioManager.ACTION_AUDIO_BECOMING_NOISY));
        idle(300);
        assertFalse(exo().getPlayWhenReady());
        click(R.id.mLayout_play);
        assertTrue(Host.idleUntil(() -> exo().isPlaying(), 3000));

        ShadowTelephonyManager phone = shadowOf((TelephonyManager) app.getSystemService(Context.TELEPHONY_SERVICE));
        // A ringing call pauses playback.
        phone.setCallState(TelephonyManager.CALL_STATE_RINGING);
        idle(300);
        assertFalse(exo().getPlayWhenReady());
        // Going off hook and then idle resumes playback that the call paused.
        phone.setCallState(TelephonyManager.CALL_STATE_OFFHOOK);
        phone.setCallState(TelephonyManager.CALL_STATE_IDLE);
        assertTrue(Host.idleUntil(() -> exo().isPlaying(), 3000));
        // A song the user paused stays paused through a call.
        click(R.id.mLayout_play);
        // Ringing then idle right away must not resume a song paused by the user before the call.
        phone.setCallState(TelephonyManager.CALL_STATE_RINGING);
        phone.setCallState(TelephonyManager.CALL_STATE_IDLE);
        idle(300);
        assertFalse(exo().getPlayWhenReady());
        click(R.id.mLayout_play);

        // A permanent focus loss drops the service's ExoPlayer, so exo() is null and the service
        // reports not playing.
        focus.onAudioFocusChange(AudioManager.AUDIOFOCUS_LOSS);
        assertNull(exo());
        assertFalse(service.isPlaying());
        // After that, a transient loss followed by a gain still brings playback back within 5
        // seconds.
        focus.onAudioFocusChange(AudioManager.AUDIOFOCUS_LOSS_TRANSIENT);
        focus.onAudioFocusChange(AudioManager.AUDIOFOCUS_GAIN);
        assertTrue(Host.idleUntil(() -> service.isPlaying(), 5000));
    }

    @Test
    public void leavingTheScreenStopsItsProgressUpdates() throws Exception {
        shared().setValidationValue(true);
        Host.createService(AudioPlayerService.class);
        // An ActivityController is used here so the test can drive pause, stop and destroy itself.
        ActivityController<PlayActivity> screen = Robolectric.buildActivity(PlayActivity.class, new Intent(app, PlayActivity.class)
                .putExtra("category", new Category("1", "Violin", "cats/c1.png"))).setup();
        assertTrue(Host.idleUntil(() -> MyActivity.player != null && MyActivity.player.isPlaying(), 15000));
        // Reflection reads the private mHandler and mUpdateTimeTask fields, so the test depends on
        // those names.
        Field handler = PlayActivity.class.getDeclaredField("mHandler");
        Field update = PlayActivity.class.getDeclaredField("mUpdateTimeTask");
        handler.setAccessible(true);
        update.setAccessible(true);
        Handler updates = (Handler) handler.get(screen.get());
        // While the song plays, the progress task is queued on the screen's handler.
        assertTrue(updates.hasCallbacks((Runnable) update.get(screen.get())));
        // After pause, stop and destroy, the same handler must hold no callback for that task.
        screen.pause().stop().destroy();
        assertFalse(updates.hasCallbacks((Runnable) update.get(screen.get())));
    }
}
