package com.bramemex.viavallenmp3;

final class Audio557421$17
  implements TrackInfoCallback
{
  final Audio557421 audio;
  final AudioItem item;

  Audio557421$17(Audio557421 audio, AudioItem item)
  {
    this.audio = audio;
    this.item = item;
  }

  /**
   * Fills the track info fields from the result, with empty strings when the info is null, and
   * then shows dialog 2. Year is always cleared, because TrackInfo does not supply it here.
   */
  @Override
  public final void onTrackInfo(TrackInfo paramTrackInfo)
  {
    this.audio.removeDialog(3);
    Audio557421.access$5300(this.audio);
    this.audio.infoTitle = this.item.title;
    if (paramTrackInfo != null)
    {
      this.audio.infoArtist = paramTrackInfo.artist;
      this.audio.infoAlbum = paramTrackInfo.album;
      this.audio.infoGenre = paramTrackInfo.genre;
    }
    else
    {
      this.audio.infoArtist = "";
      this.audio.infoAlbum = "";
      this.audio.infoGenre = "";
    }
    this.audio.infoYear = "";
    this.audio.infoUrl = this.item.url;
    Audio557421.access$5100(this.audio);
    // Set before dialog 2 is shown, so the dialog has loaded fields to display.
    this.audio.trackInfoLoaded = true;
    Audio557421.access$5500(this.audio);
    this.audio.showDialog(2);
  }
}
