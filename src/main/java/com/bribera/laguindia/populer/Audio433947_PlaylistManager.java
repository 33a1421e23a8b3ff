/*
 * Loads, expands and saves a Playlist on the IntentService worker thread, and reports each outcome
 * through local broadcasts. setStatus keeps every step's status in a volatile field and also
 * commits it to SharedPreferences, so the static helpers such as readStatus can query it from
 * other components. A successful load or expand stores its result in the static cachedPlaylist,
 * which EXPAND then uses as its base and SAVE writes out. ACTION_CANCEL is handled in
 * onStartCommand on the main thread: it sets the cancelled flag and marks the current loader and
 * expander cancelled, and the worker checks for this after loadPlaylist returns and after expand
 * finishes.
 */
package com.bribera.laguindia.populer;

import android.app.IntentService;
import android.content.Context;
import android.content.ContextWrapper;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.res.Resources;
import android.support.v4.content.LocalBroadcastManager;

import java.io.FileNotFoundException;
import java.io.IOException;

public class Audio433947_PlaylistManager extends IntentService {

    /**
     * Serves both as the SharedPreferences file name and as the prefix of every action and
     * broadcast string.
     */
    private static final String PREFS_NAME = "com.bribera.laguindia.populer.Audio433947.PlaylistManager";
    private static final String PREFS_STATUS_KEY = "STATUS";
    private static final String EXTRA_PREFIX = "com.bribera.laguindia.populer.PlaylistManager.extra.";
    public static final String ACTION_LOAD = PREFS_NAME + ".action.LOAD";
    public static final String ACTION_EXPAND = PREFS_NAME + ".action.EXPAND";
    public static final String ACTION_SAVE = PREFS_NAME + ".action.SAVE";
    public static final String ACTION_CANCEL = PREFS_NAME + ".action.CANCEL";
    public static final String BC_ERROR = PREFS_NAME + ".broadcast.ERROR";
    public static final String BC_PLAYLIST_LOADED = PREFS_NAME + ".broadcast.PLAYLIST_LOADED";
    public static final String BC_PLAYLIST_NOT_LOADED = PREFS_NAME + ".broadcast.PLAYLIST_NOT_LOADED";
    public static final String BC_PLAYLIST_EXPANDED = PREFS_NAME + ".broadcast.PLAYLIST_EXPANDED";
    public static final String BC_PLAYLIST_SAVED = PREFS_NAME + ".broadcast.PLAYLIST_SAVED";
    public static final String EXTRA_FILENAME = EXTRA_PREFIX + "FILENAME";
    public static final String EXTRA_STATUS = EXTRA_PREFIX + "STATUS";
    public static final String EXTRA_MAX_AGE_MILLISECS = EXTRA_PREFIX + "MAX_AGE_MILLISECS";
    /**
     * 24 * 3600 * 1000 = 86,400,000 ms, which is one day and fits in int arithmetic; it applies
     * when a LOAD intent lacks the max-age extra.
     */
    private static final long DEFAULT_MAX_AGE = 24 * 3600 * 1000;
    public static final String EXTRA_PLAYLIST_ID = EXTRA_PREFIX + "PLAYLIST_ID";
    public static final String EXTRA_FILES_RES_ID = EXTRA_PREFIX + "FILES_RES_ID";
    public static final String EXTRA_TITLES_RES_ID = EXTRA_PREFIX + "TITLES_RES_ID";
    public static final String EXTRA_DESCRIPTIONS_RES_ID = EXTRA_PREFIX + "DESCRIPTIONS_RES_ID";
    public static final String EXTRA_TRACK_TYPES_RES_ID = EXTRA_PREFIX + "TRACK_TYPES_RES_ID";
    public static final String EXTRA_SAVE_AFTER_EXPANDING = EXTRA_PREFIX + "SAVE_AFTER_EXPANDING";

    /**
     * Static, so it outlives a single service instance; it is set after a load or expand and read
     * by EXPAND, SAVE and getCachedPlaylist.
     */
    private static Playlist cachedPlaylist;
    // Note: volatile is related to assignment; not ++/--
    // or other volatile read-write pairs.
    private volatile boolean cancelled;
    /**
     * Volatile because onStartCommand and onDestroy read these on the main thread while
     * onHandleIntent assigns them on the worker thread.
     */
    private volatile Playlist.PlaylistLoader loader;
    private volatile Playlist.PlaylistExpander expander;
    private LocalBroadcastManager localBroadcastManager;
    /**
     * In-memory copy of the last value passed to setStatus; broadcasts read it to fill
     * EXTRA_STATUS.
     */
    private volatile PlaylistStatus status = PlaylistStatus.UNKNOWN;

