/*
 * Serves a canned status page from a local HTTP server and runs MetadataFetchTask against it,
 * recording what its listener receives. serve answers only /7.html but returns a /live stream URL,
 * so the task must reach the status page from the stream address. results holds TrackInfo objects
 * and "url code" strings in call order. Each run waits for the background work, then drains the
 * main looper so the callbacks land before the assertions.
 */
package com.bribera.laguindia.populer;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertSame;
import static org.robolectric.Shadows.shadowOf;

import android.os.Looper;

import com.sun.net.httpserver.HttpServer;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.TimeUnit;

@RunWith(RobolectricTestRunner.class)
public class TrackInfoTaskTest {
    private HttpServer server;
    private final List<Object> results = new ArrayList<Object>();

    /**
     * Errors are stored as the URL and code joined by one space, so tests compare them with plain
     * strings.
     */
    private final MetadataFetchTask.DownloadListener downloadListener = new MetadataFetchTask.DownloadListener() {
        @Override
        public void onTrackInfoLoaded(TrackInfo trackInfo) {
            results.add(trackInfo);
        }

        @Override
        public void onError(String url, int code) {
            results.add(url + " " + code);
        }
    };

    @After
    public void tearDown() {
        // Null when a test never called serve; stopping with delay 0 frees the port at once.
        if (server != null)
            server.stop(0);
    }

    private String serve(final int status, final String body) throws Exception {
        // Port 0 lets the system pick a free port; getAddress().getPort() reads it back below.
        server = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
        server.createContext("/7.html", exchange -> {
            byte[] bytes = body.getBytes("UTF-8");
            exchange.sendResponseHeaders(status, bytes.length);
            OutputStream out = exchange.getResponseBody();
            out.write(bytes);
            out.close();
        });
        server.start();
        // The stream URL, not the status page, is handed to the task.
        return "http://127.0.0.1:" + server.getAddress().getPort() + "/live";
    }

    /** Started through the base type, as a screen holding any of the tasks in one field does. */
    private void run(TrackInfoTask<?> task, Object param) throws Exception {
        // get waits up to 10 seconds for the background step; idling the main looper then runs
        // what the task posted there.
        task.execute(param).get(10, TimeUnit.SECONDS);
        shadowOf(Looper.getMainLooper()).idle();
    }

    @Test
    public void liveStatusLineIsParsed() throws Exception {
        // The song title holds commas and an entity, so the expected title keeps everything after
        // the sixth comma and turns &amp; into &.
        String url = serve(200, "<html><body>3,1,7,100,2,128,Artist &amp; Band - Song, Part 2</body></html>");
        run(new MetadataFetchTask(downloadListener), url);

        assertEquals(1, results.size());
        TrackInfo info = (TrackInfo) results.get(0);
        assertEquals("Artist & Band - Song, Part 2", info.getSongTitle());
        // The first six numbers map in order: 3 current, 1 status, 7 peak, 100 max, 2 unique, 128
        // bitrate.
        assertEquals(3, info.currentListeners);
        assertEquals(1, info.streamStatus);
        assertEquals(7, info.peakListeners);
        assertEquals(100, info.maxListeners);
        assertEquals(2, info.uniqueListeners);
        assertEquals(128, info.bitrate);
    }

    @Test
    public void failuresReportTheStreamUrlAndStillDeliverEmptyInfo() throws Exception {
        // Three failure kinds: a page without a status line gives -1, a refused connection gives
        // -2, a non-HTTP scheme gives -3.
        String noStatus = serve(200, "<html><body>Not a status line</body></html>");
        run(new MetadataFetchTask(downloadListener), noStatus);
        // Port 1 on loopback, where no server is expected to listen.
        String unreachable = "http://127.0.0.1:1/live";
        run(new MetadataFetchTask(downloadListener), unreachable);
        run(new MetadataFetchTask(downloadListener), "rtsp://127.0.0.1/live");

        // Each failure adds two entries, the error and then the empty info, so six results come
        // from three runs.
        assertEquals(noStatus + " -1", results.get(0));
        // assertSame because every failure must deliver the one shared empty instance.
        assertSame(TrackInfo.empty(), results.get(1));
        assertEquals(unreachable + " -2", results.get(2));
        assertSame(TrackInfo.empty(), results.get(3));
        assertEquals("rtsp://127.0.0.1/live -3", results.get(4));
        assertSame(TrackInfo.empty(), results.get(5));
    }
}
