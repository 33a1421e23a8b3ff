/*
 * Runs playlist work on the IntentService worker thread, one queued intent at a time: LOAD reads a
 * stored playlist and checks its age, EXPAND builds a new playlist from the current one plus four
 * string-array resources, SAVE writes the current playlist to a file, and CANCEL is acted on in
 * onStartCommand. Results go out as local broadcasts carrying a file name, playlist id or status
 * name. The working playlist sits in a static field shared with other classes, so EXPAND and SAVE
 * depend on an earlier LOAD or setCurrentPlaylist. Each status change is also committed to shared
 * preferences, where the static is-helpers read it.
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

public class Audio433950_PlaylistManager extends IntentService {
  private static final String ACTION_LOAD =
    "com.bribera.laguindia.populer.Audio433950.PlaylistManager.action.LOAD";
  private static final String ACTION_EXPAND =
    "com.bribera.laguindia.populer.Audio433950.PlaylistManager.action.EXPAND";
  private static final String ACTION_SAVE =
    "com.bribera.laguindia.populer.Audio433950.PlaylistManager.action.SAVE";
  private static final String ACTION_CANCEL =
    "com.bribera.laguindia.populer.Audio433950.PlaylistManager.action.CANCEL";

  private static final String BROADCAST_PLAYLIST_LOADED =
    "com.bribera.laguindia.populer.Audio433950.PlaylistManager.broadcast.PLAYLIST_LOADED";
  private static final String BROADCAST_PLAYLIST_NOT_LOADED =
    "com.bribera.laguindia.populer.Audio433950.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED";
  private static final String BROADCAST_PLAYLIST_EXPANDED =
    "com.bribera.laguindia.populer.Audio433950.PlaylistManager.broadcast.PLAYLIST_EXPANDED";
  private static final String BROADCAST_PLAYLIST_SAVED =
    "com.bribera.laguindia.populer.Audio433950.PlaylistManager.broadcast.PLAYLIST_SAVED";
  private static final String BROADCAST_ERROR =
    "com.bribera.laguindia.populer.Audio433950.PlaylistManager.broadcast.ERROR";

  private static final String EXTRA_FILENAME =
    "com.bribera.laguindia.populer.PlaylistManager.extra.FILENAME";
  private static final String EXTRA_MAX_AGE_MILLISECS =
    "com.bribera.laguindia.populer.PlaylistManager.extra.MAX_AGE_MILLISECS";
  private static final String EXTRA_STATUS =
    "com.bribera.laguindia.populer.PlaylistManager.extra.STATUS";
  private static final String EXTRA_PLAYLIST_ID =
    "com.bribera.laguindia.populer.PlaylistManager.extra.PLAYLIST_ID";
  private static final String EXTRA_FILES_RES_ID =
    "com.bribera.laguindia.populer.PlaylistManager.extra.FILES_RES_ID";
  private static final String EXTRA_TITLES_RES_ID =
    "com.bribera.laguindia.populer.PlaylistManager.extra.TITLES_RES_ID";
  private static final String EXTRA_DESCRIPTIONS_RES_ID =
    "com.bribera.laguindia.populer.PlaylistManager.extra.DESCRIPTIONS_RES_ID";
  private static final String EXTRA_TRACK_TYPES_RES_ID =
    "com.bribera.laguindia.populer.PlaylistManager.extra.TRACK_TYPES_RES_ID";
  private static final String EXTRA_SAVE_AFTER_EXPANDING =
    "com.bribera.laguindia.populer.PlaylistManager.extra.SAVE_AFTER_EXPANDING";

  private static final String PREFS_NAME =
    "com.bribera.laguindia.populer.Audio433950.PlaylistManager";

  private static final String PREF_STATUS = "STATUS";

  // One day
  private static final long DEFAULT_MAX_AGE_MILLISECS = 86400000L;

  /**
   * Per-instance copy of the last status; broadcastError and the NOT_LOADED broadcast send its
   * name, so setStatus must run before them. Volatile because onDestroy and onStartCommand read it
   * on the main thread while onHandleIntent writes it on the worker.
   */
  private volatile PlaylistStatus status = PlaylistStatus.UNKNOWN;

  private LocalBroadcastManager broadcastManager;

  /**
   * Static, so it outlives this service instance and is shared with callers through
   * getCurrentPlaylist and setCurrentPlaylist; it is replaced only after a successful LOAD or
   * EXPAND.
   */
  private static Playlist currentPlaylist = null;

  /**
   * Volatile so that onStartCommand, running on the main thread, sees the loader or expander the
   * worker thread is using and can mark it cancelled mid-operation.
   */
  private volatile Playlist.PlaylistLoader loader;
  private volatile Playlist.PlaylistExpander expander;

  /**
   * Set only by a CANCEL intent and never cleared, so once set, every later LOAD or EXPAND handled
   * by this instance ends as cancelled.
   */
  private volatile boolean cancelled = false;

  static Intent createLoadIntent(Context ctx, String basename) {
    Intent intent = new Intent(ACTION_LOAD, null, ctx, Audio433950_PlaylistManager.class);
    intent.putExtra(EXTRA_FILENAME, basename);
    // A max age of 0 disables the staleness test in loadPlaylist; the one-day default applies only
    // when this extra is absent.
    intent.putExtra(EXTRA_MAX_AGE_MILLISECS, (long)0);
    return intent;
  }

  /**
   * The shared prefix of the action, broadcast and preference-name strings; the EXTRA_ keys use a
   * different prefix and do not start with it.
   */
  public static String getPrefix() {
    return "com.bribera.laguindia.populer.Audio433950.PlaylistManager.";
  }

  public Audio433950_PlaylistManager() {
    super("Audio433950_PlaylistManager");
  }

  @Override public void onCreate() {
    super.onCreate();
    broadcastManager =
      LocalBroadcastManager.getInstance(this);
  }

  @Override public void onDestroy() {
    // While a save is running, the loader holds the playlist being written and is left alone; only
    // a load in progress, or an expansion, is marked cancelled.
    if (status != PlaylistStatus.SAVING && loader != null &&
      (loader.isPending() || loader.isRunning())) {
      loader.state = Playlist.PlaylistLoader.LoaderState.CANCELLED;
    }
    if (expander != null &&
      (expander.isPending() || expander.isRunning())) {
      expander.cancel();
    }
    super.onDestroy();
  }

  @Override protected void onHandleIntent(Intent intent) {
    if (intent != null) {
      final String action = intent.getAction();
      if (ACTION_LOAD.equals(action)) {
        setStatus(PlaylistStatus.LOADING);
        final String basename =
          intent.getStringExtra(EXTRA_FILENAME);
        long maxAgeMillis = intent.
          getLongExtra(EXTRA_MAX_AGE_MILLISECS,
          DEFAULT_MAX_AGE_MILLISECS);
        // A null or empty basename skips loading entirely and is reported as ERROR_LOADING.
        if (basename != null && !"".equals(basename)) {
          Playlist playlist = loadPlaylist(basename, maxAgeMillis);
          // Cancellation is checked after loadPlaylist returns because onStartCommand can flag it
          // from the main thread while the load runs.
          if (cancelled ||
            (loader != null && loader.isCancelled()) ||
            (expander != null && expander.isCancelled())) {
            setStatus(PlaylistStatus.CANCELLED_LOADING);
            broadcastError(basename, null);
            return;
          }
          if (playlist != null) {
            if (playlist != null) {
              Intent bcastIntent = new Intent();
              bcastIntent.setAction(BROADCAST_PLAYLIST_LOADED);
              bcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
              currentPlaylist = playlist;
              bcastIntent.putExtra(EXTRA_FILENAME, basename);
              bcastIntent.putExtra(EXTRA_PLAYLIST_ID, playlist.id);
              broadcastManager.sendBroadcast(bcastIntent);
            }
          } else {
            // loadPlaylist returns null for STALE, NOT_FOUND and ERROR_LOADING, and, when the
            // loader failed after open, leaves the status at LOADING; the status name in this
            // broadcast lets receivers tell these cases apart.
            Intent bcastIntent = new Intent();
            bcastIntent.setAction(BROADCAST_PLAYLIST_NOT_LOADED);
            bcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
            bcastIntent.putExtra(EXTRA_STATUS, status.name());
            bcastIntent.putExtra(EXTRA_FILENAME, basename);
            broadcastManager.sendBroadcast(bcastIntent);
          }
        } else {
          setStatus(PlaylistStatus.ERROR_LOADING);
          broadcastError(basename, null);
        }
      } else if (ACTION_EXPAND.equals(action)) {
        setStatus(PlaylistStatus.EXPANDING);
        final Playlist playlist = currentPlaylist;
        if (playlist != null) {
          final String basePlaylistId = playlist.id;
          // Callers must supply all four resource ids; with the default 0, getStringArray throws
          // Resources.NotFoundException.
          final int filesResId =
            intent.getIntExtra(EXTRA_FILES_RES_ID, 0);

          final int titlesResId =
            intent.getIntExtra(EXTRA_TITLES_RES_ID, 0);

          final int descriptionsResId =
            intent.getIntExtra(EXTRA_DESCRIPTIONS_RES_ID, 0);

          final int trackTypesResId =
            intent.getIntExtra(EXTRA_TRACK_TYPES_RES_ID, 0);

          String fileName =
            intent.getStringExtra(EXTRA_FILENAME);

          // A null file name passes this test, but savePlaylist then rejects it with ERROR_SAVING.
          boolean save =
            !"".equals(fileName) &&
            intent.
            getBooleanExtra(EXTRA_SAVE_AFTER_EXPANDING, false);

          Resources res = null;
          Playlist expandedPlaylist = null;
          if (cancelled) {
            setStatus(PlaylistStatus.CANCELLED_EXPANDING);
            broadcastError(null, playlist.id);
            return;
          } else if (playlist != null) {
            res = this.getResources();
            if (res != null) {
              expander = new Playlist.
                PlaylistExpander(playlist.id, playlist.title);
              if (expander != null) {
                String[] files = res.getStringArray(filesResId);
                String[] titles = res.getStringArray(titlesResId);
                String[] descriptions =
                  res.getStringArray(descriptionsResId);
                String[] trackTypes =
                  res.getStringArray(trackTypesResId);
                // The expanded playlist keeps the source playlist's id and title through the
                // constructor, and takes its description, website, author and image URL through
                // these copies.
                expander.description = playlist.description;
                expander.website = playlist.website;
                expander.author = playlist.author;
                expander.imageUrl = playlist.imageUrl;
                expandedPlaylist = expander.expand(files, titles,
                  descriptions, trackTypes).build();
              }
            }
          }

          // Checked again after expansion, because a CANCEL arriving during expand marks the
          // expander cancelled from the main thread.
          if (expander != null && expander.isCancelled()) {
            setStatus(PlaylistStatus.CANCELLED_EXPANDING);
            broadcastError(null, basePlaylistId);
            return;
          }

          if (expandedPlaylist != null) {
            setStatus(PlaylistStatus.EXPANDED);
            // AudioService is told before the broadcast goes out and before currentPlaylist is
            // replaced; the optional save comes last, after the broadcast.
            AudioService.onPlaylistExpanded(expandedPlaylist);
            if (expandedPlaylist != null) {
              Intent bcastIntent = new Intent();
              bcastIntent.setAction(BROADCAST_PLAYLIST_EXPANDED);
              bcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
              currentPlaylist = expandedPlaylist;
              bcastIntent.putExtra(EXTRA_PLAYLIST_ID,
                expandedPlaylist.id);
              broadcastManager.sendBroadcast(bcastIntent);
            }
            if (save) {
              savePlaylist(expandedPlaylist, fileName);
            }
          } else {
            setStatus(PlaylistStatus.ERROR_EXPANDING);
            broadcastError(null, basePlaylistId);
          }
        } else {
          setStatus(PlaylistStatus.ERROR_EXPANDING);
          broadcastError(null, null);
        }
      } else if (ACTION_SAVE.equals(action)) {
        setStatus(PlaylistStatus.SAVING);
        savePlaylist(
          currentPlaylist,
          intent.getStringExtra(EXTRA_FILENAME));
      } else if (ACTION_CANCEL.equals(action)) {
        // Cancellation is handled in onStartCommand.
      }
    }
  }

  /**
   * Runs on the main thread before the intent is queued, so a CANCEL reaches the running loader or
   * expander at once rather than waiting behind the current intent; the CANCEL intent itself is
   * then a no-op in onHandleIntent.
   */
  @Override public int onStartCommand(Intent intent, int flags, int startId) {
    if (intent != null) {
      if (ACTION_CANCEL.equals(intent.getAction())) {
        cancelled = true;
        if (loader != null) {
          loader.state = Playlist.PlaylistLoader.LoaderState.CANCELLED;
        }
        if (expander != null) {
          expander.cancel();
        }
        // Stopping the service also triggers onDestroy, which repeats the cancellation of any
        // still-pending work.
        stopSelf();
      }
    }
    return super.onStartCommand(intent, flags, startId);
  }

  static boolean isLoadingOrExpanding(ContextWrapper context) {
    // Reads the committed preference rather than an instance field, so it works from any component
    // even when no service instance exists.
    PlaylistStatus status = readStatus(context);
    return (status == PlaylistStatus.LOADING ||
      status == PlaylistStatus.EXPANDING);
  }

  static boolean isSavingOrExpanding(ContextWrapper context) {
    PlaylistStatus status = readStatus(context);
    return (status == PlaylistStatus.SAVING ||
      status == PlaylistStatus.EXPANDING);
  }

  static boolean isExpanding(ContextWrapper context) {
    PlaylistStatus status = readStatus(context);
    return (status == PlaylistStatus.EXPANDING);
  }

  static Playlist getCurrentPlaylist() {
    return currentPlaylist;
  }

  static void setCurrentPlaylist(Playlist playlist) {
    currentPlaylist = playlist;
  }

  static PlaylistStatus readStatus(ContextWrapper context) {
    SharedPreferences pref = context.
      getSharedPreferences(PREFS_NAME, Context.MODE_PRIVATE);
    PlaylistStatus status = PlaylistStatus.UNKNOWN;
    // With no stored status, for example before any intent was handled, this returns UNKNOWN.
    if (pref != null) {
      if (pref.contains(PREF_STATUS)) {
        status = PlaylistStatus.
          valueOf(pref.getString(PREF_STATUS,
          PlaylistStatus.UNKNOWN.name()));
      }
    }
    return status;
  }

  private Playlist loadPlaylist(String basename, long maxAgeMillis) {
    Playlist playlist = null;
    loader = new Playlist.PlaylistLoader();
    if (loader != null) {
      try {
        long creationTimeMillis = System.currentTimeMillis();
        loader.open(this, basename);
        // Returns null without setting a status, so a failed open leaves LOADING in place.
        if (loader.isCancelled() || loader.hasFailed()) {
          return playlist;
        }
        // Example: with the one-day default, a file stamped 25 hours ago gives an age of 90000000
        // ms, which exceeds 86400000 and yields STALE; a timestamp in the future gives a negative
        // age and is stale too.
        long ageMillis = creationTimeMillis - loader.timestamp;
        if (maxAgeMillis > 0 && (ageMillis < 0 || ageMillis > maxAgeMillis)) {
          setStatus(PlaylistStatus.STALE);
          return null;
        }
        playlist = loader.readPlaylist(this);
        setStatus(PlaylistStatus.FRESH);
        // AudioService learns of the loaded playlist before onHandleIntent checks for cancellation
        // and broadcasts.
        AudioService.onPlaylistLoaded(playlist);
      } catch (FileNotFoundException e) {
        setStatus(PlaylistStatus.NOT_FOUND);
      } catch (IOException e) {
        e.printStackTrace();
        setStatus(PlaylistStatus.ERROR_LOADING);
      }
    }
    return playlist;
  }

  private void savePlaylist(Playlist playlist, String fileName) {

    // Null playlist, null name and empty name are all rejected up front, so loader.save is reached
    // only with both present.
    if (playlist == null || fileName == null || "".equals(fileName)) {
      setStatus(PlaylistStatus.ERROR_SAVING);
      broadcastError(fileName, null);
      return;
    }
    setStatus(PlaylistStatus.SAVING);
    // Replaces any loader left from a load; because status is SAVING, onDestroy will not cancel
    // this one.
    loader =
      new Playlist.PlaylistLoader(playlist);
    if (loader != null) {
      try {
        loader.save(this, fileName);
        setStatus(PlaylistStatus.SAVED);
        Intent intent = new Intent();
        intent.setAction(BROADCAST_PLAYLIST_SAVED);
        intent.addCategory(Intent.CATEGORY_DEFAULT);
        intent.putExtra(EXTRA_FILENAME, fileName);
        broadcastManager.sendBroadcast(intent);
      } catch (IOException e) {
        e.printStackTrace();
        setStatus(PlaylistStatus.ERROR_SAVING);
        broadcastError(fileName, null);
      }
    }
  }

  private void setStatus(PlaylistStatus status) {
    this.status = status;
    SharedPreferences pref = getSharedPreferences(PREFS_NAME,
      Context.MODE_PRIVATE);
    if (pref != null) {
      SharedPreferences.Editor editor = pref.edit();
      if (editor != null) {
        editor.putString(PREF_STATUS, status.name());
        // commit writes synchronously, so readStatus called from another component right after
        // sees the new value; this blocks only the worker thread.
        editor.commit();
      }
    }
  }

  /**
   * Carries the current status name always, plus whichever of file name or playlist id is
   * non-null; the callers pass a file name for load and save errors and a playlist id for
   * expansion errors.
   */
  private void broadcastError(String fileName, String playlistId) {
    Intent intent = new Intent();
    intent.setAction(BROADCAST_ERROR);
    intent.addCategory(Intent.CATEGORY_DEFAULT);
    intent.putExtra(EXTRA_STATUS, status.name());
    if (fileName != null) {
      intent.putExtra(EXTRA_FILENAME, fileName);
    }
    if (playlistId != null) {
      intent.putExtra(EXTRA_PLAYLIST_ID, playlistId);
    }
    broadcastManager.sendBroadcast(intent);
  }
}
