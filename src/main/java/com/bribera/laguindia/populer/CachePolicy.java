package com.bribera.laguindia.populer;

import android.os.Environment;

/**
 * Whether the shared storage that holds the audio cache can be used.
 */
public class CachePolicy {

    // Downloads and deletes need writable storage.
    public static boolean isStorageAvailable() {
        return Environment.MEDIA_MOUNTED.equals(Environment.getExternalStorageState());
    }

    // A cached file counts as available while the storage can at least be read.
    public static boolean isCachingAllowed() {
        return isStorageAvailable() || Environment.MEDIA_MOUNTED_READ_ONLY.equals(Environment.getExternalStorageState());
    }

    // Queued items may be downloaded while the storage is writable and has room left.
    public static boolean isDownloadingAllowed() {
        return isStorageAvailable() && Environment.getExternalStorageDirectory().getUsableSpace() > 0;
    }
}
