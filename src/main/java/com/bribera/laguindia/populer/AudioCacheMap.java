/*
 * Keeps an in-memory table of download records keyed by source URI, guarded by the object's own
 * monitor, and turns stored bare file names into paths under one audio directory on external
 * storage. Mutators change a record while holding the lock, then release it before reporting, so a
 * callback may call back into the map without nesting locks. save and load move the whole table to
 * and from a private app file in a versioned binary layout, and merge folds another table in.
 * Records keep only the last path segment; getFilePath rebuilds the full path from getCacheDir on
 * each call.
 */
package com.bribera.laguindia.populer;

import android.content.Context;
import android.os.Environment;

import java.io.BufferedInputStream;
import java.io.BufferedOutputStream;
import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.util.HashMap;
import java.util.Map;

/**
 * The records of one cache file: source URI -> CacheItem. Every change is reported to
 * statusCallback; a cached file replaced by a new path is deleted and reported to deleteListener.
 */
public class AudioCacheMap {

    /**
     * Called after setFilePath removed the file a record used to name; success is the result of
     * File.delete.
     */
    public interface CacheDeleteListener {
        void onFileDeleted(String fromUri, String toPath, boolean success);
    }

    /**
     * Shared instance built with a null delete listener.
     */
    public static final AudioCacheMap EMPTY = new AudioCacheMap(null);

    /**
     * Written as the first int of a saved file; load rejects any file whose first int differs.
     */
    private static final int FORMAT_VERSION = 1;

    /**
     * Volatile so a listener set on another thread is seen by setFilePath, which reads it once
     * into a local before use.
     */
    public volatile CacheDeleteListener deleteListener;

    /**
     * Read once per change by changed(); null means changes go unreported.
     */
    public volatile CacheRequest.StatusCallback statusCallback;

    /**
     * Guarded by this object's monitor; item() and isNameUsed() touch it without locking and are
     * only called from inside synchronized code.
     */
    private final Map<String, CacheItem> items = new HashMap<>();

    public AudioCacheMap(CacheDeleteListener deleteListener) {
        this.deleteListener = deleteListener;
    }

    public synchronized boolean isTracked(String uri) {
        return items.containsKey(uri);
    }

    public synchronized CacheItem getItem(String uri) {
        CacheItem item = items.get(uri);
        // An untracked URI gets CacheItem.empty() instead of null, and nothing is inserted, so
        // isTracked stays false.
        return item != null ? item : CacheItem.empty();
    }

    public synchronized CacheItem.CacheState getState(String uri) {
        return getItem(uri).state;
    }

    public synchronized boolean isCached(String uri) {
        CacheItem item = items.get(uri);
        // Needs both the saved flag and a non-empty file name; whether the file still exists on
        // disk is not checked here.
        return item != null && item.saved && item.fileName.length() > 0;
    }

    /**
     * Each setter creates the record on first use, changes one field under the lock and reports
     * the URI after releasing it.
     */
    public void setState(String uri, CacheItem.CacheState state) {
        synchronized (this) {
            item(uri).state = state;
        }
        changed(uri);
    }

    public void setDownloaded(String uri, boolean downloaded) {
        synchronized (this) {
            item(uri).saved = downloaded;
        }
        changed(uri);
    }

    public void setProgress(String uri, int progress) {
        synchronized (this) {
            item(uri).progress = progress;
        }
        changed(uri);
    }

    public void setFilePath(String uri, String path) {
        String oldPath;
        synchronized (this) {
            CacheItem item = item(uri);
            String name = new File(path).getName();
            // The old path is resolved before fileName is overwritten; a record with no name yet,
            // or with the same name, deletes nothing. Example: a record naming song.mp3 given
            // .../song-1.mp3 yields the full old path of song.mp3.
            oldPath = item.fileName.length() > 0 && !item.fileName.equals(name) ? getFilePath(uri) : "";
            item.fileName = name;
        }
        // The delete and the listener call run outside the lock; an old file already missing from
        // disk is neither deleted nor reported.
        if (oldPath.length() > 0 && new File(oldPath).exists()) {
            boolean success = new File(oldPath).delete();
            CacheDeleteListener listener = deleteListener;
            if (listener != null) {
                listener.onFileDeleted(uri, oldPath, success);
            }
        }
        changed(uri);
    }

    /**
     * Takes a URI or an item's bare file name and gives the full path in the cache directory, or
     * "" when there is no file name.
     */
    public synchronized String getFilePath(String key) {
        // A key that is a tracked URI uses its record's name; any other key is itself taken as a
        // file name.
        CacheItem item = key != null ? items.get(key) : null;
        String name = item != null ? item.fileName : key;
        if (name == null || name.length() == 0 || name.indexOf('/') >= 0) {
            return "";
        }
        return new File(getCacheDir(), name).getAbsolutePath();
    }

