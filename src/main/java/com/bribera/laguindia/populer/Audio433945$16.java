package com.bribera.laguindia.populer;

/**
 * Bound to one item; a successful fetch passes that item and its TrackInfo back to the outer
 * activity.
 */
final class Audio433945$16
implements MetadataFetchTask.DownloadListener {

  final Audio433945 this$0;
  final AudioItem val$item;

  Audio433945$16(Audio433945 audio433945, AudioItem audioitem) {
     this.this$0 = audio433945;
     this.val$item = audioitem;
  }

  @Override
  public final void onTrackInfoLoaded(TrackInfo trackinfo) {
    this.this$0.showTrackInfo(this.val$item, trackinfo);
  }

  @Override
  public final void onError(String s, int i) {
    // Only codes -3 and -1 keep the returned text.
    if ( i != -3 && i != -1 ) {
      // With any other code, lastBadHtml keeps its earlier value.
      return;
    }
    this.this$0.lastBadHtml = s;
  }
}
