/*
 * Forwards a stream info lookup made for one AudioItem to its player. A result is shown against
 * that item through showTrackInfo, and an error with code -3 or -1 leaves its message in
 * lastInfoHtml.
 */
package com.ixlerel.dev500880.app788845;

/**
 * Lookup listener bound to the item it was created for, so the result is shown against that item.
 */
final class Audioplayer_1592336836_2f7a0c2ff1_LookupMediaListener implements UrlInfoTask.MediaListener {

    final AudioItem audioItem;

    final Audioplayer_1592336836_2f7a0c2ff1 outer;

    Audioplayer_1592336836_2f7a0c2ff1_LookupMediaListener(final Audioplayer_1592336836_2f7a0c2ff1 audioplayer, final AudioItem audioItem) {
        super();
        outer = audioplayer;
        this.audioItem = audioItem;
    }

    @Override
    public final void onLookupResult(ShoutcastInfo info) {
        // info is handed on unchanged, whatever the lookup produced.
        outer.showTrackInfo(this.audioItem, info);
    }

    @Override
    public final void onLookupError(String message, int code) {
        // Only codes -3 and -1 store the message. Any other error keeps the previous lastInfoHtml.
        if ((code == -3) || (code == -1)) {
            outer.lastInfoHtml = message;
        }
    }
}
