/*
 * Immutable, parcelable description of one playlist track: its location (url), its labels (title,
 * description, subtitle, album, artist) and its Source. Items are compared by value through
 * matches and equal. The shared empty item stands for no track.
 */
package com.ixlerel.dev500880.app788845;

import android.os.Parcel;
import android.os.Parcelable;

/**
 * One track of a playlist. url is a file name under the playlist's asset folder for an ASSET
 * source, otherwise an http(s) address.
 */
public class AudioItem implements Parcelable {

    /**
     * Where a track comes from, named in the screens' track_types arrays by its type string.
     */
    public enum Source {
        ASSET("asset"),
        REMOTE("remote"),
        SHOUTCAST("shoutcast"),
        /**
         * A feed that EXPAND turns into one REMOTE track per episode; no item keeps this source.
         */
        PODCAST("podcast");

        /**
         * The string used in the track_types arrays, which fromType matches exactly.
         */
        final String type;

        Source(String type) {
            this.type = type;
        }

        public boolean isLiveStream() {
            // Only SHOUTCAST counts as live; REMOTE and ASSET tracks do not.
            return this == SHOUTCAST;
        }

        /**
         * An unknown or missing type counts as a remote file.
         */
        static Source fromType(String type) {
            // Example: "shoutcast" gives SHOUTCAST, while "Shoutcast", "" or null fall through to
            // REMOTE, since equals is case-sensitive and false for null.
            for (Source source : values()) {
                if (source.type.equals(type)) {
                    return source;
                }
            }
            return REMOTE;
        }
    }

    /**
     * REMOTE with empty strings everywhere, so hasUrl is false for it.
     */
    private static final AudioItem EMPTY = new AudioItem("", "", "", Source.REMOTE, "", "", "");

    public final String url;
    public final String title;
    public final String description;
    public final Source source;
    public final String subtitle;
    public final String album;
    public final String artist;

    public AudioItem(String url, String title, String description, Source source,
                     String subtitle, String album, String artist) {
        this.url = url;
        this.title = title;
        this.description = description;
        this.source = source;
        this.subtitle = subtitle;
        this.album = album;
        this.artist = artist;
    }

    /**
     * The item that matches no track.
     */
    public static AudioItem empty() {
        return EMPTY;
    }

    /**
     * Null-safe: two nulls are equal, a null and an item are not.
     */
    public static boolean equal(AudioItem a, AudioItem b) {
        return (a == null) ? (b == null) : a.matches(b);
    }

    /**
     * Same location, source, title and description.
     */
    public boolean matches(AudioItem other) {
        // Subtitle, album and artist are ignored, so two items that differ only there still match.
        return other != null && source == other.source && same(url, other.url)
                && same(title, other.title) && same(description, other.description);
    }

    public boolean isLocalAsset() {
        return source == Source.ASSET;
    }

    public boolean isRemote() {
        // Every source but ASSET counts as remote, including SHOUTCAST and PODCAST.
        return source != Source.ASSET;
    }

    /**
     * An asset's file name means nothing outside the app, so only remote items have a URL to
     * show.
     */
    public boolean hasUrl() {
        return isRemote() && url != null && url.length() > 0;
    }

    private static boolean same(String a, String b) {
        return (a == null) ? (b == null) : a.equals(b);
    }

    @Override
    public int describeContents() {
        return 0;
    }

    @Override
    public void writeToParcel(Parcel out, int flags) {
        // The order of writes must match the reads in createFromParcel. The source goes as its
        // enum name and is restored with valueOf.
        out.writeString(url);
        out.writeString(title);
        out.writeString(description);
        out.writeString(source.name());
        out.writeString(subtitle);
        out.writeString(album);
        out.writeString(artist);
    }

    public static final Parcelable.Creator<AudioItem> CREATOR = new Parcelable.Creator<AudioItem>() {
        @Override
        public AudioItem createFromParcel(Parcel in) {
            // Java evaluates arguments left to right, so the reads follow writeToParcel's order:
            // url, title, description, source, subtitle, album, artist.
            return new AudioItem(in.readString(), in.readString(), in.readString(),
                    Source.valueOf(in.readString()), in.readString(), in.readString(), in.readString());
        }

        @Override
        public AudioItem[] newArray(int size) {
            return new AudioItem[size];
        }
    };
}
