/*
 * Lists one audio playlist in a RecyclerView, drives playback through a bound AudioService and
 * downloads through a bound AudioCacheService, and keeps the on-screen controls in step with both.
 * The playlist is built from resource arrays in onCreate or, when Playlist.isExpandable says so,
 * loaded, expanded and saved by the Audio433944_PlaylistManager service, whose results arrive as
 * local broadcasts. onStart binds both services and registers three receivers, and onStop undoes
 * this, so code reading the service fields checks them for null and refreshes again when a
 * connection callback runs. Shuffle and repeat modes persist in shared preferences, and
 * ringtone-style actions park their request in pendingRequestType and pendingTrackIndex across
 * permission steps.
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
 * Acts as its own click listener for the player buttons, and as the row-click and row-context-menu
 * listener handed to PlaylistAdapter in refreshAdapter.
 */
public class Audio433944 extends AndromoActivity implements View.OnClickListener, PlaylistAdapter.ItemClickListener, PlaylistAdapter.ContextMenuListener {

    private static boolean ABDN = true;
    /**
     * Playlist file name sent with every LOAD, SAVE and EXPAND request to the playlist manager,
     * and with the load intent attached to cache-then-play requests.
     */
    private static final String PLAYLIST_FILENAME = "Audio433944_playlist.json";
    /**
     * Merged into the cache service's records each time the cache connection comes up.
     */
    private static final String CACHE_FILENAME = "Audio433944_cache.dat";
    /**
     * Static, so one checker is shared by every instance of this activity; isParentReachable
     * queries it.
     */
    private static AndromoActivity.ParentChecker sParentChecker = new AndromoActivity.ParentChecker();
    /**
     * Stays -1 until onCreate fills it from AppInfo.getAppNameId; it is also passed to
     * AppInfo.getAppName when share text falls back to the app name.
     */
    int themeColor = -1;
    protected RecyclerView recyclerView;
    protected LinearLayoutManager layoutManager;
    /**
     * The list shown by the adapter. It is replaced when the manager reports a loaded or expanded
     * playlist, and by the service's own instance when the player connects while holding the same
     * playlist.
     */
    private Playlist playlist;
    private PlaylistManagerReceiver playlistManagerReceiver;
    private boolean retainingInstance;
    /**
     * True when the track resources need the playlist manager; it gates saving in onStop and
     * reloading in onRestart, and survives recreation through the saved bundle.
     */
    private boolean playlistExpandable;
    /**
     * When true, the next refreshAdapter or player connection starts track 0, unless an auto-play
     * track takes priority; either path clears it.
     */
    private boolean pendingPlaylistRefresh;
    /**
     * Request type 1, 2 or 3 (ringtone, notification, alarm) carried across the write-settings
     * screen and the storage-permission prompt; -1 means nothing is pending.
     */
    private int pendingRequestType = -1;
    /**
     * Track index that goes with pendingRequestType; both are reset to -1 together whenever a
     * request completes, is declined or is cancelled.
     */
    private int pendingTrackIndex = -1;
    private CacheRequest connectTask;
    private AudioService audioService;
    private AudioCacheService audioCacheService;
    private boolean cacheBound;
    /**
     * Vertical scroll of the track info dialog; read in onSaveInstanceState and reapplied after
     * the dialog's description is laid out.
     */
    int trackInfoScrollY;
    String trackInfoTitle;
    String trackInfoAlbum;
    String trackInfoArtist;
    String trackInfoYear;
    String trackInfoShoutcast;
    String trackInfoDescription;
    /**
     * Item whose metadata is being fetched; it is non-null only between the info request and
     * showTrackInfo, which is why onCreate treats a restored value as a pending fetch.
     */
    AudioItem trackInfoItem;
    /**
     * Running metadata task; cancelled when the progress dialog is cancelled or the activity is
     * destroyed.
     */
    TrackInfoTask trackInfoTask;
    /**
     * True while dialog 2 is meant to be visible; its OK button and cancel listener clear it.
     */
    boolean showingTrackInfo;
    /**
     * isNewHtml compares a live item's uri with this value; when they match, the metadata fetch is
     * skipped and empty info is shown.
     */
    volatile String lastBadHtml;
    private LocalBroadcastManager broadcastManager;
    private AudioServiceReceiver audioServiceReceiver;
    private SetRingtoneReceiver setRingtoneReceiver;
    /**
     * A single Toast is reused so a new message replaces the previous one instead of queueing
     * behind it.
     */
    private Toast toast = null;
    private View trackInfoView;
    /**
     * Captured in onCreateOptionsMenu only when the refresh action is kept; null otherwise, which
     * makes updateRefreshIcon defer its work.
     */
    private MenuItem refreshMenuItem;
    /**
     * Records that the refresh progress was requested before the menu existed, so
     * onCreateOptionsMenu can apply it once refreshMenuItem is known.
     */
    private boolean startProgressWhenReady;
    /**
     * Decides whether onCreateOptionsMenu keeps or removes the refresh item; set for expandable
     * playlists.
     */
    private boolean needRefreshAction;
    private int primaryColor = 0xDFFFFFFF;
    private int secondaryColor = 0xDFFFFFFF;
    private int swatchColor;
    /**
     * Set by the player connection callback; with serviceBinding it keeps onStart from binding
     * twice and tells onStop whether to unbind.
     */
    private boolean serviceBound = false;
    /**
     * Set before bindService so a second onStart or playTrack before the callback does not start
     * another binding; onStop treats it like a completed binding when unbinding.
     */
    private boolean serviceBinding = false;
    private SeekBar seekBar;
    private TextView currentTimeView;
    private TextView totalTimeView;
    private TextView trackTitleView;
    /**
     * Last text given to setTrackTitle, kept even when the title view is missing so it can be
     * saved and compared with the no-track string.
     */
    private String statusText;
    /**
     * Background task that reconciles cache records with the playlist; cancelled before a new one
     * starts and in onStop.
     */
    private CacheSyncTask cacheSyncTask;
    private ImageButton playButton;
    private ImageButton pauseButton;
    /**
     * Refreshed from PodcastPreferences on every onStart.
     */
    private PlayerType playerType = PlayerType.STREAM;
    /**
     * Feature switches checked both when the context menu is built and when one of its items is
     * handled.
     */
    private boolean ringtoneEnabled = true;
    private boolean notificationEnabled = true;
    private boolean alarmEnabled = true;
    private boolean shareEnabled = true;
    private boolean shareMenuEnabled = true;
    /**
     * Current phase of the paused-time blink; flipped on every blink tick.
     */
    private boolean blinkVisible = false;
    /**
     * Created with the activity, so posted runnables run on the main thread where dialogs and
     * views may be touched.
     */
    private final Handler handler = new Handler();
    /**
     * Display rotation recorded at creation.
     */
    private int displayRotation = -1;
    /**
     * Track index from the launching intent's "AutoPlayTrack" extra; played once both the playlist
     * and the service exist, then reset to -1.
     */
    private int autoPlayTrack = -1;

    @Override
    public void onBackPressed() {
        super.onBackPressed();
    }


    /**
     * Builds the share and now-playing sentence: title, then any of album, artist and year in
     * parentheses, then the uri for web links, wrapped in R.string.listening_to; returns an empty
     * string for a null item or one without title and uri.
     */
    private String buildNowPlayingText(AudioItem item) {

        String text = "";

        if (item != null) {

            String title = item.title;
            if (title != null && title.length() > 0) {

                String album = item.album;
                String artist = item.artist;
                String year = item.year;
                boolean hasAlbum = (album != null && album.length() > 0);
                boolean hasArtist = (artist != null && artist.length() > 0);
                boolean hasYear = (year != null && year.length() > 0);

                // Example: title "Song", album "Hits", artist "Band", no year gives "Song (Hits,
                // Band)"; with only the artist it gives "Song (Band)"; with none of the three no
                // parentheses are added.
                if (hasAlbum || hasArtist || hasYear) {
                    title += " (";
                    if (hasAlbum) {
                        title += album;
                        if (hasArtist) title += ", " + artist;
                        if (hasYear) title += ", " + year;
                    } else if (hasArtist) {
                        title += artist;
                        if (hasYear) title += ", " + year;
                    } else if (hasYear) {
                        title += year;
                    }
                    title += ")";
                }

                // Web links append their uri after a space, e.g. "Song (Band) " followed by the
                // uri.
                if (item.isWebLink()) {
                    if (title.length() > 0) title += " ";
                    title += item.uri;
                }

                text = title;

            } else {
                // Without a title the uri alone is used; with neither, text stays empty and the
                // method returns "".
                String url = item.uri;
                if (url != null && url.length() > 0) text = item.uri;
            }
        }

        // An empty result is passed through as "" instead of being formatted, so callers can test
        // length() and supply their own fallback.
        return text.length() > 0 ? getString(R.string.listening_to, text) : "";
    }


    /**
     * Maps a RingtoneManager type to its label for error toasts; its callers pass only the
     * ringtone, notification and alarm constants, and any other value throws.
     */
    private String getSoundTypeName(int soundType) {
        switch (soundType) {
            case RingtoneManager.TYPE_RINGTONE:
                return getString(R.string.ringtone);
            case RingtoneManager.TYPE_NOTIFICATION:
                return getString(R.string.notification_sound);
            case RingtoneManager.TYPE_ALARM:
                return getString(R.string.alarm_sound);
            default:
                throw new IllegalArgumentException("Invalid type: " + soundType);
        }
    }


    @Override
    protected String getActivityTitleForAnalytics() {
        return getString(R.string.Audio433944_activity_title);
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


    /**
     * Always yields "audio_event".
     */
    private static String getEventName() {
        return "Audio".toLowerCase() + "_event";
    }


    /**
     * True only when the service is bound and its playlist is the same list as this one per
     * Playlist.isSamePlaylist; most control updates and all AudioServiceReceiver handling depend
     * on it.
     */
    private boolean isPlayingThisPlaylist() {
        return (audioService != null && playlist != null && playlist.isSamePlaylist(audioService.getPlaylist()));
    }


    /**
     * Ignores null or empty text; otherwise shows it through the shared toast.
     */
    private void showToast(String text) {

        if (text != null && text.length() > 0) {
            // Created lazily with empty text, then given the real text below, so later calls only
            // change the text.
            if (toast == null) toast = Toast.makeText(this, "", Toast.LENGTH_SHORT);
            if (toast != null) {
                toast.setText(text);
                toast.show();
            }
        }
    }


    /**
     * Before Android M the WRITE_SETTINGS permission is granted at install time, so only M and
     * later need Settings.System.canWrite.
     */
    private boolean canWriteSettings() {
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) return Settings.System.canWrite(this);
        else return true;
    }


    /**
     * Used to hide and refuse the ringtone option on devices without telephony.
     */
    private boolean hasPhoneService() {
        TelephonyManager tm = (TelephonyManager) getSystemService(Context.TELEPHONY_SERVICE);
        // A missing TelephonyManager counts as having phone service; only PHONE_TYPE_NONE reports
        // false.
        return (tm == null || (tm.getPhoneType() != TelephonyManager.PHONE_TYPE_NONE));
    }


