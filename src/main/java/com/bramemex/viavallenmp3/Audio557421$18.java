package com.bramemex.viavallenmp3;

final class Audio557421$18
  implements Runnable
{
  final Audio557417 audio;
  final AudioItem item;

  Audio557421$18(Audio557417 audio, AudioItem item)
  {
    this.audio = audio;
    this.item = item;
  }

  @Override
  public final void run()
  {
    this.audio.removeDialog(3);
    this.audio.clearTrackInfo();
    this.audio.prepareTrackInfoDialog();
    this.audio.trackInfoTitle = this.item.title;
    this.audio.trackInfoArtist = "";
    this.audio.trackInfoAlbum = "";
    this.audio.trackInfoYear = "";
    this.audio.trackInfoShoutcast = "";
    this.audio.trackInfoDescription = this.item.description;
    this.audio.refreshTrackInfoView();
    this.audio.showingTrackInfo = true;
    this.audio.showDialog(2);
  }
}
