package com.bribera.laguindia.populer;

final class TrackMetadataListener
		implements MetadataListener {
	final Audio433950 activity;
	final AudioItem	item;
	
	TrackMetadataListener(Audio433950 a, AudioItem i) {
		activity = a;
		item = i;
	}
	
	@Override
	public final void onMetadata(TrackMetadata md) {
		activity.removeDialog(3);
		activity.stopMetadataTimer();
		activity.trackInfoTitle = item.title;
		if (md != null) {
			activity.trackInfoArtist = md.artist;
			activity.trackInfoAlbum = md.album;
			activity.trackInfoYear = md.year;
		} else {
			activity.trackInfoArtist = "";
			activity.trackInfoAlbum = "";
			activity.trackInfoYear = "";
		}
		activity.trackInfoShoutcast = "";
		activity.trackInfoDescription = item.description;
		activity.removeTrackInfoDialog();
		activity.showingTrackInfo = true;
		activity.cancelHidingTrackInfo();
		activity.showDialog(2);
	}
}
