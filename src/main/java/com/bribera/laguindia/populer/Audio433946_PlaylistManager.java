/*
 * An IntentService that loads, expands and saves playlists on its worker thread, one queued intent
 * at a time, and reports each outcome as a local broadcast. Progress is held in a PlaylistStatus
 * that setStatus writes both to a field and to shared preferences, so the static is* queries can
 * read it from any Context. A loaded or expanded playlist goes into a static field, and later
 * EXPAND and SAVE intents read it from there, so a LOAD must come first. A CANCEL intent is acted
 * on in onStartCommand on the main thread: it sets flags that the worker checks, then stops the
 * service.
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

/**
 * Each action runs in onHandleIntent on the IntentService's single worker thread; only
 * onStartCommand and the lifecycle callbacks run on the main thread.
 */
@SuppressWarnings("WeakerAccess")
public class Audio433946_PlaylistManager extends IntentService {

    /**
     * Name of the preferences file that holds the persisted status under PREF_STATUS.
     */
    private static final String PREFS_NAME = "com.bribera.laguindia.populer.Audio433946.PlaylistManager";
    private static final String PREF_STATUS = "STATUS";

    /**
     * Actions this service accepts in onHandleIntent and onStartCommand.
     */
    private static final String ACTION_LOAD = "com.bribera.laguindia.populer.Audio433946.PlaylistManager.action.LOAD";
    private static final String ACTION_EXPAND = "com.bribera.laguindia.populer.Audio433946.PlaylistManager.action.EXPAND";
    private static final String ACTION_SAVE = "com.bribera.laguindia.populer.Audio433946.PlaylistManager.action.SAVE";
    private static final String ACTION_CANCEL = "com.bribera.laguindia.populer.Audio433946.PlaylistManager.action.CANCEL";

    /**
     * Actions of the broadcasts sent through LocalBroadcastManager, so only receivers in this
     * process get them.
     */
    private static final String ACTION_PLAYLIST_LOADED = "com.bribera.laguindia.populer.Audio433946.PlaylistManager.broadcast.PLAYLIST_LOADED";
    private static final String ACTION_PLAYLIST_NOT_LOADED = "com.bribera.laguindia.populer.Audio433946.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED";
    private static final String ACTION_PLAYLIST_EXPANDED = "com.bribera.laguindia.populer.Audio433946.PlaylistManager.broadcast.PLAYLIST_EXPANDED";
    private static final String ACTION_PLAYLIST_SAVED = "com.bribera.laguindia.populer.Audio433946.PlaylistManager.broadcast.PLAYLIST_SAVED";
    private static final String ACTION_ERROR = "com.bribera.laguindia.populer.Audio433946.PlaylistManager.broadcast.ERROR";

    /**
     * Extra keys used both on incoming intents and on outgoing broadcasts.
     */
    private static final String EXTRA_FILENAME = "com.bribera.laguindia.populer.PlaylistManager.extra.FILENAME";
    private static final String EXTRA_MAX_AGE_MILLISECS = "com.bribera.laguindia.populer.PlaylistManager.extra.MAX_AGE_MILLISECS";
    private static final String EXTRA_STATUS = "com.bribera.laguindia.populer.PlaylistManager.extra.STATUS";
    private static final String EXTRA_PLAYLIST_ID = "com.bribera.laguindia.populer.PlaylistManager.extra.PLAYLIST_ID";
    private static final String EXTRA_FILES_RES_ID = "com.bribera.laguindia.populer.PlaylistManager.extra.FILES_RES_ID";
    private static final String EXTRA_TITLES_RES_ID = "com.bribera.laguindia.populer.PlaylistManager.extra.TITLES_RES_ID";
    private static final String EXTRA_DESCRIPTIONS_RES_ID = "com.bribera.laguindia.populer.PlaylistManager.extra.DESCRIPTIONS_RES_ID";
    private static final String EXTRA_TRACK_TYPES_RES_ID = "com.bribera.laguindia.populer.PlaylistManager.extra.TRACK_TYPES_RES_ID";
    private static final String EXTRA_SAVE_AFTER_EXPANDING = "com.bribera.laguindia.populer.PlaylistManager.extra.SAVE_AFTER_EXPANDING";

