package com.bribera.laguindia.populer;

import android.content.Context;
import android.content.res.Resources;
import android.media.MediaMetadataRetriever;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Random;

/**
 * A screen's list of tracks with its play cursor, play order and modes.
 * Instances come from {@link PlaylistExpander#build()} and {@link PlaylistLoader#readPlaylist(Context)}.
 */
public class Playlist {
    public enum RepeatMode { OFF, ONE_TRACK, ALL_TRACKS }

    public enum ShuffleMode { SEQUENTIAL, SHUFFLE }

    public enum PlaylistSource { AUTOMATIC }

    /** MANUAL: next/prev asked for by the user; COMPLETED: the current track ended. */
    public enum AdvanceReason { MANUAL, COMPLETED }

    private static Random random = new Random();

    /** The owner screen's class name. */
    public String id;
    /** The "AudioXXXX/playlist_..." name. */
    public String title;
    /** Asset folder of the bundled tracks (the title). */
    public String folder;
    public PlaylistSource source;
    public RepeatMode repeatMode = RepeatMode.OFF;
    public ShuffleMode shuffleMode = ShuffleMode.SEQUENTIAL;
    public AudioService.PlaybackState playbackState = AudioService.PlaybackState.Stopped;
    public String description;
    public String author;
    public String website;
    public String imageUrl;

    private final List<AudioItem> items;
    private final int[] order;
    private int currentIndex;

    Playlist(List<AudioItem> items) {
        this.items = items;
        order = new int[items.size()];
        for (int i = 0; i < order.length; i++)
            order[i] = i;
        currentIndex = items.isEmpty() ? -1 : 0;
    }

    /** True if an entry of the track-types array is a remote file, whose tags are read by expanding. */
    public static boolean isExpandable(Context context, int typesResId, int filesResId) {
        for (String type : context.getResources().getStringArray(typesResId)) {
            if (AudioItem.TrackType.parse(type) == AudioItem.TrackType.REMOTE)
                return true;
        }
        return false;
    }

    /** Starts a new shuffle sequence before a playlist is handed to the service. */
    public static synchronized void prepare() {
        random = new Random();
    }

    public int size() {
        return items.size();
    }

    public boolean isValidIndex(int index) {
        return index >= 0 && index < items.size();
    }

    /** The item at a row, or null for an index out of range. */
    public AudioItem getItem(int index) {
        return isValidIndex(index) ? items.get(index) : null;
    }

    public String uriAt(int index) {
        AudioItem item = getItem(index);
        return item != null ? item.uri : null;
    }

    public synchronized int getCurrentIndex() {
        return currentIndex;
    }

    public synchronized void setCurrentIndex(int index) {
        currentIndex = index;
    }

    public synchronized boolean isCurrentIndex(int index) {
        return index == currentIndex;
    }

    public AudioItem getCurrentItem() {
        return getItem(getCurrentIndex());
    }

    public int indexOf(AudioItem item) {
        for (int i = 0; i < items.size(); i++) {
            if (items.get(i).matches(item))
                return i;
        }
        return -1;
    }

    public int indexOfUri(String uri) {
        for (int i = 0; i < items.size(); i++) {
            if (items.get(i).uri.equals(uri))
                return i;
        }
        return -1;
    }

    /** Same owner and name: a built, a loaded and an expanded list of one screen are the same playlist. */
    public boolean isSamePlaylist(Playlist other) {
        return other != null && equal(id, other.id) && equal(title, other.title);
    }

    /** True if both play the same tracks in the same order. */
    public boolean hasSameOrder(Playlist other) {
        if (other == null || other.size() != size())
            return false;
        for (int i = 0; i < size(); i++) {
            if (!items.get(playIndex(i)).matches(other.items.get(other.playIndex(i))))
                return false;
        }
        return true;
    }

    /** Makes a new random play order, used while the shuffle mode is SHUFFLE. */
    public synchronized void shuffle() {
        for (int i = order.length - 1; i > 0; i--) {
            int j = nextRandom(i + 1);
            int swap = order[i];
            order[i] = order[j];
            order[j] = swap;
        }
    }

    /** Moves the cursor to the next track in play order; false if it stays where it is. */
    public synchronized boolean advance(AdvanceReason reason) {
        if (items.isEmpty())
            return false;
        if (reason == AdvanceReason.COMPLETED && repeatMode == RepeatMode.ONE_TRACK && isValidIndex(currentIndex))
            return true;
        int position = playPosition(currentIndex) + 1;
        if (position >= items.size()) {
            if (repeatMode != RepeatMode.ALL_TRACKS)
                return false;
            position = 0;
        }
        currentIndex = playIndex(position);
        return true;
    }

    /** Moves the cursor to the previous track in play order; false if it stays where it is. */
    public synchronized boolean previous() {
        if (items.isEmpty())
            return false;
        int position = playPosition(currentIndex) - 1;
        if (position < 0) {
            if (repeatMode != RepeatMode.ALL_TRACKS)
                return false;
            position = items.size() - 1;
        }
        currentIndex = playIndex(position);
        return true;
    }

