/*
 * Drops the activity's pending track-info fetch and shows the item's own title and description
 * instead: it removes dialog 3, blanks the artist, album, year and shoutcast fields, resets the
 * scroll to 0, then shows dialog 2.
 */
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
		activity.mTrackInfoTask = null;
		activity.mPendingTrack = null;
		activity.mTrackInfoTitle = item.title;
		activity.mTrackInfoArtist = "";
		activity.mTrackInfoAlbum = "";
		activity.mTrackInfoYear = "";
		activity.mTrackInfoShoutcast = "";
		activity.mTrackInfoDescription = item.description;
		activity.mTrackInfoScrollY = 0;
		activity.mShowingTrackInfo = true;
		activity.showDialog(2);
	}
}
