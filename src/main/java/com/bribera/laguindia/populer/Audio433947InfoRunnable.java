/*
 * Opens the owner's dialog 2 for one item from its title and description alone: dialog 3 is
 * removed, the task and pending track are cleared, and the scroll resets to 0.
 */
package com.bribera.laguindia.populer;

final class Audio433947InfoRunnable implements Runnable {
	final AudioItem item;
	final Audio433947 owner;

	Audio433947InfoRunnable(Audio433947 activity, AudioItem item) {
		this.owner = activity;
		this.item = item;
	}

	@Override
	public final void run() {
		// Same fields as the metadata path but without artist, album or year.
		this.owner.removeDialog(3);
		this.owner.trackInfoTask = null;
		this.owner.pendingTrack = null;
		this.owner.trackInfoTitle = this.item.title;
		this.owner.trackInfoArtist = "";
		this.owner.trackInfoAlbum = "";
		this.owner.trackInfoYear = "";
		// The shoutcast field is cleared too, so nothing from an earlier track remains.
		this.owner.trackInfoShoutcast = "";
		this.owner.trackInfoDescription = this.item.description;
		this.owner.trackInfoScrollY = 0;
		this.owner.showingTrackInfo = true;
		this.owner.showDialog(2);
	}
}
