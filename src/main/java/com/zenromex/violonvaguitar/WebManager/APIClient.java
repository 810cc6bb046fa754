package com.zenromex.violonvaguitar.WebManager;

import android.os.Handler;
import android.os.Looper;

import com.zenromex.violonvaguitar.Utils.Statistics;

import retrofit2.Retrofit;
import retrofit2.converter.gson.GsonConverterFactory;

/**
 * One Retrofit, answering on the main thread, with Gson for the song catalog at Statistics.BASE_URL.
 */
public class APIClient {
    private static Retrofit retrofit = null;

    public static Retrofit getClient() {
        if (retrofit == null) {
            retrofit = new Retrofit.Builder()
                    .baseUrl(Statistics.BASE_URL)
                    .addConverterFactory(GsonConverterFactory.create())
                    .callbackExecutor(new Handler(Looper.getMainLooper())::post)
                    .build();
        }
        return retrofit;
    }
}
