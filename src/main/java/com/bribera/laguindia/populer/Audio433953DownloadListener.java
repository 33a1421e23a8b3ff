/*
 * Forwards the outcome of one metadata fetch for a single item to the owning Audio433953: loaded
 * track info goes to showTrackInfo with that item, and error codes -1 and -3 record the URL in
 * lastBadHtml.
 */
package com.bribera.laguindia.populer;

final class Audio433953DownloadListener
  implements MetadataFetchTask.DownloadListener {

  final Audio433953 owner;
  final AudioItem item;

  Audio433953DownloadListener(Audio433953 _owner, AudioItem item) {
    owner = _owner;
    this.item = item;
  }

  @Override
  public final void onError(String url, int errorCode) {
    // Any other error code is ignored.
    switch (errorCode) {
      case -1:
        owner.lastBadHtml = url;
        break;
      case -3:
        owner.lastBadHtml = url;
        break;
    }
  }

  @Override
  public final void onTrackInfoLoaded(TrackInfo trackInfo) {
    owner.showTrackInfo(item, trackInfo);
  }
}
