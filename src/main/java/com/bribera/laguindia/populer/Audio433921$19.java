package com.bribera.laguindia.populer;

import android.widget.Toast;

final class Audio433921$19 implements Runnable {
    final Audio433921 this$0;
    
    Audio433921$19(final Audio433921 this$0) {
        this.this$0 = this$0;
    }
    
    @Override
    public final void run() {
        this.this$0.removeDialog(3);
        Toast.makeText(this.this$0, R.string.unable_to_get_track_info, 1).show();
    }
}
