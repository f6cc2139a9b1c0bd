package com.bramemex.viavallenmp3;

final class TrackResultHandler
  implements HtmlFetchTask.TrackResultListener
{
  final Audio557417 owner;
  final AudioItem item;
  
  TrackResultHandler(Audio557417 paramAudio557417, AudioItem paramAudioItem)
  {
    this.owner = paramAudio557417;this.item = paramAudioItem;
  }
  
  @Override
  public final void onTrackResult(TrackInfo paramStreamMetadata)
  {
    this.owner.showTrackInfo(this.item, paramStreamMetadata);
  }
  
  @Override
  public final void onFetchStatus(String paramString, int paramInt)
  {
    // Only error codes -3 and -1 keep the response text in lastBadHtml; other codes are ignored.
    if ((paramInt == -3) || (paramInt == -1))
    {
      this.owner.lastBadHtml = paramString;
    }
  }
}
