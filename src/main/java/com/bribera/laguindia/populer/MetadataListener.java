package com.bribera.laguindia.populer;

/**
 * Receives the tags read by AssetInfoTask or StreamInfoTask, on the UI thread. The metadata is
 * null when the source could not be read.
 */
public interface MetadataListener {
    void onMetadataLoaded(TrackMetadata metadata);
}
