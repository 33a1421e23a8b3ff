/*
 * Removes dialog 3 from the outer Audio433944 and shows a long toast saying track info could not
 * be fetched.
 */
package com.bribera.laguindia.populer;

import android.widget.Toast;

final class Audio433944FailureRunnable implements Runnable {
	final Audio433944 outer;

	Audio433944FailureRunnable(Audio433944 outer) {
        this.outer = outer;
    }

    @Override
    public final void run() {
		outer.removeDialog(3);
		Toast.makeText(outer, R.string.unable_to_get_track_info, Toast.LENGTH_LONG).show();
	}
}
