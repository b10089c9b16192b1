/*
 * An immutable carrier for artist, album and year strings. UrlFetchTask fills it, and any one
 * field may be null.
 */
package com.ixlerel.dev500880.app788845;

/**
 * Tags read from a track's audio data.
 */
public final class TrackInfo {

    public final String artist;
    public final String album;
    public final String year;

    public TrackInfo(String artist, String album, String year) {
        this.artist = artist;
        this.album = album;
        this.year = year;
    }
}
