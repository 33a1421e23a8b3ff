/*
 * A background IntentService that loads, expands and saves a playlist, one queued intent at a time
 * on its worker thread. Each step records a PlaylistStatus in a volatile field and in a private
 * SharedPreferences file, so other components can query progress through the static readStatus
 * helpers. Results go out as local broadcasts. A loaded or expanded playlist is kept in the static
 * currentPlaylist, which EXPAND and SAVE read, so a successful LOAD or a setCurrentPlaylist call
 * must come first or they end in an error status. CANCEL is acted on in onStartCommand, so it can
 * flag the running loader or expander.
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

public class Audio433921_PlaylistManager extends IntentService {

    /**
     * Static, so it is shared by every instance of the service and outlives any single instance.
     * It is only replaced after a successful load or expand.
     */
    private static Playlist currentPlaylist;
    
    /**
     * Every ACTION_ and BROADCAST_ string begins with the value returned by getActionPrefix. The
     * EXTRA_ keys use a different prefix.
     */
    private static final String ACTION_LOAD = "com.bribera.laguindia.populer.Audio433921.PlaylistManager.action.LOAD";
    private static final String ACTION_EXPAND = "com.bribera.laguindia.populer.Audio433921.PlaylistManager.action.EXPAND";
    private static final String ACTION_SAVE = "com.bribera.laguindia.populer.Audio433921.PlaylistManager.action.SAVE";
    private static final String ACTION_CANCEL = "com.bribera.laguindia.populer.Audio433921.PlaylistManager.action.CANCEL";
    private static final String BROADCAST_PLAYLIST_LOADED = "com.bribera.laguindia.populer.Audio433921.PlaylistManager.broadcast.PLAYLIST_LOADED";
    private static final String BROADCAST_PLAYLIST_NOT_LOADED = "com.bribera.laguindia.populer.Audio433921.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED";
    private static final String BROADCAST_PLAYLIST_EXPANDED = "com.bribera.laguindia.populer.Audio433921.PlaylistManager.broadcast.PLAYLIST_EXPANDED";
    private static final String BROADCAST_PLAYLIST_SAVED = "com.bribera.laguindia.populer.Audio433921.PlaylistManager.broadcast.PLAYLIST_SAVED";
    private static final String BROADCAST_ERROR = "com.bribera.laguindia.populer.Audio433921.PlaylistManager.broadcast.ERROR";
    
    private static final String EXTRA_FILENAME = "com.bribera.laguindia.populer.PlaylistManager.extra.FILENAME";
    private static final String EXTRA_PLAYLIST_ID = "com.bribera.laguindia.populer.PlaylistManager.extra.PLAYLIST_ID";
    private static final String EXTRA_MAX_AGE_MILLISECS = "com.bribera.laguindia.populer.PlaylistManager.extra.MAX_AGE_MILLISECS";
    private static final String EXTRA_FILES_RES_ID = "com.bribera.laguindia.populer.PlaylistManager.extra.FILES_RES_ID";
    private static final String EXTRA_TITLES_RES_ID = "com.bribera.laguindia.populer.PlaylistManager.extra.TITLES_RES_ID";
    private static final String EXTRA_DESCRIPTIONS_RES_ID = "com.bribera.laguindia.populer.PlaylistManager.extra.DESCRIPTIONS_RES_ID";
    private static final String EXTRA_TRACK_TYPES_RES_ID = "com.bribera.laguindia.populer.PlaylistManager.extra.TRACK_TYPES_RES_ID";
    private static final String EXTRA_STATUS = "com.bribera.laguindia.populer.PlaylistManager.extra.STATUS";
    private static final String EXTRA_SAVE_AFTER_EXPANDING = "com.bribera.laguindia.populer.PlaylistManager.extra.SAVE_AFTER_EXPANDING";
    
    private LocalBroadcastManager broadcastManager;
    
    /**
     * Set on the main thread by onStartCommand and read on the worker thread, hence volatile.
     * Nothing clears it, so once set it holds for the rest of this instance's life.
     */
    private volatile boolean cancelled;
    
    /**
     * Mirrors the last value written to preferences by setStatus; broadcastError and the
     * NOT_LOADED broadcast read it.
     */
    private volatile PlaylistStatus status = PlaylistStatus.UNKNOWN;
    /**
     * onStartCommand and onDestroy flag these from the main thread while onHandleIntent may still
     * be using them.
     */
    private volatile Playlist.PlaylistLoader playlistLoader;
	private volatile Playlist.PlaylistExpander playlistExpander;

    public Audio433921_PlaylistManager() {
        super("Audio433921_PlaylistManager");
    }
    
    public static String getActionPrefix() {
    	
    	return "com.bribera.laguindia.populer.Audio433921.PlaylistManager.";
    }
    
    static void setCurrentPlaylist(Playlist pPlaylist) {
    	
    	currentPlaylist = pPlaylist;
    }
    
    static Playlist getCurrentPlaylist() {
    	
    	return currentPlaylist;
    }
    
    /**
     * Max age 0 turns off the staleness check in loadPlaylist. A LOAD intent without this extra
     * defaults to 24 hours instead.
     */
    static Intent createLoadIntent(Context pContext, String pFilename) {
    	
    	Intent intent = new Intent(Audio433921_PlaylistManager.ACTION_LOAD,
				   					null /* uri */, pContext, Audio433921_PlaylistManager.class)
   									.putExtra(Audio433921_PlaylistManager.EXTRA_FILENAME, pFilename)
   									.putExtra(Audio433921_PlaylistManager.EXTRA_MAX_AGE_MILLISECS, 0L);
    	
    	return intent;
    }
    
    /**
     * Reads the same preferences file and key that setStatus writes, and returns UNKNOWN if no
     * status was ever stored. PlaylistStatus.valueOf would throw IllegalArgumentException on a
     * string that is not a constant name, but setStatus only ever stores name().
     */
    static PlaylistStatus readStatus(ContextWrapper pContextWrapper) {
    	
    	PlaylistStatus result = PlaylistStatus.UNKNOWN;
    	
    	SharedPreferences prefs = pContextWrapper.getSharedPreferences("com.bribera.laguindia.populer.Audio433921.PlaylistManager", Context.MODE_PRIVATE);
    	
    	if (prefs != null) {
    		
    		if (prefs.contains("STATUS")) {
    			
    			String statusStr = prefs.getString("STATUS", PlaylistStatus.UNKNOWN.name());
    			
    			result = PlaylistStatus.valueOf(statusStr);
    		}
    	}
    	
    	return result;
    }
    
    static boolean isExpanding(ContextWrapper pContextWrapper) {
    	
    	return readStatus(pContextWrapper) == PlaylistStatus.EXPANDING;
    }
    
    static boolean isLoadingOrExpanding(ContextWrapper pContextWrapper) {
    	
    	PlaylistStatus status = readStatus(pContextWrapper);
    	
    	return status == PlaylistStatus.LOADING || status == PlaylistStatus.EXPANDING;
    }
    
    static boolean isSavingOrExpanding(ContextWrapper pContextWrapper) {
    	
    	PlaylistStatus status = readStatus(pContextWrapper);
    	
    	return status == PlaylistStatus.SAVING || status == PlaylistStatus.EXPANDING;
    }
    
    /**
     * commit writes synchronously, so the new status is on disk before any broadcast that follows.
     * A receiver calling readStatus therefore sees the state that matches the broadcast.
     */
    private void setStatus(PlaylistStatus pStatus) {
    	
    	status = pStatus;
    	
    	SharedPreferences prefs = this.getSharedPreferences("com.bribera.laguindia.populer.Audio433921.PlaylistManager", Context.MODE_PRIVATE);
    	
    	// write the status to SharedPreferences
    	if (prefs != null) {
    		SharedPreferences.Editor edit = prefs.edit();
    		if (edit != null) {
    			edit.putString("STATUS", pStatus.name());
    			edit.commit();
    		}
    	}
    }
    
    /**
     * Callers set the failing status first, because EXTRA_STATUS is how receivers tell which
     * operation failed (for example ERROR_SAVING or CANCELLED_LOADING). Null filename or id extras
     * are simply left off.
     */
    private void broadcastError(String pFilename, String pPlaylistId) {
 	
    	// broadcast the current error status
 		Intent intent = new Intent();
 		intent.setAction(BROADCAST_ERROR);
 		
 		intent.addCategory(Intent.CATEGORY_DEFAULT);
 		intent.putExtra(EXTRA_STATUS, status.name());
 		if (pFilename != null) {
 			intent.putExtra(EXTRA_FILENAME, pFilename);
 		}
 		if (pPlaylistId != null) {
 			intent.putExtra(EXTRA_PLAYLIST_ID, pPlaylistId);
 		}
 		
 		broadcastManager.sendBroadcast(intent);
    }

    /**
     * A null playlist, a null or empty filename, or an IOException from save all fall through to
     * ERROR_SAVING plus an error broadcast. This method replaces playlistLoader with a saving
     * loader; onDestroy deliberately leaves the loader alone while status is SAVING.
     */
    private void savePlaylist(Playlist pPlaylist, String pFilename) {
    	
    	if (pPlaylist != null && pFilename != null && !"".equals(pFilename)) {
    		
    		setStatus(PlaylistStatus.SAVING);
    		
    		playlistLoader = new Playlist.PlaylistLoader(pPlaylist);
    		
    		if (playlistLoader != null) {
    			boolean saved = false;
    			try {
    				playlistLoader.save(this, pFilename);
    				
    				saved = true;
    				
    			} catch (IOException e1) {
    				
    				e1.printStackTrace();
    			}
    			
    			if (saved) {
    				
    				setStatus(PlaylistStatus.SAVED);
    				
    				// broadcast that the playlist has been saved
    				Intent intent = new Intent();
    				intent.setAction(BROADCAST_PLAYLIST_SAVED);
    				
    				intent.addCategory(Intent.CATEGORY_DEFAULT);
    				intent.putExtra(EXTRA_FILENAME, pFilename);
    				
    				broadcastManager.sendBroadcast(intent);
    					
    				return;
    			}
    		} else {
    			return;
    		}
    	}
    	
    	setStatus(PlaylistStatus.ERROR_SAVING);
		broadcastError(pFilename, null);
    }
    
    /**
     * Returns null whenever no playlist was read, and status then tells why: STALE, NOT_FOUND or
     * ERROR_LOADING. If the loader reports cancelled or failed without throwing, status stays
     * LOADING. On success AudioService is told before onHandleIntent broadcasts.
     */
    private Playlist loadPlaylist(String pFilename, long pMaxAgeMilliSecs) {
    	
    	Playlist result = null;
    	
    	playlistLoader = new Playlist.PlaylistLoader();
    	
    	if (playlistLoader != null) {
    		try {
    			long loadStartTime = System.currentTimeMillis();
    			playlistLoader.open(this, pFilename);

    			if (!playlistLoader.isCancelled() && !playlistLoader.hasFailed()) {
    				
    				// The difference is the age of the stored playlist. For example, with the
    				// 24-hour default of 86,400,000 ms and a timestamp 90,000,000 ms before the
    				// start, the age exceeds the limit, so the result is STALE and nothing is
    				// read. A negative age, meaning a timestamp in the future, also counts as
    				// stale. A max age of 0 skips the check entirely.
    				long loadDuration = loadStartTime - playlistLoader.timestamp;
    				
    				if (pMaxAgeMilliSecs > 0 && (loadDuration < 0 || loadDuration > pMaxAgeMilliSecs)) {
    					setStatus(PlaylistStatus.STALE);
    				} else {
	    				result = playlistLoader.readPlaylist(this);
	    				
	    				setStatus(PlaylistStatus.FRESH);
	    				
	    				AudioService.onPlaylistLoaded(result);
    				}
    			}
    		} catch (FileNotFoundException e) {

    			setStatus(PlaylistStatus.NOT_FOUND);
    		} catch (IOException e2) {
    			e2.printStackTrace();

    			setStatus(PlaylistStatus.ERROR_LOADING);
    		}
    	}

    	return result;
    }

    @Override
    public void onCreate() {
    	super.onCreate();

    	broadcastManager = LocalBroadcastManager.getInstance(this);
    }
    
    /**
     * A save in progress is not interrupted, so the loader is only marked CANCELLED when the
     * status is not SAVING. A pending or running expander is cancelled in either case.
     */
    @Override
    public void onDestroy() {

    	if (status != PlaylistStatus.SAVING) {

    		if (playlistLoader != null && (playlistLoader.isPending() || playlistLoader.isRunning())) {

    			playlistLoader.state = Playlist.PlaylistLoader.LoaderState.CANCELLED;
    		}
    	}

    	if (playlistExpander != null && (playlistExpander.isPending() || playlistExpander.isRunning())) {
    		
			playlistExpander.cancel();
		}

    	super.onDestroy();
    }

    /**
     * Runs on the IntentService worker thread, so the LOAD, EXPAND and SAVE paths never overlap
     * within one instance.
     */
    @Override
    protected void onHandleIntent(Intent pIntent) {

        if (pIntent != null) {
            final String action = pIntent.getAction();
            if (ACTION_LOAD.equals(action)) {

            	final String filename = pIntent.getStringExtra(EXTRA_FILENAME);
            	final long maxAgeMilliSecs = pIntent.getLongExtra(EXTRA_MAX_AGE_MILLISECS, 86400000L /* (24hrs * 60mins * 60secs * 1000ms) */);
            	
            	// LOADING is written before the filename is checked, so an invalid name still
            	// leaves a trail: LOADING is immediately replaced by ERROR_LOADING.
            	setStatus(PlaylistStatus.LOADING);
            	
            	if (filename == null || "".equals(filename)) {
    
            		setStatus(PlaylistStatus.ERROR_LOADING);
            		
            		broadcastError(filename, null);
            		
            		return;
            	}
            	
            	final Playlist pl = this.loadPlaylist(filename, maxAgeMilliSecs);
           		
            	// Any cancel flag (the service-wide one, the loader's or the expander's) reports
            	// CANCELLED_LOADING. In that case even a successfully read playlist is neither
            	// stored nor broadcast.
            	if (cancelled || (playlistLoader != null && playlistLoader.isCancelled()) || (playlistExpander != null && playlistExpander.isCancelled())) {
        
            		setStatus(PlaylistStatus.CANCELLED_LOADING);
            		
            		broadcastError(filename, null);
            		
            		return;
            	}
            	
        		if (pl != null) {
        			
	        		// broadcast that the playlist loaded successfully
	        		Intent intent = new Intent();
	        		intent.setAction(BROADCAST_PLAYLIST_LOADED);
	        		intent.addCategory(Intent.CATEGORY_DEFAULT);
	        		
	        		// The playlist is stored before the broadcast, so receivers can fetch it with
	        		// getCurrentPlaylist.
	        		Audio433921_PlaylistManager.setCurrentPlaylist(pl);
	        		intent.putExtra(EXTRA_FILENAME, filename);
	        		intent.putExtra(EXTRA_PLAYLIST_ID, pl.id);

	        		broadcastManager.sendBroadcast(intent);
        		} else {

        			// broadcast that the playlist was not loaded
        			Intent intent = new Intent();
        			intent.setAction(BROADCAST_PLAYLIST_NOT_LOADED);
        			intent.addCategory(Intent.CATEGORY_DEFAULT);
        			// Carries the reason set by loadPlaylist, such as STALE or NOT_FOUND.
        			intent.putExtra(EXTRA_STATUS, status.name());
        			intent.putExtra(EXTRA_FILENAME, filename);

        			broadcastManager.sendBroadcast(intent);
        		}
        		
        		return;
            } else if (ACTION_EXPAND.equals(action)) {
            	
            	setStatus(PlaylistStatus.EXPANDING);
            	
            	// Expansion starts from whatever the last successful load or expand left here;
            	// null ends in ERROR_EXPANDING.
            	final Playlist pl = Audio433921_PlaylistManager.currentPlaylist;
            	String plId = null;
            	Playlist result = null;
            	
            	if (pl == null) {
            		
            		setStatus(PlaylistStatus.ERROR_EXPANDING);
            		
            		broadcastError(null, null);
            		
            		return;
            	} else {
            		
            		plId = pl.id;
            	}
            	
            	// All four array resource ids must be supplied. With the default 0, getStringArray
            	// throws Resources.NotFoundException, which is not caught here.
            	final int filesResId = pIntent.getIntExtra(EXTRA_FILES_RES_ID, 0);
            	final int titlesResId = pIntent.getIntExtra(EXTRA_TITLES_RES_ID, 0);
            	final int descriptionsResId = pIntent.getIntExtra(EXTRA_DESCRIPTIONS_RES_ID, 0);
            	final int trackTypesResId = pIntent.getIntExtra(EXTRA_TRACK_TYPES_RES_ID, 0);
            	final String filename = pIntent.getStringExtra(EXTRA_FILENAME);
            	// An empty filename forces saving off. A null filename does not, and savePlaylist
            	// then turns it into ERROR_SAVING.
            	final boolean saveAfterExpanding = "".equals(filename) ? false : pIntent.getBooleanExtra(EXTRA_SAVE_AFTER_EXPANDING, false);
            	
            	if (cancelled) {
        
            		setStatus(PlaylistStatus.CANCELLED_EXPANDING);
	        		
	        		broadcastError(null, pl.id);
	        		
	        		return;
        		} else if (pl != null){

        			final Resources resources = this.getResources();
        			if (resources != null) {
        				
        				// The new expander copies only the id, title and the four extras below
        				// from the current playlist. Its tracks come from the resource arrays.
        				playlistExpander = new Playlist.PlaylistExpander(pl.id, pl.title);
                		
                		if (playlistExpander != null) {
                		
                			final String[] files = resources.getStringArray(filesResId);
                			final String[] titles = resources.getStringArray(titlesResId);
                			final String[] descriptions = resources.getStringArray(descriptionsResId);
                			final String[] trackTypes = resources.getStringArray(trackTypesResId);

                			// playlist extras
                			playlistExpander.description = pl.description;
                			playlistExpander.website = pl.website;
                			playlistExpander.author = pl.author;
                			playlistExpander.imageUrl = pl.imageUrl;
                			
                			result = playlistExpander.expand(files, titles, descriptions, trackTypes).build();
                		}
        			}
        		}
            	
        		// Cancellation is checked before success, so a result finished after a cancel is
        		// discarded and currentPlaylist keeps its old value.
        		if (playlistExpander != null && playlistExpander.isCancelled()) {
        			
        			setStatus(PlaylistStatus.CANCELLED_EXPANDING);
	        		
	        		broadcastError(null, plId);
	        		
	        		return;
        		} else if (result != null) {
        			
        			setStatus(PlaylistStatus.EXPANDED);
        			
        			// AudioService receives the expanded playlist before it replaces
        			// currentPlaylist and the broadcast goes out.
        			AudioService.onPlaylistExpanded(result);
        			
        			if (result != null) {

   		        		// broadcast that the playlist expanded successfully
   		        		Intent intent = new Intent();
   		        		intent.setAction(BROADCAST_PLAYLIST_EXPANDED);
   		        		intent.addCategory(Intent.CATEGORY_DEFAULT);
   		        		
   		        		Audio433921_PlaylistManager.setCurrentPlaylist(result);
   		        		intent.putExtra(EXTRA_PLAYLIST_ID, result.id);
   		        		
   		        		broadcastManager.sendBroadcast(intent);
        			}
        			
        			// Saving runs synchronously inside this same intent, so the status moves from
        			// EXPANDED to SAVING and then to SAVED or ERROR_SAVING.
        			if (saveAfterExpanding) {

        				savePlaylist(result, filename);
        			}
        		} else {

        			setStatus(PlaylistStatus.ERROR_EXPANDING);
	        		
	        		broadcastError(null, plId);
        		}
            } else if (ACTION_SAVE.equals(action)) {

            	// savePlaylist sets SAVING again when its inputs are valid. Setting it here first
            	// means invalid input still goes through SAVING before ERROR_SAVING.
            	setStatus(PlaylistStatus.SAVING);
            	
            	final Playlist pl = Audio433921_PlaylistManager.currentPlaylist;
            	final Intent i = pIntent;
            	final String filename = i.getStringExtra(EXTRA_FILENAME);
            	
        		savePlaylist(pl, filename);
            } else if (ACTION_CANCEL.equals(action)) {
            	// cancelling is handled in onStartCommand
            }
        }
    }

    /**
     * Called on the main thread before the intent is queued. CANCEL can therefore reach the loader
     * and expander while onHandleIntent is still busy, rather than waiting its turn in the queue.
     */
    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        
        if (intent != null) {
            final String action = intent.getAction();
            if (ACTION_CANCEL.equals(action)) {
            	
            	cancelled = true;
            	
            	if (playlistLoader != null) {
            	
            		playlistLoader.state = Playlist.PlaylistLoader.LoaderState.CANCELLED;
            	}
            	
            	if (playlistExpander != null) {
            	
            		playlistExpander.cancel();
            	}
            	
                // The flags above are set before stopSelf, so the work in progress sees the
                // cancellation whichever way it checks.
                stopSelf();
            }
        }
        
        return super.onStartCommand(intent, flags, startId);
    }
}
