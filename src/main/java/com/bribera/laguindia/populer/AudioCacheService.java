/*
 * Keeps an in-memory map of cached audio downloads and coordinates worker services around it:
 * FileDownloader fetches files, AudioCacheLoader and AudioCacheSaver read and write the map as a
 * named file, and AudioCacheUpdater records finished downloads in a cache file that is no longer
 * current. The workers report back through local broadcasts to four inner receivers registered in
 * onCreate; these update the map, the pending-URI set and the active-download counter, then
 * re-broadcast AudioCache events to the app. Maps are shared with the worker services by filename
 * through a static registry. Each started download raises the counter and keeps the service in the
 * foreground; when it falls back to zero, changed data is saved and the notification is removed.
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
import android.content.SharedPreferences;
import android.os.Build;
import android.os.IBinder;
import android.support.v4.app.NotificationCompat;
import android.support.v4.content.ContextCompat;
import android.support.v4.content.LocalBroadcastManager;
import android.support.v4.util.ArraySet;

import java.io.File;
import java.util.ArrayList;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.ConcurrentHashMap;

/**
 * Serves CacheRequest callers, whether bound or started by intent, by delegating to the map for
 * currentFilename. After onDestroy cacheMap is null, so those methods then return empty defaults.
 */
public class AudioCacheService extends Service implements CacheRequest {

	/**
	 * Process-wide registry from cache filename to map, created lazily on first registration.
	 * Being static, it outlives any one service instance.
	 */
	private static Map<String, AudioCacheMap> GLOBAL_CACHE_MAP;

	/**
	 * Registering a null map removes the entry for that name. A null or empty filename is ignored,
	 * so no entry is ever keyed by "".
	 */
	public static void registerCache(String filename, AudioCacheMap cacheMap) {
		if (filename != null && filename.length() > 0) {
			if (GLOBAL_CACHE_MAP == null) {
				GLOBAL_CACHE_MAP = new ConcurrentHashMap<>();
			}
			if (GLOBAL_CACHE_MAP != null) {
				if (cacheMap != null)
					GLOBAL_CACHE_MAP.put(filename, cacheMap);
				else
					GLOBAL_CACHE_MAP.remove(filename);
			}
		}
	}

	/**
	 * Returns null when the registry does not exist yet, when the name is null or empty, or when
	 * nothing is registered under that name.
	 */
	public static AudioCacheMap lookupCache(String filename) {
		if (filename != null && filename.length() > 0 && GLOBAL_CACHE_MAP != null) {
			return GLOBAL_CACHE_MAP.get(filename);
		}
		return null;
	}

	/**
	 * Handles AudioCacheUpdater results keyed by download URI. SAVED fires any autoplay intent,
	 * then re-broadcasts DOWNLOADED whether or not the URI was pending here. CANCELLED and ERROR
	 * only release the pending entry and the counter.
	 */
	public class AudioCacheUpdaterReceiver extends BroadcastReceiver {
		@Override public void onReceive(Context context, Intent intent) {
			String action = intent.getAction();
			if ("com.bribera.laguindia.populer.AudioCacheUpdater.broadcast.SAVED".equals(action)) {
				String key = intent.getStringExtra("com.bribera.laguindia.populer.extra.KEY");
				if (key != null && key.length() > 0) {
					String path = intent.getStringExtra("com.bribera.laguindia.populer.extra.PATH");

					// Autoplay is handled before the pending check, so it fires even for URIs this
					// service was not tracking.
					boolean autoPlay = intent.getBooleanExtra("com.bribera.laguindia.populer.extra.AUTOPLAY", false);
					if (autoPlay) {
						PendingIntent autoPlayIntent = intent.getParcelableExtra("com.bribera.laguindia.populer.extra.AUTOPLAY_INTENT");
						if (autoPlayIntent != null) {
							try {
								// If the sender has cancelled the PendingIntent, the exception is
								// swallowed and nothing is started.
								autoPlayIntent.send();
							} catch (PendingIntent.CanceledException ex) {
							}
						}
					}

					if (isPending(key)) {
						if (pendingDownloads != null) {
							pendingDownloads.remove(key);
							// An empty set is dropped back to null; isPending treats null as
							// "nothing pending".
							if (pendingDownloads.isEmpty())
								pendingDownloads = null;
						}

						broadcastDownloaded(key, path);
						// This matches the increment in startDownload. The value is clamped at
						// zero, and at zero any unsaved changes are written before
						// stopForeground(true) removes the notification.
						--activeDownloads;
						if (activeDownloads <= 0) {
							activeDownloads = 0;
							saveIfChanged();
							stopForeground(true);
						}
					} else {
						broadcastDownloaded(key, path);
					}
				}
			} else if ("com.bribera.laguindia.populer.AudioCacheUpdater.broadcast.CANCELLED".equals(action)) {
				String key = intent.getStringExtra("com.bribera.laguindia.populer.extra.KEY");
				if (key != null && key.length() > 0) {
					if (isPending(key)) {
						if (pendingDownloads != null) {
							pendingDownloads.remove(key);
							if (pendingDownloads.isEmpty())
								pendingDownloads = null;
						}
						--activeDownloads;
						if (activeDownloads <= 0) {
							activeDownloads = 0;
							saveIfChanged();
							stopForeground(true);
						}
					}
				}
			} else if ("com.bribera.laguindia.populer.AudioCacheUpdater.broadcast.ERROR".equals(action)) {
				String key = intent.getStringExtra("com.bribera.laguindia.populer.extra.KEY");
				if (key != null && key.length() > 0) {
					if (isPending(key)) {
						if (pendingDownloads != null) {
							pendingDownloads.remove(key);
							if (pendingDownloads.isEmpty())
								pendingDownloads = null;
						}
						--activeDownloads;
						if (activeDownloads <= 0) {
							activeDownloads = 0;
							saveIfChanged();
							stopForeground(true);
						}
					}
				}
			}
		}
	}

	// Receives AudioCacheUpdater broadcasts.
	private AudioCacheUpdaterReceiver updaterReceiver;

	/**
	 * Stamped by statusForwarder on every item status change and after a load; hasUnsavedChanges
	 * compares it with lastSaveTime.
	 */
	private long lastChangeTime;

	/**
	 * Set only when the saver confirms SAVED for the file named in savingFilename.
	 */
	private long lastSaveTime;

	/**
	 * Names the file the active cacheMap belongs to. It stays "" until setCurrentFile picks a
	 * file, and saves of "" are refused by startSaver.
	 */
	private String currentFilename = "";

	/**
	 * Names the save in flight, or holds "" when none is running. It is null until onCreate sets
	 * it. startSaver refuses a second save of the same name while this is set.
	 */
	private String savingFilename;

	/**
	 * Names the load in flight. loadFile will not start a second load of the same name until a
	 * loader result clears this field.
	 */
	private String loadingFilename;

