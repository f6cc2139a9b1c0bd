package com.bramemex.viavallenmp3;

final class Audio557421$18
  implements Runnable
{
  final Audio557421 audio;
  final AudioItem item;

  Audio557421$18(Audio557421 audio, AudioItem item)
  {
    this.audio = audio;
    this.item = item;
  }

  @Override
  public final void run()
  {
    this.audio.removeDialog(3);
    Audio557421.access$5300(this.audio);
    Audio557421.access$5500(this.audio);
    this.audio.infoTitle = this.item.title;
    this.audio.infoArtist = "";
    this.audio.infoAlbum = "";
    this.audio.infoGenre = "";
    this.audio.infoYear = "";
    this.audio.infoUrl = this.item.url;
    Audio557421.access$5100(this.audio);
    this.audio.trackInfoLoaded = true;
    this.audio.showDialog(2);
  }
}