    static Intent createLoadIntent(Context context, String filename) {
        Intent intent = new Intent(ACTION_LOAD, null,
                context, Audio433947_PlaylistManager.class);
        intent.putExtra(EXTRA_FILENAME, filename);
        // A max age of 0 turns off the freshness check in loadPlaylist, so this intent loads the
        // file however old it is.
        intent.putExtra(EXTRA_MAX_AGE_MILLISECS, 0L);
        return intent;
    }

    /**
     * Returns null when the load is cancelled or failed, or when the file is stale, missing
     * or unreadable; the status records which. Only a finished, fresh load is built, passed to
     * AudioService and returned.
     */
    private Playlist loadPlaylist(String filename, long maxAge) {
        Playlist playlist = null;
        loader = new Playlist.PlaylistLoader();
        if (loader == null) {
            return null;
        }
        try {
            // We want to know if we're within the time limit.
            // Get the current time.
            final long now = System.currentTimeMillis();
            loader.open(this, filename);
            // If open ends cancelled or failed without throwing, no status is set and null is
            // returned, leaving the caller's LOADING in place.
            if (!loader.isCancelled() && !loader.hasFailed()) {
                // If the time limit is zero, don't bother checking the time;
                // we'll always load, no matter how old we are.
                final long loadTime = loader.timestamp;
                // Example: with maxAge 86,400,000 and a file stamped 90,000,000 ms ago,
                // elapsedTime exceeds maxAge, giving STALE and null; a timestamp in the future
                // makes elapsedTime negative and also counts as stale.
                final long elapsedTime = now - loadTime;
                if (maxAge > 0) {
                    if (elapsedTime < 0 || elapsedTime > maxAge) {
                        setStatus(PlaylistStatus.STALE);
                        return null;
                    }
                }
                playlist = loader.readPlaylist(this);
                setStatus(PlaylistStatus.FRESH);
                // AudioService is told about the playlist before onHandleIntent caches it and
                // broadcasts BC_PLAYLIST_LOADED.
                AudioService.onPlaylistLoaded(playlist);
            }
        } catch (FileNotFoundException e) {
            setStatus(PlaylistStatus.NOT_FOUND);
        } catch (IOException e) {
            e.printStackTrace();
            setStatus(PlaylistStatus.ERROR_LOADING);
        }
        return playlist;
    }

    /**
     * Reads the committed status, so it reflects the last status any instance wrote, even after
     * the service has stopped. valueOf throws IllegalArgumentException if the stored string is not
     * an enum constant name.
     */
    static PlaylistStatus readStatus(ContextWrapper context) {
        final PlaylistStatus defaultStatus = PlaylistStatus.UNKNOWN;
        SharedPreferences sp = context.getSharedPreferences(PREFS_NAME, Context.MODE_PRIVATE);
        PlaylistStatus s = defaultStatus;
        if (sp != null && sp.contains(PREFS_STATUS_KEY)) {
            String smallS = sp.getString(PREFS_STATUS_KEY, defaultStatus.name());
            s = PlaylistStatus.valueOf(smallS);
        }
        return s;
    }

    public static String getPrefsPrefix() {
        return PREFS_NAME + ".";
    }

    static void setCachedPlaylist(Playlist playlist) {
        cachedPlaylist = playlist;
    }

    /**
     * Either path ends in a broadcast: BC_PLAYLIST_SAVED with the filename and status SAVED on
     * success, or BC_ERROR with status ERROR_SAVING on bad input or an IOException. It replaces
     * the loader field with a saving loader, which onDestroy leaves alone while the status is
     * SAVING.
     */
    private void savePlaylist(Playlist playlist, String filename) {
        IOException textException = null;
        if (playlist == null || filename == null || "".equals(filename)) {
            setStatus(PlaylistStatus.ERROR_SAVING);
            broadcastError(filename, null);
            return;
        }
        setStatus(PlaylistStatus.SAVING);
        loader = new Playlist.PlaylistLoader(playlist);
        if (loader == null) {
            return;
        }
        // The error status and broadcast are deferred until after the try, via this flag and
        // textException.
        boolean broadcastNotLoaded = false;
        // Save the playlist
        try {
            loader.save(this, filename);
            setStatus(PlaylistStatus.SAVED);
            Intent i = new Intent();
            i.setAction(BC_PLAYLIST_SAVED);
            i.addCategory(Intent.CATEGORY_DEFAULT);
            // File related instructions
            i.putExtra(EXTRA_FILENAME, filename);
            localBroadcastManager.sendBroadcast(i);
        } catch (IOException e) {
            textException = e;
            broadcastNotLoaded = true;
        }
        if (textException != null) {
            textException.printStackTrace();
        }
        if (broadcastNotLoaded) {
            setStatus(PlaylistStatus.ERROR_SAVING);
            broadcastError(filename, null);
        }
    }

