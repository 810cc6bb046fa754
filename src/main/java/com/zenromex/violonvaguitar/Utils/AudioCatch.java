/*
 * Holds one shared ExoPlayer SimpleCache and a way to wipe it. getInstance builds the cache on the
 * first call and returns the same object afterwards. empty_simpleCache releases it, deletes its
 * folder and clears the field, so the next getInstance starts an empty cache. Both methods use the
 * static context, which getInstance overwrites on each call.
 */
package com.zenromex.violonvaguitar.Utils;

import android.content.Context;

import com.google.android.exoplayer2.database.ExoDatabaseProvider;
import com.google.android.exoplayer2.upstream.cache.NoOpCacheEvictor;
import com.google.android.exoplayer2.upstream.cache.SimpleCache;

import java.io.File;

/**
 * Lazily created ExoPlayer disk cache in cacheDir/exoCache. It has no eviction, so it grows until
 * empty_simpleCache.
 */
public class AudioCatch {

    public static SimpleCache simpleCache = null;
    private static Context context;

    public static SimpleCache getInstance(Context _context) {
        try {
            // Stored for empty_simpleCache, which needs it to locate and delete the cache folder.
            context = _context;
            if (simpleCache == null) {
                simpleCache = new SimpleCache(new File(context.getCacheDir(), "exoCache"),
                        new NoOpCacheEvictor(), new ExoDatabaseProvider(context));
            }
        } catch (Exception e) {
            // A failure can only come from inside the null branch, so the field stays null and
            // null is returned.
            e.printStackTrace();
        }
        return simpleCache;
    }

    public static void empty_simpleCache() {
        try {
            // Released before the delete, so this instance no longer holds the folder when its
            // files and index are removed.
            simpleCache.release();
            SimpleCache.delete(new File(context.getCacheDir(), "exoCache"), new ExoDatabaseProvider(context));
            simpleCache = null;
        } catch (Exception e) {
            e.printStackTrace();
        }
    }
}
