/*
 * Drives Audio433899 against this test's AudioService and a real AudioCacheService binder that
 * binding returns. openWithAutoPlay launches the screen with the AutoPlayTrack extra. It then
 * repeatedly idles the main looper and drains started services, running each IntentService's
 * onHandleIntent by reflection so the playlist manager can answer. The test first plays track 1
 * from an idle player. It then reopens asking for track 0 and checks that no PLAY is sent and the
 * current title is unchanged.
 */
package com.bribera.laguindia.populer;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.app.IntentService;
import android.content.ComponentName;
import android.content.Intent;
import android.content.res.AssetFileDescriptor;
import android.os.Looper;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowMediaPlayer;
import org.robolectric.shadows.util.DataSource;

import java.lang.reflect.Method;

/** Audio433899's auto-play guard: a track asked for by the AutoPlayTrack extra starts only from an idle player. */
@RunWith(RobolectricTestRunner.class)
public class Audio433899Test {
    /**
     * Every started service and binding is recorded on this application object by Robolectric.
     */
    private final Application app = RuntimeEnvironment.getApplication();
    private final AudioService audio = Robolectric.buildService(AudioService.class).create().get();

    /** Opens the screen asking for a track, runs its playlist manager and returns the PLAY it sent the player, if any. */
    private Intent openWithAutoPlay(int track) throws Exception {
        Robolectric.buildActivity(Audio433899.class, new Intent(app, Audio433899.class).putExtra("AutoPlayTrack", track)).setup();
        Intent play = null;
        // Each handled intent may start further services. The loop ends early when nothing is
        // queued, and otherwise stops after 20 rounds.
        for (int round = 0; round < 20; round++) {
            shadowOf(Looper.getMainLooper()).idle();
            Intent intent = shadowOf(app).getNextStartedService();
            if (intent == null)
                return play;
            // A later PLAY replaces an earlier one, so the last PLAY sent is the one returned.
            if (audio.getPlayAction().equals(intent.getAction()))
                play = intent;
            // Only IntentService subclasses are run. Other started services, such as the player
            // itself, are just observed.
            Class<?> service = Class.forName(intent.getComponent().getClassName());
            if (IntentService.class.isAssignableFrom(service)) {
                Method handle = service.getDeclaredMethod("onHandleIntent", Intent.class);
                // setAccessible lets the reflective call through whatever access the subclass
                // declares.
                handle.setAccessible(true);
                handle.invoke(Robolectric.buildIntentService(service.asSubclass(IntentService.class), intent).create().get(), intent);
            }
        }
        return play;
    }

    @Test
    public void autoPlayStartsFromIdleAndNeverInterruptsThisPlaylist() throws Exception {
        // Binding to AudioService returns this test's instance, so its playback state can be read
        // afterward.
        shadowOf(app).setComponentNameAndServiceForBindService(new ComponentName(app, AudioService.class), audio.onBind(null));
        AudioCacheService cache = Robolectric.buildService(AudioCacheService.class).create().get();
        shadowOf(app).setComponentNameAndServiceForBindServiceForIntent(
                new Intent("com.bribera.laguindia.populer.AudioCache.action.START", null, app, AudioCacheService.class),
                new ComponentName(app, AudioCacheService.class), cache.onBind(null));
        // Asset descriptors are keyed by their offset in the apk. track2.mp3 gets a 60000 ms
        // duration, so the shadow player can prepare it.
        DataSource.setFileDescriptorTransform((fd, offset) -> "asset@" + offset);
        try (AssetFileDescriptor fd = app.getAssets().openFd("Audio433899/playlist_859450_245788_433899/track2.mp3")) {
            ShadowMediaPlayer.addMediaInfo(DataSource.toDataSource("asset@" + fd.getStartOffset()), new ShadowMediaPlayer.MediaInfo(60000, 0));
        }

        // Asking for track 1 must produce a PLAY carrying TRACK_INDEX 1.
        Intent play = openWithAutoPlay(1);
        assertEquals(1, play.getIntExtra("com.bribera.laguindia.populer.extra.TRACK_INDEX", -1));
        // PLAY is only recorded as started, so it is delivered to the service by hand, then the
        // looper is idled to finish preparation.
        audio.onStartCommand(play, 0, 1);
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals(AudioService.PlaybackState.Playing, audio.getPlaybackState());

        // Playback is already running on this playlist, so a request for track 0 sends no PLAY and
        // "Track Two" stays current.
        assertNull(openWithAutoPlay(0));
        assertEquals("Track Two", audio.getCurrentItem().title);
    }
}