    /**
     * commit() writes synchronously, so a readStatus called right after this returns sees the new
     * value.
     */
    private void setStatus(PlaylistStatus s) {
        status = s;
        SharedPreferences sp = getSharedPreferences(PREFS_NAME, Context.MODE_PRIVATE);
        if (sp != null) {
            SharedPreferences.Editor spe = sp.edit();
            if (spe != null) {
                spe.putString(PREFS_STATUS_KEY, s.name());
                spe.commit();
            }
        }
    }

    /**
     * EXTRA_STATUS lets receivers tell the failure kind apart; the filename and playlist id extras
     * are added only when non-null.
     */
    private void broadcastError(String filename, String playlistId) {
        Intent i = new Intent();
        i.setAction(BC_ERROR);
        i.addCategory(Intent.CATEGORY_DEFAULT);
        i.putExtra(EXTRA_STATUS, status.name());
        if (filename != null) {
            i.putExtra(EXTRA_FILENAME, filename);
        }
        if (playlistId != null) {
            i.putExtra(EXTRA_PLAYLIST_ID, playlistId);
        }
        localBroadcastManager.sendBroadcast(i);
    }

    static Playlist getCachedPlaylist() {
        return cachedPlaylist;
    }

    static boolean isExpanding(ContextWrapper context) {
            return readStatus(context) == PlaylistStatus.EXPANDING;
    }

    /**
     * Like the other helpers, this goes by the persisted status rather than the instance field, so
     * it works from any component holding a ContextWrapper.
     */
    static boolean isLoadingOrExpanding(ContextWrapper context) {
        PlaylistStatus s = readStatus(context);
        return s == PlaylistStatus.LOADING || s == PlaylistStatus.EXPANDING;
    }

    static boolean isSavingOrExpanding(ContextWrapper context) {
        PlaylistStatus s = readStatus(context);
        return s == PlaylistStatus.SAVING || s == PlaylistStatus.EXPANDING;
    }

    public Audio433947_PlaylistManager() {
        super("Audio433947_PlaylistManager");
    }

    @Override
    public void onCreate() {
        super.onCreate();
        // Every broadcast goes through this manager; onCreate runs before any onHandleIntent call,
        // so it is set by then.
        localBroadcastManager = LocalBroadcastManager.getInstance(this);
    }

    @Override
    public void onDestroy() {
        // A save in progress is left to finish; only a pending or running load is marked
        // cancelled.
        if (status != PlaylistStatus.SAVING) {
            if (loader != null) {
                if (loader.isPending() || loader.isRunning()) {
                    loader.state = Playlist.PlaylistLoader.LoaderState.CANCELLED;
                }
            }
        }
        if (expander != null) {
            if (expander.isRunning() || expander.isPending()) {
                expander.cancel();
            }
        }
        super.onDestroy();
    }