    /**
     * First step of the set-as-sound sequence when the system write-settings permission is
     * missing: remembers the request, asks the user, and on OK opens the system screen for this
     * package with request code 50, which onActivityResult picks up.
     */
    private void requestSettingsPermission(int requestType, int trackIndex) {

        this.pendingRequestType = requestType;
        this.pendingTrackIndex = trackIndex;

        // One listener serves both buttons, so the which argument decides between opening settings
        // and dropping the request.
        showConfirmDialog(getString(R.string.write_settings_permission_request), new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which) {
                switch (which) {
                    case DialogInterface.BUTTON_POSITIVE:
                        Intent intent = new Intent(Settings.ACTION_MANAGE_WRITE_SETTINGS);
                        // The "package:" uri makes the settings screen open directly on this app's
                        // entry.
                        intent.setData(Uri.parse("package:" + getPackageName()));
                        // Request code 50 is the only code onActivityResult handles itself.
                        startActivityForResult(intent, 50);
                        break;
                    // Negative and any other button clear the pending request, so a later result
                    // cannot act on it.
                    case DialogInterface.BUTTON_NEGATIVE:
                    default:
                        pendingRequestType = -1;
                        pendingTrackIndex = -1;
                        break;
                }
            }
        }, new DialogInterface.OnCancelListener() {
            @Override
            public void onCancel(DialogInterface dialogInterface) {
                pendingRequestType = -1;
                pendingTrackIndex = -1;
            }
        });
    }


    /**
     * Row tap from PlaylistAdapter; negative indexes are ignored before anything changes.
     */
    @Override
    public void onItemClick(int trackIndex) {

        if (trackIndex < 0) return;

        playTrack(trackIndex);

        String componentName = getEventName();
        String moduleName = getActivityTitleForAnalytics();
    }


    /**
     * Positive and negative buttons share one listener; back or an outside tap goes to
     * cancelListener instead.
     */
    private void showConfirmDialog(String message, DialogInterface.OnClickListener listener, DialogInterface.OnCancelListener cancelListener) {
        new android.support.v7.app.AlertDialog.Builder(this)
                .setMessage(message)
                .setPositiveButton(android.R.string.ok, listener)
                .setNegativeButton(android.R.string.cancel, listener)
                .setOnCancelListener(cancelListener)
                .create()
                .show();
    }


    /**
     * Second step of the set-as-sound sequence: makes sure external-storage write permission is
     * held, then calls setAsSound with the type matching requestType. When the permission is
     * missing, the request code passed to the system equals the request type, so
     * onRequestPermissionsResult can map 1, 2 and 3 back to a sound type.
     */
    private void checkPermissionAndSet(int requestType, int trackIndex) {

        this.pendingRequestType = requestType;
        this.pendingTrackIndex = trackIndex;

        // Granted permission skips straight to the switch below; every other path returns and
        // finishes later in onRequestPermissionsResult.
        if (ContextCompat.checkSelfPermission(Audio433944.this, Manifest.permission.WRITE_EXTERNAL_STORAGE) != PackageManager.PERMISSION_GRANTED) {
            // When the system says a rationale should be shown, the user confirms first and only
            // OK triggers the system prompt.
            if (ActivityCompat.shouldShowRequestPermissionRationale(Audio433944.this, Manifest.permission.WRITE_EXTERNAL_STORAGE)) {
                showConfirmDialog(getString(R.string.file_save_permission_request), new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        switch (which) {
                            case DialogInterface.BUTTON_POSITIVE:
                                // Uses the stored pendingRequestType, since the dialog callback
                                // runs after this method has returned.
                                ActivityCompat.requestPermissions(Audio433944.this, new String[]{Manifest.permission.WRITE_EXTERNAL_STORAGE}, pendingRequestType);
                                break;
                            case DialogInterface.BUTTON_NEGATIVE:
                            default:
                                pendingRequestType = -1;
                                pendingTrackIndex = -1;
                                break;
                        }
                    }
                }, new DialogInterface.OnCancelListener() {
                    @Override
                    public void onCancel(DialogInterface dialogInterface) {
                        pendingRequestType = -1;
                        pendingTrackIndex = -1;
                    }
                });
                return;
            } else {
                // No rationale needed: prompt directly, with requestType doubling as the request
                // code.
                ActivityCompat.requestPermissions(Audio433944.this, new String[]{Manifest.permission.WRITE_EXTERNAL_STORAGE}, requestType);
                return;
            }
        }

        // Type 1 becomes a ringtone, 2 a notification sound and 3 an alarm sound; any other value
        // sets nothing.
        switch (requestType) {
            case 1:
                setAsSound(trackIndex, RingtoneManager.TYPE_RINGTONE);
                break;
            case 2:
                setAsSound(trackIndex, RingtoneManager.TYPE_NOTIFICATION);
                break;
            case 3:
                setAsSound(trackIndex, RingtoneManager.TYPE_ALARM);
                break;
        }

        // Reached only when the permission was already held, so the pending request is fully
        // consumed here.
        pendingRequestType = -1;
        pendingTrackIndex = -1;
    }


    /**
     * Final step of the set-as-sound sequence: validates storage, playlist and item, then hands
     * the item, the playlist folder and the sound type to SetRingtoneService, which reports back
     * through the broadcasts SetRingtoneReceiver listens for.
     */
    private void setAsSound(int trackIndex, int soundType) {

        String externalStorageState = Environment.getExternalStorageState();
        // Anything other than MEDIA_MOUNTED, including read-only storage, stops here with a toast
        // naming the sound type.
        if (!Environment.MEDIA_MOUNTED.equals(externalStorageState)) {
            Toast.makeText(this, getString(R.string.unable_to_set_no_external_storage, getSoundTypeName(soundType)), Toast.LENGTH_LONG).show();
            return;
        }

        if (playlist == null) {
            Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
            return;
        }

        // An out-of-range index yields null and ends in the "could not get selected item" toast.
        AudioItem item = (playlist.isValidIndex(trackIndex) ? playlist.getItem(trackIndex) : null);
        if (item != null) {
            // Live streams have no finite file to copy, so they are refused for every sound type.
            if (item.type.isLive()) {
                Toast.makeText(this, getString(R.string.unable_to_set_live_stream, getSoundTypeName(soundType)), Toast.LENGTH_LONG).show();
            } else if (!hasPhoneService() && soundType == RingtoneManager.TYPE_RINGTONE) {
                Toast.makeText(this, R.string.unable_to_set_ringtone_on_wifi, Toast.LENGTH_LONG).show();
            } else {
                // The folder is sent along because asset items are stored relative to it, as
                // onPrepareDialog also shows when it opens assets.
                Intent serviceIntent = new Intent(this, SetRingtoneService.class);
                serviceIntent.putExtra("com.bribera.laguindia.populer.SetRingtoneService.AUDIO_ITEM", item);
                serviceIntent.putExtra("com.bribera.laguindia.populer.SetRingtoneService.AUDIO_FOLDER", playlist.folder);
                serviceIntent.putExtra("com.bribera.laguindia.populer.SetRingtoneService.RINGTONE_TYPE", soundType);
                startService(serviceIntent);
            }
        } else {
            Toast.makeText(this, R.string.error_could_not_get_selected_item, Toast.LENGTH_LONG).show();
        }
    }


    /**
     * Handles row context-menu choices: the item id carries the track index and the group id the
     * action, matching how onCreateItemContextMenu builds the menu. Every group that breaks out of
     * the switch still returns true at the end; only id -1 and unknown groups reach the
     * superclass.
     */
    @Override
    public boolean onContextItemSelected(MenuItem menuItem) {

        // The track index was stored as the menu item id, so it is read back here rather than from
        // the adapter.
        int trackIndex = menuItem.getItemId();
        // Menu items without a track index belong to the superclass.
        if (trackIndex == -1) return super.onContextItemSelected(menuItem);

        switch (menuItem.getGroupId()) {
            case 1:
                // Groups 1 to 3 run the same sequence: write-settings check first, storage
                // permission second, and they return true whether or not the sound is finally set.
                if (ringtoneEnabled) {
                    // With write-settings already allowed, the storage check runs at once;
                    // otherwise the settings screen is requested and the flow resumes in
                    // onActivityResult.
                    if (canWriteSettings()) {
                        checkPermissionAndSet(1, trackIndex);
                    } else {
                        requestSettingsPermission(1, trackIndex);
                    }
                    return true;
                }
                break;
            case 2:
                if (notificationEnabled) {
                    if (canWriteSettings()) {
                        checkPermissionAndSet(2, trackIndex);
                    } else {
                        requestSettingsPermission(2, trackIndex);
                    }
                    return true;
                }
                break;
            case 3:
                if (alarmEnabled) {
                    if (canWriteSettings()) {
                        checkPermissionAndSet(3, trackIndex);
                    } else {
                        requestSettingsPermission(3, trackIndex);
                    }
                    return true;
                }
                break;
            case 4:
                if (shareEnabled) {
                    // Stays null when the playlist or item is missing, which skips startActivity
                    // and falls through to the final return.
                    Intent intent = null;
                    if (playlist != null) {
                        AudioItem item = playlist.getItem(trackIndex);
                        if (item != null) {
                            String text = buildNowPlayingText(item);
                            // Falls back to "listening to" plus the app name when the item gives
                            // no text.
                            if (text.length() == 0) text = getString(R.string.listening_to, AppInfo.getAppName(this, themeColor));
                            intent = new Intent(Intent.ACTION_SEND);
                            intent.setType("text/plain");
                            intent.putExtra(Intent.EXTRA_TEXT, text);
                        } else {
                            Toast.makeText(this, R.string.error_could_not_get_selected_item, Toast.LENGTH_LONG).show();
                        }
                    } else {
                        Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
                    }
                    if (intent != null) {
                        startActivity(intent);
                        return true;
                    }
                }
                break;
            // Track info: the item is stored for onPrepareDialog, which starts the fetch when
            // dialog 3 is shown.
            case 6:
                if (playlist != null) {
                    AudioItem item = playlist.getItem(trackIndex);
                    if (item != null) {
                        item.type.isLive();
                        trackInfoItem = item;
                        // Dialog 3 is the indeterminate progress dialog; its preparation picks the
                        // fetch path from trackInfoItem.
                        showDialog(3);
                    }
                }
                return true;
            // Download-then-play: builds a PendingIntent that will tell AudioService to play this
            // track, and gives it to the cache service to fire once the download allows playback.
            // Only cacheable, non-live items qualify.
            case 11:
                if (playlist == null) break;
                AudioItem item = playlist.getItem(trackIndex);
                if (item == null) break;
                if (item.isCacheable()) {
                    if (!item.type.isLive()) {
                        // The play PendingIntent's request code is taken before the load intent's,
                        // so each PendingIntent gets its own value from RequestCodes.next().
                        int playIntentRequestCode = RequestCodes.next();

                        // Held in a local so the play intent is built from one consistent playlist
                        // reference.
                        Playlist playlistCopy = playlist;
                        String title = item.title;
                        Intent playIntent = new Intent("com.bribera.laguindia.populer.audio.action.PLAY", null, this, AudioService.class);
                        playIntent.putExtra("com.bribera.laguindia.populer.extra.TRACK_INDEX", trackIndex);
                        playIntent.putExtra("com.bribera.laguindia.populer.extra.PLAYER_TYPE", 0);
                        if (playlistCopy != null) {
                            playIntent.putExtra("com.bribera.laguindia.populer.extra.PLAYLIST_ID", playlistCopy.id);
                        }
                        // The playlist id, manager prefix and load PendingIntent give the service
                        // what it needs to find or reload this playlist when the download
                        // finishes.
                        playIntent.putExtra("com.bribera.laguindia.populer.extra.PLAYLIST_MANAGER_PREFIX", Audio433944_PlaylistManager.getPackagePrefix());
                        if (title != null && !title.isEmpty()) {
                            playIntent.putExtra("com.bribera.laguindia.populer.extra.TITLE", title);
                        }
                        // The nested PendingIntent asks the playlist manager to load
                        // PLAYLIST_FILENAME.
                        Intent loadIntent = Audio433944_PlaylistManager.createLoadIntent(this, PLAYLIST_FILENAME);
                        // Wrapped in a PendingIntent so the nested load request can be carried
                        // inside the play intent as an extra.
                        playIntent.putExtra("com.bribera.laguindia.populer.extra.PLAYLIST_LOAD_INTENT", PendingIntent.getService(this, RequestCodes.next(), loadIntent, 0));
                        PendingIntent playPendingIntent = PendingIntent.getService(this, playIntentRequestCode, playIntent, 0);
                        if (playPendingIntent != null) {
                            // A bound cache service is called directly; otherwise an explicit
                            // DOWNLOAD intent starts it with the same uri and auto-play data.
                            if (audioCacheService != null) {
                                audioCacheService.startDownload(item.uri, false, true, playPendingIntent);
                            } else {
                                // The application context is used so the started service is not
                                // tied to this activity instance.
                                Intent serviceIntent = new Intent("com.bribera.laguindia.populer.AudioCache.action.DOWNLOAD", null, getApplicationContext(), AudioCacheService.class);
                                serviceIntent.putExtra("com.bribera.laguindia.populer.extra.FROM_URI", item.uri);
                                serviceIntent.putExtra("com.bribera.laguindia.populer.extra.AUTOPLAY", true);
                                serviceIntent.putExtra("com.bribera.laguindia.populer.extra.AUTOPLAY_INTENT", playPendingIntent);
                                startService(serviceIntent);
                            }

                            String componentName = getEventName();
                            String moduleName = getActivityTitleForAnalytics();
                        } else {
                            Toast.makeText(this, R.string.error_unable_to_start_audio_service, Toast.LENGTH_LONG).show();
                        }
                    }
                }
                break;
            // Download only: same conditions as group 11, but AUTOPLAY is false and no play intent
            // is attached.
            case 12:
                if (playlist == null) break;
                item = playlist.getItem(trackIndex);
                if (item == null) break;
                if (item.isCacheable()) {
                    if (!item.type.isLive()) {
                        if (audioCacheService != null) {
                            audioCacheService.download(item.uri);
                        } else {
                            Intent serviceIntent = new Intent("com.bribera.laguindia.populer.AudioCache.action.DOWNLOAD", null, getApplicationContext(), AudioCacheService.class);
                            serviceIntent.putExtra("com.bribera.laguindia.populer.extra.FROM_URI", item.uri);
                            serviceIntent.putExtra("com.bribera.laguindia.populer.extra.AUTOPLAY", false);
                            startService(serviceIntent);
                        }
                    }
                }
                break;
            // Cancelling works only through a bound cache service; without one the choice does
            // nothing.
            case 13:
                if (playlist == null || audioCacheService == null) break;
                item = playlist.getItem(trackIndex);
                if (item == null) break;
                audioCacheService.cancelDownload(item.uri);
                break;
            // Both groups simply play the chosen track.
            case 14:
            case 15: {
                playTrack(trackIndex);
                String componentName = getEventName();
                String moduleName = getActivityTitleForAnalytics();
                break;
            }
            // Pause is allowed only for the row that is the current track of the playlist the
            // service is playing; any other row breaks out and still returns true.
            case 16:
                if (audioService != null && playlist != null) {
                    // Both conditions must hold: the service must hold this playlist and the row
                    // must be its current index.
                    boolean canPause = (playlist.isSamePlaylist(audioService.getPlaylist()) && playlist.isCurrentIndex(trackIndex));

                    if (canPause) {
                        audioService.startPosition = 0;
                        audioService.setAutoPlay(false);
                        Intent serviceIntent = new Intent(audioService.getPauseAction(), null, this, audioService.getClass());
                        startService(serviceIntent);
                        return true;
                    }
                }
                break;
            case 17:
                if (audioService != null && playlist != null) {
                    boolean canStop = (playlist.isSamePlaylist(audioService.getPlaylist()) && playlist.isCurrentIndex(trackIndex));

                    if (canStop) {
                        audioService.startPosition = 0;
                        audioService.setAutoPlay(false);
                        Intent serviceIntent = new Intent(audioService.getStopAction(), null, this, audioService.getClass());
                        startService(serviceIntent);
                        return true;
                    }
                }
                break;
            // Reset: for the current track of the playing playlist, seeks to 0 and clears download
            // progress; for any other row, only clears download progress, which needs the bound
            // cache service.
            case 18:
                if (audioService != null && playlist != null) {

                    boolean canReset = false;

                    // Start position and auto-play are reset before seeking so the service does
                    // not resume or continue on its own afterwards.
                    if (playlist.isSamePlaylist(audioService.getPlaylist()) && playlist.isCurrentIndex(trackIndex)) {
                        audioService.startPosition = 0;
                        audioService.setAutoPlay(false);
                        audioService.seekTo(0);
                        if (audioCacheService != null) audioCacheService.setDownloadProgress(playlist.uriAt(trackIndex), 0);
                        canReset = true;
                    } else if (audioCacheService != null) {
                        audioCacheService.setDownloadProgress(playlist.uriAt(trackIndex), 0);
                        canReset = true;
                    }

                    // The rows are redrawn so progress indicators show the reset.
                    if (canReset) {
                        RecyclerView.Adapter adapter = recyclerView.getAdapter();
                        if (adapter != null) adapter.notifyDataSetChanged();
                        return true;
                    }
                }
                break;
            // Delete cached copy: through the bound cache service, or an explicit DELETE intent
            // when it is not bound.
            case 19:
                if (playlist == null) break;
                item = playlist.getItem(trackIndex);
                if (item == null) break;
                if (audioCacheService != null) {
                    audioCacheService.deleteCached(item.uri);
                } else {
                    Intent serviceIntent = new Intent("com.bribera.laguindia.populer.AudioCache.action.DELETE", null, getApplicationContext(), AudioCacheService.class);
                    serviceIntent.putExtra("com.bribera.laguindia.populer.extra.FROM_URI", item.uri);
                    startService(serviceIntent);
                }
                break;
            // Unknown groups are left to the superclass.
            default:
                return super.onContextItemSelected(menuItem);
        }

        // All handled and fallen-through groups report the event as consumed.
        return true;
    }


    /**
     * Asks the shared checker whether the parent screen can be reached, passing the "material"
     * key.
     */
    @Override
    protected boolean isParentReachable() {
        return sParentChecker.isReachable(this, "material");
    }


    /**
     * Parent activity class names come from the activity_000_classes resource array.
     */
    @Override
    public String[] getParentClassNamesArray() {
        return getResources().getStringArray(R.array.activity_000_classes);
    }


    /**
     * Inflates the list options menu, forces share to an always-visible action when enabled, and
     * keeps or drops refresh depending on needRefreshAction.
     */
    @Override
    public boolean onCreateOptionsMenu(Menu menu) {

        MenuInflater inflater = getMenuInflater();
        inflater.inflate(R.menu.audio_list_options_menu, menu);

        // With sharing off the share item is removed entirely rather than hidden.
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

        // Refresh is captured for later progress display; a progress request made before this
        // point is applied now.
        if (needRefreshAction) {
            refreshMenuItem = menu.findItem(R.id.refresh);
            if (startProgressWhenReady) updateRefreshIcon();
        } else {
            refreshMenuItem = null;
            menu.removeItem(R.id.refresh);
        }

        return super.onCreateOptionsMenu(inflater, menu, false);
    }


    /**
     * Checks the radio items in the shuffle and repeat submenus to match the stored modes each
     * time the menu opens.
     */
    @Override
    public boolean onPrepareOptionsMenu(Menu menu) {

        MenuItem modeItem = menu.findItem(R.id.shuffle_mode);
        if (modeItem != null) {
            SubMenu subMenu = modeItem.getSubMenu();
            if (subMenu != null) {
                // Read from preferences, so the check mark follows the saved choice even before a
                // playlist is loaded.
                Playlist.ShuffleMode playlistMode = getShuffleMode();
                // Only SEQUENTIAL checks "off"; SHUFFLE or any other mode checks "on".
                MenuItem checkItem = subMenu.findItem(playlistMode == Playlist.ShuffleMode.SEQUENTIAL ? R.id.shuffle_mode_off : R.id.shuffle_mode_on);
                if (checkItem != null) checkItem.setChecked(true);
            }
        }

        modeItem = menu.findItem(R.id.repeat_mode);
        if (modeItem != null) {
            SubMenu subMenu = modeItem.getSubMenu();
            if (subMenu != null) {
                Playlist.RepeatMode repeatMode = getRepeatMode();
                // Defaults to "off" if the repeat mode matches none of the cases.
                int itemId = R.id.repeat_mode_off;
                switch (repeatMode) {
                    case OFF:
                        itemId = R.id.repeat_mode_off;
                        break;
                    case ONE_TRACK:
                        itemId = R.id.repeat_mode_single;
                        break;
                    case ALL_TRACKS:
                        itemId = R.id.repeat_mode_all;
                        break;
                }
                MenuItem checkItem = subMenu.findItem(itemId);
                if (checkItem != null) checkItem.setChecked(true);
            }
        }

        return super.onPrepareOptionsMenu(menu);
    }


    /**
     * Asks the playlist manager to rebuild the playlist from the track resource arrays and save it
     * to PLAYLIST_FILENAME; the finished list arrives later as PLAYLIST_EXPANDED and the refresh
     * progress is shown meanwhile.
     */
    private void expandPlaylist() {

        Intent intent = new Intent("com.bribera.laguindia.populer.Audio433944.PlaylistManager.action.EXPAND", null, getApplicationContext(), Audio433944_PlaylistManager.class);

        // The expander is built without resources, so the playlist handed over carries the name,
        // modes and owner class that the manager reads through setLoadedPlaylist.
        Playlist.PlaylistExpander expander = new Playlist.PlaylistExpander(this);
        expander.name = "Audio433944/playlist_859450_245788_433944";
        expander.source = Playlist.PlaylistSource.AUTOMATIC;
        expander.shuffleMode = getShuffleMode();
        expander.repeatMode = getRepeatMode();
        expander.ownerClassName = getClass().getName();
        Playlist temp = expander.build();
        // Stored before startService so the manager finds this playlist when it handles the EXPAND
        // request.
        Audio433944_PlaylistManager.setLoadedPlaylist(temp);

        intent.putExtra("com.bribera.laguindia.populer.PlaylistManager.extra.FILES_RES_ID", R.array.Audio433944_track_files);
        intent.putExtra("com.bribera.laguindia.populer.PlaylistManager.extra.TITLES_RES_ID", R.array.Audio433944_track_titles);
        intent.putExtra("com.bribera.laguindia.populer.PlaylistManager.extra.DESCRIPTIONS_RES_ID", R.array.Audio433944_track_descriptions);
        intent.putExtra("com.bribera.laguindia.populer.PlaylistManager.extra.TRACK_TYPES_RES_ID", R.array.Audio433944_track_types);
        // Saving after expansion is why the PLAYLIST_EXPANDED branch of the receiver does not call
        // savePlaylist.
        intent.putExtra("com.bribera.laguindia.populer.PlaylistManager.extra.SAVE_AFTER_EXPANDING", true);
        intent.putExtra("com.bribera.laguindia.populer.PlaylistManager.extra.FILENAME", PLAYLIST_FILENAME);

        startService(intent);

        // Shows progress now, or defers it until the menu is created.
        updateRefreshIcon();
    }


    /**
     * Continues the set-as-sound sequence after the system write-settings screen closes.
     */
    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent intent) {

        switch (requestCode) {
            // Code 50 comes from requestSettingsPermission; other codes go to the superclass only.
            case 50:
                // The result code is not used; the permission is read again, and if it is still
                // missing the pending request is dropped.
                if (!canWriteSettings()) {
                    pendingRequestType = -1;
                    pendingTrackIndex = -1;
                } else if (pendingRequestType != -1 && pendingTrackIndex != -1) {
                    checkPermissionAndSet(pendingRequestType, pendingTrackIndex);
                }
                break;
        }

        super.onActivityResult(requestCode, resultCode, intent);
    }


    /**
     * Receives the storage-permission answer; request codes 1 to 3 are the request types used by
     * checkPermissionAndSet, and only the first result is checked because one permission was
     * requested.
     */
    @Override
    public void onRequestPermissionsResult(int requestCode, String permissions[], int[] grantResults) {

        switch (requestCode) {
            case 1:
                // A denied or empty result sets nothing; the pending request is still cleared
                // below.
                if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                    setAsSound(pendingTrackIndex, RingtoneManager.TYPE_RINGTONE);
                }
                break;
            case 2:
                if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                    setAsSound(pendingTrackIndex, RingtoneManager.TYPE_NOTIFICATION);
                }
                break;
            case 3:
                if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                    setAsSound(pendingTrackIndex, RingtoneManager.TYPE_ALARM);
                }
                break;
            default:
                super.onRequestPermissionsResult(requestCode, permissions, grantResults);
                break;
        }

        // Cleared on every path, including the superclass default, so no stale request survives a
        // prompt.
        pendingRequestType = -1;
        pendingTrackIndex = -1;
    }


    /**
     * Colors the player controls: primaryColor for play, pause, previous, next and both time
     * texts, and secondaryColor, a dimmed variant, for the shuffle and repeat indicators.
     */
    private void applyThemeColors(int color) {

        // -1 means take the toolbar theme's text color; when the theme attribute is missing,
        // primaryColor keeps its previous value.
        if (color == -1) {
            int toolbarThemeResId = ThemeUtils.getThemeResId(this, R.attr.toolbar_theme);
            if (toolbarThemeResId != 0) {
                color = ThemeUtils.getTextColor(ThemeUtils.getThemedContext(this, toolbarThemeResId));
                this.primaryColor = color;
            }
        } else {
            this.primaryColor = color;
        }

        // secondaryColor equals primaryColor unless the toolbar theme can provide an inactive
        // variant.
        int secondaryColor = primaryColor;
        int toolbarThemeResId = ThemeUtils.getThemeResId(this, R.attr.toolbar_theme);
        if (toolbarThemeResId != 0) {
            secondaryColor = ThemeUtils.getInactiveColor(ThemeUtils.getThemedContext(this, toolbarThemeResId), primaryColor);
        }
        this.secondaryColor = secondaryColor;

        // Every view is looked up and null-checked, since the control layout comes from a ViewStub
        // that may have been hidden.
        ImageView button = (ImageView) findViewById(R.id.play);
        if (button != null) {
            button.setColorFilter(primaryColor, PorterDuff.Mode.SRC_IN);
        }

        button = (ImageView) findViewById(R.id.pause);
        if (button != null) {
            button.setColorFilter(primaryColor, PorterDuff.Mode.SRC_IN);
        }

        TextView textView = (TextView) findViewById(R.id.track_title);
        if (textView != null) {
            textView.setTextColor(primaryColor);
        }

        textView = (TextView) findViewById(R.id.time_current);
        if (textView != null) {
            textView.setTextColor(primaryColor);
        }

        button = (ImageView) findViewById(R.id.prev);
        if (button != null) {
            button.setColorFilter(primaryColor, PorterDuff.Mode.SRC_IN);
        }

        button = (ImageView) findViewById(R.id.next);
        if (button != null) {
            button.setColorFilter(primaryColor, PorterDuff.Mode.SRC_IN);
        }

        // The indicators get the dimmed color here; updateShuffleIndicator and
        // updateRepeatIndicator later raise them to primaryColor when a mode is active.
        button = (ImageView) findViewById(R.id.indicator_shuffle);
        if (button != null) {
            button.setColorFilter(secondaryColor, PorterDuff.Mode.SRC_IN);
        }

        button = (ImageView) findViewById(R.id.indicator_repeat);
        if (button != null) {
            button.setColorFilter(secondaryColor, PorterDuff.Mode.SRC_IN);
        }

        textView = (TextView) findViewById(R.id.time_total);
        if (textView != null) {
            textView.setTextColor(primaryColor);
        }
    }


    /**
     * Builds a row's context menu with the track index as every item's id and the action as its
     * group (1 ringtone, 2 notification, 3 alarm, 4 share, 6 info), which onContextItemSelected
     * decodes.
     */
    @Override
    public void onCreateItemContextMenu(ContextMenu menu, int trackIndex) {

        // No playlist or an invalid index leaves the menu empty.
        if (playlist == null || !playlist.isValidIndex(trackIndex)) return;

        AudioItem item = playlist.getItem(trackIndex);

        if (item != null) {
            menu.setHeaderTitle(item.title);
            menu.add(6, trackIndex, 0, R.string.audio_context_menu_track_info);
        } else {
            menu.setHeaderTitle(R.string.audio_context_menu_title);
        }

        // The ringtone option also needs telephony, mirroring the refusal in setAsSound.
        if (ringtoneEnabled && hasPhoneService()) menu.add(1, trackIndex, 0, R.string.audio_context_menu_ringtone);
        if (notificationEnabled) menu.add(2, trackIndex, 0, R.string.audio_context_menu_notification_sound);
        if (alarmEnabled) menu.add(3, trackIndex, 0, R.string.audio_context_menu_alarm_sound);
        // Feature flags decide which options appear; the same flags are checked again when an item
        // is chosen.
        if (shareEnabled) menu.add(4, trackIndex, 0, R.string.audio_context_menu_share);
    }


    /**
     * Reloads the content ad into contentAdLayout when the delayed ad load fires.
     */
    @Override
    public void onDelayedAdLoad() {
        super.onDelayedAdLoad();
        AdLoader.load(this, (LinearLayout) findViewById(R.id.contentAdLayout));
    }


    /**
     * Cancels any metadata fetch and drops the item and service references before the activity
     * goes away.
     */
    @Override
    protected void onDestroy() {

        // Cancelling with true may interrupt a running task.
        if (trackInfoTask != null) {
            trackInfoTask.cancel(true);
            trackInfoTask = null;
        }
        trackInfoItem = null;
        audioService = null;

        super.onDestroy();
    }


    /**
     * Handles the player buttons. Play hands this playlist to the service and starts its current
     * index, while previous and next go to the service only when it is playing this playlist and
     * otherwise just move the local current index.
     */
    @Override
    public void onClick(View view) {
        if (view != null) {
            switch (view.getId()) {
                // Nothing happens before the player service is connected.
                case R.id.play:
                    if (audioService != null) {

                        // Setting the playlist first makes play switch the service to this list
                        // even if it was playing another.
                        audioService.setPlaylist(playlist);
                        audioService.startPosition = 0;

                        Intent intent = new Intent(audioService.getPlayAction(), null, this, audioService.getClass());
                        // Index 0 is used when there is no playlist.
                        intent.putExtra("com.bribera.laguindia.populer.extra.TRACK_INDEX", playlist != null ? playlist.getCurrentIndex() : 0);
                        intent.putExtra("com.bribera.laguindia.populer.extra.PLAYER_TYPE", 0);
                        startService(intent);

                        String componentName = getEventName();
                        String moduleName = getActivityTitleForAnalytics();
                    }
                    break;
                case R.id.pause:
                    if (audioService != null) {
                        Intent intent = new Intent(audioService.getPauseAction(), null, this, audioService.getClass());
                        startService(intent);
                    }
                    break;
                case R.id.stop:
                    if (audioService != null) {
                        Intent intent = new Intent(audioService.getStopAction(), null, this, audioService.getClass());
                        startService(intent);
                    }
                    break;
                // Previous uses the service action only while it plays this list; otherwise it
                // steps the local list and redraws rows without starting playback.
                case R.id.prev:
                    // Checks the service and playlist for null itself, so the service calls below
                    // are reached only with a bound service.
                    if (isPlayingThisPlaylist()) {
                        Intent intent = new Intent(audioService.getPreviousAction(), null, this, audioService.getClass());
                        startService(intent);
                    } else if (playlist != null) {
                        playlist.previous();
                        RecyclerView.Adapter adapter = recyclerView.getAdapter();
                        if (adapter != null) adapter.notifyDataSetChanged();
                    } else {
                        Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
                    }
                    break;
                case R.id.next:
                    if (isPlayingThisPlaylist()) {
                        Intent intent = new Intent(audioService.getNextAction(), null, this, audioService.getClass());
                        startService(intent);
                    } else if (playlist != null) {
                        playlist.advance(Playlist.AdvanceReason.MANUAL);
                        RecyclerView.Adapter adapter = recyclerView.getAdapter();
                        if (adapter != null) adapter.notifyDataSetChanged();
                    } else {
                        Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
                    }
                    break;
                // Toggles between SEQUENTIAL and SHUFFLE and shows a toast naming the new state.
                case R.id.indicator_shuffle:

                    Playlist.ShuffleMode mode = getShuffleMode();

                    if (mode == Playlist.ShuffleMode.SEQUENTIAL) {
                        setShuffleMode(Playlist.ShuffleMode.SHUFFLE, getString(R.string.audio_shuffle_is_on));
                    } else {
                        setShuffleMode(Playlist.ShuffleMode.SEQUENTIAL, getString(R.string.audio_shuffle_is_off));
                    }
                    break;
                // Cycles OFF to ONE_TRACK to ALL_TRACKS and back to OFF, with a toast for each
                // step.
                case R.id.indicator_repeat:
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
                    }
                    break;
            }
        }
    }


    /**
     * Handles options-menu actions; anything that leaves handled false, including the shuffle
     * items, also reaches the superclass, whose result is returned.
     */
    @Override
    public boolean onOptionsItemSelected(MenuItem item) {

        String componentName = null;
        String moduleName = null;

        boolean handled = false;

        // goto_current_track scrolls only when the service plays this list, is not stopped and a
        // current index exists.
        switch (item.getItemId()) {
            case R.id.goto_current_track:
                // Scrolls to the playing row; without one, says so.
                if (isPlayingThisPlaylist() && !audioService.isStopped() && playlist.getCurrentIndex() != -1) layoutManager.scrollToPositionWithOffset(playlist.getCurrentIndex(), 0);
                else Toast.makeText(this, R.string.no_current_track, Toast.LENGTH_LONG).show();
                handled = true;
                break;
            // Shuffle changes do not set handled, so the superclass also receives these items.
            case R.id.shuffle_mode_off:
                setShuffleMode(Playlist.ShuffleMode.SEQUENTIAL, null);
                break;
            case R.id.shuffle_mode_on:
                setShuffleMode(Playlist.ShuffleMode.SHUFFLE, null);
                break;
            // Repeat changes require a playlist; without one the item goes to the superclass
            // unhandled.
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
            case R.id.stop:
                if (audioService != null) {
                    Intent intent = new Intent(audioService.getStopAction(), null, this, audioService.getClass());
                    startService(intent);
                }
                handled = true;
                break;
            // Saves scroll and playback state before asking the manager to rebuild the playlist.
            case R.id.refresh:
                savePlaybackState();
                expandPlaylist();
                componentName = getEventName();
                moduleName = getActivityTitleForAnalytics();
                handled = true;
                break;
            // Share text comes from the service when it has prepared a track, otherwise from the
            // local current item, otherwise "listening to" plus the app name.
            case R.id.share:
                String name = "";
                // A prepared service is trusted even if it plays a different playlist.
                if (audioService != null && audioService.isPrepared()) {
                    String title = audioService.getNowPlayingText();
                    // The no-track placeholder is not shared as a title.
                    if (title != null && title.length() > 0 && !title.equals(getString(R.string.no_track))) {
                        name = getString(R.string.listening_to, title);
                    }
                    AudioItem currentItem = audioService.getCurrentItem();
                    // Web-link items append their uri, just as buildNowPlayingText does.
                    if (currentItem != null && currentItem.isWebLink()) {
                        if (name.length() > 0) name += " ";
                        name += currentItem.uri;
                    }
                } else if (playlist != null && playlist.getCurrentIndex() != -1) {
                    name = buildNowPlayingText(playlist.getCurrentItem());
                }
                // Empty text at this point means neither source gave anything.
                if (name.length() == 0) name = getString(R.string.listening_to, AppInfo.getAppName(this, themeColor));
                Intent intent = new Intent(Intent.ACTION_SEND);
                intent.setType("text/plain");
                intent.putExtra(Intent.EXTRA_TEXT, name);
                startActivity(intent);
                handled = true;
                break;
        }

        if (!handled) {
            return super.onOptionsItemSelected(item);
        }

        return true;
    }


    /**
     * Saves the first visible row and playback state each time the activity leaves the foreground.
     */
    @Override
    protected void onPause() {
        super.onPause();
        // Runs after super.onPause, so the state reflects the list as the user left it.
        savePlaybackState();
        retainingInstance = false;
    }


    /**
     * Saves the track info dialog state, refresh flags and status text so onCreate can rebuild
     * them after recreation.
     */
    @Override
    public void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);

        // trackInfoItem is non-null only while a fetch is in flight; onCreate treats a restored
        // item as pending.
        if (trackInfoItem != null) outState.putParcelable("GettingTrackInfo", trackInfoItem);
        outState.putString("LastBad7Html", lastBadHtml);

        outState.putBoolean("ShowingTrackInfo", showingTrackInfo);
        // Keep the scroll position of the track info dialog.
        if (showingTrackInfo && trackInfoView != null) {
            View scrollView = trackInfoView.findViewById(R.id.scrollview);
            if (scrollView != null) {
                trackInfoScrollY = scrollView.getScrollY();
                outState.putInt("TrackInfoScrollY", trackInfoScrollY);
            }
        }
        // The strings are saved as they are, including null, and restored by the matching keys in
        // onCreate.
        outState.putString("TrackInfoTitle", trackInfoTitle);
        outState.putString("TrackInfoAlbum", trackInfoAlbum);
        outState.putString("TrackInfoArtist", trackInfoArtist);
        outState.putString("TrackInfoYear", trackInfoYear);
        outState.putString("TrackInfoShoutcast", trackInfoShoutcast);
        outState.putString("TrackInfoDescription", trackInfoDescription);

        // Refresh progress, refresh availability and expandability are carried over so the
        // recreated menu matches.
        outState.putBoolean("StartProgressWhenActionReady", startProgressWhenReady);
        outState.putBoolean("NeedRefreshAction", needRefreshAction);
        outState.putBoolean("PlaylistIsExpandable", playlistExpandable);

        outState.putString("StatusText", statusText);
    }


    @Override
    protected void onRestoreInstanceState(Bundle savedInstanceState) {
        super.onRestoreInstanceState(savedInstanceState);
    }


    @Override
    protected void onResume() {
        super.onResume();
    }


    /**
     * Marks that a configuration change is retaining state; onPause clears the flag again.
     */
    @Override
    public Object onRetainCustomNonConfigurationInstance() {
        retainingInstance = true;
        return super.onRetainCustomNonConfigurationInstance();
    }


    /**
     * Binds the player and cache services, registers the local receivers once, and refreshes the
     * controls from whatever service reference is present.
     */
    @Override
    protected void onStart() {
        super.onStart();

        // Read on every start, so a preference change made elsewhere applies on return.
        playerType = PodcastPreferences.getPlayerType(this);

        // Both flags are checked so a binding still in progress is not started again.
        if (!serviceBound && !serviceBinding) {
            serviceBinding = true;
            Intent intent = new Intent("com.bribera.laguindia.populer.audio.action.START", null, this, AudioService.class);
            intent.putExtra("com.bribera.laguindia.populer.extra.PLAYER_TYPE", 0);
            // BIND_AUTO_CREATE creates the service if needed; playerConnection fills audioService
            // when it connects.
            bindService(intent, playerConnection, Context.BIND_AUTO_CREATE);
        }

        // The cache service is bound next to the player.
        if (!cacheBound) {
            // bindService's return value becomes cacheBound, so a failed bind leaves it false and
            // the next onStart tries again.
            cacheBound = bindService(new Intent("com.bribera.laguindia.populer.AudioCache.action.START", null, this, AudioCacheService.class), cacheConnection, Context.BIND_AUTO_CREATE);
        }

        // Each receiver is created only when null, and onStop nulls it after unregistering, so
        // each is registered once per start.
        if (audioServiceReceiver == null) {
            IntentFilter intentFilter = new IntentFilter("com.bribera.laguindia.populer.broadcast.STATE_CHANGED");
            intentFilter.addAction("com.bribera.laguindia.populer.broadcast.NOW_PLAYING_TEXT_CHANGED");
            intentFilter.addAction("com.bribera.laguindia.populer.broadcast.POSITION_CHANGED");
            intentFilter.addAction("com.bribera.laguindia.populer.broadcast.TRACK_CHANGED");
            intentFilter.addAction("com.bribera.laguindia.populer.broadcast.ERROR");
            intentFilter.addCategory(Intent.CATEGORY_DEFAULT);
            audioServiceReceiver = new AudioServiceReceiver();
            // Registered with LocalBroadcastManager, so only broadcasts sent through it inside
            // this app process arrive.
            if (audioServiceReceiver != null) broadcastManager.registerReceiver(audioServiceReceiver, intentFilter);
        }

        if (setRingtoneReceiver == null) {
            IntentFilter intentFilter = new IntentFilter("com.bribera.laguindia.populer.SetRingtoneService.RINGTONE_SET");
            intentFilter.addAction("com.bribera.laguindia.populer.SetRingtoneService.ERROR");
            intentFilter.addCategory(Intent.CATEGORY_DEFAULT);
            setRingtoneReceiver = new SetRingtoneReceiver();
            if (setRingtoneReceiver != null) broadcastManager.registerReceiver(setRingtoneReceiver, intentFilter);
        }

        if (playlistManagerReceiver == null) {
            IntentFilter intentFilter = new IntentFilter("com.bribera.laguindia.populer.Audio433944.PlaylistManager.broadcast.PLAYLIST_LOADED");
            intentFilter.addAction("com.bribera.laguindia.populer.Audio433944.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED");
            intentFilter.addAction("com.bribera.laguindia.populer.Audio433944.PlaylistManager.broadcast.PLAYLIST_SAVED");
            intentFilter.addAction("com.bribera.laguindia.populer.Audio433944.PlaylistManager.broadcast.PLAYLIST_EXPANDED");
            intentFilter.addAction("com.bribera.laguindia.populer.Audio433944.PlaylistManager.broadcast.ERROR");
            intentFilter.addCategory(Intent.CATEGORY_DEFAULT);
            playlistManagerReceiver = new PlaylistManagerReceiver();
            if (playlistManagerReceiver != null) broadcastManager.registerReceiver(playlistManagerReceiver, intentFilter);
        }

        // The player connection callback refreshes the controls again once the service is bound.
        updateSeekBar();
    }


    /**
     * Saves the playlist if needed, stops the cache sync, unbinds both services, unregisters all
     * receivers and forgets cached views.
     */
    @Override
    protected void onStop() {
        super.onStop();

        // Skips saving while the manager is already saving or expanding, so two writes to the file
        // are not started together.
        if (playlistExpandable && !Audio433944_PlaylistManager.isSavingOrExpanding(this)) {
            savePlaylist();
        }

        // Cancelled so the task does not keep reconciling after the activity has stopped.
        if (cacheSyncTask != null) {
            cacheSyncTask.cancel(true);
            cacheSyncTask = null;
        }

        // Unbinds even while binding is still in progress, since bindService was already called.
        if (serviceBound || serviceBinding) {
            unbindService(playerConnection);
            serviceBound = false;
            serviceBinding = false;
        }
        if (cacheBound) {
            unbindService(cacheConnection);
            cacheBound = false;
        }

        if (audioServiceReceiver != null) {
            broadcastManager.unregisterReceiver(audioServiceReceiver);
            audioServiceReceiver = null;
        }
        if (setRingtoneReceiver != null) {
            broadcastManager.unregisterReceiver(setRingtoneReceiver);
            setRingtoneReceiver = null;
        }
        if (playlistManagerReceiver != null) {
            broadcastManager.unregisterReceiver(playlistManagerReceiver);
            playlistManagerReceiver = null;
        }

        // Cleared so the next start looks the views up again.
        trackTitleView = null;
        seekBar = null;

        // Collapses any refresh progress and clears the deferred request.
        hideRefreshIcon();
    }


    @Override
    protected void setContentView() {
        setContentView(R.layout.audio_main);
    }


    @Override
    protected void onUserLeaveHint() {
    }


    /**
     * Sets up the controls and list, restores saved dialog and refresh state, then either builds
     * the playlist from resources or asks the playlist manager to load it, with the result
     * arriving by broadcast after onStart registers the receiver.
     */
    @Override
    public void onCreate(Bundle savedBundle) {

        super.onCreate(savedBundle);

        // Must exist before onStart registers the receivers.
        broadcastManager = LocalBroadcastManager.getInstance(this);

        setToolbarTitle(R.string.Audio433944_activity_title);

        // The player controls are inflated into a ViewStub; a failed inflation hides the stub.
        ViewStub viewStub = (ViewStub) findViewById(R.id.music_controls);
        if (viewStub != null) {
            viewStub.setLayoutResource(R.layout.music_controls);
            // NO_ID lets the inflated root keep its own id, which onToolbarSwatchReady looks up as
            // R.id.music_controls to color it.
            viewStub.setInflatedId(View.NO_ID);
            if (viewStub.inflate() == null) viewStub.setVisibility(View.GONE);
        }

        if (playButton == null) playButton = (ImageButton) findViewById(R.id.play);
        if (playButton != null) playButton.setOnClickListener(this);

        if (pauseButton == null) pauseButton = (ImageButton) findViewById(R.id.pause);
        if (pauseButton != null) pauseButton.setOnClickListener(this);

        ImageButton button = (ImageButton) findViewById(R.id.prev);
        if (button != null) button.setOnClickListener(this);

        button = (ImageButton) findViewById(R.id.next);
        if (button != null) button.setOnClickListener(this);

        button = (ImageButton) findViewById(R.id.indicator_shuffle);
        if (button != null) button.setOnClickListener(this);

        button = (ImageButton) findViewById(R.id.indicator_repeat);
        if (button != null) button.setOnClickListener(this);

        // setHasFixedSize tells RecyclerView that adapter changes do not change its own size.
        recyclerView = (RecyclerView) findViewById(R.id.recycler);
        recyclerView.setHasFixedSize(true);
        layoutManager = new LinearLayoutManager(this);
        recyclerView.setLayoutManager(layoutManager);

        // Only the first creation sets it; -1 is the unset value.
        if (themeColor == -1) themeColor = AppInfo.getAppNameId(this);

        // True while the track info dialog is shown or its data is still being fetched.
        boolean trackInfoPending;
        // Restores track info text, the pending fetch item, refresh flags and status text saved in
        // onSaveInstanceState.
        if (savedBundle != null) {

            showingTrackInfo = savedBundle.getBoolean("ShowingTrackInfo");
            trackInfoPending = showingTrackInfo;
            lastBadHtml = savedBundle.getString("LastBad7Html");
            trackInfoItem = savedBundle.getParcelable("GettingTrackInfo");
            // A restored item means a fetch was running, which counts as pending even if no dialog
            // was showing.
            if (trackInfoItem != null) trackInfoPending = true;
            trackInfoTitle = savedBundle.getString("TrackInfoTitle");
            trackInfoAlbum = savedBundle.getString("TrackInfoAlbum");
            trackInfoArtist = savedBundle.getString("TrackInfoArtist");
            trackInfoYear = savedBundle.getString("TrackInfoYear");
            trackInfoShoutcast = savedBundle.getString("TrackInfoShoutcast");
            trackInfoDescription = savedBundle.getString("TrackInfoDescription");
            trackInfoScrollY = savedBundle.getInt("TrackInfoScrollY", 0);

            startProgressWhenReady = savedBundle.getBoolean("StartProgressWhenActionReady");
            needRefreshAction = savedBundle.getBoolean("NeedRefreshAction");
            playlistExpandable = savedBundle.getBoolean("PlaylistIsExpandable");

            statusText = savedBundle.getString("StatusText");

            // Puts the last status back into the title view right away.
            if (statusText != null) setTrackTitle(statusText);
        } else {
            trackInfoPending = false;
        }

        // Auto-play is read only on a fresh launch, not after recreation, so a rotation does not
        // start the track again.
        pendingPlaylistRefresh = false;
        Intent launchIntent = getIntent();
        // "AutoPlayTrack" defaults to -1, meaning no auto-play.
        if (launchIntent != null && savedBundle == null) {
            autoPlayTrack = launchIntent.getIntExtra("AutoPlayTrack", -1);
            boolean fromNotification = launchIntent.getBooleanExtra("fromNotification", false);
        }
        // When the manager is already loading or expanding, no new request is sent; the pending
        // result arrives by broadcast.
        if (Audio433944_PlaylistManager.isLoadingOrExpanding(this)) {
            if (savedBundle == null) {
                playlistExpandable = Playlist.isExpandable(this, R.array.Audio433944_track_types, R.array.Audio433944_track_files);
                needRefreshAction = playlistExpandable;
            }
            if (Audio433944_PlaylistManager.isExpanding(this)) {
                updateRefreshIcon();
            }
        } else {
            // Not expandable: the playlist is built synchronously from the four resource arrays
            // and shown at once.
            playlistExpandable = Playlist.isExpandable(this, R.array.Audio433944_track_types, R.array.Audio433944_track_files);
            // A non-expandable list never goes through the manager, so loading, saving and the
            // refresh action stay off.
            if (!playlistExpandable) {
                Playlist.PlaylistExpander expander = new Playlist.PlaylistExpander(this);
                expander.name = "Audio433944/playlist_859450_245788_433944";
                // The resource arrays give files, titles, descriptions and track types.
                Playlist.PlaylistExpander resourceExpander = expander.withResources(this, R.array.Audio433944_track_files, R.array.Audio433944_track_titles, R.array.Audio433944_track_descriptions, R.array.Audio433944_track_types);
                resourceExpander.source = Playlist.PlaylistSource.AUTOMATIC;
                resourceExpander.shuffleMode = getShuffleMode();
                resourceExpander.repeatMode = getRepeatMode();
                resourceExpander.ownerClassName = getClass().getName();
                playlist = resourceExpander.build();
                refreshAdapter();
            } else {
                // Expandable lists get the refresh action and are loaded from the saved file.
                needRefreshAction = true;
                // The maximum age is a day, 24×60×60×1000 = 86,400,000 ms, or 0 while the track
                // info dialog is shown or a fetch is pending.
                long duration = (!showingTrackInfo && !trackInfoPending) ? (long) 24 * 60 * 60 * 1000 : 0;
                loadPlaylist(duration);
            }
        }

        // Volume keys adjust the music stream while this activity is in front.
        setVolumeControlStream(AudioManager.STREAM_MUSIC);

        AdLoader.load(this, (LinearLayout) findViewById(R.id.contentAdLayout));

        // Rotation is recorded once at creation.
        Display display = ((WindowManager) getSystemService(WINDOW_SERVICE)).getDefaultDisplay();
        if (display != null) displayRotation = display.getRotation();

        // -1 makes applyThemeColors take colors from the toolbar theme.
        applyThemeColors(-1);
    }


    /**
     * On returning from the background, an expandable playlist is rebuilt or reloaded according to
     * the status the manager last stored.
     */
    @Override
    protected void onRestart() {
        super.onRestart();
        // Non-expandable playlists were built from resources and need no reload.
        if (playlistExpandable) {
            AdLoader.resume();
            PlaylistStatus status = Audio433944_PlaylistManager.readStatus(this);
            // EXPANDED leads to a fresh expansion; SAVED leads to a reload with a one-day limit;
            // other statuses do nothing.
            if (status == PlaylistStatus.EXPANDED) {
                expandPlaylist();
            } else if (status == PlaylistStatus.SAVED) {
                // One day: 24×60×60×1000 = 86,400,000 ms.
                final long expirationMilliSeconds = (long) 24 * 60 * 60 * 1000;
                loadPlaylist(expirationMilliSeconds);
            }
        }
    }


    /**
     * Asks the playlist manager to read PLAYLIST_FILENAME; the answer comes back as
     * PLAYLIST_LOADED, or PLAYLIST_NOT_LOADED, which triggers expandPlaylist.
     */
    private void loadPlaylist(long expirationMilliSeconds) {

        Intent intent = new Intent("com.bribera.laguindia.populer.Audio433944.PlaylistManager.action.LOAD", null, this, Audio433944_PlaylistManager.class);

        intent.putExtra("com.bribera.laguindia.populer.PlaylistManager.extra.FILENAME", PLAYLIST_FILENAME);
        // The age limit is passed as MAX_AGE_MILLISECS; the manager decides what counts as too
        // old.
        intent.putExtra("com.bribera.laguindia.populer.PlaylistManager.extra.MAX_AGE_MILLISECS", expirationMilliSeconds);

        startService(intent);
    }


    /**
     * Creates the managed dialogs: 2 shows track info, 3 is the progress shown while info is
     * fetched.
     */
    @Override
    protected Dialog onCreateDialog(int which) {
        switch (which) {
            // The inflated view is kept in trackInfoView so onPrepareDialog can fill it and
            // onSaveInstanceState can read its scroll position.
            case 2:
                LayoutInflater inflater = LayoutInflater.from(this);
                // Inflated with no parent because the AlertDialog supplies its own container.
                trackInfoView = inflater.inflate(R.layout.audio_track_info, null);
                return new android.support.v7.app.AlertDialog.Builder(this)
                        .setTitle(R.string.track_info_dialog_title)
                        .setView(trackInfoView)
                        .setPositiveButton(android.R.string.ok, new DialogInterface.OnClickListener() {
                            @Override
                            public void onClick(DialogInterface dialog, int whichButton) {
                                // OK and cancel both clear the flag so the dialog is not restored
                                // as showing.
                                showingTrackInfo = false;
                            }
                        })
                        .setOnCancelListener(new DialogInterface.OnCancelListener() {
                            @Override
                            public void onCancel(DialogInterface dialogInterface) {
                                showingTrackInfo = false;
                            }
                        })
                        .create();
            // Indeterminate because fetch progress is not reported.
            case 3:
                ProgressDialog progressDialog = new ProgressDialog(this);
                progressDialog.setMessage(getString(R.string.getting_track_info));
                progressDialog.setIndeterminate(true);
                // Cancel stops the fetch and removes the dialog, so the next request creates it
                // anew.
                progressDialog.setOnCancelListener(new DialogInterface.OnCancelListener() {
                    @Override
                    public void onCancel(DialogInterface dialogInterface) {
                        if (trackInfoTask != null) {
                            trackInfoTask.cancel(true);
                            trackInfoTask = null;
                            trackInfoItem = null;
                            // Removal is inside the task check, so cancelling with no running task
                            // leaves the managed dialog in place.
                            removeDialog(3);
                        }
                    }
                });
                return progressDialog;
            default:
                return super.onCreateDialog(which);
        }
    }


    /**
     * Fills dialog 2 from the trackInfo fields, or starts the fetch that dialog 3 waits for.
     */
    @Override
    protected void onPrepareDialog(int which, Dialog dialog) {
        super.onPrepareDialog(which, dialog);
        switch (which) {
            // Each section (heading, divider line, text) is shown only when its field is
            // non-empty; showTrackInfo sets artist, album and year to "", so after it those
            // sections are hidden.
            case 2:
                // Nothing is filled when the flag is off or the view was never inflated.
                if (showingTrackInfo && trackInfoView != null) {
                    TextView titleTextView = (TextView) trackInfoView.findViewById(R.id.title_text);
                    // Falls back to a "no title" string when the title is empty.
                    if (titleTextView != null)
                        titleTextView.setText((trackInfoTitle != null && trackInfoTitle.length() > 0) ? trackInfoTitle : getString(R.string.track_has_no_title));
                    View headingView = trackInfoView.findViewById(R.id.artist_heading);
                    View lineView = trackInfoView.findViewById(R.id.artist_line);
                    TextView bodyText = (TextView) trackInfoView.findViewById(R.id.artist_text);
                    // Example: trackInfoArtist "" hides the heading, the line and the text.
                    if (trackInfoArtist != null && trackInfoArtist.length() > 0) {
                        if (headingView != null) headingView.setVisibility(View.VISIBLE);
                        if (lineView != null) lineView.setVisibility(View.VISIBLE);
                        if (bodyText != null) {
                            bodyText.setText(trackInfoArtist);
                            bodyText.setVisibility(View.VISIBLE);
                        }
                    } else {
                        if (headingView != null) headingView.setVisibility(View.GONE);
                        if (lineView != null) lineView.setVisibility(View.GONE);
                        if (bodyText != null) bodyText.setVisibility(View.GONE);
                    }
                    headingView = trackInfoView.findViewById(R.id.album_heading);
                    lineView = trackInfoView.findViewById(R.id.album_line);
                    bodyText = (TextView) trackInfoView.findViewById(R.id.album_text);
                    if (trackInfoAlbum != null && trackInfoAlbum.length() > 0) {
                        if (headingView != null) headingView.setVisibility(View.VISIBLE);
                        if (lineView != null) lineView.setVisibility(View.VISIBLE);
                        if (bodyText != null) {
                            bodyText.setText(trackInfoAlbum);
                            bodyText.setVisibility(View.VISIBLE);
                        }
                    } else {
                        if (headingView != null) headingView.setVisibility(View.GONE);
                        if (lineView != null) lineView.setVisibility(View.GONE);
                        if (bodyText != null) bodyText.setVisibility(View.GONE);
                    }
                    headingView = trackInfoView.findViewById(R.id.year_heading);
                    lineView = trackInfoView.findViewById(R.id.year_line);
                    bodyText = (TextView) trackInfoView.findViewById(R.id.year_text);
                    if (trackInfoYear != null && trackInfoYear.length() > 0) {
                        if (headingView != null) headingView.setVisibility(View.VISIBLE);
                        if (lineView != null) lineView.setVisibility(View.VISIBLE);
                        if (bodyText != null) {
                            bodyText.setText(trackInfoYear);
                            bodyText.setVisibility(View.VISIBLE);
                        }
                    } else {
                        if (headingView != null) headingView.setVisibility(View.GONE);
                        if (lineView != null) lineView.setVisibility(View.GONE);
                        if (bodyText != null) bodyText.setVisibility(View.GONE);
                    }
                    headingView = trackInfoView.findViewById(R.id.shoutcast_heading);
                    lineView = trackInfoView.findViewById(R.id.shoutcast_line);
                    bodyText = (TextView) trackInfoView.findViewById(R.id.shoutcast_text);
                    if (trackInfoShoutcast != null && trackInfoShoutcast.length() > 0) {
                        if (headingView != null) headingView.setVisibility(View.VISIBLE);
                        if (lineView != null) lineView.setVisibility(View.VISIBLE);
                        if (bodyText != null) {
                            bodyText.setText(trackInfoShoutcast);
                            bodyText.setVisibility(View.VISIBLE);
                        }
                    } else {
                        if (headingView != null) headingView.setVisibility(View.GONE);
                        if (lineView != null) lineView.setVisibility(View.GONE);
                        if (bodyText != null) bodyText.setVisibility(View.GONE);
                    }
                    headingView = trackInfoView.findViewById(R.id.description_heading);
                    lineView = trackInfoView.findViewById(R.id.description_line);
                    bodyText = (TextView) trackInfoView.findViewById(R.id.description_text);
                    if (trackInfoDescription != null && trackInfoDescription.length() > 0) {
                        if (headingView != null) headingView.setVisibility(View.VISIBLE);
                        if (lineView != null) lineView.setVisibility(View.VISIBLE);
                        if (bodyText != null) {
                            bodyText.setText(trackInfoDescription);
                            bodyText.setVisibility(View.VISIBLE);
                            // Only the description section restores the saved scroll, since it is
                            // the part that makes the dialog long.
                            final ScrollView scrollView = (ScrollView) trackInfoView.findViewById(R.id.scrollview);
                            if (scrollView != null) {
                                // Posted so the scroll runs after the new text has been laid out.
                                scrollView.post(new Runnable() {
                                    @Override
                                    public void run() {
                                        scrollView.scrollTo(0, trackInfoScrollY);
                                    }
                                });
                            }
                        }
                    } else {
                        if (headingView != null) headingView.setVisibility(View.GONE);
                        if (lineView != null) lineView.setVisibility(View.GONE);
                        if (bodyText != null) bodyText.setVisibility(View.GONE);
                    }
                }
                break;
            // Chooses the fetch path from the stored item: stream metadata for live items, asset
            // info for assets, stream info for other files.
            case 3:
                final AudioItem item = trackInfoItem;
                if (item != null) {
                    // Live items are fetched only when their uri differs from lastBadHtml.
                    if (item.type.isLive()) {
                        // A null uri counts as not new, so such items go straight to empty info.
                        final boolean htmlChanged = isNewHtml(item.uri);
                        if (htmlChanged) {
                            trackInfoItem = item;

                            Audio433944DownloadListener listener = new Audio433944DownloadListener(this, item);
                            MetadataFetchTask task = new MetadataFetchTask(listener);
                            trackInfoTask = task;
                            task.execute(item.uri);
                        } else {
                            // Shows the dialog with empty info instead of fetching again.
                            showTrackInfo(item, TrackInfo.empty());
                        }
                    } else {
                        // The listener receives the fetch result for this item.
                        Audio433944MetadataListener listener = new Audio433944MetadataListener(this, item);
                        trackInfoItem = item;
                        // Asset items are opened from the app's assets, under the playlist folder
                        // when one is set.
                        if (item.isAsset()) {
                            TrackInfoTask task = new AssetInfoTask(listener);
                            trackInfoTask = task;
                            try {
                                String path = item.uri;
                                String folder = playlist != null ? playlist.folder : null;
                                // Example: folder "music" and uri "a.mp3" give "music/a.mp3"; a
                                // null or empty folder keeps "a.mp3".
                                if (folder != null && !"".equals(folder)) {
                                    path = folder + "/" + path;
                                }
                                AssetFileDescriptor assetFileDescriptor = getAssets().openFd(path);
                                task.execute(assetFileDescriptor);
                            } catch (IOException e) {
                                // A missing asset clears the task and item, then posts
                                // Audio433944InfoRunnable so the dialog is handled in a later
                                // message.
                                e.printStackTrace();
                                trackInfoTask = null;
                                trackInfoItem = null;
                                // Posting avoids acting on dialogs from inside this prepare call.
                                if (handler != null) {
                                    handler.post(new Audio433944InfoRunnable(this, item));
                                }
                            }
                        } else {
                            // Other files are read by StreamInfoTask from their uri.
                            TrackInfoTask task = new StreamInfoTask(listener);
                            trackInfoTask = task;
                            task.execute(item.uri);
                        }
                    }
                } else {
                    // With no item to fetch, dialog 3 is removed in a later message instead of
                    // from within its own prepare call, and a toast says so.
                    if (handler != null) {
                        handler.post(new Audio433944FailureRunnable(this));
                    }
                }
                break;
        }
    }


    /**
     * Fills the track info fields from a fetch result and swaps the progress dialog for the info
     * dialog on the main thread.
     */
    void showTrackInfo(final AudioItem item, final TrackInfo info) {

        // The request is finished, so it is not saved as pending.
        trackInfoTask = null;
        trackInfoItem = null;

        // The dialog work is posted so it runs on the main thread and outside the caller's stack.
        if (handler != null) {

            handler.post(new Runnable() {

                @Override
                public void run() {

                    // Removes the progress dialog so the next info request creates it afresh.
                    removeDialog(3);

                    String shoutcastInfo;

                    // Info that is null or is the object returned by TrackInfo.empty() shows only
                    // the item's title and description.
                    if (info != null && info != TrackInfo.empty()) {

                        String lineSep = System.getProperty("line.separator");

                        String shoutcastTitle = info.getSongTitle();
                        // Example: item title "Radio" and song "Tune" give "Radio", two line
                        // separators, then "Tune"; an empty song title keeps just "Radio".
                        trackInfoTitle = shoutcastTitle.length() > 0 ? item.title + lineSep + lineSep + shoutcastTitle : item.title;

                        // Status, listener counts, peak, maximum and bitrate are each formatted on
                        // their own line.
                        shoutcastInfo = getString(info.streamStatus != 0 ? R.string.metadata_status_online : R.string.metadata_status_offline)
                                + lineSep
                                + getString(R.string.metadata_current_listeners, info.currentListeners, info.uniqueListeners)
                                + lineSep
                                + getString(R.string.metadata_peak_listeners, info.peakListeners)
                                + lineSep
                                + getString(R.string.metadata_max_listeners, info.maxListeners)
                                + lineSep
                                + getString(R.string.metadata_bitrate, info.bitrate);

                    } else {

                        // Without metadata the shoutcast section stays empty and is hidden.
                        trackInfoTitle = item.title;
                        shoutcastInfo = "";
                    }

                    trackInfoShoutcast = shoutcastInfo;
                    // Cleared so no values from an earlier item remain.
                    trackInfoArtist = "";
                    trackInfoAlbum = "";
                    trackInfoYear = "";
                    trackInfoDescription = item.description;
                    trackInfoScrollY = 0;

                    // Set before showDialog so onPrepareDialog fills the view.
                    showingTrackInfo = true;
                    showDialog(2);

                    isNewHtml(item.uri);
                }
            });
        }
    }


    /**
     * True when the uri is non-null and differs from lastBadHtml; a null uri is always "not new".
     */
    private boolean isNewHtml(String uri) {
        return (uri != null && !uri.equals(lastBadHtml));
    }


    /**
     * Applies a shuffle mode to the local and service playlists, updates the indicator, saves the
     * mode and shows an optional toast.
     */
    private void setShuffleMode(Playlist.ShuffleMode shuffleMode, String toastText) {

        if (this.playlist != null) {
            this.playlist.shuffleMode = shuffleMode;
            // Switching to SHUFFLE reshuffles the local list; switching to SEQUENTIAL only changes
            // the mode.
            if (shuffleMode == Playlist.ShuffleMode.SHUFFLE) {
                this.playlist.shuffle();
            }
        }
        // The service's playlist is updated too, so playback follows the new mode.
        Playlist servicePlaylist = (audioService == null ? null : audioService.getPlaylist());
        if (servicePlaylist != null) {
            servicePlaylist.shuffleMode = shuffleMode;
            // The service list is shuffled only when it has no local counterpart or its order
            // differs, so a list the service shares with this activity is not shuffled twice.
            if (shuffleMode == Playlist.ShuffleMode.SHUFFLE && (playlist == null || !servicePlaylist.hasSameOrder(playlist))) servicePlaylist.shuffle();
        }
        updateShuffleIndicator(shuffleMode);

        // Persisted so getShuffleMode returns it across launches.
        SharedPreferences sharedPrefs = getPrefs();
        if (sharedPrefs != null) {
            SharedPreferences.Editor editor = sharedPrefs.edit();
            if (editor != null) {
                editor.putString("PLAYLIST_MODE", shuffleMode.name());
                // commit writes synchronously, so a following getShuffleMode reads the new value.
                editor.commit();
            }
        }

        // The menu path passes null and shows no toast.
        if (toastText != null && toastText.length() > 0) showToast(toastText);
    }


    /**
     * Applies a repeat mode to the service and local list, updates the indicator, saves the mode
     * and shows an optional toast.
     */
    private void setRepeatMode(Playlist.RepeatMode repeatMode, String toastText) {
        // The service is updated through its own setter, not by changing its playlist's field.
        if (audioService != null) audioService.setRepeatMode(repeatMode);
        if (this.playlist != null) this.playlist.repeatMode = repeatMode;
        updateRepeatIndicator(repeatMode);

        SharedPreferences sharedPrefs = getPrefs();
        if (sharedPrefs != null) {
            SharedPreferences.Editor editor = sharedPrefs.edit();
            if (editor != null) {
                editor.putString("REPEAT_MODE", repeatMode.name());
                editor.commit();
            }
        }

        if (toastText != null && toastText.length() > 0) showToast(toastText);
    }


    /**
     * Shuffle and repeat modes are kept in this named preferences file, apart from the activity's
     * own preferences used for scroll and state.
     */
    private SharedPreferences getPrefs() {
        return getSharedPreferences("com.bribera.laguindia.populer.AudioActivity", Context.MODE_PRIVATE);
    }


    /**
     * Returns the saved shuffle mode, SEQUENTIAL when none is saved; an unknown saved name makes
     * valueOf throw.
     */
    private Playlist.ShuffleMode getShuffleMode() {

        Playlist.ShuffleMode shuffleMode = null;
        SharedPreferences sharedPrefs = getPrefs();
        // A saved value wins over the playlist's and service's modes.
        if (sharedPrefs != null) shuffleMode = Playlist.ShuffleMode.valueOf(sharedPrefs.getString("PLAYLIST_MODE", Playlist.ShuffleMode.SEQUENTIAL.name()));

        // The playlist, service and SEQUENTIAL fallbacks run only when no preferences object is
        // returned.
        if (shuffleMode == null) {
            if (this.playlist != null) shuffleMode = this.playlist.shuffleMode;
            else if (this.audioService != null) shuffleMode = this.audioService.getShuffleMode();
            else shuffleMode = Playlist.ShuffleMode.SEQUENTIAL;
        }

        return shuffleMode;
    }


    /**
     * Same rules as getShuffleMode with OFF as the default.
     */
    private Playlist.RepeatMode getRepeatMode() {

        Playlist.RepeatMode repeatMode = null;
        SharedPreferences sharedPrefs = getPrefs();
        // Preferences hold the enum name, as written by setRepeatMode.
        if (sharedPrefs != null) repeatMode = Playlist.RepeatMode.valueOf(sharedPrefs.getString("REPEAT_MODE", Playlist.RepeatMode.OFF.name()));

        if (repeatMode == null) {
            if (this.playlist != null) repeatMode = this.playlist.repeatMode;
            else if (this.audioService != null) repeatMode = audioService.getRepeatMode();
            else repeatMode = Playlist.RepeatMode.OFF;
        }

        return repeatMode;
    }


    /**
     * Stores the first fully visible row and, with a playlist, its playback state and current
     * index in the activity's own preferences.
     */
    private void savePlaybackState() {

        if (layoutManager != null) {

            // -1 means no row is fully visible; 0 is stored instead.
            int listIndex = layoutManager.findFirstCompletelyVisibleItemPosition();
            if (listIndex == -1) listIndex = 0;
            final String listIndexKey = "listIndex";

            // refreshAdapter reads "listIndex" back from this same file to restore scrolling.
            SharedPreferences sharedPrefs = getPreferences(Context.MODE_PRIVATE);
            if (sharedPrefs != null) {
                SharedPreferences.Editor editor = sharedPrefs.edit();
                if (editor != null) {
                    editor.putInt(listIndexKey, listIndex);
                    if (playlist != null) {
                        final String stateKey = "playerState";
                        // Saved as the enum name.
                        editor.putString(stateKey, playlist.playbackState.name());
                        final String currentTrackKey = "currentTrack";
                        int currentTrack = playlist.getCurrentIndex();
                        editor.putInt(currentTrackKey, currentTrack);
                    }
                    editor.commit();
                }
            }
        }
    }


    /**
     * Attaches or updates the adapter, restores the saved scroll position and, when the service is
     * bound, starts any pending auto-play.
     */
    private void refreshAdapter() {

        if (recyclerView == null) return;
        // The adapter is created once; later calls only swap in the new playlist.
        if (recyclerView.getAdapter() == null) {
            PlaylistAdapter adapter = new PlaylistAdapter(this, this, this, playlist, R.layout.audio_list_row_audio433944);
            recyclerView.setAdapter(adapter);
        } else {
            PlaylistAdapter adapter = (PlaylistAdapter) recyclerView.getAdapter();
            if (adapter != null) adapter.setPlaylist(playlist);
        }
        // Scrolls to the row saved by savePlaybackState, 0 when nothing is saved.
        SharedPreferences sharedPrefs = getPreferences(Context.MODE_PRIVATE);
        if (sharedPrefs != null) {
            final String listIndexKey = "listIndex";
            int listIndex = sharedPrefs.getInt(listIndexKey, 0);
            if (layoutManager != null) layoutManager.scrollToPosition(listIndex);
        }

        // Auto-play runs only when the service is stopped, or is paused on a different
        // playlist, so ongoing playback of this playlist is not restarted. autoPlayTrack is reset
        // to -1 whether or not playback starts.
        if (playlist != null && audioService != null) {
            // Example: with autoPlayTrack 3 and the service playing this list, nothing restarts,
            // yet autoPlayTrack still becomes -1.
            if (autoPlayTrack >= 0) {
                boolean isSamePlaylist = playlist.isSamePlaylist(audioService.getPlaylist());
                if (audioService.isStopped() || (audioService.isPaused() && !isSamePlaylist)) {
                    playTrack(autoPlayTrack);
                }
                // Auto-play takes priority and also consumes a pending refresh.
                pendingPlaylistRefresh = false;
                autoPlayTrack = -1;
            } else if (pendingPlaylistRefresh) {
                // Same start conditions as auto-play, but playing track 0.
                boolean isSamePlaylist = playlist.isSamePlaylist(audioService.getPlaylist());
                if (audioService.isStopped() || (audioService.isPaused() && !isSamePlaylist)) {
                    playTrack(0);
                }
                pendingPlaylistRefresh = false;
            }
        }
    }


    /**
     * Makes trackIndex current, hands this playlist to the service and asks it to play that track;
     * without a service or adapter item only the current index changes.
     */
    private void playTrack(int trackIndex) {

        // The local index moves even when playback cannot start.
        if (playlist != null) playlist.setCurrentIndex(trackIndex);

      	// The item is taken from the adapter, so an unattached adapter means nothing plays.
      	PlaylistAdapter adapter = (PlaylistAdapter) recyclerView.getAdapter();
        AudioItem item = adapter == null ? null : (AudioItem) adapter.getItem(trackIndex);
        // Both the item and the service are required to send the play request.
        if (item != null && audioService != null) {

            audioService.setPlaylist(playlist);
            audioService.startPosition = 0;
            audioService.setAutoPlay(false);

            Intent intent = new Intent(audioService.getPlayAction(), null, Audio433944.this, audioService.getClass());
            intent.putExtra("com.bribera.laguindia.populer.extra.TRACK_INDEX", trackIndex);
            startService(intent);
            // Forces the next setTrackTitle to look the view up again.
            trackTitleView = null;

            // When not bound, the play intent also binds the service; otherwise the controls
            // refresh now.
            if (!serviceBound) {
                serviceBinding = true;
                bindService(intent, playerConnection, Context.BIND_AUTO_CREATE);
            } else {
                updateSeekBar();
            }
        }
    }


    /**
     * Colors the shuffle indicator: primaryColor for SHUFFLE, dimmed secondaryColor for SEQUENTIAL
     * and anything else.
     */
    private void updateShuffleIndicator(Playlist.ShuffleMode shuffleMode) {
		ImageButton imageView = (ImageButton) findViewById(R.id.indicator_shuffle);
		if (imageView != null) {
            int highlightColor = 0;
            // SHUFFLE keeps the current drawable and only changes color.
            switch (shuffleMode) {
                case SEQUENTIAL:
                    imageView.setImageDrawable(getResources().getDrawable(R.drawable.ic_shuffle_black_24dp));
                    highlightColor = secondaryColor;
                    break;
                // Active shuffle uses the full color.
                case SHUFFLE:
                    highlightColor = primaryColor;
                    break;
                default:
                    imageView.setImageDrawable(getResources().getDrawable(R.drawable.ic_shuffle_black_24dp));
                    imageView.setColorFilter(secondaryColor, PorterDuff.Mode.SRC_IN);
                    return;
            }
            imageView.setColorFilter(highlightColor, PorterDuff.Mode.SRC_IN);
		}
    }


    /**
     * Sets the repeat icon and color: repeat-one icon for ONE_TRACK, plain icon otherwise;
     * ONE_TRACK and ALL_TRACKS use primaryColor, OFF uses secondaryColor.
     */
    private void updateRepeatIndicator(Playlist.RepeatMode repeatMode) {
		ImageView imageView = (ImageView) findViewById(R.id.indicator_repeat);
		if (imageView != null) {
            int highlightColor = 0;
            switch (repeatMode) {
                case OFF:
                    imageView.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_black_24dp));
                    highlightColor = secondaryColor;
                    break;
                // The repeat-one icon tells single-track repeat apart from repeat-all.
                case ONE_TRACK:
                    imageView.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_one_black_24dp));
                    highlightColor = primaryColor;
                    break;
                case ALL_TRACKS:
                    imageView.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_black_24dp));
                    int attachedColor = ThemeUtils.resolveColor(this, R.attr.colorPrimary);
                    imageView.setColorFilter(attachedColor);
                    highlightColor = primaryColor;
                    break;
                default:
                    imageView.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_black_24dp));
                    imageView.setColorFilter(secondaryColor, PorterDuff.Mode.SRC_IN);
                    return;
            }
            imageView.setColorFilter(highlightColor, PorterDuff.Mode.SRC_IN);
		}
    }


    // Carries the service's current track and playback state over to a newly loaded playlist
    // and hands that playlist to the service.
    private void syncServicePlaylist(Playlist newPlaylist) {

        // Does nothing without a service or a new playlist; with a service but no service playlist
        // it simply hands the new list over.
        if (audioService != null && newPlaylist != null) {
            Playlist servicePlaylist = audioService.getPlaylist();
            if (servicePlaylist != null) {

                Playlist.prepare();

                // Index carrying runs only when the service holds a different list object;
                // equality with the local list skips it.
                if (!servicePlaylist.equals(playlist)) {

                    // A service playing an unrelated playlist is left alone.
                    if (!servicePlaylist.isSamePlaylist(newPlaylist)) return;

                    // The service index is kept only when its item still matches the service's
                    // current item.
                    int index = servicePlaylist.getCurrentIndex();
                    // Example: index -1, or an index whose item differs from the current one,
                    // triggers the lookups below.
                    if (index == -1 || !(AudioItem.areSame(servicePlaylist.getItem(index), audioService.getCurrentItem()))) {
                        AudioItem currentItem = audioService.getCurrentItem();
                        if (currentItem != null) {
                            // The current item is looked up in the new list, first as an item,
                            // then by uri.
                            index = newPlaylist.indexOf(currentItem);
                            if (index == -1) {
                                // Falls back to the uri when the item itself is not found.
                                index = newPlaylist.indexOfUri(currentItem.uri);
                            }
                        } else {
                            index = -1;
                        }
                    }

                    // When isValidIndex rejects the index, for example -1 after both lookups fail,
                    // the new list keeps its own index.
                    if (newPlaylist.isValidIndex(index)) newPlaylist.setCurrentIndex(index);
                }

                // The service's playback state is copied so the new list reports the same state.
                newPlaylist.playbackState = audioService.getPlaybackState();
            }

            // The service receives the new list with its start position reset.
            audioService.setPlaylist(newPlaylist);
            audioService.startPosition = 0;
        }
    }


    /**
     * Registered in onStart for the ringtone service's RINGTONE_SET and ERROR broadcasts and
     * unregistered in onStop.
     */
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
     * Handles the playlist manager's results: loaded and expanded lists replace the local one, are
     * synced with the service and redrawn; a missing file triggers expansion; errors stop the
     * refresh progress.
     */
    public class PlaylistManagerReceiver extends BroadcastReceiver {

        @Override
        public void onReceive(Context context, Intent intent) {

            String action = intent.getAction();

            // Decides whether the service should receive the new list.
            boolean playPlaylist = false;

            if ("com.bribera.laguindia.populer.Audio433944.PlaylistManager.broadcast.PLAYLIST_LOADED".equals(action)) {

                // Computed before playlist is replaced, so it compares against the previous list:
                // true when the service has no playlist or holds the same one.
                playPlaylist = (audioService != null && (audioService.getPlaylist() == null || audioService.getPlaylist().isSamePlaylist(playlist)));

                Playlist.RepeatMode repeatMode = getRepeatMode();
                Playlist.ShuffleMode shuffleMode = getShuffleMode();

                // The manager passes the list through its static holder rather than through the
                // intent.
                Playlist temp = Audio433944_PlaylistManager.readLoadedPlaylist();
                if (temp != null) {

                    playlist = temp;
                    // Saved modes override whatever the file held.
                    playlist.repeatMode = repeatMode;
                    playlist.shuffleMode = shuffleMode;

                    // Carries the service's current track and state into the new list before the
                    // rows are drawn.
                    syncServicePlaylist(playlist);

                    refreshAdapter();

                    updateShuffleIndicator(getShuffleMode());
                    updateRepeatIndicator(getRepeatMode());

                    // Writes the loaded list, now carrying the saved modes and the service's
                    // index, back to the playlist file.
                    savePlaylist();

                    // Also hands the list to the service when it was idle or on the same playlist.
                    if (playPlaylist) {
                        audioService.setPlaylist(playlist);
                        audioService.startPosition = 0;
                    }

                    updateSeekBar();
                    // A paused service on this list restarts the time blink.
                    if (audioService != null && isPlayingThisPlaylist() && audioService.getPlaybackState() == AudioService.PlaybackState.Paused) {
                        if (blinkRunner != null) blinkRunner.start();
                    }
                }

            } else if ("com.bribera.laguindia.populer.Audio433944.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED".equals(action)) {

                // Without a saved playlist file, build one from the resources.
                expandPlaylist();

            } else if ("com.bribera.laguindia.populer.Audio433944.PlaylistManager.broadcast.PLAYLIST_EXPANDED".equals(action)) {

                // Same rules as the loaded branch, but without saving, since the manager saves
                // after expanding.
                playPlaylist = (audioService != null && (audioService.getPlaylist() == null || audioService.getPlaylist().isSamePlaylist(playlist)));

                Playlist.RepeatMode repeatMode = getRepeatMode();
                Playlist.ShuffleMode shuffleMode = getShuffleMode();

                Playlist temp = Audio433944_PlaylistManager.readLoadedPlaylist();
                if (temp != null) {

                    playlist = temp;
                    playlist.repeatMode = repeatMode;
                    playlist.shuffleMode = shuffleMode;

                    syncServicePlaylist(playlist);

                    refreshAdapter();

                    updateShuffleIndicator(getShuffleMode());
                    updateRepeatIndicator(getRepeatMode());

                    if (playPlaylist) {
                        audioService.setPlaylist(playlist);
                        audioService.startPosition = 0;
                    }
                }

                // Expansion is over, so the progress stops even when no playlist was returned.
                hideRefreshIcon();

            } else if ("com.bribera.laguindia.populer.Audio433944.PlaylistManager.broadcast.PLAYLIST_SAVED".equals(action)) {

            } else if ("com.bribera.laguindia.populer.Audio433944.PlaylistManager.broadcast.ERROR".equals(action)) {

                // STATUS holds a PlaylistStatus name; an unknown name makes valueOf throw.
                String status = intent.getStringExtra("com.bribera.laguindia.populer.PlaylistManager.extra.STATUS");
                if (status != null) {

                    // Only ERROR_EXPANDING changes anything, by stopping the refresh progress.
                    PlaylistStatus playlistStatus = PlaylistStatus.valueOf(status);
                    switch (playlistStatus) {
                        case ERROR_EXPANDING:
                            hideRefreshIcon();
                            break;
                        case ERROR_LOADING:
                            break;
                        case ERROR_SAVING:
                            break;
                    }
                }
            }
        }
    }


    /**
     * Expands the refresh item's action view when the menu exists; otherwise sets
     * startProgressWhenReady so onCreateOptionsMenu does it later.
     */
    private void updateRefreshIcon() {
        boolean needsRefresh = true;
        if (refreshMenuItem != null) {
            android.support.v4.view.MenuItemCompat.expandActionView(refreshMenuItem);
            needsRefresh = false;
        }
        // True only when the expansion had to be deferred.
        startProgressWhenReady = needsRefresh;
    }

    /**
     * Collapses the refresh action view and drops any deferred request.
     */
    private void hideRefreshIcon() {
        if (refreshMenuItem != null) {
            android.support.v4.view.MenuItemCompat.collapseActionView(refreshMenuItem);
        }
        startProgressWhenReady = false;
    }


    /**
     * Handles AudioService broadcasts for the controls; all of them are ignored while the service
     * plays another playlist.
     */
    public class AudioServiceReceiver extends BroadcastReceiver {

        @Override
        public void onReceive(Context context, Intent intent) {

            String action = intent.getAction();

            // Stops here when the service is unbound or plays a different list.
            if (!isPlayingThisPlaylist()) return;

            if ("com.bribera.laguindia.populer.broadcast.STATE_CHANGED".equals(action)) {

                String stateName = intent.getStringExtra("com.bribera.laguindia.populer.extra.STATE");
                intent.getIntExtra("com.bribera.laguindia.populer.extra.PLAYER_TYPE", 0);

                // STATE holds a PlaybackState name.
                AudioService.PlaybackState state = AudioService.PlaybackState.valueOf(stateName);
                switch (state) {
                    // Preparing: shows the new title, shows pause, stops the blink and resets the
                    // time to 0:00.
                    case Preparing:
                        if (audioService != null) setTrackTitle(audioService.getNowPlayingText());
                        updatePlayPauseButtons(true);
                        stopTitleBlink();
                        if (seekBar != null) seekBar.setProgress(0);
                        setCurrentTimeText("0:00");
                        break;
                    // Playing: updateSeekBar reads position and duration and restarts the
                    // one-second updater.
                    case Playing:
                        updateSeekBar();
                        updatePlayPauseButtons(true);
                        stopTitleBlink();
                        break;
                    // Paused: shows play and starts blinking the current time.
                    case Paused:
                        updatePlayPauseButtons(false);
                        if (blinkRunner != null) blinkRunner.start();
                        break;
                    // Stopped: resets seek bar and time, shows play and stops blinking.
                    case Stopped:
                        if (seekBar == null) seekBar = (SeekBar) findViewById(R.id.seekbar);
                        if (seekBar != null) seekBar.setProgress(0);
                        setCurrentTimeText("0:00");
                        updatePlayPauseButtons(false);
                        stopTitleBlink();
                        // Example: statusText "Song" is cleared to ""; a title already equal to
                        // the no-track string is kept.
                        if (statusText != null && !statusText.equals(getString(R.string.no_track))) setTrackTitle("");
                        break;
                }
                // Rows are redrawn so each row's state matches.
                RecyclerView.Adapter adapter = recyclerView.getAdapter();
                if (adapter != null) adapter.notifyDataSetChanged();

            } else if ("com.bribera.laguindia.populer.broadcast.POSITION_CHANGED".equals(action)) {

                // Position updates are shown only while the seek bar is known; the time text is
                // formatted by TimeFormatter.
                if  (seekBar != null) {
                    int play = intent.getIntExtra("com.bribera.laguindia.populer.extra.SEEK_POSITION", 0);
                    seekBar.setProgress(play);
                    setCurrentTimeText(TimeFormatter.format(play));
                }

            } else if ("com.bribera.laguindia.populer.broadcast.NOW_PLAYING_TEXT_CHANGED".equals(action)) {

                String title = intent.getStringExtra("com.bribera.laguindia.populer.extra.NOW_PLAYING_TEXT");
                // Empty text shows the no-track string; while stopped, a title other than the
                // no-track string is blanked.
                if (title == null || title.length() == 0) title = getString(R.string.no_track);
                else if (audioService != null && audioService.getPlaybackState() == AudioService.PlaybackState.Stopped && statusText != null && !statusText.equals(getString(R.string.no_track))) title = "";
                setTrackTitle(title);

            } else if ("com.bribera.laguindia.populer.broadcast.TRACK_CHANGED".equals(action)) {

            } else if ("com.bribera.laguindia.populer.broadcast.ERROR".equals(action)) {

                // The error message replaces the track title.
                String error = intent.getStringExtra("com.bribera.laguindia.populer.extra.ERROR_MESSAGE");
                if (error != null) setTrackTitle(error);
            }
        }
    }


    public class AudioCacheServiceReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
        }
    }


    /**
     * Connects the cache service: sets its current file, merges this activity's cache file and
     * starts a CacheSyncTask to bring the rows up to date.
     */
    private ServiceConnection cacheConnection = new ServiceConnection() {

        @Override
        public void onServiceConnected(ComponentName className, IBinder service) {

            // The service instance is taken from the binder's serviceRef.
            audioCacheService = (AudioCacheService) ((ServiceBinder) service).serviceRef.get();
            cacheBound = true;

            // The file name is set first, then CACHE_FILENAME is merged into it.
            audioCacheService.setCurrentFile("audio_cache.dat");
            audioCacheService.mergeCacheFile(CACHE_FILENAME);

            // Brings the rows' cache states in line with the cached files and the player.
            if (cacheSyncTask != null) cacheSyncTask.cancel(true);
            // A fresh task replaces any running one, since an AsyncTask runs once.
            cacheSyncTask = new CacheSyncTask();
            cacheSyncTask.activity = Audio433944.this;
            cacheSyncTask.execute();
        }


        @Override
        public void onServiceDisconnected(ComponentName arg0) {
            // Cleared so the next onStart binds again.
            cacheBound = false;
            connectTask = null;
        }
    };


    /**
     * Connects the player: adopts or seeds the service's playlist, starts any pending auto-play
     * and refreshes the mode indicators.
     */
    private ServiceConnection playerConnection = new ServiceConnection() {

        @Override
        public void onServiceConnected(ComponentName className, IBinder service) {

            // The service instance is taken from the binder's serviceRef.
            audioService = (AudioService) ((ServiceBinder) service).serviceRef.get();
            serviceBound = true;

            updateSeekBar();

            // A paused service on this list restarts the time blink.
            if (audioService != null && isPlayingThisPlaylist() && audioService.getPlaybackState() == AudioService.PlaybackState.Paused) {
                if (blinkRunner != null) blinkRunner.start();
            }

            if (playlist != null && audioService != null ) {
                Playlist temp = audioService.getPlaylist();
                // An empty or missing service playlist receives this one without starting
                // playback.
                if (temp == null || temp.size() == 0) {
                    audioService.setPlaylist(playlist);
                    audioService.startPosition = 0;
                    audioService.setAutoPlay(false);
                } else if (playlist.isSamePlaylist(temp)) {

                    // For the same playlist, the service's instance is adopted so both share
                    // current index, order and state.
                    playlist = temp;

                    audioService.startPosition = 0;
                    audioService.setAutoPlay(false);

                    // The adapter must follow the adopted instance or rows would show the old
                    // list.
                    PlaylistAdapter adapter = (PlaylistAdapter) recyclerView.getAdapter();
                    if (adapter != null) adapter.setPlaylist(temp);
                }

                // Auto-play and pending refresh wait for this callback when the playlist was ready
                // first.
                if (autoPlayTrack >= 0) {
                    playTrack(autoPlayTrack);
                    autoPlayTrack = -1;
                    pendingPlaylistRefresh = false;
                } else if (pendingPlaylistRefresh) {
                    playTrack(0);
                    pendingPlaylistRefresh = false;
                }
            }

            // Indicators come from preferences, applied once the service is available.
            updateShuffleIndicator(getShuffleMode());
            updateRepeatIndicator(getRepeatMode());
        }

        // Called when the connection with the service disconnects unexpectedly
        @Override
        public void onServiceDisconnected(ComponentName className) {
            // The service reference is kept; onStart rebinds after the next stop and start.
            serviceBound = false;
        }
    };


    /**
     * Refreshes the seek bar, times, title and buttons from the service when it plays this list,
     * or resets them all to the idle state otherwise.
     */
    private void updateSeekBar() {

        // Looked up on every call because onStop clears the field.
        seekBar = (SeekBar) findViewById(R.id.seekbar);
        if (seekBar != null) {

            // With the service on another list or unbound, the seek bar is disabled.
            if (audioService != null && isPlayingThisPlaylist()) {

                seekBar.setEnabled(true);

                if (audioService.isPrepared()) {

                    // The maximum is the track duration from the service.
                    seekBar.setMax(audioService.getDuration());

                    // The title is replaced only when no title view is cached, no status exists,
                    // or the no-track string is showing.
                    if (trackTitleView == null || statusText == null || statusText.equals(getString(R.string.no_track))) {
                        setTrackTitle(audioService.getNowPlayingText());
                    }

                    int progress = audioService.getPosition();
                    // -1 means no position is known and shows 0:00.
                    if (progress != -1) {
                        seekBar.setProgress(progress);
                        setCurrentTimeText(TimeFormatter.format(progress));
                    } else {
                        seekBar.setProgress(0);
                        setCurrentTimeText("0:00");
                    }

                    progress = audioService.getDuration();
                    if (progress != -1) {
                        setTotalTimeText(TimeFormatter.format(progress));
                    } else {
                        setTotalTimeText("0:00");
                    }

                    // Starts the one-second updater only while actually playing.
                    if (audioService.isPlaying()) seekBar.postDelayed(progressUpdater, 1000);

                } else {

                    // An unprepared track shows zero progress.
                    seekBar.setProgress(0);
                }

                // The listener is installed again on every call.
                seekBar.setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener() {
                    @Override
                    public void onProgressChanged(SeekBar seekBar, int progress, boolean changed) {
                        // Only user drags seek, and only on this playlist; programmatic updates do
                        // not.
                        if (changed && audioService != null) {
                            if (isPlayingThisPlaylist()) {
                                audioService.seekTo(progress);
                            }
                            setCurrentTimeText(TimeFormatter.format(progress));
                        }
                    }


                    @Override
                    public void onStartTrackingTouch(SeekBar seekBar) { }


                    @Override
                    public void onStopTrackingTouch(SeekBar seekBar) { }
                });

                // Shows pause while playing and play otherwise.
                updatePlayPauseButtons(audioService.isPlaying());

            } else {

                // Idle state: disabled bar, zero times, the no-track title and no blinking.
                seekBar.setEnabled(false);
                seekBar.setProgress(0);

                updatePlayPauseButtons(false);
                setCurrentTimeText("0:00");
                setTotalTimeText("0:00");
                setTrackTitle(getString(R.string.no_track));

                stopTitleBlink();

                RecyclerView.Adapter adapter = recyclerView.getAdapter();
                if (adapter != null) adapter.notifyDataSetChanged();
            }
        }
    }


    /**
     * Passes the playlist to the manager through its static holder and asks it to save to
     * PLAYLIST_FILENAME; the result comes back as PLAYLIST_SAVED.
     */
    private void savePlaylist() {
        Intent intent = new Intent("com.bribera.laguindia.populer.Audio433944.PlaylistManager.action.SAVE", null, this, Audio433944_PlaylistManager.class);
        intent.putExtra("com.bribera.laguindia.populer.PlaylistManager.extra.FILENAME", PLAYLIST_FILENAME);
        // Stored before startService so the manager finds the list when it handles SAVE.
        Audio433944_PlaylistManager.setLoadedPlaylist(playlist);
        startService(intent);
    }


    /**
     * Remembers the text in statusText and shows it in the title view when that view exists.
     */
    private void setTrackTitle(String text) {
        // Stored even without a view so it can be saved and compared later.
        statusText = text;
        if (trackTitleView == null) trackTitleView = (TextView) findViewById(R.id.track_title);
        if (trackTitleView != null) {
            trackTitleView.setText(text);
        }
    }


    private void setCurrentTimeText(String text) {
        // Looked up once and then reused.
        if (currentTimeView == null) currentTimeView = (TextView) findViewById(R.id.time_current);
        if (currentTimeView != null) {
            currentTimeView.setText(text);
        }
    }


    private void setTotalTimeText(String text) {
        if (totalTimeView == null) totalTimeView = (TextView) findViewById(R.id.time_total);
        if (totalTimeView != null) {
            totalTimeView.setText(text);
        }
    }


    // Brings the cache states of the playlist's items in line with the cached files and the player state.
    final class CacheSyncTask extends AsyncTask {

        /**
         * Set before execute; the task reads the playlist and both services through it.
         */
        Audio433944 activity;


        /**
         * Returns whether any cache record changed so onPostExecute knows to redraw; the loop
         * stops early when the task is cancelled.
         */
        @Override
        protected final Object doInBackground(Object[] vals) {

            Playlist playlist = activity.playlist;
            boolean cacheListChanged = false;

            if (playlist != null && activity.audioCacheService != null) {

                // When caching is not allowed, saved and downloaded records lose their files'
                // saved status.
                boolean keepFile = CachePolicy.isCachingAllowed();
                boolean resumeQueued = CachePolicy.isDownloadingAllowed();

                // With the player bound, playback states are also reconciled; without it only file
                // checks run.
                if (activity.audioService != null) {
                    boolean isPlaying = playlist.isSamePlaylist(activity.audioService.getPlaylist());
                    // For another playlist a placeholder item is compared instead, and
                    // isCurrentItem is only used together with isPlaying, which is then false.
                    AudioItem currentItem = isPlaying ? activity.audioService.getCurrentItem() : AudioItem.empty();
                    int size = playlist.size();
                    for (int i = 0; i < size && !isCancelled(); i++) {
                        AudioItem item = playlist.getItem(i);
                        if (item != null) {
                            String uri = item.uri;
                            boolean isCurrentItem = item.matches(currentItem);
                            // Only uris the cache service tracks are reconciled.
                            if (activity.audioCacheService.isTracked(uri)) {
                                CacheItem cacheItem = activity.audioCacheService.getCacheItem(uri);
                                // A saved record stays saved only if caching is allowed and its
                                // file name is non-empty and exists on disk.
                                if (cacheItem.saved) {
                                    if (!keepFile || !(activity.audioCacheService != null&& cacheItem.fileName != null && cacheItem.fileName.length() > 0 && (new File(activity.audioCacheService.getFilePath(cacheItem.fileName)).exists()))) {
                                        activity.audioCacheService.setItemSaved(uri, false);
                                        cacheListChanged = true;
                                    }
                                } else if (cacheItem.state == CacheItem.CacheState.DOWNLOADED) {
                                    // A DOWNLOADED record becomes saved when its file exists and
                                    // caching is allowed, or goes back to NONE otherwise; either
                                    // way the list has changed.
                                    if (!keepFile || !(activity.audioCacheService != null && cacheItem.fileName != null && cacheItem.fileName.length() > 0 && (new File(activity.audioCacheService.getFilePath(cacheItem.fileName)).exists()))) {
                                        activity.audioCacheService.setItemState(uri, CacheItem.CacheState.NONE);
                                    } else {
                                        activity.audioCacheService.setItemSaved(uri, true);
                                    }
                                    cacheListChanged = true;
                                }
                                CacheItem.CacheState cacheState = cacheItem.state;
                                // Queued downloads resume only when downloading is allowed and the
                                // item is cacheable and not live.
                                if (resumeQueued && cacheState == CacheItem.CacheState.QUEUED) {
                                    if (item.isCacheable() && !item.type.isLive()) {
                                        activity.audioCacheService.download(item.uri);
                                    }
                                } else if ((cacheState == CacheItem.CacheState.PLAYING ||  cacheState == CacheItem.CacheState.STREAMING) && (!isPlaying || !isCurrentItem)) {
                                    // A record still marked PLAYING or STREAMING that is not the
                                    // current item of this list is marked STOPPED.
                                    activity.audioCacheService.setItemState(uri, CacheItem.CacheState.STOPPED);
                                    cacheListChanged = true;
                                }
                            }
                            // The current item of the playing list is marked STREAMING, PLAYING or
                            // PAUSED from the service state; other states leave it unchanged.
                            if (isPlaying && isCurrentItem) {
                                if (activity.audioService.isPlaying()) {
                                    if (activity.audioService.isStreaming()) {
                                        activity.audioCacheService.setItemState(uri, CacheItem.CacheState.STREAMING);
                                    } else {
                                        activity.audioCacheService.setItemState(uri, CacheItem.CacheState.PLAYING);
                                    }
                                    cacheListChanged = true;
                                } else if (activity.audioService.isPaused()) {
                                    activity.audioCacheService.setItemState(uri, CacheItem.CacheState.PAUSED);
                                    cacheListChanged = true;
                                }
                            }
                        }
                    }
                } else {
                    // Without the player only the saved-file and downloaded-file checks run.
                    int size = playlist.size();
                    for (int i = 0; i < size && !isCancelled(); i++) {
                        AudioItem item = playlist.getItem(i);
                        if (item != null) {
                            String uri = item.uri;
                            if (activity.audioCacheService.isTracked(uri)) {
                                CacheItem cacheItem = activity.audioCacheService.getCacheItem(uri);
                                if (cacheItem.saved) {
                                    if (!keepFile || !(activity.audioCacheService != null&& cacheItem.fileName != null && cacheItem.fileName.length() > 0 && (new File(activity.audioCacheService.getFilePath(cacheItem.fileName)).exists()))) {
                                        activity.audioCacheService.setItemSaved(uri, false);
                                        cacheListChanged = true;
                                    }
                                } else if (cacheItem.state == CacheItem.CacheState.DOWNLOADED) {
                                    if (!keepFile || !(activity.audioCacheService != null && cacheItem.fileName != null && cacheItem.fileName.length() > 0 && (new File(activity.audioCacheService.getFilePath(cacheItem.fileName)).exists()))) {
                                        activity.audioCacheService.setItemState(uri, CacheItem.CacheState.NONE);
                                    } else {
                                        activity.audioCacheService.setItemSaved(uri, true);
                                    }
                                    cacheListChanged = true;
                                }
                            }
                        }
                    }
                }
            } else if (playlist != null) {

                AudioCacheService service = activity.audioCacheService;
            }

            // Boxed because the task is declared with raw Object types.
            return new Boolean(cacheListChanged);
        }


        @Override
        protected final void onPostExecute(Object val) {

            // Unboxed from the value doInBackground returned.
            Boolean cacheChanged = (Boolean) val;

            // Rows are redrawn only when something changed and the task was not cancelled.
            if (!isCancelled() && cacheChanged && activity.recyclerView != null) {
                RecyclerView.Adapter adapter = activity.recyclerView.getAdapter();
                if (adapter != null) {
                    adapter.notifyDataSetChanged();
                }
            }
        }


        @Override
        protected final void onCancelled() {
        }

    }



    /**
     * Applies the toolbar palette: the swatch colors the player control bar and the title color
     * drives applyThemeColors.
     */
    @Override
    protected void onToolbarSwatchReady(int swatchColorValue, int titleColorValue) {

        // -1 means no swatch, leaving the bar's background unchanged.
        if (swatchColorValue != -1) {
            swatchColor = swatchColorValue;
            LinearLayout element = (LinearLayout) findViewById(R.id.music_controls);
            if (element != null) element.setBackgroundColor(swatchColor);
        }

        // A titleColorValue of -1 makes applyThemeColors fall back to the toolbar theme.
        applyThemeColors(titleColorValue);
    }




    /**
     * Updates position and current time once a second while the service plays; it stops
     * rescheduling when playback stops or the seek bar is gone.
     */
    private Runnable progressUpdater = new Runnable() {
        @Override
        public void run() {

            if (audioService != null) {

                if (seekBar != null) {

                    int position = audioService.getPosition();
                    // -1 shows 0:00 as the time.
                    if (position != -1) {
                        seekBar.setProgress(position);
                        setCurrentTimeText(TimeFormatter.format(position));
                    } else {
                        seekBar.setProgress(position);
                        setCurrentTimeText("0:00");
                    }

                    // Reposts itself through the seek bar, so a cleared seekBar field stops the
                    // chain.
                    if (audioService.isPlaying()) seekBar.postDelayed(progressUpdater, 1000);
                }
            }
        }
    };


    /**
     * Each tick toggles the current-time text between visible and invisible; started while paused
     * and stopped by stopTitleBlink.
     */
    private BlinkController blinkRunner = new BlinkController(new Runnable() {

        @Override
        public void run() {
            // Ticks do nothing until the time view has been looked up.
            if (currentTimeView != null) {
                currentTimeView.setVisibility(blinkVisible ? View.VISIBLE : View.INVISIBLE);
                blinkVisible = !blinkVisible;
            }
        }
    });


    /**
     * Ends the blink with the time text visible.
     */
    private void stopTitleBlink() {
        // Skipped when the time view is not yet known, since nothing can have blinked.
        if (blinkRunner != null && currentTimeView != null) {
            blinkRunner.stop();
            currentTimeView.setVisibility(View.VISIBLE);
        }
    }


    /**
     * Shows pause while playing and play otherwise, exactly one of the two.
     */
    private void updatePlayPauseButtons(boolean isPlaying) {

        // Playing another playlist counts as not playing, so play is shown.
        isPlaying = (isPlaying && isPlayingThisPlaylist());

        if (playButton == null) playButton = (ImageButton) findViewById(R.id.play);
        if (playButton != null) {
            if (isPlaying) playButton.setVisibility(View.GONE);
            else playButton.setVisibility(View.VISIBLE);
        }

        if (pauseButton == null) pauseButton = (ImageButton) findViewById(R.id.pause);
        if (pauseButton != null) {
            if (isPlaying) pauseButton.setVisibility(View.VISIBLE);
            else pauseButton.setVisibility(View.GONE);
        }
    }


}