    /**
     * 86400000 ms is 24 hours; used when a LOAD intent carries no max-age extra.
     */
    private static final long DEFAULT_MAX_AGE_MILLISECS = 86400000L;

    /**
     * In-memory copy of the last status set, used for the EXTRA_STATUS of broadcasts; readers
     * outside the service use getStatus instead.
     */
    private volatile PlaylistStatus status = PlaylistStatus.UNKNOWN;

    /**
     * Static, so the playlist is shared with callers of getCurrentPlaylist and outlives a single
     * service instance in the same process.
     */
    private static Playlist currentPlaylist;

    private android.support.v4.content.LocalBroadcastManager localBroadcaster;
    /**
     * Volatile because the worker thread assigns these while onStartCommand and onDestroy read
     * them on the main thread.
     */
    private volatile Playlist.PlaylistLoader loader;
    private volatile Playlist.PlaylistExpander expander;
    /**
     * Set by a CANCEL intent and checked by the LOAD and EXPAND branches; nothing in this class
     * resets it to false.
     */
    private volatile boolean cancelled;

    @SuppressWarnings("unused")
    public static String getPrefsName() {
        return "com.bribera.laguindia.populer.Audio433946.PlaylistManager.";
    }

    public Audio433946_PlaylistManager() {
        super("Audio433946_PlaylistManager");
    }

    /**
     * Counts EXPANDING as loading, so callers treat an expansion as part of getting a playlist
     * ready.
     */
    static boolean isLoading(ContextWrapper context) {
        PlaylistStatus status = getStatus(context);
        return status == PlaylistStatus.LOADING || status == PlaylistStatus.EXPANDING;
    }

    static boolean isExpanding(ContextWrapper context) {
        PlaylistStatus status = getStatus(context);
        return status == PlaylistStatus.EXPANDING;
    }

    /**
     * EXPANDING also counts as saving, since an expansion may end in savePlaylist.
     */
    static boolean isSaving(ContextWrapper context) {
        PlaylistStatus status = getStatus(context);
        return status == PlaylistStatus.SAVING || status == PlaylistStatus.EXPANDING;
    }

    static Playlist getCurrentPlaylist() {
        return currentPlaylist;
    }

    static void setCurrentPlaylist(Playlist playlist) {
        currentPlaylist = playlist;
    }

    /**
     * Reads the status persisted by setStatus and falls back to UNKNOWN when none is stored. The
     * stored string has to be a PlaylistStatus name, because valueOf rejects any other value.
     */
    static PlaylistStatus getStatus(ContextWrapper context) {

        PlaylistStatus status = PlaylistStatus.UNKNOWN;
        SharedPreferences settings = context.getSharedPreferences(PREFS_NAME, 0);
        if (null != settings && settings.contains(PREF_STATUS)) {
            status = PlaylistStatus.valueOf(settings.getString(PREF_STATUS, PlaylistStatus.UNKNOWN.name()));
        }
        return status;
    }

    /**
     * Passes a max age of 0, which turns off the staleness check in loadPlaylist, so a file of any
     * age is returned.
     */
    static Intent createLoadIntent(Context context, String filename) {

        Intent result = new Intent(ACTION_LOAD, null, context, Audio433946_PlaylistManager.class);
        result.putExtra(EXTRA_FILENAME, filename);
        result.putExtra(EXTRA_MAX_AGE_MILLISECS, 0L);
        return result;
    }

    @Override
    public void onCreate() {
        super.onCreate();
        // Must be set before any intent is handled, since every branch of onHandleIntent
        // broadcasts through it.
        localBroadcaster = android.support.v4.content.LocalBroadcastManager.getInstance(this);
    }

    @Override
    public void onDestroy() {

        // While SAVING, the loader is the one writing the file, so it is left unmarked; a load or
        // expansion still in progress is flagged as cancelled.
        if (status != PlaylistStatus.SAVING &&
                null != loader &&
                (loader.isPending() || loader.isRunning())) {

            loader.state = Playlist.PlaylistLoader.LoaderState.CANCELLED;
        }

        if (null != expander && (expander.isPending() || expander.isRunning())) {

            expander.cancel();
        }

        super.onDestroy();
    }

