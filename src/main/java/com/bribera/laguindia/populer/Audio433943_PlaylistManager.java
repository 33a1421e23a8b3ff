/*
 * Runs load, expand and save requests one at a time on the IntentService worker thread, choosing
 * the step by the intent action, and reports each outcome as a local broadcast carrying the
 * filename, playlist id or status name. Every state change goes through setStatus, which also
 * stores the status name in SharedPreferences, so readStatus and the isLoading, isExpanding and
 * isSaving checks work from any context without binding to the service. A load puts its result in
 * the static current playlist; an expand reads that playlist, rebuilds it from four string-array
 * resources, stores the result back and can then save it. A cancel intent is acted on in
 * onStartCommand, before queueing, and marks the active loader and expander cancelled.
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
 * IntentService that loads, expands and saves playlists in the background and reports the
 * results as local broadcasts. The last known status is also kept in SharedPreferences.
 */
public class Audio433943_PlaylistManager extends IntentService {
	// Milliseconds in a day (default maximum age of a loaded Playlist)
	private static final long MILLISECS_IN_DAY = 1000L * 60L * 60L * 24L;

	// Keep reference to the last known PlaylistStatus (this is written to SharedPreferences so
	// we can track the status while the activity is in the background)
	private volatile PlaylistStatus status = PlaylistStatus.UNKNOWN;

	// Keep reference to playlist (loader & expander) for cancellations.
	private volatile Playlist.PlaylistLoader playlistLoader;
	private volatile Playlist.PlaylistExpander playlistExpander;

	/**
	 * Actions dispatched by onHandleIntent; ACTION_CANCEL is acted on in onStartCommand instead.
	 */
	private static final String ACTION_BASE = "com.bribera.laguindia.populer.Audio433943.PlaylistManager.action.";
	private static final String ACTION_LOAD = ACTION_BASE + "LOAD";
	private static final String ACTION_EXPAND = ACTION_BASE + "EXPAND";
	private static final String ACTION_SAVE = ACTION_BASE + "SAVE";
	private static final String ACTION_CANCEL = ACTION_BASE + "CANCEL";

	/**
	 * Returns the text that ACTION_BASE and BROADCAST_BASE begin with; EXTRA_BASE does not start
	 * with it.
	 */
	public static String getActionPrefix() {
		return "com.bribera.laguindia.populer.Audio433943.PlaylistManager.";
	}

	/**
	 * Extra keys use a different prefix from actions and broadcasts, so senders and receivers must
	 * use these constants rather than rebuild the strings.
	 */
	private static final String EXTRA_BASE = "com.bribera.laguindia.populer.PlaylistManager.extra.";
	private static final String EXTRA_FILENAME = EXTRA_BASE + "FILENAME";
	private static final String EXTRA_STATUS = EXTRA_BASE + "STATUS";
	private static final String EXTRA_MAX_AGE_MILLISECS = EXTRA_BASE + "MAX_AGE_MILLISECS";
	private static final String EXTRA_PLAYLIST_ID = EXTRA_BASE + "PLAYLIST_ID";

	/**
	 * Outcomes are sent through LocalBroadcastManager, so only receivers in this process see them;
	 * each also carries CATEGORY_DEFAULT.
	 */
	private static final String BROADCAST_BASE = "com.bribera.laguindia.populer.Audio433943.PlaylistManager.broadcast.";
	private static final String BROADCAST_PLAYLIST_LOADED = BROADCAST_BASE + "PLAYLIST_LOADED";
	private static final String BROADCAST_PLAYLIST_NOT_LOADED = BROADCAST_BASE + "PLAYLIST_NOT_LOADED";
	private static final String BROADCAST_PLAYLIST_SAVED = BROADCAST_BASE + "PLAYLIST_SAVED";
	private static final String BROADCAST_DONE_EXPANDING = BROADCAST_BASE + "PLAYLIST_EXPANDED";
	private static final String BROADCAST_ERROR = BROADCAST_BASE + "ERROR";

	/**
	 * SharedPreferences file holding the single "STATUS" entry, written by setStatus and read by
	 * readStatus.
	 */
	private static final String SHARED_PREFS_KEY = "com.bribera.laguindia.populer.Audio433943.PlaylistManager";

