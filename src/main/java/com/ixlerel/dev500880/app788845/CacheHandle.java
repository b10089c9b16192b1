/*
 * Serves only as the type that clients hold for the cache and as the home of its state-change
 * callback.
 */
package com.ixlerel.dev500880.app788845;

/**
 * The audio cache as its clients hold it; AudioCacheService implements it.
 */
public interface CacheHandle {

    /**
     * Told of every change of an entry's state; url is the entry's key.
     */
    interface StatusCallback {
        void onStatusChanged(String url, CacheItem.CacheState status);
    }
}
