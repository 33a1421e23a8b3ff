/*
 * Drives each of the nine listed activity classes through the same jobs: launch, playback
 * controls, seeking, shuffle and repeat, track info, ringtone, sharing, caching, refresh and
 * background playback. setUp builds AudioService and AudioCacheService for the test, binds them
 * for the screens and registers shadow media and tag data for the tracks in each screen's string
 * arrays. It also swaps the AsyncTask executor for a list. Every action then goes through pump,
 * which runs those queued tasks, idles the main looper and delivers each started-service intent to
 * a cached or newly built service, until nothing new appears. tearDown closes every controller
 * opened and destroys every service in running.
 */
package com.bribera.laguindia.populer;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Activity;
import android.app.AppOpsManager;
import android.app.Application;
import android.app.Dialog;
import android.app.IntentService;
import android.app.Notification;
import android.app.ProgressDialog;
import android.app.Service;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.res.AssetFileDescriptor;
import android.media.MediaMetadataRetriever;
import android.media.RingtoneManager;
import android.os.Environment;
import android.os.Looper;
import android.os.Process;
import android.provider.MediaStore;
import android.provider.Settings;
import android.support.v7.widget.LinearLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.support.v7.widget.Toolbar;
import android.support.v4.content.LocalBroadcastManager;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.SeekBar;
import android.widget.TextView;

import com.android.internal.view.menu.ContextMenuBuilder;
import com.sun.net.httpserver.HttpServer;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.ParameterizedRobolectricTestRunner;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.fakes.RoboMenuItem;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowLooper;
import org.robolectric.shadows.ShadowEnvironment;
import org.robolectric.shadows.ShadowMediaMetadataRetriever;
import org.robolectric.shadows.ShadowMediaPlayer;
import org.robolectric.shadows.ShadowPausedAsyncTask;
import org.robolectric.shadows.ShadowToast;
import org.robolectric.shadows.util.DataSource;

import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.lang.reflect.Field;
import java.net.InetSocketAddress;
import java.net.Socket;
import java.net.URL;
import java.nio.charset.StandardCharsets;
import java.nio.file.Paths;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.TreeSet;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.atomic.AtomicInteger;

/**
 * The jobs of every playlist screen, driven from its launcher entry through its views, menus and context menus,
 * with the real services: intents the app starts are handed to the service they name.
 */
@RunWith(ParameterizedRobolectricTestRunner.class)
public class ScreenJobsTest {
    /**
     * Prefix of the app's action names, extra keys and the shared-preferences file name used
     * below.
     */
    private static final String P = "com.bribera.laguindia.populer.";
    /**
     * Tag values the metadata shadow returns for each tagged source; the info, share and refresh
     * tests expect them back verbatim.
     */
    private static final String ARTIST = "Tag Artist";
    private static final String ALBUM = "Tag Album";
    private static final String YEAR = "1999";
    private static final String GENRE = "Tag Genre";

    /**
     * Each entry becomes one parameterized run of every test method, named after the class through
     * {0}.
     */
    @ParameterizedRobolectricTestRunner.Parameters(name = "{0}")
    public static List<Object[]> screens() {
        return Arrays.asList(new Object[][] {
                { Audio433897.class },
                { Audio433899.class },
                { Audio433921.class },
                { Audio433943.class },
                { Audio433944.class },
                { Audio433945.class },
                { Audio433947.class },
                { Audio433950.class },
                { Audio433953.class },
        });
    }

    private final Class<? extends Activity> screen;
    private Application app;
    /**
     * The controller of the most recent open; tests pause, stop, restart or recreate through it,
     * while controllers keeps every one for tearDown.
     */
    private ActivityController<? extends Activity> controller;
    private final List<ActivityController<? extends Activity>> controllers = new ArrayList<>();
    private Activity activity;
    private AudioService audio;
    private AudioCacheService cache;
    /**
     * Service instances by class name; pump reuses them so a second intent for the same service
     * reaches the same instance.
     */
    private final Map<String, Service> running = new HashMap<>();
    /**
     * Every MediaPlayer shadow created during the test, in creation order; the cache test reads
     * the data source of the newest one.
     */
    private final List<ShadowMediaPlayer> players = new ArrayList<>();
    /**
     * AsyncTask bodies captured by the overridden executor; they run only when pump drains this
     * list, so tests decide when background work happens.
     */
    private final List<Runnable> background = new ArrayList<>();
    /**
     * Start id passed to onStartCommand, raised once per delivered intent across the whole test.
     */
    private int startId;
    /**
     * Per-screen track data from string arrays named after the screen; index i of each array
     * describes the same track.
     */
    private String[] files;
    private String[] titles;
    private String[] descriptions;
    private List<String> types;
    /**
     * Index of the first remote and first live track; each screen's arrays are expected to contain
     * both types.
     */
    private int remote;
    private int live;

    public ScreenJobsTest(Class<? extends Activity> screen) {
        this.screen = screen;
    }

