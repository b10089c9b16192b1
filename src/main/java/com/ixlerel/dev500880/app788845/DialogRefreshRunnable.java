package com.ixlerel.dev500880.app788845;

/**
 * Shows the track info dialog for the item with all track info blanked.
 */
final class DialogRefreshRunnable
        implements Runnable {

    final Audioplayer_1592336836_2f7a0c2ff1 owner;
    final AudioItem item;

    DialogRefreshRunnable(Audioplayer_1592336836_2f7a0c2ff1 player, AudioItem audioItem) {
        super();
        owner = player;
        item = audioItem;
    }

    @Override
    public final void run() {
        owner.removeDialog(Audioplayer_1592336836_2f7a0c2ff1.INFO_WAIT_DIALOG);
        owner.clearTrackInfo();
        // Unlike onTrackInfo, this runs before showingTrackInfo is set to true.
        owner.refreshTrackInfoViews();
        owner.trackInfoTitle = item.title;
        owner.trackInfoArtist = "";
        owner.trackInfoAlbum = "";
        owner.trackInfoYear = "";
        owner.trackInfoShoutcast = "";
        owner.trackInfoDescription = item.description;
        owner.updateTrackInfoDisplay();
        owner.showingTrackInfo = true;
        owner.showDialog(Audioplayer_1592336836_2f7a0c2ff1.TRACK_INFO_DIALOG);
    }
}
