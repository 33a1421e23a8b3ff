package com.bribera.laguindia.populer;

final class Audio433945$18
implements Runnable {

  final Audio433945 this$0;
  final AudioItem val$item;

  Audio433945$18(Audio433945 audio433945, AudioItem audioitem) {
     this.this$0 = audio433945;
     this.val$item = audioitem;
  }

  /**
   * Opens dialog 2 with only the item's title and description; every other field is blanked so
   * values from an earlier track don't show.
   */
  @Override
  public final void run() {
    this.this$0.removeDialog(3);
    this.this$0.infoTask = null;
    this.this$0.fetchingItem = null;
    this.this$0.trackInfoTitle = this.val$item.title;
    this.this$0.trackInfoArtist = "";
    this.this$0.trackInfoAlbum = "";
    this.this$0.trackInfoYear = "";
    this.this$0.trackInfoShoutcast = "";
    this.this$0.trackInfoDescription = this.val$item.description;
    this.this$0.trackInfoScrollY = 0;
    this.this$0.showingTrackInfo = true;
    this.this$0.showDialog(2);
  }
}