    /** Starts the stand-in stream server once per JVM, or again if a server it relied on went away. */
    private static synchronized void startStreamServer() throws Exception {
        // Probing first lets a server already listening on port 8765 be reused instead of starting
        // a second one.
        if (serverUp()) {
            return;
        }
        // Runs a java process from the current java.home that launches the single source file
        // directly, with its output discarded.
        String java = Paths.get(System.getProperty("java.home"), "bin", "java").toString();
        java.lang.Process server = new ProcessBuilder(java, "stubs/StreamServer.java", "8765")
                .redirectErrorStream(true).redirectOutput(ProcessBuilder.Redirect.DISCARD).start();
        // The hook kills the child process when the test JVM exits.
        Runtime.getRuntime().addShutdownHook(new Thread(server::destroy));
        // Polls every 100 ms for up to 300 tries, about 30 seconds, before the assertion gives up.
        for (int i = 0; i < 300 && !serverUp(); i++) {
            Thread.sleep(100);
        }
        assertTrue("stream server on port 8765", serverUp());
    }

    /**
     * A successful TCP connect counts as up; no request is sent.
     */
    private static boolean serverUp() {
        try (Socket socket = new Socket("127.0.0.1", 8765)) {
            return true;
        } catch (IOException e) {
            return false;
        }
    }

    @Before
    public void setUp() throws Exception {
        startStreamServer();
        app = RuntimeEnvironment.getApplication();
        // AsyncTask work is captured instead of run, so its results arrive only inside pump.
        ShadowPausedAsyncTask.overrideExecutor(background::add);
        // the cache maps live in a process-wide registry: each test starts without the last test's
        org.robolectric.util.ReflectionHelpers.setStaticField(AudioCacheService.class, "GLOBAL_CACHE_MAP", null);
        ShadowEnvironment.setExternalStorageState(Environment.MEDIA_MOUNTED);
        shadowOf(app).grantPermissions(Manifest.permission.WRITE_EXTERNAL_STORAGE);
        // an asset plays from the app package's file descriptor at the asset's offset
        DataSource.setFileDescriptorTransform((fd, offset) -> "asset@" + offset);
        // Registered before any player exists, so players captures each one the test creates.
        ShadowMediaPlayer.setCreateListener((player, shadow) -> players.add(shadow));

        // Resource names are built from the simple name, e.g. Audio433897_track_files for the
        // first screen.
        String name = screen.getSimpleName();
        files = array(name + "_track_files");
        titles = array(name + "_track_titles");
        descriptions = array(name + "_track_descriptions");
        types = Arrays.asList(array(name + "_track_types"));
        // Only the first remote and first live entries are used by the tests.
        remote = types.indexOf("remote");
        live = types.indexOf("live");
        // The remote URL is tagged here; asset tracks are tagged in open once the playlist folder
        // is known, and the live track gets media info but no tags.
        tag(DataSource.toDataSource(files[remote]));
        ShadowMediaPlayer.addMediaInfo(DataSource.toDataSource(files[remote]), track());
        ShadowMediaPlayer.addMediaInfo(DataSource.toDataSource(files[live]), track());
        // the remote track's cached copy, wherever the cache puts it
        ShadowMediaPlayer.setMediaInfoProvider(source -> cache.isCached(files[remote])
                && source.equals(DataSource.toDataSource(cache.getFilePath(files[remote]))) ? track() : null);

        // Creating the services directly lets the test hold the very instances the screens bind
        // to.
        audio = Robolectric.buildService(AudioService.class).create().get();
        cache = Robolectric.buildService(AudioCacheService.class).create().get();
        running.put(AudioService.class.getName(), audio);
        running.put(AudioCacheService.class.getName(), cache);
        // Binding to AudioService returns this instance's binder; for the cache service only an
        // intent with the START action and the cache component is mapped to its binder.
        shadowOf(app).setComponentNameAndServiceForBindService(new ComponentName(app, AudioService.class),
                audio.onBind(null));
        shadowOf(app).setComponentNameAndServiceForBindServiceForIntent(
                new Intent(P + "AudioCache.action.START", null, app, AudioCacheService.class),
                new ComponentName(app, AudioCacheService.class), cache.onBind(null));
    }

    /** Leaves no screen or service registered with the process-wide LocalBroadcastManager for the next test. */
    @After
    public void tearDown() throws Exception {
        // Closing each controller runs the teardown callbacks of every screen opened, including
        // ones a later open replaced.
        for (ActivityController<? extends Activity> screen : controllers) {
            screen.close();
        }
        for (Service service : running.values()) {
            // Worker loopers were paused when service built these services; they are unpaused
            // before the service is destroyed.
            if (service instanceof IntentService) {
                shadowOf(worker((IntentService) service)).unPause();
            }
            service.onDestroy();
        }
    }

