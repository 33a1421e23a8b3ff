/*
 * Owns one MediaPlayer at a time and a current Playlist, and drives both from start commands,
 * notification buttons and MediaPlayer callbacks on the main thread. A play request either starts
 * at once or, when the wanted playlist is not held, sends the screen's load intent and waits for
 * the playlist manager to hand the playlist over through onPlaylistLoaded or onPlaylistExpanded,
 * which post to the main thread. Every state change goes through setState, which mirrors the state
 * into the playlist, broadcasts it, restarts the one-second position ticker and rebuilds the
 * foreground notification. Remote tracks play from a downloaded copy found through
 * AudioCacheService when one exists, else from the network.
 */
package com.bribera.laguindia.populer;

import android.app.Notification;
import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.app.Service;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.res.AssetFileDescriptor;
import android.media.AudioManager;
import android.media.MediaPlayer;
import android.os.Build;
import android.os.Handler;
import android.os.IBinder;
import android.os.Looper;
import android.support.v4.app.NotificationCompat;
import android.support.v4.content.LocalBroadcastManager;

import java.io.File;
import java.io.IOException;

/**
 * Plays a playlist in the background. Screens bind it to read its state and hand it their
 * playlist, and start it with the PLAY/PAUSE/STOP/NEXT/PREVIOUS actions; it reports through
 * local broadcasts and shows a foreground notification with controls while a track is loaded.
 */
