/*
 * Displays one audio playlist in a RecyclerView with play, pause, skip, shuffle and repeat
 * controls, drives playback through a bound AudioService, and drives downloads through a bound
 * AudioCacheService. The playlist is either built at once from resource arrays or, when it is
 * expandable, loaded or expanded by the Audio433899_PlaylistManager service, which answers with
 * local broadcasts that PlaylistManagerReceiver applies. onCreate wires the views and requests the
 * playlist, onStart binds both services and registers the receivers, and the service connections
 * reconcile the local and service playlists and run any pending auto-play. onStop saves the
 * playlist, unbinds the services and unregisters the receivers. The playlist, audioService and
 * cacheService fields are shared by the handlers and are null-checked before use; row context
 * menus add caching actions, a track info dialog fetched off the main thread, and ringtone setting
 * behind a settings and storage permission flow.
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
import android.support.v4.view.MenuItemCompat;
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
 * The activity registers itself as the click listener of each control button and passes itself
 * three times to the PlaylistAdapter constructor, which is how row taps reach onItemClick and row
 * long-presses reach onCreateItemContextMenu.
 */
public class Audio433899 extends AndromoActivity implements PlaylistAdapter.ItemClickListener, View.OnClickListener, PlaylistAdapter.ContextMenuListener {

    /**
     * Static, so one checker is shared by every instance; isParentReachable asks it about this
     * activity with the "material" key.
     */
    private static ParentChecker sParentChecker = new ParentChecker();


    private static boolean enabled = true;

    // Analytics event name for this activity type.
    private static String getEventName() {
        // For this activity the result is "audio_event", the lowercased type name plus the suffix.
        return "Audio".toLowerCase() + "_event";
    }

    /**
     * Ids for the managed dialogs; showDialog, removeDialog, onCreateDialog and onPrepareDialog
     * all switch on these two values, so they must stay distinct.
     */
    private static final int DIALOG_TRACK_INFO = 2;
    private static final int DIALOG_GETTING_TRACK_INFO = 3;

    /**
     * -1 means the label has not been looked up yet; onCreate fills it once through
     * AppInfo.getAppNameId, and the share actions use it to name the app when there is no track
     * text.
     */
    int appLabelResId = -1;

    /**
     * Each code names both the permission request and the sound type it is for;
     * setRingtoneWithPermission stores it in pendingPermissionRequest and passes it as the request
     * code, and onRequestPermissionsResult maps it back to the matching RingtoneManager type.
     */
    private static final int REQUEST_PERMISSION_RINGTONE = 1;
    private static final int REQUEST_PERMISSION_NOTIFICATION = 2;
    private static final int REQUEST_PERMISSION_ALARM = 3;

    /**
     * Request code for the system write-settings screen; it differs from 1, 2 and 3, so
     * onActivityResult can tell this result apart from the permission request codes.
     */
    private static final int REQUEST_CODE_WRITE_SETTINGS = 50;

    /**
     * These two fields carry one ringtone request across an asynchronous permission dialog or
     * settings screen; -1 in either field means nothing is pending. Each outcome path, whether
     * granted, denied or cancelled, resets both to -1, so a later result cannot act on an old
     * track index.
     */
    private int pendingPermissionRequest = -1;
    private int pendingTrackIndex = -1;

    /**
     * At most one sync task is kept: a new cache connection cancels the previous task, and onStop
     * cancels it and drops the reference.
     */
    private CacheSyncTask cacheSyncTask;
    /**
     * Null until cacheConnection connects; each caching action calls the service directly when
     * this is set and otherwise sends the request to AudioCacheService as a started-service
     * intent.
     */
    private AudioCacheService cacheService;
    private boolean cacheBound;
    private CacheRequest metadataLoader;

    private SeekBar seekBar;	// Track position SeekBar
    private TextView currentTimeView;	// Current stream time TextView
    private TextView totalTimeView;	// Total stream time TextView
    private TextView titleView;	// TextView for stream title/message

    private ImageButton playButton;
    private ImageButton pauseButton;

    /**
     * Refreshed from PodcastPreferences on every onStart.
     */
    private PlayerType playerType = PlayerType.STREAM;

    /**
     * One Toast is kept and its text replaced, so quick successive messages overwrite each other
     * instead of queuing up.
     */
    private Toast toast = null;

    protected RecyclerView recyclerView;
    protected LinearLayoutManager layoutManager;

    /**
     * When true, the first track is played once both the playlist and the service are available;
     * onServiceConnected or refreshAdapter clears the flag after acting on it.
     */
    private boolean autoPlayPending;


    /**
     * True between onRetainCustomNonConfigurationInstance and the next onPause.
     */
    private boolean retainedInstance;

    /**
     * Display rotation read in onCreate; it stays -1 when no display is found.
     */
    private int displayRotation = -1;

    /**
     * Track index requested by the launching intent's "AutoPlayTrack" extra, read only on a fresh
     * start; -1 means none. It is consumed once, by whichever of onServiceConnected and
     * refreshAdapter first has both a playlist and a service.
     */
    private int autoPlayTrack = -1;

    /**
     * Returns a String representing currently playing track.
     *
     * @param track An AudioItem representing currently playing track.
     * @return A String representing currently playing track.
     */
    private String buildNowPlayingText(AudioItem track) {
        // Examples: title "Song", album "A", artist "B" gives "Song (A, B)". Only a year "1999"
        // gives "Song (1999)". No title but a URL gives the URL. A null track gives an empty
        // string.
        String titleText = "";

        if (track != null) {
            String title = track.title;

            if (title != null && title.length() > 0) {
                String album = track.album;

                String artist = track.artist;

                String year = track.year;

                boolean hasAlbum = (album != null && album.length() > 0);
                boolean hasArtist = (artist != null && artist.length() > 0);
                boolean hasYear = (year != null && year.length() > 0);

                if (hasAlbum || hasArtist || hasYear) {
                    titleText = title + " (";

                    if (hasAlbum) {
                        titleText = titleText + album;

                        if (hasArtist)
                            titleText = titleText + ", " + artist;
                        if (hasYear)
                            titleText = titleText + ", " + year;
                    }
                    else if (hasArtist) {
                        titleText = titleText + artist;

                        if (hasYear)
                            titleText = titleText + ", " + year;
                    }
                    else if (hasYear)
                        titleText = titleText + year;

                    titleText = titleText + ")";
                }
                else
                    titleText = title;

                // Web-link items get their URI appended after the formatted title and a space, so
                // "Song (A)" with URI u becomes "Song (A) u".
                if (track.isWebLink())
                    titleText = (titleText.length() > 0) ? titleText + " " + track.uri : titleText + track.uri;
            }
            else {
                // Without a title the URI alone is used; an item with neither a title nor a URI
                // yields the empty string.
                String url = track.uri;

                if (url != null && url.length() > 0)
                    titleText = track.uri;
            }
        }

        // Non-empty text is wrapped in the listening_to format string; an empty result is returned
        // as "", so callers can detect it and fall back to the app name.
        return titleText.length() > 0 ? getString(R.string.listening_to, titleText) : "";
    }

    /**
     * Background color from the toolbar palette swatch, applied to the music controls bar in
     * onToolbarSwatchReady.
     */
    private int toolbarColor;
    /**
     * primaryColor tints the active controls and the time text, and secondaryColor tints the
     * shuffle and repeat indicators while they are off; applyThemeColors overwrites both, first
     * from onCreate and again whenever a toolbar swatch arrives.
     */
    private int primaryColor = -536870913;
    private int secondaryColor = -536870913;

    /**
     * The request is recorded first because the rationale dialog and the system permission dialog
     * both finish asynchronously and need the type and the track later. If storage write access is
     * already granted, the sound is set right away and the pending fields are cleared; otherwise
     * the answer comes back through onRequestPermissionsResult with permissionId as the request
     * code.
     */
    private void setRingtoneWithPermission(int permissionId, int trackIndex) {
        pendingPermissionRequest = permissionId;
        pendingTrackIndex = trackIndex;

        if (ContextCompat.checkSelfPermission(this, Manifest.permission.WRITE_EXTERNAL_STORAGE) != PackageManager.PERMISSION_GRANTED) {
            if (ActivityCompat.shouldShowRequestPermissionRationale(this, Manifest.permission.WRITE_EXTERNAL_STORAGE)) {
                // When the system says an explanation should be shown, the permission is requested
                // only after the user accepts the confirm dialog; declining or cancelling drops
                // the pending request.
                showConfirmDialog(getString(R.string.file_save_permission_request),
                        new DialogInterface.OnClickListener() {
                            @Override
                            public void onClick(DialogInterface dialog, int choice) {
                                switch (choice) {
                                    case DialogInterface.BUTTON_NEGATIVE:
                                        pendingPermissionRequest = -1;
                                        pendingTrackIndex = -1;
                                        break;
                                    case DialogInterface.BUTTON_POSITIVE:
                                        // Uses the stored pendingPermissionRequest as the request
                                        // code; at this point it still equals the permissionId
                                        // passed in.
                                        ActivityCompat.requestPermissions(Audio433899.this, new String[]{Manifest.permission.WRITE_EXTERNAL_STORAGE}, pendingPermissionRequest);
                                        break;
                                    default:
                                        pendingPermissionRequest = -1;
                                        pendingTrackIndex = -1;
                                }
                            }
                        },
                        new DialogInterface.OnCancelListener() {
                            @Override
                            public void onCancel(DialogInterface dialog) {
                                pendingPermissionRequest = -1;
                                pendingTrackIndex = -1;
                            }
                        });
            } else {
                // No explanation needed, we can request the permission.
                ActivityCompat.requestPermissions(this, new String[]{Manifest.permission.WRITE_EXTERNAL_STORAGE}, permissionId);
            }
        } else {
            // Translates the request code into the RingtoneManager sound type; an unknown id does
            // nothing.
            switch (permissionId) {
                case REQUEST_PERMISSION_RINGTONE:
                    setRingtoneFromItem(trackIndex, RingtoneManager.TYPE_RINGTONE);
                    break;
                case REQUEST_PERMISSION_NOTIFICATION:
                    setRingtoneFromItem(trackIndex, RingtoneManager.TYPE_NOTIFICATION);
                    break;
                case REQUEST_PERMISSION_ALARM:
                    setRingtoneFromItem(trackIndex, RingtoneManager.TYPE_ALARM);
                    break;
                default:
                    break;
            }

            pendingPermissionRequest = -1;
            pendingTrackIndex = -1;
        }
    }

    /**
     * The request is sent without waiting: the manager service replies with a PLAYLIST_LOADED or
     * PLAYLIST_NOT_LOADED broadcast, and PlaylistManagerReceiver then either adopts the loaded
     * playlist or starts expandPlaylist.
     */
    private void loadPlaylist(long maxAgeMillis) {
        // Ask the playlist manager to load the saved playlist if it is not older than maxAgeMillis.
        Intent loadIntent = new Intent("com.bribera.laguindia.populer.Audio433899.PlaylistManager.action.LOAD", null, Audio433899.this, Audio433899_PlaylistManager.class);

        // The same file name is used by savePlaylist, expandPlaylist and the play context action,
        // so load, save and expand all refer to one stored playlist.
        loadIntent.putExtra("com.bribera.laguindia.populer.PlaylistManager.extra.FILENAME", "Audio433899_playlist.json");
        loadIntent.putExtra("com.bribera.laguindia.populer.PlaylistManager.extra.MAX_AGE_MILLISECS", maxAgeMillis);

        startService(loadIntent);
    }

    /**
     * Shows a dialog with an OK button to confirm an operation and a Cancel button to cancel it.
     *
     * @param message        A String containing the question to be answered.
     * @param yesNoListener  The OnClickListener called when a button is clicked.
     * @param cancelListener The OnCancelListener called when the dialog is cancelled.
     */
    private void showConfirmDialog(String message, DialogInterface.OnClickListener yesNoListener, DialogInterface.OnCancelListener cancelListener) {
        // Both buttons share one listener, which tells them apart by the BUTTON_POSITIVE or
        // BUTTON_NEGATIVE value it receives; the separate cancel listener covers a dismissal
        // without either button.
        AlertDialog dialog = new AlertDialog.Builder(this)
                .setMessage(message)
                .setPositiveButton(android.R.string.ok, yesNoListener)
                .setNegativeButton(android.R.string.cancel, yesNoListener)
                .setOnCancelListener(cancelListener)
                .create();

        dialog.show();
    }

    /**
     * Mirrors the text last given to the title view by setTrackTitle; it is saved in instance
     * state and compared with the no_track string to decide whether the title may be overwritten
     * or cleared.
     */
    private String statusText;

    /**
     * Contents of the track info dialog: showTrackInfo fills them, onPrepareDialog reads them, and
     * onSaveInstanceState saves them so the dialog can be rebuilt after the activity is recreated.
     */
    String trackInfoTitle;
    String trackInfoAlbum;
    String trackInfoArtist;
    String trackInfoYear;
    String trackInfoShoutcast;
    String trackInfoDescription;

    private View trackInfoView;
    /**
     * showingTrackInfo is true from showTrackInfo until the dialog is closed. pendingItem is the
     * item whose info is being fetched, and currentTask is the running fetch, kept so that
     * cancelling the progress dialog or destroying the activity can cancel it.
     */
    boolean showingTrackInfo;
    int trackInfoScrollY;
    AudioItem pendingItem;
    TrackInfoTask currentTask;
    /**
     * Declared volatile so that a value written on one thread is seen by others. isNewBadHtml is
     * true only for a non-null string that differs from it, and onPrepareDialog fetches live
     * metadata only in that case: when lastBadHtml equals an item's URI, the dialog opens with
     * empty stats instead of fetching again.
     */
    volatile String lastBadHtml;
    private boolean isNewBadHtml(String html) {
        return (html != null && !html.equals(lastBadHtml));
    }

    /**
     * playlistExpandable means the playlist comes through the manager service rather than being
     * built here, which enables the save in onStop and the reload in onRestart. progressWhenReady
     * remembers a progress request made before the refresh menu item existed, and needRefresh
     * decides whether the options menu keeps that item.
     */
    private boolean playlistExpandable;
    private boolean progressWhenReady;
    private boolean needRefresh;

    /**
     * Null before the options menu is created or when the refresh item was removed from it.
     */
    private MenuItem refreshMenuItem;

    /**
     * The list this screen shows; onServiceConnected can replace it with the service's instance of
     * the same playlist, and PlaylistManagerReceiver can replace it with the manager's playlist.
     */
    private Playlist playlist;

    /**
     * Null or empty messages are ignored; the Toast is created lazily with empty text and reused
     * for every later message.
     */
    private void showToast(String message) {
        if (message != null && message.length() > 0) {
            if (toast == null)
                toast = Toast.makeText(this, "", Toast.LENGTH_SHORT);
            if (toast != null) {
                toast.setText(message);
                toast.show();
            }
        }
    }