    @Test
    public void opensFromItsLauncherEntry() throws Exception {
        Intent launcher = new Intent(Intent.ACTION_MAIN).addCategory(Intent.CATEGORY_LAUNCHER).setPackage(app.getPackageName());
        // The screen must be declared as a launcher activity; the match is on the fully qualified
        // class name.
        assertTrue(app.getPackageManager().queryIntentActivities(launcher, 0).stream()
                .anyMatch(entry -> entry.activityInfo.name.equals(screen.getName())));
        open();
        // The toolbar title comes from the string named <screen>_activity_title.
        assertEquals(string(screen.getSimpleName() + "_activity_title"),
                ((Toolbar) activity.findViewById(R.id.toolbar)).getTitle().toString());
        // Title i must appear among the texts of row i; row lays the list out 2000 pixels tall so
        // that rows are bound.
        for (int i = 0; i < titles.length; i++) {
            assertTrue(titles[i], texts(row(i)).contains(titles[i]));
        }
        assertEquals(View.VISIBLE, activity.findViewById(R.id.play).getVisibility());
        // Before any playback the track title shows the no_track string.
        assertEquals(app.getString(R.string.no_track), text(R.id.track_title));
    }

    @Test
    public void play() throws Exception {
        open();
        playRow(0);
        assertEquals(titles[0], audio.getCurrentItem().title);
        assertEquals(audio.getNowPlayingText(), text(R.id.track_title));
        // The playing row is marked activated in the list.
        assertTrue(row(0).isActivated());
        assertEquals(View.GONE, activity.findViewById(R.id.play).getVisibility());
        click(R.id.pause);
        assertEquals(AudioService.PlaybackState.Paused, audio.getPlaybackState());
        assertEquals(View.VISIBLE, activity.findViewById(R.id.play).getVisibility());
        // the current time blinks while paused and shows steadily once playing again
        View time = activity.findViewById(R.id.time_current);
        // Two half-second steps: the visibility read after the first must differ from the one
        // after the second, showing the blink toggles within that interval.
        ShadowLooper.idleMainLooper(500, TimeUnit.MILLISECONDS);
        int shown = time.getVisibility();
        ShadowLooper.idleMainLooper(500, TimeUnit.MILLISECONDS);
        assertTrue(shown != time.getVisibility());
        click(R.id.play);
        assertEquals(AudioService.PlaybackState.Playing, audio.getPlaybackState());
        // A full second after resuming, the time view must be visible, so the blink has stopped.
        ShadowLooper.idleMainLooper(1000, TimeUnit.MILLISECONDS);
        assertEquals(View.VISIBLE, time.getVisibility());
        click(R.id.stop);
        assertEquals(AudioService.PlaybackState.Stopped, audio.getPlaybackState());
        // Stopping through the options menu must end in the same state as the stop button.
        playRow(1);
        option(R.id.stop);
        assertEquals(AudioService.PlaybackState.Stopped, audio.getPlaybackState());
        assertEquals(View.VISIBLE, activity.findViewById(R.id.play).getVisibility());
    }

    @Test
    public void play_askedTrackStartsOnceAndNotAgainOnRecreate() throws Exception {
        open();
        controller.pause().stop();
        open(new Intent(app, screen).putExtra("AutoPlayTrack", 0));
        assertEquals(titles[0], audio.getCurrentItem().title);
        assertEquals(AudioService.PlaybackState.Playing, audio.getPlaybackState());
        // Playing another row and then stopping means a restart of track 0 on recreate would show
        // up as a Playing state.
        playRow(1);
        click(R.id.stop);
        // Recreate gives the new instance the same intent with AutoPlayTrack again; the Stopped
        // state after it shows the extra is not acted on twice.
        controller.recreate();
        activity = controller.get();
        pump();
        assertEquals(AudioService.PlaybackState.Stopped, audio.getPlaybackState());
    }

    @Test
    public void nextPrevious() throws Exception {
        open();
        // the service holds no playlist of this screen: the buttons move the screen's own cursor
        audio.setPlaylist(null);
        click(R.id.next);
        assertTrue(row(1).isActivated());
        click(R.id.prev);
        assertTrue(row(0).isActivated());
        // Moving the cursor alone starts nothing: the service still has no current item.
        assertNull(audio.getCurrentItem());
        playRow(0);
        // Once a row plays, next and previous act on the service, changing its current item while
        // it keeps playing.
        click(R.id.next);
        assertEquals(titles[1], audio.getCurrentItem().title);
        click(R.id.prev);
        assertEquals(titles[0], audio.getCurrentItem().title);
        assertEquals(AudioService.PlaybackState.Playing, audio.getPlaybackState());
    }

    @Test
    public void seek() throws Exception {
        open();
        playRow(0);
        SeekBar seekBar = (SeekBar) activity.findViewById(R.id.seekbar);
        // The maximum equals the 60000 ms duration that track() gives every source.
        assertEquals(60000, seekBar.getMax());
        // fromUser is true, as for a drag; the service position follows, and the time text shows
        // 30000 ms as 0:30.
        shadowOf(seekBar).getOnSeekBarChangeListener().onProgressChanged(seekBar, 30000, true);
        pump();
        assertEquals(30000, audio.getPosition());
        assertEquals("0:30", text(R.id.time_current));
        // A position broadcast must move both bar and text, e.g. 45000 ms to progress 45000 and
        // 0:45.
        LocalBroadcastManager.getInstance(app).sendBroadcast(new Intent(P + "broadcast.POSITION_CHANGED")
                .putExtra(P + "extra.SEEK_POSITION", 45000));
        pump();
        assertEquals(45000, seekBar.getProgress());
        assertEquals("0:45", text(R.id.time_current));
    }

