/*
 * Tests PlayListActivity in both of its modes. With the validation flag true it lists songs
 * downloaded into app storage and the database. With the flag false it asks for the storage
 * permission and lists the device's MediaStore audio, served by the Media provider. A tap starts
 * PlayActivity with the song list and index; the tests follow that intent, create
 * AudioPlayerService and wait for the player to play the expected URI. Further tests cover the
 * double-back exit with its periodic rating dialog and a list played to its end.
 */
package com.zenromex.violonvaguitar;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Activity;
import android.app.Application;
import android.app.Dialog;
import android.content.ContentProvider;
import android.content.ContentUris;
import android.content.ContentValues;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.database.Cursor;
import android.database.MatrixCursor;
import android.net.Uri;
import android.os.ParcelFileDescriptor;
import android.provider.MediaStore;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.RatingBar;
import android.widget.Spinner;
import android.widget.TextView;

import androidx.recyclerview.widget.RecyclerView;

import com.google.android.gms.ads.AdSize;
import com.google.android.gms.ads.AdView;
import com.zenromex.violonvaguitar.Activities.MyActivity;
import com.zenromex.violonvaguitar.Activities.PlayActivity;
import com.zenromex.violonvaguitar.Activities.PlayListActivity;
import com.zenromex.violonvaguitar.Cache.DBAdapter;
import com.zenromex.violonvaguitar.Entities.Category;
import com.zenromex.violonvaguitar.Entities.Song;
import com.zenromex.violonvaguitar.Utils.AudioPlayerService;
import com.zenromex.violonvaguitar.Utils.SharedKeys;
import com.zenromex.violonvaguitar.Utils.Utils;

import java.io.File;
import java.io.FileNotFoundException;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.StandardCopyOption;
import java.util.ArrayList;
import java.util.List;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.shadows.ShadowDialog;

import standin.Host;

public class PlayListTest extends Hosted {

    /** The device's MediaStore: two tracks (albums 5 and 6, art only for 5), inserts and files. */
    public static class Media extends ContentProvider {
        /**
         * Every ContentValues passed to insert, in order; its size also gives the id in the URI
         * that insert returns.
         */
        static final List<ContentValues> inserted = new ArrayList<>();
        /**
         * The file that openFile opens for any URI.
         */
        static File track;
        /**
         * Path returned as album_art for album 5.
         */
        static String art;

        @Override public boolean onCreate() { return true; }

        @Override public Cursor query(Uri uri, String[] p, String sel, String[] args, String order) {
            // Album lookups are answered from the first selection argument: album 5 gets one row
            // with the art path, and any other id gets an empty cursor, so track 8 has no art.
            // This needs a non-null args array.
            if (uri.getPath().startsWith("/external/audio/albums")) {
                MatrixCursor c = new MatrixCursor(new String[]{"_id", "album_art"});
                if (args[0].equals("5")) c.addRow(new Object[]{5, art});
                return c;
            }
            // Any other query returns the same two tracks, ignoring projection, selection and
            // order.
            MatrixCursor c = new MatrixCursor(new String[]{"_id", "title", "artist", "album_id"});
            c.addRow(new Object[]{7, "Night Song", "Device Artist", 5});
            c.addRow(new Object[]{8, "Day Song", "Other Artist", 6});
            return c;
        }

        @Override public String getType(Uri uri) { return "audio/mpeg"; }

        @Override public Uri insert(Uri uri, ContentValues values) {
            inserted.add(values);
            // Returned ids count up 1, 2, … in insert order.
            return ContentUris.withAppendedId(uri, inserted.size());
        }

        @Override public int delete(Uri uri, String s, String[] a) { return 0; }

        @Override public int update(Uri uri, ContentValues v, String s, String[] a) { return 0; }

        @Override public ParcelFileDescriptor openFile(Uri uri, String mode) throws FileNotFoundException {
            // Every URI opens the same copied track read-only, so playing any content URI streams
            // that file.
            return ParcelFileDescriptor.open(track, ParcelFileDescriptor.MODE_READ_ONLY);
        }
    }

    /**
     * Clears the inserts left by an earlier test, copies a track and a cover into the cache dir,
     * and registers Media under the "media" authority, which MediaStore content URIs use.
     */
    static void setUpMedia(Application app, Path data) throws Exception {
        Media.inserted.clear();
        Media.track = new File(app.getCacheDir(), "track.mp3");
        Files.copy(data.resolve("files/files/s2.mp3"), Media.track.toPath(), StandardCopyOption.REPLACE_EXISTING);
        File art = new File(app.getCacheDir(), "art5.png");
        Files.copy(data.resolve("files/covers/c2.png"), art.toPath(), StandardCopyOption.REPLACE_EXISTING);
        Media.art = art.getPath();
        Robolectric.setupContentProvider(Media.class, "media");
    }