	/**
	 * When non-empty, the saver receiver loads this file as soon as the running save ends,
	 * whatever the outcome, and then clears it.
	 */
	private String pendingFilename = "";

	// Set of tracked download URIs.
	private Set<String> pendingDownloads;

	/**
	 * Obtained in onCreate; used to post download progress under the foreground notification's id.
	 */
	private NotificationManager notificationManager;

	/**
	 * Built lazily and reused, so progress updates change only the text and bar of the same
	 * notification.
	 */
	private NotificationCompat.Builder notificationBuilder;

	/**
	 * Starts a save of the current file only when something changed after the last confirmed save.
	 * startSaver then also drops the request if the name is empty or the same save is already
	 * running.
	 */
	private void saveIfChanged() {
		if (hasUnsavedChanges()) {
			startSaver(currentFilename, cacheMap);
		}
	}

	/**
	 * Installed on every map this service creates or adopts, so deletions made by a map turn into
	 * DELETED broadcasts, or into ERROR broadcasts carrying a localized message.
	 */
	private AudioCacheMap.CacheDeleteListener deleteListener = new AudioCacheMap.CacheDeleteListener() {
		@Override public final void onFileDeleted(String fromUri, String toPath, boolean success) {
			if (success) {
				broadcastDeleted(fromUri, toPath);
			} else {
				broadcastErrorMessage(fromUri, getString(R.string.unable_to_delete_file, toPath));
			}
		}
	};

	/**
	 * Records "notfound_<filename>" = true in the private "AudioCacheService" preferences, and
	 * mergeCacheFile reads the same key to skip that file. apply() writes asynchronously, but the
	 * in-memory preferences are updated at once.
	 */
	private static void markNotFound(Context context, final String filename) {
		if (filename != null && filename.length() > 0) {
			SharedPreferences preferences = context.getSharedPreferences("AudioCacheService", MODE_PRIVATE);
			if (preferences != null) {
				SharedPreferences.Editor editor = preferences.edit();
				if (editor != null) {
					editor.putBoolean("notfound_" + filename, true);
					editor.apply();
				}
			}
		}
	}

	// Starts the background task for saving cache data to a file
	private void startSaver(String filename, AudioCacheMap cacheMap) {
		// A save of a file already being saved is dropped, not queued. For example, if "a" is
		// saving and saveIfChanged asks for "a" again before SAVED arrives, nothing is started.
		if (filename != null && filename.length() > 0 && cacheMap != null && !filename.equals(savingFilename)) {

			Intent intent = new Intent(this, AudioCacheSaver.class);

			// The map is registered before the saver starts, so the saver can find it by filename,
			// since only the name travels in the Intent.
			registerCache(filename, cacheMap);

			// Put the filename of the cache data file into the Intent
			intent.putExtra(
				"com.bribera.laguindia.populer.extra.FILENAME",
				filename
			);
			// Marked before the start call so that a re-entrant request for the same file is
			// refused at once.
			savingFilename = filename;
			// On Android 8 and later a service started this way must call startForeground soon
			// after it starts, or the system stops the app.
			ContextCompat.startForegroundService(this, intent);
		}
	}

	// Receives AudioCacheLoader broadcasts.
	private AudioCacheLoaderReceiver loaderReceiver;
	/**
	 * Handles AudioCacheLoader results. A normal LOADED result is applied only while its file is
	 * still current. A MERGE_AND_DELETE result folds another file's entries into the current map
	 * and then removes that file.
	 */
	public class AudioCacheLoaderReceiver extends BroadcastReceiver {
		@Override public void onReceive(Context context, Intent intent) {
			String action = intent.getAction();
			if ("com.bribera.laguindia.populer.AudioCacheLoader.broadcast.LOADED".equals(action)) {
				String filename = intent.getStringExtra("com.bribera.laguindia.populer.extra.FILENAME");
				if (filename != null && filename.length() > 0) {
					boolean mergeAndDelete = intent.getBooleanExtra("com.bribera.laguindia.populer.extra.MERGE_AND_DELETE", false);
					if (!mergeAndDelete) {
						if (filename.equals(currentFilename)) {
							// switchCache runs while loadingFilename still names this file. If no
							// map is registered under the name, its own loadFile call therefore
							// sees the same name and starts no second load.
							switchCache(filename, true);

							if (filename.equals(pendingFilename))
								pendingFilename = "";

							// Marks the merged result as changed, so the next saveIfChanged writes
							// it back.
							lastChangeTime = System.currentTimeMillis();

							broadcastLoaded(filename);
							loadingFilename = "";
						}
					} else {
						// The loaded map absorbs the entries of the current map and replaces it
						// under currentFilename. The source file is then deleted in the
						// background, marked as not found, and dropped from the registry.
						boolean success = false;
						// Merging the current file into itself is refused. In that case success
						// stays false and no LOADED broadcast is sent.
						if (filename.length() > 0 && !filename.equals(currentFilename)) {
							AudioCacheMap loadedCacheMap = lookupCache(filename);
							if (loadedCacheMap != null) {
								loadedCacheMap.deleteListener = deleteListener;
								loadedCacheMap.statusCallback = statusForwarder;
								// Entries flow from the current map into the loaded one. The
								// identity check avoids merging a map into itself.
								if (loadedCacheMap != cacheMap && cacheMap != null) {
									loadedCacheMap.merge(cacheMap);
								}
								cacheMap = loadedCacheMap;

								// Registers the adopted map under the current name, so later saves
								// of currentFilename write the merged data.
								registerCache(currentFilename, cacheMap);

								// getFileStreamPath resolves the name inside the app's private
								// files directory, where openFileOutput writes.
								File file = getFileStreamPath(filename);
								String path = file.getAbsolutePath();
								if (file.exists()) {
									// The delete result is ignored; markNotFound below already
									// keeps later merges from retrying this file.
									FileDeleteTask task = new FileDeleteTask(new FileDeleteTask.FileDeleteCallback() {
										@Override public final void onDeleted(boolean success) {
										}
									});
									task.execute(path);
								}

								markNotFound(AudioCacheService.this, filename);

								if (filename.length() > 0 && GLOBAL_CACHE_MAP != null) {
									GLOBAL_CACHE_MAP.remove(filename);
								}
								success = true;
							}
						}
						// The broadcast carries the merged-in filename, not currentFilename.
						if (success) {
							lastChangeTime = System.currentTimeMillis();
							broadcastLoaded(filename);
						}
					}
				}
			} else if ("com.bribera.laguindia.populer.AudioCacheLoader.broadcast.CANCELLED".equals(action)) {
				// Only a cancellation of the load in flight is passed on. Stale results for other
				// names are ignored.
				String filename = intent.getStringExtra("com.bribera.laguindia.populer.extra.FILENAME");
				if (filename != null && filename.equals(loadingFilename)) {
					broadcastCancelled(filename);
					loadingFilename = "";
				}
			} else if ("com.bribera.laguindia.populer.AudioCacheLoader.broadcast.FILE_NOT_FOUND".equals(action)) {
				// For a normal load this becomes an error broadcast. For a merge the file is
				// recorded as missing, so mergeCacheFile will not ask for it again.
				String filename = intent.getStringExtra("com.bribera.laguindia.populer.extra.FILENAME");
				boolean mergeAndDelete = intent.getBooleanExtra("com.bribera.laguindia.populer.extra.MERGE_AND_DELETE", false);
				if (!mergeAndDelete) {
					if (filename != null && filename.equals(loadingFilename)) {
						broadcastError();
						loadingFilename = "";
					}
				} else {
					// filename may be null here; markNotFound ignores null and empty names.
					markNotFound(AudioCacheService.this, filename);
				}
			} else if ("com.bribera.laguindia.populer.AudioCacheLoader.broadcast.ERROR".equals(action)) {
				// A merge that fails with ERROR is not marked as missing, so a later
				// mergeCacheFile call tries the file again.
				String filename = intent.getStringExtra("com.bribera.laguindia.populer.extra.FILENAME");
				boolean mergeAndDelete = intent.getBooleanExtra("com.bribera.laguindia.populer.extra.MERGE_AND_DELETE", false);
				if (!mergeAndDelete) {
					if (filename != null && filename.equals(loadingFilename)) {
						broadcastError();
						loadingFilename = "";
					}
				}
			}
		}
	}

