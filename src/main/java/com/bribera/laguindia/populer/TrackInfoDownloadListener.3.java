package com.bribera.laguindia.populer;

/**
 * Records the URL in owner.lastBadHtml for error codes -1 and -3 only.
 */
final class TrackInfoDownloadListener
  implements MetadataFetchTask.DownloadListener {

  final Audio433953 owner;
  final AudioItem item;

  TrackInfoDownloadListener(Audio433953 _owner, AudioItem item) {
    owner = _owner;
    this.item = item;
  }

  @Override
  public final void onDownloadStatus(String url, int errorCode) {
    // Any other code leaves lastBadHtml unchanged.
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
  public final void onTrackInfo(TrackInfo trackInfo) {
    Audio433953.access$3300(owner, item, trackInfo);
  }
}
