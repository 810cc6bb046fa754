// Stand-in for the AppBrain SDK's com.appbrain.InterstitialListener.
package com.appbrain;

public interface InterstitialListener {
    enum InterstitialError { NO_FILL, ERROR, NO_INTERNET }

    void onPresented();

    void onClick();

    void onDismissed(boolean clicked);

    void onAdLoaded();

    void onAdFailedToLoad(InterstitialError error);
}