    private int playIndex(int position) {
        return shuffleMode == ShuffleMode.SHUFFLE ? order[position] : position;
    }

    private int playPosition(int index) {
        for (int position = 0; position < items.size(); position++) {
            if (playIndex(position) == index)
                return position;
        }
        return -1;
    }

    private static synchronized int nextRandom(int bound) {
        return random.nextInt(bound);
    }

    private static boolean equal(String a, String b) {
        return a == null ? b == null : a.equals(b);
    }

    /**
     * Builds a playlist from a screen's four track arrays. Expanding reads the tags (album, artist, year, genre)
     * of its remote files, which is slow; it runs on a manager's worker thread and stops on cancel().
     */
    public static class PlaylistExpander {
        /** The "AudioXXXX/playlist_..." name, the built playlist's title and folder. */
        public String name;
        /** The owner screen's class name, the built playlist's id. */
        public String ownerClassName;
        public PlaylistSource source;
        public ShuffleMode shuffleMode = ShuffleMode.SEQUENTIAL;
        public RepeatMode repeatMode = RepeatMode.OFF;
        public String description;
        public String author;
        public String website;
        public String imageUrl;

        private final List<AudioItem> items = new ArrayList<AudioItem>();
        private volatile PlaylistLoader.LoaderState state = PlaylistLoader.LoaderState.PENDING;

        public PlaylistExpander(Context context) {
            ownerClassName = context.getClass().getName();
        }

        public PlaylistExpander(String id, String title) {
            ownerClassName = id;
            name = title;
        }

        /** Adds the tracks of the four arrays (files, titles, descriptions, types) as they are. */
        public PlaylistExpander withResources(Context context, int filesResId, int titlesResId,
                                              int descriptionsResId, int typesResId) {
            Resources res = context.getResources();
            addItems(res.getStringArray(filesResId), res.getStringArray(titlesResId),
                    res.getStringArray(descriptionsResId), res.getStringArray(typesResId));
            return this;
        }

        /** Adds the tracks and reads the tags of the remote files. */
        public PlaylistExpander expand(String[] files, String[] titles, String[] descriptions, String[] types) {
            synchronized (this) {
                if (state == PlaylistLoader.LoaderState.CANCELLED)
                    return this;
                state = PlaylistLoader.LoaderState.RUNNING;
            }
            int first = items.size();
            addItems(files, titles, descriptions, types);
            for (int i = first; i < items.size(); i++) {
                if (state == PlaylistLoader.LoaderState.CANCELLED)
                    return this;
                AudioItem item = items.get(i);
                if (item.type == AudioItem.TrackType.REMOTE)
                    readTags(item);
            }
            if (state == PlaylistLoader.LoaderState.RUNNING)
                state = PlaylistLoader.LoaderState.FINISHED;
            return this;
        }

        /** The playlist, or null if the expansion was cancelled. */
        public Playlist build() {
            if (isCancelled())
                return null;
            Playlist playlist = new Playlist(new ArrayList<AudioItem>(items));
            playlist.id = ownerClassName;
            playlist.title = name;
            playlist.folder = name;
            playlist.source = source;
            playlist.shuffleMode = shuffleMode;
            playlist.repeatMode = repeatMode;
            playlist.description = description;
            playlist.author = author;
            playlist.website = website;
            playlist.imageUrl = imageUrl;
            return playlist;
        }

        public synchronized void cancel() {
            state = PlaylistLoader.LoaderState.CANCELLED;
        }

        public boolean isCancelled() {
            return state == PlaylistLoader.LoaderState.CANCELLED;
        }

        public boolean isPending() {
            return state == PlaylistLoader.LoaderState.PENDING;
        }

        public boolean isRunning() {
            return state == PlaylistLoader.LoaderState.RUNNING;
        }

        private void addItems(String[] files, String[] titles, String[] descriptions, String[] types) {
            for (int i = 0; i < files.length; i++) {
                items.add(new AudioItem(files[i], titles[i], descriptions[i], AudioItem.TrackType.parse(types[i])));
            }
        }

        private static void readTags(AudioItem item) {
            MediaMetadataRetriever retriever = new MediaMetadataRetriever();
            try {
                retriever.setDataSource(item.uri, new HashMap<String, String>());
                item.album = retriever.extractMetadata(MediaMetadataRetriever.METADATA_KEY_ALBUM);
                item.artist = retriever.extractMetadata(MediaMetadataRetriever.METADATA_KEY_ARTIST);
                item.year = retriever.extractMetadata(MediaMetadataRetriever.METADATA_KEY_YEAR);
                item.genre = retriever.extractMetadata(MediaMetadataRetriever.METADATA_KEY_GENRE);
            } catch (RuntimeException e) {
                e.printStackTrace(); // unreachable or unreadable: the track keeps no tags
            } finally {
                try {
                    retriever.release();
                } catch (IOException e) {
                    e.printStackTrace();
                }
            }
        }
    }

