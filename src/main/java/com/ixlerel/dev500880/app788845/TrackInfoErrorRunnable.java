package com.ixlerel.dev500880.app788845;

import android.widget.Toast;

/**
 * Informs the user when the track information cannot be
 * retrieved for whatever reason.
 * Closes dialog 3 and tells the user no track info could be fetched.
 */
final class TrackInfoErrorRunnable implements Runnable
{
    final Audioplayer_1592336836_2f7a0c2ff1 player;

    TrackInfoErrorRunnable(final Audioplayer_1592336836_2f7a0c2ff1 defaultAudioplayerActivity)
    {
        player = defaultAudioplayerActivity;
    }

    @Override
    public final void run()
    {
        // Removes dialog 3 first, then shows the failure message as a long toast on the player.
        player.removeDialog(3);
        // Toast must be shown from a thread with a Looper, such as the UI thread.
        android.widget.Toast.makeText(player,
                R.string.unable_to_get_track_info, Toast.LENGTH_LONG).show();
    }
}
