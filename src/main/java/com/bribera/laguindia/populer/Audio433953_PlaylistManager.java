/*
 * Runs playlist loading, expanding and saving as queued intents on one worker thread, and reports
 * each outcome through local broadcasts. A LOAD reads a playlist file, rejects it as stale when it
 * is older than a given age, and publishes it as the static shared playlist. An EXPAND builds a
 * new playlist from that shared playlist plus four string-array resources, replaces the shared
 * playlist and may save the result; a SAVE writes the shared playlist to a file. Each step records
 * its PlaylistStatus in a field and in private shared preferences, so the static helpers can query
 * progress from other components. Cancellation arrives through onStartCommand on the main thread
 * while the worker may still be busy.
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

/**
 * Class for handling playlists asynchronously, i.e. loading,
 * expanding and saving them.
 */
public class Audio433953_PlaylistManager extends IntentService {

    /**
     * Common prefix of all actions and broadcast actions of this service.
     */
    public static final String ACTION_PLAYLIST_PREFIX = "com.bribera.laguindia.populer.Audio433953.PlaylistManager.";
    public static String getActionPrefix() {
    	return ACTION_PLAYLIST_PREFIX;
    }

    /**
     * Name of the shared preferences storing the current status.
     */
    private static final String PREFS_NAME = "com.bribera.laguindia.populer.Audio433953.PlaylistManager";


    /**
     * Action to load a playlist.
     */
    public static final String ACTION_LOAD = ACTION_PLAYLIST_PREFIX+"action.LOAD";
    
	/**
	 * Builds a LOAD intent whose maximum age is 0, which loadPlaylist treats as "never stale"
	 * because it only checks age when the limit is above 0. Without this extra, onHandleIntent
	 * would fall back to a one-day limit.
	 */
	static Intent createLoadIntent(final Context context, final String filename) {
		Intent loadIntent = new Intent(ACTION_LOAD,null,context,Audio433953_PlaylistManager.class);
		loadIntent.putExtra(EXTRA_FILENAME, filename);
		loadIntent.putExtra(EXTRA_MAX_AGE_MILLISECS, 0L); // never stale
		return loadIntent;
	}

    
    /**
     * Action to expand a playlist.
     */
    public static final String ACTION_EXPAND = ACTION_PLAYLIST_PREFIX+"action.EXPAND";
    
    /**
     * Action to cancel the expansion of a playlist.
     */
    public static final String ACTION_CANCEL = ACTION_PLAYLIST_PREFIX+"action.CANCEL";
    
    /**
     * Action to save a playlist.
     */
    public static final String ACTION_SAVE = ACTION_PLAYLIST_PREFIX+"action.SAVE";
    
    
    /**
     * Playlist handed between this service and the activities in the same process; LOAD and EXPAND
     * replace it, and EXPAND and SAVE read it as their input.
     */
    private static Playlist sharedPlaylist = null;
    
    /**
     * Name of the file storing/to store the playlist.
     */
    public static final String EXTRA_FILENAME = "com.bribera.laguindia.populer.PlaylistManager.extra.FILENAME";
    
    /**
     * Maximum number of milliseconds from the last modification of the file storing a playlist.
     * If the file was modified longer ago, the playlist will not be considered "fresh" and
     * played unmodified, but reloaded. A value or 0 or less means the stored playlist will be
     * played always as is.
     */
    public static final String EXTRA_MAX_AGE_MILLISECS = "com.bribera.laguindia.populer.PlaylistManager.extra.MAX_AGE_MILLISECS";
    
    
    /**
     * Resouce ID of string array containing the file paths of the playlist.
     */
    public static final String EXTRA_FILES_RES_ID = "com.bribera.laguindia.populer.PlaylistManager.extra.FILES_RES_ID";
    
    /**
     * Resouce ID of string array containing the titles of the playlist.
     */
    public static final String EXTRA_TITLES_RES_ID = "com.bribera.laguindia.populer.PlaylistManager.extra.TITLES_RES_ID";
    
    /**
     * Resouce ID of string array containing the descriptions of the playlist.
     */
    public static final String EXTRA_DESCRIPTIONS_RES_ID = "com.bribera.laguindia.populer.PlaylistManager.extra.DESCRIPTIONS_RES_ID";
    
    /**
     * Resouce ID of string array containing the types of each track of the playlist.
     */
    public static final String EXTRA_TRACK_TYPES_RES_ID = "com.bribera.laguindia.populer.PlaylistManager.extra.TRACK_TYPES_RES_ID";
    
