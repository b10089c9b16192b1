/*
 * Finishes a tag lookup for one item on an Audioplayer_1592336836_2f7a0c2ff1 owner. The wait
 * dialog is removed, old info cleared, the detail fields rewritten, the flag set, the views
 * refreshed and the track info dialog opened. Title and description always come from the item, and
 * the shoutcast text is always emptied.
 */
package com.ixlerel.dev500880.app788845;

final class Audioplayer_1592338309_e7761f7468_TrackInfoCallback implements InfoCallback
{

   final Audioplayer_1592336836_2f7a0c2ff1 owner;
   final AudioItem item;

   Audioplayer_1592338309_e7761f7468_TrackInfoCallback(Audioplayer_1592336836_2f7a0c2ff1 player, AudioItem audioItem)
   {
      super();
      owner = player;
      item = audioItem;
   }

   /**
    * Swaps the wait dialog for the track info dialog with the info for this item.
    */
   @Override
   public final void onTrackInfo(TrackInfo trackinfo)
   {
      owner.removeDialog(Audioplayer_1592336836_2f7a0c2ff1.INFO_WAIT_DIALOG);
      // Runs before the writes below, so it cannot wipe them.
      owner.clearTrackInfo();
      owner.trackInfoTitle = item.title;
      // A null trackinfo gives empty strings, so text from an earlier item never stays on screen.
      if (trackinfo != null)
      {
         owner.trackInfoArtist = trackinfo.artist;
         owner.trackInfoAlbum = trackinfo.album;
         owner.trackInfoYear = trackinfo.year;
      } else
      {
         owner.trackInfoArtist = "";
         owner.trackInfoAlbum = "";
         owner.trackInfoYear = "";
      }
      owner.trackInfoShoutcast = "";
      owner.trackInfoDescription = item.description;
      // Runs before showingTrackInfo is set; the views are refreshed after it.
      owner.updateTrackInfoDisplay();
      owner.showingTrackInfo = true;
      owner.refreshTrackInfoViews();
      // Opened last, after the fields, the flag and the views are current.
      owner.showDialog(Audioplayer_1592336836_2f7a0c2ff1.TRACK_INFO_DIALOG);
   }
}
