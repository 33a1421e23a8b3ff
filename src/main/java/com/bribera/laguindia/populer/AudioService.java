package com.bribera.laguindia.populer;

import android.app.Service;
import android.content.Intent;
import android.os.IBinder;

/**
 * Plays a playlist in the background.
 */
public class AudioService extends Service {
    public enum PlaybackState { Stopped, Preparing, Playing, Paused }

    private static Playlist loadedPlaylist;
    private static Playlist expandedPlaylist;

    /** Called by a playlist manager's worker thread after a fresh playlist was read. */
    public static synchronized void onPlaylistLoaded(Playlist playlist) {
        loadedPlaylist = playlist;
    }

    /** Called by a playlist manager's worker thread with the playlist as it was before expansion. */
    public static synchronized void onPlaylistExpanded(Playlist playlist) {
        expandedPlaylist = playlist;
    }

    @Override
    public IBinder onBind(Intent intent) {
        return null;
    }
}