    /**
     * Boolean flag if, after expanding the playlist, it should also be saved with the
     * name given by {@link #EXTRA_FILENAME}.
     */
    public static final String EXTRA_SAVE_AFTER_EXPANDING = "com.bribera.laguindia.populer.PlaylistManager.extra.SAVE_AFTER_EXPANDING";
    
    /**
     * Status of the service at the time of the broadcast.
     */
    public static final String EXTRA_STATUS = "com.bribera.laguindia.populer.PlaylistManager.extra.STATUS";
    
    /**
     * ID of the playlist concerned by the broadcast.
     */
    public static final String EXTRA_PLAYLIST_ID = "com.bribera.laguindia.populer.PlaylistManager.extra.PLAYLIST_ID";
    
    
    /**
     * Broadcast action when a playlist was loaded.
     */
    public static final String BROADCAST_ACTION_PLAYLIST_LOADED = ACTION_PLAYLIST_PREFIX+"broadcast.PLAYLIST_LOADED";
    
    /**
     * Broadcast action when a playlist could not be loaded.
     */
    public static final String BROADCAST_ACTION_PLAYLIST_NOT_LOADED = ACTION_PLAYLIST_PREFIX+"broadcast.PLAYLIST_NOT_LOADED";
    
    /**
     * Broadcast action when a playlist was expanded.
     */
    public static final String BROADCAST_ACTION_PLAYLIST_EXPANDED = ACTION_PLAYLIST_PREFIX+"broadcast.PLAYLIST_EXPANDED";
    
    /**
     * Broadcast action when a playlist was saved.
     */
    public static final String BROADCAST_ACTION_PLAYLIST_SAVED = ACTION_PLAYLIST_PREFIX+"broadcast.PLAYLIST_SAVED";
    
    /**
     * Broadcast action when an error occurred saving, loading or expanding a playlist.
     */
    public static final String BROADCAST_ACTION_ERROR = ACTION_PLAYLIST_PREFIX+"broadcast.ERROR";
    
    

	/**
	 * Set only in onStartCommand and never cleared, so once a CANCEL arrives, every later LOAD and
	 * EXPAND handled by this service instance ends as cancelled.
	 */
	private volatile boolean cancelled = false;

    
	/**
	 * Kept in fields rather than locals so that onStartCommand and onDestroy, which run on the
	 * main thread, can cancel the work in progress on the worker thread.
	 */
	private volatile Playlist.PlaylistLoader loader;
	private volatile Playlist.PlaylistExpander expander;

	/**
	 * In-memory copy of the last status written by updateStatus; broadcasts read their
	 * EXTRA_STATUS value from it.
	 */
	private volatile PlaylistStatus status = PlaylistStatus.UNKNOWN;
	private LocalBroadcastManager broadcastManager;
	
	/**
	 * Reads the status that updateStatus persisted under the key "STATUS", mapping the stored enum
	 * name back with valueOf. Returns UNKNOWN if nothing has been written yet.
	 */
	static PlaylistStatus readStatus(final ContextWrapper context) {
		PlaylistStatus result = PlaylistStatus.UNKNOWN;
		SharedPreferences prefs = context.getSharedPreferences(PREFS_NAME, Context.MODE_PRIVATE);
		if (prefs!=null) {
			if (prefs.contains("STATUS")) {
				result = PlaylistStatus.valueOf(prefs.getString("STATUS", PlaylistStatus.UNKNOWN.name()));
			}
		}
		return result;
	}
	
	static boolean isLoadingOrExpanding(final ContextWrapper context) {
		final PlaylistStatus status = readStatus(context);
		return status==PlaylistStatus.LOADING || status==PlaylistStatus.EXPANDING;
	}
	static boolean isExpanding(final ContextWrapper context) {
		return readStatus(context)==PlaylistStatus.EXPANDING;
	}
	static boolean isSavingOrExpanding(final ContextWrapper context) {
		final PlaylistStatus status = readStatus(context);
		return status==PlaylistStatus.SAVING || status==PlaylistStatus.EXPANDING;
	}
	
    /**
     * IntentService uses this name for its worker thread.
     */
    public Audio433953_PlaylistManager() {
        super("Audio433953_PlaylistManager");
    }

    @Override
    public void onCreate() {
        super.onCreate();
        // Local broadcasts reach only receivers registered in this app's process.
        broadcastManager = LocalBroadcastManager.getInstance(this);
    }
    
