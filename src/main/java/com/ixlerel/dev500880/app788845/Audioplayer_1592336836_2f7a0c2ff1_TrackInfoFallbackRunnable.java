package com.ixlerel.dev500880.app788845;

/**
 * Shows the info dialog with only audioItem's title and description. Every other track-info field
 * is blanked so that nothing from an earlier track is left.
 */
final class Audioplayer_1592336836_2f7a0c2ff1_TrackInfoFallbackRunnable implements Runnable {

    final AudioItem audioItem;

    final Audioplayer_1592336836_2f7a0c2ff1 this$0;

    Audioplayer_1592336836_2f7a0c2ff1_TrackInfoFallbackRunnable(final Audioplayer_1592336836_2f7a0c2ff1 audioplayer, final AudioItem audioItem) {
        super();
        this$0 = audioplayer;
        this.audioItem = audioItem;
    }

    @Override
    public final void run() {
        this$0.removeDialog(3);
        this$0.clearTrackInfo();
        this$0.refreshTrackInfoViews();
        this$0.trackInfoTitle = this.audioItem.title;
        this$0.trackInfoArtist = "";
        this$0.trackInfoAlbum = "";
        this$0.trackInfoYear = "";
        this$0.trackInfoShoutcast = "";
        this$0.trackInfoDescription = this.audioItem.description;
        this$0.updateTrackInfoDisplay();
        this$0.showingTrackInfo = true;
        this$0.showDialog(2);
    }
}