    /**
     * Reads and writes a playlist as a JSON file in app-private storage. open() reads the file and its
     * save time; readPlaylist() then makes the playlist. new PlaylistLoader(playlist).save() writes it.
     */
    public static class PlaylistLoader {
        public enum LoaderState { PENDING, RUNNING, FINISHED, FAILED, CANCELLED }

        public volatile LoaderState state = LoaderState.PENDING;
        /** Save time of the opened file, in ms since the epoch. */
        public long timestamp;

        private Playlist playlist;
        private JSONObject json;

        public PlaylistLoader() {
        }

        public PlaylistLoader(Playlist playlist) {
            this.playlist = playlist;
        }

        /** Reads the file; throws FileNotFoundException if there is none. */
        public void open(Context context, String filename) throws IOException {
            if (!start())
                return;
            InputStream in = context.openFileInput(filename);
            try {
                ByteArrayOutputStream bytes = new ByteArrayOutputStream();
                byte[] buffer = new byte[8192];
                int count;
                while ((count = in.read(buffer)) != -1) {
                    if (isCancelled())
                        return;
                    bytes.write(buffer, 0, count);
                }
                json = new JSONObject(bytes.toString("UTF-8"));
                timestamp = json.getLong("timestamp");
            } catch (JSONException e) {
                throw failed(e);
            } finally {
                in.close();
            }
        }

        /** Makes the playlist from the file read by open(). */
        public Playlist readPlaylist(Context context) throws IOException {
            try {
                JSONArray tracks = json.getJSONArray("tracks");
                List<AudioItem> items = new ArrayList<AudioItem>();
                for (int i = 0; i < tracks.length(); i++) {
                    JSONObject track = tracks.getJSONObject(i);
                    AudioItem item = new AudioItem(track.getString("uri"), optString(track, "title"),
                            optString(track, "description"), AudioItem.TrackType.valueOf(track.getString("type")));
                    item.album = optString(track, "album");
                    item.artist = optString(track, "artist");
                    item.year = optString(track, "year");
                    item.genre = optString(track, "genre");
                    items.add(item);
                }
                Playlist result = new Playlist(items);
                result.id = optString(json, "id");
                result.title = optString(json, "title");
                result.folder = optString(json, "folder");
                if (json.has("source"))
                    result.source = PlaylistSource.valueOf(json.getString("source"));
                result.shuffleMode = ShuffleMode.valueOf(json.getString("shuffleMode"));
                result.repeatMode = RepeatMode.valueOf(json.getString("repeatMode"));
                result.description = optString(json, "description");
                result.author = optString(json, "author");
                result.website = optString(json, "website");
                result.imageUrl = optString(json, "imageUrl");
                if (result.isValidIndex(json.getInt("currentIndex")))
                    result.setCurrentIndex(json.getInt("currentIndex"));
                finish();
                return result;
            } catch (JSONException | IllegalArgumentException e) {
                throw failed(e);
            }
        }

        /** Writes the playlist with the current time as its timestamp. */
        public void save(Context context, String filename) throws IOException {
            if (!start())
                return;
            String text;
            try {
                JSONArray tracks = new JSONArray();
                for (int i = 0; i < playlist.size(); i++) {
                    AudioItem item = playlist.getItem(i);
                    tracks.put(new JSONObject().put("uri", item.uri).put("title", item.title)
                            .put("description", item.description).put("album", item.album)
                            .put("artist", item.artist).put("year", item.year).put("genre", item.genre).put("type", item.type.name()));
                }
                JSONObject out = new JSONObject();
                out.put("timestamp", System.currentTimeMillis());
                out.put("id", playlist.id).put("title", playlist.title).put("folder", playlist.folder);
                if (playlist.source != null)
                    out.put("source", playlist.source.name());
                out.put("shuffleMode", playlist.shuffleMode.name()).put("repeatMode", playlist.repeatMode.name());
                out.put("description", playlist.description).put("author", playlist.author)
                        .put("website", playlist.website).put("imageUrl", playlist.imageUrl);
                out.put("currentIndex", playlist.getCurrentIndex());
                out.put("tracks", tracks);
                text = out.toString();
            } catch (JSONException e) {
                throw failed(e);
            }
            OutputStream os = context.openFileOutput(filename, Context.MODE_PRIVATE);
            try {
                os.write(text.getBytes("UTF-8"));
            } finally {
                os.close();
            }
            finish();
        }

        public boolean isCancelled() {
            return state == LoaderState.CANCELLED;
        }

        public boolean isPending() {
            return state == LoaderState.PENDING;
        }

        public boolean isRunning() {
            return state == LoaderState.RUNNING;
        }

        public boolean hasFailed() {
            return state == LoaderState.FAILED;
        }

        private synchronized boolean start() {
            if (state == LoaderState.CANCELLED)
                return false;
            state = LoaderState.RUNNING;
            return true;
        }

        private void finish() {
            if (state == LoaderState.RUNNING)
                state = LoaderState.FINISHED;
        }

        private IOException failed(Exception e) {
            state = LoaderState.FAILED;
            return new IOException(e);
        }

        private static String optString(JSONObject object, String key) {
            return object.isNull(key) ? null : object.optString(key);
        }
    }
}
