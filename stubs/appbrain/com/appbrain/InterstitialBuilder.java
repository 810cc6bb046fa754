// Stand-in for the AppBrain SDK's com.appbrain.InterstitialBuilder.
// No ad service exists here: a preload always reports NO_FILL (posted to the main Looper)
// and show() shows nothing and returns false.
package com.appbrain;

import android.content.Context;
import android.os.Handler;
import android.os.Looper;

public class InterstitialBuilder {
    private AdId adId = AdId.DEFAULT;
    private InterstitialListener listener;
    private Runnable onDoneCallback;

    public static InterstitialBuilder create() {
        return new InterstitialBuilder();
    }

    public InterstitialBuilder setAdId(AdId adId) {
        this.adId = adId;
        return this;
    }

    public InterstitialBuilder setListener(InterstitialListener listener) {
        this.listener = listener;
        return this;
    }

    public InterstitialBuilder setOnDoneCallback(Runnable onDoneCallback) {
        this.onDoneCallback = onDoneCallback;
        return this;
    }

    public InterstitialBuilder preload(Context context) {
        final InterstitialListener l = listener;
        if (l != null) {
            new Handler(Looper.getMainLooper()).post(new Runnable() {
                @Override
                public void run() {
                    l.onAdFailedToLoad(InterstitialListener.InterstitialError.NO_FILL);
                }
            });
        }
        return this;
    }

    public boolean show(Context context) {
        return false;
    }
}