	/**
	 * Resource ids of the four string arrays read in the expand branch; each is read with a
	 * default of 0 when the extra is absent.
	 */
	private static final String EXTRA_FILES_RES_ID = EXTRA_BASE + "FILES_RES_ID";
	private static final String EXTRA_TITLES_RES_ID = EXTRA_BASE + "TITLES_RES_ID";
	private static final String EXTRA_DESCRIPTIONS_RES_ID = EXTRA_BASE + "DESCRIPTIONS_RES_ID";
	private static final String EXTRA_TRACK_TYPES_RES_ID = EXTRA_BASE + "TRACK_TYPES_RES_ID";
	private static final String EXTRA_SAVE_AFTER_EXPANDING = EXTRA_BASE + "SAVE_AFTER_EXPANDING";

	// Current playlist, shared with the activity
	private static Playlist currentPlaylist;

	// Set once a cancel is requested; load and expand results are then reported as cancelled.
	private volatile boolean cancelRequested;
	
    /**
     * Obtained in onCreate; every broadcast goes through it, so it must be set before
     * onHandleIntent runs.
     */
    private android.support.v4.content.LocalBroadcastManager localBroadcastManager;

    /**
     * IntentService uses this name for its worker thread.
     */
    public Audio433943_PlaylistManager() {
		super("Audio433943_PlaylistManager");
	}

	/**
	 * Returns null unless the header is current and the body is read. If open leaves the
	 * loader cancelled or in error, the status is not changed here and stays LOADING.
	 */
	private Playlist loadPlaylist(String filename, long maxPlaylistAgeMillisecs) {
		// Use PlaylistLoader to load last known Playlist
		playlistLoader = new Playlist.PlaylistLoader();
		Playlist playlist = null;
		if (playlistLoader != null) {
			try {
				// The time is taken before open, so the time spent reading the file does not count
				// toward the playlist's age.
				long nowMillisecs = System.currentTimeMillis();
				playlistLoader.open(this, filename);
				if (!playlistLoader.isCancelled()
						&& !playlistLoader.hasFailed()) {
					long playlistAge = nowMillisecs - playlistLoader.timestamp;
					// A max age of 0 or less turns the check off. Example: timestamp 1,000, now
					// 90,000,000 and max 86,400,000 give an age of 89,999,000, which is STALE; a
					// negative age, meaning a timestamp in the future, is also STALE. A stale
					// playlist returns null.
					if (maxPlaylistAgeMillisecs > 0l && (playlistAge < 0l || playlistAge > maxPlaylistAgeMillisecs)) {
						setStatus(PlaylistStatus.STALE);
					} else {
						// Only a current header gets its body read; the playlist goes to
						// AudioService.onPlaylistLoaded before onHandleIntent broadcasts it.
						playlist = playlistLoader.readPlaylist(this);
						setStatus(PlaylistStatus.FRESH);
						AudioService.onPlaylistLoaded(playlist);
					}
				}
			} catch (FileNotFoundException e) {
				// A missing file counts as NOT_FOUND rather than an error; onHandleIntent then
				// sends the not-loaded broadcast with this status.
				setStatus(PlaylistStatus.NOT_FOUND);
			} catch (IOException e) {
				e.printStackTrace();
				setStatus(PlaylistStatus.ERROR_LOADING);
			}
		}
		// return final playlist:
		return playlist;
	}

	static void setCurrentPlaylist(Playlist playlist) {
		currentPlaylist = playlist;
	}

	/**
	 * Rejects a null playlist or an empty filename with ERROR_SAVING and an error broadcast;
	 * otherwise writes through a loader built around the playlist and sends PLAYLIST_SAVED with
	 * the filename, or ERROR_SAVING on an IOException.
	 */
	private void savePlaylist(Playlist playlist, String filename) {
		if (playlist == null || filename == null || "".equals(filename)) {
			setStatus(PlaylistStatus.ERROR_SAVING);
			broadcastError(filename, null);
			return;
		}

		// SAVING is set before the write so that onDestroy leaves this loader alone instead of
		// marking it cancelled mid-save.
		setStatus(PlaylistStatus.SAVING);
		// New PlaylistLoader so they won't cancel each other:
		playlistLoader = new Playlist.PlaylistLoader(playlist);
		if (playlistLoader != null) {
			try {
				playlistLoader.save(this, filename);
				setStatus(PlaylistStatus.SAVED);
				Intent playlistSavedBroadcast = new Intent();
				playlistSavedBroadcast.setAction(BROADCAST_PLAYLIST_SAVED);
				playlistSavedBroadcast.addCategory(Intent.CATEGORY_DEFAULT);
				playlistSavedBroadcast.putExtra(EXTRA_FILENAME, filename);
				localBroadcastManager.sendBroadcast(playlistSavedBroadcast);
			} catch (IOException e1) {
				e1.printStackTrace();
				setStatus(PlaylistStatus.ERROR_SAVING);
				broadcastError(filename, null);
			}
		}
	}

