/*
 * Writes one item's track info into the player once its tags arrive. Dialog 3 is removed, the
 * fields are cleared and rewritten from the item and the tags, the display and views are updated,
 * and dialog 2 is shown.
 */
package com.ixlerel.dev500880.app788845;

final class Audioplayer_1592337116_28dfeba6fd_TrackInfoCallback implements InfoCallback {
	final Audioplayer_1592337116_28dfeba6fd outer;

	final AudioItem item;

	Audioplayer_1592337116_28dfeba6fd_TrackInfoCallback(
			final Audioplayer_1592337116_28dfeba6fd outer,
			final AudioItem item) {
		this.outer = outer;
		this.item = item;
	}

	@Override
	public final void onTrackInfo(final TrackInfo info) {
		// A null result still shows the dialog, using the item's own title and description with
		// empty artist, album and year.
		this.outer.removeDialog(3);
		// Called before any field is set, so the new values survive it.
		this.outer.clearTrackInfo();
		this.outer.trackInfoTitle = this.item.title;
		if (info != null) {
			this.outer.trackInfoArtist = info.artist;
			this.outer.trackInfoAlbum = info.album;
			this.outer.trackInfoYear = info.year;
		} else {
			this.outer.trackInfoArtist = "";
			this.outer.trackInfoAlbum = "";
			this.outer.trackInfoYear = "";
		}
		// The shoutcast text is emptied whether or not tags arrived.
		this.outer.trackInfoShoutcast = "";
		this.outer.trackInfoDescription = this.item.description;
		this.outer.updateTrackInfoDisplay();
		// Set before showDialog(2), so the flag is already true when the dialog is built.
		this.outer.showingTrackInfo = true;
		this.outer.refreshTrackInfoViews();
		this.outer.showDialog(2);
	}
}