    @Override
    protected void onHandleIntent(Intent intent) {

        if (intent != null) {

            final String action = intent.getAction();
            if (ACTION_LOAD.equals(action)) {

                // Set first, so isLoading is true for the whole load.
                setStatus(PlaylistStatus.LOADING);

                String filename = intent.getStringExtra(EXTRA_FILENAME);
                long maxAgeMillisecs = intent.getLongExtra(EXTRA_MAX_AGE_MILLISECS, DEFAULT_MAX_AGE_MILLISECS);
                Playlist playlist = null;
                // Empty or missing filename: reports ERROR_LOADING and never creates a loader.
                if (filename == null || "".equals(filename)) {

                    setStatus(PlaylistStatus.ERROR_LOADING);
                    broadcastError(filename, null);
                } else {

                    playlist = loadPlaylist(filename, maxAgeMillisecs);

                    // Checked after loading returns, so a CANCEL that arrived during open or read
                    // turns the result into CANCELLED_LOADING even when a playlist was read.
                    if (cancelled ||
                            (null != loader && loader.isCancelled()) ||
                            (null != expander && expander.isCancelled())) {

                        setStatus(PlaylistStatus.CANCELLED_LOADING);
                        broadcastError(filename, null);

                    } else {

                        boolean error = playlist == null;
                        if (!error) {

                            if (null != playlist) {

                                Intent broadcast;
                                broadcast = new Intent();
                                broadcast.setAction(ACTION_PLAYLIST_LOADED);
                                broadcast.addCategory(Intent.CATEGORY_DEFAULT);
                                // Stored before the broadcast goes out, so a receiver that calls
                                // getCurrentPlaylist already sees the new playlist.
                                setCurrentPlaylist(playlist);
                                broadcast.putExtra(EXTRA_FILENAME, filename);
                                broadcast.putExtra(EXTRA_PLAYLIST_ID, playlist.id);
                                localBroadcaster.sendBroadcast(broadcast);
                            }
                        } else {

                            Intent broadcast = new Intent();
                            broadcast.setAction(ACTION_PLAYLIST_NOT_LOADED);
                            broadcast.addCategory(Intent.CATEGORY_DEFAULT);
                            // Carries whatever status loadPlaylist left, such as STALE, NOT_FOUND
                            // or ERROR_LOADING.
                            broadcast.putExtra(EXTRA_STATUS, status.name());
                            broadcast.putExtra(EXTRA_FILENAME, filename);
                            localBroadcaster.sendBroadcast(broadcast);

                        }
                    }
                }
            } else if (ACTION_EXPAND.equals(action)) {

                setStatus(PlaylistStatus.EXPANDING);

                Playlist inPlaylist = getCurrentPlaylist();
                Playlist outPlaylist = null;
                if (null == inPlaylist) {

                    setStatus(PlaylistStatus.ERROR_EXPANDING);
                    broadcastError(null, null);
                } else {

                    final String inPlaylistId = inPlaylist.id;
                    // Each resource ID must name a string array, because getStringArray is called
                    // on all four and the default 0 is not a valid resource ID.
                    final int arrayFileNamesRes = intent.getIntExtra(EXTRA_FILES_RES_ID, 0);
                    final int arrayTitlesRes = intent.getIntExtra(EXTRA_TITLES_RES_ID, 0);
                    final int arrayDescriptionsRes = intent.getIntExtra(EXTRA_DESCRIPTIONS_RES_ID, 0);
                    final int arrayTrackTypesRes = intent.getIntExtra(EXTRA_TRACK_TYPES_RES_ID, 0);
                    final String outPlaylistFilename = intent.getStringExtra(EXTRA_FILENAME);
                    // "".equals(null) is false, so a missing filename with the save flag still
                    // tries to save; savePlaylist then rejects the null name and reports
                    // ERROR_SAVING.
                    final boolean saveAfterExpanding =
                            !"".equals(outPlaylistFilename)
                                    && intent.getBooleanExtra(EXTRA_SAVE_AFTER_EXPANDING, false);

                    // A CANCEL that arrived before expansion started stops here, before any
                    // resources are read.
                    if (cancelled) {

                        setStatus(PlaylistStatus.CANCELLED_EXPANDING);
                        broadcastError(null, inPlaylist.id);
                        return;
                    } else if (null != inPlaylist) {

                        Resources resources = getResources();
                        if (null != resources) {

                            // Copies the input playlist's id, title and metadata into the
                            // expander, then expands it with the four parallel arrays.
                            expander = new Playlist.PlaylistExpander(inPlaylist.id, inPlaylist.title);
                            if (null != expander) {

                                String[] fileNames = resources.getStringArray(arrayFileNamesRes);
                                String[] titles = resources.getStringArray(arrayTitlesRes);
                                String[] descriptions = resources.getStringArray(arrayDescriptionsRes);
                                String[] trackTypes = resources.getStringArray(arrayTrackTypesRes);
                                expander.description = inPlaylist.description;
                                expander.author = inPlaylist.author;
                                expander.website = inPlaylist.website;
                                expander.imageUrl = inPlaylist.imageUrl;
                                outPlaylist = expander.expand(fileNames, titles, descriptions, trackTypes).build();
                            }
                        }
                    }

                    // Cancellation during expand() wins over any result that was built.
                    if (null != expander && expander.isCancelled()) {

                        setStatus(PlaylistStatus.CANCELLED_EXPANDING);
                        broadcastError(null, inPlaylistId);
                    } else {

                        if (null != outPlaylist) {

                            // AudioService is told before the broadcast, then the playlist
                            // replaces the current one, and saving runs last, so SAVED or
                            // ERROR_SAVING follows the EXPANDED broadcast.
                            setStatus(PlaylistStatus.EXPANDED);
                            AudioService.onPlaylistExpanded(outPlaylist);
                            if (null != outPlaylist) {

                                Intent broadcast;
                                broadcast = new Intent();
                                broadcast.setAction(ACTION_PLAYLIST_EXPANDED);
                                broadcast.addCategory(Intent.CATEGORY_DEFAULT);
                                setCurrentPlaylist(outPlaylist);
                                broadcast.putExtra(EXTRA_PLAYLIST_ID, outPlaylist.id);
                                localBroadcaster.sendBroadcast(broadcast);
                            }
                            if (saveAfterExpanding) {
                                savePlaylist(outPlaylist, outPlaylistFilename);
                            }
                        } else {

                            setStatus(PlaylistStatus.ERROR_EXPANDING);
                            broadcastError(null, inPlaylistId);
                        }
                    }
                }
            } else if (ACTION_SAVE.equals(action)) {

                // SAVE works on whatever playlist is current; if there is none, savePlaylist
                // reports ERROR_SAVING.
                setStatus(PlaylistStatus.SAVING);

                Playlist playlist = getCurrentPlaylist();
                String filename = intent.getStringExtra(EXTRA_FILENAME);
                savePlaylist(playlist, filename);
            } else if (ACTION_CANCEL.equals(action)) {
                // Cancelling is handled in onStartCommand
            }
        }
    }