    @Override
    public void onDestroy() {
    	// While SAVING, the loader field holds the loader that savePlaylist created to write the
    	// file, so it is not marked cancelled here.
    	if (status!=PlaylistStatus.SAVING && loader!=null && (loader.isPending() || loader.isRunning())) {
    		loader.state = Playlist.PlaylistLoader.LoaderState.CANCELLED;
    	}
    	if (expander!=null && (expander.isPending() || expander.isRunning())) {
			expander.cancel();
    	}
    	super.onDestroy();
    }

    
    /**
     * The limit is compared with a millisecond difference. Example: limit 86400000 and a file
     * timestamp 172800000 ms before now give an age of 172800000, which is above the limit, so the
     * status becomes STALE and the method returns null. A timestamp in the future (negative age)
     * is also stale. If the loader ends cancelled or failed without an exception, null is returned
     * and the status stays LOADING.
     */
    private Playlist loadPlaylist(final String filename, final long maxSecs) {
    	// Assigned to the field before open() so a cancel arriving during open or read can reach
    	// this loader.
    	loader = new Playlist.PlaylistLoader();
    	Playlist.PlaylistLoader currentLoader = loader;
    	Playlist result = null;
    	if (currentLoader!=null) {
    		PlaylistStatus errorStatus;
    		try {
    			// Taken before open() so that the time spent opening does not count toward the
    			// file's age.
    			final long now = System.currentTimeMillis();
    			loader.open(this,filename);
				if (!loader.isCancelled() && !loader.hasFailed()) {
					final long age = now - loader.timestamp;
					if (maxSecs>0 && (age<0 || age>maxSecs)) {
						// Stale!
						updateStatus(PlaylistStatus.STALE);
						return null;
					}
					result = loader.readPlaylist(this);
					updateStatus(PlaylistStatus.FRESH);
					// AudioService is notified here, before onHandleIntent checks for
					// cancellation, so it sees the playlist even when the load is later reported
					// as cancelled.
					AudioService.onPlaylistLoaded(result);
					return result;
				}
				return result;
    		} catch (FileNotFoundException e) {
				errorStatus = PlaylistStatus.NOT_FOUND;
			} catch (IOException e) {
				e.printStackTrace();
				errorStatus = PlaylistStatus.ERROR_LOADING;
			}
    		// Reached only after an exception: a missing file gives NOT_FOUND, and any other
    		// IOException gives ERROR_LOADING.
    		updateStatus(errorStatus);
    	}
    	return result;
    }
	
	
    /**
     * Returns the active playlist as shared for all playlist handling activities.
     */
    static Playlist getSharedPlaylist() {
    	return sharedPlaylist;
    }
    static void setSharedPlaylist(final Playlist playlist) {
    	sharedPlaylist = playlist;
    }
    

