/*
 * Checks downloading the shown song from the play screen: the files written to the app's files
 * directory, the row stored through DBAdapter, and the download icon, progress bar and toasts.
 * open() sets the validation flag, creates the service, opens the Violin category and waits until
 * MyActivity.player has an active song; tests then click R.id.mLayout_dl and wait for a toast.
 * Cases cover a full download repeated after a delete, no network and missing files, and a song
 * the player reached on its own.
 */
package com.zenromex.violonvaguitar;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.view.View;
import android.widget.ImageView;
import android.widget.TextView;
import android.widget.Spinner;
import android.widget.SpinnerAdapter;

import androidx.appcompat.app.AlertDialog;

import com.zenromex.violonvaguitar.Activities.MyActivity;
import com.zenromex.violonvaguitar.Activities.PlayActivity;
import com.zenromex.violonvaguitar.Cache.DBAdapter;
import com.zenromex.violonvaguitar.Entities.Category;
import com.zenromex.violonvaguitar.Entities.Song;
import com.zenromex.violonvaguitar.Utils.AudioPlayerService;

import java.io.File;
import java.nio.file.Files;
import java.util.List;

import org.junit.Test;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

import standin.Host;

public class DownloadTest extends Hosted {
    private PlayActivity activity;

    private void open() {
        shared().setValidationValue(true);
        Host.createService(AudioPlayerService.class);
        activity = launch(PlayActivity.class, new Intent(app, PlayActivity.class)
                .putExtra("category", new Category("1", "Violin", "cats/c1.png")));
        // The wait is for an active song only; the download tests do not need playback to have
        // started.
        assertTrue(Host.idleUntil(() -> MyActivity.player != null && MyActivity.player.getActiveSong() != null, 15000));
    }

    private View view(int id) {
        return activity.findViewById(id);
    }

    private int icon() {
        return shadowOf(((ImageView) view(R.id.mBtn_download)).getDrawable()).getCreatedFromResId();
    }

    private boolean toast(int text) {
        // True only when the latest toast's text equals the given string resource, so idleUntil
        // can poll for one outcome.
        return app.getString(text).equals(ShadowToast.getTextOfLatestToast());
    }

    private byte[] bytes(File file) throws Exception {
        return Files.readAllBytes(file.toPath());
    }

    @Test
    public void downloadSavesSongCoverAndRow() throws Exception {
        open();
        assertTrue(Host.idleUntil(() -> MyActivity.player.isPlaying(), 15000));
        // Paused before downloading; a song not yet saved shows the btn_download_de icon.
        view(R.id.mLayout_play).performClick();
        idle(300);
        assertEquals(R.drawable.btn_download_de, icon());
        view(R.id.mLayout_dl).performClick();
        // While the download runs, the progress bar takes the place of the download button; after
        // it completes the two swap back.
        assertEquals(View.VISIBLE, view(R.id.mProgress_bar).getVisibility());
        assertEquals(View.GONE, view(R.id.mBtn_download).getVisibility());
        assertTrue(Host.idleUntil(() -> toast(R.string.dl_completed), 10000));

        // Both files are named by the song id, 101, with .mp3 and .png in getFilesDir.
        File mp3 = new File(app.getFilesDir(), "101.mp3");
        File png = new File(app.getFilesDir(), "101.png");
        // Saved files must match the test data served under files and covers byte for byte.
        assertArrayEquals(bytes(data.resolve("files/files/s1.mp3").toFile()), bytes(mp3));
        assertArrayEquals(bytes(data.resolve("files/covers/c1.png").toFile()), bytes(png));
        // One row, whose url and thumbnail are now the local paths and whose category is the
        // cat_download string.
        List<Song> rows = DBAdapter.getInstance(app).getSongs();
        assertEquals(1, rows.size());
        assertEquals("101", rows.get(0).getId());
        assertEquals(mp3.getPath(), rows.get(0).getUrl());
        assertEquals(png.getPath(), rows.get(0).getThumbnail());
        assertEquals(app.getString(R.string.cat_download), rows.get(0).getCategoryName());
        assertEquals(R.drawable.download_ac, icon());
        assertEquals(View.VISIBLE, view(R.id.mBtn_download).getVisibility());
        assertEquals(View.GONE, view(R.id.mProgress_bar).getVisibility());
        // A saved song's menu holds share, ringtone and delete in that order, so delete is at
        // position 2.
        SpinnerAdapter menu = ((android.widget.Spinner) view(R.id.mSpinner)).getAdapter();
        assertEquals(3, menu.getCount());
        assertEquals(app.getString(R.string.share), menu.getItem(0).toString());
        assertEquals(app.getString(R.string.ringtone), menu.getItem(1).toString());
        assertEquals(app.getString(R.string.delete), menu.getItem(2).toString());

        // Deleted, the song is downloaded again from its address.
        PlayListTest.pick((Spinner) view(R.id.mSpinner), 2);
        ((AlertDialog) ShadowDialog.getLatestDialog()).getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        // Delete was picked from the menu and confirmed with the positive button; the idle comes
        // before the file is checked.
        idle(200);
        // With the file gone, tapping download fetches the song again from its address.
        assertFalse(mp3.exists());
        view(R.id.mLayout_dl).performClick();
        assertTrue(Host.idleUntil(() -> toast(R.string.dl_completed), 10000));
        assertArrayEquals(bytes(data.resolve("files/files/s1.mp3").toFile()), bytes(mp3));
    }

