/*
 * Declares what a client can ask of the audio cache for one source URI: set its state, saved flag
 * and download progress, start, cancel or delete its download, and look up its record and file
 * path. StatusCallback reports a file name with its new state.
 */
package com.bribera.laguindia.populer;

import android.app.PendingIntent;

/**
 * What a client can ask of the audio cache (AudioCacheService implements it).
 */
public interface CacheRequest {

    interface StatusCallback {
        void onStatusChanged(String filename, CacheItem.CacheState state);
    }

    void setDownloadProgress(String fromUri, int progress);

    void setItemState(String fromUri, CacheItem.CacheState state);

    void setItemSaved(String fromUri, boolean saved);

    boolean download(String fromUri);

    /**
     * Unlike download, this also takes whether an existing file may be replaced and an optional
     * PendingIntent for opening the result.
     */
    boolean startDownload(String fromUri, boolean overwrite, boolean autoOpen, PendingIntent autoOpenIntent);

    void cancelDownload(String fromUri);

    boolean deleteCached(String fromUri);

    CacheItem getCacheItem(String fromUri);

    boolean isTracked(String fromUri);

    boolean isCached(String fromUri);

    String getFilePath(String fromUri);

    void setCurrentFile(String filename);
}
