/*
 * Removes the activity's dialog 3, then shows the unable_to_get_track_info string as a long toast.
 */
package com.bribera.laguindia.populer;

import android.widget.Toast;

final class ShowUnableToastRunnable
		implements Runnable {
	final Audio433950 activity;
	
	ShowUnableToastRunnable(Audio433950 a) {
		super();
		activity = a;
	}
	
	@Override
	public final void run() {
		activity.removeDialog(3);
		Toast.makeText(activity,
				R.string.unable_to_get_track_info,
				Toast.LENGTH_LONG).show();
	}
}
