/*
 * Runs AudioCacheService against a local HttpServer that sends a 24 KiB body in two writes: 8192
 * bytes, then the rest. Under /slow the server waits between the writes on latches, so a test can
 * cancel in the middle of a download. The service hands work to other services through started
 * intents. next() picks out the wanted intent, and run() executes it synchronously on the test
 * thread. The tests cover the progress notification, cancelling with partial-file removal, HTML
 * rejected as an error, and a cache map kept across a restart with a one-time merge of an older
 * screen file.
 */
package com.bribera.laguindia.populer;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.app.IntentService;
import android.app.Notification;
import android.app.NotificationManager;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Environment;
import android.os.Looper;
import android.support.v4.content.LocalBroadcastManager;

import com.sun.net.httpserver.HttpServer;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ServiceController;
import org.robolectric.shadows.ShadowEnvironment;
import org.robolectric.shadows.ShadowPausedAsyncTask;
import org.robolectric.util.ReflectionHelpers;

import java.io.File;
import java.io.OutputStream;
import java.lang.reflect.Method;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.TimeUnit;

@RunWith(RobolectricTestRunner.class)
public class AudioCacheServiceTest {
    /**
     * Common prefix of the action and extra names the service uses.
     */
    private static final String P = "com.bribera.laguindia.populer.";
    /**
     * Only the body's length, 24576 bytes, is checked; its content does not matter.
     */
    private static final byte[] TRACK = new byte[24 * 1024];

    private final Application app = RuntimeEnvironment.getApplication();
    /**
     * The server counts this down after the first 8192 bytes of a /slow path. The test releases
     * restMaySend once it has cancelled.
     */
    private final CountDownLatch firstPartSent = new CountDownLatch(1);
    private final CountDownLatch restMaySend = new CountDownLatch(1);
    private HttpServer server;
    private String base;

    @Before
    public void setUp() throws Exception {
        ShadowEnvironment.setExternalStorageState(Environment.MEDIA_MOUNTED);
        // AsyncTask work runs inline on the calling thread instead of a background executor.
        ShadowPausedAsyncTask.overrideExecutor(Runnable::run);
        // The support library's singleton would keep earlier tests' services as receivers.
        ReflectionHelpers.setStaticField(LocalBroadcastManager.class, "mInstance", null);
        // Port 0 lets the system pick a free port on the loopback address. base is built from it.
        server = HttpServer.create(new InetSocketAddress(InetAddress.getLoopbackAddress(), 0), 0);
        server.createContext("/", exchange -> {
            String path = exchange.getRequestURI().getPath();
            // Paths ending in .html get text/html, which htmlInsteadOfAudioEndsInError relies on.
            // All other paths get audio/mpeg.
            exchange.getResponseHeaders().set("Content-Type", path.endsWith(".html") ? "text/html" : "audio/mpeg");
            // The declared length is the full 24576 bytes, which the final progress must equal.
            exchange.sendResponseHeaders(200, TRACK.length);
            OutputStream out = exchange.getResponseBody();
            out.write(TRACK, 0, 8192);
            // The flush pushes the first part out before any wait, so the client is already
            // reading when firstPartSent fires.
            out.flush();
            if (path.startsWith("/slow")) {
                firstPartSent.countDown();
                try {
                    restMaySend.await(5, TimeUnit.SECONDS);
                } catch (InterruptedException e) {
                    // Restores the interrupt flag so the server thread can still see it.
                    Thread.currentThread().interrupt();
                }
            }
            out.write(TRACK, 8192, TRACK.length - 8192);
            out.close();
        });
        server.start();
        base = "http://127.0.0.1:" + server.getAddress().getPort();
    }

    @After
    public void tearDown() {
        server.stop(0);
        // Resets the static registration for both cache file names used here, so each test starts
        // from none.
        AudioCacheService.registerCache("audio_cache.dat", null);
        AudioCacheService.registerCache("Audio433897_cache.dat", null);
    }

    private static void idle() {
        shadowOf(Looper.getMainLooper()).idle();
    }

    // Takes the next started service intent for the class, skipping others.
    private Intent next(Class<?> service) {
        Intent intent;
        while ((intent = shadowOf(app).getNextStartedService()) != null) {
            if (intent.getComponent() != null && service.getName().equals(intent.getComponent().getClassName())) {
                return intent;
            }
        }
        // Fails the test when the service never started the expected class.
        throw new AssertionError("not started: " + service.getSimpleName());
    }

    private <T extends IntentService> void run(Class<T> service, Intent intent) throws Exception {
        Method handle = service.getDeclaredMethod("onHandleIntent", Intent.class);
        // onHandleIntent is called directly, so the work finishes before idle() delivers its
        // broadcasts.
        handle.invoke(Robolectric.buildIntentService(service, intent).create().get(), intent);
        idle();
    }

    private AudioCacheService downloaded(String url) throws Exception {
        AudioCacheService cache = Robolectric.buildService(AudioCacheService.class).create().get();
        // A new download starts as QUEUED. Then FileDownloader's request is run to completion.
        assertTrue(cache.startDownload(url, false, false, null));
        assertEquals(CacheItem.CacheState.QUEUED, cache.getCacheItem(url).state);
        run(FileDownloader.class, next(FileDownloader.class));
        return cache;
    }

