/*
 * Exercises Audio433897_PlaylistManager in process. A local receiver registered in setUp records
 * every broadcast under the manager's prefix. run() calls onHandleIntent directly, idles the
 * looper, and turns the recorded broadcasts into "NAME" or "NAME:STATUS" strings. request() points
 * each action at a private file, so the tests can read and rewrite the saved JSON. The tests cover
 * save then load, a stale timestamp, a malformed file, and cancelling.
 */
package com.bribera.laguindia.populer;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Looper;
import android.support.v4.content.LocalBroadcastManager;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.io.FileOutputStream;
import java.util.ArrayList;
import java.util.List;

/** Saving, loading and cancelling a playlist through Audio433897's manager and its own intents and broadcasts. */
@RunWith(RobolectricTestRunner.class)
public class PlaylistManagerTest {
    /**
     * Actions are PREFIX + "action." + name and broadcasts are PREFIX + "broadcast." + name.
     * Extras use the shared EXTRA prefix instead.
     */
    private static final String PREFIX = Audio433897_PlaylistManager.getActionPrefix();
    private static final String EXTRA = "com.bribera.laguindia.populer.PlaylistManager.extra.";
    private static final String FILE = "Audio433897_playlist.json";

    private final Application app = RuntimeEnvironment.getApplication();
    private final List<Intent> broadcasts = new ArrayList<Intent>();
    private Audio433897_PlaylistManager manager;

    @Before
    public void setUp() {
        IntentFilter filter = new IntentFilter();
        for (String name : new String[] {"PLAYLIST_LOADED", "PLAYLIST_NOT_LOADED", "PLAYLIST_EXPANDED", "PLAYLIST_SAVED", "ERROR"})
            filter.addAction(PREFIX + "broadcast." + name);
        // An intent's categories must all appear in the filter, so adding DEFAULT matches
        // broadcasts sent with or without it.
        filter.addCategory(Intent.CATEGORY_DEFAULT);
        LocalBroadcastManager.getInstance(app).registerReceiver(new BroadcastReceiver() {
            @Override
            public void onReceive(Context context, Intent intent) {
                broadcasts.add(intent);
            }
        }, filter);
        manager = Robolectric.buildIntentService(Audio433897_PlaylistManager.class).create().get();
    }

    /** Runs one request and returns the broadcasts it sent, as "NAME" or "NAME:STATUS". */
    private List<String> run(Intent intent) {
        // Clearing first leaves only this request's broadcasts.
        broadcasts.clear();
        manager.onHandleIntent(intent);
        shadowOf(Looper.getMainLooper()).idle();
        List<String> names = new ArrayList<String>();
        for (Intent b : broadcasts) {
            String status = b.getStringExtra(EXTRA + "STATUS");
            // For example, PREFIX + "broadcast.PLAYLIST_NOT_LOADED" with status STALE becomes
            // "PLAYLIST_NOT_LOADED:STALE".
            names.add(b.getAction().substring((PREFIX + "broadcast.").length()) + (status != null ? ":" + status : ""));
        }
        return names;
    }

    private Intent request(String action) {
        return new Intent(PREFIX + "action." + action, null, app, Audio433897_PlaylistManager.class)
                .putExtra(EXTRA + "FILENAME", FILE);
    }

    private Playlist.PlaylistExpander screenExpander() {
        Playlist.PlaylistExpander expander = new Playlist.PlaylistExpander(app);
        expander.name = "Audio433897/playlist_859450_245788_433897";
        expander.ownerClassName = "com.bribera.laguindia.populer.Audio433897";
        expander.source = Playlist.PlaylistSource.AUTOMATIC;
        return expander;
    }

    private void writeFile(String text) throws Exception {
        FileOutputStream out = app.openFileOutput(FILE, Context.MODE_PRIVATE);
        out.write(text.getBytes("UTF-8"));
        out.close();
    }

    private static String readFile(Context context) throws Exception {
        java.io.InputStream in = context.openFileInput(FILE);
        // The buffer is sized by the file's length on disk.
        byte[] bytes = new byte[(int) context.getFileStreamPath(FILE).length()];
        in.read(bytes);
        in.close();
        return new String(bytes, "UTF-8");
    }

    /** A file saved within the max age is loaded, an older one is stale, an unreadable one an error. */
    @Test
    public void aSavedFileLoadsWhileFreshOnly() throws Exception {
        Playlist saved = screenExpander().withResources(app, R.array.Audio433897_track_files, R.array.Audio433897_track_titles,
                R.array.Audio433897_track_descriptions, R.array.Audio433897_track_types).build();
        // An album set by hand, not from the resource arrays, checks that edited fields survive
        // the save.
        saved.getItem(2).album = "Remote Album";
        Audio433897_PlaylistManager.setCurrentPlaylist(saved);
        assertEquals("[PLAYLIST_SAVED]", run(request("SAVE")).toString());

        // Clearing the current playlist means PLAYLIST_LOADED can only come from the saved file.
        Audio433897_PlaylistManager.setCurrentPlaylist(null);
        assertEquals("[PLAYLIST_LOADED]", run(request("LOAD")).toString());
        assertEquals(saved.id, broadcasts.get(0).getStringExtra(EXTRA + "PLAYLIST_ID"));
        assertEquals(PlaylistStatus.FRESH, Audio433897_PlaylistManager.getStatus(app));
        Playlist loaded = Audio433897_PlaylistManager.getCurrentPlaylist();
        // The loaded playlist must match the saved one in content and order, folder, and the
        // edited album.
        assertTrue(loaded.isSamePlaylist(saved) && loaded.hasSameOrder(saved));
        assertEquals(saved.folder, loaded.folder);
        assertEquals("Remote Album", loaded.getItem(2).album);

        // 25 hours ago is 90,000,000 ms back. The test expects that age to exceed the max age.
        long dayAndHourAgo = System.currentTimeMillis() - 25L * 60 * 60 * 1000;
        // Only the first timestamp in the JSON is rewritten. Everything else stays as saved.
        writeFile(readFile(app).replaceFirst("\"timestamp\":\\d+", "\"timestamp\":" + dayAndHourAgo));
        assertEquals("[PLAYLIST_NOT_LOADED:STALE]", run(request("LOAD")).toString());
        assertEquals(PlaylistStatus.STALE, Audio433897_PlaylistManager.getStatus(app));

        // A truncated JSON object cannot be parsed, which gives ERROR_LOADING.
        writeFile("{\"timestamp\":");
        assertEquals("[PLAYLIST_NOT_LOADED:ERROR_LOADING]", run(request("LOAD")).toString());
        assertEquals(PlaylistStatus.ERROR_LOADING, Audio433897_PlaylistManager.getStatus(app));
    }

    @Test
    public void cancelEndsTheLoadAndAnExpandAsCancelled() {
        Audio433897_PlaylistManager.setCurrentPlaylist(screenExpander().build());
        run(request("SAVE"));
        // CANCEL goes through onStartCommand, not run(). Both the LOAD and the EXPAND after it
        // still report as cancelled.
        manager.onStartCommand(request("CANCEL"), 0, 1);

        assertEquals("[ERROR:CANCELLED_LOADING]", run(request("LOAD")).toString());
        assertEquals(PlaylistStatus.CANCELLED_LOADING, Audio433897_PlaylistManager.getStatus(app));
        assertEquals("[ERROR:CANCELLED_EXPANDING]", run(request("EXPAND")).toString());
        assertEquals(PlaylistStatus.CANCELLED_EXPANDING, Audio433897_PlaylistManager.getStatus(app));
    }
}
