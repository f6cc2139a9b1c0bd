package com.bramemex.viavallenmp3;

final class Audio557421$16
  implements HtmlFetchTask.TrackResultListener
{
  final Audio557417 audio;
  final AudioItem item;

  Audio557421$16(Audio557417 audio, AudioItem item)
  {
    this.audio = audio;
    this.item = item;
  }

  @Override
  public final void onTrackResult(TrackInfo paramTrackInfo2)
  {
    // Passes each fetched track to the owning object together with the item this listener was made
    // for.
    this.audio.showTrackInfo(this.item, paramTrackInfo2);
  }

  @Override
  public final void onFetchStatus(String paramString, int paramInt)
  {
    // Only the status codes -3 and -1 record their message. Any other code is ignored.
    if ((paramInt == -3) || (paramInt == -1))
      this.audio.lastBadHtml = paramString;
  }
}
