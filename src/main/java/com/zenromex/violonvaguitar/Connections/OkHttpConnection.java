/*
 * Fetches a URL asynchronously with one OkHttp client shared by every instance, and hands the
 * response body to a ValidationListener on the main thread. A network error and a status outside
 * 2xx both reach the listener as an empty string.
 */
package com.zenromex.violonvaguitar.Connections;

import android.os.Handler;
import android.os.Looper;

import com.zenromex.violonvaguitar.Interfaces.ValidationListener;

import java.io.IOException;

import okhttp3.Call;
import okhttp3.Callback;
import okhttp3.OkHttpClient;
import okhttp3.Request;
import okhttp3.Response;

/**
 * Asks the validation URL. The listener gets the body, or "" on a failure, on the main thread.
 */
public class OkHttpConnection {
    private static final OkHttpClient client = new OkHttpClient();

    public void getValueOfIsValid(ValidationListener listener, String url) {
        Handler main = new Handler(Looper.getMainLooper());
        client.newCall(new Request.Builder().url(url).build()).enqueue(new Callback() {
            @Override
            public void onFailure(Call call, IOException e) {
                main.post(() -> listener.onGetResultOfValidation(""));
            }

            @Override
            public void onResponse(Call call, Response response) throws IOException {
                // The body is read on OkHttp's thread, before close, because it can't be read
                // afterwards; only the finished string crosses to the main thread. An IOException
                // while reading leaves onResponse, and the listener isn't called.
                String body = response.isSuccessful() ? response.body().string() : "";
                response.close();
                main.post(() -> listener.onGetResultOfValidation(body));
            }
        });
    }
}
