package com.ixlerel.dev500880.app788845;

/**
 * Shows dialog 2 for the item with all track info blanked.
 */
final class DialogRefreshRunnable
        implements Runnable {

    final Audioplayer_1592336836_2f7a0c2ff1 owner;
    final AudioItem item;

    DialogRefreshRunnable(Audioplayer_1592336836_2f7a0c2ff1 t, AudioItem audioitem) {
        super();
        owner = t;
        item = audioitem;
    }

    @Override
    public final void run() {
        owner.removeDialog(3);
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
        owner.showDialog(2);
    }
}
