/*
 * Keeps one process-wide AppBrain interstitial, preloaded as soon as the manager is built and
 * preloaded again from the builder's done callback. getInstance creates the manager on first use.
 * showAppBrainInterstitialAd either shows the loaded ad or reports onAdNotLoaded straight away.
 * isLoaded is set by the load callback and cleared when an ad is shown or a load fails. Close and
 * load-failure events go to whichever IInterstitialListener was passed to the latest show call.
 */
package com.zenromex.violonvaguitar.Utils;

import android.content.Context;
import android.util.Log;

import com.appbrain.AdId;
import com.appbrain.InterstitialBuilder;
import com.appbrain.InterstitialListener;

public class AppBrainManager {
    /**
     * Static singleton; empty_instance clears it, so the next getInstance builds and preloads a
     * fresh builder.
     */
    private static AppBrainManager  mInstance;
    /**
     * Replaced on every show call and read by the builder callbacks, so only the latest caller
     * hears about a close or a failed load; null until the first show.
     */
    private IInterstitialListener mInterstitialListener;
    /**
     * Whether this instance's builder holds a loaded ad that has not been shown yet.
     */
    private boolean isLoaded;
    private InterstitialBuilder interstitialBuilder;
    private static String TAG = AppBrainManager.class.getSimpleName();

    private AppBrainManager(final Context context) {
        // The preload at the end of this chain starts the first load immediately, using the
        // context passed to the constructor.
        interstitialBuilder = InterstitialBuilder.create().setAdId(AdId.LEVEL_COMPLETE)
                .setListener(new InterstitialListener() {
                    @Override
                    public void onPresented() {
                        Log.e(TAG, "onPresented!");
                    }

                    @Override
                    public void onClick() {
                        Log.e(TAG, "onClick!");
                    }

                    @Override
                    public void onDismissed(boolean b) {
                        // Forwards every close to the current listener; the boolean the SDK passes
                        // in is not consulted.
                        if (mInterstitialListener != null)
                            mInterstitialListener.onAdClosed();

                    }

                    @Override
                    public void onAdLoaded() {
                        isLoaded = true;
                    }

                    @Override
                    public void onAdFailedToLoad(InterstitialError interstitialError) {
                        // Reports the failure to the latest listener as soon as a load fails, not
                        // only in answer to a show call.
                        if (mInterstitialListener != null)
                            mInterstitialListener.onAdNotLoaded();
                        isLoaded = false;
                    }
                })
                // preload the next interstitial once the current one is done
                .setOnDoneCallback(new Runnable() {
                    @Override
                    public void run() {
                        // Reloads with the context captured at construction, not the one given to
                        // the show call.
                        interstitialBuilder.preload(context);
                    }
                }).preload(context);
    }

    public static AppBrainManager getInstance(Context context) {
        if (mInstance == null)
            mInstance = new AppBrainManager(context);
        return mInstance;
    }

    /**
     * Example: with isLoaded true, the flag drops to false and the ad shows. A second call before
     * the next preload loads gets onAdNotLoaded at once.
     */
    public void showAppBrainInterstitialAd(IInterstitialListener iInterstitialListener, Context c) {
        mInterstitialListener = iInterstitialListener;
        if (isLoaded) {
            // A shown ad is used up until the next preload loads.
            isLoaded = false;
            interstitialBuilder.show(c);
        } else {
            if (iInterstitialListener != null)
                iInterstitialListener.onAdNotLoaded();
        }
    }

    /**
     * Clears only the static reference; a later getInstance creates a new builder and starts a new
     * preload.
     */
    public void empty_instance() {
        try {
            mInstance = null;
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    public interface IInterstitialListener {
        void onAdClosed();

        void onAdNotLoaded();
    }
}