    @Test
    public void shuffleAndRepeat() throws Exception {
        open();
        playRow(0);
        SharedPreferences prefs = app.getSharedPreferences(P + "AudioActivity", Context.MODE_PRIVATE);
        // One tap from the initial state yields ONE_TRACK, stored under REPEAT_MODE in the
        // AudioActivity preferences that every screen shares.
        click(R.id.indicator_repeat);
        assertEquals(Playlist.RepeatMode.ONE_TRACK, audio.getRepeatMode());
        assertEquals("ONE_TRACK", prefs.getString("REPEAT_MODE", null));
        // The icon is checked by the resource id its drawable was created from.
        assertEquals(R.drawable.ic_repeat_one_black_24dp,
                shadowOf(((ImageView) activity.findViewById(R.id.indicator_repeat)).getDrawable()).getCreatedFromResId());
        option(R.id.repeat_mode_all);
        assertEquals(Playlist.RepeatMode.ALL_TRACKS, audio.getRepeatMode());
        click(R.id.indicator_shuffle);
        assertEquals(Playlist.ShuffleMode.SHUFFLE, audio.getShuffleMode());
        assertEquals("SHUFFLE", prefs.getString("PLAYLIST_MODE", null));
        option(R.id.shuffle_mode_off);
        assertEquals(Playlist.ShuffleMode.SEQUENTIAL, audio.getShuffleMode());
        // Rebuilding the menu must restore the checked items from the modes set above.
        activity.invalidateOptionsMenu();
        pump();
        assertTrue(toolbarMenuItem(R.id.repeat_mode_all).isChecked());
        assertTrue(toolbarMenuItem(R.id.shuffle_mode_off).isChecked());
    }

    @Test
    public void trackInfoShowsTheTrackTags() throws Exception {
        open();
        Dialog info = trackInfo(0);
        assertEquals(titles[0], dialogText(info, R.id.title_text));
        assertEquals(ARTIST, dialogText(info, R.id.artist_text));
        assertEquals(ALBUM, dialogText(info, R.id.album_text));
        assertEquals(YEAR, dialogText(info, R.id.year_text));
        assertEquals(descriptions[0], dialogText(info, R.id.description_text));
        info.dismiss();

        // The remote track reads the tags registered for its URL in setUp.
        assertEquals(ARTIST, dialogText(trackInfo(remote), R.id.artist_text));

        // The live track is compared against what the server reports: the title must end with
        // field 6, the song, and the shoutcast text must carry field 3 as max listeners and field
        // 5 as bitrate.
        String[] status = streamStatus();
        info = trackInfo(live);
        assertTrue(dialogText(info, R.id.title_text).endsWith(status[6]));
        String shoutcast = dialogText(info, R.id.shoutcast_text);
        assertTrue(shoutcast, shoutcast.contains(app.getString(R.string.metadata_max_listeners, Integer.parseInt(status[3]))));
        assertTrue(shoutcast, shoutcast.contains(app.getString(R.string.metadata_bitrate, Integer.parseInt(status[5]))));
    }

    @Test
    public void trackInfo_badLiveUrlIsNotAskedAgain() throws Exception {
        AtomicInteger asked = new AtomicInteger();
        // Port 0 lets the system choose a free port; each request is counted and answered 404 with
        // no body.
        HttpServer noStatus = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
        noStatus.createContext("/", exchange -> {
            asked.incrementAndGet();
            exchange.sendResponseHeaders(404, -1);
            exchange.close();
        });
        noStatus.start();
        try {
            open();
            // Pointing the live row at this server makes its status lookup fail.
            adapter().getItem(live).uri = "http://127.0.0.1:" + noStatus.getAddress().getPort() + "/live";
            // A failed lookup leaves the shoutcast text hidden or empty, which dialogText reports
            // as empty.
            assertEquals("", dialogText(trackInfo(live), R.id.shoutcast_text));
            trackInfo(live);
            // Two dialogs but one request: the failed URL is not fetched a second time.
            assertEquals(1, asked.get());
        } finally {
            noStatus.stop(0);
        }
    }

    @Test
    public void trackInfo_unopenableTrack() throws Exception {
        open();
        adapter().getItem(0).uri = "missing.mp3";
        // every screen's code shows what the row knows of the track, without tags
        Dialog info = trackInfo(0);
        assertTrue(info.isShowing());
        assertEquals(titles[0], dialogText(info, R.id.title_text));
        assertEquals("", dialogText(info, R.id.artist_text));
    }

