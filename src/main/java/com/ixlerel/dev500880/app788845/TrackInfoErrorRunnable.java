package com.ixlerel.dev500880.app788845;

import android.widget.Toast;

/**
 * Informs the user when the track information cannot be
 * retrieved for whatever reason.
 * Closes the wait dialog and tells the user no track info could be fetched.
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
        // Removes the wait dialog first, then shows the failure message as a long toast on the player.
        player.removeDialog(Audioplayer_1592336836_2f7a0c2ff1.INFO_WAIT_DIALOG);
        // Toast must be shown from a thread with a Looper, such as the UI thread.
        Toast.makeText(player,
                R.string.unable_to_get_track_info, Toast.LENGTH_LONG).show();
    }
}
