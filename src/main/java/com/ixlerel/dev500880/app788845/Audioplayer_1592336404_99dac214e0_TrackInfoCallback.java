/*
 * Completes a tag lookup for one item: it drops the wait dialog, clears the player's track info,
 * writes every detail field, then opens the track info dialog. Title and description always come
 * from the captured item. Artist, year and album come from trackInfo, or are all set to empty
 * strings when it is null.
 */
package com.ixlerel.dev500880.app788845;

/**
 * Bound to one item. It fills the outer player's detail fields and shows the track info dialog once
 * track info arrives.
 */
final class Audioplayer_1592336404_99dac214e0_TrackInfoCallback implements InfoCallback {
    final Audioplayer_1592336836_2f7a0c2ff1 outer;
    final AudioItem item;

    Audioplayer_1592336404_99dac214e0_TrackInfoCallback(final Audioplayer_1592336836_2f7a0c2ff1 outer, final AudioItem item) {
        this.outer = outer;
        this.item = item;
    }

    @Override
    public final void onTrackInfo(final TrackInfo trackInfo) {
        this.outer.removeDialog(Audioplayer_1592336836_2f7a0c2ff1.INFO_WAIT_DIALOG);
        // Cleared before the writes below, so it cannot undo them.
        this.outer.clearTrackInfo();
        this.outer.trackInfoTitle = this.item.title;
        if (trackInfo != null) {
            this.outer.trackInfoArtist = trackInfo.artist;
            this.outer.trackInfoYear = trackInfo.year;
            this.outer.trackInfoAlbum = trackInfo.album;
        } else {
            // A null trackInfo clears artist, track title and album, so values from an earlier
            // item never remain.
            this.outer.trackInfoAlbum = (this.outer.trackInfoArtist = (this.outer.trackInfoYear = ""));
        }
        // Always blank on this path, because a tag result carries no stream text.
        this.outer.trackInfoShoutcast = "";
        this.outer.trackInfoDescription = this.item.description;
        this.outer.updateTrackInfoDisplay();
        // showingTrackInfo is set only after every detail field has been written.
        this.outer.showingTrackInfo = true;
        this.outer.refreshTrackInfoViews();
        this.outer.showDialog(Audioplayer_1592336836_2f7a0c2ff1.TRACK_INFO_DIALOG);
    }
}
