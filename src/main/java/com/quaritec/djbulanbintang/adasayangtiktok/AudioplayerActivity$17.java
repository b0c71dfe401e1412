package com.quaritec.djbulanbintang.adasayangtiktok;

/**
 * Closes dialog 3, fills the info fields from the item and the details, then shows dialog 2.
 */
final class AudioplayerActivity$17
  implements InfoCallback
{
  final AudioplayerActivity audioplayer;
  final AudioItem item;
  
  AudioplayerActivity$17(AudioplayerActivity activity, AudioItem audioItem)
  {
    this.audioplayer = activity;
    this.item = audioItem;
  }
  
  @Override
  public final void onTrackDetails(TrackDetails details)
  {
    this.audioplayer.removeDialog(3);
    AudioplayerActivity.access$5300(this.audioplayer);
    this.audioplayer.infoTitle = this.item.title;
    // A null details still shows the dialog, with artist, album and genre empty.
    if (details != null)
    {
      this.audioplayer.infoArtist = details.artist;
      this.audioplayer.infoAlbum = details.album;
      this.audioplayer.infoGenre = details.genre;
    }
    else
    {
      this.audioplayer.infoArtist = "";
      this.audioplayer.infoAlbum = "";
      this.audioplayer.infoGenre = "";
    }
    this.audioplayer.infoComment = "";
    this.audioplayer.infoUrl = this.item.url;
    AudioplayerActivity.access$5100(this.audioplayer);
    // Set before showDialog(2) so the dialog is built with the flag already set.
    this.audioplayer.showingTrackInfo = true;
    AudioplayerActivity.access$5500(this.audioplayer);
    this.audioplayer.showDialog(2);
  }
}
