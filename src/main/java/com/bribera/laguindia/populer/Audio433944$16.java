package com.bribera.laguindia.populer;

/**
 * Download listener for one item. A finished download shows that item's track info through the
 * outer activity.
 */
final class Audio433944$16 implements TrackInfoDownloader.DownloadListener {
    final Audio433944 outer;
	final AudioItem item;
		  
	Audio433944$16(Audio433944 outer, AudioItem item) {
        this.outer = outer;
        this.item = item;
    }

    @Override
    public final void onDownloadComplete(TrackInfo info) {
		outer.showTrackInfo(item, info);
	}

	@Override
	public final void onDownloadFailed(String errorReason, int retryCount) {
		// Only codes -3 and -1 keep the reported text.
		if (retryCount != -3 && retryCount != -1) {
			return;
		}
		outer.lastBadHtml = errorReason;
	}
}
