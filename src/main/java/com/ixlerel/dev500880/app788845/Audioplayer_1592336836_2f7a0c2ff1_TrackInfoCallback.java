package com.ixlerel.dev500880.app788845;

final class Audioplayer_1592336836_2f7a0c2ff1_TrackInfoCallback implements InfoCallback {

    final AudioItem audioItem;

    final Audioplayer_1592336836_2f7a0c2ff1 this$0;

    Audioplayer_1592336836_2f7a0c2ff1_TrackInfoCallback(final Audioplayer_1592336836_2f7a0c2ff1 audioplayer, final AudioItem audioItem) {
        super();
        this$0 = audioplayer;
        this.audioItem = audioItem;
    }

    @Override
    public final void onTrackInfo(final TrackInfo trackInfo) {
        this$0.removeDialog(3);
        this$0.clearTrackInfo();
        this$0.trackInfoTitle = this.audioItem.title;
        if (trackInfo != null) {
            this$0.trackInfoArtist = trackInfo.artist;
            this$0.trackInfoAlbum = trackInfo.album;
            this$0.trackInfoYear = trackInfo.year;
        } else {
            this$0.trackInfoArtist = "";
            this$0.trackInfoAlbum = "";
            this$0.trackInfoYear = "";
        }
        this$0.trackInfoShoutcast = "";
        this$0.trackInfoDescription = this.audioItem.description;
        this$0.updateTrackInfoDisplay();
        // The flag is set and the item view refreshed before the dialog opens.
        this$0.showingTrackInfo = true;
        this$0.refreshTrackInfoViews();
        this$0.showDialog(2);
    }
}
