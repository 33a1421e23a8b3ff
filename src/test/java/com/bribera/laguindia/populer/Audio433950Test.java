/*
 * Builds Audio433950's playlist from its resources and gives the first track a duration. It binds
 * test instances of AudioService and AudioCacheService, then plays track 0 and pauses it. The
 * screen is then opened as from the notification with auto-play track 0. The manager's
 * PLAYLIST_LOADED broadcast is sent by hand, and every intent the screen sends AudioService is
 * delivered directly. Throughout, the player must stay paused.
 */
package com.bribera.laguindia.populer;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.content.ComponentName;
import android.content.Intent;
import android.content.res.AssetFileDescriptor;
import android.os.Looper;
import android.support.v4.content.LocalBroadcastManager;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowMediaPlayer;
import org.robolectric.shadows.util.DataSource;

/** Audio433950's auto-play guard: a track picked by the launching intent interrupts nothing that is playing. */
@RunWith(RobolectricTestRunner.class)
public class Audio433950Test {
    private final Application app = RuntimeEnvironment.getApplication();

    @Test
    public void reopenedWhilePausedOnItsPlaylistTheScreenLeavesThePlayerPaused() throws Exception {
        Playlist.PlaylistExpander expander = new Playlist.PlaylistExpander(app);
        expander.name = "Audio433950/playlist_859450_245788_433950";
        expander.ownerClassName = Audio433950.class.getName();
        // The playlist comes from the same resource arrays the screen uses, so the player and the
        // screen hold the same tracks.
        Playlist playlist = expander.withResources(app, R.array.Audio433950_track_files, R.array.Audio433950_track_titles,
                R.array.Audio433950_track_descriptions, R.array.Audio433950_track_types).build();
        DataSource.setFileDescriptorTransform((fd, offset) -> "asset@" + offset);
        // The first item's file is opened from the playlist's folder. Its offset keys the 60000 ms
        // media info.
        try (AssetFileDescriptor fd = app.getAssets().openFd(playlist.folder + "/" + playlist.getItem(0).uri)) {
            ShadowMediaPlayer.addMediaInfo(DataSource.toDataSource("asset@" + fd.getStartOffset()),
                    new ShadowMediaPlayer.MediaInfo(60000, 0));
        }
        AudioService audio = Robolectric.buildService(AudioService.class).create().get();
        AudioCacheService cache = Robolectric.buildService(AudioCacheService.class).create().get();
        // Binding by class returns this audio instance. Binding with the cache START intent
        // returns this cache service's binder.
        shadowOf(app).setComponentNameAndServiceForBindService(new ComponentName(app, AudioService.class), audio.onBind(null));
        shadowOf(app).setComponentNameAndServiceForBindServiceForIntent(
                new Intent("com.bribera.laguindia.populer.AudioCache.action.START", null, app, AudioCacheService.class),
                new ComponentName(app, AudioCacheService.class), cache.onBind(null));
        audio.setPlaylist(playlist);
        audio.onStartCommand(new Intent(audio.getPlayAction()).putExtra(AudioService.EXTRA_TRACK_INDEX, 0), 0, 1);
        // Idling lets the shadow player finish preparing, so PAUSE meets a started track rather
        // than a preparing one.
        shadowOf(Looper.getMainLooper()).idle();
        audio.onStartCommand(new Intent(audio.getPauseAction()), 0, 2);
        assertEquals(AudioService.PlaybackState.Paused, audio.getPlaybackState());

        // the notification's link, then the manager's answer to the screen's LOAD request
        Robolectric.buildActivity(Audio433950.class, new Intent(app, Audio433950.class)
                .putExtra(AudioService.EXTRA_FROM_NOTIFICATION, true).putExtra(AudioService.EXTRA_AUTO_PLAY_TRACK, 0)).setup();
        shadowOf(Looper.getMainLooper()).idle();
        // The screen's LOAD request is not run here. Setting the manager's current playlist and
        // broadcasting PLAYLIST_LOADED does the manager's part.
        Audio433950_PlaylistManager.setCurrentPlaylist(playlist);
        LocalBroadcastManager.getInstance(app).sendBroadcast(
                new Intent("com.bribera.laguindia.populer.Audio433950.PlaylistManager.broadcast.PLAYLIST_LOADED"));
        shadowOf(Looper.getMainLooper()).idle();
        // Only intents aimed at AudioService are delivered. Any other started services are drained
        // and ignored.
        for (Intent started; (started = shadowOf(app).getNextStartedService()) != null; ) {
            if (AudioService.class.getName().equals(started.getComponent().getClassName())) {
                audio.onStartCommand(started, 0, 3);
            }
        }

        // A PLAY from the auto-play path would have left the player Playing, so Paused shows the
        // screen sent none.
        assertEquals(AudioService.PlaybackState.Paused, audio.getPlaybackState());
    }
}
