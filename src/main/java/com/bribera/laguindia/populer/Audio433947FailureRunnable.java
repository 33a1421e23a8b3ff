/*
 * Runs when track info cannot be fetched: it drops dialog 3 and shows a long toast saying so over
 * the owner screen.
 */
package com.bribera.laguindia.populer;

import android.widget.Toast;

final class Audio433947FailureRunnable implements Runnable {
    final Audio433947 owner;

    Audio433947FailureRunnable(Audio433947 activity) {
        this.owner = activity;
    }

    @Override
    public final void run() {
        this.owner.removeDialog(3);
        Toast.makeText(this.owner, R.string.unable_to_get_track_info, Toast.LENGTH_LONG).show();
    }
}
