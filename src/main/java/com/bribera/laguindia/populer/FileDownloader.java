/*
 * Cancels are taken in onStartCommand on the main thread and stored in a concurrent map, which the
 * worker thread reads before connecting and after every read of the body. The body goes into a
 * ".part" file that is renamed onto TO_PATH only once complete, so a cancel or failure leaves no
 * half-written target. Every event is a new intent that carries all the request's extras.
 */
package com.bribera.laguindia.populer;

import android.app.IntentService;
import android.content.Intent;
import android.support.v4.content.LocalBroadcastManager;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.util.ArrayList;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

/**
 * Downloads FROM_URI over HTTP into TO_PATH, one request at a time, and reports DOWNLOADING,
 * PROGRESS, DOWNLOADED, CANCELLED or ERROR as local broadcasts that carry the request's extras.
 * A CANCEL is taken on the main thread: it stops a running or queued download of FROM_URI that
 * was requested no later than its TIMESTAMP.
 */
public class FileDownloader extends IntentService {

    private static final String PREFIX = "com.bribera.laguindia.populer.";
    private static final String ACTION_CANCEL = PREFIX + "FileDownloader.action.CANCEL";
    private static final long PROGRESS_INTERVAL_MS = 250;

    /**
     * Latest cancel time per FROM_URI. Entries are never removed here, so a later request for the
     * same URI runs only if its TIMESTAMP is newer than the stored time.
     */
    private final Map<String, Long> cancelTimes = new ConcurrentHashMap<>();

