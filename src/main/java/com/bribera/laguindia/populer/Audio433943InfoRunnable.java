/*
 * Opens dialog 2 for the item using only its title and description. It first closes dialog 3,
 * clears infoTask and pendingItem, blanks artist, album, year and shoutcast, and resets the scroll
 * position.
 */
package com.bribera.laguindia.populer;

final class Audio433943InfoRunnable implements Runnable {
    final Audio433943 owner;
    final AudioItem item;
    Audio433943InfoRunnable(Audio433943 audio, AudioItem audioItem) { owner = audio; item = audioItem; }
    
    @Override
    public final void run()
    {
    	owner.removeDialog(3);
		
		owner.infoTask = null;
		owner.pendingItem = null;
		
		owner.trackInfoTitle = item.title;
		owner.trackInfoArtist = "";
		owner.trackInfoAlbum = "";
		owner.trackInfoYear = "";
		owner.trackInfoShoutcast = "";
		owner.trackInfoDescription = item.description;
		owner.trackInfoScrollY = 0;	
		owner.showingTrackInfo = true;
		owner.showDialog(2);
    }
}
