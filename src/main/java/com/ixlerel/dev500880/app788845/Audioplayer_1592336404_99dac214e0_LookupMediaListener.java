/*
 * Carries one AudioItem into a stream info lookup and routes the outcome back to the player. A
 * ShoutcastInfo result is shown for that item, and an error's message may be stored on the player.
 */
package com.ixlerel.dev500880.app788845;

/**
 * Listener bound to one item. It passes shoutcast info for that item to the outer player.
 */
final class Audioplayer_1592336404_99dac214e0_LookupMediaListener implements UrlInfoTask.MediaListener {
    final Audioplayer_1592336836_2f7a0c2ff1 outer;
    final AudioItem item;

    Audioplayer_1592336404_99dac214e0_LookupMediaListener(final Audioplayer_1592336836_2f7a0c2ff1 outer, final AudioItem item) {
        this.outer = outer;
        this.item = item;
    }

    @Override
    public final void onLookupResult(final ShoutcastInfo shoutcastInfo) {
        // The captured item is used here, not whatever item the player has current when the result
        // arrives.
        this.outer.showTrackInfo(this.item, shoutcastInfo);
    }

    @Override
    public final void onLookupError(final String message, final int n) {
        // Only codes -3 and -1 replace lastInfoHtml; every other code is ignored.
        if (n == -3 || n == -1) {
            this.outer.lastInfoHtml = message;
        }
    }
}