    @Test
    public void ringtone() throws Exception {
        // A provider class from SetRingtoneServiceTest is registered under the MediaStore
        // authority, so the screen's media writes reach it.
        Robolectric.setupContentProvider(SetRingtoneServiceTest.MediaProvider.class, MediaStore.AUTHORITY);
        open();
        // Group 2 on the live row must refuse with a toast naming notification_sound.
        select(live, 2);
        pump();
        assertEquals(app.getString(R.string.unable_to_set_live_stream, app.getString(R.string.notification_sound)),
                ShadowToast.getTextOfLatestToast());

        // With write settings denied, the same entry on row 0 must first ask in a dialog.
        setCanWriteSettings(false);
        select(0, 2);

        Dialog ask = ShadowDialog.getLatestDialog();
        assertTrue(ask.isShowing());
        ((android.support.v7.app.AlertDialog) ask).getButton(android.content.DialogInterface.BUTTON_POSITIVE).performClick();
        shadowOf(Looper.getMainLooper()).idle();
        // Confirming starts the system write-settings screen for this package, addressed as
        // package:<name>.
        Intent settings = shadowOf(activity).getNextStartedActivityForResult().intent;
        assertEquals(Settings.ACTION_MANAGE_WRITE_SETTINGS, settings.getAction());
        assertEquals("package:" + app.getPackageName(), settings.getDataString());
        // Permission is granted before the result comes back, as if allowed on that screen.
        setCanWriteSettings(true);
        shadowOf(activity).receiveResult(settings, Activity.RESULT_OK, null);
        pump();
        assertNotNull(RingtoneManager.getActualDefaultRingtoneUri(app, RingtoneManager.TYPE_NOTIFICATION));
        File folder = Environment.getExternalStoragePublicDirectory(Environment.DIRECTORY_NOTIFICATIONS);
        // Exactly one file lands in the public notifications folder.
        assertTrue(folder.isDirectory() && folder.list().length == 1);
    }

    @Test
    public void share() throws Exception {
        open();
        option(R.id.share);
        Intent share = shadowOf(activity).getNextStartedActivity();
        assertEquals(Intent.ACTION_SEND, share.getAction());
        assertTrue(share.getStringExtra(Intent.EXTRA_TEXT).contains(titles[0]));
        // Group 4 on the remote row shares that track; its text must contain title, album, the
        // artist or genre part, year and URL.
        select(remote, 4);
        String text = shadowOf(activity).getNextStartedActivity().getStringExtra(Intent.EXTRA_TEXT);
        // Audio433945 names the genre where the others name the artist
        String tags = screen == Audio433945.class ? "(" + ALBUM + ", " + YEAR + ", " + GENRE + ")" : ARTIST;
        for (String part : new String[] { titles[remote], ALBUM, tags, YEAR, files[remote] }) {
            assertTrue(text, text.contains(part));
        }
    }

    @Test
    public void cache() throws Exception {
        open();
        String uri = files[remote];
        // Both selections happen before any background work runs, so pump sees them together; the
        // URL must not be cached afterwards.
        select(remote, 12);
        select(remote, 13);
        pump();
        assertFalse(cache.isCached(uri));

        // Group 11 must both cache the track and play it from the cached file: the newest player's
        // source is the cached path, which the media info provider in setUp recognises.
        select(remote, 11);
        pump();
        assertTrue(cache.isCached(uri));
        File cached = new File(cache.getFilePath(uri));
        assertTrue(cached.isFile());
        assertEquals(AudioService.PlaybackState.Playing, audio.getPlaybackState());
        assertEquals(titles[remote], audio.getCurrentItem().title);
        assertEquals(DataSource.toDataSource(cached.getAbsolutePath()), players.get(players.size() - 1).getDataSource());
        assertTrue(String.join("\n", texts(row(remote))).contains(app.getString(R.string.row_state_saved)));

        // After a seek to 20000 ms, group 18 must bring both the playback position and the cache
        // item's progress back to 0.
        shadowOf(seekBar()).getOnSeekBarChangeListener().onProgressChanged(seekBar(), 20000, true);
        select(remote, 18);
        pump();
        assertEquals(0, audio.getPosition());
        assertEquals(0, cache.getCacheItem(uri).progress);

        // Playback is stopped first; group 19 must then remove both the record and the file.
        option(R.id.stop);
        select(remote, 19);
        pump();
        assertFalse(cache.isCached(uri));
        assertFalse(cached.exists());
    }

    @Test
    public void cache_recordOfAVanishedFileIsMendedOnRestart() throws Exception {
        open();
        String uri = files[remote];
        select(remote, 12);
        pump();
        assertTrue(cache.getCacheItem(uri).saved);
        // The file is deleted without the service knowing; a stop then restart and resume must
        // clear saved and drop the row's saved label.
        assertTrue(new File(cache.getFilePath(uri)).delete());
        controller.pause().stop();
        controller.restart().resume();
        pump();
        assertFalse(cache.getCacheItem(uri).saved);
        assertFalse(String.join("\n", texts(row(remote))).contains(app.getString(R.string.row_state_saved)));
    }

