/*
 * Dismisses the owner's dialog with id 3, then shows a long toast saying that track info could not
 * be obtained.
 */
package com.bribera.laguindia.populer;

import android.widget.Toast;

final class Audio433953FailureRunnable implements Runnable {

  final Audio433953 owner;

  Audio433953FailureRunnable(Audio433953 _owner) {
    owner = _owner;
  }

  @Override
  public final void run() {
    owner.removeDialog(3);
    Toast.makeText(owner, R.string.unable_to_get_track_info,
      Toast.LENGTH_LONG).show();
  }
}
