/*
 * Handles one download-completion record per request on IntentService's worker thread. When a map
 * is registered for the file the change lands in it at once; otherwise a map read from the file,
 * or a new one, is changed and written back.
 */
package com.bribera.laguindia.populer;

import android.app.IntentService;
import android.content.Intent;
import android.support.v4.content.LocalBroadcastManager;

import java.io.FileNotFoundException;
import java.io.IOException;

/**
 * Foreground service for SET_DOWNLOADED: records KEY as downloaded to PATH in the cache file
 * AUDIO_CACHE_FILENAME (its registered map, else the file, else a new map), saves that file and
 * broadcasts SAVED or ERROR with the request's extras.
 */
public class AudioCacheUpdater extends IntentService {

    private static final String PREFIX = "com.bribera.laguindia.populer.";

    public AudioCacheUpdater() {
        super("AudioCacheUpdater");
    }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        startForeground(R.id.audio_cache_notification, AudioCacheSaver.buildNotification(this));
        return super.onStartCommand(intent, flags, startId);
    }

    @Override
    protected void onHandleIntent(Intent intent) {
        String filename = intent.getStringExtra(PREFIX + "extra.AUDIO_CACHE_FILENAME");
        String key = intent.getStringExtra(PREFIX + "extra.KEY");
        String path = intent.getStringExtra(PREFIX + "extra.PATH");
        String result = "ERROR";
        // A missing or empty file name, or a missing key or path, skips all work and broadcasts
        // ERROR.
        if (filename != null && filename.length() > 0 && key != null && path != null) {
            try {
                AudioCacheMap cacheMap = AudioCacheService.lookupCache(filename);
                if (cacheMap == null) {
                    try {
                        // A file that exists but cannot be read fails the request with ERROR
                        // before anything is saved, so the file stays as it was.
                        cacheMap = AudioCacheMap.load(this, filename);
                    } catch (FileNotFoundException e) {
                        cacheMap = new AudioCacheMap(null);
                    }
                }
                // The file path goes first: if the record named a different file, that older file
                // is deleted. Each of these three calls fires the map's status callback.
                cacheMap.setFilePath(key, path);
                cacheMap.setDownloaded(key, true);
                cacheMap.setState(key, CacheItem.CacheState.DOWNLOADED);
                cacheMap.save(this, filename);
                result = "SAVED";
            } catch (IOException e) {
                result = "ERROR";
            }
        }
        Intent broadcast = new Intent(PREFIX + "AudioCacheUpdater.broadcast." + result);
        broadcast.addCategory(Intent.CATEGORY_DEFAULT);
        // All request extras are echoed, so a receiver can match KEY and PATH to its own request.
        broadcast.putExtras(intent.getExtras());
        LocalBroadcastManager.getInstance(this).sendBroadcast(broadcast);
    }
}
