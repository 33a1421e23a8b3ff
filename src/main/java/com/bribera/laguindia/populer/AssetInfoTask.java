/*
 * Reads the tags of one bundled asset: doInBackground takes an AssetFileDescriptor in params[0],
 * builds a TrackMetadata from it, and onPostExecute hands the result to the listener, null when
 * reading failed.
 */
package com.bribera.laguindia.populer;

import android.content.res.AssetFileDescriptor;
import android.media.MediaMetadataRetriever;

import java.io.IOException;

/**
 * Reads the tags of a bundled asset. The task closes the descriptor it is given.
 */
public class AssetInfoTask extends TrackInfoTask<TrackMetadata> {
    private final MetadataListener listener;

    public AssetInfoTask(MetadataListener listener) {
        this.listener = listener;
    }

    @Override
    protected TrackMetadata doInBackground(Object... params) {
        // params[0] must be an AssetFileDescriptor; this cast runs before the try, so a wrong type
        // throws and the descriptor is not closed here.
        AssetFileDescriptor descriptor = (AssetFileDescriptor) params[0];
        MediaMetadataRetriever retriever = new MediaMetadataRetriever();
        try {
            // The start offset and length limit reading to the asset's own bytes within the
            // descriptor's file.
            retriever.setDataSource(descriptor.getFileDescriptor(), descriptor.getStartOffset(), descriptor.getLength());
            return new TrackMetadata(retriever);
        } catch (RuntimeException e) {
            // Any runtime failure while reading becomes a null result for the listener.
            return null;
        } finally {
            // Runs on both the success and the failure path, so the retriever and the descriptor
            // are freed either way.
            try {
                retriever.release();
            } catch (IOException ignored) {
            }
            try {
                descriptor.close();
            } catch (IOException ignored) {
            }
        }
    }

    @Override
    protected void onPostExecute(TrackMetadata metadata) {
        listener.onMetadataLoaded(metadata);
    }
}