    public FileDownloader() {
        super("FileDownloader");
    }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        // Recording the cancel here, before the intent joins the worker queue, lets it stop a
        // download that is already running. A cancel without TIMESTAMP uses the current time.
        if (intent != null && ACTION_CANCEL.equals(intent.getAction())) {
            String fromUri = intent.getStringExtra(PREFIX + "extra.FROM_URI");
            if (fromUri != null) {
                cancelTimes.put(fromUri, intent.getLongExtra(PREFIX + "extra.TIMESTAMP", System.currentTimeMillis()));
            }
        }
        return super.onStartCommand(intent, flags, startId);
    }

    @Override
    protected void onHandleIntent(Intent intent) {
        // Cancel intents still reach the worker queue but were fully handled in onStartCommand.
        if (intent == null || ACTION_CANCEL.equals(intent.getAction())) {
            return;
        }
        String fromUri = intent.getStringExtra(PREFIX + "extra.FROM_URI");
        String toPath = intent.getStringExtra(PREFIX + "extra.TO_PATH");
        if (fromUri == null || toPath == null || toPath.length() == 0) {
            broadcast("ERROR", intent, "Nothing to download");
            return;
        }
        // Checked before connecting, so a queued request that was cancelled opens no connection.
        if (isCancelled(intent, fromUri)) {
            broadcast("CANCELLED", intent, null);
            return;
        }
        File file = new File(toPath);
        // An existing target is kept unless OVERWRITE is set.
        if (file.exists() && !intent.getBooleanExtra(PREFIX + "extra.OVERWRITE", false)) {
            broadcast("ERROR", intent, "File exists: " + toPath);
            return;
        }
        File partFile = new File(toPath + ".part");
        HttpURLConnection connection = null;
        try {
            connection = (HttpURLConnection) new URL(fromUri).openConnection();
            String accept = intent.getStringExtra(PREFIX + "extra.ACCEPT_HEADER");
            if (accept != null) {
                connection.setRequestProperty("Accept", accept);
            }
            int code = connection.getResponseCode();
            if (code != HttpURLConnection.HTTP_OK) {
                broadcast("ERROR", intent, "HTTP " + code + " for " + fromUri);
                return;
            }
            String type = connection.getContentType();
            ArrayList<String> badTypes = intent.getStringArrayListExtra(PREFIX + "extra.UNACCEPTABLE_MIME_TYPES");
            if (type != null && badTypes != null) {
                // Parameters are stripped before the case-insensitive match, so "audio/mpeg;
                // charset=x" is compared as "audio/mpeg".
                String mime = type.split(";")[0].trim();
                for (String badType : badTypes) {
                    if (badType.equalsIgnoreCase(mime)) {
                        broadcast("ERROR", intent, "Unacceptable content type " + mime + " for " + fromUri);
                        return;
                    }
                }
            }
            // getContentLength gives -1 when the server sends no length; it is passed on as
            // TOTAL_BYTES unchanged.
            long total = connection.getContentLength();
            broadcast("DOWNLOADING", intent, null);
            file.getParentFile().mkdirs();
            InputStream in = connection.getInputStream();
            OutputStream out = new FileOutputStream(partFile);
            long done = 0;
            long lastReport = 0;
            boolean cancelled = false;
            try {
                byte[] buffer = new byte[8192];
                int count;
                while ((count = in.read(buffer)) != -1) {
                    // Checked after each read of up to 8192 bytes, so a cancel takes effect within
                    // one buffer; the chunk just read is not written.
                    if (isCancelled(intent, fromUri)) {
                        cancelled = true;
                        break;
                    }
                    out.write(buffer, 0, count);
                    done += count;
                    long now = System.currentTimeMillis();
                    // With lastReport starting at 0, the first chunk always reports; after that at
                    // most one PROGRESS per 250 ms.
                    if (now - lastReport >= PROGRESS_INTERVAL_MS) {
                        lastReport = now;
                        broadcastProgress(intent, done, total);
                    }
                }
            } finally {
                out.close();
                in.close();
            }
            if (cancelled) {
                partFile.delete();
                broadcast("CANCELLED", intent, null);
                return;
            }
            // A final report, since the last chunks may have fallen inside the 250 ms interval.
            broadcastProgress(intent, done, total);
            // Parsed as (exists && !delete) || !rename: the old file is removed first, and if
            // either step fails the finished ".part" file is dropped too.
            if (file.exists() && !file.delete() || !partFile.renameTo(file)) {
                partFile.delete();
                broadcast("ERROR", intent, "Unable to write " + toPath);
                return;
            }
            broadcast("DOWNLOADED", intent, null);
        } catch (IOException | RuntimeException e) {
            partFile.delete();
            broadcast("ERROR", intent, e.toString());
        } finally {
            // Runs on every path, early returns included.
            if (connection != null) {
                connection.disconnect();
            }
        }
    }

    private boolean isCancelled(Intent intent, String fromUri) {
        Long cancelTime = cancelTimes.get(fromUri);
        // A request without TIMESTAMP counts as 0, so any stored cancel stops it. With a cancel at
        // 1000, requests stamped 1000 or earlier stop and 1001 runs.
        return cancelTime != null && cancelTime >= intent.getLongExtra(PREFIX + "extra.TIMESTAMP", 0L);
    }

    private void broadcastProgress(Intent request, long done, long total) {
        Intent intent = result("PROGRESS", request);
        // PROGRESS_BYTES is the count written so far; together with TOTAL_BYTES a receiver can
        // work out a fraction.
        intent.putExtra(PREFIX + "extra.PROGRESS_BYTES", done);
        intent.putExtra(PREFIX + "extra.TOTAL_BYTES", total);
        LocalBroadcastManager.getInstance(this).sendBroadcast(intent);
    }

    private void broadcast(String event, Intent request, String errorMessage) {
        Intent intent = result(event, request);
        // Only error events pass a message; the others add no ERROR_MESSAGE extra.
        if (errorMessage != null) {
            intent.putExtra(PREFIX + "extra.ERROR_MESSAGE", errorMessage);
        }
        LocalBroadcastManager.getInstance(this).sendBroadcast(intent);
    }

    private Intent result(String event, Intent request) {
        // Each event has its own action, such as PREFIX + "FileDownloader.broadcast.DOWNLOADED",
        // so receivers register per event.
        Intent intent = new Intent(PREFIX + "FileDownloader.broadcast." + event);
        intent.addCategory(Intent.CATEGORY_DEFAULT);
        // Copying every request extra (FROM_URI, TO_PATH, TIMESTAMP and the caller's own) lets a
        // receiver tell which request the event belongs to.
        if (request.getExtras() != null) {
            intent.putExtras(request.getExtras());
        }
        return intent;
    }
}
