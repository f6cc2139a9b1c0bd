package com.bramemex.viavallenmp3;

/**
 * Closes dialog 3 and opens dialog 2 filled with the loaded info, using empty fields when the info
 * is null.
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
         audio.removeDialog(3);
         audio.clearTrackInfo();
         audio.trackInfoTitle = item.title;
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
         audio.showingTrackInfo = true;
         audio.prepareTrackInfoDialog();
         audio.showDialog(2);
      }
   }
