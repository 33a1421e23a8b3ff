/*
 * Closes dialog 3 on the activity and shows the unable_to_get_track_info string as a long toast.
 */
package com.bribera.laguindia.populer;

import android.widget.Toast;

final class UnableToGetTrackInfoRunnable implements Runnable {
    UnableToGetTrackInfoRunnable(Audio433897 activity) {
        this.activity = activity;
    }

    @Override
    public final void run() {
        activity.removeDialog(3);
        Toast.makeText(activity, R.string.unable_to_get_track_info, Toast.LENGTH_LONG).show();
    }

    final Audio433897 activity;
}
