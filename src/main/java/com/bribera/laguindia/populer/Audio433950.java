/*
 * Shows one audio section as a scrollable track list with a player control panel, and drives
 * playback through a bound AudioService and download state through a bound AudioCacheService. The
 * list is either built straight from resource arrays or loaded from, or expanded into, a JSON file
 * by the Audio433950_PlaylistManager service. That service's results return as local broadcasts
 * that replace mPlaylist, push it to the audio service and refresh the adapter. Broadcasts from
 * the audio service update the seek bar, time labels, title and play/pause buttons, but only while
 * the service holds this same playlist. Shuffle and repeat choices live in a private preferences
 * file and are copied onto both this playlist and the service's one, while setting a track as a
 * sound passes through a write-settings check and a storage-permission check, with the pending
 * action and row kept in fields between the asynchronous steps.
 */
package com.bribera.laguindia.populer;

import android.Manifest;
import android.app.Dialog;
import android.app.PendingIntent;
import android.app.ProgressDialog;
import android.content.BroadcastReceiver;
import android.content.ComponentName;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.ServiceConnection;
import android.content.SharedPreferences;
import android.content.pm.PackageManager;
import android.content.res.AssetFileDescriptor;
import android.graphics.PorterDuff;
import android.media.AudioManager;
import android.media.RingtoneManager;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Build;
import android.os.Bundle;
import android.os.Environment;
import android.os.Handler;
import android.os.IBinder;
import android.provider.Settings;
import android.support.v4.app.ActivityCompat;
import android.support.v4.content.ContextCompat;
import android.support.v4.content.LocalBroadcastManager;
import android.support.v7.app.AlertDialog;
import android.support.v7.widget.LinearLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.telephony.TelephonyManager;
import android.view.ContextMenu;
import android.view.Display;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.SubMenu;
import android.view.View;
import android.view.ViewStub;
import android.view.WindowManager;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ScrollView;
import android.widget.SeekBar;
import android.widget.TextView;
import android.widget.Toast;

import java.io.File;
import java.io.IOException;

/**
 * Main activity for displaying an audio list.
 */