    @Test
    public void offlineOrMissingFileShowsItsToastAndSavesNothing() throws Exception {
        // Replacing the files/s prefix in the catalog points every song's file at a path with no
        // data.
        String songs = new String(Files.readAllBytes(data.resolve("catalog/songs.json")), "UTF-8");
        // Every file is missing, so wherever the player passes on to, the shown song's is too.
        setData("catalog/songs.json", songs.replace("\"files/s", "\"files/missing-s"));
        open();
        ConnectivityManager cm = (ConnectivityManager) app.getSystemService(Context.CONNECTIVITY_SERVICE);
        NetworkInfo online = cm.getActiveNetworkInfo();
        // With no active network info the tap only shows connection_dialog_desc, and the progress
        // bar is never shown.
        shadowOf(cm).setActiveNetworkInfo(null);
        view(R.id.mLayout_dl).performClick();
        assertTrue(toast(R.string.connection_dialog_desc));
        assertEquals(View.GONE, view(R.id.mProgress_bar).getVisibility());

        // Back online, the missing file ends in dl_failed, with the icon and button restored and
        // the bar hidden.
        shadowOf(cm).setActiveNetworkInfo(online);
        view(R.id.mLayout_dl).performClick();
        assertTrue(Host.idleUntil(() -> toast(R.string.dl_failed), 10000));
        assertEquals(R.drawable.btn_download_de, icon());
        assertEquals(View.VISIBLE, view(R.id.mBtn_download).getVisibility());
        assertEquals(View.GONE, view(R.id.mProgress_bar).getVisibility());
        // Counts any file whose name contains .mp3; none may be left behind by the failed
        // download.
        assertEquals(0, app.getFilesDir().list((dir, name) -> name.contains(".mp3")).length);
        assertTrue(DBAdapter.getInstance(app).getSongs().isEmpty());
    }

    @Test
    public void afterThePlayerMovesOnByItselfDownloadSavesTheShownSong() throws Exception {
        open();
        // Waits until the player has moved from song 101 to 102 without any tap.
        assertTrue(Host.idleUntil(() -> "102".equals(MyActivity.player.getActiveSong().getId()), 15000));
        view(R.id.mLayout_play).performClick();
        // The title follows the player, and the download below saves 102, the song shown, not the
        // one the screen opened with.
        assertEquals("Violin Piece 2", ((TextView) view(R.id.mName_song)).getText().toString());
        view(R.id.mLayout_dl).performClick();
        assertTrue(Host.idleUntil(() -> toast(R.string.dl_completed), 10000));
        assertTrue(new File(app.getFilesDir(), "102.mp3").exists());
        // The single stored row belongs to song 102.
        assertEquals("102", DBAdapter.getInstance(app).getSongs().get(0).getId());
    }
}
