package com.quaritec.djbulanbintang.adasayangtiktok;

import android.widget.Toast;

/**
 * Closes dialog 3 and shows a toast instead of the info dialog.
 */
final class AudioplayerActivity$19
  implements Runnable
{
  final AudioplayerActivity audioplayer;
  
  AudioplayerActivity$19(AudioplayerActivity activity)
  {
    this.audioplayer = activity;
  }
  
  @Override
  public final void run()
  {
    this.audioplayer.removeDialog(3);
    // 1 is Toast.LENGTH_LONG.
    Toast.makeText(this.audioplayer, R.string.unable_to_get_track_info, 1).show();
  }
}