    @Override
    protected void onHandleIntent(Intent intent) {
        if (intent != null) {
            final String action = intent.getAction();
            if (ACTION_LOAD.equals(action)) {
                // The status is written before any validation, so isLoadingOrExpanding is true for
                // the whole handling of this intent.
                updateStatus(PlaylistStatus.LOADING);
                final String fileName = intent.getStringExtra(EXTRA_FILENAME);
                // Defaults to one day when the extra is absent; createLoadIntent always passes 0.
                final long maxAgeSecs = intent.getLongExtra(EXTRA_MAX_AGE_MILLISECS, 86400000L); // one day
                if (fileName==null || "".equals(fileName)) {
                	updateStatus(PlaylistStatus.ERROR_LOADING);
                	broadcastError(fileName,null);
                    return;
                }
                Playlist loadedPlaylist = loadPlaylist(fileName,maxAgeSecs);
                
                // A successful load is still discarded if any cancel flag is set. This includes an
                // expander cancelled earlier in the same service instance.
                if (cancelled || (loader!=null && loader.isCancelled()) || (expander!=null && expander.isCancelled())) {
                	updateStatus(PlaylistStatus.CANCELLED_LOADING);
                	broadcastError(fileName,null);
                	return;
                }
                
                if (loadedPlaylist!=null) {
                    if (loadedPlaylist!=null) {
                        Intent broadcast = new Intent();
                        broadcast.setAction(BROADCAST_ACTION_PLAYLIST_LOADED);
                        broadcast.addCategory(Intent.CATEGORY_DEFAULT);
                        // Published before the broadcast is sent, so receivers calling
                        // getSharedPlaylist get the new playlist.
                        sharedPlaylist = loadedPlaylist;
                        broadcast.putExtra(EXTRA_FILENAME, fileName);
                        broadcast.putExtra(EXTRA_PLAYLIST_ID, loadedPlaylist.id);
                        broadcastManager.sendBroadcast(broadcast);
                    }
                } else {
                    Intent broadcast = new Intent();
                    broadcast.setAction(BROADCAST_ACTION_PLAYLIST_NOT_LOADED);
                    broadcast.addCategory(Intent.CATEGORY_DEFAULT);
                    // Carries the reason for the failure as left by loadPlaylist, e.g. STALE,
                    // NOT_FOUND, ERROR_LOADING, or LOADING when the loader stopped without an
                    // exception.
                    broadcast.putExtra(EXTRA_STATUS,status.name());
                    broadcast.putExtra(EXTRA_FILENAME, fileName);
                    broadcastManager.sendBroadcast(broadcast);
                }
                
            } else if (ACTION_EXPAND.equals(action)) {
            	updateStatus(PlaylistStatus.EXPANDING);
            	Playlist sourcePlaylist = sharedPlaylist;
                Playlist expandedPlaylist = null;
                if (sourcePlaylist!=null) {
                	final String id = sourcePlaylist.id;
                	// A missing extra yields 0, which is not a valid resource ID; getStringArray
                	// throws Resources.NotFoundException for it, so callers must supply all four
                	// IDs.
                	final int resFileId = intent.getIntExtra(EXTRA_FILES_RES_ID, 0);
                	final int resTitleId = intent.getIntExtra(EXTRA_TITLES_RES_ID, 0);
                	final int resDescriptionId = intent.getIntExtra(EXTRA_DESCRIPTIONS_RES_ID, 0);
                	final int resTrackTypeId = intent.getIntExtra(EXTRA_TRACK_TYPES_RES_ID, 0);
                	final String filename = intent.getStringExtra(EXTRA_FILENAME);
                	// A null filename still passes this test when the flag is set; savePlaylist
                	// then reports ERROR_SAVING.
                	final boolean saveAfterExpanding = ! "".equals(filename) && intent.getBooleanExtra(EXTRA_SAVE_AFTER_EXPANDING, false);
                	if (cancelled) {
                    	updateStatus(PlaylistStatus.CANCELLED_EXPANDING);
                    	broadcastError(null,sourcePlaylist.id);
                    	return;
                	} else if (sourcePlaylist!=null) {
            			Resources resources = getResources();
            			if (resources!=null) {
            				// The new expander takes the source's id and title; lines below copy
            				// the other metadata so the expanded playlist keeps them.
            				expander = new Playlist.PlaylistExpander(sourcePlaylist.id,sourcePlaylist.title);
            				if (expander!=null) {
                    			String propertyFiles[] = resources.getStringArray(resFileId);
                    			String propertyTitles[] = resources.getStringArray(resTitleId);
                    			String propertyDescriptions[] = resources.getStringArray(resDescriptionId);
                    			String propertyTrackTypes[] = resources.getStringArray(resTrackTypeId);
                    			Playlist.PlaylistExpander currentExpander = expander;
                    			currentExpander.website = sourcePlaylist.website;
                    			currentExpander.description = sourcePlaylist.description;
                    			currentExpander.author = sourcePlaylist.author;
                    			currentExpander.imageUrl = sourcePlaylist.imageUrl;
	                			// expand runs on this worker thread and can be cancelled from
	                			// onStartCommand through the expander field. It is then detected
	                			// just below.
	                			expandedPlaylist = currentExpander.expand(propertyFiles,propertyTitles,propertyDescriptions,propertyTrackTypes).build();
            				}
            			}
            		} 
                    
                    // Cancellation is checked before the result, so a playlist built while a
                    // cancel arrived is dropped and reported as CANCELLED_EXPANDING.
                    if (expander!=null && expander.isCancelled()) {
                    	updateStatus(PlaylistStatus.CANCELLED_EXPANDING);
                    	broadcastError(null,id);
                    } else if (expandedPlaylist!=null) {
                    	updateStatus(PlaylistStatus.EXPANDED);
                    	AudioService.onPlaylistExpanded(expandedPlaylist);
                        if (expandedPlaylist!=null) {
                            Intent broadcast = new Intent();
                            broadcast.setAction(BROADCAST_ACTION_PLAYLIST_EXPANDED);
                            broadcast.addCategory(Intent.CATEGORY_DEFAULT);
                            // Replaces the shared playlist before the broadcast so receivers see
                            // the expanded version, and before any save, which writes this same
                            // playlist.
                            sharedPlaylist = expandedPlaylist;
                            broadcast.putExtra(EXTRA_PLAYLIST_ID, expandedPlaylist.id);
                            broadcastManager.sendBroadcast(broadcast);
                        }
                        if (saveAfterExpanding) {
                            savePlaylist(expandedPlaylist,filename);
                        }
                    } else {
                    	updateStatus(PlaylistStatus.ERROR_EXPANDING);
                    	broadcastError(null,id);
                    }
                } else {
                	// No shared playlist exists yet, e.g. EXPAND was sent before any successful
                	// LOAD, so the error broadcast has neither a filename nor an id.
                	updateStatus(PlaylistStatus.ERROR_EXPANDING);
                	broadcastError(null,null);
                }
                
            } else if (ACTION_SAVE.equals(action)) {
            	updateStatus(PlaylistStatus.SAVING);
            	// savePlaylist validates its arguments itself and broadcasts an error for a null
            	// playlist or a missing filename.
            	savePlaylist(sharedPlaylist,intent.getStringExtra(EXTRA_FILENAME));
            } else if (ACTION_CANCEL.equals(action)) {
            	// Ignored; cancelled flag already set in onStartCommand
            }
        }
    }
    
