/*
 * Runs SetRingtoneService under Robolectric and checks that a cached remote track is copied to the
 * public notifications folder and becomes the notification sound. setUp registers a fake media
 * provider and a local broadcast receiver that records the action of each RINGTONE_SET or ERROR
 * broadcast into results. run builds the intent with the item, folder and ringtone type, calls
 * onHandleIntent directly, then drains the main looper. The test first registers a cache map that
 * marks the remote URI as downloaded to a local file.
 */
package com.bribera.laguindia.populer;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.BroadcastReceiver;
import android.content.ContentProvider;
import android.content.ContentUris;
import android.content.ContentValues;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.database.Cursor;
import android.media.RingtoneManager;
import android.net.Uri;
import android.os.Environment;
import android.os.Looper;
import android.provider.MediaStore;
import android.provider.Settings;
import android.support.v4.content.LocalBroadcastManager;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowToast;

import java.io.File;
import java.io.FileOutputStream;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.List;

@RunWith(RobolectricTestRunner.class)
public class SetRingtoneServiceTest {
    private final Context context = RuntimeEnvironment.getApplication();
    /**
     * Actions in the order the receiver got them, so index 0 is the first broadcast the service
     * sent.
     */
    private final List<String> results = new ArrayList<String>();

    /** Stands in for the device's media provider, which Robolectric lacks: keeps inserted rows' types. */
    public static class MediaProvider extends ContentProvider {
        @Override public boolean onCreate() { return true; }
        /**
         * No rows are ever returned; a query gets a null cursor.
         */
        @Override public Cursor query(Uri uri, String[] p, String s, String[] a, String o) { return null; }
        /**
         * Only a URI ending in a row id, such as the .../1 that insert hands back, gets a type;
         * the collection URI itself gets null.
         */
        @Override public String getType(Uri uri) { return uri.getLastPathSegment().matches("\\d+") ? "audio/mpeg" : null; }
        /**
         * Every insert gives row id 1 whatever the values, which is why the test expects the saved
         * sound URI to end in "/1".
         */
        @Override public Uri insert(Uri uri, ContentValues values) { return ContentUris.withAppendedId(uri, 1); }
        @Override public int delete(Uri uri, String s, String[] a) { return 0; }
        @Override public int update(Uri uri, ContentValues v, String s, String[] a) { return 0; }
    }

    @Before
    public void setUp() {
        // Registered under the MediaStore authority so that resolver calls on media URIs reach
        // this fake.
        Robolectric.setupContentProvider(MediaProvider.class, MediaStore.AUTHORITY);
        IntentFilter filter = new IntentFilter(SetRingtoneService.RINGTONE_SET);
        filter.addAction(SetRingtoneService.ERROR);
        // An intent's categories must all appear in the filter, so adding the default category
        // lets broadcasts that carry it still match.
        filter.addCategory(Intent.CATEGORY_DEFAULT);
        LocalBroadcastManager.getInstance(context).registerReceiver(new BroadcastReceiver() {
            @Override
            public void onReceive(Context c, Intent intent) {
                results.add(intent.getAction());
            }
        }, filter);
    }

    /**
     * Calls onHandleIntent on the test thread, so the service's work is finished when this
     * returns.
     */
    private void run(AudioItem item, int type) {
        Intent intent = new Intent(context, SetRingtoneService.class);
        intent.putExtra(SetRingtoneService.AUDIO_ITEM, item);
        intent.putExtra(SetRingtoneService.AUDIO_FOLDER, "Audio433897/playlist_test");
        intent.putExtra(SetRingtoneService.RINGTONE_TYPE, type);
        SetRingtoneService service = Robolectric.buildIntentService(SetRingtoneService.class, intent).create().get();
        service.onHandleIntent(intent);
        // Local broadcasts and toasts are posted to the main looper; idling it delivers them
        // before the assertions read results.
        shadowOf(Looper.getMainLooper()).idle();
    }

    @Test
    public void copiesTheCachedTrackAndMakesItTheDefaultNotificationSound() throws Exception {
        String uri = "http://localhost:8765/remote.mp3";
        AudioCacheMap cacheMap = new AudioCacheMap(null);
        File cached = new File(cacheMap.createFilePath(uri));
        // The cache folder may not exist yet, so it is created before the fake track is written.
        cached.getParentFile().mkdirs();
        byte[] bytes = "ID3 tiny track".getBytes("UTF-8");
        FileOutputStream out = new FileOutputStream(cached);
        out.write(bytes);
        out.close();
        cacheMap.setFilePath(uri, cached.getAbsolutePath());
        cacheMap.setDownloaded(uri, true);
        // The cache map is registered under that name so the service can look the URI up there.
        AudioCacheService.registerCache("audio_cache.dat", cacheMap);

        run(new AudioItem(uri, "Remote", null, AudioItem.TrackType.REMOTE), RingtoneManager.TYPE_NOTIFICATION);

        // A notification type puts the copy in the public Notifications directory, named after the
        // URL's last segment, remote.mp3.
        File copy = new File(Environment.getExternalStoragePublicDirectory(Environment.DIRECTORY_NOTIFICATIONS), "remote.mp3");
        assertArrayEquals(bytes, Files.readAllBytes(copy.toPath()));
        assertTrue(Settings.System.getString(context.getContentResolver(), Settings.System.NOTIFICATION_SOUND).endsWith("/1"));
        assertEquals(SetRingtoneService.RINGTONE_SET, results.get(0));
        // The toast starts with the item's title, "Remote".
        assertTrue(ShadowToast.getTextOfLatestToast().startsWith("Remote"));
    }
}
