package com.bribera.laguindia.populer;

/**
 * The cache record of one source URI. fileName is the bare name of the cached file inside the
 * cache directory ("" when none); AudioCacheService.getFilePath turns it into a full path.
 */
public class CacheItem {

    public enum CacheState {
        NONE, READY, QUEUED, DOWNLOADING, DOWNLOADED, CANCELLED, ERROR, PLAYING, STREAMING, PAUSED, STOPPED
    }

    public CacheState state = CacheState.NONE;
    public boolean saved;
    public String fileName = "";
    public int progress;

    public static CacheItem empty() {
        return new CacheItem();
    }

    CacheItem copy() {
        CacheItem item = new CacheItem();
        item.state = state;
        item.saved = saved;
        item.fileName = fileName;
        item.progress = progress;
        return item;
    }
}