	// Receives AudioCacheSaver broadcasts.
	private AudioCacheSaverReceiver saverReceiver;
	/**
	 * Each of the three outcomes is accepted only for the file named in savingFilename. Each one
	 * clears that field and then starts any deferred load; only SAVED moves lastSaveTime forward.
	 */
	public class AudioCacheSaverReceiver extends BroadcastReceiver {
		@Override public void onReceive(Context context, Intent intent) {
			String action = intent.getAction();
			if ("com.bribera.laguindia.populer.AudioCacheSaver.broadcast.SAVED".equals(action)) {
				String filename = intent.getStringExtra("com.bribera.laguindia.populer.extra.FILENAME");
				if (filename != null && filename.equals(savingFilename)) {
					// hasUnsavedChanges now returns false until the next status change or load
					// stamps lastChangeTime.
					lastSaveTime = System.currentTimeMillis();

					broadcastSaved(filename);

					// Cleared before loadFile so that a save started by the deferred load's
					// follow-up is not refused as a duplicate.
					savingFilename = "";
					if (pendingFilename != null && pendingFilename.length() > 0) {
						loadFile(pendingFilename);
						pendingFilename = "";
					}
				}
			} else if ("com.bribera.laguindia.populer.AudioCacheSaver.broadcast.CANCELLED".equals(action)) {
				String filename = intent.getStringExtra("com.bribera.laguindia.populer.extra.FILENAME");
				if (filename != null && filename.equals(savingFilename)) {
					broadcastCancelled(filename);

					savingFilename = "";
					if (pendingFilename != null && pendingFilename.length() > 0) {
						loadFile(pendingFilename);
						pendingFilename = "";
					}
				}
			} else if ("com.bribera.laguindia.populer.AudioCacheSaver.broadcast.ERROR".equals(action)) {
				String filename = intent.getStringExtra("com.bribera.laguindia.populer.extra.FILENAME");
				if (filename != null && filename.equals(savingFilename)) {
					broadcastError();

					savingFilename = "";
					if (pendingFilename != null && pendingFilename.length() > 0) {
						loadFile(pendingFilename);
						pendingFilename = "";
					}
				}
			}
		}
	}

	/**
	 * Makes filename the current file. If a map is already registered under the name, it is
	 * adopted. Otherwise a fresh map is created, registered and filled by a load. With merge true,
	 * the outgoing map's entries are merged into the incoming one, so setCurrentFile("b") from ""
	 * carries earlier entries into "b".
	 */
	private void switchCache(String filename, boolean merge) {
		AudioCacheMap loadedCacheMap = lookupCache(filename);
		if (loadedCacheMap == null) {
			// No map registered for this file yet: start with an empty one and load the file.
			AudioCacheMap previousCacheMap = cacheMap;
			// The new map starts empty and keeps the delete listener. A merge copies the previous
			// entries into it before the loader fills it from the file.
			cacheMap = new AudioCacheMap(deleteListener);
			cacheMap.statusCallback = statusForwarder;
			if (merge && previousCacheMap != null) {
				cacheMap.merge(previousCacheMap);
			}
			// Registration comes before loadFile, so the loader finds this map under the filename.
			registerCache(filename, cacheMap);
			loadFile(filename);
		} else {
			loadedCacheMap.deleteListener = deleteListener;
			loadedCacheMap.statusCallback = statusForwarder;
			if (merge && cacheMap != null && loadedCacheMap != cacheMap) {
				loadedCacheMap.merge(cacheMap);
			}
			cacheMap = loadedCacheMap;
		}
		// Updated only after cacheMap has been replaced, in both branches.
		currentFilename = filename;
	}

	/**
	 * The comparison is strict: both timestamps start at 0, so a fresh service reports no unsaved
	 * changes.
	 */
	private boolean hasUnsavedChanges() {
		return lastChangeTime > lastSaveTime;
	}

	/**
	 * The "audio_cache" channel id must match the channel onCreate creates on Android 8 and later.
	 * Title, icon and ongoing flag are set once; callers change only the text and progress.
	 */
	private NotificationCompat.Builder getNotificationBuilder() {
		if (notificationBuilder == null) {
			notificationBuilder = new NotificationCompat.Builder(getApplicationContext(), "audio_cache")
				.setContentTitle(getString(R.string.status_downloading))
				.setCategory(NotificationCompat.CATEGORY_SERVICE)
				.setSmallIcon(android.R.drawable.stat_sys_download)
				.setTicker("")
				.setOnlyAlertOnce(true)
				.setOngoing(true)
				.setShowWhen(false);
		}
		return notificationBuilder;
	}

	// Loads a saved cache map file into memory.
	final void loadFile(String filename) {
		if (filename != null && filename.length() > 0 && !filename.equals(loadingFilename)) {
			// Sets an Intent to load data.
			Intent intent = new Intent(this, AudioCacheLoader.class);
			intent.putExtra("com.bribera.laguindia.populer.extra.FILENAME", filename);
			loadingFilename = filename;
			startService(intent);

			if (filename.equals(pendingFilename))
				pendingFilename = "";
		}
	}

	/**
	 * Always saves the current map, under whatever name is given.
	 */
	private void saveCache(String filename) {
		startSaver(filename, cacheMap);
	}

	/**
	 * The set is created on first use. ArraySet ignores duplicates, so a URI tracked both by
	 * startDownload and by the DOWNLOADING broadcast appears once.
	 */
	private void trackPending(String fromUri) {
		if (pendingDownloads == null)
			pendingDownloads = new ArraySet<>();
		pendingDownloads.add(fromUri);
	}

