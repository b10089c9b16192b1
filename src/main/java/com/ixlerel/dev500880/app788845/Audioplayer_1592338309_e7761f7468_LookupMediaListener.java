/*
 * Lookup listener for one AudioItem whose owner is an Audioplayer_1592336836_2f7a0c2ff1. A result
 * is shown through the owner's showTrackInfo, and an error message may be kept in lastInfoHtml.
 */
package com.ixlerel.dev500880.app788845;

/**
 * Passes the lookup result for the captured item on to the owner.
 */
final class Audioplayer_1592338309_e7761f7468_LookupMediaListener implements UrlInfoTask.MediaListener
{

   final Audioplayer_1592336836_2f7a0c2ff1 owner;
   final AudioItem item;

   Audioplayer_1592338309_e7761f7468_LookupMediaListener(Audioplayer_1592336836_2f7a0c2ff1 player, AudioItem audioItem)
   {
      super();
      owner = player;
      item = audioItem;
   }

   /**
    * The item given at construction is the one reported, whichever lookup produced the result.
    */
   @Override
   public final void onLookupResult(ShoutcastInfo result)
   {
      owner.showTrackInfo(item, result);
   }

   @Override
   public final void onLookupError(String message, int code)
   {
      // Only the codes -3 and -1 keep their message.
      if (code == -3 || code == -1)
      {
         // Replaces the previous message; no other owner state changes on an error.
         owner.lastInfoHtml = message;
      }
   }
}
