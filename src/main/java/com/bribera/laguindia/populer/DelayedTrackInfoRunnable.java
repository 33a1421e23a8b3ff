package com.bribera.laguindia.populer;

final class DelayedTrackInfoRunnable
		implements Runnable {
	final Audio433950 activity;
	final AudioItem	item;
	
	DelayedTrackInfoRunnable(Audio433950 a, AudioItem i) {
		activity = a;
		item = i;
	}
	
	@Override
	public final void run() {
		activity.removeDialog(3);
		activity.stopMetadataTimer();
		activity.cancelHidingTrackInfo();
		activity.trackInfoTitle = item.title;
		activity.trackInfoArtist = "";
		activity.trackInfoAlbum = "";
		activity.trackInfoYear = "";
		activity.trackInfoShoutcast = "";
		activity.trackInfoDescription = item.description;
		activity.removeTrackInfoDialog();
		activity.showingTrackInfo = true;
		activity.showDialog(2);
	}
}
