/*
 * Drives the play screen and the audio service together under Robolectric. Each test turns the
 * validation flag on or off, creates the service through Host so that starts and binds reach it as
 * the clock moves, and launches a play or home screen with a category. It then polls until the
 * static MyActivity.player reports a song. Results are read from three places: the player's active
 * song, the ExoPlayer inside the service (reached by reflection) and the text and image views of
 * the screen. Catalog answers come from the local server's data, which a test can rewrite with
 * setData before launching.
 */
package com.zenromex.violonvaguitar;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.widget.ImageView;
import android.widget.TextView;

import androidx.recyclerview.widget.RecyclerView;

import com.google.android.exoplayer2.SimpleExoPlayer;
import com.zenromex.violonvaguitar.Activities.HomeActivity;
import com.zenromex.violonvaguitar.Activities.MyActivity;
import com.zenromex.violonvaguitar.Activities.PlayActivity;
import com.zenromex.violonvaguitar.Entities.Category;
import com.zenromex.violonvaguitar.Utils.AudioPlayerService;
import com.zenromex.violonvaguitar.Utils.StorageUtil;

import java.lang.reflect.Field;
import java.nio.file.Files;

import org.junit.Test;

import standin.Host;

public class PlayTest extends Hosted {

    /**
     * Reads the service's private "player" field by reflection, so tests can check the ExoPlayer's
     * window index, timeline and audio session; VisualizerTest uses it too. A renamed field turns
     * into an AssertionError instead of a silent pass.
     */
    static SimpleExoPlayer exoPlayer(AudioPlayerService service) {
        try {
            Field field = AudioPlayerService.class.getDeclaredField("player");
            field.setAccessible(true);
            return (SimpleExoPlayer) field.get(service);
        } catch (ReflectiveOperationException e) {
            throw new AssertionError(e);
        }
    }

    @Test
    public void categoryPlaysFromItsFirstSongAndFetchesTheNextPage() throws Exception {
        shared().setValidationValue(true);
        // The service has to exist before the launch, because Host.step() hands start intents and
        // bind connections to a service only once createService has recorded one.
        AudioPlayerService service = Host.createService(AudioPlayerService.class);
        PlayActivity activity = launch(PlayActivity.class, new Intent(app, PlayActivity.class)
                .putExtra("category", new Category("1", "Violin", "cats/c1.png")));
        // idleUntil moves the clock in 100 ms steps, for at most 15 s of simulated time; player is
        // a static on MyActivity, so every screen sees the same one.
        assertTrue(Host.idleUntil(() -> MyActivity.player != null && MyActivity.player.isPlaying(), 15000));
        // The extra second lets main-looper work posted after playback starts (view updates) run
        // before the views are read.
        idle(1000);
        assertEquals("101", MyActivity.player.getActiveSong().getId());
        assertEquals(0, exoPlayer(service).getCurrentWindowIndex());
        assertEquals("Violin Piece 1", ((TextView) activity.findViewById(R.id.mName_song)).getText().toString());
        assertEquals("Anna Strand", ((TextView) activity.findViewById(R.id.mArtist_song)).getText().toString());
        // With the timer rules checked in RulesTest, "0:01" means the first song lasts at least
        // 1000 ms and under 2000 ms.
        assertEquals("0:01", ((TextView) activity.findViewById(R.id.mEnd_time)).getText().toString());
        assertNotNull(((ImageView) activity.findViewById(R.id.mIcon_song)).getDrawable());
        // The category's first page fills the timeline with 15 windows.
        assertEquals(15, exoPlayer(service).getCurrentTimeline().getWindowCount());

        // Fourteen skips move from window 0 to window 14, the last of the first page; the timeline
        // must then grow to 18, that is, three more songs fetched once the end is reached.
        for (int i = 0; i < 14; i++) service.skipToNext();
        assertTrue(Host.idleUntil(() -> exoPlayer(service).getCurrentTimeline().getWindowCount() == 18, 15000));
    }

