/*
 * Base activity for screens that share a toolbar, an end-side navigation drawer and an ad button,
 * and that take callbacks from a bound audio player service. onCreate inflates the shared layout,
 * looks up its views, and then wires the drawer and the ad button to them. The ad managers, the ad
 * settings and the player are static, so every subclass instance shares them; the check_ and
 * initial_ methods create them lazily and empty_objects clears them. Each interstitial request
 * ends in onShowInterstitialResult, which subclasses override to carry on after the ad.
 */
package com.zenromex.violonvaguitar.Activities;

import android.content.ComponentName;
import android.content.ServiceConnection;
import android.os.Bundle;
import android.os.IBinder;
import android.util.Log;
import android.widget.LinearLayout;
import android.widget.ProgressBar;
import android.widget.RelativeLayout;
import android.widget.TextView;

import androidx.appcompat.app.AppCompatActivity;
import androidx.appcompat.widget.Toolbar;
import androidx.core.view.GravityCompat;
import androidx.drawerlayout.widget.DrawerLayout;

import com.zenromex.violonvaguitar.Entities.Ad;
import com.zenromex.violonvaguitar.Entities.Song;
import com.zenromex.violonvaguitar.Interfaces.ServiceCallbacks;
import com.zenromex.violonvaguitar.R;
import com.zenromex.violonvaguitar.Utils.AdMobManager;
import com.zenromex.violonvaguitar.Utils.AppBrainManager;
import com.zenromex.violonvaguitar.Utils.AudioPlayerService;
import com.zenromex.violonvaguitar.Utils.Constants;
import com.zenromex.violonvaguitar.Utils.SharedManager;
import com.zenromex.violonvaguitar.Views.NavigationDrawerFragment;

import java.util.HashMap;

public abstract class MyActivity extends AppCompatActivity implements ServiceCallbacks {
    public static final String TAG = MyActivity.class.getSimpleName();
    public HashMap<String, String> parameters;
    public LinearLayout mLayout_setting;
    public LinearLayout mLayout_ad;
    public NavigationDrawerFragment mNavigationDrawerFragment;
    public DrawerLayout mDrawer_layout;
    public Toolbar mToolbar;
    public TextView mTitle_toolbar;
    public int requestCode;
    /**
     * Static, so every activity reuses one manager; it stays null until check_admob_instance runs
     * and is null again after empty_objects.
     */
    public static AdMobManager adMobManager;
    public static AppBrainManager appBrainManager;
    /**
     * Ad settings loaded by initial_ad_object; while null, showInterstitialAd tries AdMob alone.
     */
    public static Ad ad;
    /**
     * Kept per activity instance: once an AdMob interstitial closes, later requests from the same
     * instance skip AdMob and try AppBrain or report false.
     */
    private boolean isAdMobShown = false;
    private SharedManager shared;
    /**
     * Set when the service connects; because it is static, it keeps the last bound service across
     * activities.
     */
    public static AudioPlayerService player;
    static boolean serviceBound = false;


