/*
 * Runs a music screen with a track list and play, pause, previous, next, shuffle and repeat
 * controls, backed by a bound AudioService for playback and a bound AudioCacheService for offline
 * copies. onCreate either builds the playlist from resource arrays or asks the
 * Audio433897_PlaylistManager service to load or expand it, and that manager's local broadcasts
 * return the result to PlaylistManagerReceiver, which swaps the playlist field and relinks it into
 * the player. onStart binds both services and registers three local receivers, and onStop undoes
 * them. Long-press menus add ringtone, share, cache and track-info actions; the sound actions sit
 * behind two permission steps.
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
 * The activity hands itself to the PlaylistAdapter it creates in refreshAdapter, which is how row
 * taps reach onItemClick and long presses reach onCreateItemContextMenu; View.OnClickListener
 * covers the player buttons wired up in onCreate.
 */
public class Audio433897 extends AndromoActivity implements View.OnClickListener,
        PlaylistAdapter.ItemClickListener, PlaylistAdapter.ContextMenuListener {

    private static boolean playerEnabled = true;

    // parent activity chain checker
    private static AndromoActivity.ParentChecker parentChecker = new AndromoActivity.ParentChecker();

    // resource id of the application name, used in share text
    int appNameResId = -1;

    // support for requesting permissions
    private int permissionRequestCode = -1;
    /**
     * Together with permissionRequestCode this records an in-flight sound request across the
     * permission dialogs and the system settings screen; -1 in both means nothing is pending, and
     * every completion, denial or cancel path resets both to -1.
     */
    private int pendingTrackIndex = -1;

    // player type
    private PlayerType playerType = PlayerType.STREAM;

    // support for showing a toast
    private Toast toast = null;

    // toolbar color, if any
    private int toolbarColor;

    // active/inactive tint colors
    private int activeTintColor = -536870913;
    /**
     * Both tints are overwritten by applyThemeColors during onCreate and again when the toolbar
     * swatch arrives, so the starting values only matter until then.
     */
    private int inactiveTintColor = -536870913;

    // async task to synchronize the cache service records with the playlist
    private CacheSyncTask cacheSyncTask;

    // playlist
    private Playlist playlist;
    /**
     * True when the track resources must be expanded by the playlist manager; it decides whether
     * onRestart reloads, whether onStop saves, and it survives rotation through the instance-state
     * bundle.
     */
    private boolean playlistIsExpandable;
    /**
     * When true, refreshAdapter and onServiceConnected start track 0; onCreate clears it and both
     * readers clear it again once they have acted.
     */
    private boolean refreshPending;

    // last screen orientation
    private int lastRotation = -1;

    // flag to indicate if we're retaining our Activity state
    private boolean retainingConfig;

    // the state of the refresh button
    private boolean startProgressWhenReady;
    /**
     * Controls whether onCreateOptionsMenu keeps the refresh item; startProgressWhenReady
     * remembers a refresh animation that was requested before the menu existed, and both flags are
     * saved in the instance state.
     */
    private boolean needRefreshAction;

    // whether we've linked up with the player Service
    private boolean serviceBound = false;
    /**
     * Set just before bindService so a second onStart does not bind again while the first bind is
     * still pending; onStop unbinds when either this or serviceBound is set.
     */
    private boolean serviceBinding = false;
    /**
     * Filled in by PlayerServiceConnection from the binder and cleared in onDestroy; almost every
     * player action checks it for null first because it stays null until the connection arrives.
     */
    private AudioService audioService;

    // whether we've linked up with the cache Service
    private boolean cacheServiceBound;
    /**
     * Filled in by AudioCacheServiceConnection; when it is null, the cache actions fall back to
     * starting AudioCacheService with an explicit intent instead of calling it directly.
     */
    private AudioCacheService audioCacheService;
    private AudioServiceReceiver audioServiceReceiver;

    // cache status tracker
    private CacheRequest cacheStatusTracker;

    // supported context menu items
    private boolean ringtoneEnabled = true;
    private boolean notificationEnabled = true;
    private boolean alarmEnabled = true;
    private boolean shareEnabled = true;

    // show a share button in the UI?
    private boolean shareInToolbar = true;

    // receiver for the SetRingtoneService
    private SetRingtoneReceiver setRingtoneReceiver;


    //
    // interface to PlaylistManager
    //

    // manager for loading/saving playlist
    private PlaylistManagerReceiver playlistManagerReceiver;


    //
    // interface with local broadcast manager
    //

    private LocalBroadcastManager localBroadcastManager;


    //
    // Activity lifecycle
    //

    private void savePositionState() {
        // Stores the first fully visible row plus the playlist's playback state and current index
        // in the activity-private preferences; refreshAdapter reads listIndex back to scroll the
        // list to the same spot. Nothing is saved until onCreate has created the layout manager.
        if (layoutManager != null) {
            // save the position in the list
            int listIndex = layoutManager.findFirstCompletelyVisibleItemPosition();
            // findFirstCompletelyVisibleItemPosition returns -1 when no row is fully on screen,
            // for example an empty list or one taller row, so 0 is stored instead of an index that
            // scrollToPosition could not use.
            if (listIndex == -1) {
                listIndex = 0;
            }
            SharedPreferences prefs = getPreferences(Context.MODE_PRIVATE);
            if (prefs != null) {
                SharedPreferences.Editor editor = prefs.edit();
                if (editor != null) {
                    editor.putInt("listIndex", listIndex);
                    if (playlist != null) {
                        editor.putString("playerState", playlist.playbackState.name());
                        editor.putInt("currentTrack", playlist.getCurrentIndex());
                    }
                    // commit writes synchronously, so the values are on disk before the activity
                    // can be stopped or killed after onPause.
                    editor.commit();
                }
            }
        }
    }

    /**
     * Saving in onPause means the scroll position is kept even when the process dies without
     * reaching onStop; retainingConfig is reset because onRetainCustomNonConfigurationInstance
     * sets it only while a configuration change is in progress.
     */
    @Override
    protected void onPause() {
        super.onPause();
        savePositionState();
        retainingConfig = false;
    }

    @Override
    protected void onRestart() {
        super.onRestart();
        // Only expandable playlists are refreshed on return. A playlist the manager still holds as
        // EXPANDED is expanded again, and a SAVED one is reloaded unless its file is older than
        // the max age; any other status leaves the current list in place.
        if (playlistIsExpandable) {
            // allow ads
            AdLoader.resume();
            PlaylistStatus status = Audio433897_PlaylistManager.getStatus(this);
            if (status == PlaylistStatus.EXPANDED) {
                // already expanded
                expandPlaylist();
            } else if (status == PlaylistStatus.SAVED) {
                // we saved our expanded version in the past, check if we need to update it
                final long maxAgeMillisecs = 1000 * 60 * 60 * 24; // one day
                // 1000 * 60 * 60 * 24 is 86,400,000 ms; the manager is given this limit along with
                // the file name in loadPlaylist.
                loadPlaylist(maxAgeMillisecs);
            }
        }
    }

    @Override
    protected String getActivityTitleForAnalytics() {
        return getString(R.string.Audio433897_activity_title);
    }

    @Override
    protected String getActivityTypeForAnalytics() {
        return "Audio";
    }

    /**
     * Produces "audio_event": "Audio".toLowerCase() gives "audio", to which "_event" is appended.
     */
    private static String buildEventNameForAnalytics() {
        return "Audio".toLowerCase() + "_event";
    }

    @Override
    protected boolean getHandleCustomWindowColor() {
        return false;
    }

    /**
     * The parent class names come from a string-array resource, so the chain the base activity
     * checks can change without code changes.
     */
    @Override
    public String[] getParentClassNamesArray() {
        return getResources().getStringArray(R.array.activity_000_classes);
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
    protected void setContentView() {
        setContentView(R.layout.audio_main);
    }

    /**
     * The order of setup matters: the recycler and its layout manager are created before the
     * playlist branch, because the direct-build path calls refreshAdapter at once and that method
     * needs both to scroll and attach an adapter.
     */
    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        // get the local broadcast manager
        localBroadcastManager = LocalBroadcastManager.getInstance(this);

        // set the toolbar title
        setToolbarTitle(R.string.Audio433897_activity_title);

        // inflate the player options
        ViewStub stub = (ViewStub) findViewById(R.id.music_controls);
        if (stub != null) {
            stub.setLayoutResource(R.layout.music_controls);
            // With View.NO_ID the inflated root keeps the id from its own layout instead of taking
            // an id from the stub.
            stub.setInflatedId(View.NO_ID);
            View inflated = stub.inflate();
            if (inflated == null) {
                stub.setVisibility(View.GONE);
            }
        }

        // basic player options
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

        // Previous and next are not cached in fields because onClick tells all controls apart by
        // view id and nothing else updates them later.
        ImageButton prev = (ImageButton) findViewById(R.id.prev);
        if (prev != null) {
            prev.setOnClickListener(this);
        }

        ImageButton next = (ImageButton) findViewById(R.id.next);
        if (next != null) {
            next.setOnClickListener(this);
        }

        // set the shuffle and repeat listeners
        ImageButton shuffleButton = (ImageButton) findViewById(R.id.indicator_shuffle);
        if (shuffleButton != null) {
            shuffleButton.setOnClickListener(this);
        }

        ImageButton repeatButton = (ImageButton) findViewById(R.id.indicator_repeat);
        if (repeatButton != null) {
            repeatButton.setOnClickListener(this);
        }

        // initialize the recycler view
        recycler = (RecyclerView) findViewById(R.id.recycler);
        recycler.setHasFixedSize(true);
        // The layout manager is kept in a field so savePositionState can read the first visible
        // row and refreshAdapter and the go-to-current-track action can scroll.
        layoutManager = new LinearLayoutManager(this);
        recycler.setLayoutManager(layoutManager);

        // get the application title to send with our share text
        if (appNameResId == -1) {
            // Resolved once; the share actions pass it to AppInfo.getAppName when there is no
            // track text to share.
            appNameResId = AppInfo.getAppNameId(this);
        }

        boolean gettingTrackInfo = false;

        // get saved instance state data, if it exists
        if (savedInstanceState != null) {
            // restore track info state
            showingTrackInfo = savedInstanceState.getBoolean("ShowingTrackInfo");
            lastHtml = savedInstanceState.getString("LastBad7Html");
            pendingTrackItem = (AudioItem) savedInstanceState.getParcelable("GettingTrackInfo");
            // A non-null parcelable means a track info lookup was running when the state was
            // saved; that later drops the playlist max age to 0.
            gettingTrackInfo = pendingTrackItem != null;
            trackTitle = savedInstanceState.getString("TrackInfoTitle");
            trackAlbum = savedInstanceState.getString("TrackInfoAlbum");
            trackArtist = savedInstanceState.getString("TrackInfoArtist");
            trackYear = savedInstanceState.getString("TrackInfoYear");
            trackShoutcast = savedInstanceState.getString("TrackInfoShoutcast");
            trackDescription = savedInstanceState.getString("TrackInfoDescription");
            trackInfoScrollY = savedInstanceState.getInt("TrackInfoScrollY", 0);
            statusText = savedInstanceState.getString("StatusText");
            // Only a title that was actually saved is pushed back into the title view, so a fresh
            // start leaves the layout's own text alone.
            if (statusText != null) {
                setTrackTitle(statusText);
            }
            // These three flags carry the refresh button state and the expandable flag across
            // recreation, so a load or expansion that was running before rotation still shows
            // progress afterwards.
            startProgressWhenReady = savedInstanceState.getBoolean("StartProgressWhenActionReady");
            needRefreshAction = savedInstanceState.getBoolean("NeedRefreshAction");
            playlistIsExpandable = savedInstanceState.getBoolean("PlaylistIsExpandable");
        }

        // get start intent
        Intent intent = getIntent();
        // Start extras are read only on a first launch, so recreating after rotation does not
        // replay an auto-play request that was already consumed.
        if (intent != null && savedInstanceState == null) {
            autoPlayTrack = intent.getIntExtra("AutoPlayTrack", -1);
            intent.getBooleanExtra("fromNotification", false);
        }

        // assume we don't have to start playing the first track
        refreshPending = false;

        // load the playlist
        if (!Audio433897_PlaylistManager.isLoading(this)) {

            // determine if our playlist is expandable
            playlistIsExpandable = Playlist.isExpandable(this, R.array.Audio433897_track_types, R.array.Audio433897_track_files);

            // An expandable playlist gets a refresh action and is loaded through the manager. The
            // max age is one day normally and 0 while the track info dialog is showing or being
            // fetched.
            if (playlistIsExpandable) {
                needRefreshAction = true;
                final long maxAgeMillisecs = !showingTrackInfo && !gettingTrackInfo
                        ? 1000 * 60 * 60 * 24 // one day
                        : 0; // no max age
                loadPlaylist(maxAgeMillisecs);
            } else {
                // build the playlist directly
                Playlist.PlaylistExpander expander = new Playlist.PlaylistExpander(this);
                // The name, the four resource arrays and the owner class give the same identity
                // that expandPlaylist gives the manager; shuffle and repeat come from the
                // app-level preferences so a rebuilt list keeps the user's modes.
                expander.name = "Audio433897/playlist_859450_245788_433897";
                Playlist.PlaylistExpander loaded = expander.withResources(this, R.array.Audio433897_track_files,
                        R.array.Audio433897_track_titles,
                        R.array.Audio433897_track_descriptions,
                        R.array.Audio433897_track_types);
                loaded.source = Playlist.PlaylistSource.AUTOMATIC;
                loaded.shuffleMode = getShuffleMode();
                loaded.repeatMode = getRepeatMode();
                loaded.ownerClassName = getClass().getName();
                // refreshAdapter attaches the new list and may start auto-play if the service is
                // already connected; otherwise onServiceConnected does that later.
                playlist = loaded.build();
                refreshAdapter();
            }
        } else {
            // PlaylistManager has the current playlist

            if (savedInstanceState == null) {
                // The manager is busy with an earlier request, so no new load is sent. The
                // expandable flag is recomputed only on a fresh start, since a restored bundle
                // already holds it.
                needRefreshAction = playlistIsExpandable = Playlist.isExpandable(this,
                        R.array.Audio433897_track_types, R.array.Audio433897_track_files);
            }
            // The refresh progress is shown only while an expansion is running, matching
            // expandPlaylist, which starts the same animation.
            if (Audio433897_PlaylistManager.isExpanding(this)) {
                // load in progress
                startRefreshAnimation();
            }
        }

        // set up our volume change button handling
        setVolumeControlStream(AudioManager.STREAM_MUSIC);

        // initialize the ad layout
        LinearLayout ad = (LinearLayout) findViewById(R.id.contentAdLayout);
        // The ad goes into the content ad layout now; onDelayedAdLoad loads into the same
        // container again later.
        AdLoader.load(this, ad);

        // get the screen rotation at creation time
        Display d = ((WindowManager) getSystemService(Context.WINDOW_SERVICE)).getDefaultDisplay();
        // The rotation is taken at creation time; the Display can be null, in which case
        // lastRotation stays -1.
        if (d != null) {
            lastRotation = d.getRotation();
        }

        // apply theme colors
        applyThemeColors(-1);
    }

    @Override
    protected void onToolbarSwatchReady(int toolbarColor, int tintColor) {
        // set the music controls background and update the record of this color
        if (toolbarColor != -1) {
            // -1 means no toolbar color was found, so the controls keep their layout background
            // and only the tints are recomputed.
            this.toolbarColor = toolbarColor;

            LinearLayout controls = (LinearLayout) findViewById(R.id.music_controls);
            if (controls != null) {
                controls.setBackgroundColor(this.toolbarColor);
            }
        }

        // apply theme colors
        applyThemeColors(tintColor);
    }

    /**
     * The scroll offset of the track info dialog: read in onSaveInstanceState, restored in
     * onCreate, applied after layout in onPrepareDialog, and reset to 0 by showTrackInfo for a new
     * track.
     */
    int trackInfoScrollY;

    @Override
    public void onSaveInstanceState(Bundle bundle) {
        super.onSaveInstanceState(bundle);
        // save the track info state
        if (pendingTrackItem != null) {
            // Written only when a lookup is in flight, so on restore a null parcelable reliably
            // means none was.
            bundle.putParcelable("GettingTrackInfo", pendingTrackItem);
        }
        bundle.putString("LastBad7Html", lastHtml);
        bundle.putBoolean("ShowingTrackInfo", showingTrackInfo);
        // The offset is read from the live dialog view only while the dialog is shown; otherwise
        // the bundle gets no TrackInfoScrollY and onCreate falls back to 0.
        if (showingTrackInfo && trackInfoView != null) {
            View scrollView = trackInfoView.findViewById(R.id.scrollview);
            if (scrollView != null) {
                trackInfoScrollY = scrollView.getScrollY();
                bundle.putInt("TrackInfoScrollY", trackInfoScrollY);
            }
        }
        bundle.putString("TrackInfoTitle", trackTitle);
        bundle.putString("TrackInfoAlbum", trackAlbum);
        bundle.putString("TrackInfoArtist", trackArtist);
        bundle.putString("TrackInfoYear", trackYear);
        bundle.putString("TrackInfoShoutcast", trackShoutcast);
        bundle.putString("TrackInfoDescription", trackDescription);
        bundle.putBoolean("StartProgressWhenActionReady", startProgressWhenReady);
        bundle.putBoolean("NeedRefreshAction", needRefreshAction);
        bundle.putBoolean("PlaylistIsExpandable", playlistIsExpandable);
        bundle.putString("StatusText", statusText);
    }

    @Override
    protected void onRestoreInstanceState(Bundle bundle) {
        super.onRestoreInstanceState(bundle);
    }

    @Override
    protected void onUserLeaveHint() {
    }

    @Override
    protected void onResume() {
        super.onResume();
    }

    /**
     * Re-reads the player type, binds both services if needed, registers the three local receivers
     * and refreshes the controls; onStop reverses each of these steps.
     */
    @Override
    protected void onStart() {
        super.onStart();

        // refresh the player type from preferences
        playerType = PodcastPreferences.getPlayerType(this);

        // if we're not already bound to the service, bind to it now
        if (!serviceBound && !serviceBinding) {
            // The flag is raised before bindService so a quick second onStart, or playTrack,
            // cannot issue a duplicate bind before onServiceConnected runs.
            serviceBinding = true;
            Intent intent = new Intent("com.bribera.laguindia.populer.audio.action.START", null, this,
                    AudioService.class);
            intent.putExtra("com.bribera.laguindia.populer.extra.PLAYER_TYPE", 0);
            bindService(intent, playerConnection, Context.BIND_AUTO_CREATE);
        }

        // bind to the cache service as well
        if (!cacheServiceBound) {
            // The flag takes bindService's return value, so a bind that could not start leaves it
            // false and the next onStart tries again.
            cacheServiceBound = bindService(new Intent("com.bribera.laguindia.populer.AudioCache.action.START", null, this,
                    AudioCacheService.class), cacheConnection, Context.BIND_AUTO_CREATE);
        }

        // register a local broadcast receiver to get notifications from the AudioService
        if (audioServiceReceiver == null) {
            // Each receiver is created and registered only while its field is null, and onStop
            // unregisters it and nulls the field, so a receiver is never registered twice.
            IntentFilter intentFilter = new IntentFilter("com.bribera.laguindia.populer.broadcast.STATE_CHANGED");
            intentFilter.addAction("com.bribera.laguindia.populer.broadcast.NOW_PLAYING_TEXT_CHANGED");
            intentFilter.addAction("com.bribera.laguindia.populer.broadcast.POSITION_CHANGED");
            intentFilter.addAction("com.bribera.laguindia.populer.broadcast.TRACK_CHANGED");
            intentFilter.addAction("com.bribera.laguindia.populer.broadcast.ERROR");
            intentFilter.addCategory(Intent.CATEGORY_DEFAULT);
            audioServiceReceiver = new AudioServiceReceiver();
            if (audioServiceReceiver != null) {
                localBroadcastManager.registerReceiver(audioServiceReceiver, intentFilter);
            }
        }

        // register a local broadcast receiver to get notifications from the SetRingtoneService
        if (setRingtoneReceiver == null) {
            IntentFilter intentFilter = new IntentFilter("com.bribera.laguindia.populer.SetRingtoneService.RINGTONE_SET");
            intentFilter.addAction("com.bribera.laguindia.populer.SetRingtoneService.ERROR");
            intentFilter.addCategory(Intent.CATEGORY_DEFAULT);
            setRingtoneReceiver = new SetRingtoneReceiver();
            if (setRingtoneReceiver != null) {
                localBroadcastManager.registerReceiver(setRingtoneReceiver, intentFilter);
            }
        }

        // register a local broadcast receiver to get notifications from the PlaylistManager
        if (playlistManagerReceiver == null) {
            IntentFilter intentFilter = new IntentFilter("com.bribera.laguindia.populer.Audio433897.PlaylistManager.broadcast.PLAYLIST_LOADED");
            intentFilter.addAction("com.bribera.laguindia.populer.Audio433897.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED");
            intentFilter.addAction("com.bribera.laguindia.populer.Audio433897.PlaylistManager.broadcast.PLAYLIST_SAVED");
            intentFilter.addAction("com.bribera.laguindia.populer.Audio433897.PlaylistManager.broadcast.PLAYLIST_EXPANDED");
            intentFilter.addAction("com.bribera.laguindia.populer.Audio433897.PlaylistManager.broadcast.ERROR");
            intentFilter.addCategory(Intent.CATEGORY_DEFAULT);
            playlistManagerReceiver = new PlaylistManagerReceiver();
            if (playlistManagerReceiver != null) {
                localBroadcastManager.registerReceiver(playlistManagerReceiver, intentFilter);
            }
        }

        // get the latest player state and update the UI
        refreshPlayerUi();
    }

    /**
     * The playlist is saved before the services are unbound, and the sync task is cancelled before
     * the cache service goes away, since the task reads activity.audioCacheService from its
     * background thread.
     */
    @Override
    protected void onStop() {
        super.onStop();

        // save the playlist, if needed
        if (playlistIsExpandable && !Audio433897_PlaylistManager.isSaving(this)) {
            // A save already in progress in the manager is not duplicated.
            savePlaylist();
        }

        // disable our cache sync task if it's running
        if (cacheSyncTask != null) {
            cacheSyncTask.cancel(true);
            cacheSyncTask = null;
        }

        // disconnect from the service
        if (serviceBound || serviceBinding) {
            // unbindService is called with the same connection object used to bind; both flags are
            // cleared so the next onStart binds again.
            unbindService(playerConnection);
            serviceBound = false;
            serviceBinding = false;
        }
        if (cacheServiceBound) {
            unbindService(cacheConnection);
            cacheServiceBound = false;
        }

        // release our audio broadcast receiver
        if (audioServiceReceiver != null) {
            localBroadcastManager.unregisterReceiver(audioServiceReceiver);
            audioServiceReceiver = null;
        }

        // unregister the SetRingtoneReceiver
        if (setRingtoneReceiver != null) {
            localBroadcastManager.unregisterReceiver(setRingtoneReceiver);
            setRingtoneReceiver = null;
        }

        // unregister the PlaylistManagerReceiver
        if (playlistManagerReceiver != null) {
            localBroadcastManager.unregisterReceiver(playlistManagerReceiver);
            playlistManagerReceiver = null;
        }

        // clear cached views
        trackTitleView = null;
        // These cached views are dropped so the next lookups find them afresh; refreshPlayerUi
        // looks up the seek bar again anyway, and progressUpdater stops rescheduling while seekBar
        // is null.
        seekBar = null;

        // stop the refresh button animation, if it is running
        stopRefreshAnimation();
    }

    /**
     * A running track info task is cancelled so it cannot post a dialog into a destroyed activity;
     * super.onDestroy comes last, after the fields are cleared.
     */
    @Override
    protected void onDestroy() {
        // clean up objects
        if (trackInfoTask != null) {
            trackInfoTask.cancel(true);
            trackInfoTask = null;
        }
        pendingTrackItem = null;
        audioService = null;

        // call super.onDestroy last
        super.onDestroy();
    }


    //
    // audio screen stuff
    //

    private void savePlaylist() {
        // The manager takes the playlist through its static setter, so setCurrentPlaylist must run
        // before startService hands it the SAVE action and file name.
        Intent intent = new Intent("com.bribera.laguindia.populer.Audio433897.PlaylistManager.action.SAVE", null,
                this, Audio433897_PlaylistManager.class);
        intent.putExtra("com.bribera.laguindia.populer.PlaylistManager.extra.FILENAME", "Audio433897_playlist.json");
        Audio433897_PlaylistManager.setCurrentPlaylist(playlist);
        startService(intent);
    }

    private void loadPlaylist(long maxAgeMillisecs) {
        // The answer comes back as a PLAYLIST_LOADED or PLAYLIST_NOT_LOADED broadcast; the max age
        // lets the manager treat an old saved file as missing.
        Intent intent = new Intent("com.bribera.laguindia.populer.Audio433897.PlaylistManager.action.LOAD", null,
                this, Audio433897_PlaylistManager.class);
        intent.putExtra("com.bribera.laguindia.populer.PlaylistManager.extra.FILENAME", "Audio433897_playlist.json");
        intent.putExtra("com.bribera.laguindia.populer.PlaylistManager.extra.MAX_AGE_MILLISECS", maxAgeMillisecs);
        startService(intent);
    }

    private void expandPlaylist() {
        // The application context is used for this intent, so it is not tied to the activity
        // instance.
        Intent intent = new Intent("com.bribera.laguindia.populer.Audio433897.PlaylistManager.action.EXPAND", null,
                getApplicationContext(), Audio433897_PlaylistManager.class);

        Playlist.PlaylistExpander expander = new Playlist.PlaylistExpander(this);
        expander.name = "Audio433897/playlist_859450_245788_433897";
        expander.source = Playlist.PlaylistSource.AUTOMATIC;
        expander.shuffleMode = getShuffleMode();
        expander.repeatMode = getRepeatMode();
        expander.ownerClassName = getClass().getName();
        // The manager is seeded with an empty playlist that carries only the name, source, modes
        // and owner; the files, titles, descriptions and types come from the resource ids below.
        Audio433897_PlaylistManager.setCurrentPlaylist(expander.build());

        intent.putExtra("com.bribera.laguindia.populer.PlaylistManager.extra.FILES_RES_ID",
                R.array.Audio433897_track_files);
        intent.putExtra("com.bribera.laguindia.populer.PlaylistManager.extra.TITLES_RES_ID",
                R.array.Audio433897_track_titles);
        intent.putExtra("com.bribera.laguindia.populer.PlaylistManager.extra.DESCRIPTIONS_RES_ID",
                R.array.Audio433897_track_descriptions);
        intent.putExtra("com.bribera.laguindia.populer.PlaylistManager.extra.TRACK_TYPES_RES_ID",
                R.array.Audio433897_track_types);
        intent.putExtra("com.bribera.laguindia.populer.PlaylistManager.extra.FILENAME", "Audio433897_playlist.json");
        // The manager saves the expanded list itself, which is why the PLAYLIST_EXPANDED handler
        // does not call savePlaylist, unlike the PLAYLIST_LOADED handler.
        intent.putExtra("com.bribera.laguindia.populer.PlaylistManager.extra.SAVE_AFTER_EXPANDING", true);
        startService(intent);

        // show the refresh progress while expanding
        startRefreshAnimation();
    }

    // relink the updated playlist to the AudioService, keeping its current track and playing state
    private void relinkServicePlaylist(Playlist updatedPlaylist) {
        // The service is handed the updated list only if it has a live list and both exist; when
        // the service has no playlist yet, the updated one is passed in with no index or state
        // changes.
        if (audioService != null && updatedPlaylist != null) {
            Playlist livePlaylist = audioService.getPlaylist();
            if (livePlaylist != null) {
                Playlist.prepare();
                // When the service already holds the activity's own playlist object, index
                // matching is skipped and only the playback state is copied.
                if (!livePlaylist.equals(playlist)) {
                    // A service playing some other playlist keeps it; the method returns before
                    // anything is handed over.
                    if (!livePlaylist.isSamePlaylist(updatedPlaylist)) {
                        return;
                    }

                    // ensure the index of the current track is the same
                    int copyIndex = livePlaylist.getCurrentIndex();
                    // The live index is trusted only if it still points at the service's current
                    // item. Otherwise the item is looked up in the updated list, then by uri; for
                    // example, a live index of 3 whose track now sits at index 5 gives 5.
                    if (copyIndex == -1
                            || !AudioItem.areSame(livePlaylist.getItem(copyIndex), audioService.getCurrentItem())) {
                        // find the current track index independently
                        AudioItem info = audioService.getCurrentItem();
                        if (info != null) {
                            copyIndex = updatedPlaylist.indexOf(info);

                            // fall back on the track uri
                            if (copyIndex == -1) {
                                copyIndex = updatedPlaylist.indexOfUri(info.uri);
                            }
                        } else {
                            copyIndex = -1;
                        }
                    }

                    // set the current track index in the updated playlist
                    if (updatedPlaylist.isValidIndex(copyIndex)) {
                        updatedPlaylist.setCurrentIndex(copyIndex);
                    }
                }

                // ensure that playlist playing state is the same
                updatedPlaylist.playbackState = audioService.getPlaybackState();
            }

            // The updated list reaches the service even when the service had no live playlist.
            audioService.setPlaylist(updatedPlaylist);
            // Every hand-over or command in this class resets the service's start position.
            audioService.startPosition = 0;
        }
    }

    /**
     * Takes the manager's results: a loaded or expanded list replaces the playlist field and is
     * relinked into the player, a missing saved file triggers an expansion, and an expansion error
     * stops the refresh animation.
     */
    public class PlaylistManagerReceiver extends BroadcastReceiver {

        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();

            // isPlaying is computed against the old playlist before it is replaced; a service with
            // no playlist at all counts as playing this one.
            if ("com.bribera.laguindia.populer.Audio433897.PlaylistManager.broadcast.PLAYLIST_LOADED".equals(action)) {
                // get whether we're currently playing the current playlist and repeat mode
                boolean isPlaying = (audioService != null && (audioService.getPlaylist() == null
                        || audioService.getPlaylist().isSamePlaylist(playlist)));
                // The modes come from the app-level preferences, not the loaded file, so the
                // user's latest toggles override whatever the file stored.
                Playlist.RepeatMode repeatMode = getRepeatMode();
                Playlist.ShuffleMode shuffleMode = getShuffleMode();

                // get the updated playlist from the manager
                Playlist updatedPlaylist = Audio433897_PlaylistManager.getCurrentPlaylist();
                if (updatedPlaylist != null) {

                    // set the updated playlist and its modes
                    playlist = updatedPlaylist;
                    // The modes are written before relinking, so the service receives the list
                    // with the current shuffle and repeat settings already on it.
                    playlist.repeatMode = repeatMode;
                    playlist.shuffleMode = shuffleMode;

                    // relink the new playlist to the AudioService
                    relinkServicePlaylist(playlist);

                    // refresh the list adapter
                    refreshAdapter();

                    // set the shuffle and repeat mode
                    updateShuffleIndicator(getShuffleMode());
                    updateRepeatIndicator(getRepeatMode());

                    // save the playlist so we can restore it the next time
                    savePlaylist();

                    // When this screen's list was the one playing, the service is given the new
                    // list again right after the relink.
                    if (isPlaying) {
                        audioService.setPlaylist(playlist);
                        audioService.startPosition = 0;
                    }

                    // update the player UI
                    refreshPlayerUi();

                    // start blinking the current time if paused
                    if (audioService != null && isPlayingThisPlaylist()
                            && audioService.getPlaybackState() == AudioService.PlaybackState.Paused) {
                        if (titleBlinker != null) {
                            titleBlinker.start();
                        }
                    }
                }
            } else if ("com.bribera.laguindia.populer.Audio433897.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED".equals(action)) {
                // A missing or expired saved file is rebuilt from the resources; the expansion
                // result arrives later as PLAYLIST_EXPANDED.
                expandPlaylist();
            } else if ("com.bribera.laguindia.populer.Audio433897.PlaylistManager.broadcast.PLAYLIST_EXPANDED".equals(action)) {
                // get whether we're currently playing the current playlist and repeat mode
                boolean isPlaying = (audioService != null && (audioService.getPlaylist() == null
                        || audioService.getPlaylist().isSamePlaylist(playlist)));
                Playlist.RepeatMode repeatMode = getRepeatMode();
                Playlist.ShuffleMode shuffleMode = getShuffleMode();

                // get the updated playlist from the manager
                Playlist updatedPlaylist = Audio433897_PlaylistManager.getCurrentPlaylist();
                if (updatedPlaylist != null) {

                    // set the updated playlist and its modes
                    playlist = updatedPlaylist;
                    playlist.repeatMode = repeatMode;
                    playlist.shuffleMode = shuffleMode;

                    // relink the new playlist to the AudioService
                    relinkServicePlaylist(playlist);

                    // refresh the list adapter
                    refreshAdapter();

                    // set the shuffle and repeat mode
                    updateShuffleIndicator(getShuffleMode());
                    updateRepeatIndicator(getRepeatMode());

                    if (isPlaying) {
                        audioService.setPlaylist(playlist);
                        audioService.startPosition = 0;
                    }
                }

                // stop the refresh button progress drawable, if it is animating
                stopRefreshAnimation();
            } else if ("com.bribera.laguindia.populer.Audio433897.PlaylistManager.broadcast.PLAYLIST_SAVED".equals(action)) {
                // do nothing
            } else if ("com.bribera.laguindia.populer.Audio433897.PlaylistManager.broadcast.ERROR".equals(action)) {
                // The extra carries a PlaylistStatus name; valueOf throws IllegalArgumentException
                // for a name that is not a constant.
                String status = intent.getStringExtra("com.bribera.laguindia.populer.PlaylistManager.extra.STATUS");
                if (status != null) {
                    PlaylistStatus ps = PlaylistStatus.valueOf(status);
                    switch (ps) {
                    case ERROR_EXPANDING:
                        // stop the refresh button progress drawable, if it is animating
                        stopRefreshAnimation();
                        break;
                    case ERROR_LOADING:
                        break;
                    case ERROR_SAVING:
                        // do nothing
                        break;
                    default:
                        break;
                    }
                }
            }
        }
    }


    //
    // layout
    //

    // current toolbar status text
    private String statusText;

    // refresh menu item
    private MenuItem refreshMenuItem;

    // recycler layout views
    protected RecyclerView recycler;
    /**
     * Created in onCreate before any playlist work; refreshAdapter and the list actions depend on
     * it being non-null.
     */
    protected LinearLayoutManager layoutManager;

    private TextView trackTitleView;
    private TextView currentTimeView;
    private TextView totalTimeView;
    /**
     * The seek bar reference is set by refreshPlayerUi and cleared in onStop; the updater,
     * receivers and seek listener all check it for null.
     */
    private SeekBar seekBar;

    // play/pause state
    private ImageButton playButton;
    private ImageButton pauseButton;

    // runnables that update the seek bar and current time marker
    private boolean titleBlinkOn = false;
    private final Handler handler = new Handler();
    /**
     * Reschedules itself every 1000 ms on the seek bar's queue while the service reports playing,
     * so the chain stops by itself on pause or stop, or once onStop clears seekBar. A position of
     * -1 shows "0:00".
     */
    private Runnable progressUpdater = new Runnable() {
        @Override
        public void run() {
            if (audioService != null) {
                if (seekBar != null) {
                    int position = audioService.getPosition();
                    if (position != -1) {
                        seekBar.setProgress(position);
                        setCurrentTimeText(TimeFormatter.format(position));
                    } else {
                        seekBar.setProgress(position);
                        setCurrentTimeText("0:00");
                    }
                    if (audioService.isPlaying()) {
                        seekBar.postDelayed(progressUpdater, 1000L);
                    }
                }
            }
        }
    };

    // support for blinking the current time marker when paused
    private BlinkController titleBlinker = new BlinkController(new Runnable() {
        @Override
        public void run() {
            if (currentTimeView != null) {
                currentTimeView.setVisibility(titleBlinkOn ? View.VISIBLE : View.INVISIBLE);
                titleBlinkOn = !titleBlinkOn;
            }
        }
    });

    /**
     * isSamePlaylist compares playlist identity rather than object identity, so a copy of this
     * list that the service holds still counts. The result is false when either side is null.
     */
    private boolean isPlayingThisPlaylist() {
        boolean isPlaying = (audioService != null && playlist != null
                && playlist.isSamePlaylist(audioService.getPlaylist()));
        return isPlaying;
    }

    /**
     * playing is ANDed with isPlayingThisPlaylist, so playback of another screen's list shows the
     * play button here. Exactly one of play and pause is visible afterwards.
     */
    private void updatePlayPauseButtons(boolean playing) {
        playing = playing && isPlayingThisPlaylist();
        if (playButton == null) {
            playButton = (ImageButton) findViewById(R.id.play);
        }
        if (playButton != null) {
            if (playing) {
                playButton.setVisibility(View.GONE);
            } else {
                playButton.setVisibility(View.VISIBLE);
            }
        }

        if (pauseButton == null) {
            pauseButton = (ImageButton) findViewById(R.id.pause);
        }
        if (pauseButton != null) {
            if (playing) {
                pauseButton.setVisibility(View.VISIBLE);
            } else {
                pauseButton.setVisibility(View.GONE);
            }
        }
    }

    /**
     * Stopping the blinker alone could leave the time hidden on an off tick, so it is forced
     * visible as well.
     */
    private void resetTitleBlink() {
        if (titleBlinker != null && currentTimeView != null) {
            titleBlinker.stop();
            currentTimeView.setVisibility(View.VISIBLE);
        }
    }

    /**
     * OFF shows the plain repeat icon in the inactive tint, ONE_TRACK the repeat-one icon in the
     * active tint, and ALL_TRACKS the plain icon in the active tint.
     */
    private void updateRepeatIndicator(Playlist.RepeatMode mode) {
        ImageView repeatView = (ImageView) findViewById(R.id.indicator_repeat);
        if (repeatView != null) {
            int color = -1;
            switch (mode) {
            case OFF:
                repeatView.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_black_24dp));
                color = inactiveTintColor;
                break;
            case ONE_TRACK:
                repeatView.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_one_black_24dp));
                color = activeTintColor;
                break;
            case ALL_TRACKS:
                repeatView.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_black_24dp));
                repeatView.setColorFilter(ThemeUtils.resolveColor(this, R.attr.colorPrimary));
                color = activeTintColor;
                break;
            default:
                repeatView.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_black_24dp));
                repeatView.setColorFilter(inactiveTintColor, PorterDuff.Mode.SRC_IN);
                return;
            }
            repeatView.setColorFilter(color, PorterDuff.Mode.SRC_IN);
        }
    }

    /**
     * Applies the mode to the service, the playlist and the indicator, then stores its name under
     * REPEAT_MODE; getRepeatMode reads that value back, so the preference decides the mode shown
     * on later screens.
     */
    private void setRepeatMode(Playlist.RepeatMode repeatMode, String toastText) {
        // set the repeat mode
        if (audioService != null) {
            audioService.setRepeatMode(repeatMode);
        }
        if (playlist != null) {
            playlist.repeatMode = repeatMode;
        }
        updateRepeatIndicator(repeatMode);

        // save the repeat mode in the app-level SharedPreferences
        SharedPreferences prefs = getPrefs();
        if (prefs != null) {
            SharedPreferences.Editor prefsEditor = prefs.edit();
            if (prefsEditor != null) {
                prefsEditor.putString("REPEAT_MODE", repeatMode.name());
                prefsEditor.commit();
            }
        }

        // show a toast, if necessary
        if (toastText != null && toastText.length() > 0) {
            showToast(toastText);
        }
    }

    /**
     * SHUFFLE only recolors and keeps the current drawable; SEQUENTIAL resets the shuffle icon and
     * uses the inactive tint.
     */
    private void updateShuffleIndicator(Playlist.ShuffleMode mode) {
        ImageButton shuffleView = (ImageButton) findViewById(R.id.indicator_shuffle);
        if (shuffleView != null) {
            int color = -1;
            switch (mode) {
            case SEQUENTIAL:
                shuffleView.setImageDrawable(getResources().getDrawable(R.drawable.ic_shuffle_black_24dp));
                color = inactiveTintColor;
                break;
            case SHUFFLE:
                color = activeTintColor;
                break;
            default:
                shuffleView.setImageDrawable(getResources().getDrawable(R.drawable.ic_shuffle_black_24dp));
                shuffleView.setColorFilter(inactiveTintColor, PorterDuff.Mode.SRC_IN);
                return;
            }
            shuffleView.setColorFilter(color, PorterDuff.Mode.SRC_IN);
        }
    }

    /**
     * Both the activity's playlist and the service's list get the new mode. The service's list is
     * shuffled only when its order differs from the activity's (or there is none); when both
     * fields refer to one list, that list is shuffled once, not twice.
     */
    private void setShuffleMode(Playlist.ShuffleMode shuffleMode, String toastText) {
        // set the shuffle mode of our playlist
        if (playlist != null) {
            playlist.shuffleMode = shuffleMode;
            if (shuffleMode == Playlist.ShuffleMode.SHUFFLE) {
                playlist.shuffle();
            }
        }

        // set the AudioService shuffle mode, if it has a playlist
        Playlist livePlaylist = (audioService != null ? audioService.getPlaylist() : null);
        if (livePlaylist != null) {
            livePlaylist.shuffleMode = shuffleMode;
            if (shuffleMode == Playlist.ShuffleMode.SHUFFLE
                    && (playlist == null || !livePlaylist.hasSameOrder(playlist))) {
                livePlaylist.shuffle();
            }
        }

        updateShuffleIndicator(shuffleMode);

        // save the shuffle mode in the app-level SharedPreferences
        SharedPreferences prefs = getPrefs();
        if (prefs != null) {
            SharedPreferences.Editor prefsEditor = prefs.edit();
            if (prefsEditor != null) {
                prefsEditor.putString("PLAYLIST_MODE", shuffleMode.name());
                prefsEditor.commit();
            }
        }

        // show a toast, if necessary
        if (toastText != null && toastText.length() > 0) {
            showToast(toastText);
        }
    }

    /**
     * Before onCreateOptionsMenu has run there is no refresh item yet, so the request is kept in
     * startProgressWhenReady and replayed when the menu is built.
     */
    private void startRefreshAnimation() {
        if (refreshMenuItem != null) {
            android.support.v4.view.MenuItemCompat.expandActionView(refreshMenuItem);
            startProgressWhenReady = false;
        } else {
            startProgressWhenReady = true;
        }
    }

    /**
     * The pending flag is cleared even when there is no menu item, so a later menu build does not
     * start an animation for work that has already finished.
     */
    private void stopRefreshAnimation() {
        if (refreshMenuItem != null) {
            android.support.v4.view.MenuItemCompat.collapseActionView(refreshMenuItem);
        }
        startProgressWhenReady = false;
    }

    /**
     * statusText is recorded even when the view cannot be found; onSaveInstanceState saves it, and
     * several callers compare it with the no_track text.
     */
    private void setTrackTitle(String title) {
        statusText = title;
        if (trackTitleView == null) {
            trackTitleView = (TextView) findViewById(R.id.track_title);
        }
        if (trackTitleView != null) {
            trackTitleView.setText(title);
        }
    }

    /**
     * These views are looked up lazily and cached. trackTitleView and seekBar are cleared in
     * onStop and playTrack, while the time views stay cached.
     */
    private void setCurrentTimeText(String time) {
        if (currentTimeView == null) {
            currentTimeView = (TextView) findViewById(R.id.time_current);
        }
        if (currentTimeView != null) {
            currentTimeView.setText(time);
        }
    }

    private void setTotalTimeText(String time) {
        if (totalTimeView == null) {
            totalTimeView = (TextView) findViewById(R.id.time_total);
        }
        if (totalTimeView != null) {
            totalTimeView.setText(time);
        }
    }

    // handles user touch on a row in the track list
    @Override
    public final void onItemClick(int position) {
        // Negative positions are ignored, which covers RecyclerView's NO_POSITION of -1 for a row
        // that is being removed.
        if (position < 0) {
            return;
        }

        // play the track
        playTrack(position);

        buildEventNameForAnalytics();
        getActivityTitleForAnalytics();
    }

    /**
     * Makes the row current, hands the playlist to the service, cancels any pending auto-play and
     * sends the play action with the row index. Nothing happens without a row item and a service
     * reference.
     */
    private void playTrack(int position) {
        if (playlist != null) {
            playlist.setCurrentIndex(position);
        }

        PlaylistAdapter adapter = (PlaylistAdapter) recycler.getAdapter();
        AudioItem item = adapter != null ? (AudioItem) adapter.getItem(position) : null;
        if (item != null && audioService != null) {
            audioService.setPlaylist(playlist);
            audioService.startPosition = 0;
            // Playing a picked track drops any pending play.
            audioService.setAutoPlay(false);
            Intent intent = new Intent(audioService.getPlayAction(), null, this, audioService.getClass());
            intent.putExtra("com.bribera.laguindia.populer.extra.TRACK_INDEX", position);
            startService(intent);
            // Clearing the cached title view makes the next setTrackTitle look the view up again.
            trackTitleView = null;
            // A service reference without a live binding is bound again with the same play intent;
            // onServiceConnected then refreshes the controls, so the method returns here.
            if (!serviceBound) {
                serviceBinding = true;
                bindService(intent, playerConnection, Context.BIND_AUTO_CREATE);
                return;
            }
            refreshPlayerUi();
        }
    }

    // getters/setters for the repeat and shuffle mode
    private static final String PREFS_NAME = "com.bribera.laguindia.populer.AudioActivity";

    /**
     * App-level named preferences hold the repeat and shuffle modes shared across screens, while
     * getPreferences holds this activity's own list position and track.
     */
    private SharedPreferences getPrefs() {
        return getSharedPreferences(PREFS_NAME, 0);
    }

    /**
     * The stored name wins, with OFF when nothing has been stored yet. valueOf throws for an
     * unknown stored name, and the playlist, service and OFF fallbacks are used only when the
     * preferences object is null.
     */
    private Playlist.RepeatMode getRepeatMode() {
        Playlist.RepeatMode mode = null;
        SharedPreferences prefs = getPrefs();
        if (prefs != null) {
            mode = Playlist.RepeatMode.valueOf(
                    prefs.getString("REPEAT_MODE", Playlist.RepeatMode.OFF.name()));
        }
        if (mode == null) {
            if (playlist != null) {
                mode = playlist.repeatMode;
            } else if (audioService != null) {
                mode = audioService.getRepeatMode();
            } else {
                mode = Playlist.RepeatMode.OFF;
            }
        }
        return mode;
    }

    /**
     * Mirrors getRepeatMode: "PLAYLIST_MODE" holds a ShuffleMode name, with SEQUENTIAL when
     * nothing is stored.
     */
    private Playlist.ShuffleMode getShuffleMode() {
        Playlist.ShuffleMode shuffleMode = null;
        SharedPreferences prefs = getPrefs();
        if (prefs != null) {
            shuffleMode = Playlist.ShuffleMode.valueOf(
                    prefs.getString("PLAYLIST_MODE", Playlist.ShuffleMode.SEQUENTIAL.name()));
        }
        if (shuffleMode == null) {
            if (playlist != null) {
                shuffleMode = playlist.shuffleMode;
            } else if (audioService != null) {
                shuffleMode = audioService.getShuffleMode();
            } else {
                shuffleMode = Playlist.ShuffleMode.SEQUENTIAL;
            }
        }
        return shuffleMode;
    }

    /**
     * A single Toast is reused, so quickly pressing shuffle or repeat replaces the text on screen
     * instead of queueing several toasts.
     */
    private void showToast(String text) {
        if (text != null && text.length() > 0) {
            if (toast == null) {
                toast = Toast.makeText(this, "", Toast.LENGTH_SHORT);
            }
            if (toast != null) {
                toast.setText(text);
                toast.show();
            }
        }
    }

    /**
     * Creates the adapter on first use and later only swaps the playlist in, scrolls back to the
     * saved row, then handles any pending auto-play or refresh start once both the playlist and
     * the service are there.
     */
    private void refreshAdapter() {
        if (recycler == null) {
            // do nothing until the UI is created
            return;
        }
        if (recycler.getAdapter() == null) {
            PlaylistAdapter adapter = new PlaylistAdapter(this, this,
                    this, playlist, R.layout.audio_list_row_audio433897);
            recycler.setAdapter(adapter);
        } else {
            PlaylistAdapter adapter = (PlaylistAdapter) recycler.getAdapter();
            if (adapter != null) {
                adapter.setPlaylist(playlist);
            }
        }

        // scroll recycler to the saved position
        SharedPreferences prefs = getPreferences(Context.MODE_PRIVATE);
        if (prefs != null) {
            // listIndex is written by savePositionState; 0 when nothing has been saved.
            int listIndex = prefs.getInt("listIndex", 0);
            if (layoutManager != null) {
                layoutManager.scrollToPosition(listIndex);
            }
        }

        if (playlist != null && audioService != null) {
            // A requested track plays only if the service is stopped, or paused on a different
            // list; in either case the request is used up. For example, track 2 with the service
            // paused on this same list plays nothing, and autoPlayTrack becomes -1.
            if (autoPlayTrack >= 0) {
                // see if we have to start playing immediately
                boolean liveService = playlist.isSamePlaylist(audioService.getPlaylist());
                if (audioService.isStopped() || (audioService.isPaused() && !liveService)) {
                    playTrack(autoPlayTrack);
                }
                autoPlayTrack = -1;
            } else {
                // With no auto-play and no refresh pending there is nothing to start, so the
                // method returns without touching refreshPending.
                if (refreshPending) {
                    boolean liveService = playlist.isSamePlaylist(audioService.getPlaylist());
                    if (audioService.isStopped() || (audioService.isPaused() && !liveService)) {
                        playTrack(0);
                    }
                } else {
                    return;
                }
            }
            refreshPending = false;
        }
    }


    //
    // context menu options
    //

    // handles long-press on a track row
    @Override
    public final void onCreateItemContextMenu(ContextMenu menu, int position) {
        // The group id encodes the action and the item id encodes the row, which
        // onContextItemSelected reads back: 6 is track info, 1 ringtone, 2 notification sound, 3
        // alarm and 4 share. An invalid row gets no menu entries.
        if (playlist != null && playlist.isValidIndex(position)) {
            AudioItem item = playlist.getItem(position);

            if (item != null) {
                // set the context menu header
                menu.setHeaderTitle(item.title);

                // allow a way to see metadata information from the context menu.
                menu.add(6, position, 0, R.string.audio_context_menu_track_info);
            } else {
                menu.setHeaderTitle(R.string.audio_context_menu_title);
            }

            // The ringtone entry is offered only on devices with a phone radio, matching the check
            // in setRingtoneFromTrack.
            if (ringtoneEnabled && hasPhone()) {
                menu.add(1, position, 0, R.string.audio_context_menu_ringtone);
            }
            if (notificationEnabled) {
                menu.add(2, position, 0, R.string.audio_context_menu_notification_sound);
            }
            if (alarmEnabled) {
                menu.add(3, position, 0, R.string.audio_context_menu_alarm_sound);
            }
            if (shareEnabled) {
                menu.add(4, position, 0, R.string.audio_context_menu_share);
            }
        }
    }

    @Override
    public boolean onContextItemSelected(MenuItem menuItem) {
        // The item id carries the row position; -1 marks an item that is not a track entry, so the
        // base class handles it.
        int position = menuItem.getItemId();
        if (position == -1) {
            // handled by super class
            return super.onContextItemSelected(menuItem);
        }
        switch (menuItem.getGroupId()) {
        // For the three sound groups, a device that cannot write system settings goes through the
        // settings screen first, and one that can goes straight to the storage permission step.
        // The group id is passed along and later reused as the permission request code.
        case 1:
            if (ringtoneEnabled) {
                if (canWriteSettings()) {
                    requestSoundWithPermission(1, position);
                } else {
                    requestWriteSettingsPermission(1, position);
                }
                return true;
            }
            break;
        case 2:
            if (notificationEnabled) {
                if (canWriteSettings()) {
                    requestSoundWithPermission(2, position);
                } else {
                    requestWriteSettingsPermission(2, position);
                }
                return true;
            }
            break;
        case 3:
            if (alarmEnabled) {
                if (canWriteSettings()) {
                    requestSoundWithPermission(3, position);
                } else {
                    requestWriteSettingsPermission(3, position);
                }
                return true;
            }
            break;
        // Shares the row's description as plain text, falling back to "listening to" with the app
        // name when the description is empty; errors show a toast but still count as handled.
        case 4:
            if (shareEnabled) {
                Intent shareIntent = null;
                if (playlist != null) {
                    AudioItem info = playlist.getItem(position);
                    if (info != null) {
                        String shareText = describeTrack(info);
                        if (shareText.length() == 0) {
                            shareText = getString(R.string.listening_to, AppInfo.getAppName(this, appNameResId));
                        }
                        shareIntent = new Intent(Intent.ACTION_SEND);
                        shareIntent.setType("text/plain");
                        shareIntent.putExtra(Intent.EXTRA_TEXT, shareText);
                    } else {
                        Toast.makeText(this, R.string.error_could_not_get_selected_item, Toast.LENGTH_LONG).show();
                    }
                } else {
                    Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
                }
                if (shareIntent != null) {
                    startActivity(shareIntent);
                }
                return true;
            }
            break;
        // Starts the managed progress dialog; onPrepareDialog sees pendingTrackItem and launches
        // the matching info task.
        case 6:
            if (playlist != null) {
                AudioItem item = playlist.getItem(position);
                if (item != null) {
                    pendingTrackItem = item;
                    showDialog(DIALOG_GETTING_TRACK_INFO);
                }
            }
            return true;
        // Downloads the track and plays it when the download completes. The player intent carries
        // the row, playlist id, manager prefix, title and a pending load of the saved playlist, so
        // the service can rebuild the list even if this screen is gone.
        case 11: {
            // cache the track to the device and play it when the download completes
            if (playlist != null) {
                AudioItem item = playlist.getItem(position);
                if (item != null && item.isCacheable() && !item.type.isLive()) {
                    // Separate request codes keep the two PendingIntents below distinct, since
                    // PendingIntents that differ only in extras would otherwise be matched as the
                    // same one.
                    int autoPlayRequestCode = RequestCodes.next();
                    Playlist currentPlaylist = playlist;
                    String title = item.title;
                    Intent startPlayerIntent = new Intent("com.bribera.laguindia.populer.audio.action.PLAY", null,
                            this, AudioService.class);
                    startPlayerIntent.putExtra("com.bribera.laguindia.populer.extra.TRACK_INDEX", position);
                    startPlayerIntent.putExtra("com.bribera.laguindia.populer.extra.PLAYER_TYPE", 0);
                    if (currentPlaylist != null) {
                        startPlayerIntent.putExtra("com.bribera.laguindia.populer.extra.PLAYLIST_ID", currentPlaylist.id);
                    }
                    startPlayerIntent.putExtra("com.bribera.laguindia.populer.extra.PLAYLIST_MANAGER_PREFIX",
                            Audio433897_PlaylistManager.getActionPrefix());
                    if (title != null && !title.isEmpty()) {
                        startPlayerIntent.putExtra("com.bribera.laguindia.populer.extra.TITLE", title);
                    }
                    Intent loadPlaylistIntent = Audio433897_PlaylistManager.createLoadIntent(this,
                            "Audio433897_playlist.json");
                    startPlayerIntent.putExtra("com.bribera.laguindia.populer.extra.PLAYLIST_LOAD_INTENT",
                            PendingIntent.getService(this, RequestCodes.next(), loadPlaylistIntent, 0));
                    PendingIntent autoPlayIntent = PendingIntent.getService(this,
                            autoPlayRequestCode, startPlayerIntent, 0);
                    // A null PendingIntent means the autoplay request could not be created; the
                    // user gets an error toast and the event is still treated as handled.
                    if (autoPlayIntent != null) {
                        if (audioCacheService != null) {
                            audioCacheService.startDownload(item.uri, false, true, autoPlayIntent);
                        } else {
                            // start the AudioCacheService with the download request
                            Intent downloadIntent = new Intent("com.bribera.laguindia.populer.AudioCache.action.DOWNLOAD",
                                    null, getApplicationContext(), AudioCacheService.class);
                            downloadIntent.putExtra("com.bribera.laguindia.populer.extra.FROM_URI", item.uri);
                            downloadIntent.putExtra("com.bribera.laguindia.populer.extra.AUTOPLAY", true);
                            downloadIntent.putExtra("com.bribera.laguindia.populer.extra.AUTOPLAY_INTENT", autoPlayIntent);
                            startService(downloadIntent);
                        }
                        buildEventNameForAnalytics();
                        getActivityTitleForAnalytics();
                        return true;
                    }
                    Toast.makeText(this, R.string.error_unable_to_start_audio_service, Toast.LENGTH_LONG).show();
                    return true;
                }
            }
            break;
        }
        // Same checks as group 11, but a plain download with AUTOPLAY set to false.
        case 12: {
            if (playlist != null) {
                AudioItem item = playlist.getItem(position);
                if (item != null && item.isCacheable() && !item.type.isLive()) {
                    if (audioCacheService != null) {
                        audioCacheService.download(item.uri);
                    } else {
                        // start the AudioCacheService with the download request
                        Intent downloadIntent = new Intent("com.bribera.laguindia.populer.AudioCache.action.DOWNLOAD",
                                null, getApplicationContext(), AudioCacheService.class);
                        downloadIntent.putExtra("com.bribera.laguindia.populer.extra.FROM_URI", item.uri);
                        downloadIntent.putExtra("com.bribera.laguindia.populer.extra.AUTOPLAY", false);
                        startService(downloadIntent);
                    }
                }
            }
            break;
        }
        // Cancelling needs a bound cache service; without one this does nothing.
        case 13: {
            if (playlist != null && audioCacheService != null) {
                AudioItem item = playlist.getItem(position);
                if (item != null) {
                    audioCacheService.cancelDownload(item.uri);
                }
            }
            break;
        }
        // Both groups jump to the row and play it through playTrack.
        case 14:
        case 15: {
            // jump to the selected track and start playing it
            playTrack(position);
            buildEventNameForAnalytics();
            getActivityTitleForAnalytics();
            break;
        }
        // Pause and stop (group 17) act only when the row is the current track of the list the
        // service is playing; otherwise they fall to break and still return true at the end.
        case 16: {
            // pause the selected track, if it is the current player track
            if (audioService != null && playlist != null) {
                boolean liveService = playlist.isSamePlaylist(audioService.getPlaylist())
                        && playlist.isCurrentIndex(position);
                if (liveService) {
                    audioService.startPosition = 0;
                    audioService.setAutoPlay(false); // no pending play
                    Intent intent = new Intent(audioService.getPauseAction(), null, this,
                            audioService.getClass());
                    startService(intent);
                    return true;
                }
            }
            break;
        }

        case 17: {
            // stop the selected track, if it is the current player track
            if (audioService != null && playlist != null) {
                boolean liveService = playlist.isSamePlaylist(audioService.getPlaylist())
                        && playlist.isCurrentIndex(position);
                if (liveService) {
                    audioService.startPosition = 0;
                    audioService.setAutoPlay(false); // no pending play
                    Intent intent = new Intent(audioService.getStopAction(), null, this,
                            audioService.getClass());
                    startService(intent);
                    return true;
                }
            }
            break;
        }

        // The row's download progress is reset to 0, and if it is the live track the player also
        // seeks to 0. The rows are refreshed only when something changed and the adapter exists.
        case 18: {
            // reset audio position, whether or not we're playing this track;
            // also refresh the list adapter if the position changes
            boolean doRefresh = false;
            if (audioService != null && playlist != null) {
                boolean liveService = playlist.isSamePlaylist(audioService.getPlaylist())
                        && playlist.isCurrentIndex(position);
                if (liveService) {
                    // reset the current track
                    audioService.startPosition = 0;
                    audioService.setAutoPlay(false); // no pending play
                    audioService.seekTo(0);
                    if (audioCacheService != null) {
                        audioCacheService.setDownloadProgress(playlist.uriAt(position), 0);
                    }
                    doRefresh = true;
                } else {
                    if (audioCacheService != null) {
                        audioCacheService.setDownloadProgress(playlist.uriAt(position), 0);
                        doRefresh = true;
                    }
                }
                if (doRefresh) {
                    RecyclerView.Adapter adapter = recycler.getAdapter();
                    if (adapter != null) {
                        adapter.notifyDataSetChanged();
                        return true;
                    }
                }
            }
            break;
        }
        // Deletes the cached copy through the bound service, or starts the service with a DELETE
        // intent carrying the uri.
        case 19: {
            // delete the cached item
            if (playlist != null) {
                AudioItem item = playlist.getItem(position);
                if (item != null) {
                    if (audioCacheService != null) {
                        audioCacheService.deleteCached(item.uri);
                    } else {
                        // start the AudioCacheService with the delete request
                        Intent intent = new Intent("com.bribera.laguindia.populer.AudioCache.action.DELETE",
                                null, getApplicationContext(), AudioCacheService.class);
                        intent.putExtra("com.bribera.laguindia.populer.extra.FROM_URI", item.uri);
                        startService(intent);
                    }
                }
            }
            break;
        }
        default:
            // handled by super class
            return super.onContextItemSelected(menuItem);
        }
        // Every group that ends with break is reported as handled, including ones whose conditions
        // did not hold.
        return true;
    }

    /**
     * Builds "title (album, artist, year)" from only the parts present, then appends a web link's
     * uri, all inside the listening_to string. For example, title "Song", album "A" and year
     * "1999" give "Song (A, 1999)", and artist "B" alone gives "Song (B)". With no title, the uri
     * alone is used. A null item, or one with no title and an empty uri, gives an empty string.
     */
    private String describeTrack(AudioItem info) {
        // Both share paths check for an empty result and then substitute the app name.
        String trackFullTitle = "";
        if (info != null) {
            String mainTitle = info.title;
            if (mainTitle != null && mainTitle.length() > 0) {
                String album = info.album;
                String artist = info.artist;
                String year = info.year;
                boolean hasAlbum = (album != null && album.length() > 0);
                boolean hasArtist = (artist != null && artist.length() > 0);
                boolean hasYear = (year != null && year.length() > 0);
                trackFullTitle = mainTitle;
                if (hasAlbum || hasArtist || hasYear) {
                    trackFullTitle += " (";
                    if (hasAlbum) {
                        // album; maybe artist; maybe year
                        trackFullTitle += album;
                        if (hasArtist) {
                            trackFullTitle += ", " + artist;
                        }
                        if (hasYear) {
                            trackFullTitle += ", " + year;
                        }
                    } else {
                        if (hasArtist) {
                            // no album; artist; maybe year
                            trackFullTitle += artist;
                            if (hasYear) {
                                trackFullTitle += ", " + year;
                            }
                        } else {
                            // no album or artist; year
                            trackFullTitle += year;
                        }
                    }
                    trackFullTitle += ")";
                }

                if (info.isWebLink()) {
                    if (trackFullTitle.length() > 0) {
                        trackFullTitle += " ";
                    }
                    trackFullTitle += info.uri;
                }
            } else {
                String streamUrl = info.uri;
                if (streamUrl != null && streamUrl.length() > 0) {
                    trackFullTitle = info.uri;
                }
            }
        }
        // Returning "" instead of an empty listening_to string lets callers tell "nothing to
        // describe" apart from real text.
        return trackFullTitle.length() > 0 ? getString(R.string.listening_to, trackFullTitle) : "";
    }


    /**
     * Broadcasts from the service are ignored unless it is playing this screen's list, so playback
     * started from another screen does not change these controls.
     */
    public class AudioServiceReceiver extends BroadcastReceiver {

        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();
            if (!isPlayingThisPlaylist()) {
                return;
            }

            if ("com.bribera.laguindia.populer.broadcast.STATE_CHANGED".equals(action)) {
                String state = intent.getStringExtra("com.bribera.laguindia.populer.extra.STATE");
                intent.getIntExtra("com.bribera.laguindia.populer.extra.PLAYER_TYPE", 0);

                // The STATE extra must hold a PlaybackState name; valueOf throws on a missing or
                // unknown value.
                AudioService.PlaybackState st = AudioService.PlaybackState.valueOf(state);
                switch (st) {
                // While preparing, the now-playing text and the pause button are shown at once,
                // and the time and progress are reset to zero.
                case Preparing:
                    if (audioService != null) {
                        setTrackTitle(audioService.getNowPlayingText());
                    }
                    updatePlayPauseButtons(true);
                    resetTitleBlink();
                    if (seekBar != null) {
                        seekBar.setProgress(0);
                    }
                    setCurrentTimeText("0:00");
                    break;
                case Playing:
                    refreshPlayerUi();
                    updatePlayPauseButtons(true);
                    resetTitleBlink();
                    break;
                // A paused track shows the play button and makes the current time blink until
                // playback resumes or stops.
                case Paused:
                    updatePlayPauseButtons(false);
                    if (titleBlinker != null) {
                        titleBlinker.start();
                    }
                    break;
                // The seek bar may have been cleared in onStop, so it is looked up again. The
                // title is blanked unless it already shows the no-track text.
                case Stopped:
                    if (seekBar == null) {
                        seekBar = (SeekBar) findViewById(R.id.seekbar);
                    }
                    if (seekBar != null) {
                        seekBar.setProgress(0);
                    }
                    setCurrentTimeText("0:00");
                    updatePlayPauseButtons(false);
                    resetTitleBlink();
                    if (statusText != null && !statusText.equals(getString(R.string.no_track))) {
                        setTrackTitle("");
                    }
                    break;
                default:
                    break;
                }
                // Row states such as the playing marker depend on playback state, so every state
                // change redraws the list.
                RecyclerView.Adapter adapter = recycler.getAdapter();
                if (adapter != null) {
                    adapter.notifyDataSetChanged();
                }
            } else if ("com.bribera.laguindia.populer.broadcast.POSITION_CHANGED".equals(action)) {
                // Position updates are ignored while the seek bar is unset, for example between
                // onStop and the next refreshPlayerUi.
                if (seekBar != null) {
                    int position = intent.getIntExtra("com.bribera.laguindia.populer.extra.SEEK_POSITION", 0);
                    seekBar.setProgress(position);
                    setCurrentTimeText(TimeFormatter.format(position));
                }
            } else if ("com.bribera.laguindia.populer.broadcast.TRACK_CHANGED".equals(action)) {
                // nothing to do
            } else if ("com.bribera.laguindia.populer.broadcast.NOW_PLAYING_TEXT_CHANGED".equals(action)) {
                String nowPlayingText = intent.getStringExtra("com.bribera.laguindia.populer.extra.NOW_PLAYING_TEXT");
                // Empty text becomes the no-track label; a stopped player with a real title on
                // screen gets a blank title instead of the incoming text.
                if (nowPlayingText == null || nowPlayingText.length() == 0) {
                    nowPlayingText = getString(R.string.no_track);
                } else if (audioService != null && audioService.getPlaybackState() == AudioService.PlaybackState.Stopped
                        && statusText != null && !statusText.equals(getString(R.string.no_track))) {
                    nowPlayingText = "";
                }
                setTrackTitle(nowPlayingText);
            } else if ("com.bribera.laguindia.populer.broadcast.ERROR".equals(action)) {
                // Service errors are shown in the title line; a missing message leaves the title
                // unchanged.
                String errorMessage = intent.getStringExtra("com.bribera.laguindia.populer.extra.ERROR_MESSAGE");
                if (errorMessage != null) {
                    setTrackTitle(errorMessage);
                }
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


    //
    // ringtones
    //

    // send the selected track to the SetRingtoneService
    private void setRingtoneFromTrack(int position, int ringtoneType) {
        // Checks in order that external storage is mounted, there is a playlist, the row is valid,
        // the item is not a live stream and a ringtone has a phone; each failure shows its own
        // toast, and SetRingtoneService does the actual work.
        String status = Environment.getExternalStorageState();
        if (Environment.MEDIA_MOUNTED.equals(status)) {
            AudioItem item = null;
            if (playlist != null) {
                if (playlist.isValidIndex(position)) {
                    item = playlist.getItem(position);
                }
                if (item != null) {
                    if (item.type.isLive()) {
                        Toast.makeText(this, getString(R.string.unable_to_set_live_stream,
                                getRingtoneTypeName(ringtoneType)), Toast.LENGTH_LONG).show();
                    } else {
                        // a ringtone can't be used on a device without a phone
                        if (!hasPhone() && ringtoneType == RingtoneManager.TYPE_RINGTONE) {
                            // Notification and alarm sounds are still allowed without a phone;
                            // only TYPE_RINGTONE is refused here.
                            Toast.makeText(this,
                                    R.string.unable_to_set_ringtone_on_wifi, Toast.LENGTH_LONG).show();
                            return;
                        }

                        // send it to the SetRingtoneService to do the work
                        Intent intent = new Intent(this, SetRingtoneService.class);
                        intent.putExtra("com.bribera.laguindia.populer.SetRingtoneService.AUDIO_ITEM", item);
                        intent.putExtra("com.bribera.laguindia.populer.SetRingtoneService.AUDIO_FOLDER", playlist.folder);
                        intent.putExtra("com.bribera.laguindia.populer.SetRingtoneService.RINGTONE_TYPE", ringtoneType);
                        startService(intent);
                    }
                } else {
                    Toast.makeText(this, R.string.error_could_not_get_selected_item, Toast.LENGTH_LONG).show();
                }
            } else {
                Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
            }
        } else {
            Toast.makeText(this, getString(R.string.unable_to_set_no_external_storage,
                    getRingtoneTypeName(ringtoneType)), Toast.LENGTH_LONG).show();
        }
    }

    /**
     * Only the three RingtoneManager types are expected; any other value throws
     * IllegalArgumentException, which would also escape from the toast code in
     * setRingtoneFromTrack.
     */
    private String getRingtoneTypeName(int ringtoneType) {
        switch (ringtoneType) {
        case RingtoneManager.TYPE_RINGTONE:
            return getString(R.string.ringtone);
        case RingtoneManager.TYPE_NOTIFICATION:
            return getString(R.string.notification_sound);
        case RingtoneManager.TYPE_ALARM:
            return getString(R.string.alarm_sound);
        default:
            throw new IllegalArgumentException("Invalid type: " + ringtoneType);
        }
    }

    /**
     * Stores the request so the asynchronous paths can finish it. Without storage permission it
     * asks, first explaining when the platform says a rationale is due; with it already granted,
     * it acts at once.
     */
    private void requestSoundWithPermission(int permissionRequestCode, int position) {
        this.permissionRequestCode = permissionRequestCode;
        this.pendingTrackIndex = position;
        // Negative and cancel in the rationale dialog clear the stored request; positive asks the
        // platform, and onRequestPermissionsResult picks it up using the same code.
        if (ContextCompat.checkSelfPermission(this,
                Manifest.permission.WRITE_EXTERNAL_STORAGE)
                != PackageManager.PERMISSION_GRANTED) {
            if (ActivityCompat.shouldShowRequestPermissionRationale(this,
                    Manifest.permission.WRITE_EXTERNAL_STORAGE)) {
                showConfirmDialog(getString(R.string.file_save_permission_request),
                        new DialogInterface.OnClickListener() {
                            @Override
                            public void onClick(DialogInterface dialogInterface, int which) {
                                switch (which) {
                                case DialogInterface.BUTTON_POSITIVE:
                                    ActivityCompat.requestPermissions(Audio433897.this,
                                            new String[] { Manifest.permission.WRITE_EXTERNAL_STORAGE },
                                            Audio433897.this.permissionRequestCode);
                                    break;
                                case DialogInterface.BUTTON_NEGATIVE:
                                default:
                                    Audio433897.this.permissionRequestCode = -1;
                                    Audio433897.this.pendingTrackIndex = -1;
                                    break;
                                }
                            }
                        },
                        new DialogInterface.OnCancelListener() {
                            @Override
                            public void onCancel(DialogInterface dialog) {
                                Audio433897.this.permissionRequestCode = -1;
                                Audio433897.this.pendingTrackIndex = -1;
                            }
                        });
            } else {
                ActivityCompat.requestPermissions(this,
                        new String[]{Manifest.permission.WRITE_EXTERNAL_STORAGE}, permissionRequestCode);
            }
        } else {
            // Code 1 maps to a ringtone, 2 to a notification sound and 3 to an alarm, matching the
            // context menu groups.
            switch (permissionRequestCode) {
            case 1:
                setRingtoneFromTrack(position, RingtoneManager.TYPE_RINGTONE);
                break;
            case 2:
                setRingtoneFromTrack(position, RingtoneManager.TYPE_NOTIFICATION);
                break;
            case 3:
                setRingtoneFromTrack(position, RingtoneManager.TYPE_ALARM);
                break;
            default:
                break;
            }
            this.permissionRequestCode = -1;
            this.pendingTrackIndex = -1;
        }
    }

    /**
     * The row comes from pendingTrackIndex, stored before the request, since the result carries
     * only the code. An empty grant array means the user dismissed the request, and nothing is
     * set.
     */
    @Override
    public void onRequestPermissionsResult(int requestCode,
            String permissions[], int[] grantResults) {
        switch (requestCode) {
        case 1:
            // If request is cancelled, the result arrays are empty.
            if (grantResults.length > 0
                    && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                setRingtoneFromTrack(pendingTrackIndex, RingtoneManager.TYPE_RINGTONE);
            }
            break;
        case 2:
            // If request is cancelled, the result arrays are empty.
            if (grantResults.length > 0
                    && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                setRingtoneFromTrack(pendingTrackIndex, RingtoneManager.TYPE_NOTIFICATION);
            }
            break;
        case 3:
            // If request is cancelled, the result arrays are empty.
            if (grantResults.length > 0
                    && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                setRingtoneFromTrack(pendingTrackIndex, RingtoneManager.TYPE_ALARM);
            }
            break;
        default:
            super.onRequestPermissionsResult(requestCode, permissions, grantResults);
            break;
        }
        // The stored request is cleared after every result, including codes handed to the base
        // class.
        permissionRequestCode = -1;
        pendingTrackIndex = -1;
    }

    /**
     * Writing system settings needs a runtime grant only from API 23 (M) on; earlier versions
     * always return true.
     */
    private boolean canWriteSettings() {
        boolean result = true;
        if (android.os.Build.VERSION.SDK_INT >= android.os.Build.VERSION_CODES.M) {
            result = Settings.System.canWrite(this);
        }
        return result;
    }

    /**
     * The request is stored before the dialog so onActivityResult can resume it once the user
     * returns from the system settings screen.
     */
    private void requestWriteSettingsPermission(
            final int permissionRequestCode, final int position) {
        this.permissionRequestCode = permissionRequestCode;
        this.pendingTrackIndex = position;
        showConfirmDialog(getString(R.string.write_settings_permission_request),
                new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialogInterface, int which) {
                        switch (which) {
                        case DialogInterface.BUTTON_POSITIVE:
                            Intent intent = new Intent(Settings.ACTION_MANAGE_WRITE_SETTINGS);
                            intent.setData(Uri.parse("package:com.bribera.laguindia.populer"));
                            // Request code 50 ties this launch to the check in onActivityResult.
                            startActivityForResult(intent, 50);
                            break;
                        case DialogInterface.BUTTON_NEGATIVE:
                        default:
                            Audio433897.this.permissionRequestCode = -1;
                            Audio433897.this.pendingTrackIndex = -1;
                            break;
                        }
                    }
                },
                new DialogInterface.OnCancelListener() {
                    @Override
                    public void onCancel(DialogInterface dialog) {
                        Audio433897.this.permissionRequestCode = -1;
                        Audio433897.this.pendingTrackIndex = -1;
                    }
                });
    }

    /**
     * The same click listener serves both buttons and tells them apart by the which argument; back
     * or an outside tap goes to the cancel listener.
     */
    private void showConfirmDialog(String text,
            DialogInterface.OnClickListener onClickListener,
            DialogInterface.OnCancelListener onCancelListener) {
        new AlertDialog.Builder(this)
            .setMessage(text)
            .setPositiveButton(android.R.string.ok, onClickListener)
            .setNegativeButton(android.R.string.cancel, onClickListener)
            .setOnCancelListener(onCancelListener)
            .create()
            .show();
    }

    /**
     * After the settings screen, a stored request continues to the storage permission step if
     * writing is now allowed; otherwise it is dropped. Other request codes go straight to the base
     * class.
     */
    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        // handle the results we need; then pass them to super
        if (requestCode == 50) {
            if (canWriteSettings()) {
                if (permissionRequestCode != -1
                        && pendingTrackIndex != -1) {
                    requestSoundWithPermission(permissionRequestCode, pendingTrackIndex);
                }
            } else {
                permissionRequestCode = -1;
                pendingTrackIndex = -1;
            }
        }
        super.onActivityResult(requestCode, resultCode, data);
    }


    //
    // audio cache service
    //

    // true if the cached file with the given name exists
    private boolean isCachedFileAvailable(String fileName) {
        // False without a cache service or with a null or empty name; otherwise it checks the file
        // at the path the service builds from the name.
        return audioCacheService != null && fileName != null && fileName.length() > 0
                && new File(audioCacheService.getFilePath(fileName)).exists();
    }

    /**
     * Brings the cache service's per-track records into line with the files on disk, the caching
     * policy and the player's state, off the main thread. activity must be set before execute, and
     * onStop and a reconnect cancel it.
     */
    final class CacheSyncTask extends AsyncTask<Void, Void, Boolean> {
        Audio433897 activity;

        @Override
        protected Boolean doInBackground(Void... list) {
            // The playlist is read once, so a playlist swapped in while the task runs does not
            // affect this pass.
            Playlist playlist = activity.playlist;
            boolean updated = false;
            if (playlist != null && activity.audioCacheService != null) {
                // get the cache preferences
                boolean allowCaching = CachePolicy.isCachingAllowed();
                boolean allowDownloading = CachePolicy.isDownloadingAllowed();

                if (activity.audioService != null) {
                    boolean liveService = playlist.isSamePlaylist(activity.audioService.getPlaylist());
                    // The service's current item is compared only when it is playing this list;
                    // otherwise an empty item is used for the matching.
                    AudioItem actualItem = (liveService ? activity.audioService.getCurrentItem() : AudioItem.empty());

                    int count = playlist.size();
                    // Cancellation is checked before each track, so onStop or a new sync stops the
                    // loop between tracks.
                    for (int i = 0; i < count && !isCancelled(); i++) {
                        AudioItem item = playlist.getItem(i);
                        if (item != null) {
                            String uri = item.uri;
                            boolean actualItemFound = item.matches(actualItem);
                            if (activity.audioCacheService.isTracked(uri)) {
                                CacheItem cacheItem = activity.audioCacheService.getCacheItem(uri);
                                // A record marked as saved is cleared when caching is not allowed
                                // or its file is gone.
                                if (cacheItem.saved) {
                                    // the item says it's local; fix it if caching isn't allowed or the file is gone
                                    if (!(allowCaching && activity.isCachedFileAvailable(cacheItem.fileName))) {
                                        activity.audioCacheService.setItemSaved(uri, false);
                                        updated = true;
                                    }
                                } else if (cacheItem.state == CacheItem.CacheState.DOWNLOADED) {
                                    // A finished download becomes a saved record if its file
                                    // exists and caching is allowed, and is reset to NONE
                                    // otherwise.
                                    if (allowCaching && activity.isCachedFileAvailable(cacheItem.fileName)) {
                                        activity.audioCacheService.setItemSaved(uri, true);
                                    } else {
                                        activity.audioCacheService.setItemState(uri, CacheItem.CacheState.NONE);
                                    }
                                    updated = true;
                                }

                                CacheItem.CacheState state = cacheItem.state;

                                // if the item is waiting for the download, start it downloading
                                if (allowDownloading && state == CacheItem.CacheState.QUEUED) {
                                    // Queued downloads are started only for cacheable, non-live
                                    // items, and only when downloading is allowed.
                                    if (item.isCacheable() && !item.type.isLive()) {
                                        activity.audioCacheService.download(item.uri);
                                    }

                                // a playing or streaming item that isn't the service's current item is stopped
                                } else if ((state == CacheItem.CacheState.PLAYING
                                        || state == CacheItem.CacheState.STREAMING)
                                        && (!liveService || !actualItemFound)) {
                                    // Another track still marked as playing or streaming, left
                                    // over from an earlier session or a different list, is marked
                                    // stopped.
                                    activity.audioCacheService.setItemState(uri, CacheItem.CacheState.STOPPED);
                                    updated = true;
                                }
                            }

                            // match the state of the actual item to the service playback state
                            if (liveService && actualItemFound) {
                                // The current track's record follows the player: streaming while
                                // playing from the network, playing while playing locally, paused
                                // when paused; any other state leaves the record as it is.
                                CacheItem.CacheState newState;
                                if (activity.audioService.isPlaying()) {
                                    if (activity.audioService.isStreaming()) {
                                        newState = CacheItem.CacheState.STREAMING;
                                    } else {
                                        newState = CacheItem.CacheState.PLAYING;
                                    }
                                } else {
                                    if (!activity.audioService.isPaused()) {
                                        continue;
                                    }
                                    newState = CacheItem.CacheState.PAUSED;
                                }
                                activity.audioCacheService.setItemState(uri, newState);
                                updated = true;
                            }
                        }
                    }
                } else {
                    // we don't have an audioService instance; just fix up the local states of the tracks
                    int count = playlist.size();
                    // Without a player only the saved and downloaded flags are checked, using the
                    // same rules as above.
                    for (int i = 0; i < count && !isCancelled(); i++) {
                        AudioItem item = playlist.getItem(i);
                        if (item != null) {
                            String uri = item.uri;
                            if (activity.audioCacheService.isTracked(uri)) {
                                CacheItem cacheItem = activity.audioCacheService.getCacheItem(uri);
                                if (cacheItem.saved) {
                                    if (allowCaching && activity.isCachedFileAvailable(cacheItem.fileName)) {
                                        continue;
                                    }
                                    activity.audioCacheService.setItemSaved(uri, false);
                                } else {
                                    if (cacheItem.state != CacheItem.CacheState.DOWNLOADED) {
                                        continue;
                                    }
                                    if (allowCaching && activity.isCachedFileAvailable(cacheItem.fileName)) {
                                        activity.audioCacheService.setItemSaved(uri, true);
                                    } else {
                                        activity.audioCacheService.setItemState(uri, CacheItem.CacheState.NONE);
                                    }
                                }
                                updated = true;
                            }
                        }
                    }
                }
            }
            // The result tells onPostExecute whether any record changed.
            return new Boolean(updated);
        }

        @Override
        protected void onPostExecute(Boolean updated) {
            // The list is redrawn only when a record changed and the task was not cancelled.
            if (!isCancelled() && updated.booleanValue() && activity.recycler != null) {
                // notify the recycler adapter that something changed
                RecyclerView.Adapter adapter = activity.recycler.getAdapter();
                if (adapter != null) {
                    adapter.notifyDataSetChanged();
                }
            }
        }

        @Override
        protected void onCancelled() {
            // do nothing
        }
    }

    public class AudioCacheServiceReceiver extends BroadcastReceiver {

        @Override
        public void onReceive(Context context, Intent intent) {
        }
    }


    //
    // track info
    //

    boolean showingTrackInfo;
    /**
     * trackInfoView is the inflated body of the track info dialog, pendingTrackItem is the track
     * whose info is being fetched, and trackInfoTask is the running fetch that the cancel paths
     * stop.
     */
    private View trackInfoView;
    AudioItem pendingTrackItem;
    TrackInfoTask trackInfoTask;

    /**
     * These ids go through showDialog, onPrepareDialog and removeDialog, the platform's managed
     * dialog calls.
     */
    private static final int DIALOG_TRACK_INFO = 2;
    private static final int DIALOG_GETTING_TRACK_INFO = 3;
    String trackTitle;
    String trackAlbum;
    String trackArtist;
    String trackYear;
    String trackShoutcast;
    String trackDescription;
    /**
     * isNewHtml compares an item's uri against this value before a live stream's metadata is
     * fetched.
     */
    volatile String lastHtml;

    /**
     * Builds the two managed dialogs: a spinner whose cancel stops the fetch, and the info dialog
     * whose body is inflated once and kept in trackInfoView for onPrepareDialog to fill.
     */
    @Override
    protected Dialog onCreateDialog(int id) {
        switch (id) {
        case DIALOG_GETTING_TRACK_INFO: {
            ProgressDialog dialog = new ProgressDialog(this);
            dialog.setMessage(getString(R.string.getting_track_info));
            dialog.setIndeterminate(true);
            dialog.setOnCancelListener(new DialogInterface.OnCancelListener() {
                @Override
                public void onCancel(DialogInterface dialog) {
                    // Cancel clears the fetch and removes the dialog only when a task exists.
                    if (trackInfoTask != null) {
                        trackInfoTask.cancel(true);
                        trackInfoTask = null;
                        pendingTrackItem = null;
                        removeDialog(DIALOG_GETTING_TRACK_INFO);
                    }
                }
            });
            return dialog;
        }
        case DIALOG_TRACK_INFO: {
            LayoutInflater factory = LayoutInflater.from(this);
            // The view is kept in a field because onPrepareDialog and onSaveInstanceState read its
            // children later.
            trackInfoView = factory.inflate(R.layout.audio_track_info, null);
            return new AlertDialog.Builder(this)
            .setTitle(R.string.track_info_dialog_title)
            .setView(trackInfoView)
            .setPositiveButton(android.R.string.ok, new DialogInterface.OnClickListener() {
                @Override
                public void onClick(DialogInterface dialog, int which) {
                    showingTrackInfo = false;
                }
            })
            .setOnCancelListener(new DialogInterface.OnCancelListener() {
                @Override
                public void onCancel(DialogInterface dialog) {
                    showingTrackInfo = false;
                }
            }).create();
        }
        default:
            return super.onCreateDialog(id);
        }
    }

    /**
     * onPrepareDialog runs each time a managed dialog is shown; here it fills the info dialog or
     * starts the fetch for the spinner.
     */
    @Override
    protected void onPrepareDialog(int id, Dialog dialog) {
        super.onPrepareDialog(id, dialog);
        if (id == DIALOG_TRACK_INFO) {
            if (showingTrackInfo) {
                if (trackInfoView != null) {
                    // set the title, which should never be empty
                    TextView titleText = (TextView) trackInfoView.findViewById(R.id.title_text);
                    if (titleText != null) {
                        titleText.setText(trackTitle != null && trackTitle.length() > 0
                                ? trackTitle
                                : getString(R.string.track_has_no_title));
                    }

                    // set the artist or hide it
                    View view = trackInfoView.findViewById(R.id.artist_heading);
                    View view2 = trackInfoView.findViewById(R.id.artist_line);
                    TextView artistText = (TextView) trackInfoView.findViewById(R.id.artist_text);
                    // Each optional field shows its heading, divider line and text when non-empty
                    // and hides all three otherwise.
                    if (trackArtist != null && trackArtist.length() > 0) {
                        if (view != null) {
                            view.setVisibility(View.VISIBLE);
                        }
                        if (view2 != null) {
                            view2.setVisibility(View.VISIBLE);
                        }
                        if (artistText != null) {
                            artistText.setText(trackArtist);
                            artistText.setVisibility(View.VISIBLE);
                        }
                    } else {
                        if (view != null) {
                            view.setVisibility(View.GONE);
                        }
                        if (view2 != null) {
                            view2.setVisibility(View.GONE);
                        }
                        if (artistText != null) {
                            artistText.setVisibility(View.GONE);
                        }
                    }

                    // set the album or hide it
                    view = trackInfoView.findViewById(R.id.album_heading);
                    view2 = trackInfoView.findViewById(R.id.album_line);
                    TextView albumText = (TextView) trackInfoView.findViewById(R.id.album_text);
                    if (trackAlbum != null && trackAlbum.length() > 0) {
                        if (view != null) {
                            view.setVisibility(View.VISIBLE);
                        }
                        if (view2 != null) {
                            view2.setVisibility(View.VISIBLE);
                        }
                        if (albumText != null) {
                            albumText.setText(trackAlbum);
                            albumText.setVisibility(View.VISIBLE);
                        }
                    } else {
                        if (view != null) {
                            view.setVisibility(View.GONE);
                        }
                        if (view2 != null) {
                            view2.setVisibility(View.GONE);
                        }
                        if (albumText != null) {
                            albumText.setVisibility(View.GONE);
                        }
                    }

                    // set the year or hide it
                    view = trackInfoView.findViewById(R.id.year_heading);
                    view2 = trackInfoView.findViewById(R.id.year_line);
                    TextView yearText = (TextView) trackInfoView.findViewById(R.id.year_text);
                    if (trackYear != null && trackYear.length() > 0) {
                        if (view != null) {
                            view.setVisibility(View.VISIBLE);
                        }
                        if (view2 != null) {
                            view2.setVisibility(View.VISIBLE);
                        }
                        if (yearText != null) {
                            yearText.setText(trackYear);
                            yearText.setVisibility(View.VISIBLE);
                        }
                    } else {
                        if (view != null) {
                            view.setVisibility(View.GONE);
                        }
                        if (view2 != null) {
                            view2.setVisibility(View.GONE);
                        }
                        if (yearText != null) {
                            yearText.setVisibility(View.GONE);
                        }
                    }

                    // set the shoutcast data
                    view = trackInfoView.findViewById(R.id.shoutcast_heading);
                    view2 = trackInfoView.findViewById(R.id.shoutcast_line);
                    TextView shoutcastText = (TextView) trackInfoView.findViewById(R.id.shoutcast_text);
                    if (trackShoutcast != null && trackShoutcast.length() > 0) {
                        if (view != null) {
                            view.setVisibility(View.VISIBLE);
                        }
                        if (view2 != null) {
                            view2.setVisibility(View.VISIBLE);
                        }
                        if (shoutcastText != null) {
                            shoutcastText.setText(trackShoutcast);
                            shoutcastText.setVisibility(View.VISIBLE);
                        }
                    } else {
                        if (view != null) {
                            view.setVisibility(View.GONE);
                        }
                        if (view2 != null) {
                            view2.setVisibility(View.GONE);
                        }
                        if (shoutcastText != null) {
                            shoutcastText.setVisibility(View.GONE);
                        }
                    }

                    // set the description or hide it
                    view = trackInfoView.findViewById(R.id.description_heading);
                    view2 = trackInfoView.findViewById(R.id.description_line);
                    TextView descriptionText = (TextView) trackInfoView.findViewById(R.id.description_text);
                    if (trackDescription != null && trackDescription.length() > 0) {
                        if (view != null) {
                            view.setVisibility(View.VISIBLE);
                        }
                        if (view2 != null) {
                            view2.setVisibility(View.VISIBLE);
                        }
                        if (descriptionText != null) {
                            descriptionText.setText(trackDescription);
                            descriptionText.setVisibility(View.VISIBLE);

                            // restore the scroll position once the layout is done
                            final ScrollView scrollView = (ScrollView) trackInfoView.findViewById(R.id.scrollview);
                            if (scrollView != null) {
                                // The scroll is posted so it runs after the dialog has been laid
                                // out; scrolling earlier would be clamped to an unmeasured view.
                                scrollView.post(new Runnable() {
                                     @Override
                                     public void run() {
                                         scrollView.scrollTo(0, trackInfoScrollY);
                                     }
                                });
                            }
                        }
                    } else {
                        if (view != null) {
                            view.setVisibility(View.GONE);
                        }
                        if (view2 != null) {
                            view2.setVisibility(View.GONE);
                        }
                        if (descriptionText != null) {
                            descriptionText.setVisibility(View.GONE);
                        }
                    }
                }
            }
        } else if (id == DIALOG_GETTING_TRACK_INFO) {
            // Live streams fetch metadata from the stream uri, bundled assets read from a file
            // descriptor, and other files go through StreamInfoTask; each task reports back
            // through a listener that leads to showTrackInfo.
            final AudioItem item = pendingTrackItem;
            if (item != null) {
                // A live stream whose uri matches the recorded value is not fetched again; the
                // dialog opens with empty info.
                if (item.type.isLive()) {
                    if (isNewHtml(item.uri)) {
                        pendingTrackItem = item;
                        TrackInfoDownloadListener streamHandler = new TrackInfoDownloadListener(this, item);

                        // start the task; it reports back to the handler when it finishes
                        MetadataFetchTask task = new MetadataFetchTask(streamHandler);
                        trackInfoTask = task;
                        task.execute(item.uri);
                    } else {
                        showTrackInfo(item, TrackInfo.empty());
                    }
                } else {
                    pendingTrackItem = item;
                    TrackMetadataListener infoHandler = new TrackMetadataListener(this, item);

                    if (item.isAsset()) {
                        // read the track info from the bundled asset
                        AssetInfoTask task = new AssetInfoTask(infoHandler);
                        trackInfoTask = task;
                        try {
                            String filename = item.uri;
                            String folder = playlist != null ? playlist.folder : null;
                            // A playlist folder is prefixed to the asset name: folder "music" and
                            // uri "a.mp3" open "music/a.mp3".
                            if (folder != null && !"".equals(folder)) {
                                filename = folder + "/" + filename;
                            }
                            // If the asset cannot be opened, the fetch state is cleared and the
                            // dialog is still shown from the playlist data through
                            // ShowTrackInfoRunnable.
                            task.execute(getAssets().openFd(filename));
                        } catch (IOException e) {
                            e.printStackTrace();
                            trackInfoTask = null;
                            pendingTrackItem = null;
                            if (handler != null) {
                                handler.post(new ShowTrackInfoRunnable(this, item));
                            }
                        }
                    } else {
                        // start the task; it reports back to the handler when it finishes
                        StreamInfoTask task = new StreamInfoTask(infoHandler);
                        // The task is recorded before execute so a cancel of the spinner can stop
                        // it.
                        trackInfoTask = task;
                        task.execute(item.uri);
                    }
                }
            } else {
                // With no pending item the lookup fails at once; a runnable is posted to report it
                // instead of leaving the spinner up.
                if (handler != null) {
                    handler.post(new UnableToGetTrackInfoRunnable(this));
                }
            }
        }
    }

    /**
     * Can be called from task callbacks, so the UI work is posted to the handler. The fetch state
     * is cleared first, so the cancel path and onSaveInstanceState treat the lookup as done.
     */
    void showTrackInfo(final AudioItem item, final TrackInfo trackInfo) {
        trackInfoTask = null;
        pendingTrackItem = null;
        if (handler != null) {
            handler.post(new Runnable() {
                @Override
                public void run() {
                    removeDialog(DIALOG_GETTING_TRACK_INFO);

                    // process track info, including the shoutcast stream data
                    String trackShoutcast;
                    // Identity comparison with TrackInfo.empty() means "no stream metadata": the
                    // title is just the track's own title and the stream section stays hidden.
                    if (trackInfo == null || trackInfo == TrackInfo.empty()) {
                        trackTitle = item.title;
                        trackShoutcast = "";
                    } else {
                        String nl = System.getProperty("line.separator");
                        // The song title goes below the track title after a blank line; for
                        // example "Radio" and "Song" become Radio, an empty line, then Song,
                        // joined with the system line separator.
                        trackTitle = trackInfo.getSongTitle().length() > 0
                                ? item.title + nl + nl + trackInfo.getSongTitle()
                                : item.title;
                        // A non-zero stream status shows as online; listener counts, peak, maximum
                        // and bitrate follow on separate lines.
                        trackShoutcast = getString(trackInfo.streamStatus != 0 ? R.string.metadata_status_online : R.string.metadata_status_offline) + nl;
                        trackShoutcast += getString(R.string.metadata_current_listeners, trackInfo.currentListeners, trackInfo.uniqueListeners) + nl;
                        trackShoutcast += getString(R.string.metadata_peak_listeners, trackInfo.peakListeners) + nl;
                        trackShoutcast += getString(R.string.metadata_max_listeners, trackInfo.maxListeners) + nl;
                        trackShoutcast += getString(R.string.metadata_bitrate, trackInfo.bitrate);
                    }
                    Audio433897.this.trackShoutcast = trackShoutcast;
                    // Artist, album and year are not filled in here, so those sections stay
                    // hidden; the scroll offset restarts at the top for the new track.
                    trackArtist = "";
                    trackAlbum = "";
                    trackYear = "";
                    trackDescription = item.description;
                    trackInfoScrollY = 0;
                    showingTrackInfo = true;
                    showDialog(DIALOG_TRACK_INFO);
                    isNewHtml(item.uri);
                }
            });
        }
    }

    // true if the uri differs from the last one recorded
    private boolean isNewHtml(String html) {
        // Any non-null uri counts as new while lastHtml is null; a null uri is never new.
        return html != null && !html.equals(lastHtml);
    }

    // check if the parent activity is reachable
    @Override
    protected boolean isParentReachable() {
        return parentChecker.isReachable(this, "material");
    }

    // load the content ad after a delay
    @Override
    public void onDelayedAdLoad() {
        // Loads the delayed ad into the same content layout used in onCreate.
        super.onDelayedAdLoad();

        LinearLayout actionBarAd = (LinearLayout) findViewById(R.id.contentAdLayout);
        AdLoader.load(this, actionBarAd);
    }

    // create the options menu for this activity
    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        // inflate the menu resource
        MenuInflater menuInflater = getMenuInflater();
        // The share item is forced into the toolbar with its own icon, or removed when
        // shareInToolbar is false.
        menuInflater.inflate(R.menu.audio_list_options_menu, menu);

        // if we're supposed to show the Share button as an action, do so, otherwise, remove it
        if (shareInToolbar) {
            MenuItem settings = menu.findItem(R.id.share);
            if (settings != null) {
                settings.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);
                if (settings != null) {
                    settings.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);
                    settings.setIcon(R.drawable.ic_share_black_24dp);
                }
            }
        } else {
            menu.removeItem(R.id.share);
        }

        // The refresh item is kept only for expandable playlists; any animation requested before
        // the menu existed is started now.
        if (needRefreshAction) {
            refreshMenuItem = menu.findItem(R.id.refresh);
            if (startProgressWhenReady) {
                startRefreshAnimation();
            }
        } else {
            refreshMenuItem = null;
            menu.removeItem(R.id.refresh);
        }

        return super.onCreateOptionsMenu(menuInflater, menu, false);
    }

    // handle the user's options menu selection
    @Override
    public boolean onOptionsItemSelected(MenuItem menuItem) {
        // Items this switch does not mark as handled are passed to the base class.
        boolean result = false;
        switch (menuItem.getItemId()) {
        case R.id.refresh:
            // The position is saved before expanding so refreshAdapter can scroll back to the same
            // row once the new list arrives.
            savePositionState();
            expandPlaylist();
            buildEventNameForAnalytics();
            getActivityTitleForAnalytics();
            result = true;
            break;
        case R.id.share:
            // get the current title info, from either the service or the playlist
            String trackFullTitle = "";
            // A prepared player shares its now-playing text (skipping the no-track label) plus the
            // uri for web links; otherwise the playlist's current item is described; with neither,
            // the app name is used.
            if (audioService != null && audioService.isPrepared()) {
                // try the title text first
                String nowPlayingText = audioService.getNowPlayingText();
                if (nowPlayingText != null && nowPlayingText.length() > 0
                        && !nowPlayingText.equals(getString(R.string.no_track))) {
                    trackFullTitle = getString(R.string.listening_to, nowPlayingText);
                }

                AudioItem shareTrack = audioService.getCurrentItem();
                if (shareTrack != null && shareTrack.isWebLink()) {
                    if (trackFullTitle.length() > 0) {
                        trackFullTitle += " ";
                    }
                    trackFullTitle += shareTrack.uri;
                }
            } else if (playlist != null && playlist.getCurrentIndex() != -1) {
                // describeTrack already wraps its text in the listening_to string, so no second
                // wrap is needed.
                AudioItem info = playlist.getCurrentItem();
                trackFullTitle = describeTrack(info);
            }

            // fall back on the app name when we have no title to share
            String shareText = trackFullTitle;
            // Both sources can give "", for example with no prepared player and no current index,
            // so the app name fills in.
            if (shareText.length() == 0) {
                shareText = getString(R.string.listening_to, AppInfo.getAppName(this, appNameResId));
            }

            Intent shareIntent = new Intent(Intent.ACTION_SEND);
            shareIntent.setType("text/plain");
            shareIntent.putExtra(Intent.EXTRA_TEXT, shareText);
            startActivity(shareIntent);

            // set the result to true to indicate we handled it
            result = true;
            break;
        // Stops through a service intent, not a direct call, the same way as the other player
        // controls.
        case R.id.stop: {
            // stop playing
            if (audioService != null) {
                startService(new Intent(audioService.getStopAction(), null,
                        this, audioService.getClass()));
            }
            result = true;
            break;
        }
        case R.id.goto_current_track: {
            // scroll to the playing track; without one, say so
            if (isPlayingThisPlaylist() && !audioService.isStopped() && playlist.getCurrentIndex() != -1) {
                layoutManager.scrollToPositionWithOffset(playlist.getCurrentIndex(), 0);
            } else {
                Toast.makeText(this, R.string.no_current_track, Toast.LENGTH_LONG).show();
            }

            // set the result to true
            result = true;
            break;
        }
        case R.id.shuffle_mode_off:
            // set the shuffle mode to SEQUENTIAL
            setShuffleMode(Playlist.ShuffleMode.SEQUENTIAL, null);
            break;
        case R.id.shuffle_mode_on:
            // set the shuffle mode to SHUFFLE
            setShuffleMode(Playlist.ShuffleMode.SHUFFLE, null);
            break;
        // The repeat choices act only when a playlist exists; without one the item falls through
        // to the base class.
        case R.id.repeat_mode_off:
            // indicate that we are resetting the repeat mode to OFF
            if (playlist != null) {
                setRepeatMode(Playlist.RepeatMode.OFF, null);
                result = true;
            }
            break;
        case R.id.repeat_mode_all:
            // indicate that we are settings the repeat mode to ALL_TRACKS
            if (playlist != null) {
                setRepeatMode(Playlist.RepeatMode.ALL_TRACKS, null);
                result = true;
            }
            break;
        case R.id.repeat_mode_single:
            // indicate that we are setting the repeat mode to ONE_TRACK
            if (playlist != null) {
                setRepeatMode(Playlist.RepeatMode.ONE_TRACK, null);
                result = true;
            }
            break;
        default:
            break;
        }

        // pass unhandled options to the super class
        if (!result) {
            if (super.onOptionsItemSelected(menuItem)) {
                result = true;
            }
        }

        return result;
    }

    // prepare to display the options menu by checking the current modes
    @Override
    public boolean onPrepareOptionsMenu(Menu menu) {
        // set the currently selected repeat mode
        MenuItem repeatModeItem = menu.findItem(R.id.repeat_mode);
        // The submenu item matching the stored modes is checked: ALL_TRACKS and ONE_TRACK map to
        // their items, and anything else shows as off.
        if (repeatModeItem != null) {
            SubMenu repeatModeSubMenu = repeatModeItem.getSubMenu();
            if (repeatModeSubMenu != null) {
                Playlist.RepeatMode repeatMode = getRepeatMode();
                int menuItemId = R.id.repeat_mode_off;
                switch (repeatMode) {
                case ALL_TRACKS:
                    menuItemId = R.id.repeat_mode_all;
                    break;
                case ONE_TRACK:
                    menuItemId = R.id.repeat_mode_single;
                    break;
                default:
                    break;
                }
                MenuItem menuItem = repeatModeSubMenu.findItem(menuItemId);
                if (menuItem != null) {
                    menuItem.setChecked(true);
                }
            }
        }

        // set the currently selected shuffle mode
        MenuItem shuffleModeItem = menu.findItem(R.id.shuffle_mode);
        if (shuffleModeItem != null) {
            SubMenu shuffleModeSubMenu = shuffleModeItem.getSubMenu();
            if (shuffleModeSubMenu != null) {
                Playlist.ShuffleMode shuffleMode = getShuffleMode();
                // Any shuffle mode other than SEQUENTIAL checks the shuffle-on item.
                int menuItemId = (shuffleMode == Playlist.ShuffleMode.SEQUENTIAL ? R.id.shuffle_mode_off : R.id.shuffle_mode_on);
                MenuItem menuItem = shuffleModeSubMenu.findItem(menuItemId);
                if (menuItem != null) {
                    menuItem.setChecked(true);
                }
            }
        }

        return super.onPrepareOptionsMenu(menu);
    }

    // handle player control clicks
    @Override
    public void onClick(View view) {
        // Player control clicks are sent to the service as intents; next and previous work without
        // playback by moving the local cursor.
        if (view != null) {
            switch (view.getId()) {
            default:
                break;
            // Play hands over the playlist and starts at its current index, or at 0 when there is
            // no playlist.
            case R.id.play:
                if (audioService != null) {
                    audioService.setPlaylist(playlist);
                    audioService.startPosition = 0;
                    Intent playIntent = new Intent(audioService.getPlayAction(), null, this,
                            audioService.getClass());
                    playIntent.putExtra("com.bribera.laguindia.populer.extra.TRACK_INDEX",
                            playlist != null ? playlist.getCurrentIndex() : 0);
                    playIntent.putExtra("com.bribera.laguindia.populer.extra.PLAYER_TYPE", 0);
                    startService(playIntent);
                    buildEventNameForAnalytics();
                    getActivityTitleForAnalytics();
                    return;
                }
                break;
            case R.id.pause:
                if (audioService != null) {
                    startService(new Intent(audioService.getPauseAction(), null, this,
                            audioService.getClass()));
                    return;
                }
                break;

            case R.id.stop:
                if (audioService != null) {
                    startService(new Intent(audioService.getStopAction(), null, this,
                            audioService.getClass()));
                    return;
                }
                break;

            // When the service is playing this list it moves to the next track itself; otherwise
            // only the highlighted row moves, counted as a manual advance.
            case R.id.next:
                if (isPlayingThisPlaylist()) {
                    // go to the next track
                    startService(new Intent(audioService.getNextAction(), null, this,
                            audioService.getClass()));
                    return;
                } else if (playlist != null) {
                    // just move the play location
                    playlist.advance(Playlist.AdvanceReason.MANUAL);
                    // The rows are redrawn so the moved current-track highlight shows.
                    RecyclerView.Adapter adapter = recycler.getAdapter();
                    if (adapter != null) {
                        adapter.notifyDataSetChanged();
                    }
                } else {
                    Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
                }
                return;
            // Mirrors next, using previous() on the local list when this list is not playing.
            case R.id.prev:
                if (isPlayingThisPlaylist()) {
                    // go to the previous track
                    startService(new Intent(audioService.getPreviousAction(), null, this,
                            audioService.getClass()));
                    return;
                } else if (playlist != null) {
                    // just move the play location
                    playlist.previous();
                    RecyclerView.Adapter adapter = recycler.getAdapter();
                    if (adapter != null) {
                        adapter.notifyDataSetChanged();
                    }
                } else {
                    Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
                }
                return;
            // Toggles between SEQUENTIAL and SHUFFLE, with a toast stating the new state.
            case R.id.indicator_shuffle:
                // toggle the shuffle mode
                if (getShuffleMode() == Playlist.ShuffleMode.SEQUENTIAL) {
                    setShuffleMode(Playlist.ShuffleMode.SHUFFLE, getString(R.string.audio_shuffle_is_on));
                } else {
                    setShuffleMode(Playlist.ShuffleMode.SEQUENTIAL, getString(R.string.audio_shuffle_is_off));
                }
                return;
            // The repeat button cycles OFF, ONE_TRACK, ALL_TRACKS and back to OFF, with a toast at
            // each step.
            case R.id.indicator_repeat:
                // cycle the repeat mode
                Playlist.RepeatMode repeatMode = getRepeatMode();
                switch (repeatMode) {
                case OFF:
                    setRepeatMode(Playlist.RepeatMode.ONE_TRACK, getString(R.string.repeating_current_song));
                    break;
                case ONE_TRACK:
                    setRepeatMode(Playlist.RepeatMode.ALL_TRACKS, getString(R.string.repeating_all_songs));
                    break;
                case ALL_TRACKS:
                    setRepeatMode(Playlist.RepeatMode.OFF, getString(R.string.repeat_is_off));
                    break;
                default:
                    break;
                }
                return;
            }
        }
    }

    /**
     * -1 means no color was given, so the active tint comes from the toolbar theme's text color;
     * when that theme is missing, the previous active tint is kept.
     */
    private void applyThemeColors(int inputColor) {
        int systemColor = -1;

        // set the active tint color from the given color, or from the toolbar theme if none was given
        if (inputColor == -1) {
            int id = ThemeUtils.getThemeResId(this, R.attr.toolbar_theme);
            if (id != 0) {
                activeTintColor = systemColor = ThemeUtils.getTextColor(ThemeUtils.getThemedContext(this, id));
            }
        } else {
            activeTintColor = systemColor = inputColor;
        }

        // set the inactive tint color based on the toolbar theme
        inactiveTintColor = activeTintColor;
        // The inactive tint is derived from the active one through the toolbar theme, and equals
        // the active tint when there is no theme.
        int id = ThemeUtils.getThemeResId(this, R.attr.toolbar_theme);
        if (id != 0) {
            inactiveTintColor = ThemeUtils.getInactiveColor(ThemeUtils.getThemedContext(this, id), activeTintColor);
        }

        // update the color of all our important views
        ImageView play = (ImageView) findViewById(R.id.play);
        if (play != null) {
            play.setColorFilter(activeTintColor, PorterDuff.Mode.SRC_IN);
        }

        ImageView pause = (ImageView) findViewById(R.id.pause);
        if (pause != null) {
            pause.setColorFilter(activeTintColor, PorterDuff.Mode.SRC_IN);
        }

        TextView trackTitleText = (TextView) findViewById(R.id.track_title);
        if (trackTitleText != null) {
            trackTitleText.setTextColor(activeTintColor);
        }

        TextView currentTime = (TextView) findViewById(R.id.time_current);
        if (currentTime != null) {
            currentTime.setTextColor(activeTintColor);
        }

        ImageView prev = (ImageView) findViewById(R.id.prev);
        if (prev != null) {
            prev.setColorFilter(activeTintColor, PorterDuff.Mode.SRC_IN);
        }

        ImageView next = (ImageView) findViewById(R.id.next);
        if (next != null) {
            next.setColorFilter(activeTintColor, PorterDuff.Mode.SRC_IN);
        }

        // Shuffle and repeat start in the inactive tint; updateShuffleIndicator and
        // updateRepeatIndicator recolor them for active modes.
        ImageView shuffle = (ImageView) findViewById(R.id.indicator_shuffle);
        if (shuffle != null) {
            shuffle.setColorFilter(inactiveTintColor, PorterDuff.Mode.SRC_IN);
        }

        ImageView repeat = (ImageView) findViewById(R.id.indicator_repeat);
        if (repeat != null) {
            repeat.setColorFilter(inactiveTintColor, PorterDuff.Mode.SRC_IN);
        }

        TextView totalTime = (TextView) findViewById(R.id.time_total);
        if (totalTime != null) {
            totalTime.setTextColor(activeTintColor);
        }
    }

    /**
     * True when the telephony service is missing, so only a device that reports PHONE_TYPE_NONE
     * counts as having no phone.
     */
    private boolean hasPhone() {
        boolean hasTelephony = true;
        TelephonyManager manager = (TelephonyManager) getSystemService(TELEPHONY_SERVICE);
        if (manager != null) {
            boolean noPhone = (manager.getPhoneType() == TelephonyManager.PHONE_TYPE_NONE);
            hasTelephony = !noPhone;
        }
        return hasTelephony;
    }

    @Override
    public Object onRetainCustomNonConfigurationInstance() {
        // Marks that a configuration change is retaining this instance; onPause resets it.
        retainingConfig = true;
        return super.onRetainCustomNonConfigurationInstance();
    }

    @Override
    public void onBackPressed() {
        super.onBackPressed();
    }

    /**
     * Adopts the service's list when it is the same playlist, so both share one object, or gives
     * the service this list when it has none. A service playing another non-empty list is left
     * alone.
     */
    private class PlayerServiceConnection implements ServiceConnection {

        @Override
        public void onServiceConnected(ComponentName className, IBinder binder) {
            // The binder must be the app's ServiceBinder; its serviceRef yields the AudioService
            // instance.
            ServiceBinder serviceBinder = (ServiceBinder) binder;
            audioService = (AudioService) serviceBinder.serviceRef.get();
            serviceBound = true;

            // update the player UI
            refreshPlayerUi();

            // start blinking the current time if paused
            if (audioService != null && isPlayingThisPlaylist()
                    && audioService.getPlaybackState() == AudioService.PlaybackState.Paused) {
                if (titleBlinker != null) {
                    titleBlinker.start();
                }
            }

            // link our playlist with the service, and start playing if requested
            if (playlist != null && audioService != null) {
                // get the playlist of the service, if valid
                Playlist currentPlaylist = audioService.getPlaylist();

                // An empty service list counts as no list, so this screen's playlist replaces it.
                if (currentPlaylist != null && currentPlaylist.size() != 0) {
                    if (playlist.isSamePlaylist(currentPlaylist)) {
                        playlist = currentPlaylist;
                        audioService.startPosition = 0;
                        audioService.setAutoPlay(false);
                        RecyclerView.Adapter adapter = recycler.getAdapter();
                        if (adapter != null) {
                            ((PlaylistAdapter) adapter).setPlaylist(currentPlaylist);
                        }
                    }
                } else {
                    // give our playlist to the AudioService
                    audioService.setPlaylist(playlist);
                    // Handing the list over also clears the start position and any pending
                    // auto-play, as elsewhere in the class.
                    audioService.startPosition = 0;
                    audioService.setAutoPlay(false);
                }

                // see if we've been called to play a track
                if (autoPlayTrack >= 0) {
                    // A launch request or pending refresh that arrived before the bind is played
                    // now, and both are cleared so refreshAdapter does not start it again.
                    playTrack(autoPlayTrack);
                    autoPlayTrack = -1;
                    refreshPending = false;
                } else if (refreshPending) {
                    playTrack(0);
                    refreshPending = false;
                }
            }

            // reset the shuffle and repeat state
            updateShuffleIndicator(getShuffleMode());
            updateRepeatIndicator(getRepeatMode());
        }

        @Override
        public void onServiceDisconnected(ComponentName name) {
            // Only the bound flag is cleared; the service reference stays until onDestroy, and
            // playTrack rebinds when it finds the flag false.
            serviceBound = false;
        }
    }

    /**
     * On connect, selects the cache file, merges this screen's records into it and restarts the
     * sync task, cancelling any one still running.
     */
    private class AudioCacheServiceConnection implements ServiceConnection {

        @Override
        public void onServiceConnected(ComponentName className, IBinder binder) {
            ServiceBinder serviceBinder = (ServiceBinder) binder;
            audioCacheService = (AudioCacheService) serviceBinder.serviceRef.get();
            cacheServiceBound = true;

            // The current file is selected before the per-screen records are merged into it.
            audioCacheService.setCurrentFile("audio_cache.dat");
            audioCacheService.mergeCacheFile("Audio433897_cache.dat");

            // bring the cache records in line with the playlist and the player
            if (cacheSyncTask != null) {
                cacheSyncTask.cancel(true);
            }
            cacheSyncTask = new CacheSyncTask();
            cacheSyncTask.activity = Audio433897.this;
            cacheSyncTask.execute();
        }

        @Override
        public void onServiceDisconnected(ComponentName name) {
            cacheServiceBound = false;
            cacheStatusTracker = null;
        }
    }
    /**
     * The same connection objects serve bindService and unbindService, as the platform requires
     * for unbinding.
     */
    private PlayerServiceConnection playerConnection = new PlayerServiceConnection();
    private AudioCacheServiceConnection cacheConnection = new AudioCacheServiceConnection();
    /**
     * -1 means no request; set from the launch intent in onCreate and used up by refreshAdapter or
     * onServiceConnected, whichever runs with both the playlist and the service available.
     */
    private int autoPlayTrack = -1;

    /**
     * Looks up the seek bar each time because onStop clears it. When this list is not playing,
     * everything resets to the no-track look and the method returns; otherwise it fills in
     * duration, position and title, restarts the updater and installs the seek listener.
     */
    private void refreshPlayerUi() {
        seekBar = (SeekBar) findViewById(R.id.seekbar);
        if (seekBar != null) {
            if (audioService == null || !isPlayingThisPlaylist()) {
                seekBar.setEnabled(false);
                seekBar.setProgress(0);
                updatePlayPauseButtons(false);
                setCurrentTimeText("0:00");
                setTotalTimeText("0:00");
                setTrackTitle(getString(R.string.no_track));
                resetTitleBlink();
                RecyclerView.Adapter adapter = recycler.getAdapter();
                if (adapter != null) {
                    adapter.notifyDataSetChanged();
                }
                return;
            }
            seekBar.setEnabled(true);
            // Duration and position are read only from a prepared player; an unprepared one just
            // shows zero progress.
            if (audioService.isPrepared()) {
                seekBar.setMax(audioService.getDuration());
                // The now-playing text replaces the title only when no real title is shown, so
                // receiver updates such as errors are not overwritten.
                if (trackTitleView == null || statusText == null || statusText.equals(getString(R.string.no_track))) {
                    setTrackTitle(audioService.getNowPlayingText());
                }
                int position = audioService.getPosition();
                if (position != -1) {
                    seekBar.setProgress(position);
                    setCurrentTimeText(TimeFormatter.format(position));
                } else {
                    seekBar.setProgress(0);
                    setCurrentTimeText("0:00");
                }
                int totalTime = audioService.getDuration();
                if (totalTime != -1) {
                    setTotalTimeText(TimeFormatter.format(totalTime));
                } else {
                    setTotalTimeText("0:00");
                }
                // The updater is scheduled only while playing, and it keeps rescheduling itself
                // from there.
                if (audioService.isPlaying()) {
                    seekBar.postDelayed(progressUpdater, 1000L);
                }
            } else {
                seekBar.setProgress(0);
            }

            // update the playback position when the user moves the seekbar
            seekBar.setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener() {
                // Only drags by the user seek the player, and only for this list; the time text
                // follows the drag either way.
                @Override
                public void onProgressChanged(SeekBar seekBar, int progress, boolean fromUser) {
                    if (fromUser && audioService != null) {
                        if (isPlayingThisPlaylist()) {
                            // seek to the new position
                            audioService.seekTo(progress);
                        }
                        setCurrentTimeText(TimeFormatter.format(progress));
                    }
                }

                @Override public void onStartTrackingTouch(SeekBar seekBar) { }
                @Override public void onStopTrackingTouch(SeekBar seekBar) { }
            });

            // The play and pause buttons are set from the live player state after every refresh of
            // the controls.
            updatePlayPauseButtons(audioService.isPlaying());
        }
    }
}
