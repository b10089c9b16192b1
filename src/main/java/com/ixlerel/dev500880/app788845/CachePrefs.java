/*
 * Answers, from the external storage state read fresh on each call, whether the cache may be read
 * or written; it keeps no state of its own.
 */
package com.ixlerel.dev500880.app788845;

import android.os.Environment;

/**
 * The audio cache's settings. The cached files live on external storage (see
 * AudioCacheMap.getDirectory), so the cache is usable only while that storage is there.
 */
public final class CachePrefs {

    private CachePrefs() {
    }

    /**
     * True while the cached files can be read, so the screens can check them.
     */
    public static boolean isCacheEnabled() {
        String state = Environment.getExternalStorageState();
        // A read-only mount still counts, so cached files stay readable even when downloads are
        // not possible.
        return Environment.MEDIA_MOUNTED.equals(state) || Environment.MEDIA_MOUNTED_READ_ONLY.equals(state);
    }

    /**
     * Queued downloads are always fetched again; the app has no setting that turns this off.
     */
    public static boolean isAutoCacheEnabled() {
        return true;
    }

    /**
     * True while files can be written to (and deleted from) the cache directory.
     */
    public static boolean canDownload() {
        // Unlike isCacheEnabled, a read-only mount returns false.
        return Environment.MEDIA_MOUNTED.equals(Environment.getExternalStorageState());
    }
}
