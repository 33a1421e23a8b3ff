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
 * The activity is its own click listener for the control buttons and its own item-click and
 * context-menu listener for the playlist rows. Row taps end in playTrackAt, and row menu choices
 * end in onContextItemSelected, where the menu item's id carries the row position.
 */
public class Audio433947
    extends AndromoActivity
    implements
        android.view.View.OnClickListener,
        PlaylistAdapter.ItemClickListener,
        PlaylistAdapter.ContextMenuListener
{

    //region CacheSyncTask class
    final class CacheSyncTask
        extends AsyncTask
    {
        /**
         * The activity whose playlist and services one pass reads. cacheConnection sets it before
         * execute, and doInBackground dereferences it without a null check, so it must be assigned
         * before the task starts.
         */
        Audio433947 activity;

        /**
         * Runs on a background thread and walks every track once, bringing its cache entry in line
         * with the files on disk and, when a playback service is bound, with what the player is
         * doing. Returns Boolean true when any entry was changed, so that onPostExecute knows to
         * redraw the rows; it returns false at once when either the playlist or the cache service
         * is missing.
         */
        @Override
        protected final Object doInBackground( Object[] params )
        {
            // Starts false in each branch and becomes true on any setItemSaved or setItemState
            // call made below, except the state writes for the current track, which set it
            // themselves.
            boolean metadataChanged;

            if ( activity.playlist != null && activity.audioCacheService != null )
            {
                // Both policies are read once for the whole pass. While caching is not allowed, no
                // file counts as present, so saved entries lose their saved flag and DOWNLOADED
                // entries drop back to NONE.
                boolean storageReady = CachePolicy.isCachingAllowed();
                // When downloads are allowed, entries waiting in QUEUED are started during this
                // pass; when they are not, those entries are left queued.
                boolean downloadAllowed = CachePolicy.isDownloadingAllowed();

                // The two branches share the file checks. Only the branch with a bound playback
                // service also corrects PLAYING, STREAMING and PAUSED marks and starts queued
                // downloads.
                if ( activity.audioService != null )
                {
                    // When the service is on some other playlist, currentTrack is the empty item,
                    // so no track here matches it and every leftover PLAYING or STREAMING mark
                    // below is turned into STOPPED.
                    boolean isThisPlaylist = activity.playlist.isSamePlaylist(
                            activity.audioService.getPlaylist() );
                    AudioItem currentTrack = isThisPlaylist ?
                            activity.audioService.getCurrentItem() : AudioItem.empty();

                    metadataChanged = false;
                    // The playlist reference and its size are taken once. If a load or expansion
                    // replaces activity.playlist during the pass, the loop still walks the old
                    // list to its end.
                    Playlist tracks = activity.playlist;
                    int trackCount = tracks.size();
                    // isCancelled is checked before each track, so the cancel(true) in onStop or a
                    // new cache connection ends the pass between tracks; changes already written
                    // to the cache service stay as they are.
                    for ( int i = 0; i < trackCount; i++ )
                    {
                        if ( isCancelled() )
                        {
                            break;
                        }

                        AudioItem item = tracks.getItem( i );
                        // Null slots are skipped without counting as a change.
                        if ( item == null ) continue;
                        String fromUri = item.uri;
                        // Matching is done by AudioItem.matches against the service's current
                        // item, not by index, so a reordered or shuffled list still finds the
                        // right row.
                        boolean isCurrentTrack = item.matches( currentTrack );

                        // Only URIs the cache service tracks have an entry to check. An untracked
                        // track skips the file and queue logic but still reaches the current-track
                        // block at the end of the loop body.
                        if ( activity.audioCacheService.isTracked( fromUri ) )
                        {
                            CacheItem cacheItem = activity.audioCacheService.getCacheItem(
                                    fromUri );

                            // An entry flagged saved must still have its file. If the file is
                            // gone, or storage is not ready, the flag is cleared so the row stops
                            // offering the saved copy.
                            if ( cacheItem.saved )
                            {
                                boolean isDownloaded = false;
                                if ( storageReady )
                                {
                                    if ( activity.audioCacheService != null )
                                    {
                                        // The stored file name is turned into a full path by the
                                        // cache service. A null or empty name never counts as
                                        // downloaded.
                                        if ( cacheItem.fileName != null &&
                                                cacheItem.fileName.length() > 0 )
                                        {
                                            File file = new File(
                                                    activity.audioCacheService.
                                                            getFilePath(
                                                                    cacheItem.fileName ) );
                                            if ( file.exists() )
                                            {
                                                isDownloaded = true;
                                            }
                                        }
                                    }
                                }

                                // Only clearing the flag counts as a change here; a saved entry
                                // whose file is present is left untouched.
                                if ( !isDownloaded )
                                {
                                    activity.audioCacheService.setItemSaved(
                                            fromUri, false );
                                    metadataChanged = true;
                                }
                            }
                            else
                            {
                                // An entry that is not flagged saved but is in DOWNLOADED state is
                                // promoted to saved when its file exists, and reset to NONE when
                                // it does not. Either outcome is a change.
                                if ( cacheItem.state ==
                                        CacheItem.CacheState.DOWNLOADED )
                                {
                                    boolean isDownloaded = false;
                                    if ( storageReady )
                                    {
                                        if ( activity.audioCacheService != null )
                                        {
                                            if ( cacheItem.fileName != null &&
                                                    cacheItem.fileName.length() > 0 )
                                            {
                                                File file = new File(
                                                        activity.
                                                                audioCacheService
                                                                .getFilePath(
                                                                        cacheItem.fileName ) );
                                                if ( file.exists() )
                                                {
                                                    isDownloaded = true;
                                                }
                                            }
                                        }
                                    }

                                    if ( isDownloaded )
                                    {
                                        activity.audioCacheService.setItemSaved(
                                                fromUri, true );
                                    }
                                    else
                                    {
                                        activity.audioCacheService.setItemState(
                                                fromUri,
                                                CacheItem.CacheState.NONE );
                                    }
                                    metadataChanged = true;
                                }
                            }

                            // The state is read from the same cacheItem object that was fetched
                            // before the calls above.
                            CacheItem.CacheState itemState = cacheItem.state;

                            // With downloads disallowed, QUEUED entries simply wait. A PLAYING or
                            // STREAMING mark is kept only on the track the service is on in this
                            // playlist; on any other track it is a leftover and becomes STOPPED.
                            if ( !downloadAllowed )
                            {
                                if ( itemState == CacheItem.CacheState.QUEUED )
                                {
                                }
                                else if ( itemState ==
                                        CacheItem.CacheState.PLAYING ||
                                        itemState ==
                                                CacheItem.CacheState.STREAMING )
                                {
                                    if ( !isThisPlaylist || !isCurrentTrack )
                                    {
                                        activity.audioCacheService.setItemState(
                                                fromUri,
                                                CacheItem.CacheState.STOPPED );
                                        metadataChanged = true;
                                    }
                                }
                            }
                            else
                            {
                                // With downloads allowed, a QUEUED entry is passed to download
                                // only when the item is cacheable and not a live stream. Starting
                                // a download does not set metadataChanged, so the rows are not
                                // redrawn for it.
                                if ( itemState ==
                                        CacheItem.CacheState.QUEUED )
                                {
                                    if ( item.isCacheable() )
                                    {
                                        if ( !item.type.isLive() )
                                        {
                                            activity.audioCacheService.download(
                                                    item.uri );
                                        }
                                    }
                                }
                                else if ( itemState ==
                                        CacheItem.CacheState.PLAYING ||
                                        itemState ==
                                                CacheItem.CacheState.STREAMING )
                                {
                                    // Same leftover rule as in the branch above: only the
                                    // service's current track of this playlist may stay PLAYING or
                                    // STREAMING.
                                    if ( !isThisPlaylist || !isCurrentTrack )
                                    {
                                        activity.audioCacheService.setItemState(
                                                fromUri,
                                                CacheItem.CacheState.STOPPED );
                                        metadataChanged = true;
                                    }
                                }
                            }
                        }

                        // The track the player is on takes its cache state from the player:
                        // STREAMING or PLAYING depending on isStreaming, or PAUSED. A stopped
                        // player leaves the state as it is. This block is reached whether or not
                        // the URI was tracked above.
                        if ( isThisPlaylist && isCurrentTrack )
                        {
                            if ( activity.audioService.isPlaying() )
                            {
                                if ( activity.audioService.isStreaming() )
                                {
                                    activity.audioCacheService.setItemState(
                                            fromUri,
                                            CacheItem.CacheState.STREAMING );
                                }
                                else
                                {
                                    activity.audioCacheService.setItemState(
                                            fromUri,
                                            CacheItem.CacheState.PLAYING );
                                }
                                metadataChanged = true;
                            }
                            else if ( activity.audioService.isPaused() )
                            {
                                // PAUSED is written on every pass while paused, and each write
                                // counts as a change.
                                activity.audioCacheService.setItemState(
                                        fromUri,
                                        CacheItem.CacheState.PAUSED );
                                metadataChanged = true;
                            }
                        }
                    }
                }
                else
                {
                    // Without a playback service there is no current track to protect, so only the
                    // saved-file and DOWNLOADED checks run. No states are stopped and no queued
                    // downloads are started.
                    metadataChanged = false;
                    Playlist tracks = activity.playlist;
                    int trackCount = tracks.size();
                    for ( int i = 0; i < trackCount; i++ )
                    {
                        if ( isCancelled() )
                        {
                            break;
                        }

                        AudioItem item = tracks.getItem( i );
                        if ( item == null ) continue;
                        String fromUri = item.uri;

                        if ( activity.audioCacheService.isTracked( fromUri ) )
                        {
                            CacheItem cacheItem = activity.audioCacheService.getCacheItem(
                                    fromUri );

                            if ( cacheItem.saved )
                            {
                                boolean isDownloaded = false;
                                if ( storageReady )
                                {
                                    if ( activity.audioCacheService != null )
                                    {
                                        if ( cacheItem.fileName != null &&
                                                cacheItem.fileName.length() > 0 )
                                        {
                                            File file = new File(
                                                    activity.audioCacheService.
                                                            getFilePath(
                                                                    cacheItem.fileName ) );
                                            if ( file.exists() )
                                            {
                                                isDownloaded = true;
                                            }
                                        }
                                    }
                                }

                                if ( !isDownloaded )
                                {
                                    activity.audioCacheService.setItemSaved(
                                            fromUri, false );
                                    metadataChanged = true;
                                }
                            }
                            else
                            {
                                if ( cacheItem.state ==
                                        CacheItem.CacheState.DOWNLOADED )
                                {
                                    boolean isDownloaded = false;
                                    if ( storageReady )
                                    {
                                        if ( activity.audioCacheService != null )
                                        {
                                            if ( cacheItem.fileName != null &&
                                                    cacheItem.fileName.length() > 0 )
                                            {
                                                File file = new File(
                                                        activity.
                                                                audioCacheService
                                                                .getFilePath(
                                                                        cacheItem.fileName ) );
                                                if ( file.exists() )
                                                {
                                                    isDownloaded = true;
                                                }
                                            }
                                        }
                                    }

                                    if ( isDownloaded )
                                    {
                                        activity.audioCacheService.setItemSaved(
                                                fromUri, true );
                                    }
                                    else
                                    {
                                        activity.audioCacheService.setItemState(
                                                fromUri,
                                                CacheItem.CacheState.NONE );
                                    }
                                    metadataChanged = true;
                                }
                            }
                        }
                    }
                }
            }
            else
            {
                // No playlist or no cache service means nothing could be checked, so the result is
                // false.
                metadataChanged = false;
            }

            // Boxed because the task uses the raw AsyncTask type, whose result is an Object.
            return new Boolean( metadataChanged );
        }

        /**
         * Runs on the UI thread after doInBackground returns. The pass does not record which rows
         * changed, so the whole list is rebound with notifyDataSetChanged.
         */
        @Override
        protected final void onPostExecute( Object _result )
        {
            final Boolean result = (Boolean) _result;
            // A cancelled pass leaves the list as it is, even if some entries were already
            // changed.
            if ( !isCancelled() )
            {
                if ( result )
                {
                    if ( activity.recyclerView != null )
                    {
                        RecyclerView.Adapter adapter = activity.recyclerView.
                                getAdapter();
                        if ( adapter != null )
                        {
                            adapter.notifyDataSetChanged();
                        }
                    }
                }
            }
        }

        /**
         * Nothing is undone on cancel; entries written before the cancel keep their new values.
         */
        @Override
        protected final void onCancelled()
        {
        }
    }
    //endregion

    //region AudioCacheServiceReceiver class
    public class AudioCacheServiceReceiver
        extends BroadcastReceiver
    {
        /**
         * Receives and ignores every intent.
         */
        @Override
        public void onReceive( Context context, Intent intent )
        {
        }
    }
    //endregion

    //region AudioServiceReceiver class
    public class AudioServiceReceiver
        extends BroadcastReceiver
    {
        /**
         * Handles the playback service's local broadcasts, registered in onStart and unregistered
         * in onStop. Every event is dropped unless the service holds this screen's playlist, so
         * another playlist's playback never moves these controls.
         */
        @Override
        public void onReceive( Context context, Intent intent )
        {
            String action = intent.getAction();

            if ( !isPlayingThisPlaylist() )
            {
                return;
            }

            // STATE_CHANGED carries the state as an enum name. Enum.valueOf throws if the extra is
            // missing or names no PlaybackState.
            if ( "com.bribera.laguindia.populer.broadcast.STATE_CHANGED".equals( action ) )
            {
                String stateString = intent.getStringExtra(
                        "com.bribera.laguindia.populer.extra.STATE" );
                intent.getIntExtra(
                        "com.bribera.laguindia.populer.extra.PLAYER_TYPE",
                        0 );

                AudioService.PlaybackState state = AudioService.PlaybackState.valueOf(
                        stateString );
                switch ( state )
                {
                    // Stopped resets the seek bar and time to zero, shows the play button and
                    // stops the pause blink. The seek bar is looked up again here because onStop
                    // nulls it. The title is cleared unless it already shows the no_track text.
                    case Stopped:
                        if ( seekBar == null )
                        {
                            seekBar = (SeekBar) findViewById( R.id.seekbar );
                        }
                        if ( seekBar != null )
                        {
                            seekBar.setProgress( 0 );
                        }
                        setCurrentTime( "0:00" );
                        updatePlayPauseVisibility( false );
                        stopTitleBlink();
                        if ( statusText != null &&
                                !statusText.equals( getString(
                                        R.string.no_track ) ) )
                        {
                            setTrackTitle( "" );
                        }
                        break;
                    // Preparing shows the service's now-playing text and the pause button at once,
                    // before any position is known.
                    case Preparing:
                        if ( audioService != null )
                        {
                            setTrackTitle( audioService.getNowPlayingText() );
                        }
                        updatePlayPauseVisibility( true );
                        stopTitleBlink();
                        if ( seekBar != null )
                        {
                            seekBar.setProgress( 0 );
                        }
                        setCurrentTime( "0:00" );
                        break;
                    // Playing goes through updatePlayerControls, which reads the duration and
                    // position and starts the once-a-second progress updater.
                    case Playing:
                        updatePlayerControls();
                        updatePlayPauseVisibility( true );
                        stopTitleBlink();
                        break;
                    // Paused blinks the current-time label through titleBlinker until playback
                    // resumes or stops.
                    case Paused:
                        updatePlayPauseVisibility( false );
                        if ( titleBlinker != null )
                        {
                            titleBlinker.start();
                        }
                        break;
                }

                // After any state change every row is rebound, so the per-row play state follows
                // the player. recyclerView is set in onCreate and is not checked for null here.
                RecyclerView.Adapter adapter = recyclerView.getAdapter();
                if ( adapter != null )
                {
                    adapter.notifyDataSetChanged();
                }
            }
            else if ( "com.bribera.laguindia.populer.broadcast.POSITION_CHANGED".equals( action ) )
            {
                // The position is dropped while the seek bar reference is null, for example after
                // onStop. The next updatePlayerControls looks it up again.
                if ( seekBar != null )
                {
                    int seekPosition = intent.getIntExtra(
                            "com.bribera.laguindia.populer.extra.SEEK_POSITION", 0 );
                    seekBar.setProgress( seekPosition );
                    setCurrentTime(
                            TimeFormatter.format( seekPosition ) );
                }
            }
            else if ( "com.bribera.laguindia.populer.broadcast.NOW_PLAYING_TEXT_CHANGED".equals(
                    action ) )
            {
                // An empty or missing text shows no_track. For example, when the service is
                // Stopped and the title shows a track name, a new non-empty text blanks the title
                // instead, matching what the Stopped state does.
                String nowPlayingText = intent.getStringExtra(
                        "com.bribera.laguindia.populer.extra.NOW_PLAYING_TEXT" );
                if ( nowPlayingText == null || nowPlayingText.length() == 0 )
                {
                    nowPlayingText = getString( R.string.no_track );
                }
                else if ( audioService != null &&
                        audioService.getPlaybackState() ==
                                AudioService.PlaybackState.Stopped &&
                        statusText != null &&
                        !statusText.equals( getString( R.string.no_track ) ) )
                {
                    nowPlayingText = "";
                }
                setTrackTitle( nowPlayingText );
            }
            else if ( "com.bribera.laguindia.populer.broadcast.TRACK_CHANGED".equals( action ) )
            {
            }
            else if ( "com.bribera.laguindia.populer.broadcast.ERROR".equals( action ) )
            {
                // A null message leaves the current title in place.
                String errorMessage = intent.getStringExtra(
                        "com.bribera.laguindia.populer.extra.ERROR_MESSAGE" );
                if ( errorMessage != null )
                {
                    setTrackTitle( errorMessage );
                }
            }
        }
    }
    //endregion

    //region SetRingtoneReceiver class
    public class SetRingtoneReceiver
        extends BroadcastReceiver
    {
        @Override
        public void onReceive( Context context, Intent intent )
        {
            String action = intent.getAction();
            if ( "com.bribera.laguindia.populer.SetRingtoneService.RINGTONE_SET".equals( action ) )
            {
            }
            else if ( "com.bribera.laguindia.populer.SetRingtoneService.ERROR".equals( action ) )
            {
            }
        }
    }
    //endregion

    //region PlaylistManagerReceiver class
    public class PlaylistManagerReceiver
        extends BroadcastReceiver
    {
        // Hands the loaded playlist to the service, keeping the service's current track selected
        private void applyLoadedPlaylist( Playlist loadedPlaylist )
        {
            // Without a bound service or a loaded list the method does nothing; the service keeps
            // whatever list it holds.
            if ( audioService != null && loadedPlaylist != null )
            {
                // A service with no playlist skips all index matching and simply receives the
                // loaded list below.
                Playlist serviceList = audioService.getPlaylist();
                if ( serviceList != null )
                {
                    Playlist.prepare();
                    // The caller assigns playlist = loadedPlaylist before calling, so this
                    // compares the service's list with the loaded list itself. When they are
                    // equal, only the playback state is copied. Otherwise the service's list must
                    // be the same playlist by isSamePlaylist, or the method returns without
                    // handing anything over.
                    if ( !serviceList.equals( playlist ) )
                    {
                        if ( !serviceList.isSamePlaylist( loadedPlaylist ) )
                        {
                            return;
                        }

                        // The service's index is kept only if the item at it is really the
                        // service's current item. If not, the playing item is looked up in the
                        // loaded list, first as an item and then by URI. For example, a track at
                        // index 4 before expansion that sits at index 2 afterwards gives index 2;
                        // a null current item gives -1.
                        int index = serviceList.getCurrentIndex();
                        if ( index == -1 || !AudioItem.areSame(
                                serviceList.getItem( index ), audioService.getCurrentItem() ) )
                        {
                            AudioItem currentItem = audioService.getCurrentItem();
                            if ( currentItem != null )
                            {
                                index = loadedPlaylist.indexOf( currentItem );
                                if ( index == -1 )
                                {
                                    index = loadedPlaylist.indexOfUri( currentItem.uri );
                                }
                            }
                            else
                            {
                                index = -1;
                            }
                        }

                        // An index of -1, or one past the end of the loaded list, leaves the
                        // loaded list's own current index unchanged.
                        if ( loadedPlaylist.isValidIndex( index ) )
                        {
                            loadedPlaylist.setCurrentIndex( index );
                        }
                    }
                    // The loaded list takes the service's playback state, so rows drawn from it
                    // show the same state the player has.
                    loadedPlaylist.playbackState = audioService.getPlaybackState();
                }
                // The start position is reset so the next play starts the track from the
                // beginning.
                audioService.setPlaylist( loadedPlaylist );
                audioService.startPosition = 0;
            }
        }

        @Override
        public void onReceive( Context context, Intent intent )
        {
            Playlist loadedPlaylist;
            boolean isPlayingList;
            String action = intent.getAction();

            if ( "com.bribera.laguindia.populer.Audio433947.PlaylistManager.broadcast.PLAYLIST_LOADED".equals(
                    action ))
            {
                // Decided before playlist is replaced. The service counts as playing this list
                // when it holds the old instance by isSamePlaylist, or holds no playlist at all. No
                // bound service means false, so audioService is non-null whenever isPlayingList is
                // true.
                if ( audioService != null )
                {
                    if ( audioService.getPlaylist() != null )
                    {
                        if ( audioService.getPlaylist().isSamePlaylist( playlist ) )
                        {
                            isPlayingList = true;
                        }
                        else
                        {
                            isPlayingList = false;
                        }
                    }
                    else
                    {
                        isPlayingList = true;
                    }
                }
                else
                {
                    isPlayingList = false;
                }

                // The modes are read from preferences before the swap, so the user's saved repeat
                // and shuffle choices override whatever the loaded file carried.
                Playlist.RepeatMode repeatMode = getRepeatMode();
                Playlist.ShuffleMode shuffleMode = getShuffleMode();
                // The manager hands the list over through its static slot rather than in the
                // intent. A null slot means no list arrived, and nothing on screen changes.
                loadedPlaylist = Audio433947_PlaylistManager.getCachedPlaylist();
                if ( loadedPlaylist != null )
                {
                    // The field must be replaced before applyLoadedPlaylist, which compares the
                    // service's list with this field.
                    playlist = loadedPlaylist;

                    playlist.repeatMode = repeatMode;
                    playlist.shuffleMode = shuffleMode;

                    applyLoadedPlaylist( playlist );
                    // Rebinds the adapter to the new list, restores the saved scroll row and runs
                    // any autoplay that is still pending.
                    refreshPlaylistView();

                    updateShuffleIcon( getShuffleMode() );
                    updateRepeatIcon( getRepeatMode() );

                    // Only the LOADED path writes the list back through the manager; the EXPANDED
                    // path relies on the manager saving after expansion.
                    savePlaylist();

                    // isPlayingList was decided against the old list. A service that was on it, or
                    // had no list, is switched to the new instance here, whatever the identity
                    // checks inside applyLoadedPlaylist decided.
                    if ( isPlayingList )
                    {
                        audioService.setPlaylist( playlist );
                        audioService.startPosition = 0;
                    }

                    // The controls are refreshed for the new list, and a paused player gets its
                    // pause blink back, because a fresh list is shown.
                    updatePlayerControls();
                    if ( audioService != null )
                    {
                        if ( isPlayingThisPlaylist() )
                        {
                            if ( audioService.getPlaybackState() ==
                                    AudioService.PlaybackState.Paused )
                            {
                                if ( titleBlinker != null )
                                {
                                    titleBlinker.start();
                                }
                            }
                        }
                    }
                }
            }
            else if ( "com.bribera.laguindia.populer.Audio433947.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED".equals(
                    action ) )
            {
                // No saved list was found, so the list is built again from the resource arrays by
                // expansion; the result comes back as PLAYLIST_EXPANDED.
                expandPlaylist();
            }
            else if ( "com.bribera.laguindia.populer.Audio433947.PlaylistManager.broadcast.PLAYLIST_EXPANDED".equals(
                    action ) )
            {
                // Same steps as PLAYLIST_LOADED, except that nothing is saved here and the player
                // controls are not refreshed.
                if ( audioService != null )
                {
                    if ( audioService.getPlaylist() != null )
                    {
                        if ( audioService.getPlaylist().isSamePlaylist( playlist ) )
                        {
                            isPlayingList = true;
                        }
                        else
                        {
                            isPlayingList = false;
                        }
                    }
                    else
                    {
                        isPlayingList = true;
                    }
                }
                else
                {
                    isPlayingList = false;
                }

                Playlist.RepeatMode repeatMode = getRepeatMode();
                Playlist.ShuffleMode shuffleMode = getShuffleMode();
                loadedPlaylist = Audio433947_PlaylistManager.getCachedPlaylist();
                if ( loadedPlaylist != null )
                {
                    playlist = loadedPlaylist;

                    playlist.repeatMode = repeatMode;
                    playlist.shuffleMode = shuffleMode;

                    applyLoadedPlaylist( playlist );
                    refreshPlaylistView();

                    updateShuffleIcon( getShuffleMode() );
                    updateRepeatIcon( getRepeatMode() );

                    if ( isPlayingList )
                    {
                        audioService.setPlaylist( playlist );
                        audioService.startPosition = 0;
                    }
                }
                // The spinner is hidden even when the static slot held no list, so a failed
                // hand-over does not leave it spinning.
                hideRefreshSpinner();
            }
            else if ( "com.bribera.laguindia.populer.Audio433947.PlaylistManager.broadcast.PLAYLIST_SAVED".equals(
                    action ) )
            {
            }
            else if ( "com.bribera.laguindia.populer.Audio433947.PlaylistManager.broadcast.ERROR".equals(
                    action ) )
            {
                // Only ERROR_EXPANDING changes anything: it stops the spinner that expandPlaylist
                // started. A load or save error leaves the screen as it is. A missing status extra
                // is ignored, and an unknown name makes valueOf throw.
                String statusString = intent.getStringExtra(
                        "com.bribera.laguindia.populer.PlaylistManager.extra.STATUS" );
                if ( statusString != null )
                {
                    PlaylistStatus status = PlaylistStatus.valueOf(
                            statusString );
                    switch ( status )
                    {
                        case ERROR_LOADING:
                        case ERROR_SAVING:
                            break;
                        case ERROR_EXPANDING:
                            hideRefreshSpinner();
                            break;
                    }
                }
            }
        }
    }
    //endregion

    final static private String stateName = "com.bribera.laguindia.populer.AudioActivity";

    /**
     * -1 means not fetched yet; onCreate fills it from AppInfo.getAppNameId.
     */
    int defaultColor = -1;

    // Request code
    private int pendingRequestCode = -1;
    /**
     * Together with pendingRequestCode, holds a request while a permission prompt or the system
     * settings screen is open. pendingRequestCode receives the context-menu group (1 ringtone, 2
     * notification, 3 alarm), and this field receives the row index. Both use -1 for nothing
     * pending and are reset after each outcome.
     */
    private int pendingPermissionType = -1;

    // Player type
    private PlayerType playerType = PlayerType.STREAM;

    // UI elements
    private Toast toast = null;
    /**
     * Placeholders until applyToolbarColors runs at the end of onCreate. Active is used for
     * buttons and text; inactive is used for shuffle and repeat icons that are switched off.
     */
    private int activeColor = 0xDFFFFFFF;
    private int inactiveColor = 0xDFFFFFFF;

    /**
     * serviceBinding marks a bindService call in flight, and serviceBound marks a live connection.
     * onStart binds only when both are false, and onStop unbinds when either is true, so a bind
     * still in progress is released too.
     */
    private boolean serviceBound = false;
    private boolean serviceBinding = false;

    /**
     * Cleared when the cache service disconnects.
     */
    private CacheRequest cacheToken;
    /**
     * Set from bindService's return value and again when the connection arrives. onStop unbinds
     * only when it is true.
     */
    private boolean cacheBound;
    /**
     * These four flags gate both the row menu entries and their handlers. All start true, and none
     * is reassigned elsewhere in this class.
     */
    private boolean ringtoneAllowed = true;
    private boolean notificationAllowed = true;
    private boolean alarmAllowed = true;
    private boolean shareAllowed = true;
    /**
     * Read by onCreateOptionsMenu: when true, share is forced onto the toolbar; when false, it is
     * removed from the menu.
     */
    private boolean shareMenuVisible = true;

    // Instance state
    boolean showingTrackInfo;
    /**
     * The track-info fields hold the content of dialog 2. onSaveInstanceState and onCreate carry
     * them across recreation, and onPrepareDialog copies them into the views each time the dialog
     * is shown.
     */
    String trackInfoTitle;
    String trackInfoAlbum;
    String trackInfoArtist;
    String trackInfoYear;
    String trackInfoShoutcast;
    String trackInfoDescription;
    int trackInfoScrollY;

    /**
     * The running info fetch, or null. It is cancelled when the progress dialog is cancelled and
     * in onDestroy, and cleared when showTrackInfo receives a result.
     */
    TrackInfoTask trackInfoTask;
    /**
     * Carried across recreation under the key LastBad7Html. isNewBadHtml compares a live stream's
     * URI with it to decide whether metadata is fetched at all.
     */
    volatile String lastBadHtml;
    /**
     * Mirrors the title text set through setTrackTitle, even when the title view is absent.
     * Comparing it with the no_track string tells whether a real title is showing.
     */
    private String statusText;
    /**
     * Means a spinner was asked for before the refresh menu item existed. onCreateOptionsMenu
     * starts the spinner and clears the flag; it is saved as StartProgressWhenActionReady.
     */
    private boolean refreshSpinning;
    /**
     * Decides whether the refresh action stays in the options menu. It becomes true when the
     * playlist is expandable.
     */
    private boolean needRefreshAction;
    /**
     * True when the playlist comes from the manager (LOAD or EXPAND) rather than being built
     * directly. It drives saving in onStop and reloading in onRestart.
     */
    private boolean playlistExpandable;
    /**
     * When true, the first track is played once both the playlist and the service are available,
     * under the same conditions as autoPlayTrack.
     */
    private boolean autoPlayPending;

    // UI elements
    protected RecyclerView recyclerView;
    /**
     * Used to restore the saved scroll row in refreshPlaylistView and to record the first fully
     * visible row in savePlaylistPosition.
     */
    protected LinearLayoutManager layoutManager;
    /**
     * The screen's list. It is replaced on load or expansion, and by the service's own instance
     * when the service connects holding the same playlist, after which both sides share one
     * object.
     */
    private Playlist playlist;
    /**
     * Taken from the binder on connect and cleared only in onDestroy, so it is kept through the
     * unbind in onStop.
     */
    private AudioService audioService;
    /**
     * Set when the cache service connects. Callers check it and fall back to starting the service
     * with an intent when it is null.
     */
    private AudioCacheService audioCacheService;
    /**
     * The single running sync pass. A new connection cancels and replaces it, and onStop cancels
     * it.
     */
    private CacheSyncTask cacheSyncTask;

    /**
     * The next visibility the blinker gives the time label: false hides it, true shows it. It
     * flips on every tick.
     */
    private boolean titleBlink = false;
    /**
     * The view fields are looked up lazily by findViewById. seekBar and titleView are nulled in
     * onStop and looked up again on next use.
     */
    private SeekBar seekBar;
    private TextView currentTimeView;
    private TextView totalTimeView;
    private TextView titleView;
    private ImageButton playButton;
    private ImageButton pauseButton;

    private View trackInfoView;
    /**
     * The track whose info is being fetched. onSaveInstanceState keeps it as GettingTrackInfo so a
     * fetch interrupted by recreation can be resumed.
     */
    AudioItem pendingTrack;
    /**
     * Null when the menu has not been built yet, or when the refresh item was removed because no
     * refresh action is needed.
     */
    private MenuItem refreshItem;

    /**
     * Each tick toggles the current-time label between visible and invisible. Starting from
     * titleBlink false, the first tick hides it and the next shows it. stopTitleBlink forces it
     * back to visible.
     */
    private BlinkController titleBlinker = new BlinkController( new Runnable()
    {
        @Override
        public final void run()
        {
            // Ticks do nothing before the time label has been looked up.
            if ( currentTimeView != null )
            {
                currentTimeView.setVisibility( titleBlink ?
                        View.VISIBLE :
                        View.INVISIBLE );
                titleBlink = !titleBlink;
            }
        }
    } );

    /**
     * Pulls the player position once a second while playing, independent of the POSITION_CHANGED
     * broadcasts. It reposts itself through seekBar.postDelayed and stops as soon as the player is
     * not playing; updatePlayerControls starts it again.
     */
    private Runnable progressUpdater = new Runnable()
    {
        @Override
        public final void run()
        {
            // A missing service or seek bar ends the repost chain.
            if ( audioService == null )
            {
                return;
            }

            if ( seekBar == null )
            {
                return;
            }

            int seekPosition = audioService.getPosition();
            // The service reports -1 when it has no position. The time label then shows 0:00 and
            // the seek bar is given -1 as its progress.
            if ( seekPosition != -1 )
            {
                seekBar.setProgress( seekPosition );
                setCurrentTime(
                        TimeFormatter.format( seekPosition ) );

            }
            else
            {
                seekBar.setProgress( seekPosition );
                setCurrentTime( "0:00" );
            }

            if ( audioService.isPlaying() )
            {
                // Reposting only while playing means a pause or stop ends the chain after at most
                // one more tick.
                seekBar.postDelayed( progressUpdater, 1000 );
            }
        }
    };

    /**
     * An identity test (isSamePlaylist), not content equality: true only when the service holds this
     * screen's playlist.
     */
    private boolean isPlayingThisPlaylist()
    {
        if ( audioService != null && playlist != null )
        {
            if ( playlist.isSamePlaylist( audioService.getPlaylist() ) )
            {
                return true;
            }
        }
        return false;
    }

    /**
     * Created on the activity's thread, the UI thread. showTrackInfo and the failure paths post
     * through it so dialog work runs there even when called from a fetch task.
     */
    private final Handler handler = new Handler();

    private SetRingtoneReceiver ringtoneReceiver;
    private PlaylistManagerReceiver playlistReceiver;

    private LocalBroadcastManager broadcastManager;

    private AudioServiceReceiver audioServiceReceiver;

    @Override
    protected boolean getHandleCustomWindowColor()
    {
        return false;
    }

    /**
     * One checker shared by all instances. isParentReachable asks it with the key "material".
     */
    private static AndromoActivity.ParentChecker parentChecker;

    static
    {
        parentChecker = new AndromoActivity.ParentChecker();
    }

    /**
     * Swatch colour kept from onToolbarSwatchReady and applied to the music controls' background.
     */
    private int toolbarColor;

    /**
     * Returns "audio_event", built from "Audio" in lower case plus a suffix.
     */
    private static String getEventName()
    {
        return "Audio".toLowerCase() + "_event";
    }

    /**
     * Display rotation captured once in onCreate; -1 means not read.
     */
    private int displayRotation = -1;

    private static boolean enabled = true;

    /**
     * From API 23, changing system sounds needs the WRITE_SETTINGS grant that
     * Settings.System.canWrite reports. Earlier versions grant it at install, so the method
     * returns true there.
     */
    private boolean canWriteSettings()
    {
        if ( Build.VERSION.SDK_INT >= 23 )
        {
            return Settings.System.canWrite( this );
        }
        return true;
    }

    /**
     * Maps a RingtoneManager type to the label used in error toasts. Any type other than the three
     * constants throws IllegalArgumentException; setAsSound's callers pass only those three.
     */
    private String getRingtoneTypeName( int ringtoneType )
    {
        int resId;
        switch ( ringtoneType )
        {
            case android.media.RingtoneManager.TYPE_RINGTONE:
                resId = R.string.ringtone;
                break;
            case android.media.RingtoneManager.TYPE_NOTIFICATION:
                resId = R.string.notification_sound;
                break;
            case android.media.RingtoneManager.TYPE_ALARM:
                resId = R.string.alarm_sound;
                break;
            default:
                throw new IllegalArgumentException(
                        "Invalid type: " + ringtoneType );
        }

        return getString( resId );
    }

    /**
     * Reachability of the parent screen is decided by the shared static checker.
     */
    @Override
    protected boolean isParentReachable()
    {
        return parentChecker.isReachable( this, "material" );
    }

    @Override
    protected String getActivityTitleForAnalytics()
    {
        return getString( R.string.Audio433947_activity_title );
    }

    @Override
    protected String getActivityTypeForAnalytics()
    {
        return "Audio";
    }

    /**
     * The parent class names come from the activity_000_classes string array.
     */
    @Override
    public String[] getParentClassNamesArray()
    {
        return getResources().getStringArray( R.array.activity_000_classes );
    }

    @Override
    protected void setContentView()
    {
        setContentView( R.layout.audio_main );
    }

    /**
     * Here request is a row index and ringtoneType a RingtoneManager type. External storage must
     * be mounted; live streams are refused, and a ringtone is refused on devices without
     * telephony. Otherwise the item, the playlist folder and the type go to SetRingtoneService,
     * which reports back through SetRingtoneReceiver.
     */
    private void setAsSound( int request, int ringtoneType )
    {
        if ( Environment.MEDIA_MOUNTED.equals(
                Environment.getExternalStorageState() ) )
        {
            AudioItem selectedAudioItem = null;

            if ( playlist == null )
            {
                Toast.makeText( this, R.string.error_no_playlist,
                        Toast.LENGTH_LONG ).show();
                return;
            }

            // An index out of range leaves the item null, which gives the could-not-get-item
            // toast.
            if ( playlist.isValidIndex( request ) )
            {
                selectedAudioItem = playlist.getItem( request );
            }
            if ( selectedAudioItem == null )
            {
                Toast.makeText(
                        this,
                        R.string.error_could_not_get_selected_item,
                        Toast.LENGTH_LONG ).show();
                return;
            }
            else
            {
                // A live stream has no file to copy, so none of the three sound types can use it.
                if ( selectedAudioItem.type.isLive() )
                {
                    Toast.makeText(
                            this,
                            getString(
                                    R.string.unable_to_set_live_stream,
                                    getRingtoneTypeName(
                                            ringtoneType ) ),
                            Toast.LENGTH_LONG ).show();
                }
                else if ( !hasTelephony() &&
                                ringtoneType == android.media.RingtoneManager.TYPE_RINGTONE )
                {
                    // Only the ringtone type needs telephony; notification and alarm sounds are
                    // still allowed on devices without it.
                    Toast.makeText(
                            this,
                            R.string
                                    .unable_to_set_ringtone_on_wifi,
                            Toast.LENGTH_LONG ).show();
                }
                else
                {
                    Intent intent = new Intent(
                            this,
                            SetRingtoneService.class );
                    // The item goes as a parcel extra; this class reads AudioItem back with
                    // getParcelable, so it is Parcelable.
                    intent.putExtra(
                            "com.bribera.laguindia.populer.SetRingtoneService.AUDIO_ITEM",
                            selectedAudioItem );
                    // The folder is the same prefix that onPrepareDialog joins to asset URIs.
                    intent.putExtra(
                            "com.bribera.laguindia.populer.SetRingtoneService.AUDIO_FOLDER",
                            playlist.folder );
                    intent.putExtra(
                            "com.bribera.laguindia.populer.SetRingtoneService.RINGTONE_TYPE",
                            ringtoneType );
                    startService( intent );
                }
            }
        }
        else
        {
            Toast.makeText(
                    this,
                    getString(
                            R.string
                                    .unable_to_set_no_external_storage,
                            getRingtoneTypeName( ringtoneType ) ),
                    Toast.LENGTH_LONG ).show();
        }
    }

    /**
     * Puts an unexpanded stub playlist into the manager's static slot and asks the manager to
     * expand it from the four resource arrays and then save it to the JSON file. The answer comes
     * back as PLAYLIST_EXPANDED or ERROR, both of which stop the spinner shown here.
     */
    private void expandPlaylist()
    {
        Intent intent = new Intent( "com.bribera.laguindia.populer.Audio433947.PlaylistManager.action.EXPAND", null,
                getApplicationContext(), Audio433947_PlaylistManager.class );

        // The stub carries name, source, the current modes and the owner class; the tracks are
        // filled in by the manager from the resource ids below.
        Playlist.PlaylistExpander expander = new Playlist.PlaylistExpander( this );
        // The same name is given to the list built directly in onCreate, so both ways describe one
        // playlist.
        expander.name = "Audio433947/playlist_859450_245788_433947";
        expander.source = Playlist.PlaylistSource.AUTOMATIC;
        expander.shuffleMode = getShuffleMode();
        expander.repeatMode = getRepeatMode();
        expander.ownerClassName = getClass().getName();
        // The stub must be in the static slot before startService, because the intent carries only
        // resource ids and file names.
        Audio433947_PlaylistManager.setCachedPlaylist( expander.build() );
        intent.putExtra(
                "com.bribera.laguindia.populer.PlaylistManager.extra.FILES_RES_ID",
                R.array.Audio433947_track_files );
        intent.putExtra(
                "com.bribera.laguindia.populer.PlaylistManager.extra.TITLES_RES_ID",
                R.array.Audio433947_track_titles );
        intent.putExtra(
                "com.bribera.laguindia.populer.PlaylistManager.extra.DESCRIPTIONS_RES_ID",
                R.array.Audio433947_track_descriptions );
        intent.putExtra(
                "com.bribera.laguindia.populer.PlaylistManager.extra.TRACK_TYPES_RES_ID",
                R.array.Audio433947_track_types );
        intent.putExtra(
                "com.bribera.laguindia.populer.PlaylistManager.extra.FILENAME",
                "Audio433947_playlist.json" );

        // Asks the manager to save after expanding, which is why the EXPANDED branch of
        // PlaylistManagerReceiver does not call savePlaylist.
        intent.putExtra(
                "com.bribera.laguindia.populer.PlaylistManager.extra.SAVE_AFTER_EXPANDING",
                true );
        // The spinner starts after the request is sent. If the menu does not exist yet, it is
        // remembered and started in onCreateOptionsMenu.
        startService( intent );

        showRefreshSpinner();
    }

    @Override
    protected boolean isDetailActivity()
    {
        return false;
    }

    /**
     * Inflates the list menu and adjusts two entries: share is forced onto the toolbar with its
     * own icon or removed, and refresh is kept and remembered or removed. A spinner requested
     * before the menu existed starts here.
     */
    @Override
    public boolean onCreateOptionsMenu( Menu menu )
    {
        MenuInflater inflater = getMenuInflater();
        inflater.inflate( R.menu.audio_list_options_menu, menu );

        if ( shareMenuVisible )
        {
            MenuItem item = menu.findItem( R.id.share );
            if ( item != null )
            {
                item.setShowAsAction( MenuItem.SHOW_AS_ACTION_ALWAYS );
                if ( item != null )
                {
                    item.setShowAsAction( MenuItem.SHOW_AS_ACTION_ALWAYS );
                    item.setIcon( R.drawable.ic_share_black_24dp );
                }
            }
        }
        else
        {
            menu.removeItem( R.id.share );
        }

        // refreshItem must be set before showRefreshSpinner, which expands the item's action view
        // only when it is non-null.
        if ( needRefreshAction )
        {
            refreshItem = menu.findItem( R.id.refresh );
            if ( refreshSpinning )
            {
                showRefreshSpinner();
            }
        }
        else
        {
            // Clearing refreshItem makes later show and hide calls skip the menu and only touch
            // the pending flag.
            refreshItem = null;
            menu.removeItem( R.id.refresh );
        }

        return super.onCreateOptionsMenu( inflater, menu, false );
    }

    /**
     * Expands the refresh item's action view as the spinner. refreshSpinning means a start is
     * still owed, so it is false once the spinner is actually showing.
     */
    private void showRefreshSpinner()
    {
        if ( refreshItem != null )
        {
            android.support.v4.view.MenuItemCompat.expandActionView( refreshItem );
            // The flag is cleared because the spinner is running; it means pending, not running.
            refreshSpinning = false;
        }
        else
        {
            // Remember to start the spinner once the menu item exists
            refreshSpinning = true;
        }
    }

    /**
     * Collapses the spinner and also clears a pending start, so a spinner asked for before the
     * menu existed does not appear later.
     */
    private void hideRefreshSpinner()
    {
        if ( refreshItem != null )
        {
            android.support.v4.view.MenuItemCompat.collapseActionView( refreshItem );
        }
        refreshSpinning = false;
    }

    /**
     * Binds the list to the adapter, creating the adapter the first time with this activity as
     * click and context-menu listener. It then restores the saved scroll row and runs any pending
     * autoplay once a service is bound.
     */
    private void refreshPlaylistView()
    {
        if ( this.recyclerView == null )
        {
            return;
        }

        // An adapter that already exists is repointed at the current list instead of being
        // replaced, which keeps the RecyclerView's adapter the same object.
        RecyclerView.Adapter adapter = this.recyclerView.getAdapter();
        if ( adapter == null )
        {
            this.recyclerView.setAdapter(
                    new PlaylistAdapter(
                            this,
                            this,
                            this,
                            playlist,
                            R.layout.audio_list_row_audio433947 ) );
        }
        else
        {
            // The adapter set above is a PlaylistAdapter, so the cast holds for any adapter this
            // class installed.
            PlaylistAdapter playlistAdapter = (PlaylistAdapter) adapter;
            if ( playlistAdapter != null )
            {
                playlistAdapter.setPlaylist( playlist );
            }
        }

        // getPreferences is private to this activity and separate from the modes file returned by
        // getPrefs. savePlaylistPosition writes listIndex into it.
        SharedPreferences preferences = getPreferences( Context.MODE_PRIVATE );
        if ( preferences != null )
        {
            // With nothing saved, the list scrolls to row 0.
            int listIndex = preferences.getInt( "listIndex", 0 );
            if ( layoutManager != null )
            {
                layoutManager.scrollToPosition( listIndex );
            }
        }

        // Autoplay waits until both the list and the service exist; whichever of this method and
        // onServiceConnected comes last runs it.
        if ( playlist != null && audioService != null )
        {
            boolean isThisPlaylist = false;

            // An explicit track from the launching intent wins over autoPlayPending. It plays only
            // when the service is stopped, or paused on another playlist. For example, with
            // AutoPlayTrack 3 and a stopped service, track 3 plays; if the service is paused on
            // this playlist nothing plays, and the request is still consumed.
            if ( autoPlayTrack >= 0 )
            {
                isThisPlaylist = playlist.isSamePlaylist( audioService.getPlaylist() );
                // A paused track of this playlist is not replaced, so the user can resume it.
                if ( audioService.isStopped() || (audioService.isPaused() && !isThisPlaylist) )
                {
                    playTrackAt( autoPlayTrack );
                }
                autoPlayTrack = -1;
            }
            else if ( autoPlayPending )
            {
                // The pending-autoplay case starts the first track under the same conditions.
                isThisPlaylist = playlist.isSamePlaylist( audioService.getPlaylist() );
                if ( audioService.isStopped() || (audioService.isPaused() && !isThisPlaylist) )
                {
                    playTrackAt( 0 );
                }
            }
            else
            {
                // With no autoplay request the method ends here, leaving autoPlayPending as it is.
                return;
            }
            autoPlayPending = false;
        }
    }

    /**
     * Builds the screen, restores dialog and menu state from the bundle, reads the autoplay extra,
     * and decides how the playlist arrives: through the manager, or built directly from the
     * resource arrays. The order matters, because refreshPlaylistView needs recyclerView and
     * layoutManager set first.
     */
    @Override
    public void onCreate( Bundle savedInstanceState )
    {
        super.onCreate( savedInstanceState );

        // Kept for registering and unregistering the local receivers in onStart and onStop.
        broadcastManager = LocalBroadcastManager.getInstance( this );

        setToolbarTitle(
                R.string.Audio433947_activity_title );

        // The music controls are inflated in place of the stub before any control is looked up,
        // since the play, pause and seek views live in that layout.
        final ViewStub stub = (ViewStub) findViewById( R.id.music_controls );
        if ( stub != null )
        {
            stub.setLayoutResource( R.layout.music_controls );

            // With NO_ID, the inflated view keeps the id from its own layout rather than taking a
            // new one, so R.id.music_controls still finds it in onToolbarSwatchReady.
            stub.setInflatedId( View.NO_ID );
            View inflated = stub.inflate();
            if ( inflated == null )
            {
                stub.setVisibility( View.GONE );
            }
        }

        // Each control button that exists in the layout is routed to onClick. A button missing
        // from the layout is skipped.
        playButton = (ImageButton) findViewById( R.id.play );
        if ( playButton != null )
        {
            playButton.setOnClickListener( this );
        }

        pauseButton = (ImageButton) findViewById( R.id.pause );
        if ( pauseButton != null )
        {
            pauseButton.setOnClickListener( this );
        }

        ImageButton prev = (ImageButton) findViewById( R.id.prev );
        if ( prev != null )
        {
            prev.setOnClickListener( this );
        }

        ImageButton next = (ImageButton) findViewById( R.id.next );
        if ( next != null )
        {
            next.setOnClickListener( this );
        }

        ImageButton shuffleIndicator = (ImageButton)findViewById( R.id.indicator_shuffle );
        if ( shuffleIndicator != null )
        {
            shuffleIndicator.setOnClickListener( this );
        }

        final ImageButton repeatIndicator = (ImageButton)findViewById( R.id.indicator_repeat );
        if ( repeatIndicator != null )
        {
            repeatIndicator.setOnClickListener( this );
        }

        // Set up the RecyclerView
        recyclerView = (RecyclerView) findViewById( R.id.recycler );
        // Row content changes do not change the RecyclerView's own size, so it can skip a full
        // relayout on every notifyDataSetChanged.
        recyclerView.setHasFixedSize( true );
        layoutManager = new LinearLayoutManager( this );
        recyclerView.setLayoutManager( layoutManager );

        // Filled once per instance. It is later passed as the name argument of AppInfo.getAppName
        // in the fallback share text.
        if ( defaultColor == -1 )
        {
            defaultColor = AppInfo.getAppNameId( this );
        }

        boolean trackInfoActive;
        // Restores only view and dialog state. The playlist itself is not in the bundle; it is
        // loaded again or rebuilt below.
        if ( savedInstanceState != null )
        {
            trackInfoActive = savedInstanceState.getBoolean(
                    "ShowingTrackInfo" );
            showingTrackInfo = trackInfoActive;
            // The keys read here must match the ones written in onSaveInstanceState, including the
            // spelling LastBad7Html.
            lastBadHtml = savedInstanceState.getString( "LastBad7Html" );
            // A fetch that was running is recorded by its track. When the managed progress dialog
            // is restored, onPrepareDialog finds this track and starts the fetch again.
            pendingTrack = savedInstanceState.getParcelable(
                    "GettingTrackInfo" );
            if ( pendingTrack != null )
            {
                trackInfoActive = true;
            }
            trackInfoTitle = savedInstanceState.getString( "TrackInfoTitle" );
            trackInfoAlbum = savedInstanceState.getString( "TrackInfoAlbum" );
            trackInfoArtist = savedInstanceState.getString( "TrackInfoArtist" );
            trackInfoYear = savedInstanceState.getString( "TrackInfoYear" );
            trackInfoShoutcast = savedInstanceState.getString(
                    "TrackInfoShoutcast" );
            trackInfoDescription = savedInstanceState.getString(
                    "TrackInfoDescription" );
            trackInfoScrollY = savedInstanceState.getInt(
                    "TrackInfoScrollY", 0 );
            statusText = savedInstanceState.getString( "StatusText" );
            // The saved title is shown at once, before the service reconnects and
            // updatePlayerControls runs.
            if ( statusText != null )
            {
                setTrackTitle( statusText );
            }
            // These three restore the spinner request, whether the refresh action is needed, and
            // whether the list is expandable.
            refreshSpinning = savedInstanceState.getBoolean(
                    "StartProgressWhenActionReady" );
            needRefreshAction = savedInstanceState.getBoolean(
                    "NeedRefreshAction" );
            playlistExpandable = savedInstanceState.getBoolean(
                    "PlaylistIsExpandable" );
        }
        else
        {
            trackInfoActive = false;
        }

        Intent intent = getIntent();
        // Read only on a fresh start. After recreation the same intent is still attached, and
        // reading it again would start the track a second time.
        if ( intent != null && savedInstanceState == null )
        {
            autoPlayTrack = intent.getIntExtra( "AutoPlayTrack", -1 );
            intent.getBooleanExtra( "fromNotification", false );
        }

        // No path in this class sets autoPlayPending to true, so only autoPlayTrack can start
        // playback on open.
        autoPlayPending = false;

        // When the manager is idle, the list is either loaded through it (expandable) or built
        // here from resources. When the manager is busy, its coming broadcast will deliver the
        // list.
        if ( !Audio433947_PlaylistManager.isLoadingOrExpanding( this ) )
        {
            playlistExpandable = Playlist.isExpandable( this,
                    R.array.Audio433947_track_types,
                    R.array.Audio433947_track_files );

            // Expandable lists get the refresh action and a LOAD request. The answer arrives as
            // PLAYLIST_LOADED, or as PLAYLIST_NOT_LOADED, which triggers expansion.
            if ( playlistExpandable )
            {
                needRefreshAction = true;
                // Sent as MAX_AGE_MILLISECS: 1 × 1000 × 60 × 60 × 24 = 86,400,000 ms, one day.
                // When the track-info dialog was showing or its fetch was running, 0 is sent
                // instead.
                schedulePlaylistLoad( !showingTrackInfo && !trackInfoActive
                        ? 1L * 1000 * 60 * 60 * 24
                        : 0L );
            }
            else
            {
                // A non-expandable list is built synchronously from the four parallel arrays
                // (files, titles, descriptions, types) and shown at once; no manager is involved.
                Playlist.PlaylistExpander expander = new Playlist.PlaylistExpander( this );
                expander.name = "Audio433947/playlist_859450_245788_433947";
                // The arrays are read index by index together, so entry i of each describes the
                // same track.
                Playlist.PlaylistExpander loaded = expander.withResources( this,
                        R.array.Audio433947_track_files,
                        R.array.Audio433947_track_titles,
                        R.array.Audio433947_track_descriptions,
                        R.array.Audio433947_track_types );
                loaded.source = Playlist.PlaylistSource.AUTOMATIC;
                loaded.shuffleMode = getShuffleMode();
                loaded.repeatMode = getRepeatMode();
                loaded.ownerClassName = getClass().getName();
                playlist = loaded.build();
                refreshPlaylistView();
            }
        }
        else
        {
            // Only a fresh start needs these values computed; after recreation they came from the
            // bundle.
            if ( savedInstanceState == null )
            {
                playlistExpandable = Playlist.isExpandable( this,
                        R.array.Audio433947_track_types,
                        R.array.Audio433947_track_files );
                needRefreshAction = playlistExpandable;
            }

            // While an expansion is running the spinner is shown. The later PLAYLIST_EXPANDED or
            // ERROR broadcast hides it, but only if a receiver is registered by then.
            boolean expanding = Audio433947_PlaylistManager.isExpanding( this );

            if ( expanding )
            {
                showRefreshSpinner();
            }
        }

        // Assume they want to control the music volume
        setVolumeControlStream(
                android.media.AudioManager.STREAM_MUSIC );

        // The ad layout may be absent; the cast then passes null to the loader.
        AdLoader.load(
                this,
                (LinearLayout)findViewById( R.id.contentAdLayout ) );

        // The rotation is read once, here.
        Display display = ( (WindowManager) getSystemService( Context.WINDOW_SERVICE ) ).getDefaultDisplay();
        if ( display != null )
        {
            displayRotation = display.getRotation();
        }

        // -1 means no title colour is known yet, so applyToolbarColors takes the active colour
        // from the toolbar theme.
        applyToolbarColors( -1 );
    }

    /**
     * Starts a LOAD of the saved JSON file. The argument is passed as MAX_AGE_MILLISECS, and the
     * answer comes back as PLAYLIST_LOADED or PLAYLIST_NOT_LOADED.
     */
    private void schedulePlaylistLoad( long delay )
    {
        Intent intent = new Intent( "com.bribera.laguindia.populer.Audio433947.PlaylistManager.action.LOAD", null,
                this, Audio433947_PlaylistManager.class );
        intent.putExtra(
                "com.bribera.laguindia.populer.PlaylistManager.extra.FILENAME",
                "Audio433947_playlist.json" );
        intent.putExtra(
                "com.bribera.laguindia.populer.PlaylistManager.extra.MAX_AGE_MILLISECS",
                delay );
        startService( intent );
    }

    @Override
    protected boolean isToolbarEnabled()
    {
        return true;
    }

    /**
     * Treats a device as having telephony unless a TelephonyManager exists and reports
     * PHONE_TYPE_NONE. A null manager therefore counts as telephony present; a Wi-Fi-only tablet
     * counts as none.
     */
    private boolean hasTelephony()
    {
        boolean hasTelephony;

        TelephonyManager tm = (TelephonyManager) getSystemService( Context.TELEPHONY_SERVICE );
        if ( tm == null || tm.getPhoneType() != TelephonyManager.PHONE_TYPE_NONE )
        {
            hasTelephony = true;
        }
        else
        {
            hasTelephony = false;
        }

        return hasTelephony;
    }

    /**
     * A swatch colour of -1 means none was found: the controls keep their background, but the text
     * and icon colours are still recomputed from titleColor.
     */
    @Override
    protected void onToolbarSwatchReady( final int swatchColor,
            final int titleColor )
    {
        if ( swatchColor != -1 )
        {
            toolbarColor = swatchColor;
            LinearLayout v = (LinearLayout) findViewById(
                    R.id.music_controls );
            if ( v != null )
            {
                v.setBackgroundColor( toolbarColor );
            }
        }
        applyToolbarColors( titleColor );
    }

    /**
     * Chooses the active colour: the toolbar theme's text colour when -1 is passed, otherwise the
     * given colour. The inactive colour is derived from it through the theme. Buttons, title and
     * times get the active colour; shuffle and repeat start inactive until updateShuffleIcon and
     * updateRepeatIcon run.
     */
    private void applyToolbarColors( final int toolbarTextColor )
    {
        // When -1 is passed and no toolbar theme is set, activeColor keeps its previous value, the
        // field default on first use.
        if ( toolbarTextColor == -1 )
        {
            int toolbarTheme = ThemeUtils.getThemeResId(
                    this, R.attr.toolbar_theme );
            if ( toolbarTheme != 0 )
            {
                activeColor = ThemeUtils.getTextColor(
                        ThemeUtils.getThemedContext( this, toolbarTheme ) );
            }
        }
        else
        {
            activeColor = toolbarTextColor;
        }

        // The inactive colour equals the active one unless a toolbar theme can supply a dimmer
        // version.
        inactiveColor = activeColor;
        int toolbarTheme = ThemeUtils.getThemeResId(
                this, R.attr.toolbar_theme );
        if ( toolbarTheme != 0 )
        {
            inactiveColor = ThemeUtils.getInactiveColor(
                    ThemeUtils.getThemedContext( this, toolbarTheme ),
                    activeColor );
        }

        // SRC_IN replaces each icon's own colour with the filter colour while keeping its shape.
        ImageView play = (ImageView)findViewById( R.id.play );
        if ( play != null )
        {
            play.setColorFilter( activeColor,
                    PorterDuff.Mode.SRC_IN );
        }

        play = (ImageView)findViewById( R.id.pause );
        if ( play != null )
        {
            play.setColorFilter( activeColor,
                    PorterDuff.Mode.SRC_IN );
        }

        TextView trackTitle = (TextView)findViewById( R.id.track_title );
        if ( trackTitle != null )
        {
            trackTitle.setTextColor( activeColor );
        }

        TextView timeCurrent = (TextView)findViewById( R.id.time_current );
        if ( timeCurrent != null )
        {
            timeCurrent.setTextColor( activeColor );
        }

        ImageView prev = (ImageView)findViewById( R.id.prev );
        if ( prev != null )
        {
            prev.setColorFilter( activeColor,
                    PorterDuff.Mode.SRC_IN );
        }
        ImageView next = (ImageView)findViewById( R.id.next );
        if ( next != null )
        {
            next.setColorFilter( activeColor,
                    PorterDuff.Mode.SRC_IN );
        }

        // Shuffle and repeat start inactive; their later updates may switch them to the active
        // colour.
        ImageView shuffle = (ImageView)findViewById( R.id.indicator_shuffle );
        if ( shuffle != null )
        {
            shuffle.setColorFilter( inactiveColor,
                    PorterDuff.Mode.SRC_IN );
        }
        ImageView repeat = (ImageView)findViewById( R.id.indicator_repeat );
        if ( repeat != null )
        {
            repeat.setColorFilter( inactiveColor,
                    PorterDuff.Mode.SRC_IN );
        }

        TextView timeTotal = (TextView)findViewById( R.id.time_total );
        if ( timeTotal != null )
        {
            timeTotal.setTextColor( activeColor );
        }
    }

    /**
     * Loads the ad into the same layout that onCreate used, after the base class's delayed step.
     */
    @Override
    public void onDelayedAdLoad()
    {
        super.onDelayedAdLoad();

        AdLoader.load(
                this,
                (LinearLayout)findViewById( R.id.contentAdLayout ) );
    }

    /**
     * Shows pause only while the player is playing this screen's playlist, otherwise play. For
     * example, with the service playing another screen's list, this screen shows play, and tapping
     * it hands this list to the service.
     */
    private void updatePlayPauseVisibility( boolean playing )
    {
        boolean playOnly;

        // A true argument is ignored unless this playlist is the one in the service.
        playOnly = playing && isPlayingThisPlaylist();

        // The buttons are looked up again when needed, since this can run from broadcasts before
        // the fields are set.
        if ( playButton == null )
        {
            playButton = (ImageButton) findViewById( R.id.play );
        }
        if ( playButton != null )
        {
            if ( playOnly )
            {
                playButton.setVisibility( View.GONE );
            }
            else
            {
                playButton.setVisibility( View.VISIBLE );
            }
        }

        if ( pauseButton == null )
        {
            pauseButton = (ImageButton) findViewById( R.id.pause );
        }
        if ( pauseButton != null )
        {
            if ( playOnly )
            {
                pauseButton.setVisibility( View.VISIBLE );
            }
            else
            {
                pauseButton.setVisibility( View.GONE );
            }
        }
    }

    /**
     * Binds the player and cache services if they are not already bound, and registers the three
     * local receivers. Player controls are then drawn from whatever state is known; they are
     * redrawn when the service connects.
     */
    @Override
    protected void onStart()
    {
        super.onStart();

        // The preferred player type is read on every start.
        playerType = PodcastPreferences.getPlayerType( this );

        // BIND_AUTO_CREATE creates the service if needed. The START action and player type 0 go
        // with the bind intent.
        if ( !serviceBound && !serviceBinding )
        {
            serviceBinding = true;
            Intent intent = new Intent(
                    "com.bribera.laguindia.populer.audio.action.START", null, this,
                    AudioService.class );
            intent.putExtra( "com.bribera.laguindia.populer.extra.PLAYER_TYPE", 0 );
            // playerConnection.onServiceConnected sets serviceBound and does the first sync with
            // the service.
            bindService( intent, playerConnection, Context.BIND_AUTO_CREATE );
        }

        // The cache service is bound beside the player; onStop unbinds it.
        if ( !cacheBound )
        {
            cacheBound = bindService( new Intent(
                    "com.bribera.laguindia.populer.AudioCache.action.START", null, this,
                    AudioCacheService.class ), cacheConnection, Context.BIND_AUTO_CREATE );
        }

        // A receiver is registered only when none is held; onStop unregisters it and nulls the
        // field, so each start registers one fresh receiver.
        if ( audioServiceReceiver == null )
        {
            IntentFilter intentFilter = new IntentFilter(
                    "com.bribera.laguindia.populer.broadcast.STATE_CHANGED" );

            intentFilter.addAction(
                    "com.bribera.laguindia.populer.broadcast.NOW_PLAYING_TEXT_CHANGED" );
            intentFilter.addAction(
                    "com.bribera.laguindia.populer.broadcast.POSITION_CHANGED" );
            intentFilter.addAction(
                    "com.bribera.laguindia.populer.broadcast.TRACK_CHANGED" );
            intentFilter.addAction(
                    "com.bribera.laguindia.populer.broadcast.ERROR" );
            // A broadcast with no categories still matches a filter that lists CATEGORY_DEFAULT.
            intentFilter.addCategory( Intent.CATEGORY_DEFAULT );
            audioServiceReceiver = new AudioServiceReceiver();
            if ( audioServiceReceiver != null )
            {
                broadcastManager.registerReceiver( audioServiceReceiver, intentFilter );
            }
        }

        // The ringtone receiver listens for RINGTONE_SET and ERROR from the ringtone service.
        if ( ringtoneReceiver == null )
        {
            IntentFilter intentFilter = new IntentFilter(
                    "com.bribera.laguindia.populer.SetRingtoneService.RINGTONE_SET" );
            intentFilter.addAction( "com.bribera.laguindia.populer.SetRingtoneService.ERROR" );
            intentFilter.addCategory( Intent.CATEGORY_DEFAULT );
            ringtoneReceiver = new SetRingtoneReceiver();
            if ( ringtoneReceiver != null )
            {
                broadcastManager.registerReceiver( ringtoneReceiver, intentFilter );
            }
        }

        // The playlist receiver gets every PlaylistManager result. Because it is unregistered in
        // onStop, results arriving while the screen is stopped are not seen.
        if ( playlistReceiver == null )
        {
            IntentFilter intentFilter = new IntentFilter(
                    "com.bribera.laguindia.populer.Audio433947.PlaylistManager.broadcast.PLAYLIST_LOADED" );
            intentFilter.addAction( "com.bribera.laguindia.populer.Audio433947.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED" );
            intentFilter.addAction( "com.bribera.laguindia.populer.Audio433947.PlaylistManager.broadcast.PLAYLIST_SAVED" );
            intentFilter.addAction( "com.bribera.laguindia.populer.Audio433947.PlaylistManager.broadcast.PLAYLIST_EXPANDED" );
            intentFilter.addAction( "com.bribera.laguindia.populer.Audio433947.PlaylistManager.broadcast.ERROR" );
            intentFilter.addCategory( Intent.CATEGORY_DEFAULT );
            playlistReceiver = new PlaylistManagerReceiver();
            if ( playlistReceiver != null )
            {
                broadcastManager.registerReceiver( playlistReceiver, intentFilter );
            }
        }

        // With no service yet, this shows the stopped, no-track state until the connection
        // arrives.
        updatePlayerControls();
    }

    /**
     * Colours the shuffle indicator: active for SHUFFLE, inactive for SEQUENTIAL and for any other
     * value. SHUFFLE keeps whichever drawable the button already has.
     */
    private void updateShuffleIcon( Playlist.ShuffleMode shuffleMode )
    {
        ImageButton video = (ImageButton) findViewById( R.id.indicator_shuffle );
        if ( video != null )
        {
            int addColor;
            switch ( shuffleMode )
            {
                case SEQUENTIAL:
                    video.setImageDrawable( getResources().getDrawable(
                            R.drawable.ic_shuffle_black_24dp ) );
                    addColor = inactiveColor;
                    break;
                case SHUFFLE:
                    addColor = activeColor;
                    break;
                // Any other mode gets the inactive look and returns early.
                default:
                    video.setImageDrawable( getResources().getDrawable(
                            R.drawable.ic_shuffle_black_24dp ) );
                    video.setColorFilter( inactiveColor,
                            PorterDuff.Mode.SRC_IN );
                    return;
            }
            video.setColorFilter( addColor, PorterDuff.Mode.SRC_IN );
        }
    }

    /**
     * Sets the repeat indicator's drawable and colour per mode: OFF is the plain icon, inactive;
     * ONE_TRACK is the repeat-one icon, active; ALL_TRACKS is the plain icon, active. Any other
     * value falls back to OFF's look.
     */
    private void updateRepeatIcon( Playlist.RepeatMode repeatMode )
    {
        ImageView video = (ImageView) findViewById( R.id.indicator_repeat );
        if ( video != null )
        {
            int addColor;
            switch ( repeatMode )
            {
                case OFF:
                    video.setImageDrawable( getResources().getDrawable(
                            R.drawable.ic_repeat_black_24dp ) );
                    addColor = inactiveColor;
                    break;
                case ONE_TRACK:
                    video.setImageDrawable( getResources().getDrawable(
                            R.drawable.ic_repeat_one_black_24dp ) );
                    addColor = activeColor;
                    break;
                case ALL_TRACKS:
                    video.setImageDrawable( getResources().getDrawable(
                            R.drawable.ic_repeat_black_24dp ) );
                    video.setColorFilter(
                            ThemeUtils.resolveColor( this, R.attr.colorPrimary ) );
                    addColor = activeColor;
                    break;
                default:
                    video.setImageDrawable( getResources().getDrawable(
                            R.drawable.ic_repeat_black_24dp ) );
                    video.setColorFilter( inactiveColor,
                            PorterDuff.Mode.SRC_IN );
                    return;
            }
            video.setColorFilter( addColor,
                    PorterDuff.Mode.SRC_IN );
        }
    }

    /**
     * Saves an expandable list unless the manager is already saving or expanding. It then cancels
     * the sync pass, unbinds both services, unregisters all three receivers, drops cached view
     * references and hides the spinner. audioService itself stays set until onDestroy.
     */
    @Override
    protected void onStop()
    {
        super.onStop();

        // Lists built directly from resources are never saved; only manager-driven lists are
        // written back.
        if ( playlistExpandable )
        {
            if ( !Audio433947_PlaylistManager.isSavingOrExpanding( this ) )
            {
                savePlaylist();
            }
        }

        if ( cacheSyncTask != null )
        {
            // cancel(true) may interrupt the background thread, and the loop also stops at its
            // next isCancelled check.
            cacheSyncTask.cancel( true );
            cacheSyncTask = null;
        }

        // Unbinding while the bind is still pending is allowed, and it cancels that pending
        // connection.
        if ( serviceBound || serviceBinding )
        {
            unbindService( playerConnection );
            serviceBound = false;
            serviceBinding = false;
        }

        if ( cacheBound )
        {
            unbindService( cacheConnection );
            cacheBound = false;
        }

        if ( audioServiceReceiver != null )
        {
            broadcastManager.unregisterReceiver( audioServiceReceiver );

            audioServiceReceiver = null;
        }

        if ( ringtoneReceiver != null )
        {
            broadcastManager.unregisterReceiver( ringtoneReceiver );

            ringtoneReceiver = null;
        }

        if ( playlistReceiver != null )
        {
            broadcastManager.unregisterReceiver( playlistReceiver );

            playlistReceiver = null;
        }

        // Nulling these makes the next setTrackTitle or updatePlayerControls look the views up
        // again.
        titleView = null;
        seekBar = null;

        // The spinner is collapsed and any pending start is dropped; onRestart decides whether to
        // expand again.
        hideRefreshSpinner();
    }

    /**
     * Puts the current list into the manager's static slot and asks the manager to write it to the
     * JSON file. The PLAYLIST_SAVED reply changes nothing here.
     */
    private void savePlaylist()
    {
        Intent intent = new Intent( "com.bribera.laguindia.populer.Audio433947.PlaylistManager.action.SAVE", null,
                this, Audio433947_PlaylistManager.class );
        intent.putExtra(
                "com.bribera.laguindia.populer.PlaylistManager.extra.FILENAME",
                "Audio433947_playlist.json" );
        // The slot must hold the list before startService, since the intent carries only the file
        // name.
        Audio433947_PlaylistManager.setCachedPlaylist( playlist );
        startService( intent );
    }

    /**
     * Looks up the total-time label on first use and keeps the reference.
     */
    private void setTotalTime( String text )
    {
        if ( totalTimeView == null )
        {
            totalTimeView = (TextView) findViewById( R.id.time_total );
        }
        if ( totalTimeView != null )
        {
            totalTimeView.setText( text );
        }
    }

    /**
     * Selects the row in the screen's list, then hands the list to the service and sends a PLAY
     * intent with that index. Nothing is sent when the adapter has no item at the index or no
     * service is bound.
     */
    private void playTrackAt( int index )
    {
        if ( playlist != null )
        {
            // The current index is set even if the play request is not sent, so the row selection
            // can move without playback.
            playlist.setCurrentIndex( index );
        }

        AudioItem selectedAudioItem;
        PlaylistAdapter playlistAdapter;
        // The item is taken from the adapter rather than the list; a missing adapter or row leaves
        // it null and stops the method here.
        RecyclerView.Adapter adapter = recyclerView.getAdapter();
        if ( adapter != null )
        {
            playlistAdapter = (PlaylistAdapter) adapter;
            selectedAudioItem = (AudioItem) playlistAdapter.getItem( index );
        }
        else
        {
            selectedAudioItem = null;
        }
        if ( selectedAudioItem == null )
        {
        }
        else
        {
            if ( audioService != null )
            {
                // The whole list goes to the service before each play, so the service plays from
                // this screen's list even if it held another one.
                audioService.setPlaylist( playlist );
                audioService.startPosition = 0;
                audioService.setAutoPlay( false );

                // The play action name comes from the service itself, with the track index as an
                // extra.
                Intent intent = new Intent(
                        audioService.getPlayAction(), null, this, audioService.getClass() );
                intent.putExtra( "com.bribera.laguindia.populer.extra.TRACK_INDEX", index );

                startService( intent );
                // Forces the title view to be looked up again on the next title update.
                titleView = null;
                // When not bound, the same intent is used to bind, so onServiceConnected will sync
                // the controls; when bound, they are refreshed right away.
                if ( !serviceBound )
                {
                    serviceBinding = true;
                    bindService( intent, playerConnection,
                            Context.BIND_AUTO_CREATE );
                }
                else
                {
                    updatePlayerControls();
                }
            }
        }
    }

    /**
     * Checks the shuffle and repeat radio items that match the saved modes each time the menu
     * opens. An unknown repeat mode checks off.
     */
    @Override
    public boolean onPrepareOptionsMenu( Menu menu )
    {
        MenuItem item = menu.findItem( R.id.shuffle_mode );
        if ( item != null )
        {
            SubMenu subMenu = item.getSubMenu();
            if ( subMenu != null )
            {
                // Any mode other than SEQUENTIAL checks the shuffle-on item.
                MenuItem shuffleItem = subMenu.findItem(
                        getShuffleMode() == Playlist.ShuffleMode.SEQUENTIAL ?
                                R.id.shuffle_mode_off :
                                R.id.shuffle_mode_on );
                if ( shuffleItem != null )
                {
                    shuffleItem.setChecked( true );
                }
            }
        }

        item = menu.findItem( R.id.repeat_mode );
        if ( item != null )
        {
            SubMenu subMenu = item.getSubMenu();
            if ( subMenu != null )
            {
                Playlist.RepeatMode mode = getRepeatMode();
                int menuID;
                switch ( mode )
                {
                    case ALL_TRACKS:
                        menuID = R.id.repeat_mode_all;
                        break;
                    case ONE_TRACK:
                        menuID = R.id.repeat_mode_single;
                        break;
                    case OFF:
                    default:
                        menuID = R.id.repeat_mode_off;
                        break;
                }

                MenuItem repeatItem = subMenu.findItem( menuID );
                if ( repeatItem != null )
                {
                    repeatItem.setChecked( true );
                }
            }
        }

        return super.onPrepareOptionsMenu( menu );
    }

    /**
     * Continues a sound request after the system write-settings screen returns. Code 50 is the
     * request code used by requestWriteSettingsPermission; any other code only goes to the base
     * class.
     */
    @Override
    protected void onActivityResult(
            int requestCode, int resultCode, Intent data )
    {
        switch ( requestCode )
        {
            // The result code is not used; whether the grant exists is read again with
            // canWriteSettings.
            case 50: // ACTION_MANAGE_WRITE_SETTINGS
            {
                if ( canWriteSettings() )
                {
                    // With write access granted and a request pending, the storage-permission step
                    // follows, using the saved group and row.
                    if ( pendingRequestCode != -1 && pendingPermissionType != -1 )
                    {
                        requestStoragePermission(
                                pendingRequestCode, pendingPermissionType );
                    }
                }
                else
                {
                    // Without the grant, the pending request is dropped and nothing is set.
                    pendingRequestCode = -1;
                    pendingPermissionType = -1;
                }
            }
            break;
        }

        super.onActivityResult( requestCode, resultCode, data );
    }

    @Override
    public void onBackPressed()
    {
        super.onBackPressed();
    }

    /**
     * Dispatches a row menu choice. The group id picks the action, and the item id is the row
     * index, as set in onCreateItemContextMenu. The groups are: 1 to 3 for sound types, 4 for
     * share, 6 for track info, 11 to 13 and 19 for cache actions, and 14 to 18 for playback
     * actions. Unknown groups go to the base class.
     */
    @Override
    public boolean onContextItemSelected( MenuItem item )
    {
        int itemId = item.getItemId();
        // An item id of -1 carries no row, so the base class handles it.
        if ( itemId == -1 )
        {
            return super.onContextItemSelected( item );
        }
        switch ( item.getGroupId() )
        {
            // Sound assignment first needs the write-settings grant and then storage permission.
            // When write access is already there, the storage step starts at once; otherwise the
            // user is sent to the settings screen first.
            case 1:
                if ( ringtoneAllowed )
                {
                    if ( canWriteSettings() )
                    {
                        requestStoragePermission( 1, itemId );
                    }
                    else
                    {
                        requestWriteSettingsPermission( 1, itemId );
                    }
                }
                break;
            case 2:
                if ( notificationAllowed )
                {
                    if ( canWriteSettings() )
                    {
                        requestStoragePermission( 2, itemId );
                    }
                    else
                    {
                        requestWriteSettingsPermission( 2, itemId );
                    }
                }
                break;
            case 3:
                if ( alarmAllowed )
                {
                    if ( canWriteSettings() )
                    {
                        requestStoragePermission( 3, itemId );
                    }
                    else
                    {
                        requestWriteSettingsPermission( 3, itemId );
                    }
                }
                break;
            // Sharing a row builds its text with buildTrackText and falls back to the listening_to
            // text with the app's name when that text is empty.
            case 4:
                if ( shareAllowed )
                {
                    Intent intent = null;

                    if ( playlist != null )
                    {
                        AudioItem audioItem = playlist.getItem( itemId );
                        if ( audioItem != null )
                        {
                            String shareText = buildTrackText( audioItem );
                            // Empty text means the row had neither a title nor a URI.
                            if ( shareText.length() == 0 )
                            {
                                shareText = getString(
                                        R.string.listening_to,
                                        AppInfo.getAppName(
                                                this, defaultColor ) );
                            }
                            intent = new Intent( Intent.ACTION_SEND );
                            intent.setType( "text/plain" );
                            intent.putExtra( Intent.EXTRA_TEXT, shareText );
                        }
                        else
                        {
                            Toast.makeText(
                                    this,
                                    R.string.error_could_not_get_selected_item,
                                    Toast.LENGTH_LONG ).show();
                        }
                    }
                    else
                    {
                        Toast.makeText( this, R.string.error_no_playlist,
                                Toast.LENGTH_LONG ).show();
                    }

                    if ( intent != null )
                    {
                        startActivity( intent );
                    }
                }
                break;
            // Records the row as pendingTrack and shows progress dialog 3, whose onPrepareDialog
            // starts the matching info fetch.
            case 6:
                if ( playlist != null )
                {
                    AudioItem audioItem = playlist.getItem( itemId );
                    if ( audioItem != null )
                    {
                        audioItem.type.isLive();
                        pendingTrack = audioItem;
                        // showDialog must come after pendingTrack is set, because onPrepareDialog
                        // reads it right away.
                        showDialog( 3 );
                    }
                }
                break;

            // Downloads a cacheable, non-live track and plays it afterwards. The play request is
            // built as a PendingIntent for the player service and given to the cache service as
            // its autoplay action.
            case 11:
                if ( playlist != null )
                {
                    AudioItem audioItem = playlist.getItem( itemId );
                    if ( audioItem != null && audioItem.isCacheable() )
                    {
                        if ( !audioItem.type.isLive() )
                        {
                            // A fresh request code keeps this PendingIntent distinct from earlier
                            // ones; PendingIntents with equal intents and the same request code
                            // are treated as one.
                            int requestCode = RequestCodes.next();
                            Playlist currentPlaylist = playlist;

                            String title = audioItem.title;

                            // The play intent names the row index, player type 0, the playlist id
                            // when known, the manager's preferences prefix and, when present, the
                            // title.
                            Intent intent = new Intent(
                                    "com.bribera.laguindia.populer.audio.action.PLAY",
                                    null,
                                    this,
                                    AudioService.class );
                            intent.putExtra(
                                    "com.bribera.laguindia.populer.extra.TRACK_INDEX", itemId );
                            intent.putExtra(
                                    "com.bribera.laguindia.populer.extra.PLAYER_TYPE", 0 );
                            if ( currentPlaylist != null )
                            {
                                intent.putExtra(
                                        "com.bribera.laguindia.populer.extra.PLAYLIST_ID",
                                        currentPlaylist.id );
                            }
                            intent.putExtra(
                                    "com.bribera.laguindia.populer.extra.PLAYLIST_MANAGER_PREFIX",
                                    Audio433947_PlaylistManager.getPrefsPrefix() );
                            if ( title != null && !title.isEmpty() )
                            {
                                intent.putExtra( "com.bribera.laguindia.populer.extra.TITLE", title );
                            }

                            // A second PendingIntent, with its own request code, lets the receiver
                            // of the play intent have the playlist loaded from the same JSON file.
                            Intent loadPlaylistIntent = Audio433947_PlaylistManager.createLoadIntent(
                                    this, "Audio433947_playlist.json" );
                            intent.putExtra(
                                    "com.bribera.laguindia.populer.extra.PLAYLIST_LOAD_INTENT",
                                    PendingIntent.getService(
                                            this,
                                            RequestCodes.next(),
                                            loadPlaylistIntent,
                                            0 ) );

                            // Flags 0 means no update or one-shot behaviour; a null result gives
                            // an error toast instead.
                            PendingIntent pendingIntent = PendingIntent.getService(
                                    this, requestCode, intent, 0 );
                            if ( pendingIntent != null )
                            {
                                boolean localHandled = false;

                                // A bound cache service is called directly; otherwise the same
                                // request goes to it as a DOWNLOAD intent with AUTOPLAY true and
                                // the PendingIntent.
                                if ( audioCacheService != null )
                                {
                                    audioCacheService.startDownload(
                                            audioItem.uri,
                                            false,
                                            true,
                                            pendingIntent );
                                    localHandled = true;
                                }

                                // The intent path starts the cache service even when it is not
                                // bound.
                                if ( !localHandled )
                                {
                                    Intent serviceIntent = new Intent(
                                            "com.bribera.laguindia.populer.AudioCache.action.DOWNLOAD",
                                            null,
                                            getApplicationContext(),
                                            AudioCacheService.class );
                                    serviceIntent.putExtra(
                                            "com.bribera.laguindia.populer.extra.FROM_URI",
                                            audioItem.uri );
                                    serviceIntent.putExtra(
                                            "com.bribera.laguindia.populer.extra.AUTOPLAY",
                                            true );
                                    serviceIntent.putExtra(
                                            "com.bribera.laguindia.populer.extra.AUTOPLAY_INTENT",
                                            pendingIntent );
                                    startService( serviceIntent );
                                }

                                getEventName();
                                getActivityTitleForAnalytics();
                            }
                            else
                            {
                                Toast.makeText(
                                        this,
                                        R.string
                                                .error_unable_to_start_audio_service,
                                        Toast.LENGTH_LONG ).show();
                            }
                        }
                    }
                }
                break;
            // Downloads a cacheable, non-live track without playing it, either directly or through
            // a DOWNLOAD intent with AUTOPLAY false.
            case 12:
                if ( playlist != null )
                {
                    AudioItem audioItem = playlist.getItem( itemId );
                    if ( audioItem != null && audioItem.isCacheable() )
                    {
                        if ( !audioItem.type.isLive() )
                        {
                            if ( audioCacheService != null )
                            {
                                audioCacheService.download( audioItem.uri );
                            }
                            else
                            {
                                Intent intent = new Intent(
                                        "com.bribera.laguindia.populer.AudioCache.action.DOWNLOAD",
                                        null,
                                        getApplicationContext(),
                                        AudioCacheService.class );
                                intent.putExtra(
                                        "com.bribera.laguindia.populer.extra.FROM_URI",
                                        audioItem.uri );
                                intent.putExtra(
                                        "com.bribera.laguindia.populer.extra.AUTOPLAY",
                                        false );
                                startService( intent );
                            }
                        }
                    }
                }
                break;
            // Cancelling needs the bound cache service; without it the choice is ignored.
            case 13:
                if ( playlist != null && audioCacheService != null )
                {
                    AudioItem audioItem = playlist.getItem( itemId );
                    if ( audioItem != null )
                    {
                        audioCacheService.cancelDownload( audioItem.uri );
                    }
                }
                break;
            // Both groups start the row through playTrackAt.
            case 14:
                playTrackAt( itemId );
                getEventName();
                getActivityTitleForAnalytics();
                break;
            case 15:
                playTrackAt( itemId );
                getEventName();
                getActivityTitleForAnalytics();
                break;
            // Pause applies only when the row is the service's current track in this playlist; for
            // any other row nothing happens.
            case 16:
                if ( audioService != null )
                {
                    if ( playlist != null )
                    {
                        // isCurrentIndex is checked on this screen's list, which can be the
                        // service's own instance after onServiceConnected.
                        if ( playlist.isSamePlaylist( audioService.getPlaylist() ) && playlist.isCurrentIndex( itemId ) )
                        {
                            audioService.startPosition = 0;
                            audioService.setAutoPlay( false );

                            Intent intent = new Intent( audioService.getPauseAction(), null, this,
                                    audioService.getClass() );
                            startService( intent );
                        }
                    }
                }
                break;
            // Stop follows the same current-track rule as pause.
            case 17:
                if ( audioService != null )
                {
                    if ( playlist != null )
                    {
                        if ( playlist.isSamePlaylist( audioService.getPlaylist() ) && playlist.isCurrentIndex( itemId ) )
                        {
                            audioService.startPosition = 0;
                            audioService.setAutoPlay( false );

                            Intent intent = new Intent( audioService.getStopAction(), null, this,
                                    audioService.getClass() );
                            startService( intent );
                        }
                    }
                }
                break;
            case 18:
                if ( audioService != null )
                {
                    if ( playlist != null )
                    {
                        boolean notifyDatasetChanged = false;
                        // Rewind: for the service's current track, the player is also sought to 0.
                        // For any other track only the stored playback position, keyed by
                        // playlist.uriAt, is reset; without a cache service that track is left as
                        // is.
                        if ( playlist.isSamePlaylist( audioService.getPlaylist() ) && playlist.isCurrentIndex( itemId ) )
                        {
                            audioService.startPosition = 0;
                            audioService.setAutoPlay( false );
                            audioService.seekTo( 0 );
                            if ( audioCacheService != null )
                            {
                                audioCacheService.setDownloadProgress(
                                        playlist.uriAt( itemId ), 0 );
                            }
                            notifyDatasetChanged = true;
                        }
                        else if ( audioCacheService != null )
                        {
                            audioCacheService.setDownloadProgress(
                                    playlist.uriAt( itemId ), 0 );
                            notifyDatasetChanged = true;
                        }
                        if ( notifyDatasetChanged )
                        {
                            // All rows are redrawn so the reset progress shows.
                            RecyclerView.Adapter adapter = recyclerView.getAdapter();
                            if ( adapter != null )
                            {
                                adapter.notifyDataSetChanged();
                            }
                        }
                    }
                }
                break;
            // Deletes the cached copy directly when the cache service is bound, otherwise through
            // a DELETE intent carrying the URI.
            case 19:
                if ( playlist != null )
                {
                    AudioItem audioItem = playlist.getItem( itemId );
                    if ( audioItem != null )
                    {
                        if ( audioCacheService != null )
                        {
                            audioCacheService.deleteCached( audioItem.uri );
                        }
                        else
                        {
                            Intent intent = new Intent(
                                    "com.bribera.laguindia.populer.AudioCache.action.DELETE",
                                    null,
                                    getApplicationContext(),
                                    AudioCacheService.class );
                            intent.putExtra(
                                    "com.bribera.laguindia.populer.extra.FROM_URI",
                                    audioItem.uri );
                            startService( intent );
                        }
                    }
                }
                break;
            default:
                return super.onContextItemSelected( item );
        }
        return true;
    }

    /**
     * Handles the options menu. Items not handled here, including the shuffle items that leave
     * handled false, are passed to the base class.
     */
    @Override
    public boolean onOptionsItemSelected( MenuItem item )
    {
        boolean handled = false;

        Playlist.RepeatMode mode = null;
        Playlist.ShuffleMode shuffleMode = null;

        switch ( item.getItemId() )
        {
            // Refresh records the scroll row, so it can be restored after the list comes back, and
            // then expands the list again from resources.
            case R.id.refresh:
            {
                savePlaylistPosition();
                expandPlaylist();
                getEventName();
                getActivityTitleForAnalytics();
                handled = true;
            }
            break;

            case R.id.goto_current_track:
                // Scrolls to the row of the loaded track; without one, says so.
                if ( isPlayingThisPlaylist() && !audioService.isStopped() &&
                        playlist.getCurrentIndex() != -1 )
                {
                    layoutManager.scrollToPositionWithOffset( playlist.getCurrentIndex(), 0 );
                }
                else
                {
                    Toast.makeText(
                            this,
                            R.string.no_current_track,
                            Toast.LENGTH_LONG ).show();
                }
                handled = true;
                break;
            // Repeat choices need a list; without one the item is left to the base class.
            case R.id.repeat_mode_off:
                mode = Playlist.RepeatMode.OFF;
                if ( playlist != null )
                {
                    applyRepeatMode( mode, null );
                    handled = true;
                }
                break;
            case R.id.repeat_mode_single:
                mode = Playlist.RepeatMode.ONE_TRACK;
                if ( playlist != null )
                {
                    applyRepeatMode( mode, null );
                    handled = true;
                }
                break;
            case R.id.repeat_mode_all:
                mode = Playlist.RepeatMode.ALL_TRACKS;
                if ( playlist != null )
                {
                    applyRepeatMode( mode, null );
                    handled = true;
                }
                break;

            // Shuffle is applied even without a list, since applyShuffleMode also updates the
            // service's list and the saved preference.
            case R.id.shuffle_mode_off:
                shuffleMode = Playlist.ShuffleMode.SEQUENTIAL;
                applyShuffleMode( shuffleMode, null );
                break;
            case R.id.shuffle_mode_on:
                shuffleMode = Playlist.ShuffleMode.SHUFFLE;
                applyShuffleMode( shuffleMode, null );
                break;

            // Stop is sent only when a service is bound, but the item counts as handled either
            // way.
            case R.id.stop:
            {
                if ( audioService != null )
                {
                    Intent intent = new Intent( audioService.getStopAction(), null, this,
                            audioService.getClass() );
                    startService( intent );
                }
                handled = true;
            }
            break;

            // The share text prefers what is playing: the service's now-playing text when prepared
            // and not no_track, plus the URI for a web link. Otherwise it describes this list's
            // current item, and as a last resort uses the app's name.
            case R.id.share:
            {
                String shareText = "";

                // An unprepared service falls through to the screen's own current item.
                if ( audioService != null && audioService.isPrepared() )
                {
                    String nowPlaying;

                    nowPlaying = audioService.getNowPlayingText();
                    if ( nowPlaying != null && nowPlaying.length() > 0 &&
                            !nowPlaying.equals(
                                    getString( R.string.no_track ) ) )
                    {
                        shareText = getString(
                                R.string.listening_to,
                                nowPlaying );
                    }

                    // For example, now-playing "Song" on a web link gives listening_to("Song")
                    // plus a space and the URI.
                    AudioItem currentItem = audioService.getCurrentItem();
                    if ( currentItem != null && currentItem.isWebLink() )
                    {
                        if ( shareText.length() > 0 )
                        {
                            shareText += " ";
                        }
                        shareText += currentItem.uri;
                    }
                }
                else if ( playlist != null )
                {
                    // A current index of -1 leaves the text empty, which leads to the app-name
                    // fallback.
                    if ( playlist.getCurrentIndex() != -1 )
                    {
                        AudioItem currentItem = playlist.getCurrentItem();
                        shareText = buildTrackText( currentItem );
                    }
                }

                // The fallback names the app through AppInfo.getAppName with defaultColor as the
                // id.
                if ( shareText.length() == 0 )
                {
                    shareText = getString(
                            R.string.listening_to,
                            AppInfo.getAppName(
                                    this,
                                    defaultColor ) );
                }

                Intent intent = new Intent( Intent.ACTION_SEND );
                intent.setType( "text/plain" );
                intent.putExtra( Intent.EXTRA_TEXT, shareText );

                startActivity( intent );
            }
            handled = true;
            break;

            default:
                break;
        }

        // The base class sees only items this switch did not handle.
        if ( !handled )
        {
            if ( super.onOptionsItemSelected( item ) )
            {
                handled = true;
            }
        }

        return handled;
    }

    /**
     * Syncs the screen with a freshly connected player: reads the service, refreshes the controls,
     * resumes a pause blink, aligns the playlists, runs pending autoplay and redraws the mode
     * icons.
     */
    private ServiceConnection playerConnection = new ServiceConnection()
    {
        @Override
        public final void onServiceConnected
                ( ComponentName name, IBinder service )
        {
            // The binder is a ServiceBinder whose serviceRef yields the service; its value is
            // checked for null before use below.
            audioService = (AudioService) ( (ServiceBinder) service ).serviceRef.get();
            serviceBound = true;

            updatePlayerControls();

            if ( audioService != null )
            {
                // A player that is paused on this list gets its blinking time label at once.
                if ( isPlayingThisPlaylist() )
                {
                    if ( audioService.getPlaybackState() ==
                            AudioService.PlaybackState.Paused )
                    {
                        if ( titleBlinker != null )
                        {
                            titleBlinker.start();
                        }
                    }
                }
            }

            // Alignment needs both a screen list and the service.
            if ( playlist != null && audioService != null )
            {
                Playlist serviceList = audioService.getPlaylist();
                // An empty or missing service list takes this screen's list without starting
                // playback.
                if ( serviceList == null || serviceList.size() == 0 )
                {
                    audioService.setPlaylist( playlist );
                    audioService.startPosition = 0;
                    audioService.setAutoPlay( false );
                }
                else
                {
                    // When the service already holds the same playlist, the screen adopts the
                    // service's instance, so the current index and order are shared rather than
                    // copied.
                    if ( playlist.isSamePlaylist( serviceList ) )
                    {
                        // The adapter is repointed at that instance so the rows show the service's
                        // order.
                        playlist = serviceList;
                        audioService.startPosition = 0;
                        audioService.setAutoPlay( false );

                        PlaylistAdapter playlistAdapter = (PlaylistAdapter) recyclerView.
                                getAdapter();
                        if ( playlistAdapter != null )
                        {
                            playlistAdapter.setPlaylist(
                                    serviceList );
                        }
                    }
                }

                // Unlike refreshPlaylistView, this autoplay does not check whether the service is
                // stopped or paused. An intent track plays here as soon as the service connects
                // with a list present.
                if ( autoPlayTrack >= 0 )
                {
                    playTrackAt( autoPlayTrack );
                    autoPlayTrack = -1;
                    autoPlayPending = false;
                }
                else if ( autoPlayPending )
                {
                    // The pending case plays the first row.
                    playTrackAt( 0 );
                    autoPlayPending = false;
                }
            }

            updateShuffleIcon( getShuffleMode() );
            updateRepeatIcon( getRepeatMode() );
        }

        // Called when the connection is lost, not on unbind. audioService is kept, and only
        // serviceBound is cleared.
        @Override
        public final void onServiceDisconnected( ComponentName name )
        {
            serviceBound = false;
        }
    };

    /**
     * Sets the cache file names as soon as the cache service connects, then starts the cache sync.
     */
    private ServiceConnection cacheConnection = new ServiceConnection()
    {
        @Override
        public final void onServiceConnected
                ( ComponentName name, IBinder service )
        {
            // The service is read through the binder's serviceRef, the same way as the player.
            audioCacheService = (AudioCacheService) ( (ServiceBinder) service ).serviceRef.get();
            cacheBound = true;
            audioCacheService.setCurrentFile( "audio_cache.dat" );
            audioCacheService.mergeCacheFile( "Audio433947_cache.dat" );

            // Only one sync pass runs at a time: a pass from an earlier connection is cancelled
            // before the new one starts.
            if ( cacheSyncTask != null )
            {
                cacheSyncTask.cancel( true );
            }
            // The task needs its activity set before execute, since doInBackground reads it
            // without a check.
            cacheSyncTask = new CacheSyncTask();
            cacheSyncTask.activity = Audio433947.this;
            cacheSyncTask.execute();
        }

        // Only the flags are cleared; audioCacheService keeps its last value.
        @Override
        public final void onServiceDisconnected( ComponentName name )
        {
            cacheBound = false;
            cacheToken = null;
        }
    };

    /**
     * Creates the two managed dialogs: 2, the track-info box, and 3, the progress shown while info
     * is fetched. Their contents are filled in onPrepareDialog each time they are shown.
     */
    @Override
    protected Dialog onCreateDialog( int id )
    {
        Dialog dialog;
        ProgressDialog progressDialog;

        switch ( id )
        {
            // The info view is kept in a field so onPrepareDialog and onSaveInstanceState can
            // reach its child views.
            case 2:
                trackInfoView = LayoutInflater.from( this ).inflate(
                        R.layout.audio_track_info, null );

                dialog = new AlertDialog.Builder( this )
                        .setTitle( R.string.track_info_dialog_title )
                        .setView( trackInfoView )
                        .setPositiveButton( android.R.string.ok,
                                new DialogInterface.OnClickListener()
                                {
                                    @Override
                                    public void onClick( DialogInterface dialog,
                                            int which )
                                    {
                                        // Closing the box in either way clears showingTrackInfo,
                                        // so it is not reopened after recreation.
                                        showingTrackInfo = false;
                                    }
                                } )
                        .setOnCancelListener(
                                new DialogInterface.OnCancelListener()
                                {
                                    @Override
                                    public void onCancel(
                                            DialogInterface dialog )
                                    {
                                        showingTrackInfo = false;
                                    }
                                } ).create();
                break;

            // Dialog 3 is indeterminate; showTrackInfo or a failure runnable removes it.
            case 3:
                dialog = progressDialog = new ProgressDialog( this );
                progressDialog.setMessage( getString(
                        R.string.getting_track_info ) );
                progressDialog.setIndeterminate( true );
                // Cancelling the progress dialog cancels the fetch and removes the dialog, so the
                // next request builds it again.
                progressDialog.setOnCancelListener(
                        new DialogInterface.OnCancelListener()
                        {
                            @Override
                            public void onCancel( DialogInterface dialog )
                            {
                                if ( trackInfoTask != null )
                                {
                                    trackInfoTask.cancel( true );
                                    trackInfoTask = null;
                                    pendingTrack = null;
                                    removeDialog( 3 );
                                }
                            }
                        } );
                break;

            // Any other id goes to the base class.
            default:
                dialog = super.onCreateDialog( id );
                break;
        }

        return dialog;
    }

    /**
     * Sets the shuffle mode on both the screen's list and the service's list, shuffles them, saves
     * the choice as PLAYLIST_MODE and shows the optional toast. Switching to SEQUENTIAL only
     * changes the mode field on the lists.
     */
    private void applyShuffleMode(
            Playlist.ShuffleMode shuffleMode, String toast )
    {
        // The screen's list is shuffled whenever SHUFFLE is chosen, even if it was already
        // shuffled.
        if ( playlist != null )
        {
            playlist.shuffleMode = shuffleMode;
            if ( shuffleMode == Playlist.ShuffleMode.SHUFFLE )
            {
                playlist.shuffle();
            }
        }

        Playlist serviceList;
        if ( audioService != null )
        {
            serviceList = audioService.getPlaylist();
        }
        else
        {
            serviceList = null;
        }

        // The service's list is updated even when it is another playlist.
        if ( serviceList != null )
        {
            serviceList.shuffleMode = shuffleMode;
            if ( shuffleMode == Playlist.ShuffleMode.SHUFFLE )
            {
                // The service's list is shuffled only if its order differs from the screen's. When
                // both are one shared instance, the shuffle done above already covers it, so it is
                // not shuffled twice.
                if ( playlist == null || !serviceList.hasSameOrder( playlist ) )
                {
                    serviceList.shuffle();
                }
            }
        }

        // The icon follows the requested mode, even when no list exists.
        updateShuffleIcon( shuffleMode );

        {
            SharedPreferences preferences = getPrefs();
            if ( preferences != null )
            {
                SharedPreferences.Editor editor = preferences.edit();
                if ( editor != null )
                {
                    editor.putString( "PLAYLIST_MODE", shuffleMode.name() );
                    // commit writes synchronously, so a getShuffleMode call right after reads the
                    // new value.
                    editor.commit();
                }
            }
        }

        // A null or empty toast text shows nothing, which is how the menu path stays silent.
        if ( toast != null && toast.length() > 0 )
        {
            showToast( toast );
        }
    }

    /**
     * Sets the repeat mode on the service and on the screen's list, updates the icon, saves
     * REPEAT_MODE and shows the optional toast.
     */
    private void applyRepeatMode(
            Playlist.RepeatMode repeatMode, String toast )
    {
        // The service is told through setRepeatMode rather than through its list's field.
        if ( audioService != null )
        {
            audioService.setRepeatMode( repeatMode );
        }

        if ( playlist != null )
        {
            playlist.repeatMode = repeatMode;
        }

        updateRepeatIcon( repeatMode );

        // Saved in the same preferences file as the shuffle mode, where getRepeatMode reads it.
        SharedPreferences preferences = getPrefs();
        if ( preferences != null )
        {
            SharedPreferences.Editor editor = preferences.edit();
            if ( editor != null )
            {
                editor.putString( "REPEAT_MODE", repeatMode.name() );
                editor.commit();
            }
        }

        if ( toast != null && toast.length() > 0 )
        {
            showToast( toast );
        }
    }

    /**
     * Builds "Title (Artist, Album, Year)", skipping empty parts, and appends the URI for remote
     * tracks. For example, title "Song", artist "Band", album "Hits" and no year give "Song (Band,
     * Hits)". Without a title the URI alone is used, with no metadata. A non-empty result is
     * wrapped in the listening_to string.
     */
    private String buildTrackText( AudioItem audioItem )
    {
        String pickedFileTitle = "";

        if ( audioItem != null )
        {
            pickedFileTitle = audioItem.title;

            // Without a title only the URI is used, and when that is empty too the result is
            // empty, so the caller falls back to the app's name.
            if ( pickedFileTitle == null || pickedFileTitle.length() <= 0 )
            {
                pickedFileTitle = audioItem.uri;
                if ( pickedFileTitle != null && pickedFileTitle.length() > 0 )
                {
                    pickedFileTitle = audioItem.uri;
                }
                else
                {
                    pickedFileTitle = "";
                }
            }
            else
            {
                // Each part counts only when it is non-null and non-empty.
                boolean hasArtist = audioItem.artist != null &&
                        audioItem.artist.length() > 0;
                boolean hasAlbum = audioItem.album != null &&
                        audioItem.album.length() > 0;
                boolean hasYear = audioItem.year != null &&
                        audioItem.year.length() > 0;

                // Parts are joined with ", " in artist, album, year order; an empty part is left
                // out along with its separator.
                if ( hasArtist || hasAlbum || hasYear )
                {
                    // "Title (Artist, Album, Year)"

                    pickedFileTitle += " (";
                    if ( hasArtist )
                    {
                        pickedFileTitle += audioItem.artist;
                        if ( hasAlbum )
                        {
                            pickedFileTitle += ", " + audioItem.album;
                        }
                        if ( hasYear )
                        {
                            pickedFileTitle += ", " + audioItem.year;
                        }
                    }
                    else if ( hasAlbum )
                    {
                        pickedFileTitle += audioItem.album;
                        if ( hasYear )
                        {
                            pickedFileTitle += ", " + audioItem.year;
                        }
                    }
                    else if ( hasYear )
                    {
                        pickedFileTitle += audioItem.year;
                    }
                    pickedFileTitle += ")";
                }

                // Web links also get their URI after a space, for example "Song (Band) " followed
                // by the URI.
                if ( audioItem.isWebLink() )
                {
                    if ( pickedFileTitle.length() > 0 )
                    {
                        pickedFileTitle += " ";
                    }
                    pickedFileTitle += audioItem.uri;
                }
            }
        }

        // Empty stays empty, so callers can tell there was nothing to describe.
        return pickedFileTitle.length() > 0 ? getString( R.string.listening_to, pickedFileTitle ) : "";
    }

    /**
     * Receives a fetch result and posts all UI work to the handler, so it can be called from a
     * task's callback. It removes the progress dialog, builds the info text and opens dialog 2.
     */
    void showTrackInfo( final AudioItem audioItem,
            final TrackInfo trackInfo )
    {
        // Cleared before the post, so a cancel arriving in between finds no task to cancel.
        trackInfoTask = null;
        pendingTrack = null;
        if ( handler != null )
        {
            handler.post(
                    new Runnable()
                    {
                        @Override
                        public final void run()
                        {
                            // The progress dialog is removed rather than dismissed, so a later
                            // request recreates it.
                            removeDialog( 3 );

                            String shoutcast = "";

                            // The empty marker is recognised by reference; only that exact object
                            // counts as no info.
                            if ( trackInfo != null && trackInfo !=
                                    TrackInfo.empty() )
                            {
                                String newLine = System.getProperty(
                                        "line.separator" );
                                // A known song title goes under the track title after a blank
                                // line. For example, "Radio X" and "Tune" give "Radio X", an empty
                                // line, then "Tune".
                                if ( trackInfo.getSongTitle().length() > 0 )
                                {
                                    trackInfoTitle = audioItem.title +
                                            newLine +
                                            newLine + trackInfo.getSongTitle();
                                }
                                else
                                {
                                    trackInfoTitle = audioItem.title;
                                }

                                // Any non-zero streamStatus counts as online.
                                shoutcast = getString(
                                        trackInfo.streamStatus != 0 ?
                                                R.string.metadata_status_online :
                                                R.string.
                                                        metadata_status_offline );
                                // Listener counts, peak, maximum and bitrate follow on separate
                                // lines, each formatted by its string resource.
                                shoutcast += newLine +
                                        getString(
                                                R.string
                                                        .metadata_current_listeners,
                                                trackInfo.currentListeners,
                                                trackInfo.uniqueListeners );
                                shoutcast += newLine +
                                        getString(
                                                R.string
                                                        .metadata_peak_listeners,
                                                trackInfo.peakListeners );
                                shoutcast += newLine +
                                        getString(
                                                R.string
                                                        .metadata_max_listeners,
                                                trackInfo.maxListeners );
                                shoutcast += newLine +
                                        getString(
                                                R.string.metadata_bitrate,
                                                trackInfo.bitrate );
                            }
                            else
                            {
                                trackInfoTitle = audioItem.title;
                            }

                            // Empty text here makes onPrepareDialog hide the whole stream section.
                            trackInfoShoutcast = shoutcast;

                            // Artist, album and year are cleared because this path never fills
                            // them, so their sections are hidden.
                            trackInfoArtist = "";
                            trackInfoAlbum = "";
                            trackInfoYear = "";
                            trackInfoDescription = audioItem.description;
                            trackInfoScrollY = 0;

                            // The flag lets the box be restored after recreation.
                            showingTrackInfo = true;
                            showDialog( 2 );

                            isNewBadHtml( audioItem.uri );
                        }
                    } );
        }
    }

    /**
     * Reuses one Toast, so quick repeated taps replace its text instead of queuing several toasts.
     */
    private void showToast( String message )
    {
        if ( message != null && message.length() > 0 )
        {
            // Created on first use with empty text, since setText supplies each message.
            if ( toast == null )
            {
                toast = Toast.makeText( this, "", Toast.LENGTH_SHORT );
            }

            if ( toast != null )
            {
                toast.setText( message );
                toast.show();
            }
        }
    }

    /**
     * Cancels a running info fetch and drops the service reference before the base class tears
     * down.
     */
    @Override
    protected void onDestroy()
    {
        if ( trackInfoTask != null )
        {
            trackInfoTask.cancel( true );
            trackInfoTask = null;
        }
        pendingTrack = null;
        audioService = null;

        super.onDestroy();
    }

    @Override
    protected void onRestoreInstanceState( Bundle savedInstanceState )
    {
        super.onRestoreInstanceState( savedInstanceState );
    }

    /**
     * The flag is raised when the system keeps state for a configuration change; onPause lowers
     * it.
     */
    @Override
    public Object onRetainCustomNonConfigurationInstance()
    {
        retainingInstance = true;

        return super.onRetainCustomNonConfigurationInstance();
    }

    /**
     * Set in onRetainCustomNonConfigurationInstance and cleared in onPause.
     */
    private boolean retainingInstance = false;

    /**
     * Records the scroll row and the list's playback state each time the screen leaves the
     * foreground.
     */
    @Override
    protected void onPause()
    {
        super.onPause();

        savePlaylistPosition();

        retainingInstance = false;
    }

    @Override
    protected void onResume()
    {
        super.onResume();
    }

    /**
     * True for a non-null string that differs from lastBadHtml. For example, a live URI equal to
     * lastBadHtml gives false, and the info box then opens with no fetch; null also gives false.
     */
    private boolean isNewBadHtml( String html )
    {
        return html != null && !html.equals( lastBadHtml );
    }

    /**
     * Runs every time a managed dialog is shown. For 2 it copies the saved fields into the views;
     * for 3 it starts the fetch that fits the pending track.
     */
    @Override
    protected void onPrepareDialog( int id, Dialog dialog )
    {
        super.onPrepareDialog( id, dialog );

        // Showing dialog 2 while showingTrackInfo is false leaves its views as they were last
        // filled.
        if ( id == 2 )
        {
            if ( showingTrackInfo )
            {
                if ( trackInfoView != null )
                {
                    TextView text;

                    text = (TextView) trackInfoView.findViewById(
                            R.id.title_text );
                    if ( text != null )
                    {
                        // An empty title shows the track_has_no_title text instead of a blank
                        // line.
                        text.setText(
                                trackInfoTitle != null
                                        && trackInfoTitle.length() > 0 ?
                                        trackInfoTitle :
                                        getString(
                                                R.string.track_has_no_title ) );
                    }

                    View artistHeading = trackInfoView.findViewById(
                            R.id.artist_heading );
                    View artistLine = trackInfoView.findViewById(
                            R.id.artist_line );
                    TextView artistText = (TextView) trackInfoView.findViewById(
                            R.id.artist_text );
                    // Each section's heading, divider and text are shown or hidden together, and
                    // only non-empty values are shown.
                    if ( trackInfoArtist != null
                            && trackInfoArtist.length() > 0 )
                    {
                        if ( artistHeading != null )
                        {
                            artistHeading.setVisibility( View.VISIBLE );
                        }
                        if ( artistLine != null )
                        {
                            artistLine.setVisibility( View.VISIBLE );
                        }
                        if ( artistText != null )
                        {
                            artistText.setText( trackInfoArtist );
                            artistText.setVisibility( View.VISIBLE );
                        }
                    }
                    else
                    {
                        if ( artistHeading != null )
                        {
                            artistHeading.setVisibility( View.GONE );
                        }
                        if ( artistLine != null )
                        {
                            artistLine.setVisibility( View.GONE );
                        }
                        if ( artistText != null )
                        {
                            artistText.setVisibility( View.GONE );
                        }
                    }

                    View albumHeading = trackInfoView.findViewById(
                            R.id.album_heading );
                    View albumLine = trackInfoView.findViewById(
                            R.id.album_line );
                    TextView albumText = (TextView) trackInfoView.findViewById(
                            R.id.album_text );
                    // Album follows the same show-or-hide rule as artist.
                    if ( trackInfoAlbum != null && trackInfoAlbum.length() > 0 )
                    {
                        if ( albumHeading != null )
                        {
                            albumHeading.setVisibility( View.VISIBLE );
                        }
                        if ( albumLine != null )
                        {
                            albumLine.setVisibility( View.VISIBLE );
                        }
                        if ( albumText != null )
                        {
                            albumText.setText( trackInfoAlbum );
                            albumText.setVisibility( View.VISIBLE );
                        }
                    }
                    else
                    {
                        if ( albumHeading != null )
                        {
                            albumHeading.setVisibility( View.GONE );
                        }
                        if ( albumLine != null )
                        {
                            albumLine.setVisibility( View.GONE );
                        }
                        if ( albumText != null )
                        {
                            albumText.setVisibility( View.GONE );
                        }
                    }

                    View yearHeading = trackInfoView.findViewById(
                            R.id.year_heading );
                    View yearLine = trackInfoView.findViewById(
                            R.id.year_line );
                    TextView yearText = (TextView) trackInfoView.findViewById(
                            R.id.year_text );
                    if ( trackInfoYear != null && trackInfoYear.length() > 0 )
                    {
                        if ( yearHeading != null )
                        {
                            yearHeading.setVisibility( View.VISIBLE );
                        }
                        if ( yearLine != null )
                        {
                            yearLine.setVisibility( View.VISIBLE );
                        }
                        if ( yearText != null )
                        {
                            yearText.setText( trackInfoYear );
                            yearText.setVisibility( View.VISIBLE );
                        }
                    }
                    else
                    {
                        if ( yearHeading != null )
                        {
                            yearHeading.setVisibility( View.GONE );
                        }
                        if ( yearLine != null )
                        {
                            yearLine.setVisibility( View.GONE );
                        }
                        if ( yearText != null )
                        {
                            yearText.setVisibility( View.GONE );
                        }
                    }

                    View shoutcastHeading = trackInfoView.findViewById(
                            R.id.shoutcast_heading );
                    View shoutcastLine = trackInfoView.findViewById(
                            R.id.shoutcast_line );
                    TextView shoutcastText = (TextView) trackInfoView.
                            findViewById( R.id.shoutcast_text );
                    // The stream section is filled only by showTrackInfo; the other fetch paths
                    // leave it empty and hidden.
                    if ( trackInfoShoutcast != null &&
                            trackInfoShoutcast.length() > 0 )
                    {
                        if ( shoutcastHeading != null )
                        {
                            shoutcastHeading.setVisibility( View.VISIBLE );
                        }
                        if ( shoutcastLine != null )
                        {
                            shoutcastLine.setVisibility( View.VISIBLE );
                        }
                        if ( shoutcastText != null )
                        {
                            shoutcastText.setText( trackInfoShoutcast );
                            shoutcastText.setVisibility( View.VISIBLE );
                        }
                    }
                    else
                    {
                        if ( shoutcastHeading != null )
                        {
                            shoutcastHeading.setVisibility( View.GONE );
                        }
                        if ( shoutcastLine != null )
                        {
                            shoutcastLine.setVisibility( View.GONE );
                        }
                        if ( shoutcastText != null )
                        {
                            shoutcastText.setVisibility( View.GONE );
                        }
                    }

                    View descriptionHeading = trackInfoView.findViewById(
                            R.id.description_heading );
                    View descriptionLine = trackInfoView.findViewById(
                            R.id.description_line );
                    TextView descriptionText = (TextView) trackInfoView.
                            findViewById( R.id.description_text );
                    // The description shows whenever the item has one, whichever fetch path ran.
                    if ( trackInfoDescription != null &&
                            trackInfoDescription.length() > 0 )
                    {
                        if ( descriptionHeading != null )
                        {
                            descriptionHeading.setVisibility( View.VISIBLE );
                        }
                        if ( descriptionLine != null )
                        {
                            descriptionLine.setVisibility( View.VISIBLE );
                        }
                        if ( descriptionText != null )
                        {
                            descriptionText.setText( trackInfoDescription );
                            descriptionText.setVisibility( View.VISIBLE );

                            // The scroll is restored after layout by a post, because scrolling
                            // before the text is measured would have no effect.
                            final ScrollView scrollView = (ScrollView) trackInfoView.findViewById(
                                    R.id.scrollview );
                            if ( scrollView != null )
                            {
                                scrollView.post(
                                        new Runnable()
                                        {
                                            @Override
                                            public final void run()
                                            {
                                                scrollView.scrollTo(
                                                        0, trackInfoScrollY );
                                            }
                                        } );
                            }
                        }
                    }
                    else
                    {
                        if ( descriptionHeading != null )
                        {
                            descriptionHeading.setVisibility( View.GONE );
                        }
                        if ( descriptionLine != null )
                        {
                            descriptionLine.setVisibility( View.GONE );
                        }
                        if ( descriptionText != null )
                        {
                            descriptionText.setVisibility( View.GONE );
                        }
                    }
                }
            }
        }
        else if ( id == 3 )
        {
            // Picks the fetch by track kind. Live streams use MetadataFetchTask, which reports to
            // showTrackInfo; assets use an AssetInfoTask on the opened file, and everything else uses
            // a StreamInfoTask, whose tags fill the info dialog.
            final AudioItem audioItem = pendingTrack;
            // Cancelling dialog 3 or a finished fetch clears pendingTrack, so a later
            // showDialog(3) with no pending track takes the failure path.
            if ( audioItem != null )
            {
                if ( audioItem.type.isLive() )
                {
                    // For a new URI, a metadata task is started with a download listener that
                    // reports back to this activity.
                    if ( isNewBadHtml( audioItem.uri ) )
                    {
                        pendingTrack = audioItem;
                        Audio433947DownloadListener listener = new Audio433947DownloadListener( this, audioItem );
                        MetadataFetchTask metadataTask = new MetadataFetchTask( listener );
                        trackInfoTask = metadataTask;
                        metadataTask.execute( new String[]{audioItem.uri} );
                    }
                    else
                    {
                        // A URI equal to lastBadHtml, or a null one, skips the fetch and opens the
                        // box with only the item's own title and description.
                        showTrackInfo( audioItem, TrackInfo.empty() );
                    }
                }
                else
                {
                    // Non-live tracks use a metadata listener, fed by an asset task or by a stream
                    // task.
                    pendingTrack = audioItem;
                    Audio433947MetadataListener listener = new Audio433947MetadataListener( this, audioItem );
                    if ( audioItem.isAsset() )
                    {
                        AssetInfoTask assetTask = new AssetInfoTask( listener );
                        trackInfoTask = assetTask;
                        try
                        {
                            String path = audioItem.uri;
                            // Assets inside a folder are opened by the joined path. For example,
                            // folder "music" and URI "a.mp3" open "music/a.mp3"; an empty or null
                            // folder leaves the URI as it is.
                            String folder = playlist != null ? playlist.folder : null;
                            if ( folder != null &&
                                    !"".equals( folder ) )
                            {
                                path = folder + "/" + path;
                            }
                            // openFd throws for an asset stored compressed in the package, which
                            // leads to the catch below.
                            assetTask.execute(
                                    new AssetFileDescriptor[]{getAssets().openFd( path )} );
                        }
                        catch ( IOException e )
                        {
                            // On failure the task and pending track are cleared before the info
                            // runnable is posted, so a cancel finds nothing left to cancel.
                            e.printStackTrace();
                            trackInfoTask = null;
                            pendingTrack = null;
                            if ( handler != null )
                            {
                                handler.post( new Audio433947InfoRunnable( this, audioItem ) );
                            }
                        }
                    }
                    else
                    {
                        // Any other track, for example a remote file, is read through a stream
                        // task given its URI.
                        StreamInfoTask streamTask = new StreamInfoTask( listener );
                        trackInfoTask = streamTask;
                        streamTask.execute(
                                new String[]{audioItem.uri} );
                    }
                }
            }
            else
            {
                // No pending track: the progress dialog is removed and the failure is told.
                if ( handler != null )
                {
                    handler.post( new Audio433947FailureRunnable( this ) );
                }
            }
        }
    }

    /**
     * The request codes are the sound groups passed by requestStoragePermission, so 1, 2 and 3 map
     * to ringtone, notification and alarm. pendingPermissionType supplies the row. A denied
     * request sets nothing.
     */
    @Override
    public void onRequestPermissionsResult(
            int requestCode, String[] permissions, int[] grantResults )
    {
        switch ( requestCode )
        {
            case 1:
                // An empty result array means the request was interrupted, which is treated as not
                // granted.
                if ( grantResults.length > 0 &&
                        grantResults[0] == PackageManager.PERMISSION_GRANTED )
                {
                    setAsSound(
                            pendingPermissionType, android.media.RingtoneManager.TYPE_RINGTONE );
                }
                break;
            case 2:
                if ( grantResults.length > 0 &&
                        grantResults[0] == PackageManager.PERMISSION_GRANTED )
                {
                    setAsSound(
                            pendingPermissionType, android.media.RingtoneManager.TYPE_NOTIFICATION );
                }
                break;
            case 3:
                if ( grantResults.length > 0 &&
                        grantResults[0] == PackageManager.PERMISSION_GRANTED )
                {
                    setAsSound(
                            pendingPermissionType, android.media.RingtoneManager.TYPE_ALARM );
                }
                break;
            default:
                super.onRequestPermissionsResult(
                        requestCode, permissions, grantResults );
                break;
        }

        // The pending pair is cleared after every result, whether granted, denied or unknown.
        pendingRequestCode = -1;
        pendingPermissionType = -1;
    }

    /**
     * When an expandable list comes back from the stopped state, the manager's last status decides
     * the next step: EXPANDED expands again, SAVED loads again with the one-day age. Other
     * statuses do nothing.
     */
    @Override
    protected void onRestart()
    {
        super.onRestart();

        if ( playlistExpandable )
        {
            // Ads are resumed only in this expandable branch.
            AdLoader.resume();
            PlaylistStatus status = Audio433947_PlaylistManager.readStatus( this );
            if ( status == PlaylistStatus.EXPANDED )
            {
                expandPlaylist();
            }
            else if ( status == PlaylistStatus.SAVED )
            {
                // The int product 1 × 1000 × 60 × 60 × 24 is 86,400,000, which fits in an int and
                // widens to the long parameter.
                schedulePlaylistLoad( 1 * 1000 * 60 * 60 * 24 );
            }
        }
    }

    /**
     * Writes the keys that onCreate reads back. The info box's scroll offset is taken only while
     * the box is showing; otherwise the last known value is written under the other keys only.
     */
    @Override
    public void onSaveInstanceState( Bundle outState )
    {
        super.onSaveInstanceState( outState );

        // Stored only while a fetch is pending, so a restored null means no fetch to resume.
        if ( pendingTrack != null )
        {
            outState.putParcelable( "GettingTrackInfo", pendingTrack );
        }
        outState.putString( "LastBad7Html", lastBadHtml );
        outState.putBoolean( "ShowingTrackInfo", showingTrackInfo );

        // The scroll offset is read from the live view so the box reopens at the same place.
        if ( showingTrackInfo )
        {
            if ( trackInfoView != null )
            {
                View scrollView = trackInfoView.findViewById(
                        R.id.scrollview );
                if ( scrollView != null )
                {
                    trackInfoScrollY = scrollView.getScrollY();
                    outState.putInt( "TrackInfoScrollY", trackInfoScrollY );
                }
            }
        }
        outState.putString( "TrackInfoTitle", trackInfoTitle );
        outState.putString( "TrackInfoAlbum", trackInfoAlbum );
        outState.putString( "TrackInfoArtist", trackInfoArtist );
        outState.putString( "TrackInfoYear", trackInfoYear );
        outState.putString( "TrackInfoShoutcast", trackInfoShoutcast );
        outState.putString( "TrackInfoDescription", trackInfoDescription );
        // Saving refreshSpinning keeps a spinner request that is still waiting for the menu across
        // recreation.
        outState.putBoolean( "StartProgressWhenActionReady", refreshSpinning );
        outState.putBoolean( "NeedRefreshAction", needRefreshAction );
        outState.putBoolean( "PlaylistIsExpandable", playlistExpandable );
        outState.putString( "StatusText", statusText );
    }

    /**
     * Stores the first fully visible row, together with the list's playback state name and current
     * index, in the activity's private preferences. refreshPlaylistView reads listIndex back.
     */
    private void savePlaylistPosition()
    {
        if ( layoutManager != null )
        {
            // -1 means no row is fully visible, for example an empty list, and is stored as 0.
            int listIndex = layoutManager.findFirstCompletelyVisibleItemPosition();
            if ( listIndex == -1 )
            {
                listIndex = 0;
            }

            SharedPreferences prefs = getPreferences( Context.MODE_PRIVATE );
            if ( prefs != null )
            {
                SharedPreferences.Editor editor = prefs.edit();
                if ( editor != null )
                {
                    editor.putInt( "listIndex", listIndex );
                    if ( playlist != null )
                    {
                        // playbackState is dereferenced without a check, so it must be set on
                        // every list this screen holds.
                        editor.putString( "playerState", playlist.playbackState.name() );
                        editor.putInt( "currentTrack", playlist.getCurrentIndex() );
                    }
                    editor.commit();
                }
            }
        }
    }

    /**
     * The preferences file shared by the repeat and shuffle modes, named by the stateName
     * constant. It is separate from the getPreferences file that holds the list position.
     */
    private SharedPreferences getPrefs()
    {
        return getSharedPreferences( stateName, Context.MODE_PRIVATE );
    }

    /**
     * Reads REPEAT_MODE, with OFF as the default. The fallbacks to the list, the service or OFF
     * apply only when no preferences object is returned. A stored name that is not a RepeatMode
     * makes valueOf throw.
     */
    private Playlist.RepeatMode getRepeatMode()
    {
        Playlist.RepeatMode repeatMode = null;

        SharedPreferences preferences = getPrefs();
        if ( preferences != null )
        {
            repeatMode = Playlist.RepeatMode.valueOf(
                    preferences.getString(
                            "REPEAT_MODE", Playlist.RepeatMode.OFF.name() ) );
        }

        // Order of fallback: the screen's list, then the service, then OFF.
        if ( repeatMode == null )
        {
            if ( playlist != null )
            {
                repeatMode = playlist.repeatMode;
            }
            else if ( audioService != null )
            {
                repeatMode = audioService.getRepeatMode();
            }
            else
            {
                repeatMode = Playlist.RepeatMode.OFF;
            }
        }

        return repeatMode;
    }

    /**
     * Same scheme as getRepeatMode for PLAYLIST_MODE, with SEQUENTIAL as the default.
     */
    private Playlist.ShuffleMode getShuffleMode()
    {
        Playlist.ShuffleMode shuffleMode = null;

        SharedPreferences preferences = getPrefs();
        if ( preferences != null )
        {
            shuffleMode = Playlist.ShuffleMode.valueOf(
                    preferences.getString(
                            "PLAYLIST_MODE",
                            Playlist.ShuffleMode.SEQUENTIAL.name() ) );
        }

        if ( shuffleMode == null )
        {
            if ( playlist != null )
            {
                shuffleMode = playlist.shuffleMode;
            }
            else if ( audioService != null )
            {
                shuffleMode = audioService.getShuffleMode();
            }
            else
            {
                shuffleMode = Playlist.ShuffleMode.SEQUENTIAL;
            }
        }

        return shuffleMode;
    }

    /**
     * Records the group and row, then asks the user to open the system write-settings screen. OK
     * starts that screen with request code 50, handled in onActivityResult; any other button or a
     * cancel drops the pending request.
     */
    private void requestWriteSettingsPermission(
            final int type,
            final int request )
    {
        pendingRequestCode = type;
        pendingPermissionType = request;

        showPermissionDialog(
                getString( R.string.write_settings_permission_request ),
                new DialogInterface.OnClickListener()
                {
                    @Override
                    public void onClick(
                            DialogInterface dialog, int which )
                    {
                        switch ( which )
                        {
                            case DialogInterface.BUTTON_POSITIVE:
                                // The settings screen is opened for this app's own package URI.
                                Intent intent = new Intent( Settings.ACTION_MANAGE_WRITE_SETTINGS );
                                intent.setData( Uri.parse( "package:com.bribera.laguindia.populer" ) );
                                startActivityForResult( intent, 50 );
                                break;

                            case DialogInterface.BUTTON_NEGATIVE:
                            default:
                                // BUTTON_NEGATIVE and any other value both clear the pending pair.
                                pendingRequestCode = -1;
                                pendingPermissionType = -1;
                                break;
                        }
                    }
                },
                new DialogInterface.OnCancelListener()
                {
                    @Override
                    public void onCancel( DialogInterface dialog )
                    {
                        pendingRequestCode = -1;
                        pendingPermissionType = -1;
                    }
                } );
    }

    /**
     * Records the group and row. With storage permission already granted, it sets the sound at
     * once and clears the pending pair. Otherwise it asks for the permission, after an explanation
     * dialog when the system wants a rationale. The permission request code is the group, so
     * onRequestPermissionsResult can tell the sound type.
     */
    private void requestStoragePermission(
            final int type,
            final int request )
    {
        pendingRequestCode = type;
        pendingPermissionType = request;

        if ( ContextCompat.checkSelfPermission( this,
                Manifest.permission.WRITE_EXTERNAL_STORAGE ) !=
                PackageManager.PERMISSION_GRANTED )
        {
            // The rationale dialog's OK requests the permission with pendingRequestCode, which
            // holds the group, still set at that point.
            if ( ActivityCompat.shouldShowRequestPermissionRationale(
                    this,
                    Manifest.permission.WRITE_EXTERNAL_STORAGE ) )
            {
                showPermissionDialog(
                        getString( R.string.file_save_permission_request ),
                        new DialogInterface.OnClickListener()
                        {
                            @Override
                            public void onClick(
                                    DialogInterface dialog, int which )
                            {
                                switch ( which )
                                {
                                    case DialogInterface.BUTTON_POSITIVE:
                                        ActivityCompat.requestPermissions(
                                                Audio433947.this,
                                                new String[]{
                                                        Manifest.permission.WRITE_EXTERNAL_STORAGE
                                                },
                                                pendingRequestCode );
                                        break;

                                    case DialogInterface.BUTTON_NEGATIVE:
                                    default:
                                        pendingRequestCode = -1;
                                        pendingPermissionType = -1;
                                        break;
                                }
                            }
                        },
                        new DialogInterface.OnCancelListener()
                        {
                            @Override
                            public void onCancel( DialogInterface dialog )
                            {
                                pendingRequestCode = -1;
                                pendingPermissionType = -1;
                            }
                        } );
            }
            else
            {
                // Without a rationale the request goes out directly. Its result arrives in
                // onRequestPermissionsResult, which clears the pending pair.
                ActivityCompat.requestPermissions(
                        this,
                        new String[]{
                                Manifest.permission.WRITE_EXTERNAL_STORAGE
                        },
                        type );
            }
        }
        else
        {
            // Any group other than 1 to 3 does nothing here but still clears the pending pair.
            switch ( type )
            {
                case 1:
                    setAsSound( request, android.media.RingtoneManager.TYPE_RINGTONE );
                    break;
                case 2:
                    setAsSound( request, android.media.RingtoneManager.TYPE_NOTIFICATION );
                    break;
                case 3:
                    setAsSound( request, android.media.RingtoneManager.TYPE_ALARM );
                    break;
            }

            pendingRequestCode = -1;
            pendingPermissionType = -1;
        }
    }

    /**
     * The same click listener serves both buttons; its which argument tells OK from Cancel.
     * Dismissing by back or outside tap goes to the cancel listener.
     */
    private void showPermissionDialog(
            String message,
            DialogInterface.OnClickListener clickListener,
            DialogInterface.OnCancelListener cancelListener )
    {
        new AlertDialog.Builder( this )
                .setMessage( message )
                .setPositiveButton( android.R.string.ok, clickListener )
                .setNegativeButton( android.R.string.cancel, clickListener )
                .setOnCancelListener( cancelListener )
                .create()
                .show();
    }

    @Override
    protected void onUserLeaveHint()
    {
    }

    /**
     * Handles the control bar. Play hands the list to the service and plays the current row. Pause
     * and stop are sent to the service. Previous and next move the service when it plays this
     * list, and otherwise only move the selection on screen. The shuffle and repeat indicators
     * cycle the modes with a toast.
     */
    @Override
    public void onClick( View view )
    {
        if ( view != null )
        {
            switch ( view.getId() )
            {
                case R.id.play:
                {
                    if ( audioService != null )
                    {
                        // The list is handed over on every play, so the service switches to this
                        // screen's list even when it was on another one.
                        audioService.setPlaylist( playlist );
                        audioService.startPosition = 0;

                        Intent intent = new Intent(
                                audioService.getPlayAction(), null, this,
                                audioService.getClass() );
                        // Without a list, index 0 is sent.
                        intent.putExtra(
                                "com.bribera.laguindia.populer.extra.TRACK_INDEX",
                                playlist != null ? playlist.getCurrentIndex() : 0 );
                        intent.putExtra(
                                "com.bribera.laguindia.populer.extra.PLAYER_TYPE", 0 );
                        startService( intent );
                        getEventName();
                        getActivityTitleForAnalytics();
                    }
                }
                break;
                case R.id.pause:
                {
                    if ( audioService != null )
                    {
                        Intent intent = new Intent( audioService.getPauseAction(), null, this,
                                audioService.getClass() );
                        startService( intent );
                    }
                }
                break;
                case R.id.stop:
                {
                    if ( audioService != null )
                    {
                        Intent intent = new Intent( audioService.getStopAction(), null, this,
                                audioService.getClass() );
                        startService( intent );
                    }
                }
                break;
                // While another list plays, previous only moves this list's selection and redraws
                // the rows; nothing is sent to the service.
                case R.id.prev:
                {
                    if ( isPlayingThisPlaylist() )
                    {
                        Intent intent = new Intent( audioService.getPreviousAction(), null, this,
                                audioService.getClass() );
                        startService( intent );
                    }
                    else
                    {
                        if ( playlist != null )
                        {
                            playlist.previous();

                            RecyclerView.Adapter adapter = recyclerView.getAdapter();
                            if ( adapter != null )
                            {
                                adapter.notifyDataSetChanged();
                            }
                        }
                        else
                        {
                            Toast.makeText( this, R.string.error_no_playlist,
                                    Toast.LENGTH_LONG ).show();
                        }
                    }
                }
                break;
                // Next follows the same rule, advancing as a manual step.
                case R.id.next:
                {
                    if ( isPlayingThisPlaylist() )
                    {
                        Intent intent = new Intent( audioService.getNextAction(), null, this,
                                audioService.getClass() );
                        startService( intent );
                    }
                    else
                    {
                        if ( playlist != null )
                        {
                            playlist.advance( Playlist.AdvanceReason.MANUAL );

                            RecyclerView.Adapter adapter = recyclerView.getAdapter();
                            if ( adapter != null )
                            {
                                adapter.notifyDataSetChanged();
                            }
                        }
                        else
                        {
                            Toast.makeText( this, R.string.error_no_playlist,
                                    Toast.LENGTH_LONG ).show();
                        }
                    }
                }
                break;
                case R.id.indicator_shuffle:
                {
                    // Toggles between the two modes. For example, SEQUENTIAL becomes SHUFFLE and
                    // shows the shuffle-on toast.
                    if ( getShuffleMode() == Playlist.ShuffleMode.SEQUENTIAL )
                    {
                        applyShuffleMode(
                                Playlist.ShuffleMode.SHUFFLE,
                                getString( R.string.audio_shuffle_is_on ) );
                    }
                    else
                    {
                        applyShuffleMode(
                                Playlist.ShuffleMode.SEQUENTIAL,
                                getString( R.string.audio_shuffle_is_off ) );
                    }
                }
                break;
                case R.id.indicator_repeat:
                {
                    // Cycles OFF to ONE_TRACK, ONE_TRACK to ALL_TRACKS, and ALL_TRACKS back to
                    // OFF, each with its own toast.
                    Playlist.RepeatMode currentRepeatMode = getRepeatMode();
                    switch ( currentRepeatMode )
                    {
                        case OFF:
                            applyRepeatMode(
                                    Playlist.RepeatMode.ONE_TRACK,
                                    getString( R.string.repeating_current_song ) );
                            break;
                        case ONE_TRACK:
                            applyRepeatMode(
                                    Playlist.RepeatMode.ALL_TRACKS,
                                    getString( R.string.repeating_all_songs ) );
                            break;
                        case ALL_TRACKS:
                            applyRepeatMode(
                                    Playlist.RepeatMode.OFF,
                                    getString( R.string.repeat_is_off ) );
                            break;
                    }
                }
                break;
            }
        }
    }

    /**
     * Redraws the control bar from the service. When the service plays this list, the seek bar is
     * enabled and the range, position, times and title come from the player, and the progress
     * updater starts while playing. Otherwise everything is reset to the no-track state and the
     * rows are redrawn.
     */
    private void updatePlayerControls()
    {
        // The seek bar is looked up on every call, since onStop nulls the field.
        seekBar = (SeekBar) findViewById( R.id.seekbar );
        if ( seekBar != null )
        {
            // Only the service's playlist being this screen's one enables seeking; a service on
            // another list gives the reset state.
            if ( audioService != null && isPlayingThisPlaylist() )
            {
                seekBar.setEnabled( true );

                // An unprepared player has no duration, so only the progress is zeroed and the
                // previous range stays.
                if ( audioService.isPrepared() )
                {
                    seekBar.setMax( audioService.getDuration() );

                    // The title is replaced only when it is missing or shows no_track, so an error
                    // message or status text set by a broadcast stays visible.
                    if ( titleView == null || statusText == null ||
                            statusText.equals( getString( R.string.no_track ) ) )
                    {
                        setTrackTitle( audioService.getNowPlayingText() );
                    }

                    // A position of -1 shows 0:00.
                    int seekPosition = audioService.getPosition();
                    if ( seekPosition != -1 )
                    {
                        seekBar.setProgress( seekPosition );
                        setCurrentTime(
                                TimeFormatter.format( seekPosition ) );
                    }
                    else
                    {
                        seekBar.setProgress( 0 );
                        setCurrentTime( "0:00" );
                    }

                    int totalTime = audioService.getDuration();

                    // A duration of -1 shows 0:00 as the total time.
                    setTotalTime( totalTime != -1 ?
                            TimeFormatter.format( totalTime ) : "0:00" );

                    // Each call while playing posts another updater tick.
                    if ( audioService.isPlaying() )
                    {
                        seekBar.postDelayed( progressUpdater, 1000 );
                    }
                }
                else
                {
                    seekBar.setProgress( 0 );
                }

                // A new listener is set on every call; it replaces the old one.
                seekBar.setOnSeekBarChangeListener(
                        new SeekBar.OnSeekBarChangeListener()
                        {
                            @Override
                            public final void onProgressChanged(
                                    SeekBar seekBar,
                                    int progress,
                                    boolean fromUser )
                            {
                                // Only drags by the user seek the player, so the progress updates
                                // made by code do not loop back into seekTo. The time label
                                // follows the drag even when this list is not the service's.
                                if ( fromUser && audioService != null )
                                {
                                    if ( isPlayingThisPlaylist() )
                                    {
                                        audioService.seekTo(
                                                progress );
                                    }
                                    setCurrentTime(
                                            TimeFormatter.format(
                                                    progress ) );
                                }
                            }

                            @Override
                            public final void onStartTrackingTouch(
                                    SeekBar seekBar )
                            {
                            }

                            @Override
                            public final void onStopTrackingTouch(
                                    SeekBar seekBar )
                            {
                            }
                        } );

                // The play or pause button follows the player's live state.
                updatePlayPauseVisibility( audioService.isPlaying() );
            }
            else
            {
                // The reset path also rebinds all rows so none shows a stale play state.
                seekBar.setEnabled( false );
                seekBar.setProgress( 0 );

                updatePlayPauseVisibility( false );

                setCurrentTime( "0:00" );
                setTotalTime( "0:00" );
                setTrackTitle(
                        getString( R.string.no_track ) );
                stopTitleBlink();
                RecyclerView.Adapter adapter = recyclerView.getAdapter();
                if ( adapter != null )
                {
                    adapter.notifyDataSetChanged();
                }
            }
        }
    }

    /**
     * Stops the pause blink and forces the time label visible. When the label has not been looked
     * up, nothing is stopped, but ticks then do nothing because the runnable skips a null label.
     */
    private void stopTitleBlink()
    {
        if ( titleBlinker != null )
        {
            if ( currentTimeView != null )
            {
                titleBlinker.stop();
                currentTimeView.setVisibility( View.VISIBLE );
            }
        }
    }

    /**
     * Looks up the current-time label on first use and keeps it; blink and progress updates use
     * the same field.
     */
    private void setCurrentTime( String timeText )
    {
        if ( currentTimeView == null )
        {
            currentTimeView = (TextView) findViewById( R.id.time_current );
        }
        if ( currentTimeView != null )
        {
            currentTimeView.setText( timeText );
        }
    }

    /**
     * Records the text in statusText even when the view is missing, so later no_track checks and
     * onSaveInstanceState see the latest title.
     */
    private void setTrackTitle( String message )
    {
            statusText = message;
            if ( titleView == null )
            {
                titleView = (TextView) findViewById( R.id.track_title );
            }
            if ( titleView != null )
            {
                titleView.setText( message );
            }
    }

    /**
     * -1 means no autoplay request. It is set from the launching intent in onCreate and consumed
     * by refreshPlaylistView or onServiceConnected, whichever has both the list and the service
     * first.
     */
    private int autoPlayTrack = -1;

    /**
     * A row tap plays that row through playTrackAt. Negative positions, such as a row whose
     * position is no longer known, are ignored.
     */
    @Override
    public final void onItemClick( int position )
    {
        if ( position < 0 )
        {
            return;
        }

        playTrackAt( position );

        getEventName();
        getActivityTitleForAnalytics();
    }

    /**
     * Builds a row's menu, using the row position as every item's id and the action as the group
     * id, which onContextItemSelected reads back. The track-info entry is added only for a
     * non-null item.
     */
    @Override
    public final void onCreateItemContextMenu( ContextMenu menu, int position )
    {
        if ( playlist != null )
        {
            // An out-of-range position adds nothing, so the menu stays empty.
            if ( playlist.isValidIndex( position ) )
            {
                AudioItem audioItem = playlist.getItem( position );
                if ( audioItem != null )
                {
                    menu.setHeaderTitle( audioItem.title );

                    menu.add(
                            6,
                            position,
                            0,
                            R.string.audio_context_menu_track_info );
                }
                else
                {
                    menu.setHeaderTitle( R.string.audio_context_menu_title );
                }

                if ( ringtoneAllowed )
                {
                    // The ringtone entry appears only on devices with telephony, matching the
                    // check in setAsSound.
                    if ( hasTelephony() )
                    {
                        menu.add(
                                1,
                                position,
                                0,
                                R.string.audio_context_menu_ringtone );
                    }
                }
                // Notification, alarm and share entries depend only on their allow flags.
                if ( notificationAllowed )
                {
                    menu.add(
                            2,
                            position,
                            0,
                            R.string.audio_context_menu_notification_sound );
                }
                if ( alarmAllowed )
                {
                    menu.add(
                            3,
                            position,
                            0,
                            R.string.audio_context_menu_alarm_sound );
                }
                if ( shareAllowed )
                {
                    menu.add(
                            4,
                            position,
                            0,
                            R.string.audio_context_menu_share );
                }
            }
        }
    }
}
