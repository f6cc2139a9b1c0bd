package com.bramemex.viavallenmp3;

final class TrackInfoHandler
  implements TrackInfoCallback
{
  final Audio557417 owner;
  final AudioItem item;
  
  TrackInfoHandler(Audio557417 paramAudio557417, AudioItem paramAudioItem)
  {
    this.owner = paramAudio557417;this.item = paramAudioItem;
  }
  
  @Override
  public final void onTrackInfo(TrackInfo paramTrackDetails)
  {
    // Dialog 3 is dismissed before dialog 2 is shown, so only one of them is visible at a time.
    this.owner.removeDialog(3);
    this.owner.clearTrackInfo();
    this.owner.trackInfoTitle = this.item.title;
    // With no details, the fields are set to empty strings so nothing from a previous track is
    // left showing.
    if (paramTrackDetails != null)
    {
      this.owner.trackInfoArtist = paramTrackDetails.artist;
      this.owner.trackInfoAlbum = paramTrackDetails.album;
      this.owner.trackInfoYear = paramTrackDetails.year;
    }
    else
    {
      this.owner.trackInfoArtist = "";
      this.owner.trackInfoAlbum = "";
      this.owner.trackInfoYear = "";
    }
    this.owner.trackInfoShoutcast = "";
    this.owner.trackInfoDescription = this.item.description;
    this.owner.refreshTrackInfoView();
    this.owner.showingTrackInfo = true;
    this.owner.prepareTrackInfoDialog();
    this.owner.showDialog(2);
  }
}
