package com.ixlerel.dev500880.app788845;

/**
 * Shows the track info dialog with only the item's own title and description.
 */
final class TrackInfoFallbackRunnable implements Runnable
{
    final Audioplayer_1592336836_2f7a0c2ff1 player;
    final AudioItem item;

    TrackInfoFallbackRunnable(final Audioplayer_1592336836_2f7a0c2ff1 defaultAudioplayerActivity, final AudioItem displayedAudioItem)
    {
        player = defaultAudioplayerActivity;
        item = displayedAudioItem;
    }

    @Override
    public final void run()
    {
        // The wait dialog is removed before the track info dialog is shown.
        player.removeDialog(Audioplayer_1592336836_2f7a0c2ff1.INFO_WAIT_DIALOG);

        player.clearTrackInfo();
        // Unlike TrackInfoCallback, the views are refreshed right after clearing, before the
        // fields are filled.
        player.refreshTrackInfoViews();

        player.trackInfoTitle = item.title;
        player.trackInfoArtist = "";
        player.trackInfoAlbum = "";
        player.trackInfoYear = "";
        player.trackInfoShoutcast = "";
        player.trackInfoDescription = item.description;

        // Update the track info views
        player.updateTrackInfoDisplay();

        player.showingTrackInfo = true;
        player.showDialog(Audioplayer_1592336836_2f7a0c2ff1.TRACK_INFO_DIALOG);
    }
}
