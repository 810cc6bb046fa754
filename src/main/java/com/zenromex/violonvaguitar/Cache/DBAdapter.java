/*
 * Keeps songs in a single SQLite table through one shared SQLiteOpenHelper. insertSong adds a row
 * tagged with the cat_download category name, getSongs reads every row back into Song objects, and
 * deleteSong removes rows by id. Each of these opens the database and closes it when done.
 * DATABASE_NAME must be set before the first getInstance call, since the constructor reads it
 * once.
 */
package com.zenromex.violonvaguitar.Cache;

import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteOpenHelper;
import android.util.Log;

import com.zenromex.violonvaguitar.Entities.Song;
import com.zenromex.violonvaguitar.R;

import java.util.ArrayList;

public class DBAdapter extends SQLiteOpenHelper {

    private static final String TAG = DBAdapter.class.getSimpleName();

    /**
     * A null name makes SQLiteOpenHelper use an in-memory database, which is lost when it is
     * closed.
     */
    public static String DATABASE_NAME;
    private static DBAdapter mInstance = null;
    /**
     * Raising this runs onUpgrade, which drops the table and every stored song.
     */
    private static int DATABASE_VERSION = 1;
    private String TABLE_SONG = "tbl_Song";
    private String KEY_SONG_ID = "id";
    private String KEY_SONG_NAME = "name";
    private String KEY_SONG_ARTIST = "artist";
    private String KEY_SONG_THUMBNAIL = "thumbnail";
    private String KEY_SONG_URL = "url";
    private String KEY_SONG_CATEGORY_NAME = "categoryName";
    private String KEY_SONG_DATA = "data";
    private String DATABASE_UPGRADE = "DROP TABLE IF EXISTS " + TABLE_SONG;
    /**
     * All columns are TEXT. The unique id with ON CONFLICT REPLACE means that inserting a song
     * whose id is already stored replaces that row instead of failing.
     */
    private String CREATE_TABLE = "CREATE TABLE " + TABLE_SONG + " (" + KEY_SONG_ID + " TEXT," + KEY_SONG_NAME + " TEXT," + KEY_SONG_ARTIST + " TEXT," + KEY_SONG_THUMBNAIL + " TEXT," + KEY_SONG_URL + " TEXT," + KEY_SONG_DATA + " TEXT," + KEY_SONG_CATEGORY_NAME + " TEXT, UNIQUE(" + KEY_SONG_ID + ") ON CONFLICT REPLACE )";

    private DBAdapter(Context context) {
        super(context, DATABASE_NAME, null, DATABASE_VERSION);
    }

    @Override
    public void onCreate(SQLiteDatabase db) {
        // A failed create is only logged, which leaves no table for later queries.
        try {
            db.execSQL(CREATE_TABLE);

        } catch (Exception ex) {
            Log.e(TAG, ex.getMessage() + "");
        }
    }

    @Override
    public void onUpgrade(SQLiteDatabase db, int oldVersion, int newVersion) {
        db.execSQL(DATABASE_UPGRADE);
        onCreate(db);
    }

    public static DBAdapter getInstance(Context context) {
        // The application context is kept so the shared helper does not hold on to an activity.
        if (mInstance == null)
            mInstance = new DBAdapter(context.getApplicationContext());

        return mInstance;
    }

    public void insertSong(Context context, Song song) {
        try {
            SQLiteDatabase db = getWritableDatabase();
            ContentValues values = new ContentValues();
            values.put(KEY_SONG_ID, song.getId());
            values.put(KEY_SONG_NAME, song.getName());
            values.put(KEY_SONG_ARTIST, song.getArtist());
            values.put(KEY_SONG_THUMBNAIL, song.getThumbnail());
            values.put(KEY_SONG_URL, song.getUrl());
            values.put(KEY_SONG_DATA, song.getData());
            // The category comes from the string resource, not from the song, so every inserted
            // row gets the same category name.
            values.put(KEY_SONG_CATEGORY_NAME, context.getString(R.string.cat_download));
            db.insert(TABLE_SONG, null, values);
            // Because the database is closed here, the next call reopens it through
            // getWritableDatabase.
            db.close();
        } catch (Exception e) {
            Log.e(TAG, e.getMessage() + "");
        }
    }

    /**
     * Rows come back in whatever order SQLite gives, since no ORDER BY is used. On an exception,
     * the songs read so far are returned.
     */
    public ArrayList<Song> getSongs() {
        ArrayList<Song> songs = new ArrayList<>();
        try {
            String selectQuery = "SELECT  * FROM " + TABLE_SONG;
            SQLiteDatabase db = getWritableDatabase();
            Cursor cursor = db.rawQuery(selectQuery, null);
            while (cursor.moveToNext()) {
                // Columns are found by name, so their order in CREATE_TABLE does not matter.
                String id = cursor.getString(cursor.getColumnIndex(KEY_SONG_ID));
                String name = cursor.getString(cursor.getColumnIndex(KEY_SONG_NAME));
                String artist = cursor.getString(cursor.getColumnIndex(KEY_SONG_ARTIST));
                String thumbnail = cursor.getString(cursor.getColumnIndex(KEY_SONG_THUMBNAIL));
                String url = cursor.getString(cursor.getColumnIndex(KEY_SONG_URL));
                String data = cursor.getString(cursor.getColumnIndex(KEY_SONG_DATA));
                String catName = cursor.getString(cursor.getColumnIndex(KEY_SONG_CATEGORY_NAME));

                Song song = new Song();
                song.setId(id);
                song.setName(name);
                song.setArtist(artist);
                song.setThumbnail(thumbnail);
                song.setUrl(url);
                song.setData(data);
                song.setCategoryName(catName);

                songs.add(song);
            }
            cursor.close();
            db.close();
        } catch (Exception e) {
            Log.e(TAG, e.getMessage() + "");
        }
        return songs;
    }


    /**
     * Unlike the other methods, this one does not catch errors, so they reach the caller. An id
     * that is not stored deletes nothing.
     */
    public void deleteSong(Song song) {
        SQLiteDatabase db = getWritableDatabase();
        db.delete(TABLE_SONG, KEY_SONG_ID + " = ?",
                new String[]{song.getId()});
        db.close();
    }

}
