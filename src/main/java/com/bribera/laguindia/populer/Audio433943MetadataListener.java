/*
 * Fills the owner's track-info fields the same way Audio433943InfoRunnable does, except that
 * artist, album and year come from the metadata when it is present. It closes dialog 3, clears
 * infoTask and pendingItem, resets the scroll position, then opens dialog 2.
 */
package com.bribera.laguindia.populer;

final class Audio433943MetadataListener implements MetadataListener {
    final Audio433943 owner;
    final AudioItem item;
    Audio433943MetadataListener(Audio433943 audio, AudioItem audioItem) { owner = audio; item = audioItem; }
    
	@Override
	public final void onMetadataLoaded(TrackMetadata metadata) {
		
		owner.removeDialog(3);
		
		owner.infoTask = null;
		owner.pendingItem = null;
		
		owner.trackInfoTitle = item.title;		
		if (metadata != null) {
			owner.trackInfoArtist = metadata.artist;
			owner.trackInfoAlbum = metadata.album;
			owner.trackInfoYear = metadata.year;			
		} else {
			
			// lack of metadata info is handled with blank strings
			owner.trackInfoArtist = "";
			owner.trackInfoAlbum = "";
			owner.trackInfoYear = "";
		}
		owner.trackInfoShoutcast = "";
		owner.trackInfoDescription = item.description;
		owner.trackInfoScrollY = 0;	
		owner.showingTrackInfo = true;
		
		owner.showDialog(2);
	}
}
