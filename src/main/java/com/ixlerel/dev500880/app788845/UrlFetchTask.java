/*
 * Runs as InfoTask's background step. It opens the URL with MediaMetadataRetriever, reads three
 * tags, and releases the retriever in finally whether reading worked or not. A RuntimeException
 * from opening or reading becomes a null result, which looks the same to the listener as a track
 * with no tags. The static helpers are package-visible and take an already opened retriever.
 */
package com.ixlerel.dev500880.app788845;

import android.media.MediaMetadataRetriever;

import java.io.IOException;
import java.util.HashMap;

/**
 * Reads the tags of a track at a URL. Executed with the URL, it reports a TrackInfo, or null when
 * the track cannot be opened or has none of the tags.
 */
public class UrlFetchTask extends InfoTask<String> {

    public UrlFetchTask(ResultListener listener) {
        super(listener);
    }

    @Override
    protected Object doInBackground(String... urls) {
        MediaMetadataRetriever retriever = new MediaMetadataRetriever();
        try {
            // Only the first URL is used. The empty header map selects the overload that takes
            // request headers.
            retriever.setDataSource(urls[0], new HashMap<String, String>());
            return readTags(retriever);
        } catch (RuntimeException e) {
            return null;
        } finally {
            release(retriever);
        }
    }

    /**
     * Artist, album and year of the opened track, or null when it has none of them.
     */
    static TrackInfo readTags(MediaMetadataRetriever retriever) {
        // extractMetadata gives null for a missing tag. The result is null only when all three are
        // missing, so a returned TrackInfo may still hold nulls.
        String artist = retriever.extractMetadata(MediaMetadataRetriever.METADATA_KEY_ARTIST);
        String album = retriever.extractMetadata(MediaMetadataRetriever.METADATA_KEY_ALBUM);
        String year = retriever.extractMetadata(MediaMetadataRetriever.METADATA_KEY_YEAR);
        if (artist == null && album == null && year == null) {
            return null;
        }
        return new TrackInfo(artist, album, year);
    }

    static void release(MediaMetadataRetriever retriever) {
        try {
            // Failures while releasing are swallowed, so they cannot replace the result or the
            // exception of doInBackground.
            retriever.release();
        } catch (IOException | RuntimeException e) {
            // nothing is left to free
        }
    }
}
