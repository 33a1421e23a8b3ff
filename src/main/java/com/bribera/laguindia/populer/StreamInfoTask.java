/*
 * Reads the artist, album and year tags of the URL given as the first parameter on a background
 * thread. The result, or null if reading failed, goes to the listener on the UI thread.
 */
package com.bribera.laguindia.populer;

import android.media.MediaMetadataRetriever;

import java.io.IOException;
import java.util.HashMap;

/**
 * Reads the tags of a remote file that is not a live stream.
 */
public class StreamInfoTask extends TrackInfoTask<TrackMetadata> {
    private final MetadataListener listener;

    public StreamInfoTask(MetadataListener listener) {
        this.listener = listener;
    }

    @Override
    protected TrackMetadata doInBackground(Object... params) {
        MediaMetadataRetriever retriever = new MediaMetadataRetriever();
        try {
            retriever.setDataSource((String) params[0], new HashMap<String, String>());
            return new TrackMetadata(retriever);
        } catch (RuntimeException e) {
            return null;
        } finally {
            try {
                // Released whether or not the read worked, freeing the retriever's native
                // resources.
                retriever.release();
            } catch (IOException ignored) {
            }
        }
    }

    @Override
    protected void onPostExecute(TrackMetadata metadata) {
        listener.onMetadataLoaded(metadata);
    }
}
