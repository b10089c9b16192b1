package com.ixlerel.dev500880.app788845;

/**
 * Shows dialog 2 with only the item's title and URL; every track field is left empty.
 */
final class Audioplayer_1592336404_99dac214e0$18 implements Runnable {
    final Audioplayer_1592336404_99dac214e0 outer;
    final AudioItem item;

    Audioplayer_1592336404_99dac214e0$18(final Audioplayer_1592336404_99dac214e0 this$0, final AudioItem val$item) {
        this.outer = this$0;
        this.item = val$item;
    }

    @Override
    public final void run() {
        this.outer.removeDialog(3);
        Audioplayer_1592336404_99dac214e0.access$5300(this.outer);
        // Unlike the track-info callback, this runs before the detail fields are set.
        Audioplayer_1592336404_99dac214e0.access$5500(this.outer);
        this.outer.detailItemTitle = this.item.title;
        this.outer.detailAlbum = (this.outer.detailArtist = (this.outer.detailTrackTitle = ""));
        this.outer.detailComment = "";
        this.outer.detailUrl = this.item.url;
        Audioplayer_1592336404_99dac214e0.access$5100(this.outer);
        this.outer.detailsLoaded = true;
        this.outer.showDialog(2);
    }
}