	/**
	 * Counts downloads that hold the service in the foreground. Every decrement clamps it at 0, so
	 * extra completions cannot drive it negative.
	 */
	private int activeDownloads;

	/**
	 * When non-null, this also receives every status change, after the broadcast has been sent.
	 */
	private CacheRequest.StatusCallback statusListener;

	/**
	 * Set as the statusCallback of each map in use. Every item change stamps lastChangeTime, which
	 * makes hasUnsavedChanges true, and is broadcast as STATUS_CHANGE carrying the state's enum
	 * name.
	 */
	private CacheRequest.StatusCallback statusForwarder = new CacheRequest.StatusCallback() {
		@Override public final void onStatusChanged(String filename, CacheItem.CacheState state) {
			lastChangeTime = System.currentTimeMillis();

			Intent intent = new Intent();
			intent.setAction("com.bribera.laguindia.populer.AudioCache.broadcast.STATUS_CHANGE");
			intent.addCategory(Intent.CATEGORY_DEFAULT);
			intent.putExtra("com.bribera.laguindia.populer.extra.STATUS", state.name());
			intent.putExtra("com.bribera.laguindia.populer.extra.FILE", filename);
			broadcastManager.sendBroadcast(intent);

			// Read once into a local, so the null check and the call use the same reference.
			CacheRequest.StatusCallback listener = statusListener;
			if (listener != null) {
				listener.onStatusChanged(filename, state);
			}
		}
	};

	/**
	 * Field initializers run in textual order, so deleteListener and statusForwarder, declared
	 * above, are already set here. The status callback is attached in onCreate, and the field
	 * becomes null in onDestroy.
	 */
	AudioCacheMap cacheMap = new AudioCacheMap(deleteListener);

	/**
	 * Assigned in onCreate; every broadcast helper needs it before it can be used.
	 */
	LocalBroadcastManager broadcastManager;

	/**
	 * Handles FileDownloader broadcasts. merge is true when the download was started for the file
	 * that is current now. Events are otherwise acted on only for URIs the current map already
	 * tracks. Each action has its own if, and only one can match a given intent.
	 */
	public class FileDownloaderReceiver extends BroadcastReceiver {
		@Override public void onReceive(Context context, Intent intent) {
			boolean merge = false;
			String action = intent.getAction();
			String filename = intent.getStringExtra("com.bribera.laguindia.populer.extra.AUDIO_CACHE_FILENAME");
			if (filename != null && filename.equals(currentFilename)) {
				merge = true;
			}

			if ("com.bribera.laguindia.populer.FileDownloader.broadcast.DOWNLOADING".equals(action)) {
				String fromUri = intent.getStringExtra("com.bribera.laguindia.populer.extra.FROM_URI");
				if (fromUri != null && fromUri.length() > 0 && (merge || cacheMap.isTracked(fromUri))) {
					String toPath = intent.getStringExtra("com.bribera.laguindia.populer.extra.TO_PATH");
					// Marks the item as downloading and records it as pending, even when this
					// instance did not start the download.
					cacheMap.setState(fromUri, CacheItem.CacheState.DOWNLOADING);
					trackPending(fromUri);
					broadcastDownloading(fromUri, toPath);
				}
			}

			if ("com.bribera.laguindia.populer.FileDownloader.broadcast.DOWNLOADED".equals(action)) {
				String fromUri = intent.getStringExtra("com.bribera.laguindia.populer.extra.FROM_URI");
				if (fromUri != null && fromUri.length() > 0) {
					// Both flags are set, so isCached and the READY shortcut in startDownload can
					// later find the file.
					if (merge || cacheMap.isTracked(fromUri)) {
						String toPath = intent.getStringExtra("com.bribera.laguindia.populer.extra.TO_PATH");
						cacheMap.setDownloaded(fromUri, true);
						cacheMap.setState(fromUri, CacheItem.CacheState.DOWNLOADED);

						boolean autoPlay = intent.getBooleanExtra("com.bribera.laguindia.populer.extra.AUTOPLAY", false);
						if (autoPlay) {
							PendingIntent autoPlayIntent = intent.getParcelableExtra("com.bribera.laguindia.populer.extra.AUTOPLAY_INTENT");
							if (autoPlayIntent != null) {
								try {
									autoPlayIntent.send();
								} catch (PendingIntent.CanceledException ex) {
								}
							}
						}

						// Computed before the URI is removed from the pending set, because
						// isPending would be false afterwards.
						boolean trackedHere = merge || isPending(fromUri);
						if (pendingDownloads != null) {
							pendingDownloads.remove(fromUri);
							if (pendingDownloads.isEmpty())
								pendingDownloads = null;
						}
						broadcastDownloaded(fromUri, toPath);
						// Only downloads for the current file, or ones still pending here, give
						// back their count.
						if (trackedHere) {
							--activeDownloads;
							if (activeDownloads <= 0) {
								activeDownloads = 0;
								saveIfChanged();
								stopForeground(true);
							}
						}
					}
					
					// The download was started for another cache file. The original extras, plus
					// filename, KEY and PATH, are forwarded to AudioCacheUpdater so that file's
					// record is updated; its reply arrives at AudioCacheUpdaterReceiver.
					if (!merge) {
						String toPath = intent.getStringExtra("com.bribera.laguindia.populer.extra.TO_PATH");
						if (filename != null && filename.length() > 0 && fromUri != null && fromUri.length() > 0 && toPath != null && toPath.length() > 0) {
							Intent downloadedIntent = new Intent("com.bribera.laguindia.populer.AudioCacheUpdater.action.SET_DOWNLOADED", null, getApplicationContext(), AudioCacheUpdater.class);
							if (intent != null) {
								downloadedIntent.putExtras(intent.getExtras());
							}
							downloadedIntent.putExtra("com.bribera.laguindia.populer.extra.AUDIO_CACHE_FILENAME", filename);
							downloadedIntent.putExtra("com.bribera.laguindia.populer.extra.KEY", fromUri);
							downloadedIntent.putExtra("com.bribera.laguindia.populer.extra.PATH", toPath);
							ContextCompat.startForegroundService(AudioCacheService.this, downloadedIntent);
						}
					}
				}
			}

			if ("com.bribera.laguindia.populer.FileDownloader.broadcast.PROGRESS".equals(action)) {
				String fromUri = intent.getStringExtra("com.bribera.laguindia.populer.extra.FROM_URI");
				if (fromUri != null && fromUri.length() > 0 && (merge || cacheMap.isTracked(fromUri))) {
					// Missing byte counts default to 0.
					long progressBytes = intent.getLongExtra("com.bribera.laguindia.populer.extra.PROGRESS_BYTES", 0L);
					long totalBytes = intent.getLongExtra("com.bribera.laguindia.populer.extra.TOTAL_BYTES", 0L);

					String toPath = intent.getStringExtra("com.bribera.laguindia.populer.extra.TO_PATH");
					String filepart = "";

					// Shows only the last path segment. For example, "/data/files/song.mp3" gives
					// "song.mp3", and a path with neither '/' nor '\\' is shown whole.
					if (toPath != null) {
						int separator = toPath.lastIndexOf('/');
						if (separator < 0)
							separator = toPath.lastIndexOf('\\');
						filepart = (separator >= 0) ? toPath.substring(separator + 1) : toPath;
					}

					Notification notification = getNotificationBuilder()
						.setContentText(filepart)
						.setProgress((int) totalBytes, (int) progressBytes, false)
						.build()
					;
					// Uses the foreground notification's id, so progress replaces the content of
					// that notification.
					notificationManager.notify(R.id.audio_download_notification, notification);
				}
			}

			// Sets the item state to CANCELLED and releases pending tracking and the counter, with
			// the same trackedHere rule as DOWNLOADED.
			if ("com.bribera.laguindia.populer.FileDownloader.broadcast.CANCELLED".equals(action)) {
				String fromUri = intent.getStringExtra("com.bribera.laguindia.populer.extra.FROM_URI");
				if (fromUri != null && fromUri.length() > 0 && (merge || cacheMap.isTracked(fromUri))) {
					cacheMap.setState(fromUri, CacheItem.CacheState.CANCELLED);
					boolean trackedHere = merge || isPending(fromUri);
					if (pendingDownloads != null) {
						pendingDownloads.remove(fromUri);
						if (pendingDownloads.isEmpty())
							pendingDownloads = null;
					}
					if (trackedHere) {
						--activeDownloads;
						if (activeDownloads <= 0) {
							activeDownloads = 0;
							saveIfChanged();
							stopForeground(true);
						}
					}
				}
			}

			if ("com.bribera.laguindia.populer.FileDownloader.broadcast.ERROR".equals(action)) {
				String fromUri = intent.getStringExtra("com.bribera.laguindia.populer.extra.FROM_URI");
				if (fromUri != null && fromUri.length() > 0 && (merge || cacheMap.isTracked(fromUri))) {
					cacheMap.setState(fromUri, CacheItem.CacheState.ERROR);

					String error = intent.getStringExtra("com.bribera.laguindia.populer.extra.ERROR_MESSAGE");
					if (error != null && error.length() > 0) {
						// The downloader's message goes out in the FILE extra, through the
						// one-argument overload.
						broadcastErrorMessage(error);
					} else {
						broadcastError();
					}
					boolean trackedHere = merge || isPending(fromUri);
					if (pendingDownloads != null) {
						pendingDownloads.remove(fromUri);
						if (pendingDownloads.isEmpty())
							pendingDownloads = null;
					}
					if (trackedHere) {
						--activeDownloads;
						if (activeDownloads <= 0) {
							activeDownloads = 0;
							saveIfChanged();
							stopForeground(true);
						}
					}
				}
			}
		}
	}

