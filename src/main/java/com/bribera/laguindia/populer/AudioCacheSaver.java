/*
 * Requests are queued by IntentService and handled one at a time on its worker thread, so two
 * saves started through this service do not overlap.
 */
package com.bribera.laguindia.populer;

import android.app.IntentService;
import android.app.Notification;
import android.content.Context;
import android.content.Intent;
import android.support.v4.app.NotificationCompat;
import android.support.v4.content.LocalBroadcastManager;

import java.io.IOException;

/**
 * Foreground service that writes the map registered under FILENAME (AudioCacheService.lookupCache)
 * to that file in app storage, then broadcasts SAVED or ERROR with FILENAME.
 */
public class AudioCacheSaver extends IntentService {

    private static final String PREFIX = "com.bribera.laguindia.populer.";

    public AudioCacheSaver() {
        super("AudioCacheSaver");
    }

    // The foreground notification of the saver and the updater, on AudioCacheService's channel.
    static Notification buildNotification(Context context) {
        // Used by both cache services, so they show the same title and icon; the channel is
        // referred to by id only and is not created here.
        return new NotificationCompat.Builder(context, "audio_cache")
                .setContentTitle(context.getString(R.string.status_saving_cache))
                .setSmallIcon(android.R.drawable.stat_notify_sync)
                .setOngoing(true)
                .setShowWhen(false)
                .build();
    }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        // Runs on the main thread for each request before it is queued, keeping the service in the
        // foreground while work is pending; the fixed id replaces the notification instead of
        // adding another.
        startForeground(R.id.audio_cache_notification, buildNotification(this));
        return super.onStartCommand(intent, flags, startId);
    }

    @Override
    protected void onHandleIntent(Intent intent) {
        String filename = intent.getStringExtra(PREFIX + "extra.FILENAME");
        AudioCacheMap cacheMap = AudioCacheService.lookupCache(filename);
        // A file name with no registered map is reported as ERROR without touching the file.
        String result = "ERROR";
        if (cacheMap != null) {
            try {
                cacheMap.save(this, filename);
                result = "SAVED";
            } catch (IOException e) {
                result = "ERROR";
            }
        }
        // Receivers match on the action suffix, e.g. ...AudioCacheSaver.broadcast.SAVED, and on
        // FILENAME to tell requests apart.
        Intent broadcast = new Intent(PREFIX + "AudioCacheSaver.broadcast." + result);
        broadcast.addCategory(Intent.CATEGORY_DEFAULT);
        broadcast.putExtra(PREFIX + "extra.FILENAME", filename);
        LocalBroadcastManager.getInstance(this).sendBroadcast(broadcast);
    }
}
