/*
 * Checks small helper rules without any screen: Utils' time and seek-bar conversions, its URL
 * extension and ad-JSON parsing, the playlist and index that StorageUtil keeps, and
 * BlurTransformation's effect on a bitmap. Each test builds its own objects; only the app context
 * comes from Hosted.
 */
package com.zenromex.violonvaguitar;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertNull;

import android.graphics.Bitmap;
import android.graphics.Color;

import com.zenromex.violonvaguitar.Entities.Song;
import com.zenromex.violonvaguitar.Utils.StorageUtil;
import com.zenromex.violonvaguitar.Utils.Utils;
import com.zenromex.violonvaguitar.Views.BlurTransformation;

import java.util.ArrayList;
import java.util.Collections;

import org.junit.Test;

/**
 * The rules that the start, the player and the downloads rest on.
 */
public class RulesTest extends Hosted {
    private final Utils utils = new Utils();

    @Test
    public void timesAndSeekBarPercents() {
        // Seconds are truncated, so 999 ms is 0:00 and 61000 ms is 1:01; 3725000 ms is 1 h 2 min 5
        // s, and the hour part appears only in that case.
        assertEquals("0:00", utils.milliSecondsToTimer(999));
        assertEquals("1:01", utils.milliSecondsToTimer(61_000));
        assertEquals("1:02:05", utils.milliSecondsToTimer(3_725_000));
        // 500 of 2000 is 25 percent; a zero total gives 0 instead of dividing by zero; 25 percent
        // of 2000 maps back to 500 ms.
        assertEquals(25, utils.getProgressPercentage(500, 2000));
        assertEquals(0, utils.getProgressPercentage(500, 0));
        assertEquals(500, utils.progressToTimer(25, 2000));
    }

    @Test
    public void urlExtensionsNameTheDownloadedCover() {
        assertEquals(".png", utils.GetUrlExt("http://songs.example/covers/c1.png"));
        // A last path segment without a dot gives an empty extension.
        assertEquals("", utils.GetUrlExt("http://songs.example/covers/c1"));
    }

    @Test
    public void adSettingsThatDoNotParseAreNull() {
        // Text that is not JSON gives null, while JSON that holds only some fields still parses.
        assertNull(Utils.parse_ad_json("<html>"));
        assertEquals("9", Utils.parse_ad_json("{\"timeout\":\"9\"}").getTimeout());
    }

    @Test
    public void storedPlaylistAndIndexAreSharedUntilCleared() {
        StorageUtil storage = new StorageUtil(app);
        // A fresh storage reports index -1 and a null playlist.
        assertEquals(-1, storage.loadSongIndex());
        assertNull(storage.loadSong());
        storage.storeSong(new ArrayList<>(Collections.singletonList(new Song("n", "a", "t", ""))));
        storage.storeSongIndex(4);
        // A second StorageUtil on the same context sees both values, so the state lives in the
        // app's storage and not in the instance.
        StorageUtil other = new StorageUtil(app);
        assertEquals(4, other.loadSongIndex());
        assertEquals("n", other.loadSong().get(0).getName());
        // A song from JSON that lacks a field keeps it non-null.
        assertEquals("", other.loadSong().get(0).getCategoryName());
        // Clearing through one instance resets the index that the other one reads.
        other.clearCachedSongPlaylist();
        assertEquals(-1, storage.loadSongIndex());
    }

    @Test
    public void pausedCoversAreBlurred() {
        // The left half is black and the right half is white, so column 32 is the border between
        // them.
        Bitmap cover = Bitmap.createBitmap(64, 64, Bitmap.Config.ARGB_8888);
        for (int x = 0; x < 64; x++)
            for (int y = 0; y < 64; y++) cover.setPixel(x, y, x < 32 ? Color.BLACK : Color.WHITE);
        Bitmap blurred = new BlurTransformation(app).transform(cover);
        // The middle of the top row sits on the border, and blurring mixes it into a grey; the
        // corner lies far from the border and keeps its black.
        int edge = blurred.getPixel(blurred.getWidth() / 2, 0);
        assertNotEquals(Color.BLACK, edge);
        assertNotEquals(Color.WHITE, edge);
        assertEquals(Color.BLACK, blurred.getPixel(0, 0));
    }
}
