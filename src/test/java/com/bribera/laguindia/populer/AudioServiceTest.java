package com.bribera.laguindia.populer;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Notification;
import android.app.PendingIntent;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.res.AssetFileDescriptor;
import android.os.Looper;
import android.support.v4.content.LocalBroadcastManager;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowMediaPlayer;
import org.robolectric.shadows.util.DataSource;

import java.io.FileDescriptor;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

@RunWith(RobolectricTestRunner.class)
public class AudioServiceTest {
    private static final String FOLDER = "Audio433897/playlist_859450_245788_433897";
    private static final String URI_1 = "track1.mp3";
    private static final String URI_2 = "http://localhost:8765/remote.mp3";
    private static final String OWNER = "com.bribera.laguindia.populer.Audio433897";

    private final Context context = RuntimeEnvironment.getApplication();
    private final List<Intent> broadcasts = new ArrayList<Intent>();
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
        AssetFileDescriptor fd = context.getAssets().openFd(FOLDER + "/" + URI_1);
        long offset = fd.getStartOffset();
        fd.close();
        ShadowMediaPlayer.addMediaInfo(DataSource.toDataSource("asset@" + offset), new ShadowMediaPlayer.MediaInfo(60000, 0));
        ShadowMediaPlayer.addMediaInfo(DataSource.toDataSource(URI_2), new ShadowMediaPlayer.MediaInfo(90000, 0));
        IntentFilter filter = new IntentFilter(AudioService.BROADCAST_STATE_CHANGED);
        filter.addAction(AudioService.BROADCAST_POSITION_CHANGED);
        filter.addAction(AudioService.BROADCAST_NOW_PLAYING_TEXT_CHANGED);
        filter.addAction(AudioService.BROADCAST_ERROR);
        filter.addCategory(Intent.CATEGORY_DEFAULT);
        LocalBroadcastManager.getInstance(context).registerReceiver(new BroadcastReceiver() {
            @Override
            public void onReceive(Context c, Intent intent) {
                broadcasts.add(intent);
            }
        }, filter);
        service = Robolectric.buildService(AudioService.class).create().get();
    }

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
        if (index >= 0) {
            intent.putExtra(AudioService.EXTRA_TRACK_INDEX, index);
        }
        service.onStartCommand(intent, 0, 1);
        shadowOf(Looper.getMainLooper()).idle();
    }

    private List<String> states() {
        List<String> states = new ArrayList<String>();
        for (Intent intent : broadcasts) {
            if (AudioService.BROADCAST_STATE_CHANGED.equals(intent.getAction())) {
                states.add(intent.getStringExtra(AudioService.EXTRA_STATE));
            }
        }
        return states;
    }

    @Test
    public void playsPausesSkipsAndStopsWithBroadcastsAndNotification() {
        Playlist playlist = playlist();
        service.setPlaylist(playlist);
        command(service.getPlayAction(), 0);

        assertEquals(Arrays.asList("Preparing", "Playing"), states());
        assertEquals(60000, service.getDuration());
        assertEquals("One", service.getNowPlayingText());
        assertFalse(service.isStreaming());
        boolean positionSent = false;
        for (Intent intent : broadcasts) {
            positionSent |= AudioService.BROADCAST_POSITION_CHANGED.equals(intent.getAction())
                    && intent.getIntExtra(AudioService.EXTRA_SEEK_POSITION, -1) == 0;
        }
        assertTrue(positionSent);

        Notification notification = shadowOf(service).getLastForegroundNotification();
        assertEquals(3, notification.actions.length);
        Intent screen = shadowOf(notification.contentIntent).getSavedIntent();
        assertEquals(OWNER, screen.getComponent().getClassName());
        assertTrue(screen.getBooleanExtra("fromNotification", false));
        assertEquals(0, screen.getIntExtra("AutoPlayTrack", -1));

        command(service.getPauseAction(), -1);
        assertEquals(AudioService.PlaybackState.Paused, service.getPlaybackState());
        command(service.getPlayAction(), 0);
        assertEquals(URI_1, service.getCurrentItem().uri);
        assertTrue(service.isPlaying());

        command(service.getNextAction(), -1);
        assertEquals(URI_2, service.getCurrentItem().uri);
        assertEquals(1, playlist.getCurrentIndex());
        assertEquals(90000, service.getDuration());
        assertTrue(service.isStreaming());

        command(service.getStopAction(), -1);
        assertTrue(service.isStopped());
        assertEquals(-1, service.getPosition());
        assertEquals(AudioService.PlaybackState.Stopped, playlist.playbackState);
        assertTrue(shadowOf(service).isForegroundStopped());
    }

    @Test
    public void endOfLastTrackStopsUnlessRepeatingAll() {
        service.setPlaylist(playlist());
        service.setRepeatMode(Playlist.RepeatMode.ALL_TRACKS);
        command(service.getPlayAction(), 1);
        service.onCompletion(null);
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals(URI_1, service.getCurrentItem().uri);
        assertTrue(service.isPlaying());

        service.setRepeatMode(Playlist.RepeatMode.OFF);
        command(service.getNextAction(), -1);
        service.onCompletion(null);
        assertTrue(service.isStopped());
    }

    @Test
    public void deferredPlayReloadsThePlaylistFirst() {
        Intent load = new Intent("load", null, context, AudioCacheService.class);
        Intent play = new Intent(AudioService.ACTION_PLAY, null, context, AudioService.class);
        play.putExtra(AudioService.EXTRA_TRACK_INDEX, 1);
        play.putExtra(AudioService.EXTRA_PLAYER_TYPE, 0);
        play.putExtra(AudioService.EXTRA_PLAYLIST_ID, OWNER);
        play.putExtra(AudioService.EXTRA_PLAYLIST_MANAGER_PREFIX, "com.bribera.laguindia.populer.Audio433897.PlaylistManager.");
        play.putExtra(AudioService.EXTRA_TITLE, "Two");
        play.putExtra(AudioService.EXTRA_PLAYLIST_LOAD_INTENT,
                PendingIntent.getService(context, 1, load, PendingIntent.FLAG_IMMUTABLE));
        service.onStartCommand(play, 0, 1);
        shadowOf(Looper.getMainLooper()).idle();

        assertEquals("load", shadowOf(RuntimeEnvironment.getApplication()).getNextStartedService().getAction());
        assertEquals(AudioService.PlaybackState.Preparing, service.getPlaybackState());
        assertFalse(service.getNowPlayingText().isEmpty());

        AudioService.onPlaylistLoaded(playlist());
        shadowOf(Looper.getMainLooper()).idle();
        assertNotNull(service.getPlaylist());
        assertEquals(URI_2, service.getCurrentItem().uri);
        assertTrue(service.isPlaying());
    }
}
