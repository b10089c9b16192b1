package com.ixlerel.dev500880.app788845;

/**
 * Bound to one item. It fills the outer player's detail fields and shows dialog 2 once track info
 * arrives.
 */
final class Audioplayer_1592336404_99dac214e0$17 implements InfoCallback {
    final Audioplayer_1592336404_99dac214e0 outer;
    final AudioItem item;

    Audioplayer_1592336404_99dac214e0$17(final Audioplayer_1592336404_99dac214e0 this$0, final AudioItem val$item) {
        this.outer = this$0;
        this.item = val$item;
    }

    @Override
    public final void onInfoLoaded(final TrackInfo trackInfo) {
        this.outer.removeDialog(3);
        Audioplayer_1592336404_99dac214e0.access$5300(this.outer);
        this.outer.detailItemTitle = this.item.title;
        if (trackInfo != null) {
            this.outer.detailArtist = trackInfo.artist;
            this.outer.detailTrackTitle = trackInfo.title;
            this.outer.detailAlbum = trackInfo.album;
        } else {
            // A null trackInfo clears artist, track title and album, so values from an earlier
            // item never remain.
            this.outer.detailAlbum = (this.outer.detailArtist = (this.outer.detailTrackTitle = ""));
        }
        this.outer.detailComment = "";
        this.outer.detailUrl = this.item.url;
        Audioplayer_1592336404_99dac214e0.access$5100(this.outer);
        // detailsLoaded is set only after every detail field has been written.
        this.outer.detailsLoaded = true;
        Audioplayer_1592336404_99dac214e0.access$5500(this.outer);
        this.outer.showDialog(2);
    }
}
