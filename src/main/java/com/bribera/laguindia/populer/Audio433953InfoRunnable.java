/*
 * Shows track-info dialog 2 for an item using only its own title and description: it first closes
 * dialog 3, drops the pending task and item, and blanks artist, album, year and shoutcast fields,
 * then resets the scroll position before showing the dialog.
 */
package com.bribera.laguindia.populer;

final class Audio433953InfoRunnable implements Runnable {

  final Audio433953 owner;
  final AudioItem item;

  Audio433953InfoRunnable(Audio433953 _owner, AudioItem item) {
    owner = _owner;
    this.item = item;
  }

  @Override
  public final void run() {
    owner.removeDialog(3);
    owner.trackInfoTask = null;
    owner.trackInfoItem = null;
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