    @Test
    public void cache_rowMenuOffersOnlyTheEntriesOfItsState() throws Exception {
        open();
        // rowGroups lists the distinct groups of 11 and up in sorted order, e.g. [11, 12, 14] for
        // an idle remote row.
        assertEquals("[14]", rowGroups(live));
        assertEquals("[11, 12, 14]", rowGroups(remote));
        // The menu already changes right after the selection, before pump runs the work, and
        // changes again after it.
        select(remote, 12);
        assertEquals("[13, 14]", rowGroups(remote));
        pump();
        assertEquals("[14, 19]", rowGroups(remote));
        // Playing the row brings in the entries of groups 16 to 19.
        playRow(remote);
        assertEquals("[16, 17, 18, 19]", rowGroups(remote));
    }

    @Test
    public void refresh() throws Exception {
        open();
        // The first open saves <screen>_playlist.json in app files; deleting it lets the refresh
        // show that it writes the file again.
        File saved = app.getFileStreamPath(screen.getSimpleName() + "_playlist.json");
        assertTrue(saved.exists());
        assertTrue(saved.delete());
        MenuItem refresh = toolbarMenuItem(R.id.refresh);
        activity.onOptionsItemSelected(refresh);
        // The action view stays expanded while the work is queued and collapses once pump has run
        // it.
        assertTrue(refresh.isActionViewExpanded());
        pump();
        assertFalse(refresh.isActionViewExpanded());
        assertTrue(saved.exists());
        assertEquals(titles.length, adapter().getItemCount());

        // pump between stop and restart drains pending work, so the started service peeked after
        // restart is the load request.
        controller.pause().stop();
        pump();
        controller.restart();
        // peek leaves the intent queued for pump to deliver after resume.
        Intent load = shadowOf(app).peekNextStartedService();
        assertTrue(load.getAction().endsWith("PlaylistManager.action.LOAD"));
        controller.resume();
        pump();
        // The reloaded remote row carries the genre tag, so loading read the tags set in setUp.
        assertEquals(titles[remote], adapter().getItem(remote).title);
        assertEquals(GENRE, adapter().getItem(remote).genre);
    }

    @Test
    public void goToCurrentTrack() throws Exception {
        open();
        option(R.id.goto_current_track);
        assertEquals(app.getString(R.string.no_current_track), ShadowToast.getTextOfLatestToast());
        int last = titles.length - 1;
        playRow(last);
        // The reset lets a null latest toast show that no toast appeared.
        ShadowToast.reset();
        // Called without option, so no pump runs before the scroll is checked.
        activity.onOptionsItemSelected(new RoboMenuItem(R.id.goto_current_track));
        assertNull(ShadowToast.getLatestToast());
        // A list one pixel tall shows a single row, so the first visible position is the row
        // scrolled to.
        RecyclerView list = list(1);
        assertEquals(last, ((LinearLayoutManager) list.getLayoutManager()).findFirstVisibleItemPosition());
    }

    @Test
    public void backgroundPlayback() throws Exception {
        open();
        playRow(1);
        // Playback must go on with the screen stopped.
        controller.pause().stop();
        pump();
        assertEquals(AudioService.PlaybackState.Playing, audio.getPlaybackState());

        Notification notification = shadowOf(audio).getLastForegroundNotification();
        // The content intent must name this screen class, and a fresh instance opened with it must
        // show row 1 as current.
        Intent reopen = shadowOf(notification.contentIntent).getSavedIntent();
        assertEquals(screen.getName(), reopen.getComponent().getClassName());
        open(reopen);
        assertTrue(row(1).isActivated());
        assertEquals(titles[1], text(R.id.track_title));

        // Only the action whose intent carries the service's pause action is fired.
        for (Notification.Action action : notification.actions) {
            if (audio.getPauseAction().equals(shadowOf(action.actionIntent).getSavedIntent().getAction())) {
                action.actionIntent.send();
            }
        }
        pump();
        assertEquals(AudioService.PlaybackState.Paused, audio.getPlaybackState());
        assertEquals(View.VISIBLE, activity.findViewById(R.id.play).getVisibility());
    }

    // --- the host: screen, services, views

    private void open() throws Exception {
        open(new Intent(Intent.ACTION_MAIN).addCategory(Intent.CATEGORY_LAUNCHER).setClassName(app, screen.getName()));
    }

    private void open(Intent intent) throws Exception {
        // setup runs the screen from create to resume; pump then lets the services it started,
        // such as the playlist load, run.
        controller = Robolectric.buildActivity(screen, intent).setup();
        controllers.add(controller);
        activity = controller.get();
        pump();
        // the bundled assets as the player and the tag reader open them, in the playlist's asset folder
        String folder = audio.getPlaylist().folder;
        for (int i = 0; i < files.length; i++) {
            if (types.get(i).equals("asset")) {
                try (AssetFileDescriptor fd = app.getAssets().openFd(folder + "/" + files[i])) {
                    // With the transform from setUp the descriptor becomes a key built from the
                    // start offset, so the player opening the same asset finds this info and tags.
                    DataSource source = DataSource.toDataSource(fd.getFileDescriptor(), fd.getStartOffset(), fd.getLength());
                    ShadowMediaPlayer.addMediaInfo(source, track());
                    tag(source);
                }
            }
        }
    }

