/*
 * Shows track info built only from the item's own title and description: it removes dialog 3,
 * clears the pending task and item, blanks the artist, album, year and shoutcast fields, resets
 * the scroll position and opens dialog 2.
 */
package com.bribera.laguindia.populer;

final class Audio433944InfoRunnable implements Runnable {
	final Audio433944 outer;
	final AudioItem item;
	
	Audio433944InfoRunnable(Audio433944 outer, AudioItem item) {
        this.outer = outer;
        this.item = item;
    }

    @Override
    public final void run() {
		outer.removeDialog(3);
		outer.trackInfoTask = null;
		outer.trackInfoItem = null;
		// Update track info view with track info contents
		outer.trackInfoTitle = item.title;
		outer.trackInfoArtist = "";
		outer.trackInfoAlbum = "";
		outer.trackInfoYear = "";
		outer.trackInfoShoutcast = "";
		outer.trackInfoDescription = item.description;
		outer.trackInfoScrollY = 0;
		outer.showingTrackInfo = true;
		outer.showDialog(2);
	}
}
