/*
 * Runs a screen that lists one playlist of audio tracks and drives playback through a bound
 * AudioService, while a bound AudioCacheService tracks downloaded copies of tracks. The playlist
 * is either built at once from resource arrays or, when those arrays make it expandable, loaded,
 * expanded and saved in the background by Audio433921_PlaylistManager, whose results arrive as
 * local broadcasts in PlaylistManagerReceiver. onStart binds both services and registers three
 * receivers, and onStop undoes all of it, so UI updates come from the service connection callbacks
 * and from broadcasts. Shuffle and repeat modes are kept in shared preferences and copied onto
 * both the activity's playlist and the service's playlist. Context menu groups route track info,
 * ringtone, notification and alarm setting (behind permission prompts), sharing, and cache
 * actions.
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
 * Listens for clicks on the transport buttons and for item clicks and context menus from
 * PlaylistAdapter; refreshList passes this activity to the adapter as both of those listeners.
 */
public class Audio433921 extends AndromoActivity
        implements View.OnClickListener,
        PlaylistAdapter.ItemClickListener,
        PlaylistAdapter.ContextMenuListener {

    /**
     * The three receivers are created and registered in onStart and unregistered and set to null
     * in onStop, so a non-null value means "currently registered".
     */
    private AudioServiceReceiver audioServiceReceiver;
    private SetRingtoneReceiver ringtoneReceiver;
    private PlaylistManagerReceiver playlistReceiver;
    private LocalBroadcastManager broadcastManager;
    /**
     * Created again each time the cache service connects, after any earlier instance is cancelled;
     * onStop cancels it and clears it.
     */
    private Audio433921.CacheSyncTask infoTask;
    protected RecyclerView recyclerView;
    protected LinearLayoutManager layoutManager;
    private ImageButton playButton;
    private ImageButton pauseButton;
    private SeekBar seekBar;
    private TextView currentTimeView;
    private TextView totalTimeView;
    private TextView titleView;
    private int toolbarColor;
    /**
     * The activity's playlist. It can be replaced by the service's own copy in onServiceConnected,
     * or by the manager's loaded or expanded copy in PlaylistManagerReceiver, so other code should
     * not keep a reference to an older value.
     */
    private Playlist playlist;
    /**
     * Set from the binder's service reference in onServiceConnected and cleared only in onDestroy,
     * so after a stop and restart it can still hold the earlier service until the new connection
     * arrives.
     */
    private AudioService audioService;
    /**
     * Set from bindService's return value in onStart and again on connection; onStop unbinds only
     * while it is true.
     */
    private boolean cacheBound;
    private AudioCacheService cacheService;
    private View trackInfoView;
    /**
     * Vertical scroll offset of the track info dialog; read from its scroll view in
     * onSaveInstanceState and reapplied by onPrepareDialog.
     */
    int trackInfoScrollY;
    private CacheRequest cacheRequest;
    /**
     * serviceBound becomes true only in onServiceConnected, while bindRequested is set as soon as
     * bindService is called. onStart checks both so it does not bind twice, and onStop unbinds
     * when either is set, which also drops a bind that has not connected yet.
     */
    private boolean serviceBound = false;
    private boolean bindRequested = false;
    private static boolean firstRun = true;
    /**
     * Chooses between a playlist kept in a JSON file by the playlist manager (load, expand, save)
     * and one built directly from resource arrays in onCreate.
     */
    private boolean playlistExpandable;
    /**
     * When true the refresh menu item is kept and used for the expand animation; when false
     * onCreateOptionsMenu removes it.
     */
    private boolean needRefresh;
    private MenuItem refreshItem;
    /**
     * Records that the refresh animation was asked for before the menu item existed;
     * onCreateOptionsMenu starts it once the item is found.
     */
    private boolean startProgressPending;
    /**
     * Request code 1, 2 or 3 (ringtone, notification, alarm) and the playlist index it applies to,
     * held across the permission dialogs and the settings screen; -1 means no request is pending.
     */
    private int pendingPermissionRequest = -1;
    private int pendingItemIndex = -1;
    /**
     * The item whose track info is being fetched and the task fetching it. The item is saved under
     * "GettingTrackInfo" so a recreated activity reloads the playlist with a zero max age.
     */
    AudioItem pendingItem;
    TrackInfoTask pendingTask;
    /**
     * Text shown in the track info dialog (id 2); each value is saved and restored with the
     * instance state.
     */
    String trackInfoTitle;
    String trackInfoAlbum;
    String trackInfoArtist;
    String trackInfoYear;
    String trackInfoShoutcast;
    String trackInfoDescription;
    /**
     * autoPlayTrack comes from the "AutoPlayTrack" extra on a fresh launch. It is consumed by
     * whichever of refreshList or onServiceConnected first runs with both a playlist and a
     * service, and is then reset to -1.
     */
    private boolean autoPlayPending;
    private int autoPlayTrack = -1;
    /**
     * A live item whose URI equals this value gets empty track info without a metadata fetch; the
     * value is kept across recreation in the instance state.
     */
    volatile String lastBadHtml;
    private int rotation = -1;
    private String statusText;
    /**
     * Read from PodcastPreferences on every onStart.
     */
    private PlayerType streamType = PlayerType.STREAM;
    /**
     * A single Toast is reused so a new message replaces the one on screen instead of queueing
     * behind it.
     */
    private Toast toast = null;
    /**
     * Tints for the controls; applyThemeColors recomputes both from the toolbar theme or from the
     * swatch text color.
     */
    private int activeColor = 0xdfffffff;
    private int inactiveColor = 0xdfffffff;
    /**
     * Feature switches read when the context menu and options menu are built and when their items
     * are chosen.
     */
    private boolean ringtoneEnabled = true;
    private boolean notificationEnabled = true;
    private boolean alarmEnabled = true;
    private boolean shareEnabled = true;
    private boolean shareMenuEnabled = true;
    private static AndromoActivity.ParentChecker parentChecker = new AndromoActivity.ParentChecker();
    boolean showingTrackInfo;
    private boolean blinkOn = false;
    /**
     * Each run flips the current time label between visible and invisible, so repeated runs make
     * it blink while playback is paused; stopBlinking stops it and forces the label visible again.
     */
    private BlinkController blinkHelper = new BlinkController(new Runnable()
    {
        @Override
        public void run()
        {
            if (currentTimeView != null) {
                currentTimeView.setVisibility(blinkOn? View.VISIBLE: View.INVISIBLE);
                blinkOn = !blinkOn;
            }
        }
    });
    /**
     * Created with the thread that constructs the activity, so runnables posted from task
     * listeners run on the UI thread, where dialogs can be shown and removed.
     */
    private final Handler uiHandler = new Handler();
    /**
     * True between onRetainCustomNonConfigurationInstance and the next onPause.
     */
    private boolean configChanging;
    /**
     * -1 until AppInfo supplies the id in onCreate; used for the fallback share text.
     */
    int appNameId = -1;

    @Override
    protected String getActivityTitleForAnalytics()
    {
        return getString(R.string.Audio433921_activity_title);
    }

    @Override
    protected String getActivityTypeForAnalytics()
    {
        return "Audio";
    }

    @Override
    protected boolean getHandleCustomWindowColor()
    {
        return false;
    }

    @Override
    protected boolean isDetailActivity()
    {
        return false;
    }

    @Override
    protected boolean isParentReachable()
    {
        // The parent is checked against the "material" style through the static shared checker.
        return parentChecker.isReachable(this, "material");
    }

    @Override
    protected boolean isToolbarEnabled()
    {
        return true;
    }

    @Override
    protected void onRestoreInstanceState(Bundle savedInstanceState)
    {
        super.onRestoreInstanceState(savedInstanceState);
    }

    @Override
    protected void onUserLeaveHint()
    {
    }

    @Override
    public String[] getParentClassNamesArray()
    {
        return getResources().getStringArray(R.array.activity_000_classes);
    }

    @Override
    protected void setContentView()
    {
        setContentView(R.layout.audio_main);
    }

    @Override
    public void onBackPressed()
    {
        super.onBackPressed();
    }

    @Override
    protected void onResume()
    {
        super.onResume();
    }

    /**
     * Builds the controls and list, restores saved state, sets up or requests the playlist, then
     * applies ad, rotation and color setup. The playlist work comes after state restore because
     * the restored flags decide the load age.
     */
    @Override
    public void onCreate(Bundle savedInstanceState)
    {
        super.onCreate(savedInstanceState);

        broadcastManager = LocalBroadcastManager.getInstance(this);

        setToolbarTitle(R.string.Audio433921_activity_title);
        // Inflate the music controls into the stub at runtime
        ViewStub stub = (ViewStub) findViewById(R.id.music_controls);
        // The stub is looked up by id and is null when the layout lacks it; an inflate that
        // returns null hides the stub.
        if (stub != null) {
            stub.setLayoutResource(R.layout.music_controls);
            // NO_ID keeps the id declared inside the inflated layout instead of giving the
            // inflated view a new one.
            stub.setInflatedId(View.NO_ID);
            View inflatedView = stub.inflate();
            if (inflatedView == null) {
                stub.setVisibility(View.GONE);
            }
        }

        // The fields are normally null here; the lazy lookup pattern is shared with
        // updatePlayPauseButtons, which may run before or after this.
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
        ImageButton prev = (ImageButton) findViewById(R.id.prev);
        if (prev != null) {
            prev.setOnClickListener(this);
        }
        ImageButton next = (ImageButton) findViewById(R.id.next);
        if (next != null) {
            next.setOnClickListener(this);
        }
        ImageButton shuffle = (ImageButton) findViewById(R.id.indicator_shuffle);
        if (shuffle != null) {
            shuffle.setOnClickListener(this);
        }
        ImageButton repeat = (ImageButton) findViewById(R.id.indicator_repeat);
        if (repeat != null) {
            repeat.setOnClickListener(this);
        }

        // The recycler view is used without a null check here and in several later methods, so the
        // layout must provide it.
        recyclerView = (RecyclerView) findViewById(R.id.recycler);
        // the setting flag improves performance if the changes in content
        // do not change the child layout size in the RecyclerView
        recyclerView.setHasFixedSize(true);
        layoutManager = new LinearLayoutManager(this);
        recyclerView.setLayoutManager(layoutManager);

        if (appNameId == -1) appNameId = AppInfo.getAppNameId(this);
        // Becomes true when a track info fetch was in progress at save time; it forces the
        // playlist to be reloaded with a max age of zero.
        boolean fetchTrackInfo = false;
        if (savedInstanceState != null) {
            showingTrackInfo = savedInstanceState.getBoolean("ShowingTrackInfo");
            // The key "LastBad7Html" must match the one written in onSaveInstanceState.
            lastBadHtml = savedInstanceState.getString("LastBad7Html");
            pendingItem = (AudioItem) savedInstanceState.getParcelable("GettingTrackInfo");
            if (pendingItem != null) {
                fetchTrackInfo = true;
            }
            trackInfoTitle = savedInstanceState.getString("TrackInfoTitle");
            trackInfoAlbum = savedInstanceState.getString("TrackInfoAlbum");
            trackInfoArtist = savedInstanceState.getString("TrackInfoArtist");
            trackInfoYear = savedInstanceState.getString("TrackInfoYear");
            trackInfoShoutcast = savedInstanceState.getString("TrackInfoShoutcast");
            trackInfoDescription = savedInstanceState.getString("TrackInfoDescription");
            trackInfoScrollY = savedInstanceState.getInt("TrackInfoScrollY", 0);
            statusText = savedInstanceState.getString("StatusText");
            // Restored text goes through setTrackTitleText so statusText and the title view stay
            // in step.
            if (statusText != null) {
                setTrackTitleText(statusText);
            }
            startProgressPending = savedInstanceState.getBoolean("StartProgressWhenActionReady");
            needRefresh = savedInstanceState.getBoolean("NeedRefreshAction");
            playlistExpandable = savedInstanceState.getBoolean("PlaylistIsExpandable");
        }
        Intent callingIntent = getIntent();
        // Only a fresh launch reads the auto-play extra, so a recreated activity does not start
        // the track again.
        if (callingIntent != null && savedInstanceState == null) {
            // Set up to auto-play a particular track
            autoPlayTrack = callingIntent.getIntExtra("AutoPlayTrack", -1);
            callingIntent.getBooleanExtra("fromNotification", false);
        }
        autoPlayPending = false;

        // check if PlaylistManager has saved playlist just for our use
        if (!Audio433921_PlaylistManager.isLoadingOrExpanding(this)) {
            playlistExpandable = Playlist.isExpandable(this,
                    R.array.Audio433921_track_types,
                    R.array.Audio433921_track_files);
            if (playlistExpandable) {
                // Fetch playlist from disk
                needRefresh = true;
                // One day is 1000 × 60 × 60 × 24 = 86,400,000 ms; when the track info dialog was
                // showing or being fetched, 0 is passed instead.
                long maxAge = showingTrackInfo || fetchTrackInfo? 0L: 1000L * 60 * 60 * 24;
                loadPlaylistWithMaxAge(maxAge);
            } else {
                // A non-expandable playlist is built synchronously from the four resource arrays
                // with the saved shuffle and repeat modes, and the list is filled at once.
                Playlist.PlaylistExpander expander = new Playlist.PlaylistExpander(this);
                expander.name = "Audio433921/playlist_859450_245788_433921";
                Playlist.PlaylistExpander resourceExpander = expander.withResources(this,
                        R.array.Audio433921_track_files,
                        R.array.Audio433921_track_titles,
                        R.array.Audio433921_track_descriptions,
                        R.array.Audio433921_track_types);
                resourceExpander.source = Playlist.PlaylistSource.AUTOMATIC;
                resourceExpander.shuffleMode = getShuffleMode();
                resourceExpander.repeatMode = getRepeatMode();
                resourceExpander.ownerClassName = getClass().getName();
                playlist = resourceExpander.build();
                refreshList();
            }
        } else {
            // On recreation the flags restored from the bundle are kept; only a fresh start
            // recomputes them from the resource arrays.
            if (savedInstanceState == null) {
                playlistExpandable = Playlist.isExpandable(this,
                        R.array.Audio433921_track_types,
                        R.array.Audio433921_track_files);
                needRefresh = playlistExpandable;
            }
            // An expansion already running shows the refresh animation; if the menu item does not
            // exist yet, the request is remembered through startProgressPending.
            if (Audio433921_PlaylistManager.isExpanding(this)) {
                startRefreshAnimation();
            }
        }

        // Volume keys control the music stream
        setVolumeControlStream(AudioManager.STREAM_MUSIC);

        AdLoader.load(this, (LinearLayout) findViewById(R.id.contentAdLayout));

        // The display rotation is stored once per creation.
        Display display = ((WindowManager) getSystemService(Context.WINDOW_SERVICE)).getDefaultDisplay();
        if (display != null) {
            rotation = display.getRotation();
        }

        // -1 tells applyThemeColors to take the active color from the toolbar theme.
        applyThemeColors(-1);
    }

    @Override
    protected void onPause()
    {
        super.onPause();
        // Saves the list scroll position and the playlist's playback state and current index to
        // the activity's own preferences.
        savePlaylistState();
        configChanging = false;
    }

    @Override
    public void onSaveInstanceState(Bundle outState)
    {
        // Stores every value that onCreate reads back. The dialog's scroll offset is read from its
        // live scroll view only while the dialog is showing; otherwise the last stored
        // trackInfoScrollY is not written.
        super.onSaveInstanceState(outState);
        if (pendingItem != null) {
            outState.putParcelable("GettingTrackInfo", pendingItem);
        }
        outState.putString("LastBad7Html", lastBadHtml);
        outState.putBoolean("ShowingTrackInfo", showingTrackInfo);
        if (showingTrackInfo && trackInfoView != null) {
            View scrollView = trackInfoView.findViewById(R.id.scrollview);
            if (scrollView != null) {
                trackInfoScrollY = scrollView.getScrollY();
                outState.putInt("TrackInfoScrollY", trackInfoScrollY);
            }
        }
        outState.putString("TrackInfoTitle", trackInfoTitle);
        outState.putString("TrackInfoAlbum", trackInfoAlbum);
        outState.putString("TrackInfoArtist", trackInfoArtist);
        outState.putString("TrackInfoYear", trackInfoYear);
        outState.putString("TrackInfoShoutcast", trackInfoShoutcast);
        outState.putString("TrackInfoDescription", trackInfoDescription);
        outState.putBoolean("StartProgressWhenActionReady", startProgressPending);
        outState.putBoolean("NeedRefreshAction", needRefresh);
        outState.putBoolean("PlaylistIsExpandable", playlistExpandable);
        outState.putString("StatusText", statusText);
    }

    @Override
    protected Dialog onCreateDialog(int id)
    {
        // Managed dialog ids: 2 is the track info dialog and 3 is the wait dialog shown while
        // track info is fetched. The system creates each once and calls onPrepareDialog on every
        // showDialog.
        switch (id) {
            case 2:
            {
                // Track info dialog
                Context context = this;
                LayoutInflater inflater = LayoutInflater.from(context);
                // The inflated view is kept in a field so onPrepareDialog and onSaveInstanceState
                // can reach its child views.
                trackInfoView = inflater.inflate(R.layout.audio_track_info, null);
                android.support.v7.app.AlertDialog.Builder dialogBuilder = new android.support.v7.app.AlertDialog.Builder(context)
                        .setTitle(R.string.track_info_dialog_title)
                        .setView(trackInfoView)
                        .setPositiveButton(android.R.string.ok, new DialogInterface.OnClickListener()
                        {
                            @Override
                            public void onClick(DialogInterface dialog, int which)
                            {
                                // Both the OK button and a cancel clear showingTrackInfo, so a
                                // later save does not record the dialog as open.
                                showingTrackInfo = false;
                            }
                        })
                        .setOnCancelListener(new DialogInterface.OnCancelListener()
                        {
                            @Override
                            public void onCancel(DialogInterface dialog)
                            {
                                showingTrackInfo = false;
                            }
                        });
                return dialogBuilder.create();
            }

            case 3:
            {
                Context context = this;
                // Create get track info wait dialog
                ProgressDialog waitTrackInfo = new ProgressDialog(context);
                waitTrackInfo.setMessage(getString(R.string.getting_track_info));
                // Show an animating progress dialog
                waitTrackInfo.setIndeterminate(true);
                // A cancelled wait dialog stops the running fetch and clears the pending item.
                // removeDialog drops the managed instance, so the next showDialog(3) builds a new
                // one.
                waitTrackInfo.setOnCancelListener(new DialogInterface.OnCancelListener()
                {
                    @Override
                    public void onCancel(DialogInterface dialogInterface)
                    {
                        // Interrupt the getting track info task
                        if (pendingTask != null) {
                            pendingTask.cancel(true);
                            pendingTask = null;
                            pendingItem = null;
                            removeDialog(3);
                        }
                    }
                });
                return waitTrackInfo;
            }
        }
        return super.onCreateDialog(id);
    }

    @Override
    protected void onPrepareDialog(int id, Dialog dialog)
    {
        // Fills dialog 2 from the trackInfo fields, or starts the track info fetch for dialog 3;
        // every showDialog call passes through here.
        super.onPrepareDialog(id, dialog);
        switch (id) {
            case 2:
            {
                // Each optional field (artist, album, year, trackInfoShoutcast, description) shows
                // its heading, divider line and text only when the value is non-empty; a null or
                // empty value hides all three. A missing title shows track_has_no_title instead.
                if (showingTrackInfo && trackInfoView != null) {
                    TextView titleText = (TextView) trackInfoView.findViewById(R.id.title_text);
                    if (titleText != null) {
                        titleText.setText(trackInfoTitle != null && trackInfoTitle.length() > 0? trackInfoTitle: getString(R.string.track_has_no_title));
                    }
                    View artistHeading = trackInfoView.findViewById(R.id.artist_heading);
                    View artistLine = trackInfoView.findViewById(R.id.artist_line);
                    TextView artistText = (TextView) trackInfoView.findViewById(R.id.artist_text);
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
                    View albumHeading = trackInfoView.findViewById(R.id.album_heading);
                    View albumLine = trackInfoView.findViewById(R.id.album_line);
                    TextView albumText = (TextView) trackInfoView.findViewById(R.id.album_text);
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
                    View yearHeading = trackInfoView.findViewById(R.id.year_heading);
                    View yearLine = trackInfoView.findViewById(R.id.year_line);
                    TextView yearText = (TextView) trackInfoView.findViewById(R.id.year_text);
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
                    View shoutcastHeading = trackInfoView.findViewById(R.id.shoutcast_heading);
                    View shoutcastLine = trackInfoView.findViewById(R.id.shoutcast_line);
                    TextView shoutcastText = (TextView) trackInfoView.findViewById(R.id.shoutcast_text);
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
                    View descriptionHeading = trackInfoView.findViewById(R.id.description_heading);
                    View descriptionLine = trackInfoView.findViewById(R.id.description_line);
                    TextView descriptionText = (TextView) trackInfoView.findViewById(R.id.description_text);
                    if (trackInfoDescription != null && trackInfoDescription.length() > 0) {
                        if (descriptionHeading != null) {
                            descriptionHeading.setVisibility(View.VISIBLE);
                        }
                        if (descriptionLine != null) {
                            descriptionLine.setVisibility(View.VISIBLE);
                        }
                        if (descriptionText != null) {
                            descriptionText.setText(trackInfoDescription);
                            descriptionText.setVisibility(View.VISIBLE);
                            // The scroll is posted so it runs after the new text has been laid
                            // out; scrolling at once would be limited by the previous content
                            // height.
                            final ScrollView scrollView = ((ScrollView) trackInfoView.findViewById(R.id.scrollview));
                            if (scrollView != null) {
                                scrollView.post(new Runnable()
                                {
                                    @Override
                                    public void run()
                                    {
                                        scrollView.scrollTo(0, trackInfoScrollY);
                                    }
                                });
                            }
                        }
                    } else {
                        if (descriptionHeading != null) {
                            descriptionHeading.setVisibility(View.GONE);
                        }
                        if (descriptionLine != null) {
                            descriptionLine.setVisibility(View.GONE);
                        }
                        if (descriptionText != null) {
                            descriptionText.setVisibility(View.GONE);
                        }
                    }
                }
                break;
            }

            case 3:
            {
                // Fetches info for the item chosen from the context menu (group 6). Every path
                // ends in showTrackInfo or a helper, which removes this wait dialog.
                final AudioItem item = pendingItem;
                if (item != null) {
                    // Live items fetch stream metadata unless their URI equals lastBadHtml; in
                    // that case the dialog opens at once with empty info.
                    if (item.type.isLive()) {
                        if (isNewBadHtml(item.uri)) {
                            // Keep to pass to the listener
                            pendingItem = item;
                            MetadataFetchTask.DownloadListener infoListener = new Audio433921DownloadListener(this, item);
                            MetadataFetchTask streamTask = new MetadataFetchTask(infoListener);
                            pendingTask = streamTask;
                            streamTask.execute(new String[]{item.uri});
                        } else {
                            showTrackInfo(item, TrackInfo.empty());
                        }
                    } else {
                        // Keep to pass to the listener
                        pendingItem = item;
                        MetadataListener infoListener = new Audio433921MetadataListener(this, item);
                        // For an asset, the playlist folder is prefixed: folder "music" and uri
                        // "a.mp3" give "music/a.mp3", while a null or empty folder leaves the uri
                        // alone.
                        if (item.isAsset()) {
                            AssetInfoTask assetTask = new AssetInfoTask(infoListener);
                            pendingTask = assetTask;
                            try {
                                String path = item.uri;
                                String folder = playlist != null ? playlist.folder : null;
                                if (folder != null && !"".equals(folder)) {
                                    path = folder + "/" + path;
                                }
                                AssetFileDescriptor afd = getAssets().openFd(path);
                                assetTask.execute(new AssetFileDescriptor[]{afd});
                            } catch (IOException e) {
                                e.printStackTrace();
                                pendingTask = null;
                                pendingItem = null;
                                if (uiHandler != null) {
                                    uiHandler.post(new Audio433921InfoRunnable(this, item));
                                }
                            }
                        } else {
                            // Items that are neither live nor assets have their URI read by
                            // StreamInfoTask, which reports to the same metadata listener.
                            StreamInfoTask metadataTask = new StreamInfoTask(infoListener);
                            pendingTask = metadataTask;
                            metadataTask.execute(new String[]{item.uri});
                        }
                    }
                } else {
                    // Without a pending item, for example after a cancel cleared it, a failure
                    // runnable is posted.
                    if (uiHandler != null) {
                        uiHandler.post(new Audio433921FailureRunnable(this));
                    }
                }
                break;
            }
        }
    }

    /**
     * Builds the share text. For example, title "T", artist "A" and album "B" give "T (A, B)".
     * Title "T" alone gives "T". With no title, the URI is used instead. Items with details also
     * get their URI appended. The result is wrapped in the listening_to string unless it is
     * empty.
     */
    private String buildNowPlayingText(AudioItem item)
    {
        String s = "";
        if (item != null) {
            String title = item.title;
            if (title != null && title.length() > 0) {
                String artist = item.artist;
                String album = item.album;
                String year = item.year;

                boolean hasArtist = artist != null && artist.length() > 0;
                boolean hasAlbum = album != null && album.length() > 0;
                boolean hasYear = year != null && year.length() > 0;

                // Present fields are joined with ", " in the order artist, album, year: title "T"
                // with artist "A" and year "Y" gives "T (A, Y)".
                if (hasArtist || hasAlbum || hasYear) {
                    s = title + " (";

                    if (hasArtist) {
                        s += artist;
                        if (hasAlbum) {
                            s += ", " + album;
                        }
                        if (hasYear) {
                            s += ", " + year;
                        }
                    } else if (hasAlbum) {
                        s += album;
                        if (hasYear) {
                            s += ", " + year;
                        }
                    } else if (hasYear) {
                        s += year;
                    }

                    s += ")";
                } else {
                    s = title;
                }

                // A web link gets its URI after a space, so title "T" with no details gives "T "
                // followed by the URI.
                if (item.isWebLink()) {
                    if (s.length() > 0) {
                        s += " ";
                    }
                    s += item.uri;
                }
            } else {
                String url = item.uri;
                // If the item does not have a title, show its URL instead
                if (url != null && url.length() > 0) {
                    s = item.uri;
                }
            }
        }
        // An empty result stays empty so callers can tell it apart and use the app name instead.
        return s.length() > 0 ? getString(R.string.listening_to, s) : "";
    }

    /**
     * statusText is recorded even when the view cannot be found, so it is still saved and restored
     * with the instance state.
     */
    private void setTrackTitleText(String title)
    {
        statusText = title;
        if (titleView == null) {
            titleView = ((TextView) findViewById(R.id.track_title));
        }
        if (titleView != null) {
            titleView.setText(title);
        }
    }

    private void setCurrentTimeText(String text)
    {
        if (currentTimeView == null) {
            currentTimeView = ((TextView) findViewById(R.id.time_current));
        }
        if (currentTimeView != null) {
            currentTimeView.setText(text);
        }
    }

    private void setTotalTimeText(String text)
    {
        if (totalTimeView == null) {
            totalTimeView = ((TextView) findViewById(R.id.time_total));
        }
        if (totalTimeView != null) {
            totalTimeView.setText(text);
        }
    }

    /**
     * The pause button is shown only when the service is playing this activity's playlist; playing
     * another playlist shows the play button here.
     */
    private void updatePlayPauseButtons(boolean playing)
    {
        playing = playing && isPlayingThisPlaylist();

        if (playButton == null) {
            playButton = (ImageButton) findViewById(R.id.play);
        }
        if (playButton != null) {
            playButton.setVisibility(playing? View.GONE: View.VISIBLE);
        }
        if (pauseButton == null) {
            pauseButton = (ImageButton) findViewById(R.id.pause);
        }
        if (pauseButton != null) {
            pauseButton.setVisibility(playing? View.VISIBLE: View.GONE);
        }
    }

    /**
     * Updates the seek bar and time text, then reschedules itself every 1000 ms while the service
     * is playing. It stops when playback stops or once onStop clears seekBar. A position of -1 is
     * treated as unknown and shows "0:00".
     */
    private Runnable progressUpdater = new Runnable()
    {
        @Override
        public void run()
        {
            if (audioService != null) {
                if (seekBar != null) {
                    int currentTime = audioService.getPosition();
                    if (currentTime != -1) {
                        seekBar.setProgress(currentTime);
                        setCurrentTimeText(TimeFormatter.format(currentTime));
                    } else {
                        seekBar.setProgress(currentTime);
                        setCurrentTimeText("0:00");
                    }
                    if (audioService.isPlaying()) {
                        seekBar.postDelayed(progressUpdater, 1000L);
                    }
                }
            }
        }
    };

    /**
     * Brings the seek bar, times, title and buttons in line with the service. Without a service,
     * or when the service plays another playlist, the controls are disabled and reset to the
     * no-track state.
     */
    private void setupSeekBar()
    {
        seekBar = (SeekBar) findViewById(R.id.seekbar);
        if (seekBar != null) {
            int progress;
            int time;
            int duration;
            if (audioService == null || !isPlayingThisPlaylist()) {
                seekBar.setEnabled(false);
                seekBar.setProgress(0);
                updatePlayPauseButtons(false);
                setCurrentTimeText("0:00");
                setTotalTimeText("0:00");
                setTrackTitleText(getString(R.string.no_track));
                stopBlinking();
                // The list is redrawn so rows no longer show a playing state for this playlist.
                RecyclerView.Adapter adapter = recyclerView.getAdapter();
                if (adapter != null) {
                    adapter.notifyDataSetChanged();
                }
            } else {
                seekBar.setEnabled(true);

                // Duration and position are read only once the service reports the track prepared;
                // before that the bar stays at 0.
                if (audioService.isPrepared()) {

                    seekBar.setMax(audioService.getDuration());
                    // The service's now-playing text replaces the title only when there is no
                    // title view yet, no status text, or the no-track text, so an error message
                    // already shown is kept. playTrackAt clears titleView to force this refresh.
                    if (titleView == null || statusText == null || statusText.equals(getString(R.string.no_track))) {
                        String title = audioService.getNowPlayingText();
                        setTrackTitleText(title);
                    }

                    progress = audioService.getPosition();
                    if (progress != -1) {
                        seekBar.setProgress(progress);
                        time = progress;
                        progress = time;
                    } else {
                        seekBar.setProgress(0);
                        progress = -1;
                        time = -1;
                    }
                    String msg = time != -1? TimeFormatter.format(progress): "0:00";
                    setCurrentTimeText(msg);

                    duration = audioService.getDuration();
                    msg = duration != -1? TimeFormatter.format(duration): "0:00";
                    setTotalTimeText(msg);

                    if (audioService.isPlaying()) {
                        seekBar.postDelayed(progressUpdater, 1000L);
                    }
                } else {
                    seekBar.setProgress(0);
                }
                // The listener is replaced on each call. A user drag seeks only while this
                // playlist is playing, but the time text follows the drag either way.
                seekBar.setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener()
                {
                    @Override
                    public void onProgressChanged(SeekBar seekBar, int progress, boolean fromUser)
                    {
                        if (fromUser && audioService != null) {
                            if (isPlayingThisPlaylist()) {
                                audioService.seekTo(progress);
                            }
                            String msg = TimeFormatter.format(progress);
                            setCurrentTimeText(msg);
                        }
                    }

                    @Override
                    public void onStartTrackingTouch(SeekBar seekBar)
                    {
                    }

                    @Override
                    public void onStopTrackingTouch(SeekBar seekBar)
                    {
                    }
                });

                updatePlayPauseButtons(audioService.isPlaying());
            }
        }
    }

    /**
     * SHUFFLE keeps the current drawable and uses the active tint; SEQUENTIAL and any other mode
     * reset the drawable and use the inactive tint.
     */
    private void updateShuffleIcon(Playlist.ShuffleMode mode)
    {
        ImageButton shuffleButton = (ImageButton) findViewById(R.id.indicator_shuffle);
        if (shuffleButton != null) {
            int color;
            switch (mode) {
                case SEQUENTIAL:
                    shuffleButton.setImageDrawable(getResources().getDrawable(R.drawable.ic_shuffle_black_24dp));
                    color = inactiveColor;
                    break;

                case SHUFFLE:
                    color = activeColor;
                    break;

                default:
                    shuffleButton.setImageDrawable(getResources().getDrawable(R.drawable.ic_shuffle_black_24dp));
                    shuffleButton.setColorFilter(inactiveColor, PorterDuff.Mode.SRC_IN);
                    return;
            }
            shuffleButton.setColorFilter(color, PorterDuff.Mode.SRC_IN);
        }
    }

    /**
     * Applies the mode to the activity's playlist and to the service's playlist, refreshes the
     * icon, stores the mode name under "PLAYLIST_MODE" with a synchronous commit, and shows the
     * feedback toast if there is one.
     */
    private void setShuffleMode(Playlist.ShuffleMode mode, String feedback)
    {
        if (playlist != null) {
            playlist.shuffleMode = mode;
            if (mode == Playlist.ShuffleMode.SHUFFLE) {
                playlist.shuffle();
            }
        }

        Playlist servicePlaylist = audioService != null? audioService.getPlaylist(): null;
        if (servicePlaylist != null) {
            servicePlaylist.shuffleMode = mode;
            // Only shuffle the service's copy if it does not hold the same tracks as the activity's playlist
            if (mode == Playlist.ShuffleMode.SHUFFLE && (playlist == null || !servicePlaylist.hasSameOrder(playlist))) {
                servicePlaylist.shuffle();
            }
        }

        updateShuffleIcon(mode);

        // Remember the playlist mode
        SharedPreferences settings = getSettingsPrefs();
        if (settings != null) {
            SharedPreferences.Editor editor = settings.edit();
            if (editor != null) {
                editor.putString("PLAYLIST_MODE", mode.name());
                editor.commit();
            }
        }

        if (feedback != null && feedback.length() > 0) {
            showToast(feedback);
        }
    }

    /**
     * ONE_TRACK shows the repeat-one icon, and the other modes show the plain repeat icon;
     * ONE_TRACK and ALL_TRACKS end with the active tint, and OFF with the inactive tint.
     */
    private void updateRepeatIcon(Playlist.RepeatMode mode)
    {
        ImageView repeatButton = (ImageView) findViewById(R.id.indicator_repeat);
        if (repeatButton != null) {
            int color = 0;
            switch (mode) {
                case OFF:
                    repeatButton.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_black_24dp));
                    color = inactiveColor;
                    break;

                case ALL_TRACKS:
                    repeatButton.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_black_24dp));
                    repeatButton.setColorFilter(ThemeUtils.resolveColor(this, R.attr.colorPrimary));
                    color = activeColor;
                    break;

                case ONE_TRACK:
                    repeatButton.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_one_black_24dp));
                    color = activeColor;
                    break;

                default:
                    repeatButton.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_black_24dp));
                    repeatButton.setColorFilter(inactiveColor, PorterDuff.Mode.SRC_IN);
                    return;
            }
            repeatButton.setColorFilter(color, PorterDuff.Mode.SRC_IN);
        }
    }

    /**
     * The service receives the mode through its setter, while the activity's playlist field is set
     * directly; the name is stored under "REPEAT_MODE".
     */
    private void setRepeatMode(Playlist.RepeatMode mode, String feedback)
    {
        if (audioService != null) {
            audioService.setRepeatMode(mode);
        }
        if (playlist != null) {
            playlist.repeatMode = mode;
        }

        updateRepeatIcon(mode);

        // Remember the repeat mode
        SharedPreferences settings = getSettingsPrefs();
        if (settings != null) {
            SharedPreferences.Editor editor = settings.edit();
            if (editor != null) {
                editor.putString("REPEAT_MODE", mode.name());
                editor.commit();
            }
        }

        if (feedback != null && feedback.length() > 0) {
            showToast(feedback);
        }
    }

    /**
     * Expands the refresh item's action view as a progress indicator. Before the options menu
     * exists, it only sets startProgressPending for onCreateOptionsMenu.
     */
    private void startRefreshAnimation()
    {
        startProgressPending = false;
        if (refreshItem != null) {
            android.support.v4.view.MenuItemCompat.expandActionView(refreshItem);
        } else {
            startProgressPending = true;
        }
    }

    private void stopRefreshAnimation()
    {
        if (refreshItem != null) {
            android.support.v4.view.MenuItemCompat.collapseActionView(refreshItem);
        }
        startProgressPending = false;
    }

    /**
     * Asks the playlist manager to load the JSON playlist file if it is no older than maxAge. The
     * answer arrives as PLAYLIST_LOADED, or as PLAYLIST_NOT_LOADED, which makes the receiver
     * expand from resources.
     */
    private void loadPlaylistWithMaxAge(long maxAge)
    {
        Intent loadIntent = new Intent("com.bribera.laguindia.populer.Audio433921.PlaylistManager.action.LOAD",
                null, this, Audio433921_PlaylistManager.class);
        loadIntent.putExtra("com.bribera.laguindia.populer.PlaylistManager.extra.FILENAME", "Audio433921_playlist.json");
        loadIntent.putExtra("com.bribera.laguindia.populer.PlaylistManager.extra.MAX_AGE_MILLISECS", maxAge);
        startService(loadIntent);
    }

    /**
     * Sets a playlist with name, source, modes and owner as the manager's current playlist before
     * starting the service, because the intent carries only resource ids and file options. The
     * manager fills it from the four arrays and is asked to save afterwards. The result arrives as
     * PLAYLIST_EXPANDED or ERROR.
     */
    private void expandPlaylist()
    {
        Intent expandIntent = new Intent("com.bribera.laguindia.populer.Audio433921.PlaylistManager.action.EXPAND",
                null, getApplicationContext(), Audio433921_PlaylistManager.class);
        // The playlist manager expands the playlist handed over here
        Playlist.PlaylistExpander expander = new Playlist.PlaylistExpander(this);
        expander.name = "Audio433921/playlist_859450_245788_433921";
        expander.source = Playlist.PlaylistSource.AUTOMATIC;
        expander.shuffleMode = getShuffleMode();
        expander.repeatMode = getRepeatMode();
        expander.ownerClassName = getClass().getName();
        Audio433921_PlaylistManager.setCurrentPlaylist(expander.build());
        expandIntent.putExtra("com.bribera.laguindia.populer.PlaylistManager.extra.FILES_RES_ID", R.array.Audio433921_track_files);
        expandIntent.putExtra("com.bribera.laguindia.populer.PlaylistManager.extra.TITLES_RES_ID", R.array.Audio433921_track_titles);
        expandIntent.putExtra("com.bribera.laguindia.populer.PlaylistManager.extra.DESCRIPTIONS_RES_ID", R.array.Audio433921_track_descriptions);
        expandIntent.putExtra("com.bribera.laguindia.populer.PlaylistManager.extra.TRACK_TYPES_RES_ID", R.array.Audio433921_track_types);
        expandIntent.putExtra("com.bribera.laguindia.populer.PlaylistManager.extra.FILENAME", "Audio433921_playlist.json");
        expandIntent.putExtra("com.bribera.laguindia.populer.PlaylistManager.extra.SAVE_AFTER_EXPANDING", true);
        startService(expandIntent);

        startRefreshAnimation();
    }

    /**
     * The intent carries only the file name, so the playlist to save is handed over through the
     * manager's static current playlist just before the service starts.
     */
    private void savePlaylistToFile()
    {
        Intent saveIntent = new Intent("com.bribera.laguindia.populer.Audio433921.PlaylistManager.action.SAVE",
                null, this, Audio433921_PlaylistManager.class);
        saveIntent.putExtra("com.bribera.laguindia.populer.PlaylistManager.extra.FILENAME", "Audio433921_playlist.json");
        Audio433921_PlaylistManager.setCurrentPlaylist(playlist);
        startService(saveIntent);
    }

    /**
     * Checks in order: external storage mounted, index valid, item not a live stream, and phone
     * support when a ringtone is asked for. The item, folder and type then go to
     * SetRingtoneService, which does the work in the background.
     */
    private void setAsSound(int index, int type)
    {
        // Check if external storage is available
        String state = Environment.getExternalStorageState();
        if (!Environment.MEDIA_MOUNTED.equals(state)) {
            Toast.makeText(this,
                           getString(R.string.unable_to_set_no_external_storage, getSetTypeLabel(type)),
                           Toast.LENGTH_LONG).show();
            return;
        }

        if (playlist != null) {
            AudioItem item = playlist.isValidIndex(index) ? playlist.getItem(index) : null;
            if (item != null) {
                String msg = null;
                if (item.type.isLive()) {
                    msg = getString(R.string.unable_to_set_live_stream, getSetTypeLabel(type));
                    Toast.makeText(this, msg, Toast.LENGTH_LONG).show();
                } else if (!hasTelephony() && type == RingtoneManager.TYPE_RINGTONE) {
                    Toast.makeText(this, R.string.unable_to_set_ringtone_on_wifi, Toast.LENGTH_LONG).show();
                } else {
                    // Set the tone in the background
                    Intent setIntent = new Intent(this, SetRingtoneService.class);
                    setIntent.putExtra("com.bribera.laguindia.populer.SetRingtoneService.AUDIO_ITEM", item);
                    setIntent.putExtra("com.bribera.laguindia.populer.SetRingtoneService.AUDIO_FOLDER", playlist.folder);
                    setIntent.putExtra("com.bribera.laguindia.populer.SetRingtoneService.RINGTONE_TYPE", type);
                    startService(setIntent);
                }
            } else {
                Toast.makeText(this, R.string.error_could_not_get_selected_item, Toast.LENGTH_LONG).show();
            }
        } else {
            Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
        }
    }

    /**
     * Only the three RingtoneManager types used by the context menu are accepted; any other type
     * throws IllegalArgumentException.
     */
    private String getSetTypeLabel(int type)
    {
        if (type == RingtoneManager.TYPE_ALARM) {
            return getString(R.string.alarm_sound);
        } else if (type == RingtoneManager.TYPE_NOTIFICATION) {
            return getString(R.string.notification_sound);
        } else if (type == RingtoneManager.TYPE_RINGTONE) {
            return getString(R.string.ringtone);
        } else {
            throw new IllegalArgumentException("Invalid type: " + type);
        }
    }

    /**
     * False when the cache service is not bound or the name is null or empty; otherwise it checks
     * the file at the path the service gives for that name.
     */
    private boolean cacheFileExists(String fileName)
    {
        return cacheService != null && fileName != null && fileName.length() > 0
                && new File(cacheService.getFilePath(fileName)).exists();
    }

    /**
     * Runs in the background to bring cache records in line with files on disk, caching policy and
     * the player. It clears saved flags whose files are gone, settles DOWNLOADED items, starts
     * queued downloads, and marks play states. Its Boolean result says whether anything changed.
     */
    final class CacheSyncTask extends AsyncTask
    {
        /**
         * Must be set before execute; the task reads the activity's playlist, services and helpers
         * through it from a background thread.
         */
        Audio433921 activity;

        @Override
        protected Object doInBackground(Object[] objects)
        {
            Playlist playlist = activity.playlist;
            boolean syncChanged = false;
            if (playlist != null && activity.cacheService != null) {
                boolean cacheAllowed = CachePolicy.isCachingAllowed();
                boolean autoDownload = CachePolicy.isDownloadingAllowed();
                if (activity.audioService != null) {
                    boolean samePlaylist = playlist.isSamePlaylist(activity.audioService.getPlaylist());
                    // The service's current item is only taken into account when the service is
                    // playing this same playlist. Otherwise AudioItem.empty() is compared against.
                    AudioItem currentItem = samePlaylist? activity.audioService.getCurrentItem(): AudioItem.empty();
                    int itemCount = playlist.size();
                    for (int i = 0; i < itemCount; ++i) {
                        if (isCancelled()) {
                            break;
                        }
                        AudioItem item = playlist.getItem(i);
                        if (item != null) {
                            String key = item.uri;
                            boolean sameItem = item.matches(currentItem);
                            if (activity.cacheService.isTracked(key)) {
                                // Update the cache state of each item
                                CacheItem cacheItem = activity.cacheService.getCacheItem(key);
                                // A saved item stays saved only when caching is allowed and its
                                // file exists; otherwise the saved flag is cleared.
                                if (cacheItem.saved) {
                                    boolean validState = cacheAllowed && activity.cacheFileExists(cacheItem.fileName);
                                    if (!validState) {
                                        // The saved file is gone or caching is not allowed
                                        activity.cacheService.setItemSaved(key, false);
                                        syncChanged = true;
                                    }
                                } else if (cacheItem.state == CacheItem.CacheState.DOWNLOADED) {
                                    boolean validState = cacheAllowed && activity.cacheFileExists(cacheItem.fileName);
                                    if (validState) {
                                        activity.cacheService.setItemSaved(key, true);
                                    } else {
                                        activity.cacheService.setItemState(key, CacheItem.CacheState.NONE);
                                    }
                                    syncChanged = true;
                                }
                                CacheItem.CacheState state = cacheItem.state;
                                // QUEUED items start downloading only when automatic downloading
                                // is allowed and the item is cacheable and not live.
                                if (autoDownload && state == CacheItem.CacheState.QUEUED) {
                                    if (item.isCacheable() && !item.type.isLive()) {
                                        activity.cacheService.download(item.uri);
                                    }
                                } else
                                if (state == CacheItem.CacheState.PLAYING || state == CacheItem.CacheState.STREAMING) {
                                    // Items no longer being played are marked as stopped
                                    if (!samePlaylist || !sameItem) {
                                        activity.cacheService.setItemState(key, CacheItem.CacheState.STOPPED);
                                        syncChanged = true;
                                    }
                                }
                            }
                            // Only the service's current item in this playlist gets STREAMING,
                            // PLAYING or PAUSED; a stopped service leaves its state unchanged.
                            if (samePlaylist && sameItem) {
                                if (activity.audioService.isPlaying()) {
                                    if (activity.audioService.isStreaming()) {
                                        activity.cacheService.setItemState(key, CacheItem.CacheState.STREAMING);
                                    } else {
                                        activity.cacheService.setItemState(key, CacheItem.CacheState.PLAYING);
                                    }
                                    syncChanged = true;
                                } else if (activity.audioService.isPaused()) {
                                    activity.cacheService.setItemState(key, CacheItem.CacheState.PAUSED);
                                    syncChanged = true;
                                }
                            }
                        }
                    }
                } else {
                    int itemCount = playlist.size();
                    for (int i = 0; i < itemCount; ++i) {
                        if (isCancelled()) {
                            break;
                        }
                        AudioItem item = playlist.getItem(i);
                        if (item == null) {
                            continue;
                        }
                        String key = item.uri;
                        if (activity.cacheService.isTracked(key)) {
                            // Update the cache state of each item
                            CacheItem cacheItem = activity.cacheService.getCacheItem(key);
                            if (cacheItem.saved) {
                                boolean validState = cacheAllowed && activity.cacheFileExists(cacheItem.fileName);
                                if (!validState) {
                                    // The saved file is gone or caching is not allowed
                                    activity.cacheService.setItemSaved(key, false);
                                    syncChanged = true;
                                }
                            } else if (cacheItem.state == CacheItem.CacheState.DOWNLOADED) {
                                boolean validState = cacheAllowed && activity.cacheFileExists(cacheItem.fileName);
                                if (validState) {
                                    activity.cacheService.setItemSaved(key, true);
                                } else {
                                    activity.cacheService.setItemState(key, CacheItem.CacheState.NONE);
                                }
                                syncChanged = true;
                            }
                        }
                    }
                }
            } else if (playlist != null) {
                AudioCacheService service = activity.cacheService;
            }
            return new Boolean(syncChanged);
        }

        @Override
        protected void onPostExecute(Object o)
        {
            // A cancelled task, for example one cancelled in onStop, does not touch the list.
            boolean changed = ((Boolean) o);
            // Redraw the list if any cache state changed
            if (!isCancelled() && changed && activity.recyclerView != null) {
                RecyclerView.Adapter adapter = activity.recyclerView.getAdapter();
                if (adapter != null) {
                    adapter.notifyDataSetChanged();
                }
            }
        }

        @Override
        protected void onCancelled()
        {
        }
    }

    /**
     * Compares playlist identity only; it is also true while the service is paused or stopped on
     * this playlist.
     */
    private boolean isPlayingThisPlaylist()
    {
        return audioService != null && playlist != null && playlist.isSamePlaylist(audioService.getPlaylist());
    }

    private boolean hasTelephony()
    {
        TelephonyManager tm = (TelephonyManager) getSystemService(Context.TELEPHONY_SERVICE);
        // A missing TelephonyManager counts as having telephony; only PHONE_TYPE_NONE counts as
        // none.
        return tm == null || tm.getPhoneType() != TelephonyManager.PHONE_TYPE_NONE;
    }

    /**
     * Below API level 23 writing is treated as allowed; from that level on, the system's canWrite
     * answer decides.
     */
    private boolean canWriteSettings()
    {
        // Starting with Android 6.0, writing system settings needs a permission
        boolean writable = true;
        if (android.os.Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
            writable = Settings.System.canWrite(this);
        }
        return writable;
    }

    /**
     * With preferences present the stored name is used, defaulting to SEQUENTIAL; valueOf throws
     * on a stored name that is not a ShuffleMode constant. The playlist, service and SEQUENTIAL
     * fallbacks apply only when no preferences object is returned.
     */
    private Playlist.ShuffleMode getShuffleMode()
    {
        SharedPreferences settings = getSettingsPrefs();
        Playlist.ShuffleMode mode = settings != null? Playlist.ShuffleMode.valueOf(
                settings.getString("PLAYLIST_MODE", Playlist.ShuffleMode.SEQUENTIAL.name())): null;
        if (mode == null) {
            if (playlist != null) {
                mode = playlist.shuffleMode;
            } else if (audioService != null) {
                mode = audioService.getShuffleMode();
            } else {
                mode = Playlist.ShuffleMode.SEQUENTIAL;
            }
        }
        return mode;
    }

    /**
     * Same lookup as getShuffleMode for the repeat mode, defaulting to OFF.
     */
    private Playlist.RepeatMode getRepeatMode()
    {
        SharedPreferences settings = getSettingsPrefs();
        Playlist.RepeatMode mode = settings != null? Playlist.RepeatMode.valueOf(
                settings.getString("REPEAT_MODE", Playlist.RepeatMode.OFF.name())): null;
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
     * Both modes are stored in this named preferences file, apart from the activity-private
     * preferences that savePlaylistState uses.
     */
    private SharedPreferences getSettingsPrefs()
    {
        return getSharedPreferences("com.bribera.laguindia.populer.AudioActivity", Context.MODE_PRIVATE);
    }

    /**
     * Stores the first fully visible row, with NO_POSITION turned into 0, and, when a playlist
     * exists, its playback state name and current index. Nothing is stored without a layout
     * manager. refreshList reads "listIndex" back.
     */
    private void savePlaylistState()
    {
        int listIndex = 0;
        if (layoutManager != null) {
            listIndex = layoutManager.findFirstCompletelyVisibleItemPosition();
            if (listIndex == RecyclerView.NO_POSITION) {
                listIndex = 0;
            }
            SharedPreferences settings = getPreferences(MODE_PRIVATE);
            if (settings != null) {
                SharedPreferences.Editor editor = settings.edit();
                if (editor != null) {
                    editor.putInt("listIndex", listIndex);
                    if (playlist != null) {
                        editor.putString("playerState", playlist.playbackState.name());
                        editor.putInt("currentTrack", playlist.getCurrentIndex());
                    }
                    editor.commit();
                }
            }
        }
    }

    /**
     * Null or empty feedback shows nothing.
     */
    private void showToast(String feedback)
    {
        if (feedback != null && feedback.length() > 0) {
            if (toast == null) {
                toast = Toast.makeText(this, "", Toast.LENGTH_SHORT);
            }

            if (toast != null) {
                toast.setText(feedback);
                toast.show();
            }
        }
    }

    /**
     * Does nothing until the current time view has been looked up, because that view is what the
     * blink runnable toggles.
     */
    private void stopBlinking()
    {
        if (blinkHelper != null && currentTimeView != null) {
            blinkHelper.stop();
            // Keep the current time visible
            currentTimeView.setVisibility(View.VISIBLE);
        }
    }

    /**
     * A color of -1 takes the text color of the toolbar theme as the active color; any other value
     * is used as given. The inactive color is derived from the active one through the toolbar
     * theme, and the tints are then applied to every control.
     */
    private void applyThemeColors(int color)
    {
        // -1 means: derive the active color from the toolbar theme
        if (color == -1) {
            int attr = ThemeUtils.getThemeResId(this, R.attr.toolbar_theme);
            if (attr != 0) {
                Context style = ThemeUtils.getThemedContext(this, attr);
                color = activeColor = ThemeUtils.getTextColor(style);
            }
        } else {
            activeColor = color;
        }
        // Without a toolbar theme the inactive color stays equal to the active color.
        inactiveColor = activeColor;

        // Tint for the inactive indicators
        int attr = ThemeUtils.getThemeResId(this, R.attr.toolbar_theme);
        if (attr != 0) {
            Context style = ThemeUtils.getThemedContext(this, attr);
            inactiveColor = ThemeUtils.getInactiveColor(style, activeColor);
        }

        ImageView playButton = (ImageView) findViewById(R.id.play);
        if (playButton != null) {
            playButton.setColorFilter(activeColor, PorterDuff.Mode.SRC_IN);
        }
        ImageView pauseButton = (ImageView) findViewById(R.id.pause);
        if (pauseButton != null) {
            pauseButton.setColorFilter(activeColor, PorterDuff.Mode.SRC_IN);
        }
        TextView title = (TextView) findViewById(R.id.track_title);
        if (title != null) {
            title.setTextColor(activeColor);
        }

        TextView time = (TextView) findViewById(R.id.time_current);
        if (time != null) {
            time.setTextColor(activeColor);
        }
        ImageView previousButton = (ImageView) findViewById(R.id.prev);
        if (previousButton != null) {
            previousButton.setColorFilter(activeColor, PorterDuff.Mode.SRC_IN);
        }
        ImageView nextButton = (ImageView) findViewById(R.id.next);
        if (nextButton != null) {
            nextButton.setColorFilter(activeColor, PorterDuff.Mode.SRC_IN);
        }

        ImageView shuffle = (ImageView) findViewById(R.id.indicator_shuffle);
        if (shuffle != null) {
            shuffle.setColorFilter(inactiveColor, PorterDuff.Mode.SRC_IN);
        }
        ImageView repeat = (ImageView) findViewById(R.id.indicator_repeat);
        if (repeat != null) {
            repeat.setColorFilter(inactiveColor, PorterDuff.Mode.SRC_IN);
        }
        TextView total = (TextView) findViewById(R.id.time_total);
        if (total != null) {
            total.setTextColor(activeColor);
        }
    }

    /**
     * Marks the index current, reads the item through the adapter, and needs both an item and a
     * service. The service gets this playlist and a play intent with TRACK_INDEX. If the service
     * is not bound yet, the same intent is used to bind and the seek bar is set up on connection
     * instead.
     */
    private void playTrackAt(int index)
    {
        if (playlist != null) {
            playlist.setCurrentIndex(index);
        }
        PlaylistAdapter adapter = (PlaylistAdapter) recyclerView.getAdapter();
        AudioItem item = adapter != null? (AudioItem) adapter.getItem(index): null;
        if (item != null && audioService != null) {
            // The audio service will play the selected item
            audioService.setPlaylist(playlist);
            audioService.startPosition = 0;
            audioService.setAutoPlay(false);
            Intent playIntent = new Intent(audioService.getPlayAction(), null, this, audioService.getClass());
            playIntent.putExtra("com.bribera.laguindia.populer.extra.TRACK_INDEX", index);
            startService(playIntent);

            // Reconstruct the status text
            titleView = null;

            if (!serviceBound) {
                bindRequested = true;
                bindService(playIntent, playerConnection, Context.BIND_AUTO_CREATE);
                return;
            }
            setupSeekBar();
        }
    }

    /**
     * May be called from a task listener, so the pending state is cleared at once and the dialog
     * work is posted to the UI thread. The wait dialog is removed, the fields are filled, and
     * dialog 2 is shown.
     */
    void showTrackInfo(final AudioItem item, final TrackInfo trackInfo)
    {
        pendingTask = null;
        pendingItem = null;

        if (uiHandler == null) {
            return;
        }
        uiHandler.post(new Runnable()
        {
            @Override
            public void run()
            {
                removeDialog(3);
                // With no info, only the item title is shown. Otherwise the song title follows the
                // item title after two line separators, and the status lines are joined one per
                // line; a non-zero streamStatus reads as online.
                if (trackInfo == null || trackInfo == TrackInfo.empty()) {
                    trackInfoTitle = item.title;
                    trackInfoShoutcast = "";
                } else {
                    String newline = System.getProperty("line.separator");
                    // Append the stream description to the track title
                    if (trackInfo.getSongTitle().length() > 0) {
                        trackInfoTitle = item.title + newline + newline + trackInfo.getSongTitle();
                    } else {
                        trackInfoTitle = item.title;
                    }
                    String status = getString(trackInfo.streamStatus != 0? R.string.metadata_status_online: R.string.metadata_status_offline);
                    String currentListeners = getString(R.string.metadata_current_listeners, Integer.valueOf(trackInfo.currentListeners), Integer.valueOf(trackInfo.uniqueListeners));
                    String peakListeners = getString(R.string.metadata_peak_listeners, Integer.valueOf(trackInfo.peakListeners));
                    String maxListeners = getString(R.string.metadata_max_listeners, Integer.valueOf(trackInfo.maxListeners));
                    String bitrate = getString(R.string.metadata_bitrate, Integer.valueOf(trackInfo.bitrate));
                    trackInfoShoutcast = status + newline + currentListeners + newline + peakListeners + newline + maxListeners + newline + bitrate;
                }
                // Artist, album and year are blanked so onPrepareDialog hides those rows.
                trackInfoArtist = "";
                trackInfoAlbum = "";
                trackInfoYear = "";
                trackInfoDescription = item.description;
                trackInfoScrollY = 0;
                showingTrackInfo = true;
                showDialog(2);
                isNewBadHtml(item.uri);
            }
        });
    }

    /**
     * True for any non-null URL other than lastBadHtml; a null URL gives false, and the caller
     * shows empty info.
     */
    private boolean isNewBadHtml(String url)
    {
        return url != null && !url.equals(lastBadHtml);
    }

    /**
     * The share item is forced to show as an action with its icon when sharing is enabled. The
     * refresh item is kept, and remembered for the animation, only when needRefresh is set, and a
     * pending animation starts once it exists.
     */
    @Override
    public boolean onCreateOptionsMenu(Menu menu)
    {
        MenuInflater inflater = getMenuInflater();
        inflater.inflate(R.menu.audio_list_options_menu, menu);

        if (shareMenuEnabled) {
            MenuItem shareMenuItem = menu.findItem(R.id.share);
            if (shareMenuItem != null) {
                shareMenuItem.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);
                if (shareMenuItem != null) {
                    shareMenuItem.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);
                    shareMenuItem.setIcon(R.drawable.ic_share_black_24dp);
                }
            }
        } else {
            // Remove the share option from the menu
            menu.removeItem(R.id.share);
        }

        if (needRefresh) {
            refreshItem = menu.findItem(R.id.refresh);
            if (startProgressPending) {
                startRefreshAnimation();
            }
        } else {
            refreshItem = null;
            // Remove the refresh option from the menu
            menu.removeItem(R.id.refresh);
        }

        return super.onCreateOptionsMenu(inflater, menu, false);
    }

    /**
     * Called whenever an option item is selected.
     *
     * @param item
     * @return true if the selection was consumed
     */
    @Override
    public boolean onOptionsItemSelected(MenuItem item)
    {
        // Repeat choices take effect only with a playlist. Shuffle choices leave handled false, so
        // the base class also sees them and its answer is returned.
        boolean handled = false;
        switch (item.getItemId()) {
            case R.id.repeat_mode_off:
                if (playlist != null) {
                    setRepeatMode(Playlist.RepeatMode.OFF, null);
                    handled = true;
                }
                break;

            case R.id.repeat_mode_single:
                if (playlist != null) {
                    setRepeatMode(Playlist.RepeatMode.ONE_TRACK, null);
                    handled = true;
                }
                break;

            case R.id.repeat_mode_all:
                if (playlist != null) {
                    setRepeatMode(Playlist.RepeatMode.ALL_TRACKS, null);
                    handled = true;
                }
                break;

            case R.id.shuffle_mode_on:
                setShuffleMode(Playlist.ShuffleMode.SHUFFLE, null);
                handled = false;
                break;

            case R.id.shuffle_mode_off:
                setShuffleMode(Playlist.ShuffleMode.SEQUENTIAL, null);
                handled = false;
                break;

            case R.id.goto_current_track:
                handled = true;
                // Scroll to the playing track; without one, say so
                if (isPlayingThisPlaylist() && !audioService.isStopped() && playlist.getCurrentIndex() != -1) {
                    layoutManager.scrollToPositionWithOffset(playlist.getCurrentIndex(), 0);
                } else {
                    Toast.makeText(this, R.string.no_current_track, Toast.LENGTH_LONG).show();
                }
                break;

            case R.id.stop:
                // Stop the audio service
                if (audioService != null) {
                    Intent stopIntent = new Intent(audioService.getStopAction(), null, this, audioService.getClass());
                    startService(stopIntent);
                }
                handled = true;
                break;

            case R.id.refresh:
                // Expand the playlist again
                savePlaylistState();
                expandPlaylist();
                getEventName();
                getActivityTitleForAnalytics();
                handled = true;
                break;

            // A prepared service supplies the share text: its now-playing text, unless that is
            // no_track, plus the URI of a web-link item. Without one, the playlist's current item
            // is described. If both give nothing, the app name is shared.
            case R.id.share:
            {
                String msg = "";
                if (audioService != null && audioService.isPrepared()) {
                    String title = audioService.getNowPlayingText();
                    if (title != null && title.length() > 0 && !title.equals(getString(R.string.no_track))) {
                        msg = getString(R.string.listening_to, title);
                    }
                    AudioItem currentItem = audioService.getCurrentItem();
                    if (currentItem != null && currentItem.isWebLink()) {
                        if (msg.length() > 0) {
                            msg += " ";
                        }
                        msg += currentItem.uri;
                    }
                } else if (playlist != null && playlist.getCurrentIndex() != -1) {
                    msg = buildNowPlayingText(playlist.getCurrentItem());
                }

                if (msg.length() == 0) {
                    msg = getString(R.string.listening_to, AppInfo.getAppName(this, appNameId));
                }

                Intent intent = new Intent(Intent.ACTION_SEND);
                intent.setType("text/plain");
                intent.putExtra(Intent.EXTRA_TEXT, msg);
                startActivity(intent);
                handled = true;
                break;
            }
        }

        if (!handled) {
            return super.onOptionsItemSelected(item);
        }
        return true;
    }

    @Override
    public Object onRetainCustomNonConfigurationInstance()
    {
        configChanging = true;
        return super.onRetainCustomNonConfigurationInstance();
    }

    /**
     * Checks the radio items that match the stored modes; a mode outside ALL_TRACKS and ONE_TRACK
     * checks the off item.
     */
    @Override
    public boolean onPrepareOptionsMenu(Menu menu)
    {
        MenuItem item = menu.findItem(R.id.shuffle_mode);
        if (item != null) {
            SubMenu submenu = item.getSubMenu();
            if (submenu != null) {
                // Set the menu to display which shuffle mode is active
                Playlist.ShuffleMode mode = getShuffleMode();
                int id = mode == Playlist.ShuffleMode.SEQUENTIAL? R.id.shuffle_mode_off: R.id.shuffle_mode_on;
                MenuItem radioItem = submenu.findItem(id);
                if (radioItem != null) {
                    radioItem.setChecked(true);
                }
            }
        }

        item = menu.findItem(R.id.repeat_mode);
        if (item != null) {
            SubMenu submenu = item.getSubMenu();
            if (submenu != null) {
                // Set the menu to display which repeat mode is active
                Playlist.RepeatMode mode = getRepeatMode();
                int id = R.id.repeat_mode_off;
                switch (mode) {
                    case ALL_TRACKS:
                        id = R.id.repeat_mode_all;
                        break;

                    case ONE_TRACK:
                        id = R.id.repeat_mode_single;
                        break;

                    default:
                        break;
                }
                MenuItem radioItem = submenu.findItem(id);
                if (radioItem != null) {
                    radioItem.setChecked(true);
                }
            }
        }

        return super.onPrepareOptionsMenu(menu);
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data)
    {
        switch (requestCode) {
            // 50 is the request code used when opening the write-settings screen. If the
            // permission is now granted, the remembered request continues to the storage
            // permission step; otherwise it is dropped.
            case 50:
                // Returned from the write settings screen
                if (canWriteSettings()) {
                    if (pendingPermissionRequest != -1 && pendingItemIndex != -1) {
                        requestRingtonePermission(pendingPermissionRequest, pendingItemIndex);
                    }
                } else {
                    // Reset the pending request data
                    pendingPermissionRequest = -1;
                    pendingItemIndex = -1;
                }
                break;
        }
        super.onActivityResult(requestCode, resultCode, data);
    }

    /**
     * Remembers the request and index, then checks storage write access. If access is granted, the
     * sound is set at once and the pending data is reset. If not, a rationale dialog may come
     * first, and the system request uses the same code (1, 2 or 3) so onRequestPermissionsResult
     * can map it back.
     */
    private void requestRingtonePermission(int request, int index)
    {
        pendingPermissionRequest = request;
        pendingItemIndex = index;
        boolean hasPermission = ContextCompat.checkSelfPermission(this, Manifest.permission.WRITE_EXTERNAL_STORAGE) == PackageManager.PERMISSION_GRANTED;
        if (!hasPermission) {
            boolean shouldShow = ActivityCompat.shouldShowRequestPermissionRationale(this, Manifest.permission.WRITE_EXTERNAL_STORAGE);
            if (shouldShow) {
                showConfirmDialog(getString(R.string.file_save_permission_request), new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialogInterface, int i) {
                        switch (i) {
                            case DialogInterface.BUTTON_POSITIVE:
                                // Show the permission dialog to grant write access for external storage
                                ActivityCompat.requestPermissions(Audio433921.this,
                                        new String[] { Manifest.permission.WRITE_EXTERNAL_STORAGE },
                                        pendingPermissionRequest);
                                break;

                            case DialogInterface.BUTTON_NEGATIVE:
                            default:
                                // Reset the pending request data
                                pendingPermissionRequest = -1;
                                pendingItemIndex = -1;
                                break;
                        }
                    }
                }, new DialogInterface.OnCancelListener() {
                    @Override
                    public void onCancel(DialogInterface dialogInterface) {
                        // Reset the pending request data
                        pendingPermissionRequest = -1;
                        pendingItemIndex = -1;
                    }
                });
            } else {
                // Show the permission dialog to grant write access for external storage
                ActivityCompat.requestPermissions(this,
                        new String[] { Manifest.permission.WRITE_EXTERNAL_STORAGE },
                        request);
            }
        } else {
            // Directly try to set the tone
            switch (request) {
                case 1:
                    setAsSound(pendingItemIndex, RingtoneManager.TYPE_RINGTONE);
                    break;

                case 2:
                    setAsSound(pendingItemIndex, RingtoneManager.TYPE_NOTIFICATION);
                    break;

                case 3:
                    setAsSound(pendingItemIndex, RingtoneManager.TYPE_ALARM);
                    break;
            }

            // Reset the pending request data
            pendingPermissionRequest = -1;
            pendingItemIndex = -1;
        }
    }

    /**
     * Remembers the request and index, then offers to open the system screen for modifying
     * settings; the result comes back to onActivityResult with request code 50.
     */
    private void requestWriteSettingsPermission(int request, int index)
    {
        pendingPermissionRequest = request;
        pendingItemIndex = index;
        showConfirmDialog(getString(R.string.write_settings_permission_request), new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialogInterface, int i) {
                switch (i) {
                    case DialogInterface.BUTTON_POSITIVE:
                        // Show the Settings screen so the user can grant write settings access
                        Intent intent = new Intent("android.settings.action.MANAGE_WRITE_SETTINGS");
                        intent.setData(Uri.parse("package:com.bribera.laguindia.populer"));
                        Audio433921.this.startActivityForResult(intent, 50);
                        break;

                    case DialogInterface.BUTTON_NEGATIVE:
                    default:
                        // Reset the pending request data
                        pendingPermissionRequest = -1;
                        pendingItemIndex = -1;
                        break;
                }
            }
        }, new DialogInterface.OnCancelListener() {
            @Override
            public void onCancel(DialogInterface dialogInterface) {
                // Reset the pending request data
                pendingPermissionRequest = -1;
                pendingItemIndex = -1;
            }
        });
    }

    /**
     * Codes 1, 2 and 3 set a ringtone, notification sound and alarm sound for the remembered index
     * when the first result is granted. A cancelled request has empty arrays and sets nothing. The
     * pending data is reset after every code, including ones passed to the base class.
     */
    @Override
    public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults)
    {
        switch (requestCode) {
            case 1:
                // If request is cancelled, the result arrays are empty.
                if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                    setAsSound(pendingItemIndex, RingtoneManager.TYPE_RINGTONE);
                }
                break;

            case 2:
                // If request is cancelled, the result arrays are empty.
                if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                    setAsSound(pendingItemIndex, RingtoneManager.TYPE_NOTIFICATION);
                }
                break;

            case 3:
                // If request is cancelled, the result arrays are empty.
                if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                    setAsSound(pendingItemIndex, RingtoneManager.TYPE_ALARM);
                }
                break;

            default:
                super.onRequestPermissionsResult(requestCode, permissions, grantResults);
                break;
        }
        // Reset the pending request data
        pendingPermissionRequest = -1;
        pendingItemIndex = -1;
    }

    /**
     * Both buttons share one listener, which tells them apart by the button constant it receives.
     */
    private void showConfirmDialog(String message,
                                   DialogInterface.OnClickListener onClickListener,
                                   DialogInterface.OnCancelListener onCancelListener)
    {
        android.support.v7.app.AlertDialog.Builder builder = new android.support.v7.app.AlertDialog.Builder(this)
                .setMessage(message)
                .setPositiveButton(android.R.string.ok, onClickListener)
                .setNegativeButton(android.R.string.cancel, onClickListener)
                .setOnCancelListener(onCancelListener);
        android.support.v7.app.AlertDialog dialog = builder.create();
        dialog.show();
    }

    /**
     *
     * @return event name for analytics
     */
    private static String getEventName()
    {
        String eventType = "Audio";

        eventType = eventType.toLowerCase();
        String eventName = eventType + "_event";
        return eventName;
    }

    /**
     * Only file-backed playlists act here: an EXPANDED status expands again, and a SAVED status
     * reloads the file with a one-day limit of 86,400,000 ms.
     */
    @Override
    protected void onRestart()
    {
        super.onRestart();
        if (playlistExpandable) {
            AdLoader.resume();
            PlaylistStatus status = Audio433921_PlaylistManager.readStatus(this);
            if (status == PlaylistStatus.EXPANDED) {
                expandPlaylist();
                return;
            }
            if (status == PlaylistStatus.SAVED) {
                loadPlaylistWithMaxAge(86400000L);
            }
        }
    }

    /**
     * Saves the playlist file unless the manager is busy saving or expanding, cancels the cache
     * sync, unbinds both services, unregisters the receivers and stops the refresh animation.
     */
    @Override
    protected void onStop()
    {
        super.onStop();

        // Only need to save list if expanded it from file and updated it
        if (playlistExpandable && !(Audio433921_PlaylistManager.isSavingOrExpanding(this))) {
            savePlaylistToFile();
        }

        // Cancel any pending requests
        if (infoTask != null) {
            infoTask.cancel(true);
            infoTask = null;
        }

        // Unbind from the service
        if (serviceBound || bindRequested) {
            unbindService(playerConnection);
            serviceBound = false;
            bindRequested = false;
        }
        if (cacheBound) {
            unbindService(cacheConnection);
            cacheBound = false;
        }

        // Unregister for broadcasts
        if (audioServiceReceiver != null) {
            broadcastManager.unregisterReceiver(audioServiceReceiver);
            audioServiceReceiver = null;
        }
        if (ringtoneReceiver != null) {
            broadcastManager.unregisterReceiver(ringtoneReceiver);
            ringtoneReceiver = null;
        }
        if (playlistReceiver != null) {
            broadcastManager.unregisterReceiver(playlistReceiver);
            playlistReceiver = null;
        }

        // Remove these UI element references
        titleView = null;
        seekBar = null;

        stopRefreshAnimation();
    }

    /**
     * Binds the audio and cache services and registers receivers for player, ringtone and
     * playlist-manager broadcasts, each only if not already done. The controls are then updated
     * from whatever service reference is held; on first start it is null, so they show no track
     * until onServiceConnected runs setupSeekBar again.
     */
    @Override
    protected void onStart()
    {
        super.onStart();

        // Preferred audio player
        streamType = PodcastPreferences.getPlayerType(this);

        if (!serviceBound && !bindRequested) {
            // Bind to the audio service
            bindRequested = true;
            Intent bindIntent = new Intent("com.bribera.laguindia.populer.audio.action.START", null, this, AudioService.class);
            bindIntent.putExtra("com.bribera.laguindia.populer.extra.PLAYER_TYPE", 0);
            bindService(bindIntent, playerConnection, Context.BIND_AUTO_CREATE);
        }

        // Bind to the cache service as well
        if (!cacheBound) {
            Intent cacheIntent = new Intent("com.bribera.laguindia.populer.AudioCache.action.START", null, this, AudioCacheService.class);
            cacheBound = bindService(cacheIntent, cacheConnection, Context.BIND_AUTO_CREATE);
        }

        // Listen for broadcasts of the audio player service so
        // that the UI can update accordingly
        if (audioServiceReceiver == null) {
            IntentFilter filter = new IntentFilter("com.bribera.laguindia.populer.broadcast.STATE_CHANGED");
            filter.addAction("com.bribera.laguindia.populer.broadcast.NOW_PLAYING_TEXT_CHANGED");
            filter.addAction("com.bribera.laguindia.populer.broadcast.POSITION_CHANGED");
            filter.addAction("com.bribera.laguindia.populer.broadcast.TRACK_CHANGED");
            filter.addAction("com.bribera.laguindia.populer.broadcast.ERROR");
            // Filters that include CATEGORY_DEFAULT are used for all three receivers.
            filter.addCategory(Intent.CATEGORY_DEFAULT);
            audioServiceReceiver = new AudioServiceReceiver();
            if (audioServiceReceiver != null) {
                broadcastManager.registerReceiver(audioServiceReceiver, filter);
            }
        }

        // Listen for ringtone setting results
        if (ringtoneReceiver == null) {
            IntentFilter filter = new IntentFilter("com.bribera.laguindia.populer.SetRingtoneService.RINGTONE_SET");
            filter.addAction("com.bribera.laguindia.populer.SetRingtoneService.ERROR");
            filter.addCategory(Intent.CATEGORY_DEFAULT);
            ringtoneReceiver = new SetRingtoneReceiver();
            if (ringtoneReceiver != null) {
                broadcastManager.registerReceiver(ringtoneReceiver, filter);
            }
        }

        // Listen for playlist loaded/saved/expanded events
        if (playlistReceiver == null) {
            IntentFilter filter = new IntentFilter("com.bribera.laguindia.populer.Audio433921.PlaylistManager.broadcast.PLAYLIST_LOADED");
            filter.addAction("com.bribera.laguindia.populer.Audio433921.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED");
            filter.addAction("com.bribera.laguindia.populer.Audio433921.PlaylistManager.broadcast.PLAYLIST_SAVED");
            filter.addAction("com.bribera.laguindia.populer.Audio433921.PlaylistManager.broadcast.PLAYLIST_EXPANDED");
            filter.addAction("com.bribera.laguindia.populer.Audio433921.PlaylistManager.broadcast.ERROR");
            filter.addCategory(Intent.CATEGORY_DEFAULT);
            playlistReceiver = new PlaylistManagerReceiver();
            if (playlistReceiver != null) {
                broadcastManager.registerReceiver(playlistReceiver, filter);
            }
        }

        // Update the UI elements
        setupSeekBar();
    }

    /**
     * A swatch of -1 leaves the controls' background alone; the text color is still applied, and
     * -1 there means the toolbar theme decides.
     */
    @Override
    protected void onToolbarSwatchReady(int swatchColor, int textColor)
    {
        if (swatchColor != -1) {
            toolbarColor = swatchColor;
            LinearLayout controls = (LinearLayout) findViewById(R.id.music_controls);
            if (controls != null) {
                controls.setBackgroundColor(toolbarColor);
            }
        }
        applyThemeColors(textColor);
    }

    /**
     * Play hands this playlist to the service and starts at the playlist's current index, or 0
     * without a playlist. Prev and next go to the service when it plays this playlist; otherwise
     * only the local current index moves and the list is redrawn.
     */
    @Override
    public void onClick(View view)
    {
        if (view != null) {
            int viewId = view.getId();

            if (viewId == R.id.play) {
                if (audioService != null) {
                    audioService.setPlaylist(playlist);
                    audioService.startPosition = 0;
                    Intent playIntent = new Intent(audioService.getPlayAction(), null, this, audioService.getClass());
                    playIntent.putExtra("com.bribera.laguindia.populer.extra.TRACK_INDEX",
                                        playlist != null? playlist.getCurrentIndex(): 0);
                    playIntent.putExtra("com.bribera.laguindia.populer.extra.PLAYER_TYPE", 0);
                    startService(playIntent);

                    getEventName();
                    getActivityTitleForAnalytics();
                }

            } else if (viewId == R.id.pause) {
                if (audioService != null) {
                    Intent pauseIntent = new Intent(audioService.getPauseAction(), null, this, audioService.getClass());
                    startService(pauseIntent);
                }
            } else if (viewId == R.id.stop) {
                if (audioService != null) {
                    Intent stopIntent = new Intent(audioService.getStopAction(),
                                                   null, this, audioService.getClass());
                    startService(stopIntent);
                }
            } else if (viewId == R.id.prev) {
                if (isPlayingThisPlaylist()) {
                    Intent prevIntent = new Intent(audioService.getPreviousAction(),
                                                   null, this, audioService.getClass());
                    startService(prevIntent);
                } else if (playlist != null) {
                    playlist.previous();
                    RecyclerView.Adapter adapter = recyclerView.getAdapter();
                    if (adapter != null) {
                        adapter.notifyDataSetChanged();
                    }
                } else {
                    Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
                }
            } else if (viewId == R.id.next) {
                if (isPlayingThisPlaylist()) {
                    Intent nextIntent = new Intent(audioService.getNextAction(),
                                                   null, this, audioService.getClass());
                    startService(nextIntent);
                } else if (playlist != null) {
                    playlist.advance(Playlist.AdvanceReason.MANUAL);
                    RecyclerView.Adapter adapter = recyclerView.getAdapter();
                    if (adapter != null) {
                        adapter.notifyDataSetChanged();
                    }
                } else {
                    Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
                }
            } else if (viewId == R.id.indicator_shuffle) {
                Playlist.ShuffleMode mode = getShuffleMode();
                if (mode == Playlist.ShuffleMode.SEQUENTIAL) {
                    // Current state was OFF, so turn it ON
                    setShuffleMode(Playlist.ShuffleMode.SHUFFLE, getString(R.string.audio_shuffle_is_on));
                } else {
                    // Current state was ON, so turn it OFF
                    setShuffleMode(Playlist.ShuffleMode.SEQUENTIAL, getString(R.string.audio_shuffle_is_off));
                }
            } else if (viewId == R.id.indicator_repeat) {
                // Cycle to the next repeat mode
                Playlist.RepeatMode mode = getRepeatMode();
                switch (mode) {
                    case OFF:
                        String feedback = getString(R.string.repeating_current_song);
                        setRepeatMode(Playlist.RepeatMode.ONE_TRACK, feedback);
                        break;

                    case ONE_TRACK:
                        feedback = getString(R.string.repeating_all_songs);
                        setRepeatMode(Playlist.RepeatMode.ALL_TRACKS, feedback);
                        break;

                    case ALL_TRACKS:
                        feedback = getString(R.string.repeat_is_off);
                        setRepeatMode(Playlist.RepeatMode.OFF, feedback);
                        break;
                }
            }
        }
    }

    /**
     * Registered in onStart for the RINGTONE_SET and ERROR broadcasts of SetRingtoneService.
     */
    public class SetRingtoneReceiver extends BroadcastReceiver
    {
        @Override
        public void onReceive(Context context, Intent intent)
        {
            final String action = intent.getAction();
            if (!"com.bribera.laguindia.populer.SetRingtoneService.RINGTONE_SET".equals(action)) {
                "com.bribera.laguindia.populer.SetRingtoneService.ERROR".equals(action);
            }
        }
    }

    /**
     * Updates the controls from player broadcasts. Every broadcast is ignored while the service is
     * not on this activity's playlist.
     */
    public class AudioServiceReceiver extends BroadcastReceiver
    {

        @Override
        public void onReceive(Context context, Intent intent)
        {
            final String action = intent.getAction();
            if (!isPlayingThisPlaylist()) {
                // The broadcast is not about this playlist
                return;
            }
            if ("com.bribera.laguindia.populer.broadcast.STATE_CHANGED".equals(action)) {
                String stateText = intent.getStringExtra("com.bribera.laguindia.populer.extra.STATE");
                intent.getIntExtra("com.bribera.laguindia.populer.extra.PLAYER_TYPE", 0);
                // The STATE extra is converted with valueOf, so it must hold a PlaybackState
                // constant name.
                AudioService.PlaybackState state = AudioService.PlaybackState.valueOf(stateText);
                switch (state) {
                    // Playing runs the full setup, which also restarts the one-second progress
                    // updates.
                    case Playing:
                        setupSeekBar();
                        updatePlayPauseButtons(true);
                        stopBlinking();
                        break;

                    // Preparing already shows the pause button and resets the time, so the user
                    // can pause before sound starts.
                    case Preparing:
                        if (audioService != null) {
                            setTrackTitleText(audioService.getNowPlayingText());
                        }
                        updatePlayPauseButtons(true);
                        stopBlinking();
                        if (seekBar != null) {
                            seekBar.setProgress(0);
                        }
                        setCurrentTimeText("0:00");
                        break;

                    // Paused starts the blinking current-time label.
                    case Paused:
                        updatePlayPauseButtons(false);
                        if (blinkHelper != null) {
                            blinkHelper.start();
                        }
                        break;

                    case Stopped:
                        // The seek bar may have been cleared in onStop, so it is looked up again
                        // before being reset.
                        if (seekBar == null) {
                            seekBar = (SeekBar) findViewById(R.id.seekbar);
                        }
                        if (seekBar != null) {
                            seekBar.setProgress(0);
                        }
                        setCurrentTimeText("0:00");
                        updatePlayPauseButtons(false);
                        stopBlinking();
                        // The title is blanked unless it already shows the no-track text.
                        if (statusText != null && !statusText.equals(getString(R.string.no_track))) {
                            setTrackTitleText("");
                        }
                        break;

                    default:
                        break;
                }

                // Rows show per-item play state, so the list is redrawn after every state change.
                RecyclerView.Adapter adapter = recyclerView.getAdapter();
                if (adapter != null) {
                    adapter.notifyDataSetChanged();
                }

            } else if ("com.bribera.laguindia.populer.broadcast.POSITION_CHANGED".equals(action)) {
                if (seekBar != null) {
                    int seekPos = intent.getIntExtra("com.bribera.laguindia.populer.extra.SEEK_POSITION", 0);
                    seekBar.setProgress(seekPos);
                    String timeText = TimeFormatter.format(seekPos);
                    setCurrentTimeText(timeText);
                }

            } else if ("com.bribera.laguindia.populer.broadcast.NOW_PLAYING_TEXT_CHANGED".equals(action)) {
                String nowPlayingText = intent.getStringExtra("com.bribera.laguindia.populer.extra.NOW_PLAYING_TEXT");
                // Empty text becomes the no-track string. New text that arrives while the service
                // is stopped and a title is already shown is blanked instead, as in the Stopped
                // case above.
                if (nowPlayingText == null || nowPlayingText.length() == 0) {
                    nowPlayingText = getString(R.string.no_track);
                } else if (audioService != null && audioService.getPlaybackState() == AudioService.PlaybackState.Stopped && statusText != null && !statusText.equals(getString(R.string.no_track))) {
                    nowPlayingText = "";
                }
                setTrackTitleText(nowPlayingText);

            } else if ("com.bribera.laguindia.populer.broadcast.TRACK_CHANGED".equals(action)) {
                // Nothing to do

            } else if ("com.bribera.laguindia.populer.broadcast.ERROR".equals(action)) {
                // Player errors are shown in the title line.
                String message = intent.getStringExtra("com.bribera.laguindia.populer.extra.ERROR_MESSAGE");
                if (message != null) {
                    setTrackTitleText(message);
                }
            }
        }
    }

    public class AudioCacheServiceReceiver extends BroadcastReceiver
    {
        @Override
        public void onReceive(Context context, Intent intent)
        {
        }
    }

    /**
     * Applies the manager's results: a loaded or expanded playlist replaces the activity's
     * playlist with the stored modes. NOT_LOADED starts an expansion, and an expand error stops
     * the refresh animation.
     */
    public class PlaylistManagerReceiver extends BroadcastReceiver
    {
        @Override
        public void onReceive(Context context, Intent intent)
        {
            final String action = intent.getAction();
            if ("com.bribera.laguindia.populer.Audio433921.PlaylistManager.broadcast.PLAYLIST_LOADED".equals(action)) {
                // Worked out before the playlist field is replaced: true when the service has no
                // playlist or holds the same one as the old field.
                boolean playing = audioService != null && (audioService.getPlaylist() == null || audioService.getPlaylist().isSamePlaylist(playlist));
                Playlist.RepeatMode repeat = getRepeatMode();
                Playlist.ShuffleMode shuffle = getShuffleMode();
                Playlist loaded = Audio433921_PlaylistManager.getCurrentPlaylist();
                if (loaded != null) {
                    playlist = loaded;
                    playlist.repeatMode = repeat;
                    playlist.shuffleMode = shuffle;

                    // The service's current position is carried into the new list before the list
                    // is redrawn.
                    syncServicePlaylist(playlist);
                    refreshList();
                    updateShuffleIcon(getShuffleMode());
                    updateRepeatIcon(getRepeatMode());

                    // A loaded list is written back to the file through the manager.
                    savePlaylistToFile();

                    // Hand the new copy to the service if it is playing this list
                    if (playing) {
                        audioService.setPlaylist(playlist);
                        audioService.startPosition = 0;
                    }
                    setupSeekBar();

                    // A paused service on this playlist makes the time label blink again after the
                    // reload.
                    if (audioService != null && isPlayingThisPlaylist() && audioService.getPlaybackState() == AudioService.PlaybackState.Paused) {
                        if (blinkHelper != null) {
                            blinkHelper.start();
                        }
                    }
                }
            } else if ("com.bribera.laguindia.populer.Audio433921.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED".equals(action)) {
                expandPlaylist();
            } else if ("com.bribera.laguindia.populer.Audio433921.PlaylistManager.broadcast.PLAYLIST_EXPANDED".equals(action)) {
                // Same steps as the loaded case without the save, since the expand intent asked
                // the manager to save after expanding; the refresh animation stops whether or not
                // a playlist arrived.
                boolean playing = audioService != null && (audioService.getPlaylist() == null || audioService.getPlaylist().isSamePlaylist(playlist));
                Playlist.RepeatMode repeat = getRepeatMode();
                Playlist.ShuffleMode shuffle = getShuffleMode();
                Playlist expanded = Audio433921_PlaylistManager.getCurrentPlaylist();
                if (expanded != null) {
                    playlist = expanded;
                    playlist.repeatMode = repeat;
                    playlist.shuffleMode = shuffle;

                    syncServicePlaylist(playlist);
                    refreshList();
                    updateShuffleIcon(getShuffleMode());
                    updateRepeatIcon(getRepeatMode());

                    // Hand the new copy to the service if it is playing this list
                    if (playing) {
                        audioService.setPlaylist(playlist);
                        audioService.startPosition = 0;
                    }
                }

                // Cancel the expand animation
                stopRefreshAnimation();

            } else if ("com.bribera.laguindia.populer.Audio433921.PlaylistManager.broadcast.PLAYLIST_SAVED".equals(action)) {

            } else if ("com.bribera.laguindia.populer.Audio433921.PlaylistManager.broadcast.ERROR".equals(action)) {
                String status = intent.getStringExtra("com.bribera.laguindia.populer.PlaylistManager.extra.STATUS");
                if (status != null) {
                    // STATUS is converted with valueOf; only ERROR_EXPANDING has an effect,
                    // stopping the refresh animation.
                    switch (PlaylistStatus.valueOf(status)) {
                        case ERROR_SAVING:
                            break;

                        case ERROR_LOADING:
                            break;

                        case ERROR_EXPANDING:
                            stopRefreshAnimation();
                            break;

                        default:
                            break;
                    }
                }
            }
        }
    }

    /**
     * Hands newPlaylist to the service while keeping the service's track current. With a service
     * playlist that is a different object but the same logical playlist, the index comes from the
     * service list when its item is the service's current item. Otherwise the current item is
     * searched in the new list, first as an item, then by URI. A different logical playlist
     * returns without any handover.
     */
    private void syncServicePlaylist(Playlist newPlaylist)
    {
        if (audioService != null && newPlaylist != null) {
            Playlist servicePlaylist = audioService.getPlaylist();
            if (servicePlaylist != null) {
                Playlist.prepare();
                // Callers pass the playlist field itself, so this compares the service's list
                // against the new list.
                if (!servicePlaylist.equals((Object) playlist)) {
                    if (!servicePlaylist.isSamePlaylist(newPlaylist)) {
                        return;
                    }
                    // Keep the track the service is on as the current one
                    int index = servicePlaylist.getCurrentIndex();
                    // Example: the service list says index 3, but the service is playing item X,
                    // which is at index 5 in the new list; the search finds 5 and makes it current
                    // there.
                    if (index == -1 || !AudioItem.areSame(servicePlaylist.getItem(index), audioService.getCurrentItem())) {
                        AudioItem current = audioService.getCurrentItem();
                        if (current != null) {
                            index = newPlaylist.indexOf(current);
                            if (index == -1) {
                                index = newPlaylist.indexOfUri(current.uri);
                            }
                        } else {
                            index = -1;
                        }
                    }
                    if (newPlaylist.isValidIndex(index)) {
                        newPlaylist.setCurrentIndex(index);
                    }
                }
                // The playback state is copied so rows draw the service's state.
                newPlaylist.playbackState = audioService.getPlaybackState();
            }
            audioService.setPlaylist(newPlaylist);
            audioService.startPosition = 0;
        }
    }

    /**
     * Creates the adapter on first use, with this activity as item click and context menu
     * listener, or gives the existing adapter the new playlist. It then restores the saved scroll
     * row. A scheduled auto-play runs only when the service is stopped, or paused on another
     * playlist; the flags are cleared either way.
     */
    private void refreshList()
    {
        if (recyclerView == null) {
            return;
        }
        if (recyclerView.getAdapter() == null) {
            recyclerView.setAdapter(new PlaylistAdapter(this, this, this, playlist,
                    R.layout.audio_list_row_audio433921));
        } else {
            PlaylistAdapter adapter = (PlaylistAdapter) recyclerView.getAdapter();
            if (adapter != null) {
                adapter.setPlaylist(playlist);
            }
        }
        // Restore the list position
        SharedPreferences settings = getPreferences(MODE_PRIVATE);
        if (settings != null) {
            int listIndex = settings.getInt("listIndex", 0);
            if (layoutManager != null) {
                layoutManager.scrollToPosition(listIndex);
            }
        }

        // Start playing a particular track if scheduled
        // If not, simply start the playlist at the beginning if autoplay scheduled
        if (playlist != null && audioService != null) {
            if (autoPlayTrack >= 0) {
                boolean samePlaylist = playlist.isSamePlaylist(audioService.getPlaylist());
                if (audioService.isStopped() || (audioService.isPaused() && !samePlaylist)) {
                    playTrackAt(autoPlayTrack);
                }
                autoPlayTrack = -1;
                autoPlayPending = false;
            } else if (autoPlayPending) {
                boolean samePlaylist = playlist.isSamePlaylist(audioService.getPlaylist());
                if (audioService.isStopped() || (audioService.isPaused() && !samePlaylist)) {
                    playTrackAt(0);
                }
                autoPlayPending = false;
            }
        }
    }

    /**
     * Negative positions are ignored.
     */
    @Override
    public void onItemClick(int position)
    {
        if (position < 0) {
            return;
        }
        playTrackAt(position);
        getEventName();
        getActivityTitleForAnalytics();
    }

    /**
     * The item id carries the row position and the group id the action (6 info, 1 ringtone, 2
     * notification, 3 alarm, 4 share), which is how onContextItemSelected decodes them. The
     * ringtone entry also needs telephony.
     */
    @Override
    public void onCreateItemContextMenu(ContextMenu menu, int position)
    {
        if (playlist != null && playlist.isValidIndex(position)) {
            AudioItem item = playlist.getItem(position);
            if (item != null) {
                menu.setHeaderTitle(item.title);
                menu.add(6, position, Menu.NONE,
                        R.string.audio_context_menu_track_info);
            } else {
                menu.setHeaderTitle(R.string.audio_context_menu_title);
            }

            // Only show ringtone option if the device has a phone
            if (ringtoneEnabled && hasTelephony()) {
                menu.add(1, position, Menu.NONE,
                        R.string.audio_context_menu_ringtone);
            }
            if (notificationEnabled) {
                menu.add(2, position, Menu.NONE,
                        R.string.audio_context_menu_notification_sound);
            }
            if (alarmEnabled) {
                menu.add(3, position, Menu.NONE,
                        R.string.audio_context_menu_alarm_sound);
            }
            if (shareEnabled) {
                menu.add(4, position, Menu.NONE,
                        R.string.audio_context_menu_share);
            }
        }
    }

    /**
     * An item id of -1 goes straight to the base class. Known groups return true after their
     * action; unknown groups go to the base class.
     */
    @Override
    public boolean onContextItemSelected(MenuItem item)
    {
        int index = item.getItemId();
        if (index != -1) {
            int groupId = item.getGroupId();
            // Only the pending item is set here; onPrepareDialog for dialog 3 starts the fetch.
            if (groupId == 6) {
                // Track info
                if (playlist != null) {
                    AudioItem selectedItem = playlist.getItem(index);
                    if (selectedItem != null) {
                        selectedItem.type.isLive();
                        pendingItem = selectedItem;
                        showDialog(3);
                    }
                }

            } else if (groupId == 1) {
                if (ringtoneEnabled) {
                    if (canWriteSettings()) {
                        requestRingtonePermission(1, index);
                    } else {
                        // Show a permission dialog for changing the System settings
                        requestWriteSettingsPermission(1, index);
                    }
                }

            } else if (groupId == 2) {
                if (notificationEnabled) {
                    if (canWriteSettings()) {
                        requestRingtonePermission(2, index);
                    } else {
                        // Show a permission dialog for changing the System settings
                        requestWriteSettingsPermission(2, index);
                    }
                }

            } else if (groupId == 3) {
                if (alarmEnabled) {
                    if (canWriteSettings()) {
                        requestRingtonePermission(3, index);
                    } else {
                        // Show a permission dialog for changing the System settings
                        requestWriteSettingsPermission(3, index);
                    }
                }

            } else if (groupId == 4) {
                if (shareEnabled) {
                    Intent intent = null;
                    if (playlist != null) {
                        AudioItem selectedItem = playlist.getItem(index);
                        if (selectedItem != null) {
                            // An empty description falls back to the app name, as in the share
                            // option.
                            String msg = buildNowPlayingText(selectedItem);
                            if (msg.length() == 0) {
                                msg = getString(R.string.listening_to, AppInfo.getAppName(this, appNameId));
                            }
                            intent = new Intent(Intent.ACTION_SEND);
                            intent.setType("text/plain");
                            intent.putExtra(Intent.EXTRA_TEXT, msg);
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

            } else if (groupId == 11) {
                // Play after downloading
                if (playlist != null) {
                    AudioItem selectedItem = playlist.getItem(index);
                    if (selectedItem != null && selectedItem.isCacheable() && !selectedItem.type.isLive()) {
                        // Separate request codes from RequestCodes keep the two PendingIntents
                        // apart, since PendingIntents that differ only in extras would otherwise
                        // match the same entry.
                        int itemCode = RequestCodes.next();
                        Playlist copy = playlist;
                        String title = selectedItem.title;
                        Intent playIntent = new Intent("com.bribera.laguindia.populer.audio.action.PLAY", null, this, AudioService.class);
                        playIntent.putExtra("com.bribera.laguindia.populer.extra.TRACK_INDEX", index);
                        playIntent.putExtra("com.bribera.laguindia.populer.extra.PLAYER_TYPE", 0);
                        if (copy != null) {
                            playIntent.putExtra("com.bribera.laguindia.populer.extra.PLAYLIST_ID", copy.id);
                        }
                        playIntent.putExtra("com.bribera.laguindia.populer.extra.PLAYLIST_MANAGER_PREFIX", Audio433921_PlaylistManager.getActionPrefix());

                        if (title != null && !title.isEmpty()) {
                            playIntent.putExtra("com.bribera.laguindia.populer.extra.TITLE", title);
                        }

                        // Lets the service load the playlist itself
                        Intent loadIntent = Audio433921_PlaylistManager.createLoadIntent(this, "Audio433921_playlist.json");
                        playIntent.putExtra("com.bribera.laguindia.populer.extra.PLAYLIST_LOAD_INTENT", PendingIntent.getService(this, RequestCodes.next(), loadIntent, 0));

                        // The cache service sends this to the audio service once the file is available
                        PendingIntent pendingIntent = PendingIntent.getService(this, itemCode, playIntent, 0);
                        if (pendingIntent != null) {
                            if (cacheService != null) {
                                cacheService.startDownload(selectedItem.uri, false, true, pendingIntent);
                            } else {
                                Intent downloadIntent = new Intent("com.bribera.laguindia.populer.AudioCache.action.DOWNLOAD",
                                                                   null, getApplicationContext(), AudioCacheService.class);
                                downloadIntent.putExtra("com.bribera.laguindia.populer.extra.FROM_URI", selectedItem.uri);
                                downloadIntent.putExtra("com.bribera.laguindia.populer.extra.AUTOPLAY", true);
                                downloadIntent.putExtra("com.bribera.laguindia.populer.extra.AUTOPLAY_INTENT", pendingIntent);
                                startService(downloadIntent);
                            }
                            getEventName();
                            getActivityTitleForAnalytics();
                        } else {
                            Toast.makeText(this, R.string.error_unable_to_start_audio_service, Toast.LENGTH_LONG).show();
                        }
                    }
                }

            } else if (groupId == 12) {
                // Download
                if (playlist != null) {
                    AudioItem selectedItem = playlist.getItem(index);
                    if (selectedItem != null && selectedItem.isCacheable() && !selectedItem.type.isLive()) {
                        if (cacheService != null) {
                            cacheService.download(selectedItem.uri);
                        } else {
                            Intent downloadIntent = new Intent("com.bribera.laguindia.populer.AudioCache.action.DOWNLOAD",
                                                               null, getApplicationContext(), AudioCacheService.class);
                            downloadIntent.putExtra("com.bribera.laguindia.populer.extra.FROM_URI", selectedItem.uri);
                            downloadIntent.putExtra("com.bribera.laguindia.populer.extra.AUTOPLAY", false);
                            startService(downloadIntent);
                        }
                    }
                }

            } else if (groupId == 13) {
                // Cancel download
                if (playlist != null && cacheService != null) {
                    AudioItem selectedItem = playlist.getItem(index);
                    if (selectedItem != null) {
                        cacheService.cancelDownload(selectedItem.uri);
                    }
                }

            } else if (groupId == 14 || groupId == 15) {
                playTrackAt(index);
                getEventName();
                getActivityTitleForAnalytics();

            } else if (groupId == 16) {
                // Pause
                if (audioService != null && playlist != null) {
                    boolean samePlaylist = playlist.isSamePlaylist(audioService.getPlaylist());
                    boolean canPause = samePlaylist && playlist.isCurrentIndex(index);
                    if (canPause) {
                        audioService.startPosition = 0;
                        audioService.setAutoPlay(false);
                        Intent state = new Intent(audioService.getPauseAction(), null, this, audioService.getClass());
                        startService(state);
                    }
                }

            } else if (groupId == 17) {
                // Stop
                if (audioService != null && playlist != null) {
                    boolean samePlaylist = playlist.isSamePlaylist(audioService.getPlaylist());
                    boolean canStop = samePlaylist && playlist.isCurrentIndex(index);
                    if (canStop) {
                        audioService.startPosition = 0;
                        audioService.setAutoPlay(false);
                        Intent stopIntent = new Intent(audioService.getStopAction(), null, this, audioService.getClass());
                        startService(stopIntent);
                    }
                }

            } else if (groupId == 18) {
                // Restart from the beginning
                if (audioService != null && playlist != null) {
                    boolean updateList = false;
                    if (playlist.isSamePlaylist(audioService.getPlaylist()) && playlist.isCurrentIndex(index)) {
                        audioService.startPosition = 0;
                        audioService.setAutoPlay(false);
                        audioService.seekTo(0);
                        if (cacheService != null) {
                            cacheService.setDownloadProgress(playlist.uriAt(index), 0);
                        }
                        updateList = true;
                    } else if (cacheService != null) {
                        cacheService.setDownloadProgress(playlist.uriAt(index), 0);
                        updateList = true;
                    }
                    if (updateList) {
                        RecyclerView.Adapter adapter = recyclerView.getAdapter();
                        if (adapter != null) {
                            adapter.notifyDataSetChanged();
                        }
                    }
                }

            } else if (groupId == 19) {
                // Delete from cache
                if (playlist != null) {
                    AudioItem selectedItem = playlist.getItem(index);
                    if (selectedItem != null) {
                        if (cacheService != null) {
                            cacheService.deleteCached(selectedItem.uri);
                        } else {
                            Intent deleteIntent = new Intent("com.bribera.laguindia.populer.AudioCache.action.DELETE",
                                                             null, getApplicationContext(), AudioCacheService.class);
                            deleteIntent.putExtra("com.bribera.laguindia.populer.extra.FROM_URI", selectedItem.uri);
                            startService(deleteIntent);
                        }
                    }
                }

            } else {
                return super.onContextItemSelected(item);
            }
            return true;
        }

        return super.onContextItemSelected(item);
    }

    @Override
    public void onDelayedAdLoad()
    {
        super.onDelayedAdLoad();
        // Ads are loaded again into the same layout once the delayed load fires.
        AdLoader.load(this, (LinearLayout) findViewById(R.id.contentAdLayout));
    }

    /**
     * Cancels a running track info fetch and drops the service reference before the base class
     * tears down.
     */
    @Override
    protected void onDestroy()
    {
        if (pendingTask != null) {
            pendingTask.cancel(true);
            pendingTask = null;
        }
        pendingItem = null;
        audioService = null;
        super.onDestroy();
    }

    /**
     * On connection it takes the service from the binder's reference, refreshes the controls,
     * starts blinking if paused, reconciles the playlists, runs any scheduled auto-play and
     * redraws the mode icons.
     */
    private ServiceConnection playerConnection = new ServiceConnection()
    {
        @Override
        public void onServiceConnected(ComponentName name, IBinder service)
        {
            // get the service
            ServiceBinder binder = (ServiceBinder) service;
            // The reference can yield null, so the steps below check audioService again.
            audioService = (AudioService) binder.serviceRef.get();
            serviceBound = true;

            setupSeekBar();

            if (audioService != null && isPlayingThisPlaylist()) {
                AudioService.PlaybackState state = audioService.getPlaybackState();
                boolean isPaused = state == AudioService.PlaybackState.Paused;
                if (isPaused) {
                    if (blinkHelper != null) {
                        blinkHelper.start();
                    }
                }
            }

            if (playlist != null && audioService != null) {
                Playlist servicePlaylist = audioService.getPlaylist();
                // A service with no playlist, or an empty one, is given this activity's list
                // without starting playback (setAutoPlay(false)).
                if (servicePlaylist == null || servicePlaylist.size() == 0) {
                    audioService.setPlaylist(playlist);
                    audioService.startPosition = 0;

                    audioService.setAutoPlay(false);
                } else if (playlist.isSamePlaylist(servicePlaylist)) {
                    // Use the service's copy so both share the same order
                    playlist = servicePlaylist;
                    audioService.startPosition = 0;

                    audioService.setAutoPlay(false);
                    // Tell the adapter to display the new order
                    PlaylistAdapter adapter = (PlaylistAdapter) recyclerView.getAdapter();
                    if (adapter != null) {
                        adapter.setPlaylist(servicePlaylist);
                    }
                }

                // A specific auto-play track wins over a plain auto-play, which starts from index
                // 0.
                if (autoPlayTrack >= 0) {
                    playTrackAt(autoPlayTrack);
                    autoPlayTrack = -1;
                    autoPlayPending = false;
                } else if (autoPlayPending) {
                    playTrackAt(0);
                    autoPlayPending = false;
                }
            }

            // Now that the service is bound, update the icon buttons to reflect the service
            updateShuffleIcon(getShuffleMode());
            updateRepeatIcon(getRepeatMode());
        }

        @Override
        public void onServiceDisconnected(ComponentName name)
        {
            serviceBound = false;
        }
    };

    /**
     * On connection it sets the shared cache record file, merges this screen's own cache file into
     * it, and restarts the cache sync task.
     */
    private ServiceConnection cacheConnection = new ServiceConnection()
    {
        @Override
        public void onServiceConnected(ComponentName name, IBinder service)
        {
            // get the service
            ServiceBinder binder = (ServiceBinder) service;
            cacheService = (AudioCacheService) binder.serviceRef.get();
            cacheBound = true;

            cacheService.setCurrentFile("audio_cache.dat");
            cacheService.mergeCacheFile("Audio433921_cache.dat");

            // Bring the cache records in line with the playlist and the player
            if (infoTask != null) {
                infoTask.cancel(true);
            }
            infoTask = new CacheSyncTask();
            infoTask.activity = Audio433921.this;
            infoTask.execute();
        }

        @Override
        public void onServiceDisconnected(ComponentName name)
        {
            // The flag is cleared so onStop does not unbind a connection that is gone.
            cacheBound = false;
            cacheRequest = null;
        }
    };
}
