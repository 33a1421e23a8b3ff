package com.bribera.laguindia.populer;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.content.ComponentName;
import android.content.Intent;
import android.os.Looper;
import android.support.v7.widget.RecyclerView;
import android.widget.TextView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

@RunWith(RobolectricTestRunner.class)
public class Audio433921Test {
    private final Application app = RuntimeEnvironment.getApplication();

    private void runStartedServices() {
        Intent intent;
        while ((intent = shadowOf(app).getNextStartedService()) != null) {
            System.out.println("started: " + intent);
            if (intent.getComponent().getClassName().equals(Audio433921_PlaylistManager.class.getName())) {
                Robolectric.buildIntentService(Audio433921_PlaylistManager.class, intent).create().get().onHandleIntent(intent);
            }
            shadowOf(Looper.getMainLooper()).idle();
        }
    }

    @Test
    public void startsWithItsPlaylist() {
        AudioService player = Robolectric.buildService(AudioService.class).create().get();
        AudioCacheService cache = Robolectric.buildService(AudioCacheService.class).create().get();
        shadowOf(app).setComponentNameAndServiceForBindService(new ComponentName(app, AudioService.class), player.onBind(new Intent()));
        shadowOf(app).setComponentNameAndServiceForBindServiceForIntent(
                new Intent("com.bribera.laguindia.populer.AudioCache.action.START", null, app, AudioCacheService.class),
                new ComponentName(app, AudioCacheService.class), cache.onBind(new Intent()));
        Audio433921 screen = Robolectric.buildActivity(Audio433921.class).setup().get();
        runStartedServices();
        RecyclerView list = (RecyclerView) screen.findViewById(R.id.recycler);
        list.measure(0, 0); list.layout(0, 0, 1000, 2000);
        assertEquals(4, list.getAdapter().getItemCount());
        System.out.println("title: " + screen.getTitle());
        for (int i = 0; i < list.getChildCount(); i++) System.out.println("row: " + ((TextView) list.getChildAt(i).findViewById(android.R.id.text1)));
    }
}