    // A free path named after the URI's last segment, e.g. ".../song.mp3" or ".../song-1.mp3".
    public synchronized String createFilePath(String uri) {
        String name = uri.substring(uri.lastIndexOf('/') + 1);
        int query = name.indexOf('?');
        if (query >= 0) {
            // Query dropped: "My Song.mp3".
            name = name.substring(0, query);
        }
        // Any other character becomes an underscore: "My_Song.mp3".
        name = name.replaceAll("[^A-Za-z0-9._-]", "_");
        if (name.length() == 0) {
            name = "audio";
        }
        // A leading dot (dot == 0) is not taken as an extension, so ".mp3" stays whole and a clash
        // gives ".mp3-1".
        int dot = name.lastIndexOf('.');
        String base = dot > 0 ? name.substring(0, dot) : name;
        String ext = dot > 0 ? name.substring(dot) : "";
        String candidate = name;
        // Tries name, name-1, name-2 and so on until neither a file on disk nor another record
        // uses it; the file itself is not created here.
        for (int i = 1; new File(getCacheDir(), candidate).exists() || isNameUsed(candidate); i++) {
            candidate = base + "-" + i + ext;
        }
        return new File(getCacheDir(), candidate).getAbsolutePath();
    }

    public String getCacheDir() {
        // Depends only on external storage and this class's package name, so every map instance
        // resolves names into the same directory.
        return new File(Environment.getExternalStorageDirectory(),
                "Android/data/" + AudioCacheMap.class.getPackage().getName() + "/cache/audio").getAbsolutePath();
    }

    // Entries of other take the place of this map's entries for the same URI.
    public void merge(AudioCacheMap other) {
        // The other map's snapshot is taken under its own lock before this map's lock is taken, so
        // the two locks are not held together.
        Map<String, CacheItem> copy = other.copyItems();
        synchronized (this) {
            items.putAll(copy);
        }
        // One status report per merged URI, sent after the lock is released.
        for (String uri : copy.keySet()) {
            changed(uri);
        }
    }

    /**
     * Written to a temporary file that then replaces the old one, so a failed save leaves the
     * previous file whole.
     */
    public void save(Context context, String filename) throws IOException {
        // Writing from a snapshot lets other threads keep changing the map while the file is
        // written.
        Map<String, CacheItem> copy = copyItems();
        File file = context.getFileStreamPath(filename);
        // If writing throws, the exception leaves before the rename, so only the .tmp file is
        // touched.
        File temp = new File(file.getPath() + ".tmp");
        DataOutputStream out = new DataOutputStream(new BufferedOutputStream(new FileOutputStream(temp)));
        try {
            // Layout: int version, int count, then per record UTF uri, UTF state name, boolean
            // saved, UTF file name, int progress; load reads in this same order.
            out.writeInt(FORMAT_VERSION);
            out.writeInt(copy.size());
            for (Map.Entry<String, CacheItem> entry : copy.entrySet()) {
                CacheItem item = entry.getValue();
                out.writeUTF(entry.getKey());
                out.writeUTF(item.state.name());
                out.writeBoolean(item.saved);
                out.writeUTF(item.fileName);
                out.writeInt(item.progress);
            }
        } finally {
            out.close();
        }
        // renameTo reports failure by returning false, so it is turned into an IOException here.
        if (!temp.renameTo(file)) {
            throw new IOException("Unable to replace " + file);
        }
    }

    // Throws FileNotFoundException when the file does not exist.
    public static AudioCacheMap load(Context context, String filename) throws IOException {
        // The loaded map has no delete listener or status callback until they are set on it.
        AudioCacheMap map = new AudioCacheMap(null);
        DataInputStream in = new DataInputStream(new BufferedInputStream(context.openFileInput(filename)));
        try {
            // A truncated file surfaces as an EOFException from DataInputStream, which is an
            // IOException.
            if (in.readInt() != FORMAT_VERSION) {
                throw new IOException("Unknown cache file format: " + filename);
            }
            for (int count = in.readInt(); count > 0; count--) {
                CacheItem item = new CacheItem();
                String uri = in.readUTF();
                try {
                    // A state name not in CacheItem.CacheState becomes an IOException, like any
                    // other unreadable file.
                    item.state = CacheItem.CacheState.valueOf(in.readUTF());
                } catch (IllegalArgumentException e) {
                    throw new IOException(e);
                }
                item.saved = in.readBoolean();
                item.fileName = in.readUTF();
                item.progress = in.readInt();
                // A URI repeated in the file keeps the last record read.
                map.items.put(uri, item);
            }
        } finally {
            in.close();
        }
        return map;
    }

    /**
     * Each value goes through CacheItem.copy() under the lock, so users of the snapshot work
     * without holding it.
     */
    private synchronized Map<String, CacheItem> copyItems() {
        Map<String, CacheItem> copy = new HashMap<>();
        for (Map.Entry<String, CacheItem> entry : items.entrySet()) {
            copy.put(entry.getKey(), entry.getValue().copy());
        }
        return copy;
    }

    private boolean isNameUsed(String name) {
        for (CacheItem item : items.values()) {
            if (name.equals(item.fileName)) {
                return true;
            }
        }
        return false;
    }

    /**
     * Creates and inserts an empty record for an unknown URI; the caller must hold the lock.
     */
    private CacheItem item(String uri) {
        CacheItem item = items.get(uri);
        if (item == null) {
            item = new CacheItem();
            items.put(uri, item);
        }
        return item;
    }

    private void changed(String uri) {
        // The volatile field is read once so the null check and the call see the same callback;
        // getState takes the lock briefly to read the current state.
        CacheRequest.StatusCallback callback = statusCallback;
        if (callback != null) {
            callback.onStatusChanged(uri, getState(uri));
        }
    }
}
