package com.bribera.laguindia.populer;

final class Audio433947MetadataListener implements MetadataListener {
	final AudioItem item;
	final Audio433947 owner;

	Audio433947MetadataListener(Audio433947 activity, AudioItem item) {
		this.owner = activity;
		this.item = item;
	}

	@Override
	public final void onMetadataLoaded(TrackMetadata metadata) {
		// Dialog 3 is removed before dialog 2 is shown, and the finished fetch is cleared.
		this.owner.removeDialog(3);
		this.owner.trackInfoTask = null;
		this.owner.pendingTrack = null;
		this.owner.trackInfoTitle = this.item.title;
		// Null metadata gives empty strings, never null, for artist, album and year.
		if (null != metadata) {
			this.owner.trackInfoArtist = metadata.artist;
			this.owner.trackInfoAlbum = metadata.album;
			this.owner.trackInfoYear = metadata.year;
		} else {
			this.owner.trackInfoArtist = "";
			this.owner.trackInfoAlbum = "";
			this.owner.trackInfoYear = "";
		}
		this.owner.trackInfoShoutcast = "";
		this.owner.trackInfoDescription = this.item.description;
		this.owner.trackInfoScrollY = 0;
		// Set before showDialog so the dialog builds the info view.
		this.owner.showingTrackInfo = true;
		this.owner.showDialog(2);
	}
}
