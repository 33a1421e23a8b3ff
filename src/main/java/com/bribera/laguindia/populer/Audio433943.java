/*
 * Shows a screen that plays a list of audio tracks. The playlist is built straight from array
 * resources, or a playlist-manager service loads, expands and saves it as JSON. The list sits in a
 * RecyclerView above a control bar that mirrors a bound playback service: seek bar, play/pause,
 * previous/next, shuffle and repeat. onStart binds the playback and cache services and registers
 * three local broadcast receivers, and onStop undoes all of it, so service and broadcast state is
 * live only between the two calls. When the playback service connects, its playlist and the
 * activity's are reconciled, and any pending auto-play starts there. Per-row context menu actions
 * set ringtones through a permission chain, share, show a track-info dialog filled by background
 * tasks, and drive cache downloads.
 */
package com.bribera.laguindia.populer;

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
import android.content.res.AssetFileDescriptor;
import android.graphics.PorterDuff;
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

public class Audio433943 extends AndromoActivity
        implements View.OnClickListener, PlaylistAdapter.ItemClickListener, PlaylistAdapter.ContextMenuListener {
    private static boolean enabled = true;
    /**
     * Shared by every instance of this activity; isParentReachable asks it about this activity
     * under the key "material".
     */
    private static AndromoActivity.ParentChecker sharedHelper = new AndromoActivity.ParentChecker();
    /**
     * Asks for playback of track 0 once both the playlist and the playback service exist;
     * onServiceConnected or refreshAdapter clears it after one attempt, and autoPlayTrack takes
     * priority when both are set.
     */
    private boolean autoPlayPending;
    /**
     * Track index taken from the "AutoPlayTrack" launch extra on a fresh start only; -1 means
     * none. It is consumed once, in onServiceConnected or refreshAdapter, whichever first finds
     * both playlist and service present.
     */
    private int autoPlayTrack;
    private CacheRequest binding;
    /**
     * Visibility the blink runnable applies on its next tick; it flips after every tick, so the
     * time label alternates between visible and invisible.
     */
    private boolean blinkVisible;
    private BlinkController blinkHelper;
    /**
     * Holds the bindService result from onStart, becomes true again on connect and false on
     * disconnect or onStop; it decides whether onStop calls unbindService on the cache connection.
     */
    private boolean cacheServiceBound;
    /**
     * At most one cache reconciliation runs at a time: a new connection cancels the old task
     * before starting a fresh one, and onStop cancels and drops it.
     */
    private CacheSyncTask refreshTask;
    /**
     * Decides whether onCreateOptionsMenu keeps the refresh item; it survives recreation through
     * the saved instance state.
     */
    private boolean needRefreshAction;
    /**
     * True when the track resources make a playlist that must go through the manager service; it
     * switches on saving in onStop and reloading in onRestart.
     */
    private boolean playlistExpandable;
    /**
     * The playlist shown in the list. onServiceConnected can swap it for the service's own
     * instance when both describe the same playlist, and the manager receiver replaces it whenever
     * a load or expansion completes.
     */
    private Playlist playlist;
    /**
     * Set as soon as bindService is called, before the connection arrives, so onStart and
     * playTrackAt do not bind twice; onStop unbinds when either this or serviceBound is set.
     */
    private boolean serviceBindRequested;
    private int lastRotation;
    /**
     * True from onRetainCustomNonConfigurationInstance until the next onPause.
     */
    private boolean retainedInstance;
    /**
     * True while dialog 2 (track info) is up; OK or cancel clears it, and it is saved so a
     * recreated activity can show the dialog again and skip the one-day playlist cache age.
     */
    boolean showingTrackInfo;
    /**
     * The running metadata fetch for the track-info dialog, if any; cancelling the progress dialog
     * or destroying the activity cancels it.
     */
    TrackInfoTask infoTask;
    private View trackInfoView;
    /**
     * These strings are what onPrepareDialog writes into the track-info dialog; a null or empty
     * value hides that section with its heading and divider. All are saved and restored across
     * recreation.
     */
    String trackInfoAlbum;
    String trackInfoArtist;
    String trackInfoDescription;
    int trackInfoScrollY;
    String trackInfoShoutcast;
    String trackInfoTitle;
    String trackInfoYear;
    /**
     * Item whose track info is being fetched; saved as "GettingTrackInfo", so a recreated activity
     * knows a fetch was under way. showTrackInfo clears it.
     */
    AudioItem pendingItem;
    /**
     * isNewBadHtml returns false for a uri equal to this value; it is saved and restored under
     * "LastBad7Html".
     */
    volatile String lastBadHtml;
    /**
     * Request code 1, 2 or 3 for ringtone, notification or alarm while a permission step is under
     * way; -1 when nothing is pending.
     */
    private int pendingPermissionRequest;
    /**
     * Playlist index of the row the pending permission step is for; -1 when nothing is pending.
     */
    private int pendingPermissionResult;
    /**
     * Remembers a refresh started before the options menu existed, so onCreateOptionsMenu can
     * expand the refresh item later.
     */
    private boolean startProgressWhenReady;
    private MenuItem refreshMenuItem;
    private AudioService audioService;
    private boolean serviceBound;
    /**
     * Created in the constructor, so it posts to the thread that builds the activity; background
     * metadata listeners use it to get back onto that thread.
     */
    private final Handler handler;
    /**
     * Moves the seek bar and time label once a second while the service plays, rescheduling itself
     * through the seek bar.
     */
    private Runnable progressUpdater;
    /**
     * Holds the value from AppInfo.getAppNameId once onCreate fills it, -1 before that; it is
     * passed to AppInfo.getAppName for the fallback share text.
     */
    int listeningToColor;
    private LocalBroadcastManager broadcastManager;
    /**
     * Each receiver field is non-null exactly while its receiver is registered with
     * broadcastManager, between onStart and onStop.
     */
    private PlaylistManagerReceiver playlistReceiver;
    private AudioServiceReceiver audioServiceReceiver;
    private SetRingtoneReceiver ringtoneReceiver;
    private boolean ringtoneMenuEnabled;
    private boolean notificationMenuEnabled;
    private boolean alarmMenuEnabled;
    private boolean shareMenuEnabled;
    private boolean shareOptionEnabled;
    private TextView currentTimeView;
    private TextView totalTimeView;
    /**
     * Last text given to setTrackTitleText, kept even when the view is missing; it is saved and
     * restored, and compared with the no_track string to decide whether a new title may replace
     * it.
     */
    private String statusText;
    private TextView trackTitleView;
    private SeekBar seekBar;
    private PlayerType playerType;
    /**
     * One toast reused for every showToast call, so each new message updates the same toast.
     */
    private Toast toast;
    /**
     * Tint for active controls; applyToolbarColors replaces this starting value.
     */
    private int primaryColor;
    /**
     * Tint for inactive shuffle and repeat indicators; applyToolbarColors derives it from
     * primaryColor.
     */
    private int secondaryColor;
    private ImageButton playButton;
    private ImageButton pauseButton;
    private int toolbarColor;
    protected LinearLayoutManager layoutManager;
    protected RecyclerView recyclerView;
    private AudioCacheService audioCacheService;
    /**
     * Connection to the playback service; it must be the same object in bindService and
     * unbindService.
     */
    private ServiceConnection audioConnection;
    private ServiceConnection cacheConnection;

    /**
     * Sets every "none" sentinel to -1 and builds the two service connections and the two UI
     * runnables. The handler is created here, so it binds to the constructing thread's looper.
     */
    public Audio433943() {
        super();
        this.listeningToColor = -1;
        this.pendingPermissionRequest = -1;
        this.pendingPermissionResult = -1;
        this.playerType = PlayerType.STREAM;
        this.toast = null;
        this.primaryColor = -536870913;
        this.secondaryColor = -536870913;
        this.serviceBound = false;
        this.serviceBindRequested = false;
        this.ringtoneMenuEnabled = true;
        this.notificationMenuEnabled = true;
        this.alarmMenuEnabled = true;
        this.shareMenuEnabled = true;
        this.shareOptionEnabled = true;
        this.blinkVisible = false;
        this.handler = new Handler();
        this.lastRotation = -1;
        this.autoPlayTrack = -1;
        this.audioConnection = new ServiceConnection() {
            @Override
            public void onServiceConnected(ComponentName name, IBinder iBinder) {
                // The service instance is taken out of the binder's serviceRef; every later call
                // on audioService goes to it directly, in-process.
                Audio433943.this.audioService = (AudioService) ((ServiceBinder) iBinder).serviceRef.get();
                Audio433943.this.serviceBound = true;
                // The controls are refreshed first, so they match the service before playlists are
                // reconciled.
                Audio433943.this.updatePlayerUi();
                // The same start() call the Paused broadcast makes. It keeps the time label's
                // blinking consistent when the activity binds to a service that is already paused
                // on this playlist.
                if (Audio433943.this.audioService != null && Audio433943.this.isPlayingThisPlaylist() && Audio433943.this.audioService.getPlaybackState() == AudioService.PlaybackState.Paused && Audio433943.this.blinkHelper != null) {
                    Audio433943.this.blinkHelper.start();
                }
                // Reconciliation: if the service already holds a non-empty list that
                // isSamePlaylist matches, the activity adopts the service's instance so both share
                // one current index and state. If the service holds nothing, it is handed ours. A
                // different playlist in the service is left untouched.
                if (Audio433943.this.playlist != null && Audio433943.this.audioService != null) {
                    Playlist servicePlaylist = Audio433943.this.audioService.getPlaylist();
                    if (servicePlaylist != null && servicePlaylist.size() != 0) {
                        if (Audio433943.this.playlist.isSamePlaylist(servicePlaylist)) {
                            Audio433943.this.playlist = servicePlaylist;
                            // startPosition 0 and auto-play off are reset wherever a playlist is
                            // handed to the service, so a later play request starts the track from
                            // its beginning.
                            Audio433943.this.audioService.startPosition = 0;
                            Audio433943.this.audioService.setAutoPlay(false);
                            PlaylistAdapter adapter = (PlaylistAdapter) Audio433943.this.recyclerView.getAdapter();
                            if (adapter != null) {
                                adapter.setPlaylist(servicePlaylist);
                            }
                        }
                    } else {
                        Audio433943.this.audioService.setPlaylist(Audio433943.this.playlist);
                        Audio433943.this.audioService.startPosition = 0;
                        Audio433943.this.audioService.setAutoPlay(false);
                    }
                    // Pending auto-play is run here because playTrackAt needs audioService; the
                    // explicit track wins over autoPlayPending, and both are cleared so the
                    // request fires once.
                    if (Audio433943.this.autoPlayTrack >= 0) {
                        Audio433943.this.playTrackAt(Audio433943.this.autoPlayTrack);
                        Audio433943.this.autoPlayTrack = -1;
                        Audio433943.this.autoPlayPending = false;
                    } else if (Audio433943.this.autoPlayPending) {
                        Audio433943.this.playTrackAt(0);
                        Audio433943.this.autoPlayPending = false;
                    }
                }
                // The indicators take their modes from saved preferences, not from whichever
                // playlist was just adopted.
                Audio433943.this.updateShuffleIndicator(Audio433943.this.getSavedShuffleMode());
                Audio433943.this.updateRepeatIndicator(Audio433943.this.getSavedRepeatMode());
            }

            @Override
            public void onServiceDisconnected(ComponentName name) {
                // Only the flag is cleared; audioService keeps its last reference until onDestroy.
                Audio433943.this.serviceBound = false;
            }
        };
        this.cacheConnection = new ServiceConnection() {
            @Override
            public void onServiceConnected(ComponentName name, IBinder iBinder) {
                Audio433943.this.audioCacheService = (AudioCacheService) ((ServiceBinder) iBinder).serviceRef.get();
                Audio433943.this.cacheServiceBound = true;
                // The shared cache file is selected first, then this activity's own cache file is
                // merged into it, before the sync task reads the records.
                Audio433943.this.audioCacheService.setCurrentFile("audio_cache.dat");
                Audio433943.this.audioCacheService.mergeCacheFile("Audio433943_cache.dat");
                // The cache records are then brought in line with the playlist and the player.
                if (Audio433943.this.refreshTask != null) {
                    // cancel(true) also interrupts the earlier task's thread; its loop stops at
                    // the next isCancelled check.
                    Audio433943.this.refreshTask.cancel(true);
                }
                Audio433943.this.refreshTask = new CacheSyncTask();
                // activity must be set before execute, because doInBackground dereferences it
                // immediately on the worker thread.
                Audio433943.this.refreshTask.activity = Audio433943.this;
                Audio433943.this.refreshTask.execute();
            }

            @Override
            public void onServiceDisconnected(ComponentName name) {
                Audio433943.this.cacheServiceBound = false;
                // The binding field is dropped together with the flag when the cache service goes
                // away.
                Audio433943.this.binding = null;
            }
        };
        // Toggles the current time label so it blinks while playback is paused
        this.blinkHelper = new BlinkController(new Runnable() {
            @Override
            public void run() {
                if (currentTimeView != null) {
                    TextView textView = currentTimeView;
                    int visibility;
                    // On each tick the label takes the stored visibility, then the flag inverts,
                    // so ticks run VISIBLE, INVISIBLE, VISIBLE and so on.
                    if (blinkVisible) {
                        visibility = View.VISIBLE;
                    } else {
                        visibility = View.INVISIBLE;
                    }
                    textView.setVisibility(visibility);
                    blinkVisible = !blinkVisible;
                }
            }
        });
        this.progressUpdater = new Runnable() {
            @Override
            public void run() {
                // Nothing is drawn or rescheduled without a service and a seek bar, so the loop
                // dies once onStop nulls seekBar.
                if (Audio433943.this.audioService != null && Audio433943.this.seekBar != null) {
                    int position = Audio433943.this.audioService.getPosition();
                    // -1 from getPosition means no position is known; the bar is then set to -1
                    // and the label reads "0:00".
                    if (position != -1) {
                        Audio433943.this.seekBar.setProgress(position);
                        Audio433943.this.setCurrentTimeText(TimeFormatter.format(position));
                    } else {
                        Audio433943.this.seekBar.setProgress(position);
                        Audio433943.this.setCurrentTimeText("0:00");
                    }
                    // The loop continues only while playing; after a pause or stop it ends, and
                    // updatePlayerUi restarts it.
                    if (Audio433943.this.audioService.isPlaying()) {
                        Audio433943.this.seekBar.postDelayed(Audio433943.this.progressUpdater, 1000L);
                    }
                }
            }
        };
    }

    /**
     * Builds the share text for an item as the title, then album, artist and year in parentheses,
     * separated by commas. Example: title "Song", no album, artist "Band", year "1999" gives "Song
     * (Band, 1999)". An item without a title falls back to its uri alone. The result is wrapped in
     * the listening_to string, or is "" when nothing is known.
     */
    private String buildTrackTitle(AudioItem item) {
        String fullTitle = "";
        if (item != null) {
            String itemTitle = item.title;
            if (itemTitle != null && itemTitle.length() > 0) {
                fullTitle = itemTitle;
                String album = item.album;
                String artist = item.artist;
                String year = item.year;

                final boolean hasAlbum = album != null && album.length() > 0;
                final boolean hasArtist = artist != null && artist.length() > 0;
                final boolean hasYear = year != null && year.length() > 0;

                // The parentheses appear only if at least one of album, artist and year is
                // non-empty; each later part is preceded by ", ", so no leading comma appears
                // whichever part is first.
                if (hasAlbum || hasArtist || hasYear) {
                    fullTitle = fullTitle + " (";
                    if (!hasAlbum) {
                        if (!hasArtist) {
                            if (hasYear) {
                                fullTitle = fullTitle + year;
                            }
                        } else {
                            fullTitle = fullTitle + artist;
                            if (hasYear) {
                                fullTitle = fullTitle + ", " + year;
                            }
                        }
                    } else {
                        fullTitle = fullTitle + album;
                        if (hasArtist) {
                            fullTitle = fullTitle + ", " + artist;
                        }
                        if (hasYear) {
                            fullTitle = fullTitle + ", " + year;
                        }
                    }
                    fullTitle = fullTitle + ")";
                }
                // For web links the uri follows the title after one space, e.g. "Song (Band)
                // http-uri"; this applies only when the item has a title.
                if (item.isWebLink()) {
                    if (fullTitle.length() > 0) {
                        fullTitle = fullTitle + " ";
                    }
                    fullTitle = fullTitle + item.uri;
                }
            } else {
                // An untitled item contributes its uri alone, without the web-link suffix; a null
                // or empty uri leaves the text empty.
                String itemUri = item.uri;
                if (itemUri != null && itemUri.length() > 0) {
                    fullTitle = item.uri;
                }
            }
        }
        // An empty result lets callers substitute a fallback text built from the app name.
        return fullTitle.length() > 0 ? getString(R.string.listening_to, fullTitle) : "";
    }

    /**
     * Second step of the ringtone chain, after write-settings access is confirmed. It stores the
     * request code and row index, then, without WRITE_EXTERNAL_STORAGE, either explains first or
     * asks straight away. The answer arrives in onRequestPermissionsResult, which uses the stored
     * row. With the permission already held, it applies the sound at once and clears the pending
     * values.
     */
    private void requestRingtonePermission(int permissionRequest, int result) {
        this.pendingPermissionRequest = permissionRequest;
        this.pendingPermissionResult = result;
        int permissionCheck = ContextCompat.checkSelfPermission(this, "android.permission.WRITE_EXTERNAL_STORAGE");
        // 0 is PackageManager.PERMISSION_GRANTED, so this branch runs when storage write access is
        // missing.
        if (permissionCheck != 0) {
            if (ActivityCompat.shouldShowRequestPermissionRationale(this, "android.permission.WRITE_EXTERNAL_STORAGE")) {
                showConfirmDialog(getString(R.string.file_save_permission_request), new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        // which is -1 for the positive (OK) button and -2 for the negative
                        // (Cancel) button of the shared listener; any other value also drops the
                        // pending request.
                        switch (which) {
                            case -1: {
                                // The request code is the stored 1, 2 or 3, which
                                // onRequestPermissionsResult maps back to a sound type.
                                ActivityCompat.requestPermissions(Audio433943.this, new String[]{"android.permission.WRITE_EXTERNAL_STORAGE"}, pendingPermissionRequest);
                                return;
                            }
                            case -2: {
                                pendingPermissionRequest = -1;
                                pendingPermissionResult = -1;
                                return;
                            }
                        }
                        pendingPermissionRequest = -1;
                        pendingPermissionResult = -1;
                    }
                }, new DialogInterface.OnCancelListener() {
                    @Override
                    public void onCancel(DialogInterface dialog) {
                        Audio433943.this.pendingPermissionRequest = -1;
                        Audio433943.this.pendingPermissionResult = -1;
                    }
                });
            } else {
                ActivityCompat.requestPermissions(this, new String[]{"android.permission.WRITE_EXTERNAL_STORAGE"}, permissionRequest);
            }
        } else {
            // Request codes map to sound types: 1 to ringtone (1), 2 to notification (2) and 3 to
            // alarm (4); these are the values getRingtoneTypeName accepts.
            switch (permissionRequest) {
                case 1: {
                    setAsRingtoneOrSound(result, 1);
                    break;
                }
                case 2: {
                    setAsRingtoneOrSound(result, 2);
                    break;
                }
                case 3: {
                    setAsRingtoneOrSound(result, 4);
                }
            }
            this.pendingPermissionRequest = -1;
            this.pendingPermissionResult = -1;
        }
    }

    /**
     * Sends a LOAD request to the playlist-manager service for the saved JSON file, giving the
     * maximum age the saved copy may have. The receiver registered in onStart handles the
     * resulting LOADED and NOT_LOADED broadcasts; NOT_LOADED leads to expandPlaylist.
     */
    private void loadPlaylist(long maxAgeMilliseconds) {
        Intent intent = new Intent("com.bribera.laguindia.populer.Audio433943.PlaylistManager.action.LOAD", null, this, Audio433943_PlaylistManager.class);
        intent.putExtra("com.bribera.laguindia.populer.PlaylistManager.extra.FILENAME", "Audio433943_playlist.json");
        intent.putExtra("com.bribera.laguindia.populer.PlaylistManager.extra.MAX_AGE_MILLISECS", maxAgeMilliseconds);
        startService(intent);
    }

    /**
     * Callback for the metadata listeners; it may run off the main thread, so all dialog work is
     * posted to the handler. infoTask and pendingItem are cleared first, so onSaveInstanceState
     * stops recording a fetch in progress. The stored fields are filled before showDialog(2),
     * because onPrepareDialog reads them to build the dialog.
     */
    void showTrackInfo(final AudioItem item, final TrackInfo trackInfo) {
        this.infoTask = null;
        this.pendingItem = null;
        if (this.handler != null) {
            this.handler.post(new Runnable() {
                @Override
                public void run() {
                    // removeDialog discards the progress dialog entirely, so the next
                    // showDialog(3) creates a new one and onPrepareDialog starts a new fetch.
                    Audio433943.this.removeDialog(3);
                    // TrackInfo.empty() is compared by identity; that instance means "no
                    // metadata". A non-empty stream title is placed under the item title,
                    // separated by a blank line.
                    if (trackInfo != null && trackInfo != TrackInfo.empty()) {
                        String streamTitle = trackInfo.getSongTitle();
                        String LS = System.getProperty("line.separator");
                        // Example: item title "Radio One" with stream title "Tune" gives "Radio
                        // One", a blank line, then "Tune".
                        if (streamTitle.length() > 0) {
                            Audio433943.this.trackInfoTitle = item.title + LS + LS + streamTitle;
                        } else {
                            Audio433943.this.trackInfoTitle = item.title;
                        }
                        StringBuilder shoutcast = new StringBuilder();
                        // A non-zero streamStatus is reported as online, zero as offline; the
                        // lines after it add listener counts, the peak, the maximum and the
                        // bitrate.
                        shoutcast.append(Audio433943.this.getString(trackInfo.streamStatus != 0 ? R.string.metadata_status_online : R.string.metadata_status_offline));
                        shoutcast.append(LS);
                        shoutcast.append(Audio433943.this.getString(R.string.metadata_current_listeners, trackInfo.currentListeners, trackInfo.uniqueListeners));
                        shoutcast.append(LS);
                        shoutcast.append(Audio433943.this.getString(R.string.metadata_peak_listeners, trackInfo.peakListeners));
                        shoutcast.append(LS);
                        shoutcast.append(Audio433943.this.getString(R.string.metadata_max_listeners, trackInfo.maxListeners));
                        shoutcast.append(LS);
                        shoutcast.append(Audio433943.this.getString(R.string.metadata_bitrate, trackInfo.bitrate));
                        Audio433943.this.trackInfoShoutcast = shoutcast.toString();
                    } else {
                        Audio433943.this.trackInfoTitle = item.title;
                        Audio433943.this.trackInfoShoutcast = "";
                    }
                    // Artist, album and year are always blanked here, so their sections stay
                    // hidden in the dialog.
                    Audio433943.this.trackInfoArtist = "";
                    Audio433943.this.trackInfoAlbum = "";
                    Audio433943.this.trackInfoYear = "";
                    Audio433943.this.trackInfoDescription = item.description;
                    // A fresh dialog starts scrolled to the top; only a restored instance carries
                    // an older scroll offset.
                    Audio433943.this.trackInfoScrollY = 0;
                    Audio433943.this.showingTrackInfo = true;
                    Audio433943.this.showDialog(2);
                    Audio433943.this.isNewBadHtml(item.uri);
                }
            });
        }
    }

    /**
     * Applies a shuffle mode to the activity's playlist and to the service's copy, updates the
     * indicator, saves the mode under PLAYLIST_MODE and optionally shows a toast. Choosing SHUFFLE
     * reorders the local list at once.
     */
    private void setShuffleMode(Playlist.ShuffleMode shuffleMode, String toastMessage) {
        Playlist servicePlaylist = null;
        if (this.playlist != null) {
            this.playlist.shuffleMode = shuffleMode;
            if (shuffleMode == Playlist.ShuffleMode.SHUFFLE) {
                this.playlist.shuffle();
            }
        }
        if (this.audioService != null) {
            servicePlaylist = this.audioService.getPlaylist();
        }
        if (servicePlaylist != null) {
            servicePlaylist.shuffleMode = shuffleMode;
            // The service copy is shuffled only when there is no local playlist or hasSameOrder
            // reports its order differs from the local one.
            if (shuffleMode == Playlist.ShuffleMode.SHUFFLE && (this.playlist == null || !servicePlaylist.hasSameOrder(this.playlist))) {
                servicePlaylist.shuffle();
            }
        }
        updateShuffleIndicator(shuffleMode);
        SharedPreferences preferences = getPreferences2();
        if (preferences != null) {
            SharedPreferences.Editor editor = preferences.edit();
            if (editor != null) {
                // commit writes synchronously, so getSavedShuffleMode sees the new mode right
                // away, e.g. when the menu is prepared next.
                editor.putString("PLAYLIST_MODE", shuffleMode.name());
                editor.commit();
            }
        }
        if (toastMessage != null && toastMessage.length() > 0) {
            showToast(toastMessage);
        }
    }

    /**
     * SHUFFLE keeps the current drawable and takes the primary tint; SEQUENTIAL and any other
     * value reset the shuffle drawable and take the secondary tint.
     */
    private void updateShuffleIndicator(Playlist.ShuffleMode mode) {
        ImageButton shuffleButton = (ImageButton) findViewById(R.id.indicator_shuffle);
        if (shuffleButton != null) {
            switch (mode) {
                case SEQUENTIAL: {
                    shuffleButton.setImageDrawable(getResources().getDrawable(R.drawable.ic_shuffle_black_24dp));
                    shuffleButton.setColorFilter(this.secondaryColor, PorterDuff.Mode.SRC_IN);
                    return;
                }
                case SHUFFLE: {
                    shuffleButton.setColorFilter(this.primaryColor, PorterDuff.Mode.SRC_IN);
                    return;
                }
            }
            shuffleButton.setImageDrawable(getResources().getDrawable(R.drawable.ic_shuffle_black_24dp));
            shuffleButton.setColorFilter(this.secondaryColor, PorterDuff.Mode.SRC_IN);
        }
    }

    /**
     * Applies a repeat mode to the service through its setter and to the local playlist directly,
     * updates the indicator, and saves the mode under REPEAT_MODE so later-loaded playlists and
     * menus use it.
     */
    private void setRepeatMode(Playlist.RepeatMode repeatMode, String toastMessage) {
        if (this.audioService != null) {
            this.audioService.setRepeatMode(repeatMode);
        }
        if (this.playlist != null) {
            this.playlist.repeatMode = repeatMode;
        }
        updateRepeatIndicator(repeatMode);
        SharedPreferences preferences = getPreferences2();
        if (preferences != null) {
            SharedPreferences.Editor editor = preferences.edit();
            if (editor != null) {
                editor.putString("REPEAT_MODE", repeatMode.name());
                editor.commit();
            }
        }
        if (toastMessage != null && toastMessage.length() > 0) {
            showToast(toastMessage);
        }
    }

    /**
     * Icon and tint per mode: OFF shows the plain repeat icon in the secondary tint, ONE_TRACK the
     * repeat-one icon in the primary tint, ALL_TRACKS the plain icon in the primary tint; any
     * other value falls back to the OFF look.
     */
    private void updateRepeatIndicator(Playlist.RepeatMode repeatMode) {
        ImageView repeatButton = (ImageView) findViewById(R.id.indicator_repeat);
        if (repeatButton != null) {
            switch (repeatMode) {
                case OFF: {
                    repeatButton.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_black_24dp));
                    repeatButton.setColorFilter(this.secondaryColor, PorterDuff.Mode.SRC_IN);
                    return;
                }
                case ONE_TRACK: {
                    repeatButton.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_one_black_24dp));
                    repeatButton.setColorFilter(this.primaryColor, PorterDuff.Mode.SRC_IN);
                    return;
                }
                case ALL_TRACKS: {
                    repeatButton.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_black_24dp));
                    repeatButton.setColorFilter(ThemeUtils.resolveColor(this, R.attr.colorPrimary));
                    repeatButton.setColorFilter(this.primaryColor, PorterDuff.Mode.SRC_IN);
                    return;
                }
            }
            repeatButton.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_black_24dp));
            repeatButton.setColorFilter(this.secondaryColor, PorterDuff.Mode.SRC_IN);
        }
    }

    /**
     * One listener serves both buttons and tells them apart by the which argument; dismissing with
     * Back reaches cancelListener instead.
     */
    private void showConfirmDialog(String message, DialogInterface.OnClickListener listener, DialogInterface.OnCancelListener cancelListener) {
        new android.support.v7.app.AlertDialog.Builder(this).setMessage(message).setPositiveButton(android.R.string.ok, listener).setNegativeButton(android.R.string.cancel, listener).setOnCancelListener(cancelListener).create().show();
    }

    private void updatePlayPauseButtons(boolean isPlaying) {
        // The pause button shows only while the service plays this screen's playlist; otherwise
        // play shows, so exactly one of the two found buttons is visible.
        boolean showPauseButton = (isPlaying && isPlayingThisPlaylist()) ? true : false;
        if (this.playButton == null) {
            this.playButton = (ImageButton) findViewById(R.id.play);
        }
        if (this.playButton != null) {
            if (showPauseButton) {
                this.playButton.setVisibility(View.GONE);
            } else {
                this.playButton.setVisibility(View.VISIBLE);
            }
        }
        if (this.pauseButton == null) {
            this.pauseButton = (ImageButton) findViewById(R.id.pause);
        }
        if (this.pauseButton != null) {
            if (showPauseButton) {
                this.pauseButton.setVisibility(View.VISIBLE);
            } else {
                this.pauseButton.setVisibility(View.GONE);
            }
        }
    }

    /**
     * Resolves a cache file name to a full path through the cache service and checks the file
     * exists; false when the service is not connected or the name is null or empty. CacheSyncTask
     * calls it on its worker thread.
     */
    private boolean cachedFileExists(String filePath) {
        return this.audioCacheService != null && filePath != null && filePath.length() > 0 && new File(this.audioCacheService.getFilePath(filePath)).exists();
    }

    /**
     * True for a non-null uri that differs from lastBadHtml; a null uri or the stored value gives
     * false.
     */
    private boolean isNewBadHtml(String html) {
        if (html == null || html.equals(this.lastBadHtml)) {
            return false;
        }
        return true;
    }

    /**
     * First step of the ringtone chain when the system setting for writing settings is off. OK
     * opens the system screen for this package with request code 50; onActivityResult then
     * continues with requestRingtonePermission using the stored values. Cancel or dismissal clears
     * them.
     */
    private void requestWriteSettingsPermission(int permissionRequest, int result) {
        this.pendingPermissionRequest = permissionRequest;
        this.pendingPermissionResult = result;
        showConfirmDialog(getString(R.string.write_settings_permission_request), new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which) {
                switch (which) {
                    case -1: {
                        Intent intent = new Intent("android.settings.action.MANAGE_WRITE_SETTINGS");
                        intent.setData(Uri.parse("package:com.bribera.laguindia.populer"));
                        Audio433943.this.startActivityForResult(intent, 50);
                        return;
                    }
                    case -2: {
                        pendingPermissionRequest = -1;
                        pendingPermissionResult = -1;
                        return;
                    }
                }
                pendingPermissionRequest = -1;
                pendingPermissionResult = -1;
            }
        }, new DialogInterface.OnCancelListener() {
            @Override
            public void onCancel(DialogInterface dialog) {
                Audio433943.this.pendingPermissionRequest = -1;
                Audio433943.this.pendingPermissionResult = -1;
            }
        });
    }

    // Keeps the service's playlist in step with a freshly loaded or expanded one
    private void syncServicePlaylist(Playlist newPlaylist) {
        if (this.audioService != null && newPlaylist != null) {
            Playlist servicePlaylist = this.audioService.getPlaylist();
            if (servicePlaylist != null) {
                Playlist.prepare();
                // When the service already holds this very playlist, no index needs copying; only
                // the playback state is copied over below.
                if (!servicePlaylist.equals(this.playlist)) {
                    // A service playing some other playlist keeps it: the method returns without
                    // handing over newPlaylist.
                    if (!servicePlaylist.isSamePlaylist(newPlaylist)) {
                        return;
                    }
                    int index = servicePlaylist.getCurrentIndex();
                    // The service playlist's current index is trusted only if it still points at
                    // the service's current item; otherwise the item is looked up in the new list,
                    // first as an object, then by uri. Example: the service plays uri "b" at index
                    // 1, the reloaded list has a new track first, so "b" is found at 2 and 2
                    // becomes current.
                    if (index == -1 || !AudioItem.areSame(servicePlaylist.getItem(index), this.audioService.getCurrentItem())) {
                        AudioItem serviceItem = this.audioService.getCurrentItem();
                        if (serviceItem != null) {
                            index = newPlaylist.indexOf(serviceItem);
                            if (index == -1) {
                                index = newPlaylist.indexOfUri(serviceItem.uri);
                            }
                        } else {
                            index = -1;
                        }
                    }
                    // An index of -1 or one past the new list's end leaves the new list's own
                    // current index unchanged.
                    if (newPlaylist.isValidIndex(index)) {
                        newPlaylist.setCurrentIndex(index);
                    }
                }
                newPlaylist.playbackState = this.audioService.getPlaybackState();
            }
            // Reached also when the service has no playlist yet, in which case the new list is
            // handed over without any index or state copied.
            this.audioService.setPlaylist(newPlaylist);
            this.audioService.startPosition = 0;
        }
    }

    /**
     * Null or empty messages show nothing; otherwise the single reused toast gets the text and is
     * shown again.
     */
    private void showToast(String message) {
        if (message != null && message.length() > 0) {
            if (this.toast == null) {
                this.toast = Toast.makeText(this, "", Toast.LENGTH_SHORT);
            }
            if (this.toast != null) {
                this.toast.setText(message);
                this.toast.show();
            }
        }
    }

    /**
     * toolbarTextColor -1 means no colour was supplied: the text colour of the toolbar theme is
     * used when that theme exists, else primaryColor stays as it was. secondaryColor is the
     * theme's inactive variant of primaryColor, or the same colour without a theme. Shuffle and
     * repeat get the secondary tint here; their update methods re-tint them per mode later.
     */
    private void applyToolbarColors(int toolbarTextColor) {
        if (toolbarTextColor == -1) {
            int themeId = ThemeUtils.getThemeResId(this, R.attr.toolbar_theme);
            if (themeId != 0) {
                toolbarTextColor = ThemeUtils.getTextColor(ThemeUtils.getThemedContext(this, themeId));
                this.primaryColor = toolbarTextColor;
            }
        } else {
            this.primaryColor = toolbarTextColor;
        }
        this.secondaryColor = this.primaryColor;
        int themeId = ThemeUtils.getThemeResId(this, R.attr.toolbar_theme);
        if (themeId != 0) {
            this.secondaryColor = ThemeUtils.getInactiveColor(ThemeUtils.getThemedContext(this, themeId), this.primaryColor);
        }
        ImageView playImage = (ImageView) findViewById(R.id.play);
        if (playImage != null) {
            playImage.setColorFilter(this.primaryColor, PorterDuff.Mode.SRC_IN);
        }
        ImageView pauseImage = (ImageView) findViewById(R.id.pause);
        if (pauseImage != null) {
            pauseImage.setColorFilter(this.primaryColor, PorterDuff.Mode.SRC_IN);
        }
        TextView title = (TextView) findViewById(R.id.track_title);
        if (title != null) {
            title.setTextColor(this.primaryColor);
        }
        TextView currentTime = (TextView) findViewById(R.id.time_current);
        if (currentTime != null) {
            currentTime.setTextColor(this.primaryColor);
        }
        ImageView prevImage = (ImageView) findViewById(R.id.prev);
        if (prevImage != null) {
            prevImage.setColorFilter(this.primaryColor, PorterDuff.Mode.SRC_IN);
        }
        ImageView nextImage = (ImageView) findViewById(R.id.next);
        if (nextImage != null) {
            nextImage.setColorFilter(this.primaryColor, PorterDuff.Mode.SRC_IN);
        }
        ImageView switchButton = (ImageView) findViewById(R.id.indicator_shuffle);
        if (switchButton != null) {
            switchButton.setColorFilter(this.secondaryColor, PorterDuff.Mode.SRC_IN);
        }
        ImageView recordImage = (ImageView) findViewById(R.id.indicator_repeat);
        if (recordImage != null) {
            recordImage.setColorFilter(this.secondaryColor, PorterDuff.Mode.SRC_IN);
        }
        TextView totalTime = (TextView) findViewById(R.id.time_total);
        if (totalTime != null) {
            totalTime.setTextColor(this.primaryColor);
        }
    }

    /**
     * Checks, in this order, that external storage is mounted, that a playlist exists, that the
     * index gives an item, that it is not a live stream, and that a ringtone is only set on a
     * device with phone service. Each failure shows its own toast. On success it hands the item,
     * the playlist folder and the sound type to SetRingtoneService, whose result broadcasts reach
     * SetRingtoneReceiver.
     */
    private void setAsRingtoneOrSound(int index, int ringtoneType) {
        AudioItem selectedItem = null;
        if ("mounted".equals(Environment.getExternalStorageState())) {
            if (this.playlist != null) {
                if (this.playlist.isValidIndex(index)) {
                    selectedItem = this.playlist.getItem(index);
                }
                if (selectedItem != null) {
                    if (selectedItem.type.isLive()) {
                        Toast.makeText(this, getString(R.string.unable_to_set_live_stream, getRingtoneTypeName(ringtoneType)), Toast.LENGTH_LONG).show();
                        return;
                    } else if (!hasPhoneService() && ringtoneType == 1) {
                        Toast.makeText(this, R.string.unable_to_set_ringtone_on_wifi, Toast.LENGTH_LONG).show();
                        return;
                    } else {
                        Intent intent = new Intent(this, SetRingtoneService.class);
                        intent.putExtra("com.bribera.laguindia.populer.SetRingtoneService.AUDIO_ITEM", selectedItem);
                        intent.putExtra("com.bribera.laguindia.populer.SetRingtoneService.AUDIO_FOLDER", this.playlist.folder);
                        intent.putExtra("com.bribera.laguindia.populer.SetRingtoneService.RINGTONE_TYPE", ringtoneType);
                        startService(intent);
                        return;
                    }
                }
                Toast.makeText(this, R.string.error_could_not_get_selected_item, Toast.LENGTH_LONG).show();
                return;
            }
            Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
            return;
        }
        Toast.makeText(this, getString(R.string.unable_to_set_no_external_storage, getRingtoneTypeName(ringtoneType)), Toast.LENGTH_LONG).show();
    }

    private void setTotalTimeText(String timeText) {
        if (this.totalTimeView == null) {
            this.totalTimeView = (TextView) findViewById(R.id.time_total);
        }
        if (this.totalTimeView != null) {
            this.totalTimeView.setText(timeText);
        }
    }

    /**
     * Marks the row current locally, then, if the adapter yields an item and a service exists,
     * hands the playlist to the service and starts playback of that index with a started-service
     * intent. Without a service only the local index changes. The trackTitleView cache is dropped
     * so the next title update looks the view up again. recyclerView must already exist, as it
     * does after onCreate.
     */
    private void playTrackAt(int position) {
        if (this.playlist != null) {
            this.playlist.setCurrentIndex(position);
        }
        PlaylistAdapter adapter = (PlaylistAdapter) this.recyclerView.getAdapter();
        AudioItem item = adapter != null ? (AudioItem) adapter.getItem(position) : null;
        if (item != null && this.audioService != null) {
            this.audioService.setPlaylist(this.playlist);
            this.audioService.startPosition = 0;
            this.audioService.setAutoPlay(false);
            Intent intent = new Intent(this.audioService.getPlayAction(), null, this, this.audioService.getClass());
            intent.putExtra("com.bribera.laguindia.populer.extra.TRACK_INDEX", position);
            startService(intent);
            this.trackTitleView = null;
            // When the connection has dropped, the same PLAY intent is used to bind again;
            // onServiceConnected then refreshes the UI instead of the updatePlayerUi call below.
            if (!this.serviceBound) {
                this.serviceBindRequested = true;
                bindService(intent, this.audioConnection, Context.BIND_AUTO_CREATE);
                return;
            } else {
                updatePlayerUi();
            }
        }
    }

    private void setCurrentTimeText(String timeText) {
        if (this.currentTimeView == null) {
            this.currentTimeView = (TextView) findViewById(R.id.time_current);
        }
        if (this.currentTimeView != null) {
            this.currentTimeView.setText(timeText);
        }
    }

    private static String getEventName() {
        // Always yields "audio_event".
        return "Audio".toLowerCase() + "_event";
    }

    /**
     * Maps the sound types 1, 2 and 4 to their display names; any other value throws
     * IllegalArgumentException, so callers must pass only those three.
     */
    private String getRingtoneTypeName(int ringtoneType) {
        switch (ringtoneType) {
            case 1: {
                return getString(R.string.ringtone);
            }
            case 2: {
                return getString(R.string.notification_sound);
            }
            case 4: {
                return getString(R.string.alarm_sound);
            }
        }
        throw new IllegalArgumentException("Invalid type: " + ringtoneType);
    }

    /**
     * statusText is stored even when the view is missing, so the title survives recreation through
     * onSaveInstanceState.
     */
    private void setTrackTitleText(String title) {
        this.statusText = title;
        if (this.trackTitleView == null) {
            this.trackTitleView = (TextView) findViewById(R.id.track_title);
        }
        if (this.trackTitleView != null) {
            this.trackTitleView.setText(title);
        }
    }

    /**
     * Asks the playlist-manager service to rebuild the playlist from the four track arrays and to
     * save it afterwards. A bare playlist carrying the name, saved modes and owner class is placed
     * in the manager first. The refresh progress is shown until PLAYLIST_EXPANDED or an
     * ERROR_EXPANDING status hides it.
     */
    private void expandPlaylist() {
        int targetRes = R.array.Audio433943_track_files;
        int titlesRes = R.array.Audio433943_track_titles;
        int descriptionsRes = R.array.Audio433943_track_descriptions;
        int typesRes = R.array.Audio433943_track_types;
        Intent intent = new Intent("com.bribera.laguindia.populer.Audio433943.PlaylistManager.action.EXPAND", null, getApplicationContext(), Audio433943_PlaylistManager.class);
        Playlist.PlaylistExpander expander = new Playlist.PlaylistExpander(this);
        expander.name = "Audio433943/playlist_859450_245788_433943";
        expander.source = Playlist.PlaylistSource.AUTOMATIC;
        expander.shuffleMode = getSavedShuffleMode();
        expander.repeatMode = getSavedRepeatMode();
        expander.ownerClassName = getClass().getName();
        Audio433943_PlaylistManager.setCurrentPlaylist(expander.build());
        intent.putExtra("com.bribera.laguindia.populer.PlaylistManager.extra.FILES_RES_ID", targetRes);
        intent.putExtra("com.bribera.laguindia.populer.PlaylistManager.extra.TITLES_RES_ID", titlesRes);
        intent.putExtra("com.bribera.laguindia.populer.PlaylistManager.extra.DESCRIPTIONS_RES_ID", descriptionsRes);
        intent.putExtra("com.bribera.laguindia.populer.PlaylistManager.extra.TRACK_TYPES_RES_ID", typesRes);
        intent.putExtra("com.bribera.laguindia.populer.PlaylistManager.extra.FILENAME", "Audio433943_playlist.json");
        intent.putExtra("com.bribera.laguindia.populer.PlaylistManager.extra.SAVE_AFTER_EXPANDING", true);
        startService(intent);
        showRefreshItem();
    }

    /**
     * Creates the list adapter on first use, or swaps the playlist into the existing one. It then
     * scrolls to the row saved by savePlaylistPosition. The scroll index lives in the
     * activity-private preferences, not the shared file that holds shuffle and repeat modes.
     */
    private void refreshAdapter() {
        if (this.recyclerView != null) {
            if (this.recyclerView.getAdapter() == null) {
                this.recyclerView.setAdapter(new PlaylistAdapter(this, this, this, this.playlist, R.layout.audio_list_row_audio433943));
            } else {
                PlaylistAdapter adapter = (PlaylistAdapter) this.recyclerView.getAdapter();
                if (adapter != null) {
                    adapter.setPlaylist(this.playlist);
                }
            }
            SharedPreferences preferences = getPreferences(Context.MODE_PRIVATE);
            if (preferences != null) {
                int defaultPosition = preferences.getInt("listIndex", 0);
                if (this.layoutManager != null) {
                    this.layoutManager.scrollToPosition(defaultPosition);
                }
            }
            // Auto-play needs both a playlist and a connected service; otherwise the request stays
            // pending for onServiceConnected.
            if (this.playlist == null || this.audioService == null) {
                return;
            }
            // Auto-play fires only while the service is stopped, or is paused on a different
            // playlist. That way it never interrupts a track the user is already playing. The
            // request is consumed either way.
            if (this.autoPlayTrack >= 0) {
                boolean wasPlaying = this.playlist.isSamePlaylist(this.audioService.getPlaylist());
                // Example: service paused on another playlist, so wasPlaying is false and the
                // track starts; paused on this one, so nothing starts.
                if (this.audioService.isStopped() || (this.audioService.isPaused() && !wasPlaying)) {
                    playTrackAt(this.autoPlayTrack);
                }
                this.autoPlayTrack = -1;
                this.autoPlayPending = false;
            } else if (this.autoPlayPending) {
                boolean wasPlaying = this.playlist.isSamePlaylist(this.audioService.getPlaylist());
                if (this.audioService.isStopped() || (this.audioService.isPaused() && !wasPlaying)) {
                    playTrackAt(0);
                }
                this.autoPlayPending = false;
            }
        }
    }

    /**
     * Shared preferences file holding PLAYLIST_MODE and REPEAT_MODE, separate from the
     * activity-private preferences used for scroll and playback position.
     */
    private SharedPreferences getPreferences2() {
        return getSharedPreferences("com.bribera.laguindia.populer.AudioActivity", Context.MODE_PRIVATE);
    }

    /**
     * Reads REPEAT_MODE, defaulting to OFF when the key is absent; a stored name that is not a
     * constant makes valueOf throw IllegalArgumentException. Because valueOf never returns null,
     * the playlist and service fallbacks apply only when getPreferences2 returns null.
     */
    private Playlist.RepeatMode getSavedRepeatMode() {
        Playlist.RepeatMode mode = null;
        SharedPreferences preferences = getPreferences2();
        if (preferences != null) {
            mode = Playlist.RepeatMode.valueOf(preferences.getString("REPEAT_MODE", Playlist.RepeatMode.OFF.name()));
        }
        if (mode == null) {
            if (this.playlist != null) {
                return this.playlist.repeatMode;
            } else if (this.audioService != null) {
                return this.audioService.getRepeatMode();
            } else {
                mode = Playlist.RepeatMode.OFF;
            }
        }
        return mode;
    }

    /**
     * Reads PLAYLIST_MODE, defaulting to SEQUENTIAL when absent; an unknown stored name makes
     * valueOf throw. As with repeat, the later fallbacks apply only when getPreferences2 returns
     * null.
     */
    private Playlist.ShuffleMode getSavedShuffleMode() {
        Playlist.ShuffleMode mode = null;
        SharedPreferences preferences = getPreferences2();
        if (preferences != null) {
            mode = Playlist.ShuffleMode.valueOf(preferences.getString("PLAYLIST_MODE", Playlist.ShuffleMode.SEQUENTIAL.name()));
        }
        if (mode == null) {
            if (this.playlist != null) {
                return this.playlist.shuffleMode;
            } else if (this.audioService != null) {
                return this.audioService.getShuffleMode();
            } else {
                mode = Playlist.ShuffleMode.SEQUENTIAL;
            }
        }
        return mode;
    }

    /**
     * Saves the first fully visible row, or 0 when none is fully visible (-1), for refreshAdapter
     * to scroll back to. The playback state name and current track index of the playlist are saved
     * alongside it. It runs on every onPause and before a refresh.
     */
    private void savePlaylistPosition() {
        if (this.layoutManager != null) {
            int i = this.layoutManager.findFirstCompletelyVisibleItemPosition();
            if (i == -1) {
                i = 0;
            }
            SharedPreferences preferences = getPreferences(Context.MODE_PRIVATE);
            if (preferences != null) {
                SharedPreferences.Editor editor = preferences.edit();
                if (editor != null) {
                    editor.putInt("listIndex", i);
                    if (this.playlist != null) {
                        editor.putString("playerState", this.playlist.playbackState.name());
                        editor.putInt("currentTrack", this.playlist.getCurrentIndex());
                    }
                    editor.commit();
                }
            }
        }
    }

    /**
     * Gate for most UI updates: true only when the service exists, a playlist exists, and
     * isSamePlaylist matches the service's playlist.
     */
    private boolean isPlayingThisPlaylist() {
        if (this.audioService == null || this.playlist == null || !this.playlist.isSamePlaylist(this.audioService.getPlaylist())) {
            return false;
        }
        return true;
    }

    /**
     * The WRITE_SETTINGS check exists from API 23; earlier versions have no such check, so true is
     * returned.
     */
    private boolean canWriteSettings() {
        if (Build.VERSION.SDK_INT >= 23) {
            return Settings.System.canWrite(this);
        }
        return true;
    }

    /**
     * Phone type 0 is TelephonyManager.PHONE_TYPE_NONE, so only a device reporting no phone radio
     * gives false; a missing TelephonyManager counts as having phone service.
     */
    private boolean hasPhoneService() {
        TelephonyManager telephonyManager = (TelephonyManager) getSystemService("phone");
        if (telephonyManager == null || telephonyManager.getPhoneType() != 0) {
            return true;
        }
        return false;
    }

    /**
     * Expands the refresh item's action view when the menu exists; otherwise
     * startProgressWhenReady asks onCreateOptionsMenu to do it once the menu is built.
     */
    private void showRefreshItem() {
        boolean z = true;
        if (this.refreshMenuItem != null) {
            android.support.v4.view.MenuItemCompat.expandActionView(this.refreshMenuItem);
            z = false;
        }
        this.startProgressWhenReady = z;
    }

    /**
     * Collapses the refresh item if present and drops any deferred request, so a menu created
     * later does not show progress again.
     */
    private void hideRefreshItem() {
        if (this.refreshMenuItem != null) {
            android.support.v4.view.MenuItemCompat.collapseActionView(this.refreshMenuItem);
        }
        this.startProgressWhenReady = false;
    }

    /**
     * Rebuilds the control bar from the service. If the service is missing or playing another
     * playlist, everything resets to "0:00", a disabled bar and the no_track title. Otherwise,
     * when the track is prepared, bar maximum, position, both times and possibly the title come
     * from the service, and the once-a-second updater starts if playing.
     */
    private void updatePlayerUi() {
        this.seekBar = (SeekBar) findViewById(R.id.seekbar);
        if (this.seekBar != null) {
            if (this.audioService == null || !isPlayingThisPlaylist()) {
                this.seekBar.setEnabled(false);
                this.seekBar.setProgress(0);
                updatePlayPauseButtons(false);
                setCurrentTimeText("0:00");
                setTotalTimeText("0:00");
                setTrackTitleText(getString(R.string.no_track));
                resetTitleBlink();
                RecyclerView.Adapter adapter = this.recyclerView.getAdapter();
                if (adapter != null) {
                    adapter.notifyDataSetChanged();
                    return;
                }
                return;
            }
            this.seekBar.setEnabled(true);
            if (this.audioService.isPrepared()) {
                this.seekBar.setMax(this.audioService.getDuration());
                // The title is taken from the service only if no title is shown yet or the current
                // one is the no_track text, so a title set by a broadcast is not overwritten.
                if (this.trackTitleView == null || this.statusText == null || this.statusText.equals(getString(R.string.no_track))) {
                    setTrackTitleText(this.audioService.getNowPlayingText());
                }
                String text;
                int position = this.audioService.getPosition();
                if (position != -1) {
                    this.seekBar.setProgress(position);
                    text = TimeFormatter.format(position);
                } else {
                    this.seekBar.setProgress(0);
                    text = "0:00";
                }
                setCurrentTimeText(text);
                int duration = this.audioService.getDuration();
                if (duration != -1) {
                    text = TimeFormatter.format(duration);
                } else {
                    text = "0:00";
                }
                setTotalTimeText(text);
                if (this.audioService.isPlaying()) {
                    this.seekBar.postDelayed(this.progressUpdater, 1000L);
                }
            } else {
                this.seekBar.setProgress(0);
            }
            // The listener is attached on every call; a user drag seeks only while the service is
            // on this playlist, but the time label follows the drag in every case.
            this.seekBar.setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener() {
                @Override
                public void onProgressChanged(SeekBar seekBar, int progress, boolean fromUser) {
                    if (fromUser) {
                        if (audioService != null) {
                            if (isPlayingThisPlaylist()) {
                                audioService.seekTo(progress);
                            }
                            setCurrentTimeText(TimeFormatter.format(progress));
                        }
                    }
                }

                @Override
                public void onStartTrackingTouch(SeekBar seekBar) {
                }

                @Override
                public void onStopTrackingTouch(SeekBar seekBar) {
                }
            });
            updatePlayPauseButtons(this.audioService.isPlaying());
        }
    }

    /**
     * The manager service reads the playlist from setCurrentPlaylist, so it must be stored before
     * the SAVE intent is sent.
     */
    private void savePlaylist() {
        Intent intent = new Intent("com.bribera.laguindia.populer.Audio433943.PlaylistManager.action.SAVE", null, this, Audio433943_PlaylistManager.class);
        intent.putExtra("com.bribera.laguindia.populer.PlaylistManager.extra.FILENAME", "Audio433943_playlist.json");
        Audio433943_PlaylistManager.setCurrentPlaylist(this.playlist);
        startService(intent);
    }

    /**
     * Forces the time label visible after stopping the blink controller.
     */
    private void resetTitleBlink() {
        if (this.blinkHelper != null && this.currentTimeView != null) {
            this.blinkHelper.stop();
            this.currentTimeView.setVisibility(View.VISIBLE);
        }
    }

    @Override
    public void onItemClick(int position) {
        // Negative positions, such as a row with no adapter position, are ignored.
        if (position >= 0) {
            playTrackAt(position);
            String eventName = getEventName();
            String context = getActivityTitleForAnalytics();
        }
    }

    /**
     * Group ids name the action and item ids carry the row position, which onContextItemSelected
     * reads back. Track info is offered only for a non-null item, and ringtone only with phone
     * service.
     */
    @Override
    public void onCreateItemContextMenu(ContextMenu menu, int position) {
        if (this.playlist != null && this.playlist.isValidIndex(position)) {
            AudioItem item = this.playlist.getItem(position);
            if (item != null) {
                menu.setHeaderTitle(item.title);
                menu.add(6, position, 0, R.string.audio_context_menu_track_info);
            } else {
                menu.setHeaderTitle(R.string.audio_context_menu_title);
            }
            if (this.ringtoneMenuEnabled && hasPhoneService()) {
                menu.add(1, position, 0, R.string.audio_context_menu_ringtone);
            }
            if (this.notificationMenuEnabled) {
                menu.add(2, position, 0, R.string.audio_context_menu_notification_sound);
            }
            if (this.alarmMenuEnabled) {
                menu.add(3, position, 0, R.string.audio_context_menu_alarm_sound);
            }
            if (this.shareMenuEnabled) {
                menu.add(4, position, 0, R.string.audio_context_menu_share);
            }
        }
    }

    @Override
    protected String getActivityTitleForAnalytics() {
        return getString(R.string.Audio433943_activity_title);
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
    public String[] getParentClassNamesArray() {
        return getResources().getStringArray(R.array.activity_000_classes);
    }

    @Override
    protected boolean isDetailActivity() {
        return false;
    }

    @Override
    protected boolean isParentReachable() {
        return sharedHelper.isReachable(this, "material");
    }

    @Override
    protected boolean isToolbarEnabled() {
        return true;
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        // Request 50 comes from the write-settings screen opened by
        // requestWriteSettingsPermission. If access is now granted and a request is pending, the
        // chain continues with the storage permission; otherwise the pending values are dropped.
        if (requestCode == 50) {
            if (canWriteSettings()) {
                if (!(this.pendingPermissionRequest == -1 || this.pendingPermissionResult == -1)) {
                    requestRingtonePermission(this.pendingPermissionRequest, this.pendingPermissionResult);
                }
            } else {
                this.pendingPermissionRequest = -1;
                this.pendingPermissionResult = -1;
            }
        }
        super.onActivityResult(requestCode, resultCode, data);
    }

    @Override
    public void onBackPressed() {
        super.onBackPressed();
    }

    /**
     * Control-bar clicks. Play hands the playlist to the service and starts it at the playlist's
     * current index, or 0 without a playlist. Pause and stop send their service actions. Prev and
     * next go through the service only while it plays this playlist; otherwise they just move the
     * local current row and redraw the list.
     */
    @Override
    public void onClick(View view) {
        if (view != null) {
            if (view.getId() == R.id.play) {
                if (this.audioService != null) {
                    this.audioService.setPlaylist(this.playlist);
                    this.audioService.startPosition = 0;
                    Intent intent = new Intent(this.audioService.getPlayAction(), null, this, this.audioService.getClass());
                    intent.putExtra("com.bribera.laguindia.populer.extra.TRACK_INDEX", this.playlist != null ? this.playlist.getCurrentIndex() : 0);
                    intent.putExtra("com.bribera.laguindia.populer.extra.PLAYER_TYPE", 0);
                    startService(intent);
                    String eventName = getEventName();
                    String context = getActivityTitleForAnalytics();
                }
            } else if (view.getId() == R.id.pause) {
                if (this.audioService != null) {
                    startService(new Intent(this.audioService.getPauseAction(), null, this, this.audioService.getClass()));
                }
            } else if (view.getId() == R.id.stop) {
                if (this.audioService != null) {
                    startService(new Intent(this.audioService.getStopAction(), null, this, this.audioService.getClass()));
                }
            } else if (view.getId() == R.id.prev) {
                if (isPlayingThisPlaylist()) {
                    startService(new Intent(this.audioService.getPreviousAction(), null, this, this.audioService.getClass()));
                } else if (this.playlist != null) {
                    this.playlist.previous();
                    RecyclerView.Adapter adapter = this.recyclerView.getAdapter();
                    if (adapter != null) {
                        adapter.notifyDataSetChanged();
                    }
                } else {
                    Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
                }
            } else if (view.getId() == R.id.next) {
                if (isPlayingThisPlaylist()) {
                    startService(new Intent(this.audioService.getNextAction(), null, this, this.audioService.getClass()));
                } else if (this.playlist != null) {
                    this.playlist.advance(Playlist.AdvanceReason.MANUAL);
                    RecyclerView.Adapter adapter = this.recyclerView.getAdapter();
                    if (adapter != null) {
                        adapter.notifyDataSetChanged();
                    }
                } else {
                    Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
                }
            } else if (view.getId() == R.id.indicator_shuffle) {
                // The toggle reads the saved preference, not the playlist field, so it flips
                // whatever the user last chose.
                if (getSavedShuffleMode() == Playlist.ShuffleMode.SEQUENTIAL) {
                    setShuffleMode(Playlist.ShuffleMode.SHUFFLE, getString(R.string.audio_shuffle_is_on));
                } else {
                    setShuffleMode(Playlist.ShuffleMode.SEQUENTIAL, getString(R.string.audio_shuffle_is_off));
                }
            } else if (view.getId() == R.id.indicator_repeat) {
                // Repeat cycles OFF to ONE_TRACK to ALL_TRACKS and back to OFF, with a toast for
                // each step.
                switch (getSavedRepeatMode()) {
                    case OFF: {
                        setRepeatMode(Playlist.RepeatMode.ONE_TRACK, getString(R.string.repeating_current_song));
                        return;
                    }
                    case ONE_TRACK: {
                        setRepeatMode(Playlist.RepeatMode.ALL_TRACKS, getString(R.string.repeating_all_songs));
                        return;
                    }
                    case ALL_TRACKS: {
                        setRepeatMode(Playlist.RepeatMode.OFF, getString(R.string.repeat_is_off));
                        return;
                    }
                    default: {
                        return;
                    }
                }
            }
        }
    }

    /**
     * The group id picks the action for the row at the item id. Groups 1 to 3 start the ringtone
     * chain, with write settings first when that access is missing. Group 4 shares, 6 shows track
     * info, 11 to 13 download, download-only or cancel, 14 and 15 play. Groups 16 and 17 pause or
     * stop the service's current row, 18 restarts it, and 19 deletes the cached file.
     */
    @Override
    public boolean onContextItemSelected(MenuItem item) {
        int index = item.getItemId();
        // Item id -1 is not a track row, so it goes to the superclass. For track rows the item id
        // is the position set in onCreateItemContextMenu.
        if (index == -1) {
            return super.onContextItemSelected(item);
        }
        AudioItem audioItem;
        switch (item.getGroupId()) {
            default: {
                return super.onContextItemSelected(item);
            }
            case 1: {
                if (this.ringtoneMenuEnabled) {
                    if (canWriteSettings()) {
                        requestRingtonePermission(1, index);
                    } else {
                        requestWriteSettingsPermission(1, index);
                    }
                }
                return true;
            }
            case 2: {
                if (this.notificationMenuEnabled) {
                    if (canWriteSettings()) {
                        requestRingtonePermission(2, index);
                    } else {
                        requestWriteSettingsPermission(2, index);
                    }
                }
                return true;
            }
            case 3: {
                if (this.alarmMenuEnabled) {
                    if (canWriteSettings()) {
                        requestRingtonePermission(3, index);
                    } else {
                        requestWriteSettingsPermission(3, index);
                    }
                }
                return true;
            }
            case 4: {
                if (this.shareMenuEnabled) {
                    Intent intent;
                    if (this.playlist != null) {
                        audioItem = this.playlist.getItem(index);
                        if (audioItem != null) {
                            // Share text is the item's built title; an item with no title and no
                            // uri falls back to the app name.
                            String body = buildTrackTitle(audioItem);
                            if (body.length() == 0) {
                                body = getString(R.string.listening_to, AppInfo.getAppName(this, this.listeningToColor));
                            }
                            intent = new Intent("android.intent.action.SEND");
                            intent.setType("text/plain");
                            intent.putExtra("android.intent.extra.TEXT", body);
                        } else {
                            intent = null;
                            Toast.makeText(this, R.string.error_could_not_get_selected_item, Toast.LENGTH_LONG).show();
                        }
                    } else {
                        intent = null;
                        Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
                    }
                    if (intent != null) {
                        startActivity(intent);
                    }
                }
                return true;
            }
            case 6: {
                if (this.playlist != null) {
                    audioItem = this.playlist.getItem(index);
                    if (audioItem != null) {
                        audioItem.type.isLive();
                        // Setting pendingItem before showDialog(3) is required: onPrepareDialog
                        // reads it to choose and start the metadata fetch.
                        this.pendingItem = audioItem;
                        showDialog(3);
                    }
                }
                return true;
            }
            case 11: {
                if (this.playlist != null) {
                    audioItem = this.playlist.getItem(index);
                    if (audioItem != null && audioItem.isCacheable() && !audioItem.type.isLive()) {
                        // Builds a deferred PLAY request for the cache service to fire after
                        // downloading, carrying the row index, the playlist id, the manager's
                        // action prefix, the title, and a deferred playlist LOAD. Each
                        // PendingIntent gets its own request code from RequestCodes.next().
                        int requestCode = RequestCodes.next();
                        Playlist playlist = this.playlist;
                        String title = audioItem.title;
                        Intent playIntent = new Intent("com.bribera.laguindia.populer.audio.action.PLAY", null, this, AudioService.class);
                        playIntent.putExtra("com.bribera.laguindia.populer.extra.TRACK_INDEX", index);
                        playIntent.putExtra("com.bribera.laguindia.populer.extra.PLAYER_TYPE", 0);
                        if (playlist != null) {
                            playIntent.putExtra("com.bribera.laguindia.populer.extra.PLAYLIST_ID", playlist.id);
                        }
                        playIntent.putExtra("com.bribera.laguindia.populer.extra.PLAYLIST_MANAGER_PREFIX", Audio433943_PlaylistManager.getActionPrefix());
                        if (title != null && !title.isEmpty()) {
                            playIntent.putExtra("com.bribera.laguindia.populer.extra.TITLE", title);
                        }
                        Intent playlistLoadIntent = Audio433943_PlaylistManager.createLoadIntent(this, "Audio433943_playlist.json");
                        playIntent.putExtra("com.bribera.laguindia.populer.extra.PLAYLIST_LOAD_INTENT", PendingIntent.getService(this, RequestCodes.next(), playlistLoadIntent, 0));
                        PendingIntent autoPlayIntent = PendingIntent.getService(this, requestCode, playIntent, 0);
                        if (autoPlayIntent == null) {
                            Toast.makeText(this, R.string.error_unable_to_start_audio_service, Toast.LENGTH_LONG).show();
                            return true;
                        }
                        // With the cache service connected the download starts directly; otherwise
                        // a DOWNLOAD intent starts the service with auto-play and the deferred
                        // PLAY request as extras.
                        if (this.audioCacheService != null) {
                            this.audioCacheService.startDownload(audioItem.uri, false, true, autoPlayIntent);
                        } else {
                            Intent serviceIntent = new Intent("com.bribera.laguindia.populer.AudioCache.action.DOWNLOAD", null, getApplicationContext(), AudioCacheService.class);
                            serviceIntent.putExtra("com.bribera.laguindia.populer.extra.FROM_URI", audioItem.uri);
                            serviceIntent.putExtra("com.bribera.laguindia.populer.extra.AUTOPLAY", true);
                            serviceIntent.putExtra("com.bribera.laguindia.populer.extra.AUTOPLAY_INTENT", autoPlayIntent);
                            startService(serviceIntent);
                        }
                        break;
                    }
                }
                return true;
            }
            case 12: {
                if (this.playlist != null) {
                    audioItem = this.playlist.getItem(index);
                    if (audioItem != null && audioItem.isCacheable() && !audioItem.type.isLive()) {
                        // Downloads without auto-play, either directly on the connected service or
                        // through a started-service intent with AUTOPLAY false.
                        if (this.audioCacheService != null) {
                            this.audioCacheService.download(audioItem.uri);
                        } else {
                            Intent downloadIntent = new Intent("com.bribera.laguindia.populer.AudioCache.action.DOWNLOAD", null, getApplicationContext(), AudioCacheService.class);
                            downloadIntent.putExtra("com.bribera.laguindia.populer.extra.FROM_URI", audioItem.uri);
                            downloadIntent.putExtra("com.bribera.laguindia.populer.extra.AUTOPLAY", false);
                            startService(downloadIntent);
                        }
                    }
                }
                return true;
            }
            case 13: {
                if (this.playlist != null && this.audioCacheService != null) {
                    audioItem = this.playlist.getItem(index);
                    if (audioItem != null) {
                        this.audioCacheService.cancelDownload(audioItem.uri);
                    }
                }
                return true;
            }
            case 14:
            case 15: {
                playTrackAt(index);
                break;
            }
            case 16: {
                // Pause and stop act only when this row is the current track of the playlist the
                // service is playing; other rows are ignored.
                if (this.audioService != null && this.playlist != null
                        && this.playlist.isSamePlaylist(this.audioService.getPlaylist()) && this.playlist.isCurrentIndex(index)) {
                    this.audioService.startPosition = 0;
                    this.audioService.setAutoPlay(false);
                    Intent pauseIntent = new Intent(this.audioService.getPauseAction(), null, this, this.audioService.getClass());
                    startService(pauseIntent);
                }
                return true;
            }
            case 17: {
                if (this.audioService != null && this.playlist != null
                        && this.playlist.isSamePlaylist(this.audioService.getPlaylist()) && this.playlist.isCurrentIndex(index)) {
                    this.audioService.startPosition = 0;
                    this.audioService.setAutoPlay(false);
                    Intent stopIntent = new Intent(this.audioService.getStopAction(), null, this, this.audioService.getClass());
                    startService(stopIntent);
                }
                return true;
            }
            case 18: {
                if (this.audioService != null && this.playlist != null) {
                    boolean changed = false;
                    // For the current track, playback seeks to 0 and the row's download progress
                    // resets; for any other row only the progress resets, which needs the cache
                    // service. Rows are redrawn only if something changed.
                    if (this.playlist.isSamePlaylist(this.audioService.getPlaylist()) && this.playlist.isCurrentIndex(index)) {
                        this.audioService.startPosition = 0;
                        this.audioService.setAutoPlay(false);
                        this.audioService.seekTo(0);
                        if (this.audioCacheService != null) {
                            this.audioCacheService.setDownloadProgress(this.playlist.uriAt(index), 0);
                        }
                        changed = true;
                    } else if (this.audioCacheService != null) {
                        this.audioCacheService.setDownloadProgress(this.playlist.uriAt(index), 0);
                        changed = true;
                    }
                    if (changed) {
                        RecyclerView.Adapter adapter = this.recyclerView.getAdapter();
                        if (adapter != null) {
                            adapter.notifyDataSetChanged();
                        }
                    }
                }
                return true;
            }
            case 19: {
                if (this.playlist != null) {
                    audioItem = this.playlist.getItem(index);
                    if (audioItem != null) {
                        if (this.audioCacheService != null) {
                            this.audioCacheService.deleteCached(audioItem.uri);
                        } else {
                            Intent intent2 = new Intent("com.bribera.laguindia.populer.AudioCache.action.DELETE", null, getApplicationContext(), AudioCacheService.class);
                            intent2.putExtra("com.bribera.laguindia.populer.extra.FROM_URI", audioItem.uri);
                            startService(intent2);
                        }
                    }
                }
                return true;
            }
        }
        String eventName = getEventName();
        String context = getActivityTitleForAnalytics();
        return true;
    }

    /**
     * Sets up the layout, then restores the saved instance state, then obtains the playlist. A
     * fresh launch reads the AutoPlayTrack extra, while recreation skips it so a rotation does not
     * replay. If the manager is not already loading, an expandable playlist is loaded through it
     * and any other is built straight from resources. If it is loading, only the flags and refresh
     * progress are restored.
     */
    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        this.broadcastManager = LocalBroadcastManager.getInstance(this);
        setToolbarTitle(R.string.Audio433943_activity_title);
        ViewStub musicControls = (ViewStub) findViewById(R.id.music_controls);
        if (musicControls != null) {
            musicControls.setLayoutResource(R.layout.music_controls);
            // -1 is View.NO_ID, so the inflated controls keep the id given in their own layout.
            musicControls.setInflatedId(-1);
            if (musicControls.inflate() == null) {
                musicControls.setVisibility(View.GONE);
            }
        }
        if (this.playButton == null) {
            this.playButton = (ImageButton) findViewById(R.id.play);
        }
        if (this.playButton != null) {
            this.playButton.setOnClickListener(this);
        }
        if (this.pauseButton == null) {
            this.pauseButton = (ImageButton) findViewById(R.id.pause);
        }
        if (this.pauseButton != null) {
            this.pauseButton.setOnClickListener(this);
        }
        ImageButton prevButton = (ImageButton) findViewById(R.id.prev);
        if (prevButton != null) {
            prevButton.setOnClickListener(this);
        }
        ImageButton nextButton = (ImageButton) findViewById(R.id.next);
        if (nextButton != null) {
            nextButton.setOnClickListener(this);
        }
        ImageButton shuffleButton = (ImageButton) findViewById(R.id.indicator_shuffle);
        if (shuffleButton != null) {
            shuffleButton.setOnClickListener(this);
        }
        ImageButton repeatButton = (ImageButton) findViewById(R.id.indicator_repeat);
        if (repeatButton != null) {
            repeatButton.setOnClickListener(this);
        }
        this.recyclerView = (RecyclerView) findViewById(R.id.recycler);
        // recyclerView is used without null checks elsewhere, so the layout must contain
        // R.id.recycler.
        this.recyclerView.setHasFixedSize(true);
        this.layoutManager = new LinearLayoutManager(this);
        this.recyclerView.setLayoutManager(this.layoutManager);
        if (this.listeningToColor == -1) {
            this.listeningToColor = AppInfo.getAppNameId(this);
        }
        boolean gettingTrackInfo = false;
        if (savedInstanceState != null) {
            this.showingTrackInfo = savedInstanceState.getBoolean("ShowingTrackInfo");
            gettingTrackInfo = this.showingTrackInfo;
            this.lastBadHtml = savedInstanceState.getString("LastBad7Html");
            this.pendingItem = (AudioItem) savedInstanceState.getParcelable("GettingTrackInfo");
            if (this.pendingItem != null) {
                gettingTrackInfo = true;
            }
            this.trackInfoTitle = savedInstanceState.getString("TrackInfoTitle");
            this.trackInfoAlbum = savedInstanceState.getString("TrackInfoAlbum");
            this.trackInfoArtist = savedInstanceState.getString("TrackInfoArtist");
            this.trackInfoYear = savedInstanceState.getString("TrackInfoYear");
            this.trackInfoShoutcast = savedInstanceState.getString("TrackInfoShoutcast");
            this.trackInfoDescription = savedInstanceState.getString("TrackInfoDescription");
            this.trackInfoScrollY = savedInstanceState.getInt("TrackInfoScrollY", 0);
            this.statusText = savedInstanceState.getString("StatusText");
            if (this.statusText != null) {
                setTrackTitleText(this.statusText);
            }
            this.startProgressWhenReady = savedInstanceState.getBoolean("StartProgressWhenActionReady");
            this.needRefreshAction = savedInstanceState.getBoolean("NeedRefreshAction");
            this.playlistExpandable = savedInstanceState.getBoolean("PlaylistIsExpandable");
        }
        Intent startupIntent = getIntent();
        if (startupIntent != null && savedInstanceState == null) {
            this.autoPlayTrack = startupIntent.getIntExtra("AutoPlayTrack", -1);
            startupIntent.getBooleanExtra("fromNotification", false);
        }
        this.autoPlayPending = false;
        if (!Audio433943_PlaylistManager.isLoading(this)) {
            this.playlistExpandable = Playlist.isExpandable(this, R.array.Audio433943_track_types, R.array.Audio433943_track_files);
            if (this.playlistExpandable) {
                this.needRefreshAction = true;
                // A saved copy up to 86400000 ms (24 hours) old is accepted. When the track-info
                // dialog is shown or being fetched, 0 is passed instead.
                long maxAgeMilliseconds = (!this.showingTrackInfo && !gettingTrackInfo) ? 86400000L : 0L;
                loadPlaylist(maxAgeMilliseconds);
            } else {
                Playlist.PlaylistExpander expander = new Playlist.PlaylistExpander(this);
                expander.name = "Audio433943/playlist_859450_245788_433943";
                Playlist.PlaylistExpander withResources = expander.withResources(this, R.array.Audio433943_track_files, R.array.Audio433943_track_titles, R.array.Audio433943_track_descriptions, R.array.Audio433943_track_types);
                withResources.source = Playlist.PlaylistSource.AUTOMATIC;
                withResources.shuffleMode = getSavedShuffleMode();
                withResources.repeatMode = getSavedRepeatMode();
                withResources.ownerClassName = getClass().getName();
                this.playlist = withResources.build();
                refreshAdapter();
            }
        } else {
            if (savedInstanceState == null) {
                this.playlistExpandable = Playlist.isExpandable(this, R.array.Audio433943_track_types, R.array.Audio433943_track_files);
                this.needRefreshAction = this.playlistExpandable;
            }
            if (Audio433943_PlaylistManager.isExpanding(this)) {
                showRefreshItem();
            }
        }
        // Stream 3 is AudioManager.STREAM_MUSIC, so the volume keys change media volume on this
        // screen.
        setVolumeControlStream(3);
        AdLoader.load(this, (LinearLayout) findViewById(R.id.contentAdLayout));
        Display display = ((WindowManager) getSystemService(Context.WINDOW_SERVICE)).getDefaultDisplay();
        if (display != null) {
            this.lastRotation = display.getRotation();
        }
        // -1 asks applyToolbarColors to take colours from the toolbar theme; onToolbarSwatchReady
        // may recolour later.
        applyToolbarColors(-1);
    }

    /**
     * Dialog 2 is the track-info dialog, whose view is kept so onPrepareDialog can fill it;
     * closing it by OK or cancel clears showingTrackInfo. Dialog 3 is the indeterminate progress
     * dialog; cancelling it stops the fetch and removes the dialog so a later request rebuilds it.
     */
    @Override
    protected Dialog onCreateDialog(int id) {
        switch (id) {
            case 2: {
                this.trackInfoView = LayoutInflater.from(this).inflate(R.layout.audio_track_info, null);
                return new android.support.v7.app.AlertDialog.Builder(this).setTitle(R.string.track_info_dialog_title).setView(this.trackInfoView).setPositiveButton(android.R.string.ok, new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        Audio433943.this.showingTrackInfo = false;
                    }
                }).setOnCancelListener(new DialogInterface.OnCancelListener() {
                    @Override
                    public void onCancel(DialogInterface dialog) {
                        Audio433943.this.showingTrackInfo = false;
                    }
                }).create();
            }
            case 3: {
                ProgressDialog progressDialog = new ProgressDialog(this);
                progressDialog.setMessage(getString(R.string.getting_track_info));
                progressDialog.setIndeterminate(true);
                progressDialog.setOnCancelListener(new DialogInterface.OnCancelListener() {
                    @Override
                    public void onCancel(DialogInterface dialog) {
                        if (Audio433943.this.infoTask != null) {
                            Audio433943.this.infoTask.cancel(true);
                            Audio433943.this.infoTask = null;
                            Audio433943.this.pendingItem = null;
                            Audio433943.this.removeDialog(3);
                        }
                    }
                });
                return progressDialog;
            }
            default: {
                return super.onCreateDialog(id);
            }
        }
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        MenuInflater inflater = getMenuInflater();
        inflater.inflate(R.menu.audio_list_options_menu, menu);
        if (this.shareOptionEnabled) {
            MenuItem shareAction = menu.findItem(R.id.share);
            if (shareAction != null) {
                // 2 is MenuItem.SHOW_AS_ACTION_ALWAYS, keeping share on the toolbar with its share
                // icon.
                shareAction.setShowAsAction(2);
                if (shareAction != null) {
                    shareAction.setShowAsAction(2);
                    shareAction.setIcon(R.drawable.ic_share_black_24dp);
                }
            }
        } else {
            menu.removeItem(R.id.share);
        }
        // The refresh item is kept only for manager-loaded playlists; a refresh started before the
        // menu existed expands it now.
        if (this.needRefreshAction) {
            this.refreshMenuItem = menu.findItem(R.id.refresh);
            if (this.startProgressWhenReady) {
                showRefreshItem();
            }
        } else {
            this.refreshMenuItem = null;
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
        // Cancelling here stops a running metadata fetch once the activity is gone; audioService
        // is dropped as well.
        if (this.infoTask != null) {
            this.infoTask.cancel(true);
            this.infoTask = null;
        }
        this.pendingItem = null;
        this.audioService = null;
        super.onDestroy();
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        // z marks the item as handled here; unhandled items, including shuffle choices and repeat
        // choices made without a playlist, are passed on to the superclass.
        boolean z = false;
        switch (item.getItemId()) {
            case R.id.shuffle_mode_on: {
                setShuffleMode(Playlist.ShuffleMode.SHUFFLE, null);
                break;
            }
            case R.id.shuffle_mode_off: {
                setShuffleMode(Playlist.ShuffleMode.SEQUENTIAL, null);
                break;
            }
            case R.id.repeat_mode_off: {
                if (this.playlist != null) {
                    z = true;
                    setRepeatMode(Playlist.RepeatMode.OFF, null);
                    break;
                }
                break;
            }
            case R.id.repeat_mode_single: {
                if (this.playlist != null) {
                    z = true;
                    setRepeatMode(Playlist.RepeatMode.ONE_TRACK, null);
                    break;
                }
                break;
            }
            case R.id.repeat_mode_all: {
                if (this.playlist != null) {
                    z = true;
                    setRepeatMode(Playlist.RepeatMode.ALL_TRACKS, null);
                    break;
                }
                break;
            }
            case R.id.refresh: {
                z = true;
                // The scroll position is saved before expanding so refreshAdapter can restore it
                // when the rebuilt list arrives.
                savePlaylistPosition();
                expandPlaylist();
                String eventName = getEventName();
                String context = getActivityTitleForAnalytics();
                break;
            }
            case R.id.stop: {
                if (this.audioService != null) {
                    startService(new Intent(this.audioService.getStopAction(), null, this, this.audioService.getClass()));
                }
                z = true;
                break;
            }
            case R.id.goto_current_track: {
                z = true;
                // The list scrolls to the playing track; without one, a toast says so.
                if (isPlayingThisPlaylist() && !this.audioService.isStopped() && this.playlist.getCurrentIndex() != -1) {
                    this.layoutManager.scrollToPositionWithOffset(this.playlist.getCurrentIndex(), 0);
                } else {
                    Toast.makeText(this, R.string.no_current_track, Toast.LENGTH_LONG).show();
                }
                break;
            }
            case R.id.share: {
                String title = "";
                // With no prepared service, the share text is built from the playlist's current
                // item. Otherwise it comes from the service's now-playing text, ignoring the
                // no_track placeholder, plus the uri for web links. An empty result falls back to
                // the app name.
                if (this.audioService == null || !this.audioService.isPrepared()) {
                    if (this.playlist != null && this.playlist.getCurrentIndex() != -1) {
                        title = buildTrackTitle(this.playlist.getCurrentItem());
                    }
                } else {
                    String trackTitle = this.audioService.getNowPlayingText();
                    if (trackTitle != null && trackTitle.length() > 0 && !trackTitle.equals(getString(R.string.no_track))) {
                        title = getString(R.string.listening_to, trackTitle);
                    }
                    AudioItem item2 = this.audioService.getCurrentItem();
                    if (item2 != null && item2.isWebLink()) {
                        if (title.length() > 0) {
                            title = title + " ";
                        }
                        title = title + item2.uri;
                    }
                }
                if (title.length() == 0) {
                    title = getString(R.string.listening_to, AppInfo.getAppName(this, this.listeningToColor));
                }
                Intent intent = new Intent("android.intent.action.SEND");
                intent.setType("text/plain");
                intent.putExtra("android.intent.extra.TEXT", title);
                startActivity(intent);
                z = true;
                break;
            }
        }
        if (!z) {
            if (super.onOptionsItemSelected(item)) {
                return true;
            }
            return false;
        }
        return true;
    }

    /**
     * Scroll position and playback state are saved on every pause, not only when leaving the
     * screen.
     */
    @Override
    protected void onPause() {
        super.onPause();
        savePlaylistPosition();
        this.retainedInstance = false;
    }

    /**
     * For dialog 2, each optional section is shown with its heading and divider only if its text
     * is non-empty, and the description's scroll offset is reapplied after layout through post.
     * For dialog 3, the fetch starts here, chosen by item kind: live streams, bundled assets or
     * other streams each use their own task.
     */
    @Override
    protected void onPrepareDialog(int id, Dialog dialog) {
        View child;
        View heading;
        View line;
        TextView textView;
        super.onPrepareDialog(id, dialog);
        if (id == 2) {
            if (this.showingTrackInfo && this.trackInfoView != null) {
                TextView textView2 = (TextView) this.trackInfoView.findViewById(R.id.title_text);
                if (textView2 != null) {
                    String text;
                    if (this.trackInfoTitle == null || this.trackInfoTitle.length() <= 0) {
                        text = getString(R.string.track_has_no_title);
                    } else {
                        text = this.trackInfoTitle;
                    }
                    textView2.setText(text);
                }
                final ScrollView scrollView;
                if (this.trackInfoArtist == null || this.trackInfoArtist.length() <= 0) {
                    child = this.trackInfoView.findViewById(R.id.artist_heading);
                    if (child != null) {
                        child.setVisibility(View.GONE);
                    }
                    child = this.trackInfoView.findViewById(R.id.artist_line);
                    if (child != null) {
                        child.setVisibility(View.GONE);
                    }
                    textView = (TextView) this.trackInfoView.findViewById(R.id.artist_text);
                    if (textView != null) {
                        textView.setVisibility(View.GONE);
                    }
                } else {
                    heading = this.trackInfoView.findViewById(R.id.artist_heading);
                    if (heading != null) {
                        heading.setVisibility(View.VISIBLE);
                    }
                    line = this.trackInfoView.findViewById(R.id.artist_line);
                    if (line != null) {
                        line.setVisibility(View.VISIBLE);
                    }
                    TextView valueView = (TextView) this.trackInfoView.findViewById(R.id.artist_text);
                    if (valueView != null) {
                        valueView.setText(this.trackInfoArtist);
                        valueView.setVisibility(View.VISIBLE);
                    }
                }
                if (this.trackInfoAlbum == null || this.trackInfoAlbum.length() <= 0) {
                    child = this.trackInfoView.findViewById(R.id.album_heading);
                    if (child != null) {
                        child.setVisibility(View.GONE);
                    }
                    child = this.trackInfoView.findViewById(R.id.album_line);
                    if (child != null) {
                        child.setVisibility(View.GONE);
                    }
                    textView = (TextView) this.trackInfoView.findViewById(R.id.album_text);
                    if (textView != null) {
                        textView.setVisibility(View.GONE);
                    }
                } else {
                    heading = this.trackInfoView.findViewById(R.id.album_heading);
                    if (heading != null) {
                        heading.setVisibility(View.VISIBLE);
                    }
                    line = this.trackInfoView.findViewById(R.id.album_line);
                    if (line != null) {
                        line.setVisibility(View.VISIBLE);
                    }
                    TextView albumValueView = (TextView) this.trackInfoView.findViewById(R.id.album_text);
                    if (albumValueView != null) {
                        albumValueView.setText(this.trackInfoAlbum);
                        albumValueView.setVisibility(View.VISIBLE);
                    }
                }
                if (this.trackInfoYear == null || this.trackInfoYear.length() <= 0) {
                    child = this.trackInfoView.findViewById(R.id.year_heading);
                    if (child != null) {
                        child.setVisibility(View.GONE);
                    }
                    child = this.trackInfoView.findViewById(R.id.year_line);
                    if (child != null) {
                        child.setVisibility(View.GONE);
                    }
                    textView = (TextView) this.trackInfoView.findViewById(R.id.year_text);
                    if (textView != null) {
                        textView.setVisibility(View.GONE);
                    }
                } else {
                    heading = this.trackInfoView.findViewById(R.id.year_heading);
                    if (heading != null) {
                        heading.setVisibility(View.VISIBLE);
                    }
                    line = this.trackInfoView.findViewById(R.id.year_line);
                    if (line != null) {
                        line.setVisibility(View.VISIBLE);
                    }
                    TextView yearValueView = (TextView) this.trackInfoView.findViewById(R.id.year_text);
                    if (yearValueView != null) {
                        yearValueView.setText(this.trackInfoYear);
                        yearValueView.setVisibility(View.VISIBLE);
                    }
                }
                if (this.trackInfoShoutcast == null || this.trackInfoShoutcast.length() <= 0) {
                    child = this.trackInfoView.findViewById(R.id.shoutcast_heading);
                    if (child != null) {
                        child.setVisibility(View.GONE);
                    }
                    child = this.trackInfoView.findViewById(R.id.shoutcast_line);
                    if (child != null) {
                        child.setVisibility(View.GONE);
                    }
                    textView = (TextView) this.trackInfoView.findViewById(R.id.shoutcast_text);
                    if (textView != null) {
                        textView.setVisibility(View.GONE);
                    }
                } else {
                    heading = this.trackInfoView.findViewById(R.id.shoutcast_heading);
                    if (heading != null) {
                        heading.setVisibility(View.VISIBLE);
                    }
                    line = this.trackInfoView.findViewById(R.id.shoutcast_line);
                    if (line != null) {
                        line.setVisibility(View.VISIBLE);
                    }
                    TextView shoutcastValueView = (TextView) this.trackInfoView.findViewById(R.id.shoutcast_text);
                    if (shoutcastValueView != null) {
                        shoutcastValueView.setText(this.trackInfoShoutcast);
                        shoutcastValueView.setVisibility(View.VISIBLE);
                    }
                }
                if (this.trackInfoDescription == null || this.trackInfoDescription.length() <= 0) {
                    child = this.trackInfoView.findViewById(R.id.description_heading);
                    if (child != null) {
                        child.setVisibility(View.GONE);
                    }
                    child = this.trackInfoView.findViewById(R.id.description_line);
                    if (child != null) {
                        child.setVisibility(View.GONE);
                    }
                    textView = (TextView) this.trackInfoView.findViewById(R.id.description_text);
                    if (textView != null) {
                        textView.setVisibility(View.GONE);
                    }
                    return;
                }
                heading = this.trackInfoView.findViewById(R.id.description_heading);
                if (heading != null) {
                    heading.setVisibility(View.VISIBLE);
                }
                line = this.trackInfoView.findViewById(R.id.description_line);
                if (line != null) {
                    line.setVisibility(View.VISIBLE);
                }
                TextView descriptionValueView = (TextView) this.trackInfoView.findViewById(R.id.description_text);
                if (descriptionValueView != null) {
                    descriptionValueView.setText(this.trackInfoDescription);
                    descriptionValueView.setVisibility(View.VISIBLE);
                    scrollView = (ScrollView) this.trackInfoView.findViewById(R.id.scrollview);
                    if (scrollView != null) {
                        scrollView.post(new Runnable() {
                            @Override
                            public void run() {
                                scrollView.scrollTo(0, Audio433943.this.trackInfoScrollY);
                            }
                        });
                    }
                }
            }
        } else if (id == 3) {
            final AudioItem item = this.pendingItem;
            if (item != null) {
                // Live items are fetched with MetadataFetchTask unless isNewBadHtml rejects the
                // uri; then the dialog opens at once with TrackInfo.empty(), so only the item
                // title and description appear.
                if (item.type.isLive()) {
                    if (isNewBadHtml(item.uri)) {
                        this.pendingItem = item;
                        Audio433943DownloadListener listener = new Audio433943DownloadListener(this, item);
                        MetadataFetchTask task = new MetadataFetchTask(listener);
                        this.infoTask = task;
                        String[] strArr = new String[1];
                        strArr[0] = item.uri;
                        task.execute(strArr);
                        return;
                    }
                    showTrackInfo(item, TrackInfo.empty());
                    return;
                }
                this.pendingItem = item;
                Audio433943MetadataListener listener = new Audio433943MetadataListener(this, item);
                if (item.isAsset()) {
                    AssetInfoTask task = new AssetInfoTask(listener);
                    this.infoTask = task;
                    AssetInfoTask assetInfoTask = task;
                    try {
                        String path;
                        String uri = item.uri;
                        // Asset path example: folder "music" and uri "a.mp3" give "music/a.mp3"; a
                        // null or empty folder uses the uri alone.
                        String folder = this.playlist != null ? this.playlist.folder : null;
                        if (folder == null || "".equals(folder)) {
                            path = uri;
                        } else {
                            path = folder + "/" + uri;
                        }
                        AssetFileDescriptor fileDescriptor = getAssets().openFd(path);
                        AssetFileDescriptor[] assetFileDescriptorArr = new AssetFileDescriptor[1];
                        assetFileDescriptorArr[0] = fileDescriptor;
                        assetInfoTask.execute(assetFileDescriptorArr);
                    } catch (IOException e) {
                        e.printStackTrace();
                        this.infoTask = null;
                        this.pendingItem = null;
                        if (this.handler != null) {
                            this.handler.post(new Audio433943InfoRunnable(this, item));
                        }
                    }
                    return;
                }
                StreamInfoTask task2 = new StreamInfoTask(listener);
                this.infoTask = task2;
                StreamInfoTask streamInfoTask = task2;
                String[] strArr2 = new String[1];
                strArr2[0] = item.uri;
                streamInfoTask.execute(strArr2);
                return;
            }
            // Dialog 3 without a pending item, e.g. after state restoration lost it, posts the
            // failure runnable.
            if (this.handler != null) {
                this.handler.post(new Audio433943FailureRunnable(this));
            }
        }
    }

    /**
     * Checks the submenu entries that match the saved shuffle and repeat modes each time the menu
     * is prepared; any shuffle mode other than SEQUENTIAL checks "on", and any repeat mode not
     * listed checks "off".
     */
    @Override
    public boolean onPrepareOptionsMenu(Menu menu) {
        MenuItem menuShuffle;
        MenuItem shuffleModeMenu = menu.findItem(R.id.shuffle_mode);
        if (shuffleModeMenu != null) {
            SubMenu shuffleMenu = shuffleModeMenu.getSubMenu();
            if (shuffleMenu != null) {
                Playlist.ShuffleMode shuffleMode = getSavedShuffleMode();
                switch (shuffleMode) {
                    case SEQUENTIAL: {
                        menuShuffle = shuffleMenu.findItem(R.id.shuffle_mode_off);
                        break;
                    }
                    default: {
                        menuShuffle = shuffleMenu.findItem(R.id.shuffle_mode_on);
                        break;
                    }
                }
                if (menuShuffle != null) {
                    menuShuffle.setChecked(true);
                }
            }
        }
        MenuItem repeatModeMenu = menu.findItem(R.id.repeat_mode);
        if (repeatModeMenu != null) {
            SubMenu repeatMenu = repeatModeMenu.getSubMenu();
            if (repeatMenu != null) {
                Playlist.RepeatMode repeatMode = getSavedRepeatMode();
                switch (repeatMode) {
                    case ONE_TRACK: {
                        menuShuffle = repeatMenu.findItem(R.id.repeat_mode_single);
                        break;
                    }
                    case ALL_TRACKS: {
                        menuShuffle = repeatMenu.findItem(R.id.repeat_mode_all);
                        break;
                    }
                    default: {
                        menuShuffle = repeatMenu.findItem(R.id.repeat_mode_off);
                        break;
                    }
                }
                if (menuShuffle != null) {
                    menuShuffle.setChecked(true);
                }
            }
        }
        return super.onPrepareOptionsMenu(menu);
    }

    @Override
    public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
        switch (requestCode) {
            case 1: {
                // 0 is PackageManager.PERMISSION_GRANTED; request codes 1, 2 and 3 apply sound
                // types 1, 2 and 4 to the stored row. A denial does nothing further.
                if (grantResults.length > 0 && grantResults[0] == 0) {
                    setAsRingtoneOrSound(this.pendingPermissionResult, 1);
                }
                break;
            }
            case 2: {
                if (grantResults.length > 0 && grantResults[0] == 0) {
                    setAsRingtoneOrSound(this.pendingPermissionResult, 2);
                }
                break;
            }
            case 3: {
                if (grantResults.length > 0 && grantResults[0] == 0) {
                    setAsRingtoneOrSound(this.pendingPermissionResult, 4);
                }
                break;
            }
            default: {
                super.onRequestPermissionsResult(requestCode, permissions, grantResults);
                break;
            }
        }
        // The pending values are cleared for every request code, granted or not.
        this.pendingPermissionRequest = -1;
        this.pendingPermissionResult = -1;
    }

    @Override
    protected void onRestart() {
        super.onRestart();
        // Coming back to a manager-loaded playlist rereads the manager's status: EXPANDED triggers
        // a fresh expansion, SAVED a load accepting a copy up to one day old.
        if (this.playlistExpandable) {
            AdLoader.resume();
            PlaylistStatus status = Audio433943_PlaylistManager.readStatus(this);
            if (status == PlaylistStatus.EXPANDED) {
                expandPlaylist();
            } else if (status == PlaylistStatus.SAVED) {
                loadPlaylist(86400000L);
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
        this.retainedInstance = true;
        return super.onRetainCustomNonConfigurationInstance();
    }

    /**
     * The dialog's scroll offset is read from the live view only while track info is showing;
     * otherwise the last stored offset is not written.
     */
    @Override
    public void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);
        if (this.pendingItem != null) {
            outState.putParcelable("GettingTrackInfo", this.pendingItem);
        }
        outState.putString("LastBad7Html", this.lastBadHtml);
        outState.putBoolean("ShowingTrackInfo", this.showingTrackInfo);
        if (this.showingTrackInfo && this.trackInfoView != null) {
            View scrollView = this.trackInfoView.findViewById(R.id.scrollview);
            if (scrollView != null) {
                this.trackInfoScrollY = scrollView.getScrollY();
                outState.putInt("TrackInfoScrollY", this.trackInfoScrollY);
            }
        }
        outState.putString("TrackInfoTitle", this.trackInfoTitle);
        outState.putString("TrackInfoAlbum", this.trackInfoAlbum);
        outState.putString("TrackInfoArtist", this.trackInfoArtist);
        outState.putString("TrackInfoYear", this.trackInfoYear);
        outState.putString("TrackInfoShoutcast", this.trackInfoShoutcast);
        outState.putString("TrackInfoDescription", this.trackInfoDescription);
        outState.putBoolean("StartProgressWhenActionReady", this.startProgressWhenReady);
        outState.putBoolean("NeedRefreshAction", this.needRefreshAction);
        outState.putBoolean("PlaylistIsExpandable", this.playlistExpandable);
        outState.putString("StatusText", this.statusText);
    }

    /**
     * Binds the playback service with a START intent unless already bound or binding, binds the
     * cache service if needed, and registers the three receivers. updatePlayerUi runs before the
     * connection arrives, so the controls first show the reset state.
     */
    @Override
    protected void onStart() {
        super.onStart();
        this.playerType = PodcastPreferences.getPlayerType(this);
        if (!(this.serviceBound || this.serviceBindRequested)) {
            this.serviceBindRequested = true;
            Intent intent = new Intent("com.bribera.laguindia.populer.audio.action.START", null, this, AudioService.class);
            intent.putExtra("com.bribera.laguindia.populer.extra.PLAYER_TYPE", 0);
            bindService(intent, this.audioConnection, Context.BIND_AUTO_CREATE);
        }
        if (!this.cacheServiceBound) {
            this.cacheServiceBound = bindService(new Intent("com.bribera.laguindia.populer.AudioCache.action.START", null, this, AudioCacheService.class), this.cacheConnection, Context.BIND_AUTO_CREATE);
        }
        if (this.audioServiceReceiver == null) {
            IntentFilter filter = new IntentFilter("com.bribera.laguindia.populer.broadcast.STATE_CHANGED");
            filter.addAction("com.bribera.laguindia.populer.broadcast.NOW_PLAYING_TEXT_CHANGED");
            filter.addAction("com.bribera.laguindia.populer.broadcast.POSITION_CHANGED");
            filter.addAction("com.bribera.laguindia.populer.broadcast.TRACK_CHANGED");
            filter.addAction("com.bribera.laguindia.populer.broadcast.ERROR");
            filter.addCategory("android.intent.category.DEFAULT");
            this.audioServiceReceiver = new AudioServiceReceiver();
            if (this.audioServiceReceiver != null) {
                this.broadcastManager.registerReceiver(this.audioServiceReceiver, filter);
            }
        }
        if (this.ringtoneReceiver == null) {
            IntentFilter ringtoneFilter = new IntentFilter("com.bribera.laguindia.populer.SetRingtoneService.RINGTONE_SET");
            ringtoneFilter.addAction("com.bribera.laguindia.populer.SetRingtoneService.ERROR");
            ringtoneFilter.addCategory("android.intent.category.DEFAULT");
            this.ringtoneReceiver = new SetRingtoneReceiver();
            if (this.ringtoneReceiver != null) {
                this.broadcastManager.registerReceiver(this.ringtoneReceiver, ringtoneFilter);
            }
        }
        if (this.playlistReceiver == null) {
            IntentFilter playlistFilter = new IntentFilter("com.bribera.laguindia.populer.Audio433943.PlaylistManager.broadcast.PLAYLIST_LOADED");
            playlistFilter.addAction("com.bribera.laguindia.populer.Audio433943.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED");
            playlistFilter.addAction("com.bribera.laguindia.populer.Audio433943.PlaylistManager.broadcast.PLAYLIST_SAVED");
            playlistFilter.addAction("com.bribera.laguindia.populer.Audio433943.PlaylistManager.broadcast.PLAYLIST_EXPANDED");
            playlistFilter.addAction("com.bribera.laguindia.populer.Audio433943.PlaylistManager.broadcast.ERROR");
            playlistFilter.addCategory("android.intent.category.DEFAULT");
            this.playlistReceiver = new PlaylistManagerReceiver();
            if (this.playlistReceiver != null) {
                this.broadcastManager.registerReceiver(this.playlistReceiver, playlistFilter);
            }
        }
        updatePlayerUi();
    }

    @Override
    protected void onStop() {
        super.onStop();
        // An expandable playlist is saved on every stop unless the manager is already saving.
        if (this.playlistExpandable && !Audio433943_PlaylistManager.isSaving(this)) {
            savePlaylist();
        }
        if (this.refreshTask != null) {
            this.refreshTask.cancel(true);
            this.refreshTask = null;
        }
        // The binding is released even when only requested, since bindService was already called;
        // both flags are cleared so onStart binds again.
        if (this.serviceBound || this.serviceBindRequested) {
            unbindService(this.audioConnection);
            this.serviceBound = false;
            this.serviceBindRequested = false;
        }
        if (this.cacheServiceBound) {
            unbindService(this.cacheConnection);
            this.cacheServiceBound = false;
        }
        if (this.audioServiceReceiver != null) {
            this.broadcastManager.unregisterReceiver(this.audioServiceReceiver);
            this.audioServiceReceiver = null;
        }
        if (this.ringtoneReceiver != null) {
            this.broadcastManager.unregisterReceiver(this.ringtoneReceiver);
            this.ringtoneReceiver = null;
        }
        if (this.playlistReceiver != null) {
            this.broadcastManager.unregisterReceiver(this.playlistReceiver);
            this.playlistReceiver = null;
        }
        // The cached views are dropped, so the next updates look them up again; a null seekBar
        // also stops the progress loop.
        this.trackTitleView = null;
        this.seekBar = null;
        hideRefreshItem();
    }

    @Override
    protected void onToolbarSwatchReady(int toolbarBackgroundColor, int toolbarTextColor) {
        // -1 means no background colour was supplied, leaving the control bar's background as it
        // is.
        if (toolbarBackgroundColor != -1) {
            this.toolbarColor = toolbarBackgroundColor;
            LinearLayout playerControls = (LinearLayout) findViewById(R.id.music_controls);
            if (playerControls != null) {
                playerControls.setBackgroundColor(this.toolbarColor);
            }
        }
        applyToolbarColors(toolbarTextColor);
    }

    @Override
    protected void onUserLeaveHint() {
    }

    @Override
    protected void setContentView() {
        setContentView(R.layout.audio_main);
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
     * Applies manager results. A LOADED or EXPANDED playlist becomes the activity's playlist with
     * the saved modes, is synced into the service, shown, and for LOADED saved back. NOT_LOADED
     * starts an expansion, and an ERROR_EXPANDING status hides the refresh progress.
     */
    public class PlaylistManagerReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();
            int cmp = 1;
            if ("com.bribera.laguindia.populer.Audio433943.PlaylistManager.broadcast.PLAYLIST_LOADED".equals(action)) {
                // cmp is evaluated against the old playlist: it stays 1 when the service exists
                // and holds nothing or the same playlist, in which case the new list is handed to
                // the service again after syncing.
                if (audioService == null || (audioService.getPlaylist() != null && !audioService.getPlaylist().isSamePlaylist(playlist))) {
                    cmp = 0;
                }
                Playlist.RepeatMode savedRepeatMode = getSavedRepeatMode();
                Playlist.ShuffleMode savedShuffleMode = getSavedShuffleMode();
                Playlist newPlaylist = Audio433943_PlaylistManager.getCurrentPlaylist();
                if (newPlaylist != null) {
                    playlist = newPlaylist;
                    playlist.repeatMode = savedRepeatMode;
                    playlist.shuffleMode = savedShuffleMode;
                    syncServicePlaylist(playlist);
                    refreshAdapter();
                    updateShuffleIndicator(getSavedShuffleMode());
                    updateRepeatIndicator(getSavedRepeatMode());
                    savePlaylist();
                    if (cmp != 0) {
                        audioService.setPlaylist(playlist);
                        audioService.startPosition = 0;
                    }
                    updatePlayerUi();
                    if (audioService != null && isPlayingThisPlaylist() && audioService.getPlaybackState() == AudioService.PlaybackState.Paused && blinkHelper != null) {
                        blinkHelper.start();
                    }
                }
            } else if ("com.bribera.laguindia.populer.Audio433943.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED".equals(action)) {
                expandPlaylist();
            } else if ("com.bribera.laguindia.populer.Audio433943.PlaylistManager.broadcast.PLAYLIST_EXPANDED".equals(action)) {
                if (audioService == null || (audioService.getPlaylist() != null && !audioService.getPlaylist().isSamePlaylist(playlist))) {
                    cmp = 0;
                }
                Playlist.RepeatMode savedRepeatMode = getSavedRepeatMode();
                Playlist.ShuffleMode savedShuffleMode = getSavedShuffleMode();
                Playlist newPlaylist = Audio433943_PlaylistManager.getCurrentPlaylist();
                if (newPlaylist != null) {
                    playlist = newPlaylist;
                    playlist.repeatMode = savedRepeatMode;
                    playlist.shuffleMode = savedShuffleMode;
                    syncServicePlaylist(playlist);
                    refreshAdapter();
                    updateShuffleIndicator(getSavedShuffleMode());
                    updateRepeatIndicator(getSavedRepeatMode());
                    if (cmp != 0) {
                        audioService.setPlaylist(playlist);
                        audioService.startPosition = 0;
                    }
                }
                hideRefreshItem();
            } else if ("com.bribera.laguindia.populer.Audio433943.PlaylistManager.broadcast.PLAYLIST_SAVED".equals(action)) {
            } else if ("com.bribera.laguindia.populer.Audio433943.PlaylistManager.broadcast.ERROR".equals(action)) {
                String serviceStatus = intent.getStringExtra("com.bribera.laguindia.populer.PlaylistManager.extra.STATUS");
                if (serviceStatus != null) {
                    // valueOf throws IllegalArgumentException if the STATUS extra is not a
                    // PlaylistStatus name.
                    PlaylistStatus status = PlaylistStatus.valueOf(serviceStatus);
                    switch (status) {
                        case ERROR_SAVING:
                            break;
                        case ERROR_EXPANDING:
                            hideRefreshItem();
                            break;
                        case ERROR_LOADING:
                            break;
                        default:
                            break;
                    }
                }
            }
        }
    }

    public class AudioCacheServiceReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
        }
    }

    /**
     * Mirrors playback-service broadcasts in the control bar, and only while the service plays
     * this screen's playlist; broadcasts for other playlists are ignored. Every STATE_CHANGED also
     * redraws the list rows.
     */
    public class AudioServiceReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();
            if (isPlayingThisPlaylist()) {
                String stateName;
                int playerType;
                if ("com.bribera.laguindia.populer.broadcast.STATE_CHANGED".equals(action)) {
                    stateName = intent.getStringExtra("com.bribera.laguindia.populer.extra.STATE");
                    playerType = intent.getIntExtra("com.bribera.laguindia.populer.extra.PLAYER_TYPE", 0);
                    // valueOf throws if the STATE extra is missing or not a PlaybackState name.
                    switch (AudioService.PlaybackState.valueOf(stateName)) {
                        case Preparing: {
                            if (audioService != null) {
                                setTrackTitleText(audioService.getNowPlayingText());
                            }
                            updatePlayPauseButtons(true);
                            resetTitleBlink();
                            if (seekBar != null) {
                                seekBar.setProgress(0);
                            }
                            setCurrentTimeText("0:00");
                            break;
                        }
                        case Stopped: {
                            // The seek bar may have been dropped by onStop, so it is looked up
                            // again before being reset.
                            if (seekBar == null) {
                                seekBar = (SeekBar) findViewById(R.id.seekbar);
                            }
                            if (seekBar != null) {
                                seekBar.setProgress(0);
                            }
                            setCurrentTimeText("0:00");
                            updatePlayPauseButtons(false);
                            resetTitleBlink();
                            // A real title is blanked on stop; the no_track placeholder, or no
                            // title at all, is left as it is.
                            if (statusText == null || statusText.equals(getString(R.string.no_track))) break;
                            setTrackTitleText("");
                            break;
                        }
                        case Playing: {
                            updatePlayerUi();
                            updatePlayPauseButtons(true);
                            resetTitleBlink();
                            break;
                        }
                        case Paused: {
                            updatePlayPauseButtons(false);
                            if (blinkHelper == null) break;
                            blinkHelper.start();
                            break;
                        }
                        default:
                            break;
                    }
                    RecyclerView.Adapter adapter = recyclerView.getAdapter();
                    if (adapter != null) {
                        adapter.notifyDataSetChanged();
                    }
                    return;
                }
                if ("com.bribera.laguindia.populer.broadcast.POSITION_CHANGED".equals(action)) {
                    if (seekBar != null) {
                        // Despite the variable's name, this holds the seek position in the same
                        // units as the seek bar's progress.
                        playerType = intent.getIntExtra("com.bribera.laguindia.populer.extra.SEEK_POSITION", 0);
                        seekBar.setProgress(playerType);
                        setCurrentTimeText(TimeFormatter.format(playerType));
                        return;
                    }
                    return;
                }
                if ("com.bribera.laguindia.populer.broadcast.NOW_PLAYING_TEXT_CHANGED".equals(action)) {
                    stateName = intent.getStringExtra("com.bribera.laguindia.populer.extra.NOW_PLAYING_TEXT");
                    // An empty or missing text shows the no_track placeholder. While the service
                    // is stopped, a new text is suppressed unless the shown title is already that
                    // placeholder.
                    if (stateName != null && stateName.length() != 0) {
                        if (audioService != null && audioService.getPlaybackState() == AudioService.PlaybackState.Stopped
                                && statusText != null && !statusText.equals(getString(R.string.no_track))) {
                            stateName = "";
                        }
                    } else {
                        stateName = getString(R.string.no_track);
                    }
                    setTrackTitleText(stateName);
                    return;
                }
                if ("com.bribera.laguindia.populer.broadcast.TRACK_CHANGED".equals(action)) {
                    return;
                }
                if ("com.bribera.laguindia.populer.broadcast.ERROR".equals(action)) {
                    stateName = intent.getStringExtra("com.bribera.laguindia.populer.extra.ERROR_MESSAGE");
                    if (stateName != null) {
                        setTrackTitleText(stateName);
                    }
                }
            }
        }
    }

    // Reconciles the cache service's per-track state with the files on disk and the current playback
    final class CacheSyncTask extends AsyncTask<Void, Void, Boolean> {
        /**
         * Must be set before execute; every step reads services and the playlist through this
         * reference.
         */
        Audio433943 activity;

        /**
         * Returns whether any cache record changed, so onPostExecute knows to redraw. With a
         * playback service it also marks the current track as streaming, playing or paused and
         * moves stale PLAYING or STREAMING records to STOPPED. Without one it only reconciles
         * saved and downloaded flags with the files on disk.
         */
        @Override
        protected final Boolean doInBackground(Void... argv) {
            Playlist playlist = this.activity.playlist;
            boolean changed = false;
            if (playlist != null && this.activity.audioCacheService != null) {
                boolean allowCache = CachePolicy.isCachingAllowed();
                boolean allowAutoCache = CachePolicy.isDownloadingAllowed();
                if (this.activity.audioService != null) {
                    // Runs on a background thread and reads the activity's fields directly.
                    // isCancelled() is checked before each item so onStop can cut the loop short.
                    // AudioItem.empty() stands in for the current item when the service is
                    // playing another playlist. isCurrent is also gated on isCurrentPlaylist
                    // below.
                    boolean isCurrentPlaylist = playlist.isSamePlaylist(this.activity.audioService.getPlaylist());
                    AudioItem currentItem = isCurrentPlaylist ? this.activity.audioService.getCurrentItem() : AudioItem.empty();
                    int nItems = playlist.size();
                    for (int i = 0; i < nItems && !isCancelled(); i++) {
                        AudioItem audioItem = playlist.getItem(i);
                        if (audioItem != null) {
                            String uri = audioItem.uri;
                            boolean isCurrent = audioItem.matches(currentItem);
                            if (this.activity.audioCacheService.isTracked(uri)) {
                                CacheItem cacheItem = this.activity.audioCacheService.getCacheItem(uri);
                                // A saved record whose file is gone, or whose caching is
                                // disallowed, loses its saved flag; a DOWNLOADED record is
                                // promoted to saved if its file exists and caching is allowed, and
                                // reset to NONE otherwise.
                                if (cacheItem.saved) {
                                    if (!(allowCache && this.activity.cachedFileExists(cacheItem.fileName))) {
                                        this.activity.audioCacheService.setItemSaved(uri, false);
                                        changed = true;
                                    }
                                } else if (cacheItem.state == CacheItem.CacheState.DOWNLOADED) {
                                    if (allowCache && this.activity.cachedFileExists(cacheItem.fileName)) {
                                        this.activity.audioCacheService.setItemSaved(uri, true);
                                    } else {
                                        this.activity.audioCacheService.setItemState(uri, CacheItem.CacheState.NONE);
                                    }
                                    changed = true;
                                }
                                // initialState is read from the record fetched before the updates
                                // above.
                                CacheItem.CacheState initialState = cacheItem.state;
                                // Queued records resume downloading only when auto-downloading is
                                // allowed and the item is cacheable and not live.
                                if (allowAutoCache && initialState == CacheItem.CacheState.QUEUED) {
                                    if (audioItem.isCacheable() && !audioItem.type.isLive()) {
                                        this.activity.audioCacheService.download(audioItem.uri);
                                    }
                                } else if ((initialState == CacheItem.CacheState.PLAYING || initialState == CacheItem.CacheState.STREAMING) && (!isCurrentPlaylist || !isCurrent)) {
                                    this.activity.audioCacheService.setItemState(uri, CacheItem.CacheState.STOPPED);
                                    changed = true;
                                }
                            }
                            // The live state of the current track overrides what the record said;
                            // a stopped service leaves the record as reconciled above.
                            if (isCurrentPlaylist && isCurrent) {
                                if (this.activity.audioService.isPlaying()) {
                                    if (this.activity.audioService.isStreaming()) {
                                        this.activity.audioCacheService.setItemState(uri, CacheItem.CacheState.STREAMING);
                                    } else {
                                        this.activity.audioCacheService.setItemState(uri, CacheItem.CacheState.PLAYING);
                                    }
                                    changed = true;
                                } else if (this.activity.audioService.isPaused()) {
                                    this.activity.audioCacheService.setItemState(uri, CacheItem.CacheState.PAUSED);
                                    changed = true;
                                }
                            }
                        }
                    }
                } else {
                    int nItems = playlist.size();
                    for (int i = 0; i < nItems && !isCancelled(); i++) {
                        AudioItem audioItem = playlist.getItem(i);
                        if (audioItem != null) {
                            String uri = audioItem.uri;
                            if (this.activity.audioCacheService.isTracked(uri)) {
                                CacheItem cacheItem = this.activity.audioCacheService.getCacheItem(uri);
                                if (cacheItem.saved) {
                                    if (allowCache && this.activity.cachedFileExists(cacheItem.fileName)) {
                                        continue;
                                    }
                                    this.activity.audioCacheService.setItemSaved(uri, false);
                                } else {
                                    if (cacheItem.state != CacheItem.CacheState.DOWNLOADED) {
                                        continue;
                                    }
                                    if (allowCache && this.activity.cachedFileExists(cacheItem.fileName)) {
                                        this.activity.audioCacheService.setItemSaved(uri, true);
                                    } else {
                                        this.activity.audioCacheService.setItemState(uri, CacheItem.CacheState.NONE);
                                    }
                                }
                                changed = true;
                            }
                        }
                    }
                }
            } else if (this.activity.playlist != null) {
                AudioCacheService service = this.activity.audioCacheService;
            }
            return Boolean.valueOf(changed);
        }

        @Override
        protected final void onCancelled() {
        }

        @Override
        protected final void onPostExecute(Boolean changed) {
            // The list redraws only for a task that finished uncancelled and changed at least one
            // record.
            if (!isCancelled() && changed.booleanValue() && this.activity.recyclerView != null) {
                RecyclerView.Adapter adapter = this.activity.recyclerView.getAdapter();
                if (adapter != null) {
                    adapter.notifyDataSetChanged();
                }
            }
        }
    }
}
