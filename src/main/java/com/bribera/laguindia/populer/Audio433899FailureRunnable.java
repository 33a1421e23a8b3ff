/*
 * Removes the owner's dialog 3, then shows a long toast, using the owner as context, saying track
 * info cannot be obtained.
 */
package com.bribera.laguindia.populer;

import android.widget.Toast;

final class Audio433899FailureRunnable implements Runnable {
    final Audio433899 owner;
    
    Audio433899FailureRunnable(final Audio433899 owner) {
        this.owner = owner;
    }
    
    @Override
    public final void run() {
        this.owner.removeDialog(3);
        Toast.makeText(this.owner, R.string.unable_to_get_track_info, Toast.LENGTH_LONG).show();
    }
}
