package com.bribera.laguindia.populer;

import android.widget.Toast;

final class Audio433947$19 implements Runnable {
    final Audio433947 this$0;

    Audio433947$19(Audio433947 activity) {
        this.this$0 = activity;
    }

    @Override
    public final void run() {
        this.this$0.removeDialog(3);
        // Duration 1 is Toast.LENGTH_LONG. The progress dialog is removed first so the toast shows
        // on its own.
        Toast.makeText(this.this$0, R.string.unable_to_get_track_info, 1).show();
    }
}