    /**
     * A newColor of -1 means there is no swatch color: primaryColor then becomes the text color of
     * the toolbar theme, or keeps its previous value if no toolbar theme is set. secondaryColor
     * becomes the theme's inactive shade of primaryColor, or equals primaryColor without a theme.
     * Each control is looked up by id and skipped when it is absent.
     */
    private void applyThemeColors(int newColor) {
        if (newColor == -1) {
            int toolbarTheme = ThemeUtils.getThemeResId(this, R.attr.toolbar_theme);
            if (toolbarTheme != 0) {
                newColor = ThemeUtils.getTextColor(ThemeUtils.getThemedContext(this, toolbarTheme));
                primaryColor = newColor;
            }
        }
        else
            primaryColor = newColor;

        secondaryColor = primaryColor;

        int toolbarTheme = ThemeUtils.getThemeResId(this, R.attr.toolbar_theme);
        if (toolbarTheme != 0) {
            secondaryColor = ThemeUtils.getInactiveColor(ThemeUtils.getThemedContext(this, toolbarTheme), primaryColor);
        }

        ImageView playView = (ImageView) findViewById(R.id.play);
        if (playView != null)
            playView.setColorFilter(primaryColor, PorterDuff.Mode.SRC_IN);

        ImageView pauseView = (ImageView) findViewById(R.id.pause);
        if (pauseView != null)
            pauseView.setColorFilter(primaryColor, PorterDuff.Mode.SRC_IN);

        TextView titleView = (TextView) findViewById(R.id.track_title);
        if (titleView != null)
            titleView.setTextColor(primaryColor);

        TextView currentTimeView = (TextView) findViewById(R.id.time_current);
        if (currentTimeView != null)
            currentTimeView.setTextColor(primaryColor);

        ImageView prevView = (ImageView) findViewById(R.id.prev);
        if (prevView != null)
            prevView.setColorFilter(primaryColor, PorterDuff.Mode.SRC_IN);

        ImageView nextView = (ImageView) findViewById(R.id.next);
        if (nextView != null)
            nextView.setColorFilter(primaryColor, PorterDuff.Mode.SRC_IN);

        // Reset shuffle button color.
        ImageView shuffleButton = (ImageView) findViewById(R.id.indicator_shuffle);
        if (shuffleButton != null) {
            shuffleButton.setColorFilter(secondaryColor, PorterDuff.Mode.SRC_IN);
        }

        // Reset repeat button color.
        ImageView repeatButton = (ImageView) findViewById(R.id.indicator_repeat);
        if (repeatButton != null) {
            repeatButton.setColorFilter(secondaryColor, PorterDuff.Mode.SRC_IN);
        }

        TextView maxTimeView = (TextView) findViewById(R.id.time_total);
        if (maxTimeView != null)
            maxTimeView.setTextColor(primaryColor);
    }

    /**
     * Created without a Looper argument, so it is tied to the thread that constructs the activity;
     * showTrackInfo and onPrepareDialog post their dialog work through it.
     */
    private final Handler handler = new Handler();

