package com.bribera.laguindia.populer;

/**
 * Listener for one track-info download for item.
 */
final class Audio433947DownloadListener implements MetadataFetchTask.DownloadListener {
	final AudioItem item;
	final Audio433947 owner;

	Audio433947DownloadListener(Audio433947 activity, AudioItem item) {
		this.owner = activity;
		this.item = item;
	}

	@Override
	public final void onTrackInfoLoaded(TrackInfo trackInfo) {
		this.owner.showTrackInfo(this.item, trackInfo);
	}

	@Override
	public final void onError(String url, int code) {
		// Only codes -3 and -1 keep the url. Any other code leaves lastBadHtml unchanged.
		if ((code != -3) && (code != -1)) {
			return;
		}
		this.owner.lastBadHtml = url;
	}
}
