package com.zenromex.violonvaguitar.Connections;

import android.os.Handler;
import android.os.Looper;

import com.zenromex.violonvaguitar.Utils.Constants;

import retrofit2.Retrofit;

/**
 * One Retrofit for the ad server at Constants.BASEURL, answering on the main thread. Its calls
 * take a full URL and read the raw body, so no converter is added.
 */
public class APIClient {
    private static Retrofit retrofit = null;

    public static Retrofit getClient() {
        if (retrofit == null) {
            retrofit = new Retrofit.Builder().baseUrl(Constants.BASEURL)
                    .callbackExecutor(new Handler(Looper.getMainLooper())::post).build();
        }
        return retrofit;
    }
}