public class AudioService extends Service implements MediaPlayer.OnPreparedListener,
        MediaPlayer.OnCompletionListener, MediaPlayer.OnErrorListener {
    /**
     * Mirrored into the playlist's playbackState and sent by name in STATE_CHANGED broadcasts.
     */
    public enum PlaybackState { Stopped, Preparing, Playing, Paused }

    /**
     * Used both as start-command actions and, through serviceIntent, as the notification buttons'
     * actions.
     */
    public static final String ACTION_PLAY = "com.bribera.laguindia.populer.audio.action.PLAY";
    public static final String ACTION_PAUSE = "com.bribera.laguindia.populer.audio.action.PAUSE";
    public static final String ACTION_STOP = "com.bribera.laguindia.populer.audio.action.STOP";
    public static final String ACTION_NEXT = "com.bribera.laguindia.populer.audio.action.NEXT";
    public static final String ACTION_PREVIOUS = "com.bribera.laguindia.populer.audio.action.PREVIOUS";

    public static final String EXTRA_TRACK_INDEX = "com.bribera.laguindia.populer.extra.TRACK_INDEX";
    /**
     * Kept in playerType and echoed in every STATE_CHANGED broadcast.
     */
    public static final String EXTRA_PLAYER_TYPE = "com.bribera.laguindia.populer.extra.PLAYER_TYPE";
    public static final String EXTRA_PLAYLIST_ID = "com.bribera.laguindia.populer.extra.PLAYLIST_ID";
    /**
     * Prefix for the manager's failure actions, e.g. prefix + "broadcast.ERROR".
     */
    public static final String EXTRA_PLAYLIST_MANAGER_PREFIX = "com.bribera.laguindia.populer.extra.PLAYLIST_MANAGER_PREFIX";
    public static final String EXTRA_TITLE = "com.bribera.laguindia.populer.extra.TITLE";
    /**
     * A PendingIntent that makes the screen's playlist manager read the playlist.
     */
    public static final String EXTRA_PLAYLIST_LOAD_INTENT = "com.bribera.laguindia.populer.extra.PLAYLIST_LOAD_INTENT";
    public static final String EXTRA_STATE = "com.bribera.laguindia.populer.extra.STATE";
    public static final String EXTRA_SEEK_POSITION = "com.bribera.laguindia.populer.extra.SEEK_POSITION";
    public static final String EXTRA_NOW_PLAYING_TEXT = "com.bribera.laguindia.populer.extra.NOW_PLAYING_TEXT";
    public static final String EXTRA_ERROR_MESSAGE = "com.bribera.laguindia.populer.extra.ERROR_MESSAGE";

    public static final String BROADCAST_STATE_CHANGED = "com.bribera.laguindia.populer.broadcast.STATE_CHANGED";
    public static final String BROADCAST_POSITION_CHANGED = "com.bribera.laguindia.populer.broadcast.POSITION_CHANGED";
    public static final String BROADCAST_NOW_PLAYING_TEXT_CHANGED = "com.bribera.laguindia.populer.broadcast.NOW_PLAYING_TEXT_CHANGED";
    public static final String BROADCAST_TRACK_CHANGED = "com.bribera.laguindia.populer.broadcast.TRACK_CHANGED";
    public static final String BROADCAST_ERROR = "com.bribera.laguindia.populer.broadcast.ERROR";

    // Launch extras the owner screen reads when its notification is tapped.
    public static final String EXTRA_FROM_NOTIFICATION = "fromNotification";
    public static final String EXTRA_AUTO_PLAY_TRACK = "AutoPlayTrack";

    private static final String CHANNEL_ID = "audio_player";
    /**
     * Fixed id, so each rebuild replaces the one shown notification.
     */
    private static final int NOTIFICATION_ID = 433001;
    /**
     * Milliseconds between POSITION_CHANGED broadcasts while playing.
     */
    private static final int POSITION_INTERVAL = 1000;
    // The cache file the screens make AudioCacheService use.
    private static final String CACHE_FILENAME = "audio_cache.dat";

    /**
     * Hand-over slots filled by worker threads and emptied on the main thread; both are guarded by
     * the AudioService class lock.
     */
    private static Playlist loadedPlaylist;
    private static Playlist expandedPlaylist;
    // The running instance, set and cleared on the main thread.
    private static volatile AudioService runningService;

    /** Called by a playlist manager's worker thread after a fresh playlist was read. */
    public static synchronized void onPlaylistLoaded(Playlist playlist) {
        // Only the latest playlist is kept; two loads before the main thread runs leave only the
        // second.
        loadedPlaylist = playlist;
        postHandOver();
    }

    /** Called by a playlist manager's worker thread with the expanded playlist. */
    public static synchronized void onPlaylistExpanded(Playlist playlist) {
        expandedPlaylist = playlist;
        postHandOver();
    }

    /**
     * If no service is running when the post runs, the playlist stays in its slot until a later
     * hand-over finds a running service.
     */
    private static void postHandOver() {
        new Handler(Looper.getMainLooper()).post(new Runnable() {
            @Override
            public void run() {
                AudioService service = runningService;
                if (service != null) {
                    // Runs on the main thread, so it cannot interleave with commands or player
                    // callbacks.
                    service.takeHandedPlaylists();
                }
            }
        });
    }

    /** Track index that a pending play starts at; a hand-over resets it. */
    public int startPosition;
    // A pending play starts when its playlist arrives; setAutoPlay(false) drops it.
    private boolean autoPlay;
    /**
     * Id of the playlist a pending play waits for; null lets setPlaylist start the pending play
     * with any playlist.
     */
    private String pendingPlaylistId;

    private Playlist playlist;
    private Playlist.RepeatMode repeatMode = Playlist.RepeatMode.OFF;
    private PlaybackState state = PlaybackState.Stopped;
    /**
     * Stored as an ordinal so it travels as an int extra.
     */
    private int playerType = PlayerType.STREAM.ordinal();
    private MediaPlayer player;
    /**
     * True only from onPrepared until the next releasePlayer; player is non-null whenever it is
     * true.
     */
    private boolean prepared;
    private boolean streaming;
    private AudioItem currentItem;
    private String nowPlayingText = "";

    private LocalBroadcastManager broadcastManager;
    private NotificationManager notificationManager;
    private Handler handler;
    private BroadcastReceiver managerReceiver;

    /**
     * Reposts itself only while Playing; setState removes it before restarting it, so a single
     * chain runs.
     */
    private final Runnable positionTicker = new Runnable() {
        @Override
        public void run() {
            if (state == PlaybackState.Playing) {
                broadcastPosition(getPosition());
                handler.postDelayed(this, POSITION_INTERVAL);
            }
        }
    };

    @Override
    public void onCreate() {
        super.onCreate();
        broadcastManager = LocalBroadcastManager.getInstance(this);
        notificationManager = (NotificationManager) getSystemService(Context.NOTIFICATION_SERVICE);
        handler = new Handler(Looper.getMainLooper());
        // Channels exist from Android 8; low importance keeps the repeated updates silent.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            NotificationChannel channel = new NotificationChannel(CHANNEL_ID,
                    getString(R.string.audio_player_notification_channel), NotificationManager.IMPORTANCE_LOW);
            channel.setShowBadge(false);
            notificationManager.createNotificationChannel(channel);
        }
        // Set last so hand-overs posted from here on reach an initialised service.
        runningService = this;
    }

    @Override
    public void onDestroy() {
        // Cleared first so hand-overs posted during teardown skip this instance.
        runningService = null;
        unregisterManagerReceiver();
        releasePlayer();
        handler.removeCallbacks(positionTicker);
        super.onDestroy();
    }

    @Override
    public IBinder onBind(Intent intent) {
        return new ServiceBinder<AudioService>(this);
    }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        // A null intent is treated as having no action and does nothing.
        String action = intent != null ? intent.getAction() : null;
        if (ACTION_PLAY.equals(action)) {
            playerType = intent.getIntExtra(EXTRA_PLAYER_TYPE, playerType);
            PendingIntent loadIntent = intent.getParcelableExtra(EXTRA_PLAYLIST_LOAD_INTENT);
            String playlistId = intent.getStringExtra(EXTRA_PLAYLIST_ID);
            // -1 asks play() for the playlist's current track.
            int index = intent.getIntExtra(EXTRA_TRACK_INDEX, -1);
            // Loads when a load intent is given and no playlist is held, the request has no id, or
            // the ids differ (held "A", requested "B"); otherwise the held playlist plays.
            if (loadIntent != null && (playlist == null || playlistId == null || !playlistId.equals(playlist.id))) {
                playAfterLoading(loadIntent, playlistId, index, intent.getStringExtra(EXTRA_PLAYLIST_MANAGER_PREFIX),
                        intent.getStringExtra(EXTRA_TITLE));
            } else {
                play(index);
            }
        } else if (ACTION_PAUSE.equals(action)) {
            pause();
        } else if (ACTION_STOP.equals(action)) {
            stop();
        } else if (ACTION_NEXT.equals(action)) {
            // When advance returns false nothing is started.
            if (playlist != null && playlist.advance(Playlist.AdvanceReason.MANUAL)) {
                startTrack(playlist.getCurrentIndex());
            }
        } else if (ACTION_PREVIOUS.equals(action)) {
            if (playlist != null && playlist.previous()) {
                startTrack(playlist.getCurrentIndex());
            }
        }
        // START: nothing to do; the screens only bind with it.
        return START_NOT_STICKY;
    }

    public String getPlayAction() {
        return ACTION_PLAY;
    }

    public String getPauseAction() {
        return ACTION_PAUSE;
    }

    public String getStopAction() {
        return ACTION_STOP;
    }

    public String getNextAction() {
        return ACTION_NEXT;
    }

    public String getPreviousAction() {
        return ACTION_PREVIOUS;
    }

    public Playlist getPlaylist() {
        return playlist;
    }

    /** Takes the screen's playlist; a pending play for it starts now. */
    public void setPlaylist(Playlist playlist) {
        // A null playlist only clears the field; playback already running is left alone.
        this.playlist = playlist;
        if (playlist != null) {
            // Starts the play deferred by play() or playAfterLoading, once, at startPosition.
            if (autoPlay && (pendingPlaylistId == null || pendingPlaylistId.equals(playlist.id))) {
                autoPlay = false;
                pendingPlaylistId = null;
                unregisterManagerReceiver();
                play(startPosition);
            }
        }
    }

    public void setAutoPlay(boolean autoPlay) {
        this.autoPlay = autoPlay;
    }

    public PlaybackState getPlaybackState() {
        return state;
    }

    public AudioItem getCurrentItem() {
        return currentItem;
    }

    public String getNowPlayingText() {
        return nowPlayingText;
    }

    /** Position in ms, or -1 when no track is prepared. */
    public int getPosition() {
        // prepared guards player, which releasePlayer sets to null.
        return prepared ? player.getCurrentPosition() : -1;
    }

    /** Duration in ms, or -1 when no track is prepared. */
    public int getDuration() {
        return prepared ? player.getDuration() : -1;
    }

    public boolean isPrepared() {
        return prepared;
    }

    public boolean isPlaying() {
        return state == PlaybackState.Playing;
    }

    public boolean isPaused() {
        return state == PlaybackState.Paused;
    }

    public boolean isStopped() {
        return state == PlaybackState.Stopped;
    }

    /** True while the track plays from the network rather than from a local file. */
    public boolean isStreaming() {
        // streaming is reset by releasePlayer and only set for non-asset tracks, so assets and
        // stopped playback report false.
        return streaming && state != PlaybackState.Stopped;
    }

    public void seekTo(int position) {
        if (prepared) {
            player.seekTo(position);
            // The new position is broadcast at once instead of waiting up to a second for the
            // ticker.
            broadcastPosition(position);
        }
    }

    public void setRepeatMode(Playlist.RepeatMode repeatMode) {
        // Stored here as well, so a mode set with no playlist is still returned by getRepeatMode.
        this.repeatMode = repeatMode;
        if (playlist != null) {
            playlist.repeatMode = repeatMode;
        }
    }

    public Playlist.RepeatMode getRepeatMode() {
        return playlist != null ? playlist.repeatMode : repeatMode;
    }

    public Playlist.ShuffleMode getShuffleMode() {
        return playlist != null ? playlist.shuffleMode : Playlist.ShuffleMode.SEQUENTIAL;
    }

    // Plays a track of the playlist; the track already loaded is resumed, not restarted. A
    // negative index means the playlist's current track.
    private void play(int index) {
        // Without a playlist the request is remembered, and setPlaylist starts it.
        if (playlist == null) {
            startPosition = index;
            autoPlay = true;
            return;
        }
        if (index < 0) {
            index = playlist.getCurrentIndex();
        }
        AudioItem item = playlist.getItem(index);
        // matches compares type, uri and title; on a match with a player present, a Paused track
        // resumes and a Playing or Preparing one is left as it is.
        if (item != null && player != null && item.matches(currentItem)) {
            playlist.setCurrentIndex(index);
            if (state == PlaybackState.Paused) {
                player.start();
                setState(PlaybackState.Playing);
            }
            return;
        }
        startTrack(index);
    }

    // The saved playlist is reloaded by its manager, which hands it over through onPlaylistLoaded.
    private void playAfterLoading(PendingIntent loadIntent, String playlistId, int index, String managerPrefix,
                                  String title) {
        // The old track is released and the old playlist detached and marked Stopped, so nothing
        // plays while the new one loads.
        releasePlayer();
        if (playlist != null) {
            playlist.playbackState = PlaybackState.Stopped;
            playlist = null;
        }
        pendingPlaylistId = playlistId;
        startPosition = index;
        autoPlay = true;
        setNowPlayingText(title != null ? getString(R.string.audio_player_loading, title) : "");
        // Preparing keeps the service in the foreground with the loading text during the wait.
        setState(PlaybackState.Preparing);
        if (managerPrefix != null) {
            registerManagerReceiver(managerPrefix);
        }
        try {
            // The manager answers with onPlaylistLoaded on success, or with one of the receiver's
            // failure broadcasts.
            loadIntent.send();
        } catch (PendingIntent.CanceledException e) {
            loadFailed();
        }
    }

    private void takeHandedPlaylists() {
        Playlist loaded;
        Playlist expanded;
        // Both slots are read and cleared together under the class lock.
        synchronized (AudioService.class) {
            loaded = loadedPlaylist;
            expanded = expandedPlaylist;
            loadedPlaylist = null;
            expandedPlaylist = null;
        }
        // The loaded playlist goes first so a pending play starts on it; an expanded copy that
        // follows then replaces it through the same-playlist branch.
        if (loaded != null) {
            takePlaylist(loaded);
        }
        if (expanded != null) {
            takePlaylist(expanded);
        }
    }

    // A pending play of this playlist starts; a new copy of the playlist being played replaces
    // it and keeps the current track.
    private void takePlaylist(Playlist handed) {
        // A pending play needs an exact id match here, unlike setPlaylist, which also accepts a
        // null pending id.
        if (autoPlay && pendingPlaylistId != null && pendingPlaylistId.equals(handed.id)) {
            setPlaylist(handed);
        } else if (handed != playlist && handed.isSamePlaylist(playlist)) {
            // Same playlist as a new object: the current track is found by uri and the player is
            // left untouched; -1 from indexOfUri fails isValidIndex, so the handed index is kept.
            int index = currentItem != null ? handed.indexOfUri(currentItem.uri) : -1;
            if (handed.isValidIndex(index)) {
                handed.setCurrentIndex(index);
            }
            // The held playlist's modes and the live state carry over to the new object.
            handed.shuffleMode = playlist.shuffleMode;
            handed.repeatMode = playlist.repeatMode;
            handed.playbackState = state;
            playlist = handed;
        }
    }

    private void registerManagerReceiver(String managerPrefix) {
        // Only one manager receiver is registered at a time.
        unregisterManagerReceiver();
        managerReceiver = new BroadcastReceiver() {
            @Override
            public void onReceive(Context context, Intent intent) {
                loadFailed();
            }
        };
        // Either manager failure action ends the pending play.
        IntentFilter filter = new IntentFilter(managerPrefix + "broadcast.PLAYLIST_NOT_LOADED");
        filter.addAction(managerPrefix + "broadcast.ERROR");
        filter.addCategory(Intent.CATEGORY_DEFAULT);
        broadcastManager.registerReceiver(managerReceiver, filter);
    }

    private void unregisterManagerReceiver() {
        if (managerReceiver != null) {
            broadcastManager.unregisterReceiver(managerReceiver);
            managerReceiver = null;
        }
    }

    private void loadFailed() {
        unregisterManagerReceiver();
        // The pending play is dropped before stop() so a later setPlaylist does not start it.
        autoPlay = false;
        pendingPlaylistId = null;
        stop();
        broadcastError(getString(R.string.error_no_playlist));
    }

    private void startTrack(int index) {
        // The previous MediaPlayer is released before a new one is made, so only one exists.
        releasePlayer();
        AudioItem item = playlist.getItem(index);
        // A null item stops playback and the service.
        if (item == null) {
            stop();
            return;
        }
        playlist.setCurrentIndex(index);
        currentItem = item;
        // Broadcast before Preparing so screens learn of the new track before its state.
        setNowPlayingText(item.title != null ? item.title : "");
        broadcast(new Intent(BROADCAST_TRACK_CHANGED));
        setState(PlaybackState.Preparing);

        player = new MediaPlayer();
        player.setAudioStreamType(AudioManager.STREAM_MUSIC);
        player.setOnPreparedListener(this);
        player.setOnCompletionListener(this);
        player.setOnErrorListener(this);
        try {
            if (item.isAsset()) {
                String folder = playlist.folder;
                // Asset paths join the playlist folder and the uri, e.g. folder "songs" and uri
                // "a.mp3" give "songs/a.mp3"; a null or empty folder uses the uri alone.
                AssetFileDescriptor fd = getAssets().openFd(folder == null || folder.isEmpty()
                        ? item.uri : folder + "/" + item.uri);
                player.setDataSource(fd.getFileDescriptor(), fd.getStartOffset(), fd.getLength());
                // MediaPlayer does not need the descriptor kept open after setDataSource.
                fd.close();
            } else {
                File cached = getCachedFile(item.uri);
                // streaming is true only when no local copy exists, e.g. a live uri or a remote
                // one not yet downloaded.
                streaming = cached == null;
                player.setDataSource(cached != null ? cached.getAbsolutePath() : item.uri);
            }
            // Preparation runs asynchronously; onPrepared or onError continues from here.
            player.prepareAsync();
        } catch (IOException | RuntimeException e) {
            // A bad data source, whether an IOException or a runtime exception such as
            // IllegalStateException, is reported like a playback error.
            trackFailed();
        }
    }

    @Override
    public void onPrepared(MediaPlayer mp) {
        // Playback starts as soon as preparation ends; seekTo and pause do nothing before this
        // point.
        prepared = true;
        mp.start();
        setState(PlaybackState.Playing);
    }

    // At the end of a track the playlist moves on by its shuffle and repeat modes, or playback stops.
    @Override
    public void onCompletion(MediaPlayer mp) {
        // COMPLETED lets the playlist apply shuffle and repeat; false stops playback and the
        // service.
        if (playlist != null && playlist.advance(Playlist.AdvanceReason.COMPLETED)) {
            startTrack(playlist.getCurrentIndex());
        } else {
            stop();
        }
    }

    @Override
    public boolean onError(MediaPlayer mp, int what, int extra) {
        trackFailed();
        // Returning true marks the error handled, so MediaPlayer does not follow it with
        // onCompletion.
        return true;
    }

    /** The downloaded copy of a remote track, or null. */
    static File getCachedFile(String uri) {
        // Needs AudioCacheService to have registered a map under CACHE_FILENAME; otherwise this
        // returns null and the track streams.
        AudioCacheMap cacheMap = AudioCacheService.lookupCache(CACHE_FILENAME);
        if (cacheMap != null && cacheMap.isCached(uri)) {
            File file = new File(cacheMap.getFilePath(uri));
            // A record naming a file no longer on disk also gives null.
            if (file.exists()) {
                return file;
            }
        }
        return null;
    }

    private void trackFailed() {
        // The error message names the failed track, or uses "" when no track is set.
        String title = currentItem != null ? currentItem.title : "";
        stop();
        broadcastError(getString(R.string.audio_player_unable_to_play, title));
    }

    private void pause() {
        // Only a Playing track pauses; a Preparing one keeps preparing.
        if (state == PlaybackState.Playing) {
            player.pause();
            setState(PlaybackState.Paused);
        }
    }

    private void stop() {
        releasePlayer();
        setNowPlayingText("");
        setState(PlaybackState.Stopped);
        // Ends the started service once playback stops; bound screens keep it alive until they
        // unbind.
        stopSelf();
    }

    private void releasePlayer() {
        if (player != null) {
            player.release();
            player = null;
        }
        // Reset even with no player, so getPosition, getDuration and isStreaming agree with a
        // released player.
        prepared = false;
        streaming = false;
    }

    private void setState(PlaybackState newState) {
        state = newState;
        if (playlist != null) {
            playlist.playbackState = newState;
        }
        // The state and player type are broadcast, then the ticker restarts for Playing, then the
        // notification is rebuilt from the new state.
        Intent intent = new Intent(BROADCAST_STATE_CHANGED);
        intent.putExtra(EXTRA_STATE, newState.name());
        intent.putExtra(EXTRA_PLAYER_TYPE, playerType);
        broadcast(intent);
        handler.removeCallbacks(positionTicker);
        if (newState == PlaybackState.Playing) {
            positionTicker.run();
        }
        updateNotification();
    }

    private void setNowPlayingText(String text) {
        nowPlayingText = text;
        Intent intent = new Intent(BROADCAST_NOW_PLAYING_TEXT_CHANGED);
        intent.putExtra(EXTRA_NOW_PLAYING_TEXT, text);
        broadcast(intent);
    }

    private void broadcastPosition(int position) {
        Intent intent = new Intent(BROADCAST_POSITION_CHANGED);
        intent.putExtra(EXTRA_SEEK_POSITION, position);
        broadcast(intent);
    }

    private void broadcastError(String message) {
        Intent intent = new Intent(BROADCAST_ERROR);
        intent.putExtra(EXTRA_ERROR_MESSAGE, message);
        broadcast(intent);
    }

    private void broadcast(Intent intent) {
        intent.addCategory(Intent.CATEGORY_DEFAULT);
        broadcastManager.sendBroadcast(intent);
    }

    // Foreground while a track is loaded; tapping it reopens the owner screen at the track.
    private void updateNotification() {
        if (state == PlaybackState.Stopped) {
            // Stopped drops foreground status and removes the notification.
            stopForeground(true);
            return;
        }
        // Preparing counts as playing: the icon shows play and the button offers pause.
        boolean playing = state != PlaybackState.Paused;
        NotificationCompat.Builder builder = new NotificationCompat.Builder(this, CHANNEL_ID)
                .setSmallIcon(playing ? android.R.drawable.ic_media_play : android.R.drawable.ic_media_pause)
                .setContentTitle(playlist != null && playlist.title != null ? playlist.title : getString(R.string.app_name))
                .setContentText(nowPlayingText)
                .setOngoing(true)
                .setOnlyAlertOnce(true)
                .addAction(playing ? android.R.drawable.ic_media_pause : android.R.drawable.ic_media_play,
                        getString(playing ? R.string.audio_player_pause : R.string.audio_player_play),
                        serviceIntent(playing ? ACTION_PAUSE : ACTION_PLAY))
                .addAction(android.R.drawable.ic_media_next, getString(R.string.audio_player_next),
                        serviceIntent(ACTION_NEXT))
                .addAction(android.R.drawable.ic_menu_close_clear_cancel, getString(R.string.audio_player_stop),
                        serviceIntent(ACTION_STOP));
        if (playlist != null && playlist.id != null) {
            // playlist.id is used as an activity class name in this app's package.
            Intent screen = new Intent().setClassName(this, playlist.id);
            screen.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_SINGLE_TOP);
            screen.putExtra(EXTRA_FROM_NOTIFICATION, true);
            // The screen receives the current track index so it reopens at that track.
            screen.putExtra(EXTRA_AUTO_PLAY_TRACK, playlist.getCurrentIndex());
            builder.setContentIntent(PendingIntent.getActivity(this, 0, screen, pendingIntentFlags()));
        }
        Notification notification = builder.build();
        // Called on every state change; with the fixed id it replaces the shown notification.
        startForeground(NOTIFICATION_ID, notification);
    }

    private PendingIntent serviceIntent(String action) {
        // Every button uses request code 0, but the differing actions keep their PendingIntents
        // distinct.
        return PendingIntent.getService(this, 0, new Intent(action, null, this, AudioService.class),
                pendingIntentFlags());
    }

    private static int pendingIntentFlags() {
        // FLAG_UPDATE_CURRENT refreshes the extras of an existing PendingIntent; FLAG_IMMUTABLE is
        // added from Android 6, where it first exists, and newer Android versions require a
        // mutability flag.
        return PendingIntent.FLAG_UPDATE_CURRENT
                | (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M ? PendingIntent.FLAG_IMMUTABLE : 0);
    }
}
