package com.ixlerel.dev500880.app788845;

final class Audioplayer_1592338309_e7761f7468$17 implements InfoCallback
{

   final Audioplayer_1592338309_e7761f7468 owner;
   final AudioItem item;

   Audioplayer_1592338309_e7761f7468$17(Audioplayer_1592338309_e7761f7468 t, AudioItem audioitem)
   {
      super();
      owner = t;
      item = audioitem;
   }

   /**
    * Swaps dialog 3 for dialog 2 with the info for this item.
    */
   @Override
   public final void onTrackInfo(TrackInfo trackinfo)
   {
      owner.removeDialog(3);
      owner.clearCurrentLyrics();
      owner.trackInfoItemName = item.name;
      // A null trackinfo gives empty strings, so text from an earlier item never stays on screen.
      if (trackinfo != null)
      {
         owner.trackInfoTitle = trackinfo.title;
         owner.trackInfoSubtitle = trackinfo.subtitle;
         owner.trackInfoDetails = trackinfo.details;
      } else
      {
         owner.trackInfoTitle = "";
         owner.trackInfoSubtitle = "";
         owner.trackInfoDetails = "";
      }
      owner.trackInfoNote = "";
      owner.trackInfoItemDescription = item.description;
      // Runs before trackInfoShown is set; the lyrics check runs after it.
      owner.startLiveSongRequest();
      owner.trackInfoShown = true;
      owner.checkLyricsForVisibility();
      owner.showDialog(2);
   }
}
