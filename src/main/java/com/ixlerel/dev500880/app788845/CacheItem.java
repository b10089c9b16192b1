/*
 * A plain mutable record of one cached URL. copy makes a separate instance with the same four
 * field values, so a caller can keep a snapshot while the original keeps changing.
 */
package com.ixlerel.dev500880.app788845;

/**
 * What the audio cache knows of one URL: its state, its file in the cache directory, whether that
 * file is complete, and the saved playback position.
 */
public class CacheItem {

    public enum CacheState {
        NONE, READY, QUEUED, DOWNLOADING, DOWNLOADED, CANCELLED, ERROR, PLAYING, STREAMING, PAUSED, STOPPED
    }

    public CacheState state = CacheState.NONE;
    /**
     * Name of the file in the cache directory; empty until a download is queued.
     */
    public String fileName = "";
    /**
     * True once the file holds the whole download.
     */
    public boolean downloaded;
    /**
     * Starts at 0; this class never sets it, and copy carries it over.
     */
    public int progress;

    /**
     * The item of a URL the cache does not track.
     */
    public static CacheItem empty() {
        return new CacheItem();
    }

    CacheItem copy() {
        CacheItem item = new CacheItem();
        item.state = state;
        item.fileName = fileName;
        item.downloaded = downloaded;
        item.progress = progress;
        return item;
    }
}
