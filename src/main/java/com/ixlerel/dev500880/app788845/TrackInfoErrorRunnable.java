package com.ixlerel.dev500880.app788845;

import android.widget.Toast;

/**
 * Informs the user when the track information cannot be
 * retrieved for whatever reason.
 */
final class TrackInfoErrorRunnable implements Runnable
{
    final Audioplayer_1592337971_238e813ede player;

    TrackInfoErrorRunnable(final Audioplayer_1592337971_238e813ede defaultAudioplayerActivity)
    {
        player = defaultAudioplayerActivity;
    }

    @Override
    public final void run()
    {
        // Removes dialog 3 first, then shows the failure message as a long toast on the player.
        player.removeDialog(3);
        android.widget.Toast.makeText(player,
                R.string.unable_to_get_track_info, Toast.LENGTH_LONG).show();
    }
}
