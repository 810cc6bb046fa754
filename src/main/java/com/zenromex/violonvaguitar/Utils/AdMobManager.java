/*
 * Keeps one AdMob interstitial and one shared banner per process, built lazily from the
 * application context by getInstance. The interstitial starts loading at construction and loads
 * again after each close. showInterstitialAd shows it when it is loaded; otherwise it starts a
 * load and then falls back to AppBrain, or reports right away that no ad was loaded.
 * loadFirstBanner builds the banner, checkBanner retries it while it has no ad, and
 * showFirstBanner moves it between screens by detaching it from its previous parent.
 */
package com.zenromex.violonvaguitar.Utils;

import android.app.Activity;
import android.content.Context;
import android.text.TextUtils;
import android.view.ViewGroup;
import android.widget.RelativeLayout;

import com.google.android.gms.ads.AdListener;
import com.google.android.gms.ads.AdRequest;
import com.google.android.gms.ads.AdSize;
import com.google.android.gms.ads.AdView;
import com.google.android.gms.ads.InterstitialAd;
import com.zenromex.violonvaguitar.R;

/**
 * One AdMob interstitial and one banner for the process; the banner moves into each screen's
 * container. With no interstitial loaded, AppBrain is asked when a manager is given.
 */
public class AdMobManager {
    /**
     * Cleared by empty_instance, so the next getInstance builds a new manager that reads the
     * stored ids again.
     */
    private static AdMobManager mInstance;
    private final InterstitialAd interstitialAd;
    /**
     * Replaced on each interstitial shown, so a close is reported to the listener of the latest
     * show.
     */
    private IInterstitialListener mInterstitialListener;
    private AdView firstBanner;
    private AdView rateBanner;
    /**
     * The outcome of the banner's last load, which checkBanner reads to decide whether to load
     * again; it is also false while a load is still pending.
     */
    private boolean isBannerLoaded;

    private AdMobManager(Context context) {
        interstitialAd = new InterstitialAd(context);
        // The stored interstitial id is read only here, so a new id takes effect only with a new
        // manager.
        interstitialAd.setAdUnitId(idOrDefault(context,
                new SharedManager(context).get_string_value(Constants.admob_interstitial_id_key_shared), R.string.admob_interstitial_id));
        interstitialAd.setAdListener(new AdListener() {
            @Override
            public void onAdClosed() {
                if (mInterstitialListener != null)
                    mInterstitialListener.onAdClosed();
                // The next ad starts loading as soon as one closes, so a later call can find it
                // ready.
                interstitialAd.loadAd(new AdRequest.Builder().build());
            }
        });
        interstitialAd.loadAd(new AdRequest.Builder().build());
    }

    public static AdMobManager getInstance(Context context) {
        if (mInstance == null)
            mInstance = new AdMobManager(context.getApplicationContext());
        return mInstance;
    }

    /**
     * The given id, or the resource's default when none is given.
     */
    private static String idOrDefault(Context context, String id, int defaultId) {
        return TextUtils.isEmpty(id) ? context.getString(defaultId) : id;
    }

    public void showInterstitialAd(Activity activity, AppBrainManager appBrainManager, IInterstitialListener listener) {
        if (interstitialAd.isLoaded()) {
            // The listener is stored only on this path; the AdListener's onAdClosed reaches it
            // later.
            mInterstitialListener = listener;
            interstitialAd.show();
            return;
        }
        // A load already in progress isn't restarted, and this call doesn't wait for either.
        if (!interstitialAd.isLoading())
            interstitialAd.loadAd(new AdRequest.Builder().build());
        // The AppBrain outcome goes to the same listener, so the caller receives either onAdClosed
        // or onAdNotLoaded whichever network answers.
        if (appBrainManager != null) {
            appBrainManager.showAppBrainInterstitialAd(new AppBrainManager.IInterstitialListener() {
                @Override
                public void onAdClosed() {
                    listener.onAdClosed();
                }

                @Override
                public void onAdNotLoaded() {
                    listener.onAdNotLoaded();
                }
            }, activity);
        } else {
            // Without AppBrain the caller learns at once that no ad was shown and can go on.
            listener.onAdNotLoaded();
        }
    }

    private static AdView newBanner(Context context, AdSize size, String id, int defaultId) {
        // Built on the application context, so the banner can move between activities without
        // holding one of them.
        AdView adView = new AdView(context.getApplicationContext());
        adView.setAdSize(size);
        adView.setAdUnitId(idOrDefault(context, id, defaultId));
        return adView;
    }

    public void loadFirstBanner(Context context, String bannerId) {
        firstBanner = newBanner(context, AdSize.BANNER, bannerId, R.string.admob_banner_id);
        firstBanner.setAdListener(new AdListener() {
            @Override
            public void onAdLoaded() {
                isBannerLoaded = true;
            }

            @Override
            public void onAdFailedToLoad(int errorCode) {
                isBannerLoaded = false;
            }
        });
        firstBanner.loadAd(new AdRequest.Builder().build());
    }

    public void loadRateBanner(Context context, String rateId) {
        // A medium rectangle for the rate prompt, loaded once when built and not tracked by any
        // listener.
        rateBanner = newBanner(context, AdSize.MEDIUM_RECTANGLE, rateId, R.string.arbnt);
        rateBanner.loadAd(new AdRequest.Builder().build());
    }

    /**
     * Loads the banner again when it has no ad yet.
     */
    public void checkBanner(Context context, String bannerId) {
        // The first call builds and loads the banner; later calls load it again only while
        // isBannerLoaded is false.
        if (firstBanner == null)
            loadFirstBanner(context, bannerId);
        else if (!isBannerLoaded)
            firstBanner.loadAd(new AdRequest.Builder().build());
    }

    /**
     * Moves the banner out of the previous screen's container into this one.
     */
    public void showFirstBanner(RelativeLayout container) {
        // Nothing is shown until loadFirstBanner or checkBanner has built the banner.
        if (firstBanner == null) return;
        // A view can have only one parent, so addView would throw IllegalStateException while the
        // banner is still attached to the previous screen's container.
        if (firstBanner.getParent() != null)
            ((ViewGroup) firstBanner.getParent()).removeView(firstBanner);
        container.addView(firstBanner);
    }

    public void empty_instance() {
        mInstance = null;
    }

    public interface IInterstitialListener {
        void onAdClosed();

        void onAdNotLoaded();
    }
}
