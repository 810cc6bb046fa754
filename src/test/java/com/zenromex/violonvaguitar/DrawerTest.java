/*
 * Drives HomeActivity's settings drawer and checks what each drawer item does: it opens and closes
 * the drawer, opens the store and privacy links, clears the ExoPlayer cache after a confirm
 * dialog, and switches the app to Persian. Each test builds a fresh HomeActivity through home(),
 * which keeps the controller so a test can reach the instance that replaces a recreated screen.
 * Drawer taps go through click(), which draws frames while the clock advances, so the slide has
 * finished before the test reads the drawer state.
 */
package com.zenromex.violonvaguitar;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotSame;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Dialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.drawable.ColorDrawable;
import android.net.Uri;
import android.widget.ImageView;
import android.widget.TextView;

import androidx.appcompat.app.AlertDialog;
import androidx.core.view.GravityCompat;
import androidx.drawerlayout.widget.DrawerLayout;

import com.google.android.exoplayer2.upstream.DataSpec;
import com.google.android.exoplayer2.upstream.DefaultHttpDataSourceFactory;
import com.google.android.exoplayer2.upstream.cache.CacheDataSourceFactory;
import com.google.android.exoplayer2.upstream.cache.CacheWriter;
import com.zenromex.violonvaguitar.Activities.HomeActivity;
import com.zenromex.violonvaguitar.Activities.MyActivity;
import com.zenromex.violonvaguitar.Dialogs.LanguageDialog;
import com.zenromex.violonvaguitar.Utils.AdMobManager;
import com.zenromex.violonvaguitar.Utils.AudioCatch;

import java.io.File;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

public class DrawerTest extends Hosted {

    /**
     * Controller of the activity that home() built last; after a recreate, controller.get()
     * returns the new instance and the old reference is stale.
     */
    private ActivityController<HomeActivity> controller;

    private HomeActivity home() {
        // Set before launch so the first-use LanguageDialog stays away (HomeTest's update test
        // relies on this when it finds no shown dialogs), and getLatestDialog() later returns a
        // dialog the test opened itself.
        shared().setStateShowDialogLang(true);
        // setup() takes the activity through create, start, resume and visible, so its views exist
        // and are attached to the window.
        controller = Robolectric.buildActivity(HomeActivity.class, new Intent(app, HomeActivity.class)).setup();
        return controller.get();
    }

    /** Clicks, then moves the clock for a second, drawing frames as a device does (the drawer slides on draw). */
    private static void click(HomeActivity activity, int id) {
        activity.findViewById(id).performClick();
        // A 1x1 bitmap is enough, because only the draw calls matter and nothing reads the pixels.
        Canvas canvas = new Canvas(Bitmap.createBitmap(1, 1, Bitmap.Config.ARGB_8888));
        // Ten draws 100 ms apart give one second of clock, so the slide animation started by the
        // click can finish.
        for (int i = 0; i < 10; i++) {
            activity.getWindow().getDecorView().draw(canvas);
            idle(100);
        }
    }

    @Test
    public void settingsTogglesTheDrawerAndItsItemsOpenStoreAndPrivacy() {
        HomeActivity activity = home();
        DrawerLayout drawer = activity.findViewById(R.id.mDrawer_layout);
        // The first tap opens the END drawer and the second closes it; then it is opened again so
        // the close item can be shown to shut it.
        click(activity, R.id.mLayout_setting);
        assertTrue(drawer.isDrawerOpen(GravityCompat.END));
        click(activity, R.id.mLayout_setting);
        assertFalse(drawer.isDrawerOpen(GravityCompat.END));
        click(activity, R.id.mLayout_setting);
        click(activity, R.id.mLayout_close);
        assertFalse(drawer.isDrawerOpen(GravityCompat.END));

        click(activity, R.id.mLayout_setting);
        // Rating closes the drawer and starts an ACTION_VIEW on this package's market URI, which
        // the shadow queue holds for the next assert.
        click(activity, R.id.mLayout_rate);
        assertFalse(drawer.isDrawerOpen(GravityCompat.END));
        Intent store = shadowOf(app).getNextStartedActivity();
        assertEquals(Intent.ACTION_VIEW, store.getAction());
        assertEquals("market://details?id=com.zenromex.violonvaguitar", store.getDataString());
        // Privacy is tapped with the drawer already shut; performClick still runs the view's
        // listener, which starts the privacy_url view intent.
        click(activity, R.id.mLayout_privacy);
        Intent privacy = shadowOf(app).getNextStartedActivity();
        assertEquals(Intent.ACTION_VIEW, privacy.getAction());
        assertEquals(app.getString(R.string.privacy_url), privacy.getDataString());

        // The toolbar's ad button: no interstitial loaded, so it ends quietly on this screen.
        MyActivity.adMobManager = AdMobManager.getInstance(app);
        click(activity, R.id.mLayout_ad);
        // Nothing is queued, so the ad path neither opened an activity nor left an intent behind.
        assertNull(shadowOf(app).getNextStartedActivity());
    }