    @SuppressWarnings("ConstantConditions")
    private Playlist loadPlaylist(String filename, long maxAgeMillisecs) {

        Playlist playlist = null;

        // Kept in the field, not a local, so onStartCommand and onDestroy can mark it cancelled
        // while open() runs.
        loader = new Playlist.PlaylistLoader();
        if (null != loader) {
            try {
                long now = System.currentTimeMillis();

                loader.open(this, filename);

                // When the loader is cancelled or has failed, no status is set here and null is
                // returned, so the status stays LOADING.
                if (!loader.isCancelled() && !loader.hasFailed()) {

                    // Taken against the time before open(), so slow loading does not add to the
                    // age. Example: max 86400000 and a timestamp 25 hours earlier gives an age of
                    // 90000000, which is stale.
                    long age = now - loader.timestamp;

                    // A playlist older than maxAgeMillisecs is stale and is not returned
                    if (maxAgeMillisecs > 0L &&
                            (age < 0L || age > maxAgeMillisecs)) {

                        // With max age 0, as createLoadIntent sets, this branch is never taken;
                        // with the default one day, a timestamp in the future (negative age) also
                        // counts as stale.
                        setStatus(PlaylistStatus.STALE);
                    } else {

                        // Loaded playlist is fresh
                        playlist = loader.readPlaylist(this);
                        setStatus(PlaylistStatus.FRESH);
                        // AudioService is notified before onHandleIntent stores the playlist or
                        // broadcasts PLAYLIST_LOADED.
                        AudioService.onPlaylistLoaded(playlist);
                    }
                }
            } catch (FileNotFoundException e) {

                // A missing file gives NOT_FOUND, which is separate from other I/O errors that
                // give ERROR_LOADING.
                setStatus(PlaylistStatus.NOT_FOUND);
            } catch ( IOException e) {

                e.printStackTrace();
                setStatus(PlaylistStatus.ERROR_LOADING);
            }
        }

        return playlist;
    }

