package com.ixlerel.dev500880.app788845;

/**
 * Fills the track info dialog from the retrieved track information.
 */
final class TrackInfoCallback implements InfoCallback
{
    final Audioplayer_1592336836_2f7a0c2ff1 player;
    final AudioItem item;

    TrackInfoCallback(final Audioplayer_1592336836_2f7a0c2ff1 defaultAudioplayerActivity, final AudioItem displayedAudioItem)
    {
        player = defaultAudioplayerActivity;
        item = displayedAudioItem;
    }

    @Override
    public final void onTrackInfo(final TrackInfo trackInfo)
    {
        // The wait dialog is removed before the track info dialog is shown.
        player.removeDialog(Audioplayer_1592336836_2f7a0c2ff1.INFO_WAIT_DIALOG);

        player.clearTrackInfo();

        player.trackInfoTitle = item.title;
        // Title and description always come from the item. A null trackInfo leaves artist, album
        // and year empty.
        if (trackInfo != null)
        {
            player.trackInfoArtist = trackInfo.artist;
            player.trackInfoAlbum = trackInfo.album;
            player.trackInfoYear = trackInfo.year;
        } else
        {
            player.trackInfoArtist = "";
            player.trackInfoAlbum = "";
            player.trackInfoYear = "";
        }
        player.trackInfoShoutcast = "";
        player.trackInfoDescription = item.description;

        // Update the track info views
        player.updateTrackInfoDisplay();

        // The flag is set and the views refreshed after the fields are filled, before the dialog
        // opens.
        player.showingTrackInfo = true;
        player.refreshTrackInfoViews();

        // Show the dialog
        player.showDialog(Audioplayer_1592336836_2f7a0c2ff1.TRACK_INFO_DIALOG);
    }
}
