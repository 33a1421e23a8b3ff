/*
 * Fills the activity's track-info fields from the item and any loaded metadata, then closes dialog
 * 3 and shows dialog 2. It works like ShowTrackInfoRunnable, except that artist, album and year
 * come from the metadata.
 */
package com.bribera.laguindia.populer;

final class TrackMetadataListener implements MetadataListener {
    TrackMetadataListener(Audio433897 activity, AudioItem item) {
        this.activity = activity;
        this.item = item;
    }

    @Override
    public final void onMetadataLoaded(TrackMetadata metadata) {
        activity.removeDialog(3);
        activity.trackInfoTask = null;
        activity.pendingTrackItem = null;
        activity.trackTitle = item.title;
        // A null metadata leaves artist, album and year as empty strings rather than null.
        if (metadata != null) {
            activity.trackArtist = metadata.artist;
            activity.trackAlbum = metadata.album;
            activity.trackYear = metadata.year;
        } else {
            activity.trackArtist = "";
            activity.trackAlbum = "";
            activity.trackYear = "";
        }
        activity.trackShoutcast = "";
        activity.trackDescription = item.description;
        activity.trackInfoScrollY = 0;
        activity.showingTrackInfo = true;
        activity.showDialog(2);
    }

    final Audio433897 activity;
    final AudioItem item;
}