    /** A song as PlayActivity's download leaves it: files <id>.mp3 and <id>.png, and its row. */
    static Song download(Application app, Path data, String id, String name, int n) throws Exception {
        // Both files are named after the song id in the app's files dir, and the copied sample is
        // chosen by n.
        File mp3 = new File(app.getFilesDir(), id + ".mp3"), png = new File(app.getFilesDir(), id + ".png");
        Files.copy(data.resolve("files/files/s" + n + ".mp3"), mp3.toPath(), StandardCopyOption.REPLACE_EXISTING);
        Files.copy(data.resolve("files/covers/c" + n + ".png"), png.toPath(), StandardCopyOption.REPLACE_EXISTING);
        Song song = new Song();
        song.setId(id);
        song.setName(name);
        song.setArtist("Anna Strand");
        song.setUrl(mp3.getPath());
        song.setThumbnail(png.getPath());
        // The database row is what makes the song show in the downloads list.
        DBAdapter.getInstance(app).insertSong(app, song);
        return song;
    }

    static RecyclerView list(PlayListActivity activity) {
        // The idle comes first so that loading and layout finish before the list is returned.
        idle(300);
        return activity.findViewById(R.id.mRecycler_playlist);
    }

    /**
     * A user's pick in a song menu. (Robolectric's setSelection(int) also calls the listener with
     * a null view, which no device does; the two-argument form selects as the popup's pick does.)
     */
    static void pick(Spinner spinner, int index) {
        // A down event reaches the spinner before the selection, as with a real tap.
        spinner.dispatchTouchEvent(MotionEvent.obtain(0, 0, MotionEvent.ACTION_DOWN, 0, 0, 0));
        spinner.setSelection(index, false);
        idle(300);
    }