    @Test
    public void aSecondCategoryOpenedWhileOnePlaysShowsItsOwnFirstSong() throws Exception {
        shared().setValidationValue(true);
        Host.createService(AudioPlayerService.class);
        HomeActivity home = launch(HomeActivity.class, new Intent(app, HomeActivity.class));
        RecyclerView grid = home.findViewById(R.id.mRecycler_category);
        // Five bound children mean the home grid has all its category tiles.
        assertTrue(Host.idleUntil(() -> grid.getChildCount() == 5, 10000));
        grid.findViewHolderForAdapterPosition(1).itemView.performClick();
        follow();
        assertTrue(Host.idleUntil(() -> MyActivity.player != null && MyActivity.player.isPlaying(), 15000));

        // The second tile is tapped while the first category is still playing; the shared player
        // must switch to song 119, the first song of that category.
        grid.findViewHolderForAdapterPosition(2).itemView.performClick();
        PlayActivity second = (PlayActivity) follow();
        assertTrue(Host.idleUntil(() -> "119".equals(MyActivity.player.getActiveSong().getId()), 15000));
        idle(1000);
        assertEquals("Guitar Tune 1", ((TextView) second.findViewById(R.id.mName_song)).getText().toString());
        assertEquals("David Moreno", ((TextView) second.findViewById(R.id.mArtist_song)).getText().toString());
    }

    @Test
    public void aSongWhoseFileIsMissingIsPassedForTheNext() throws Exception {
        // replaceFirst takes a regex, where each "." also matches a literal dot, so only the first
        // song's file path changes and that song has no file on the server.
        String songs = new String(Files.readAllBytes(data.resolve("catalog/songs.json")), "UTF-8");
        setData("catalog/songs.json", songs.replaceFirst("files/s1.mp3", "files/missing.mp3"));
        shared().setValidationValue(true);
        AudioPlayerService service = Host.createService(AudioPlayerService.class);
        PlayActivity activity = launch(PlayActivity.class, new Intent(app, PlayActivity.class)
                .putExtra("category", new Category("1", "Violin", "cats/c1.png")));
        assertTrue(Host.idleUntil(() -> MyActivity.player != null && MyActivity.player.isPlaying(), 15000));
        // Playback settles on window 1 (song 102), because window 0 cannot load.
        assertEquals(1, exoPlayer(service).getCurrentWindowIndex());
        assertEquals("102", MyActivity.player.getActiveSong().getId());
        assertEquals("Violin Piece 2", ((TextView) activity.findViewById(R.id.mName_song)).getText().toString());
    }

    @Test
    public void randomWithoutValidationFetchesTheDomesticListAndShowsRemoteCovers() throws Exception {
        shared().setValidationValue(false);
        Host.createService(AudioPlayerService.class);
        PlayActivity activity = launch(PlayActivity.class, new Intent(app, PlayActivity.class)
                .putExtra("category", new Category("4", "Random", "cats/c4.png")));
        // StorageUtil reads the playlist that the screen stores, so polling it shows when the list
        // was fetched without validation.
        StorageUtil storage = new StorageUtil(app);
        assertTrue(Host.idleUntil(() -> storage.loadSong() != null && !storage.loadSong().isEmpty(), 10000));
        assertEquals("101", storage.loadSong().get(0).getId());
        assertTrue(Host.idleUntil(() -> MyActivity.player != null && MyActivity.player.getActiveSong() != null, 10000));
        idle(2000);
        // Play (its songs hold no local path) shows the cover again, from the song's address.
        activity.findViewById(R.id.mLayout_play).performClick();
        ImageView cover = activity.findViewById(R.id.mIcon_song);
        // getCreatedFromResId gives the resource a drawable was made from; any value but
        // R.drawable.thumbnail means the placeholder was replaced.
        assertTrue(Host.idleUntil(() -> shadowOf(cover.getDrawable()).getCreatedFromResId() != R.drawable.thumbnail, 5000));
    }
}