    /** Runs the app's background tasks and hands every intent it started to the service it names, until none is left. */
    private void pump() throws Exception {
        // At most 50 rounds; a round that ran no task and found no started intent ends the pump,
        // otherwise fail reports endless restarts.
        for (int round = 0; round < 50; round++) {
            // Idling before the drain lets main-thread code queue its tasks; idling again after
            // lets the results those tasks post back reach the views.
            shadowOf(Looper.getMainLooper()).idle();
            // A round that ran tasks counts as busy even if they started nothing, so one more
            // round checks for follow-up work.
            boolean ran = !background.isEmpty();
            while (!background.isEmpty()) {
                background.remove(0).run();
            }
            shadowOf(Looper.getMainLooper()).idle();
            List<Intent> started = new ArrayList<>();
            // All started intents are collected first; any that delivery starts are picked up by
            // the next round.
            for (Intent intent; (intent = shadowOf(app).getNextStartedService()) != null; ) {
                started.add(intent);
            }
            if (started.isEmpty() && !ran) {
                return;
            }
            // The set idles each worker once, in first-delivery order, even when several intents
            // go to one service.
            Set<Looper> workers = new LinkedHashSet<>();
            for (Intent intent : started) {
                Service service = service(intent.getComponent().getClassName());
                // An IntentService only queues the intent on its paused worker here, so its work
                // runs when that worker is idled below.
                service.onStartCommand(intent, 0, ++startId);
                if (service instanceof IntentService) {
                    workers.add(worker((IntentService) service));
                }
            }
            for (Looper worker : workers) {
                shadowOf(worker).idle();
            }
        }
        fail("the app keeps starting services");
    }

    @SuppressWarnings("unchecked")
    private Service service(String className) throws Exception {
        Service service = running.get(className);
        if (service == null) {
            // Built on first use and cached by class name, so later intents reach the same
            // instance.
            service = Robolectric.buildService((Class<? extends Service>) Class.forName(className)).create().get();
            if (service instanceof IntentService) {
                // Pausing the worker keeps onHandleIntent from running until pump idles it.
                shadowOf(worker((IntentService) service)).pause();
            }
            running.put(className, service);
        }
        return service;
    }

    private static Looper worker(IntentService service) throws Exception {
        // The worker looper sits in IntentService's private mServiceLooper field, read by
        // reflection.
        Field looper = IntentService.class.getDeclaredField("mServiceLooper");
        looper.setAccessible(true);
        return (Looper) looper.get(service);
    }

    private void playRow(int position) throws Exception {
        // A click on the row must start playback with the pause button shown.
        row(position).performClick();
        pump();
        assertEquals(AudioService.PlaybackState.Playing, audio.getPlaybackState());
        assertEquals(View.VISIBLE, activity.findViewById(R.id.pause).getVisibility());
    }

    private void click(int id) throws Exception {
        // performClick returns false when no click listener is set, so the assertion catches a
        // view with no handler.
        assertTrue(activity.findViewById(id).performClick());
        pump();
    }

    private void option(int id) throws Exception {
        // A RoboMenuItem carries only the id, so the screen must act on the id alone.
        activity.onOptionsItemSelected(new RoboMenuItem(id));
        pump();
    }

    /** Chooses the entry of the given group in the row's context menu. */
    private void select(int position, int group) {
        ContextMenuBuilder menu = contextMenu(position);
        for (int i = 0; i < menu.size(); i++) {
            // The first entry of the group is chosen; a group absent from the menu fails the test.
            if (menu.getItem(i).getGroupId() == group) {
                activity.onContextItemSelected(menu.getItem(i));
                return;
            }
        }
        fail("row " + position + " has no context menu entry of group " + group);
    }

    /** The row's context menu, as a long press builds it. */
    private ContextMenuBuilder contextMenu(int position) {
        // Filling a fresh ContextMenuBuilder asks the row's own listener for its entries, with no
        // long press.
        ContextMenuBuilder menu = new ContextMenuBuilder(activity);
        row(position).createContextMenu(menu);
        return menu;
    }

    /** The playback and cache entries (groups 11 and up) of the row's context menu. */
    private String rowGroups(int position) {
        ContextMenuBuilder menu = contextMenu(position);
        Set<Integer> groups = new TreeSet<>();
        for (int i = 0; i < menu.size(); i++) {
            if (menu.getItem(i).getGroupId() >= 11) {
                groups.add(menu.getItem(i).getGroupId());
            }
        }
        return groups.toString();
    }

