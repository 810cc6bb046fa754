/*
 * Runs the SplashActivity launcher against the local server and checks where it leads: the next
 * screen it starts, or a warning dialog when the start cannot go on. start() clears old dialogs,
 * launches the splash, steps the clock until either one appears and then consumes the started
 * intent. After that, tests read what the start stored in shared preferences: language, ad
 * settings, validation flag and the rate and version counters. Server answers and network state
 * are changed before start().
 */
package com.zenromex.violonvaguitar;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Dialog;
import android.content.Intent;
import android.net.ConnectivityManager;
import android.widget.ImageView;
import android.widget.TextView;

import com.zenromex.violonvaguitar.Activities.HomeActivity;
import com.zenromex.violonvaguitar.Activities.PlayListActivity;
import com.zenromex.violonvaguitar.Activities.SplashActivity;
import com.zenromex.violonvaguitar.Utils.SharedKeys;
import com.zenromex.violonvaguitar.Utils.Utils;

import java.util.Locale;

import org.junit.Test;
import org.robolectric.shadows.ShadowDialog;

import standin.Host;

public class StartTest extends Hosted {

    /**
     * Kept so that splashImage and the finishing check can reach the last splash launched.
     */
    private SplashActivity splash;

    /** Starts the launcher and moves the clock until it opens a screen or shows a dialog. */
    private Intent start() {
        ShadowDialog.reset();
        splash = launch(SplashActivity.class, new Intent(app, SplashActivity.class));
        // peekNextStartedActivity does not consume the intent, so the get below returns it; when
        // only a dialog appeared, start() returns null.
        Host.idleUntil(() -> shadowOf(app).peekNextStartedActivity() != null || ShadowDialog.getLatestDialog() != null, 20000);
        return shadowOf(app).getNextStartedActivity();
    }

    private int splashImage() {
        // Tells which splash image (English or Persian) the screen chose, by the resource its
        // drawable was made from.
        return shadowOf(((ImageView) splash.findViewById(R.id.bgSplash)).getDrawable()).getCreatedFromResId();
    }

    @Test
    public void onlineStartStoresTheAdSettingsAndOpensHome() {
        Intent next = start();
        assertEquals(HomeActivity.class.getName(), next.getComponent().getClassName());
        assertEquals("en", shared().getLanguage());
        assertEquals(R.drawable.splash, splashImage());
        assertEquals("1000", shared().get_ad_object().getTimeout());
        assertEquals("ca-app-pub-3940256099942544/1033173712", shared().get_string_value("admobInterstitialId"));
        assertEquals("ca-app-pub-3940256099942544/6300978111", shared().get_string_value("admobRateId"));
        assertTrue(shared().getValidationValue());
        // A new versionCode resets the rate counter.
        assertEquals(3, Utils.loadPreferencesInt(app, SharedKeys.RATE_COUNT));
        assertEquals(8, Utils.loadPreferencesInt(app, SharedKeys.VERSION_CODE));
    }

    @Test
    public void languageIsTheSavedOneElseThePersianDeviceElseTheIpCheck() throws Exception {
        // A saved "fa" is used as it is: the splash shows splashfa and the strings resolve in
        // Persian.
        shared().setLanguage("fa");
        start();
        assertEquals(R.drawable.splashfa, splashImage());
        assertEquals("تصادفی", splash.getString(R.string.random));

        shared().setLanguage("");
        // With nothing saved, a Persian default Locale is enough to pick and save "fa".
        Locale.setDefault(new Locale("fa"));
        start();
        assertEquals("fa", shared().getLanguage());

        Locale.setDefault(Locale.US);
        shared().setLanguage("");
        // With a US locale, the IP ranges decide: a single range over all 127.x addresses with
        // country code IR gives "fa".
        setData("ip-ranges.json", "[{\"from\":\"127.0.0.0\",\"to\":\"127.255.255.255\",\"countryCode\":\"IR\",\"country\":\"Iran\"}]");
        start();
        assertEquals("fa", shared().getLanguage());
        assertEquals(R.drawable.splashfa, splashImage());

        Locale.setDefault(Locale.US);
        shared().setLanguage("");
        // An empty range list finds no country, so the language falls back to "en".
        setData("ip-ranges.json", "[]");
        start();
        assertEquals("en", shared().getLanguage());
    }

    @Test
    public void offlineUsesTheStoredSettingsAndAnInvalidAppOpensTheSongList() throws Exception {
        // Ad settings with timeout 7 are stored before the start and the active network is
        // removed; they must survive, and a validation answer of false sends the start to the song
        // list instead of home.
        shared().set_ad_object(Utils.parse_ad_json("{\"is_google_admob\":false,\"timeout\":\"7\"}"));
        shadowOf((ConnectivityManager) app.getSystemService(ConnectivityManager.class)).setActiveNetworkInfo(null);
        setData("validation.json", "{\"is_valid\": false}");
        Intent next = start();
        assertEquals(PlayListActivity.class.getName(), next.getComponent().getClassName());
        assertEquals("7", shared().get_ad_object().getTimeout());
    }

    @Test
    public void refusedAdSettingsShowTheWarningThatEndsTheApp() throws Exception {
        // A clients list that names this package makes the start stop at a warning; its exit
        // button finishes the splash, and no ad settings are stored.
        setData("ads/clients.json", "{\"packages\":[\"com.zenromex.violonvaguitar\"],\"secret\":\"0123456789abcdef\"}");
        assertNull(start());
        Dialog dialog = ShadowDialog.getLatestDialog();
        dialog.findViewById(R.id.lExit_warning).performClick();
        assertTrue(splash.isFinishing());
        assertNull(shared().get_ad_object());
    }

    @Test
    public void unreadableValidationShowsTheWarningWhoseButtonAsksAgain() throws Exception {
        // A validation reply that is not JSON shows the warning with the retry text; once the data
        // is valid again, the same button starts over and home opens.
        setData("validation.json", "<html>busy</html>");
        assertNull(start());
        Dialog dialog = ShadowDialog.getLatestDialog();
        assertEquals(app.getString(R.string.retry),
                ((TextView) dialog.findViewById(R.id.txt_event_warning_dl)).getText().toString());
        setData("validation.json", "{\"is_valid\": true}");
        dialog.findViewById(R.id.lExit_warning).performClick();
        assertTrue(Host.idleUntil(() -> shadowOf(app).peekNextStartedActivity() != null, 20000));
        Activity home = follow();
        assertNotNull(home.findViewById(R.id.mRecycler_category));
    }
}
