/*
 * Runs a playlist screen: a RecyclerView of tracks with play, pause, previous, next, shuffle,
 * repeat and a seek bar, while playback itself is delegated to a bound AudioService through action
 * intents and its local broadcasts. onStart binds AudioService and AudioCacheService and registers
 * three local receivers, and onStop saves, cancels background work, unbinds and unregisters, so
 * services and cached views may be null outside that window. The playlist is either built from
 * resource arrays or loaded, expanded and saved by a playlist manager service whose broadcasts
 * replace the playlist field. A background CacheStateTask reconciles cache states, and context
 * menu actions set sounds, share, show track info or manage downloads.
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
import android.text.format.DateUtils;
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
 * Acts as its own click listener for the control buttons and as the item-click and context-menu
 * listener of the PlaylistAdapter it creates in refreshListAdapter, so all three kinds of events
 * land in this one instance and share its playlist and service fields.
 */
public class Audio433945 extends AndromoActivity implements
		View.OnClickListener, PlaylistAdapter.ItemClickListener, PlaylistAdapter.ContextMenuListener {

	private static boolean enabledByDefault = true;
	/**
	 * One checker shared by every instance of this activity; isParentReachable asks it whether the
	 * parent screen can be reached.
	 */
	private static ParentChecker parentChecker =
		new ParentChecker();

	/**
	 * Holds the toolbar background colour once onToolbarSwatchReady reports one other than -1; it
	 * is then painted behind the music controls.
	 */
	private int toolbarSwatchColor;

	/**
	 * The last text passed to setTrackTitleText, kept even when the title view is missing. It is
	 * saved in the instance state, and several paths compare it with the no_track string to decide
	 * whether the title may be overwritten.
	 */
	private String statusText;

	/**
	 * These trackInfo fields hold the contents of the track info dialog (id 2). showTrackInfo
	 * fills them, onPrepareDialog copies them into the dialog views, and
	 * onSaveInstanceState/onCreate carry them across recreation so the dialog can be rebuilt with
	 * the same text and scroll position.
	 */
	String trackInfoTitle;
	String trackInfoAlbum;
	String trackInfoArtist;
	String trackInfoYear;
	String trackInfoShoutcast;
	String trackInfoDescription;
	int trackInfoScrollY;
	boolean showingTrackInfo;
	/**
	 * The metadata task started by onPrepareDialog for the progress dialog (id 3). showTrackInfo
	 * clears it when results arrive; onDestroy and cancelling the progress dialog cancel it.
	 */
	TrackInfoTask infoTask;
	/**
	 * The item whose info is being fetched. It is parcelled into the instance state, and a
	 * restored non-null value makes onCreate treat the screen as refreshing and load the playlist
	 * with a zero age limit.
	 */
	AudioItem fetchingItem;
	/**
	 * A stream uri compared by hasChangedHtml; a live item whose uri equals this value skips the
	 * metadata fetch and shows empty info straight away. Saved and restored under the key
	 * "LastBad7Html".
	 */
	volatile String lastBadHtml;
	private View trackInfoView;

	private AudioServiceReceiver audioServiceReceiver;
	private SetRingtoneReceiver setRingtoneReceiver;
	private PlaylistManagerReceiver playlistManagerReceiver;
	private LocalBroadcastManager localBroadcastManager;

	/**
	 * Bound cache service and its state; cacheServiceBound comes from the bindService return value
	 * in onStart, while cacheService is only set once the connection callback runs.
	 */
	private AudioCacheService cacheService;
	private boolean cacheServiceBound;
	private CacheStateTask cacheStateTask;

	/**
	 * True when Playlist.isExpandable reports the resource arrays need expansion; such playlists
	 * come from the playlist manager, are saved in onStop, and are reloaded or re-expanded in
	 * onRestart.
	 */
	private boolean playlistExpandable;
	/**
	 * Set false in onCreate and consumed (cleared) whenever a playback attempt is made for it.
	 */
	private boolean autoPlayFirst;
	/**
	 * Track index from the launching intent's "AutoPlayTrack" extra, -1 meaning none. Only read on
	 * a fresh start, and consumed once, either in onServiceConnected or refreshListAdapter,
	 * whichever finds both playlist and service ready.
	 */
	private int autoPlayTrackIndex = -1;

	private boolean lastRotation;
	protected RecyclerView recyclerView;
	protected LinearLayoutManager layoutManager;

	/**
	 * refreshMenuItem is null until onCreateOptionsMenu finds the refresh item; progressWhenReady
	 * remembers a request to show refresh progress made before the menu existed, and
	 * onCreateOptionsMenu replays it. needRefreshAction decides whether the refresh item is kept
	 * at all.
	 */
	private MenuItem refreshMenuItem;
	private boolean progressWhenReady;
	private boolean needRefreshAction;

	/**
	 * String resource id of the app name, resolved once in onCreate; share text falls back to it
	 * when no track description is available.
	 */
	int fallbackTextId = -1;

	/**
	 * A pending sound request: the code (1 ringtone, 2 notification, 3 alarm) and, in
	 * pendingRequestType, the playlist index of the chosen item. Both are -1 when nothing is
	 * pending; they survive across permission dialogs, the settings screen and permission results.
	 */
	private int pendingRequestCode = -1;
	private int pendingRequestType = -1;

	/**
	 * The activity's playlist. onServiceConnected may replace it with the service's own copy when
	 * both describe the same playlist, so the two then share one object and one current index.
	 */
	private Playlist playlist;
	private CacheRequest pendingTask;
	/**
	 * Read from PodcastPreferences on every onStart.
	 */
	private PlayerType playerType = PlayerType.STREAM;

	/**
	 * View references looked up lazily; onStop sets titleView and seekBar to null, so they are
	 * looked up again after the next start.
	 */
	private ImageButton playButton;
	private ImageButton pauseButton;
	private TextView titleView;
	private TextView currentTimeView;
	private TextView totalTimeView;
	private SeekBar seekBar;

	/**
	 * Created once by showToast and reused, its text replaced on each call.
	 */
	private Toast toast = null;

	/**
	 * Both colours start equal; applyToolbarColors replaces them from the toolbar theme or the
	 * reported text colour.
	 */
	private int activeColor = 0xDFFFFFFF;
	private int inactiveColor = 0xDFFFFFFF;

	private AudioService audioService;
	/**
	 * serviceBinding is set before bindService so onStart does not bind again while a connection
	 * is still pending; onStop unbinds when either flag is set and clears both.
	 */
	private boolean serviceBound = false;
	private boolean serviceBinding = false;
	/**
	 * These flags gate which context menu entries appear and whether their actions run; all are
	 * true here.
	 */
	private boolean ringtoneAllowed = true;
	private boolean notificationAllowed = true;
	private boolean alarmAllowed = true;
	private boolean shareAllowed = true;
	private boolean shareMenuEnabled = true;
	/**
	 * The visibility the next blink step will apply to the current time view.
	 */
	private boolean timeBlinkVisible = false;
	/**
	 * Created with the activity on the UI thread; showTrackInfo and the info-fetch error paths
	 * post through it to reach that thread.
	 */
	private final Handler handler = new Handler();
	/**
	 * Display rotation captured in onCreate.
	 */
	private int lastRotationValue = -1;

	/** Defines callbacks for service binding, passed to bindService() */
	private ServiceConnection serviceConnection = new ServiceConnection() {

		// Takes the service from the binder's serviceRef, refreshes the controls and resumes the
		// time blink if this playlist is paused. It then reconciles playlists: a non-empty service
		// list that isSamePlaylist as ours replaces our field so both hold one object; an empty or
		// missing service list is given ours. A pending auto play index is played first; otherwise
		// autoPlayFirst plays track 0. Each is consumed once.
		@Override
		public void onServiceConnected(ComponentName className,
				IBinder service) {
			// Bound to AudioService; get the service instance
			audioService =
				(AudioService)
				((ServiceBinder)service).serviceRef.get();
			serviceBound = true;
			refreshPlayerControls();

			// A paused track on this playlist keeps its current time blinking after the activity
			// is recreated.
			if (audioService != null && isPlayingThisPlaylist()) {
				if (audioService.getPlaybackState() ==
						AudioService.PlaybackState.Paused) {
					startTimeBlink();
				}
			}

			if (playlist != null && audioService != null) {
				Playlist p = audioService.getPlaylist();
				if (p != null && p.size() != 0) {
					// Adopting the service's copy keeps its current index and playback state
					// visible in the list instead of our freshly built copy.
					if (playlist.isSamePlaylist(p)) {
						// Use the service's copy of this playlist
						playlist = p;
						audioService.startPosition = 0;
						audioService.setAutoPlay(false);
						PlaylistAdapter adapter = (PlaylistAdapter) recyclerView.getAdapter();
						if (adapter != null) adapter.setPlaylist(p);
					}
				} else {
					// AudioService has no current playlist
					audioService.setPlaylist(playlist);
					audioService.startPosition = 0;
					audioService.setAutoPlay(false);
				}
				// An explicit index from the launching intent takes precedence over playing the
				// first track; both flags are cleared so a later reconnect does not start playback
				// again.
				if (autoPlayTrackIndex >= 0) {
					playTrack(autoPlayTrackIndex);
					autoPlayTrackIndex = -1;
					autoPlayFirst = false;
				} else if (autoPlayFirst) {
					playTrack(0);
					autoPlayFirst = false;
				}
			}
			// Indicators are driven by the saved preferences, not by the service's modes.
			updateShuffleIndicator(getSavedShuffleMode());
			updateRepeatIndicator(getSavedRepeatMode());
		}

		@Override
		public void onServiceDisconnected(ComponentName arg0) {
			// Only the flag is cleared; audioService keeps its old reference until onDestroy.
			serviceBound = false;
		}
	};

	/** Defines callbacks for service binding, passed to bindService() */
	private ServiceConnection cacheServiceConnection = new ServiceConnection() {

		// Points the cache service at its shared cache file, merges this activity's own cache file
		// into it, then starts a fresh CacheStateTask. Any earlier task is cancelled first so at
		// most one reconciliation run of this activity is active.
		@Override
		public void onServiceConnected(ComponentName className,
				IBinder service) {
			// Bound to AudioCacheService; get the service instance
			cacheService =
				(AudioCacheService)
				((ServiceBinder)service).serviceRef.get();
			cacheServiceBound = true;

			cacheService.setCurrentFile("audio_cache.dat");
			cacheService.mergeCacheFile("Audio433945_cache.dat");

			// cancel(true) may interrupt the old task; its doInBackground loop also checks
			// isCancelled on each item.
			if (cacheStateTask != null) {
				cacheStateTask.cancel(true);
			}
			cacheStateTask = new CacheStateTask();
			cacheStateTask.owner = Audio433945.this;
			cacheStateTask.execute();
		}

		@Override
		public void onServiceDisconnected(ComponentName arg0) {
			// The pending cache request belongs to the lost connection, so it is dropped with it.
			cacheServiceBound = false;
			pendingTask = null;
		}
	};

	// Toggles the current time view on and off while playback is paused
	private BlinkController timeBlinker = new BlinkController(new Runnable() {
		@Override
		public void run() {
			// Each run flips the time view between visible and invisible; stopTimeBlink stops the
			// controller and forces the view visible again so it never stays hidden.
			if (currentTimeView != null) {
				currentTimeView.setVisibility(timeBlinkVisible ? View.VISIBLE : View.INVISIBLE);
				timeBlinkVisible = !timeBlinkVisible;
			}
		}
	});

	/**
	 * Polls the service position once a second while playback runs and mirrors it on the seek bar
	 * and current time text. refreshPlayerControls starts the chain; it ends by itself because it
	 * only re-posts while isPlaying is true.
	 */
	private Runnable progressRunnable = new Runnable() {
		@Override
		public void run() {
			if (audioService != null) {
				if (seekBar != null) {
					int pos = audioService.getPosition();
					// A position of -1 is shown as "0:00".
					if (pos != -1) {
						seekBar.setProgress(pos);
						setCurrentTimeText(TimeFormatter.format(pos));
					} else {
						seekBar.setProgress(pos);
						setCurrentTimeText("0:00");
					}

					// Re-post the delayed update if we're still playing music
					if (audioService.isPlaying()) {
						// Posting on the seek bar ties the delay to that view; once playback stops
						// no further update is scheduled.
						seekBar.postDelayed(progressRunnable, 1000);
					}
				}
			}
		}
	};

	/**
	 * Builds the share text for one item. For example, title "Song" with album "A", year "1999"
	 * and no genre gives "Song (A, 1999)", and if isWebLink is true the uri is appended after
	 * a space. With no title, the uri alone is used. A null item gives an empty
	 * string.
	 */
	private String describeTrack(AudioItem item) {
		String artistDescr = "";
		if (item != null) {
			String title = item.title;
			// Without a title the uri alone becomes the description, so album, year, genre and the
			// web-link suffix are skipped.
			if (title == null || title.length() <= 0) {
				title = item.uri;
				if (title != null && title.length() > 0) {
					artistDescr = item.uri;
				}
			} else {
				String album = item.album;
				String year = item.year;
				String genre = item.genre;
				boolean hasAlbum = false;
				boolean hasYear = false;
				boolean hasGenre = false;
				if (album != null && album.length() > 0) hasAlbum = true;
				if (year != null && year.length() > 0) hasYear = true;
				if (genre != null && genre.length() > 0) hasGenre = true;
				// Present fields are joined with ", " in the order album, year, genre. For
				// example, title "Song", no album, year "1999" and genre "Pop" gives "Song (1999,
				// Pop)".
				if (hasAlbum || hasYear || hasGenre) {
					title += " (";
					if (hasAlbum) {
						title += album;
						if (hasYear) {
							title += ", " + year;
						}
						if (hasGenre) {
							title += ", " + genre;
						}
					} else if (hasYear){
						title += year;
						if (hasGenre) {
							title += ", " + genre;
						}
					} else if (hasGenre) {
						title += genre;
					}
					title += ")";
				}
				// For web links the uri follows the title after one space, e.g. "Song (A) http..."
				// so the shared text carries the link.
				artistDescr = item.isWebLink() ? title + (title.length() > 0 ? " " : "") + item.uri : title;
			}
		}
		// The final text is formatted into the listening_to string resource rather than returned
		// bare; an empty description returns "" so callers can substitute the app name.
		return artistDescr.length() > 0 ? getString(R.string.listening_to, artistDescr) : "";
	}

	/**
	 * Sets a sound only once external-storage write permission is held. Without it, either a
	 * rationale dialog asks first or the system request is made directly; the answer arrives in
	 * onRequestPermissionsResult under the same request code. With it, setAsSound runs at once.
	 * The type argument is the playlist index of the chosen item.
	 */
	private void trySetSound(int requestCode, int type) {
		// Stored before any dialog so the dialog callbacks and the later permission result can
		// still find the request.
		pendingRequestCode = requestCode;
		pendingRequestType = type;
		if (ContextCompat.checkSelfPermission(
				this, Manifest.permission.WRITE_EXTERNAL_STORAGE)
				!= PackageManager.PERMISSION_GRANTED) {
			// The rationale dialog's OK button issues the system request; Cancel, any other button
			// or dismissing it clears the pending request.
			if (ActivityCompat.shouldShowRequestPermissionRationale(
					this, Manifest.permission.WRITE_EXTERNAL_STORAGE)) {
				showPermissionDialog(
						getString(R.string.file_save_permission_request),
						new DialogInterface.OnClickListener() {
							@Override
							public void onClick(DialogInterface dialog, int which) {
								switch (which) {
									case DialogInterface.BUTTON_POSITIVE:
										// Uses the stored pendingRequestCode, which holds the same
										// value as the requestCode parameter set above.
										ActivityCompat.requestPermissions(
												Audio433945.this,
												new String[]{Manifest.permission.WRITE_EXTERNAL_STORAGE},
												pendingRequestCode);
										break;
									case DialogInterface.BUTTON_NEGATIVE:
									default:
										pendingRequestCode = -1;
										pendingRequestType = -1;
										break;
								}
							}
						},
						new DialogInterface.OnCancelListener() {
							@Override
							public void onCancel(DialogInterface dialog) {
								pendingRequestCode = -1;
								pendingRequestType = -1;
							}
						});
			} else {
				// No rationale needed, so the system prompt is shown directly; the pending fields
				// stay set for onRequestPermissionsResult.
				ActivityCompat.requestPermissions(
						this, new String[]{Manifest.permission.WRITE_EXTERNAL_STORAGE},
						requestCode);
			}
		} else {
			// Request codes map to sound types: 1 to 1, 2 to 2 and 3 to 4. For example, an alarm
			// request (3) for item 5 calls setAsSound(5, 4), which getSoundTypeName names
			// alarm_sound.
			switch (requestCode) {
			case 1:
				setAsSound(type, 1);
				break;
			case 2:
				setAsSound(type, 2);
				break;
			case 3:
				setAsSound(type, 4);
				break;
			}
			// The request is complete here, so nothing is left pending.
			pendingRequestCode = -1;
			pendingRequestType = -1;
		}
	}

	/**
	 * Asks the playlist manager service to load the saved playlist JSON file, passing maxAge in
	 * the age-limit extra. The answer comes back as a PLAYLIST_LOADED, PLAYLIST_NOT_LOADED or
	 * ERROR broadcast to PlaylistManagerReceiver. onCreate passes 0 when the info dialog or a
	 * fetch was pending and one day otherwise; onRestart passes one day.
	 */
	private void loadPlaylist(long maxAge) {
		Intent intent = new Intent(
				"com.bribera.laguindia.populer.Audio433945.PlaylistManager.action.LOAD",
				null,
				this,
				Audio433945_PlaylistManager.class);
		intent.putExtra("com.bribera.laguindia.populer.PlaylistManager.extra.FILENAME",
				"Audio433945_playlist.json");
		intent.putExtra("com.bribera.laguindia.populer.PlaylistManager.extra.MAX_AGE_MILLISECS",
				maxAge);
		startService(intent);
	}

	/**
	 * Clears the fetch state at once, then on the UI thread removes the progress dialog, fills the
	 * trackInfo fields and shows the info dialog. With no usable info only the item title is
	 * shown; otherwise the stream's song title is appended and a status block is built.
	 */
	void showTrackInfo(final AudioItem item, final TrackInfo info) {
		infoTask = null;
		fetchingItem = null;

		// Make sure we run on the UI thread
		if (handler != null) {
			// The work is posted because callers may be off the UI thread, and dialog calls must
			// run on it.
			handler.post(new Runnable() {
				@Override
				public void run() {
					removeDialog(3);
					String shoutcastInfo = "";
					if (info == null || info == TrackInfo.empty()) {
						trackInfoTitle = item.title;
					} else {
						String newline = System.getProperty("line.separator");
						// For example, item title "Radio" and song title "Tune" give "Radio", a
						// blank line, then "Tune"; an empty song title leaves just "Radio".
						trackInfoTitle = info.getSongTitle().length() > 0 ? item.title + newline + newline + info.getSongTitle() : item.title;
						// The status block lists online or offline, current and unique listeners,
						// peak listeners, maximum listeners and bitrate, one per line.
						shoutcastInfo =
								getString(info.streamStatus != 0 ? R.string.metadata_status_online : R.string.metadata_status_offline) +
								newline +
								getString(R.string.metadata_current_listeners, info.currentListeners, info.uniqueListeners) +
								newline +
								getString(R.string.metadata_peak_listeners, info.peakListeners) +
								newline +
								getString(R.string.metadata_max_listeners, info.maxListeners) +
								newline +
								getString(R.string.metadata_bitrate, info.bitrate);
					}
					trackInfoShoutcast = shoutcastInfo;
					// Artist, album and year are always blank here, so onPrepareDialog hides those
					// rows; the description comes from the playlist item.
					trackInfoArtist = "";
					trackInfoAlbum = "";
					trackInfoYear = "";
					trackInfoDescription = item.description;
					trackInfoScrollY = 0;
					showingTrackInfo = true;
					showDialog(2);

					hasChangedHtml(item.uri);
				}
			});
		}
	}

	public class AudioCacheServiceReceiver extends BroadcastReceiver {
		@Override
		public void onReceive(Context context, Intent intent) {
		}
	}

	/**
	 * Mirrors AudioService broadcasts in the controls, but only while the service plays this
	 * playlist. State changes toggle the play/pause buttons, seek bar and time blink; position,
	 * now-playing text and error broadcasts update the seek bar and title.
	 */
	public class AudioServiceReceiver extends BroadcastReceiver {
		@Override
		public void onReceive(Context context, Intent intent) {
			String action = intent.getAction();
			// Broadcasts about another playlist are ignored so this screen does not show foreign
			// playback.
			if (!isPlayingThisPlaylist()) return;

			if ("com.bribera.laguindia.populer.broadcast.STATE_CHANGED".equals(action)) {
				String state = intent.getStringExtra("com.bribera.laguindia.populer.extra.STATE");
				intent.getIntExtra("com.bribera.laguindia.populer.extra.PLAYER_TYPE",
						0);
				// Enum.valueOf throws on a null or unknown state name, so the STATE extra must
				// carry a PlaybackState name.
				switch (AudioService.PlaybackState.valueOf(state)) {
				case Preparing:
					if (audioService != null) {
						setTrackTitleText(audioService.getNowPlayingText());
					}
					updatePlayPauseButtons(true);
					stopTimeBlink();
					if (seekBar != null) seekBar.setProgress(0);
					setCurrentTimeText("0:00");
					break;

				case Stopped:
					// onStop cleared the seek bar reference, so it is looked up again here before
					// being reset.
					if (seekBar == null) {
						seekBar = (SeekBar) findViewById(
								R.id.seekbar);
					}
					if (seekBar != null) {
						seekBar.setProgress(0);
					}
					setCurrentTimeText("0:00");
					updatePlayPauseButtons(false);
					stopTimeBlink();
					// A title already showing no_track is left alone; any other title is blanked
					// when playback stops.
					if (statusText != null && !statusText.equals(getString(R.string.no_track))) {
						setTrackTitleText("");
					}
					break;

				case Playing:
					refreshPlayerControls();
					updatePlayPauseButtons(true);
					stopTimeBlink();
					break;

				case Paused:
					updatePlayPauseButtons(false);
					startTimeBlink();
					break;

				default:
					break;
				}
				// Redrawing the list lets each row reflect the new playback state.
				RecyclerView.Adapter adapter = recyclerView.getAdapter();
				if (adapter != null) {
					adapter.notifyDataSetChanged();
				}
			} else if ("com.bribera.laguindia.populer.broadcast.POSITION_CHANGED".equals(action)) {
				if (seekBar != null) {
					int pos = intent.getIntExtra("com.bribera.laguindia.populer.extra.SEEK_POSITION",
							0);
					seekBar.setProgress(pos);
					setCurrentTimeText(TimeFormatter.format(pos));
				}
			} else if ("com.bribera.laguindia.populer.broadcast.NOW_PLAYING_TEXT_CHANGED".equals(action)) {
				String text = intent.getStringExtra("com.bribera.laguindia.populer.extra.NOW_PLAYING_TEXT");
				// An empty text falls back to no_track; while stopped, a non-empty text is blanked
				// unless the title already reads no_track, matching the Stopped case above.
				if (text == null || text.length() == 0) {
					text = getString(R.string.no_track);
				} else if (audioService != null && audioService.getPlaybackState() == AudioService.PlaybackState.Stopped && statusText != null && !statusText.equals(getString(R.string.no_track))) {
					text = "";
				}
				setTrackTitleText(text);
			} else if ("com.bribera.laguindia.populer.broadcast.TRACK_CHANGED".equals(action)) {
			} else if ("com.bribera.laguindia.populer.broadcast.ERROR".equals(action)) {
				String error = intent.getStringExtra("com.bribera.laguindia.populer.extra.ERROR_MESSAGE");
				if (error != null) {
					setTrackTitleText(error);
				}
			}
		}
	}

	/**
	 * Reconciles cache-service state for every playlist item off the UI thread. Pinned items lose
	 * their pin when caching is disallowed or their file is gone; downloaded items are pinned when
	 * the file exists, else reset to NONE. With the player bound, queued items may start
	 * downloading and play states follow the player. The result says whether anything changed.
	 */
	final class CacheStateTask extends AsyncTask {
		Audio433945 owner;
		@Override
		protected final Object doInBackground(Object[] params) {
			// Reads the owner's playlist once so the loop works on one list even if the field is
			// replaced meanwhile.
			Playlist playlist = owner.playlist;
			boolean updated = false;
			if (playlist != null && owner.cacheService != null) {
				// Both policy flags are read once per run.
				boolean streamEnabled = CachePolicy.isCachingAllowed();
				boolean autoEnabled = CachePolicy.isDownloadingAllowed();
				if (owner.audioService != null) {
					// The current item is only meaningful when the player holds this playlist;
					// otherwise AudioItem.empty() is used, so the active test compares against
					// that placeholder.
					boolean playingOwn =
						playlist.isSamePlaylist(owner.audioService.getPlaylist());
					AudioItem currentItem =
						playingOwn ? owner.audioService.getCurrentItem() :
						AudioItem.empty();
					int count = playlist.size();
					// The loop checks isCancelled before each item so a cancel from onStop or a
					// new connection stops it early.
					for (int i = 0; i < count && !isCancelled(); ++i) {
						AudioItem item = playlist.getItem(i);
						if (item != null) {
							String uri = item.uri;
							// Item is active if it's the current one on the player
							boolean active = item.matches(currentItem);
							// Check to see if the item is in the cache
							if (owner.cacheService.isTracked(uri)) {
								CacheItem cacheItem = owner.cacheService.getCacheItem(uri);
								// A pinned item stays pinned only while caching is allowed and its
								// cached file still exists on disk.
								if (cacheItem.saved) {
									// uri was pinned
									if (!(streamEnabled &&
												owner.cacheService != null &&
												cacheItem.fileName != null &&
												cacheItem.fileName.length() > 0 &&
												new File(owner.cacheService.getFilePath(cacheItem.fileName)).exists())) {
										// Was pinned, but is no longer available locally
										owner.cacheService.setItemSaved(uri, false);
										updated = true;
									}
								} else if (cacheItem.state == CacheItem.CacheState.DOWNLOADED) {
									// A downloaded item is pinned when its file exists and caching
									// is allowed; otherwise it drops back to NONE. Either way the
									// list needs a redraw.
									if (streamEnabled &&
											owner.cacheService != null &&
											cacheItem.fileName != null &&
											cacheItem.fileName.length() > 0 &&
											new File(owner.cacheService.getFilePath(cacheItem.fileName)).exists()) {
										// Was cached, but is now pinned
										owner.cacheService.setItemSaved(uri, true);
									} else {
										// Was cached, but is no longer available locally
										owner.cacheService.setItemState(uri, CacheItem.CacheState.NONE);
									}
									updated = true;
								}
								// Get the current state of the item
								CacheItem.CacheState state = cacheItem.state;
								// If auto-download is enabled and the item is queued...
								if (autoEnabled && state == CacheItem.CacheState.QUEUED) {
									// Start the download if it is not a live stream
									if (item.isCacheable()) {
										// Live streams are never queued for download, even when
										// cacheable and auto-download is on.
										if (!item.type.isLive()) {
											owner.cacheService.download(item.uri);
										}
									}
								} else if (state == CacheItem.CacheState.PLAYING ||
										state == CacheItem.CacheState.STREAMING) {
									// Mark the item as stopped if the current item is not playing
									if (!playingOwn || !active) {
										// A PLAYING or STREAMING mark is cleared when this item is
										// not the one the player is on, e.g. after the player
										// moved to another track.
										owner.cacheService.setItemState(uri, CacheItem.CacheState.STOPPED);
										updated = true;
									}
								}
							}

							// Only process the current item if connected to our own player service
							if (playingOwn && active) {
								// The active item gets STREAMING or PLAYING from the player, or
								// PAUSED; a stopped player leaves its state unchanged.
								if (owner.audioService.isPlaying()) {
									if (owner.audioService.isStreaming()) {
										owner.cacheService.setItemState(uri, CacheItem.CacheState.STREAMING);
									} else {
										owner.cacheService.setItemState(uri, CacheItem.CacheState.PLAYING);
									}
									updated = true;
								} else if (owner.audioService.isPaused()) {
									// The track has been paused
									owner.cacheService.setItemState(uri, CacheItem.CacheState.PAUSED);
									updated = true;
								}
							}
						}
					}
				} else {
					// Without the player only the pin and download reconciliation runs; play
					// states are left as they are.
					int count = playlist.size();
					for (int i = 0; i < count && !isCancelled(); ++i) {
						AudioItem item = playlist.getItem(i);
						if (item != null) {
							String uri = item.uri;
							// Check to see if the item is in the cache
							if (owner.cacheService.isTracked(uri)) {
								CacheItem cacheItem = owner.cacheService.getCacheItem(uri);
								if (cacheItem.saved) {
									// uri was pinned
									if (!(streamEnabled &&
												owner.cacheService != null &&
												cacheItem.fileName != null &&
												cacheItem.fileName.length() > 0 &&
												new File(owner.cacheService.getFilePath(cacheItem.fileName)).exists())) {
										// Was pinned, but is no longer available locally
										owner.cacheService.setItemSaved(uri, false);
										updated = true;
									}
								} else if (cacheItem.state == CacheItem.CacheState.DOWNLOADED) {
									if (streamEnabled &&
											owner.cacheService != null &&
											cacheItem.fileName != null &&
											cacheItem.fileName.length() > 0 &&
											new File(owner.cacheService.getFilePath(cacheItem.fileName)).exists()) {
										// Was cached, but is now pinned
										owner.cacheService.setItemSaved(uri, true);
									} else {
										// Was cached, but is no longer available locally
										owner.cacheService.setItemState(uri, CacheItem.CacheState.NONE);
									}
									updated = true;
								}
							}
						}
					}
				}
			} else if (playlist != null) {
				AudioCacheService service = owner.cacheService;
			}
			// Boxed so onPostExecute can read it back as the task's Object result.
			return new Boolean(updated);
		}

		@Override
		protected final void onCancelled() {
		}

		@Override
		protected final void onPostExecute(Object result) {
			Boolean updated = (Boolean) result;
			// The list is redrawn only when something changed and the task was not cancelled.
			if (!isCancelled() && updated && owner.recyclerView != null) {
				RecyclerView.Adapter adapter = owner.recyclerView.getAdapter();
				if (adapter != null) adapter.notifyDataSetChanged();
			}
		}
	}

	public class SetRingtoneReceiver extends BroadcastReceiver {
		@Override
		public void onReceive(Context context, Intent intent) {
			String action = intent.getAction();
			if ("com.bribera.laguindia.populer.SetRingtoneService.RINGTONE_SET".equals(action)) {
			} else if ("com.bribera.laguindia.populer.SetRingtoneService.ERROR".equals(action)) {
			}
		}
	}

	/**
	 * Reacts to the playlist manager. LOADED and EXPANDED adopt the manager's current playlist
	 * with the saved shuffle and repeat modes, hand it to the player and refresh the list; LOADED
	 * also saves it and restores the time blink. NOT_LOADED falls back to expanding from
	 * resources. Only an expansion error is acted on, by hiding the refresh progress.
	 */
	public class PlaylistManagerReceiver extends BroadcastReceiver {
		@Override
		public void onReceive(Context context, Intent intent) {
			String action = intent.getAction();
			if ("com.bribera.laguindia.populer.Audio433945.PlaylistManager.broadcast.PLAYLIST_LOADED".equals(action)) {
				// playingThis is computed before playlist is replaced, because isSamePlaylist compares
				// against the old list. A service with no playlist counts as playing this one.
				boolean playingThis = audioService != null &&
					(audioService.getPlaylist() == null ||
					 audioService.getPlaylist().isSamePlaylist(playlist));
				// Modes are read from preferences so the user's saved choice overrides whatever
				// the loaded file carried.
				Playlist.RepeatMode repeatMode = getSavedRepeatMode();
				Playlist.ShuffleMode shuffleMode = getSavedShuffleMode();
				Playlist p =
					Audio433945_PlaylistManager.getCurrentPlaylist();
				if (p != null) {
					playlist = p;
					playlist.repeatMode = repeatMode;
					playlist.shuffleMode = shuffleMode;
					attachPlaylistToService(playlist);
					refreshListAdapter();
					updateShuffleIndicator(getSavedShuffleMode());
					updateRepeatIndicator(getSavedRepeatMode());
					// The loaded list is written back to its file.
					savePlaylistToFile();
					if (playingThis) {
						audioService.setPlaylist(playlist);
						audioService.startPosition = 0;
					}
					refreshPlayerControls();
					// Start blinking the time if we're still paused
					if (audioService != null && isPlayingThisPlaylist()) {
						if (audioService.getPlaybackState() ==
								AudioService.PlaybackState.Paused) {
							startTimeBlink();
						}
					}
				}
			} else if ("com.bribera.laguindia.populer.Audio433945.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED".equals(action)) {
				// No saved playlist was usable, so it is rebuilt from the resource arrays; that
				// answer arrives later as PLAYLIST_EXPANDED.
				expandPlaylist();
			} else if ("com.bribera.laguindia.populer.Audio433945.PlaylistManager.broadcast.PLAYLIST_EXPANDED".equals(action)) {
				boolean playingThis = audioService != null &&
					(audioService.getPlaylist() == null ||
					 audioService.getPlaylist().isSamePlaylist(playlist));
				Playlist.RepeatMode repeatMode = getSavedRepeatMode();
				Playlist.ShuffleMode shuffleMode = getSavedShuffleMode();
				Playlist p =
					Audio433945_PlaylistManager.getCurrentPlaylist();
				if (p != null) {
					playlist = p;
					playlist.repeatMode = repeatMode;
					playlist.shuffleMode = shuffleMode;
					attachPlaylistToService(playlist);
					refreshListAdapter();
					updateShuffleIndicator(getSavedShuffleMode());
					updateRepeatIndicator(getSavedRepeatMode());
					if (playingThis) {
						audioService.setPlaylist(playlist);
						audioService.startPosition = 0;
					}
				}
				// Refresh progress is hidden even when the manager had no playlist to offer.
				hideRefreshMenu();
			} else if ("com.bribera.laguindia.populer.Audio433945.PlaylistManager.broadcast.PLAYLIST_SAVED".equals(action)) {
			} else if ("com.bribera.laguindia.populer.Audio433945.PlaylistManager.broadcast.ERROR".equals(action)) {
				String playlistStatus = intent.getStringExtra(
						"com.bribera.laguindia.populer.PlaylistManager.extra.STATUS");
				if (playlistStatus != null) {
					PlaylistStatus ps =
						PlaylistStatus.valueOf(playlistStatus);
					// PlaylistStatus.valueOf throws on an unknown status name; only
					// ERROR_EXPANDING changes the screen.
					switch (ps) {
					case ERROR_LOADING:
					case ERROR_SAVING:
					default:
						break;

					case ERROR_EXPANDING:
						hideRefreshMenu();
						break;

					}
				}
			}
		}
	}

	// Hands a freshly loaded playlist to the audio service, keeping its current track
	private void attachPlaylistToService(Playlist newPlaylist) {
		// When the service holds a different list, it must be the same playlist as the new one or
		// the method returns without touching the service. The current track then carries over:
		// the service list's index is kept if its item is the service's current item, otherwise
		// the new list is searched by item and then by uri. Playback state is copied and the
		// service gets the new list.
		if (audioService != null && newPlaylist != null) {
			Playlist servicePlaylist = audioService.getPlaylist();
			if (servicePlaylist != null) {
				Playlist.prepare();
				// When the service's list equals the activity's current playlist, index carry-over
				// is skipped and only the playback state is copied.
				if (!servicePlaylist.equals((Object) playlist)) {
					if (!servicePlaylist.isSamePlaylist(newPlaylist)) {
						return;
					}
					int index = servicePlaylist.getCurrentIndex();
					// For example, a service index of 3 whose item is no longer the current item
					// triggers a search; if neither item nor uri is found the index is -1,
					// isValidIndex fails and the new list's index stays as loaded.
					if (index == -1 || !AudioItem.areSame(servicePlaylist.getItem(index), audioService.getCurrentItem())) {
						AudioItem serviceItem = audioService.getCurrentItem();
						if (serviceItem != null) {
							index = newPlaylist.indexOf(serviceItem);
							if (index == -1) {
								index = newPlaylist.indexOfUri(serviceItem.uri);
							}
						} else {
							index = -1;
						}
					}
					if (newPlaylist.isValidIndex(index)) newPlaylist.setCurrentIndex(index);
				}
				newPlaylist.playbackState =
					audioService.getPlaybackState();
			}
			audioService.setPlaylist(newPlaylist);
			audioService.startPosition = 0;
		}
	}

	@Override
	public final void onItemClick(int position) {
		// Negative positions, such as a row without an adapter position, are ignored.
		if (position < 0) return;
		playTrack(position);
		getEventName();
		getActivityTitleForAnalytics();
	}

	@Override
	public final void onCreateItemContextMenu(
			ContextMenu menu,
			int position) {
		// Each entry's group id encodes the action (6 info, 1 ringtone, 2 notification, 3 alarm, 4
		// share) and its item id carries the row position; onContextItemSelected decodes both.
		if (playlist != null &&
				playlist.isValidIndex(position)) {
			AudioItem item = playlist.getItem(position);
			if (item != null) {
				menu.setHeaderTitle(item.title);
				menu.add(6, position, 0, R.string.audio_context_menu_track_info);
			} else {
				menu.setHeaderTitle(R.string.audio_context_menu_title);
			}
			// Ringtones are offered only on devices with a phone radio, as reported by
			// hasTelephony.
			if (ringtoneAllowed &&
					hasTelephony()) {
				menu.add(1, position, 0, R.string.audio_context_menu_ringtone);
			}
			if (notificationAllowed) {
				menu.add(2, position, 0, R.string.audio_context_menu_notification_sound);
			}
			if (alarmAllowed) {
				menu.add(3, position, 0, R.string.audio_context_menu_alarm_sound);
			}
			if (shareAllowed) {
				menu.add(4, position, 0, R.string.audio_context_menu_share);
			}
		}

	}

	// ******** AndromoItemsActivity/AndromoAudioActivity methods

	@Override
	protected String getActivityTitleForAnalytics() {
		return getString(R.string.Audio433945_activity_title);
	}

	@Override
	protected void setContentView() {
		setContentView(R.layout.audio_main);
	}

	@Override
	protected String getActivityTypeForAnalytics() {
		return "Audio";
	}

	@Override
	protected boolean getHandleCustomWindowColor() {
		return false;
	}

	@Override
	protected boolean isDetailActivity() {
		return false;
	}

	@Override
	protected boolean isToolbarEnabled() {
		return true;
	}

	@Override
	public String[] getParentClassNamesArray() {
		return getResources().getStringArray(R.array.activity_000_classes);
	}

	@Override
	protected boolean isParentReachable() {
		return parentChecker.isReachable(
			this,
			"material");
	}

	@Override
	public void onSaveInstanceState(Bundle outState) {
		// Saves the fetch item, the last skipped stream uri, all track info text and the info
		// dialog's current scroll offset so onCreate and onPrepareDialog can rebuild the dialog
		// where it was.
		super.onSaveInstanceState(outState);
		if (fetchingItem != null) {
			outState.putParcelable("GettingTrackInfo",
					fetchingItem);
		}
		outState.putString("LastBad7Html", lastBadHtml);
		outState.putBoolean("ShowingTrackInfo", showingTrackInfo);
		// The scroll offset is only read while the info dialog is showing; otherwise the previous
		// trackInfoScrollY is kept.
		if (showingTrackInfo && trackInfoView != null) {
			View scrollView = trackInfoView.findViewById(R.id.scrollview);
			if (scrollView != null) {
				trackInfoScrollY = scrollView.getScrollY();
				outState.putInt("TrackInfoScrollY",
						trackInfoScrollY);
			}
		}
		outState.putString("TrackInfoTitle", trackInfoTitle);
		outState.putString("TrackInfoAlbum", trackInfoAlbum);
		outState.putString("TrackInfoArtist", trackInfoArtist);
		outState.putString("TrackInfoYear", trackInfoYear);
		outState.putString("TrackInfoShoutcast",
				trackInfoShoutcast);
		outState.putString("TrackInfoDescription",
				trackInfoDescription);
		outState.putBoolean("StartProgressWhenActionReady",
				progressWhenReady);
		outState.putBoolean("NeedRefreshAction",
				needRefreshAction);
		outState.putBoolean("PlaylistIsExpandable",
				playlistExpandable);

		outState.putString("StatusText", statusText);
	}

	@Override
	protected void onDestroy() {
        // A running info fetch is cancelled so its callback does not reach a destroyed activity.
        if (infoTask != null) {
            infoTask.cancel(true);
            infoTask = null;
        }
        fetchingItem = null;
		audioService = null;
		super.onDestroy();
	}

	private void setTrackTitleText(String title) {
		// Stored before the view lookup so the text is remembered even when the title view does
		// not exist yet.
		statusText = title;
		if (titleView == null) {
			titleView = (TextView)
				findViewById(R.id.track_title);
		}
		if (titleView != null) {
			titleView.setText(title);
		}
	}

	private void startTimeBlink() {
		if (timeBlinker != null) {
			timeBlinker.start();
		}
	}

	private void stopTimeBlink() {
		// Nothing happens until setCurrentTimeText has looked up currentTimeView.
		if (timeBlinker != null && currentTimeView != null) {
			timeBlinker.stop();
			currentTimeView.setVisibility(View.VISIBLE);
		}
	}

	@Override
	public void onCreate(Bundle savedInstanceState) {
		// Builds the controls from a view stub and wires the buttons and list, then restores saved
		// dialog, refresh and title state. An expandable playlist is requested from the playlist
		// manager; otherwise it is built at once from resource arrays. If the manager is already
		// loading, only the flags are set and results arrive through the receiver.
		super.onCreate(savedInstanceState);
		localBroadcastManager = LocalBroadcastManager.getInstance(this);
		setToolbarTitle(R.string.Audio433945_activity_title);
		ViewStub controls = (ViewStub) findViewById(R.id.music_controls);
		if (controls != null) {
			controls.setLayoutResource(R.layout.music_controls);
			// -1 leaves the inflated root's id as it is set in its layout.
			controls.setInflatedId(-1);
			View inflated = controls.inflate();
			if (inflated == null) {
				controls.setVisibility(View.GONE);
			}
		}
		if (playButton == null) {
			playButton = (ImageButton) findViewById(R.id.play);
		}
		if (playButton != null) {
			playButton.setOnClickListener(this);
		}
		if (pauseButton == null) {
			pauseButton = (ImageButton) findViewById(R.id.pause);
		}
		if (pauseButton != null) {
			pauseButton.setOnClickListener(this);
		}
		ImageButton prevButton = (ImageButton) findViewById(R.id.prev);
		if (prevButton != null) {
			prevButton.setOnClickListener(this);
		}
		ImageButton nextButton = (ImageButton) findViewById(R.id.next);
		if (nextButton != null) {
			nextButton.setOnClickListener(this);
		}
		ImageButton shuffleIndicator = (ImageButton)
			findViewById(R.id.indicator_shuffle);
		if (shuffleIndicator != null) {
			shuffleIndicator.setOnClickListener(this);
		}
		ImageButton repeatIndicator = (ImageButton)
			findViewById(R.id.indicator_repeat);
		if (repeatIndicator != null) {
			repeatIndicator.setOnClickListener(this);
		}

		// The list view is assumed present; later code calls recyclerView.getAdapter without a
		// null check.
		recyclerView = (RecyclerView) findViewById(R.id.recycler);
		recyclerView.setHasFixedSize(true);
		layoutManager = new LinearLayoutManager(this);
		recyclerView.setLayoutManager(layoutManager);

		// Resolved once per instance; -1 marks it as not yet resolved.
		if (fallbackTextId == -1) {
			fallbackTextId = AppInfo.getAppNameId(this);
		}

		boolean showingRefresh = false;
		if (savedInstanceState != null) {

			showingTrackInfo = savedInstanceState.getBoolean(
					"ShowingTrackInfo");
			lastBadHtml = savedInstanceState.getString("LastBad7Html");
			fetchingItem =
				(AudioItem) savedInstanceState.getParcelable(
					"GettingTrackInfo");

			// A fetch that was in progress counts as a refresh, which later forces a zero age
			// limit on the playlist load.
			if (fetchingItem != null) showingRefresh = true;
			trackInfoTitle = savedInstanceState.getString(
					"TrackInfoTitle");
			trackInfoAlbum = savedInstanceState.getString(
					"TrackInfoAlbum");
			trackInfoArtist = savedInstanceState.getString(
					"TrackInfoArtist");
			trackInfoYear = savedInstanceState.getString(
					"TrackInfoYear");
			trackInfoShoutcast = savedInstanceState.getString(
					"TrackInfoShoutcast");
			trackInfoDescription = savedInstanceState.getString(
					"TrackInfoDescription");
			trackInfoScrollY = savedInstanceState.getInt(
					"TrackInfoScrollY", 0);

			statusText = savedInstanceState.getString("StatusText");
			if (statusText != null) {
				setTrackTitleText(statusText);
			}

			progressWhenReady = savedInstanceState.getBoolean(
					"StartProgressWhenActionReady");
			needRefreshAction = savedInstanceState.getBoolean(
					"NeedRefreshAction");
			playlistExpandable = savedInstanceState.getBoolean(
					"PlaylistIsExpandable");
		}

		Intent intent = getIntent();
		// The auto play extra is honoured only on a fresh start, so recreation after rotation does
		// not restart playback.
		if (intent != null && savedInstanceState == null) {
			autoPlayTrackIndex = intent.getIntExtra("AutoPlayTrack", -1);
			intent.getBooleanExtra("fromNotification", false);
		}

		autoPlayFirst = false;

		// The manager is asked only when it is not already loading; otherwise its pending result
		// will be broadcast to the receiver.
		if (!Audio433945_PlaylistManager.isLoading(this)) {
			// Create a playlist
			playlistExpandable =
				Playlist.isExpandable(
						this,
						R.array.Audio433945_track_types,
						R.array.Audio433945_track_files);
			if (playlistExpandable) {
				needRefreshAction = true;
				// For example, a fresh start gives DAY_IN_MILLIS, while a restore with the info
				// dialog open or a fetch pending gives 0.
				long maxAge = showingTrackInfo || showingRefresh ? 0L : DateUtils.DAY_IN_MILLIS;
				loadPlaylist(maxAge);
			} else {
				// A non-expandable playlist needs no background work, so it is built now from the
				// file, title, description and type arrays with the saved modes.
				Playlist.PlaylistExpander expander = new Playlist.PlaylistExpander(this);
				expander.name = "Audio433945/playlist_859450_245788_433945";
				Playlist.PlaylistExpander tracks = expander.withResources(this,
						R.array.Audio433945_track_files,
						R.array.Audio433945_track_titles,
						R.array.Audio433945_track_descriptions,
						R.array.Audio433945_track_types);
				tracks.source = Playlist.PlaylistSource.AUTOMATIC;
				tracks.shuffleMode = getSavedShuffleMode();
				tracks.repeatMode = getSavedRepeatMode();
				tracks.ownerClassName = getClass().getName();
				playlist = tracks.build();
				refreshListAdapter();
			}
		} else {
			// Flags are recomputed only on a fresh start; after recreation the restored values are
			// kept.
			if (savedInstanceState == null) {
				needRefreshAction = playlistExpandable =
					Playlist.isExpandable(
							this,
							R.array.Audio433945_track_types,
							R.array.Audio433945_track_files);
			}
			// An expansion already running shows refresh progress, or defers it until the menu
			// exists.
			if (Audio433945_PlaylistManager.isExpanding(this)) {
				showRefreshMenu();
			}
		}
		
		setVolumeControlStream(AudioManager.STREAM_MUSIC);

		AdLoader.load(
				this,
				(LinearLayout) findViewById(
					R.id.contentAdLayout));
		Display display = ((WindowManager)
				getSystemService(WINDOW_SERVICE)).getDefaultDisplay();
		if (display != null) {
			lastRotationValue = display.getRotation();
		}

		applyToolbarColors(-1);
	}

	@Override
	public boolean onOptionsItemSelected(MenuItem item) {
		// valueChanged false routes the item to the base class; the method returns true when
		// handled here or by the base.
		boolean valueChanged = true;
		switch (item.getItemId()) {
		case R.id.goto_current_track:
			// Scroll to the playing track; notify the user if there is none
			if (isPlayingThisPlaylist() && !audioService.isStopped() && playlist.getCurrentIndex() != -1) {
				// isPlayingThisPlaylist guarantees audioService and playlist are non-null before
				// they are used in this branch.
				layoutManager.scrollToPositionWithOffset(playlist.getCurrentIndex(), 0);
			} else {
				Toast.makeText(
						this,
						R.string.no_current_track,
						Toast.LENGTH_LONG).show();
			}
			break;

		// Repeat entries are handled only with a playlist present; otherwise the base class gets
		// the item.
		case R.id.repeat_mode_single:
			if (playlist != null) {
				applyRepeatMode(
						Playlist.RepeatMode.ONE_TRACK,
						null);
				break;
			}
			valueChanged = false;
			break;

		case R.id.repeat_mode_all:
			if (playlist != null) {
				applyRepeatMode(
						Playlist.RepeatMode.ALL_TRACKS,
						null);
				break;
			}
			valueChanged = false;
			break;

		case R.id.repeat_mode_off:
			if (playlist != null) {
				applyRepeatMode(
						Playlist.RepeatMode.OFF,
						null);
				break;
			}
			valueChanged = false;
			break;

		// Shuffle entries apply the mode without a toast and still pass the item on to the base
		// class.
		case R.id.shuffle_mode_on:
			applyShuffleMode(
					Playlist.ShuffleMode.SHUFFLE,
					null);
			valueChanged = false;
			break;

		case R.id.shuffle_mode_off:
			applyShuffleMode(
					Playlist.ShuffleMode.SEQUENTIAL,
					null);
			valueChanged = false;
			break;

		case R.id.share:
			{
				String artistDescr = "";
				// Share text prefers the service's now-playing text (skipping no_track) plus the
				// uri for web links; otherwise the playlist's current item is described; the app
				// name is the last fallback.
				if (audioService != null && audioService.isPrepared()) {
					String title = audioService.getNowPlayingText();
					if (title != null &&
							title.length() > 0 &&
							!title.equals(getString(R.string.no_track))) {
						artistDescr = getString(R.string.listening_to,
								title);
					}
					AudioItem current = audioService.getCurrentItem();
					if (current != null && current.isWebLink()) {
						if (artistDescr.length() > 0) {
							artistDescr += " ";
						}
						artistDescr += current.uri;
					}
				} else if (playlist != null &&
						playlist.getCurrentIndex() != -1) {
					artistDescr = describeTrack(playlist.getCurrentItem());
				}
				// Nothing to describe, so the share text names the app instead.
				if (artistDescr.length() == 0) {
					artistDescr = getString(R.string.listening_to, AppInfo.getAppName(this, fallbackTextId));
				}
				Intent shareIntent = new Intent(Intent.ACTION_SEND);
				shareIntent.setType("text/plain");
				shareIntent.putExtra(Intent.EXTRA_TEXT, artistDescr);
				startActivity(shareIntent);
			}
			break;

		case R.id.refresh:
			{
				// The scroll position is saved before the playlist is rebuilt by the playlist
				// manager.
				savePlaybackState();
				expandPlaylist();
				getEventName();
				getActivityTitleForAnalytics();
			}
			break;

		case R.id.stop:
			if (audioService != null) {
				startService(new Intent(
							audioService.getStopAction(),
							null,
							this,
							audioService.getClass()));
			}
			break;
		default:
			valueChanged = false;
			break;
		}
		// Items not handled here return false only if the base class also declines them.
		if (!valueChanged) {
			if (!super.onOptionsItemSelected(item)) {
				return false;
			}
		}
		return true;
	}

	@Override
	public boolean onPrepareOptionsMenu(Menu menu) {
		// Marks the checked shuffle and repeat submenu entries from the saved preferences each
		// time the menu is shown.
		MenuItem menuItem = menu.findItem(R.id.shuffle_mode);
		if (menuItem != null) {
			SubMenu submenu = menuItem.getSubMenu();
			if (submenu != null) {
				Playlist.ShuffleMode shuffle = getSavedShuffleMode();
				MenuItem subItem = submenu
					.findItem(
							shuffle == Playlist.ShuffleMode.SEQUENTIAL ?
							R.id.shuffle_mode_off : R.id.shuffle_mode_on);
				if (subItem != null) {
					subItem.setChecked(true);
				}
			}
		}

		menuItem = menu.findItem(R.id.repeat_mode);
		if (menuItem != null) {
			SubMenu submenu = menuItem.getSubMenu();
			if (submenu != null) {
				int index = R.id.repeat_mode_off;
				Playlist.RepeatMode repeat = getSavedRepeatMode();
				// Unmatched modes leave repeat_mode_off checked.
				switch (repeat) {
				case OFF:
					index = R.id.repeat_mode_off;
					break;
				case ONE_TRACK:
					index = R.id.repeat_mode_single;
					break;
				case ALL_TRACKS:
					index = R.id.repeat_mode_all;
					break;
				}
				MenuItem subItem = submenu.findItem(index);
				if (subItem != null) {
					subItem.setChecked(true);
				}
			}
		}
		return super.onPrepareOptionsMenu(menu);
	}

	@Override
	public boolean onCreateOptionsMenu(Menu menu) {
		MenuInflater inflater = getMenuInflater();
		inflater.inflate(R.menu.audio_list_options_menu, menu);
		// The share item is forced into the action bar with a share icon, or removed when sharing
		// is disabled.
		if (shareMenuEnabled) {
			MenuItem shareItem = menu.findItem(R.id.share);
			if (shareItem != null) {
				shareItem.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);
				if (shareItem != null) {
					// Customize the icon for the share action
					shareItem.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);
					shareItem.setIcon(R.drawable.ic_share_black_24dp);
				}
			}
		} else {
			menu.removeItem(R.id.share);
		}
		// Refresh progress requested before the menu existed is shown now that the item can be
		// found.
		if (needRefreshAction) {
			refreshMenuItem =
				menu.findItem(R.id.refresh);
			if (progressWhenReady) {
				showRefreshMenu();
			}
		} else {
			refreshMenuItem = null;
			menu.removeItem(R.id.refresh);
		}
		// Hands the inflater and menu to the base class overload with a false flag.
		return super.onCreateOptionsMenu(inflater, menu, false);
	}

	@Override
	public void onBackPressed() {
		super.onBackPressed();
	}

	@Override
	protected void onStart() {
		super.onStart();
		playerType = PodcastPreferences.getPlayerType(this);
		// Binding is skipped while a bind is pending or already done, so repeated starts do not
		// stack connections.
		if (!serviceBound && !serviceBinding) {
			serviceBinding = true;
			Intent intent =
				new Intent("com.bribera.laguindia.populer.audio.action.START",
							null,
							this,
							AudioService.class);
			intent.putExtra("com.bribera.laguindia.populer.extra.PLAYER_TYPE",
					0);
			bindService(intent, serviceConnection,
					Context.BIND_AUTO_CREATE);
		}
		if (!cacheServiceBound) {
			// cacheServiceBound is true as soon as bindService accepts the request, unlike
			// serviceBound, which waits for onServiceConnected.
			cacheServiceBound = bindService(new Intent("com.bribera.laguindia.populer.AudioCache.action.START",
						null,
						this,
						AudioCacheService.class),
					cacheServiceConnection,
					Context.BIND_AUTO_CREATE);
		}

		// Receivers use LocalBroadcastManager, so only broadcasts sent within this process reach
		// them; each is created and registered once per start and removed in onStop.
		if (audioServiceReceiver == null) {
			IntentFilter intentFilter = new IntentFilter();
			intentFilter.addAction("com.bribera.laguindia.populer.broadcast.STATE_CHANGED");
			intentFilter.addAction(
					"com.bribera.laguindia.populer.broadcast.NOW_PLAYING_TEXT_CHANGED");
			intentFilter.addAction("com.bribera.laguindia.populer.broadcast.POSITION_CHANGED");
			intentFilter.addAction("com.bribera.laguindia.populer.broadcast.TRACK_CHANGED");
			intentFilter.addAction("com.bribera.laguindia.populer.broadcast.ERROR");
			intentFilter.addCategory(Intent.CATEGORY_DEFAULT);
			audioServiceReceiver = new AudioServiceReceiver();
			if (audioServiceReceiver != null)
				localBroadcastManager.registerReceiver(
						audioServiceReceiver,
						intentFilter);
		}
		if (setRingtoneReceiver == null) {
			IntentFilter intentFilter = new IntentFilter();
			intentFilter.addAction("com.bribera.laguindia.populer.SetRingtoneService.RINGTONE_SET");
			intentFilter.addAction("com.bribera.laguindia.populer.SetRingtoneService.ERROR");
			intentFilter.addCategory(Intent.CATEGORY_DEFAULT);
			setRingtoneReceiver = new SetRingtoneReceiver();
			if (setRingtoneReceiver != null)
				localBroadcastManager.registerReceiver(
						setRingtoneReceiver,
						intentFilter);
		}
		if (playlistManagerReceiver == null) {
			IntentFilter intentFilter = new IntentFilter();
			intentFilter.addAction(
				"com.bribera.laguindia.populer.Audio433945.PlaylistManager.broadcast.PLAYLIST_LOADED");
			intentFilter.addAction(
				"com.bribera.laguindia.populer.Audio433945.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED");
			intentFilter.addAction(
				"com.bribera.laguindia.populer.Audio433945.PlaylistManager.broadcast.PLAYLIST_SAVED");
			intentFilter.addAction(
				"com.bribera.laguindia.populer.Audio433945.PlaylistManager.broadcast.PLAYLIST_EXPANDED");
			intentFilter.addAction("com.bribera.laguindia.populer.Audio433945.PlaylistManager.broadcast.ERROR");
			intentFilter.addCategory(Intent.CATEGORY_DEFAULT);
			playlistManagerReceiver = new PlaylistManagerReceiver();
			if (playlistManagerReceiver != null)
				localBroadcastManager.registerReceiver(
						playlistManagerReceiver,
						intentFilter);
		}
		// Called immediately, so the controls show the idle state until the service connects and
		// refreshes them again.
		refreshPlayerControls();
	}

	@Override
	protected void onStop() {
		super.onStop();
		// An expandable playlist is saved unless the manager is already saving it.
		if (playlistExpandable &&
				!Audio433945_PlaylistManager.isSaving(this)) {
			// Save the playlist in the background
			savePlaylistToFile();
		}
		// The cache task reads this activity's services, so it is cancelled before they are
		// unbound.
		if (cacheStateTask != null) {
			cacheStateTask.cancel(true);
			cacheStateTask = null;
		}

		// Unbinding also covers a bind still pending, so no connection outlives the stop.
		if (serviceBound || serviceBinding) {
			unbindService(serviceConnection);
			serviceBound = false;
			serviceBinding = false;
		}
		if (cacheServiceBound) {
			unbindService(cacheServiceConnection);
			cacheServiceBound = false;
		}

		if (audioServiceReceiver != null) {
			localBroadcastManager.unregisterReceiver(audioServiceReceiver);
			audioServiceReceiver = null;
		}
		if (setRingtoneReceiver != null) {
			localBroadcastManager.unregisterReceiver(setRingtoneReceiver);
			setRingtoneReceiver = null;
		}
		if (playlistManagerReceiver != null) {
			localBroadcastManager.unregisterReceiver(playlistManagerReceiver);
			playlistManagerReceiver = null;
		}

		// Disassociate the title view and seek bar
		titleView = null;
		// The views are looked up again after the next start.
		seekBar = null;

		// Any refresh progress is collapsed; a later expansion shows it again.
		hideRefreshMenu();
	}

	@Override
	public void onDelayedAdLoad() {
    	super.onDelayedAdLoad();
		AdLoader.load(
				this,
				(LinearLayout) findViewById(
					R.id.contentAdLayout));
	}

	// ******** End AndromoAudioActivity methods

	@Override
	protected Dialog onCreateDialog(int id) {
		// Dialog 2 shows track info from the trackInfo fields; dialog 3 is an indeterminate
		// progress dialog while info is fetched. showTrackInfo and the cancel path call
		// removeDialog(3), so each fetch gets a fresh progress dialog.
		Dialog dialog = null;
		switch (id) {
		case 2:
			LayoutInflater inflater = LayoutInflater.from(this);
			trackInfoView = inflater.inflate(R.layout.audio_track_info,
					null);
			dialog = new AlertDialog.Builder(this)
				.setTitle(
					R.string.track_info_dialog_title)
				.setView(trackInfoView)
				.setPositiveButton(android.R.string.ok, new DialogInterface.OnClickListener() {
						@Override
						public void onClick(DialogInterface dlg, int whichButton) {
							// Clearing the flag on OK or cancel stops the dialog from being
							// restored after recreation.
							showingTrackInfo = false;
						}
					})
				.setOnCancelListener(new DialogInterface.OnCancelListener() {
						@Override
						public void onCancel(DialogInterface dlg) {
							showingTrackInfo = false;
						}
					})
				.create();
			break;
		case 3:
			ProgressDialog progress = new ProgressDialog(this);
			progress.setMessage(getString(R.string.getting_track_info));
			progress.setIndeterminate(true);
			// Cancelling the progress dialog cancels the fetch and forgets the item, so no info
			// dialog follows.
			progress.setOnCancelListener(new DialogInterface.OnCancelListener() {
					@Override
					public void onCancel(DialogInterface dlg) {
						if (infoTask != null) {
							infoTask.cancel(true);
							infoTask = null;
							fetchingItem = null;
                            removeDialog(3);
						}
					}
				});
			dialog = progress;
			break;
		default:
			dialog = super.onCreateDialog(id);
			break;
		}
		return dialog;
	}

	@Override
	protected void onPrepareDialog(int id, Dialog dialog) {
		super.onPrepareDialog(id, dialog);
		switch (id) {
		case 2:
			// Each section's heading, divider and text are shown only when its field is non-empty,
			// so missing data leaves no blank rows.
			if (showingTrackInfo && trackInfoView != null) {
				TextView titleText =
					(TextView)
					trackInfoView.findViewById(R.id.title_text);
				if (titleText != null) {
					titleText.setText((trackInfoTitle != null && trackInfoTitle.length() > 0 ?
								trackInfoTitle :
								getString(
									R.string.track_has_no_title)));
				}
				View artistHeading =
					trackInfoView.findViewById(R.id.artist_heading);
				View artistLine =
					trackInfoView.findViewById(R.id.artist_line);
				TextView artistText =
					(TextView)
					trackInfoView.findViewById(R.id.artist_text);
				if (trackInfoArtist != null && trackInfoArtist.length() > 0) {
					if (artistHeading != null) {
						artistHeading.setVisibility(View.VISIBLE);
					}
					if (artistLine != null) {
						artistLine.setVisibility(View.VISIBLE);
					}
					if (artistText != null) {
						artistText.setText(trackInfoArtist);
						artistText.setVisibility(View.VISIBLE);
					}
				} else {
					if (artistHeading != null) {
						artistHeading.setVisibility(View.GONE);
					}
					if (artistLine != null) {
						artistLine.setVisibility(View.GONE);
					}
					if (artistText != null) {
						artistText.setVisibility(View.GONE);
					}
				}
				View albumHeading =
					trackInfoView.findViewById(R.id.album_heading);
				View albumLine =
					trackInfoView.findViewById(R.id.album_line);
				TextView albumText =
					(TextView)
					trackInfoView.findViewById(R.id.album_text);
				if (trackInfoAlbum != null && trackInfoAlbum.length() > 0) {
					if (albumHeading != null) {
						albumHeading.setVisibility(View.VISIBLE);
					}
					if (albumLine != null) {
						albumLine.setVisibility(View.VISIBLE);
					}
					if (albumText != null) {
						albumText.setText(trackInfoAlbum);
						albumText.setVisibility(View.VISIBLE);
					}
				} else {
					if (albumHeading != null) {
						albumHeading.setVisibility(View.GONE);
					}
					if (albumLine != null) {
						albumLine.setVisibility(View.GONE);
					}
					if (albumText != null) {
						albumText.setVisibility(View.GONE);
					}
				}
				View yearHeading =
					trackInfoView.findViewById(R.id.year_heading);
				View yearLine =
					trackInfoView.findViewById(R.id.year_line);
				TextView yearText =
					(TextView)
					trackInfoView.findViewById(R.id.year_text);
				if (trackInfoYear != null && trackInfoYear.length() > 0) {
					if (yearHeading != null) {
						yearHeading.setVisibility(View.VISIBLE);
					}
					if (yearLine != null) {
						yearLine.setVisibility(View.VISIBLE);
					}
					if (yearText != null) {
						yearText.setText(trackInfoYear);
						yearText.setVisibility(View.VISIBLE);
					}
				} else {
					if (yearHeading != null) {
						yearHeading.setVisibility(View.GONE);
					}
					if (yearLine != null) {
						yearLine.setVisibility(View.GONE);
					}
					if (yearText != null) {
						yearText.setVisibility(View.GONE);
					}
				}
				View shoutcastHeading =
					trackInfoView.findViewById(R.id.shoutcast_heading);
				View shoutcastLine =
					trackInfoView.findViewById(R.id.shoutcast_line);
				TextView shoutcastText =
					(TextView)
					trackInfoView.findViewById(R.id.shoutcast_text);
				if (trackInfoShoutcast != null && trackInfoShoutcast.length() > 0) {
					if (shoutcastHeading != null) {
						shoutcastHeading.setVisibility(View.VISIBLE);
					}
					if (shoutcastLine != null) {
						shoutcastLine.setVisibility(View.VISIBLE);
					}
					if (shoutcastText != null) {
						shoutcastText.setText(trackInfoShoutcast);
						shoutcastText.setVisibility(View.VISIBLE);
					}
				} else {
					if (shoutcastHeading != null) {
						shoutcastHeading.setVisibility(View.GONE);
					}
					if (shoutcastLine != null) {
						shoutcastLine.setVisibility(View.GONE);
					}
					if (shoutcastText != null) {
						shoutcastText.setVisibility(View.GONE);
					}
				}
				View descrHeading =
					trackInfoView.findViewById(R.id.description_heading);
				View descrLine =
					trackInfoView.findViewById(R.id.description_line);
				TextView descrText =
					(TextView)
					trackInfoView.findViewById(R.id.description_text);
				if (trackInfoDescription != null && trackInfoDescription.length() > 0) {
					if (descrHeading != null) {
						descrHeading.setVisibility(View.VISIBLE);
					}
					if (descrLine != null) {
						descrLine.setVisibility(View.VISIBLE);
					}
					if (descrText != null) {
						descrText.setText(trackInfoDescription);
						descrText.setVisibility(View.VISIBLE);
						final ScrollView scrollView =
							(ScrollView)
							trackInfoView.findViewById(R.id.scrollview);
						if (scrollView != null) {
							// Posted so the saved scroll offset is applied after the dialog
							// content has been laid out.
							scrollView.post(new Runnable() {
								@Override
								public void run() {
									scrollView.scrollTo(0, trackInfoScrollY);
								}
							});
						}
					}
				} else {
					if (descrHeading != null) {
						descrHeading.setVisibility(View.GONE);
					}
					if (descrLine != null) {
						descrLine.setVisibility(View.GONE);
					}
					if (descrText != null) {
						descrText.setVisibility(View.GONE);
					}
				}
			}
			break;
		case 3:
			{
				// Showing the progress dialog is what starts the fetch for fetchingItem; with no
				// item the failure runnable is posted instead.
				final AudioItem item = fetchingItem;
				if (item != null) {
					// Live items fetch stream metadata unless their uri matches lastBadHtml, in
					// which case empty info is shown straight away.
					if (item.type.isLive()) {
						// Live stream: fetch the stream metadata
						if (hasChangedHtml(item.uri)) {
							fetchingItem = item;
							Audio433945DownloadListener cb =
								new Audio433945DownloadListener(this, item);

							MetadataFetchTask task = new MetadataFetchTask(cb);
							infoTask = task;
							task.execute(new String[]{item.uri});
						} else {
							showTrackInfo(item, TrackInfo.empty());
						}
					} else {
						fetchingItem = item;
						Audio433945MetadataListener cb =
							new Audio433945MetadataListener(this, item);
						// Asset items are opened through the AssetManager; other uris are read by
						// StreamInfoTask.
						if (item.isAsset()) {
							AssetInfoTask task = new AssetInfoTask(cb);
							infoTask = task;
							try {
								String filename = item.uri;
								// A non-empty playlist folder is prefixed to the asset name, e.g.
								// folder "music" and uri "a.mp3" open "music/a.mp3".
								String assetFolder = playlist != null ? playlist.folder : null;
								if (assetFolder != null &&
										!"".equals(assetFolder)) {
									filename = assetFolder + "/" + filename;
								}
								task.execute(new AssetFileDescriptor[]{getAssets().openFd(filename)});
							} catch (IOException e) {
								e.printStackTrace();
								infoTask = null;
								fetchingItem = null;
								if (handler != null) {
									handler.post(new Audio433945InfoRunnable(this, item));
								}
							}
						} else {
							// Non-asset, non-live items are probed by uri on a background task.
							StreamInfoTask task = new StreamInfoTask(cb);
							infoTask = task;
							task.execute(new String[]{item.uri});
						}
					}
				} else {
					// With no item to fetch, the progress dialog is removed and the unable message shown.
					if (handler != null) {
						handler.post(new Audio433945FailureRunnable(this));
					}
				}
			}
			break;
		}
	}

	@Override
	public void onClick(View view) {
		if (view != null) {
			switch (view.getId()) {
			case R.id.play:
				// Play hands the whole playlist and its current index to the service; without a
				// playlist the index defaults to 0.
				if (audioService != null) {
					audioService.setPlaylist(playlist);
					audioService.startPosition = 0;
					Intent service = new Intent(
							audioService.getPlayAction(),
							null,
							this,
							audioService.getClass());
					service.putExtra("com.bribera.laguindia.populer.extra.TRACK_INDEX",
						playlist != null ? playlist.getCurrentIndex() : 0);
					service.putExtra("com.bribera.laguindia.populer.extra.PLAYER_TYPE",
						0);
					startService(service);
					getEventName();
					getActivityTitleForAnalytics();
				}
				break;
			case R.id.pause:
				if (audioService != null) {
					startService(new Intent(
								audioService.getPauseAction(),
								null,
								this,
								audioService.getClass()));
				}
				break;
			case R.id.stop:
				if (audioService != null) {
					startService(new Intent(
								audioService.getStopAction(),
								null,
								this,
								audioService.getClass()));
				}
				break;
			case R.id.prev:
				// Previous and next go through the service when it plays this playlist; otherwise
				// only the local cursor moves and the list redraws.
				if (isPlayingThisPlaylist()) {
					startService(new Intent(
								audioService.getPreviousAction(),
								null,
								this,
								audioService.getClass()));
				} else if (playlist != null) {
					playlist.previous();
					RecyclerView.Adapter adapter = recyclerView.getAdapter();
					if (adapter != null) adapter.notifyDataSetChanged();
				} else {
					// Notify the user that there is no playlist
					Toast.makeText(
							this, R.string.error_no_playlist,
							Toast.LENGTH_LONG).show();
				}
				break;
			case R.id.next:
				if (isPlayingThisPlaylist()) {
					startService(new Intent(
								audioService.getNextAction(),
								null,
								this,
								audioService.getClass()));
				} else if (playlist != null) {
					playlist.advance(
							Playlist.AdvanceReason.MANUAL);
					RecyclerView.Adapter adapter = recyclerView.getAdapter();
					if (adapter != null) adapter.notifyDataSetChanged();
				} else {
					// Notify the user that there is no playlist
					Toast.makeText(
							this, R.string.error_no_playlist,
							Toast.LENGTH_LONG).show();
				}
				break;
			case R.id.indicator_shuffle:
				{
					Playlist.ShuffleMode mode =
						getSavedShuffleMode();
					// The shuffle button toggles between SEQUENTIAL and SHUFFLE and shows a toast
					// naming the new mode.
					boolean sequential = (mode == Playlist.ShuffleMode.SEQUENTIAL);
					if (sequential) {
						applyShuffleMode(
								Playlist.ShuffleMode.SHUFFLE,
								getString(R.string.audio_shuffle_is_on));
					} else {
						applyShuffleMode(
								Playlist.ShuffleMode.SEQUENTIAL,
								getString(R.string.audio_shuffle_is_off));
					}
				}
				break;
			case R.id.indicator_repeat:
				{
					Playlist.RepeatMode repeat = getSavedRepeatMode();
					// The repeat button cycles OFF, ONE_TRACK, ALL_TRACKS and back to OFF, with a
					// toast for each.
					switch (repeat) {
					case OFF:
						applyRepeatMode(Playlist.RepeatMode.ONE_TRACK,
								getString(R.string.repeating_current_song));
						break;
					case ONE_TRACK:
						applyRepeatMode(Playlist.RepeatMode.ALL_TRACKS,
								getString(R.string.repeating_all_songs));
						break;
					case ALL_TRACKS:
						applyRepeatMode(Playlist.RepeatMode.OFF,
								getString(R.string.repeat_is_off));
						break;
					}
				}
				break;
			}
		}
	}

	/**
	 * Returns "audio_event" built from the lowercased type name.
	 */
	private static String getEventName() {
		return "Audio".toLowerCase() + "_event";
	}

	@Override
	public boolean onContextItemSelected(MenuItem item) {
		// The item id is the row position and the group id the action; an id of -1 is not a row,
		// so the base class handles it.
		int index = item.getItemId();
		if (index == -1) {
			return super.onContextItemSelected(item);
		}
		int category = item.getGroupId();
		Intent intent = null;
		switch (category) {
		case 6:
			// Track info
			if (playlist != null) {
				// The item is stored for the progress dialog, whose onPrepareDialog starts the
				// actual fetch.
				AudioItem selectedItem = playlist.getItem(index);
				if (selectedItem != null) {
					selectedItem.type.isLive();
					fetchingItem = selectedItem;
					showDialog(3);
				}
			}
			return true;

		case 1:
			// Ringtone
			if (ringtoneAllowed) {
				// Sound actions first need permission to write system settings (checked from
				// Android 6); trySetSound then checks storage permission before setting the sound.
				if (canWriteSettings()) {
					trySetSound(1, index);
				} else {
					requestSettingsPermission(1, index);
				}
			}
			return true;

		case 2:
			// Notification sound
			if (notificationAllowed) {
				if (canWriteSettings()) {
					trySetSound(2, index);
				} else {
					requestSettingsPermission(2, index);
				}
			}
			return true;

		case 3:
			// Alarm sound
			if (alarmAllowed) {
				if (canWriteSettings()) {
					trySetSound(3, index);
				} else {
					requestSettingsPermission(3, index);
				}
			}
			return true;

		case 4:
			// Share
			if (shareAllowed) {
				// Missing playlist or item is reported with a toast and no share sheet is opened.
				if (playlist != null) {
					AudioItem selectedItem = playlist.getItem(index);
					if (selectedItem != null) {
						String artistDescr = describeTrack(selectedItem);
						if (artistDescr.length() == 0) {
							artistDescr = getString(R.string.listening_to, AppInfo.getAppName(this, fallbackTextId));
						}
						intent = new Intent(Intent.ACTION_SEND);
						intent.setType("text/plain");
						intent.putExtra(Intent.EXTRA_TEXT, artistDescr);
					} else {
						// Notify the user that we could not get the selected item
						Toast.makeText(
								this, R.string.error_could_not_get_selected_item,
								Toast.LENGTH_LONG).show();
					}
				} else {
					// Notify the user that there is no playlist
					Toast.makeText(
							this, R.string.error_no_playlist,
							Toast.LENGTH_LONG).show();
				}
				if (intent != null) {
					startActivity(intent);
				}
			}
			return true;

		case 11:
			// Download and play when cached
			if (playlist != null) {
				AudioItem selectedItem = playlist.getItem(index);
				if (selectedItem != null &&
						selectedItem.isCacheable() &&
						!selectedItem.type.isLive()) {
					// Each PendingIntent gets its own code from RequestCodes.next, so later ones
					// do not replace earlier ones with matching intents.
					int callbackActionRequestCode =
						RequestCodes.next();
					Playlist p = playlist;
					String title = selectedItem.title;
					Intent callbackIntent = new Intent(
							"com.bribera.laguindia.populer.audio.action.PLAY",
							null,
							this,
							AudioService.class);
					callbackIntent.putExtra("com.bribera.laguindia.populer.extra.TRACK_INDEX",
						index);
					callbackIntent.putExtra("com.bribera.laguindia.populer.extra.PLAYER_TYPE",
						0);
					if (p != null) {
						callbackIntent.putExtra(
								"com.bribera.laguindia.populer.extra.PLAYLIST_ID",
								p.id);
					}
					callbackIntent.putExtra(
							"com.bribera.laguindia.populer.extra.PLAYLIST_MANAGER_PREFIX",
							Audio433945_PlaylistManager
								.getPrefix());
					if (title != null &&
							!title.isEmpty()) {
						callbackIntent.putExtra(
								"com.bribera.laguindia.populer.extra.TITLE",
								title);
					}
					// The play callback also carries a pending load of the saved playlist file,
					// passed in the PLAYLIST_LOAD_INTENT extra.
					Intent playlistLoadIntent =
						Audio433945_PlaylistManager
							.createLoadIntent(this,
									"Audio433945_playlist.json");
					callbackIntent.putExtra("com.bribera.laguindia.populer.extra.PLAYLIST_LOAD_INTENT",
						PendingIntent.getService(this,
							RequestCodes.next(),
							playlistLoadIntent, 0));

					PendingIntent autoPlayIntent =
						PendingIntent.getService(
								this,
								callbackActionRequestCode,
								callbackIntent, 0);
					// Without a PendingIntent the download is not started and the user is told the
					// service could not start.
					if (autoPlayIntent == null) {
						Toast.makeText(
								this,
								R.string.error_unable_to_start_audio_service,
								Toast.LENGTH_LONG).show();
						return true;
					}
					// A bound cache service is called directly; otherwise the same download with
					// auto play is requested through a start intent.
					if (cacheService != null) {
						cacheService.startDownload(selectedItem.uri, false, true, autoPlayIntent);
					} else {
						Intent cacheIntent = new Intent(
								"com.bribera.laguindia.populer.AudioCache.action.DOWNLOAD",
								null,
								getApplicationContext(),
								AudioCacheService.class);
						cacheIntent.putExtra("com.bribera.laguindia.populer.extra.FROM_URI",
							selectedItem.uri);
						cacheIntent.putExtra("com.bribera.laguindia.populer.extra.AUTOPLAY",
							true);
						cacheIntent.putExtra("com.bribera.laguindia.populer.extra.AUTOPLAY_INTENT",
							autoPlayIntent);

						startService(cacheIntent);
					}
					getEventName();
					getActivityTitleForAnalytics();
				}
			}
			return true;

		case 12:
			// Download
			if (playlist != null) {
				AudioItem selectedItem = playlist.getItem(index);
				if (selectedItem != null &&
						selectedItem.isCacheable() &&
						!selectedItem.type.isLive()) {
					// Downloads go straight to the bound cache service when available, otherwise
					// through a DOWNLOAD start intent.
					if (cacheService != null) {
						cacheService.download(selectedItem.uri);
					} else {
						intent = new Intent(
								"com.bribera.laguindia.populer.AudioCache.action.DOWNLOAD",
								null,
								getApplicationContext(),
								AudioCacheService.class);
						intent.putExtra("com.bribera.laguindia.populer.extra.FROM_URI",
							selectedItem.uri);
						intent.putExtra("com.bribera.laguindia.populer.extra.AUTOPLAY",
							false);
						startService(intent);
					}
				}
			}
			return true;

		case 13:
			// Cancel download
			if (playlist != null && cacheService != null) {
				AudioItem selectedItem = playlist.getItem(index);
				if (selectedItem != null) {
					cacheService.cancelDownload(selectedItem.uri);
				}
			}
			return true;

		case 14:
		case 15:
			// Play or select
			playTrack(index);
			getEventName();
			getActivityTitleForAnalytics();
			return true;

		case 16:
			// Pause
			if (isPlayingThisPlaylist() &&
					playlist.isCurrentIndex(index)) {
				// Pause only applies when the service plays this playlist and the row is its
				// current track.
				audioService.startPosition = 0;
				audioService.setAutoPlay(false);
				startService(new Intent(
							audioService.getPauseAction(),
							null,
							this,
							audioService.getClass()));
			}
			return true;

		case 17:
			// Stop
			if (isPlayingThisPlaylist() &&
					playlist.isCurrentIndex(index)) {
				audioService.startPosition = 0;
				audioService.setAutoPlay(false);
				startService(new Intent(
							audioService.getStopAction(),
							null,
							this,
							audioService.getClass()));
			}
			return true;

		case 18:
			// Restart from the beginning
			if (audioService != null && playlist != null) {
				boolean restarted = false;
				// The current track of this playlist is seeked to 0 and its download progress
				// reset; other rows only have their progress reset, and only with a bound cache
				// service.
				if (isPlayingThisPlaylist() &&
						playlist.isCurrentIndex(index)) {
					audioService.startPosition = 0;
					audioService.setAutoPlay(false);
					audioService.seekTo(0);
					if (cacheService != null) {
						cacheService.setDownloadProgress(playlist.uriAt(index), 0);
					}
					restarted = true;
				} else if (cacheService != null) {
					// Without a bound cache service this branch does nothing and the list is not
					// redrawn.
					cacheService.setDownloadProgress(playlist.uriAt(index), 0);
					restarted = true;
				}
				if (restarted) {
					RecyclerView.Adapter adapter = recyclerView.getAdapter();
					if (adapter != null) adapter.notifyDataSetChanged();
				}
			}
			return true;

		case 19:
			// Delete cached file
			if (playlist != null) {
				AudioItem selectedItem = playlist.getItem(index);
				if (selectedItem != null) {
					// Deletion goes to the bound cache service, or through a DELETE start intent
					// when not bound.
					if (cacheService != null) {
						cacheService.deleteCached(selectedItem.uri);
					} else {
						intent = new Intent(
								"com.bribera.laguindia.populer.AudioCache.action.DELETE",
								null,
								getApplicationContext(),
								AudioCacheService.class);
						intent.putExtra("com.bribera.laguindia.populer.extra.FROM_URI",
							selectedItem.uri);
						startService(intent);
					}
				}
			}
			return true;

		default:
			return super.onContextItemSelected(item);
		}
	}

	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        // 50 is the code requestSettingsPermission uses for the write-settings screen. If the
        // permission is now granted the pending sound request resumes; otherwise it is dropped.
        if (requestCode == 50) {
            if (canWriteSettings()) {
				// Both fields must still be set; a cleared request is not resumed.
				if (pendingRequestCode != -1 && pendingRequestType != -1) {
					trySetSound(
							pendingRequestCode,
							pendingRequestType);
				}
            } else {
                pendingRequestCode = -1;
                pendingRequestType = -1;
            }
        }

        super.onActivityResult(requestCode, resultCode, data);
    }

	@Override
	public void onRequestPermissionsResult(int requestCode,
			String permissions[], int[] grantResults) {
		// Codes 1, 2 and 3 come from trySetSound. A grant sets the stored item as ringtone (1),
		// notification (2) or alarm (4); an empty result array means the request was cancelled.
		switch (requestCode) {
			case 1:
			{
				// If request is cancelled, the result arrays are empty.
				if (grantResults.length > 0
						&& grantResults[0] == PackageManager.PERMISSION_GRANTED) {
					setAsSound(pendingRequestType, 1);
				}
			}
			break;

			case 2:
			{
				if (grantResults.length > 0
						&& grantResults[0] == PackageManager.PERMISSION_GRANTED) {
					setAsSound(pendingRequestType, 2);
				}
			}
			break;

			case 3:
			{
				if (grantResults.length > 0
						&& grantResults[0] == PackageManager.PERMISSION_GRANTED) {
					setAsSound(pendingRequestType, 4);
				}
			}
			break;

			default:
				super.onRequestPermissionsResult(requestCode, permissions, grantResults);
				break;
		}
		// The pending request is cleared whether permission was granted or not, and for any
		// request code.
		pendingRequestCode = -1;
		pendingRequestType = -1;
	}

	@Override
	protected void onPause() {
		// Saves the list scroll position and playback state whenever the screen leaves the
		// foreground.
		super.onPause();
		savePlaybackState();
		lastRotation = false;
	}

	@Override
	protected void onResume() {
		super.onResume();
	}

	@Override
	protected void onUserLeaveHint () {
	}

	@Override
	public Object onRetainCustomNonConfigurationInstance() {
		// Marks that the activity is being recreated for a configuration change; onPause resets
		// it.
		lastRotation = true;
		return super.onRetainCustomNonConfigurationInstance();
	}

	@Override
	protected void onRestoreInstanceState(Bundle savedInstanceState) {
		super.onRestoreInstanceState(savedInstanceState);
	}

	@Override
	protected void onRestart() {
		super.onRestart();
		// Coming back to an expandable playlist re-expands it if the manager reports EXPANDED, or
		// reloads it with a one-day age limit if SAVED.
		if (playlistExpandable == true) {
			AdLoader.resume();
			PlaylistStatus status =
				Audio433945_PlaylistManager.readStatus(this);
			if (status == PlaylistStatus.EXPANDED) {
				expandPlaylist();
			} else if (status == PlaylistStatus.SAVED) {
				loadPlaylist(DateUtils.DAY_IN_MILLIS);
			}
		}

	}

	private void expandPlaylist() {
		// Start the Import intent
		Intent intent = new Intent(
				"com.bribera.laguindia.populer.Audio433945.PlaylistManager.action.EXPAND",
				null,
				getApplicationContext(),
				Audio433945_PlaylistManager.class);

		// The manager is seeded with an empty playlist carrying the name, source, saved modes and
		// owner class before it expands the resource arrays.
		Playlist.PlaylistExpander expander =
			new Playlist.PlaylistExpander(this);
		expander.name = "Audio433945/playlist_859450_245788_433945";
		expander.source = Playlist.PlaylistSource.AUTOMATIC;
		expander.shuffleMode = getSavedShuffleMode();
		expander.repeatMode = getSavedRepeatMode();
		expander.ownerClassName = getClass().getName();

		// Set through the manager's static setter before the service is started.
		Audio433945_PlaylistManager
			.setCurrentPlaylist(expander.build());

		intent.putExtra("com.bribera.laguindia.populer.PlaylistManager.extra.FILES_RES_ID", R.array.Audio433945_track_files);
		intent.putExtra("com.bribera.laguindia.populer.PlaylistManager.extra.TITLES_RES_ID", R.array.Audio433945_track_titles);
		intent.putExtra("com.bribera.laguindia.populer.PlaylistManager.extra.DESCRIPTIONS_RES_ID", R.array.Audio433945_track_descriptions);
		intent.putExtra("com.bribera.laguindia.populer.PlaylistManager.extra.TRACK_TYPES_RES_ID", R.array.Audio433945_track_types);
		intent.putExtra("com.bribera.laguindia.populer.PlaylistManager.extra.FILENAME", "Audio433945_playlist.json");
		// The manager is asked to save the expanded list, which is why the EXPANDED handler does
		// not save it again.
		intent.putExtra("com.bribera.laguindia.populer.PlaylistManager.extra.SAVE_AFTER_EXPANDING", true);
		startService(intent);
		// Refresh progress stays visible until PLAYLIST_EXPANDED or an expansion error hides it.
		showRefreshMenu();
	}


	private void refreshListAdapter() {
		// The adapter is created once and afterwards only given the new playlist, keeping the
		// RecyclerView's adapter instance.
		if (recyclerView == null) return;
		if (recyclerView.getAdapter() == null) {
			recyclerView.setAdapter(
				new PlaylistAdapter(
					this,
					this,
					this,
					playlist,
					R.layout.audio_list_row_audio433945));
		} else {
			PlaylistAdapter adapter = (PlaylistAdapter) recyclerView.getAdapter();
			if (adapter != null) adapter.setPlaylist(playlist);
		}

        // Restores the scroll position savePlaybackState stored under "listIndex" in this
        // activity's private preferences.
        SharedPreferences savedState = getPreferences(Context.MODE_PRIVATE);
		if (savedState != null) {
			int pos = savedState.getInt("listIndex", 0);
			if (layoutManager != null) {
				layoutManager.scrollToPosition(pos);
			}
		}

		// Pending auto play runs only when the service is stopped, or paused on a different
		// playlist; either way the flags are consumed.
		if (playlist != null && audioService != null) {
			if (autoPlayTrackIndex >= 0) {
				boolean playingThisPlaylist =
					playlist.isSamePlaylist(
							audioService.getPlaylist());
				// For example, a service paused on this same playlist is left paused and the
				// requested index is discarded.
				if (audioService.isStopped() ||
						(audioService.isPaused() &&
							!playingThisPlaylist)) {
					playTrack(autoPlayTrackIndex);
				}
				autoPlayTrackIndex = -1;
				autoPlayFirst = false;
			} else if (autoPlayFirst) {
				boolean playingThisPlaylist =
					playlist.isSamePlaylist(
							audioService.getPlaylist());
				if (audioService.isStopped() ||
						(audioService.isPaused() &&
							!playingThisPlaylist)) {
					playTrack(0);
				}
				autoPlayFirst = false;
			}
		}
	}

	private void playTrack(int pageIndex) {
		// Sets the playlist's current index even when the track cannot be played, so the list
		// still highlights the choice.
		int pagePos = pageIndex;
		if (playlist != null) {
			playlist.setCurrentIndex(pagePos);
		}
		PlaylistAdapter adapter = (PlaylistAdapter) recyclerView.getAdapter();
		AudioItem item = null;
		if (adapter != null) item = (AudioItem) adapter.getItem(pagePos);
		// Nothing is sent to the service unless both the adapter row and the service exist.
		if (item != null && audioService != null) {
			audioService.setPlaylist(playlist);
			audioService.startPosition = 0;
			audioService.setAutoPlay(false);
			Intent intent = new Intent(
					audioService.getPlayAction(),
					null,
					this,
					audioService.getClass());
			intent.putExtra("com.bribera.laguindia.populer.extra.TRACK_INDEX",
					pagePos);
			startService(intent);
			// Cleared so the next title update looks the view up again.
			titleView = null;
			// When not yet bound, the play intent also binds the service; onServiceConnected then
			// refreshes the controls.
			if (!serviceBound) {
				serviceBinding = true;
				bindService(intent, serviceConnection,
						Context.BIND_AUTO_CREATE);
			} else {
				// Update the application UI to reflect the service
				//  response
				refreshPlayerControls();
			}
		}
	}

	private Playlist.RepeatMode getSavedRepeatMode() {
		// The preferences lookup supplies OFF as default, so the playlist and service fallbacks
		// apply only when no preferences object is returned. Enum.valueOf throws if the stored
		// string is not a RepeatMode name.
		SharedPreferences savedValues = getPrefsStore();
		Playlist.RepeatMode repeat = null;
		if (savedValues != null) {
			String repeatSaved =
				savedValues.getString("REPEAT_MODE", Playlist.RepeatMode.OFF.name());
			repeat = Playlist.RepeatMode.valueOf(repeatSaved);
		}
		// Fallback order is the activity's playlist, then the service, then OFF.
		if (repeat == null) {
			if (playlist != null) {
				repeat = playlist.repeatMode;
			} else if (audioService != null) {
				repeat = audioService.getRepeatMode();
			} else {
				repeat = Playlist.RepeatMode.OFF;
			}
		}
		return repeat;
	}

	private Playlist.ShuffleMode getSavedShuffleMode() {
		// Same pattern as getSavedRepeatMode with key "PLAYLIST_MODE" and SEQUENTIAL as default.
		SharedPreferences savedValues = getPrefsStore();
		Playlist.ShuffleMode shuffle = null;
		if (savedValues != null) {
			String shuffleSaved =
				savedValues.getString("PLAYLIST_MODE", Playlist.ShuffleMode.SEQUENTIAL.name());
			shuffle = Playlist.ShuffleMode.valueOf(shuffleSaved);
		}
		if (shuffle == null) {
			if (playlist != null) {
				shuffle = playlist.shuffleMode;
			} else if (audioService != null) {
				shuffle = audioService.getShuffleMode();
			} else {
				shuffle = Playlist.ShuffleMode.SEQUENTIAL;
			}
		}
		return shuffle;
	}

	private void applyShuffleMode(Playlist.ShuffleMode shuffle, String informUser) {
		// Switching to SHUFFLE reshuffles the activity's playlist; switching back only records the
		// mode.
		if (playlist != null) {
			playlist.shuffleMode = shuffle;
			if (shuffle == Playlist.ShuffleMode.SHUFFLE) {
				playlist.shuffle();
			}
		}
		Playlist ap =
			audioService != null ? audioService.getPlaylist() : null;
		// The service's list is reshuffled too unless it already has the same order as ours, which
		// covers the shared-object case.
		if (ap != null) {
			ap.shuffleMode = shuffle;
			if (shuffle == Playlist.ShuffleMode.SHUFFLE) {
				if (playlist == null || !ap.hasSameOrder(playlist)) {
					ap.shuffle();
				}
			}
		}
		updateShuffleIndicator(shuffle);
		// commit writes synchronously, so the mode is stored before the toast appears.
		SharedPreferences savedValues = getPrefsStore();
		if (savedValues != null) {
			SharedPreferences.Editor editor = savedValues.edit();
			if (editor != null) {
				editor.putString("PLAYLIST_MODE", shuffle.name());
				editor.commit();
			}
		}
		if (informUser != null && informUser.length() > 0) {
			showToast(informUser);
		}
	}

	private void applyRepeatMode(Playlist.RepeatMode repeat, String informUser) {
		// Repeat mode goes to the service, the playlist, the indicator and preferences; unlike
		// shuffle, nothing is reordered.
		if (audioService != null) {
			audioService.setRepeatMode(repeat);
		}
		if (playlist != null) {
			playlist.repeatMode = repeat;
		}
		updateRepeatIndicator(repeat);
		SharedPreferences savedValues = getPrefsStore();
		if (savedValues != null) {
			SharedPreferences.Editor editor = savedValues.edit();
			if (editor != null) {
				editor.putString("REPEAT_MODE", repeat.name());
				editor.commit();
			}
		}
		if (informUser != null && informUser.length() > 0) {
			showToast(informUser);
		}
	}

	private SharedPreferences getPrefsStore() {
		// A fixed preferences file name, not derived from this activity's class, holds the shuffle
		// and repeat modes.
		return getSharedPreferences("com.bribera.laguindia.populer.AudioActivity", MODE_PRIVATE);
	}

	private void savePlaybackState() {
		// Stores the first fully visible row, the playback state name and current index in this
		// activity's private preferences; nothing is saved before the layout manager exists.
		if (layoutManager != null) {
			int firstVisibleIndex =
				layoutManager.findFirstCompletelyVisibleItemPosition();
			// No fully visible row, e.g. an empty list, is stored as 0.
			if (firstVisibleIndex == RecyclerView.NO_POSITION) {
				firstVisibleIndex = 0;
			}
			SharedPreferences stateValues =
				getPreferences(Context.MODE_PRIVATE);
			if (stateValues != null) {
				SharedPreferences.Editor editor =
					stateValues.edit();
				if (editor != null) {
					editor.putInt("listIndex", firstVisibleIndex);
					if (playlist != null) {
						editor.putString("playerState",
								playlist.playbackState.name());
						editor.putInt("currentTrack",
								playlist.getCurrentIndex());
					}
					editor.commit();
				}
			}
		}
	}

	private boolean isPlayingThisPlaylist() {
		// Compares by isSamePlaylist, not identity.
		boolean playing = audioService != null && playlist != null &&
			playlist.isSamePlaylist(audioService.getPlaylist());
		return playing;
	}

	private void showToast(String text) {
		if (text != null && text.length() > 0) {
			// Reusing one Toast replaces its text instead of queueing several messages.
			if (toast == null) {
				toast = Toast.makeText(this, "", Toast.LENGTH_SHORT);
			}
			if (toast != null) {
				toast.setText(text);
				toast.show();
			}
		}
	}

	private void updateShuffleIndicator(Playlist.ShuffleMode shuffle) {
		ImageButton shuffleView = (ImageButton) findViewById(
				R.id.indicator_shuffle);
		if (shuffleView != null) {
			// SEQUENTIAL and unknown modes reset the icon and use the inactive colour; SHUFFLE
			// keeps the current icon and uses the active colour.
			if (shuffle == Playlist.ShuffleMode.SEQUENTIAL) {
				shuffleView.setImageDrawable(getResources().getDrawable(R.drawable.ic_shuffle_black_24dp));
				shuffleView.setColorFilter(inactiveColor, PorterDuff.Mode.SRC_IN);
			} else if (shuffle == Playlist.ShuffleMode.SHUFFLE) {
				shuffleView.setColorFilter(activeColor, PorterDuff.Mode.SRC_IN);
			} else {
				shuffleView.setImageDrawable(getResources().getDrawable(R.drawable.ic_shuffle_black_24dp));
				shuffleView.setColorFilter(inactiveColor, PorterDuff.Mode.SRC_IN);
			}
		}
	}

	private void updateRepeatIndicator(Playlist.RepeatMode repeat) {
		ImageView repeatView = (ImageView) findViewById(
				R.id.indicator_repeat);
		if (repeatView != null) {
			// ONE_TRACK switches to the repeat-one icon; ALL_TRACKS and ONE_TRACK use the active
			// colour, OFF the inactive one.
			switch (repeat) {
			case OFF:
				repeatView.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_black_24dp));
				repeatView.setColorFilter(inactiveColor, PorterDuff.Mode.SRC_IN);
				break;

			case ALL_TRACKS:
				repeatView.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_black_24dp));
				repeatView.setColorFilter(ThemeUtils.resolveColor(this, R.attr.colorPrimary));
				repeatView.setColorFilter(activeColor, PorterDuff.Mode.SRC_IN);
				break;

			case ONE_TRACK:
				repeatView.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_one_black_24dp));
				repeatView.setColorFilter(activeColor, PorterDuff.Mode.SRC_IN);
				break;

			default:
				repeatView.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_black_24dp));
				repeatView.setColorFilter(inactiveColor, PorterDuff.Mode.SRC_IN);
				break;
			}
		}
	}

	private boolean canWriteSettings() {
		boolean result = true;
		// Before Android 6 (M) no write-settings grant is needed, so the result stays true.
		if (android.os.Build.VERSION.SDK_INT >=
				android.os.Build.VERSION_CODES.M) {
			result =
				Settings.System.canWrite(this);
		}
		return result;
	}

	private void requestSettingsPermission(final int requestCode, int index) {
		// The request is stored first because the answer only arrives after the user returns from
		// the system settings screen.
		pendingRequestCode = requestCode;
		pendingRequestType = index;
		// Ask the user to grant permission to write settings

		showPermissionDialog(
				getString(R.string.write_settings_permission_request),
				new DialogInterface.OnClickListener() {
					@Override
					public void onClick(DialogInterface dialog, int which) {
						switch (which) {
							case DialogInterface.BUTTON_POSITIVE:
								// Opens the system write-settings page for this app's package;
								// onActivityResult receives it under code 50.
								Intent intent = new Intent(Settings.ACTION_MANAGE_WRITE_SETTINGS);
								intent.setData(Uri.parse("package:com.bribera.laguindia.populer"));
								startActivityForResult(intent, 50);
								break;
							case DialogInterface.BUTTON_NEGATIVE:
							default:
								pendingRequestCode = -1;
								pendingRequestType = -1;
								break;
						}
					}
				},
				new DialogInterface.OnCancelListener() {
					@Override
					public void onCancel(DialogInterface dialog) {
						pendingRequestCode = -1;
						pendingRequestType = -1;
					}
				});

	}

	private void showPermissionDialog(String message,
			DialogInterface.OnClickListener cb,
			DialogInterface.OnCancelListener oc) {
		// Both buttons share one listener, which tells them apart by the which argument.
		new AlertDialog.Builder(this)
			.setMessage(message)
			.setPositiveButton(android.R.string.ok, cb)
			.setNegativeButton(android.R.string.cancel, cb)
			.setOnCancelListener(oc)
			.create()
			.show();
	}

	private boolean hasTelephony() {
		// A device counts as having telephony unless the TelephonyManager reports PHONE_TYPE_NONE;
		// a missing manager also counts as telephony.
		boolean result = true;
		TelephonyManager manager =
			(TelephonyManager) getSystemService(Context.TELEPHONY_SERVICE);
		if (manager != null && manager.getPhoneType() == TelephonyManager.PHONE_TYPE_NONE) {
			result = false;
		}
		return result;
	}

	private void showRefreshMenu() {
		// Without a refresh menu item the request is remembered and replayed by
		// onCreateOptionsMenu.
		if (refreshMenuItem != null) {
			android.support.v4.view.MenuItemCompat.expandActionView(refreshMenuItem);
			progressWhenReady = false;
		} else {
			progressWhenReady = true;
		}
	}

	private void hideRefreshMenu() {
		// Also clears any deferred request so a later menu creation does not show progress.
		if (refreshMenuItem != null) {
			android.support.v4.view.MenuItemCompat.collapseActionView(refreshMenuItem);
		}
		progressWhenReady = false;
	}

	private void refreshPlayerControls() {
		// Initialize the seek bar
		seekBar = (SeekBar) findViewById(R.id.seekbar);
		// With the service playing this playlist the seek bar is enabled and synced; otherwise the
		// controls reset to the idle "no track" state.
		if (seekBar != null) {
			if (audioService != null &&
					isPlayingThisPlaylist()) {
				seekBar.setEnabled(true);
				// An unprepared player leaves the seek bar at 0 and the title and times untouched.
				if (audioService.isPrepared()) {
					seekBar.setMax(audioService.getDuration());
					// The title is overwritten only when no title view is cached, no status is set
					// or it reads no_track, so error text and blanked titles survive a refresh.
					if (titleView == null || statusText == null || statusText.equals(getString(R.string.no_track))) {
						setTrackTitleText(audioService.getNowPlayingText());
					}

					String currentTimeStr = "0:00";
					int position = audioService.getPosition();
					if (position != -1) {
						seekBar.setProgress(position);
						currentTimeStr = TimeFormatter.format(position);
					} else {
						seekBar.setProgress(0);
					}
					setCurrentTimeText(currentTimeStr);

					currentTimeStr = "0:00";
					position = audioService.getDuration();
					if (position != -1) {
						currentTimeStr = TimeFormatter.format(position);
					}
					setTotalTimeText(currentTimeStr);

					// This makes sure that playback remains up to date
					if (audioService.isPlaying()) {
						// Starts the once-a-second progress polling while the track plays.
						seekBar.postDelayed(progressRunnable, 1000);
					}
				} else {
					seekBar.setProgress(0);
				}
				// Connection made, set the seekbar listener
				seekBar.setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener(){
					@Override
					public void onProgressChanged(SeekBar seekBar, int progress,
							boolean fromUser) {
						// Only user drags seek, and only while this playlist plays; the time text
						// follows the drag either way.
						if (fromUser && audioService != null) {
							if (isPlayingThisPlaylist()) {
								audioService.seekTo(progress);
							}
							setCurrentTimeText(
									TimeFormatter.format(progress));
						}
					}
					@Override
					public void onStartTrackingTouch(SeekBar seekBar) {}
					@Override
					public void onStopTrackingTouch(SeekBar seekBar) {}
				});
				// Play/pause visibility follows the service's playing state.
				updatePlayPauseButtons(audioService.isPlaying());
			} else {
				// Idle state: disabled bar, zero times, no_track title, no blink, and a redraw so
				// no row looks active.
				seekBar.setEnabled(false);
				seekBar.setProgress(0);
				updatePlayPauseButtons(false);
				setCurrentTimeText("0:00");
				setTotalTimeText("0:00");
				setTrackTitleText(getString(R.string.no_track));
				stopTimeBlink();
				RecyclerView.Adapter adapter = recyclerView.getAdapter();
				if (adapter != null) adapter.notifyDataSetChanged();
			}
		}
	}

	private void setCurrentTimeText(String text) {
		// The time view is looked up on first use and kept.
		if (currentTimeView == null) {
			currentTimeView = (TextView)
				findViewById(R.id.time_current);
		}
		if (currentTimeView != null) {
			currentTimeView.setText(text);
		}
	}

	private void setTotalTimeText(String text) {
		if (totalTimeView == null) {
			totalTimeView = (TextView)
				findViewById(R.id.time_total);
		}
		if (totalTimeView != null) {
			totalTimeView.setText(text);
		}
	}

	private void updatePlayPauseButtons(boolean playing) {
		boolean isPlaying = playing;
		// Playing counts only for this playlist, so another playlist's playback shows the play
		// button.
		if (isPlaying) isPlaying = isPlayingThisPlaylist();
		if (playButton == null) {
			playButton = (ImageButton) findViewById(R.id.play);
		}
		if (playButton != null) {
			if (isPlaying) {
				playButton.setVisibility(View.GONE);
			} else {
				playButton.setVisibility(View.VISIBLE);
			}
		}
		if (pauseButton == null) {
			pauseButton = (ImageButton) findViewById(R.id.pause);
		}
		if (pauseButton != null) {
			if (isPlaying) {
				pauseButton.setVisibility(View.VISIBLE);
			} else {
				pauseButton.setVisibility(View.GONE);
			}
		}
	}

	private void savePlaylistToFile() {
		// Start the SavePlaylist intent
		Intent intent = new Intent(
				"com.bribera.laguindia.populer.Audio433945.PlaylistManager.action.SAVE",
				null,
				this,
				Audio433945_PlaylistManager.class);
		intent.putExtra("com.bribera.laguindia.populer.PlaylistManager.extra.FILENAME",
				"Audio433945_playlist.json");
		// The manager saves the static current playlist, so it is set just before the SAVE
		// request; the answer is a PLAYLIST_SAVED or ERROR broadcast.
		Audio433945_PlaylistManager
			.setCurrentPlaylist(playlist);
		startService(intent);
	}

	private void setAsSound(int index, int type) {
		// Needs mounted external storage, a valid item index and a non-live item; ringtones also
		// need telephony. Each failure is reported with a toast naming the sound type.
		if (Environment.MEDIA_MOUNTED.equals(
					Environment.getExternalStorageState())) {
			AudioItem selectedItem = null;
			if (playlist != null) {
				// An invalid index leaves selectedItem null, which is reported as an item that
				// could not be found.
				if (playlist.isValidIndex(index)) {
					selectedItem = playlist.getItem(index);
				}
				if (selectedItem != null) {
					if (selectedItem.type.isLive()) {
						// Notify the user that live stream URIs can't be set as sounds
						Toast.makeText(
								this, getString(R.string.unable_to_set_live_stream, getSoundTypeName(type)),
								Toast.LENGTH_LONG).show();
					} else if (!hasTelephony() &&
								type == 1) {
						// Notify the user that the phone does not support ringtones
						Toast.makeText(
								this, R.string.unable_to_set_ringtone_on_wifi,
								Toast.LENGTH_LONG).show();
					} else {
						// The item, playlist folder and sound type go to SetRingtoneService, which
						// reports back through the RINGTONE_SET or ERROR broadcast.
						Intent intent = new Intent(
								this, SetRingtoneService.class);
						intent.putExtra("com.bribera.laguindia.populer.SetRingtoneService.AUDIO_ITEM",
								selectedItem);
						intent.putExtra("com.bribera.laguindia.populer.SetRingtoneService.AUDIO_FOLDER",
								playlist.folder);
						intent.putExtra("com.bribera.laguindia.populer.SetRingtoneService.RINGTONE_TYPE",
								type);
						startService(intent);
					}
				} else {
					// Notify the user that the selected item could not be found
					Toast.makeText(
							this, R.string.error_could_not_get_selected_item,
							Toast.LENGTH_LONG).show();
				}
			} else {
				// Notify the user that there is no playlist
				Toast.makeText(
						this, R.string.error_no_playlist,
						Toast.LENGTH_LONG).show();
			}
		} else {
			// Notify the user that there is no external storage
			Toast.makeText(
					this, getString(R.string.unable_to_set_no_external_storage, getSoundTypeName(type)),
					Toast.LENGTH_LONG).show();
		}
	}

	private String getSoundTypeName(int type) {
		// Types 1, 2 and 4 are accepted; for example 3 throws, which is why alarm request code 3
		// is mapped to type 4 before reaching here.
		int resId = 0;
		switch (type) {
		default:
			throw new IllegalArgumentException("Invalid type: " + type);
		case 1:
			resId = R.string.ringtone;
			break;
		case 2:
			resId = R.string.notification_sound;
			break;
		case 4:
			resId = R.string.alarm_sound;
			break;
		}
		return getString(resId);
	}

	private boolean hasChangedHtml(String uri) {
		// True for a non-null uri that differs from lastBadHtml; a null uri counts as unchanged.
		return uri != null && !uri.equals(lastBadHtml);
	}

	// ********** Toolbar theming
	@Override
	protected void onToolbarSwatchReady(int bgColor, int bodyTextColor) {
		// -1 means no background colour was found, so only the text colours are applied.
		if (bgColor != -1) {
			toolbarSwatchColor = bgColor;
			LinearLayout layout = (LinearLayout) findViewById(R.id.music_controls);
			if (layout != null) {
				layout.setBackgroundColor(toolbarSwatchColor);
			}
		}

		applyToolbarColors(bodyTextColor);
	}

	private void applyToolbarColors(int themeTextColor) {
		// -1 means use the toolbar theme's text colour; a theme id of 0 keeps the current
		// activeColor.
		if (themeTextColor == -1) {
			int lightColor = ThemeUtils.getThemeResId(this, R.attr.toolbar_theme);
			if (lightColor != 0) {
				activeColor = ThemeUtils.getTextColor(ThemeUtils.getThemedContext(this, lightColor));
			}
		} else {
			activeColor = themeTextColor;
		}
		// The inactive colour defaults to the active one and is derived from it only when a
		// toolbar theme exists.
		inactiveColor = activeColor;

		int lightColor = ThemeUtils.getThemeResId(this, R.attr.toolbar_theme);
		if (lightColor != 0) {
			inactiveColor = ThemeUtils.getInactiveColor(ThemeUtils.getThemedContext(this, lightColor), activeColor);
		}

		// Music controls
		ImageView activeButton = (ImageView) findViewById(R.id.play);
		if (activeButton != null) {
			activeButton.setColorFilter(activeColor, PorterDuff.Mode.SRC_IN);
		}
		activeButton = (ImageView) findViewById(R.id.pause);
		if (activeButton != null) {
			activeButton.setColorFilter(activeColor, PorterDuff.Mode.SRC_IN);
		}

		TextView trackTitle = (TextView) findViewById(R.id.track_title);
		if (trackTitle != null) {
			trackTitle.setTextColor(activeColor);
		}
		TextView currentTime = (TextView) findViewById(R.id.time_current);
		if (currentTime != null) {
			currentTime.setTextColor(activeColor);
		}
		activeButton = (ImageView) findViewById(R.id.prev);
		if (activeButton != null) {
			activeButton.setColorFilter(activeColor, PorterDuff.Mode.SRC_IN);
		}
		activeButton = (ImageView) findViewById(R.id.next);
		if (activeButton != null) {
			activeButton.setColorFilter(activeColor, PorterDuff.Mode.SRC_IN);
		}

		// Shuffle and repeat indicators
		activeButton = (ImageView) findViewById(R.id.indicator_shuffle);
		// Indicators start with the inactive colour; updateShuffleIndicator and
		// updateRepeatIndicator recolour them for the current modes.
		if (activeButton != null) {
			activeButton.setColorFilter(inactiveColor, PorterDuff.Mode.SRC_IN);
		}
		activeButton = (ImageView) findViewById(R.id.indicator_repeat);
		if (activeButton != null) {
			activeButton.setColorFilter(inactiveColor, PorterDuff.Mode.SRC_IN);
		}

		TextView totalTime = (TextView) findViewById(R.id.time_total);
		if (totalTime != null) {
			totalTime.setTextColor(activeColor);
		}		
	}
}
