package com.bribera.laguindia.populer;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.os.Looper;
import android.support.v7.widget.RecyclerView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

/** S1 on Audio433921: it starts, and its manager expands the playlist into the list. */
@RunWith(RobolectricTestRunner.class)
public class Audio433921Test {
    @Test
    public void startsWithItsPlaylist() {
        System.setProperty("robolectric.bindRealServices", "true");
        Audio433921 screen = Robolectric.buildActivity(Audio433921.class).setup().get();
        Intent intent;
        while ((intent = shadowOf(RuntimeEnvironment.getApplication()).getNextStartedService()) != null) {
            if (Audio433921_PlaylistManager.class.getName().equals(intent.getComponent().getClassName()))
                Robolectric.buildIntentService(Audio433921_PlaylistManager.class, intent).create().get().onHandleIntent(intent);
            shadowOf(Looper.getMainLooper()).idle();
        }
        assertEquals(4, ((RecyclerView) screen.findViewById(R.id.recycler)).getAdapter().getItemCount());
    }
}
