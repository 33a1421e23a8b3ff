/*
 * Opens the owner's dialog 2 once tags for one item arrive: it removes dialog 3, clears the
 * pending task and item, takes title and description from the item and artist, album and year from
 * the metadata, then resets the scroll to 0.
 */
package com.bribera.laguindia.populer;

final class Audio433921MetadataListener implements MetadataListener {
    final Audio433921 owner;
    final AudioItem item;
    
    Audio433921MetadataListener(final Audio433921 owner, final AudioItem item) {
        this.owner = owner;
        this.item = item;
    }
    
    @Override
    public final void onMetadataLoaded(final TrackMetadata trackMetadata) {
        this.owner.removeDialog(3);
        this.owner.pendingTask = null;
        this.owner.pendingItem = null;
        this.owner.trackInfoTitle = this.item.title;
        if (trackMetadata != null) {
            this.owner.trackInfoArtist = trackMetadata.artist;
            this.owner.trackInfoAlbum = trackMetadata.album;
            this.owner.trackInfoYear = trackMetadata.year;
        }
        else {
            this.owner.trackInfoArtist = "";
            this.owner.trackInfoAlbum = "";
            this.owner.trackInfoYear = "";
        }
        this.owner.trackInfoShoutcast = "";
        this.owner.trackInfoDescription = this.item.description;
        this.owner.trackInfoScrollY = 0;
        this.owner.showingTrackInfo = true;
        this.owner.showDialog(2);
    }
}
