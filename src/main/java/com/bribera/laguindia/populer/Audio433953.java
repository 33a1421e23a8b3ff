/*
 * Drives a music player screen: it lists a playlist in a RecyclerView, binds to an AudioService
 * for playback and an AudioCacheService for downloads, and keeps the controls in step with both
 * through local broadcasts. The playlist is either built at once from resource arrays or, when
 * expandable, requested from a playlist manager service that loads, expands and saves it and
 * answers with broadcasts that PlaylistManagerReceiver turns into the playlist field. The
 * playlist, audioService and cacheService fields are shared by nearly every handler and are
 * checked for null, because onStart binds the services asynchronously and onStop unbinds them.
 * Context menu actions are told apart by numbered menu groups and dialogs by numbered ids, and
 * setting a ringtone passes through write-settings and storage permission steps whose pending
 * request is held in two fields.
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
import android.graphics.drawable.Drawable;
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
import java.util.concurrent.TimeUnit;

import com.bribera.laguindia.populer.AudioService.PlaybackState;

/**
 * Acts as its own button click, row click and row context menu listener, so the control bar and
 * the PlaylistAdapter all call back into this one instance and share its fields.
 */
public class Audio433953 extends AndromoActivity implements View.OnClickListener, PlaylistAdapter.ItemClickListener, PlaylistAdapter.ContextMenuListener {
    private static boolean enabled = true;
    /**
     * Static, so one checker is shared by every instance; isParentReachable asks it whether the
     * parent screen can be reached.
     */
    private static AndromoActivity.ParentChecker helper = new AndromoActivity.ParentChecker();
    /**
     * Set only when playerConnection connects and cleared in onDestroy; each use below checks it
     * for null first or is reached only after isPlayingPlaylist returned true.
     */
    private AudioService audioService;
    /**
     * Set when cacheConnection connects; the download and cache context actions fall back to
     * starting AudioCacheService with an intent while it is null.
     */
    private AudioCacheService cacheService;
    /**
     * Local broadcasts stay inside the app process; the audio, ringtone and playlist receivers are
     * all registered with this manager in onStart and unregistered in onStop.
     */
    private LocalBroadcastManager broadcastManager;
    /**
     * At most one sync task is kept: a new cache connection cancels the previous one before
     * starting another, and onStop cancels and clears it.
     */
    private CacheSyncTask cacheTask;
    /**
     * Contents of the track info dialog (id 2); onSaveInstanceState writes them and onCreate reads
     * them back so the dialog can be rebuilt with the same text and scroll offset after
     * recreation.
     */
    int trackInfoScrollY;
    String trackInfoTitle;
    String trackInfoAlbum;
    String trackInfoArtist;
    String trackInfoYear;
    String trackInfoShoutcast;
    String trackInfoDescription;
    /**
     * Item whose info is being fetched; it is non-null while the progress dialog (id 3) is pending
     * and is saved as GettingTrackInfo so the fetch restarts after recreation.
     */
    AudioItem trackInfoItem;
    /**
     * The running metadata task, kept so cancelling the progress dialog or destroying the activity
     * can cancel it with cancel(true).
     */
    TrackInfoTask trackInfoTask;
    /**
     * isNewTrackUrl compares a live stream uri with this value and skips the network fetch when
     * they match; being volatile, a write from another thread is seen by the UI thread.
     */
    volatile String lastBadHtml;
    private AudioServiceReceiver audioReceiver;
    private PlaylistManagerReceiver playlistReceiver;
    private SetRingtoneReceiver ringtoneReceiver;
    /**
     * True when the track resource arrays describe a playlist that the manager service must
     * expand; it chooses between loading through the service and building from resources, and
     * gates saving in onStop and reloading in onRestart.
     */
    private boolean playlistExpandable;
    /**
     * When true, the first service connection or playlist refresh starts track 0 and then clears
     * it.
     */
    private boolean playOnStart;
    private boolean retainingInstance;
    protected RecyclerView recyclerView;
    protected LinearLayoutManager layoutManager;
    private MenuItem refreshItem;
    /**
     * Set when a refresh animation is requested before onCreateOptionsMenu has found refreshItem;
     * onCreateOptionsMenu then starts the animation.
     */
    private boolean progressPending;
    /**
     * Decides whether the options menu keeps the refresh item; it is set only for expandable
     * playlists and survives recreation through the saved bundle.
     */
    private boolean refreshNeeded;
    /**
     * The list shown on this screen; after a connection or sync it can be the very object the
     * service holds, so changes to its current index or modes are then seen by both.
     */
    private Playlist playlist;
    private CacheRequest pendingTask;
    private String statusText;
    /**
     * View references looked up lazily and cached; onStop clears trackTitleView and seekBar so
     * they are found again on the next start.
     */
    private TextView trackTitleView;
    private TextView timeCurrentView;
    private ImageButton playButton;
    private ImageButton pauseButton;
    private SeekBar seekBar;
    boolean showingTrackInfo;
    /**
     * Content view of dialog 2, kept so onPrepareDialog can fill its children and
     * onSaveInstanceState can read its scroll offset.
     */
    private View trackInfoView;
    /**
     * The value -1 means unset; onCreate then fills it from AppInfo, and the share actions pass it
     * to AppInfo.getAppName for fallback text.
     */
    int themeColor = -1;
    private int toolbarColor;
    /**
     * Menu group (1 ringtone, 2 notification, 3 alarm) and row waiting on a permission answer; -1
     * in either field marks that nothing is pending.
     */
    private int pendingRingtoneType = -1;
    private int pendingTrackIndex = -1;
    private PlayerType playerType = PlayerType.STREAM;
    private Toast toast = null;
    /**
     * Starting tints until applyThemeColors replaces them: controlColor tints active controls and
     * text, indicatorColor the inactive shuffle and repeat icons.
     */
    private int controlColor = -536870913;
    private int indicatorColor = -536870913;
    /**
     * serviceStarting marks a bindService call that has not connected yet; onStart binds only when
     * neither flag is set, and onStop unbinds when either is.
     */
    private boolean cacheBound;
    private boolean serviceBound = false;
    private boolean serviceStarting = false;
    /**
     * Feature switches read by the context menu, the context item handler and the options menu;
     * all start true and nothing in this class changes them.
     */
    private boolean ringtoneEnabled = true;
    private boolean notificationEnabled = true;
    private boolean alarmEnabled = true;
    private boolean shareEnabled = true;
    private boolean shareMenuEnabled = true;
    private TextView timeTotalView;
    /**
     * Flipped by the blinker runnable on each run, so successive runs alternate the elapsed-time
     * text between visible and invisible.
     */
    private boolean blinkVisible = false;
    /**
     * Created with the activity on its UI thread, so runnables posted to it, such as the track
     * info dialog work, run on that thread.
     */
    private final Handler handler = new Handler();
    private int lastRotation = -1;
    /**
     * Track index from the launching intent's AutoPlayTrack extra, -1 for none; whichever comes
     * first of the player connection or refreshPlaylistView consumes it and resets it to -1.
     */
    private int autoPlayTrack = -1;
    /**
     * Defines callbacks for service binding, passed to bindService()
     */
    private ServiceConnection playerConnection = new ServiceConnection() {
        @Override
        public void onServiceConnected(ComponentName className,
                                       IBinder service) {
            // Bound to the audio service, get its instance from the binder.
            ServiceBinder binder = (ServiceBinder) service;
            // The service instance comes from the binder's serviceRef; the steps below still test
            // audioService for null before using it.
            audioService = (AudioService) binder.serviceRef.get();
            serviceBound = true;
            // The UI is refreshed before the playlist is reconciled, so it first reflects whatever
            // the service is already playing.
            updatePlayerUi();
            // A paused session found on connect restarts the blinking elapsed time, matching what
            // a Paused state broadcast does.
            if (audioService != null && isPlayingPlaylist() && audioService.getPlaybackState() == PlaybackState.Paused) {
                if (blinker != null) {
                    blinker.start();
                }
            }
            if (playlist != null && audioService != null) {
                final Playlist servicePlaylist = audioService.getPlaylist();
                // Three cases: a service without a playlist adopts the local one; a service
                // holding the same playlist replaces the local one so both share one object; a
                // service playing any other playlist is left alone.
                if (servicePlaylist == null || servicePlaylist.size() == 0) {
                    // The service does not have a playlist set.
                    audioService.setPlaylist(playlist);
                    audioService.startPosition = 0;
                    audioService.setAutoPlay(false);
                } else if (playlist.isSamePlaylist(servicePlaylist)) {
                    // The service has a compatible playlist set.
                    playlist = servicePlaylist;
                    audioService.startPosition = 0;
                    audioService.setAutoPlay(false);
                    PlaylistAdapter adapter = (PlaylistAdapter) recyclerView.getAdapter();
                    if (adapter != null) {
                        adapter.setPlaylist(servicePlaylist);
                    }
                }
                // Auto-play from the intent takes priority over playOnStart; both are cleared so a
                // later reconnect does not start playback a second time.
                if (autoPlayTrack >= 0) {
                    playTrackAt(autoPlayTrack);
                    autoPlayTrack = -1;
                    playOnStart = false;
                } else if (playOnStart) {
                    playTrackAt(0);
                    playOnStart = false;
                }
            }
            // The indicators are drawn from the saved preferences, which getPlaylistMode and
            // getRepeatMode read before any playlist or service value.
            updateShuffleIndicator(getPlaylistMode());
            updateRepeatIndicator(getRepeatMode());
        }

        @Override
        public void onServiceDisconnected(ComponentName arg0) {
            // Only the flag is cleared here; audioService keeps its last value until onDestroy
            // sets it to null.
            serviceBound = false;
        }
    };
    private ServiceConnection cacheConnection = new ServiceConnection() {
        @Override
        public void onServiceConnected(ComponentName className, IBinder service) {
            // Bound to the cache service, get its instance from the binder.
            ServiceBinder binder = (ServiceBinder) service;
            // The cache service is told its current cache file and given this screen's own cache
            // file to merge before the sync task reads its states.
            cacheService = (AudioCacheService) binder.serviceRef.get();
            cacheBound = true;
            cacheService.setCurrentFile("audio_cache.dat");
            cacheService.mergeCacheFile("Audio433953_cache.dat");
            // The playlist's cache states are then brought in line with the services.
            if (cacheTask != null) {
                cacheTask.cancel(true);
            }
            cacheTask = new CacheSyncTask();
            // The task reads the playlist and both services through this reference, so it must be
            // set before execute().
            cacheTask.activity = Audio433953.this;
            cacheTask.execute();
        }

        @Override
        public void onServiceDisconnected(ComponentName arg0) {
            // Losing the cache connection also drops pendingTask.
            cacheBound = false;
            pendingTask = null;
        }
    };

    /**
     * The runnable is handed to BlinkController, which is started when playback is paused; each
     * run flips the elapsed-time view between visible and invisible, and does nothing until that
     * view has been looked up.
     */
    private BlinkController blinker = new BlinkController(new Runnable() {
        public void run() {
            if (timeCurrentView != null) {
                timeCurrentView.setVisibility(blinkVisible ? View.VISIBLE : View.INVISIBLE);
                blinkVisible = !blinkVisible;
            }
        }
    });

    /**
     * Builds share text for an item. With a title, the album, artist and year that are non-empty
     * follow in parentheses joined by commas, and a web link adds its uri; without a title the uri
     * alone is used. A non-empty result is wrapped in listening_to, while a null item or one with
     * neither title nor uri gives an empty string.
     */
    private String describeItem(AudioItem item) {
        String description = "";

        if (item == null) {
            return description;
        }

        if (item.title != null && item.title.length() > 0) {
            String title = item.title;
            String album = item.album;
            String artist = item.artist;
            String year = item.year;
            boolean hasAlbum = album != null && album.length() > 0;
            boolean hasArtist = artist != null && artist.length() > 0;
            boolean hasYear = year != null && year.length() > 0;
            // Only present parts enter the parentheses, so no stray commas appear; title "Song"
            // with artist "A" and year "1999" gives "Song (A, 1999)", and with album "X" and year
            // "2001" only gives "Song (X, 2001)".
            if (hasAlbum || hasArtist || hasYear) {
                description = title + " (";
                if (hasAlbum) {
                    description += album;
                    if (hasArtist) {
                        description += ", " + artist;
                    }
                    if (hasYear) {
                        description += ", " + year;
                    }
                } else if (hasArtist) {
                    description += artist;
                    if (hasYear) {
                        description += ", " + year;
                    }
                } else if (hasYear) {
                    description += year;
                }
                description += ")";
            } else {
                description = title;
            }
            // A web link appends its uri after a space so the shared text carries the link, for
            // example "Song (A) " followed by the uri.
            if (item.isWebLink()) {
                if (description.length() > 0) {
                    description += " ";
                }
                description += item.uri;
            }
        } else if (item.uri != null && item.uri.length() > 0) {
            description = item.uri;
        }
        // An empty description stays empty rather than becoming listening_to with nothing, which
        // lets callers put the app name in instead.
        return description.length() > 0 ? getString(R.string.listening_to, description) : "";
    }

