package com.ixlerel.dev500880.app788845;

/**
 * Forwards lookup results for one item to the player.
 */
final class LookupMediaListener implements UrlInfoTask.MediaListener
{
    final Audioplayer_1592336836_2f7a0c2ff1 player;
    final AudioItem item;

    LookupMediaListener(final Audioplayer_1592336836_2f7a0c2ff1 defaultAudioplayerActivity, final AudioItem displayedAudioItem)
    {
        player = defaultAudioplayerActivity;
        item = displayedAudioItem;
    }

    @Override
    public final void onLookupResult(final ShoutcastInfo lookupResult)
    {
        player.showTrackInfo(item, lookupResult);
    }

    @Override
    public final void onLookupError(final String lookupUrl, final int lookupUrlTaskStatus)
    {
        // Only statuses -3 and -1 record the URL in lastInfoHtml. Other statuses are ignored.
        if (lookupUrlTaskStatus == -3
                || lookupUrlTaskStatus == -1)
        {
            player.lastInfoHtml = lookupUrl;
        }
    }
}
