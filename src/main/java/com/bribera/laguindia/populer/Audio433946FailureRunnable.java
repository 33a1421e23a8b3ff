/*
 * Removes the owner's dialog 3 and shows a long toast, with the owner as its context, saying track
 * info cannot be obtained.
 */
package com.bribera.laguindia.populer;

import android.widget.Toast;

final class Audio433946FailureRunnable
  implements Runnable
{
  final Audio433946 audio;

  Audio433946FailureRunnable(Audio433946 audio)
  {
    this.audio = audio;
  }

  @Override
  public final void run()
  {
    this.audio.removeDialog(3);
    // Duration 1 is Toast.LENGTH_LONG. Dialog 3 is removed first.
    Toast.makeText(this.audio, R.string.unable_to_get_track_info, Toast.LENGTH_LONG).show();
  }
}
