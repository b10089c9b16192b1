/*
 * Passes a stream info lookup for one item back to its player. A result goes to showTrackInfo with
 * the captured item, and an error's HTML goes to lastBadHtml for two states only.
 */
package com.ixlerel.dev500880.app788845;

/**
 * Listener for stream info about one item.
 */
final class Audioplayer_1592337116_28dfeba6fd_LookupMediaListener implements UrlInfoTask.MediaListener {
	final Audioplayer_1592337116_28dfeba6fd outer;

	final AudioItem item;

	Audioplayer_1592337116_28dfeba6fd_LookupMediaListener(
			final Audioplayer_1592337116_28dfeba6fd outer,
			final AudioItem item) {
		this.outer = outer;
		this.item = item;
	}

	@Override
	public final void onLookupResult(final ShoutcastInfo info) {
		this.outer.showTrackInfo(this.item, info);
	}

	@Override
	public final void onLookupError(final String html, final int state) {
		// Only these two states keep the HTML. Other errors leave lastBadHtml as it was.
		if (state == -3 || state == -1) {
			// Overwrites any HTML stored earlier.
			this.outer.lastBadHtml = html;
		}
	}
}