    static boolean shows(View view, String text) {
        // Depth-first search for a TextView whose whole text equals the given string; partial
        // matches do not count.
        if (view instanceof TextView && text.equals(((TextView) view).getText().toString())) return true;
        if (view instanceof ViewGroup)
            for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++)
                if (shows(((ViewGroup) view).getChildAt(i), text)) return true;
        return false;
    }

    private Intent next() {
        return shadowOf(app).getNextStartedActivity();
    }

    @Test
    public void downloadsListPlaysTheTappedSongWithAnInterstitialEverySecondTap() throws Exception {
        shared().setValidationValue(true);
        // With no downloads the list is hidden and the no-data text is shown.
        PlayListActivity empty = launch(PlayListActivity.class, new Intent(app, PlayListActivity.class));
        assertEquals(View.GONE, list(empty).getVisibility());
        assertEquals(View.VISIBLE, empty.findViewById(R.id.mText_noData).getVisibility());

        download(app, data, "101", "Violin Piece 1", 1);
        Song second = download(app, data, "102", "Violin Piece 2", 2);
        // A fresh launch reads the two songs that were just inserted.
        PlayListActivity activity = launch(PlayListActivity.class, new Intent(app, PlayListActivity.class));
        RecyclerView rv = list(activity);
        assertEquals(View.VISIBLE, rv.getVisibility());
        assertEquals(View.GONE, activity.findViewById(R.id.mText_noData).getVisibility());
        assertEquals(2, rv.getAdapter().getItemCount());
        assertTrue(shows(rv.getChildAt(1), "Violin Piece 2"));

        rv.getChildAt(0).performClick();
        // The first tap opens the player directly with index 0 and sets the SPLASH_AD counter to
        // 1.
        assertEquals(0, next().getIntExtra("song_index", -1));
        assertEquals(1, Utils.loadPreferencesInt(app, SharedKeys.SPLASH_AD));
        // The second tap goes through the interstitial (none loaded here), then opens.
        rv.getChildAt(1).performClick();
        idle(200);
        // The counter has reached 2, so the second tap went through the interstitial path.
        assertEquals(2, Utils.loadPreferencesInt(app, SharedKeys.SPLASH_AD));

        // The service is created before the screen is followed, so the test can read its ExoPlayer
        // afterwards.
        AudioPlayerService service = Host.createService(AudioPlayerService.class);
        // peek leaves the intent queued, so follow() can still take it.
        Intent play = shadowOf(app).peekNextStartedActivity();
        assertEquals(1, play.getIntExtra("song_index", -1));
        assertEquals(2, ((ArrayList<?>) play.getSerializableExtra("Songs")).size());
        follow();
        assertTrue(Host.idleUntil(() -> MyActivity.player != null && MyActivity.player.isPlaying(), 15000));
        assertEquals("102", MyActivity.player.getActiveSong().getId());
        // The player must be playing the downloaded file path, parsed as a Uri.
        assertEquals(Uri.parse(second.getUrl()),
                PlayTest.exoPlayer(service).getCurrentMediaItem().playbackProperties.uri);
    }

    @Test
    public void aDownloadsRowAtThePlayingSongsIndexPlaysTheTappedSong() throws Exception {
        shared().setValidationValue(true);
        // A category screen starts streaming first, so a song is already playing when the list is
        // tapped.
        AudioPlayerService service = Host.createService(AudioPlayerService.class);
        launch(PlayActivity.class, new Intent(app, PlayActivity.class)
                .putExtra("category", new Category("1", "Violin", "cats/c1.png")));
        assertTrue(Host.idleUntil(() -> MyActivity.player != null && MyActivity.player.isPlaying(), 15000));
        // The single download sits at row 0; its tap must switch playback to song 301 although a
        // song is already playing.
        Song other = download(app, data, "301", "Guitar Piece 1", 2);
        list(launch(PlayListActivity.class, new Intent(app, PlayListActivity.class))).getChildAt(0).performClick();
        follow();
        assertTrue(Host.idleUntil(() -> "301".equals(MyActivity.player.getActiveSong().getId()), 15000));
        assertEquals(Uri.parse(other.getUrl()),
                PlayTest.exoPlayer(service).getCurrentMediaItem().playbackProperties.uri);
    }

    @Test
    public void deviceSongsAskTheReadPermissionAndAreListedOnceGranted() throws Exception {
        // False selects the device-songs mode.
        shared().setValidationValue(false);
        setUpMedia(app, data);
        PlayListActivity activity = launch(PlayListActivity.class, new Intent(app, PlayListActivity.class));
        RecyclerView rv = list(activity);
        // Launching without the permission requests READ_EXTERNAL_STORAGE with request code 100.
        assertEquals(Manifest.permission.READ_EXTERNAL_STORAGE,
                shadowOf(activity).getLastRequestedPermission().requestedPermissions[0]);
        assertEquals(100, shadowOf(activity).getLastRequestedPermission().requestCode);

        // The grant is recorded, then the result is delivered as the system would after the user's
        // answer.
        shadowOf(app).grantPermissions(Manifest.permission.READ_EXTERNAL_STORAGE);
        activity.onRequestPermissionsResult(100, new String[]{Manifest.permission.READ_EXTERNAL_STORAGE},
                new int[]{PackageManager.PERMISSION_GRANTED});
        idle(300);
        // Both tracks from Media are listed once the permission is granted.
        assertEquals(2, rv.getAdapter().getItemCount());
        assertEquals(View.VISIBLE, rv.getVisibility());
        assertEquals(View.GONE, activity.findViewById(R.id.mText_noData).getVisibility());
    }

    @Test
    public void deviceSongsShowTheirAlbumArtAndATapPlaysTheContentUri() throws Exception {
        shared().setValidationValue(false);
        setUpMedia(app, data);
        // Granted before launch, so the list loads without a permission request.
        shadowOf(app).grantPermissions(Manifest.permission.READ_EXTERNAL_STORAGE);
        PlayListActivity activity = launch(PlayListActivity.class, new Intent(app, PlayListActivity.class));
        RecyclerView rv = list(activity);
        assertEquals(View.VISIBLE, rv.getVisibility());
        assertTrue(shows(rv.getChildAt(0), "Night Song"));
        assertTrue(shows(rv.getChildAt(1), "Other Artist"));

        AudioPlayerService service = Host.createService(AudioPlayerService.class);
        rv.getChildAt(0).performClick();
        ArrayList<?> songs = (ArrayList<?>) shadowOf(app).peekNextStartedActivity().getSerializableExtra("Songs");
        // Track 7 is on album 5, so its thumbnail is the art path that Media returns.
        assertEquals(Media.art, ((Song) songs.get(0)).getThumbnail());
        Uri track = ContentUris.withAppendedId(MediaStore.Audio.Media.EXTERNAL_CONTENT_URI, 7);
        // The song's data is the content URI built from the track id 7.
        assertEquals(track.toString(), ((Song) songs.get(0)).getData());
        follow();
        assertTrue(Host.idleUntil(() -> MyActivity.player != null && MyActivity.player.isPlaying(), 15000));
        assertEquals("Night Song", MyActivity.player.getActiveSong().getName());
        assertEquals(track, PlayTest.exoPlayer(service).getCurrentMediaItem().playbackProperties.uri);
        idle(1000);
        // The position moves past zero, so bytes are being read through the provider's openFile.
        assertTrue(PlayTest.exoPlayer(service).getCurrentPosition() > 0);
    }

    @Test
    public void backTwiceExitsAndEveryThirdExitAsksForARating() throws Exception {
        shared().setValidationValue(false);
        String exit = app.getString(R.string.exit_app);
        // With RATE_COUNT at 1, an exit only raises it to 2 and no rating dialog appears.
        Utils.savePreferencesInt(app, SharedKeys.RATE_COUNT, 1);
        PlayListActivity activity = launch(PlayListActivity.class, new Intent(app, PlayListActivity.class));
        activity.onBackPressed();
        idle(300);
        // The first Back only shows the exit_app message.
        assertTrue(shows(activity.getWindow().getDecorView(), exit));
        // The wait outlasts the message's window, so the next Back again counts as a first press
        // and the one after it finishes.
        idle(2000);
        activity.onBackPressed();
        assertFalse(activity.isFinishing());
        activity.onBackPressed();
        assertTrue(activity.isFinishing());
        assertEquals(2, Utils.loadPreferencesInt(app, SharedKeys.RATE_COUNT));

        for (float stars : new float[]{5f, 3f}) {
            // With the count at 3, Back shows the rating dialog instead of exiting.
            Utils.savePreferencesInt(app, SharedKeys.RATE_COUNT, 3);
            activity = launch(PlayListActivity.class, new Intent(app, PlayListActivity.class));
            activity.onBackPressed();
            assertFalse(activity.isFinishing());
            Dialog dialog = ShadowDialog.getLatestDialog();
            assertTrue(dialog.isShowing());
            // The dialog's banner box holds an AdView of medium-rectangle size.
            ViewGroup adBox = dialog.findViewById(R.id.adView_rate);
            AdView adView = null;
            for (int i = 0; i < adBox.getChildCount(); i++)
                if (adBox.getChildAt(i) instanceof AdView) adView = (AdView) adBox.getChildAt(i);
            assertEquals(AdSize.MEDIUM_RECTANGLE, adView.getAdSize());

            ((RatingBar) dialog.findViewById(R.id.mRating)).setRating(stars);
            idle(300);
            assertFalse(dialog.isShowing());
            assertEquals(-1, Utils.loadPreferencesInt(app, SharedKeys.RATE_COUNT));
            Intent store = null;
            // Drains the queue and keeps the last ACTION_VIEW intent, if any.
            for (Intent i; (i = next()) != null; ) if (Intent.ACTION_VIEW.equals(i.getAction())) store = i;
            // Five stars open the store page; three stars open nothing and show the rating_bar
            // message.
            if (stars == 5f) {
                assertEquals("market://details?id=com.zenromex.violonvaguitar", store.getDataString());
            } else {
                assertNull(store);
                assertTrue(shows(activity.getWindow().getDecorView(), app.getString(R.string.rating_bar)));
            }
            // Answered: Back now goes to the double-back exit and the dialog stays away.
            activity.onBackPressed();
            activity.onBackPressed();
            assertTrue(activity.isFinishing());
            // The latest dialog is still the one answered, so no new one was created.
            assertEquals(dialog, ShadowDialog.getLatestDialog());
            assertEquals(-1, Utils.loadPreferencesInt(app, SharedKeys.RATE_COUNT));
        }
    }

    @Test
    public void aListPlayedToItsEndShowsTheSongItStopsOn() throws Exception {
        shared().setValidationValue(true);
        download(app, data, "101", "Violin Piece 1", 1);
        download(app, data, "102", "Violin Piece 2", 2);
        AudioPlayerService service = Host.createService(AudioPlayerService.class);
        // Tapping row 0 starts the two-song list from song 101.
        list(launch(PlayListActivity.class, new Intent(app, PlayListActivity.class))).getChildAt(0).performClick();
        Activity screen = follow();
        // Waiting until 102 is active shows that 101 played through.
        assertTrue(Host.idleUntil(() -> MyActivity.player != null && "102".equals(MyActivity.player.getActiveSong().getId()), 15000));
        // At the end the player goes back to the tapped song and pauses there.
        assertTrue(Host.idleUntil(() -> PlayTest.exoPlayer(service).getCurrentWindowIndex() == 0
                && !PlayTest.exoPlayer(service).getPlayWhenReady(), 15000));
        assertEquals("101", MyActivity.player.getActiveSong().getId());
        // The opened screen shows the name of the song the player stopped on.
        assertTrue(shows(screen.findViewById(R.id.mName_song), "Violin Piece 1"));
    }
}
