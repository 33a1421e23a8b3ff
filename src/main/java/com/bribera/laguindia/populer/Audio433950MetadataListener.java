/*
 * Opens the activity's dialog 2 once tags for one item arrive: it removes dialog 3, clears the
 * pending task and track, fills title and description from the item and the tag fields from the
 * metadata, and resets the scroll to 0.
 */
package com.bribera.laguindia.populer;

final class Audio433950MetadataListener
		implements MetadataListener {
	final Audio433950 activity;
	final AudioItem	item;
	
	Audio433950MetadataListener(Audio433950 a, AudioItem i) {
		activity = a;
		item = i;
	}
	
	@Override
	public final void onMetadataLoaded(TrackMetadata md) {
		activity.removeDialog(3);
		activity.mTrackInfoTask = null;
		activity.mPendingTrack = null;
		activity.mTrackInfoTitle = item.title;
		if (md != null) {
			activity.mTrackInfoArtist = md.artist;
			activity.mTrackInfoAlbum = md.album;
			activity.mTrackInfoYear = md.year;
		} else {
			activity.mTrackInfoArtist = "";
			activity.mTrackInfoAlbum = "";
			activity.mTrackInfoYear = "";
		}
		activity.mTrackInfoShoutcast = "";
		activity.mTrackInfoDescription = item.description;
		activity.mTrackInfoScrollY = 0;
		activity.mShowingTrackInfo = true;
		activity.showDialog(2);
	}
}