    /**
     * Records the pending group and row, then either asks for the storage permission or sets the
     * sound straight away. soundType here is a menu group id, not a RingtoneManager type, and the
     * permission request uses it as its request code so onRequestPermissionsResult can map the
     * answer back.
     */
    private void setAsSound(int soundType, int trackIndex) {
        pendingRingtoneType = soundType;
        pendingTrackIndex = trackIndex;
        int externalStorage = android.support.v4.content.ContextCompat.checkSelfPermission(this,
                Manifest.permission.WRITE_EXTERNAL_STORAGE);
        if (externalStorage != PackageManager.PERMISSION_GRANTED) {
            // When the system reports that an explanation should be shown, a confirm dialog comes
            // before the request; otherwise the request is made directly.
            if (ActivityCompat.shouldShowRequestPermissionRationale(this,
                    Manifest.permission.WRITE_EXTERNAL_STORAGE)) {
                showConfirmDialog(getString(R.string.file_save_permission_request),
                        new DialogInterface.OnClickListener() {
                            @Override
                            public void onClick(DialogInterface dialog, int which) {
                                switch (which) {
                                    case DialogInterface.BUTTON_POSITIVE:
                                        // The pending group doubles as the request code, the same
                                        // as on the direct request path below.
                                        ActivityCompat.requestPermissions(Audio433953.this,
                                                new String[]{Manifest.permission.WRITE_EXTERNAL_STORAGE},
                                                pendingRingtoneType);
                                        break;
                                    case DialogInterface.BUTTON_NEGATIVE:
                                    default:
                                        // Declining clears the pending request so no later
                                        // permission result or settings return can act on a stale
                                        // row.
                                        pendingRingtoneType = -1;
                                        pendingTrackIndex = -1;
                                        break;
                                }
                            }
                        }, new DialogInterface.OnCancelListener() {
                            @Override
                            public void onCancel(DialogInterface dialog) {
                                pendingRingtoneType = -1;
                                pendingTrackIndex = -1;
                            }
                        }
                );
            } else {
                // No need to explain stuff, just do it.
                ActivityCompat.requestPermissions(this,
                        new String[]{Manifest.permission.WRITE_EXTERNAL_STORAGE},
                        soundType);
            }
        } else {
            // The menu group ids 1, 2 and 3 stand for ringtone, notification and alarm.
            switch (soundType) {
                case 1: {
                    startSetSound(trackIndex, RingtoneManager.TYPE_RINGTONE);
                    break;
                }
                case 2: {
                    startSetSound(trackIndex, RingtoneManager.TYPE_NOTIFICATION);
                    break;
                }
                case 3: {
                    startSetSound(trackIndex, RingtoneManager.TYPE_ALARM);
                    break;
                }
            }
            // Cleared at once on the granted path because no asynchronous answer is awaited.
            pendingRingtoneType = -1;
            pendingTrackIndex = -1;
        }
    }

    /**
     * Asks the playlist manager service to read the saved JSON playlist, passing maxAge in
     * milliseconds; the outcome arrives later as a PLAYLIST_LOADED or PLAYLIST_NOT_LOADED
     * broadcast handled by PlaylistManagerReceiver.
     */
    private void loadPlaylist(long maxAge) {
        Intent pmIntent = new Intent("com.bribera.laguindia.populer.Audio433953.PlaylistManager.action.LOAD",
                null, this, Audio433953_PlaylistManager.class);
        pmIntent.putExtra("com.bribera.laguindia.populer.PlaylistManager.extra.FILENAME", "Audio433953_playlist.json");
        pmIntent.putExtra("com.bribera.laguindia.populer.PlaylistManager.extra.MAX_AGE_MILLISECS", maxAge);
        startService(pmIntent);
    }

    // Shows the track info dialog once the metadata of the item is available.
    void showTrackInfo(final AudioItem item, final TrackInfo info) {
        // Clearing the task and item first marks the fetch as finished, so onSaveInstanceState
        // stops saving GettingTrackInfo and the progress dialog's cancel listener finds no task to
        // cancel.
        trackInfoTask = null;
        trackInfoItem = null;
        // The dialog work is posted to the UI-thread handler, so it runs there whichever thread
        // calls this method.
        if (handler != null) {
            handler.post(new Runnable() {
                @Override
                public void run() {
                    // The progress dialog (id 3) is removed before the info dialog (id 2) is
                    // shown, so the next fetch builds a fresh progress dialog.
                    removeDialog(3);
                    String status;
                    // With stream data, the title gains the stream's song title after a blank line
                    // and a status block lists online state, listener counts, peak, maximum and
                    // bitrate, one per line; otherwise only the item title is shown.
                    if (info != null && info != TrackInfo.empty()) {
                        String lineSep = System.getProperty("line.separator");
                        if (info.getSongTitle().length() > 0) {
                            trackInfoTitle = item.title + lineSep + lineSep + info.getSongTitle();
                        } else {
                            trackInfoTitle = item.title;
                        }
                        // A streamStatus of 0 is reported as offline and any other value as
                        // online.
                        status = new StringBuilder()
                                .append(getString(info.streamStatus != 0
                                        ? R.string.metadata_status_online
                                        : R.string.metadata_status_offline)).append(lineSep)
                                .append(getString(R.string.metadata_current_listeners,
                                        Integer.valueOf(info.currentListeners),
                                        Integer.valueOf(info.uniqueListeners))).append(lineSep)
                                .append(getString(R.string.metadata_peak_listeners,
                                        Integer.valueOf(info.peakListeners))).append(lineSep)
                                .append(getString(R.string.metadata_max_listeners,
                                        Integer.valueOf(info.maxListeners))).append(lineSep)
                                .append(getString(R.string.metadata_bitrate,
                                        Integer.valueOf(info.bitrate))).toString();
                    } else {
                        trackInfoTitle = item.title;
                        status = "";
                    }
                    trackInfoShoutcast = status;
                    // Artist, album and year are emptied so onPrepareDialog hides their rows; this
                    // path shows only title, status block and description.
                    trackInfoArtist = "";
                    trackInfoAlbum = "";
                    trackInfoYear = "";
                    trackInfoDescription = item.description;
                    // A newly shown dialog starts at the top; only a dialog restored after
                    // recreation reuses a saved offset.
                    trackInfoScrollY = 0;
                    // showingTrackInfo must be true before showDialog, because onPrepareDialog
                    // returns without filling dialog 2 while it is false.
                    showingTrackInfo = true;
                    showDialog(2);
                    isNewTrackUrl(item.uri);
                }
            });
        }
    }

    /**
     * Tints the shuffle button with controlColor when shuffling, and restores the default icon
     * tinted with indicatorColor when sequential; nothing happens if the layout has no such
     * button.
     */
    private void updateShuffleIndicator(Playlist.ShuffleMode shuffleMode) {
        ImageButton shuffle = (ImageButton) findViewById(R.id.indicator_shuffle);
        if (shuffle != null) {
            switch (shuffleMode) {
                case SHUFFLE:
                    shuffle.setColorFilter(controlColor, PorterDuff.Mode.SRC_IN);
                    break;
                case SEQUENTIAL:
                default:
                    Drawable shuffleDrawable = getResources().getDrawable(R.drawable.ic_shuffle_black_24dp);
                    shuffle.setImageDrawable(shuffleDrawable);
                    shuffle.setColorFilter(indicatorColor, PorterDuff.Mode.SRC_IN);
                    break;
            }
        }
    }

    /**
     * Applies the shuffle mode to the local and the service playlists, redraws the icon, stores
     * the mode under PLAYLIST_MODE and shows the description as a toast if one is given. Because
     * getPlaylistMode reads that preference first, the stored value decides what the next toggle
     * switches to.
     */
    private void setPlaylistMode(
            Playlist.ShuffleMode shuffleMode,
            String description) {
        // Set the local playlist's mode.
        if (playlist != null) {
            playlist.shuffleMode = shuffleMode;
            if (shuffleMode == Playlist.ShuffleMode.SHUFFLE) {
                playlist.shuffle();
            }
        }
        // Set the service playlist's mode. Shuffle the list only if the lists are different.
        final Playlist servicePlaylist = audioService != null ? audioService.getPlaylist() : null;
        if (servicePlaylist != null) {
            servicePlaylist.shuffleMode = shuffleMode;
            if (shuffleMode == Playlist.ShuffleMode.SHUFFLE) {
                if (playlist != null ? !servicePlaylist.hasSameOrder(playlist) : true) {
                    servicePlaylist.shuffle();
                }
            }
        }
        // Update and save.
        updateShuffleIndicator(shuffleMode);
        SharedPreferences prefs = getAudioPreferences();
        if (prefs != null) {
            SharedPreferences.Editor editor = prefs.edit();
            if (editor != null) {
                editor.putString("PLAYLIST_MODE", shuffleMode.name());
                // commit() writes synchronously, so the new mode is stored before this method
                // returns.
                editor.commit();
            }
        }
        // Display a toast message.
        if (description != null && description.length() > 0) {
            showToast(description);
        }
    }

    /**
     * Chooses icon and tint per repeat mode: the repeat icon in controlColor for all tracks, the
     * repeat-one icon in controlColor for one track, and the repeat icon in indicatorColor when
     * off.
     */
    private void updateRepeatIndicator(Playlist.RepeatMode repeatMode) {
        ImageView repeat = (ImageView) findViewById(R.id.indicator_repeat);
        if (repeat != null) {
            switch (repeatMode) {
                case ALL_TRACKS:
                    Drawable repeatAll = getResources().getDrawable(R.drawable.ic_repeat_black_24dp);
                    repeat.setImageDrawable(repeatAll);
                    repeat.setColorFilter(ThemeUtils.resolveColor(this, R.attr.colorPrimary));
                    repeat.setColorFilter(controlColor, PorterDuff.Mode.SRC_IN);
                    break;
                case ONE_TRACK:
                    Drawable repeatOne = getResources().getDrawable(R.drawable.ic_repeat_one_black_24dp);
                    repeat.setImageDrawable(repeatOne);
                    repeat.setColorFilter(controlColor, PorterDuff.Mode.SRC_IN);
                    break;
                case OFF:
                default:
                    Drawable repeatDrawable = getResources().getDrawable(R.drawable.ic_repeat_black_24dp);
                    repeat.setImageDrawable(repeatDrawable);
                    repeat.setColorFilter(indicatorColor, PorterDuff.Mode.SRC_IN);
                    break;
            }
        }
    }

    /**
     * Sets repeat on the service itself and on the local playlist, redraws the icon, stores
     * REPEAT_MODE and toasts the description if one is given; the options menu passes null, so
     * only the repeat button produces a toast.
     */
    private void setRepeatMode(Playlist.RepeatMode repeatMode, String description) {
        // Set the service's repeat mode.
        if (audioService != null) {
            audioService.setRepeatMode(repeatMode);
        }
        // Set the local playlist's repeat mode.
        if (playlist != null) {
            playlist.repeatMode = repeatMode;
        }
        // Update and save.
        updateRepeatIndicator(repeatMode);
        SharedPreferences prefs = getAudioPreferences();
        if (prefs != null) {
            SharedPreferences.Editor editor = prefs.edit();
            if (editor != null) {
                editor.putString("REPEAT_MODE", repeatMode.name());
                editor.commit();
            }
        }
        // Display a toast message.
        if (description != null && description.length() > 0) {
            showToast(description);
        }
    }

    /**
     * Both buttons share one click listener, which tells them apart by its which argument; back
     * presses and outside taps reach the cancel listener instead.
     */
    private void showConfirmDialog(String description,
                                   DialogInterface.OnClickListener onClickListener,
                                   DialogInterface.OnCancelListener onCancelListener) {
        AlertDialog dialog = new AlertDialog.Builder(this)
                .setMessage(description)
                .setPositiveButton(android.R.string.ok, onClickListener)
                .setNegativeButton(android.R.string.cancel, onClickListener)
                .setOnCancelListener(onCancelListener)
                .create();
        dialog.show();
    }

    /**
     * Shows pause and hides play only when the argument is true and this screen's playlist is the
     * one the service holds; in any other case play is shown and pause hidden, so another screen's
     * playback never shows pause here. Button references are found lazily and cached.
     */
    private void updatePlayPauseButtons(boolean showingStatus) {
        boolean playing = showingStatus && isPlayingPlaylist();
        if (playButton == null) {
            // Get a reference to the play button.
            playButton = (ImageButton) findViewById(R.id.play);
        }
        if (playButton != null) {
            // Show or hide the play button.
            int playButtonEnabled = View.VISIBLE;
            int visibility = View.GONE;
            if (playing) {
                playButton.setVisibility(visibility);
            } else {
                playButton.setVisibility(playButtonEnabled);
            }
        }

        if (pauseButton == null) {
            // Get a reference to the pause button.
            pauseButton = (ImageButton) findViewById(R.id.pause);
        }
        if (pauseButton != null) {
            // Show or hide the pause button.
            if (playing) {
                pauseButton.setVisibility(View.VISIBLE);
            } else {
                pauseButton.setVisibility(View.GONE);
            }
        }
    }

    /**
     * True only for a non-null uri that differs from lastBadHtml; a null uri never counts as new.
     */
    private boolean isNewTrackUrl(String trackUrl) {
        return trackUrl != null && !trackUrl.equals(lastBadHtml);
    }

