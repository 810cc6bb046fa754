/*
 * Retrofit endpoint declarations for songs and categories. Paths are resolved against the client's
 * base URL. The paged song lists use a page size of 15, fixed in the path, and take the page index
 * as a parameter.
 */
package com.zenromex.violonvaguitar.WebManager;

import com.zenromex.violonvaguitar.Entities.Category;
import com.zenromex.violonvaguitar.Entities.Song;

import java.util.ArrayList;

import retrofit2.Call;
import retrofit2.http.GET;
import retrofit2.http.Path;

public interface APIInterface {

    @GET("api/sounds")
    Call<ArrayList<Song>> getSongsDomestic();

    @GET("api/soundscats")
    Call<ArrayList<Category>> getCategoriesDomestic();


    /**
     * Category and page index are inserted into the path without URL encoding.
     */
    @GET("api/playListByCategory/{category_id}/{page_index}/15")
    Call<ArrayList<Song>> getSongs(
            @Path(value = "category_id", encoded = true) int category_id,
            @Path(value = "page_index", encoded = true) int page_index
    );

    @GET("api/playListShuffle/{page_index}/15")
    Call<ArrayList<Song>> getBestSongs(
            @Path(value = "page_index", encoded = true) int page_index
    );

    @GET("api/playListCategories")
    Call<ArrayList<Category>> getCategories();


}
