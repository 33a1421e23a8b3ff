/*
 * When metadata loading finishes, removes dialog 3, clears the pending task and item, fills the
 * outer Audio433944's track info fields and opens dialog 2. Title and description come from the
 * item; artist, album and year come from the metadata, or are blank when it is null.
 */
package com.bribera.laguindia.populer;

final class Audio433944MetadataListener implements MetadataListener {
    final Audio433944 outer;
	final AudioItem item;
		  
	Audio433944MetadataListener(Audio433944 outer, AudioItem item) {
        this.outer = outer;
        this.item = item;
    }

    @Override
    public final void onMetadataLoaded(TrackMetadata metadata) {
		outer.removeDialog(3);
		outer.trackInfoTask = null;
		outer.trackInfoItem = null;
		// Update track info view with track info contents
		outer.trackInfoTitle = item.title;
		if (metadata != null) {
			outer.trackInfoArtist = metadata.artist;
			outer.trackInfoAlbum = metadata.album;
			outer.trackInfoYear = metadata.year;
		} else {
			outer.trackInfoArtist = "";
			outer.trackInfoAlbum = "";
			outer.trackInfoYear = "";
		}
		outer.trackInfoShoutcast = "";
		outer.trackInfoDescription = item.description;
		outer.trackInfoScrollY = 0;
		outer.showingTrackInfo = true;
		outer.showDialog(2);
	}
}
