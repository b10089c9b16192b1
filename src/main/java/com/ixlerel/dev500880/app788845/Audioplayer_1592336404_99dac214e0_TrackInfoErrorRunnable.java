/*
 * Ends a failed track info request on the player: the wait dialog goes and a toast with
 * unable_to_get_track_info appears, while every track info field is left untouched.
 */
package com.ixlerel.dev500880.app788845;

import android.widget.Toast;

/**
 * On failure, the wait dialog is dismissed and a long toast is shown instead of the details dialog.
 */
final class Audioplayer_1592336404_99dac214e0_TrackInfoErrorRunnable implements Runnable {
    final Audioplayer_1592336836_2f7a0c2ff1 outer;

    Audioplayer_1592336404_99dac214e0_TrackInfoErrorRunnable(final Audioplayer_1592336836_2f7a0c2ff1 outer) {
        this.outer = outer;
    }

    @Override
    public final void run() {
        this.outer.removeDialog(Audioplayer_1592336836_2f7a0c2ff1.INFO_WAIT_DIALOG);
        // The player itself is the toast's Context.
        Toast.makeText(this.outer, R.string.unable_to_get_track_info, Toast.LENGTH_LONG).show();
    }
}
