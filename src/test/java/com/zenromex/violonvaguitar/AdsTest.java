/*
 * Checks which banner each screen shows in R.id.adContainer under the stored ad settings, and what
 * an interstitial request reports when nothing has loaded. Tests store settings or none, open the
 * home, playlist and play screens in that order, and read the container's single child. With AdMob
 * on, one preloaded AdView moves from screen to screen; with AdMob off and AppBrain on, each
 * screen has an AppBrainBanner; with no settings, each has an AdView with the stored or default
 * unit id.
 */
package com.zenromex.violonvaguitar;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;

import android.app.Activity;
import android.content.Intent;
import android.view.View;
import android.widget.RelativeLayout;

import com.appbrain.AppBrainBanner;
import com.google.android.gms.ads.AdView;
import com.zenromex.violonvaguitar.Activities.HomeActivity;
import com.zenromex.violonvaguitar.Activities.MyActivity;
import com.zenromex.violonvaguitar.Activities.PlayActivity;
import com.zenromex.violonvaguitar.Activities.PlayListActivity;
import com.zenromex.violonvaguitar.Entities.Category;
import com.zenromex.violonvaguitar.Utils.AdMobManager;
import com.zenromex.violonvaguitar.Utils.AppBrainManager;
import com.zenromex.violonvaguitar.Utils.AudioPlayerService;
import com.zenromex.violonvaguitar.Utils.Utils;

import java.nio.file.Files;

import org.junit.Test;

import standin.Host;

public class AdsTest extends Hosted {

    /** The three screens with a banner, opened one after the other with the intents the app sends. */
    private Activity[] screens() {
        shared().setValidationValue(true);
        shared().setStateShowDialogLang(true);
        // The play screen is opened only after AudioPlayerService has been created, as in every
        // test here that opens it.
        Host.createService(AudioPlayerService.class);
        return new Activity[]{
                launch(HomeActivity.class, new Intent(app, HomeActivity.class)),
                launch(PlayListActivity.class, new Intent(app, PlayListActivity.class)),
                launch(PlayActivity.class, new Intent(app, PlayActivity.class)
                        .putExtra("category", new Category("1", "Violin", "cats/c1.png")))};
    }

    private static RelativeLayout container(Activity activity) {
        return activity.findViewById(R.id.adContainer);
    }

    private static View banner(Activity activity) {
        // Exactly one child: a second banner added beside the first fails this check.
        assertEquals(1, container(activity).getChildCount());
        return container(activity).getChildAt(0);
    }

    private void storeSettings(String json) {
        // Both the static copy and the stored copy are set, so a screen reading either one sees
        // the same settings.
        MyActivity.ad = Utils.parse_ad_json(json);
        shared().set_ad_object(MyActivity.ad);
    }

    @Test
    public void admobOnMovesTheOneBannerIntoEachOpenedScreen() throws Exception {
        storeSettings(new String(Files.readAllBytes(data.resolve("ads/settings.json")), "UTF-8"));
        MyActivity.adMobManager = AdMobManager.getInstance(app);
        // The first banner is loaded with the unit id stored under admobBanner before any screen
        // opens, so home receives a view that already exists.
        MyActivity.adMobManager.loadFirstBanner(app, shared().get_string_value("admobBanner"));
        Activity home = launch(HomeActivity.class, new Intent(app, HomeActivity.class));
        View banner = banner(home);
        assertTrue(banner instanceof AdView);
        Activity list = launch(PlayListActivity.class, new Intent(app, PlayListActivity.class));
        // The same view object, not an equal new one; a view can have only one parent, so the
        // screen it left must now have an empty container.
        assertSame(banner, banner(list));
        assertEquals(0, container(home).getChildCount());
        Host.createService(AudioPlayerService.class);
        Activity play = launch(PlayActivity.class, new Intent(app, PlayActivity.class)
                .putExtra("category", new Category("1", "Violin", "cats/c1.png")));
        assertSame(banner, banner(play));
        assertEquals(0, container(list).getChildCount());
    }

    @Test
    public void admobOffAppBrainOnShowsTheAppBrainBannerOnEachScreen() {
        storeSettings("{\"is_google_admob\":false,\"is_google_appbrain\":true}");
        // AdMob is off here, so no AdView may appear on any of the three screens.
        for (Activity screen : screens()) assertTrue(banner(screen) instanceof AppBrainBanner);
    }

    @Test
    public void noSettingsShowsAnAdViewWithTheStoredOrDefaultBannerId() {
        Activity[] screens = screens();
        // With no settings stored, each banner takes its unit id from R.string.admob_banner_id.
        for (Activity screen : screens)
            assertEquals(app.getString(R.string.admob_banner_id), ((AdView) banner(screen)).getAdUnitId());
        // Once a unit id is stored under admobBanner, a newly opened home screen uses it instead
        // of the default.
        shared().set_string_value("admobBanner", "ca-app-pub-1/2");
        assertEquals("ca-app-pub-1/2", ((AdView) banner(launch(HomeActivity.class, new Intent(app, HomeActivity.class)))).getAdUnitId());
    }

    @Test
    public void interstitialWithNothingLoadedFallsBackToAppBrainElseReportsAtOnce() {
        Activity home = launch(HomeActivity.class, new Intent(app, HomeActivity.class));
        AdMobManager admob = AdMobManager.getInstance(app);
        int[] alone = new int[2], withAppBrain = new int[2];
        // No interstitial has loaded and no AppBrain manager is passed, so onAdNotLoaded is called
        // at once, with no idling before the check.
        admob.showInterstitialAd(home, null, counter(alone));
        assertEquals(1, alone[1]);

        // The splash creates the AppBrain manager early; its preload has failed by the first show.
        AppBrainManager appBrain = AppBrainManager.getInstance(app);
        // The idle gives the AppBrain preload time to fail before the show is asked for.
        idle(500);
        admob.showInterstitialAd(home, appBrain, counter(withAppBrain));
        idle(1000);
        // The AppBrain fallback has nothing either: onAdNotLoaded is reported once, onAdClosed
        // never, and the first listener is not called again.
        assertEquals(0, withAppBrain[0]);
        assertEquals(1, withAppBrain[1]);
        assertEquals(1, alone[1]);
    }

    /** Counts onAdClosed in [0] and onAdNotLoaded in [1]. */
    private static AdMobManager.IInterstitialListener counter(int[] counts) {
        return new AdMobManager.IInterstitialListener() {
            @Override
            public void onAdClosed() {
                counts[0]++;
            }

            @Override
            public void onAdNotLoaded() {
                counts[1]++;
            }
        };
    }
}
