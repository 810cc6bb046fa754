/*
 * Stores the current playlist, the index of the playing song and a new-list flag in a private
 * preferences file, with the list kept as Gson JSON under one key. Writes use apply, so they reach
 * memory at once and disk later, and readers in the same process see them immediately.
 */
package com.zenromex.violonvaguitar.Utils;

import android.content.Context;
import android.content.SharedPreferences;

import com.google.gson.Gson;
import com.google.gson.reflect.TypeToken;
import com.zenromex.violonvaguitar.Entities.Song;

import java.util.ArrayList;

/**
 * The playlist, the current index and the new-list flag, shared by PlayActivity and the player
 * service through preferences.
 */
public class StorageUtil {
    private static final String STORAGE = "com.zenromex.violonvaguitar.STORAGE";
    private final SharedPreferences preferences;

    public StorageUtil(Context context) {
        preferences = context.getSharedPreferences(STORAGE, Context.MODE_PRIVATE);
    }

    public void storeSong(ArrayList<Song> songs) {
        // The whole list is rewritten on every store, with every Song field in the JSON.
        preferences.edit().putString("songArrayList", new Gson().toJson(songs)).apply();
    }

    /**
     * null when no list is stored.
     */
    public ArrayList<Song> loadSong() {
        // Gson returns null for null text, which is how a missing list comes back as null.
        return new Gson().fromJson(preferences.getString("songArrayList", null),
                new TypeToken<ArrayList<Song>>() {
                }.getType());
    }

    public void storeSongIndex(int index) {
        preferences.edit().putInt("songIndex", index).apply();
    }

    /**
     * -1 when no index is stored.
     */
    public int loadSongIndex() {
        return preferences.getInt("songIndex", -1);
    }

    public void storeStateInitNewList(boolean state) {
        preferences.edit().putBoolean("initNewList", state).apply();
    }

    public boolean isInitNewList() {
        return preferences.getBoolean("initNewList", false);
    }

    public void clearCachedSongPlaylist() {
        // Removes every key in this file, so afterwards loadSong gives null, loadSongIndex gives
        // -1 and isInitNewList gives false.
        preferences.edit().clear().apply();
    }
}