    @Override
    protected void onHandleIntent(Intent intent) {
        if (intent == null) {
            return;
        }
        final String action = intent.getAction();
        if (ACTION_LOAD.equals(action)) {
            setStatus(PlaylistStatus.LOADING);
            final String filename = intent.getStringExtra(EXTRA_FILENAME);
            // A missing extra falls back to one day, while createLoadIntent passes 0 to load
            // regardless of age.
            long maxAge = intent.getLongExtra(EXTRA_MAX_AGE_MILLISECS, DEFAULT_MAX_AGE);
            if (filename == null || "".equals(filename)) {
                setStatus(PlaylistStatus.ERROR_LOADING);
                broadcastError(filename, null);
                return;
            }
            Playlist playlist = loadPlaylist(filename, maxAge);
            // Cancellation is checked before the null test, so a cancelled load reports
            // CANCELLED_LOADING instead of BC_PLAYLIST_NOT_LOADED. The cancelled flag stays set
            // for the rest of this instance's life.
            if (cancelled ||
                    loader != null && loader.isCancelled() ||
                    expander != null && expander.isCancelled()) {
                setStatus(PlaylistStatus.CANCELLED_LOADING);
                broadcastError(filename, null);
                return;
            }
            // EXTRA_STATUS here carries STALE, NOT_FOUND or ERROR_LOADING from loadPlaylist, or
            // LOADING if open stopped without an exception.
            if (playlist == null) {
                Intent i = new Intent();
                i.setAction(BC_PLAYLIST_NOT_LOADED);
                i.addCategory(Intent.CATEGORY_DEFAULT);
                i.putExtra(EXTRA_STATUS, status.name());
                i.putExtra(EXTRA_FILENAME, filename);
                localBroadcastManager.sendBroadcast(i);
                return;
            }
            if (playlist != null) {
                Intent i = new Intent();
                i.setAction(BC_PLAYLIST_LOADED);
                i.addCategory(Intent.CATEGORY_DEFAULT);
                // Playlist related instructions created by loader.readPlaylist()
                cachedPlaylist = playlist;
                i.putExtra(EXTRA_FILENAME, filename);
                i.putExtra(EXTRA_PLAYLIST_ID, playlist.id);
                localBroadcastManager.sendBroadcast(i);
            }
        } else if (ACTION_EXPAND.equals(action)) {
            setStatus(PlaylistStatus.EXPANDING);
            // Expanding needs a playlist cached by an earlier load or expand; without one it fails
            // with ERROR_EXPANDING and no extras.
            Playlist basePlaylist = cachedPlaylist;
            if (basePlaylist == null) {
                setStatus(PlaylistStatus.ERROR_EXPANDING);
                broadcastError(null, null);
                return;
            }
            Playlist playlist = null;
            String pid = basePlaylist.id;
            // Resource ids of the arrays to expand from
            int filesResId = intent.getIntExtra(EXTRA_FILES_RES_ID, 0);
            int titlesResId = intent.getIntExtra(EXTRA_TITLES_RES_ID, 0);
            int descriptionsResId = intent.getIntExtra(EXTRA_DESCRIPTIONS_RES_ID, 0);
            int trackTypesResId = intent.getIntExtra(EXTRA_TRACK_TYPES_RES_ID, 0);
            String filename = intent.getStringExtra(EXTRA_FILENAME);
            // A null filename passes the emptiness test; savePlaylist then rejects it with
            // ERROR_SAVING after the expand has already succeeded.
            boolean saveAfterExpanding = !"".equals(filename) &&
                    intent.getBooleanExtra(EXTRA_SAVE_AFTER_EXPANDING, false);
            if (cancelled) {
                setStatus(PlaylistStatus.CANCELLED_EXPANDING);
                broadcastError(null, basePlaylist.id);
                return;
            } else {
                if (basePlaylist != null) {
                    Resources resources = getResources();
                    if (resources != null) {
                        expander = new Playlist.PlaylistExpander(basePlaylist.id,
                                basePlaylist.title);
                        if (expander != null) {
                            String[] files = resources.getStringArray(filesResId);
                            String[] titles = resources.getStringArray(titlesResId);
                            String[] descriptions = resources.getStringArray(descriptionsResId);
                            String[] trackTypes = resources.getStringArray(trackTypesResId);
                            // The expander takes its metadata from the base playlist
                            expander.description = basePlaylist.description;
                            expander.author = basePlaylist.author;
                            expander.website = basePlaylist.website;
                            expander.imageUrl = basePlaylist.imageUrl;
                            playlist = expander.
                                    expand(files, titles, descriptions, trackTypes).build();
                        }
                    }
                }
            }
            // Uses pid, captured before expanding, so the error names the base playlist.
            if (expander != null && expander.isCancelled()) {
                setStatus(PlaylistStatus.CANCELLED_EXPANDING);
                broadcastError(null, pid);
                return;
            }
            if (playlist != null) {
                // Order on success: status EXPANDED, AudioService notified, cache replaced,
                // BC_PLAYLIST_EXPANDED sent, then the optional save, which moves the status on to
                // SAVED or ERROR_SAVING.
                setStatus(PlaylistStatus.EXPANDED);
                AudioService.onPlaylistExpanded(playlist);
                if (playlist != null) {
                    Intent i = new Intent();
                    i.setAction(BC_PLAYLIST_EXPANDED);
                    i.addCategory(Intent.CATEGORY_DEFAULT);
                    cachedPlaylist = playlist;
                    i.putExtra(EXTRA_PLAYLIST_ID, playlist.id);
                    localBroadcastManager.sendBroadcast(i);
                }
                if (saveAfterExpanding) {
                    savePlaylist(playlist, filename);
                }
            } else {
                setStatus(PlaylistStatus.ERROR_EXPANDING);
                broadcastError(null, pid);
            }
        } else if (ACTION_SAVE.equals(action)) {
            setStatus(PlaylistStatus.SAVING);
            final String filename = intent.getStringExtra(EXTRA_FILENAME);
            // A null cachedPlaylist or a missing filename ends in ERROR_SAVING and BC_ERROR inside
            // savePlaylist.
            savePlaylist(cachedPlaylist, filename);
        } else if (ACTION_CANCEL.equals(action)) {
            // Cancelling is handled in onStartCommand
        }
    }

    /**
     * Runs on the main thread when each intent arrives, before it is queued, so a cancel reaches
     * work already running on the worker thread. The CANCEL intent is still passed to super, which
     * queues it, and onHandleIntent ignores it.
     */
    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        if (intent != null) {
            final String action = intent.getAction();
            if (ACTION_CANCEL.equals(action)) {
                cancelled = true;
                if (loader != null) {
                    loader.state = Playlist.PlaylistLoader.LoaderState.CANCELLED;
                }
                if (expander != null) {
                    expander.cancel();
                }
                stopSelf();
            }
        }
        return super.onStartCommand(intent, flags, startId);
    }
}
