/*
 * Finishes a track-info request for one item without any metadata: drops dialog 3, clears the
 * owner's pending fetch, fills the info fields from the item, and shows dialog 2.
 */
package com.bribera.laguindia.populer;

final class Audio433945InfoRunnable
implements Runnable {

  final Audio433945 owner;
  final AudioItem item;

  Audio433945InfoRunnable(Audio433945 audio433945, AudioItem audioitem) {
     this.owner = audio433945;
     this.item = audioitem;
  }

  @Override
  public final void run() {
    this.owner.removeDialog(3);
    this.owner.infoTask = null;
    this.owner.fetchingItem = null;
    this.owner.trackInfoTitle = this.item.title;
    // Blanked so an earlier item's values do not linger.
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
