package com.bramemex.viavallenmp3;

import android.widget.Toast;

/**
 * Closes dialog 3 and shows a long toast saying the track info could not be fetched.
 */
final class TrackInfoErrorRunnable
   implements Runnable
   {
      final Audio557418 audio;
      
      TrackInfoErrorRunnable(Audio557418 audio)
      {
         this.audio = audio;
      }
      
      @Override
      public final void run()
      {
         audio.removeDialog(3);
         Toast.makeText(audio,
            R.string.unable_to_get_track_info,
            Toast.LENGTH_LONG)
            .show();
      }
   }