	/**
	 * Reports the current status field, so callers must call updateStatus first for the broadcast
	 * to carry the right reason.
	 */
	private void broadcastError(final String filename, final String id) {
        Intent broadcast = new Intent();
        broadcast.setAction(BROADCAST_ACTION_ERROR);
        broadcast.addCategory(Intent.CATEGORY_DEFAULT);
        broadcast.putExtra(EXTRA_STATUS,status.name());
        if (filename!=null) {
        	broadcast.putExtra(EXTRA_FILENAME, filename);
        }
        if (id!=null) {
        	broadcast.putExtra(EXTRA_PLAYLIST_ID, id);
        }
        broadcastManager.sendBroadcast(broadcast);
	}
    
    /**
     * commit() writes synchronously, so once this returns, readStatus called from any thread sees
     * the new value.
     */
    private void updateStatus(PlaylistStatus status) {
    	this.status = status;
    	SharedPreferences prefs = getSharedPreferences(PREFS_NAME, Context.MODE_PRIVATE);
    	if (prefs!=null) {
    		SharedPreferences.Editor editor = prefs.edit();
    		if (editor!=null) {
        		editor.putString("STATUS", status.name());
        		editor.commit();
    		}
    	}
    }

    
    /**
     * The status is persisted as SAVING here, which also shields the loader field from
     * cancellation in onDestroy during the write. Success ends with SAVED and a PLAYLIST_SAVED
     * broadcast; an IOException ends with ERROR_SAVING and an error broadcast.
     */
    private void savePlaylist(Playlist playlist, String filename) {
    	if (playlist==null || filename==null || "".equals(filename)) {
        	updateStatus(PlaylistStatus.ERROR_SAVING);
        	broadcastError(filename,null);
        	return;
    	}
    	updateStatus(PlaylistStatus.SAVING);
    	// Wraps the playlist in a loader that performs the write, replacing any earlier loader in
    	// the field.
    	loader = new Playlist.PlaylistLoader(playlist);
    	if (loader==null) {
    		return;
    	}
    	try {
    		loader.save(this,filename);
        	updateStatus(PlaylistStatus.SAVED);
            Intent broadcast = new Intent();
            broadcast.setAction(BROADCAST_ACTION_PLAYLIST_SAVED);
            broadcast.addCategory(Intent.CATEGORY_DEFAULT);
            broadcast.putExtra(EXTRA_FILENAME, filename);
            broadcastManager.sendBroadcast(broadcast);
		} catch (IOException e) {
			e.printStackTrace();
        	updateStatus(PlaylistStatus.ERROR_SAVING);
        	broadcastError(filename,null);
		}
    }
    
	
	@Override
	public int onStartCommand(Intent intent, int flags, int startId) {
		if (intent!=null) {
			if (ACTION_CANCEL.equals(intent.getAction())) {
				cancelled = true;
				if (loader!=null) {
					// Marking the loader's state CANCELLED makes isCancelled() true, which
					// loadPlaylist and onHandleIntent check after the read.
					loader.state = Playlist.PlaylistLoader.LoaderState.CANCELLED;
				}
				if (expander!=null) {
					expander.cancel();
				}
				// Asks the service to stop; onDestroy then also cancels any pending or running
				// work.
				stopSelf();
			}
		}
		
		// The CANCEL intent is still handed to the queue, where onHandleIntent ignores it.
		return super.onStartCommand(intent, flags, startId);
	}
    
}