    /**
     * The checks run in order: external storage mounted, a playlist present, a valid index, a
     * non-live item, and phone support when the type is a ringtone. The first failed check shows a
     * long Toast and stops. On success the item, the playlist folder and the sound type go to
     * SetRingtoneService.
     */
    private void setRingtoneFromItem(int playlistIndex, int soundType) {
        if (Environment.MEDIA_MOUNTED.equals(Environment.getExternalStorageState())) {
            if (playlist != null) {
                AudioItem selectedItem = (playlist.isValidIndex(playlistIndex)) ? playlist.getItem(playlistIndex) : null;

                if (selectedItem != null) {
                    if (selectedItem.type.isLive()) {
                        // getSoundTypeName throws for any type other than the three
                        // RingtoneManager constants, so callers must pass only those.
                        Toast.makeText(Audio433899.this, getString(R.string.unable_to_set_live_stream, getSoundTypeName(soundType)), Toast.LENGTH_LONG).show();
                    } else {
                        if (!hasTelephony() && soundType == RingtoneManager.TYPE_RINGTONE) {
                            Toast.makeText(Audio433899.this, R.string.unable_to_set_ringtone_on_wifi, Toast.LENGTH_LONG).show();
                        } else {
                            Intent ringtoneIntent = new Intent(Audio433899.this, SetRingtoneService.class);
                            ringtoneIntent.putExtra("com.bribera.laguindia.populer.SetRingtoneService.AUDIO_ITEM", selectedItem);
                            ringtoneIntent.putExtra("com.bribera.laguindia.populer.SetRingtoneService.AUDIO_FOLDER", playlist.folder);
                            ringtoneIntent.putExtra("com.bribera.laguindia.populer.SetRingtoneService.RINGTONE_TYPE", soundType);
                            startService(ringtoneIntent);
                        }
                    }
                } else {
                    Toast.makeText(Audio433899.this, R.string.error_could_not_get_selected_item, Toast.LENGTH_LONG).show();
                }
            } else {
                Toast.makeText(Audio433899.this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
            }
        } else {
            Toast.makeText(Audio433899.this, getString(R.string.unable_to_set_no_external_storage, getSoundTypeName(soundType)), Toast.LENGTH_LONG).show();
        }
    }

    /**
     * Only SHUFFLE tints the button with primaryColor to show it as on; SEQUENTIAL and any other
     * mode restore the shuffle icon and tint it with secondaryColor.
     */
    private void updateShuffleIndicator(Playlist.ShuffleMode shuffleMode) {
        ImageButton shuffleButton = (ImageButton) findViewById(R.id.indicator_shuffle);

        if (shuffleButton != null) {
            switch (shuffleMode) {
                case SEQUENTIAL:
                    shuffleButton.setImageDrawable(getResources().getDrawable(R.drawable.ic_shuffle_black_24dp));
                    shuffleButton.setColorFilter(secondaryColor, PorterDuff.Mode.SRC_IN);
                    break;
                case SHUFFLE:
                    shuffleButton.setColorFilter(primaryColor, PorterDuff.Mode.SRC_IN);
                    break;
                default:
                    shuffleButton.setImageDrawable(getResources().getDrawable(R.drawable.ic_shuffle_black_24dp));
                    shuffleButton.setColorFilter(secondaryColor, PorterDuff.Mode.SRC_IN);
                    break;
            }
        }
    }

    /**
     * Applies the mode to both the local playlist and the service's playlist, shuffling each one
     * when the mode is SHUFFLE. The service's list is left unshuffled when hasSameOrder reports
     * that it already matches the local order. The new mode is then shown, saved and, when a
     * message is given, announced in a toast.
     */
    private void setShuffleMode(Playlist.ShuffleMode shuffleMode, String toastMessage) {
        // Set shuffle mode of local playlist object and shuffle if necessary.
        if (playlist != null) {
            playlist.shuffleMode = shuffleMode;

            if (shuffleMode == Playlist.ShuffleMode.SHUFFLE)
                playlist.shuffle();
        }

        // Set shuffle mode of service playlist object and shuffle if necessary.
        Playlist servicePlaylist = (audioService != null) ? audioService.getPlaylist() : null;

        if (servicePlaylist != null) {
            servicePlaylist.shuffleMode = shuffleMode;

            if (shuffleMode == Playlist.ShuffleMode.SHUFFLE && !(playlist != null && servicePlaylist.hasSameOrder(playlist)))
                servicePlaylist.shuffle();
        }

        // Update shuffle button image to indicate new shuffle mode.
        updateShuffleIndicator(shuffleMode);

        // Save the new shuffle mode.
        SharedPreferences preferences = getPrefs();

        if (preferences != null) {
            SharedPreferences.Editor editor = preferences.edit();

            if (editor != null) {
                // Stored as the enum constant's name; getSavedShuffleMode reads it back with
                // valueOf, which throws for a name that no longer exists, so renaming constants
                // affects preferences that are already saved.
                editor.putString("PLAYLIST_MODE", shuffleMode.name());
                editor.commit();
            }
        }

        if (toastMessage != null && toastMessage.length() > 0)
            showToast(toastMessage);
    }

    /**
     * OFF shows the plain repeat icon in secondaryColor, ONE_TRACK shows the repeat-one icon in
     * primaryColor, and ALL_TRACKS shows the plain repeat icon in primaryColor; any other mode
     * looks like OFF.
     */
    private void updateRepeatIndicator(Playlist.RepeatMode repeatMode) {
        ImageView repeatIndicator = (ImageView) findViewById(R.id.indicator_repeat);
        if (repeatIndicator != null) {
            switch (repeatMode) {
                case OFF:
                    repeatIndicator.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_black_24dp));
                    repeatIndicator.setColorFilter(secondaryColor, PorterDuff.Mode.SRC_IN);
                    break;
                case ONE_TRACK:
                    repeatIndicator.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_one_black_24dp));
                    repeatIndicator.setColorFilter(primaryColor, PorterDuff.Mode.SRC_IN);
                    break;
                case ALL_TRACKS:
                    repeatIndicator.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_black_24dp));
                    repeatIndicator.setColorFilter(ThemeUtils.resolveColor(this, R.attr.colorPrimary));
                    repeatIndicator.setColorFilter(primaryColor, PorterDuff.Mode.SRC_IN);
                    break;
                default:
                    repeatIndicator.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_black_24dp));
                    repeatIndicator.setColorFilter(secondaryColor, PorterDuff.Mode.SRC_IN);
                    break;
            }
        }
    }

    /**
     * Sets the mode on the service, then on the local playlist, then updates the indicator and
     * saves the mode under REPEAT_MODE, which getSavedRepeatMode reads back; the toast is skipped
     * for a null or empty message, and the menu path passes null.
     */
    private void setRepeatMode(Playlist.RepeatMode repeatMode, String toastMessage) {
        if (audioService != null)
            audioService.setRepeatMode(repeatMode);

        if (playlist != null)
            playlist.repeatMode = repeatMode;

        updateRepeatIndicator(repeatMode);

        SharedPreferences preferences = getPrefs();

        if (preferences != null) {
            SharedPreferences.Editor editor = preferences.edit();

            if (editor != null) {
                editor.putString("REPEAT_MODE", repeatMode.name());
                editor.commit();
            }
        }

        if (toastMessage != null && toastMessage.length() > 0)
            showToast(toastMessage);
    }

    /**
     * Clearing currentTask and pendingItem first marks the fetch as finished, so a late cancel of
     * the progress dialog finds no task to cancel. The dialog work is posted to handler, so it
     * runs on the handler's thread even when this is called from a fetch callback.
     */
    void showTrackInfo(final AudioItem item, final TrackInfo stats) {
        currentTask = null;
        pendingItem = null;

        if (handler != null) {
            handler.post(new Runnable() {
                @Override
                public void run() {
                    removeDialog(DIALOG_GETTING_TRACK_INFO);

                    // Null stats, or the same object as TrackInfo.empty(), leave only the item
                    // title and an empty stats text, and onPrepareDialog hides an empty stats
                    // section.
                    if (stats == null || stats == TrackInfo.empty()) {
                        trackInfoTitle = item.title;
                        trackInfoShoutcast = "";
                    } else {
                        String lineSeparator = System.getProperty("line.separator");

                        // With a song title, the dialog title is the item title, two line
                        // separators, then the song title; for example "Radio" and "Song" give
                        // "Radio", a blank line, then "Song".
                        if (stats.getSongTitle().length() > 0)
                            trackInfoTitle = item.title + lineSeparator + lineSeparator + stats.getSongTitle();
                        else
                            trackInfoTitle = item.title;

                        // Any nonzero streamStatus counts as online; the five formatted strings
                        // become the five lines of the stats section.
                        String onlineStatus = getString((stats.streamStatus != 0) ? R.string.metadata_status_online : R.string.metadata_status_offline);
                        String currentListeners = getString(R.string.metadata_current_listeners, stats.currentListeners, stats.uniqueListeners);
                        String peakListeners = getString(R.string.metadata_peak_listeners, stats.peakListeners);
                        String maxListeners = getString(R.string.metadata_max_listeners, stats.maxListeners);
                        String bitrate = getString(R.string.metadata_bitrate, stats.bitrate);

                        trackInfoShoutcast = onlineStatus + lineSeparator + currentListeners + lineSeparator + peakListeners + lineSeparator + maxListeners + lineSeparator + bitrate;
                    }

                    // Artist, album and year are cleared so values from an earlier dialog do not
                    // reappear, and the scroll offset starts again at the top.
                    trackInfoArtist = "";
                    trackInfoAlbum = "";
                    trackInfoYear = "";
                    trackInfoDescription = item.description;
                    trackInfoScrollY = 0;

                    showingTrackInfo = true;
                    showDialog(DIALOG_TRACK_INFO);

                    isNewBadHtml(item.uri);
                }
            });
        }
    }

    /**
     * Each run flips currentTimeView between visible and invisible, so repeated runs by
     * blinkController make the paused time blink; stopBlinking stops the controller and makes the
     * view visible again.
     */
    private boolean blinkVisible = false;
    private BlinkController blinkController = new BlinkController(new Runnable() {
        @Override
        public void run() {
            if (currentTimeView != null) {
                if (blinkVisible)
                    currentTimeView.setVisibility(View.VISIBLE);
                else
                    currentTimeView.setVisibility(View.INVISIBLE);

                blinkVisible = !blinkVisible;
            }
        }
    } );

    /**
     * Despite its name, duration holds the current position from getPosition, and -1 is shown as
     * "0:00". The runnable reschedules itself every 1000 ms through the seek bar only while the
     * service reports that it is playing, so the loop ends by itself on pause or stop.
     */
    private Runnable progressRunnable = new Runnable() {
        @Override
        public void run() {
            if (audioService != null) {
                if (seekBar != null) {
                    int duration = audioService.getPosition();
                    if (duration != -1) {
                        seekBar.setProgress(duration);
                        setCurrentTimeText(TimeFormatter.format(duration));
                    } else {
                        seekBar.setProgress(duration);
                        setCurrentTimeText("0:00");
                    }

                    if (audioService.isPlaying())
                        seekBar.postDelayed(progressRunnable, 1000);
                }
            }
        }
    };

    /**
     * Negative positions, such as RecyclerView.NO_POSITION (-1), are ignored.
     */
    @Override
    public void onItemClick(int position) {
        // Play selected track.
        if (position >= 0) {
            playTrackAt(position);

            getEventName();
            getActivityTitleForAnalytics();
        }
    }

    /**
     * Each item added here uses the group id for the action and the item id for the row position,
     * which is how onContextItemSelected recovers both. The ringtone entry appears only on devices
     * with phone support and the info entry only when the row's item is non-null; an invalid
     * position produces an empty menu.
     */
    @Override
    public void onCreateItemContextMenu(ContextMenu menu, int position) {
        if (playlist != null && playlist.isValidIndex(position)) {
            AudioItem item = playlist.getItem(position);
            if (item != null) {
                menu.setHeaderTitle(item.title);
                menu.add(MENU_ITEM_STAT, position, 0, R.string.audio_context_menu_track_info);
            }
            else
                menu.setHeaderTitle(R.string.audio_context_menu_title);

            if (ringtoneMenuEnabled && hasTelephony())
                menu.add(MENU_ITEM_RINGTONE, position, 0, R.string.audio_context_menu_ringtone);

            if (notificationMenuEnabled)
                menu.add(MENU_ITEM_NOTIFICATION_SOUND, position, 0, R.string.audio_context_menu_notification_sound);

            if (alarmMenuEnabled)
                menu.add(MENU_ITEM_ALARM_SOUND, position, 0, R.string.audio_context_menu_alarm_sound);

            if (shareMenuEnabled)
                menu.add(MENU_ITEM_SHARE, position, 0, R.string.audio_context_menu_share);
        }
    }

    /**
     * Group ids used as context menu actions; onCreateItemContextMenu adds groups 1 to 4 and 6,
     * and onContextItemSelected also handles the remaining ids.
     */
    private static final int MENU_ITEM_RINGTONE = 1;
    private static final int MENU_ITEM_NOTIFICATION_SOUND = 2;
    private static final int MENU_ITEM_ALARM_SOUND = 3;
    private static final int MENU_ITEM_SHARE = 4;
    private static final int MENU_ITEM_STAT = 6;

    private static final int MENU_ITEM_PLAY = 11;
    private static final int MENU_ITEM_DOWNLOAD = 12;
    private static final int MENU_ITEM_CANCEL_DOWNLOAD = 13;
    private static final int MENU_ITEM_PAUSE = 16;
    private static final int MENU_ITEM_STOP = 17;
    private static final int MENU_ITEM_RESTART = 18;
    private static final int MENU_ITEM_DELETE_DOWNLOAD = 19;

    /**
     * Reads the row position from the item id and the action from the group id. A known group
     * whose preconditions fail breaks out of the switch and still returns true, so only index -1
     * and unknown groups reach the superclass.
     */
    @Override
    public boolean onContextItemSelected(MenuItem item) {
        int index = item.getItemId();
        if (index != -1) {
            int group = item.getGroupId();
            switch (group) {
            case MENU_ITEM_PLAY:
                if (playlist != null) {
                    AudioItem streamItem = playlist.getItem(index);
                    if (streamItem != null && streamItem.isCacheable()) {
                        // Live items are not downloaded, but the selection is still consumed by
                        // returning true.
                        if (!streamItem.type.isLive()) {
                            // The play request is wrapped in a PendingIntent and passed along with
                            // the download request, with the autoplay flag set. Each of the two
                            // PendingIntents built here takes a fresh request code from
                            // RequestCodes.next().
                            int requestCode = RequestCodes.next();
                            Playlist currentPlaylist = playlist;
                            String itemTitle = streamItem.title;

                            Intent intent = new Intent("com.bribera.laguindia.populer.audio.action.PLAY", null, Audio433899.this, AudioService.class);
                            intent.putExtra("com.bribera.laguindia.populer.extra.TRACK_INDEX", index);
                            intent.putExtra("com.bribera.laguindia.populer.extra.PLAYER_TYPE", 0);
                            if (currentPlaylist != null)
                                intent.putExtra("com.bribera.laguindia.populer.extra.PLAYLIST_ID", currentPlaylist.id);
                            intent.putExtra("com.bribera.laguindia.populer.extra.PLAYLIST_MANAGER_PREFIX", Audio433899_PlaylistManager.getActionPrefix());
                            if (itemTitle != null && !itemTitle.isEmpty())
                                intent.putExtra("com.bribera.laguindia.populer.extra.TITLE", itemTitle);

                            Intent playlistLoadIntent = Audio433899_PlaylistManager.createLoadIntent(Audio433899.this, "Audio433899_playlist.json");
                            // Attaches a PendingIntent that starts the manager's load of this
                            // playlist's file.
                            intent.putExtra("com.bribera.laguindia.populer.extra.PLAYLIST_LOAD_INTENT", PendingIntent.getService(Audio433899.this, RequestCodes.next(), playlistLoadIntent, 0));

                            PendingIntent pendingIntent = PendingIntent.getService(Audio433899.this, requestCode, intent, 0);

                            if (pendingIntent != null) {
                                // With the cache service bound, the download starts directly;
                                // otherwise the same request, including the autoplay
                                // PendingIntent, is sent as a DOWNLOAD intent that starts the
                                // service.
                                if (cacheService != null) {
                                    cacheService.startDownload(streamItem.uri, false, true, pendingIntent);
                                } else {
                                    Intent autoPlayIntent = new Intent("com.bribera.laguindia.populer.AudioCache.action.DOWNLOAD", null, getApplicationContext(), AudioCacheService.class);
                                    autoPlayIntent.putExtra("com.bribera.laguindia.populer.extra.FROM_URI", streamItem.uri);
                                    autoPlayIntent.putExtra("com.bribera.laguindia.populer.extra.AUTOPLAY", true);
                                    autoPlayIntent.putExtra("com.bribera.laguindia.populer.extra.AUTOPLAY_INTENT", pendingIntent);

                                    startService(autoPlayIntent);
                                }

                                getEventName();
                                getActivityTitleForAnalytics();
                            } else {
                                Toast.makeText(Audio433899.this, R.string.error_unable_to_start_audio_service, Toast.LENGTH_LONG).show();
                            }

                            return (true);
                        }
                        else
                            return (true);
                    }
                }

                break;
            // Same checks as the play action, but the item is only queued for caching, without any
            // playback intent.
            case MENU_ITEM_DOWNLOAD:
                if (playlist != null) {
                    AudioItem streamItem = playlist.getItem(index);
                    if (streamItem != null && streamItem.isCacheable()) {
                        if (!streamItem.type.isLive()) {
                            // Queue item for downloading to cache without playing.
                            if (cacheService != null) {
                                cacheService.download(streamItem.uri);
                            } else {
                                Intent cacheIntent = new Intent("com.bribera.laguindia.populer.AudioCache.action.DOWNLOAD", null, getApplicationContext(), AudioCacheService.class);
                                cacheIntent.putExtra("com.bribera.laguindia.populer.extra.FROM_URI", streamItem.uri);
                                cacheIntent.putExtra("com.bribera.laguindia.populer.extra.AUTOPLAY", false);

                                startService(cacheIntent);
                            }

                            return (true);
                        }
                    }
                }

                break;
            // There is no intent fallback here: without a bound cache service, the action does
            // nothing.
            case MENU_ITEM_CANCEL_DOWNLOAD:
                if (playlist != null && cacheService != null) {
                    AudioItem streamItem = playlist.getItem(index);
                    if (streamItem != null) {
                        cacheService.cancelDownload(streamItem.uri);

                        return (true);
                    }
                }

                break;
            // Both groups play the row's track in the same way as a tap on the row.
            case 14:
            case 15:
                playTrackAt(index);

                getEventName();
                getActivityTitleForAnalytics();

                return (true);
            // Pause applies only when this row is the service's current track in this same
            // playlist; startPosition and autoplay are reset before the pause intent is sent.
            case MENU_ITEM_PAUSE:
                if (audioService != null && playlist != null) {
                    boolean isCurrentItem = (playlist.isSamePlaylist(audioService.getPlaylist()) && playlist.isCurrentIndex(index));

                    if (isCurrentItem) {
                        audioService.startPosition = 0;
                        audioService.setAutoPlay(false);

                        Intent pauseIntent = new Intent(audioService.getPauseAction(), null, Audio433899.this, audioService.getClass());
                        startService(pauseIntent);

                        return (true);
                    }
                }

                break;
            // Deletes the cached file for the row, directly when the cache service is bound and
            // through a DELETE intent otherwise.
            case MENU_ITEM_DELETE_DOWNLOAD:
                if (playlist != null) {
                    AudioItem streamItem = playlist.getItem(index);
                    if (streamItem != null) {
                        if (cacheService != null) {
                            cacheService.deleteCached(streamItem.uri);
                        } else {
                            Intent cacheIntent = new Intent("com.bribera.laguindia.populer.AudioCache.action.DELETE", null, getApplicationContext(), AudioCacheService.class);
                            cacheIntent.putExtra("com.bribera.laguindia.populer.extra.FROM_URI", streamItem.uri);

                            startService(cacheIntent);
                        }

                        return (true);
                    }
                }

                break;
            // For the current track the service seeks to 0 and the row's download progress is
            // reset; for any other row only the progress is reset, and that needs the cache
            // service. The adapter refresh redraws the progress, and without an adapter the
            // handling still ends in the final return true.
            case MENU_ITEM_RESTART:
                if (audioService != null && playlist != null) {
                    boolean restarted = false;
                    boolean isCurrentItem = (playlist.isSamePlaylist(audioService.getPlaylist()) && playlist.isCurrentIndex(index));

                    if (isCurrentItem) {
                        // Reset currently playing item and seek it back to the beginning.
                        audioService.startPosition = 0;
                        audioService.setAutoPlay(false);
                        audioService.seekTo(0);

                        if (cacheService != null)
                            cacheService.setDownloadProgress(playlist.uriAt(index), 0);

                        restarted = true;
                    } else if (cacheService != null) {
                        cacheService.setDownloadProgress(playlist.uriAt(index), 0);
                        restarted = true;
                    }

                    if (restarted) {
                        RecyclerView.Adapter adapter = recyclerView.getAdapter();
                        if (adapter != null) {
                            adapter.notifyDataSetChanged();
                            return (true);
                        }
                    }
                }

                break;
            case MENU_ITEM_STOP:
                if (audioService != null && playlist != null) {
                    boolean isCurrentItem = (playlist.isSamePlaylist(audioService.getPlaylist()) && playlist.isCurrentIndex(index));

                    if (isCurrentItem) {
                        // Reset currently playing item, then stop it.
                        audioService.startPosition = 0;
                        audioService.setAutoPlay(false);

                        Intent stopIntent = new Intent(audioService.getStopAction(), null, Audio433899.this, audioService.getClass());
                        startService(stopIntent);

                        return (true);
                    }
                }

                break;
            // pendingItem is set before showDialog because onPrepareDialog reads it to start the
            // fetch; the progress dialog stays up until showTrackInfo removes it or the user
            // cancels it.
            case MENU_ITEM_STAT:
                if (playlist != null) {
                    AudioItem trackItem = playlist.getItem(index);
                    if (trackItem != null) {
                        trackItem.type.isLive();

                        // Retrieve metadata in a separate thread and then display it in a dialog box.
                        pendingItem = trackItem;
                        showDialog(DIALOG_GETTING_TRACK_INFO);
                    }
                }

                return (true);
            // The sound actions check the write-settings grant first; without it the user is sent
            // to the system screen, and onActivityResult resumes the stored request before the
            // storage permission is checked.
            case MENU_ITEM_RINGTONE:
                if (ringtoneMenuEnabled) {
                    if (canWriteSettings()) {
                        setRingtoneWithPermission(REQUEST_PERMISSION_RINGTONE, index);
                    } else {
                        requestWriteSettingsPermission(REQUEST_PERMISSION_RINGTONE, index);
                    }

                    return (true);
                }

                break;
            case MENU_ITEM_NOTIFICATION_SOUND:
                if (notificationMenuEnabled) {
                    if (canWriteSettings()) {
                        setRingtoneWithPermission(REQUEST_PERMISSION_NOTIFICATION, index);
                    } else {
                        requestWriteSettingsPermission(REQUEST_PERMISSION_NOTIFICATION, index);
                    }

                    return (true);
                }

                break;
            case MENU_ITEM_ALARM_SOUND:
                if (alarmMenuEnabled) {
                    if (canWriteSettings()) {
                        setRingtoneWithPermission(REQUEST_PERMISSION_ALARM, index);
                    } else {
                        requestWriteSettingsPermission(REQUEST_PERMISSION_ALARM, index);
                    }

                    return (true);
                }

                break;
            // The share text comes from buildNowPlayingText; an empty result falls back to a
            // listening_to text naming the app.
            case MENU_ITEM_SHARE:
                if (shareMenuEnabled) {
                    // The user wants to share the selected track.
                    Intent shareIntent = null;

                    if (playlist != null) {
                        AudioItem shareItem = playlist.getItem(index);

                        if (shareItem != null) {
                            String text = buildNowPlayingText(shareItem);

                            if (text.length() == 0)
                                text = getString(R.string.listening_to, AppInfo.getAppName(Audio433899.this, appLabelResId));

                            shareIntent = new Intent(android.content.Intent.ACTION_SEND);
                            shareIntent.setType("text/plain");
                            shareIntent.putExtra(android.content.Intent.EXTRA_TEXT, text);
                        } else {
                            Toast.makeText(Audio433899.this, R.string.error_could_not_get_selected_item, Toast.LENGTH_LONG).show();
                        }
                    } else {
                        Toast.makeText(Audio433899.this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
                    }

                    if (shareIntent != null) {
                        startActivity(shareIntent);
                        return (true);
                    }
                }

                break;
            default:
                return (super.onContextItemSelected(item));
        }
        }

        // Reached only after a break or when the item id is -1; the -1 case goes to the
        // superclass, and every other case counts as handled.
        if (index == -1)
            return (super.onContextItemSelected(item));

        return (true);
    }

    /**
     * The order of steps matters: the controls stub is inflated before the buttons are looked up,
     * the RecyclerView is set up before refreshAdapter can run, and saved state is restored before
     * the playlist source is chosen. If the manager is idle, an expandable playlist is requested
     * from it and any other playlist is built here from resource arrays; if the manager is busy,
     * only the flags are set, and progress is shown when it is expanding.
     */
    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        broadcastManager = LocalBroadcastManager.getInstance(this);

        setToolbarTitle(R.string.Audio433899_activity_title);

        // Inflate the music controls view stub.
        // The root of this stub is a LinearLayout with id music_controls.
        View view = null;
        ViewStub viewStub = (ViewStub) findViewById(R.id.music_controls);
        if (viewStub != null) {
            viewStub.setLayoutResource(R.layout.music_controls);
            // Passing -1, the value of View.NO_ID, lets the inflated root keep its own id from the
            // layout, so later lookups of R.id.music_controls find the LinearLayout.
            viewStub.setInflatedId(-1);
            view = viewStub.inflate();

            // If inflation yields no view, the stub is hidden.
            if (view == null)
                viewStub.setVisibility(View.GONE);
        }

        // Find play button.
        if (playButton == null)
            playButton = (ImageButton) findViewById(R.id.play);
        if (playButton != null)
            playButton.setOnClickListener(this);

        // Find pause button.
        if (pauseButton == null)
            pauseButton = (ImageButton) findViewById(R.id.pause);
        if (pauseButton != null)
            pauseButton.setOnClickListener(this);

        // Find skip to previous track button.
        ImageButton prevButton = (ImageButton) findViewById(R.id.prev);
        if (prevButton != null)
            prevButton.setOnClickListener(this);

        // Find skip to next track button.
        ImageButton nextButton = (ImageButton) findViewById(R.id.next);
        if (nextButton != null)
            nextButton.setOnClickListener(this);

        // Find shuffle button.
        ImageButton shuffleButton = (ImageButton) findViewById(R.id.indicator_shuffle);
        if (shuffleButton != null)
            shuffleButton.setOnClickListener(this);

        // Find repeat button.
        ImageButton repeatButton = (ImageButton) findViewById(R.id.indicator_repeat);
        if (repeatButton != null)
            repeatButton.setOnClickListener(this);

        // The layout must contain R.id.recycler; the view is used without a null check here and in
        // later handlers.
        recyclerView = (RecyclerView) findViewById(R.id.recycler);
        recyclerView.setHasFixedSize(true);

        layoutManager = new LinearLayoutManager(this);
        recyclerView.setLayoutManager(layoutManager);

        if (appLabelResId == -1)
            appLabelResId = AppInfo.getAppNameId(this);

        // True when track info was showing or being fetched before the restart.
        boolean trackInfoPending;

        // A saved pendingItem counts as pending track info just as a visible dialog does, and
        // either one changes the maximum age used for the playlist load below.
        if (savedInstanceState != null) {
            trackInfoPending = savedInstanceState.getBoolean("ShowingTrackInfo");
            showingTrackInfo = trackInfoPending;
            // These keys must match the ones written in onSaveInstanceState.
            lastBadHtml = savedInstanceState.getString("LastBad7Html");
            pendingItem = (AudioItem) savedInstanceState.getParcelable("GettingTrackInfo");
            if (pendingItem != null)
                trackInfoPending = true;

            trackInfoTitle = savedInstanceState.getString("TrackInfoTitle");
            trackInfoAlbum = savedInstanceState.getString("TrackInfoAlbum");
            trackInfoArtist = savedInstanceState.getString("TrackInfoArtist");
            trackInfoYear = savedInstanceState.getString("TrackInfoYear");
            trackInfoShoutcast = savedInstanceState.getString("TrackInfoShoutcast");
            trackInfoDescription = savedInstanceState.getString("TrackInfoDescription");
            trackInfoScrollY = savedInstanceState.getInt("TrackInfoScrollY", 0);

            // The restored status text is pushed back into the title view right away.
            statusText = savedInstanceState.getString("StatusText");
            if (statusText != null)
                setTrackTitle(statusText);

            progressWhenReady = savedInstanceState.getBoolean("StartProgressWhenActionReady");
            needRefresh = savedInstanceState.getBoolean("NeedRefreshAction");
            playlistExpandable = savedInstanceState.getBoolean("PlaylistIsExpandable");
        }
        else {
            trackInfoPending = false;
        }

        Intent startingIntent = getIntent();

        // Extras are read only on a fresh start, so recreating the activity, for example on
        // rotation, does not replay the auto-play request.
        if (startingIntent != null && savedInstanceState == null) {
            autoPlayTrack = startingIntent.getIntExtra("AutoPlayTrack", -1);
            startingIntent.getBooleanExtra("fromNotification", false);
        }

        autoPlayPending = false;

        if (!Audio433899_PlaylistManager.isLoadingOrExpanding(Audio433899.this)) {
            playlistExpandable = Playlist.isExpandable(this, R.array.Audio433899_track_types, R.array.Audio433899_track_files);

            if (playlistExpandable) {
                // Resources are available to expand the playlist.
                needRefresh = true;

                // 86400000 ms is 24 hours, the usual maximum age passed to loadPlaylist; 0 is
                // passed instead while track info was showing or pending.
                long maxAge = (!showingTrackInfo && !trackInfoPending) ? 86400000L : 0L;
                loadPlaylist(maxAge);
            } else {
                // Build playlist from resource arrays.
                Playlist.PlaylistExpander builder = new Playlist.PlaylistExpander(Audio433899.this);
                // expandPlaylist builds with this same name, owner class and the saved modes, so
                // both paths produce the same playlist identity.
                builder.name = "Audio433899/playlist_859450_245788_433899";
                builder = builder.withResources(this, R.array.Audio433899_track_files, R.array.Audio433899_track_titles, R.array.Audio433899_track_descriptions, R.array.Audio433899_track_types);
                builder.source = Playlist.PlaylistSource.AUTOMATIC;
                builder.shuffleMode = getSavedShuffleMode();
                builder.repeatMode = getSavedRepeatMode();
                builder.ownerClassName = getClass().getName();
                playlist = builder.build();

                refreshAdapter();
            }
        } else {
            // On recreation, the flags restored from saved state are kept; only a fresh start
            // recomputes them while the manager is busy.
            if (savedInstanceState == null)
                playlistExpandable = needRefresh = Playlist.isExpandable(this, R.array.Audio433899_track_types, R.array.Audio433899_track_files);
            if (Audio433899_PlaylistManager.isExpanding(this))
                startRefreshProgress();
        }

        // Hardware volume keys control the music stream.
        setVolumeControlStream(AudioManager.STREAM_MUSIC);

        // The ad container is filled again in onDelayedAdLoad.
        AdLoader.load(this, (LinearLayout) findViewById(R.id.contentAdLayout));

        final Display display = ((WindowManager) getSystemService(Context.WINDOW_SERVICE)).getDefaultDisplay();
        if (display != null) {
            displayRotation = display.getRotation();
        }

        // Runs last so the controls it tints are already inflated; -1 asks it to derive the colors
        // from the toolbar theme.
        applyThemeColors(-1);
    }

    @Override
    protected void setContentView() {
        setContentView(R.layout.audio_main);
    }

    @Override
    protected boolean isToolbarEnabled() {
        return true;
    }

    @Override
    protected boolean getHandleCustomWindowColor() {
        return false;
    }

    @Override
    protected boolean isDetailActivity() {
        return false;
    }

    /**
     * Same string as the toolbar title set in onCreate.
     */
    @Override
    protected String getActivityTitleForAnalytics() {
        return getString(R.string.Audio433899_activity_title);
    }

    @Override
    protected String getActivityTypeForAnalytics() {
        return "Audio";
    }

    /**
     * Holds the shuffle and repeat modes under PLAYLIST_MODE and REPEAT_MODE; the scroll position
     * and playback state go to the separate per-activity getPreferences store.
     */
    private SharedPreferences getPrefs() {
        return (getSharedPreferences("com.bribera.laguindia.populer.AudioActivity", MODE_PRIVATE));
    }

    /**
     * The seek bar is looked up again on each call because onStop drops it. When the service holds
     * this playlist, the bar, the times, the title and the play/pause buttons follow the service;
     * otherwise the times reset to "0:00", the title to no_track, blinking stops, and the list is
     * redrawn.
     */
    private void refreshPlayerUi() {
        seekBar = (SeekBar) findViewById(R.id.seekbar);
        if (seekBar != null) {
            if (audioService != null && isServicePlayingThisPlaylist()) {
                seekBar.setEnabled(true);

                if (audioService.isPrepared()) {
                    // Initialize progress bar maximum value.
                    seekBar.setMax(audioService.getDuration());

                    // Update track title if something else is not being displayed already.
                    if (titleView == null || statusText == null || statusText.equals(getString(R.string.no_track))) {
                        // The title is taken from the service only when no other text is set or
                        // the title view has not been looked up yet, so an error message set by a
                        // broadcast stays visible.
                        String trackTitle = audioService.getNowPlayingText();
                        setTrackTitle(trackTitle);
                    }

                    // Update current stream time.
                    int currentPosition = audioService.getPosition();
                    if (currentPosition != -1) {
                        seekBar.setProgress(currentPosition);

                        String time = TimeFormatter.format(currentPosition);
                        setCurrentTimeText(time);
                    } else {
                        seekBar.setProgress(0);
                        setCurrentTimeText("0:00");
                    }

                    // Update total stream time.
                    int totalDuration = audioService.getDuration();
                    if (totalDuration != -1)
                        setTotalTimeText(TimeFormatter.format(totalDuration));
                    else
                        setTotalTimeText("0:00");

                    // If we are currently playing a track, start updating the progress UI.
                    if (audioService.isPlaying())
                        seekBar.postDelayed(progressRunnable, 1000);
                } else {
                    // There is no track in the service, so just initialize progress bar value.
                    seekBar.setProgress(0);
                }

                // Attach seek bar listener to change seek bar value (current stream time).
                seekBar.setOnSeekBarChangeListener(
                        new SeekBar.OnSeekBarChangeListener() {
                            @Override
                            public void onProgressChanged(SeekBar seekBar, int seekTime, boolean fromUser) {
                                // Only drags by the user seek; the service is told to seek only
                                // when it holds this playlist, while the time text follows the
                                // drag in either case.
                                if (fromUser) {
                                    if (audioService != null) {
                                        if (isServicePlayingThisPlaylist())
                                            audioService.seekTo(seekTime);
                                        setCurrentTimeText(TimeFormatter.format(seekTime));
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

                // Set play/pause buttons visible or invisible as appropriate.
                updatePlayPauseButtons(audioService.isPlaying());
            } else {
                seekBar.setEnabled(false);
                seekBar.setProgress(0);

                updatePlayPauseButtons(false);

                setCurrentTimeText("0:00");
                setTotalTimeText("0:00");

                setTrackTitle(getString(R.string.no_track));

                stopBlinking();

                // The current track may be invalid, so update the playlist so it redraws without a checkmark.
                RecyclerView.Adapter adapter = recyclerView.getAdapter();
                if (adapter != null)
                    adapter.notifyDataSetChanged();
            }
        }
    }

    /**
     * Both buttons are looked up on first use and cached; after each call, at most one of play and
     * pause is visible.
     */
    private void updatePlayPauseButtons(boolean playing) {
        // Show the pause button only while the service plays this playlist.
        playing = (playing && isServicePlayingThisPlaylist());

        if (playButton == null)
            playButton = (ImageButton) findViewById(R.id.play);
        if (playButton != null) {
            if (playing)
                playButton.setVisibility(View.GONE);
            else
                playButton.setVisibility(View.VISIBLE);
        }


        if (pauseButton == null)
            pauseButton = (ImageButton) findViewById(R.id.pause);
        if (pauseButton != null) {
            if (playing)
                pauseButton.setVisibility(View.VISIBLE);
            else
                pauseButton.setVisibility(View.GONE);
        }
    }

    /**
     * serviceBinding is set when a bind is requested and serviceBound when it connects. onStop
     * unbinds when either flag is set, so a bind still in progress is also released, and the flags
     * keep onStart and playTrackAt from binding twice.
     */
    private boolean serviceBound = false;
    private boolean serviceBinding = false;

    private AudioService audioService;
    private boolean ringtoneMenuEnabled = true;
    private boolean notificationMenuEnabled = true;
    private boolean alarmMenuEnabled = true;
    private boolean shareMenuEnabled = true;
    private boolean shareActionEnabled = true;


    /**
     * On connect, the UI is refreshed and the two playlists are reconciled. If the service holds a
     * non-empty playlist that is the same playlist, this activity adopts the service's instance so
     * both use one object; if the service has none or an empty one, it receives ours; a different
     * playlist in the service is left alone.
     */
    private ServiceConnection playbackConnection = new ServiceConnection() {
        @Override
        public void onServiceConnected(ComponentName className, IBinder service) {
            // The binder must be a ServiceBinder; the service is taken from its serviceRef.
            audioService = (AudioService) ((ServiceBinder) service).serviceRef.get();
            serviceBound = true;

            refreshPlayerUi();

            // Show the blinking time while the service is paused on this playlist.
            if (audioService != null) {
                if (isServicePlayingThisPlaylist() && audioService.getPlaybackState() == AudioService.PlaybackState.Paused) {
                    if (blinkController != null)
                        blinkController.start();
                }
            }

            if (playlist != null && audioService != null) {
                Playlist servicePlaylist = audioService.getPlaylist();

                if (servicePlaylist != null && servicePlaylist.size() != 0) {
                    if (playlist.isSamePlaylist(servicePlaylist)) {
                        playlist = servicePlaylist;
                        audioService.startPosition = 0;
                        audioService.setAutoPlay(false);

                        // Let adapter know about the change in items.
                        PlaylistAdapter adapter = (PlaylistAdapter) recyclerView.getAdapter();

                        if (adapter != null)
                            adapter.setPlaylist(servicePlaylist);
                    }
                }
                else {
                    audioService.setPlaylist(playlist);
                    audioService.startPosition = 0;
                    audioService.setAutoPlay(false);
                }

                // A launch-requested track takes precedence over autoPlayPending, and either
                // request is consumed here without the service-state check that refreshAdapter
                // applies.
                if (autoPlayTrack >= 0) {
                    playTrackAt(autoPlayTrack);
                    autoPlayTrack = -1;
                    autoPlayPending = false;
                }
                else if (autoPlayPending) {
                    playTrackAt(0);
                    autoPlayPending = false;
                }
            }

            setCurrentPlaylistStatus();
        }

        @Override
        public void onServiceDisconnected(ComponentName className) {
            serviceBound = false;
        }
    };

    /**
     * Sets the cache file and merges this activity's own cache file into it before starting a
     * CacheSyncTask, so the sync works on the merged records; any earlier sync task is cancelled
     * first.
     */
    private ServiceConnection cacheConnection = new ServiceConnection() {
        @Override
        public void onServiceConnected(ComponentName className, IBinder service) {
            cacheService = (AudioCacheService) ((ServiceBinder) service).serviceRef.get();
            cacheBound = true;

            cacheService.setCurrentFile("audio_cache.dat");
            cacheService.mergeCacheFile("Audio433899_cache.dat");

            // Bring the cache states in line with the playlist and the player.
            if (cacheSyncTask != null)
                cacheSyncTask.cancel(true);
            cacheSyncTask = new CacheSyncTask();
            cacheSyncTask.host = Audio433899.this;
            cacheSyncTask.execute();
        }

        @Override
        public void onServiceDisconnected(ComponentName className) {
            cacheBound = false;
            metadataLoader = null;
        }
    };

    /**
     * The indicators follow the saved preferences rather than the playlist objects.
     */
    private void setCurrentPlaylistStatus() {
        // Display current playlist status.
        updateShuffleIndicator(getSavedShuffleMode());
        updateRepeatIndicator(getSavedRepeatMode());
    }

    /**
     * The view is looked up on first use and cached; onStop does not drop this one.
     */
    private void setCurrentTimeText(String value) {
        if (currentTimeView == null)
            currentTimeView = (TextView) findViewById(R.id.time_current);
        if (currentTimeView != null)
            currentTimeView.setText(value);
    }

    private void setTotalTimeText(String value) {
        if (totalTimeView == null)
            totalTimeView = (TextView) findViewById(R.id.time_total);
        if (totalTimeView != null)
            totalTimeView.setText(value);
    }

    /**
     * statusText is updated even when the view cannot be found, so saved state still records the
     * last title.
     */
    private void setTrackTitle(String value) {
        statusText = value;

        if (titleView == null)
            titleView = (TextView) findViewById(R.id.track_title);

        if (titleView != null)
            titleView.setText(value);
    }

    /**
     * Throws IllegalArgumentException for anything other than the ringtone, notification and alarm
     * types.
     */
    private String getSoundTypeName(int soundType) {
        int idResource;

        switch (soundType) {
            case RingtoneManager.TYPE_RINGTONE:
                idResource = R.string.ringtone;
                break;
            case RingtoneManager.TYPE_NOTIFICATION:
                idResource = R.string.notification_sound;
                break;
            case RingtoneManager.TYPE_ALARM:
                idResource = R.string.alarm_sound;
                break;
            default:
                throw new IllegalArgumentException("Invalid type: " + soundType);
        }

        return (getString(idResource));
    }

    /**
     * Before API 23 the write-settings permission is granted at install, so this returns true;
     * from API 23 on, it asks Settings.System.canWrite.
     */
    private boolean canWriteSettings() {
        boolean hasPermission;

        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M)
            hasPermission = Settings.System.canWrite(this);
        else
            hasPermission = true;

        return (hasPermission);
    }

    /**
     * A missing TelephonyManager counts as having phone support; only PHONE_TYPE_NONE reports
     * none.
     */
    private boolean hasTelephony() {
        TelephonyManager telephonyManager = (TelephonyManager) getSystemService(TELEPHONY_SERVICE);
        return (telephonyManager == null || telephonyManager.getPhoneType() != TelephonyManager.PHONE_TYPE_NONE);
    }

    /**
     * Stores the request, then asks the user before opening the system write-settings screen for
     * this package. The result arrives in onActivityResult under REQUEST_CODE_WRITE_SETTINGS,
     * which retries setRingtoneWithPermission with the stored values; declining or cancelling
     * clears them.
     */
    private void requestWriteSettingsPermission(int permissionId, int trackIndex) {
        pendingPermissionRequest = permissionId;
        pendingTrackIndex = trackIndex;
        showConfirmDialog(getString(R.string.write_settings_permission_request),
                new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int choice) {
                        switch (choice) {
                            case DialogInterface.BUTTON_NEGATIVE:
                                pendingPermissionRequest = -1;
                                pendingTrackIndex = -1;
                                break;
                            case DialogInterface.BUTTON_POSITIVE:
                                Intent intent = new Intent(Settings.ACTION_MANAGE_WRITE_SETTINGS);
                                intent.setData(Uri.parse("package:" + "com.bribera.laguindia.populer"));
                                startActivityForResult(intent, REQUEST_CODE_WRITE_SETTINGS);
                                break;
                            default:
                                pendingPermissionRequest = -1;
                                pendingTrackIndex = -1;
                        }
                    }
                },
                new DialogInterface.OnCancelListener() {
                    @Override
                    public void onCancel(DialogInterface dialog) {
                        pendingPermissionRequest = -1;
                        pendingTrackIndex = -1;
                    }
                });
    }

    /**
     * Local broadcasts stay inside this app's process; all three receivers are registered through
     * this manager.
     */
    private LocalBroadcastManager broadcastManager;
    private AudioServiceReceiver audioServiceReceiver;
    /**
     * Every broadcast is ignored unless the service holds this playlist, so playback of another
     * playlist does not change this screen. valueOf throws if the state extra is missing or names
     * no PlaybackState.
     */
    public class AudioServiceReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();

            if (!isServicePlayingThisPlaylist())
                return;

            if ("com.bribera.laguindia.populer.broadcast.STATE_CHANGED".equals(action)) {
                // Update the player UI with the state of the service.
                String stateName = intent.getStringExtra("com.bribera.laguindia.populer.extra.STATE");
                intent.getIntExtra("com.bribera.laguindia.populer.extra.PLAYER_TYPE", 0);
                AudioService.PlaybackState playbackState = AudioService.PlaybackState.valueOf(stateName);

                // Playing refreshes the whole player UI and stops blinking, and Paused starts
                // blinking the time. Preparing shows the new title and the pause button and resets
                // the time. Stopped resets the bar and the time and clears the title unless it
                // already reads no_track.
                switch (playbackState) {
                    case Playing:
                        refreshPlayerUi();
                        updatePlayPauseButtons(true);
                        stopBlinking();
                        break;
                    case Paused:
                        updatePlayPauseButtons(false);

                        if (blinkController != null)
                            blinkController.start();

                        break;
                    case Preparing:
                        if (audioService != null) {
                            String trackTitle = audioService.getNowPlayingText();
                            setTrackTitle(trackTitle);
                        }

                        updatePlayPauseButtons(true);
                        stopBlinking();

                        if (seekBar != null)
                            seekBar.setProgress(0);
                        setCurrentTimeText("0:00");
                        break;
                    case Stopped:
                        if (seekBar == null)
                            seekBar = (SeekBar) findViewById(R.id.seekbar);
                        if (seekBar != null)
                            seekBar.setProgress(0);

                        setCurrentTimeText("0:00");
                        updatePlayPauseButtons(false);
                        stopBlinking();

                        if (statusText != null && (!statusText.equals(getString(R.string.no_track))))
                            setTrackTitle("");
                        break;
                    default:
                        break;
                }

                // The list is redrawn after each state change so the row indicators follow the
                // service.
                RecyclerView.Adapter adapter = recyclerView.getAdapter();
                if (adapter != null)
                    adapter.notifyDataSetChanged();
            }
            else if ("com.bribera.laguindia.populer.broadcast.POSITION_CHANGED".equals(action)) {
                if (seekBar != null) {
                    int position = intent.getIntExtra("com.bribera.laguindia.populer.extra.SEEK_POSITION", 0);

                    seekBar.setProgress(position);
                    setCurrentTimeText(TimeFormatter.format(position));
                }
            }
            else if ("com.bribera.laguindia.populer.broadcast.NOW_PLAYING_TEXT_CHANGED".equals(action)) {
                // Update the status TextView view with the title of the currently playing track.
                String text = intent.getStringExtra("com.bribera.laguindia.populer.extra.NOW_PLAYING_TEXT");
                // An empty text becomes no_track; when the service is stopped and the title is not
                // no_track, the title is cleared instead, which matches how the Stopped state
                // leaves it.
                if (text == null || text.length() == 0)
                    text = getString(R.string.no_track);
                else
                if (audioService != null && audioService.getPlaybackState() == AudioService.PlaybackState.Stopped &&
                        (statusText != null && (!statusText.equals(getString(R.string.no_track)))))
                    text = "";

                setTrackTitle(text);
            }
            else if ("com.bribera.laguindia.populer.broadcast.TRACK_CHANGED".equals(action)) {
            }
            else if ("com.bribera.laguindia.populer.broadcast.ERROR".equals(action)) {
                // Display the error.
                String message = intent.getStringExtra("com.bribera.laguindia.populer.extra.ERROR_MESSAGE");
                // Errors replace the title text; a null message leaves it unchanged.
                if (message != null)
                    setTrackTitle(message);
            }
        }
    }

    public class AudioCacheServiceReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
        }
    }

    /**
     * Acts only once currentTimeView has been looked up; it then stops the controller and makes
     * the view visible, so the time is not left hidden mid-blink.
     */
    private void stopBlinking() {
        if (blinkController != null) {
            if (currentTimeView != null) {
                blinkController.stop();
                currentTimeView.setVisibility(View.VISIBLE);
            }
        }
    }

    private SetRingtoneReceiver ringtoneReceiver;
    /**
     * Registered in onStart for the two SetRingtoneService actions and unregistered in onStop.
     */
    public class SetRingtoneReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();

            if ("com.bribera.laguindia.populer.SetRingtoneService.RINGTONE_SET".equals(action)) {
            }
            else if ("com.bribera.laguindia.populer.SetRingtoneService.ERROR".equals(action)) {
            }
        }
    }

    /**
     * Points the service at newPlaylist, carrying over its current track and playback state. If
     * the service holds a different playlist, the method returns without handing the new one over.
     * When the service has no playlist, it simply receives newPlaylist.
     */
    private void syncServicePlaylist(Playlist newPlaylist) {
        if (audioService != null && newPlaylist != null) {
            Playlist servicePlaylist = audioService.getPlaylist();

            if (servicePlaylist != null) {
                Playlist.prepare();

                // Do not synchronize if the service already uses this playlist object.
                if (!servicePlaylist.equals(playlist)) {
                    // Only synchronize if this is the same playlist as the one that is being played.
                    if (!servicePlaylist.isSamePlaylist(newPlaylist))
                        return;

                    // Reached only when the service holds a different object for the same
                    // playlist. The service's current index is trusted only if the item at that
                    // index matches the service's current item; otherwise the item is searched in
                    // newPlaylist, then its URI. For example, index 3 holding another item, with
                    // the current item found at 5, makes 5 current.
                    int index = servicePlaylist.getCurrentIndex();

                    if (index == -1 || (!AudioItem.areSame(servicePlaylist.getItem(index), audioService.getCurrentItem()))) {
                        AudioItem currentItem = audioService.getCurrentItem();

                        if (currentItem != null) {
                            index = newPlaylist.indexOf(currentItem);
                            if (index == -1)
                                index = newPlaylist.indexOfUri(currentItem.uri);
                        } else {
                            index = -1;
                        }
                    }

                    if (newPlaylist.isValidIndex(index))
                        newPlaylist.setCurrentIndex(index);
                }

                // The playback state is copied whenever the service has a playlist, including when
                // no index search was needed.
                newPlaylist.playbackState = audioService.getPlaybackState();
            }

            audioService.setPlaylist(newPlaylist);
            audioService.startPosition = 0;
        }
    }

    private PlaylistManagerReceiver playlistReceiver;
    /**
     * LOADED and EXPANDED both adopt the manager's current playlist, reapply the saved modes, sync
     * the service and refresh the list. LOADED also writes the playlist back and refreshes the
     * player UI, while EXPANDED ends the refresh progress. ERROR ends the progress only for a
     * failed expansion.
     */
    public class PlaylistManagerReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();

            if ("com.bribera.laguindia.populer.Audio433899.PlaylistManager.broadcast.PLAYLIST_LOADED".equals(action)) {
                // Computed before playlist is replaced: true when the service exists and holds
                // either no playlist or the same playlist as the old local one; only then is the
                // service handed the new object below.
                boolean gotServicePlaylist = !(audioService == null || (audioService.getPlaylist() != null && !audioService.getPlaylist().isSamePlaylist(playlist)));

                Playlist.RepeatMode newRepeatMode = getSavedRepeatMode();
                Playlist.ShuffleMode newShuffleMode = getSavedShuffleMode();
                Playlist newPlaylist = Audio433899_PlaylistManager.getCurrentPlaylist();

                if (newPlaylist != null) {
                    playlist = newPlaylist;
                    playlist.repeatMode = newRepeatMode;
                    playlist.shuffleMode = newShuffleMode;

                    syncServicePlaylist(playlist);

                    refreshAdapter();

                    setCurrentPlaylistStatus();

                    // Write changed playlist out to file.
                    savePlaylist();

                    if (gotServicePlaylist) {
                        audioService.setPlaylist(playlist);
                        audioService.startPosition = 0;
                    }

                    // Update the displayed text info.
                    refreshPlayerUi();

                    // Show the blinking time while the service is paused on this playlist.
                    if (audioService != null) {
                        if (isServicePlayingThisPlaylist() && audioService.getPlaybackState() == AudioService.PlaybackState.Paused) {
                            if (blinkController != null)
                                blinkController.start();
                        }
                    }
                }
            }
            else if ("com.bribera.laguindia.populer.Audio433899.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED".equals(action)) {
                // Expand the playlist if a playlist was not found.
                expandPlaylist();
            }
            else if ("com.bribera.laguindia.populer.Audio433899.PlaylistManager.broadcast.PLAYLIST_EXPANDED".equals(action)) {
                boolean gotServicePlaylist = !(audioService == null || (audioService.getPlaylist() != null && !audioService.getPlaylist().isSamePlaylist(playlist)));

                Playlist.RepeatMode newRepeatMode = getSavedRepeatMode();
                Playlist.ShuffleMode newShuffleMode = getSavedShuffleMode();
                Playlist newPlaylist = Audio433899_PlaylistManager.getCurrentPlaylist();

                if (newPlaylist != null) {
                    playlist = newPlaylist;
                    playlist.repeatMode = newRepeatMode;
                    playlist.shuffleMode = newShuffleMode;

                    syncServicePlaylist(playlist);

                    refreshAdapter();

                    setCurrentPlaylistStatus();

                    if (gotServicePlaylist) {
                        audioService.setPlaylist(playlist);
                        audioService.startPosition = 0;
                    }
                }

                stopRefreshProgress();
            }
            else if ("com.bribera.laguindia.populer.Audio433899.PlaylistManager.broadcast.PLAYLIST_SAVED".equals(action)) {
            }
            else if ("com.bribera.laguindia.populer.Audio433899.PlaylistManager.broadcast.ERROR".equals(action)) {
                // valueOf throws for a status name that PlaylistStatus does not define.
                String statusName = intent.getStringExtra("com.bribera.laguindia.populer.PlaylistManager.extra.STATUS");

                if (statusName != null) {
                    PlaylistStatus status = PlaylistStatus.valueOf(statusName);

                    switch (status) {
                        case ERROR_SAVING:
                        case ERROR_LOADING:
                            break;
                        case ERROR_EXPANDING:
                            stopRefreshProgress();
                            break;
                        default:
                            break;
                    }
                }
            }
        }
    }

    /**
     * Publishes a playlist holding only a name, source and modes, then asks the manager to expand
     * the resource arrays and save the result to the playlist file. The refresh progress stays on
     * until a PLAYLIST_EXPANDED or ERROR_EXPANDING broadcast arrives.
     */
    private void expandPlaylist() {
        final int resourcePlaytypes = R.array.Audio433899_track_types;
        final int resourceFiles = R.array.Audio433899_track_files;
        final int resourceTitles = R.array.Audio433899_track_titles;
        final int resourceDescriptions = R.array.Audio433899_track_descriptions;
        final String filename = "Audio433899_playlist.json";

        Intent builderIntent = new Intent("com.bribera.laguindia.populer.Audio433899.PlaylistManager.action.EXPAND", null, getApplicationContext(), Audio433899_PlaylistManager.class);

        // Set the pending playlist so it can be shared with other components immediately.
        Playlist.PlaylistExpander builder = new Playlist.PlaylistExpander(Audio433899.this);
        builder.name = "Audio433899/playlist_859450_245788_433899";
        builder.source = Playlist.PlaylistSource.AUTOMATIC;
        builder.shuffleMode = getSavedShuffleMode();
        builder.repeatMode = getSavedRepeatMode();
        builder.ownerClassName = getClass().getName();

        Audio433899_PlaylistManager.setCurrentPlaylist(builder.build());

        builderIntent.putExtra("com.bribera.laguindia.populer.PlaylistManager.extra.FILES_RES_ID", resourceFiles);
        builderIntent.putExtra("com.bribera.laguindia.populer.PlaylistManager.extra.TITLES_RES_ID", resourceTitles);
        builderIntent.putExtra("com.bribera.laguindia.populer.PlaylistManager.extra.DESCRIPTIONS_RES_ID", resourceDescriptions);
        builderIntent.putExtra("com.bribera.laguindia.populer.PlaylistManager.extra.TRACK_TYPES_RES_ID", resourcePlaytypes);
        builderIntent.putExtra("com.bribera.laguindia.populer.PlaylistManager.extra.FILENAME", filename);
        builderIntent.putExtra("com.bribera.laguindia.populer.PlaylistManager.extra.SAVE_AFTER_EXPANDING", true);

        startService(builderIntent);

        // Start playlist-building progress.
        startRefreshProgress();
    }

    /**
     * Runs on a background thread and reads the host's fields directly, so host must be set before
     * execute. Each item's cache record is reconciled with the files on disk and, when a service
     * exists, with its playback. The result says whether anything changed, and onPostExecute
     * redraws the list only then and only if the task was not cancelled; cancellation is checked
     * between items.
     */
    final class CacheSyncTask extends AsyncTask {
        Audio433899 host;

        @Override
        protected final Object doInBackground(Object[] params) {
            Playlist playlist = host.playlist;
            boolean changed = false;

            if (playlist != null && host.cacheService != null) {
                int count;

                boolean isCachingAllowed = CachePolicy.isCachingAllowed();
                boolean autoQueued = CachePolicy.isDownloadingAllowed();

                // If playback exists, update item states accordingly.
                if (host.audioService != null) {
                    boolean isActivePlaylist = playlist.isSamePlaylist(host.audioService.getPlaylist());
                    // When the service plays another playlist, items are matched against
                    // AudioItem.empty() instead of the service's current item.
                    AudioItem currentItem = (isActivePlaylist) ? host.audioService.getCurrentItem() : AudioItem.empty();

                    count = playlist.size();

                    for (int i = 0; i < count && !isCancelled(); i++) {
                        AudioItem item = playlist.getItem(i);

                        if (item != null) {
                            String url = item.uri;
                            boolean isCurrentItem = item.matches(currentItem);

                            if (host.cacheService.isTracked(url)) {
                                CacheItem cacheItem = host.cacheService.getCacheItem(url);

                                // A saved record stays saved only if caching is allowed and its
                                // file exists. A DOWNLOADED record becomes saved when the file
                                // exists and goes back to NONE otherwise, and both of those
                                // updates count as a change.
                                if (cacheItem.saved) {
                                    // Verify that there is an existing file if caching has been enabled.
                                    if (!isCachingAllowed || host.cacheService == null || cacheItem.fileName == null || cacheItem.fileName.length() <= 0 || (!(new File(host.cacheService.getFilePath(cacheItem.fileName))).exists())) {
                                        host.cacheService.setItemSaved(url, false);
                                        changed = true;
                                    }
                                }
                                else if (cacheItem.state == CacheItem.CacheState.DOWNLOADED) {
                                    // Verify that there is an existing file if caching has been enabled.
                                    if (isCachingAllowed && host.cacheService != null && cacheItem.fileName != null && cacheItem.fileName.length() > 0 && (new File(host.cacheService.getFilePath(cacheItem.fileName))).exists()) {
                                        // If the file exists, restore its saved state.
                                        host.cacheService.setItemSaved(url, true);
                                    }
                                    else {
                                        // If the file doesn't exist, reset the state.
                                        host.cacheService.setItemState(url, CacheItem.CacheState.NONE);
                                    }

                                    changed = true;
                                }

                                CacheItem.CacheState state = cacheItem.state;
                                // QUEUED records are retried only when downloading is allowed and
                                // the item is cacheable and not live; PLAYING or STREAMING records
                                // that are not this playlist's current item become STOPPED.
                                if (autoQueued && state == CacheItem.CacheState.QUEUED) {
                                    if (item.isCacheable() && !item.type.isLive()) {
                                        // Retry queued item.
                                        host.cacheService.download(item.uri);
                                    }
                                }
                                else if (state == CacheItem.CacheState.PLAYING || state == CacheItem.CacheState.STREAMING) {
                                    if (!isActivePlaylist || !isCurrentItem) {
                                        host.cacheService.setItemState(url, CacheItem.CacheState.STOPPED);
                                        changed = true;
                                    }
                                }
                            }

                            // The current item's record follows the service: streaming playback
                            // gives STREAMING, other playback PLAYING, and pause PAUSED; any other
                            // service state leaves the record as it is.
                            if (isActivePlaylist && isCurrentItem) {
                                AudioCacheService cacheService;
                                CacheItem.CacheState state;

                                if (host.audioService.isPlaying()) {
                                    if (host.audioService.isStreaming()) {
                                        cacheService = host.cacheService;
                                        state = CacheItem.CacheState.STREAMING;
                                    }
                                    else {
                                        cacheService = host.cacheService;
                                        state = CacheItem.CacheState.PLAYING;
                                    }
                                }
                                else if (host.audioService.isPaused()) {
                                    cacheService = host.cacheService;
                                    state = CacheItem.CacheState.PAUSED;
                                }
                                else {
                                    continue;
                                }

                                cacheService.setItemState(url, state);
                                changed = true;
                            }
                        }
                    }
                }
                else {
                    // There is no playback, so just make sure saved items exist.
                    count = playlist.size();

                    // Without a service, only saved and DOWNLOADED records are checked against
                    // their files; records that still match are skipped and do not count as a
                    // change.
                    for (int i = 0; i < count && !isCancelled(); i++) {
                        AudioItem item = playlist.getItem(i);

                        if (item != null) {
                            String url = item.uri;

                            if (host.cacheService.isTracked(url)) {
                                CacheItem cacheItem = host.cacheService.getCacheItem(url);

                                if (cacheItem.saved) {
                                    // Verify that there is an existing file if caching has been enabled.
                                    if (isCachingAllowed && host.cacheService != null && cacheItem.fileName != null && cacheItem.fileName.length() > 0 && (new File(host.cacheService.getFilePath(cacheItem.fileName))).exists()) {
                                        continue;
                                    }
                                    else {
                                        // If the file doesn't exist, reset the state.
                                        host.cacheService.setItemSaved(url, false);
                                    }
                                }
                                else if (cacheItem.state == CacheItem.CacheState.DOWNLOADED) {
                                    // Verify that there is an existing file if caching has been enabled.
                                    if (isCachingAllowed && host.cacheService != null && cacheItem.fileName != null && cacheItem.fileName.length() > 0 && (new File(host.cacheService.getFilePath(cacheItem.fileName))).exists()) {
                                        // If the file exists, restore its saved state.
                                        host.cacheService.setItemSaved(url, true);
                                    }
                                    else {
                                        // If the file doesn't exist, reset the state.
                                        host.cacheService.setItemState(url, CacheItem.CacheState.NONE);
                                    }
                                }
                                else {
                                    continue;
                                }

                                changed = true;
                            }
                        }
                    }
                }
            }
            else if (playlist != null) {
                AudioCacheService cacheService = host.cacheService;
            }

            // The Boolean is unboxed in onPostExecute.
            return (new Boolean(changed));
        }

        @Override
        protected final void onPostExecute(Object result) {
            Boolean changed = (Boolean) result;

            // onPostExecute runs on the main thread, so the adapter can be notified here.
            if (!isCancelled() && changed) {
                if (host.recyclerView != null) {
                    RecyclerView.Adapter adapter = host.recyclerView.getAdapter();

                    if (adapter != null)
                        adapter.notifyDataSetChanged();
                }
            }
        }

        @Override
        protected final void onCancelled() {
        }
    }

    /**
     * The playlist is published as the manager's current one before the save starts, because the
     * intent carries only the file name.
     */
    private void savePlaylist() {
        Intent saveIntent = new Intent("com.bribera.laguindia.populer.Audio433899.PlaylistManager.action.SAVE", null, this, Audio433899_PlaylistManager.class);
        saveIntent.putExtra("com.bribera.laguindia.populer.PlaylistManager.extra.FILENAME", "Audio433899_playlist.json");

        Audio433899_PlaylistManager.setCurrentPlaylist(playlist);

        startService(saveIntent);
    }

    /**
     * Creates the adapter on first use and afterwards only swaps its playlist, then scrolls to the
     * position that savePlaybackState stored under "listIndex", or 0 if none is stored. Pending
     * auto-play is cleared after one attempt, so it is not repeated.
     */
    private void refreshAdapter() {
        if (recyclerView == null)
            return;

        if (recyclerView.getAdapter() == null) {
            recyclerView.setAdapter(new PlaylistAdapter(this, this, this, playlist,R.layout.audio_list_row_audio433899));
        }
        else {
            PlaylistAdapter adapter = (PlaylistAdapter) recyclerView.getAdapter();
            if (adapter != null) {
                adapter.setPlaylist(playlist);
            }
        }

        SharedPreferences preferences = getPreferences(MODE_PRIVATE);
        if (preferences != null) {
            int position = preferences.getInt("listIndex", 0);

            // Scroll the RecyclerView back to the saved position.
            if (layoutManager != null) {
                layoutManager.scrollToPosition(position);
            }
        }

        if (playlist != null && audioService != null) {
            if (autoPlayTrack >= 0) {
                boolean isActivePlaylist = playlist.isSamePlaylist(audioService.getPlaylist());
                // Auto-play starts only when the service is stopped or is paused on another
                // playlist. The request is consumed either way.
                if (audioService.isStopped() || (audioService.isPaused() && !isActivePlaylist)) {
                    playTrackAt(autoPlayTrack);
                }
                autoPlayTrack = -1;
                autoPlayPending = false;
            }
            else if (autoPlayPending) {
                boolean isActivePlaylist = playlist.isSamePlaylist(audioService.getPlaylist());

                if (audioService.isStopped() || (audioService.isPaused() && !isActivePlaylist)) {
                    playTrackAt(0);
                }

                autoPlayPending = false;
            }
        }
    }

    /**
     * The playlist index is set before the item is read from the adapter, and nothing plays
     * without an adapter item and a connected service. The service gets the playlist and a play
     * intent with the index, and if it is not bound yet, the same intent is used to bind.
     * titleView is dropped so the next title update looks it up again.
     */
    private void playTrackAt(int position) {
        if (playlist != null)
            playlist.setCurrentIndex(position);

        PlaylistAdapter adapter = (PlaylistAdapter) recyclerView.getAdapter();
        AudioItem item = (adapter != null) ? (AudioItem) adapter.getItem(position) : null;

        if (item != null && audioService != null) {
            audioService.setPlaylist(playlist);
            audioService.startPosition = 0;
            audioService.setAutoPlay(false);

            Intent intent = new Intent(audioService.getPlayAction(), null, Audio433899.this, audioService.getClass());
            intent.putExtra("com.bribera.laguindia.populer.extra.TRACK_INDEX", position);

            startService(intent);

            titleView = null;

            if (!serviceBound) {
                serviceBinding = true;
                bindService(intent, playbackConnection, Context.BIND_AUTO_CREATE);
            }
            else
                refreshPlayerUi();
        }
    }

    /**
     * The stored name is converted with valueOf and defaults to OFF when nothing is stored;
     * valueOf throws for an unknown stored name. The playlist, then the service, then OFF are
     * consulted only when the preferences object is null.
     */
    private Playlist.RepeatMode getSavedRepeatMode() {
        SharedPreferences preferences = getPrefs();
        Playlist.RepeatMode savedRepeatMode = (preferences != null) ?  Playlist.RepeatMode.valueOf(preferences.getString("REPEAT_MODE", Playlist.RepeatMode.OFF.name())) : null;

        if (savedRepeatMode == null) {
            if (playlist != null)
                savedRepeatMode = playlist.repeatMode;
            else
            if (audioService != null)
                savedRepeatMode = audioService.getRepeatMode();
            else
                savedRepeatMode = Playlist.RepeatMode.OFF;
        }

        return (savedRepeatMode);
    }

    /**
     * Same pattern as getSavedRepeatMode, with PLAYLIST_MODE as the key and SEQUENTIAL as the
     * default.
     */
    private Playlist.ShuffleMode getSavedShuffleMode() {
        SharedPreferences preferences = getPrefs();
        Playlist.ShuffleMode savedShuffleMode = (preferences != null) ?  Playlist.ShuffleMode.valueOf(preferences.getString("PLAYLIST_MODE", Playlist.ShuffleMode.SEQUENTIAL.name())) : null;

        if (savedShuffleMode == null) {
            if (playlist != null)
                savedShuffleMode = playlist.shuffleMode;
            else
            if (audioService != null)
                savedShuffleMode = audioService.getShuffleMode();
            else
                savedShuffleMode = Playlist.ShuffleMode.SEQUENTIAL;
        }

        return (savedShuffleMode);
    }

    /**
     * Stores the first fully visible row (0 when no row is fully visible), plus the playlist's
     * playback state and current index, in this activity's own preferences. It runs from onPause
     * and before a manual refresh, and refreshAdapter reads "listIndex" back.
     */
    private void savePlaybackState() {
        if (layoutManager != null) {
            int itemPosition = layoutManager.findFirstCompletelyVisibleItemPosition();
            if (itemPosition == RecyclerView.NO_POSITION)
                itemPosition = 0;

            SharedPreferences preferences = getPreferences(MODE_PRIVATE);
            if (preferences != null) {
                SharedPreferences.Editor editor = preferences.edit();

                if (editor != null) {
                    editor.putInt("listIndex", itemPosition);

                    // Save the state of the playlist.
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
     * Checks only that the service holds this same playlist, not that audio is playing; a paused
     * or stopped service on this playlist still returns true.
     */
    private boolean isServicePlayingThisPlaylist() {
        return audioService != null && playlist != null && playlist.isSamePlaylist(audioService.getPlaylist());
    }


    /**
     * Collapsing the action view hides the progress, and clearing progressWhenReady also drops a
     * request that is waiting for the menu.
     */
    private void stopRefreshProgress() {
        if (refreshMenuItem != null) {
            MenuItemCompat.collapseActionView(refreshMenuItem);
        }

        progressWhenReady = false;
    }

    private void startRefreshProgress() {
        // The refresh MenuItem may not exist yet; in that case, remember to show
        // the progress once the options menu is created.
        if (refreshMenuItem != null) {
            MenuItemCompat.expandActionView(refreshMenuItem);
            progressWhenReady = false;
        }
        else {
            progressWhenReady = true;
        }
    }

    /**
     * Fills the ad container again when the delayed ad load fires.
     */
    @Override
    public void onDelayedAdLoad() {
        super.onDelayedAdLoad();

        AdLoader.load(this, (LinearLayout) findViewById(R.id.contentAdLayout));
    }

    /**
     * Delegates to the shared checker with the "material" key.
     */
    @Override
    protected boolean isParentReachable() {
        return sParentChecker.isReachable(this, "material");
    }

    @Override
    public String[] getParentClassNamesArray() {
        return getResources().getStringArray(R.array.activity_000_classes);
    }

    /**
     * Both services are bound here and unbound in onStop. The playback bind is skipped while a
     * bind is already done or in progress. cacheBound stores the return value of bindService, so
     * it becomes true as soon as the bind request is accepted, before cacheConnection runs. Each
     * receiver is registered only when it is not already present.
     */
    @Override
    protected void onStart() {
        super.onStart();

        // Determine player type based on saved user option.
        playerType = PodcastPreferences.getPlayerType(this);

        // Bind the playback service so this Activity may interact with it.
        if (!serviceBound && !serviceBinding) {
            serviceBinding = true;

            Intent intent = new Intent("com.bribera.laguindia.populer.audio.action.START", null, this, AudioService.class);
            intent.putExtra("com.bribera.laguindia.populer.extra.PLAYER_TYPE", 0);

            bindService(intent, playbackConnection, Context.BIND_AUTO_CREATE);
        }

        // Bind the cache service as well.
        if (!cacheBound)
            cacheBound = bindService(new Intent("com.bribera.laguindia.populer.AudioCache.action.START", null, this, AudioCacheService.class), cacheConnection, Context.BIND_AUTO_CREATE);

        // Attach receiver for broadcasts from the Audio Service.
        if (audioServiceReceiver == null) {
            IntentFilter intentFilter = new IntentFilter("com.bribera.laguindia.populer.broadcast.STATE_CHANGED");
            intentFilter.addAction("com.bribera.laguindia.populer.broadcast.NOW_PLAYING_TEXT_CHANGED");
            intentFilter.addAction("com.bribera.laguindia.populer.broadcast.POSITION_CHANGED");
            intentFilter.addAction("com.bribera.laguindia.populer.broadcast.TRACK_CHANGED");
            intentFilter.addAction("com.bribera.laguindia.populer.broadcast.ERROR");
            intentFilter.addCategory(Intent.CATEGORY_DEFAULT);
            audioServiceReceiver = new AudioServiceReceiver();

            if (audioServiceReceiver != null)
                broadcastManager.registerReceiver(audioServiceReceiver, intentFilter);
        }

        if (ringtoneReceiver == null) {
            IntentFilter intentFilter = new IntentFilter("com.bribera.laguindia.populer.SetRingtoneService.RINGTONE_SET");
            intentFilter.addAction("com.bribera.laguindia.populer.SetRingtoneService.ERROR");
            intentFilter.addCategory(Intent.CATEGORY_DEFAULT);
            ringtoneReceiver = new SetRingtoneReceiver();

            if (ringtoneReceiver != null)
                broadcastManager.registerReceiver(ringtoneReceiver, intentFilter);
        }

        if (playlistReceiver == null) {
            IntentFilter intentFilter = new IntentFilter("com.bribera.laguindia.populer.Audio433899.PlaylistManager.broadcast.PLAYLIST_LOADED");
            intentFilter.addAction("com.bribera.laguindia.populer.Audio433899.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED");
            intentFilter.addAction("com.bribera.laguindia.populer.Audio433899.PlaylistManager.broadcast.PLAYLIST_SAVED");
            intentFilter.addAction("com.bribera.laguindia.populer.Audio433899.PlaylistManager.broadcast.PLAYLIST_EXPANDED");
            intentFilter.addAction("com.bribera.laguindia.populer.Audio433899.PlaylistManager.broadcast.ERROR");
            intentFilter.addCategory(Intent.CATEGORY_DEFAULT);
            playlistReceiver = new PlaylistManagerReceiver();

            if (playlistReceiver != null)
                broadcastManager.registerReceiver(playlistReceiver, intentFilter);
        }

        // The UI is refreshed with whatever service reference is held now; the connection callback
        // refreshes it again once the service connects.
        refreshPlayerUi();
    }

    /**
     * The playlist is saved before the services are unbound, and only while the manager is not
     * already saving or expanding. The sync task is cancelled, both services are unbound, all
     * receivers are unregistered and the cached views are dropped, so onStart can repeat each
     * step.
     */
    @Override
    protected void onStop() {
        super.onStop();

        if (playlistExpandable && (!Audio433899_PlaylistManager.isSavingOrExpanding(Audio433899.this))) {
            savePlaylist();
        }

        if (cacheSyncTask != null) {
            cacheSyncTask.cancel(true);
            cacheSyncTask = null;
        }

        if (serviceBound || serviceBinding) {
            unbindService(playbackConnection);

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

        if (ringtoneReceiver != null) {
            broadcastManager.unregisterReceiver(ringtoneReceiver);
            ringtoneReceiver = null;
        }

        if (playlistReceiver != null) {
            broadcastManager.unregisterReceiver(playlistReceiver);
            playlistReceiver = null;
        }

        // Drop cached views; they are looked up again when needed.
        titleView = null;
        seekBar = null;

        stopRefreshProgress();
    }

    /**
     * Each time the menu is shown, the submenu entries that match the saved modes are checked;
     * ONE_TRACK and ALL_TRACKS map to their own entries, and any other repeat mode maps to repeat
     * off.
     */
    @Override
    public boolean onPrepareOptionsMenu(Menu menu) {
        MenuItem shuffleItem = menu.findItem(R.id.shuffle_mode);
        if (shuffleItem != null) {
            SubMenu shuffleMenu = shuffleItem.getSubMenu();

            if (shuffleMenu != null) {
                MenuItem subItem = shuffleMenu.findItem(getSavedShuffleMode() == Playlist.ShuffleMode.SEQUENTIAL ? R.id.shuffle_mode_off : R.id.shuffle_mode_on);
                if (subItem != null)
                    subItem.setChecked(true);
            }
        }

        MenuItem repeatItem = menu.findItem(R.id.repeat_mode);
        if (repeatItem != null) {
            SubMenu repeatMenu = repeatItem.getSubMenu();

            if (repeatMenu != null) {
                Playlist.RepeatMode savedRepeatMode = getSavedRepeatMode();
                int itemId = R.id.repeat_mode_off;

                switch (savedRepeatMode) {
                    case ONE_TRACK:
                        itemId = R.id.repeat_mode_single;
                        break;
                    case ALL_TRACKS:
                        itemId = R.id.repeat_mode_all;
                        break;
                    default:
                        break;
                }

                MenuItem subItem = repeatMenu.findItem(itemId);
                if (subItem != null)
                    subItem.setChecked(true);
            }
        }

        return (super.onPrepareOptionsMenu(menu));
    }

    /**
     * The share item is kept as an always-visible action when sharing is enabled and removed
     * otherwise. The refresh item exists only when needRefresh is set, and a progress request made
     * before the menu existed is replayed here.
     */
    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        MenuInflater inflater = getMenuInflater();
        inflater.inflate(R.menu.audio_list_options_menu, menu);

        if (shareActionEnabled) {
            MenuItem shareMenuItem = menu.findItem(R.id.share);

            if (shareMenuItem != null) {
                shareMenuItem.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);

                if (shareMenuItem != null) {
                    shareMenuItem.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);
                    shareMenuItem.setIcon(R.drawable.ic_share_black_24dp);
                }
            }
        }
        else {
            menu.removeItem(R.id.share);
        }

        if (needRefresh) {
            refreshMenuItem = menu.findItem(R.id.refresh);

            // Set whether progress should already be showing.
            if (progressWhenReady)
                startRefreshProgress();
        }
        else {
            refreshMenuItem = null;
            menu.removeItem(R.id.refresh);
        }

        return super.onCreateOptionsMenu(inflater, menu, false);
    }

    /**
     * The shuffle items leave handled false, so the superclass also receives them after the mode
     * changes. The repeat items count as handled only when a playlist exists, and unknown items go
     * to the superclass.
     */
    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        boolean handled = false;

        switch (item.getItemId()) {
            case R.id.shuffle_mode_off:
                setShuffleMode(Playlist.ShuffleMode.SEQUENTIAL, null);
                handled = false;
                break;
            case R.id.shuffle_mode_on:
                setShuffleMode(Playlist.ShuffleMode.SHUFFLE, null);
                handled = false;
                break;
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
            // The scroll position and playback state are saved before the playlist is expanded
            // again.
            case R.id.refresh:
                savePlaybackState();
                expandPlaylist();

                getEventName();
                getActivityTitleForAnalytics();

                handled = true;
                break;
            case R.id.stop:
                if (audioService != null) {
                    Intent stopIntent = new Intent(audioService.getStopAction(), null, Audio433899.this, audioService.getClass());
                    startService(stopIntent);
                }

                handled = true;

                break;
            case R.id.goto_current_track:
                // Scrolls to the playing track; without one, says so.
                if (isServicePlayingThisPlaylist() && !audioService.isStopped() && playlist.getCurrentIndex() != -1)
                    layoutManager.scrollToPositionWithOffset(playlist.getCurrentIndex(), 0);
                else
                    Toast.makeText(Audio433899.this, R.string.no_current_track, Toast.LENGTH_LONG).show();

                handled = true;

                break;

            case R.id.share: {
                // The user has clicked the action bar share icon.
                String text = "";

                // With a prepared service, the text is the service's now-playing text unless it
                // reads no_track, plus the item URI for web links; otherwise it is built from the
                // playlist's current item. An empty result falls back to the app name.
                if (audioService != null && audioService.isPrepared()) {
                    String title = audioService.getNowPlayingText();

                    if (title != null && title.length() > 0 && (!title.equals(getString(R.string.no_track))))
                        text = getString(R.string.listening_to, title);

                    AudioItem currentItem = audioService.getCurrentItem();

                    if (currentItem != null && currentItem.isWebLink())
                        text = (text.length() > 0) ? text + " " + currentItem.uri : text + currentItem.uri;
                } else {
                    if (playlist != null && playlist.getCurrentIndex() != -1)
                        text = buildNowPlayingText(playlist.getCurrentItem());
                }

                if (text.length() == 0)
                    text = getString(R.string.listening_to, AppInfo.getAppName(Audio433899.this, appLabelResId));

                Intent shareIntent = new Intent(android.content.Intent.ACTION_SEND);
                shareIntent.setType("text/plain");
                shareIntent.putExtra(android.content.Intent.EXTRA_TEXT, text);

                startActivity(shareIntent);

                handled = true;
                break;
            }
            default:
                handled = false;
                break;
        }

        if (!handled) {
            if (!(super.onOptionsItemSelected(item)))
                return (false);
        }

        return (true);
    }

    /**
     * Marks that the instance is being retained across a configuration change; onPause resets the
     * flag.
     */
    @Override
    public Object onRetainCustomNonConfigurationInstance() {
        retainedInstance = true;
        return super.onRetainCustomNonConfigurationInstance();
    }

    /**
     * The track info dialog clears showingTrackInfo on OK and on cancel, so saved state stops
     * reporting it as showing. Cancelling the progress dialog cancels the running fetch, clears
     * pendingItem and removes the dialog, so the next showDialog builds it again.
     */
    @Override
    protected Dialog onCreateDialog(int id) {
        switch (id) {
            case DIALOG_TRACK_INFO:
                LayoutInflater factory = LayoutInflater.from(this);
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
                        })
                        .create();
            case DIALOG_GETTING_TRACK_INFO:
                ProgressDialog progressDialog = new ProgressDialog(this);
                progressDialog.setMessage(getString(R.string.getting_track_info));
                progressDialog.setIndeterminate(true);
                progressDialog.setOnCancelListener(new DialogInterface.OnCancelListener() {
                    @Override
                    public void onCancel(DialogInterface dialog) {
                        if (currentTask != null) {
                            currentTask.cancel(true);
                            currentTask = null;
                            pendingItem = null;
                            removeDialog(DIALOG_GETTING_TRACK_INFO);
                        }
                    }
                });

                return progressDialog;
            default:
                return super.onCreateDialog(id);
        }
    }

    /**
     * Runs before every showing of a managed dialog. For the info dialog, each section's heading,
     * divider line and text are hidden when its value is empty. For the progress dialog, this is
     * where the fetch for pendingItem starts.
     */
    @Override
    protected void onPrepareDialog(int id, Dialog dialog) {
        super.onPrepareDialog(id, dialog);
        switch (id) {
            case DIALOG_TRACK_INFO:
                if (showingTrackInfo && trackInfoView != null) {
                    TextView trackTitleView = (TextView) trackInfoView.findViewById(R.id.title_text);
                    if (trackTitleView != null) {
                        trackTitleView.setText((trackInfoTitle != null && trackInfoTitle.length() > 0) ? trackInfoTitle : getString(R.string.track_has_no_title));
                    }

                    View artistHeadingView = trackInfoView.findViewById(R.id.artist_heading);
                    View artstLineView = trackInfoView.findViewById(R.id.artist_line);
                    TextView artistTextView = (TextView) trackInfoView.findViewById(R.id.artist_text);

                    if (trackInfoArtist != null && trackInfoArtist.length() > 0) {
                        if (artistHeadingView != null)
                            artistHeadingView.setVisibility(View.VISIBLE);
                        if (artstLineView != null)
                            artstLineView.setVisibility(View.VISIBLE);
                        if (artistTextView != null) {
                            artistTextView.setText(trackInfoArtist);
                            artistTextView.setVisibility(View.VISIBLE);
                        }
                    } else {
                        if (artistHeadingView != null)
                            artistHeadingView.setVisibility(View.GONE);
                        if (artstLineView != null)
                            artstLineView.setVisibility(View.GONE);
                        if (artistTextView != null)
                            artistTextView.setVisibility(View.GONE);
                    }

                    View albumHeadingView = trackInfoView.findViewById(R.id.album_heading);
                    View albumLineView = trackInfoView.findViewById(R.id.album_line);
                    TextView albumTextView = (TextView) trackInfoView.findViewById(R.id.album_text);

                    if (trackInfoAlbum != null && trackInfoAlbum.length() > 0) {
                        if (albumHeadingView != null)
                            albumHeadingView.setVisibility(View.VISIBLE);
                        if (albumLineView != null)
                            albumLineView.setVisibility(View.VISIBLE);
                        if (albumTextView != null) {
                            albumTextView.setText(trackInfoAlbum);
                            albumTextView.setVisibility(View.VISIBLE);
                        }
                    } else {
                        if (albumHeadingView != null)
                            albumHeadingView.setVisibility(View.GONE);
                        if (albumLineView != null)
                            albumLineView.setVisibility(View.GONE);
                        if (albumTextView != null)
                            albumTextView.setVisibility(View.GONE);
                    }

                    View yearHeadingView = trackInfoView.findViewById(R.id.year_heading);
                    View yearLineView = trackInfoView.findViewById(R.id.year_line);
                    TextView yearTextView = (TextView) trackInfoView.findViewById(R.id.year_text);

                    if (trackInfoYear != null && trackInfoYear.length() > 0) {
                        if (yearHeadingView != null)
                            yearHeadingView.setVisibility(View.VISIBLE);
                        if (yearLineView != null)
                            yearLineView.setVisibility(View.VISIBLE);
                        if (yearTextView != null) {
                            yearTextView.setText(trackInfoYear);
                            yearTextView.setVisibility(View.VISIBLE);
                        }
                    } else {
                        if (yearHeadingView != null)
                            yearHeadingView.setVisibility(View.GONE);
                        if (yearLineView != null)
                            yearLineView.setVisibility(View.GONE);
                        if (yearTextView != null)
                            yearTextView.setVisibility(View.GONE);
                    }

                    View shoutcastHeadingView = trackInfoView.findViewById(R.id.shoutcast_heading);
                    View shoutcastLineView = trackInfoView.findViewById(R.id.shoutcast_line);
                    TextView shoutcastTextView = (TextView) trackInfoView.findViewById(R.id.shoutcast_text);

                    if (trackInfoShoutcast == null || trackInfoShoutcast.length() <= 0) {
                        if (shoutcastHeadingView != null)
                            shoutcastHeadingView.setVisibility(View.GONE);
                        if (shoutcastLineView != null)
                            shoutcastLineView.setVisibility(View.GONE);
                        if (shoutcastTextView != null)
                            shoutcastTextView.setVisibility(View.GONE);
                    } else {
                        if (shoutcastHeadingView != null)
                            shoutcastHeadingView.setVisibility(View.VISIBLE);
                        if (shoutcastLineView != null)
                            shoutcastLineView.setVisibility(View.VISIBLE);
                        if (shoutcastTextView != null) {
                            shoutcastTextView.setText(trackInfoShoutcast);
                            shoutcastTextView.setVisibility(View.VISIBLE);
                        }
                    }

                    View descriptionHeadingView = trackInfoView.findViewById(R.id.description_heading);
                    View descriptionLineView = trackInfoView.findViewById(R.id.description_line);
                    TextView descriptionTextView = (TextView) trackInfoView.findViewById(R.id.description_text);

                    if (trackInfoDescription != null && trackInfoDescription.length() > 0) {
                        if (descriptionHeadingView != null)
                            descriptionHeadingView.setVisibility(View.VISIBLE);
                        if (descriptionLineView != null)
                            descriptionLineView.setVisibility(View.VISIBLE);
                        if (descriptionTextView != null) {
                            descriptionTextView.setText(trackInfoDescription);
                            descriptionTextView.setVisibility(View.VISIBLE);
                            final ScrollView scrollView = (ScrollView) trackInfoView.findViewById(R.id.scrollview);
                            if (scrollView != null) {
                                // Posted so the saved scroll offset is applied after the new text
                                // has been laid out.
                                scrollView.post(new Runnable() {
                                    @Override
                                    public void run() {
                                        scrollView.scrollTo(0, trackInfoScrollY);
                                    }
                                });
                            }
                        }
                    } else {
                        if (descriptionHeadingView != null)
                            descriptionHeadingView.setVisibility(View.GONE);
                        if (descriptionLineView != null)
                            descriptionLineView.setVisibility(View.GONE);
                        if (descriptionTextView != null)
                            descriptionTextView.setVisibility(View.GONE);
                    }
                }

                break;
            // Live items fetch stream metadata unless their URI was recorded as bad HTML, in which
            // case the dialog opens with empty stats. Asset items read the packaged file, and
            // other items read the stream. Each started task is stored in currentTask so the
            // progress dialog can cancel it.
            case DIALOG_GETTING_TRACK_INFO:
                final AudioItem item = pendingItem;

                if (item != null) {
                    // Metadata is requested from a server, so it is fetched off the main thread.
                    if (item.type.isLive()) {
                        if (isNewBadHtml(item.uri)) {
                            pendingItem = item;
                            MetadataFetchTask.DownloadListener resultListener = new Audio433899DownloadListener(this, item);

                            MetadataFetchTask task = new MetadataFetchTask(resultListener);
                            currentTask = task;
                            task.execute(new String[]{item.uri});
                        } else {
                            showTrackInfo(item, TrackInfo.empty());
                        }
                    } else {
                        pendingItem = item;
                        MetadataListener resultListener = new Audio433899MetadataListener(this, item);

                        if (item.isAsset()) {
                            AssetInfoTask task = new AssetInfoTask(resultListener);
                            currentTask = task;
                            try {
                                // Assets are opened relative to the playlist folder when one is
                                // set; for example, folder "music" and URI "a.mp3" open
                                // "music/a.mp3".
                                String assetName = item.uri;
                                String folder = playlist != null ? playlist.folder : null;
                                if (folder != null && !"".equals(folder))
                                    assetName = folder + "/" + assetName;

                                task.execute(new AssetFileDescriptor[]{getAssets().openFd(assetName)});
                            } catch (IOException exception) {
                                exception.printStackTrace();
                                currentTask = null;
                                pendingItem = null;

                                if (handler != null) {
                                    handler.post(new Audio433899InfoRunnable(this, item));
                                }
                            }
                        } else {
                            StreamInfoTask task = new StreamInfoTask(resultListener);
                            currentTask = task;
                            task.execute(new String[]{item.uri});
                        }
                    }
                } else {
                    // Without a pending item, a failure runnable is posted instead.
                    if (handler != null) {
                        handler.post(new Audio433899FailureRunnable(this));
                    }
                }
                break;
        }
    }

    /**
     * The scroll offset is read from the dialog only while it is showing; otherwise none is saved,
     * and onCreate falls back to 0.
     */
    @Override
    public void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);

        if (pendingItem != null)
            outState.putParcelable("GettingTrackInfo", pendingItem);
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
        outState.putBoolean("StartProgressWhenActionReady", progressWhenReady);
        outState.putBoolean("NeedRefreshAction", needRefresh);
        outState.putBoolean("PlaylistIsExpandable", playlistExpandable);
        outState.putString("StatusText", statusText);
    }

    @Override
    protected void onRestoreInstanceState(Bundle savedInstanceState) {
        super.onRestoreInstanceState(savedInstanceState);
    }

    /**
     * Only an expandable playlist is refreshed here: an EXPANDED status expands it again, and a
     * SAVED status reloads the file with the 24-hour limit.
     */
    @Override
    protected void onRestart() {
        super.onRestart();

        if (playlistExpandable) {
            AdLoader.resume();

            PlaylistStatus status = Audio433899_PlaylistManager.readStatus(Audio433899.this);

            if (status == PlaylistStatus.EXPANDED) {
                expandPlaylist();
            }
            else
            if (status == PlaylistStatus.SAVED) {
                loadPlaylist(86400000L);
            }
        }
    }

    @Override
    protected void onResume() {
        super.onResume();
    }

    /**
     * Saves the scroll position and playback state each time the activity leaves the foreground.
     */
    @Override
    protected void onPause() {
        super.onPause();

        savePlaybackState();

        retainedInstance = false;
    }

    @Override
    public void onBackPressed() {
        super.onBackPressed();
    }

    /**
     * Play sends the playlist's current index, or 0 without a playlist. Previous and next go to
     * the service when it holds this playlist; otherwise they only move the local current index
     * and redraw the list, without playing.
     */
    @Override
    public void onClick(View v) {
        if (v != null) {
            final int id = v.getId();

            if (id == R.id.play) {
                if (audioService != null) {
                    // Start player service with the current track of this playlist.
                    audioService.setPlaylist(playlist);
                    audioService.startPosition = 0;

                    Intent playIntent = new Intent(audioService.getPlayAction(), null, Audio433899.this, audioService.getClass());
                    int trackIndex = (playlist != null) ? playlist.getCurrentIndex() : 0;
                    playIntent.putExtra("com.bribera.laguindia.populer.extra.TRACK_INDEX", trackIndex);
                    playIntent.putExtra("com.bribera.laguindia.populer.extra.PLAYER_TYPE", 0);
                    startService(playIntent);

                    getEventName();
                    getActivityTitleForAnalytics();
                }
            } else if (id == R.id.pause) {
                if (audioService != null) {
                    Intent pauseIntent = new Intent(audioService.getPauseAction(), null, Audio433899.this, audioService.getClass());
                    startService(pauseIntent);
                }
            } else if (id == R.id.stop) {
                if (audioService != null) {
                    Intent stopIntent = new Intent(audioService.getStopAction(), null, Audio433899.this, audioService.getClass());
                    startService(stopIntent);
                }
            } else if (id == R.id.prev) {
                if (isServicePlayingThisPlaylist()) {
                    Intent prevIntent = new Intent(audioService.getPreviousAction(), null, Audio433899.this, audioService.getClass());
                    startService(prevIntent);
                } else {
                    if (playlist != null) {
                        playlist.previous();

                        RecyclerView.Adapter adapter = recyclerView.getAdapter();
                        if (adapter != null)
                            adapter.notifyDataSetChanged();
                    } else
                        Toast.makeText(Audio433899.this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
                }
            } else if (id == R.id.next) {
                if (isServicePlayingThisPlaylist()) {
                    Intent nextIntent = new Intent(audioService.getNextAction(), null, Audio433899.this, audioService.getClass());
                    startService(nextIntent);
                } else {
                    if (playlist != null) {
                        playlist.advance(Playlist.AdvanceReason.MANUAL);

                        RecyclerView.Adapter adapter = recyclerView.getAdapter();
                        if (adapter != null)
                            adapter.notifyDataSetChanged();
                    } else
                        Toast.makeText(Audio433899.this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
                }
            } else if (id == R.id.indicator_shuffle) {
                Playlist.ShuffleMode newShuffleMode;

                // Toggles from the saved mode: SEQUENTIAL goes to SHUFFLE, and any other mode goes
                // back to SEQUENTIAL.
                Playlist.ShuffleMode savedShuffleMode = getSavedShuffleMode();

                if (savedShuffleMode == Playlist.ShuffleMode.SEQUENTIAL) {
                    newShuffleMode = Playlist.ShuffleMode.SHUFFLE;
                    String toastMessage = getString(R.string.audio_shuffle_is_on);

                    setShuffleMode(newShuffleMode, toastMessage);
                }
                else {
                    newShuffleMode = Playlist.ShuffleMode.SEQUENTIAL;
                    String toastMessage = getString(R.string.audio_shuffle_is_off);

                    setShuffleMode(newShuffleMode, toastMessage);
                }
            } else if (id == R.id.indicator_repeat) {
                Playlist.RepeatMode savedRepeatMode = getSavedRepeatMode();

                // Each tap cycles from OFF to ONE_TRACK to ALL_TRACKS and back to OFF, with a
                // toast naming the new mode.
                switch (savedRepeatMode) {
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
            }
        }
    }

    /**
     * The sound type comes from the request code and the track from the pendingTrackIndex stored
     * before the request. The pending fields are cleared afterwards for every request code,
     * including the ones passed to the superclass.
     */
    @Override
    public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
        switch (requestCode) {
            case REQUEST_PERMISSION_RINGTONE:
                // If request is cancelled, the result arrays are empty.
                if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED)
                    setRingtoneFromItem(pendingTrackIndex, RingtoneManager.TYPE_RINGTONE);
                break;
            case REQUEST_PERMISSION_NOTIFICATION:
                // If request is cancelled, the result arrays are empty.
                if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED)
                    setRingtoneFromItem(pendingTrackIndex, RingtoneManager.TYPE_NOTIFICATION);
                break;
            case REQUEST_PERMISSION_ALARM:
                // If request is cancelled, the result arrays are empty.
                if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED)
                    setRingtoneFromItem(pendingTrackIndex, RingtoneManager.TYPE_ALARM);
                break;
            default:
                super.onRequestPermissionsResult(requestCode, permissions, grantResults);
                break;
        }

        pendingPermissionRequest = -1;
        pendingTrackIndex = -1;
    }

    /**
     * After the write-settings screen, a stored request is resumed if the permission was granted
     * and dropped otherwise; the superclass receives every result.
     */
    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        if (requestCode == REQUEST_CODE_WRITE_SETTINGS) {
            if (canWriteSettings()) {
                if (pendingPermissionRequest != -1 && pendingTrackIndex != -1)
                    setRingtoneWithPermission(pendingPermissionRequest, pendingTrackIndex);
            }
            else {
                pendingPermissionRequest = -1;
                pendingTrackIndex = -1;
            }
        }

        super.onActivityResult(requestCode, resultCode, data);
    }

    /**
     * Cancels any running info fetch and drops the pending item and the service reference.
     */
    @Override
    protected void onDestroy() {
        if (currentTask != null) {
            currentTask.cancel(true);
            currentTask = null;
        }

        pendingItem = null;

        audioService = null;
        super.onDestroy();
    }

    /**
     * A background of -1 means there is no swatch color and leaves the bar unchanged; the
     * foreground color, which may also be -1, goes to applyThemeColors.
     */
    @Override
    protected void onToolbarSwatchReady(int backgroundColor, int foregroundColor) {
        if (backgroundColor != -1) {
            toolbarColor = backgroundColor;
            LinearLayout controlsLayout = (LinearLayout) findViewById(R.id.music_controls);
            if (controlsLayout != null)
                controlsLayout.setBackgroundColor(toolbarColor);
        }

        applyThemeColors(foregroundColor);
    }

    /**
     * The empty body does not call the superclass version.
     */
    @Override
    protected void onUserLeaveHint() {
    }
}