    /**
     * On connect, this stores the service and registers this activity as its callback target, so
     * the service reports through the ServiceCallbacks methods below.
     */
    public ServiceConnection serviceConnection = new ServiceConnection() {
        @Override
        public void onServiceConnected(ComponentName name, IBinder service) {
            AudioPlayerService.LocalBinder binder = (AudioPlayerService.LocalBinder) service;
            player = binder.getService();
            player.setCallbacks(MyActivity.this);
            serviceBound = true;
            Log.e(TAG, "Service Bound");
        }

        @Override
        public void onServiceDisconnected(ComponentName name) {
            // Only the flag is cleared here; player still refers to the last service.
            serviceBound = false;
        }
    };

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_myactivity);
        parameters = new HashMap<>();
        // This must run before the drawer setup and the listeners below, because they use fields
        // that initView assigns.
        initView();

        //ست کردن منوی کناری
        mNavigationDrawerFragment.setUpNavigation(mDrawer_layout, mToolbar);

        mLayout_setting.setOnClickListener(v -> openDrawer(mDrawer_layout));

        // The outcome arrives in onShowInterstitialResult with Constants.key_btn_ad as the key.
        mLayout_ad.setOnClickListener(v -> showInterstitialAd(Constants.key_btn_ad));
    }//onCreate

    private void initView() {
        shared = new SharedManager(this);

        mLayout_setting = findViewById(R.id.mLayout_setting);
        mLayout_ad = findViewById(R.id.mLayout_ad);
        mNavigationDrawerFragment = (NavigationDrawerFragment) getSupportFragmentManager().findFragmentById(R.id.mNavigation_drawer_fragment);
        mDrawer_layout = findViewById(R.id.mDrawer_layout);
        mToolbar = findViewById(R.id.mToolbar);
        mTitle_toolbar = findViewById(R.id.mTitle_toolbar);
    }


    /**
     * Toggles the drawer attached to the end edge, which is the right edge in left-to-right
     * layouts.
     */
    private void openDrawer(DrawerLayout mDrawerLayout) {
        if (mDrawerLayout.isDrawerOpen(GravityCompat.END))
            mDrawerLayout.closeDrawer(GravityCompat.END);
        else
            mDrawerLayout.openDrawer(GravityCompat.END);
    }
    /**
     * Empty defaults for ServiceCallbacks; subclasses override only the ones they need.
     */
    @Override
    public void setActiveSongData(Song song) {

    }

    @Override
    public void setPlayUI(Song song) {

    }

    @Override
    public void setAd() {

    }

    @Override
    public void setMoreSong() {

    }

    public void setupRateBannerAd(RelativeLayout adView, ProgressBar progressBar, String rateId) {

    }

    /**
     * getInstance is called only while the static field is null, so the first activity to call
     * this supplies the Context.
     */
    public void check_admob_instance() {
        if (adMobManager == null) {
            adMobManager = AdMobManager.getInstance(this);
        }
    }

    public void check_appbrain_instance() {
        if (appBrainManager == null) {
            appBrainManager = AppBrainManager.getInstance(this);
        }
    }

    /**
     * Depends on initView having created shared.
     */
    public void initial_ad_object() {
        if (ad == null) {
            ad = shared.get_ad_object();
        }
    }

    /**
     * Each manager's empty_instance runs before its field is nulled; an exception is printed and
     * swallowed, so fields after the failing step stay set.
     */
    public void empty_objects() {
        try {
            ad = null;
            if (adMobManager != null) {
                adMobManager.empty_instance();
                adMobManager = null;
            }
            if (appBrainManager != null) {
                appBrainManager.empty_instance();
                appBrainManager = null;
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * Picks a network from the ad settings. If AdMob is enabled and this instance has not shown it
     * yet, AdMob is tried, with AppBrain as the fallback when it fails to load. Otherwise AppBrain
     * is used if it is enabled; if not, the result is false. Without settings only AdMob is tried.
     * Example: with both flags true, a second call on the same instance finds isAdMobShown true
     * and goes straight to AppBrain.
     */
    public void showInterstitialAd(final String key) {
        try {
            if (ad != null) {
                if (ad.isIs_google_admob() && adMobManager != null && !isAdMobShown) {
                    adMobManager.showInterstitialAd(this, null, new AdMobManager.IInterstitialListener() {
                        @Override
                        public void onAdClosed() {
                            onShowInterstitialResult(key, true);
                            // Set after the result callback, so onShowInterstitialResult still
                            // sees the flag as false.
                            isAdMobShown = true;
                        }

                        @Override
                        public void onAdNotLoaded() {
                            if (ad.isIs_google_appbrain() && appBrainManager != null) {
                                appBrainManager.showAppBrainInterstitialAd(new AppBrainManager.IInterstitialListener() {
                                    @Override
                                    public void onAdClosed() {
                                        onShowInterstitialResult(key, true);
                                    }

                                    @Override
                                    public void onAdNotLoaded() {
                                        onShowInterstitialResult(key, false);
                                    }
                                }, MyActivity.this);
                            } else {
                                onShowInterstitialResult(key, false);
                            }
                        }
                    });
                } else if (ad.isIs_google_appbrain() && appBrainManager != null) {
                    appBrainManager.showAppBrainInterstitialAd(new AppBrainManager.IInterstitialListener() {
                        @Override
                        public void onAdClosed() {
                            onShowInterstitialResult(key, true);
                        }

                        @Override
                        public void onAdNotLoaded() {
                            onShowInterstitialResult(key, false);
                        }
                    }, MyActivity.this);
                } else {
                    onShowInterstitialResult(key, false);
                }
            } else {
                if (adMobManager != null) {
                    adMobManager.showInterstitialAd(this, null, new AdMobManager.IInterstitialListener() {
                        @Override
                        public void onAdClosed() {
                            onShowInterstitialResult(key, true);
                        }

                        @Override
                        public void onAdNotLoaded() {
                            onShowInterstitialResult(key, false);
                        }
                    });
                } else {
                    onShowInterstitialResult(key, false);
                }

            }

        } catch (Exception e) {
            // A failure thrown during the request still delivers false, so the caller's
            // continuation runs.
            e.printStackTrace();
            onShowInterstitialResult(key, false);
        }
    }//showinterstitial

    /**
     * Unlike showInterstitialAd, this ignores the AppBrain flag and isAdMobShown. Only a settings
     * object that turns AdMob off skips the ad; a null ad still tries AdMob. adMobManager must
     * already exist through check_admob_instance, or the exception is caught and reported as
     * false.
     */
    public void showInterstitialAdSplash(final String key) {
        try {
            if (ad != null && !ad.isIs_google_admob()) {
                onShowInterstitialResult(key, false);
            } else {

                adMobManager.showInterstitialAd(this, null, new AdMobManager.IInterstitialListener() {
                    @Override
                    public void onAdClosed() {
                        onShowInterstitialResult(key, true);
                    }

                    @Override
                    public void onAdNotLoaded() {
                        onShowInterstitialResult(key, false);
                    }
                });
            }

        } catch (Exception e) {
            e.printStackTrace();
            onShowInterstitialResult(key, false);
        }
    }

    public void onShowInterstitialResult(String key, boolean result) {
        // subclasses override this to react to the interstitial result
    }

    @Override
    public void onSaveInstanceState(Bundle savedInstanceState) {
        // Save whether the player service is bound
        savedInstanceState.putBoolean("ServiceState", serviceBound);
        // Always call the superclass so it can save the view hierarchy state
        super.onSaveInstanceState(savedInstanceState);
    }

    @Override
    public void onRestoreInstanceState(Bundle savedInstanceState) {
        super.onRestoreInstanceState(savedInstanceState);
        // Restore state members from saved instance
        serviceBound = savedInstanceState.getBoolean("ServiceState");
    }

}
