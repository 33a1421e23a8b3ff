/*
 * Removes the owner's dialog 3 and shows a long toast, with the owner as its context, saying track
 * info cannot be obtained.
 */
package com.bribera.laguindia.populer;

import android.widget.Toast;

final class Audio433945FailureRunnable
implements Runnable {

  final Audio433945 owner;

  Audio433945FailureRunnable(Audio433945 audio433945) {
     this.owner = audio433945;
  }

  @Override
  public final void run() {
    this.owner.removeDialog(3);
    // Dialog 3 is removed first; 1 is Toast.LENGTH_LONG.
    Toast.makeText(this.owner, R.string.unable_to_get_track_info, Toast.LENGTH_LONG).show();
  }
}
