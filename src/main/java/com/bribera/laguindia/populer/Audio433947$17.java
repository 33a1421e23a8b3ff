package com.bribera.laguindia.populer;

final class Audio433947$17 implements MetadataListener {
	final AudioItem val$item;
	final Audio433947 this$0;

	Audio433947$17(Audio433947 activity, AudioItem item) {
		this.this$0 = activity;
		this.val$item = item;
	}

	@Override
	public final void onMetadataLoaded(TrackMetadata metadata) {
		// Dialog 3 is removed before dialog 2 is shown, and the finished fetch is cleared.
		this.this$0.removeDialog(3);
		this.this$0.trackInfoTask = null;
		this.this$0.pendingTrack = null;
		this.this$0.trackInfoTitle = this.val$item.title;
		// Null metadata gives empty strings, never null, for artist, album and year.
		if (null != metadata) {
			this.this$0.trackInfoArtist = metadata.artist;
			this.this$0.trackInfoAlbum = metadata.album;
			this.this$0.trackInfoYear = metadata.year;
		} else {
			this.this$0.trackInfoArtist = "";
			this.this$0.trackInfoAlbum = "";
			this.this$0.trackInfoYear = "";
		}
		this.this$0.trackInfoShoutcast = "";
		this.this$0.trackInfoDescription = this.val$item.description;
		this.this$0.trackInfoScrollY = 0;
		// Set before showDialog so the dialog builds the info view.
		this.this$0.showingTrackInfo = true;
		this.this$0.showDialog(2);
	}
}
