package com.quaritec.djbulanbintang.adasayangtiktok;

/**
 * Passes the fetched track for this item to the activity through access$3300.
 */
final class AudioplayerActivity$16
  implements ItemCallbacks.FetchCallback
{
  final AudioplayerActivity audioplayer;
  final AudioItem item;
  
  AudioplayerActivity$16(AudioplayerActivity activity, AudioItem audioItem)
  {
    this.audioplayer = activity;
    this.item = audioItem;
  }
  
  @Override
  public final void onTrackResult(Track track)
  {
    AudioplayerActivity.access$3300(this.audioplayer, this.item, track);
  }
  
  @Override
  public final void onTrackWarning(String message, int code)
  {
    // Only codes -3 and -1 keep the message, and all other codes are ignored.
    if ((code == -3) || (code == -1)) {
      this.audioplayer.trackWarning = message;
    }
  }
}
