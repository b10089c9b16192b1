/*
 * Failure path for this player: it removes dialog 3, then shows unable_to_get_track_info as a long
 * toast, and no track info field is touched.
 */
package com.ixlerel.dev500880.app788845;

import android.widget.Toast;

final class Audioplayer_1592337116_28dfeba6fd_TrackInfoErrorRunnable implements Runnable {
	final Audioplayer_1592337116_28dfeba6fd outer;

	Audioplayer_1592337116_28dfeba6fd_TrackInfoErrorRunnable(
			final Audioplayer_1592337116_28dfeba6fd outer) {
		this.outer = outer;
	}

	@Override
	public final void run() {
		this.outer.removeDialog(3);
		// Dialog 3 is removed before the message is shown.
		Toast.makeText(this.outer, R.string.unable_to_get_track_info, Toast.LENGTH_LONG).show();
	}
}
