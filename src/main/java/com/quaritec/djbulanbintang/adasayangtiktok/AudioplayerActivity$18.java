package com.quaritec.djbulanbintang.adasayangtiktok;

/**
 * Shows the same info dialog without details: only the title and URL come from the item, and the
 * rest is empty.
 */
final class AudioplayerActivity$18
  implements Runnable
{
  final AudioplayerActivity audioplayer;
  final AudioItem item;
  
  AudioplayerActivity$18(AudioplayerActivity activity, AudioItem audioItem)
  {
    this.audioplayer = activity;
    this.item = audioItem;
  }
  
  @Override
  public final void run()
  {
    this.audioplayer.removeDialog(3);
    AudioplayerActivity.access$5300(this.audioplayer);
    // Runs before the fields are filled, unlike the details callback.
    AudioplayerActivity.access$5500(this.audioplayer);
    this.audioplayer.infoTitle = this.item.title;
    this.audioplayer.infoArtist = "";
    this.audioplayer.infoAlbum = "";
    this.audioplayer.infoGenre = "";
    this.audioplayer.infoComment = "";
    this.audioplayer.infoUrl = this.item.url;
    AudioplayerActivity.access$5100(this.audioplayer);
    this.audioplayer.showingTrackInfo = true;
    this.audioplayer.showDialog(2);
  }
}
