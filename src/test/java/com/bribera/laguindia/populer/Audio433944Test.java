package com.bribera.laguindia.populer;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.content.ComponentName;
import android.content.Intent;
import android.os.Looper;
import android.support.v4.content.LocalBroadcastManager;
import android.view.View;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;

import java.time.Duration;

@RunWith(RobolectricTestRunner.class)
public class Audio433944Test {
    private static final String P = "com.bribera.laguindia.populer.";

    private final Application app = RuntimeEnvironment.getApplication();
    private final AudioService audio = Robolectric.buildService(AudioService.class).create().get();
    private final AudioCacheService cache = Robolectric.buildService(AudioCacheService.class).create().get();
    private ActivityController<Audio433944> controller;

    /** Leaves nothing registered with the process-wide LocalBroadcastManager. */
    @After
    public void tearDown() {
        controller.close();
        audio.onDestroy();
        cache.onDestroy();
    }

    /** This screen had the blinker the other way round: the time label must blink while paused only. */
    @Test
    public void timeLabelBlinksWhilePausedOnly() throws Exception {
        shadowOf(app).setComponentNameAndServiceForBindService(new ComponentName(app, AudioService.class), audio.onBind(null));
        shadowOf(app).setComponentNameAndServiceForBindServiceForIntent(new Intent(P + "AudioCache.action.START", null, app, AudioCacheService.class),
                new ComponentName(app, AudioCacheService.class), cache.onBind(null));
        controller = Robolectric.buildActivity(Audio433944.class).setup();
        runPlaylistManager();
        View time = controller.get().findViewById(R.id.time_current);

        state("Paused");
        idle(500);
        assertEquals(View.INVISIBLE, time.getVisibility());
        idle(500);
        assertEquals(View.VISIBLE, time.getVisibility());

        state("Playing");
        idle(500);
        assertEquals(View.VISIBLE, time.getVisibility());
    }

    private void state(String state) {
        LocalBroadcastManager.getInstance(app).sendBroadcast(new Intent(P + "broadcast.STATE_CHANGED")
                .addCategory(Intent.CATEGORY_DEFAULT).putExtra(P + "extra.STATE", state));
        idle(0);
    }

    private static void idle(long millis) {
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(millis));
    }

    /** Loads, or expands, the screen's playlist as the system would run its manager. */
    private void runPlaylistManager() {
        for (Intent intent; (intent = shadowOf(app).getNextStartedService()) != null; idle(0)) {
            if (intent.getComponent().getClassName().equals(Audio433944_PlaylistManager.class.getName())) {
                Robolectric.buildIntentService(Audio433944_PlaylistManager.class, intent).create().get().onHandleIntent(intent);
            }
        }
    }
}
