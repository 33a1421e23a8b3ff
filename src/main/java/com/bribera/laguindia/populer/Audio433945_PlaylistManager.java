/*
 * Runs playlist load, expand and save jobs one at a time on the IntentService worker thread,
 * picking the job from each intent's action string. Each job records its progress in the status
 * field and writes it to SharedPreferences through setStatus, so the static isLoading, isExpanding
 * and isSaving helpers can read it from any context. Results go out as local broadcasts carrying
 * the filename, playlist id or status name. The static currentPlaylist holds the latest loaded or
 * expanded playlist for later expand and save jobs. A CANCEL intent is caught in onStartCommand on
 * the main thread, which flags the running loader or expander and stops the service.
 */
package com.bribera.laguindia.populer;

import android.app.IntentService;
import android.content.Context;
import android.content.ContextWrapper;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.res.Resources;

import java.io.FileNotFoundException;
import java.io.IOException;

public class Audio433945_PlaylistManager extends IntentService {

    /**
     * Shared by every instance and by the static accessors. It is replaced on a successful load or
     * expand and read by the expand and save actions, so an expand needs a prior load or a
     * setCurrentPlaylist call.
     */
    private static Playlist currentPlaylist;

    /**
     * Volatile because onDestroy and onStartCommand read it on the main thread while
     * onHandleIntent writes it on the worker thread; setStatus also persists it.
     */
    private volatile PlaylistStatus status = PlaylistStatus.UNKNOWN;
    /**
     * Held in fields rather than locals so onStartCommand and onDestroy can reach the loader or
     * expander the worker thread is using and mark it cancelled.
     */
    private volatile Playlist.PlaylistLoader playlistFile;
    private volatile Playlist.PlaylistExpander playlistExpander;

    private android.support.v4.content.LocalBroadcastManager broadcaster;
    /**
     * Set only by a CANCEL intent and never cleared, so once set, every later load or expand
     * handled by this service instance reports cancellation.
     */
    private volatile boolean cancelled;

    private static final String PREFS_NAME            = "com.bribera.laguindia.populer.Audio433945.PlaylistManager";
    private static final String PREFS_STATUS          = "STATUS";    
    
    private static final String ACTION_LOAD           = getPrefix() + "action.LOAD";
    private static final String ACTION_EXPAND         = getPrefix() + "action.EXPAND";
    private static final String ACTION_SAVE           = getPrefix() + "action.SAVE";
    private static final String ACTION_CANCEL         = getPrefix() + "action.CANCEL";
    
    private static final String BROADCAST_LOADED      = getPrefix() + "broadcast.PLAYLIST_LOADED";
    private static final String BROADCAST_NOT_LOADED  = getPrefix() + "broadcast.PLAYLIST_NOT_LOADED";
    private static final String BROADCAST_EXPANDED    = getPrefix() + "broadcast.PLAYLIST_EXPANDED";
    private static final String BROADCAST_SAVED       = getPrefix() + "broadcast.PLAYLIST_SAVED";
    private static final String BROADCAST_ERROR       = getPrefix() + "broadcast.ERROR";
    
    private static final String EXTRA_STATUS              = "com.bribera.laguindia.populer.PlaylistManager.extra.STATUS";
    private static final String EXTRA_FILENAME            = "com.bribera.laguindia.populer.PlaylistManager.extra.FILENAME";
    private static final String EXTRA_PLAYLIST_ID         = "com.bribera.laguindia.populer.PlaylistManager.extra.PLAYLIST_ID";
    private static final String EXTRA_MAX_AGE_MILLISECS   = "com.bribera.laguindia.populer.PlaylistManager.extra.MAX_AGE_MILLISECS";
    private static final String EXTRA_FILES_RES_ID        = "com.bribera.laguindia.populer.PlaylistManager.extra.FILES_RES_ID";
    private static final String EXTRA_TITLES_RES_ID       = "com.bribera.laguindia.populer.PlaylistManager.extra.TITLES_RES_ID";
    private static final String EXTRA_DESCRIPTIONS_RES_ID = "com.bribera.laguindia.populer.PlaylistManager.extra.DESCRIPTIONS_RES_ID";
    private static final String EXTRA_TRACK_TYPES_RES_ID  = "com.bribera.laguindia.populer.PlaylistManager.extra.TRACK_TYPES_RES_ID";
    private static final String EXTRA_SAVE_AFTER_EXPANDING= "com.bribera.laguindia.populer.PlaylistManager.extra.SAVE_AFTER_EXPANDING";


