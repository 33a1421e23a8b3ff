package com.bribera.laguindia.populer;

/**
 * Shows title and description only. Other fields are blanked so a previous track's artist, album
 * and year do not appear.
 */
final class ShowTrackInfoRunnable implements Runnable {

  final Audio433953 owner;
  final AudioItem item;

  ShowTrackInfoRunnable(Audio433953 _owner, AudioItem item) {
    owner = _owner;
    this.item = item;
  }

  @Override
  public final void run() {
    owner.removeDialog(3);
    Audio433953.access$5300(owner);
    Audio433953.access$5500(owner);
    owner.trackInfoTitle = item.title;
    owner.trackInfoArtist = "";
    owner.trackInfoAlbum = "";
    owner.trackInfoYear = "";
    owner.trackInfoShoutcast = "";
    owner.trackInfoDescription = item.description;
    Audio433953.access$5100(owner);
    owner.showingTrackInfo = true;
    owner.showDialog(2);
  }
}
