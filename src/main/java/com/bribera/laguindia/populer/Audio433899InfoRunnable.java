/*
 * Opens the owner's dialog 2 using only the item's title and description: it removes dialog 3,
 * clears the pending task and item, blanks the other fields and resets the scroll to 0.
 */
package com.bribera.laguindia.populer;

final class Audio433899InfoRunnable implements Runnable {
    final Audio433899 owner;
    final AudioItem item;
    
    Audio433899InfoRunnable(final Audio433899 owner, final AudioItem item) {
        this.owner = owner;
        this.item = item;
    }
    
    @Override
    public final void run() {
        this.owner.removeDialog(3);
        this.owner.currentTask = null;
        this.owner.pendingItem = null;
        this.owner.trackInfoTitle = this.item.title;
        // Blanked so a previous track's artist, album and year do not show.
        this.owner.trackInfoArtist = "";
        this.owner.trackInfoAlbum = "";
        this.owner.trackInfoYear = "";
        this.owner.trackInfoShoutcast = "";
        this.owner.trackInfoDescription = this.item.description;
        this.owner.trackInfoScrollY = 0;
        this.owner.showingTrackInfo = true;
        this.owner.showDialog(2);
    }
}