    public Audio433945_PlaylistManager() {
        super("Audio433945_PlaylistManager");
    }

    public static String getPrefix() {
        return "com.bribera.laguindia.populer.Audio433945.PlaylistManager.";
    }

    /**
     * Builds a LOAD intent with a max age of 0, which loadPlaylist treats as no age limit because
     * its staleness check runs only when maxAgeMillis > 0. The 86400000 ms default in
     * onHandleIntent applies only to intents that omit the extra.
     */
    static Intent createLoadIntent(Context context, String filename) {
        Intent intent = new Intent(ACTION_LOAD, null, context, Audio433945_PlaylistManager.class);
        intent.putExtra(EXTRA_FILENAME, filename);
        long maxAgeMillis = 0;
        intent.putExtra(EXTRA_MAX_AGE_MILLISECS, maxAgeMillis);
        return intent;
    }

    /**
     * Opens the file and rejects it as STALE when a positive maxAgeMillis is exceeded; otherwise
     * it reads the playlist, sets FRESH and hands it to AudioService. Returns null for stale,
     * missing, unreadable, cancelled or failed opens. In the cancelled or failed case the status
     * is left as the caller set it.
     */
    private Playlist loadPlaylist(String filename, long maxAgeMillis) {
        Playlist playlist = null;
        playlistFile = new Playlist.PlaylistLoader();
        if (playlistFile != null) {
            try {
                // Taken before open, so the time spent opening is not counted in the file's age.
                long now = System.currentTimeMillis();
                playlistFile.open(this, filename);
                if (!playlistFile.isCancelled() && !playlistFile.hasFailed()) {
                    long fileAgeMillis = now - playlistFile.timestamp;
                    // A negative age means the timestamp lies in the future, and that is also
                    // treated as stale. Example: with maxAgeMillis 86400000, a file written
                    // 90000000 ms ago has an age of 90000000, which is greater than 86400000, so
                    // the status is STALE and the method returns null.
                    if (maxAgeMillis > 0 && (fileAgeMillis < 0 || fileAgeMillis > maxAgeMillis)) {
                        setStatus(PlaylistStatus.STALE);
                        return null;
                    }
                    playlist = playlistFile.readPlaylist(this);
                    setStatus(PlaylistStatus.FRESH);
                    // AudioService is notified here, before onHandleIntent checks the cancel
                    // flags, so it can receive a playlist that is then reported as cancelled.
                    AudioService.onPlaylistLoaded(playlist);
                }
            } catch (FileNotFoundException e) {
                setStatus(PlaylistStatus.NOT_FOUND);
            } catch (IOException e) {
                e.printStackTrace();
                setStatus(PlaylistStatus.ERROR_LOADING);
            }
        }
        return playlist;
    }

    /**
     * Returns the status last stored by setStatus, or UNKNOWN if none is stored. valueOf throws
     * IllegalArgumentException if the stored string is not a PlaylistStatus name.
     */
    static PlaylistStatus readStatus(ContextWrapper contextWrapper) {
        PlaylistStatus status = PlaylistStatus.UNKNOWN;
        SharedPreferences ps = contextWrapper.getSharedPreferences(PREFS_NAME, Context.MODE_PRIVATE);
        if (ps != null && ps.contains(PREFS_STATUS)) {
            String statusString = ps.getString(PREFS_STATUS, PlaylistStatus.UNKNOWN.name());
            status = PlaylistStatus.valueOf(statusString);
        }
        return status;
    }

    static void setCurrentPlaylist(Playlist playlist) {
        Audio433945_PlaylistManager.currentPlaylist = playlist;
    }

