/*
 * Drives the three-entry song menu (share, ringtone, delete) both on the player screen and on each
 * row of the downloaded-songs list. Songs, the MediaStore double and the menu picks come from
 * PlayListTest's helpers. Where an action asks first, confirm() accepts its dialog. Outcomes are
 * read back from Robolectric: the next started activity, the default ringtone, the song and cover
 * files, and the rows in DBAdapter. The last test checks that a touch turned into a scroll
 * triggers no action.
 */
package com.zenromex.violonvaguitar;

import static com.zenromex.violonvaguitar.PlayListTest.download;
import static com.zenromex.violonvaguitar.PlayListTest.list;
import static com.zenromex.violonvaguitar.PlayListTest.pick;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AppOpsManager;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.media.RingtoneManager;
import android.net.Uri;
import android.os.Process;
import android.provider.MediaStore;
import android.provider.Settings;
import android.view.MotionEvent;
import android.view.View;
import android.widget.Spinner;

import androidx.appcompat.app.AlertDialog;
import androidx.recyclerview.widget.RecyclerView;

import com.zenromex.violonvaguitar.Activities.MyActivity;
import com.zenromex.violonvaguitar.Activities.PlayListActivity;
import com.zenromex.violonvaguitar.Cache.DBAdapter;
import com.zenromex.violonvaguitar.Entities.Song;
import com.zenromex.violonvaguitar.Utils.AudioPlayerService;

import java.io.File;

import org.junit.Test;
import org.robolectric.shadows.ShadowDialog;

import standin.Host;

public class SongActionsTest extends Hosted {

    /**
     * A share is a chooser wrapping an ACTION_SEND whose text is "name artist" and whose stream is
     * a content Uri from the app's provider. getNextStartedActivity consumes the intent, so each
     * call checks one share.
     */
    private void assertShared(String text) {
        Intent chooser = shadowOf(app).getNextStartedActivity();
        assertEquals(Intent.ACTION_CHOOSER, chooser.getAction());
        Intent send = chooser.getParcelableExtra(Intent.EXTRA_INTENT);
        assertEquals(Intent.ACTION_SEND, send.getAction());
        assertEquals(text, send.getStringExtra(Intent.EXTRA_TEXT));
        Uri stream = send.getParcelableExtra(Intent.EXTRA_STREAM);
        assertEquals("content", stream.getScheme());
        assertEquals("com.zenromex.violonvaguitar.provider", stream.getAuthority());
    }

    /**
     * Presses the positive button of the newest dialog, then runs the main looper for 200 ms so
     * that the action completes.
     */
    private void confirm() {
        ((AlertDialog) ShadowDialog.getLatestDialog()).getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        idle(200);
    }

    /** The user's grant of "modify system settings" (Settings.System.canWrite). */
    private void canWrite(boolean allowed) {
        // MODE_ERRORED stands for the user's refusal and MODE_ALLOWED for the grant.
        shadowOf((AppOpsManager) app.getSystemService(Context.APP_OPS_SERVICE)).setMode(AppOpsManager.OPSTR_WRITE_SETTINGS,
                Process.myUid(), app.getPackageName(), allowed ? AppOpsManager.MODE_ALLOWED : AppOpsManager.MODE_ERRORED);
    }

    /**
     * Each row holds its own spinner; getChildAt counts attached views, so row 0 is the first one
     * shown.
     */
    private static Spinner rowMenu(RecyclerView rv, int row) {
        return rv.getChildAt(row).findViewById(R.id.mSpinner);
    }