    @Test
    public void clearCacheAsksThenEmptiesTheExoPlayerCache() throws Exception {
        // A song streamed through the cache as the player service does.
        new CacheWriter(new CacheDataSourceFactory(AudioCatch.getInstance(app), new DefaultHttpDataSourceFactory("exoPlayer"), 0)
                .createDataSource(), new DataSpec(Uri.parse("http://songs.example/files/s1.mp3")), null, null).cache();
        // The exoCache folder under the app cache dir; the test needs it to still exist while the
        // dialog is up and to be empty or gone after the confirm.
        File folder = new File(app.getCacheDir(), "exoCache");
        // The streamed write must have added at least one key; otherwise the emptiness checks
        // below would pass without anything being cleared.
        assertFalse(AudioCatch.simpleCache.getKeys().isEmpty());

        HomeActivity activity = home();
        // The clear item only opens an AlertDialog, and the folder is still there while it shows,
        // so nothing is deleted before the user confirms.
        click(activity, R.id.mLayout_clear_cash);
        AlertDialog dialog = (AlertDialog) ShadowDialog.getLatestDialog();
        assertTrue(dialog.isShowing());
        assertTrue(folder.exists());
        // The positive button confirms; the idle lets the dismissal and the clearing finish before
        // the checks.
        dialog.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        idle(100);
        assertFalse(dialog.isShowing());
        String[] left = folder.list();
        // list() returns null when the folder itself is gone, so both a deleted folder and an
        // emptied one pass.
        assertTrue(left == null || left.length == 0);
        // The shared cache reference is dropped too, not just the files.
        assertNull(AudioCatch.simpleCache);
        // The toast uses a custom view, so its text is read from txtCustomToast inside it.
        TextView toast = ShadowToast.getLatestToast().getView().findViewById(R.id.txtCustomToast);
        assertEquals(app.getString(R.string.cash_clear), toast.getText().toString());
    }

    @Test
    public void choosingPersianStoresItAndRecreatesTheScreenInPersian() {
        // Starting from English makes the shown flag and the marked row known before the switch.
        shared().setLanguage("en");
        HomeActivity activity = home();
        assertEquals(R.drawable.flag_en, shadowOf(((ImageView) activity.findViewById(R.id.img_lang)).getDrawable()).getCreatedFromResId());
        click(activity, R.id.mLayout_select_lang);
        Dialog dialog = ShadowDialog.getLatestDialog();
        assertTrue(dialog instanceof LanguageDialog);
        // The row of the current language carries the colorPrimary_transparent background; here
        // that is the English row.
        int marked = app.getResources().getColor(R.color.colorPrimary_transparent);
        assertEquals(marked, ((ColorDrawable) dialog.findViewById(R.id.layout_english).getBackground()).getColor());
        // Persian is chosen, then saved; the save stores "fa" and dismisses the dialog.
        dialog.findViewById(R.id.layout_persian).performClick();
        dialog.findViewById(R.id.layout_save_lang_dialog).performClick();
        assertEquals("fa", shared().getLanguage());
        assertFalse(dialog.isShowing());
        // The wait lets the screen recreate; the controller then hands back a new instance, which
        // assertNotSame checks.
        idle(500);
        HomeActivity now = controller.get();
        assertNotSame(activity, now);
        // The toolbar title comes from the Persian resources once the recreated screen is shown.
        assertEquals("ویولن و گیتار", now.mTitle_toolbar.getText().toString());
        assertEquals(R.drawable.flag_fa, shadowOf(((ImageView) now.findViewById(R.id.img_lang)).getDrawable()).getCreatedFromResId());
    }
}
