package com.bribera.laguindia.populer;

final class Audio433945$17
implements MetadataListener {

  final Audio433945 this$0;
  final AudioItem val$item;

  Audio433945$17(Audio433945 audio433945, AudioItem audioitem) {
     this.this$0 = audio433945;
     this.val$item = audioitem;
  }

  /**
   * Null metadata still opens dialog 2, with artist, album and year blanked. Title and description
   * always come from the item, never the metadata.
   */
  @Override
  public final void onMetadataLoaded(TrackMetadata trackmetadata) {
    this.this$0.removeDialog(3);
    this.this$0.infoTask = null;
    this.this$0.fetchingItem = null;
    this.this$0.trackInfoTitle = this.val$item.title;
    if(trackmetadata != null) {
      this.this$0.trackInfoArtist = trackmetadata.artist;
      this.this$0.trackInfoAlbum = trackmetadata.album;
      this.this$0.trackInfoYear = trackmetadata.year;
    } else {
    	this.this$0.trackInfoArtist = "";
    	this.this$0.trackInfoAlbum = "";
    	this.this$0.trackInfoYear = "";
    }
    // Cleared so nothing from a previous track remains.
    this.this$0.trackInfoShoutcast = "";
    this.this$0.trackInfoDescription = this.val$item.description;
    this.this$0.trackInfoScrollY = 0;
    this.this$0.showingTrackInfo = true;
    this.this$0.showDialog(2);
  }
}
