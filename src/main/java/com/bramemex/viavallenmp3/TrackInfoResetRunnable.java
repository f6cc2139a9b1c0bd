/*
 * Swaps the progress dialog for the track info dialog when no details were fetched, filling the
 * activity's shared track info fields with only the item's title and description.
 */
package com.bramemex.viavallenmp3;

/**
 * Shows the track info dialog with just the item's title and description, leaving all fetched fields empty.
 */
final class TrackInfoResetRunnable
   implements Runnable
   {
      final Audio557417 audio;
      final AudioItem item;
      
      TrackInfoResetRunnable(Audio557417 audio, AudioItem item)
      {
         this.audio = audio;
         this.item = item;
      }
      
      @Override
      public final void run()
      {
         audio.removeDialog(Audio557417.DLG_GETTING_TRACK_INFO);
         audio.clearTrackInfo();
         // Here the dialog is prepared before the fields are filled, whereas
         // TrackInfoLoadedCallback prepares it after refreshing the view.
         audio.prepareTrackInfoDialog();
         audio.trackInfoTitle = item.title;
         audio.trackInfoArtist = "";
         audio.trackInfoAlbum = "";
         audio.trackInfoYear = "";
         audio.trackInfoShoutcast = "";
         audio.trackInfoDescription = item.description;
         audio.refreshTrackInfoView();
         audio.showingTrackInfo = true;
         audio.showDialog(Audio557417.DLG_TRACK_INFO);
      }
   }
