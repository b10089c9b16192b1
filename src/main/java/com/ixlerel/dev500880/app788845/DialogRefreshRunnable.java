package com.ixlerel.dev500880.app788845;

/**
 * Shows dialog 2 for the item with all track info blanked.
 */
final class DialogRefreshRunnable
        implements Runnable {

    final Audioplayer_1592338309_e7761f7468 owner;
    final AudioItem item;

    DialogRefreshRunnable(Audioplayer_1592338309_e7761f7468 t, AudioItem audioitem) {
        super();
        owner = t;
        item = audioitem;
    }

    @Override
    public final void run() {
        owner.removeDialog(3);
        owner.clearCurrentLyrics();
        // Unlike onTrackInfo, this runs before trackInfoShown is set to true.
        owner.checkLyricsForVisibility();
        owner.trackInfoItemName = item.name;
        owner.trackInfoTitle = "";
        owner.trackInfoSubtitle = "";
        owner.trackInfoDetails = "";
        owner.trackInfoNote = "";
        owner.trackInfoItemDescription = item.description;
        owner.startLiveSongRequest();
        owner.trackInfoShown = true;
        owner.showDialog(2);
    }
}