    @Test
    public void playerMenuSharesSetsTheRingtoneAndDeletesTheDownload() throws Exception {
        shared().setValidationValue(true);
        // setUpMedia installs PlayListTest's MediaStore double, whose inserted rows are read at
        // the ringtone check.
        PlayListTest.setUpMedia(app, data);
        Song song = download(app, data, "101", "Violin Piece 1", 1);
        PlayListActivity playList = launch(PlayListActivity.class, new Intent(app, PlayListActivity.class));
        // The row is tapped before the service exists; Host delivers the queued start and bind on
        // later clock steps, after createService.
        list(playList).getChildAt(0).performClick();
        Host.createService(AudioPlayerService.class);
        Activity activity = follow();
        assertTrue(Host.idleUntil(() -> MyActivity.player != null && MyActivity.player.isPlaying(), 15000));
        idle(500);
        Spinner menu = activity.findViewById(R.id.mSpinner);
        assertEquals(3, menu.getAdapter().getCount());

        pick(menu, 0);
        assertShared("Violin Piece 1 Anna Strand");

        canWrite(true);
        pick(menu, 1);
        confirm();
        // The default ringtone points at the MediaStore row with id 1, the first row inserted, and
        // that row's DATA column holds the song's file path.
        Uri ringtone = RingtoneManager.getActualDefaultRingtoneUri(app, RingtoneManager.TYPE_RINGTONE);
        assertEquals("1", ringtone.getLastPathSegment());
        assertEquals(song.getUrl(), PlayListTest.Media.inserted.get(0).getAsString(MediaStore.MediaColumns.DATA));

        pick(menu, 2);
        confirm();
        assertFalse(new File(song.getUrl()).exists());
        assertFalse(new File(song.getThumbnail()).exists());
        assertTrue(DBAdapter.getInstance(app).getSongs().isEmpty());
        // Once the download is deleted, entry 1 of the menu reads "download" again.
        assertEquals(app.getString(R.string.download), menu.getAdapter().getItem(1));
    }

    @Test
    public void listMenuSharesAsksForTheSettingsPermissionAndDeletesUntilEmpty() throws Exception {
        shared().setValidationValue(true);
        Song first = download(app, data, "101", "Violin Piece 1", 1);
        download(app, data, "102", "Violin Piece 2", 2);
        PlayListActivity activity = launch(PlayListActivity.class, new Intent(app, PlayListActivity.class));
        RecyclerView rv = list(activity);
        assertEquals(3, rowMenu(rv, 0).getAdapter().getCount());

        pick(rowMenu(rv, 0), 0);
        assertShared("Violin Piece 1 Anna Strand");

        // With the settings grant refused, confirming the ringtone entry opens the system screen
        // for granting write-settings to this package, and no ringtone is set.
        canWrite(false);
        pick(rowMenu(rv, 0), 1);
        confirm();
        Intent settings = shadowOf(app).getNextStartedActivity();
        assertEquals(Settings.ACTION_MANAGE_WRITE_SETTINGS, settings.getAction());
        assertEquals("package:com.zenromex.violonvaguitar", settings.getDataString());

        pick(rowMenu(rv, 0), 2);
        confirm();
        assertFalse(new File(first.getUrl()).exists());
        assertFalse(new File(first.getThumbnail()).exists());
        // One of the two songs remains, and the list stays visible with a single row.
        assertEquals(1, DBAdapter.getInstance(app).getSongs().size());
        assertEquals(1, rv.getAdapter().getItemCount());
        assertEquals(View.VISIBLE, rv.getVisibility());
        // The row that moved up is bound again; that is no pick, so nothing is shared.
        assertNull(shadowOf(app).getNextStartedActivity());

        // Deleting the last song hides the list and shows the no-data text.
        pick(rowMenu(rv, 0), 2);
        confirm();
        assertTrue(DBAdapter.getInstance(app).getSongs().isEmpty());
        assertEquals(View.GONE, rv.getVisibility());
        assertEquals(View.VISIBLE, activity.findViewById(R.id.mText_noData).getVisibility());
    }

    @Test
    public void aTouchThatBecomesAScrollPicksNothing() throws Exception {
        shared().setValidationValue(true);
        // Twelve songs give enough rows for a 2000 px scroll; the last argument cycles 2, 3, 1 and
        // so on.
        for (int i = 1; i <= 12; i++) download(app, data, String.valueOf(100 + i), "Piece " + i, i % 3 + 1);
        RecyclerView rv = list(launch(PlayListActivity.class, new Intent(app, PlayListActivity.class)));
        // Only ACTION_DOWN is sent to the first row's menu, with no UP; the scroll that follows
        // must not turn into a pick, so nothing is shared.
        rowMenu(rv, 0).dispatchTouchEvent(MotionEvent.obtain(0, 0, MotionEvent.ACTION_DOWN, 0, 0, 0));
        rv.scrollBy(0, 2000);
        idle(300);
        assertNull(shadowOf(app).getNextStartedActivity());
    }
}
