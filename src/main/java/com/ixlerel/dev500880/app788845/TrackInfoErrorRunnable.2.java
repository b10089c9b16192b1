package com.ixlerel.dev500880.app788845;

import android.widget.Toast;

/**
 * Closes dialog 3 and tells the user no track info could be fetched.
 */
final class TrackInfoErrorRunnable
        implements Runnable {

    final Audioplayer_1592338309_e7761f7468 owner;

    TrackInfoErrorRunnable(Audioplayer_1592338309_e7761f7468 t) {
        super();
        owner = t;
    }

    @Override
    public final void run() {
        owner.removeDialog(3);
        // Toast must be shown from a thread with a Looper, such as the UI thread.
        Toast.makeText(owner, R.string.unable_to_get_track_info, Toast.LENGTH_LONG).show();
    }
}
