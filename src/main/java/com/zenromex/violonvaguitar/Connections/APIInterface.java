/*
 * Retrofit endpoint that GETs whatever full URL it is given, with caller-supplied headers and a
 * package query parameter, and returns the raw body.
 */
package com.zenromex.violonvaguitar.Connections;

import java.util.Map;

import okhttp3.ResponseBody;

import retrofit2.Call;
import retrofit2.http.GET;
import retrofit2.http.HeaderMap;
import retrofit2.http.Query;
import retrofit2.http.Url;

public interface APIInterface {

    @GET
    Call<ResponseBody> getAdInfo(@Url String url, @HeaderMap Map<String,String> headers,@Query("package") String PackageName);
}
