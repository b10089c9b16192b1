/*
 * Opens the track info dialog for an item using only the item itself. After the wait dialog is
 * removed and old info cleared, the fields are filled from audioItem or blanked, the display is
 * updated and the dialog shown.
 */
package com.ixlerel.dev500880.app788845;

/**
 * Shows the info dialog with only audioItem's title and description. Every other track-info field
 * is blanked so that nothing from an earlier track is left.
 */
final class Audioplayer_1592336836_2f7a0c2ff1_TrackInfoFallbackRunnable implements Runnable {

    final AudioItem audioItem;

    final Audioplayer_1592336836_2f7a0c2ff1 outer;

    Audioplayer_1592336836_2f7a0c2ff1_TrackInfoFallbackRunnable(final Audioplayer_1592336836_2f7a0c2ff1 audioplayer, final AudioItem audioItem) {
        super();
        outer = audioplayer;
        this.audioItem = audioItem;
    }

    @Override
    public final void run() {
        outer.removeDialog(Audioplayer_1592336836_2f7a0c2ff1.INFO_WAIT_DIALOG);
        outer.clearTrackInfo();
        // Refreshed here before the fields are written, whereas the callback class refreshes after
        // setting showingTrackInfo.
        outer.refreshTrackInfoViews();
        outer.trackInfoTitle = this.audioItem.title;
        outer.trackInfoArtist = "";
        outer.trackInfoAlbum = "";
        outer.trackInfoYear = "";
        outer.trackInfoShoutcast = "";
        outer.trackInfoDescription = this.audioItem.description;
        outer.updateTrackInfoDisplay();
        outer.showingTrackInfo = true;
        outer.showDialog(Audioplayer_1592336836_2f7a0c2ff1.TRACK_INFO_DIALOG);
    }
}
