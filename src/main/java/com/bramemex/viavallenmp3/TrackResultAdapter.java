/*
 * Forwards the outcome of an HTML fetch for one audio item to the activity. Track info goes to
 * showTrackInfo, and the page is stored in lastBadHtml only for reason codes -3 and -1.
 */
package com.bramemex.viavallenmp3;

final class TrackResultAdapter
   implements HtmlFetchTask.TrackResultListener
   {
      final Audio557417 audio;
      final AudioItem item;
      
      TrackResultAdapter(Audio557417 audio, AudioItem item)
      {
         this.audio = audio;
         this.item = item;
      }
      
      @Override
      public final void onTrackResult(TrackInfo a_track_info)
      {
         audio.showTrackInfo(item, a_track_info);
      }
      
      @Override
      public final void onFetchStatus(String a_html, int a_reason_code)
      {
         if ((a_reason_code == -3) ||
            (a_reason_code == -1))
         {
            audio.lastBadHtml = a_html;
         }
      }
   }
