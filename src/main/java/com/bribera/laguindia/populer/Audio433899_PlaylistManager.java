/*
 * Runs playlist load, expand and save requests one at a time on the IntentService worker thread,
 * keeping one shared playlist in a static field. LOAD reads a saved file into it, EXPAND rebuilds
 * it from string-array resources and can then save it, and SAVE writes it to a file. Each step
 * records a PlaylistStatus both in a field and in shared preferences, so the static is* helpers
 * can report progress through any ContextWrapper, and results go out as local broadcasts. A CANCEL
 * intent is acted on in onStartCommand, which flags the loader or expander while it is still
 * working.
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

public class Audio433899_PlaylistManager extends IntentService
{
    /**
     * Shared by every instance and by the static accessors; LOAD and EXPAND replace it only after
     * they succeed, and SAVE writes whatever it holds at that moment.
     */
    private static Playlist currentPlaylist;
    private LocalBroadcastManager broadcaster;
    /**
     * Set by a CANCEL intent on the main thread and read on the worker thread, hence volatile; it
     * is never cleared, so later LOAD and EXPAND requests handled by this instance also end as
     * cancelled.
     */
    private volatile boolean cancelled;
    private volatile Playlist.PlaylistExpander playlistExpander;
    private volatile Playlist.PlaylistLoader playlistLoader;
    /**
     * Mirrors the last value passed to updateStatus; broadcastError copies its name into every
     * error broadcast.
     */
    private volatile PlaylistStatus status;
    
    public Audio433899_PlaylistManager() {
        super("Audio433899_PlaylistManager");
        this.status = PlaylistStatus.UNKNOWN;
    }
    
    /**
     * A maximum age of 0 turns off the staleness check in loadPlaylist, so a saved file of any age
     * loads.
     */
    static Intent createLoadIntent(final Context context, final String filename) {
        final Intent intent = new Intent("com.bribera.laguindia.populer.Audio433899.PlaylistManager.action.LOAD", null, context, Audio433899_PlaylistManager.class);
        intent.putExtra("com.bribera.laguindia.populer.PlaylistManager.extra.FILENAME", filename);
        intent.putExtra("com.bribera.laguindia.populer.PlaylistManager.extra.MAX_AGE_MILLISECS", 0L);
        return intent;
    }
    
    /**
     * Returns the playlist only when the file opens and reads. A cancelled or failed open returns
     * null without changing the status, leaving LOADING from onHandleIntent in place, while stale,
     * missing and unreadable files set STALE, NOT_FOUND or ERROR_LOADING.
     */
    private Playlist loadPlaylist(final String filename, final long maxAgeMillis) {
        this.playlistLoader = new Playlist.PlaylistLoader();
        Playlist playlist = null;
        if (this.playlistLoader != null) {
            try {
                // The clock is read before opening, so time spent opening the file does not count
                // toward the age.
                final long currentTimeMillis = System.currentTimeMillis();
                this.playlistLoader.open(this, filename);
                if (this.playlistLoader.isCancelled() || this.playlistLoader.hasFailed()) {
                    return playlist;
                }
                // The timestamp is read after open. Example: with the default limit of 86400000
                // ms, a file stamped 90000000 ms before the clock reading gives an age of
                // 90000000, so the request stops as STALE before any entries are read.
                final long age = currentTimeMillis - this.playlistLoader.timestamp;
                // A positive maximum age rejects saved playlists that are too old or dated in the future
                if (maxAgeMillis > 0L && (age < 0L || age > maxAgeMillis)) {
                    this.updateStatus(PlaylistStatus.STALE);
                    return null;
                }
                Playlist loaded = this.playlistLoader.readPlaylist(this);
                // The status becomes FRESH and AudioService is told before onHandleIntent stores
                // the playlist in currentPlaylist.
                this.updateStatus(PlaylistStatus.FRESH);
                AudioService.onPlaylistLoaded(loaded);
                return loaded;
            }
            catch (FileNotFoundException e) {
                this.updateStatus(PlaylistStatus.NOT_FOUND);
                return playlist;
            }
            catch (IOException e) {
                e.printStackTrace();
                this.updateStatus(PlaylistStatus.ERROR_LOADING);
                return playlist;
            }
        }
        return playlist;
    }
    
    /**
     * Reads the status that updateStatus persisted, so it works from any component without an
     * instance of this service; UNKNOWN comes back until a status has been written. Enum.valueOf
     * throws IllegalArgumentException if the stored text is not a PlaylistStatus name. In the code
     * shown, only updateStatus writes this key, and it stores the status name.
     */
    static PlaylistStatus readStatus(final ContextWrapper contextWrapper) {
        PlaylistStatus playlistStatus = PlaylistStatus.UNKNOWN;
        final SharedPreferences sharedPreferences = contextWrapper.getSharedPreferences("com.bribera.laguindia.populer.Audio433899.PlaylistManager", 0);
        PlaylistStatus playlistStatus2;
        if (sharedPreferences != null && sharedPreferences.contains("STATUS")) {
            playlistStatus2 = PlaylistStatus.valueOf(sharedPreferences.getString("STATUS", playlistStatus.name()));
        }
        else {
            playlistStatus2 = playlistStatus;
        }
        return playlistStatus2;
    }
    
    /**
     * A null playlist or a null or empty filename ends as ERROR_SAVING with an error broadcast.
     * Otherwise the status goes to SAVING and then to SAVED with a PLAYLIST_SAVED broadcast, or to
     * ERROR_SAVING if writing throws IOException.
     */
    private void savePlaylist(final Playlist playlist, final String filename) {
        if (playlist == null || filename == null || "".equals(filename)) {
            this.updateStatus(PlaylistStatus.ERROR_SAVING);
            this.broadcastError(filename, null);
        }
        else {
            this.updateStatus(PlaylistStatus.SAVING);
            // Storing the saving loader in playlistLoader lets onDestroy see it; onDestroy leaves
            // the loader alone while the status is SAVING.
            this.playlistLoader = new Playlist.PlaylistLoader(playlist);
            if (this.playlistLoader != null) {
                try {
                    this.playlistLoader.save(this, filename);
                    this.updateStatus(PlaylistStatus.SAVED);
                    final Intent intent = new Intent();
                    intent.setAction("com.bribera.laguindia.populer.Audio433899.PlaylistManager.broadcast.PLAYLIST_SAVED");
                    intent.addCategory("android.intent.category.DEFAULT");
                    intent.putExtra("com.bribera.laguindia.populer.PlaylistManager.extra.FILENAME", filename);
                    this.broadcaster.sendBroadcast(intent);
                }
                catch (IOException ex) {
                    ex.printStackTrace();
                    this.updateStatus(PlaylistStatus.ERROR_SAVING);
                    this.broadcastError(filename, null);
                }
            }
        }
    }
    
    /**
     * The field is set first, so a broadcast sent right after carries the same status. commit
     * writes synchronously, so readStatus elsewhere sees the new value as soon as this returns.
     */
    private void updateStatus(final PlaylistStatus status) {
        this.status = status;
        final SharedPreferences sharedPreferences = this.getSharedPreferences("com.bribera.laguindia.populer.Audio433899.PlaylistManager", 0);
        if (sharedPreferences != null) {
            final SharedPreferences.Editor edit = sharedPreferences.edit();
            if (edit != null) {
                edit.putString("STATUS", status.name());
                edit.commit();
            }
        }
    }
    
    public static String getActionPrefix() {
        return "com.bribera.laguindia.populer.Audio433899.PlaylistManager.";
    }
    
    static Playlist getCurrentPlaylist() {
        return Audio433899_PlaylistManager.currentPlaylist;
    }
    
    /**
     * These checks read shared preferences rather than the field, so they reflect the last status
     * written by any instance, including one that has already been destroyed.
     */
    static boolean isExpanding(final ContextWrapper contextWrapper) {
        return readStatus(contextWrapper) == PlaylistStatus.EXPANDING;
    }
    
    static boolean isLoadingOrExpanding(final ContextWrapper contextWrapper) {
        final PlaylistStatus status = readStatus(contextWrapper);
        return status == PlaylistStatus.LOADING || status == PlaylistStatus.EXPANDING;
    }
    
    static boolean isSavingOrExpanding(final ContextWrapper contextWrapper) {
        final PlaylistStatus status = readStatus(contextWrapper);
        return status == PlaylistStatus.SAVING || status == PlaylistStatus.EXPANDING;
    }
    
    /**
     * Lets other components seed the playlist that EXPAND and SAVE act on without going through
     * LOAD.
     */
    static void setCurrentPlaylist(final Playlist currentPlaylist) {
        Audio433899_PlaylistManager.currentPlaylist = currentPlaylist;
    }
    
    /**
     * A null filename or playlistId leaves that extra out; receivers tell failures apart by the
     * STATUS extra, which holds the status set just before the call.
     */
    private void broadcastError(final String filename, final String playlistId) {
        final Intent intent = new Intent();
        intent.setAction("com.bribera.laguindia.populer.Audio433899.PlaylistManager.broadcast.ERROR");
        intent.addCategory("android.intent.category.DEFAULT");
        intent.putExtra("com.bribera.laguindia.populer.PlaylistManager.extra.STATUS", this.status.name());
        if (filename != null) {
            intent.putExtra("com.bribera.laguindia.populer.PlaylistManager.extra.FILENAME", filename);
        }
        if (playlistId != null) {
            intent.putExtra("com.bribera.laguindia.populer.PlaylistManager.extra.PLAYLIST_ID", playlistId);
        }
        this.broadcaster.sendBroadcast(intent);
    }
    
    @Override
    public void onCreate() {
        super.onCreate();
        // Every broadcast goes through this local manager, so intents reach only receivers in this
        // app's process; onCreate runs before any intent is handled.
        this.broadcaster = LocalBroadcastManager.getInstance(this);
    }
    
    @Override
    public void onDestroy() {
        // While the status is SAVING the loader is left to run. Otherwise a pending or running
        // load is marked CANCELLED, which onHandleIntent reports as CANCELLED_LOADING if it
        // reaches that check.
        if (this.status != PlaylistStatus.SAVING && this.playlistLoader != null && (this.playlistLoader.isPending() || this.playlistLoader.isRunning())) {
            this.playlistLoader.state = Playlist.PlaylistLoader.LoaderState.CANCELLED;
        }
        if (this.playlistExpander != null && (this.playlistExpander.isPending() || this.playlistExpander.isRunning())) {
            this.playlistExpander.cancel();
        }
        super.onDestroy();
    }
    
    @Override
    protected void onHandleIntent(final Intent intent) {
        if (intent != null) {
            final String action = intent.getAction();
            // Becomes 1 only in the EXPAND branch, when the intent asks for a save and the
            // filename is not empty.
            int saveAfterExpanding = 0;
            dispatch: {
                if ("com.bribera.laguindia.populer.Audio433899.PlaylistManager.action.LOAD".equals(action)) {
                    this.updateStatus(PlaylistStatus.LOADING);
                    final String filename = intent.getStringExtra("com.bribera.laguindia.populer.PlaylistManager.extra.FILENAME");
                    // An intent without this extra gets 86400000 ms, one day; createLoadIntent
                    // passes 0 instead.
                    final long maxAgeMillis = intent.getLongExtra("com.bribera.laguindia.populer.PlaylistManager.extra.MAX_AGE_MILLISECS", 86400000L);
                    if (filename != null && !"".equals(filename)) {
                        final Playlist playlist = this.loadPlaylist(filename, maxAgeMillis);
                        // Cancellation is checked after loading returns, because CANCEL can arrive
                        // from onStartCommand at any point during the load. A cancelled request
                        // reports CANCELLED_LOADING even if a playlist was read.
                        if (this.cancelled || (this.playlistLoader != null && this.playlistLoader.isCancelled()) || (this.playlistExpander != null && this.playlistExpander.isCancelled())) {
                            this.updateStatus(PlaylistStatus.CANCELLED_LOADING);
                            this.broadcastError(filename, null);
                        }
                        else {
                            if (playlist != null) {
                                if (playlist == null) {
                                    return;
                                }
                                final Intent broadcastIntent = new Intent();
                                broadcastIntent.setAction("com.bribera.laguindia.populer.Audio433899.PlaylistManager.broadcast.PLAYLIST_LOADED");
                                broadcastIntent.addCategory("android.intent.category.DEFAULT");
                                // currentPlaylist is set before the broadcast, so receivers
                                // calling getCurrentPlaylist get the new playlist.
                                Audio433899_PlaylistManager.currentPlaylist = playlist;
                                broadcastIntent.putExtra("com.bribera.laguindia.populer.PlaylistManager.extra.FILENAME", filename);
                                broadcastIntent.putExtra("com.bribera.laguindia.populer.PlaylistManager.extra.PLAYLIST_ID", playlist.id);
                                this.broadcaster.sendBroadcast(broadcastIntent);
                                return;
                            }
                            // Reached when loadPlaylist returned null. The STATUS extra tells
                            // STALE, NOT_FOUND and ERROR_LOADING apart, or stays LOADING when the
                            // open failed.
                            final Intent broadcastIntent = new Intent();
                            broadcastIntent.setAction("com.bribera.laguindia.populer.Audio433899.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED");
                            broadcastIntent.addCategory("android.intent.category.DEFAULT");
                            broadcastIntent.putExtra("com.bribera.laguindia.populer.PlaylistManager.extra.STATUS", this.status.name());
                            broadcastIntent.putExtra("com.bribera.laguindia.populer.PlaylistManager.extra.FILENAME", filename);
                            this.broadcaster.sendBroadcast(broadcastIntent);
                        }
                    }
                    else {
                        // A null or empty filename is rejected before any file access.
                        this.updateStatus(PlaylistStatus.ERROR_LOADING);
                        this.broadcastError(filename, null);
                    }
                }
                else {
                    if (!"com.bribera.laguindia.populer.Audio433899.PlaylistManager.action.EXPAND".equals(action)) {
                        if ("com.bribera.laguindia.populer.Audio433899.PlaylistManager.action.SAVE".equals(action)) {
                            // SAVE always uses the shared playlist, so it writes whatever the last
                            // LOAD, EXPAND or setCurrentPlaylist left there.
                            this.updateStatus(PlaylistStatus.SAVING);
                            this.savePlaylist(Audio433899_PlaylistManager.currentPlaylist, intent.getStringExtra("com.bribera.laguindia.populer.PlaylistManager.extra.FILENAME"));
                        }
                        else {
                            // Cancellation itself is handled in onStartCommand
                            if ("com.bribera.laguindia.populer.Audio433899.PlaylistManager.action.CANCEL".equals(action)) {
                                return;
                            }
                            // Any other action leaves the dispatch block, and the intent is
                            // ignored.
                            break dispatch;
                        }
                        return;
                    }
                    this.updateStatus(PlaylistStatus.EXPANDING);
                    // Expansion needs a playlist from an earlier LOAD or setCurrentPlaylist; with
                    // none it fails at once with ERROR_EXPANDING.
                    final Playlist currentPlaylist = Audio433899_PlaylistManager.currentPlaylist;
                    if (currentPlaylist == null) {
                        this.updateStatus(PlaylistStatus.ERROR_EXPANDING);
                        this.broadcastError(null, null);
                        return;
                    }
                    final String playlistId = currentPlaylist.id;
                    // The four ids name string-array resources. An id missing from the intent
                    // defaults to 0, which is not a valid resource id, so getStringArray throws
                    // Resources.NotFoundException; callers must supply all four.
                    final int filesResId = intent.getIntExtra("com.bribera.laguindia.populer.PlaylistManager.extra.FILES_RES_ID", 0);
                    final int titlesResId = intent.getIntExtra("com.bribera.laguindia.populer.PlaylistManager.extra.TITLES_RES_ID", 0);
                    final int descriptionsResId = intent.getIntExtra("com.bribera.laguindia.populer.PlaylistManager.extra.DESCRIPTIONS_RES_ID", 0);
                    final int trackTypesResId = intent.getIntExtra("com.bribera.laguindia.populer.PlaylistManager.extra.TRACK_TYPES_RES_ID", 0);
                    final String filename = intent.getStringExtra("com.bribera.laguindia.populer.PlaylistManager.extra.FILENAME");
                    // Example: SAVE_AFTER_EXPANDING true with filename "songs" gives 1, and with
                    // filename "" gives 0. With no filename extra it still gives 1, and
                    // savePlaylist then fails with ERROR_SAVING.
                    saveAfterExpanding = (("".equals(filename) || !intent.getBooleanExtra("com.bribera.laguindia.populer.PlaylistManager.extra.SAVE_AFTER_EXPANDING", false)) ? 0 : 1);
                    Playlist expand = null;
                    // An earlier CANCEL on this instance stops the request before any resources
                    // are read.
                    if (this.cancelled) {
                        this.updateStatus(PlaylistStatus.CANCELLED_EXPANDING);
                        this.broadcastError(null, playlistId);
                        return;
                    }
                    else {
                        if (currentPlaylist != null) {
                            final Resources resources = this.getResources();
                            if (resources != null) {
                                // The expander takes the current playlist's id and title, then
                                // gets its description, website, author and imageUrl. The entries
                                // of the result are built by expand from the four arrays.
                                this.playlistExpander = new Playlist.PlaylistExpander(currentPlaylist.id, currentPlaylist.title);
                                if (this.playlistExpander != null) {
                                    final String[] files = resources.getStringArray(filesResId);
                                    final String[] titles = resources.getStringArray(titlesResId);
                                    final String[] descriptions = resources.getStringArray(descriptionsResId);
                                    final String[] trackTypes = resources.getStringArray(trackTypesResId);
                                    this.playlistExpander.description = currentPlaylist.description;
                                    this.playlistExpander.website = currentPlaylist.website;
                                    this.playlistExpander.author = currentPlaylist.author;
                                    this.playlistExpander.imageUrl = currentPlaylist.imageUrl;
                                    expand = this.playlistExpander.expand(files, titles, descriptions, trackTypes).build();
                                }
                            }
                        }
                    }
                    // A CANCEL that flagged the expander while it ran takes priority over any
                    // playlist it built.
                    if (this.playlistExpander != null && this.playlistExpander.isCancelled()) {
                        this.updateStatus(PlaylistStatus.CANCELLED_EXPANDING);
                        this.broadcastError(null, playlistId);
                    }
                    else {
                        if (expand != null) {
                            this.updateStatus(PlaylistStatus.EXPANDED);
                            // Called with the expanded playlist, before currentPlaylist is
                            // replaced below.
                            AudioService.onPlaylistExpanded(expand);
                            if (expand != null) {
                                final Intent broadcastIntent = new Intent();
                                broadcastIntent.setAction("com.bribera.laguindia.populer.Audio433899.PlaylistManager.broadcast.PLAYLIST_EXPANDED");
                                broadcastIntent.addCategory("android.intent.category.DEFAULT");
                                // The expanded playlist replaces the shared one before the
                                // broadcast, so receivers and a later SAVE see it.
                                Audio433899_PlaylistManager.currentPlaylist = expand;
                                broadcastIntent.putExtra("com.bribera.laguindia.populer.PlaylistManager.extra.PLAYLIST_ID", expand.id);
                                this.broadcaster.sendBroadcast(broadcastIntent);
                            }
                            if (saveAfterExpanding == 0) {
                                return;
                            }
                            // Saving runs on the same worker thread before the next queued intent,
                            // moving the status from EXPANDED to SAVING and then to SAVED or
                            // ERROR_SAVING.
                            this.savePlaylist(expand, filename);
                        }
                        else {
                            // A null result also covers the case where getResources returned null.
                            this.updateStatus(PlaylistStatus.ERROR_EXPANDING);
                            this.broadcastError(null, playlistId);
                        }
                    }
                }
                return;
            }
        }
    }
    
    @Override
    public int onStartCommand(final Intent intent, final int flags, final int startId) {
        // Runs on the main thread as soon as the intent arrives, not when its turn in the worker
        // queue comes, so it can flag a load or expansion already running in onHandleIntent.
        if (intent != null && "com.bribera.laguindia.populer.Audio433899.PlaylistManager.action.CANCEL".equals(intent.getAction())) {
            this.cancelled = true;
            if (this.playlistLoader != null) {
                this.playlistLoader.state = Playlist.PlaylistLoader.LoaderState.CANCELLED;
            }
            if (this.playlistExpander != null) {
                this.playlistExpander.cancel();
            }
            // After flagging the work, stopSelf asks the system to stop the service, and onDestroy
            // then repeats the cancellation checks.
            this.stopSelf();
        }
        return super.onStartCommand(intent, flags, startId);
    }
}
