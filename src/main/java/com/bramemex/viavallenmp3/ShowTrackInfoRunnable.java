package com.bramemex.viavallenmp3;

final class ShowTrackInfoRunnable
  implements Runnable
{
  final Audio557417 owner;
  final AudioItem item;
  
  ShowTrackInfoRunnable(Audio557417 paramAudio557417, AudioItem paramAudioItem)
  {
    this.owner = paramAudio557417;this.item = paramAudioItem;
  }
  
  @Override
  public final void run()
  {
    // Shows the info dialog using only the item's own title and description, with every looked-up
    // field left empty.
    this.owner.removeDialog(3);
    this.owner.clearTrackInfo();
    this.owner.prepareTrackInfoDialog();
    this.owner.trackInfoTitle = this.item.title;
    this.owner.trackInfoArtist = "";
    this.owner.trackInfoAlbum = "";
    this.owner.trackInfoYear = "";
    this.owner.trackInfoShoutcast = "";
    this.owner.trackInfoDescription = this.item.description;
    this.owner.refreshTrackInfoView();
    this.owner.showingTrackInfo = true;
    this.owner.showDialog(2);
  }
}
