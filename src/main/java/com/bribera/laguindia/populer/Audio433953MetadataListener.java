package com.bribera.laguindia.populer;

final class Audio433953MetadataListener
  implements MetadataListener {

  final Audio433953 owner;
  final AudioItem item;

  Audio433953MetadataListener(Audio433953 _owner, AudioItem item) {
    owner = _owner;
    this.item = item;
  }

  /**
   * Fields are filled before the scroll reset and showDialog(2). Null metadata blanks artist, album and
   * year rather than leaving the previous track's values.
   */
  @Override
  public final void onMetadataLoaded(TrackMetadata trackMetadata) {
    owner.removeDialog(3);
    owner.trackInfoTask = null;
    owner.trackInfoItem = null;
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
    owner.trackInfoScrollY = 0;
    owner.showingTrackInfo = true;
    owner.showDialog(2);
  }
}
