package com.bribera.laguindia.populer;

import android.widget.Toast;

final class Audio433945$19
implements Runnable {

  final Audio433945 this$0;

  Audio433945$19(Audio433945 audio433945) {
     this.this$0 = audio433945;
  }

  @Override
  public final void run() {
    this.this$0.removeDialog(3);
    // Dialog 3 is removed first; 1 is Toast.LENGTH_LONG.
    Toast.makeText(this.this$0, R.string.unable_to_get_track_info, 1).show();
  }
}