    @Test
    public void downloadShowsItsProgressInANotification() throws Exception {
        final List<Notification> shown = new ArrayList<>();
        final NotificationManager manager = (NotificationManager) app.getSystemService(Context.NOTIFICATION_SERVICE);
        // Registered before the service, so it sees the notification before DOWNLOADED removes it.
        IntentFilter filter = new IntentFilter(P + "FileDownloader.broadcast.DOWNLOADED");
        filter.addCategory(Intent.CATEGORY_DEFAULT);
        LocalBroadcastManager.getInstance(app).registerReceiver(new BroadcastReceiver() {
            @Override public void onReceive(Context context, Intent intent) {
                // Records the download notification at each DOWNLOADED broadcast.
                shown.add(shadowOf(manager).getNotification(R.id.audio_download_notification));
            }
        }, filter);

        AudioCacheService cache = downloaded(base + "/music/track01.mp3");

        Notification last = shown.get(shown.size() - 1);
        // The last recorded progress equals the body length, 24576, and the text is the file name
        // from the URL.
        assertEquals(TRACK.length, last.extras.getInt(Notification.EXTRA_PROGRESS));
        assertEquals("track01.mp3", String.valueOf(last.extras.getCharSequence(Notification.EXTRA_TEXT)));
        // asked again, the cached file is reported and the notification goes
        assertTrue(cache.startDownload(base + "/music/track01.mp3", false, false, null));
        assertTrue(shadowOf(cache).isForegroundStopped());
    }

    @Test
    public void cancelStopsARunningDownloadAndDropsThePartialFile() throws Exception {
        final String url = base + "/slow/track03.mp3";
        AudioCacheService cache = Robolectric.buildService(AudioCacheService.class).create().get();
        cache.startDownload(url, false, false, null);
        final Intent download = next(FileDownloader.class);
        final FileDownloader downloader = Robolectric.buildIntentService(FileDownloader.class, download).create().get();
        // The download runs on its own thread, because it blocks on the server while the test
        // cancels.
        Thread worker = new Thread(() -> downloader.onHandleIntent(download));
        worker.start();
        // Waiting for the first part makes the cancel land in the middle of the transfer.
        assertTrue(firstPartSent.await(5, TimeUnit.SECONDS));

        cache.cancelDownload(url);
        Intent cancel = next(FileDownloader.class);
        // The cancel goes through onStartCommand while onHandleIntent is still running on the
        // worker.
        downloader.onStartCommand(cancel, 0, 2);
        restMaySend.countDown();
        // Releases the server's second write, then waits up to 5 s for the worker to end.
        worker.join(5000);
        idle();

        // The target path comes from the download request. Neither it nor its ".part" file may
        // remain.
        String path = download.getStringExtra(P + "extra.TO_PATH");
        assertEquals(CacheItem.CacheState.CANCELLED, cache.getCacheItem(url).state);
        assertFalse(new File(path).exists());
        assertFalse(new File(path + ".part").exists());
    }

    @Test
    public void htmlInsteadOfAudioEndsInError() throws Exception {
        // The .html path makes the server answer text/html. The download must end as ERROR and not
        // count as cached.
        String url = base + "/error.html";
        AudioCacheService cache = downloaded(url);

        assertEquals(CacheItem.CacheState.ERROR, cache.getCacheItem(url).state);
        assertFalse(cache.isCached(url));
    }

    @Test
    public void cacheMapSurvivesARestartAndAnOldScreenFileIsMergedOnce() throws Exception {
        String oldUri = base + "/old.mp3";
        String newUri = base + "/new.mp3";
        // Writes an old screen cache file holding one downloaded entry.
        AudioCacheMap old = new AudioCacheMap(null);
        old.setFilePath(oldUri, old.createFilePath(oldUri));
        old.setDownloaded(oldUri, true);
        old.setState(oldUri, CacheItem.CacheState.DOWNLOADED);
        old.save(app, "Audio433897_cache.dat");

        ServiceController<AudioCacheService> first = Robolectric.buildService(AudioCacheService.class).create();
        // Setting the current file starts an AudioCacheLoader, which run() executes.
        first.get().setCurrentFile("audio_cache.dat");
        run(AudioCacheLoader.class, next(AudioCacheLoader.class));
        // Merging starts a second loader. After it runs, the old file is gone.
        first.get().mergeCacheFile("Audio433897_cache.dat");
        run(AudioCacheLoader.class, next(AudioCacheLoader.class));
        // The QUEUED entry for newUri exists only in memory until destroy starts the saver.
        first.get().setItemState(newUri, CacheItem.CacheState.QUEUED);
        assertFalse(app.getFileStreamPath("Audio433897_cache.dat").exists());
        first.destroy();
        run(AudioCacheSaver.class, next(AudioCacheSaver.class));

        // Clears the registration left by the first service, so the second one's entries come from
        // the saved file.
        AudioCacheService.registerCache("audio_cache.dat", null);
        AudioCacheService second = Robolectric.buildService(AudioCacheService.class).create().get();
        second.setCurrentFile("audio_cache.dat");
        run(AudioCacheLoader.class, next(AudioCacheLoader.class));
        // The old file no longer exists, so this merge must start no loader; the final assertion
        // checks that.
        second.mergeCacheFile("Audio433897_cache.dat");

        assertTrue(second.isCached(oldUri));
        assertEquals(CacheItem.CacheState.DOWNLOADED, second.getCacheItem(oldUri).state);
        assertEquals(CacheItem.CacheState.QUEUED, second.getCacheItem(newUri).state);
        assertNull(shadowOf(app).getNextStartedService());
    }
}