	/**
	 * The field feeds broadcastError and the not-loaded broadcast; the preference copy feeds
	 * readStatus. commit writes synchronously on the worker thread, so a readStatus call made
	 * afterwards sees the new value.
	 */
	private void setStatus(PlaylistStatus newStatus) {
		this.status = newStatus;
		// Write out to SharedPrefs so you can persist status between activity and service
		SharedPreferences preferences = getSharedPreferences(SHARED_PREFS_KEY, 0);
		if (preferences != null) {
			SharedPreferences.Editor editor = preferences.edit();
			if (editor != null) {
				editor.putString("STATUS", newStatus.name());
				editor.commit();
			}
		}
	}

	/**
	 * Sends the current status name, so setStatus must run first to say which failure occurred;
	 * filename and playlist id are added only when non-null.
	 */
	private void broadcastError(String filename, String playlistId) {
		Intent errorBroadcast = new Intent();
		errorBroadcast.setAction(BROADCAST_ERROR);
		errorBroadcast.addCategory(Intent.CATEGORY_DEFAULT);
		errorBroadcast.putExtra(EXTRA_STATUS, status.name());
		if (filename != null) {
			errorBroadcast.putExtra(EXTRA_FILENAME, filename);
		}
		if (playlistId != null) {
			errorBroadcast.putExtra(EXTRA_PLAYLIST_ID, playlistId);
		}
		localBroadcastManager.sendBroadcast(errorBroadcast);
	}
	
	/**
	 * Builds an explicit intent for this service; the max age of 0 turns off the staleness check
	 * in loadPlaylist, so a saved playlist of any age is accepted.
	 */
	static Intent createLoadIntent(Context context, String filename) {
		Intent result = new Intent(ACTION_LOAD, null, context, Audio433943_PlaylistManager.class);
		// Pass the file name that the selected playlist is stored in:
		result.putExtra(EXTRA_FILENAME, filename);
		result.putExtra(EXTRA_MAX_AGE_MILLISECS, 0L);
		return result;
	}

	static Playlist getCurrentPlaylist() {
		return currentPlaylist;
	}

	static boolean isExpanding(ContextWrapper context) {
		PlaylistStatus oldStatus = Audio433943_PlaylistManager.readStatus(context);
		return oldStatus == PlaylistStatus.EXPANDING;
	}

	/**
	 * EXPANDING makes both isLoading and isSaving return true.
	 */
	static boolean isLoading(ContextWrapper context) {
		PlaylistStatus oldStatus = Audio433943_PlaylistManager.readStatus(context);
		return oldStatus == PlaylistStatus.LOADING ||
			oldStatus == PlaylistStatus.EXPANDING;
	}

	static boolean isSaving(ContextWrapper context) {
		PlaylistStatus oldStatus = Audio433943_PlaylistManager.readStatus(context);
		return oldStatus == PlaylistStatus.SAVING ||
			oldStatus == PlaylistStatus.EXPANDING;
	}

	/**
	 * Reads the status from preferences, so it works from any ContextWrapper in the app and
	 * returns UNKNOWN when no status was ever stored. valueOf throws if the stored name matches no
	 * PlaylistStatus constant.
	 */
	static PlaylistStatus readStatus(ContextWrapper context) {
		PlaylistStatus result = PlaylistStatus.UNKNOWN;
		SharedPreferences preferences = context.getSharedPreferences(SHARED_PREFS_KEY, 0);
		if (preferences != null && preferences.contains("STATUS")) {
			result = PlaylistStatus.valueOf(preferences.getString("STATUS", PlaylistStatus.UNKNOWN.name()));
		}
		return result;
	}

    @Override
    public void onCreate() {
    	super.onCreate();
		localBroadcastManager = android.support.v4.content.LocalBroadcastManager.getInstance(this);
    }
    
	/**
	 * A loader that is still pending or running is set to CANCELLED directly, except while the
	 * status is SAVING so that a write in progress is left alone; a pending or running expander is
	 * cancelled.
	 */
	@Override
	public void onDestroy() {
		// Set playlist object states to cancelled if loader is still running in background
		if (this.status != PlaylistStatus.SAVING && playlistLoader != null &&
				(playlistLoader.isPending() || playlistLoader.isRunning())) {
			playlistLoader.state = Playlist.PlaylistLoader.LoaderState.CANCELLED;
		}
		if (playlistExpander != null &&
				(playlistExpander.isRunning() || playlistExpander.isPending())) {
			playlistExpander.cancel();
		}
		super.onDestroy();
	}