    private void savePlaylist(Playlist playlist, String filename) {

        // A null playlist, or a null or empty filename, skips straight to ERROR_SAVING.
        if (null != playlist && !(null == filename) && !"".equals(filename)) {

            setStatus(PlaylistStatus.SAVING);

            // Replaces the loader field with one built from the playlist, so onDestroy sees this
            // loader while status is SAVING and leaves it alone.
            loader = new Playlist.PlaylistLoader(playlist);
            if (null == loader) {
                return;
            }
            try {
                loader.save(this, filename);
                setStatus(PlaylistStatus.SAVED);
                Intent broadcast = new Intent();
                broadcast.setAction(ACTION_PLAYLIST_SAVED);
                broadcast.addCategory(Intent.CATEGORY_DEFAULT);
                broadcast.putExtra(EXTRA_FILENAME, filename);
                localBroadcaster.sendBroadcast(broadcast);
                // Returning here skips the ERROR_SAVING report below, which is reached only on bad
                // input or an IOException.
                return;
            } catch (IOException e) {

                e.printStackTrace();
            }
        }

        setStatus(PlaylistStatus.ERROR_SAVING);
        broadcastError(filename, null);
    }

    private void setStatus(PlaylistStatus newStatus) {

        // The field is updated before preferences, so a broadcastError that follows carries the
        // new status.
        status = newStatus;
        SharedPreferences settings = getSharedPreferences(PREFS_NAME, 0);
        if (null != settings) {
            SharedPreferences.Editor editor = settings.edit();
            if (null != editor) {

                editor.putString(PREF_STATUS, newStatus.name());
                // commit writes synchronously on the worker thread, so getStatus from another
                // component sees the new value once setStatus returns.
                editor.commit();
            }
        }
    }

    private void broadcastError(String fileName, String playlistId) {

        Intent broadcast = new Intent();
        broadcast.setAction(ACTION_ERROR);
        broadcast.addCategory(Intent.CATEGORY_DEFAULT);
        // Reports the status set just before this call, which is why callers always call setStatus
        // first.
        broadcast.putExtra(EXTRA_STATUS, status.name());
        if (null != fileName) {
            broadcast.putExtra(EXTRA_FILENAME, fileName);
        }
        if (null != playlistId) {
            broadcast.putExtra(EXTRA_PLAYLIST_ID, playlistId);
        }
        localBroadcaster.sendBroadcast(broadcast);
    }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {

        // Runs on the main thread as soon as the intent arrives, so it can flag a load or
        // expansion already running on the worker instead of waiting in the queue.
        if (null != intent &&
                ACTION_CANCEL.equals(intent.getAction())) {
            cancelled = true;
            if (null != loader) {

                loader.state = Playlist.PlaylistLoader.LoaderState.CANCELLED;
            }
            if (null != expander) {

                expander.cancel();
            }
            // Stops the service, which leads to onDestroy running the same cancellation checks.
            stopSelf();
        }
        // The CANCEL intent is still queued to onHandleIntent, where it does nothing.
        return super.onStartCommand(intent, flags, startId);
    }
}
