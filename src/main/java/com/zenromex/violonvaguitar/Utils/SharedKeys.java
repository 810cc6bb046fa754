/*
 * Static string names for stored settings; the string value, not the field name, is the key text,
 * e.g. LAST_RANDOM_SONG_ID is "song_id".
 */
package com.zenromex.violonvaguitar.Utils;

public class SharedKeys {
    public static String IS_SHUFFLE="is_shuffle";
    public static String IS_REPEAT="is_repeat";
    public static String SPLASH_AD="splash_ad";
    public static String SPLASH_AD_MUSIC="splash_ad_music";
    public static String RATE_COUNT="rate_count";
    public static String FIRST_OPENING="first_opening";
    public static String LAST_RANDOM_SONG_ID="song_id";
    public static String VISUALIZER_PERMISSIONS="visualizer_permissions";
    public static String VERSION_CODE="version_code";
}
