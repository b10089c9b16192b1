/*
 * Opens the player's track info dialog for an item when no tags are available, in this order:
 * remove the wait dialog, clear and refresh, write the fields, update the display, set the flag,
 * show the dialog.
 */
package com.ixlerel.dev500880.app788845;

/**
 * Shows the track info dialog with only the item's title and URL; every track field is left empty.
 */
final class Audioplayer_1592336404_99dac214e0_TrackInfoFallbackRunnable implements Runnable {
    final Audioplayer_1592336836_2f7a0c2ff1 outer;
    final AudioItem item;

    Audioplayer_1592336404_99dac214e0_TrackInfoFallbackRunnable(final Audioplayer_1592336836_2f7a0c2ff1 outer, final AudioItem item) {
        this.outer = outer;
        this.item = item;
    }

    @Override
    public final void run() {
        this.outer.removeDialog(Audioplayer_1592336836_2f7a0c2ff1.INFO_WAIT_DIALOG);
        this.outer.clearTrackInfo();
        // Unlike the track-info callback, this runs before the detail fields are set.
        this.outer.refreshTrackInfoViews();
        this.outer.trackInfoTitle = this.item.title;
        // Chained assignment: year, artist and album all end up as the empty string.
        this.outer.trackInfoAlbum = (this.outer.trackInfoArtist = (this.outer.trackInfoYear = ""));
        this.outer.trackInfoShoutcast = "";
        // The item's description, not its URL, fills the description field.
        this.outer.trackInfoDescription = this.item.description;
        this.outer.updateTrackInfoDisplay();
        this.outer.showingTrackInfo = true;
        this.outer.showDialog(Audioplayer_1592336836_2f7a0c2ff1.TRACK_INFO_DIALOG);
    }
}
