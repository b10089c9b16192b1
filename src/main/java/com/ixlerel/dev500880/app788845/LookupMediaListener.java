/*
 * Passes a stream lookup's outcome to the player activity: a result goes to showTrackInfo with the
 * item given at construction, and an error may only store its message.
 */
package com.ixlerel.dev500880.app788845;

final class LookupMediaListener implements UrlInfoTask.MediaListener
{
    /**
     * Both references are fixed at construction, so a late result still describes this item.
     */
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
    public final void onLookupError(final String message, final int code)
    {
        // Only codes -3 and -1 record the message in lastInfoHtml. Other codes are ignored.
        if (code == -3
                || code == -1)
        {
            player.lastInfoHtml = message;
        }
    }
}
