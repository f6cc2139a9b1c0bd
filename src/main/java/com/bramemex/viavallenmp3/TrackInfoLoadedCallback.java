package com.bramemex.viavallenmp3;

/**
 * Closes the progress dialog and opens the track info dialog filled with the loaded info, using
 * empty fields when the info is null.
 */
final class TrackInfoLoadedCallback
   implements TrackInfoCallback
   {
      final Audio557417 audio;
      final AudioItem item;
      
      TrackInfoLoadedCallback(Audio557417 audio, AudioItem item)
      {
         this.audio = audio;
         this.item = item;
      }
      
      @Override
      public final void onTrackInfo(TrackInfo trackInfo)
      {
         // The running lookup is dropped first, so a rotation does not restart it.
         // The progress dialog is dismissed before the info dialog is shown, so only one of them is
         // visible at a time.
         audio.removeDialog(Audio557417.DLG_GETTING_TRACK_INFO);
         audio.clearTrackInfo();
         audio.trackInfoTitle = item.title;
         // With no info, the fields are set to empty strings so nothing from a previous track is
         // left showing.
         if (trackInfo != null)
         {
            audio.trackInfoArtist = trackInfo.artist;
            audio.trackInfoAlbum = trackInfo.album;
            audio.trackInfoYear = trackInfo.year;
         }
         else
         {
            audio.trackInfoArtist = "";
            audio.trackInfoAlbum = "";
            audio.trackInfoYear = "";
         }
         audio.trackInfoShoutcast = "";
         audio.trackInfoDescription = item.description;
         audio.refreshTrackInfoView();
         // Set before the info dialog is shown, so the dialog has loaded fields to display.
         audio.showingTrackInfo = true;
         audio.prepareTrackInfoDialog();
         audio.showDialog(Audio557417.DLG_TRACK_INFO);
      }
   }
