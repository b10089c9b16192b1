/*
 * A single-method callback; implementations must accept a null info.
 */
package com.ixlerel.dev500880.app788845;

/**
 * Receives the tags read for a track, or null when none could be read.
 */
public interface InfoCallback {

    void onTrackInfo(TrackInfo info);
}