    /** The info dialog of a row, after the progress dialog. */
    private Dialog trackInfo(int position) throws Exception {
        // Robolectric prepares a managed dialog only when it creates it; Android prepares it on every show
        activity.removeDialog(2);
        // Group 6 shows progress dialog 3 first; pump runs the lookup, after which dialog 3 is
        // gone and dialog 2 holds the info.
        select(position, 6);
        Dialog progress = shadowOf(activity).getDialogById(3);
        assertEquals(app.getString(R.string.getting_track_info), shadowOf((ProgressDialog) progress).getMessage().toString());
        pump();
        assertNull(shadowOf(activity).getDialogById(3));
        return shadowOf(activity).getDialogById(2);
    }

    private String dialogText(Dialog dialog, int id) {
        TextView view = (TextView) dialog.findViewById(id);
        // A hidden view reads as empty text, so tests treat hidden and blank alike.
        return view.getVisibility() == View.VISIBLE ? view.getText().toString() : "";
    }

    private MenuItem toolbarMenuItem(int id) {
        return ((Toolbar) activity.findViewById(R.id.toolbar)).getMenu().findItem(id);
    }

    private PlaylistAdapter adapter() {
        return (PlaylistAdapter) list(2000).getAdapter();
    }

    /**
     * Measures and lays out the list 1000 wide at the given height so its holders exist; row and
     * adapter use 2000, goToCurrentTrack uses 1 so only one row is visible.
     */
    private RecyclerView list(int height) {
        RecyclerView list = (RecyclerView) activity.findViewById(R.id.recycler);
        list.measure(View.MeasureSpec.makeMeasureSpec(1000, View.MeasureSpec.EXACTLY),
                View.MeasureSpec.makeMeasureSpec(height, View.MeasureSpec.EXACTLY));
        list.layout(0, 0, 1000, height);
        return list;
    }

    private View row(int position) {
        // A position with no bound holder yields null, which the assertion reports with the row
        // number.
        RecyclerView.ViewHolder holder = list(2000).findViewHolderForAdapterPosition(position);
        assertNotNull("row " + position, holder);
        return holder.itemView;
    }

    private SeekBar seekBar() {
        return (SeekBar) activity.findViewById(R.id.seekbar);
    }

    private String text(int id) {
        return ((TextView) activity.findViewById(id)).getText().toString();
    }

    /**
     * Unlike print in RunApp, collects each TextView's text whatever its visibility or length.
     */
    private static List<String> texts(View view) {
        List<String> texts = new ArrayList<>();
        if (view instanceof TextView) {
            texts.add(((TextView) view).getText().toString());
        } else if (view instanceof ViewGroup) {
            for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++) {
                texts.addAll(texts(((ViewGroup) view).getChildAt(i)));
            }
        }
        return texts;
    }

    // --- data and stand-ins

    private int id(String type, String name) {
        // getIdentifier returns 0 for an unknown name, so a missing per-screen resource fails at
        // the lookup that follows.
        return app.getResources().getIdentifier(name, type, app.getPackageName());
    }

    private String[] array(String name) {
        return app.getResources().getStringArray(id("array", name));
    }

    private String string(String name) {
        return app.getString(id("string", name));
    }

    /** A minute-long track that is prepared at once. */
    private static ShadowMediaPlayer.MediaInfo track() {
        // 60000 ms duration with no preparation delay.
        return new ShadowMediaPlayer.MediaInfo(60000, 0);
    }

    /**
     * The same four tags for each source passed in; the retriever shadow answers them for that
     * exact source.
     */
    private static void tag(DataSource source) {
        ShadowMediaMetadataRetriever.addMetadata(source, MediaMetadataRetriever.METADATA_KEY_ARTIST, ARTIST);
        ShadowMediaMetadataRetriever.addMetadata(source, MediaMetadataRetriever.METADATA_KEY_ALBUM, ALBUM);
        ShadowMediaMetadataRetriever.addMetadata(source, MediaMetadataRetriever.METADATA_KEY_YEAR, YEAR);
        ShadowMediaMetadataRetriever.addMetadata(source, MediaMetadataRetriever.METADATA_KEY_GENRE, GENRE);
    }

    /** The stand-in server's status line: listeners, status, peak, max, unique, bitrate, song. */
    private static String[] streamStatus() throws IOException {
        // Strips every tag and splits on commas into at most 7 fields, so a song holding commas
        // stays whole: "1,1,5,100,1,128,Song, Live" gives field 6 "Song, Live".
        try (InputStream in = new URL("http://127.0.0.1:8765/7.html").openStream()) {
            String page = new String(in.readAllBytes(), StandardCharsets.UTF_8);
            return page.replaceAll("<[^>]*>", "").trim().split(",", 7);
        }
    }

    private void setCanWriteSettings(boolean allowed) {
        AppOpsManager appOps = (AppOpsManager) app.getSystemService(Context.APP_OPS_SERVICE);
        // MODE_ERRORED denies the write-settings app op for this uid and package; MODE_ALLOWED
        // grants it.
        shadowOf(appOps).setMode(AppOpsManager.OP_WRITE_SETTINGS, Process.myUid(), app.getPackageName(),
                allowed ? AppOpsManager.MODE_ALLOWED : AppOpsManager.MODE_ERRORED);
    }
}
