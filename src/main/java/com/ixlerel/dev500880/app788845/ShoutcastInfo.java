/*
 * Holds one parsed status line of a stream server as immutable public fields plus a title getter,
 * with one shared instance standing for "no status". Status values are built only inside this
 * package, from the page's fields in the page's order.
 */
package com.ixlerel.dev500880.app788845;

/**
 * The status of a SHOUTcast stream as its server's 7.html page reports it.
 */
public final class ShoutcastInfo {

    /**
     * All counts are zero and status is 0 (down). Because empty() always returns this same object,
     * a reference comparison tells it apart from a parsed status that happens to hold the same
     * values.
     */
    private static final ShoutcastInfo EMPTY = new ShoutcastInfo(0, 0, 0, 0, 0, 0, "");

    public final int currentListeners;
    /**
     * 1 while the stream is up, 0 while it is down.
     */
    public final int status;
    public final int peakListeners;
    public final int maxListeners;
    public final int uniqueListeners;
    /**
     * In kbit/s.
     */
    public final int bitrate;
    private final String songTitle;

    /**
     * The values in the order of the page.
     */
    ShoutcastInfo(int currentListeners, int status, int peakListeners, int maxListeners,
                  int uniqueListeners, int bitrate, String songTitle) {
        // Nothing checks the values here, so status can hold numbers other than 0 and 1, and the
        // counts can be negative if the page says so.
        this.currentListeners = currentListeners;
        this.status = status;
        this.peakListeners = peakListeners;
        this.maxListeners = maxListeners;
        this.uniqueListeners = uniqueListeners;
        this.bitrate = bitrate;
        this.songTitle = songTitle;
    }

    /**
     * The one instance that stands for "no status to show"; callers compare it by reference.
     */
    public static ShoutcastInfo empty() {
        return EMPTY;
    }

    /**
     * The title of the song playing now; empty when the server names none.
     */
    public String getSongTitle() {
        return songTitle;
    }
}
