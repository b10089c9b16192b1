/*
 * Shows dialog 2 for one item from the item alone. Dialog 3 is removed, old info cleared and views
 * refreshed, then title and description are taken from the item and the other fields emptied
 * before the display update.
 */
package com.ixlerel.dev500880.app788845;

final class Audioplayer_1592337116_28dfeba6fd_TrackInfoFallbackRunnable implements Runnable {
	final Audioplayer_1592337116_28dfeba6fd outer;

	final AudioItem item;

	Audioplayer_1592337116_28dfeba6fd_TrackInfoFallbackRunnable(
			final Audioplayer_1592337116_28dfeba6fd outer,
			final AudioItem item) {
		this.outer = outer;
		this.item = item;
	}

	@Override
	public final void run() {
		// The same display as a lookup with no result: only the item's title and description, and
		// every other field blank.
		this.outer.removeDialog(3);
		this.outer.clearTrackInfo();
		this.outer.refreshTrackInfoViews();
		this.outer.trackInfoTitle = this.item.title;
		this.outer.trackInfoArtist = "";
		this.outer.trackInfoAlbum = "";
		this.outer.trackInfoYear = "";
		this.outer.trackInfoShoutcast = "";
		this.outer.trackInfoDescription = this.item.description;
		this.outer.updateTrackInfoDisplay();
		// Set after all fields and before dialog 2 opens.
		this.outer.showingTrackInfo = true;
		this.outer.showDialog(2);
	}
}