	@Override
	protected void onHandleIntent(Intent intent) {
		if (intent != null) {
			final String action = intent.getAction();
			if (ACTION_LOAD.equals(action)) {
				// Status becomes LOADING before the filename is checked, so isLoading reports the
				// request at once.
				setStatus(PlaylistStatus.LOADING);
				final String filename = intent.getStringExtra(EXTRA_FILENAME);
				// Without this extra, playlists older than one day count as stale.
				final long maxAgeMillisecs = intent.getLongExtra(EXTRA_MAX_AGE_MILLISECS, MILLISECS_IN_DAY);
				if (filename == null || "".equals(filename)) {
					setStatus(PlaylistStatus.ERROR_LOADING);
					broadcastError(filename, null);
					return;
				}
				Playlist playlist = loadPlaylist(filename, maxAgeMillisecs);
				// Any cancel (the flag from onStartCommand, a cancelled loader, or a cancelled
				// expander left from an earlier expand) turns the outcome into CANCELLED_LOADING,
				// even if a playlist was read and already handed to AudioService.
				if (cancelRequested ||
						(playlistLoader != null && playlistLoader.isCancelled())
						|| (playlistExpander != null && playlistExpander.isCancelled())) {
					// Report cancelled status instead
					setStatus(PlaylistStatus.CANCELLED_LOADING);
					broadcastError(filename, null);
				} else if (playlist != null) {
					if (playlist != null) {
						Intent playlistLoadedBroadcast = new Intent();
						playlistLoadedBroadcast.setAction(BROADCAST_PLAYLIST_LOADED);
						playlistLoadedBroadcast.addCategory(Intent.CATEGORY_DEFAULT);
						// The static playlist is set before the broadcast, so receivers can fetch
						// it with getCurrentPlaylist.
						setCurrentPlaylist(playlist);
						playlistLoadedBroadcast.putExtra(EXTRA_FILENAME, filename);
						playlistLoadedBroadcast.putExtra(EXTRA_PLAYLIST_ID, playlist.id);
						localBroadcastManager.sendBroadcast(playlistLoadedBroadcast);
					}
				} else {
					// A null result without a cancel leaves a status such as STALE, NOT_FOUND,
					// ERROR_LOADING, or LOADING when open left the loader failed; receivers read
					// it from EXTRA_STATUS.
					Intent notLoadedBroadcast = new Intent();
					notLoadedBroadcast.setAction(BROADCAST_PLAYLIST_NOT_LOADED);
					notLoadedBroadcast.addCategory(Intent.CATEGORY_DEFAULT);
					notLoadedBroadcast.putExtra(EXTRA_STATUS, status.name());
					notLoadedBroadcast.putExtra(EXTRA_FILENAME, filename);
					localBroadcastManager.sendBroadcast(notLoadedBroadcast);
				}
			} else if (ACTION_EXPAND.equals(action)) {
				setStatus(PlaylistStatus.EXPANDING);
				// Expansion starts from the playlist left by the last load or expand; without one
				// it ends with ERROR_EXPANDING and an error broadcast that carries no id.
				Playlist sourcePlaylist = getCurrentPlaylist();
				if (sourcePlaylist != null) {
					String playlistId = sourcePlaylist.id;
					final int filesResId = intent.getIntExtra(EXTRA_FILES_RES_ID, 0);
					final int titlesResId = intent.getIntExtra(EXTRA_TITLES_RES_ID, 0);
					final int descriptionsResId = intent.getIntExtra(EXTRA_DESCRIPTIONS_RES_ID, 0);
					final int trackTypesResId = intent.getIntExtra(EXTRA_TRACK_TYPES_RES_ID, 0);
					final String filename = intent.getStringExtra(EXTRA_FILENAME);
					// An empty filename turns off the follow-up save; a missing filename passes
					// this test and is then rejected by savePlaylist with ERROR_SAVING.
					final boolean saveAfterSuccessfullyExpanding =
						!"".equals(filename) &&
						intent.getBooleanExtra(EXTRA_SAVE_AFTER_EXPANDING, false);
					Playlist playlist;
					// A cancel that arrived before expansion begins stops here with
					// CANCELLED_EXPANDING.
					if (cancelRequested) {
						setStatus(PlaylistStatus.CANCELLED_EXPANDING);
						broadcastError(null, sourcePlaylist.id);
						return;
					} else if (sourcePlaylist != null) {
						Resources resources = getResources();
						if (resources != null) {
							// Expand the playlist from the string array resources.
							playlistExpander = new Playlist.PlaylistExpander(sourcePlaylist.id, sourcePlaylist.title);
							if (playlistExpander != null) {
								String[] files = resources.getStringArray(filesResId);
								String[] titles = resources.getStringArray(titlesResId);
								String[] descriptions = resources.getStringArray(descriptionsResId);
								String[] trackTypes = resources.getStringArray(trackTypesResId);
								// Metadata that the constructor does not take is copied from the
								// source before expand and build.
								Playlist.PlaylistExpander expander = playlistExpander;
								expander.description = sourcePlaylist.description;
								expander.website = sourcePlaylist.website;
								expander.imageUrl = sourcePlaylist.imageUrl;
								expander.author = sourcePlaylist.author;
								playlist = expander
									.expand(files, titles, descriptions, trackTypes)
									.build();
							} else {
								playlist = null;
							}
						} else {
							playlist = null;
						}
					} else {
						playlist = null;
					}
	
					// A cancel seen after expanding wins over a built playlist, which is then
					// dropped without replacing the current one.
					if (playlistExpander != null && playlistExpander.isCancelled()) {
						// Report cancelled status instead:
						setStatus(PlaylistStatus.CANCELLED_EXPANDING);
						broadcastError(null, playlistId);
						return;
					} else if (playlist != null) {			
						setStatus(PlaylistStatus.EXPANDED);
						// AudioService is told first, then the static playlist is replaced and
						// PLAYLIST_EXPANDED is sent with its id.
						AudioService.onPlaylistExpanded(playlist);
						if (playlist != null) {
							Intent playlistExpandedBroadcast = new Intent();
							playlistExpandedBroadcast.setAction(BROADCAST_DONE_EXPANDING);
							playlistExpandedBroadcast.addCategory(Intent.CATEGORY_DEFAULT);
							setCurrentPlaylist(playlist);
							playlistExpandedBroadcast.putExtra(EXTRA_PLAYLIST_ID, playlist.id);
							localBroadcastManager.sendBroadcast(playlistExpandedBroadcast);
						}
						// The save runs on the same worker thread after the broadcast, so
						// receivers see EXPANDED reported before SAVED or ERROR_SAVING.
						if (saveAfterSuccessfullyExpanding) {
							// This will overwrite status
							savePlaylist(playlist, filename);
						}
					} else {
						setStatus(PlaylistStatus.ERROR_EXPANDING);
						broadcastError(null, playlistId);
					}
				} else {
					setStatus(PlaylistStatus.ERROR_EXPANDING);
					broadcastError(null, null);
				}
			} else if (ACTION_SAVE.equals(action)) {
				// Saves whatever the last load or expand left as the current playlist; a null
				// playlist or filename yields ERROR_SAVING.
				setStatus(PlaylistStatus.SAVING);
				Playlist savePlaylist = getCurrentPlaylist();
				String saveFilename = intent.getStringExtra(EXTRA_FILENAME);
				savePlaylist(savePlaylist, saveFilename);
			} else if (ACTION_CANCEL.equals(action)) {
				// No-op - handled by onStartCommand().
			}
		}
	}

	/**
	 * Runs on the main thread when the intent arrives, ahead of the worker queue, so a cancel can
	 * reach work already running in onHandleIntent; other actions go straight to super, which
	 * queues them.
	 */
	@Override
    public int onStartCommand(Intent intent, int flags, int startId) {
		if (intent != null) {
			final String action = intent.getAction();
			if (ACTION_CANCEL.equals(action)) {
				// The cancelled flag stays set for the rest of this service instance.
				cancelRequested = true;
				// Cancel load if needed
				if (playlistLoader != null) {
					playlistLoader.state = Playlist.PlaylistLoader.LoaderState.CANCELLED;
				}
				// Cancel expand if needed
				if (playlistExpander != null) {
					playlistExpander.cancel();
				}
				// Stop the service after cancelling:
				stopSelf();
			}
		}
		// Cancel intents are still passed on and queued, and onHandleIntent ignores them.
		return super.onStartCommand(intent, flags, startId);
	}
}