	/**
	 * Each broadcast helper sends through LocalBroadcastManager only, with CATEGORY_DEFAULT so
	 * that app receivers whose filters list that category match.
	 */
	final void broadcastSaved(String filename) {
		Intent intent = new Intent();
		intent.setAction("com.bribera.laguindia.populer.AudioCache.broadcast.SAVED");
		intent.addCategory(Intent.CATEGORY_DEFAULT);
		intent.putExtra("com.bribera.laguindia.populer.extra.FILENAME", filename);
		broadcastManager.sendBroadcast(intent);
	}

	final void broadcastLoaded(String filename) {
		Intent intent = new Intent();
		intent.setAction("com.bribera.laguindia.populer.AudioCache.broadcast.LOADED");
		intent.addCategory(Intent.CATEGORY_DEFAULT);
		intent.putExtra("com.bribera.laguindia.populer.extra.FILENAME", filename);
		broadcastManager.sendBroadcast(intent);
	}

	final void broadcastCancelled(String filename) {
		Intent intent = new Intent();
		intent.setAction("com.bribera.laguindia.populer.AudioCache.broadcast.CANCELLED");
		intent.addCategory(Intent.CATEGORY_DEFAULT);
		intent.putExtra("com.bribera.laguindia.populer.extra.FILENAME", filename);
		broadcastManager.sendBroadcast(intent);
	}

	final void broadcastDownloading(String fromUri, String toPath) {
		Intent intent = new Intent();
		intent.setAction("com.bribera.laguindia.populer.AudioCache.broadcast.DOWNLOADING");
		intent.addCategory(Intent.CATEGORY_DEFAULT);
		intent.putExtra("com.bribera.laguindia.populer.extra.FROM_URI", fromUri);
		intent.putExtra("com.bribera.laguindia.populer.extra.TO_PATH", toPath);
		broadcastManager.sendBroadcast(intent);
	}

	final void broadcastDownloaded(String fromUri, String toPath) {
		Intent intent = new Intent();
		intent.setAction("com.bribera.laguindia.populer.AudioCache.broadcast.DOWNLOADED");
		intent.addCategory(Intent.CATEGORY_DEFAULT);
		intent.putExtra("com.bribera.laguindia.populer.extra.FROM_URI", fromUri);
		intent.putExtra("com.bribera.laguindia.populer.extra.TO_PATH", toPath);
		broadcastManager.sendBroadcast(intent);
	}

	final void broadcastDeleted(String fromUri, String toPath) {
		Intent intent = new Intent();
		intent.setAction("com.bribera.laguindia.populer.AudioCache.broadcast.DELETED");
		intent.addCategory(Intent.CATEGORY_DEFAULT);
		intent.putExtra("com.bribera.laguindia.populer.extra.FROM_URI", fromUri);
		intent.putExtra("com.bribera.laguindia.populer.extra.TO_PATH", toPath);
		broadcastManager.sendBroadcast(intent);
	}

	/**
	 * FILE is sent as an empty string, with no message.
	 */
	final void broadcastError() {
		Intent intent = new Intent();
		intent.setAction("com.bribera.laguindia.populer.AudioCache.broadcast.ERROR");
		intent.addCategory(Intent.CATEGORY_DEFAULT);
		intent.putExtra("com.bribera.laguindia.populer.extra.FILE", "");
		broadcastManager.sendBroadcast(intent);
	}

	// The message is sent in the FILE extra.
	final void broadcastErrorMessage(String message) {
		Intent intent = new Intent();
		intent.setAction("com.bribera.laguindia.populer.AudioCache.broadcast.ERROR");
		intent.addCategory(Intent.CATEGORY_DEFAULT);
		intent.putExtra("com.bribera.laguindia.populer.extra.FILE", message);
		broadcastManager.sendBroadcast(intent);
	}

	/**
	 * Unlike the one-argument form, the text goes in ERROR_MESSAGE and the URI or filename goes in
	 * FILE.
	 */
	final void broadcastErrorMessage(String filename, String message) {
		Intent intent = new Intent();
		intent.setAction("com.bribera.laguindia.populer.AudioCache.broadcast.ERROR");
		intent.addCategory(Intent.CATEGORY_DEFAULT);
		intent.putExtra("com.bribera.laguindia.populer.extra.ERROR_MESSAGE", message);
		intent.putExtra("com.bribera.laguindia.populer.extra.FILE", filename);
		broadcastManager.sendBroadcast(intent);
	}

