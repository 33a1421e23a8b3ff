/*
 * Closes dialog 3 on the owner and shows a long toast with the unable_to_get_track_info message.
 */
package com.bribera.laguindia.populer;

import android.widget.Toast;

final class Audio433943FailureRunnable implements Runnable {
    final Audio433943 owner;
    Audio433943FailureRunnable(Audio433943 audio) { owner = audio; }
    
    @Override
    public final void run()
    {
    	owner.removeDialog(3);
    	Toast.makeText(owner, R.string.unable_to_get_track_info, Toast.LENGTH_LONG).show();
    }
}
