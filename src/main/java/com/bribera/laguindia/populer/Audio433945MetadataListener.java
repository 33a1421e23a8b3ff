/*
 * Receives the tags read for one item and turns them into the owner's track-info fields: drops
 * dialog 3, clears the finished fetch, copies artist, album and year when metadata arrived, and
 * shows dialog 2.
 */
package com.bribera.laguindia.populer;

final class Audio433945MetadataListener
implements MetadataListener {

  final Audio433945 owner;
  final AudioItem item;

  Audio433945MetadataListener(Audio433945 audio433945, AudioItem audioitem) {
     this.owner = audio433945;
     this.item = audioitem;
  }

  @Override
  public final void onMetadataLoaded(TrackMetadata trackmetadata) {
    this.owner.removeDialog(3);
    this.owner.infoTask = null;
    this.owner.fetchingItem = null;
    this.owner.trackInfoTitle = this.item.title;
    // Null metadata leaves artist, album and year blank instead of keeping an earlier item's
    // values.
    if(trackmetadata != null) {
      this.owner.trackInfoArtist = trackmetadata.artist;
      this.owner.trackInfoAlbum = trackmetadata.album;
      this.owner.trackInfoYear = trackmetadata.year;
    } else {
    	this.owner.trackInfoArtist = "";
    	this.owner.trackInfoAlbum = "";
    	this.owner.trackInfoYear = "";
    }
    this.owner.trackInfoShoutcast = "";
    this.owner.trackInfoDescription = this.item.description;
    this.owner.trackInfoScrollY = 0;
    this.owner.showingTrackInfo = true;
    this.owner.showDialog(2);
  }
}