	/**
	 * Returns false for a null URI or while no set exists.
	 */
	final boolean isPending(String fromUri) {
		return (pendingDownloads == null || fromUri == null || !pendingDownloads.contains(fromUri)) ? false : true;
	}

	// BroadCastReceiver for downloader broadcasts.
	private FileDownloaderReceiver downloaderReceiver;

	/**
	 * These setters are no-ops once onDestroy has cleared cacheMap.
	 */
	@Override 
	public final void setDownloadProgress(String fromUri, int progress) {
		if (cacheMap != null) cacheMap.setProgress(fromUri, progress);
	}

	@Override
	public final void setItemState(String fromUri, CacheItem.CacheState state) {
		if (cacheMap != null) cacheMap.setState(fromUri, state);
	}

	@Override
	public final void setItemSaved(String fromUri, boolean saved) {
		if (cacheMap != null) cacheMap.setDownloaded(fromUri, saved);
	}

	/**
	 * Starts a download with no overwrite, no autoplay and no autoplay intent.
	 */
	@Override
	public final boolean download(String fromUri) {
		return startDownload(fromUri, false, false, null);
	}

	/**
	 * Returns true if the URI is already pending, if a usable cached file exists, or if a download
	 * was started. The counter and foreground start come first, so every later path must give the
	 * count back; the failure path at the end does this.
	 */
	@Override
	public final boolean startDownload(String fromUri, boolean overwrite, boolean autoOpen, PendingIntent autoOpenIntent) {
		// A URI already in flight is neither counted nor started again.
		if (isPending(fromUri))
			return true;

		Notification notification = getNotificationBuilder()
				.setContentText("")
				.build();

		++activeDownloads;

		startForeground(R.id.audio_download_notification, notification);

		if (cacheMap != null && fromUri != null && fromUri.length() > 0) {
			// Reuse an already cached file unless overwriting.
			if (!overwrite && cacheMap.isCached(fromUri)) {
				String toPath = cacheMap.getFilePath(fromUri);
				// A cached entry is reused only if its file is still on disk; otherwise it is
				// downloaded again.
				if (new File(toPath).exists()) {
					cacheMap.setState(fromUri, CacheItem.CacheState.READY);
					// Notify that file is already cached.
					Intent intent = new Intent();
					intent.setAction("com.bribera.laguindia.populer.AudioCache.broadcast.ALREADY_IN_CACHE");
					intent.addCategory(Intent.CATEGORY_DEFAULT);
					intent.putExtra("com.bribera.laguindia.populer.extra.FROM_URI", fromUri);
					intent.putExtra("com.bribera.laguindia.populer.extra.TO_PATH", toPath);
					broadcastManager.sendBroadcast(intent);
					--activeDownloads;
					if (activeDownloads <= 0) {
						activeDownloads = 0;
						saveIfChanged();
						stopForeground(true);
					}
					return true;
				}
			}
			// When storage is unavailable, control falls through to the failure path and false is
			// returned.
			if (CachePolicy.isStorageAvailable()) {
				cacheMap.setState(fromUri, CacheItem.CacheState.QUEUED);

				// The result of mkdirs is ignored; an existing directory is fine.
				new File(cacheMap.getCacheDir()).mkdirs();
				// A new target path is created and stored in the map, then read back for the
				// intent.
				String toUri = cacheMap.createFilePath(fromUri);
				cacheMap.setFilePath(fromUri, toUri);

				Intent downloadIntent = new Intent(this, FileDownloader.class);
				downloadIntent.putExtra("com.bribera.laguindia.populer.extra.FROM_URI", fromUri);
				downloadIntent.putExtra("com.bribera.laguindia.populer.extra.TO_PATH", cacheMap.getFilePath(fromUri));
				downloadIntent.putExtra("com.bribera.laguindia.populer.extra.ACCEPT_HEADER", "audio/*");

				downloadIntent.putExtra("com.bribera.laguindia.populer.extra.AUTOPLAY", autoOpen);
				// Tags the download with the file that is current now. If the current file changes
				// before it finishes, the receiver forwards the result to AudioCacheUpdater.
				downloadIntent.putExtra("com.bribera.laguindia.populer.extra.AUDIO_CACHE_FILENAME", currentFilename);
				downloadIntent.putExtra("com.bribera.laguindia.populer.extra.TIMESTAMP", System.currentTimeMillis());

				if (autoOpenIntent != null) {
					downloadIntent.putExtra("com.bribera.laguindia.populer.extra.AUTOPLAY_INTENT", autoOpenIntent);
				}

				// The overwrite argument affects only the cached-file check above; the downloader
				// always receives false.
				downloadIntent.putExtra("com.bribera.laguindia.populer.extra.OVERWRITE", false);

				// Bad MIME types for content from the web.
				ArrayList<String> badTypes = new ArrayList<String>();
				badTypes.add("text/html");
				downloadIntent.putStringArrayListExtra("com.bribera.laguindia.populer.extra.UNACCEPTABLE_MIME_TYPES", badTypes);

				startService(downloadIntent);

				// Tracked after the start request. The DOWNLOADING broadcast adds the same URI
				// again, which the set ignores.
				trackPending(fromUri);

				return true;
			}
		}

		// Reached for a null or empty URI, a null map, or unavailable storage.
		--activeDownloads;
		if (activeDownloads <= 0) {
			activeDownloads = 0;
			saveIfChanged();
			stopForeground(true);
		}
		return false;
	}

	@Override
	public final void cancelDownload(String fromUri) {
		// Only QUEUED or DOWNLOADING items get a cancel request. The counter is not touched here;
		// it drops when the downloader's CANCELLED broadcast arrives.
		if (cacheMap != null && fromUri != null && fromUri.length() > 0) {
			CacheItem.CacheState state = cacheMap.getState(fromUri);
			if (state == CacheItem.CacheState.QUEUED || state == CacheItem.CacheState.DOWNLOADING) {
				Intent intent = new Intent("com.bribera.laguindia.populer.FileDownloader.action.CANCEL", null, getApplicationContext(), FileDownloader.class);
				intent.putExtra("com.bribera.laguindia.populer.extra.FROM_URI", fromUri);
				intent.putExtra("com.bribera.laguindia.populer.extra.TIMESTAMP", System.currentTimeMillis());
				intent.putExtra("com.bribera.laguindia.populer.extra.AUDIO_CACHE_FILENAME", currentFilename);
				startService(intent);
			}
		}
	}