public class Audio433950 extends AndromoActivity implements View.OnClickListener, PlaylistAdapter.ItemClickListener,
        PlaylistAdapter.ContextMenuListener {

	private static boolean sEnabled = true;

	/**
	 * Helper to check our parent classes only when really necessary.
	 */
	private static AndromoActivity.ParentChecker sParentChecker = new AndromoActivity.ParentChecker();

	/**
	 * Managed dialog ids for showDialog. DIALOG_GETTING_STREAM_INFO is shown first and its
	 * onPrepareDialog starts the metadata fetch; showTrackInfo later removes it and shows
	 * DIALOG_TRACKINFO with the gathered fields.
	 */
	private static final int DIALOG_TRACKINFO = 2;
	private static final int DIALOG_GETTING_STREAM_INFO = 3;

	/**
	 * These codes serve three purposes: the pending request code, the permission request code
	 * passed to requestPermissions and matched in onRequestPermissionsResult, and a one-for-one
	 * match with context menu groups 1 to 3 in onContextItemSelected.
	 */
	private static final int ACTION_SET_RINGTONE = 1;
	private static final int ACTION_SET_NOTIFICATION = 2;
	private static final int ACTION_SET_ALARM = 3;

	/**
	 * Return a name (to be used as an event name) that might be used for event tracking.
	 */
	private static String getAnalyticsEventName() {
		// The section id is lower-cased and suffixed, so "Audio" yields "audio_event".
		String sectionId = "Audio";
		String eventName = sectionId.toLowerCase() + "_event";
		return eventName;
	}

	/**
	 * Receives broadcast messages from SetRingtoneService.
	 */
	public class SetRingtoneReceiver extends BroadcastReceiver {

		@Override
		public void onReceive(Context context, Intent intent) {
			final String action = intent.getAction();

			if (!"com.bribera.laguindia.populer.SetRingtoneService.RINGTONE_SET".equals(action)) {
				"com.bribera.laguindia.populer.SetRingtoneService.ERROR".equals(action);
			}
		}
	}

	/**
	 * Receives broadcast messages from the playlist manager.
	 */
	public class PlaylistManagerReceiver extends BroadcastReceiver {

		@Override
		public void onReceive(Context context, Intent intent) {
			final String action = intent.getAction();
			// updateService starts true and is cleared when no service is bound, or when the
			// service holds a non-null playlist that is not this one, judged against mPlaylist
			// before it is replaced below. A loaded list therefore does not take over here a
			// player busy with another list. When the flag stays true, mAudioService is known to
			// be non-null, which the setPlaylist call further down relies on.
			boolean updateService = true;
			if ("com.bribera.laguindia.populer.Audio433950.PlaylistManager.broadcast.PLAYLIST_LOADED".equals(action)) {
				if (mAudioService == null
						|| mAudioService.getPlaylist() != null && !mAudioService.getPlaylist().isSamePlaylist(mPlaylist)) {
					updateService = false;
				}
				// The stored repeat and shuffle choices are read before the swap so that they
				// override whatever modes the loaded list carried.
				Playlist.RepeatMode repeatMode = getRepeatMode();
				Playlist.ShuffleMode shuffleMode = getShuffleMode();
				// The manager hands its result over through a static current-playlist slot, the
				// same slot savePlaylist and expandPlaylist fill before starting the manager. A
				// null result leaves the current list and views untouched.
				Playlist playlist = Audio433950_PlaylistManager.getCurrentPlaylist();
				if (playlist != null) {
					mPlaylist = playlist;
					mPlaylist.repeatMode = repeatMode;
					mPlaylist.shuffleMode = shuffleMode;
					syncServicePlaylist(mPlaylist);
					refreshAdapter();
					updateModeIcons();
					// Writing the list back right after loading stores it together with the modes
					// just applied.
					savePlaylist();
					if (updateService) {
						mAudioService.setPlaylist(mPlaylist);
						mAudioService.startPosition = 0;
					}
					updateSeekBarState();
					// A paused player on this same list gets the blinking time label back after
					// the refresh above.
					if (mAudioService != null && isPlaylistPlaying()
							&& mAudioService.getPlaybackState() == AudioService.PlaybackState.Paused) {
						startBlink();
					}
				}
				return;
			}
			if ("com.bribera.laguindia.populer.Audio433950.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED".equals(action)) {
				// No saved file was usable, so the list is rebuilt from the resource arrays.
				// expandPlaylist shows the spinner while the manager works.
				expandPlaylist();
				return;
			}
			// Mirrors the loaded case but does not save, because expandPlaylist already asked the
			// manager to save after expanding. It also hides the refresh spinner even when no
			// playlist came back.
			if ("com.bribera.laguindia.populer.Audio433950.PlaylistManager.broadcast.PLAYLIST_EXPANDED".equals(action)) {
				if (mAudioService == null
						|| mAudioService.getPlaylist() != null && !mAudioService.getPlaylist().isSamePlaylist(mPlaylist)) {
					updateService = false;
				}
				Playlist.RepeatMode repeatMode = getRepeatMode();
				Playlist.ShuffleMode shuffleMode = getShuffleMode();
				Playlist playlist = Audio433950_PlaylistManager.getCurrentPlaylist();
				if (playlist != null) {
					mPlaylist = playlist;
					mPlaylist.repeatMode = repeatMode;
					mPlaylist.shuffleMode = shuffleMode;
					syncServicePlaylist(mPlaylist);
					refreshAdapter();
					updateModeIcons();
					if (updateService) {
						mAudioService.setPlaylist(mPlaylist);
						mAudioService.startPosition = 0;
					}
				}
				hideRefreshSpinner();
				return;
			}
			// Only the ERROR action enters this block; a PLAYLIST_SAVED broadcast matches no
			// branch and changes nothing.
			if (!"com.bribera.laguindia.populer.Audio433950.PlaylistManager.broadcast.PLAYLIST_SAVED".equals(action)
					&& "com.bribera.laguindia.populer.Audio433950.PlaylistManager.broadcast.ERROR".equals(action)) {
				String status = intent.getStringExtra("com.bribera.laguindia.populer.PlaylistManager.extra.STATUS");
				if (status != null) {
					// The status extra must name a PlaylistStatus constant, since valueOf throws
					// IllegalArgumentException for any other string. Only ERROR_EXPANDING has a
					// visible effect here: it hides the spinner that expandPlaylist showed.
					PlaylistStatus playlistStatus = PlaylistStatus.valueOf(status);
					switch (playlistStatus) {
						case ERROR_SAVING:
						case ERROR_LOADING:
							break;
						case ERROR_EXPANDING:
							hideRefreshSpinner();
							return;
						default:
							return;
					}
				}
			}
		}
	}

	/**
	 * Receives broadcast messages from the audio cache service.
	 */
	public class AudioCacheServiceReceiver extends BroadcastReceiver {

		@Override
		public void onReceive(Context context, Intent intent) {
		}
	}

	/**
	 * Receives broadcast messages from the audio service.
	 */
	public class AudioServiceReceiver extends BroadcastReceiver {

		@Override
		public void onReceive(Context context, Intent intent) {
			final String action = intent.getAction();
			// isPlaylistPlaying is true whenever the service holds this same list, whatever its
			// state. Broadcasts about another list, or arriving before the service object is
			// known, are dropped.
			if (!isPlaylistPlaying()) {
				return;
			}
			if ("com.bribera.laguindia.populer.broadcast.STATE_CHANGED".equals(action)) {
				String state = intent.getStringExtra("com.bribera.laguindia.populer.extra.STATE");
				intent.getIntExtra("com.bribera.laguindia.populer.extra.PLAYER_TYPE", 0);
				// The state extra must be a PlaybackState constant name; valueOf throws for a null
				// or unknown value.
				switch (AudioService.PlaybackState.valueOf(state)) {
					// Preparing resets the seek bar and elapsed time to 0:00 and already shows the
					// pause button, before any position broadcast arrives.
					case Preparing:
						if (mAudioService != null) {
							setTrackTitle(mAudioService.getNowPlayingText());
						}
						updatePlayPauseButtons(true);
						stopBlink();
						if (mSeekBar != null) {
							mSeekBar.setProgress(0);
						}
						setTimeCurrent("0:00");
						break;
					// The title is blanked on stop unless it already shows the no_track text, so
					// an idle panel that says no_track keeps saying it.
					case Stopped:
						resetSeekBar();
						updatePlayPauseButtons(false);
						stopBlink();
						if (mStatusText != null && !mStatusText.equals(getString(R.string.no_track))) {
							setTrackTitle("");
						}
						break;
					case Playing:
						updateSeekBarState();
						updatePlayPauseButtons(true);
						stopBlink();
						break;
					case Paused:
						updatePlayPauseButtons(false);
						startBlink();
						break;
					default:
						break;
				}
				// Rows are redrawn after every handled state change so the per-row indicators
				// follow the player. mRecyclerView is set in onCreate, before onStart registers
				// this receiver.
				RecyclerView.Adapter adapter = mRecyclerView.getAdapter();
				if (adapter != null) {
					adapter.notifyDataSetChanged();
				}
				return;
			}
			if ("com.bribera.laguindia.populer.broadcast.POSITION_CHANGED".equals(action)) {
				if (mSeekBar != null) {
					// The same integer is used as seek bar progress and, formatted by
					// TimeFormatter, as the elapsed-time label. It must therefore be in the same
					// units as the duration that updateSeekBarState sets as the seek bar maximum.
					int position = intent.getIntExtra("com.bribera.laguindia.populer.extra.SEEK_POSITION", 0);
					mSeekBar.setProgress(position);
					setTimeCurrent(TimeFormatter.format(position));
				}
				return;
			}
			if ("com.bribera.laguindia.populer.broadcast.NOW_PLAYING_TEXT_CHANGED".equals(action)) {
				String text = intent.getStringExtra("com.bribera.laguindia.populer.extra.NOW_PLAYING_TEXT");
				// A null or empty text shows no_track. A non-empty text is blanked when the player
				// is stopped and the panel does not already show no_track. For example, "Song A"
				// arriving after a stop, on a panel showing "Song B", leaves the title empty.
				if (text != null && text.length() != 0) {
					if (mAudioService != null && mAudioService.getPlaybackState() == AudioService.PlaybackState.Stopped
							&& mStatusText != null && !mStatusText.equals(getString(R.string.no_track))) {
						text = "";
					}
				} else {
					text = getString(R.string.no_track);
				}
				setTrackTitle(text);
				return;
			}
			// Of the two remaining actions only ERROR shows anything: a non-null message replaces
			// the title. A TRACK_CHANGED broadcast passes through without effect.
			if (!"com.bribera.laguindia.populer.broadcast.TRACK_CHANGED".equals(action)
					&& "com.bribera.laguindia.populer.broadcast.ERROR".equals(action)) {
				String message = intent.getStringExtra("com.bribera.laguindia.populer.extra.ERROR_MESSAGE");
				if (message != null) {
					setTrackTitle(message);
				}
			}
		}
	}

	/**
	 * Brings the cache states of the playlist tracks in line with the files and the player.
	 */
	final class CacheSyncTask extends AsyncTask {

		/**
		 * Runs on a background thread and reconciles each tracked cache record of the playlist
		 * with the files on storage, the download policy and the player's state, through calls on
		 * the bound cache service. It reads mPlaylist, mAudioService and mAudioCacheService, which
		 * the UI thread also writes. The Boolean it returns tells onPostExecute whether any record
		 * changed and the rows need redrawing.
		 */
		@Override
		protected final Object doInBackground(Object[] params) {
			// The list is read once into a local so the loop works on one instance even if a
			// broadcast swaps mPlaylist while it runs.
			Playlist playlist = mPlaylist;
			boolean changed = false;
			if (playlist != null && mAudioCacheService != null) {
				// Both policy results are fixed for the whole pass, so a storage or network change
				// during the pass only counts on a later run.
				boolean storageReady = CachePolicy.isCachingAllowed();
				boolean networkReady = CachePolicy.isDownloadingAllowed();
				if (mAudioService != null) {
					boolean samePlaylist = playlist.isSamePlaylist(mAudioService.getPlaylist());
					// When the service plays another list, the comparison item comes from
					// AudioItem.empty() instead of the service's current item.
					AudioItem currentItem = samePlaylist ? mAudioService.getCurrentItem() : AudioItem.empty();
					int count = playlist.size();
					changed = false;
					// Checking isCancelled on every step lets onStop, or a new cache connection,
					// end the pass early through cancel(true).
					for (int i = 0; i < count && !isCancelled(); i++) {
						AudioItem audioItem = playlist.getItem(i);
						if (audioItem != null) {
							String uri = audioItem.uri;
							boolean isCurrent = audioItem.matches(currentItem);
							if (mAudioCacheService.isTracked(uri)) {
								CacheItem cacheItem = mAudioCacheService.getCacheItem(uri);
								// A record marked saved whose file is gone, or whose storage is
								// not ready, is marked unsaved. A downloaded but unsaved record
								// becomes saved when its file is present and otherwise drops back
								// to NONE, and counts as a change in both cases.
								if (cacheItem.saved) {
									if (!(storageReady && isCachedFilePresent(cacheItem.fileName))) {
										mAudioCacheService.setItemSaved(uri, false);
										changed = true;
									}
								} else if (cacheItem.state == CacheItem.CacheState.DOWNLOADED) {
									if (storageReady && isCachedFilePresent(cacheItem.fileName)) {
										mAudioCacheService.setItemSaved(uri, true);
									} else {
										mAudioCacheService.setItemState(uri, CacheItem.CacheState.NONE);
									}
									changed = true;
								}
								// Queued items start downloading when the download policy allows
								// it, skipping items that are not cacheable or are live streams. A
								// record left in PLAYING or STREAMING for anything other than the
								// service's current item of this same list is set to STOPPED.
								CacheItem.CacheState state = cacheItem.state;
								if (networkReady && state == CacheItem.CacheState.QUEUED) {
									if (audioItem.isCacheable() && !audioItem.type.isLive()) {
										mAudioCacheService.download(audioItem.uri);
									}
								} else if ((state == CacheItem.CacheState.PLAYING || state == CacheItem.CacheState.STREAMING)
										&& (!samePlaylist || !isCurrent)) {
									mAudioCacheService.setItemState(uri, CacheItem.CacheState.STOPPED);
									changed = true;
								}
							}
							// The player's current item takes its state from the service even when
							// the cache service does not track its uri. Playing while streaming
							// gives STREAMING, playing otherwise gives PLAYING, and paused gives
							// PAUSED; a player that is neither playing nor paused leaves the
							// record unchanged through continue.
							if (samePlaylist && isCurrent) {
								AudioCacheService service;
								CacheItem.CacheState newState;
								if (mAudioService.isPlaying()) {
									if (mAudioService.isStreaming()) {
										service = mAudioCacheService;
										newState = CacheItem.CacheState.STREAMING;
									} else {
										service = mAudioCacheService;
										newState = CacheItem.CacheState.PLAYING;
									}
								} else {
									if (!mAudioService.isPaused()) {
										continue;
									}
									service = mAudioCacheService;
									newState = CacheItem.CacheState.PAUSED;
								}
								service.setItemState(uri, newState);
								changed = true;
							}
						}
					}
				} else {
					// Without a known audio service only the file reconciliation runs; download
					// queueing and play states are not touched.
					int count = playlist.size();
					changed = false;
					for (int i = 0; i < count && !isCancelled(); i++) {
						AudioItem audioItem = playlist.getItem(i);
						if (audioItem != null) {
							String uri = audioItem.uri;
							if (mAudioCacheService.isTracked(uri)) {
								CacheItem cacheItem = mAudioCacheService.getCacheItem(uri);
								if (cacheItem.saved) {
									if (storageReady && isCachedFilePresent(cacheItem.fileName)) {
										continue;
									}
									mAudioCacheService.setItemSaved(uri, false);
								} else {
									if (cacheItem.state != CacheItem.CacheState.DOWNLOADED) {
										continue;
									}
									if (storageReady && isCachedFilePresent(cacheItem.fileName)) {
										mAudioCacheService.setItemSaved(uri, true);
									} else {
										mAudioCacheService.setItemState(uri, CacheItem.CacheState.NONE);
									}
								}
								changed = true;
							}
						}
					}
				}
			} else if (mPlaylist != null) {
				AudioCacheService service = mAudioCacheService;
			}
			return new Boolean(changed);
		}

		@Override
		protected final void onCancelled() {
		}

		/**
		 * Results of a cancelled pass are dropped, and the adapter is redrawn only when some
		 * record changed.
		 */
		@Override
		protected final void onPostExecute(Object result) {
			Boolean changed = (Boolean) result;
			if (!isCancelled() && changed && mRecyclerView != null) {
				RecyclerView.Adapter adapter = mRecyclerView.getAdapter();
				if (adapter != null) {
					adapter.notifyDataSetChanged();
				}
			}
		}
	}

	/**
	 * Service connection for the Audio Service.
	 */
	private ServiceConnection mServiceConnection = new ServiceConnection() {

		// The binder holds a reference to the running service, kept in mAudioService; that
		// reference is not cleared on disconnect, only in onDestroy. Once connected, this method
		// refreshes the seek bar and buttons, makes the service and this activity agree on one
		// playlist instance, and starts any requested auto-play.
		@Override
		public void onServiceConnected(final ComponentName name, final IBinder service) {
			final ServiceBinder binder = (ServiceBinder) service;

			mAudioService = (AudioService) binder.serviceRef.get();
			mBoundService = true;

			updateSeekBarState();

			if (mAudioService != null && isPlaylistPlaying()
					&& mAudioService.getPlaybackState() == AudioService.PlaybackState.Paused) {
				// The player is in "pause" mode, so enable blinking.
				startBlink();
			}

			if (mPlaylist != null && mAudioService != null) {
				// Check if the service player has a playlist.
				Playlist servicePlaylist = mAudioService.getPlaylist();
				// When the service already holds a non-empty list that is this same list, its
				// instance replaces mPlaylist and the adapter's reference, so the index and state
				// shown come from the player. A different non-empty list is left playing
				// untouched, and an absent or empty one is replaced by this list.
				if (servicePlaylist != null && servicePlaylist.size() != 0) {
					if (mPlaylist.isSamePlaylist(servicePlaylist)) {
						// Replace the default playlist.
						mPlaylist = servicePlaylist;
						// Reset to start at the first track.
						mAudioService.startPosition = 0;
						mAudioService.setAutoPlay(false);
						// Replace the reference in the current list adapter too.
						PlaylistAdapter adapter = (PlaylistAdapter) mRecyclerView.getAdapter();
						if (adapter != null) {
							adapter.setPlaylist(servicePlaylist);
						}
					}
				} else {
					// Give the audio service this playlist if it has none.
					mAudioService.setPlaylist(mPlaylist);
					// Set to start at the first track.
					mAudioService.startPosition = 0;
					mAudioService.setAutoPlay(false);
				}

				// mAutoPlayTrack comes from the AutoPlayTrack intent extra read in onCreate. It is
				// played and reset to -1, so a later reconnection does not start it again.
				if (mAutoPlayTrack >= 0) {
					// Auto-play a preselected track.
					playTrack(mAutoPlayTrack);
					mAutoPlayTrack = -1;
					mPendingAutoPlay = false;
				} else if (mPendingAutoPlay) {
					// Auto-play the first track.
					playTrack(0);
					mPendingAutoPlay = false;
				}
			}

			// Update the shuffle and repeat icons to reflect the current state.
			updateModeIcons();
		}

		// mBoundService is the flag that follows the connection; mAudioService keeps its reference
		// after a disconnect.
		@Override
		public void onServiceDisconnected(final ComponentName name) {
			mBoundService = false;
		}

	};

	/**
	 * Current theme index.
	 */
	int mThemeIndex = -1;

	/**
	 * Set from the swatch header color and used as the control panel background.
	 */
	private int mToolbarColor;

	/**
	 * The list shown in the adapter. After a connection or a load it may be the very instance the
	 * audio service plays.
	 */
	private Playlist mPlaylist;
	protected RecyclerView mRecyclerView;
	protected LinearLayoutManager mLayoutManager;

	private SeekBar mSeekBar;
	private TextView mTimeCurrentView;
	private TextView mTimeTotalView;
	private TextView mTrackTitleView;
	private ImageButton mPlayButton;
	private ImageButton mPauseButton;

	/**
	 * True when the track resources describe a list that the playlist manager must expand. It
	 * enables loading in onCreate, saving in onStop and reloading in onRestart.
	 */
	private boolean mPlaylistExpandable;
	private MenuItem mRefreshItem;
	/**
	 * Set when the refresh spinner was requested before the refresh menu item existed;
	 * onCreateOptionsMenu shows the spinner then.
	 */
	private boolean mProgressPending;
	/**
	 * Controls whether the refresh option stays in the options menu.
	 */
	private boolean mNeedRefresh;
	/**
	 * Row from the launch intent to play once the service and the list are ready; -1 means none.
	 */
	private int mAutoPlayTrack = -1;
	private boolean mPendingAutoPlay;
	/**
	 * True from onServiceConnected until onStop or a disconnect.
	 */
	private boolean mBoundService = false;
	/**
	 * Last text given to setTrackTitle. It is saved in the instance state and compared with the
	 * no_track string to decide whether a title is still unset.
	 */
	private String mStatusText;

	@Override
	protected boolean getHandleCustomWindowColor() {
		return false;
	}

	@Override
	public String[] getParentClassNamesArray() {
		// Parent activity class names come from a string-array resource.
		return getResources().getStringArray(R.array.activity_000_classes);
	}

	@Override
	protected boolean isDetailActivity() {
		return false;
	}

	@Override
	protected boolean isParentReachable() {
		return sParentChecker.isReachable(this, "material");
	}

	@Override
	protected boolean isToolbarEnabled() {
		return true;
	}

	/**
	 * Helper method to dynamically compose a track description.
	 */
	private String describeTrack(final AudioItem audioItem) {
		// A titled item yields the title followed, when present, by artist, album and year in
		// parentheses, joined by ", " in that order. For title "T", no artist, album "B" and year
		// "Y" this gives "T (B, Y)". A web link item appends its uri after a space. An untitled
		// item falls back to its bare uri, and a null item, or one with neither title nor uri,
		// gives an empty description.
		String trackDescription = "";

		if (audioItem != null) {
			String title = audioItem.title;

			if (title != null && title.length() > 0) {
				String artist = audioItem.artist;
				String album = audioItem.album;
				String date = audioItem.year;

				boolean haveArtist = artist != null && artist.length() > 0;
				boolean haveAlbum = album != null && album.length() > 0;
				boolean haveDate = date != null && date.length() > 0;

				if (haveArtist || haveAlbum || haveDate) {
					title += " (";

					if (haveArtist) {
						title += artist;
						if (haveAlbum) {
							title += ", " + album;
						}
						if (haveDate) {
							title += ", " + date;
						}
					} else {
						if (haveAlbum) {
							title += album;
							if (haveDate) {
								title += ", " + date;
							}
						} else if (haveDate) {
							title += date;
						}
					}
					title += ")";
				}
				trackDescription = title;
				if (audioItem.isWebLink()) {
					if (trackDescription.length() > 0) {
						trackDescription += " ";
					}
					trackDescription += audioItem.uri;
				}
			} else {
				String uri = audioItem.uri;
				if (uri != null && uri.length() > 0) {
					trackDescription = audioItem.uri;
				}
			}
		}

		// The result passes through the listening_to format only when the description is not
		// empty; otherwise it stays empty.
		final String desc = trackDescription.length() > 0 ? getString(R.string.listening_to, trackDescription) : "";

		return desc;
	}

	@Override
	protected String getActivityTitleForAnalytics() {
		return getString(R.string.Audio433950_activity_title);
	}

	@Override
	protected String getActivityTypeForAnalytics() {
		return "Audio";
	}

	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data) {
		// On return from the write-settings screen, a granted permission resumes the pending sound
		// action at the storage-permission step. A refusal drops the pending action and row.
		switch (requestCode) {
			case REQUEST_CODE_PERMISSIONS_SETTINGS:
				if (canWriteSettings()) {
					if (mPendingRequestCode != -1 && mPendingTrackIndex != -1) {
						ensureStoragePermission(mPendingRequestCode, mPendingTrackIndex);
					}
				} else {
					mPendingRequestCode = -1;
					mPendingTrackIndex = -1;
				}
				break;
			default:
				break;
		}

		super.onActivityResult(requestCode, resultCode, data);
	}

	@Override
	public void onBackPressed() {
		super.onBackPressed();
	}

	/**
	 * Play hands this list to the service and starts it at the list's current index, or at index 0
	 * without a list. Pause and stop only send intents to the service's own class. Previous and
	 * next go to the player when it holds this list; otherwise they just move the list's marker
	 * and redraw the rows without playing anything.
	 */
	@Override
	public void onClick(View view) {
		if (view != null) {
			int id = view.getId();
			if (id == R.id.play) {
				if (mAudioService != null) {
					// Hand the playlist to the service.
					mAudioService.setPlaylist(mPlaylist);
					// Reset to start at the first track.
					mAudioService.startPosition = 0;
					// Start/resume play back.
					Intent intent = new Intent(mAudioService.getPlayAction(), null, this, mAudioService.getClass());
					intent.putExtra("com.bribera.laguindia.populer.extra.TRACK_INDEX", mPlaylist != null ? mPlaylist.getCurrentIndex() : 0);
					intent.putExtra("com.bribera.laguindia.populer.extra.PLAYER_TYPE", 0);
					startService(intent);
					getAnalyticsEventName();
					getActivityTitleForAnalytics();
				}
			} else if (id == R.id.pause) {
				if (mAudioService != null) {
					// Pause the player.
					startService(new Intent(mAudioService.getPauseAction(), null, this, mAudioService.getClass()));
				}
			} else if (id == R.id.stop) {
				if (mAudioService != null) {
					// Stop the player.
					startService(new Intent(mAudioService.getStopAction(), null, this, mAudioService.getClass()));
				}
			} else if (id == R.id.prev) {
				if (isPlaylistPlaying()) {
					startService(new Intent(mAudioService.getPreviousAction(), null, this, mAudioService.getClass()));
				} else if (mPlaylist != null) {
					// Mark the previous track and update the adapter.
					mPlaylist.previous();
					RecyclerView.Adapter adapter = mRecyclerView.getAdapter();
					if (adapter != null) {
						adapter.notifyDataSetChanged();
					}
				} else {
					Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
				}
			} else if (id == R.id.next) {
				if (isPlaylistPlaying()) {
					startService(new Intent(mAudioService.getNextAction(), null, this, mAudioService.getClass()));
				} else if (mPlaylist != null) {
					// Mark the next track and update the adapter.
					mPlaylist.advance(Playlist.AdvanceReason.MANUAL);
					RecyclerView.Adapter adapter = mRecyclerView.getAdapter();
					if (adapter != null) {
						adapter.notifyDataSetChanged();
					}
				} else {
					Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
				}
			} else if (id == R.id.indicator_shuffle) {
				// Shuffle toggles between SEQUENTIAL and SHUFFLE, with a toast hint for the new
				// state.
				final Playlist.ShuffleMode mode = getShuffleMode();
				if (mode == Playlist.ShuffleMode.SEQUENTIAL) {
					// Shuffle play mode is off so turn it on.
					setShuffleMode(Playlist.ShuffleMode.SHUFFLE, getString(R.string.audio_shuffle_is_on));
				} else {
					// Shuffle play mode is on so turn it off.
					setShuffleMode(Playlist.ShuffleMode.SEQUENTIAL, getString(R.string.audio_shuffle_is_off));
				}
			} else if (id == R.id.indicator_repeat) {
				// Each tap moves to the next repeat mode in the cycle OFF, ONE_TRACK, ALL_TRACKS,
				// then back to OFF.
				final Playlist.RepeatMode mode = getRepeatMode();
				switch (mode) {
					case OFF:
						// Repeat is off, so repeat the current song.
						setRepeatMode(Playlist.RepeatMode.ONE_TRACK, getString(R.string.repeating_current_song));
						break;
					case ONE_TRACK:
						// This is repeating the current track, so turn on repeating for all tracks.
						setRepeatMode(Playlist.RepeatMode.ALL_TRACKS, getString(R.string.repeating_all_songs));
						break;
					case ALL_TRACKS:
						// This is repeating all tracks, so turn repeat off.
						setRepeatMode(Playlist.RepeatMode.OFF, getString(R.string.repeat_is_off));
						break;
					default:
						break;
				}
			}
		}
	}

	/**
	 * Handle context menu selection.
	 */
	@Override
	public boolean onContextItemSelected(final MenuItem item) {
		// onCreateItemContextMenu adds each entry with the row number as item id and the action as
		// group id, so the id names the row and the group picks the action here. An id of -1 is
		// passed to the parent unhandled.
		int rowNumber = item.getItemId();
		if (rowNumber == -1) {
			return super.onContextItemSelected(item);
		}
		boolean handledHere = true;
		switch (item.getGroupId()) {
			// Sound actions first need permission to write system settings. Without it, the
			// settings screen is offered and the flow resumes in onActivityResult. With it, the
			// storage-permission step runs and ends in setAsSound.
			case 1:
				if (mRingtoneEnabled) {
					if (canWriteSettings()) {
						ensureStoragePermission(ACTION_SET_RINGTONE, rowNumber);
					} else {
						ensureWriteSettingsPermission(ACTION_SET_RINGTONE, rowNumber);
					}
				}
				break;
			case 2:
				if (mNotificationEnabled) {
					if (canWriteSettings()) {
						ensureStoragePermission(ACTION_SET_NOTIFICATION, rowNumber);
					} else {
						ensureWriteSettingsPermission(ACTION_SET_NOTIFICATION, rowNumber);
					}
				}
				break;
			case 3:
				if (mAlarmEnabled) {
					if (canWriteSettings()) {
						ensureStoragePermission(ACTION_SET_ALARM, rowNumber);
					} else {
						ensureWriteSettingsPermission(ACTION_SET_ALARM, rowNumber);
					}
				}
				break;
			// Shares a plain-text line describing the row; an empty description falls back to the
			// listening_to text built from the app name.
			case 4:
				if (mShareEnabled) {
					Intent intent = null;
					if (mPlaylist != null) {
						AudioItem audioItem;
						audioItem = mPlaylist.getItem(rowNumber);
						if (audioItem != null) {
							String trackDesc = describeTrack(audioItem);
							if (trackDesc.length() == 0) {
								trackDesc = getString(R.string.listening_to, AppInfo.getAppName(this, mThemeIndex));
							}

							intent = new Intent(Intent.ACTION_SEND);
							intent.setType("text/plain");
							intent.putExtra(Intent.EXTRA_TEXT, trackDesc);
						} else {
							Toast.makeText(this, R.string.error_could_not_get_selected_item, Toast.LENGTH_LONG).show();
						}
					} else {
						Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
					}
					if (intent != null) {
						startActivity(intent);
					}
				}
				break;
			// Only the pending track is recorded and the progress dialog shown; onPrepareDialog
			// for that dialog starts the actual metadata fetch.
			case 6: // Track info
				if (mPlaylist != null) {
					final AudioItem audioItem = mPlaylist.getItem(rowNumber);
					if (audioItem != null) {
						audioItem.type.isLive();
						mPendingTrack = audioItem;
						showDialog(DIALOG_GETTING_STREAM_INFO);
					}
				}
				break;
			// For cacheable, non-live items, a PLAY intent for this row is wrapped in a
			// PendingIntent so the download can start playback when it finishes. The intent
			// carries the playlist id, the manager prefix, the title when present, and a second
			// PendingIntent that loads the saved playlist file. Each PendingIntent gets its own
			// request code from RequestCodes.next().
			case 11: // Download and play track
				if (mPlaylist != null) {
					AudioItem audioItem = mPlaylist.getItem(rowNumber);
					if (audioItem != null) {
						if (audioItem.isCacheable() && !audioItem.type.isLive()) {
							final int requestCode = RequestCodes.next();
							final Playlist playlist = mPlaylist;
							final String trackTitle = audioItem.title;

							// Build explicit intent to play the track when it's ready.
							Intent explicitPlayIntent = new Intent("com.bribera.laguindia.populer.audio.action.PLAY", null, this,
									AudioService.class);
							explicitPlayIntent.putExtra("com.bribera.laguindia.populer.extra.TRACK_INDEX", rowNumber);
							explicitPlayIntent.putExtra("com.bribera.laguindia.populer.extra.PLAYER_TYPE", 0);
							// Optional playlist information to track the stream.
							if (playlist != null) {
								explicitPlayIntent.putExtra("com.bribera.laguindia.populer.extra.PLAYLIST_ID", playlist.id);
							}
							explicitPlayIntent.putExtra("com.bribera.laguindia.populer.extra.PLAYLIST_MANAGER_PREFIX",
									Audio433950_PlaylistManager.getPrefix());
							if (trackTitle != null && !trackTitle.isEmpty()) {
								explicitPlayIntent.putExtra("com.bribera.laguindia.populer.extra.TITLE", trackTitle);
							}

							Intent loadIntent = Audio433950_PlaylistManager.createLoadIntent(this, "Audio433950_playlist.json");
							PendingIntent pendingLoadIntent = PendingIntent.getService(this, RequestCodes.next(), loadIntent, 0);
							explicitPlayIntent.putExtra("com.bribera.laguindia.populer.extra.PLAYLIST_LOAD_INTENT", pendingLoadIntent);

							PendingIntent pendingPlayIntent = PendingIntent.getService(this, requestCode, explicitPlayIntent, 0);
							// A bound cache service takes the request directly. Otherwise the
							// DOWNLOAD action starts the cache service with the uri, the autoplay
							// flag and the PendingIntent as extras.
							if (pendingPlayIntent != null) {
								if (mAudioCacheService != null) {
									mAudioCacheService.startDownload(audioItem.uri, false, true, pendingPlayIntent);
								} else {
									// Download the track.
									Intent cacheIntent = new Intent("com.bribera.laguindia.populer.AudioCache.action.DOWNLOAD", null,
											getApplicationContext(), AudioCacheService.class);
									cacheIntent.putExtra("com.bribera.laguindia.populer.extra.FROM_URI", audioItem.uri);
									cacheIntent.putExtra("com.bribera.laguindia.populer.extra.AUTOPLAY", true);
									cacheIntent.putExtra("com.bribera.laguindia.populer.extra.AUTOPLAY_INTENT", pendingPlayIntent);
									startService(cacheIntent);
								}
							} else {
								// Returning here skips the analytics calls below but still reports
								// the item as handled.
								Toast.makeText(this, R.string.error_unable_to_start_audio_service, Toast.LENGTH_LONG).show();
								return true;
							}
							getAnalyticsEventName();
							getActivityTitleForAnalytics();
						}
					}
				}
				break;
			case 12: // Download only
				if (mPlaylist != null) {
					AudioItem audioItem = mPlaylist.getItem(rowNumber);
					if (audioItem != null) {
						if (audioItem.isCacheable() && !audioItem.type.isLive()) {
							// Same split as above: a direct call when the cache service is bound,
							// else a DOWNLOAD intent with autoplay off.
							if (mAudioCacheService != null) {
								mAudioCacheService.download(audioItem.uri);
							} else {
								// Download the track.
								Intent cacheIntent = new Intent("com.bribera.laguindia.populer.AudioCache.action.DOWNLOAD", null,
										getApplicationContext(), AudioCacheService.class);
								cacheIntent.putExtra("com.bribera.laguindia.populer.extra.FROM_URI", audioItem.uri);
								cacheIntent.putExtra("com.bribera.laguindia.populer.extra.AUTOPLAY", false);
								startService(cacheIntent);
							}
						}
					}
				}
				break;
			case 13: // Cancel download
				// Cancelling needs a bound cache service; without one the selection does nothing.
				if (mPlaylist != null && mAudioCacheService != null) {
					AudioItem audioItem = mPlaylist.getItem(rowNumber);
					if (audioItem != null) {
						mAudioCacheService.cancelDownload(audioItem.uri);
					}
				}
				break;
			case 14: // Play
			case 15: // Play anyway
				playTrack(rowNumber);
				getAnalyticsEventName();
				getActivityTitleForAnalytics();
				break;
			case 16: // Pause
				// Pause and stop act only on the row the player is on in this same list; a request
				// for any other row is ignored.
				if (mAudioService != null && mPlaylist != null) {
					if (mPlaylist.isSamePlaylist(mAudioService.getPlaylist()) && mPlaylist.isCurrentIndex(rowNumber)) {
						// Reset to start at the first track.
						mAudioService.startPosition = 0;
						mAudioService.setAutoPlay(false);
						// Pause the player.
						Intent intent = new Intent(mAudioService.getPauseAction(), null, this, mAudioService.getClass());
						startService(intent);
					}
				}
				break;
			case 17: // Stop
				if (mAudioService != null && mPlaylist != null) {
					if (mPlaylist.isSamePlaylist(mAudioService.getPlaylist()) && mPlaylist.isCurrentIndex(rowNumber)) {
						// Reset to start at the first track.
						mAudioService.startPosition = 0;
						mAudioService.setAutoPlay(false);
						Intent intent = new Intent(mAudioService.getStopAction(), null, this, mAudioService.getClass());
						startService(intent);
					}
				}
				break;
			case 18: // Reset
				// On the player's current row, the track is rewound to 0 and its persisted
				// download progress reset. On another row, only the progress is reset, and that
				// needs a bound cache service. isCurrent ends true whenever either reset happened
				// and then triggers the row redraw; for example, an idle row with the cache
				// service bound is reset and redrawn.
				if (mAudioService != null && mPlaylist != null) {
					boolean isCurrent = false;
					if (mPlaylist.isSamePlaylist(mAudioService.getPlaylist()) && mPlaylist.isCurrentIndex(rowNumber)) {
						// Reset to start at the first track.
						mAudioService.startPosition = 0;
						mAudioService.setAutoPlay(false);
						// Rewind to start of the playing track.
						mAudioService.seekTo(0);
						if (mAudioCacheService != null) {
							// Set the persisted file progress value to the beginning.
							mAudioCacheService.setDownloadProgress(mPlaylist.uriAt(rowNumber), 0);
						}
						isCurrent = true;
					} else {
						if (mAudioCacheService != null) {
							// Set the persisted file progress value to the beginning.
							mAudioCacheService.setDownloadProgress(mPlaylist.uriAt(rowNumber), 0);
							isCurrent = true;
						}
					}
					if (isCurrent) {
						// Reset the persisted file progress value in the list too.
						RecyclerView.Adapter adapter = mRecyclerView.getAdapter();
						if (adapter != null) {
							adapter.notifyDataSetChanged();
						}
					}
				}
				break;
			case 19: // Delete download
				if (mPlaylist != null) {
					AudioItem audioItem = mPlaylist.getItem(rowNumber);
					// Deleting goes to the bound cache service or, without one, to the cache
					// service through a DELETE intent.
					if (audioItem != null) {
						if (mAudioCacheService != null) {
							mAudioCacheService.deleteCached(audioItem.uri);
						} else {
							// Delete the cached track.
							Intent cacheIntent = new Intent("com.bribera.laguindia.populer.AudioCache.action.DELETE", null,
									getApplicationContext(), AudioCacheService.class);
							cacheIntent.putExtra("com.bribera.laguindia.populer.extra.FROM_URI", audioItem.uri);
							startService(cacheIntent);
						}
					}
				}
				break;
			default:
				handledHere = false;
				break;
		}
		if (handledHere) {
			return true;
		} else {
			return super.onContextItemSelected(item);
		}
	}

	/**
	 * Order matters here. The controls are inflated from the ViewStub before the buttons are
	 * looked up, and the RecyclerView and layout manager exist before any playlist is built or
	 * refreshed.
	 */
	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);

		mLocalBroadcastManager = LocalBroadcastManager.getInstance(this);

		setToolbarTitle(R.string.Audio433950_activity_title);

		// Handle the audio control panel.
		final ViewStub musicControlsLayout = (ViewStub) findViewById(R.id.music_controls);
		if (musicControlsLayout != null) {
			musicControlsLayout.setLayoutResource(R.layout.music_controls);
			// With -1 the ViewStub does not override the id of the inflated root, which keeps the
			// id from its layout.
			musicControlsLayout.setInflatedId(-1);
			View view = musicControlsLayout.inflate();
			if (view == null) {
				musicControlsLayout.setVisibility(View.GONE);
			}
		}
		if (mPlayButton == null) {
			mPlayButton = (ImageButton) findViewById(R.id.play);
		}
		if (mPlayButton != null) {
			mPlayButton.setOnClickListener(this);
		}
		if (mPauseButton == null) {
			mPauseButton = (ImageButton) findViewById(R.id.pause);
		}
		if (mPauseButton != null) {
			mPauseButton.setOnClickListener(this);
		}
		ImageButton buttonPrev = (ImageButton) findViewById(R.id.prev);
		if (buttonPrev != null) {
			buttonPrev.setOnClickListener(this);
		}
		ImageButton buttonNext = (ImageButton) findViewById(R.id.next);
		if (buttonNext != null) {
			buttonNext.setOnClickListener(this);
		}
		ImageButton buttonShuffle = (ImageButton) findViewById(R.id.indicator_shuffle);
		if (buttonShuffle != null) {
			buttonShuffle.setOnClickListener(this);
		}
		ImageButton buttonRepeat = (ImageButton) findViewById(R.id.indicator_repeat);
		if (buttonRepeat != null) {
			buttonRepeat.setOnClickListener(this);
		}

		// Handle the list of audio tracks.
		mRecyclerView = (RecyclerView) findViewById(R.id.recycler);
		mRecyclerView.setHasFixedSize(true);
		mLayoutManager = new LinearLayoutManager(this);

		// use a linear layout manager
		mRecyclerView.setLayoutManager(mLayoutManager);

		if (mThemeIndex == -1) {
			mThemeIndex = AppInfo.getAppNameId(this);
		}

		// Whether track info is shown or being fetched.
		boolean trackInfoPending;

		// Restores the track-info dialog fields, the status title and the spinner and refresh
		// flags. A pending track counts as track info in progress even when the dialog was not yet
		// showing.
		if (savedInstanceState != null) {
			// Restore the current state.
			trackInfoPending = savedInstanceState.getBoolean(SAVE_KEY_SHOWING_TRACK_INFO);
			mShowingTrackInfo = trackInfoPending;

			mLastBadHtml = savedInstanceState.getString(SAVE_KEY_LAST_BAD_HTML);
			mPendingTrack = (AudioItem) savedInstanceState.getParcelable(SAVE_KEY_GETTING_TRACK_INFO);

			if (mPendingTrack != null) {
				trackInfoPending = true;
			}

			mTrackInfoTitle = savedInstanceState.getString(SAVE_KEY_TRACKINFO_TITLE);
			mTrackInfoAlbum = savedInstanceState.getString(SAVE_KEY_TRACKINFO_ALBUM);
			mTrackInfoArtist = savedInstanceState.getString(SAVE_KEY_TRACKINFO_ARTIST);
			mTrackInfoYear = savedInstanceState.getString(SAVE_KEY_TRACKINFO_YEAR);
			mTrackInfoShoutcast = savedInstanceState.getString(SAVE_KEY_TRACKINFO_SHOUTCAST);
			mTrackInfoDescription = savedInstanceState.getString(SAVE_KEY_TRACKINFO_DESCRIPTION);
			mTrackInfoScrollY = savedInstanceState.getInt(SAVE_KEY_TRACKINFO_SCROLLY, 0);

			mStatusText = savedInstanceState.getString(SAVE_KEY_STATUS);
			if (mStatusText != null) {
				setTrackTitle(mStatusText);
			}

			mProgressPending = savedInstanceState.getBoolean(SAVE_KEY_PROGRESS_PENDING);
			mNeedRefresh = savedInstanceState.getBoolean(SAVE_KEY_NEED_REFRESH);
			mPlaylistExpandable = savedInstanceState.getBoolean(SAVE_KEY_PLAYLIST_EXPANDABLE);
		} else {
			trackInfoPending = false;
		}

		// Get an optional extra - the index of the track to possibly play.
		Intent intent = getIntent();
		// The auto-play extra is read only on a fresh start, so recreating the activity after
		// rotation does not play the track again.
		if (intent != null && savedInstanceState == null) {
			mAutoPlayTrack = intent.getIntExtra("AutoPlayTrack", -1);
			intent.getBooleanExtra("fromNotification", false);
		}

		mPendingAutoPlay = false;

		// When the manager is idle, an expandable list is loaded from its saved file, with a
		// maximum age of PLAYLIST_REFRESH_MILLISECS, or 0 while track info is in progress. A plain
		// list is built at once from the resource arrays with the stored modes. While the manager
		// is busy, its broadcast supplies the list, and a running expansion gets the spinner.
		if (!Audio433950_PlaylistManager.isLoadingOrExpanding(this)) {
			mPlaylistExpandable = Playlist.isExpandable(this, R.array.Audio433950_track_types, R.array.Audio433950_track_files);

			if (mPlaylistExpandable) {
				// Load the playlist file in the background.
				mNeedRefresh = true;
				loadPlaylist(!mShowingTrackInfo && !trackInfoPending ? PLAYLIST_REFRESH_MILLISECS : 0L);
			} else {
				Playlist.PlaylistExpander playlistExpander = new Playlist.PlaylistExpander(this);
				playlistExpander.name = "Audio433950/playlist_859450_245788_433950";
				Playlist.PlaylistExpander withResources = playlistExpander.withResources(this, R.array.Audio433950_track_files,
						R.array.Audio433950_track_titles, R.array.Audio433950_track_descriptions, R.array.Audio433950_track_types);
				withResources.source = Playlist.PlaylistSource.AUTOMATIC;
				withResources.shuffleMode = getShuffleMode();
				withResources.repeatMode = getRepeatMode();
				withResources.ownerClassName = getClass().getName();

				mPlaylist = withResources.build();

				refreshAdapter();
			}
		} else {
			// The playlist is being loaded or expanded in the background.
			if (savedInstanceState == null) {
				// The chained assignment sets both flags to the expandable result; after a restore
				// the saved values are kept instead.
				mNeedRefresh = mPlaylistExpandable = Playlist.isExpandable(this, R.array.Audio433950_track_types, R.array.Audio433950_track_files);
			}

			if (Audio433950_PlaylistManager.isExpanding(this)) {
				// Make sure we have a visual indication.
				showRefreshSpinner();
			}
		}

		// Volume keys adjust the music stream while this activity is in front.
		setVolumeControlStream(AudioManager.STREAM_MUSIC);

		// Load the ads.
		AdLoader.load(this, (LinearLayout) findViewById(R.id.contentAdLayout));

		Display display = ((WindowManager) getSystemService(WINDOW_SERVICE)).getDefaultDisplay();
		if (null != display) {
			// The display rotation at creation is kept in mLastRotation.
			mLastRotation = display.getRotation();
		}

		// -1 makes the controls take the text color of the toolbar theme.
		applyThemeColors(-1);
	}

	/**
	 * Handle dialog creation.
	 */
	@Override
	protected Dialog onCreateDialog(int id) {
		// The framework creates each managed dialog once and reuses it until removeDialog;
		// onPrepareDialog fills it on every showDialog. Closing the track info dialog clears
		// mShowingTrackInfo. Cancelling the progress dialog cancels the metadata task and removes
		// the dialog, so the next request builds a fresh one.
		switch (id) {
			case DIALOG_TRACKINFO:
				LayoutInflater factory = LayoutInflater.from(this);
				mTrackInfoView = factory.inflate(R.layout.audio_track_info, null);

				AlertDialog dialog = new AlertDialog.Builder(this).setTitle(R.string.track_info_dialog_title).setView(mTrackInfoView)
						.setPositiveButton(android.R.string.ok, new DialogInterface.OnClickListener() {

							@Override
							public void onClick(DialogInterface dialog, int which) {
								// Reset the track info mode.
								mShowingTrackInfo = false;
							}
						}).setOnCancelListener(new DialogInterface.OnCancelListener() {

							@Override
							public void onCancel(DialogInterface dialog) {
								// Reset the track info mode.
								mShowingTrackInfo = false;
							}
						}).create();

				return dialog;
			case DIALOG_GETTING_STREAM_INFO:
				ProgressDialog progressDialog = new ProgressDialog(this);
				progressDialog.setMessage(getString(R.string.getting_track_info));
				progressDialog.setIndeterminate(true);
				progressDialog.setOnCancelListener(new DialogInterface.OnCancelListener() {

					@Override
					public void onCancel(DialogInterface dialog) {
						if (mTrackInfoTask != null) {
							mTrackInfoTask.cancel(true);
							mTrackInfoTask = null;
							mPendingTrack = null;
							removeDialog(DIALOG_GETTING_STREAM_INFO);
						}
					}
				});
				return progressDialog;
			default:
				return super.onCreateDialog(id);
		}
	}

	/**
	 * Handle creating the options menu.
	 */
	@Override
	public boolean onCreateOptionsMenu(Menu menu) {
		// The share item is pinned to the action bar when enabled and removed otherwise. The
		// refresh item is kept only while mNeedRefresh holds, and a spinner requested before the
		// item existed is shown now.
		MenuInflater inflater = getMenuInflater();
		inflater.inflate(R.menu.audio_list_options_menu, menu);
		if (mShareMenuVisible) {
			final MenuItem item = menu.findItem(R.id.share);
			if (item != null) {
				// Enable "action" button.
				item.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);

				// We need to make sure the icon is visible.
				if (item != null) {
					item.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);
					item.setIcon(R.drawable.ic_share_black_24dp);
				}
			}
		} else {
			menu.removeItem(R.id.share);
		}

		if (mNeedRefresh) {
			mRefreshItem = menu.findItem(R.id.refresh);
			if (mProgressPending) {
				showRefreshSpinner();
			}
		} else {
			// Hide the "Refresh" option.
			mRefreshItem = null;
			menu.removeItem(R.id.refresh);
		}
		return super.onCreateOptionsMenu(inflater, menu, false);
	}

	@Override
	public void onDelayedAdLoad() {
		super.onDelayedAdLoad();

		AdLoader.load(this, (LinearLayout) findViewById(R.id.contentAdLayout));
	}

	@Override
	protected void onDestroy() {
		// The pending metadata task is cancelled, and the pending track and service references are
		// dropped.
		if (mTrackInfoTask != null) {
			mTrackInfoTask.cancel(true);
			mTrackInfoTask = null;
		}
		mPendingTrack = null;
		mAudioService = null;

		super.onDestroy();
	}

	/**
	 * Handle option menu selection.
	 */
	@Override
	public boolean onOptionsItemSelected(MenuItem item) {
		boolean bHandled = false;
		switch (item.getItemId()) {
			case R.id.share:
				// With a prepared player, the subject is its now-playing text, unless that is the
				// no_track text, plus the current item's uri for web links. Otherwise the list's
				// current item is described. An empty result falls back to the app name.
				String subject = "";
				if (mAudioService != null && mAudioService.isPrepared()) {
					String serviceTitle = mAudioService.getNowPlayingText();
					if (serviceTitle != null && serviceTitle.length() > 0) {
						if (!serviceTitle.equals(getString(R.string.no_track))) {
							subject = getString(R.string.listening_to, serviceTitle);
						}
					}
					AudioItem currentItem = mAudioService.getCurrentItem();
					if (currentItem != null && currentItem.isWebLink()) {
						if (subject.length() > 0) {
							subject += " ";
						}
						subject += currentItem.uri;
					}
				} else if (mPlaylist != null && mPlaylist.getCurrentIndex() != -1) {
					subject = describeTrack(mPlaylist.getCurrentItem());
				}
				if (subject.length() == 0) {
					subject = getString(R.string.listening_to, AppInfo.getAppName(this, mThemeIndex));
				}

				final Intent intent = new Intent(android.content.Intent.ACTION_SEND);
				intent.setType("text/plain");
				intent.putExtra(Intent.EXTRA_TEXT, subject);

				startActivity(intent);

				return true;
			case R.id.stop:
				if (mAudioService != null) {
					startService(new Intent(mAudioService.getStopAction(), null, this, mAudioService.getClass()));
				}
				return true;
			case R.id.shuffle_mode_off:
				setShuffleMode(Playlist.ShuffleMode.SEQUENTIAL, null);
				break;
			case R.id.shuffle_mode_on:
				setShuffleMode(Playlist.ShuffleMode.SHUFFLE, null);
				break;
			case R.id.repeat_mode_off:
				if (mPlaylist != null) {
					setRepeatMode(Playlist.RepeatMode.OFF, null);
					bHandled = true;
				}
				break;
			case R.id.repeat_mode_single:
				if (mPlaylist != null) {
					setRepeatMode(Playlist.RepeatMode.ONE_TRACK, null);
					bHandled = true;
				}
				break;
			case R.id.repeat_mode_all:
				if (mPlaylist != null) {
					setRepeatMode(Playlist.RepeatMode.ALL_TRACKS, null);
					bHandled = true;
				}
				break;
			case R.id.refresh:
				bHandled = true;
				// The first visible row is saved before expanding, so refreshAdapter scrolls back
				// to it when the expanded list arrives.
				savePlaybackState();
				expandPlaylist();
				getAnalyticsEventName();
				getActivityTitleForAnalytics();
				break;
			case R.id.goto_current_track:
				bHandled = true;
				// Scroll to the playing track; without one, say so.
				if (isPlaylistPlaying() && !mAudioService.isStopped() && mPlaylist.getCurrentIndex() != -1) {
					mLayoutManager.scrollToPositionWithOffset(mPlaylist.getCurrentIndex(), 0);
				} else {
					Toast.makeText(this, R.string.no_current_track, Toast.LENGTH_LONG).show();
				}
				break;
			default:
				break;
		}
		if (bHandled) {
			return true;
		} else {
			// Let Android deal with parent activity or whatever.
			if (super.onOptionsItemSelected(item)) {
				return true;
			} else {
				return false;
			}
		}
	}

	@Override
	protected void onPause() {
		super.onPause();

		// The scroll position, playback state and current index are saved each time the activity
		// pauses.
		savePlaybackState();

		mRetainingInstance = false;
	}

	@Override
	protected void onPrepareDialog(int id, Dialog dialog) {
		super.onPrepareDialog(id, dialog);
		// Each of the five metadata sections shows its heading, divider line and text only when
		// its value is non-empty, and hides all three otherwise. The description's scroll offset
		// is applied in a post, so it runs after the dialog has taken the new text.
		if (id == DIALOG_TRACKINFO && mShowingTrackInfo && mTrackInfoView != null) {
			TextView textView;
			TextView titleView = (TextView) mTrackInfoView.findViewById(R.id.title_text);
			if (titleView != null) {
				String fullTitle = getString(R.string.track_has_no_title);
				if (mTrackInfoTitle != null && mTrackInfoTitle.length() > 0) {
					fullTitle = mTrackInfoTitle;
				}
				titleView.setText(fullTitle);
			}
			View heading = mTrackInfoView.findViewById(R.id.artist_heading);
			View line = mTrackInfoView.findViewById(R.id.artist_line);
			textView = (TextView) mTrackInfoView.findViewById(R.id.artist_text);
			if (mTrackInfoArtist != null && mTrackInfoArtist.length() > 0) {
				if (heading != null) {
					heading.setVisibility(View.VISIBLE);
				}
				if (line != null) {
					line.setVisibility(View.VISIBLE);
				}
				if (textView != null) {
					textView.setText(mTrackInfoArtist);
					textView.setVisibility(View.VISIBLE);
				}
			} else {
				if (heading != null) {
					heading.setVisibility(View.GONE);
				}
				if (line != null) {
					line.setVisibility(View.GONE);
				}
				if (textView != null) {
					textView.setVisibility(View.GONE);
				}
			}
			heading = mTrackInfoView.findViewById(R.id.album_heading);
			line = mTrackInfoView.findViewById(R.id.album_line);
			textView = (TextView) mTrackInfoView.findViewById(R.id.album_text);
			if (mTrackInfoAlbum != null && mTrackInfoAlbum.length() > 0) {
				if (heading != null) {
					heading.setVisibility(View.VISIBLE);
				}
				if (line != null) {
					line.setVisibility(View.VISIBLE);
				}
				if (textView != null) {
					textView.setText(mTrackInfoAlbum);
					textView.setVisibility(View.VISIBLE);
				}
			} else {
				if (heading != null) {
					heading.setVisibility(View.GONE);
				}
				if (line != null) {
					line.setVisibility(View.GONE);
				}
				if (textView != null) {
					textView.setVisibility(View.GONE);
				}
			}
			heading = mTrackInfoView.findViewById(R.id.year_heading);
			line = mTrackInfoView.findViewById(R.id.year_line);
			textView = (TextView) mTrackInfoView.findViewById(R.id.year_text);
			if (mTrackInfoYear != null && mTrackInfoYear.length() > 0) {
				if (heading != null) {
					heading.setVisibility(View.VISIBLE);
				}
				if (line != null) {
					line.setVisibility(View.VISIBLE);
				}
				if (textView != null) {
					textView.setText(mTrackInfoYear);
					textView.setVisibility(View.VISIBLE);
				}
			} else {
				if (heading != null) {
					heading.setVisibility(View.GONE);
				}
				if (line != null) {
					line.setVisibility(View.GONE);
				}
				if (textView != null) {
					textView.setVisibility(View.GONE);
				}
			}
			heading = mTrackInfoView.findViewById(R.id.shoutcast_heading);
			line = mTrackInfoView.findViewById(R.id.shoutcast_line);
			textView = (TextView) mTrackInfoView.findViewById(R.id.shoutcast_text);
			if (mTrackInfoShoutcast != null && mTrackInfoShoutcast.length() > 0) {
				if (heading != null) {
					heading.setVisibility(View.VISIBLE);
				}
				if (line != null) {
					line.setVisibility(View.VISIBLE);
				}
				if (textView != null) {
					textView.setText(mTrackInfoShoutcast);
					textView.setVisibility(View.VISIBLE);
				}
			} else {
				if (heading != null) {
					heading.setVisibility(View.GONE);
				}
				if (line != null) {
					line.setVisibility(View.GONE);
				}
				if (textView != null) {
					textView.setVisibility(View.GONE);
				}
			}
			heading = mTrackInfoView.findViewById(R.id.description_heading);
			line = mTrackInfoView.findViewById(R.id.description_line);
			textView = (TextView) mTrackInfoView.findViewById(R.id.description_text);
			if (mTrackInfoDescription != null && mTrackInfoDescription.length() > 0) {
				if (heading != null) {
					heading.setVisibility(View.VISIBLE);
				}
				if (line != null) {
					line.setVisibility(View.VISIBLE);
				}
				if (textView != null) {
					textView.setText(mTrackInfoDescription);
					textView.setVisibility(View.VISIBLE);

					final ScrollView scrollView = (ScrollView) mTrackInfoView.findViewById(R.id.scrollview);
					if (scrollView != null) {
						scrollView.post(new Runnable() {

							@Override
							public void run() {
								scrollView.scrollTo(0, mTrackInfoScrollY);
							}
						});
					}
				}
			} else {
				if (heading != null) {
					heading.setVisibility(View.GONE);
				}
				if (line != null) {
					line.setVisibility(View.GONE);
				}
				if (textView != null) {
					textView.setVisibility(View.GONE);
				}
			}
		} else if (id == DIALOG_GETTING_STREAM_INFO) {
			// The fetch depends on the track type. Live streams query their uri with
			// MetadataFetchTask, unless that uri equals mLastBadHtml, in which case empty info is
			// shown at once. Assets are read through a file descriptor by AssetInfoTask, and any
			// other track goes by its uri to StreamInfoTask.
			AudioItem track = mPendingTrack;
			if (track != null) {
				boolean isLive = track.type.isLive();

				if (isLive) {
					if (isDifferentFromLastBad(track.uri)) {
						mPendingTrack = track;
						Audio433950DownloadListener callback = new Audio433950DownloadListener(this, track);

						String streamUri = track.uri;
						MetadataFetchTask task = new MetadataFetchTask(callback);
						mTrackInfoTask = task;
						task.execute(streamUri);
					} else {
						showTrackInfo(track, TrackInfo.empty());
					}
				} else {
					String assetName;
					assetName = track.uri;
					mPendingTrack = track;
					Audio433950MetadataListener callback = new Audio433950MetadataListener(this, track);
					if (track.isAsset()) {
						AssetInfoTask task = new AssetInfoTask(callback);
						mTrackInfoTask = task;
						AssetFileDescriptor afd;
						try {
							// Assets sit under the playlist's folder when it has one: folder "f"
							// and uri "a.mp3" open "f/a.mp3".
							String folderName = mPlaylist != null ? mPlaylist.folder : null;
							if (folderName != null && !"".equals(folderName)) {
								assetName = folderName + "/" + assetName;
							}
							afd = getAssets().openFd(assetName);
							task.execute(afd);
						} catch (IOException e) {
							e.printStackTrace();
							mTrackInfoTask = null;
							mPendingTrack = null;

							// The dialog is replaced by the track's title and description in a
							// later message, after the dialog being prepared has been shown.
							if (mHandler != null) {
								mHandler.post(new DelayedTrackInfoRunnable(this, track));
							}
						}
					} else {
						StreamInfoTask task = new StreamInfoTask(callback);
						mTrackInfoTask = task;
						task.execute(assetName);
					}
				}
			} else {
				if (mHandler != null) {
					mHandler.post(new ShowUnableToastRunnable(this));
				}
			}
		}
	}

	/**
	 * Checks the submenu entry matching the stored shuffle mode and the one matching the stored
	 * repeat mode, both read from preferences on each opening. A repeat mode other than ONE_TRACK
	 * or ALL_TRACKS checks the off entry.
	 */
	@Override
	public boolean onPrepareOptionsMenu(Menu menu) {
		// Check the menu items matching the current modes.
		MenuItem submenuItem = menu.findItem(R.id.shuffle_mode);
		if (submenuItem != null) {
			SubMenu submenu = submenuItem.getSubMenu();
			if (submenu != null) {
				final Playlist.ShuffleMode mode = getShuffleMode();
				int menuItemId;
				if (mode == Playlist.ShuffleMode.SEQUENTIAL) {
					// Shuffle play mode is off.
					menuItemId = R.id.shuffle_mode_off;
				} else {
					// Shuffle play mode is on.
					menuItemId = R.id.shuffle_mode_on;
				}
				MenuItem shuffleModeItem = submenu.findItem(menuItemId);
				if (shuffleModeItem != null) {
					shuffleModeItem.setChecked(true);
				}
			}
		}
		submenuItem = menu.findItem(R.id.repeat_mode);
		if (submenuItem != null) {
			SubMenu submenu = submenuItem.getSubMenu();
			if (submenu != null) {
				final Playlist.RepeatMode mode = getRepeatMode();
				int menuItemId = R.id.repeat_mode_off;
				switch (mode) {
					case ONE_TRACK:
						menuItemId = R.id.repeat_mode_single;
						break;
					case ALL_TRACKS:
						menuItemId = R.id.repeat_mode_all;
						break;
					default:
						break;
				}
				MenuItem repeatModeItem = submenu.findItem(menuItemId);
				if (repeatModeItem != null) {
					repeatModeItem.setChecked(true);
				}
			}
		}
		return super.onPrepareOptionsMenu(menu);
	}

	@Override
	public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
		// The request code is the ACTION_SET_* value passed to requestPermissions in
		// ensureStoragePermission. A grant passes the pending row to setAsSound, while a denial or
		// an empty result does nothing. The pending action and row are cleared in every case.
		switch (requestCode) {
			case ACTION_SET_RINGTONE:
				if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
					// User has enough permissions to set a ringtone now.
					setAsSound(mPendingTrackIndex, RingtoneManager.TYPE_RINGTONE);
				}
				break;
			case ACTION_SET_NOTIFICATION:
				if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
					// User has enough permissions to set a notification sound now.
					setAsSound(mPendingTrackIndex, RingtoneManager.TYPE_NOTIFICATION);
				}
				break;
			case ACTION_SET_ALARM:
				if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
					// User has enough permissions to set an alarm sound now.
					setAsSound(mPendingTrackIndex, RingtoneManager.TYPE_ALARM);
				}
				break;
			default:
				super.onRequestPermissionsResult(requestCode, permissions, grantResults);
				break;
		}
		mPendingRequestCode = -1;
		mPendingTrackIndex = -1;
	}

	@Override
	protected void onRestart() {
		super.onRestart();

		// When the activity comes back to an expandable list, the manager's stored status decides
		// the refresh. EXPANDED expands again, SAVED reloads the file with the one-day maximum
		// age, and any other status leaves the list as it is.
		if (mPlaylistExpandable) {
			AdLoader.resume();

			PlaylistStatus loadStatus = Audio433950_PlaylistManager.readStatus(this);
			if (loadStatus == PlaylistStatus.EXPANDED) {
				expandPlaylist();
			} else if (loadStatus == PlaylistStatus.SAVED) {
				loadPlaylist(PLAYLIST_REFRESH_MILLISECS);
			}
		}
	}

	@Override
	protected void onRestoreInstanceState(Bundle savedInstanceState) {
		super.onRestoreInstanceState(savedInstanceState);

	}

	@Override
	protected void onResume() {
		super.onResume();
	}

	@Override
	public Object onRetainCustomNonConfigurationInstance() {
		mRetainingInstance = true;

		return super.onRetainCustomNonConfigurationInstance();
	}

	@Override
	public void onSaveInstanceState(Bundle outState) {
		super.onSaveInstanceState(outState);

		// The track info scroll offset is read from the live dialog only while it shows; otherwise
		// no offset is saved and onCreate restores 0.
		if (mPendingTrack != null) {
			outState.putParcelable(SAVE_KEY_GETTING_TRACK_INFO, mPendingTrack);
		}
		outState.putString(SAVE_KEY_LAST_BAD_HTML, mLastBadHtml);
		outState.putBoolean(SAVE_KEY_SHOWING_TRACK_INFO, mShowingTrackInfo);
		if (mShowingTrackInfo && mTrackInfoView != null) {
			View scrollView = mTrackInfoView.findViewById(R.id.scrollview);
			if (scrollView != null) {
				mTrackInfoScrollY = scrollView.getScrollY();
				outState.putInt(SAVE_KEY_TRACKINFO_SCROLLY, mTrackInfoScrollY);
			}
		}
		outState.putString(SAVE_KEY_TRACKINFO_TITLE, mTrackInfoTitle);
		outState.putString(SAVE_KEY_TRACKINFO_ALBUM, mTrackInfoAlbum);
		outState.putString(SAVE_KEY_TRACKINFO_ARTIST, mTrackInfoArtist);
		outState.putString(SAVE_KEY_TRACKINFO_YEAR, mTrackInfoYear);
		outState.putString(SAVE_KEY_TRACKINFO_SHOUTCAST, mTrackInfoShoutcast);
		outState.putString(SAVE_KEY_TRACKINFO_DESCRIPTION, mTrackInfoDescription);

		outState.putBoolean(SAVE_KEY_PROGRESS_PENDING, mProgressPending);
		outState.putBoolean(SAVE_KEY_NEED_REFRESH, mNeedRefresh);
		outState.putBoolean(SAVE_KEY_PLAYLIST_EXPANDABLE, mPlaylistExpandable);

		outState.putString(SAVE_KEY_STATUS, mStatusText);
	}

	@Override
	protected void onStart() {
		super.onStart();

		// Read the preferred player type.
		mStreamMode = PodcastPreferences.getPlayerType(this);

		// mBindingService keeps a second onStart from binding again while a connection is still
		// pending, and onStop clears both flags after unbinding. The cache flag takes
		// bindService's return value, so a bind that fails is tried again on the next start.
		if (!mBoundService && !mBindingService) {
			mBindingService = true;
			Intent intent = new Intent("com.bribera.laguindia.populer.audio.action.START", null, this, AudioService.class);
			intent.putExtra("com.bribera.laguindia.populer.extra.PLAYER_TYPE", 0);
			// Initiate binding to the audio service.
			bindService(intent, mServiceConnection, Context.BIND_AUTO_CREATE);
		}
		// Bind to the cache service as well.
		if (!mBoundCacheService) {
			mBoundCacheService = bindService(new Intent("com.bribera.laguindia.populer.AudioCache.action.START", null, this, AudioCacheService.class),
					mCacheServiceConnection, Context.BIND_AUTO_CREATE);
		}

		// Start listening for updates from the Audio Service.
		if (mAudioServiceReceiver == null) {
			// Receivers are registered with LocalBroadcastManager, so they hear only broadcasts
			// sent inside this process. Each is created at most once per start and removed in
			// onStop.
			IntentFilter intentFilter = new IntentFilter("com.bribera.laguindia.populer.broadcast.STATE_CHANGED");
			intentFilter.addAction("com.bribera.laguindia.populer.broadcast.NOW_PLAYING_TEXT_CHANGED");
			intentFilter.addAction("com.bribera.laguindia.populer.broadcast.POSITION_CHANGED");
			intentFilter.addAction("com.bribera.laguindia.populer.broadcast.TRACK_CHANGED");
			intentFilter.addAction("com.bribera.laguindia.populer.broadcast.ERROR");
			intentFilter.addCategory("android.intent.category.DEFAULT");
			mAudioServiceReceiver = new AudioServiceReceiver();
			if (mAudioServiceReceiver != null) {
				mLocalBroadcastManager.registerReceiver(mAudioServiceReceiver, intentFilter);
			}
		}

		if (mRingtoneReceiver == null) {
			IntentFilter intentFilter = new IntentFilter("com.bribera.laguindia.populer.SetRingtoneService.RINGTONE_SET");
			intentFilter.addAction("com.bribera.laguindia.populer.SetRingtoneService.ERROR");
			intentFilter.addCategory(Intent.CATEGORY_DEFAULT);
			mRingtoneReceiver = new SetRingtoneReceiver();

			if (mRingtoneReceiver != null) {
				mLocalBroadcastManager.registerReceiver(mRingtoneReceiver, intentFilter);
			}
		}

		if (mPlaylistManagerReceiver == null) {
			IntentFilter filter = new IntentFilter("com.bribera.laguindia.populer.Audio433950.PlaylistManager.broadcast.PLAYLIST_LOADED");
			filter.addAction("com.bribera.laguindia.populer.Audio433950.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED");
			filter.addAction("com.bribera.laguindia.populer.Audio433950.PlaylistManager.broadcast.PLAYLIST_SAVED");
			filter.addAction("com.bribera.laguindia.populer.Audio433950.PlaylistManager.broadcast.PLAYLIST_EXPANDED");
			filter.addAction("com.bribera.laguindia.populer.Audio433950.PlaylistManager.broadcast.ERROR");
			filter.addCategory(Intent.CATEGORY_DEFAULT);
			mPlaylistManagerReceiver = new PlaylistManagerReceiver();
			if (mPlaylistManagerReceiver != null) {
				mLocalBroadcastManager.registerReceiver(mPlaylistManagerReceiver, filter);
			}
		}

		// This runs before the binding completes; onServiceConnected calls it again once the
		// service is available.
		updateSeekBarState();
	}

	@Override
	protected void onStop() {
		super.onStop();

		// Saving is skipped while the manager is already saving or expanding, since that run
		// writes the file itself.
		if (mPlaylistExpandable && !Audio433950_PlaylistManager.isSavingOrExpanding(this)) {
			// Save the playlist.
			savePlaylist();
		}
		// The cache pass is cancelled before the cache service is unbound, so its loop stops at
		// its next isCancelled check.
		if (mCacheSyncTask != null) {
			mCacheSyncTask.cancel(true);
			mCacheSyncTask = null;
		}
		// Unbinding also resets mBindingService so the next onStart binds again.
		if (mBoundService || mBindingService) {
			unbindService(mServiceConnection);
			mBoundService = false;
			mBindingService = false;
		}
		if (mBoundCacheService) {
			unbindService(mCacheServiceConnection);
			mBoundCacheService = false;
		}
		if (mAudioServiceReceiver != null) {
			mLocalBroadcastManager.unregisterReceiver(mAudioServiceReceiver);
			mAudioServiceReceiver = null;
		}
		if (mRingtoneReceiver != null) {
			mLocalBroadcastManager.unregisterReceiver(mRingtoneReceiver);
			mRingtoneReceiver = null;
		}
		if (mPlaylistManagerReceiver != null) {
			mLocalBroadcastManager.unregisterReceiver(mPlaylistManagerReceiver);
			mPlaylistManagerReceiver = null;
		}
		// The cached title and seek bar views are dropped so they are looked up again after the
		// next start. mProgressUpdater stops rescheduling once mSeekBar is null.
		mTrackTitleView = null;
		mSeekBar = null;

		hideRefreshSpinner();
	}

	/**
	 * It's safe to update the main content from here.
	 *
	 * This activity uses it to style the player controls panel.
	 *
	 * @param headerColor
	 *            The background color of the controls panel; if -1, the background is left unchanged.
	 * @param bodyTextColor
	 *            The color of the controls; if -1, the toolbar theme color is used.
	 */
	@Override
	protected void onToolbarSwatchReady(int headerColor, int bodyTextColor) {
		if (headerColor != -1) {
			mToolbarColor = headerColor;

			LinearLayout controlsLayout = (LinearLayout) findViewById(R.id.music_controls);
			if (controlsLayout != null) {
				controlsLayout.setBackgroundColor(mToolbarColor);
			}
		}
		// Style the clock.
		applyThemeColors(bodyTextColor);
	}

	@Override
	protected void onUserLeaveHint() {
	}

	@Override
	protected void setContentView() {
		setContentView(R.layout.audio_main);
	}

	/**
	 * With textColor -1, the accent becomes the toolbar theme's text color when that theme
	 * attribute resolves, and otherwise stays as it was. The inactive color is derived from the
	 * accent by ThemeUtils. The shuffle and repeat icons are tinted inactive here until
	 * updateModeIcons applies the real modes.
	 */
	private void applyThemeColors(int textColor) {
		int bodyTextColor = textColor;
		if (bodyTextColor == -1) {
			final int attr_theme = ThemeUtils.getThemeResId(this, R.attr.toolbar_theme);
			if (attr_theme != 0) {
				bodyTextColor = ThemeUtils.getTextColor(ThemeUtils.getThemedContext(this, attr_theme));
				mAccentColor = bodyTextColor;
			}
		} else {
			mAccentColor = bodyTextColor;
		}

		// Inactive icons when shuffle or repeat is off.
		mInactiveColor = mAccentColor;
		final int attr_theme = ThemeUtils.getThemeResId(this, R.attr.toolbar_theme);
		if (attr_theme != 0) {
			mInactiveColor = ThemeUtils.getInactiveColor(ThemeUtils.getThemedContext(this, attr_theme), mAccentColor);
		}

		ImageView imageView = (ImageView) findViewById(R.id.play);
		if (imageView != null) {
			imageView.setColorFilter(mAccentColor, PorterDuff.Mode.SRC_IN);
		}
		imageView = (ImageView) findViewById(R.id.pause);
		if (imageView != null) {
			imageView.setColorFilter(mAccentColor, PorterDuff.Mode.SRC_IN);
		}
		TextView textView = (TextView) findViewById(R.id.track_title);
		if (textView != null) {
			textView.setTextColor(mAccentColor);
		}
		textView = (TextView) findViewById(R.id.time_current);
		if (textView != null) {
			textView.setTextColor(mAccentColor);
		}
		imageView = (ImageView) findViewById(R.id.prev);
		if (imageView != null) {
			imageView.setColorFilter(mAccentColor, PorterDuff.Mode.SRC_IN);
		}
		imageView = (ImageView) findViewById(R.id.next);
		if (imageView != null) {
			imageView.setColorFilter(mAccentColor, PorterDuff.Mode.SRC_IN);
		}
		imageView = (ImageView) findViewById(R.id.indicator_shuffle);
		if (imageView != null) {
			imageView.setColorFilter(mInactiveColor, PorterDuff.Mode.SRC_IN);
		}
		imageView = (ImageView) findViewById(R.id.indicator_repeat);
		if (imageView != null) {
			imageView.setColorFilter(mInactiveColor, PorterDuff.Mode.SRC_IN);
		}
		textView = (TextView) findViewById(R.id.time_total);
		if (textView != null) {
			textView.setTextColor(mAccentColor);
		}
	}

	/**
	 * Go through the checks for the ringtone saving operation.
	 */
	private void ensureStoragePermission(final int ringtoneType, final int trackIndex) {
		// The action and row are stored first because the rationale dialog and the permission
		// request complete later in other callbacks. With permission already granted, the sound is
		// set at once and the pending values are cleared.
		mPendingRequestCode = ringtoneType;
		mPendingTrackIndex = trackIndex;
		if (ContextCompat.checkSelfPermission(this, Manifest.permission.WRITE_EXTERNAL_STORAGE)
				!= PackageManager.PERMISSION_GRANTED) {
			// Should we show an explanation?
			if (ActivityCompat.shouldShowRequestPermissionRationale(this, Manifest.permission.WRITE_EXTERNAL_STORAGE)) {
				// Show an explanation to the user *asynchronously* -- don't block
				// this thread waiting for the user's response!
				showConfirmDialog(getString(R.string.file_save_permission_request), new DialogInterface.OnClickListener() {

					@Override
					public void onClick(DialogInterface dialog, int which) {
						// Both dialog buttons share this listener, so which tells them apart. Only
						// the positive button keeps the pending values, for
						// onRequestPermissionsResult.
						switch (which) {
							case DialogInterface.BUTTON_NEGATIVE:
								mPendingRequestCode = -1;
								mPendingTrackIndex = -1;
								break;
							case DialogInterface.BUTTON_POSITIVE:
								ActivityCompat.requestPermissions(Audio433950.this, new String[]{Manifest.permission.WRITE_EXTERNAL_STORAGE},
										mPendingRequestCode);
								break;
							default:
								mPendingRequestCode = -1;
								mPendingTrackIndex = -1;
								break;
						}
					}
				}, new DialogInterface.OnCancelListener() {

					@Override
					public void onCancel(DialogInterface dialog) {
						mPendingRequestCode = -1;
						mPendingTrackIndex = -1;
					}
				});
			} else {
				// No explanation needed, we can request the permission.
				ActivityCompat.requestPermissions(this, new String[]{Manifest.permission.WRITE_EXTERNAL_STORAGE}, ringtoneType);
			}
		} else {
			// Permission has already been granted.
			switch (ringtoneType) {
				case ACTION_SET_RINGTONE:
					setAsSound(trackIndex, RingtoneManager.TYPE_RINGTONE);
					break;
				case ACTION_SET_NOTIFICATION:
					setAsSound(trackIndex, RingtoneManager.TYPE_NOTIFICATION);
					break;
				case ACTION_SET_ALARM:
					setAsSound(trackIndex, RingtoneManager.TYPE_ALARM);
					break;
				default:
					break;
			}
			mPendingRequestCode = -1;
			mPendingTrackIndex = -1;
		}
	}

	/**
	 * Handle a request to load a playlist file.
	 */
	private void loadPlaylist(final long maxAgeMs) {
		// maxAgeMs is passed through unchanged to the manager, whose results arrive through the
		// broadcasts PlaylistManagerReceiver listens for.
		Intent intent = new Intent("com.bribera.laguindia.populer.Audio433950.PlaylistManager.action.LOAD", null, this,
				Audio433950_PlaylistManager.class);
		intent.putExtra("com.bribera.laguindia.populer.PlaylistManager.extra.FILENAME", "Audio433950_playlist.json");
		intent.putExtra("com.bribera.laguindia.populer.PlaylistManager.extra.MAX_AGE_MILLISECS", maxAgeMs);
		startService(intent);
	}

	/**
	 * Show track info in the dialog. This will be called asynchronously.
	 */
	void showTrackInfo(final AudioItem audioItem, final TrackInfo trackInfo) {
		// Reset the trackinfo task and track.
		mTrackInfoTask = null;
		// This may be called from a task callback, so the dialog work is posted to mHandler, which
		// was created on the main thread with the activity.
		mPendingTrack = null;

		if (mHandler != null) {
			mHandler.post(new Runnable() {

				@Override
				public void run() {
					removeDialog(DIALOG_GETTING_STREAM_INFO);

					// An empty or null result shows just the item's title. Otherwise a non-empty
					// song title is added after two line separators, and the stream section lists
					// online or offline status, current and unique listeners, peak, maximum and
					// bitrate, one per line. The empty check compares references, so only the
					// object returned by TrackInfo.empty() counts as empty.
					if (trackInfo == null || trackInfo == TrackInfo.empty()) {
						mTrackInfoTitle = audioItem.title;
						mTrackInfoShoutcast = "";
					} else {
						String newLine = System.getProperty("line.separator");
						if (trackInfo.getSongTitle().length() > 0) {
							mTrackInfoTitle = audioItem.title + newLine + newLine + trackInfo.getSongTitle();
						} else {
							mTrackInfoTitle = audioItem.title;
						}
						mTrackInfoShoutcast = getString(trackInfo.streamStatus != 0 ? R.string.metadata_status_online : R.string.metadata_status_offline)
								+ newLine
								+ getString(R.string.metadata_current_listeners, trackInfo.currentListeners, trackInfo.uniqueListeners)
								+ newLine
								+ getString(R.string.metadata_peak_listeners, trackInfo.peakListeners)
								+ newLine
								+ getString(R.string.metadata_max_listeners, trackInfo.maxListeners)
								+ newLine + getString(R.string.metadata_bitrate, trackInfo.bitrate);
					}
					// Artist, album and year are cleared so values from an earlier track do not
					// show, and the description scroll starts at the top.
					mTrackInfoArtist = "";
					mTrackInfoAlbum = "";
					mTrackInfoYear = "";
					mTrackInfoDescription = audioItem.description;
					mTrackInfoScrollY = 0;

					mShowingTrackInfo = true;

					showDialog(DIALOG_TRACKINFO);
					isDifferentFromLastBad(audioItem.uri);
				}
			});
		}
	}

	/**
	 * Set the shuffle icon to reflect the current state.
	 */
	private void updateShuffleIcon(final Playlist.ShuffleMode mode) {
		// In SHUFFLE mode the drawable is left as it is and only tinted with the accent. The other
		// modes reset the shuffle drawable and tint it inactive.
		ImageButton button = (ImageButton) findViewById(R.id.indicator_shuffle);
		if (button != null) {
			switch (mode) {
				case SEQUENTIAL:
					button.setImageDrawable(getResources().getDrawable(R.drawable.ic_shuffle_black_24dp));
					button.setColorFilter(mInactiveColor, PorterDuff.Mode.SRC_IN);
					break;
				case SHUFFLE:
					button.setColorFilter(mAccentColor, PorterDuff.Mode.SRC_IN);
					break;
				default:
					button.setImageDrawable(getResources().getDrawable(R.drawable.ic_shuffle_black_24dp));
					button.setColorFilter(mInactiveColor, PorterDuff.Mode.SRC_IN);
					break;
			}
		}
	}

	/**
	 * Handle a new shuffle mode.
	 */
	private void setShuffleMode(final Playlist.ShuffleMode mode, final String hint) {
		// Check the current playlist instance too.
		if (mPlaylist != null) {
			// Both the shown list and the service's list get the new mode. The service list is
			// shuffled separately only when its order differs from this list after the shuffle
			// above. The mode is committed synchronously under PLAYLIST_MODE, where getShuffleMode
			// reads it.
			mPlaylist.shuffleMode = mode;
			if (mode == Playlist.ShuffleMode.SHUFFLE) {
				mPlaylist.shuffle();
			}
		}

		// Get the service's current playlist which may or may not be the same as the current one (if there is one).
		// The audio service may even have no playlist.
		Playlist servicePlaylist = mAudioService != null ? mAudioService.getPlaylist() : null;
		if (servicePlaylist != null) {
			servicePlaylist.shuffleMode = mode;
			if (mode == Playlist.ShuffleMode.SHUFFLE) {
				if (mPlaylist == null || !servicePlaylist.hasSameOrder(mPlaylist)) {
					// Avoid shuffling the same tracks twice.
					servicePlaylist.shuffle();
				}
			}
		}

		updateShuffleIcon(mode);

		// Save the preference.
		SharedPreferences settingsPrefs = getSettingsPrefs();
		if (settingsPrefs != null) {
			SharedPreferences.Editor editor = settingsPrefs.edit();
			if (editor != null) {
				editor.putString("PLAYLIST_MODE", mode.name());
				editor.commit();
			}
		}

		// Show the corresponding hint.
		if (hint != null && hint.length() > 0) {
			showToast(hint);
		}
	}

	/**
	 * Set the repeat icon to reflect the current state.
	 */
	private void updateRepeatIcon(final Playlist.RepeatMode mode) {
		// ONE_TRACK shows the repeat-one drawable in the accent color, ALL_TRACKS the plain repeat
		// drawable in the accent color, and OFF the plain drawable in the inactive color.
		ImageView view = (ImageView) findViewById(R.id.indicator_repeat);
		if (view != null) {
			switch (mode) {
				case OFF:
					view.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_black_24dp));
					view.setColorFilter(mInactiveColor, PorterDuff.Mode.SRC_IN); // Use the inactive color as toggle.
					break;
				case ONE_TRACK:
					view.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_one_black_24dp));
					view.setColorFilter(mAccentColor, PorterDuff.Mode.SRC_IN);
					break;
				case ALL_TRACKS:
					view.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_black_24dp));
					view.setColorFilter(ThemeUtils.resolveColor(this, R.attr.colorPrimary));
					view.setColorFilter(mAccentColor, PorterDuff.Mode.SRC_IN);
					break;
				default:
					view.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_black_24dp));
					view.setColorFilter(mInactiveColor, PorterDuff.Mode.SRC_IN); // Use the inactive color as toggle.
					break;
			}
		}
	}

	/**
	 * Handle a new repeat mode.
	 */
	private void setRepeatMode(final Playlist.RepeatMode mode, final String hint) {
		// The mode reaches the service, the shown list, the icon and the REPEAT_MODE preference
		// that getRepeatMode reads.
		if (mAudioService != null) {
			mAudioService.setRepeatMode(mode);
		}
		if (mPlaylist != null) {
			mPlaylist.repeatMode = mode;
		}

		updateRepeatIcon(mode);

		// Save the preference.
		SharedPreferences settingsPrefs = getSettingsPrefs();
		if (settingsPrefs != null) {
			SharedPreferences.Editor editor = settingsPrefs.edit();
			if (editor != null) {
				editor.putString("REPEAT_MODE", mode.name());
				editor.commit();
			}
		}

		// Show the corresponding hint.
		if (hint != null && hint.length() > 0) {
			showToast(hint);
		}
	}

	/**
	 * Update the shuffle and repeat icons from the stored modes.
	 */
	private void updateModeIcons() {
		updateShuffleIcon(getShuffleMode());
		updateRepeatIcon(getRepeatMode());
	}

	/**
	 * Helper method to check if a URL is different from the last bad one.
	 */
	private boolean isDifferentFromLastBad(final String uri) {
		// A null uri counts as not different, so a live track without a uri shows empty info
		// instead of being fetched.
		if (uri != null) {
			if (!uri.equals(mLastBadHtml)) {
				return true;
			}
		}
		return false;
	}

	/**
	 * Whether the cached file for the given path exists.
	 */
	private boolean isCachedFilePresent(final String path) {
		// The cache service turns the stored name into a full path. A null or empty name, or no
		// cache service object, counts as absent.
		return mAudioCacheService != null && path != null && path.length() > 0
				&& new File(mAudioCacheService.getFilePath(path)).exists();
	}

	/**
	 * Hand a freshly loaded playlist to the audio service, keeping the service's current track and state.
	 */
	private void syncServicePlaylist(final Playlist playlist) {
		// Hands a freshly loaded list to the service while keeping the player on its track. If the
		// service's list neither equals mPlaylist nor is the same list, it returns without handing
		// anything over. Otherwise the current index comes from the service's list, unless it no
		// longer points at the player's item; then the item is searched in the new list, first by
		// item and then by uri. For example, if the service's list points at row 3 but the
		// player's item sits at row 5 of the new list, row 5 becomes current.
		if (mAudioService != null && playlist != null) {
			Playlist servicePlaylist = mAudioService.getPlaylist();
			if (servicePlaylist != null) {
				Playlist.prepare();
				if (!servicePlaylist.equals(mPlaylist)) {
					if (!servicePlaylist.isSamePlaylist(playlist)) {
						return;
					}
					int index = servicePlaylist.getCurrentIndex();
					if (index == -1 || !AudioItem.areSame(servicePlaylist.getItem(index), mAudioService.getCurrentItem())) {
						AudioItem currentItem = mAudioService.getCurrentItem();
						if (currentItem != null) {
							index = playlist.indexOf(currentItem);
							if (index == -1) {
								index = playlist.indexOfUri(currentItem.uri);
							}
						} else {
							index = -1;
						}
					}
					if (playlist.isValidIndex(index)) {
						playlist.setCurrentIndex(index);
					}
				}
				// The player's state is copied onto the new list so its rows show the current play
				// state.
				playlist.playbackState = mAudioService.getPlaybackState();
			}
			mAudioService.setPlaylist(playlist);
			mAudioService.startPosition = 0;
		}
	}

	/**
	 * Handle expanding the playlist.
	 */
	private void expandPlaylist() {
		// A list built from an expander carrying only the name, source, modes and owner class goes
		// into the manager's static slot before the service starts. The intent names the four
		// resource arrays to expand. SAVE_AFTER_EXPANDING asks the manager to write the result to
		// the JSON file, and PlaylistManagerReceiver handles the outcome.
		Intent intent = new Intent("com.bribera.laguindia.populer.Audio433950.PlaylistManager.action.EXPAND", null,
				getApplicationContext(), Audio433950_PlaylistManager.class);

		final Playlist.PlaylistExpander expander = new Playlist.PlaylistExpander(this);
		expander.name = "Audio433950/playlist_859450_245788_433950";
		expander.source = Playlist.PlaylistSource.AUTOMATIC;
		expander.shuffleMode = getShuffleMode();
		expander.repeatMode = getRepeatMode();
		expander.ownerClassName = getClass().getName();

		Audio433950_PlaylistManager.setCurrentPlaylist(expander.build());
		intent.putExtra("com.bribera.laguindia.populer.PlaylistManager.extra.FILES_RES_ID", R.array.Audio433950_track_files);
		intent.putExtra("com.bribera.laguindia.populer.PlaylistManager.extra.TITLES_RES_ID", R.array.Audio433950_track_titles);
		intent.putExtra("com.bribera.laguindia.populer.PlaylistManager.extra.DESCRIPTIONS_RES_ID", R.array.Audio433950_track_descriptions);
		intent.putExtra("com.bribera.laguindia.populer.PlaylistManager.extra.TRACK_TYPES_RES_ID", R.array.Audio433950_track_types);
		intent.putExtra("com.bribera.laguindia.populer.PlaylistManager.extra.FILENAME", "Audio433950_playlist.json");
		intent.putExtra("com.bribera.laguindia.populer.PlaylistManager.extra.SAVE_AFTER_EXPANDING", true);
		startService(intent);

		// Also set the appropriate action state.
		showRefreshSpinner();
	}

	/**
	 * Update the data in the adapter.
	 */
	private void refreshAdapter() {
		// The first call creates the adapter with this activity as click and context-menu
		// listener; later calls only swap the list reference. The scroll position saved as
		// listIndex by savePlaybackState is then restored, and any pending auto-play is started.
		if (mRecyclerView == null) {
			return;
		}

		if (mRecyclerView.getAdapter() == null) {
			// Define a new adapter with the current configuration.
			mRecyclerView.setAdapter(new PlaylistAdapter(this, this, this, mPlaylist, R.layout.audio_list_row_audio433950));
		} else {
			PlaylistAdapter adapter = (PlaylistAdapter) mRecyclerView.getAdapter();
			if (adapter != null) {
				// Replace the playlist reference in the adapter only.
				adapter.setPlaylist(mPlaylist);
			}
		}

		// Restore actual position in the list of tracks.
		SharedPreferences prefs = getPreferences(0);
		if (prefs != null) {
			int listIndex = prefs.getInt("listIndex", 0);
			if (mLayoutManager != null) {
				mLayoutManager.scrollToPosition(listIndex);
			}
		}

		if (mPlaylist != null && mAudioService != null) {
			// Auto-play happens only while the service is stopped, or paused on another list. A
			// paused player on this list is not restarted.
			if (mAutoPlayTrack >= 0) {
				boolean samePlaylist = mPlaylist.isSamePlaylist(mAudioService.getPlaylist());
				// Only auto-play if the player is stopped or paused on another playlist.
				if (mAudioService.isStopped() || (mAudioService.isPaused() && !samePlaylist)) {
					// Auto-play a preselected track.
					playTrack(mAutoPlayTrack);
				}
				mAutoPlayTrack = -1;
			} else {
				if (!mPendingAutoPlay) {
					return;
				}
				boolean samePlaylist = mPlaylist.isSamePlaylist(mAudioService.getPlaylist());
				// Only auto-play if the player is stopped or paused on another playlist.
				if (mAudioService.isStopped() || (mAudioService.isPaused() && !samePlaylist)) {
					// Auto-play the first track.
					playTrack(0);
				}
			}
			mPendingAutoPlay = false;
		}
	}

	private SharedPreferences getSettingsPrefs() {
		// The modes live in this named private preferences file, apart from the activity's own
		// preferences that hold listIndex.
		return getSharedPreferences("com.bribera.laguindia.populer.AudioActivity", Context.MODE_PRIVATE);
	}

	/**
	 * The stored name must match a RepeatMode constant, since valueOf throws for anything else.
	 * The list, the service and OFF are fallbacks, used only when the preferences file cannot be
	 * obtained.
	 */
	private Playlist.RepeatMode getRepeatMode() {
		Playlist.RepeatMode mode = null;

		SharedPreferences settingsPrefs = getSettingsPrefs();
		if (settingsPrefs != null) {
			String name = settingsPrefs.getString("REPEAT_MODE", Playlist.RepeatMode.OFF.name());
			mode = Playlist.RepeatMode.valueOf(name);
		}
		if (mode == null) {
			if (mPlaylist != null) {
				return mPlaylist.repeatMode;
			}
			if (mAudioService != null) {
				return mAudioService.getRepeatMode();
			}
			mode = Playlist.RepeatMode.OFF;
		}
		return mode;
	}

	/**
	 * Same lookup as getRepeatMode, under PLAYLIST_MODE, with SEQUENTIAL as the default name.
	 */
	private Playlist.ShuffleMode getShuffleMode() {
		Playlist.ShuffleMode mode = null;

		SharedPreferences settingsPrefs = getSettingsPrefs();
		if (settingsPrefs != null) {
			String name = settingsPrefs.getString("PLAYLIST_MODE", Playlist.ShuffleMode.SEQUENTIAL.name());
			mode = Playlist.ShuffleMode.valueOf(name);
		}
		if (mode == null) {
			if (mPlaylist != null) {
				return mPlaylist.shuffleMode;
			}
			if (mAudioService != null) {
				return mAudioService.getShuffleMode();
			}
			mode = Playlist.ShuffleMode.SEQUENTIAL;
		}
		return mode;
	}

	private void savePlaybackState() {
		if (mLayoutManager != null) {
			// Saves the first completely visible row, or 0 when none is fully visible, together
			// with the list's playback state and current index when a list exists. commit writes
			// synchronously.
			int firstVisiblePosition = mLayoutManager.findFirstCompletelyVisibleItemPosition();
			if (firstVisiblePosition == RecyclerView.NO_POSITION) {
				firstVisiblePosition = 0;
			}
			SharedPreferences prefs = getPreferences(0);
			if (prefs != null) {
				SharedPreferences.Editor edit = prefs.edit();
				if (edit != null) {
					edit.putInt("listIndex", firstVisiblePosition);
					if (mPlaylist != null) {
						edit.putString("playerState", mPlaylist.playbackState.name());
						edit.putInt("currentTrack", mPlaylist.getCurrentIndex());
					}
					edit.commit();
				}
			}
		}
	}

	/**
	 * Helper method to determine if the current playlist is the one being played in the audio service.
	 */
	private boolean isPlaylistPlaying() {
		// Despite its name, this is true whenever the service holds this same list, whether
		// playing, paused or stopped.
		return mAudioService != null && mPlaylist != null && mPlaylist.isSamePlaylist(mAudioService.getPlaylist());
	}

	/**
	 * Save the current playlist.
	 */
	private void savePlaylist() {
		// The manager saves whatever sits in its static slot, so mPlaylist is placed there before
		// the service starts.
		Intent intent = new Intent("com.bribera.laguindia.populer.Audio433950.PlaylistManager.action.SAVE", null, this,
				Audio433950_PlaylistManager.class);
		intent.putExtra("com.bribera.laguindia.populer.PlaylistManager.extra.FILENAME", "Audio433950_playlist.json");
		Audio433950_PlaylistManager.setCurrentPlaylist(mPlaylist);
		startService(intent);
	}

	/**
	 *
	 * @return Whether the app is allowed to modify system settings now.
	 */
	private boolean canWriteSettings() {
		// Below Build.VERSION_CODES.M there is no per-app grant to check, so writing counts as
		// allowed.
		boolean canWrite;
		if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
			canWrite = Settings.System.canWrite(this);
		} else {
			canWrite = true;
		}

		return canWrite;
	}

	/**
	 * Request to write system settings.
	 */
	private void ensureWriteSettingsPermission(final int ringtoneType, final int trackIndex) {
		// Asks before opening the system screen where the user lets this package modify settings.
		// A positive answer leaves the pending action for onActivityResult; any other answer, or a
		// cancel, clears it.
		mPendingRequestCode = ringtoneType;
		mPendingTrackIndex = trackIndex;
		String message = getString(R.string.write_settings_permission_request);
		showConfirmDialog(message, new DialogInterface.OnClickListener() {

			@Override
			public void onClick(DialogInterface dialog, int which) {
				switch (which) {
					case DialogInterface.BUTTON_NEGATIVE:
						mPendingRequestCode = -1;
						mPendingTrackIndex = -1;
						break;
					case DialogInterface.BUTTON_POSITIVE:
						Intent intent = new Intent(Settings.ACTION_MANAGE_WRITE_SETTINGS);
						intent.setData(Uri.parse("package:com.bribera.laguindia.populer"));
						// The pending sound type is handled in the activity result.
						startActivityForResult(intent, REQUEST_CODE_PERMISSIONS_SETTINGS);
						break;
					default:
						mPendingRequestCode = -1;
						mPendingTrackIndex = -1;
						break;
				}
			}
		}, new DialogInterface.OnCancelListener() {

			@Override
			public void onCancel(DialogInterface dialog) {
				mPendingRequestCode = -1;
				mPendingTrackIndex = -1;
			}
		});
	}

	/**
	 * Hide the spinner.
	 */
	private void hideRefreshSpinner() {
		// Collapsing the refresh item's action view ends the spinner. The deferred-spinner flag is
		// cleared even without a menu item.
		if (mRefreshItem != null) {
			android.support.v4.view.MenuItemCompat.collapseActionView(mRefreshItem);
		}
		mProgressPending = false;
	}

	/**
	 * Helper to check if phone functionality is enabled.
	 */
	private boolean hasPhone() {
		final TelephonyManager tmgr = (TelephonyManager) getSystemService(TELEPHONY_SERVICE);
		// A device without a telephony manager is treated as having a phone. Only PHONE_TYPE_NONE
		// counts as no phone, which hides and refuses the ringtone action.
		return tmgr == null || tmgr.getPhoneType() != TelephonyManager.PHONE_TYPE_NONE;
	}

	/**
	 * Show the loading spinner, or remember to show it once the menu item exists.
	 */
	private void showRefreshSpinner() {
		// Before the options menu exists, the request is remembered in mProgressPending, which
		// onCreateOptionsMenu and the saved instance state carry forward.
		if (mRefreshItem != null) {
			android.support.v4.view.MenuItemCompat.expandActionView(mRefreshItem);
			mProgressPending = false;
		} else {
			mProgressPending = true;
		}
	}

	/**
	 * Reset the seek bar and the current time.
	 */
	private void resetSeekBar() {
		// The seek bar is looked up again when onStop has cleared it.
		if (mSeekBar == null) {
			mSeekBar = (SeekBar) findViewById(R.id.seekbar);
		}
		if (mSeekBar != null) {
			mSeekBar.setProgress(0);
		}
		setTimeCurrent("0:00");
	}

	/**
	 * Update the seek bar according to the state of the audio service.
	 */
	private void updateSeekBarState() {
		// The seek bar is looked up on every call because onStop drops it. When the service is
		// absent or holds another list, the panel shows an idle state and the rows are redrawn.
		// Otherwise a prepared player sets the maximum to its duration and fills in a title only
		// if none is set yet. It then shows position and duration, with -1 shown as 0:00, and
		// starts the one-second progress updater while playing.
		mSeekBar = (SeekBar) findViewById(R.id.seekbar);
		if (mSeekBar == null) {
			return;
		}
		if (mAudioService == null || !isPlaylistPlaying()) {
			mSeekBar.setEnabled(false);
			mSeekBar.setProgress(0);

			updatePlayPauseButtons(false);
			setTimeCurrent("0:00");
			setTimeTotal("0:00");
			setTrackTitle(getString(R.string.no_track));

			stopBlink();

			RecyclerView.Adapter adapter = mRecyclerView.getAdapter();
			if (adapter != null) {
				adapter.notifyDataSetChanged();
			}
		} else {
			mSeekBar.setEnabled(true);

			if (mAudioService.isPrepared()) {
				mSeekBar.setMax(mAudioService.getDuration());

				// Initialize from mAudioService only when it's not initialized yet.
				if (mTrackTitleView == null || mStatusText == null || mStatusText.equals(getString(R.string.no_track))) {
					String title = mAudioService.getNowPlayingText();
					setTrackTitle(title);
				}

				String caption;
				int position = mAudioService.getPosition();
				if (position != -1) {
					mSeekBar.setProgress(position);
					caption = TimeFormatter.format(position);
				} else {
					mSeekBar.setProgress(0);
					caption = "0:00";
				}
				setTimeCurrent(caption);
				int duration = mAudioService.getDuration();
				if (duration != -1) {
					caption = TimeFormatter.format(duration);
				} else {
					caption = "0:00";
				}
				setTimeTotal(caption);

				// If the player is active, keep updating the progress.
				if (mAudioService.isPlaying()) {
					mSeekBar.postDelayed(mProgressUpdater, 1000);
				}
			} else {
				mSeekBar.setProgress(0);

			}

			mSeekBar.setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener() {

				@Override
				public void onProgressChanged(final SeekBar seekBar, final int progress, final boolean fromUser) {
					// A user drag moves the elapsed-time label in any case, but seeks the player
					// only while it holds this list.
					if (fromUser && mAudioService != null) {
						String caption = "0:00";
						// Ignore position changes so there is visual feedback but they won't be applied unless the
						// service player is the same.
						if (isPlaylistPlaying()) {
							mAudioService.seekTo(progress);
						}
						caption = TimeFormatter.format(progress);
						setTimeCurrent(caption);
					}
				}

				@Override
				public void onStartTrackingTouch(final SeekBar seekBar) {
				}

				@Override
				public void onStopTrackingTouch(final SeekBar seekBar) {
				}
			});

			boolean playing = mAudioService.isPlaying();
			updatePlayPauseButtons(playing);
		}
	}

	/**
	 * Set the state of the play and pause buttons.
	 */
	private void updatePlayPauseButtons(boolean playing) {
		// The pause button replaces play only when the player plays and holds this list; otherwise
		// play shows. For example, a player busy with another list leaves the play button showing
		// here.
		boolean displayPause = false;
		if (playing && isPlaylistPlaying()) {
			displayPause = true;
		}
		if (mPlayButton == null) {
			mPlayButton = (ImageButton) findViewById(R.id.play);
		}
		if (mPlayButton != null) {
			if (displayPause) {
				mPlayButton.setVisibility(View.GONE);
			} else {
				mPlayButton.setVisibility(View.VISIBLE);
			}
		}
		if (mPauseButton == null) {
			mPauseButton = (ImageButton) findViewById(R.id.pause);
		}
		if (mPauseButton != null) {
			if (displayPause) {
				mPauseButton.setVisibility(View.VISIBLE);
			} else {
				mPauseButton.setVisibility(View.GONE);
			}
		}
	}

	/**
	 * Update the status so that it's visible to the user.
	 */
	private void setTrackTitle(final String statusText) {
		// The text is remembered even without a view, so it can be saved with the instance state
		// and restored.
		mStatusText = statusText;
		if (mTrackTitleView == null) {
			mTrackTitleView = (TextView) findViewById(R.id.track_title);
		}
		if (mTrackTitleView != null) {
			mTrackTitleView.setText(statusText);
		}
	}

	/**
	 * The time labels are looked up on first use and cached.
	 */
	private void setTimeCurrent(String timeCurrent) {
		if (mTimeCurrentView == null) {
			mTimeCurrentView = (TextView) findViewById(R.id.time_current);
		}
		if (mTimeCurrentView != null) {
			mTimeCurrentView.setText(timeCurrent);
		}
	}

	private void setTimeTotal(String timeTotal) {
		if (mTimeTotalView == null) {
			mTimeTotalView = (TextView) findViewById(R.id.time_total);
		}
		if (mTimeTotalView != null) {
			mTimeTotalView.setText(timeTotal);
		}
	}

	/**
	 * Starts the blink that toggles the elapsed-time label while the player is paused.
	 */
	private void startBlink() {
		if (mBlinkHelper != null) {
			mBlinkHelper.start();
		}
	}

	private void stopBlink() {
		// Stopping the blink also forces the time label visible, since the blink can leave it
		// hidden. Nothing happens when the time label has not been looked up yet.
		if (mBlinkHelper != null && mTimeCurrentView != null) {
			mBlinkHelper.stop();
			mTimeCurrentView.setVisibility(View.VISIBLE);
		}
	}

	/**
	 * Set an audio resource as ringtone, notification or alarm.
	 *
	 * @param trackIndex
	 *            Pointer to the track to be set as ringtone. Invalid index will stop the action.
	 * @param ringtoneType
	 *            One of the ringtone types (i.e. RingtoneManager.TYPE_RINGTONE, RingtoneManager.TYPE_NOTIFICATION,
	 *            RingtoneManager.TYPE_ALARM).
	 */
	private void setAsSound(final int trackIndex, final int ringtoneType) {
		// Checks run in this order: external storage mounted, a list present, a valid row, not a
		// live stream, and a phone for ringtones. A failure at any step shows a toast. The item,
		// its folder and the sound type go to SetRingtoneService.
		if (!Environment.MEDIA_MOUNTED.equals(Environment.getExternalStorageState())) {
			Toast.makeText(this, getString(R.string.unable_to_set_no_external_storage, getSoundTypeName(ringtoneType)),
					Toast.LENGTH_LONG).show();
		} else if (mPlaylist != null) {
			AudioItem resource = null;
			if (mPlaylist.isValidIndex(trackIndex)) {
				resource = mPlaylist.getItem(trackIndex);
			}
			if (resource != null) {
				if (resource.type.isLive()) {
					Toast.makeText(this, getString(R.string.unable_to_set_live_stream, getSoundTypeName(ringtoneType)),
							Toast.LENGTH_LONG).show();
				} else {
					if (!hasPhone() && ringtoneType == RingtoneManager.TYPE_RINGTONE) {
						Toast.makeText(this, R.string.unable_to_set_ringtone_on_wifi, Toast.LENGTH_LONG).show();
						return;
					}
					Intent intent = new Intent(this, SetRingtoneService.class);
					intent.putExtra("com.bribera.laguindia.populer.SetRingtoneService.AUDIO_ITEM", resource);
					intent.putExtra("com.bribera.laguindia.populer.SetRingtoneService.AUDIO_FOLDER", mPlaylist.folder);
					intent.putExtra("com.bribera.laguindia.populer.SetRingtoneService.RINGTONE_TYPE", ringtoneType);
					startService(intent);
				}
			} else {
				final String message = getString(R.string.error_could_not_get_selected_item);
				Toast.makeText(this, message, Toast.LENGTH_LONG).show();
			}
		} else {
			final String message = getString(R.string.error_no_playlist);
			Toast.makeText(this, message, Toast.LENGTH_LONG).show();
		}
	}

	/**
	 * Helper method to translate a ringtone type into a human-readable form.
	 *
	 * @param ringtoneType
	 *            One of the ringtone types from RingtoneManager.
	 */
	private String getSoundTypeName(int ringtoneType) {
		// Only the three RingtoneManager types map to a name; any other value throws
		// IllegalArgumentException.
		int nameId = -1;
		switch (ringtoneType) {
			case RingtoneManager.TYPE_RINGTONE:
				nameId = R.string.ringtone;
				break;
			case RingtoneManager.TYPE_NOTIFICATION:
				nameId = R.string.notification_sound;
				break;
			case RingtoneManager.TYPE_ALARM:
				nameId = R.string.alarm_sound;
				break;
			default:
				throw new IllegalArgumentException("Invalid type: " + ringtoneType);
		}
		return getString(nameId);
	}

	/**
	 * Play an item from the list.
	 */
	private void playTrack(final int trackIndex) {
		// The list's marker moves first and the item is read through the adapter; without an item
		// or a service object nothing plays. The title view is dropped so it is looked up again.
		// When the service is not bound, the same play intent is used to bind, and
		// onServiceConnected refreshes the panel later.
		if (mPlaylist != null) {
			mPlaylist.setCurrentIndex(trackIndex);
		}
		PlaylistAdapter adapter = (PlaylistAdapter) mRecyclerView.getAdapter();
		AudioItem resource = null;
		if (adapter != null) {
			resource = (AudioItem) adapter.getItem(trackIndex);
		}
		if (resource != null) {
			if (mAudioService != null) {
				// Hand the playlist to the service.
				mAudioService.setPlaylist(mPlaylist);
				// Reset to start at the first track.
				mAudioService.startPosition = 0;
				mAudioService.setAutoPlay(false);
				// Start play.
				Intent intent = new Intent(mAudioService.getPlayAction(), null, this, mAudioService.getClass());
				intent.putExtra("com.bribera.laguindia.populer.extra.TRACK_INDEX", trackIndex);
				startService(intent);
				mTrackTitleView = null;
				if (!mBoundService) {
					mBindingService = true;
					// Initiate binding to the audio service. The rest will be done async in mServiceConnection.
					bindService(intent, mServiceConnection, Context.BIND_AUTO_CREATE);
				} else {
					updateSeekBarState();
				}
			}
		}
	}

	/**
	 * Handle clicks on the tracks.
	 */
	@Override
	public void onItemClick(final int rowNumber) {
		// Negative rows are ignored.
		if (rowNumber < 0) {
			return;
		}
		playTrack(rowNumber);

		getAnalyticsEventName();
		getActivityTitleForAnalytics();
	}

	/**
	 * Setup the context menu.
	 */
	@Override
	public void onCreateItemContextMenu(final ContextMenu menu, final int rowNumber) {
		// Each entry uses the row as item id and its action as group id, which
		// onContextItemSelected reads back. The ringtone entry appears only on devices with a
		// phone.
		if (mPlaylist != null && mPlaylist.isValidIndex(rowNumber)) {
			AudioItem audioItem = mPlaylist.getItem(rowNumber);
			if (audioItem != null) {
				menu.setHeaderTitle(audioItem.title);
				menu.add(6, rowNumber, 0, R.string.audio_context_menu_track_info);
			} else {
				menu.setHeaderTitle(R.string.audio_context_menu_title);
			}
			if (mRingtoneEnabled && hasPhone()) {
				menu.add(1, rowNumber, 0, R.string.audio_context_menu_ringtone);
			}
			if (mNotificationEnabled) {
				menu.add(2, rowNumber, 0, R.string.audio_context_menu_notification_sound);
			}
			if (mAlarmEnabled) {
				menu.add(3, rowNumber, 0, R.string.audio_context_menu_alarm_sound);
			}
			if (mShareEnabled) {
				menu.add(4, rowNumber, 0, R.string.audio_context_menu_share);
			}
		}
	}

	/**
	 * The pending sound action and row, kept across the asynchronous permission steps; -1 means
	 * nothing is pending.
	 */
	private int mPendingRequestCode = -1;
	private int mPendingTrackIndex = -1;

	/**
	 * Replaced in onStart by the stored player type.
	 */
	private PlayerType mStreamMode = PlayerType.STREAM;

	private int mLastRotation = -1;
	private Toast mToast = null;

	/*
	 * Helper method to display Toast messages.
	 */
	private void showToast(final String text) {
		// One Toast is reused, so a new hint replaces the one still showing.
		if (text != null && text.length() > 0) {
			if (mToast == null) {
				mToast = Toast.makeText(this, "", Toast.LENGTH_SHORT);
			}
			if (mToast != null) {
				mToast.setText(text);
				mToast.show();
			}
		}
	}

	/**
	 * Display a confirmation dialog.
	 *
	 * @param statusText
	 *            The question to the user.
	 * @param okListener
	 *            Listener for both buttons.
	 * @param cancelListener
	 *            Listener for cancelling the dialog.
	 */
	private void showConfirmDialog(final String statusText, DialogInterface.OnClickListener okListener,
			DialogInterface.OnCancelListener cancelListener) {
		// The same listener serves both buttons, while the cancel listener covers a dismissal by
		// cancel.
		new AlertDialog.Builder(this).setMessage(statusText).setPositiveButton(android.R.string.ok, okListener)
				.setNegativeButton(android.R.string.cancel, okListener).setOnCancelListener(cancelListener).create().show();
	}

	/**
	 * Created with the activity on the main thread, so runnables posted to it run there.
	 */
	private final Handler mHandler = new Handler();

	/**
	 * Blinks the current time while the player is paused.
	 */
	private BlinkController mBlinkHelper = new BlinkController(new Runnable() {

		// Each tick flips the time label between visible and invisible, driven by mBlinkVisible.
		@Override
		public void run() {
			if (mTimeCurrentView != null) {
				mTimeCurrentView.setVisibility(mBlinkVisible ? View.VISIBLE : View.INVISIBLE);

				mBlinkVisible = !mBlinkVisible;
			}
		}
	});

	private static final String SAVE_KEY_LAST_BAD_HTML = "LastBad7Html";

	private static final String SAVE_KEY_SHOWING_TRACK_INFO = "ShowingTrackInfo";

	private static final String SAVE_KEY_GETTING_TRACK_INFO = "GettingTrackInfo";

	/** Last signaled bad HTML. This will be saved in the instance state. */
	volatile String mLastBadHtml;

	/** Transient while waiting for a track info task to return. */
	AudioItem mPendingTrack;

	private static final String SAVE_KEY_TRACKINFO_TITLE = "TrackInfoTitle";
	private static final String SAVE_KEY_TRACKINFO_ALBUM = "TrackInfoAlbum";
	private static final String SAVE_KEY_TRACKINFO_ARTIST = "TrackInfoArtist";
	private static final String SAVE_KEY_TRACKINFO_YEAR = "TrackInfoYear";
	private static final String SAVE_KEY_TRACKINFO_SHOUTCAST = "TrackInfoShoutcast";
	private static final String SAVE_KEY_TRACKINFO_DESCRIPTION = "TrackInfoDescription";
	private static final String SAVE_KEY_TRACKINFO_SCROLLY = "TrackInfoScrollY";

	/** Visible or not. This will be saved in the instance state. */
	boolean mShowingTrackInfo;
	/**
	 * Scroll offset of the description, saved from the live dialog and applied in onPrepareDialog.
	 */
	int mTrackInfoScrollY;

	/**
	 * Values shown by the track info dialog. showTrackInfo fills them, and they survive recreation
	 * through the instance state.
	 */
	String mTrackInfoTitle, mTrackInfoAlbum, mTrackInfoArtist, mTrackInfoYear, mTrackInfoShoutcast, mTrackInfoDescription;

	/** Displayed in the track info dialog. */
	private View mTrackInfoView;

	private static final String SAVE_KEY_PROGRESS_PENDING = "StartProgressWhenActionReady";
	private static final String SAVE_KEY_NEED_REFRESH = "NeedRefreshAction";
	private static final String SAVE_KEY_PLAYLIST_EXPANDABLE = "PlaylistIsExpandable";
	private static final String SAVE_KEY_STATUS = "StatusText";

	/**
	 * Set when the activity hands over a non-configuration instance and cleared in onPause.
	 */
	private boolean mRetainingInstance;

	/**
	 * Reference to the bound service's object, kept after a disconnect and cleared in onDestroy.
	 */
	private AudioService mAudioService;
	private AudioServiceReceiver mAudioServiceReceiver;
	private SetRingtoneReceiver mRingtoneReceiver;
	private PlaylistManagerReceiver mPlaylistManagerReceiver;
	/**
	 * True from the start of a bind request until onStop unbinds.
	 */
	private boolean mBindingService = false;

	/**
	 * Each flag gates both a context-menu entry and its handler in onContextItemSelected.
	 */
	private boolean mRingtoneEnabled = true;
	private boolean mNotificationEnabled = true;
	private boolean mAlarmEnabled = true;
	private boolean mShareEnabled = true;

	/**
	 * Decides whether the share item is pinned in the options menu or removed.
	 */
	private boolean mShareMenuVisible = true;

	private LocalBroadcastManager mLocalBroadcastManager;

	/** Whether the blinking text is shown in the next step. */
	private boolean mBlinkVisible = false;

	/**
	 * Background reconciliation pass, started anew on each cache service connection and cancelled
	 * in onStop.
	 */
	private CacheSyncTask mCacheSyncTask;

	private AudioCacheService mAudioCacheService;

	private boolean mBoundCacheService;

	/**
	 * On connection, the cache service's current file is set to audio_cache.dat and
	 * Audio433950_cache.dat is merged into it. A fresh CacheSyncTask then replaces any pass still
	 * running.
	 */
	private ServiceConnection mCacheServiceConnection = new ServiceConnection() {

		@Override
		public void onServiceConnected(final ComponentName name, final IBinder service) {
			final ServiceBinder binder = (ServiceBinder) service;

			mAudioCacheService = (AudioCacheService) binder.serviceRef.get();
			mBoundCacheService = true;

			mAudioCacheService.setCurrentFile("audio_cache.dat");
			mAudioCacheService.mergeCacheFile("Audio433950_cache.dat");

			// Bring the cache records in line with the playlist and the player.
			if (mCacheSyncTask != null) {
				mCacheSyncTask.cancel(true);
			}
			mCacheSyncTask = new CacheSyncTask();
			mCacheSyncTask.execute();
		}

		@Override
		public void onServiceDisconnected(final ComponentName name) {
			// A disconnect clears the bound flag, while mAudioCacheService keeps its reference.
			mBoundCacheService = false;

			mPendingCacheTask = null;
		}

	};

	/**
	 * 24 × 3600 × 1000 = 86,400,000 ms, one day: the maximum age passed to the manager when
	 * loading the saved file.
	 */
	private static final long PLAYLIST_REFRESH_MILLISECS = 24 * 3600 * 1000L;

	/**
	 * Request code for the write-settings screen, matched in onActivityResult.
	 */
	private static final int REQUEST_CODE_PERMISSIONS_SETTINGS = 50;

	/** Color of the player controls. */
	private int mAccentColor = 0xdfffffff;

	/** Color of the shuffle and repeat icons when they are off. */
	private int mInactiveColor = 0xdfffffff;

	/**
	 * Polls the player once a second while it plays, rescheduling itself each time. It stops when
	 * the player is not playing, when onStop has dropped the seek bar, or when there is no service
	 * reference. A -1 position shows 0:00 in the label.
	 */
	private Runnable mProgressUpdater = new Runnable() {

		@Override
		public void run() {
			if (mAudioService == null) {
				return;
			}
			if (mSeekBar != null) {
				int position = mAudioService.getPosition();
				if (position != -1) {
					mSeekBar.setProgress(position);
					String timeText = TimeFormatter.format(position);
					setTimeCurrent(timeText);
				} else {
					mSeekBar.setProgress(position);
					setTimeCurrent("0:00");
				}
				if (mAudioService.isPlaying()) {
					mSeekBar.postDelayed(mProgressUpdater, 1000);
				}
			}
		}
	};

	/**
	 * Task fetching the track information.
	 */
	TrackInfoTask mTrackInfoTask;
	private CacheRequest mPendingCacheTask;

}
