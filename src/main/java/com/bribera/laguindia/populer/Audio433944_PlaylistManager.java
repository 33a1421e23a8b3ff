/*
 * A background IntentService loads a playlist from a file, expands the currently loaded playlist
 * from string-array resources, and saves a playlist to a file, reporting each outcome through
 * local broadcasts. Every step records a PlaylistStatus both in a volatile field and in shared
 * preferences, so the static readStatus helpers can report progress without a handle on the
 * service. The loaded playlist sits in a static field shared by all instances: a successful load
 * or expand replaces it, while expand and save read it, so nothing can be expanded or saved until
 * something is loaded. Cancel commands are caught in onStartCommand, which marks the active loader
 * and expander cancelled and stops the service.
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

public class Audio433944_PlaylistManager extends IntentService {
  public static final String ACTION_LOAD =
      getPackagePrefix()+"action.LOAD";
  public static final String ACTION_EXPAND =
      getPackagePrefix()+"action.EXPAND";
  public static final String ACTION_SAVE =
      getPackagePrefix()+"action.SAVE";
  public static final String ACTION_CANCEL =
      getPackagePrefix()+"action.CANCEL";
  
  public static final String EXTRA_STATUS =
      "com.bribera.laguindia.populer.PlaylistManager.extra.STATUS";
  public static final String EXTRA_FILENAME =
      "com.bribera.laguindia.populer.PlaylistManager.extra.FILENAME";
  public static final String EXTRA_MAX_AGE_MILLISECS =
      "com.bribera.laguindia.populer.PlaylistManager.extra.MAX_AGE_MILLISECS";
  public static final String EXTRA_PLAYLIST_ID =
      "com.bribera.laguindia.populer.PlaylistManager.extra.PLAYLIST_ID";
  public static final String EXTRA_FILES_RES_ID =
      "com.bribera.laguindia.populer.PlaylistManager.extra.FILES_RES_ID";
  public static final String EXTRA_TITLES_RES_ID =
      "com.bribera.laguindia.populer.PlaylistManager.extra.TITLES_RES_ID";
  public static final String EXTRA_DESCRIPTIONS_RES_ID =
      "com.bribera.laguindia.populer.PlaylistManager.extra.DESCRIPTIONS_RES_ID";
  public static final String EXTRA_TRACK_TYPES_RES_ID =
      "com.bribera.laguindia.populer.PlaylistManager.extra.TRACK_TYPES_RES_ID";
  public static final String EXTRA_SAVE_AFTER_EXPANDING =
      "com.bribera.laguindia.populer.PlaylistManager.extra.SAVE_AFTER_EXPANDING";
  
  public static final String BROADCAST_ERROR =
      getPackagePrefix()+"broadcast.ERROR";
  public static final String BROADCAST_PLAYLIST_LOADED =
      getPackagePrefix()+"broadcast.PLAYLIST_LOADED";
  public static final String BROADCAST_PLAYLIST_NOT_LOADED =
      getPackagePrefix()+"broadcast.PLAYLIST_NOT_LOADED";
  public static final String BROADCAST_PLAYLIST_EXPANDED =
      getPackagePrefix()+"broadcast.PLAYLIST_EXPANDED";
  public static final String BROADCAST_PLAYLIST_SAVED =
      getPackagePrefix()+"broadcast.PLAYLIST_SAVED";
  
  /**
   * 1000*60*60*24 = 86,400,000 ms; this default applies only when a load intent lacks the max-age
   * extra, since createLoadIntent always sets 0.
   */
  public static final long DEFAULT_MAX_AGE_MILLISECONDS = 
      /*24hours*/1000*60*60*24;
  
  /**
   * Name of the preferences file holding the last status under the STATUS key; setStatus and
   * readStatus both open it with mode 0.
   */
  public static final String _PLAYLIST_MANAGER_SHARED_PREFERENCES_ =
      "com.bribera.laguindia.populer.Audio433944.PlaylistManager";
  public static final String _PLAYLIST_MANAGER_STATUS_ =
      "STATUS";
  
  static public String getPackagePrefix() {
    return "com.bribera.laguindia.populer.Audio433944.PlaylistManager.";
  }
  
  /**
   * Builds an explicit intent aimed at this service class, carrying the file name to load.
   */
  static Intent createLoadIntent(Context c, String filename) {
    Intent intent =
      new Intent(ACTION_LOAD, null, c, Audio433944_PlaylistManager.class);
    intent.putExtra(EXTRA_FILENAME, filename);
    // A max age of 0 disables the staleness check.
    intent.putExtra(EXTRA_MAX_AGE_MILLISECS, 0L);
    
    return intent;
  }
  
  static Playlist readLoadedPlaylist() {
    return loadedPlaylist;
  }
  
  static void setLoadedPlaylist(Playlist playlist) {
    loadedPlaylist = playlist;
  }
  
  /**
   * Returns UNKNOWN when no status has been stored; a stored value is parsed with
   * PlaylistStatus.valueOf, which throws IllegalArgumentException if the text names no constant.
   */
  static PlaylistStatus readStatus(ContextWrapper audioService) {
    PlaylistStatus status;
    
    status = PlaylistStatus.UNKNOWN;
    SharedPreferences prefs =
      audioService.getSharedPreferences(
          _PLAYLIST_MANAGER_SHARED_PREFERENCES_, 0);
    if ( prefs != null ) {
      if ( prefs.contains(_PLAYLIST_MANAGER_STATUS_) ) {
        status =
          PlaylistStatus.valueOf(
              prefs.getString(
                  _PLAYLIST_MANAGER_STATUS_,
                  PlaylistStatus.UNKNOWN.name()));
      }
    }
    
    return status;
  }
  
  /**
   * Each of these three checks re-reads the persisted status, so it reflects the last setStatus
   * made by any instance of the service.
   */
  static boolean isSavingOrExpanding(ContextWrapper audioService) {
    PlaylistStatus status = readStatus(audioService);
    return ( status == PlaylistStatus.SAVING )
        || ( status == PlaylistStatus.EXPANDING );
  }
  
  static boolean isLoadingOrExpanding(ContextWrapper audioService) {
    PlaylistStatus status = readStatus(audioService);
    return ( status == PlaylistStatus.LOADING )
        || ( status == PlaylistStatus.EXPANDING );
  }
  
  static boolean isExpanding(ContextWrapper audioService) {
    PlaylistStatus status = readStatus(audioService);
    return ( status == PlaylistStatus.EXPANDING );
  }
  
  /**
   * Shared by all service instances; written on a successful load or expand and by
   * setLoadedPlaylist, and read by expand and save.
   */
  private static Playlist loadedPlaylist;
  
  private LocalBroadcastManager broadcastManager;
  
  /**
   * These fields are written on the worker thread in onHandleIntent and read on the main thread in
   * onStartCommand and onDestroy; volatile makes those writes visible across the two threads.
   */
  private volatile PlaylistStatus status;
  private volatile Playlist.PlaylistLoader loader;
  private volatile Playlist.PlaylistExpander expander;
  /**
   * Set by a cancel command and never cleared in this class; checked after a load and before an
   * expansion starts.
   */
  private volatile boolean cancelled = false;
  
  public Audio433944_PlaylistManager() {
    super("Audio433944_PlaylistManager");
    
    status = PlaylistStatus.UNKNOWN;
  }
  
  /**
   * The field is updated first because broadcastError reads this.status; commit writes
   * synchronously, so a following readStatus sees the new value.
   */
  private void setStatus(PlaylistStatus status) {
    this.status = status;
    SharedPreferences prefs =
      getSharedPreferences(_PLAYLIST_MANAGER_SHARED_PREFERENCES_, 0);
    if ( prefs != null ) {
      SharedPreferences.Editor editor = prefs.edit();
      if ( editor != null ) {
        editor.putString(_PLAYLIST_MANAGER_STATUS_, status.name());
        editor.commit();
      }
    }
  }
  
  /**
   * Filename and playlist id are added only when non-null, so receivers must cope with either
   * extra being absent.
   */
  private void broadcastError(
      String filename,
      String playlistId) {
    Intent broadcastIntent = new Intent();
    broadcastIntent.setAction(BROADCAST_ERROR);
    broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
    broadcastIntent.putExtra(EXTRA_STATUS, status.name());
    if ( filename != null ) {
      broadcastIntent.putExtra(EXTRA_FILENAME, filename);
    }
    if ( playlistId != null ) {
      broadcastIntent.putExtra(EXTRA_PLAYLIST_ID, playlistId);
    }
    broadcastManager.sendBroadcast(broadcastIntent);
  }
  
  /**
   * Returns a playlist only when the loader opened without cancelling or failing and the data is
   * fresh; otherwise it returns null with status STALE, NOT_FOUND, ERROR_LOADING, or still
   * LOADING. Example: with a max age of 86,400,000 and a timestamp 90,000,000 ms before now,
   * loadAge exceeds the limit, so the result is STALE; a max age of 0 skips the test and always
   * reads.
   */
  private Playlist loadPlaylist(String filename, long maxAgeMilliseconds) {
    Playlist playlist = null;
    
    loader = new Playlist.PlaylistLoader();
    if ( loader != null ) {
      try {
        // The time is taken before open, so the age is measured from when the load began rather
        // than after the file I/O.
        long now = System.currentTimeMillis();
        loader.open(this, filename);
        if ( !loader.isCancelled() && !loader.hasFailed() ) {
          // Loading succeeded.
          // See if the loaded data is older than required by the caller.
          long loadedWhen = loader.timestamp;
          long loadAge = now - loadedWhen;
          if ( maxAgeMilliseconds > 0
              && (
                  (
                      // Check for time being set backwards
                    loadAge < 0
                  )
                  ||
                  loadAge > maxAgeMilliseconds
              ) ) {
            // Stale.
            setStatus(PlaylistStatus.STALE);
          } else {
            // Fresh.
            playlist = loader.readPlaylist(this);
            setStatus(PlaylistStatus.FRESH);
            
            // AudioService is told here, before onHandleIntent stores loadedPlaylist and
            // broadcasts.
            AudioService.onPlaylistLoaded(playlist);
          }
        }
      } catch ( FileNotFoundException fnfe ) {
        setStatus(PlaylistStatus.NOT_FOUND);
      } catch ( IOException ioe) {
        ioe.printStackTrace();
        setStatus(PlaylistStatus.ERROR_LOADING);
      }
    }
    
    return playlist;
  }
  
  /**
   * A null playlist or a null or empty file name gives ERROR_SAVING and an error broadcast.
   * Otherwise the playlist is wrapped in a new loader that replaces the loader field, so
   * onDestroy's SAVING check applies to this save.
   */
  private void savePlaylist(Playlist playlist, String filename) {
    if ( ( playlist == null )
        || ( filename == null )
        || "".equals(filename) ) {
      setStatus(PlaylistStatus.ERROR_SAVING);
      broadcastError(filename, null);
    } else {
      setStatus(PlaylistStatus.SAVING);
      loader = new Playlist.PlaylistLoader(playlist);
      if ( loader != null ) {
        try {
          loader.save(this, filename);
          
          setStatus(PlaylistStatus.SAVED);
          Intent broadcastIntent = new Intent();
          broadcastIntent.setAction(BROADCAST_PLAYLIST_SAVED);
          broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
          broadcastIntent.putExtra(
              EXTRA_FILENAME,
              filename);
          broadcastManager.sendBroadcast(broadcastIntent);
          
        } catch (IOException e) {
          e.printStackTrace();
          setStatus(PlaylistStatus.ERROR_SAVING);
          broadcastError(filename, null);
        }
      }
    }
  }
  
  @Override
  public void onCreate() {
    super.onCreate();
    
    broadcastManager = LocalBroadcastManager.getInstance(this);
  }

  /**
   * While the status is SAVING the loader is left alone, so a save in progress can run on; the
   * loader is cancelled by setting its state directly, while the expander is cancelled through
   * cancel().
   */
  @Override
  public void onDestroy() {
    // Cancel any unfinished load or expansion.
    if ( ( status != PlaylistStatus.SAVING )
        && ( loader != null ) && ( loader.isPending() || loader.isRunning() ) ) {
      loader.state = Playlist.PlaylistLoader.LoaderState.CANCELLED;
    }
    if ( ( expander != null ) && ( expander.isPending() || expander.isRunning() ) ) {
      expander.cancel();
    }
    
    super.onDestroy();
  }

  @Override
  protected void onHandleIntent(Intent intent) {
    // Runs on IntentService's single worker thread, so intents are handled one at a time in the
    // order they arrive.
    if (intent != null) {
      final String action = intent.getAction();
      if (ACTION_LOAD.equals(action)) {
        setStatus(PlaylistStatus.LOADING);
        final String filename = intent.getStringExtra(EXTRA_FILENAME);
        // Intents from createLoadIntent carry 0, which disables the age check in loadPlaylist.
        final long maxAgeMilliseconds =
          intent.getLongExtra(
              EXTRA_MAX_AGE_MILLISECS,
              DEFAULT_MAX_AGE_MILLISECONDS);
        if (     ( filename == null )
              || "".equals(filename) ) {
          setStatus(PlaylistStatus.ERROR_LOADING);
          broadcastError(filename, null);
          return;
        }
        
        Playlist playlist = loadPlaylist(filename, maxAgeMilliseconds);
        // The load counts as cancelled if a cancel command arrived, the loader was cancelled, or
        // an expander left from an earlier intent is cancelled. This outranks a playlist that did
        // come back.
        if ( cancelled
            || ( ( loader != null ) && ( loader.isCancelled() ) )
            || ( ( expander != null ) && ( expander.isCancelled() ) ) ) {
          setStatus(PlaylistStatus.CANCELLED_LOADING);
          broadcastError(filename, null);
        } else if ( playlist != null ) {
          if ( playlist != null ) {
            Intent broadcastIntent = new Intent();
            broadcastIntent.setAction(BROADCAST_PLAYLIST_LOADED);
            broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
            loadedPlaylist = playlist;
            broadcastIntent.putExtra(EXTRA_FILENAME, filename);
            broadcastIntent.putExtra(EXTRA_PLAYLIST_ID, playlist.id);
            broadcastManager.sendBroadcast(broadcastIntent);
          }
        } else {
          // The status extra tells receivers why nothing was loaded: STALE, NOT_FOUND,
          // ERROR_LOADING, or LOADING when the loader failed or stopped without throwing.
          Intent broadcastIntent = new Intent();
          broadcastIntent.setAction(BROADCAST_PLAYLIST_NOT_LOADED);
          broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
          broadcastIntent.putExtra(EXTRA_STATUS, status.name());
          broadcastIntent.putExtra(EXTRA_FILENAME, filename);
          broadcastManager.sendBroadcast(broadcastIntent);
        }
        
      } else if (ACTION_EXPAND.equals(action)) {
        setStatus(PlaylistStatus.EXPANDING);
        // Expansion works from whatever playlist the last successful load or expand left in the
        // static field.
        Playlist source = loadedPlaylist;
        String sourcePlaylistId = null;
        if ( source == null ) {
          setStatus(PlaylistStatus.ERROR_EXPANDING);
          broadcastError(null, null);
          return;
        } else {
          sourcePlaylistId = source.id;
        }
        // Missing resource ids default to 0, which is not a valid resource id, so getStringArray
        // below throws Resources.NotFoundException unless all four extras are supplied.
        final int filesResId =
          intent.getIntExtra(EXTRA_FILES_RES_ID, 0);
        final int titlesResId =
          intent.getIntExtra(EXTRA_TITLES_RES_ID, 0);
        final int descriptionsResId =
          intent.getIntExtra(EXTRA_DESCRIPTIONS_RES_ID, 0);
        final int trackTypesResId =
          intent.getIntExtra(EXTRA_TRACK_TYPES_RES_ID, 0);
        final String filename = intent.getStringExtra(EXTRA_FILENAME);
        // A null file name passes the empty-string test, so with the flag set the save still runs
        // and savePlaylist then rejects it with ERROR_SAVING.
        final boolean saveAfterExpanding = 
          (
              !"".equals(filename)
                  && intent.getBooleanExtra(EXTRA_SAVE_AFTER_EXPANDING, false)
          );
        
        Playlist target = null;

        if ( cancelled ) {
          setStatus(PlaylistStatus.CANCELLED_EXPANDING);
          broadcastError(null, source.id);
          return;
        } else if ( source != null ) {
          Resources resources = this.getResources();
          if ( resources != null ) {
            // Kept in a field so onStartCommand or onDestroy can cancel it while expand runs.
            expander =
              new Playlist.PlaylistExpander(
                source.id, source.title);
            if ( expander != null ) {
              String[] files = resources.getStringArray(filesResId);
              String[] titles = resources.getStringArray(titlesResId);
              String[] descriptions = resources.getStringArray(descriptionsResId);
              String[] trackTypes = resources.getStringArray(trackTypesResId);
              
              // Inject source playlist's info into the new playlist that will be
              // created (expanded),
              expander.description = source.description;
              expander.shuffleMode = source.shuffleMode;
              expander.repeatMode = source.repeatMode;
              expander.author = source.author;

              target =
                expander
                    .expand(files, titles, descriptions, trackTypes)
                        .build();
            }
          }
        }
        
        // A cancelled expansion is reported as cancelled even if expand still returned a target.
        if ( ( expander != null ) && expander.isCancelled() ) {
          setStatus(PlaylistStatus.CANCELLED_EXPANDING);
          broadcastError(null, sourcePlaylistId);
        } else {
          if ( target != null ) {
            setStatus(PlaylistStatus.EXPANDED);
            // AudioService receives the expanded target; target replaces loadedPlaylist only just
            // below, before the broadcast.
            AudioService.onPlaylistExpanded(target);
            if ( target != null ) {
              Intent broadcastIntent = new Intent();
              broadcastIntent.setAction(BROADCAST_PLAYLIST_EXPANDED);
              broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
              loadedPlaylist = target;
              broadcastIntent.putExtra(EXTRA_PLAYLIST_ID, target.id);
              broadcastManager.sendBroadcast(broadcastIntent);
            }
            
            // By this point loadedPlaylist already holds target, so the saved playlist matches the
            // one just broadcast.
            if ( saveAfterExpanding ) {
              savePlaylist(target, filename);
            }
          } else {
            setStatus(PlaylistStatus.ERROR_EXPANDING);
            broadcastError(null, sourcePlaylistId);
          }
        }
      } else if (ACTION_SAVE.equals(action)) {
        // Saves whatever loadedPlaylist holds; if it is null, savePlaylist overwrites this SAVING
        // with ERROR_SAVING.
        setStatus(PlaylistStatus.SAVING);
        Playlist source = loadedPlaylist;
        final String filename = intent.getStringExtra(EXTRA_FILENAME);
        savePlaylist(source, filename);
        
      } else if (ACTION_CANCEL.equals(action)) {
        // Handled in onStartCommand.
      }
    }
  }
  
  /**
   * Runs on the main thread as soon as a command arrives, before it is queued, so a cancel takes
   * effect while onHandleIntent is busy. The cancel intent is still passed to super and later
   * reaches onHandleIntent, where it does nothing.
   */
  @Override
  public int onStartCommand(Intent intent, int flags, int startId) {
    if ( ( intent != null )
        && ACTION_CANCEL.equals(intent.getAction()) ) {
      cancelled = true;
      if (loader != null) {
        loader.state = Playlist.PlaylistLoader.LoaderState.CANCELLED;
      }
      if (expander != null) {
        expander.cancel();
      }
      stopSelf();
    }
    
    return super.onStartCommand(intent, flags, startId);
  }
}