	@Override
	public final boolean deleteCached(final String filename) {
		// The argument is the URI key of an item, not a cache filename. It returns false for no
		// map, an empty key, unavailable storage, or an item that is not cached.
		if (cacheMap == null || filename == null || filename.length() == 0) return false;
		if (!CachePolicy.isStorageAvailable()) return false;
		if (cacheMap.isCached(filename)) {
			final String path = cacheMap.getFilePath(filename);
			if (path != null && path.length() > 0) {
				// When the file exists, deletion runs in the background and the callback resets
				// the item or reports an error. When it is already gone, the item is reset at
				// once.
				if (new File(path).exists()) {
					FileDeleteTask.FileDeleteCallback callback = new FileDeleteTask.FileDeleteCallback() {
						@Override public final void onDeleted(boolean success) {
							if (success) {
								cacheMap.setDownloaded(filename, false);
								cacheMap.setState(filename, CacheItem.CacheState.READY);
								broadcastDeleted(filename, path);
							} else {
								broadcastErrorMessage(filename, getString(R.string.unable_to_delete_file, path));
							}
						}
					};
					FileDeleteTask task = new FileDeleteTask(callback);
					task.execute(path);
					return true;
				}
				cacheMap.setDownloaded(filename, false);
				cacheMap.setState(filename, CacheItem.CacheState.READY);
			}
			// Also returns true when the stored path is empty, leaving the item unchanged.
			return true;
		}
		return false;
	}

	@Override 
	public final CacheItem getCacheItem(String fromUri) {
		// After onDestroy these getters return empty defaults instead of consulting a map.
		if (cacheMap == null) return CacheItem.empty();
		return cacheMap.getItem(fromUri);
	}

	@Override
	public final boolean isTracked(String fromUri) {
		if (cacheMap == null) return false;
		return cacheMap.isTracked(fromUri);
	}

	@Override
	public final boolean isCached(String fromUri) {
		if (cacheMap == null) return false;
		return cacheMap.isCached(fromUri);
	}

	@Override
	public final String getFilePath(String fromUri) {
		if (cacheMap == null)
			return "";
		return cacheMap.getFilePath(fromUri);
	}

	// Loads another cache file to merge it into the active one and delete it,
	// unless it was already recorded as missing.
	public final void mergeCacheFile(String filename) {
		// filename must not be null. The loader's reply comes back as LOADED with
		// MERGE_AND_DELETE. loadingFilename is not set, so a merge never blocks a regular load.
		if (filename.length() > 0) {
			boolean notFound = false;
			SharedPreferences preferences = getSharedPreferences("AudioCacheService", MODE_PRIVATE);
			if (preferences != null) {
				notFound = preferences.getBoolean("notfound_" + filename, false);
			}
			if (!notFound && !filename.equals(currentFilename)) {
				Intent intent = new Intent(this, AudioCacheLoader.class);
				intent.putExtra("com.bribera.laguindia.populer.extra.FILENAME", filename);
				intent.putExtra("com.bribera.laguindia.populer.extra.MERGE_AND_DELETE", true);
				startService(intent);
			}
		}
	}

	@Override 
	public final void setCurrentFile(String filename) {
		// filename must not be null. Choosing the current file again does nothing.
		if (filename.length() > 0) {
			if(cacheMap != null) {
				if (filename.equals(currentFilename)) {
					return;
				}

				// For the first file, merge is used so that entries added before any file was
				// chosen carry into it.
				if (currentFilename == null || currentFilename.length() <= 0) {
					switchCache(filename, true);
					return;
				}

				// The outgoing map is registered under its own name before being saved. The switch
				// then runs without merge, so the two files' entries stay separate.
				registerCache(currentFilename, cacheMap);
				saveCache(currentFilename);
			}

			// Also reached when cacheMap is null, which skips the save.
			switchCache(filename, false);
		}
	}

	// Returning true asks for onRebind() on later binds.
	@Override public boolean onUnbind(Intent intent) { return true; }

	// Returns an instance of a subclass of Binder to the activity.
	@Override public IBinder onBind(Intent intent) { return new ServiceBinder<AudioCacheService>(this); }

	// Sets up the service at creation.
	@Override public void onCreate() {

		// Sets up broadcasting, the notification channel, the map's callback and the four
		// receivers, in that order.
		super.onCreate();

		// Gets the LocalBroadcastManager instance
		broadcastManager = LocalBroadcastManager.getInstance(this);

		notificationManager = (NotificationManager) getSystemService(Context.NOTIFICATION_SERVICE);

		// Notification channels exist only on Android 8 and later. The id "audio_cache" matches
		// the one used by getNotificationBuilder.
		if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
			// Creating an Audio Notification Channel
			NotificationChannel notificationChannel =
				new NotificationChannel(
						"audio_cache",
						getString(R.string.audio_manager_notification_channel),
						NotificationManager.IMPORTANCE_LOW
				);

			// Low importance with lights, vibration and badge off keeps download notices quiet and
			// hides them on the lock screen.
			notificationChannel.setLockscreenVisibility(Notification.VISIBILITY_SECRET);
			notificationChannel.setShowBadge(false);
			notificationChannel.enableLights(false);
			notificationChannel.enableVibration(false);

			// Adding the notification channel to the notification manager
			notificationManager.createNotificationChannel(notificationChannel);
		}

		// Makes sure the service starts with a real map, not the shared EMPTY one, then attaches
		// statusForwarder, which the field initializer does not set.
		if (cacheMap == null || cacheMap == AudioCacheMap.EMPTY) {
			cacheMap = new AudioCacheMap(deleteListener);
		}
		cacheMap.statusCallback = statusForwarder;

		// The null guards register each receiver only once per instance; onDestroy unregisters
		// them and resets the fields to null.
		if (downloaderReceiver == null) {

			IntentFilter downloadFilter = new IntentFilter(
				"com.bribera.laguindia.populer.FileDownloader.broadcast.DOWNLOADED"
			);
			downloadFilter.addAction(
					"com.bribera.laguindia.populer.FileDownloader.broadcast.DOWNLOADING"
			);
			downloadFilter.addAction(
					"com.bribera.laguindia.populer.FileDownloader.broadcast.PROGRESS"
			);
			downloadFilter.addAction(
					"com.bribera.laguindia.populer.FileDownloader.broadcast.CANCELLED"
			);
			downloadFilter.addAction(
					"com.bribera.laguindia.populer.FileDownloader.broadcast.ERROR"
			);

			// The filter's category must match any category of the broadcast Intent.
			downloadFilter.addCategory(Intent.CATEGORY_DEFAULT);

			// Instantiates a new browadcast receiver for the filter.
			downloaderReceiver = new FileDownloaderReceiver();

			// Registers the receiver for the filter.
			if (downloaderReceiver != null)
				broadcastManager.registerReceiver(downloaderReceiver, downloadFilter);
		}

