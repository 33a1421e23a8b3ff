package com.bribera.laguindia.populer;

final class TrackMetadataListener
  implements MetadataListener {

  final Audio433953 owner;
  final AudioItem item;

  TrackMetadataListener(Audio433953 _owner, AudioItem item) {
    owner = _owner;
    this.item = item;
  }

  /**
   * Fields are filled before access$5100 and showDialog(2). Null metadata blanks artist, album and
   * year rather than leaving the previous track's values.
   */
  @Override
  public final void onMetadataLoaded(TrackMetadata trackMetadata) {
    owner.removeDialog(3);
    Audio433953.access$5300(owner);
    owner.trackInfoTitle = item.title;
    if (trackMetadata != null) {
      owner.trackInfoArtist = trackMetadata.artist;
      owner.trackInfoAlbum = trackMetadata.album;
      owner.trackInfoYear = trackMetadata.year;
    } else {
      owner.trackInfoArtist = "";
      owner.trackInfoAlbum = "";
      owner.trackInfoYear = "";
    }
    owner.trackInfoShoutcast = "";
    owner.trackInfoDescription = item.description;
    Audio433953.access$5100(owner);
    owner.showingTrackInfo = true;
    Audio433953.access$5500(owner);
    owner.showDialog(2);
  }
}
