package com.ixlerel.dev500880.app788845;

/**
 * Forwards lookup results for one item to the player.
 */
final class LookupMediaListener implements MediaCallbacks.MediaListener
{
    final Audioplayer_1592337971_238e813ede player;
    final AudioItem item;

    LookupMediaListener(final Audioplayer_1592337971_238e813ede defaultAudioplayerActivity, final AudioItem displayedAudioItem)
    {
        player = defaultAudioplayerActivity;
        item = displayedAudioItem;
    }

    @Override
    public final void onLookupResult(final LookupResult lookupResult)
    {
        player.showTrackInfo(item, lookupResult);
    }

    @Override
    public final void onLookupStatus(final String lookupUrl, final int lookupUrlTaskStatus)
    {
        // Only statuses -3 and -1 record the URL in lastBadHtml. Other statuses are ignored.
        if (lookupUrlTaskStatus == -3
                || lookupUrlTaskStatus == -1)
        {
            player.lastBadHtml = lookupUrl;
        }
    }
}