    /**
     * Remembers the request, then offers to open the system screen that grants this package
     * write-settings access. Request code 50 brings the return to onActivityResult, which retries
     * setAsSound with the remembered values when access was granted.
     */
    private void requestWriteSettings(int soundType, int trackIndex) {
        pendingRingtoneType = soundType;
        pendingTrackIndex = trackIndex;
        this.showConfirmDialog(this.getString(R.string.write_settings_permission_request),
                new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        switch (which) {
                            case DialogInterface.BUTTON_POSITIVE:
                                Intent intent = new Intent(Settings.ACTION_MANAGE_WRITE_SETTINGS);
                                intent.setData(Uri.parse("package:com.bribera.laguindia.populer"));
                                startActivityForResult(intent, 50);
                                break;
                            case DialogInterface.BUTTON_NEGATIVE:
                            default:
                                pendingRingtoneType = -1;
                                pendingTrackIndex = -1;
                                break;
                        }
                    }
                }, new DialogInterface.OnCancelListener() {
                    @Override
                    public void onCancel(DialogInterface dialog) {
                        pendingRingtoneType = -1;
                        pendingTrackIndex = -1;
                    }
                }
        );
    }

    /**
     * Reuses a single Toast and only replaces its text, so quick repeated messages update the
     * shown toast; null or empty messages are ignored.
     */
    private void showToast(String msg) {
        if (msg != null && msg.length() > 0) {
            if (toast == null) {
                toast = Toast.makeText(this, "", Toast.LENGTH_SHORT);
            }
            if (toast != null) {
                toast.setText(msg);
                toast.show();
            }
        }
    }

    /**
     * Sets controlColor from the argument, or from the toolbar theme's text colour when the
     * argument is -1, derives indicatorColor as the theme's inactive shade of it, and tints each
     * player control. With -1 and no toolbar theme, controlColor keeps its previous value.
     */
    private void applyThemeColors(int themeColor) {
        if (themeColor == -1) {
            int themeId = ThemeUtils.getThemeResId(this, R.attr.toolbar_theme);
            if (themeId != 0) {
                themeColor = ThemeUtils.getTextColor(ThemeUtils.getThemedContext(this, themeId));
                controlColor = themeColor;
            }
        } else {
            controlColor = themeColor;
        }
        // indicatorColor starts equal to controlColor and is replaced only when a toolbar theme
        // exists.
        indicatorColor = controlColor;

        int themeId = ThemeUtils.getThemeResId(this, R.attr.toolbar_theme);
        if (themeId != 0) {
            indicatorColor = ThemeUtils.getInactiveColor(ThemeUtils.getThemedContext(this, themeId), controlColor);
        }

        ImageView iv;
        iv = (ImageView) findViewById(R.id.play);
        if (iv != null) {
            iv.setColorFilter(controlColor, PorterDuff.Mode.SRC_IN);
        }
        iv = (ImageView) findViewById(R.id.pause);
        if (iv != null) {
            iv.setColorFilter(controlColor, PorterDuff.Mode.SRC_IN);
        }
        TextView tv = (TextView) findViewById(R.id.track_title);
        if (tv != null) {
            tv.setTextColor(controlColor);
        }
        tv = (TextView) findViewById(R.id.time_current);
        if (tv != null) {
            tv.setTextColor(controlColor);
        }
        iv = (ImageView) findViewById(R.id.prev);
        if (iv != null) {
            iv.setColorFilter(controlColor, PorterDuff.Mode.SRC_IN);
        }
        iv = (ImageView) findViewById(R.id.next);
        if (iv != null) {
            iv.setColorFilter(controlColor, PorterDuff.Mode.SRC_IN);
        }

        iv = (ImageView) findViewById(R.id.indicator_shuffle);
        if (iv != null) {
            iv.setColorFilter(indicatorColor, PorterDuff.Mode.SRC_IN);
        }

        iv = (ImageView) findViewById(R.id.indicator_repeat);
        if (iv != null) {
            iv.setColorFilter(indicatorColor, PorterDuff.Mode.SRC_IN);
        }

        tv = (TextView) findViewById(R.id.time_total);
        if (tv != null) {
            tv.setTextColor(controlColor);
        }
    }

    /**
     * Takes a RingtoneManager type. A toast explains the refusal when external storage is not
     * mounted, there is no playlist, the index is invalid, the item is a live stream, or a
     * ringtone is asked for on a device without telephony; otherwise SetRingtoneService receives
     * the item, the playlist folder and the type.
     */
    private void startSetSound(int trackIndex, int soundType) {
        // Check if external storage is available and writable.
        if (Environment.MEDIA_MOUNTED.equals(Environment.getExternalStorageState())) {
            if (playlist != null) {
                AudioItem audioItem = null;
                if (playlist.isValidIndex(trackIndex)) {
                    audioItem = playlist.getItem(trackIndex);
                }
                if (audioItem != null) {
                    // Live items are refused with a message that names the requested sound type
                    // through getSoundTypeName.
                    if (audioItem.type.isLive()) {
                        String warning = getString(R.string.unable_to_set_live_stream,
                                getSoundTypeName(soundType));
                        Toast toast = Toast.makeText(this, warning, Toast.LENGTH_LONG);
                        toast.show();
                    } else if (!hasTelephony() && soundType == RingtoneManager.TYPE_RINGTONE) {
                        final String warning = getString(R.string.unable_to_set_ringtone_on_wifi);
                        Toast toast = Toast.makeText(this, warning, Toast.LENGTH_LONG);
                        toast.show();
                    } else {
                        // Let the ringtone service set the selected track as the sound.
                        Intent ringtoneManagerIntent = new Intent(this, SetRingtoneService.class);
                        ringtoneManagerIntent.putExtra("com.bribera.laguindia.populer.SetRingtoneService.AUDIO_ITEM", audioItem);
                        ringtoneManagerIntent.putExtra("com.bribera.laguindia.populer.SetRingtoneService.AUDIO_FOLDER", playlist.folder);
                        ringtoneManagerIntent.putExtra("com.bribera.laguindia.populer.SetRingtoneService.RINGTONE_TYPE", soundType);
                        startService(ringtoneManagerIntent);
                    }
                } else {
                    String errorMsg = getString(R.string.error_could_not_get_selected_item);
                    Toast toast = Toast.makeText(this, errorMsg, Toast.LENGTH_LONG);
                    toast.show();
                }
            } else {
                String errorMsg = getString(R.string.error_no_playlist);
                Toast toast = Toast.makeText(this, errorMsg, Toast.LENGTH_LONG);
                toast.show();
            }
        } else {
            // Display error message that external storage is not available.
            String warning = getString(R.string.unable_to_set_no_external_storage,
                    getSoundTypeName(soundType));
            Toast toast = Toast.makeText(this, warning, Toast.LENGTH_LONG);
            toast.show();
        }
    }

    /**
     * Finds the total-time view once and caches it; the text is silently dropped when the layout
     * lacks that view.
     */
    private void setTotalTime(String time) {
        if (timeTotalView == null) {
            timeTotalView = (TextView) findViewById(R.id.time_total);
        }
        if (timeTotalView != null) {
            timeTotalView.setText(time);
        }
    }

    /**
     * Makes the row current, hands the local playlist to the service and sends a play intent
     * carrying TRACK_INDEX. Clearing trackTitleView makes updatePlayerUi fetch a fresh now-playing
     * title. If the service is not bound yet, the play intent is also used to bind, and
     * serviceStarting keeps onStart from binding again. Nothing happens when the adapter has no
     * item at that position or audioService is null.
     */
    private void playTrackAt(int position) {
        if (playlist != null) {
            playlist.setCurrentIndex(position);
        }
        AudioItem audioItem = null;
        // recyclerView is used without a null check, so this method relies on onCreate having set
        // it.
        PlaylistAdapter adapter = (PlaylistAdapter) recyclerView.getAdapter();
        if (adapter != null) {
            audioItem = (AudioItem) adapter.getItem(position);
        }
        if (audioItem != null && audioService != null) {
            audioService.setPlaylist(playlist);
            audioService.startPosition = 0;
            audioService.setAutoPlay(false);
            Intent playerIntent = new Intent(audioService.getPlayAction(), null, this,
                    audioService.getClass());
            playerIntent.putExtra("com.bribera.laguindia.populer.extra.TRACK_INDEX", position);
            // Start the service.
            startService(playerIntent);
            // Update the UI.
            trackTitleView = null;
            if (!serviceBound) {
                serviceStarting = true;
                bindService(playerIntent, playerConnection, Context.BIND_AUTO_CREATE);
            } else {
                updatePlayerUi();
            }
        }
    }

    /**
     * Caches the elapsed-time view; the blinker and stopBlinking use this same reference and do
     * nothing until it is set.
     */
    private void setCurrentTime(String time) {
        if (timeCurrentView == null) {
            timeCurrentView = (TextView) findViewById(R.id.time_current);
        }
        if (timeCurrentView != null) {
            timeCurrentView.setText(time);
        }
    }

    /**
     * Gives "audio_event".
     */
    private static String getAnalyticsEventName() {
        return "Audio".toLowerCase() + "_event";
    }

    /**
     * Maps a RingtoneManager type to its display name; any other value throws
     * IllegalArgumentException, so a menu group id must never reach here.
     */
    private String getSoundTypeName(int type) {
        int nameResourceId;
        switch (type) {
            case RingtoneManager.TYPE_RINGTONE:
                nameResourceId = R.string.ringtone;
                break;
            case RingtoneManager.TYPE_NOTIFICATION:
                nameResourceId = R.string.notification_sound;
                break;
            case RingtoneManager.TYPE_ALARM:
                nameResourceId = R.string.alarm_sound;
                break;
            default:
                throw new IllegalArgumentException("Invalid type: " + type);
        }
        return getString(nameResourceId);
    }

    /**
     * statusText mirrors the title even when the view is missing; onSaveInstanceState stores it
     * and updatePlayerUi compares it with no_track.
     */
    private void setTrackTitle(String trackTitle) {
        statusText = trackTitle;
        if (trackTitleView == null) {
            trackTitleView = (TextView) findViewById(R.id.track_title);
        }
        if (trackTitleView != null) {
            trackTitleView.setText(trackTitle);
        }
    }

    /**
     * Builds a playlist with this screen's name, automatic source and the saved shuffle and repeat
     * modes, puts it in the manager's shared slot, and asks the manager to fill it from the four
     * track resource arrays and save the result. The refresh animation runs until
     * PLAYLIST_EXPANDED or an ERROR_EXPANDING status stops it.
     */
    private void expandPlaylist() {
        final Intent intent = new Intent("com.bribera.laguindia.populer.Audio433953.PlaylistManager.action.EXPAND",
                null, getApplicationContext(), Audio433953_PlaylistManager.class);
        Playlist.PlaylistExpander builder = new Playlist.PlaylistExpander(this);
        builder.name = "Audio433953/playlist_859450_245788_433953";
        builder.source = Playlist.PlaylistSource.AUTOMATIC;
        builder.shuffleMode = getPlaylistMode();
        builder.repeatMode = getRepeatMode();
        builder.ownerClassName = getClass().getName();
        // The builder's playlist travels through the manager's shared slot; the intent itself
        // carries only the resource ids, the file name and the save flag.
        Audio433953_PlaylistManager.setSharedPlaylist(builder.build());
        intent.putExtra("com.bribera.laguindia.populer.PlaylistManager.extra.FILES_RES_ID", R.array.Audio433953_track_files);
        intent.putExtra("com.bribera.laguindia.populer.PlaylistManager.extra.TITLES_RES_ID", R.array.Audio433953_track_titles);
        intent.putExtra("com.bribera.laguindia.populer.PlaylistManager.extra.DESCRIPTIONS_RES_ID", R.array.Audio433953_track_descriptions);
        intent.putExtra("com.bribera.laguindia.populer.PlaylistManager.extra.TRACK_TYPES_RES_ID", R.array.Audio433953_track_types);
        intent.putExtra("com.bribera.laguindia.populer.PlaylistManager.extra.FILENAME", "Audio433953_playlist.json");
        intent.putExtra("com.bribera.laguindia.populer.PlaylistManager.extra.SAVE_AFTER_EXPANDING", true);
        startService(intent);
        startRefreshAnimation();
    }

    /**
     * Creates the adapter on the first call and afterwards only swaps in the current playlist,
     * restores the saved scroll row, then consumes any pending auto-play. Auto-play starts only
     * when the service is stopped, or paused on a different playlist, so returning to a screen
     * whose playlist is already playing does not restart it.
     */
    private void refreshPlaylistView() {
        if (recyclerView == null) {
            return;
        }
        // Get a reference to the recycler view adapter.
        PlaylistAdapter adapter = (PlaylistAdapter) recyclerView.getAdapter();
        if (adapter == null) {
            adapter = new PlaylistAdapter(this, this, this,
                    playlist, R.layout.audio_list_row_audio433953);
            recyclerView.setAdapter(adapter);
        } else {
            adapter = (PlaylistAdapter) recyclerView.getAdapter();
            if (adapter != null) {
                adapter.setPlaylist(playlist);
            }
        }
        // Restore scroll position.
        SharedPreferences prefs = getPreferences(Context.MODE_PRIVATE);
        if (prefs != null) {
            // listIndex is the first fully visible row stored by savePlaybackState, or 0 when
            // nothing was stored.
            int i = prefs.getInt("listIndex", 0);
            if (layoutManager != null) {
                layoutManager.scrollToPosition(i);
            }
        }

        if (playlist != null && audioService != null) {
            if (autoPlayTrack >= 0) {
                Playlist servicePlaylist = audioService.getPlaylist();
                boolean newPlaylist = playlist.isSamePlaylist(servicePlaylist) ? false : true;
                if (audioService.isStopped() || (audioService.isPaused() && newPlaylist)) {
                    playTrackAt(autoPlayTrack);
                }
                autoPlayTrack = -1;
                playOnStart = false;
            } else if (playOnStart) {
                Playlist servicePlaylist = audioService.getPlaylist();
                boolean newPlaylist = playlist.isSamePlaylist(servicePlaylist) ? false : true;
                if (audioService.isStopped() || (audioService.isPaused() && newPlaylist)) {
                    playTrackAt(0);
                }
                playOnStart = false;
            }
        }
    }

    /**
     * Named preferences for the shuffle and repeat modes, kept apart from getPreferences, which
     * holds the scroll row and playback state private to this activity.
     */
    private SharedPreferences getAudioPreferences() {
        return getSharedPreferences("com.bribera.laguindia.populer.AudioActivity", Context.MODE_PRIVATE);
    }

    /**
     * Reads REPEAT_MODE with OFF as default. Since the lookup supplies a default, the playlist and
     * service fallbacks run only when getAudioPreferences returns null. A stored name that is not
     * a RepeatMode constant makes valueOf throw.
     */
    private Playlist.RepeatMode getRepeatMode() {
        Playlist.RepeatMode repeatMode = null;
        // Try to get the repeat mode from the saved shared preferences.
        SharedPreferences prefs = getAudioPreferences();
        if (prefs != null) {
            String repeatModeName = prefs.getString("REPEAT_MODE",
                    Playlist.RepeatMode.OFF.name());
            repeatMode = Playlist.RepeatMode.valueOf(repeatModeName);
        }
        if (repeatMode == null) {
            // Use the local playlist's repeat mode if possible.
            if (playlist != null) {
                return playlist.repeatMode;
            }
            // Use the service's repeat mode.
            if (audioService != null) {
                return audioService.getRepeatMode();
            }
            // A repeat mode could not be retrieved, revert to OFF.
            repeatMode = Playlist.RepeatMode.OFF;
        }
        return repeatMode;
    }

    /**
     * Same order as getRepeatMode: the stored PLAYLIST_MODE with SEQUENTIAL as default, then the
     * local playlist, then the service, and SEQUENTIAL last.
     */
    private Playlist.ShuffleMode getPlaylistMode() {
        Playlist.ShuffleMode shuffleMode = null;
        // Try to get the playlist mode (sequential or shuffle) from the saved shared preferences.
        SharedPreferences prefs = getAudioPreferences();
        if (prefs != null) {
            String playlistModeName = prefs.getString("PLAYLIST_MODE",
                    Playlist.ShuffleMode.SEQUENTIAL.name());
            shuffleMode = Playlist.ShuffleMode.valueOf(playlistModeName);
        }
        if (shuffleMode == null) {
            // Use the local playlist's shuffle mode if possible.
            if (playlist != null) {
                return playlist.shuffleMode;
            }
            // Use the service's shuffle mode.
            if (audioService != null) {
                return audioService.getShuffleMode();
            }
            // A shuffle mode could not be retrieved, revert to SEQUENTIAL.
            shuffleMode = Playlist.ShuffleMode.SEQUENTIAL;
        }
        return shuffleMode;
    }

    /**
     * Stores the first fully visible row and, with a playlist, its playback state name and current
     * index in this activity's private preferences. When no row is fully visible, NO_POSITION is
     * stored as row 0; before the layout manager exists nothing is stored.
     */
    private void savePlaybackState() {
        if (layoutManager != null) {
            int first = layoutManager.findFirstCompletelyVisibleItemPosition();
            if (first == RecyclerView.NO_POSITION) {
                first = 0;
            }
            SharedPreferences prefs = getPreferences(Context.MODE_PRIVATE);
            if (prefs != null) {
                SharedPreferences.Editor editor = prefs.edit();
                if (editor != null) {
                    editor.putInt("listIndex", first);
                    if (playlist != null) {
                        String playbackState = playlist.playbackState.name();
                        editor.putString("playerState", playbackState);
                        editor.putInt("currentTrack", playlist.getCurrentIndex());
                    }
                    editor.commit();
                }
            }
        }
    }

    /**
     * True when the service's playlist counts as the same playlist as this screen's; UI updates,
     * broadcast handling and seeking depend on it so another screen's playback does not drive
     * these controls.
     */
    private boolean isPlayingPlaylist() {
        return audioService != null && playlist != null && playlist.isSamePlaylist(audioService.getPlaylist());
    }

    /**
     * Below API level M write-settings access needs no runtime grant, so true is returned; from M
     * on, Settings.System.canWrite decides.
     */
    private boolean canWriteSettings() {
        boolean result = true;
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
            result = Settings.System.canWrite(this);
        }
        return result;
    }

    /**
     * A missing TelephonyManager counts as having telephony; only a phone type of NONE counts as
     * none.
     */
    private boolean hasTelephony() {
        TelephonyManager tm = (TelephonyManager) getSystemService(TELEPHONY_SERVICE);
        boolean phoneType = tm == null || tm.getPhoneType() != TelephonyManager.PHONE_TYPE_NONE;
        return phoneType;
    }

    /**
     * Expands the refresh item's action view as a busy indicator. Without a menu item yet,
     * progressPending records the request and onCreateOptionsMenu replays it.
     */
    private void startRefreshAnimation() {
        boolean hasItem;
        if (refreshItem != null) {
            android.support.v4.view.MenuItemCompat.expandActionView(refreshItem);
            hasItem = true;
        } else {
            hasItem = false;
        }
        // Without a refresh item, start the animation once the item is available.
        progressPending = !hasItem;
    }

    /**
     * Collapses the action view when the item exists and always clears progressPending, so a
     * pending start is not replayed later.
     */
    private void stopRefreshAnimation() {
        if (refreshItem != null) {
            android.support.v4.view.MenuItemCompat.collapseActionView(refreshItem);
        }
        progressPending = false;
    }

    /**
     * Refreshes seek bar, times, title and buttons from the service. With this screen's playlist
     * playing and the track prepared, the seek bar range is the duration and its progress the
     * position, and -1 from getPosition or getDuration shows 0:00. While playing, progressRunnable
     * is posted one second later. Without this playlist playing, the controls reset to no_track,
     * blinking stops and the list is redrawn. The seek bar is looked up on every call because
     * onStop clears it.
     */
    private void updatePlayerUi() {
        seekBar = (SeekBar) findViewById(R.id.seekbar);
        if (seekBar != null) {
            if (audioService != null && isPlayingPlaylist()) {
                seekBar.setEnabled(true);
                if (audioService.isPrepared()) {
                    seekBar.setMax(audioService.getDuration());
                    // The service title is fetched only when no title view is cached, no title was
                    // shown, or no_track is displayed, so a title set by a broadcast is kept.
                    if (trackTitleView == null
                            || statusText == null
                            || (statusText.equals(getString(R.string.no_track)))) {
                        String trackTitle = audioService.getNowPlayingText();
                        setTrackTitle(trackTitle);
                    }
                    int currentTime = audioService.getPosition();
                    String currentTimeStr = "0:00";
                    if (currentTime != -1) {
                        seekBar.setProgress(currentTime);
                        currentTimeStr = TimeFormatter.format(currentTime);
                    } else {
                        seekBar.setProgress(0);
                    }
                    setCurrentTime(currentTimeStr);
                    int duration = audioService.getDuration();
                    if (duration != -1) {
                        String totalTimeStr = TimeFormatter.format(duration);
                        setTotalTime(totalTimeStr);
                    } else {
                        setTotalTime("0:00");
                    }
                    if (audioService.isPlaying()) {
                        // Starts the once-per-second progress loop; progressRunnable reposts
                        // itself only while the service is playing.
                        seekBar.postDelayed(progressRunnable, 1000);
                    }
                } else {
                    seekBar.setProgress(0);
                }
                // The listener is set again on each refresh; it reacts only to user drags and
                // seeks the service only while this screen's playlist is the one playing.
                seekBar.setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener() {
                    @Override
                    public void onProgressChanged(SeekBar seekBar,
                                                  int progressValue, boolean fromUser) {
                        if (fromUser && audioService != null) {
                            if (isPlayingPlaylist()) {
                                audioService.seekTo(progressValue);
                            }
                            setCurrentTime(TimeFormatter.format(progressValue));
                        }
                    }

                    @Override
                    public void onStartTrackingTouch(SeekBar seekBar) {
                    }

                    @Override
                    public void onStopTrackingTouch(SeekBar seekBar) {
                    }
                });
                updatePlayPauseButtons(audioService.isPlaying());
            } else {
                seekBar.setEnabled(false);
                seekBar.setProgress(0);
                updatePlayPauseButtons(false);
                setCurrentTime("0:00");
                setTotalTime("0:00");
                setTrackTitle(getString(R.string.no_track));
                stopBlinking();
                // Refresh the list view.
                RecyclerView.Adapter adapter = recyclerView.getAdapter();
                if (adapter != null) {
                    adapter.notifyDataSetChanged();
                }
            }
        }
    }

    /**
     * Puts the current playlist in the manager's shared slot and asks the manager to write it to
     * the JSON file; the PLAYLIST_SAVED answer needs no action here.
     */
    private void savePlaylist() {
        Intent pmIntent = new Intent("com.bribera.laguindia.populer.Audio433953.PlaylistManager.action.SAVE",
                null, this, Audio433953_PlaylistManager.class);
        pmIntent.putExtra("com.bribera.laguindia.populer.PlaylistManager.extra.FILENAME", "Audio433953_playlist.json");
        Audio433953_PlaylistManager.setSharedPlaylist(playlist);
        startService(pmIntent);
    }

    /**
     * After stopping the blinker the elapsed time is forced visible, since a blink may have left
     * it hidden; nothing happens if that view was never looked up.
     */
    private void stopBlinking() {
        if (blinker != null && timeCurrentView != null) {
            blinker.stop();
            timeCurrentView.setVisibility(View.VISIBLE);
        }
    }

    // Hands the loaded playlist to the service, keeping the service's current track and state.
    private void syncServicePlaylist(Playlist newPlaylist) {
        // Does nothing without a service or a new playlist. When the service holds a different
        // object that is still the same playlist, the item the service is playing is located in
        // the new list, first by item and then by uri, and made current; a service holding an
        // unrelated playlist returns early and keeps it.
        if (audioService != null && newPlaylist != null) {
            Playlist servicePlaylist = audioService.getPlaylist();
            if (servicePlaylist != null) {
                Playlist.prepare();
                if (!servicePlaylist.equals(playlist)) {
                    if (!servicePlaylist.isSamePlaylist(newPlaylist)) {
                        return;
                    }
                    int index = servicePlaylist.getCurrentIndex();
                    // The service's index is trusted only if its item is the one the service
                    // reports as current; for example, if index 2 now holds another track after a
                    // reload, the playing item is searched for anew.
                    if (index == -1 || !AudioItem.areSame(servicePlaylist.getItem(index), audioService.getCurrentItem())) {
                        AudioItem item = audioService.getCurrentItem();
                        if (item != null) {
                            index = newPlaylist.indexOf(item);
                            if (index == -1) {
                                index = newPlaylist.indexOfUri(item.uri);
                            }
                        } else {
                            index = -1;
                        }
                    }
                    // An item that cannot be found leaves the index at -1, which isValidIndex
                    // rejects, so the new list keeps its own current index.
                    if (newPlaylist.isValidIndex(index)) {
                        newPlaylist.setCurrentIndex(index);
                    }
                }
                // Update the playback state to match the state in the service.
                newPlaylist.playbackState = audioService.getPlaybackState();
            }
            // Also reached when the service had no playlist, in which case the service simply
            // adopts the new one.
            audioService.setPlaylist(newPlaylist);
            audioService.startPosition = 0;
        }
    }

    /**
     * Moves the seek bar and elapsed time from the service once per second and reposts itself only
     * while playing, so the loop ends on pause or stop; a position of -1 shows 0:00.
     */
    private Runnable progressRunnable = new Runnable() {
        @Override
        public void run() {
            if (audioService != null) {
                if (seekBar != null) {
                    int currentTime = audioService.getPosition();
                    if (currentTime != -1) {
                        seekBar.setProgress(currentTime);
                        String currentTimeStr = TimeFormatter.format(currentTime);
                        setCurrentTime(currentTimeStr);
                    } else {
                        seekBar.setProgress(currentTime);
                        setCurrentTime("0:00");
                    }
                    if (audioService.isPlaying()) {
                        seekBar.postDelayed(this, 1000);
                    }
                }
            }
        }
    };

    /**
     * Row taps play that row; negative positions are ignored.
     */
    @Override
    public void onItemClick(int position) {
        if (position < 0) {
            return;
        }
        playTrackAt(position);
        getAnalyticsEventName();
        getActivityTitleForAnalytics();
    }

    /**
     * Each entry stores the row position as its item id and the action as its group id, which
     * onContextItemSelected decodes. The header is the item title, or a generic title with no
     * track info entry when the item is null. Ringtone is offered only on devices with telephony.
     */
    @Override
    public void onCreateItemContextMenu(ContextMenu menu, int position) {
        if (playlist != null && playlist.isValidIndex(position)) {
            AudioItem audioItem = playlist.getItem(position);
            if (audioItem != null) {
                menu.setHeaderTitle(audioItem.title);
                menu.add(6, position, 0, R.string.audio_context_menu_track_info);
            } else {
                menu.setHeaderTitle(R.string.audio_context_menu_title);
            }
            if (ringtoneEnabled && hasTelephony()) {
                menu.add(1, position, 0,
                        R.string.audio_context_menu_ringtone);
            }
            if (notificationEnabled) {
                menu.add(2, position, 0,
                        R.string.audio_context_menu_notification_sound);
            }
            if (alarmEnabled) {
                menu.add(3, position, 0,
                        R.string.audio_context_menu_alarm_sound);
            }
            if (shareEnabled) {
                menu.add(4, position, 0,
                        R.string.audio_context_menu_share);
            }
        }
    }

    @Override
    protected String getActivityTitleForAnalytics() {
        return getString(R.string.Audio433953_activity_title);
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
        return helper.isReachable(this, "material");
    }

    @Override
    protected boolean isToolbarEnabled() {
        return true;
    }

    /**
     * Handles the return from the write-settings screen (request 50): with access now granted and
     * a request still pending, setAsSound runs again and continues to the storage permission step;
     * without access the pending request is dropped. The base class is called for every request
     * code.
     */
    @Override
    protected void onActivityResult(final int requestCode, int resultCode, Intent data) {
        if (requestCode == 50) {
            if (this.canWriteSettings()) {
                if (pendingRingtoneType != -1 && pendingTrackIndex != -1) {
                    setAsSound(pendingRingtoneType, pendingTrackIndex);
                }
            } else {
                pendingRingtoneType = -1;
                pendingTrackIndex = -1;
            }
        }
        super.onActivityResult(requestCode, resultCode, data);
    }

    @Override
    public void onBackPressed() {
        super.onBackPressed();
    }

    /**
     * Routes the control bar buttons. Play hands the local playlist to the service and starts it
     * at the playlist's current index with player type 0. Prev and next command the service only
     * when it holds this playlist, otherwise they just move this playlist's current row. Shuffle
     * toggles, and repeat cycles from off to one track to all tracks and back to off, each saving
     * the mode and showing a toast.
     */
    @Override
    public void onClick(View v) {
        if (v == null) {
            return;
        }
        int id = v.getId();
        if (id == R.id.play) {
            if (audioService != null) {
                audioService.setPlaylist(playlist);
                audioService.startPosition = 0;
                Intent playerIntent = new Intent(audioService.getPlayAction(), null, this,
                        audioService.getClass());
                // Without a playlist, track 0 is requested.
                int trackIndex = 0;
                if (playlist != null) {
                    trackIndex = playlist.getCurrentIndex();
                }
                playerIntent.putExtra("com.bribera.laguindia.populer.extra.TRACK_INDEX", trackIndex);
                playerIntent.putExtra("com.bribera.laguindia.populer.extra.PLAYER_TYPE", 0);
                startService(playerIntent);
                getAnalyticsEventName();
                getActivityTitleForAnalytics();
            }
        } else if (id == R.id.pause) {
            if (audioService != null) {
                Intent pauseIntent = new Intent(audioService.getPauseAction(), null, this,
                        audioService.getClass());
                startService(pauseIntent);
            }
        } else if (id == R.id.stop) {
            if (audioService != null) {
                Intent stopIntent = new Intent(audioService.getStopAction(), null, this,
                        audioService.getClass());
                startService(stopIntent);
            }
        } else if (id == R.id.prev) {
            if (isPlayingPlaylist()) {
                Intent playerIntent = new Intent(audioService.getPreviousAction(), null, this,
                        audioService.getClass());
                startService(playerIntent);
            } else {
                // With nothing playing from this playlist, only the current row moves and the list
                // is redrawn to show it.
                if (playlist != null) {
                    playlist.previous();
                    RecyclerView.Adapter adapter = recyclerView.getAdapter();
                    if (adapter != null) {
                        adapter.notifyDataSetChanged();
                    }
                } else {
                    String errorMsg = getString(R.string.error_no_playlist);
                    Toast toast = Toast.makeText(this, errorMsg, Toast.LENGTH_LONG);
                    toast.show();
                }
            }
        } else if (id == R.id.next) {
            if (isPlayingPlaylist()) {
                Intent playerIntent = new Intent(audioService.getNextAction(), null, this,
                        audioService.getClass());
                startService(playerIntent);
            } else {
                if (playlist != null) {
                    playlist.advance(Playlist.AdvanceReason.MANUAL);
                    RecyclerView.Adapter adapter = recyclerView.getAdapter();
                    if (adapter != null) {
                        adapter.notifyDataSetChanged();
                    }
                } else {
                    String errorMsg = getString(R.string.error_no_playlist);
                    Toast toast = Toast.makeText(this, errorMsg, Toast.LENGTH_LONG);
                    toast.show();
                }
            }
        } else if (id == R.id.indicator_shuffle) {
            Playlist.ShuffleMode shuffleMode = getPlaylistMode();
            if (shuffleMode == Playlist.ShuffleMode.SEQUENTIAL) {
                setPlaylistMode(Playlist.ShuffleMode.SHUFFLE,
                        getString(R.string.audio_shuffle_is_on));
            } else {
                setPlaylistMode(Playlist.ShuffleMode.SEQUENTIAL,
                        getString(R.string.audio_shuffle_is_off));
            }
        } else if (id == R.id.indicator_repeat) {
            Playlist.RepeatMode repeatMode = getRepeatMode();
            switch (repeatMode) {
                case OFF:
                    setRepeatMode(
                            Playlist.RepeatMode.ONE_TRACK,
                            getString(R.string.repeating_current_song));
                    break;
                case ONE_TRACK:
                    setRepeatMode(
                            Playlist.RepeatMode.ALL_TRACKS,
                            getString(R.string.repeating_all_songs));
                    break;
                case ALL_TRACKS:
                    setRepeatMode(
                            Playlist.RepeatMode.OFF,
                            getString(R.string.repeat_is_off));
                    break;
            }
        }
    }

    @Override
    public boolean onContextItemSelected(MenuItem item) {
        // The item id is the row position and the group id is the action. onCreateItemContextMenu adds
        // 1 ringtone, 2 notification, 3 alarm, 4 share and 6 track info. The other groups act on
        // the cache and the player.
        int position = item.getItemId();
        // An item id of -1 skips the switch and goes to the base class.
        if (position != -1) {
            // Records whether a pause, stop or reset action took effect for the row.
            boolean playerCommandIssued = false;
            switch (item.getGroupId()) {
                case 1:
                    // Ringtone.
                    if (ringtoneEnabled) {
                        // Write-settings access is checked first; setAsSound then takes care of
                        // the storage permission.
                        if (this.canWriteSettings()) {
                            setAsSound(1, position);
                        } else {
                            this.requestWriteSettings(1, position);
                        }
                        return true;
                    }
                    break;
                case 2:
                    // Notification sound.
                    if (notificationEnabled) {
                        if (this.canWriteSettings()) {
                            setAsSound(2, position);
                        } else {
                            this.requestWriteSettings(2, position);
                        }
                        return true;
                    }
                    break;
                case 3:
                    // Alarm sound.
                    if (alarmEnabled) {
                        if (this.canWriteSettings()) {
                            setAsSound(3, position);
                        } else {
                            this.requestWriteSettings(3, position);
                        }
                        return true;
                    }
                    break;
                case 4:
                    // Share.
                    if (shareEnabled) {
                        Intent actionIntent = null;
                        if (playlist != null) {
                            AudioItem audioItem = playlist.getItem(position);
                            if (audioItem != null) {
                                String description = describeItem(audioItem);
                                // Falls back to the app name when the item gives no description.
                                if (description.length() == 0) {
                                    description = getString(R.string.listening_to,
                                            AppInfo.getAppName(this, themeColor));
                                }
                                actionIntent = new Intent(Intent.ACTION_SEND);
                                actionIntent.setType("text/plain");
                                actionIntent.putExtra(Intent.EXTRA_TEXT, description);
                            } else {
                                String errorMsg = getString(R.string.error_could_not_get_selected_item);
                                Toast toast = Toast.makeText(this, errorMsg, Toast.LENGTH_LONG);
                                toast.show();
                            }
                        }  else {
                            String errorMsg = getString(R.string.error_no_playlist);
                            Toast toast = Toast.makeText(this, errorMsg, Toast.LENGTH_LONG);
                            toast.show();
                        }
                        if (actionIntent != null) {
                            startActivity(actionIntent);
                            return true;
                        }
                    }
                    break;
                case 6:
                    // Track info.
                    if (playlist != null) {
                        final AudioItem audioItem = playlist.getItem(position);
                        if (audioItem != null) {
                            audioItem.type.isLive();
                            // The item is stored and the progress dialog shown; onPrepareDialog
                            // for id 3 starts the metadata fetch that suits this item.
                            trackInfoItem = audioItem;
                            showDialog(3);
                        }
                    }
                    return true;
                case 11:
                    // Download, then play.
                    if (playlist != null) {
                        final AudioItem audioItem = playlist.getItem(position);
                        if (audioItem != null) {
                            // Only cacheable, non-live items are downloaded; any other item still
                            // counts as handled.
                            if (audioItem.isCacheable() && !audioItem.type.isLive()) {
                                int requestCode = RequestCodes.next();
                                Playlist currentPlaylist = playlist;
                                final String trackTitle = audioItem.title;
                                Intent serviceIntent = new Intent("com.bribera.laguindia.populer.audio.action.PLAY",
                                        null, this, AudioService.class);
                                serviceIntent.putExtra("com.bribera.laguindia.populer.extra.TRACK_INDEX", position);
                                serviceIntent.putExtra("com.bribera.laguindia.populer.extra.PLAYER_TYPE", 0);
                                if (currentPlaylist != null) {
                                    String playlistId = currentPlaylist.id;
                                    serviceIntent.putExtra("com.bribera.laguindia.populer.extra.PLAYLIST_ID", playlistId);
                                }
                                serviceIntent.putExtra("com.bribera.laguindia.populer.extra.PLAYLIST_MANAGER_PREFIX",
                                        Audio433953_PlaylistManager.getActionPrefix());
                                if (trackTitle != null && !trackTitle.isEmpty()) {
                                    serviceIntent.putExtra("com.bribera.laguindia.populer.extra.TITLE", trackTitle);
                                }
                                // The PendingIntent carries an intent to reload the playlist.
                                Intent intent = Audio433953_PlaylistManager.createLoadIntent(this,
                                        "Audio433953_playlist.json");
                                int pin = RequestCodes.next();
                                PendingIntent pendingIntent = PendingIntent.getService(this,
                                        pin, intent, 0);
                                serviceIntent.putExtra("com.bribera.laguindia.populer.extra.PLAYLIST_LOAD_INTENT",
                                        pendingIntent);
                                pendingIntent = PendingIntent.getService(this, requestCode,
                                        serviceIntent, 0);
                                if (pendingIntent != null) {
                                    // With the cache service bound it is called directly;
                                    // otherwise a DOWNLOAD intent starts it with the same uri and
                                    // autoplay intent.
                                    if (cacheService != null) {
                                        cacheService.startDownload(audioItem.uri, false,
                                                true, pendingIntent);
                                    } else {
                                        Intent cacheServiceIntent = new Intent(
                                                "com.bribera.laguindia.populer.AudioCache.action.DOWNLOAD",
                                                null, getApplicationContext(),
                                                AudioCacheService.class);
                                        cacheServiceIntent.putExtra("com.bribera.laguindia.populer.extra.FROM_URI",
                                                audioItem.uri);
                                        cacheServiceIntent.putExtra("com.bribera.laguindia.populer.extra.AUTOPLAY", true);
                                        cacheServiceIntent.putExtra(
                                                "com.bribera.laguindia.populer.extra.AUTOPLAY_INTENT", pendingIntent);
                                        startService(cacheServiceIntent);
                                    }
                                } else {
                                    String errorMsg = getString(
                                            R.string.error_unable_to_start_audio_service);
                                    Toast toast = Toast.makeText(this, errorMsg, Toast.LENGTH_LONG);
                                    toast.show();
                                    return true;
                                }
                                getAnalyticsEventName();
                                getActivityTitleForAnalytics();
                            }
                        }
                    }
                    return true;
                case 12:
                    // Download.
                    if (playlist != null) {
                        final AudioItem audioItem = playlist.getItem(position);
                        if (audioItem != null) {
                            if (audioItem.isCacheable() && !audioItem.type.isLive()) {
                                if (cacheService != null) {
                                    cacheService.download(audioItem.uri);
                                } else {
                                    Intent cacheServiceIntent = new Intent("com.bribera.laguindia.populer.AudioCache.action.DOWNLOAD",
                                            null, getApplicationContext(), AudioCacheService.class);
                                    cacheServiceIntent.putExtra("com.bribera.laguindia.populer.extra.FROM_URI", audioItem.uri);
                                    cacheServiceIntent.putExtra("com.bribera.laguindia.populer.extra.AUTOPLAY", false);
                                    startService(cacheServiceIntent);
                                }
                                return true;
                            }
                        }
                    }
                    return true;
                case 13:
                    // Cancel the download.
                    if (playlist != null && cacheService != null) {
                        final AudioItem audioItem = playlist.getItem(position);
                        if (audioItem != null) {
                            cacheService.cancelDownload(audioItem.uri);
                            return true;
                        }
                    }
                    return true;
                case 14:
                case 15:
                    // Groups 14 and 15 both play the row.
                    playTrackAt(position);
                    getAnalyticsEventName();
                    getActivityTitleForAnalytics();
                    return true;
                case 16:
                    // Pause.
                    if (audioService != null && playlist != null && playlist.isSamePlaylist(audioService.getPlaylist())) {
                        if (playlist.isCurrentIndex(position)) {
                            playerCommandIssued = true;
                        }
                        if (playerCommandIssued) {
                            audioService.startPosition = 0;
                            audioService.setAutoPlay(false);
                            final Intent pauseIntent = new Intent(audioService.getPauseAction(),
                                    null, this, audioService.getClass());
                            startService(pauseIntent);
                            return true;
                        }
                    }
                    return true;
                case 17:
                    // Stop.
                    if (audioService != null && playlist != null && playlist.isSamePlaylist(audioService.getPlaylist())) {
                        if (playlist.isCurrentIndex(position)) {
                            playerCommandIssued = true;
                        }
                        if (playerCommandIssued) {
                            audioService.startPosition = 0;
                            audioService.setAutoPlay(false);
                            final Intent stopIntent = new Intent(audioService.getStopAction(),
                                    null, this, audioService.getClass());
                            startService(stopIntent);
                            return true;
                        }
                    }
                    return true;
                case 18:
                    // Reset the track position and its download progress.
                    if (audioService != null && playlist != null) {
                        if (playlist.isSamePlaylist(audioService.getPlaylist()) && playlist.isCurrentIndex(position)) {
                            audioService.startPosition = 0;
                            audioService.setAutoPlay(false);
                            audioService.seekTo(0);
                            if (cacheService != null) {
                                cacheService.setDownloadProgress(
                                        playlist.uriAt(position), 0);
                            }
                            playerCommandIssued = true;
                        } else if (cacheService != null) {
                            cacheService.setDownloadProgress(
                                    playlist.uriAt(position), 0);
                            playerCommandIssued = true;
                        }
                        if (playerCommandIssued) {
                            RecyclerView.Adapter adapter = recyclerView.getAdapter();
                            if (adapter != null) {
                                adapter.notifyDataSetChanged();
                                return true;
                            }
                        }
                    }
                    return true;
                case 19:
                    // Deletes the cached file through the bound service, or through a DELETE
                    // intent when the service is not bound.
                    if (playlist != null) {
                        final AudioItem audioItem = playlist.getItem(position);
                        if (audioItem != null) {
                            // Delete the cached file.
                            if (cacheService != null) {
                                cacheService.deleteCached(audioItem.uri);
                            } else {
                                Intent intent1 = new Intent("com.bribera.laguindia.populer.AudioCache.action.DELETE",
                                        null, getApplicationContext(),
                                        AudioCacheService.class);
                                intent1.putExtra("com.bribera.laguindia.populer.extra.FROM_URI",
                                        audioItem.uri);
                                startService(intent1);
                            }
                            return true;
                        }
                    }
                    return true;
                default:
                    return super.onContextItemSelected(item);
            }
            // Groups that break out of the switch, such as a disabled ringtone entry or a share
            // without a playlist, are still reported as handled.
            return true;
        }
        return super.onContextItemSelected(item);
    }

    /**
     * Inflates the control bar, wires the buttons, sets up the list, restores dialog and refresh
     * state from a saved bundle, then obtains the playlist. A playlist the manager must expand is
     * requested asynchronously and arrives through PlaylistManagerReceiver; any other is built
     * from the resource arrays and shown at once. Services are bound later, in onStart.
     */
    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        broadcastManager = LocalBroadcastManager.getInstance(this);
        setToolbarTitle(R.string.Audio433953_activity_title);
        // Inflate view for the music controls.
        ViewStub musicControlsStub = (ViewStub) findViewById(R.id.music_controls);
        if (musicControlsStub != null) {
            musicControlsStub.setLayoutResource(R.layout.music_controls);
            // Specify an inflated id for this inflated view.
            musicControlsStub.setInflatedId(View.NO_ID);
            View inflated = musicControlsStub.inflate();
            if (inflated == null) {
                musicControlsStub.setVisibility(View.GONE);
            }
        }
        // Buttons in the main UI.
        if (playButton == null) {
            // Get a reference to the play button.
            playButton = (ImageButton) findViewById(R.id.play);
        }
        if (playButton != null) {
            playButton.setOnClickListener(this);
        }
        if (pauseButton == null) {
            // Get a reference to the pause button.
            pauseButton = (ImageButton) findViewById(R.id.pause);
        }
        if (pauseButton != null) {
            pauseButton.setOnClickListener(this);
        }

        ImageButton image = (ImageButton) findViewById(R.id.prev);
        if (image != null) {
            image.setOnClickListener(this);
        }
        image = (ImageButton) findViewById(R.id.next);
        if (image != null) {
            image.setOnClickListener(this);
        }
        image = (ImageButton) findViewById(R.id.indicator_shuffle);
        if (image != null) {
            image.setOnClickListener(this);
        }
        image = (ImageButton) findViewById(R.id.indicator_repeat);
        if (image != null) {
            image.setOnClickListener(this);
        }
        // Configure the list view.
        recyclerView = (RecyclerView) findViewById(R.id.recycler);
        recyclerView.setHasFixedSize(true);
        layoutManager = new LinearLayoutManager(this);
        recyclerView.setLayoutManager(layoutManager);

        if (themeColor == -1) {
            themeColor = AppInfo.getAppNameId(this);
        }

        boolean restoringTrackInfo;
        Bundle previousState = savedInstanceState;
        if (previousState != null) {
            restoringTrackInfo = previousState.getBoolean("ShowingTrackInfo");
            showingTrackInfo = restoringTrackInfo;
            // These keys must match the ones written in onSaveInstanceState.
            String trackHtml = previousState.getString("LastBad7Html");
            lastBadHtml = trackHtml;
            trackInfoItem = (AudioItem) previousState.getParcelable("GettingTrackInfo");
            // A saved item means a fetch was in progress; counting that as restoring track info
            // also makes the playlist load below use a max age of 0.
            if (trackInfoItem != null) {
                restoringTrackInfo = true;
            }
            trackInfoTitle = previousState.getString("TrackInfoTitle");
            trackInfoAlbum = previousState.getString("TrackInfoAlbum");
            trackInfoArtist = previousState.getString("TrackInfoArtist");
            trackInfoYear = previousState.getString("TrackInfoYear");
            trackInfoShoutcast = previousState.getString("TrackInfoShoutcast");
            trackInfoDescription = previousState.getString("TrackInfoDescription");
            trackInfoScrollY = previousState.getInt("TrackInfoScrollY", 0);
            statusText = previousState.getString("StatusText");
            if (statusText != null) {
                setTrackTitle(statusText);
            }
            progressPending = previousState.getBoolean("StartProgressWhenActionReady");
            refreshNeeded = previousState.getBoolean("NeedRefreshAction");
            playlistExpandable = previousState.getBoolean("PlaylistIsExpandable");
        } else {
            restoringTrackInfo = false;
        }
        Intent intent = getIntent();
        // Auto-play is read only on a fresh start, so recreation after a rotation does not start
        // playback again.
        if (intent != null && savedInstanceState == null) {
            autoPlayTrack = intent.getIntExtra("AutoPlayTrack", -1);
            intent.getBooleanExtra("fromNotification", false);
        }
        playOnStart = false;
        // When the manager is still loading or expanding, no new request is made; its broadcast
        // delivers the playlist once the receiver is registered.
        if (!Audio433953_PlaylistManager.isLoadingOrExpanding(this)) {
            playlistExpandable = Playlist.isExpandable(this, R.array.Audio433953_track_types,
                    R.array.Audio433953_track_files);
            if (playlistExpandable) {
                refreshNeeded = true;
                // One day normally; 0 when a track info dialog is shown or being restored.
                long maxAge = !showingTrackInfo && !restoringTrackInfo ? TimeUnit.DAYS.toMillis(1) : 0;
                loadPlaylist(maxAge); // Expire the playlist after this many milliseconds.
            } else {
                Playlist.PlaylistExpander builder = new Playlist.PlaylistExpander(this);
                builder.name = "Audio433953/playlist_859450_245788_433953";
                Playlist.PlaylistExpander resourceBuilder = builder.withResources(this,
                        R.array.Audio433953_track_files,
                        R.array.Audio433953_track_titles,
                        R.array.Audio433953_track_descriptions,
                        R.array.Audio433953_track_types);
                resourceBuilder.source = Playlist.PlaylistSource.AUTOMATIC;
                resourceBuilder.shuffleMode = getPlaylistMode();
                resourceBuilder.repeatMode = getRepeatMode();
                resourceBuilder.ownerClassName = getClass().getName();
                playlist = resourceBuilder.build();
                refreshPlaylistView();
            }
        } else {
            // After recreation playlistExpandable already came from the bundle; only a fresh start
            // computes it.
            if (savedInstanceState == null) {
                playlistExpandable = Playlist.isExpandable(this, R.array.Audio433953_track_types,
                        R.array.Audio433953_track_files);
                refreshNeeded = playlistExpandable;
            }
            // Resumes the busy indicator for an expansion still in progress.
            if (Audio433953_PlaylistManager.isExpanding(this)) {
                startRefreshAnimation();
            }
        }
        // Hardware volume keys then adjust media volume while this screen is in front.
        setVolumeControlStream(AudioManager.STREAM_MUSIC);
        AdLoader.load(this,
                (LinearLayout) findViewById(R.id.contentAdLayout));
        // Save the current screen rotation.
        Display display = ((WindowManager) getSystemService(Context.WINDOW_SERVICE)).getDefaultDisplay();
        if (display != null) {
            lastRotation = display.getRotation();
        }

        // Passing -1 derives the colours from the toolbar theme; onToolbarSwatchReady later
        // applies them again with the title text colour.
        applyThemeColors(-1);
    }

    /**
     * Builds the track info dialog (2) and the progress dialog (3) once per id until removeDialog;
     * their contents are set in onPrepareDialog, which runs on every showDialog, so dialog 2's
     * view is kept in trackInfoView.
     */
    @Override
    protected Dialog onCreateDialog(final int id) {
        switch (id) {
            case 2:
                // Track info.
                LayoutInflater li = LayoutInflater.from(this);
                trackInfoView = li.inflate(R.layout.audio_track_info, null);
                return new AlertDialog.Builder(this)
                        .setTitle(R.string.track_info_dialog_title)
                        .setView(trackInfoView)
                        .setPositiveButton(android.R.string.ok,
                                new DialogInterface.OnClickListener() {
                                    @Override
                                    public void onClick(DialogInterface dialog,
                                                        int which) {
                                        // Closing with OK or cancel clears showingTrackInfo, so
                                        // the dialog is not restored after recreation.
                                        showingTrackInfo = false;
                                    }
                                })
                        .setOnCancelListener(new DialogInterface.OnCancelListener() {
                            @Override
                            public void onCancel(DialogInterface dialog) {
                                showingTrackInfo = false;
                            }
                        }).create();
            case 3:
                // Getting the track info.
                ProgressDialog progressDialog = new ProgressDialog(this);
                progressDialog.setMessage(getString(R.string.getting_track_info));
                progressDialog.setIndeterminate(true);
                progressDialog.setOnCancelListener(new DialogInterface.OnCancelListener() {
                    @Override
                    public void onCancel(DialogInterface dialog) {
                        // Cancelling stops the metadata task and removes the dialog so the next
                        // request builds a fresh one; when the task has already finished, nothing
                        // more happens.
                        if (trackInfoTask != null) {
                            trackInfoTask.cancel(true);
                            trackInfoTask = null;
                            trackInfoItem = null;
                            removeDialog(3);
                        }
                    }
                });
                return progressDialog;
        }
        return super.onCreateDialog(id);
    }

    /**
     * Shows share as an always-visible action with its icon, or removes it. The refresh item is
     * kept only when refreshNeeded, and a refresh requested before the menu existed is started
     * now. The base class overload receives the inflater, the menu and a false flag.
     */
    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        MenuInflater mi = getMenuInflater();
        mi.inflate(R.menu.audio_list_options_menu, menu);
        if (shareMenuEnabled) {
            MenuItem item = menu.findItem(R.id.share);
            if (item != null) {
                item.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);
                if (item != null) {
                    item.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);
                    item.setIcon(R.drawable.ic_share_black_24dp);
                }
            }
        } else {
            menu.removeItem(R.id.share);
        }
        if (refreshNeeded) {
            refreshItem = menu.findItem(R.id.refresh);
            if (progressPending) {
                startRefreshAnimation();
            }
        } else {
            refreshItem = null;
            menu.removeItem(R.id.refresh);
        }
        return super.onCreateOptionsMenu(mi, menu, false);
    }

    @Override
    public void onDelayedAdLoad() {
        super.onDelayedAdLoad();
        AdLoader.load(this,
                (LinearLayout) findViewById(R.id.contentAdLayout));
    }

    /**
     * Cancels a running metadata fetch, drops the item and the service reference; unbinding has
     * already happened in onStop.
     */
    @Override
    protected void onDestroy() {
        if (trackInfoTask != null) {
            trackInfoTask.cancel(true);
            trackInfoTask = null;
        }
        trackInfoItem = null;
        audioService = null;
        super.onDestroy();
    }

    /**
     * Repeat items act only when a playlist exists; shuffle items always apply but leave
     * optionHandled false, so the base class also receives them. Refresh stores the scroll and
     * playback state before expanding the playlist again.
     */
    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        boolean optionHandled = false;
        int id = item.getItemId();
        if (id == R.id.repeat_mode_off) {
            if (playlist != null) {
                setRepeatMode(Playlist.RepeatMode.OFF, null);
                optionHandled = true;
            }
        } else if (id == R.id.repeat_mode_single) {
            if (playlist != null) {
                setRepeatMode(Playlist.RepeatMode.ONE_TRACK, null);
                optionHandled = true;
            }
        } else if (id == R.id.repeat_mode_all) {
            if (playlist != null) {
                setRepeatMode(Playlist.RepeatMode.ALL_TRACKS, null);
                optionHandled = true;
            }
        } else if (id == R.id.shuffle_mode_off) {
            setPlaylistMode(Playlist.ShuffleMode.SEQUENTIAL, null);
            optionHandled = false;
        } else if (id == R.id.shuffle_mode_on) {
            setPlaylistMode(Playlist.ShuffleMode.SHUFFLE, null);
            optionHandled = false;
        } else if (id == R.id.refresh) {
            savePlaybackState();
            expandPlaylist();
            getAnalyticsEventName();
            getActivityTitleForAnalytics();
            optionHandled = true;
        } else if (id == R.id.stop) {
            if (audioService != null) {
                Intent playerIntent = new Intent(audioService.getStopAction(), null, this,
                        audioService.getClass());
                startService(playerIntent);
            }
            optionHandled = true;
        } else if (id == R.id.goto_current_track) {
            // The list scrolls to the playing track; without one, a toast says so.
            if (isPlayingPlaylist() && !audioService.isStopped() && playlist.getCurrentIndex() != -1) {
                layoutManager.scrollToPositionWithOffset(playlist.getCurrentIndex(), 0);
            } else {
                String errorMsg = getString(R.string.no_current_track);
                Toast toast = Toast.makeText(this, errorMsg, Toast.LENGTH_LONG);
                toast.show();
            }
            optionHandled = true;
        } else if (id == R.id.share) {
            // Share text prefers the service's now-playing text, ignoring the no_track text, plus
            // a web link's uri; then the local current item; and last the app name.
            String description = "";
            if (audioService != null && audioService.isPrepared()) {
                String videoTitle = audioService.getNowPlayingText();
                if (videoTitle != null && videoTitle.length() > 0 && !videoTitle.equals(getString(R.string.no_track))) {
                    description = getString(R.string.listening_to, videoTitle);
                }
                AudioItem audioItem = audioService.getCurrentItem();
                if (audioItem != null && audioItem.isWebLink()) {
                    if (description.length() > 0) {
                        description += " ";
                    }
                    description += audioItem.uri;
                }
            } else if (playlist != null && playlist.getCurrentIndex() != -1) {
                description = describeItem(playlist.getCurrentItem());
            }
            if (description.length() == 0) {
                description = getString(R.string.listening_to, AppInfo.getAppName(this, themeColor));
            }
            Intent intent = new Intent(Intent.ACTION_SEND);
            intent.setType("text/plain");
            intent.putExtra(Intent.EXTRA_TEXT, description);
            startActivity(intent);
            optionHandled = true;
        }
        // The base class is consulted only for items not handled here.
        if (!optionHandled && super.onOptionsItemSelected(item)) {
            optionHandled = true;
        }
        return optionHandled;
    }

    /**
     * Stores scroll position and playback state each time the screen leaves the foreground, and
     * clears retainingInstance.
     */
    @Override
    protected void onPause() {
        super.onPause();
        savePlaybackState();
        retainingInstance = false;
    }

    /**
     * For id 2 it fills the info views: the title falls back to track_has_no_title, and artist,
     * album, year, stream status and description each show heading, divider and text only when
     * non-empty. For id 3 it starts the fetch that suits the item: live streams use
     * MetadataFetchTask unless isNewTrackUrl is false, assets open a file descriptor for
     * AssetInfoTask, and other items use StreamInfoTask.
     */
    @Override
    protected void onPrepareDialog(final int id, Dialog dialog) {
        super.onPrepareDialog(id, dialog);

        switch (id) {
            case 2:
                // Returns without filling when the dialog has been closed or its view is missing.
                if (!this.showingTrackInfo || trackInfoView == null) {
                    return;
                }
                TextView titleText = (TextView) trackInfoView
                        .findViewById(R.id.title_text);
                if (titleText != null) {
                    String titleStr = trackInfoTitle != null
                            && trackInfoTitle.length() > 0 ? trackInfoTitle
                            : getString(R.string.track_has_no_title);
                    titleText.setText(titleStr);
                }
                View artistHeading = trackInfoView
                        .findViewById(R.id.artist_heading);
                View artistLine = trackInfoView.findViewById(R.id.artist_line);
                TextView artistText = (TextView) trackInfoView
                        .findViewById(R.id.artist_text);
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
                View albumHeading = trackInfoView
                        .findViewById(R.id.album_heading);
                View albumLine = trackInfoView.findViewById(R.id.album_line);
                TextView albumText = (TextView) trackInfoView
                        .findViewById(R.id.album_text);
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
                TextView yearText = (TextView) trackInfoView
                        .findViewById(R.id.year_text);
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
                View shoutcastHeading = trackInfoView
                        .findViewById(R.id.shoutcast_heading);
                View shoutcastLine = trackInfoView
                        .findViewById(R.id.shoutcast_line);
                TextView shoutcastText = (TextView) trackInfoView
                        .findViewById(R.id.shoutcast_text);
                if (trackInfoShoutcast != null
                        && trackInfoShoutcast.length() > 0) {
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
                View descriptionHeading = trackInfoView
                        .findViewById(R.id.description_heading);
                View descriptionLine = trackInfoView
                        .findViewById(R.id.description_line);
                TextView descriptionText = (TextView) trackInfoView
                        .findViewById(R.id.description_text);
                if (trackInfoDescription != null
                        && trackInfoDescription.length() > 0) {
                    if (descriptionHeading != null) {
                        descriptionHeading.setVisibility(View.VISIBLE);
                    }
                    if (descriptionLine != null) {
                        descriptionLine.setVisibility(View.VISIBLE);
                    }
                    if (descriptionText != null) {
                        descriptionText.setText(trackInfoDescription);
                        descriptionText.setVisibility(View.VISIBLE);
                        final ScrollView scrollView = (ScrollView) trackInfoView
                                .findViewById(R.id.scrollview);
                        if (scrollView != null) {
                            // The scroll is posted so it runs after layout, when the new text has
                            // its height; scrolling earlier would have no content to move.
                            scrollView.post(new Runnable() {
                                public void run() {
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
                break;
            case 3:
                final AudioItem audioItem = this.trackInfoItem;
                if (audioItem != null) {
                    if (audioItem.type.isLive()) {
                        if (this.isNewTrackUrl(audioItem.uri)) {
                            this.trackInfoItem = audioItem;
                            final Audio433953DownloadListener callback = new Audio433953DownloadListener(this, audioItem);
                            MetadataFetchTask task = new MetadataFetchTask(callback);
                            trackInfoTask = task;
                            task.execute(audioItem.uri);
                        } else {
                            // A uri equal to lastBadHtml skips the network and shows the dialog
                            // with no stream details.
                            showTrackInfo(audioItem, TrackInfo.empty());
                        }
                    } else {
                        this.trackInfoItem = audioItem;
                        final Audio433953MetadataListener callback = new Audio433953MetadataListener(this, audioItem);
                        if (audioItem.isAsset()) {
                            final AssetInfoTask task = new AssetInfoTask(callback);
                            trackInfoTask = task;
                            try {
                                String url = audioItem.uri;
                                String folder = playlist != null ? playlist.folder : null;
                                // Assets sit under the playlist's folder when one is set. For
                                // example, folder "audio" with uri "a.mp3" opens "audio/a.mp3".
                                if (folder != null && !"".equals(folder)) {
                                    // Assets sit under the playlist folder when one is set, so
                                    // folder "audio" and uri "a.mp3" open "audio/a.mp3".
                                    url = folder + "/" + url;
                                }
                                AssetFileDescriptor afd = getAssets().openFd(url);
                                task.execute(afd);
                            } catch (IOException ioe) {
                                // When the asset cannot be opened, the fetch state is cleared and
                                // Audio433953InfoRunnable is posted for the item.
                                ioe.printStackTrace();
                                trackInfoTask = null;
                                trackInfoItem = null;
                                if (handler != null) {
                                    handler.post(new Audio433953InfoRunnable(this, audioItem));
                                }
                            }
                        } else {
                            StreamInfoTask task = new StreamInfoTask(callback);
                            trackInfoTask = task;
                            task.execute(audioItem.uri);
                        }
                    }
                } else {
                    // Without an item, Audio433953FailureRunnable is posted.
                    if (handler != null) {
                        handler.post(new Audio433953FailureRunnable(this));
                    }
                }
                break;
        }
    }

    /**
     * Checks the submenu entries that match the saved shuffle and repeat modes each time the menu
     * is about to show.
     */
    @Override
    public boolean onPrepareOptionsMenu(Menu menu) {

        MenuItem item = menu.findItem(R.id.shuffle_mode);
        if (item != null) {
            SubMenu shuffleMenu = item.getSubMenu();
            if (shuffleMenu != null) {
                final Playlist.ShuffleMode shuffleMode = getPlaylistMode();
                int itemToCheck = shuffleMode == Playlist.ShuffleMode.SEQUENTIAL ?
                        R.id.shuffle_mode_off :
                        R.id.shuffle_mode_on;
                item = shuffleMenu.findItem(itemToCheck);
                if (item != null) {
                    item.setChecked(true);
                }
            }
        }

        item = menu.findItem(R.id.repeat_mode);
        if (item != null) {
            SubMenu repeatMenu = item.getSubMenu();
            if (repeatMenu != null) {
                final Playlist.RepeatMode repeatMode = getRepeatMode();
                int itemToCheck = R.id.repeat_mode_off;
                switch (repeatMode) {
                    case ONE_TRACK:
                        itemToCheck = R.id.repeat_mode_single;
                        break;
                    case ALL_TRACKS:
                        itemToCheck = R.id.repeat_mode_all;
                        break;
                    case OFF:
                    default:
                        break;
                }
                item = repeatMenu.findItem(itemToCheck);
                if (item != null) {
                    item.setChecked(true);
                }
            }
        }
        return super.onPrepareOptionsMenu(menu);
    }

    /**
     * The request code is the menu group passed by setAsSound: 1, 2 and 3 set a ringtone,
     * notification sound or alarm sound for the pending row. An empty grantResults means the
     * request was interrupted and nothing is set. The pending values are cleared afterwards in all
     * cases, including codes handled by the base class.
     */
    @Override
    public void onRequestPermissionsResult(int requestCode, String permissions[], int[] grantResults) {
        switch (requestCode) {
            case 1: {
                // If request is cancelled, the result arrays are empty.
                if (grantResults.length > 0
                        && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                    // Permission was granted, set the sound.
                    startSetSound(pendingTrackIndex, RingtoneManager.TYPE_RINGTONE);
                }
                break;
            }
            case 2: {
                // If request is cancelled, the result arrays are empty.
                if (grantResults.length > 0
                        && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                    // Permission was granted, set the sound.
                    startSetSound(pendingTrackIndex, RingtoneManager.TYPE_NOTIFICATION);
                }
                break;
            }
            case 3: {
                // If request is cancelled, the result arrays are empty.
                if (grantResults.length > 0
                        && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                    // Permission was granted, set the sound.
                    startSetSound(pendingTrackIndex, RingtoneManager.TYPE_ALARM);
                }
                break;
            }
            default: {
                super.onRequestPermissionsResult(requestCode, permissions, grantResults);
                break;
            }
        }
        pendingRingtoneType = -1;
        pendingTrackIndex = -1;
    }

    /**
     * After a stop, an expandable playlist is refreshed according to the manager's last status:
     * expanded again when EXPANDED, loaded from file with a one-day limit when SAVED, and left
     * alone otherwise.
     */
    @Override
    protected void onRestart() {
        super.onRestart();
        if (playlistExpandable) {
            AdLoader.resume();
            PlaylistStatus status = Audio433953_PlaylistManager.readStatus(this);
            if (status == PlaylistStatus.EXPANDED) {
                expandPlaylist();
            } else if (status == PlaylistStatus.SAVED) {
                loadPlaylist(TimeUnit.DAYS.toMillis(1));
            }
        }
    }

    @Override
    protected void onRestoreInstanceState(Bundle state) {
        super.onRestoreInstanceState(state);
    }

    @Override
    protected void onResume() {
        super.onResume();
    }

    /**
     * Marks that the instance is being retained across a configuration change; onPause clears the
     * flag.
     */
    @Override
    public Object onRetainCustomNonConfigurationInstance() {
        retainingInstance = true;
        return super.onRetainCustomNonConfigurationInstance();
    }

    /**
     * Writes what onCreate reads back. The scroll offset is written only while dialog 2 is
     * showing, so onCreate otherwise reads the default of 0.
     */
    @Override
    public void onSaveInstanceState(Bundle savedInstanceState) {
        super.onSaveInstanceState(savedInstanceState);
        if (trackInfoItem != null) {
            savedInstanceState.putParcelable("GettingTrackInfo", trackInfoItem);
        }
        savedInstanceState.putString("LastBad7Html", lastBadHtml);
        savedInstanceState.putBoolean("ShowingTrackInfo", showingTrackInfo);
        if (showingTrackInfo && trackInfoView != null) {
            View scrollView = trackInfoView.findViewById(R.id.scrollview);
            if (scrollView != null) {
                trackInfoScrollY = scrollView.getScrollY();
                savedInstanceState.putInt("TrackInfoScrollY", trackInfoScrollY);
            }
        }
        savedInstanceState.putString("TrackInfoTitle", trackInfoTitle);
        savedInstanceState.putString("TrackInfoAlbum", trackInfoAlbum);
        savedInstanceState.putString("TrackInfoArtist", trackInfoArtist);
        savedInstanceState.putString("TrackInfoYear", trackInfoYear);
        savedInstanceState.putString("TrackInfoShoutcast", trackInfoShoutcast);
        savedInstanceState.putString("TrackInfoDescription", trackInfoDescription);
        savedInstanceState.putBoolean("StartProgressWhenActionReady", progressPending);
        savedInstanceState.putBoolean("NeedRefreshAction", refreshNeeded);
        savedInstanceState.putBoolean("PlaylistIsExpandable", playlistExpandable);
        savedInstanceState.putString("StatusText", statusText);
    }

    /**
     * Binds the audio and cache services if not already bound, registers the three local receivers
     * and refreshes the player. Binding is asynchronous, so this updatePlayerUi may see no service
     * yet, and playerConnection refreshes again on connect.
     */
    @Override
    protected void onStart() {
        super.onStart();
        playerType = PodcastPreferences.getPlayerType(this);
        if (!serviceBound && !serviceStarting) {
            serviceStarting = true;
            // Request the audio service.
            final Intent intent = new Intent("com.bribera.laguindia.populer.audio.action.START", null, this, AudioService.class);
            intent.putExtra("com.bribera.laguindia.populer.extra.PLAYER_TYPE", 0);
            bindService(intent, playerConnection, Context.BIND_AUTO_CREATE);
        }
        // The cache service is bound next to the player.
        if (!cacheBound) {
            // bindService returns whether binding was accepted, so cacheBound is true before the
            // connection arrives and onStop unbinds even if it never does.
            cacheBound = bindService(new Intent("com.bribera.laguindia.populer.AudioCache.action.START", null, this,
                    AudioCacheService.class), cacheConnection, Context.BIND_AUTO_CREATE);
        }

        // Each receiver is created once per start and set to null in onStop, so null means not
        // registered.
        if (audioReceiver == null) {
            IntentFilter filter = new IntentFilter("com.bribera.laguindia.populer.broadcast.STATE_CHANGED");
            filter.addAction("com.bribera.laguindia.populer.broadcast.NOW_PLAYING_TEXT_CHANGED");
            filter.addAction("com.bribera.laguindia.populer.broadcast.POSITION_CHANGED");
            filter.addAction("com.bribera.laguindia.populer.broadcast.TRACK_CHANGED");
            filter.addAction("com.bribera.laguindia.populer.broadcast.ERROR");
            filter.addCategory(Intent.CATEGORY_DEFAULT);
            audioReceiver = new AudioServiceReceiver();
            if (audioReceiver != null) {
                broadcastManager.registerReceiver(audioReceiver, filter);
            }
        }

        if (ringtoneReceiver == null) {
            IntentFilter filter = new IntentFilter(
                    "com.bribera.laguindia.populer.SetRingtoneService.RINGTONE_SET");
            filter.addAction("com.bribera.laguindia.populer.SetRingtoneService.ERROR");
            filter.addCategory(Intent.CATEGORY_DEFAULT);
            ringtoneReceiver = new SetRingtoneReceiver();
            if (ringtoneReceiver != null) {
                broadcastManager.registerReceiver(ringtoneReceiver, filter);
            }
        }

        if (playlistReceiver == null) {
            IntentFilter filter = new IntentFilter("com.bribera.laguindia.populer.Audio433953.PlaylistManager.broadcast.PLAYLIST_LOADED");
            filter.addAction("com.bribera.laguindia.populer.Audio433953.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED");
            filter.addAction("com.bribera.laguindia.populer.Audio433953.PlaylistManager.broadcast.PLAYLIST_SAVED");
            filter.addAction("com.bribera.laguindia.populer.Audio433953.PlaylistManager.broadcast.PLAYLIST_EXPANDED");
            filter.addAction("com.bribera.laguindia.populer.Audio433953.PlaylistManager.broadcast.ERROR");
            filter.addCategory(Intent.CATEGORY_DEFAULT);
            playlistReceiver = new PlaylistManagerReceiver();
            if (playlistReceiver != null) {
                broadcastManager.registerReceiver(playlistReceiver, filter);
            }
        }

        updatePlayerUi();
    }

    /**
     * Saves an expandable playlist unless the manager is already saving or expanding, cancels the
     * cache sync, unbinds both services and unregisters every receiver. Cached title and seek bar
     * references are dropped so the next start finds them again.
     */
    @Override
    protected void onStop() {
        super.onStop();
        if (playlistExpandable && !Audio433953_PlaylistManager.isSavingOrExpanding(this)) {
            savePlaylist();
        }
        if (cacheTask != null) {
            cacheTask.cancel(true);
            cacheTask = null;
        }
        // serviceStarting counts too, because bindService was called even if the connection never
        // arrived.
        if (serviceBound || serviceStarting) {
            unbindService(playerConnection);
            serviceBound = false;
            serviceStarting = false;
        }
        if (cacheBound) {
            unbindService(cacheConnection);
            cacheBound = false;
        }
        if (audioReceiver != null) {
            broadcastManager.unregisterReceiver(audioReceiver);
            audioReceiver = null;
        }
        if (ringtoneReceiver != null) {
            broadcastManager.unregisterReceiver(ringtoneReceiver);
            ringtoneReceiver = null;
        }
        if (playlistReceiver != null) {
            broadcastManager.unregisterReceiver(playlistReceiver);
            playlistReceiver = null;
        }
        trackTitleView = null;
        seekBar = null;
        stopRefreshAnimation();
    }

    @Override
    protected void onToolbarSwatchReady(int color, int titleTextColor) {
        // A colour of -1 leaves the control bar background as it is; applyThemeColors then tints
        // controls with the title text colour, or with the theme colour when that is -1.
        if (color != -1) {
            toolbarColor = color;
            LinearLayout view = (LinearLayout) findViewById(R.id.music_controls);
            if (view != null) {
                view.setBackgroundColor(toolbarColor);
            }
        }
        applyThemeColors(titleTextColor);
    }

    @Override
    protected void onUserLeaveHint() {
    }

    @Override
    protected void setContentView() {
        setContentView(R.layout.audio_main);
    }

    public class AudioCacheServiceReceiver extends BroadcastReceiver {

        @Override
        public void onReceive(Context context, Intent intent) {
        }
    }

    /**
     * Applies player broadcasts to the controls and ignores all of them when the service holds
     * another playlist. State changes set buttons, seek bar, blinker and title and then redraw the
     * list; position changes move the seek bar; text changes set the title; errors show their
     * message as the title.
     */
    public class AudioServiceReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
            final String action = intent.getAction();
            if (!isPlayingPlaylist()) {
                return;
            }
            if ("com.bribera.laguindia.populer.broadcast.STATE_CHANGED".equals(action)) {
                String stateName = intent.getStringExtra("com.bribera.laguindia.populer.extra.STATE");
                intent.getIntExtra("com.bribera.laguindia.populer.extra.PLAYER_TYPE", 0);
                // valueOf throws for a missing or unknown name, so the STATE extra must hold a
                // PlaybackState constant name.
                PlaybackState state = PlaybackState.valueOf(stateName);
                switch (state) {
                    case Stopped:
                        if (seekBar == null) {
                            // Get a reference to the track seek control.
                            seekBar = (SeekBar) findViewById(R.id.seekbar);
                        }
                        if (seekBar != null) {
                            // Clear the seekbar position.
                            seekBar.setProgress(0);
                        }

                        setCurrentTime("0:00");

                        // Show play, hide pause button.
                        updatePlayPauseButtons(false);
                        stopBlinking();
                        // Don't overwrite the no track title if it's displayed.
                        if (statusText != null && !statusText.equals(getString(R.string.no_track))) {
                            setTrackTitle("");
                        }
                        break;
                    case Preparing:
                        if (audioService != null) {
                            String title = audioService.getNowPlayingText();
                            setTrackTitle(title);
                        }
                        // Hide play, show pause button.
                        updatePlayPauseButtons(true);
                        stopBlinking();
                        // Clear the seekbar position.
                        if (seekBar != null) {
                            seekBar.setProgress(0);
                        }

                        setCurrentTime("0:00");
                        break;
                    case Playing:
                        updatePlayerUi();
                        // Hide play, show pause button.
                        updatePlayPauseButtons(true);
                        stopBlinking();
                        break;
                    // Paused starts the blinker; Stopped, Preparing and Playing stop it.
                    case Paused:
                        // Show play, hide pause button.
                        updatePlayPauseButtons(false);
                        if (blinker != null) {
                            blinker.start();
                        }
                        break;
                    default:
                        break;
                }

                RecyclerView.Adapter adapter = recyclerView.getAdapter();
                if (adapter != null) {
                    adapter.notifyDataSetChanged();
                }
            } else if ("com.bribera.laguindia.populer.broadcast.POSITION_CHANGED".equals(action)) {

                // Position updates are dropped until a seek bar reference exists, which
                // updatePlayerUi or a Stopped broadcast provides.
                if (seekBar != null) {
                    // Update the seekbar.
                    int position = intent.getIntExtra("com.bribera.laguindia.populer.extra.SEEK_POSITION", 0);
                    seekBar.setProgress(position);
                    String currentTimeStr = TimeFormatter.format(position);
                    // Display the elapsed time.
                    setCurrentTime(currentTimeStr);
                }
            } else if ("com.bribera.laguindia.populer.broadcast.NOW_PLAYING_TEXT_CHANGED".equals(action)) {
                String trackTitle = intent.getStringExtra("com.bribera.laguindia.populer.extra.NOW_PLAYING_TEXT");
                // An empty title becomes no_track; a real title arriving while stopped is blanked
                // when some other text is showing.
                if (trackTitle == null || trackTitle.length() == 0) {
                    trackTitle = getString(R.string.no_track);
                } else if (audioService != null
                        && audioService.getPlaybackState() == PlaybackState.Stopped) {
                    // Don't overwrite the no track title if it's displayed.
                    if (statusText != null
                            && !statusText.equals(getString(R.string.no_track))) {
                        trackTitle = "";
                    }
                }
                setTrackTitle(trackTitle);

            } else if ("com.bribera.laguindia.populer.broadcast.TRACK_CHANGED".equals(action)) {

            } else if ("com.bribera.laguindia.populer.broadcast.ERROR".equals(action)) {
                String message = intent.getStringExtra("com.bribera.laguindia.populer.extra.ERROR_MESSAGE");
                if (message != null) {
                    setTrackTitle(message);
                }
            }
        }
    }

    /*
     * Brings the cache states of the playlist's tracks in line with the cache
     * and audio services.
     */
    final class CacheSyncTask extends AsyncTask<String, Integer, Boolean> {

        /**
         * Set before execute(); the background thread reads the playlist and both services through
         * it.
         */
        Audio433953 activity;

        /**
         * Walks each playlist row the cache service tracks and aligns its cache state: a saved
         * mark whose file is gone is cleared, and a DOWNLOADED entry becomes saved if its file
         * exists or NONE if not. With the audio service bound, queued items download when
         * auto-download is allowed, PLAYING or STREAMING marks on rows other than the current one
         * become STOPPED, and the current row gets STREAMING, PLAYING or PAUSED from the service.
         * Returns true when any state was set.
         */
        @Override
        protected Boolean doInBackground(String[] params) {
            boolean playerCommandIssued = false;
            Playlist playlist = activity.playlist;
            if (playlist != null && activity.cacheService != null) {
                boolean cacheEnabled = CachePolicy.isCachingAllowed();
                final boolean autoCache = CachePolicy.isDownloadingAllowed();
                if (activity.audioService != null) {
                    boolean playing = playlist.isSamePlaylist(activity.audioService.getPlaylist());
                    // isCurrent is only ever used together with playing, so the item compared
                    // against when this playlist is not playing has no effect.
                    AudioItem playingAudioItem = playing ? activity.audioService.getCurrentItem() : AudioItem.empty();
                    int max = playlist.size();
                    for (int i = 0; i < max; ++i) {
                        // Checked for each row, so cancel(true) from onStop or a new cache
                        // connection ends the loop at the next row.
                        if (isCancelled()) break;
                        AudioItem item = playlist.getItem(i);
                        if (item == null) {
                            continue;
                        }
                        String trackUrl = item.uri;
                        boolean isCurrent = item.matches(playingAudioItem);
                        if (activity.cacheService.isTracked(trackUrl)) {
                            CacheItem cacheItem = activity.cacheService.getCacheItem(trackUrl);
                            if (cacheItem.saved) {
                                boolean available = false;
                                // A file counts as available only when caching is allowed, a file
                                // name is recorded and the file exists at the service's path; with
                                // caching disallowed every saved mark is cleared.
                                if (cacheEnabled && activity.cacheService != null && cacheItem.fileName != null && cacheItem.fileName.length() > 0 && (new File(activity.cacheService.getFilePath(cacheItem.fileName))).exists()) {
                                    available = true;
                                }
                                if (!available) {
                                    activity.cacheService.setItemSaved(trackUrl, false);
                                    playerCommandIssued = true;
                                }
                            } else if (cacheItem.state == CacheItem.CacheState.DOWNLOADED) {
                                boolean available = false;
                                if (cacheEnabled && activity.cacheService != null && cacheItem.fileName != null && cacheItem.fileName.length() > 0 && (new File(activity.cacheService.getFilePath(cacheItem.fileName))).exists()) {
                                    available = true;
                                }
                                if (available) {
                                    activity.cacheService.setItemSaved(trackUrl, true);
                                } else {
                                    activity.cacheService.setItemState(trackUrl, CacheItem.CacheState.NONE);
                                }
                                playerCommandIssued = true;
                            }
                            CacheItem.CacheState currentState = cacheItem.state;
                            if (autoCache && currentState == CacheItem.CacheState.QUEUED) {
                                if (item.isCacheable() && !item.type.isLive()) {
                                    activity.cacheService.download(item.uri);
                                }
                            } else if (currentState == CacheItem.CacheState.PLAYING || currentState == CacheItem.CacheState.STREAMING) {
                                // A play or stream mark on a row that is not the current track of
                                // this playing playlist is turned into STOPPED.
                                if (!playing || !isCurrent) {
                                    activity.cacheService.setItemState(trackUrl, CacheItem.CacheState.STOPPED);
                                    playerCommandIssued = true;
                                }
                            }
                        }
                        if (playing && isCurrent) {
                            if (activity.audioService.isPlaying()) {
                                if (activity.audioService.isStreaming()) {
                                    activity.cacheService.setItemState(trackUrl, CacheItem.CacheState.STREAMING);
                                    playerCommandIssued = true;
                                } else {
                                    activity.cacheService.setItemState(trackUrl, CacheItem.CacheState.PLAYING);
                                    playerCommandIssued = true;
                                }
                            } else if (activity.audioService.isPaused()) {
                                activity.cacheService.setItemState(trackUrl, CacheItem.CacheState.PAUSED);
                                playerCommandIssued = true;
                            }
                        }
                    }
                } else {
                    // Without the audio service only file availability is checked; queued items
                    // and play marks are left as they are.
                    int max = playlist.size();
                    for (int i = 0; i < max; ++i) {
                        if (isCancelled()) break;
                        AudioItem item = playlist.getItem(i);
                        if (item == null) {
                            continue;
                        }
                        String trackUrl = item.uri;
                        if (activity.cacheService.isTracked(trackUrl)) {
                            CacheItem cacheItem = activity.cacheService.getCacheItem(trackUrl);
                            if (cacheItem.saved) {
                                boolean available = false;
                                if (cacheEnabled && activity.cacheService != null && cacheItem.fileName != null && cacheItem.fileName.length() > 0 && (new File(activity.cacheService.getFilePath(cacheItem.fileName))).exists()) {
                                    available = true;
                                }
                                if (!available) {
                                    activity.cacheService.setItemSaved(trackUrl, false);
                                    playerCommandIssued = true;
                                }
                            } else if (cacheItem.state == CacheItem.CacheState.DOWNLOADED) {
                                boolean available = false;
                                if (cacheEnabled && activity.cacheService != null && cacheItem.fileName != null && cacheItem.fileName.length() > 0 && (new File(activity.cacheService.getFilePath(cacheItem.fileName))).exists()) {
                                    available = true;
                                }
                                if (available) {
                                    activity.cacheService.setItemSaved(trackUrl, true);
                                } else {
                                    activity.cacheService.setItemState(trackUrl, CacheItem.CacheState.NONE);
                                }
                                playerCommandIssued = true;
                            }
                        }
                    }
                }
            }
            return playerCommandIssued;
        }

        @Override
        protected void onCancelled() {
        }

        /**
         * Redraws the list only when the task was not cancelled and some state was set.
         */
        @Override
        protected void onPostExecute(Boolean playerStateChanged) {
            if (!isCancelled()) {
                if (playerStateChanged) {
                    if (activity.recyclerView != null) {
                        RecyclerView.Adapter adapter = activity.recyclerView.getAdapter();
                        if (adapter != null) {
                            adapter.notifyDataSetChanged();
                        }
                    }
                }
            }
        }

    }

    /**
     * Registered in onStart for the ringtone service's result and error actions.
     */
    public class SetRingtoneReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
            final String action = intent.getAction();
            if ("com.bribera.laguindia.populer.SetRingtoneService.RINGTONE_SET".equals(action)) {
                // We don't show anything in this case.
            } else if ("com.bribera.laguindia.populer.SetRingtoneService.ERROR".equals(action)) {
                // We don't show anything in this case.
            }
        }
    }

    /*
     * Receives broadcasts from the playlist manager and displays the playlist view.
     */
    public class PlaylistManagerReceiver extends BroadcastReceiver {
        /**
         * LOADED and EXPANDED adopt the manager's shared playlist, apply the saved modes, sync it
         * into the service and redraw; LOADED also saves it again, refreshes the player and
         * restarts blinking for a paused track, while EXPANDED stops the refresh animation.
         * NOT_LOADED falls back to expansion, and an ERROR with ERROR_EXPANDING status stops the
         * animation.
         */
        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();
            if ("com.bribera.laguindia.populer.Audio433953.PlaylistManager.broadcast.PLAYLIST_LOADED".equals(action)) {
                // Computed before the playlist is replaced: it stays true only when the service
                // exists and holds either no playlist or one matching the old local playlist.
                boolean needNewService = true;
                if (audioService == null
                        || audioService.getPlaylist() != null && !audioService.getPlaylist().isSamePlaylist(playlist)) {
                    needNewService = false;
                }

                // Modes come from the preferences, so the user's latest choice replaces whatever
                // the shared playlist carries.
                final Playlist.RepeatMode repeatModePlaylist = getRepeatMode();
                final Playlist.ShuffleMode shuffleModePlaylist = getPlaylistMode();
                Playlist pl = Audio433953_PlaylistManager.getSharedPlaylist();
                if (pl != null) {
                    playlist = pl;
                    playlist.repeatMode = repeatModePlaylist;
                    playlist.shuffleMode = shuffleModePlaylist;
                    syncServicePlaylist(playlist);
                    refreshPlaylistView();
                    updateShuffleIndicator(getPlaylistMode());
                    updateRepeatIndicator(getRepeatMode());

                    savePlaylist();

                    if (needNewService) {
                        audioService.setPlaylist(playlist);
                        audioService.startPosition = 0;
                    }

                    updatePlayerUi();
                    if (audioService != null && isPlayingPlaylist()) {
                        if (audioService.getPlaybackState() == PlaybackState.Paused) {
                            if (blinker != null) {
                                blinker.start();
                            }
                        }
                    }
                }

            } else if ("com.bribera.laguindia.populer.Audio433953.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED".equals(action)) {
                // Expand the playlist.
                expandPlaylist();
            } else if ("com.bribera.laguindia.populer.Audio433953.PlaylistManager.broadcast.PLAYLIST_EXPANDED".equals(action)) {
                boolean needNewService = true;
                if (audioService == null
                        || audioService.getPlaylist() != null && !audioService.getPlaylist().isSamePlaylist(playlist)) {
                    needNewService = false;
                }

                final Playlist.RepeatMode repeatModePlaylist = getRepeatMode();
                final Playlist.ShuffleMode shuffleModePlaylist = getPlaylistMode();
                Playlist pl = Audio433953_PlaylistManager.getSharedPlaylist();
                if (pl != null) {
                    playlist = pl;
                    playlist.repeatMode = repeatModePlaylist;
                    playlist.shuffleMode = shuffleModePlaylist;
                    syncServicePlaylist(playlist);
                    refreshPlaylistView();
                    updateShuffleIndicator(getPlaylistMode());
                    updateRepeatIndicator(getRepeatMode());

                    if (needNewService) {
                        audioService.setPlaylist(playlist);
                        audioService.startPosition = 0;
                    }

                }
                stopRefreshAnimation();
            } else if ("com.bribera.laguindia.populer.Audio433953.PlaylistManager.broadcast.PLAYLIST_SAVED".equals(action)) {
            } else if ("com.bribera.laguindia.populer.Audio433953.PlaylistManager.broadcast.ERROR".equals(action)) {
                String status = intent.getStringExtra("com.bribera.laguindia.populer.PlaylistManager.extra.STATUS");
                if (status != null) {
                    // valueOf throws when the STATUS extra is not a PlaylistStatus name.
                    PlaylistStatus playlistStatus = PlaylistStatus.valueOf(status);
                    switch (playlistStatus) {
                        case ERROR_EXPANDING:
                            stopRefreshAnimation();
                            break;
                        case ERROR_SAVING:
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
}
