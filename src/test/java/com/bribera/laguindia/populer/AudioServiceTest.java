/*
 * Drives AudioService directly through onStartCommand and onCompletion on a two-track playlist:
 * one bundled asset and one remote URL, each given a duration for ShadowMediaPlayer. command()
 * builds an intent with an optional track index and idles the main looper so preparation
 * completes. The tests cover repeat modes on completion and on skipping. They also cover a PLAY
 * sent with no playlist, which fires the load intent first and starts playing once
 * onPlaylistLoaded supplies the playlist.
 */
package com.bribera.laguindia.populer;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;
import android.content.res.AssetFileDescriptor;
import android.os.Looper;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowMediaPlayer;
import org.robolectric.shadows.util.DataSource;

import java.io.FileDescriptor;
import java.util.Arrays;

@RunWith(RobolectricTestRunner.class)
public class AudioServiceTest {
    private static final String FOLDER = "Audio433897/playlist_859450_245788_433897";
    private static final String URI_1 = "track1.mp3";
    private static final String URI_2 = "http://localhost:8765/remote.mp3";
    private static final String OWNER = "com.bribera.laguindia.populer.Audio433897";

    private final Context context = RuntimeEnvironment.getApplication();
    private AudioService service;

    @Before
    public void setUp() throws Exception {
        // The player opens bundled assets by descriptor; they are told apart by their offset in the apk.
        DataSource.setFileDescriptorTransform(new DataSource.FileDescriptorTransform() {
            @Override
            public String toString(FileDescriptor fd, long offset) {
                return "asset@" + offset;
            }
        });
        // The asset's offset in the apk keys its 60000 ms media info. The remote track is keyed by
        // its URI, with 90000 ms.
        AssetFileDescriptor fd = context.getAssets().openFd(FOLDER + "/" + URI_1);
        long offset = fd.getStartOffset();
        fd.close();
        ShadowMediaPlayer.addMediaInfo(DataSource.toDataSource("asset@" + offset), new ShadowMediaPlayer.MediaInfo(60000, 0));
        ShadowMediaPlayer.addMediaInfo(DataSource.toDataSource(URI_2), new ShadowMediaPlayer.MediaInfo(90000, 0));
        // The service is created only after both media infos are registered.
        service = Robolectric.buildService(AudioService.class).create().get();
    }

    /**
     * folder is where the ASSET item URI_1 is opened from. id ties the playlist to the Audio433897
     * screen.
     */
    private static Playlist playlist() {
        Playlist playlist = new Playlist(Arrays.asList(
                new AudioItem(URI_1, "One", null, AudioItem.TrackType.ASSET),
                new AudioItem(URI_2, "Two", null, AudioItem.TrackType.REMOTE)));
        playlist.id = OWNER;
        playlist.title = FOLDER;
        playlist.folder = FOLDER;
        return playlist;
    }

    private void command(String action, int index) {
        Intent intent = new Intent(action, null, context, AudioService.class);
        // A negative index leaves the extra out, as the skip commands need.
        if (index >= 0) {
            intent.putExtra(AudioService.EXTRA_TRACK_INDEX, index);
        }
        service.onStartCommand(intent, 0, 1);
        shadowOf(Looper.getMainLooper()).idle();
    }

    /** Completion and the skip commands follow the repeat mode: off, one track, all tracks. */
    @Test
    public void endOfLastTrackStopsUnlessRepeatingAll() {
        service.setPlaylist(playlist());
        service.setRepeatMode(Playlist.RepeatMode.ONE_TRACK);
        // With ONE_TRACK, completing index 1 replays URI_2.
        command(service.getPlayAction(), 1);
        service.onCompletion(null);
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals(URI_2, service.getCurrentItem().uri);
        assertTrue(service.isPlaying());

        // With ALL_TRACKS, completing the last track wraps to the first. PREVIOUS from the first
        // wraps back to the last.
        service.setRepeatMode(Playlist.RepeatMode.ALL_TRACKS);
        service.onCompletion(null);
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals(URI_1, service.getCurrentItem().uri);
        assertTrue(service.isPlaying());
        command(service.getPreviousAction(), -1);
        assertEquals(URI_2, service.getCurrentItem().uri);

        // With OFF, PREVIOUS from index 1 goes to 0 and then stays at 0. NEXT goes to 1 and then
        // stays at 1. Completing the last track stops.
        service.setRepeatMode(Playlist.RepeatMode.OFF);
        command(service.getPreviousAction(), -1);
        command(service.getPreviousAction(), -1);
        assertEquals(URI_1, service.getCurrentItem().uri);
        command(service.getNextAction(), -1);
        command(service.getNextAction(), -1);
        assertEquals(URI_2, service.getCurrentItem().uri);
        service.onCompletion(null);
        assertTrue(service.isStopped());
    }

    @Test
    public void deferredPlayReloadsThePlaylistFirst() {
        // The service fires this wrapped load intent because it holds no playlist yet; the first
        // started service is expected to be "load".
        Intent load = new Intent("load", null, context, AudioCacheService.class);
        Intent play = new Intent(AudioService.ACTION_PLAY, null, context, AudioService.class);
        play.putExtra(AudioService.EXTRA_TRACK_INDEX, 1);
        play.putExtra(AudioService.EXTRA_PLAYER_TYPE, 0);
        play.putExtra(AudioService.EXTRA_PLAYLIST_ID, OWNER);
        play.putExtra(AudioService.EXTRA_PLAYLIST_MANAGER_PREFIX, "com.bribera.laguindia.populer.Audio433897.PlaylistManager.");
        play.putExtra(AudioService.EXTRA_TITLE, "Two");
        play.putExtra(AudioService.EXTRA_PLAYLIST_LOAD_INTENT,
                PendingIntent.getService(context, 1, load, PendingIntent.FLAG_IMMUTABLE));
        // The intent carries everything needed to play track 1 once the playlist that OWNER names
        // is loaded.
        service.onStartCommand(play, 0, 1);
        shadowOf(Looper.getMainLooper()).idle();

        assertEquals("load", shadowOf(RuntimeEnvironment.getApplication()).getNextStartedService().getAction());
        // While it waits for the playlist, the service is Preparing and already has some
        // now-playing text.
        assertEquals(AudioService.PlaybackState.Preparing, service.getPlaybackState());
        assertFalse(service.getNowPlayingText().isEmpty());

        // Handing the playlist over through the static callback resumes the deferred PLAY at index
        // 1, URI_2.
        AudioService.onPlaylistLoaded(playlist());
        shadowOf(Looper.getMainLooper()).idle();
        assertNotNull(service.getPlaylist());
        assertEquals(URI_2, service.getCurrentItem().uri);
        assertTrue(service.isPlaying());
    }
}