    /**
     * Rejects a null playlist or a null or empty filename with ERROR_SAVING and an error broadcast
     * before any file is touched. On success it broadcasts SAVED with the filename.
     */
    private void savePlaylist(Playlist playlist, String filename) {
        if (playlist == null || filename == null || "".equals(filename)) {
            setStatus(PlaylistStatus.ERROR_SAVING);
            broadcastError(filename, null);
            return;
        }
        setStatus(PlaylistStatus.SAVING);
        playlistFile = new Playlist.PlaylistLoader(playlist);
        if (playlistFile != null) {
            try {
                playlistFile.save(this, filename);
                setStatus(PlaylistStatus.SAVED);
                Intent broadcastIntent = new Intent();
                broadcastIntent.setAction(BROADCAST_SAVED);
                broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
                broadcastIntent.putExtra(EXTRA_FILENAME, filename);
                broadcaster.sendBroadcast(broadcastIntent);
            } catch (IOException e) {
                e.printStackTrace();
                setStatus(PlaylistStatus.ERROR_SAVING);
                broadcastError(filename, null);
            }
        }
    }

    /**
     * Updates the in-memory field and writes the name with commit, which blocks until the value is
     * stored, so a readStatus call right afterwards sees the new value.
     */
    private void setStatus(PlaylistStatus status) {
        this.status = status;
        SharedPreferences ps = getSharedPreferences(PREFS_NAME, Context.MODE_PRIVATE);
        if (ps != null) {
            SharedPreferences.Editor editor = ps.edit();
            if (editor != null) {
                editor.putString(PREFS_STATUS, status.name());
                editor.commit();
            }
        }
    }

    /**
     * Error broadcasts carry the current status name so receivers can tell which step failed or
     * was cancelled. Filename and id are added only when they are non-null.
     */
    private void broadcastError(String filename, String playlistId) {
        Intent broadcastIntent = new Intent();
        broadcastIntent.setAction(BROADCAST_ERROR);
        broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
        broadcastIntent.putExtra(EXTRA_STATUS, status.name());
        if (filename != null) broadcastIntent.putExtra(EXTRA_FILENAME, filename);
        if (playlistId != null) broadcastIntent.putExtra(EXTRA_PLAYLIST_ID, playlistId);
        broadcaster.sendBroadcast(broadcastIntent);
    }

    static Playlist getCurrentPlaylist() {
        return currentPlaylist;
    }

    static boolean isExpanding(ContextWrapper contextWrapper) {
        return (readStatus(contextWrapper) == PlaylistStatus.EXPANDING);
    }

    /**
     * EXPANDING counts as loading here, and in isSaving as saving too, since an expand can end in
     * a save.
     */
    static boolean isLoading(ContextWrapper contextWrapper) {
        PlaylistStatus status = readStatus(contextWrapper);
        return (status == PlaylistStatus.LOADING || status == PlaylistStatus.EXPANDING);
    }

    static boolean isSaving(ContextWrapper contextWrapper) {
        PlaylistStatus status = readStatus(contextWrapper);
        return (status == PlaylistStatus.SAVING || status == PlaylistStatus.EXPANDING);
    }

    @Override
    public void onCreate() {
        super.onCreate();
        // LocalBroadcastManager delivers only within this process; it must be set before
        // onHandleIntent sends anything.
        this.broadcaster = android.support.v4.content.LocalBroadcastManager.getInstance(this);
    }

    @Override
    public void onDestroy() {
        // Marks a pending or running loader as cancelled unless a save is in progress, so
        // destroying the service mid-save does not flag the loader used by the save.
        if (status != PlaylistStatus.SAVING &&
            playlistFile != null &&
            (playlistFile.isPending() ||
             playlistFile.isRunning())) {
            playlistFile.state = Playlist.PlaylistLoader.LoaderState.CANCELLED;
        }
        if (playlistExpander != null &&
            (playlistExpander.isRunning() ||
             playlistExpander.isPending())) {
            playlistExpander.cancel();
        }
        super.onDestroy();
    }

