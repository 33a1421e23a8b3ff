package com.bribera.laguindia.populer;

/**
 * Listener for one track-info download for val$item.
 */
final class Audio433947$16 implements MetadataFetchTask.DownloadListener {
	final AudioItem val$item;
	final Audio433947 this$0;

	Audio433947$16(Audio433947 activity, AudioItem item) {
		this.this$0 = activity;
		this.val$item = item;
	}

	@Override
	public final void onTrackInfoLoaded(TrackInfo trackInfo) {
		this.this$0.showTrackInfo(this.val$item, trackInfo);
	}

	@Override
	public final void onError(String url, int code) {
		// Only codes -3 and -1 keep the url. Any other code leaves lastBadHtml unchanged.
		if ((code != -3) && (code != -1)) {
			return;
		}
		this.this$0.lastBadHtml = url;
	}
}
