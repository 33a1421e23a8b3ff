/*
 * Forwards fetch results to the owning Audio433945: loaded track info is shown for the given item,
 * and error text is kept as lastBadHtml only for codes -3 and -1.
 */
package com.bribera.laguindia.populer;

final class Audio433945DownloadListener
implements MetadataFetchTask.DownloadListener {

  final Audio433945 owner;
  final AudioItem item;

  Audio433945DownloadListener(Audio433945 audio433945, AudioItem audioitem) {
     this.owner = audio433945;
     this.item = audioitem;
  }

  @Override
  public final void onTrackInfoLoaded(TrackInfo trackinfo) {
    this.owner.showTrackInfo(this.item, trackinfo);
  }

  @Override
  public final void onError(String s, int i) {
    // Only codes -3 and -1 keep the returned text.
    if ( i != -3 && i != -1 ) {
      return;
    }
    this.owner.lastBadHtml = s;
  }
}
