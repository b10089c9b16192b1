/*
 * Closes the player's info wait dialog and reports the failure as a long toast of
 * unable_to_get_track_info; none of the player's track info fields change.
 */
package com.ixlerel.dev500880.app788845;

import android.widget.Toast;

/**
 * Failure path: removes the wait dialog and shows a long toast. No track-info dialog is opened.
 */
final class Audioplayer_1592336836_2f7a0c2ff1_TrackInfoErrorRunnable implements Runnable {

    final Audioplayer_1592336836_2f7a0c2ff1 outer;

    Audioplayer_1592336836_2f7a0c2ff1_TrackInfoErrorRunnable(final Audioplayer_1592336836_2f7a0c2ff1 audioplayer) {
        super();
        outer = audioplayer;
    }

    @Override
    public final void run() {
        outer.removeDialog(Audioplayer_1592336836_2f7a0c2ff1.INFO_WAIT_DIALOG);
        // The player activity serves as the toast's Context.
        Toast.makeText(outer, R.string.unable_to_get_track_info, Toast.LENGTH_LONG).show();
    }
}
