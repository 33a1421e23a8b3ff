package com.bribera.laguindia.populer;

import android.media.MediaMetadataRetriever;

/**
 * Tags of an audio file or URL. A value is null when the file has no such tag.
 */
public class TrackMetadata {
    public final String artist;
    public final String album;
    public final String year;

    TrackMetadata(MediaMetadataRetriever retriever) {
        artist = retriever.extractMetadata(MediaMetadataRetriever.METADATA_KEY_ARTIST);
        album = retriever.extractMetadata(MediaMetadataRetriever.METADATA_KEY_ALBUM);
        year = retriever.extractMetadata(MediaMetadataRetriever.METADATA_KEY_YEAR);
    }
}
