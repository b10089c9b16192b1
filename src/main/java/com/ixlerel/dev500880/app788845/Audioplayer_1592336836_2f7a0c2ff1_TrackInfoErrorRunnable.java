package com.ixlerel.dev500880.app788845;

import android.widget.Toast;

/**
 * Failure path: removes dialog 3 and shows a long toast. No track-info dialog is opened.
 */
final class Audioplayer_1592336836_2f7a0c2ff1_TrackInfoErrorRunnable implements Runnable {

    final Audioplayer_1592336836_2f7a0c2ff1 this$0;

    Audioplayer_1592336836_2f7a0c2ff1_TrackInfoErrorRunnable(final Audioplayer_1592336836_2f7a0c2ff1 audioplayer) {
        super();
        this$0 = audioplayer;
    }

    @Override
    public final void run() {
        this$0.removeDialog(3);
        Toast.makeText(this$0, R.string.unable_to_get_track_info, Toast.LENGTH_LONG).show();
    }
}
