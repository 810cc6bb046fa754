/*
 * Fixed numbers and strings shared across the app: counts, request codes, file extensions, a media
 * base address, broadcast action names and intent extra keys. The broadcast strings are plain
 * action names with no package prefix, so senders and receivers must use these exact values.
 */
package com.zenromex.violonvaguitar.Utils;

public class Statistics {
    public static final int PAGE_COUNT= 15;
    public static final int SPLASH_COUNT= 1;
    public final static int RATE_STEP=3;
    public static final String CATEGORY = "category";
    public static final String TITLE = "title";
    public static final int GET_CATEGORIES_CODE=1;
    public static final int GET_SONGS_CODE=2;


    public static final String MP3 = "mp3";
    public static final String PNG ="png" ;
    public static final String SONGS = "Songs";
    public static final String BASE_URL="http://media.catalog.example/";
    public static final String Broadcast_PLAY_NEW_AUDIO = "play_new_audio";
    public static final String Broadcast_PLAY_NEW_LIST_AUDIO ="play_new_list_audio" ;


    public static final String Broadcast_START_VISUALIZER = "start_visualizer";
    public static final String INTENT_AUDIO_SESSION_ID ="intent_audio_session_id" ;
    public static final String SONG_INDEX = "song_index";


}
