/*
 * Background task, built on InfoTask, that opens a bundled audio asset in a MediaMetadataRetriever
 * and leaves the reading of the tags to UrlFetchTask.readTags.
 */
package com.ixlerel.dev500880.app788845;

import android.content.res.AssetFileDescriptor;
import android.media.MediaMetadataRetriever;

import java.io.IOException;

/**
 * Reads the tags of a track shipped in the app's assets. Executed with the asset's opened file
 * descriptor, which it closes, it reports a TrackInfo, or null when the track has none of the tags.
 */
public class AssetInfoTask extends InfoTask<AssetFileDescriptor> {

    public AssetInfoTask(ResultListener listener) {
        super(listener);
    }

    @Override
    protected Object doInBackground(AssetFileDescriptor... files) {
        // Only the first descriptor passed to execute is read.
        AssetFileDescriptor afd = files[0];
        MediaMetadataRetriever retriever = new MediaMetadataRetriever();
        try {
            // The offset and length pick the track out of the packed asset file, so the read
            // starts at the track and not at the start of that file.
            retriever.setDataSource(afd.getFileDescriptor(), afd.getStartOffset(), afd.getLength());
            return UrlFetchTask.readTags(retriever);
        } catch (RuntimeException e) {
            // A retriever that rejects the data fails with a RuntimeException, which is reported
            // the same way as a track with no tags.
            return null;
        } finally {
            // Runs on every path, so the retriever and the descriptor are freed even after a
            // failure.
            UrlFetchTask.release(retriever);
            try {
                afd.close();
            } catch (IOException e) {
                // already closed
            }
        }
    }
}