    /**
     * Runs on the IntentService worker thread, one queued intent at a time, dispatching on the
     * action string.
     */
    @Override
    protected void onHandleIntent(Intent intent) {
        if (intent != null) {
            final String action = intent.getAction();

            // Load playlist.
            
            if (ACTION_LOAD.equals(action)) {
                setStatus(PlaylistStatus.LOADING);
                String filename = intent.getStringExtra(EXTRA_FILENAME);
                // If the extra is missing, the age limit defaults to 86400000 ms, which is 24
                // hours.
                long maxAgeMillis = intent.getLongExtra(EXTRA_MAX_AGE_MILLISECS, 86400000L);
                if (filename != null && !"".equals(filename)) {
                    Playlist playlist = loadPlaylist(filename, maxAgeMillis);
                    // Cancellation is checked after loading, using the flag set by onStartCommand
                    // or the loader's or expander's own state. A cancelled load broadcasts an
                    // error rather than a result.
                    if (cancelled ||
                        (playlistFile != null && playlistFile.isCancelled()) ||
                        (playlistExpander != null && playlistExpander.isCancelled())) {
                        setStatus(PlaylistStatus.CANCELLED_LOADING);
                        broadcastError(filename, /*playlistId:*/ null);
                    } else {
                        if (playlist != null) {
                            if (playlist != null) {
                                Intent broadcastIntent = new Intent();
                                broadcastIntent.setAction(BROADCAST_LOADED);
                                broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
                                // Becomes the shared playlist that later EXPAND and SAVE intents
                                // act on.
                                currentPlaylist = playlist;
                                broadcastIntent.putExtra(EXTRA_FILENAME,    filename);
                                broadcastIntent.putExtra(EXTRA_PLAYLIST_ID, playlist.id);
                                broadcaster.sendBroadcast(broadcastIntent);
                            }
                        } else {
                            Intent broadcastIntent = new Intent();
                            broadcastIntent.setAction(BROADCAST_NOT_LOADED);
                            broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
                            // Not-loaded broadcasts carry the status so receivers can tell STALE
                            // apart from NOT_FOUND or ERROR_LOADING.
                            broadcastIntent.putExtra(EXTRA_STATUS,      status.name());
                            broadcastIntent.putExtra(EXTRA_FILENAME,    filename);
                            broadcaster.sendBroadcast(broadcastIntent);
                        }
                    }
                } else {
                    setStatus(PlaylistStatus.ERROR_LOADING);
                    broadcastError(filename, /*playlistId:*/ null);
                }
            
            // Expand playlist.
            
            } else if (ACTION_EXPAND.equals(action)) {
                setStatus(PlaylistStatus.EXPANDING);
                Playlist playlist = currentPlaylist;
                if (playlist != null) {
                    String  playlistId                = playlist.id;
                    // Array resource ids default to 0 when missing, and getStringArray then throws
                    // Resources.NotFoundException, so an EXPAND intent must carry all four ids.
                    int     filesResId                = intent.getIntExtra(EXTRA_FILES_RES_ID, 0);
                    int     titlesResId               = intent.getIntExtra(EXTRA_TITLES_RES_ID, 0);
                    int     descriptionsResId         = intent.getIntExtra(EXTRA_DESCRIPTIONS_RES_ID, 0);
                    int     trackTypesResId           = intent.getIntExtra(EXTRA_TRACK_TYPES_RES_ID, 0);
                    String  filename                  = intent.getStringExtra(EXTRA_FILENAME);
                    // A null filename passes the empty-string test, so a save can still be
                    // requested; savePlaylist then rejects it with ERROR_SAVING. Example: a
                    // filename of "" makes this false and skips the save.
                    boolean saveAfterExpanding        = !"".equals(filename) &&
                                                        intent.getBooleanExtra(EXTRA_SAVE_AFTER_EXPANDING, false);
                    Playlist expandedList             = null;
                    if (cancelled) {
                        setStatus(PlaylistStatus.CANCELLED_EXPANDING);
                        broadcastError(/*filename:*/ null, playlist.id);
                        return;
                    } else {
                        if (playlist != null) {
                            Resources resources = getResources();
                            if (resources != null) {
                                // A new expander is created for each EXPAND and copies the source
                                // playlist's id, title and metadata, so the expanded list keeps
                                // them.
                                playlistExpander = new Playlist.PlaylistExpander(playlist.id, playlist.title);
                                if (playlistExpander != null) {
                                    String[] files            = resources.getStringArray(filesResId);
                                    String[] titles           = resources.getStringArray(titlesResId);
                                    String[] descriptions     = resources.getStringArray(descriptionsResId);
                                    String[] trackTypes       = resources.getStringArray(trackTypesResId);
                                    playlistExpander.description = playlist.description;
                                    playlistExpander.website     = playlist.website;
                                    playlistExpander.author      = playlist.author;
                                    playlistExpander.imageUrl    = playlist.imageUrl;
                                    expandedList              = playlistExpander.expand(
                                                                     files,
                                                                     titles,
                                                                     descriptions,
                                                                     trackTypes
                                                                ).build();
                                }
                            }
                        }
                    }
                    // A cancel() call from onStartCommand or onDestroy while expand was running is
                    // detected here, after expand returns.
                    if (playlistExpander != null && playlistExpander.isCancelled()) {
                        setStatus(PlaylistStatus.CANCELLED_EXPANDING);
                        broadcastError(/*filename:*/ null, playlistId);
                    } else {
                        if (expandedList != null) {
                            setStatus(PlaylistStatus.EXPANDED);
                            // AudioService gets the expanded list before the broadcast is sent and
                            // before currentPlaylist is replaced.
                            AudioService.onPlaylistExpanded(expandedList);
                            if (expandedList != null) {
                                Intent broadcastIntent = new Intent();
                                broadcastIntent.setAction(BROADCAST_EXPANDED);
                                broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
                                currentPlaylist = expandedList;
                                broadcastIntent.putExtra(EXTRA_PLAYLIST_ID, expandedList.id);
                                broadcaster.sendBroadcast(broadcastIntent);
                            }
                            // The save runs after the EXPANDED broadcast, so receivers can see
                            // EXPANDED before SAVING or SAVED is stored.
                            if (saveAfterExpanding) {
                                savePlaylist(expandedList, filename);
                            }
                        } else {
                            setStatus(PlaylistStatus.ERROR_EXPANDING);
                            broadcastError(/*filename:*/ null, playlistId);
                        }
                    }
                } else {
                    setStatus(PlaylistStatus.ERROR_EXPANDING);
                    broadcastError(/*filename:*/ null, /*playlistId:*/ null);
                }
            
            // Save playlist.
            
            } else if (ACTION_SAVE.equals(action)) {
                // Saves whatever currentPlaylist holds; if nothing is set, savePlaylist reports
                // ERROR_SAVING.
                setStatus(PlaylistStatus.SAVING);
                Playlist playlist = currentPlaylist;
                String filename = intent.getStringExtra(EXTRA_FILENAME);
                savePlaylist(playlist, filename);
            } else if (ACTION_CANCEL.equals(action)) {
                // Cancellation is handled in onStartCommand.
            }
        }
    }

    /**
     * Called on the main thread for every intent before it is queued, which lets CANCEL reach a
     * job that onHandleIntent is still running. The CANCEL intent is still passed to super and
     * queued, and onHandleIntent ignores it there.
     */
    @Override
    public int onStartCommand(Intent intent,  int flags, int startId) {
        if (intent != null) {
            final String action = intent.getAction();
            if (ACTION_CANCEL.equals(action)) {
                cancelled = true;
                if (playlistFile != null) {
                    playlistFile.state = Playlist.PlaylistLoader.LoaderState.CANCELLED;
                }
                if (playlistExpander != null) {
                    playlistExpander.cancel();
                }
                // Stopping the service leads to onDestroy, which also cancels any loader or
                // expander still pending or running.
                stopSelf();
            }
        }
        return super.onStartCommand(intent, flags, startId);
    }

}
