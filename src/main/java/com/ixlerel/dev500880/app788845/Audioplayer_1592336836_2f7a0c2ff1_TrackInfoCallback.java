/*
 * Turns a tag lookup result for one item into the player's track info fields and opens the track
 * info dialog. Title and description come from the item. Artist, album and year come from
 * trackInfo, or become empty strings when it is null, and the shoutcast text is always emptied.
 */
package com.ixlerel.dev500880.app788845;

final class Audioplayer_1592336836_2f7a0c2ff1_TrackInfoCallback implements InfoCallback {

    final AudioItem audioItem;

    final Audioplayer_1592336836_2f7a0c2ff1 outer;

    Audioplayer_1592336836_2f7a0c2ff1_TrackInfoCallback(final Audioplayer_1592336836_2f7a0c2ff1 audioplayer, final AudioItem audioItem) {
        super();
        outer = audioplayer;
        this.audioItem = audioItem;
    }

    @Override
    public final void onTrackInfo(final TrackInfo trackInfo) {
        outer.removeDialog(Audioplayer_1592336836_2f7a0c2ff1.INFO_WAIT_DIALOG);
        // Runs before the fields are written, so it cannot wipe them.
        outer.clearTrackInfo();
        outer.trackInfoTitle = this.audioItem.title;
        if (trackInfo != null) {
            outer.trackInfoArtist = trackInfo.artist;
            outer.trackInfoAlbum = trackInfo.album;
            outer.trackInfoYear = trackInfo.year;
        } else {
            outer.trackInfoArtist = "";
            outer.trackInfoAlbum = "";
            outer.trackInfoYear = "";
        }
        outer.trackInfoShoutcast = "";
        outer.trackInfoDescription = this.audioItem.description;
        outer.updateTrackInfoDisplay();
        // The flag is set and the item view refreshed before the dialog opens.
        outer.showingTrackInfo = true;
        outer.refreshTrackInfoViews();
        outer.showDialog(Audioplayer_1592336836_2f7a0c2ff1.TRACK_INFO_DIALOG);
    }
}
