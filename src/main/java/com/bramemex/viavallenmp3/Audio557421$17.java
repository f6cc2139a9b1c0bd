package com.bramemex.viavallenmp3;

final class Audio557421$17
  implements TrackInfoCallback
{
  final Audio557417 audio;
  final AudioItem item;

  Audio557421$17(Audio557417 audio, AudioItem item)
  {
    this.audio = audio;
    this.item = item;
  }

  /**
   * Fills the track info fields from the result, with empty strings when the info is null, and
   * then shows dialog 2.
   */
  @Override
  public final void onTrackInfo(TrackInfo paramTrackInfo)
  {
    this.audio.removeDialog(3);
    this.audio.clearTrackInfo();
    this.audio.trackInfoTitle = this.item.title;
    if (paramTrackInfo != null)
    {
      this.audio.trackInfoArtist = paramTrackInfo.artist;
      this.audio.trackInfoAlbum = paramTrackInfo.album;
      this.audio.trackInfoYear = paramTrackInfo.year;
    }
    else
    {
      this.audio.trackInfoArtist = "";
      this.audio.trackInfoAlbum = "";
      this.audio.trackInfoYear = "";
    }
    this.audio.trackInfoShoutcast = "";
    this.audio.trackInfoDescription = this.item.description;
    this.audio.refreshTrackInfoView();
    // Set before dialog 2 is shown, so the dialog has loaded fields to display.
    this.audio.showingTrackInfo = true;
    this.audio.prepareTrackInfoDialog();
    this.audio.showDialog(2);
  }
}