		if (saverReceiver == null) {
			IntentFilter saverFilter = new IntentFilter(
					"com.bribera.laguindia.populer.AudioCacheSaver.broadcast.SAVED"
			);
			saverFilter.addAction(
					"com.bribera.laguindia.populer.AudioCacheSaver.broadcast.CANCELLED"
			);
			saverFilter.addAction(
					"com.bribera.laguindia.populer.AudioCacheSaver.broadcast.ERROR"
			);

			// The filter's category must match any category of the broadcast Intent.
			saverFilter.addCategory(Intent.CATEGORY_DEFAULT);

			// Instantiates a new browadcast receiver for the saver filter.
			saverReceiver = new AudioCacheSaverReceiver();

			// Registers the receiver for the saver filter.
			if (saverReceiver != null) {
				broadcastManager.registerReceiver(saverReceiver, saverFilter);
				// savingFilename starts as null; setting it to "" here makes "no save running"
				// explicit.
				savingFilename = "";
			}
		}

		if (loaderReceiver == null) {
			IntentFilter loaderFilter = new IntentFilter(
					"com.bribera.laguindia.populer.AudioCacheLoader.broadcast.LOADED"
			);
			loaderFilter.addAction(
					"com.bribera.laguindia.populer.AudioCacheLoader.broadcast.FILE_NOT_FOUND"
			);
			loaderFilter.addAction(
					"com.bribera.laguindia.populer.AudioCacheLoader.broadcast.CANCELLED"
			);
			loaderFilter.addAction(
					"com.bribera.laguindia.populer.AudioCacheLoader.broadcast.ERROR"
			);

			// The filter's category must match any category of the broadcast Intent.
			loaderFilter.addCategory(Intent.CATEGORY_DEFAULT);

			// Instantiates a new browadcast receiver for the LOADED filter.
			loaderReceiver = new AudioCacheLoaderReceiver();

			// Registers the receiver for the loader filter.
			if (loaderReceiver != null) {
				broadcastManager.registerReceiver(loaderReceiver, loaderFilter);
				// Likewise marks that no load is running.
				loadingFilename = "";
			}
		}

		if (updaterReceiver == null) {
			IntentFilter updaterFilter = new IntentFilter(
					"com.bribera.laguindia.populer.AudioCacheUpdater.broadcast.SAVED"
			);
			updaterFilter.addAction(
					"com.bribera.laguindia.populer.AudioCacheUpdater.broadcast.CANCELLED"
			);
			updaterFilter.addAction(
					"com.bribera.laguindia.populer.AudioCacheUpdater.broadcast.ERROR"
			);

			// The filter's category must match any category of the broadcast Intent.
			updaterFilter.addCategory(Intent.CATEGORY_DEFAULT);

			// Instantiates a new broadcast receiver for the updater filter.
			updaterReceiver = new AudioCacheUpdaterReceiver();

			// Registers the receiver for the updater filter.
			if (updaterReceiver != null) {
				broadcastManager.registerReceiver(updaterReceiver, updaterFilter);
			}
		}
	}

	/**
	 * Only defers to the superclass; removing the task does not stop downloads here.
	 */
	@Override public void onTaskRemoved(Intent rootIntent) {
		super.onTaskRemoved(rootIntent);
	}

	/**
	 * Only defers to the superclass; the maps are kept.
	 */
	@Override public void onLowMemory() {
		super.onLowMemory();
	}

	/**
	 * Receivers are removed first, then any unsaved data is handed to the saver. Finally the map's
	 * callbacks are detached so that a map still held in the static registry no longer calls into
	 * this instance.
	 */
	@Override public void onDestroy() {

		if (downloaderReceiver != null) {
			broadcastManager.unregisterReceiver(downloaderReceiver);
			downloaderReceiver = null;
		}

		if (saverReceiver != null) {
			broadcastManager.unregisterReceiver(saverReceiver);
			saverReceiver = null;
			savingFilename = "";
		}

		if (loaderReceiver != null) {
			broadcastManager.unregisterReceiver(loaderReceiver);
			loaderReceiver = null;
			loadingFilename = "";
		}

		if (updaterReceiver != null) {
			broadcastManager.unregisterReceiver(updaterReceiver);
			updaterReceiver = null;
		}

		// The saver receiver is already gone, so this save's SAVED broadcast is not handled by
		// this instance.
		if (hasUnsavedChanges()) {

			startSaver(currentFilename, cacheMap);
		}

		if (cacheMap != null) {
			cacheMap.statusCallback = null;
			cacheMap.deleteListener = null;
		}

		cacheMap = null;

		super.onDestroy();
	}

	// Method to respond to an incoming Intent.
	@Override public int onStartCommand(Intent intent, int flags, int startId) {

		// Every start intent is expected to be non-null and to carry an action. START_NOT_STICKY
		// means the system does not restart the service with a null intent.
		String action = intent.getAction();

		if (action.equals("com.bribera.laguindia.populer.AudioCache.action.START")) {
			// Service starting: nothing to do.
		} else if (action.equals("com.bribera.laguindia.populer.AudioCache.action.SAVE_CACHE")) {
			String filename = intent.getStringExtra("com.bribera.laguindia.populer.extra.FILENAME");
			// A missing or empty FILENAME falls back to the current file.
			if ((filename == null || filename.length() == 0) && currentFilename != null && currentFilename.length() > 0) {
				filename = currentFilename;
			}
			// With ONLY_IF_CHANGED set, the save runs only when hasUnsavedChanges is true.
			boolean onlyIfChanged = intent.getBooleanExtra("com.bribera.laguindia.populer.extra.ONLY_IF_CHANGED", false);
			if (!onlyIfChanged || hasUnsavedChanges()) {
				saveCache(filename);
			}
		} else if (action.equals("com.bribera.laguindia.populer.AudioCache.action.LOAD_CACHE")) {
			String filename = intent.getStringExtra("com.bribera.laguindia.populer.extra.FILENAME");
			if ((filename == null || filename.length() == 0) && currentFilename != null && currentFilename.length() > 0) {
				filename = currentFilename;
			}
			loadFile(filename);
		} else if (action.equals("com.bribera.laguindia.populer.AudioCache.action.SET_ITEM")) {
			// Nothing to do.
		} else if (action.equals("com.bribera.laguindia.populer.AudioCache.action.DOWNLOAD")) {
			// Unlike download(), the overwrite flag, autoplay flag and autoplay intent all come
			// from the intent's extras.
			startDownload(
					intent.getStringExtra("com.bribera.laguindia.populer.extra.FROM_URI"),
					intent.getBooleanExtra("com.bribera.laguindia.populer.extra.OVERWRITE", false),
					intent.getBooleanExtra("com.bribera.laguindia.populer.extra.AUTOPLAY", false),
					intent.getParcelableExtra("com.bribera.laguindia.populer.extra.AUTOPLAY_INTENT")
			);
		} else if (action.equals("com.bribera.laguindia.populer.AudioCache.action.DELETE")) {
			// The item to delete is named by its FROM_URI key.
			deleteCached(intent.getStringExtra("com.bribera.laguindia.populer.extra.FROM_URI"));
		}

		// The system does not recreate the service after killing it unless start intents are still
		// pending.
		return Service.START_NOT_STICKY;
	}
}
